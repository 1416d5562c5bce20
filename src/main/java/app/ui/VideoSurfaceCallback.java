/*
 * Ties the remote control activity's H.264 decoder to the life of its video surface. When the
 * surface is created, it builds and starts a decoder sized to the activity's videoWidth and
 * videoHeight and marks the activity running. It also installs a VideoFrameFeeder as
 * BikeConnection.stateListener, starts the control-video thread and sends the KEY command. When
 * the surface is destroyed, it calls stopCodec.
 */
package app.ui;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import com.fenvanor.dashride.ui.RemoteControlActivity;

import app.bike.BikeConnection;
import app.lambdas.IndexedTask;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class VideoSurfaceCallback implements SurfaceHolder.Callback {
    public final RemoteControlActivity remoteControlActivity;

    public VideoSurfaceCallback(RemoteControlActivity remoteControlActivity) {
        this.remoteControlActivity = remoteControlActivity;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i2, int i3) {
        Intrinsics.checkNotNullParameter(surfaceHolder, "h");
    }

    @Override
    public final void surfaceCreated(SurfaceHolder surfaceHolder) {
        try {
            Intrinsics.checkNotNullParameter(surfaceHolder, "h");
            RemoteControlActivity remoteControlActivity = this.remoteControlActivity;
            MediaCodec createDecoderByType = MediaCodec.createDecoderByType("video/avc");
            Intrinsics.checkNotNullExpressionValue(createDecoderByType, "createDecoderByType(...)");
            try {
                createDecoderByType.configure(MediaFormat.createVideoFormat("video/avc", remoteControlActivity.videoWidth, remoteControlActivity.videoHeight), surfaceHolder.getSurface(), (MediaCrypto) null, 0);
                createDecoderByType.start();
            } catch (Throwable configureFailure) {
                // A decoder that fails to configure or start is released before the error
                // propagates, so it doesn't keep holding codec resources.
                createDecoderByType.release();
                throw configureFailure;
            }
            remoteControlActivity.codec = createDecoderByType;
            remoteControlActivity.running = true;
            Ref.BooleanRef configSeen = new Ref.BooleanRef();
            long elapsedRealtime = SystemClock.elapsedRealtime();
            // Each new surface gets a fresh configSeen flag and start time, so the new decoder
            // again waits for a parameter set and its timestamps begin near zero.
            BikeConnection.stateListener = new VideoFrameFeeder(remoteControlActivity, configSeen, createDecoderByType, elapsedRealtime);
            // A daemon thread, so it doesn't keep the process alive; it receives the activity, an
            // index of 0 and the decoder.
            ThreadsKt.thread(true, true, null, "control-video", -1, new IndexedTask(remoteControlActivity, 0, createDecoderByType));
            BikeConnection.sendCommand("KEY");
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Intrinsics.checkNotNullParameter(surfaceHolder, "h");
        this.remoteControlActivity.stopCodec();
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
