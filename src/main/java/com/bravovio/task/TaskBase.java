/*
 * Base for Runnable jobs run by TaskManager: subclasses implement doWork and may override
 * onComplete and onError, while run skips the work once the task is cancelled.
 */
package com.bravovio.task;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class TaskBase implements Runnable {
    private static AtomicInteger serialCounter = new AtomicInteger();

    protected final int serial;

    protected Context context = null;

    private boolean cancelled;

    private boolean queued;

    public TaskBase() {
        // A shared atomic counter gives each instance a distinct serial in creation order,
        // starting at 0.
        serial = serialCounter.getAndAdd(1);
        queued = false;
        cancelled = false;
    }

    public TaskBase(Context context) {
        this.context  = context;
        serial = serialCounter.getAndAdd(1);
        queued = false;
        cancelled = false;
    }

    protected abstract void doWork();

    final void setQueued(boolean enable) {
        queued = enable;
    }

    protected void onError() {
    }

    protected void onComplete() {
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void run() {
        if (!isCancelled()) {
            try {
                doWork();
                // onComplete runs only when doWork returns normally; a Throwable from either call
                // goes to onError instead of propagating.
                onComplete();
            } catch (Throwable tr) {
                onError();
            }
        }
    }
}
