/**
 * The chapters' level tables: each chapter owns two rows of the level grid (cellOrder), and each
 * level pack lists the types of its seven screens.
 */
final class LevelData {

    /** Rows 2c and 2c + 1 of the level grid for chapter c. */
    static final byte[] chapterPairs = {
        0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11
    };

    /** stageScreens[d * 7 + i]: the type of screen i of level pack d. */
    static final byte[] stageScreens = new byte[15 * 7];

    static {
        // Each pack gets screen types 0 to 6 in order, so index 10 (pack 1, screen 3) holds 3.
        for (int i = 0; i < stageScreens.length; i++) {
            stageScreens[i] = (byte) (i % 7);
        }
    }
}
