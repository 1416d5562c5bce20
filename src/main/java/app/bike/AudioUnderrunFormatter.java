/*
 * Builds two per-stream summaries of an AndroidAutoSession, selected by kind. Kind 0 gives the
 * stream label with its underrun count. Any other kind gives the label with the bytes counted for
 * that stream, in kilobytes. Stream type 4 is labelled música, 5 voz, and all others sistema.
 */
package app.bike;

import android.media.AudioTrack;
import app.sidesheet.MapUtils;
import kotlin.Result;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.ResultKt;

public final class AudioUnderrunFormatter extends Lambda implements Function1 {
    public final int kind;
    public final AndroidAutoSession owner;

    public AudioUnderrunFormatter(AndroidAutoSession androidAutoSession, int kind) {
        super(1);
        this.kind = kind;
        this.owner = androidAutoSession;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0: {
                int streamType = ((Number) obj).intValue();
                String streamLabel = streamType != 4 ? streamType != 5 ? "sistema" : "voz" : "música";
                AndroidAutoSession session = this.owner;
                // The count comes from the stream's AudioTrack when one exists and
                // getUnderrunCount succeeds. Otherwise the session's getTouchCounters entry is
                // used, and a missing entry gives 0.
                AudioTrack track = (AudioTrack) session.getVolumeLevels().get(streamType);
                int count;
                if (track != null) {
                    Object underruns;
                    try {
                        underruns = track.getUnderrunCount();
                    } catch (Throwable e) {
                        underruns = ResultKt.createFailure(e);
                    }
                    Integer underrunCount = (Integer) (underruns instanceof Result.Failure ? null : underruns);
                    if (underrunCount != null) {
                        count = underrunCount.intValue();
                    } else {
                        Integer num = (Integer) session.getTouchCounters().get(streamType);
                        count = num != null ? num.intValue() : 0;
                    }
                } else {
                    Integer num = (Integer) session.getTouchCounters().get(streamType);
                    count = num != null ? num.intValue() : 0;
                }
                return streamLabel + " " + count;
            }
            default: {
                int streamType = ((Number) obj).intValue();
                String streamLabel = streamType != 4 ? streamType != 5 ? "sistema" : "voz" : "música";
                Long l = (Long) this.owner.getByteCounts().get(streamType);
                StringBuilder builder = new StringBuilder().append(streamLabel).append(" ");
                // Integer division floors to whole kilobytes: 5000 bytes show as "4 KB", and a
                // stream with no entry shows "0 KB".
                return builder.append((l == null ? 0L : l) / 1024).append(" KB").toString();
            }
        }
    }
}
