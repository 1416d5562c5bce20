package app.launcher;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Queue;

/** One probe of WirelessAdbHelper.connect's local port scan: adds the port when it accepts a connection. */
public final class PortProbe implements Runnable {
    public final int port;
    public final Queue<Integer> open;

    public PortProbe(int port, Queue<Integer> open) {
        this.port = port;
        this.open = open;
    }

    @Override
    public final void run() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
            open.add(port);
        } catch (IOException closed) {
            // Nothing listens there.
        }
    }
}
