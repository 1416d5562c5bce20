package app.launcher;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Queue;

/**
 * Looks for open local ports in one block of the wireless-debugging range: the 224 ports from
 * first on are tried on 127.0.0.1, and each one that accepts a connection is added to open. A
 * stopped scan (interrupt) ends the block early.
 */
public final class PortProbe implements Runnable {
    public static final int BLOCK = 224;

    public final int first;
    public final Queue<Integer> open;

    public PortProbe(int first, Queue<Integer> open) {
        this.first = first;
        this.open = open;
    }

    @Override
    public final void run() {
        for (int port = first; port < first + BLOCK && port <= 65535; port++) {
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
                open.add(port);
            } catch (IOException ignored) {
                // Closed or filtered: not a candidate.
            }
        }
    }
}
