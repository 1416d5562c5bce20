package app.bike;

import android.util.Log;

import protocol.FrameCodec;

/**
 * Sends one phone notification to the dash over a connection: kind 1 shows it (command 0xA5), kind
 * 0 removes it (command 0xA6). A failed write is logged and dropped.
 */
public final class NotificationTask implements Runnable {
    public final BikeConnection2 connection;
    public final String packageName;
    public final String title;
    public final String text;
    public final int kind;

    public NotificationTask(BikeConnection2 connection, String packageName, String title, String text, int kind) {
        this.connection = connection;
        this.packageName = packageName;
        this.title = title;
        this.text = text;
        this.kind = kind;
    }

    @Override
    public final void run() {
        try {
            if (this.kind == 1) {
                this.connection.sendNotification(this.packageName, this.title, this.text);
            } else {
                this.connection.write(FrameCodec.buildFrame(166, FrameCodec.encodeTexts(this.packageName, this.title, this.text)));
            }
        } catch (Throwable e) {
            Log.w("Bike", "aviso", e);
        }
    }
}
