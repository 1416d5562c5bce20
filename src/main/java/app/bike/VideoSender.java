/*
 * Runs one of two loops that stream encoded video through ProjectorServer, sharing state through
 * Ref holders and a running flag. Mode 0 drains the MediaCodec output and sends each frame; mode 1
 * watches for stalls and resends the last key frame. The drain loop stores each key frame, with
 * codec config in front, in frame and stamps lastFrameTime. The watch loop reads both and sets
 * syncRequested, which holds back delta frames until the encoder yields a new key frame. A loop
 * ends when running is cleared, which a failed send also does.
 */
package app.bike;

import android.media.MediaCodec;
import android.os.Bundle;

import com.fenvanor.dashride.link.ProjectorServer;

import java.io.DataOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

public final class VideoSender extends Lambda implements Function0 {

    // 0 drains the encoder, any other value resends the last key frame while no new frames arrive
    public final int mode;
    /**
     * Stop flag checked at each loop pass; a failed send clears it.
     */
    public final AtomicBoolean running;
    public final MediaCodec codec;
    /**
     * Last key frame with codec config in front, written by mode 0 and resent by mode 1. It stays
     * null until the first key frame.
     */
    public final Ref.ObjectRef frame;
    /**
     * Millis of the last encoder output frame, key or delta.
     */
    public final Ref.LongRef lastFrameTime;
    /**
     * True while a sync frame is pending; mode 0 sends no delta frames until a key frame clears
     * it.
     */
    public final Ref.BooleanRef syncRequested;
    /**
     * Incremented under its own monitor once per frame taken from the encoder or resent, even when
     * a delta is held back.
     */
    public final Ref.IntRef frameCount;
    public final Object session;
    public final DataOutputStream output;

    /**
     * Selects mode 1, the stall watcher, and differs from the other constructor only in argument
     * order. The loops coordinate only through the objects passed in, so both must be given the
     * same instances.
     */
    public VideoSender(AtomicBoolean running, Ref.ObjectRef frame, Ref.LongRef lastFrameTime, Ref.BooleanRef syncRequested, Ref.IntRef frameCount, MediaCodec codec, Object session, DataOutputStream output) {
        super(0);
        this.mode = 1;
        this.running = running;
        this.frame = frame;
        this.lastFrameTime = lastFrameTime;
        this.syncRequested = syncRequested;
        this.frameCount = frameCount;
        this.codec = codec;
        this.session = session;
        this.output = output;
    }

    /**
     * Selects mode 0, the encoder drain.
     */
    public VideoSender(AtomicBoolean running, MediaCodec codec, Ref.ObjectRef frame, Ref.LongRef lastFrameTime, Ref.BooleanRef syncRequested, Ref.IntRef frameCount, Object session, DataOutputStream output) {
        super(0);
        this.mode = 0;
        this.running = running;
        this.codec = codec;
        this.frame = frame;
        this.lastFrameTime = lastFrameTime;
        this.syncRequested = syncRequested;
        this.frameCount = frameCount;
        this.session = session;
        this.output = output;
    }

