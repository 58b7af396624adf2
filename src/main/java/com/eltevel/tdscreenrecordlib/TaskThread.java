/*
 * Wraps a HandlerThread so the writer's tasks run one by one on one looper. startThread must be
 * called before post or execute, since handler stays null until then. post wraps each task so that
 * a RuntimeException is logged and the looper keeps running.
 */
package com.eltevel.tdscreenrecordlib;

import android.os.Handler;
import android.os.HandlerThread;

import com.ykcloud.sdk.platformtools.Log;

/**
 * The writer's single worker: tasks run on it one at a time, in the order given. A task that
 * throws is logged and the next one runs.
 */
class TaskThread {
    private final HandlerThread thread;
    private Handler handler;

    TaskThread(String name) {
        thread = new HandlerThread(name);
    }

    void startThread() {
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Queues the task at the end and returns at once.
     */
    void post(final WriterTask task) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    Log.e("TaskThread", "task failed: " + e);
                }
            }
        });
    }

    /**
     * Runs the task there and then when called on the worker, else queues it like post.
     */
    void execute(WriterTask task) {
        // Running inline on the worker lets a task started from another task skip the queue, so it
        // runs ahead of tasks already waiting.
        if (handler.getLooper().isCurrentThread()) {
            task.run();
        } else {
            post(task);
        }
    }

    /**
     * Ends the thread once the tasks already queued have run.
     */
    void quit() {
        // quitSafely runs the messages already due and drops delayed ones; a post after that is
        // not run.
        thread.quitSafely();
    }
}
