package app.bike;

/** Runs on the renderer's GL thread: the picture source now draws pictures of width x height. */
public final class ResizeTask implements Runnable {
    public final MirrorRenderer renderer;
    public final int width;
    public final int height;

    public ResizeTask(MirrorRenderer renderer, int width, int height) {
        this.renderer = renderer;
        this.width = width;
        this.height = height;
    }

    @Override
    public final void run() {
        renderer.resize(width, height);
    }
}