    @Override
    public Object invoke() {
        try {
            AtomicBoolean running = this.running;
            DataOutputStream output = this.output;
            Object session = this.session;
            Ref.IntRef frameCount = this.frameCount;
            MediaCodec codec = this.codec;
            Ref.BooleanRef syncRequested = this.syncRequested;
            Ref.LongRef lastFrameTime = this.lastFrameTime;
            Ref.ObjectRef frame = this.frame;
            switch (this.mode) {
                case 0: {
                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    // Holds the config bytes seen so far. Before any arrive, key frames go out
                    // with no prefix.
                    byte[] codecConfig = null;
                    while (running.get()) {
                        int n;
                        try {
                            // Waits up to 50 ms, since the timeout is in microseconds. Negative
                            // results are skipped, and an exception ends this loop.
                            n = codec.dequeueOutputBuffer(bufferInfo, 50000L);
                        } catch (Exception e) {
                            ProjectorServer.INSTANCE.log("codificador: " + e);
                            return Unit.INSTANCE;
                        }
                        if (n >= 0) {
                            ByteBuffer outputBuffer = codec.getOutputBuffer(n);
                            if (outputBuffer != null && bufferInfo.size > 0) {
                                byte[] arrby = new byte[bufferInfo.size];
                                ((Buffer) outputBuffer).position(bufferInfo.offset);
                                outputBuffer.get(arrby);
                                // Flag 2 marks codec config and flag 1 a key frame.
                                if ((bufferInfo.flags & 2) != 0) {
                                    // codec config is kept and sent in front of every key frame
                                    codecConfig = arrby;
                                } else if ((bufferInfo.flags & 1) != 0) {
                                    // Example: 30 config bytes and a 4000-byte key frame give a
                                    // 4030-byte packet. That packet is also stored for mode 1 and
                                    // clears any pending sync request.
                                    byte[] keyFrame = ArraysKt.plus(codecConfig == null ? new byte[0] : codecConfig, arrby);
                                    frame.element = keyFrame;
                                    lastFrameTime.element = System.currentTimeMillis();
                                    syncRequested.element = false;
                                    synchronized (frameCount) {
                                        frameCount.element++;
                                    }
                                    try {
                                        ProjectorServer.main$packet(session, output, 'V', keyFrame);
                                    } catch (Throwable throwable) {
                                        ProjectorServer.INSTANCE.log("env\u00edo de v\u00eddeo: " + throwable);
                                        running.set(false);
                                    }
                                } else {
                                    lastFrameTime.element = System.currentTimeMillis();
                                    synchronized (frameCount) {
                                        frameCount.element++;
                                    }
                                    // While a sync request is pending, deltas are dropped, so
                                    // between a stall and the next key frame only resent key
                                    // frames go out.
                                    if (!syncRequested.element) {
                                        try {
                                            ProjectorServer.main$packet(session, output, 'V', arrby);
                                        } catch (Throwable throwable) {
                                            ProjectorServer.INSTANCE.log("env\u00edo de v\u00eddeo: " + throwable);
                                            running.set(false);
                                        }
                                    }
                                }
                            }
                            try {
                                // Every dequeued index is released whether or not it was sent,
                                // returning the buffer to the encoder.
                                codec.releaseOutputBuffer(n, false);
                            } catch (Throwable ignored) {
                                // a failed release is ignored
                            }
                        }
                    }
                    return Unit.INSTANCE;
                }
                default:
                    while (running.get()) {
                        // Checks every 250 ms; nothing happens until a key frame exists.
                        Thread.sleep(250L);
                        byte[] keyFrame = (byte[]) frame.element;
                        if (keyFrame == null) continue;
                        // Example: if the last output was at t=1000 ms, each tick from t=1600 on
                        // resends the stored key frame, about every 250 ms, until new output
                        // updates lastFrameTime.
                        if (System.currentTimeMillis() - lastFrameTime.element >= 600L) {
                            // The flag sends the sync request to the encoder once per stall rather
                            // than on every tick; the next key frame in mode 0 clears it.
                            if (!syncRequested.element) {
                                syncRequested.element = true;
                                try {
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("request-sync", 0);
                                    codec.setParameters(bundle);
                                } catch (Throwable ignored) {
                                    // a failed sync request is ignored
                                }
                            }
                            synchronized (frameCount) {
                                frameCount.element++;
                            }
                            try {
                                ProjectorServer.main$packet(session, output, 'V', keyFrame);
                            } catch (Throwable throwable) {
                                // A failed resend stops this loop without logging, unlike mode 0.
                                running.set(false);
                            }
                        }
                    }
                    return Unit.INSTANCE;
            }
        } catch (Throwable throwable) {
            // Checked exceptions such as InterruptedException from the sleep leave unchecked
            // through rethrow.
            throw rethrow(throwable);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
