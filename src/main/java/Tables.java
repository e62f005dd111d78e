/**
 * The player's weapon table and the spawn places of each vehicle.
 */
final class Tables {

    /**
     * Five values a weapon slot: the magazine size, the slot level, the shot strength, the ammo one
     * shot uses and the capacity.
     */
    static final int[] weaponData = {
        10, 0, 100, 1, 30,
        10, 1, 120, 1, 30,
        8, 2, 150, 1, 24,
        6, 3, 200, 1, 18,
        10, 0, 100, 1, 30,
        10, 1, 120, 1, 30,
        8, 2, 150, 1, 24,
        6, 3, 200, 1, 18
    };

    /** {attrs[1], attrs[2]} of the player alone, by vehicle. */
    static final int[][] soloSpawn = {{-1, 0}, {-1, 0}, {-1, 0}, {-1, 0}, {-1, 0}};

    /** {attrs[1], attrs[2]} of the player with a partner, by vehicle. */
    static final int[][] pairSpawn = {{1, 0}, {1, 0}, {1, 0}, {1, 0}, {1, 0}};
}
