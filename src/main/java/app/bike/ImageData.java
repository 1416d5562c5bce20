package app.bike;

/**
 * A picture as ARGB pixels, row after row: a frame grabbed from the dash's Android Auto screen or
 * an icon template read from the app's assets.
 */
public final class ImageData {
    public final int width;
    public final int height;
    public final int[] pixels;

    public ImageData(int width, int height, int[] pixels) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }
}
