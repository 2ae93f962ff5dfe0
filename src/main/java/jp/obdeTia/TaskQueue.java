/*
 * Posts each task to a Handler on the main looper, so tasks run on the UI thread in posting order.
 */
package jp.obdeTia;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the main thread.
 */
public class TaskQueue {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void post(Task task) {
        handler.post(task);
    }

    public abstract static class Task implements Runnable {
    }
}
