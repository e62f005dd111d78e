/** The shop's attribute table and the text ids of its entries. */
final class GameData {

    /** Five attributes for each of the four slots of a group. */
    static final int[] attributes = new int[4 * 5];

    static final short[][] groupTextIds = {{560, 561, 562}, {560, 561, 562}, {560, 561, 562}};
    static final short[] itemTextIds = {560, 560, 560, 560, 560, 560, 560, 560, 560, 560, 560, 560, 560, 560};
    static final short[][] extraTextIds = {{563, 564, 565}, {563, 564, 565}};
    static final short[][] vehicleTextIds = {{566, 564, 565}, {566, 564, 565}, {566, 564, 565}, {566, 564, 565}, {566, 564, 565}};
    static final short[] bonusTextIds = {276, 276, 276, 276, 276, 276, 276, 276, 276, 276, 276};
    static final short[] bonusAltTextIds = {271, 271, 271, 271, 271, 271, 271, 271, 271, 271, 271};
}
