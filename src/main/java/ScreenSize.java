/**
 * Holds a width and a height as two mutable static int fields.
 */
final class ScreenSize {
	public static int width = 139;
	public static int height = 98;
}
