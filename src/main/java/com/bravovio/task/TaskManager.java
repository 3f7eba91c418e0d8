/*
 * Runs TaskBase jobs on a cached thread pool through named queues, each of which caps how many
 * workers drain it at once. executeTagged finds or creates the queue for a tag and enqueues the
 * task. enqueue starts a QueueWorker when the queue is below its cap. Each worker keeps calling
 * dequeueNext and runs one task after another until it gets null.
 */
package com.bravovio.task;

import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskManager {

    private static ExecutorService executor = Executors.newCachedThreadPool();

    private static class QueueWorker implements Runnable {

        private TaskQueue queue;

        @Override
        public void run() {
            if (queue == null) {
                return;
            }

            TaskBase after = null;
            TaskBase next = null;

            // Passing the previous task lets dequeueNext clear its queued flag, and stop this
            // worker if that task is cancelled.
            while ((next = queue.dequeueNext(after)) != null) {
                next.run();
                after = next;
            }
        }

        QueueWorker(TaskQueue base) {
            queue = base;
        }
    }

    private static class TaskQueue extends LinkedList<TaskBase> {
        /**
         * The default cap is two concurrent workers; running counts workers started and not yet
         * released by dequeueNext.
         */
        private int maxConcurrent = 2;

        private int running = 0;

        TaskQueue() {
        }

        TaskQueue(int maxConcurr) {
            maxConcurrent = maxConcurr;
            running = 0;
        }

        synchronized void setMaxConcurrent(int maxConcurr) {
            maxConcurrent = maxConcurr;
            int size = size();

            // Starts workers for queued tasks while under the new cap; a negative cap starts one
            // per queued task.
            while (size > 0 && (maxConcurr < 0 || running < maxConcurr)) {
                size--;
                running++;
                executor.execute(new QueueWorker(this));
            }
        }

        synchronized void enqueue(TaskBase task) {
            if (task != null) {
                // Adding at the head while poll also takes from the head makes each queue run its
                // newest task first.
                addFirst(task);
                // A negative limit means no limit on running workers
                if (maxConcurrent < 0 || running < maxConcurrent) {
                    running++;
                    executor.execute(new QueueWorker(this));
                }
            }
        }

        // Releases the finished task and hands out the next one; the worker slot is freed once the queue is empty
        synchronized TaskBase dequeueNext(TaskBase task) {
            if (task != null) {
                task.setQueued(false);
                if (task.isCancelled()) {
                    return null;
                }
            }
            TaskBase task2 = poll();
            if (task2 != null) {
                task2.setQueued(true);
            } else {
                running--;
            }
            return task2;
        }
    }

    private static ConcurrentHashMap<String, TaskQueue> queues =
            new ConcurrentHashMap<String, TaskQueue>();

    /**
     * Synchronized so two callers cannot each create and store a different queue for the same tag.
     */
    private static synchronized TaskQueue getQueue(String key) {
        TaskQueue queue = queues.get(key);
        if (queue == null) {
            queue = new TaskQueue();
            queues.put(key, queue);
        }
        return queue;
    }

    public static void execute(TaskBase task) {
        // Untagged tasks all share the "default_tag" queue and its cap.
        executeTagged("default_tag", task);
    }

    public static synchronized void setConcurrency(String tag, int concurrency) {
        TaskQueue queue = queues.get(tag);
        if (queue != null) {
            queue.setMaxConcurrent(concurrency);
        } else {
            // A queue created here keeps the given cap for later tasks; it holds no tasks yet, so
            // no worker starts.
            queues.put(tag, new TaskQueue(concurrency));
        }
    }

    public static void executeTagged(String tag, TaskBase task) {
        TaskQueue queue = getQueue(tag);
        queue.enqueue(task);
    }
}
