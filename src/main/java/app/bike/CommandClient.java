package app.bike;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Command connection to the projector server that the app starts on the phone through wireless
 * debugging (ProjectorServer, port 47321), used to show a phone app on the dash. Commands go out as
 * one type byte ('C'), a 4-byte big-endian length and the UTF-8 text. The server answers in the same
 * framing: 'V' messages carry the app's H.264 video and go to session, the others are text replies
 * queued in responses. SocketReaderTask mode 2 reads them; when the connection ends, callback runs.
 */
public final class CommandClient {
    public static final int PORT = 47321;
    public static final long DEFAULT_TIMEOUT_MS = 3000L;

    public final Socket socket;
    public final Function1 session;
    public final Function0 callback;
    public final LinkedBlockingQueue<String> responses = new LinkedBlockingQueue<>();
    private final DataOutputStream output;

    public CommandClient(Function1 session, Function0 callback) throws IOException {
        this.session = session;
        this.callback = callback;
        Socket s = new Socket();
        s.setTcpNoDelay(true);
        s.connect(new InetSocketAddress("127.0.0.1", PORT), 3000);
        this.socket = s;
        this.output = new DataOutputStream(s.getOutputStream());
        ThreadsKt.thread(true, true, null, "projector-reader", -1, new SocketReaderTask(this, 2));
    }

    /**
     * Sends one command. With waitReply, earlier unread replies are dropped and the next reply is
     * returned, or null when none comes within timeoutMs; without it, null is returned at once.
     */
    public final String send(String command, boolean waitReply, long timeoutMs) {
        try {
            if (waitReply) {
                responses.clear();
            }
            byte[] bytes = command.getBytes(StandardCharsets.UTF_8);
            synchronized (output) {
                output.writeByte('C');
                output.writeInt(bytes.length);
                output.write(bytes);
                output.flush();
            }
            return waitReply ? responses.poll(timeoutMs, TimeUnit.MILLISECONDS) : null;
        } catch (Throwable thrown) {
            throw CommandClient.<RuntimeException>rethrow(thrown);
        }
    }

    /**
     * send with defaults: a set mask bit takes the default for that argument, 2 for waitReply (true)
     * and 4 for the timeout (DEFAULT_TIMEOUT_MS).
     */
    public static String sendWithDefaults(CommandClient client, String command, boolean waitReply, int mask) {
        return client.send(command, (mask & 2) != 0 || waitReply, DEFAULT_TIMEOUT_MS);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
