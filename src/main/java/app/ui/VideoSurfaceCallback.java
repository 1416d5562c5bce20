package app.ui;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import com.fenvanor.dashride.ui.RemoteControlActivity;

import app.bike.BikeConnection;
import app.common.AppUtils;

/**
 * Creates an H.264 decoder on the surface when it appears and stops it when the surface goes away.
 */
public final class VideoSurfaceCallback implements SurfaceHolder.Callback {
    public final RemoteControlActivity remoteControlActivity;

    public VideoSurfaceCallback(RemoteControlActivity remoteControlActivity) {
        this.remoteControlActivity = remoteControlActivity;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i2, int i3) {
        // Size changes are ignored. The decoder keeps the dimensions it was configured with.
        J1.k_2.e(surfaceHolder, "h");
    }

    @Override
    public final void surfaceCreated(SurfaceHolder surfaceHolder) {
        try {
            J1.k_2.e(surfaceHolder, "h");
            RemoteControlActivity remoteControlActivity = this.remoteControlActivity;
            MediaCodec createDecoderByType = MediaCodec.createDecoderByType("video/avc");
            J1.k_2.d(createDecoderByType, "createDecoderByType(...)");
            createDecoderByType.configure(MediaFormat.createVideoFormat("video/avc", remoteControlActivity.videoWidth, remoteControlActivity.videoHeight), surfaceHolder.getSurface(), (MediaCrypto) null, 0);
            createDecoderByType.start();
            // Codec and running flag are set before the feeder is installed, because the feeder
            // drops data while running is false.
            remoteControlActivity.codec = createDecoderByType;
            remoteControlActivity.running = true;
            // A fresh flag per surface makes each new decoder wait for its own SPS.
            J1.n_2 configSeen = new J1.n_2(0);
            long elapsedRealtime = SystemClock.elapsedRealtime();
            BikeConnection.mapState = new VideoFrameFeeder(remoteControlActivity, configSeen, createDecoderByType, elapsedRealtime);
            AppUtils.startThread(true, "control-video", new BackgroundTask2(remoteControlActivity, 0, createDecoderByType), 21);
            // "KEY" is sent only after the decoder, feeder and thread are in place.
            BikeConnection.sendCommand("KEY");
        } catch (Throwable th) {
            // Any failure, including checked ones from the codec, propagates unchecked.
            throw sneakyThrow(th);
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        J1.k_2.e(surfaceHolder, "h");
        this.remoteControlActivity.stopCodec();
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
