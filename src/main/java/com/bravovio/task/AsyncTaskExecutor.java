/*
 * Runs AsyncTasks on a shared, bounded thread pool with numbered thread names, instead of the
 * platform's default executor, where the API level allows it.
 */
package com.bravovio.task;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AsyncTaskExecutor {

    private static final int corePoolSize = 5;

    private static final int maximumPoolSize = 128;

    /**
     * Idle threads above the core count end after one second.
     */
    private static final int keepAliveSeconds = 1;

    private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;

    /**
     * With this bounded queue the pool keeps 5 core threads and queues the next 10 tasks, and only
     * then adds threads up to 128. A submit made while 128 threads run and 10 tasks wait is
     * rejected by the executor's default policy.
     */
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(10);

    private static final ThreadFactory threadFactory = new NamedThreadFactory();

    private static final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(corePoolSize,
            maximumPoolSize, keepAliveSeconds, keepAliveUnit, workQueue, threadFactory);

    private static class NamedThreadFactory implements ThreadFactory {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        NamedThreadFactory() {
        }

        @Override
        public Thread newThread(Runnable r) {
            // The counter starts at 1 and is atomic, so names stay distinct when threads are
            // created concurrently.
            return new Thread(r, "AsyncTask #" + threadNumber.getAndIncrement());
        }
    }

    @SuppressLint("NewApi")
    public static <Params, Progress, Result> AsyncTask<Params, Progress, Result>
            execute(AsyncTask<Params, Progress, Result> task, Params... params) {
        // executeOnExecutor exists from Honeycomb on; older releases fall back to AsyncTask's own
        // execute and never use the shared pool.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(threadPool, params);
        } else {
            task.execute(params);
        }
        return task;
    }
}
