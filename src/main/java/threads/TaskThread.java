/*
 * Thread whose run calls invoke on the stored Function0 once.
 */
package threads;

import I1.Function0;

public final class TaskThread extends Thread {
    public final Function0 task;

    public TaskThread(Function0 task) {
        this.task = task;
    }

    @Override
    public final void run() {
        this.task.invoke();
    }
}
