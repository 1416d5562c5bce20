/*
 * Makes daemon threads named "registro", so the report worker never keeps the JVM from exiting.
 */
package app.download;

import java.util.concurrent.ThreadFactory;

public final class LogThreadFactory implements ThreadFactory {

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "registro");
        thread.setDaemon(true);
        return thread;
    }
}
