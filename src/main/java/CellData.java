/** The type of each of the 84 levels of the level grid. */
final class CellData {

    static final byte[] types = new byte[84];

    static {
        for (int i = 0; i < types.length; i++) {
            types[i] = (byte) (i % 7);
        }
    }
}
