/*
 * Tests TaskManager's run and tag rules using GateTask. GateTask records its thread and start
 * order, tracks how many tasks run at once in running and peak, and blocks on a shared gate latch
 * until the test opens it. Holding tasks at the gate lets a test count concurrent workers per tag
 * or see which queued task starts next. The test then opens the gate and waits on a done latch
 * that onComplete or onError counts down.
 */
package com.bravovio.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskManagerTest {

    /**
     * Shared by all tasks of one test; JUnit makes a fresh instance for each test, so every test
     * starts with a closed gate and zeroed counters.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private final AtomicInteger running = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final List<String> order = new CopyOnWriteArrayList<>();

    /**
     * Records its thread and order, holds its worker until the gate opens, then counts done.
     */
    private class GateTask extends TaskBase {
        final String name;
        final CountDownLatch started;
        final CountDownLatch done;
        final boolean fail;
        volatile Thread thread;
        volatile boolean completed;
        volatile boolean failed;

        GateTask(String name, CountDownLatch started, CountDownLatch done, boolean fail) {
            this.name = name;
            this.started = started;
            this.done = done;
            this.fail = fail;
        }

        @Override
        protected void doWork() {
            thread = Thread.currentThread();
            order.add(name);
            // Atomically raises peak to the new running count when that is higher, e.g. running 2
            // over peak 1 makes peak 2.
            peak.accumulateAndGet(running.incrementAndGet(), Math::max);
            started.countDown();
            try {
                // await returns after 5 seconds even if the gate stays closed, so a stuck test
                // still lets its tasks finish.
                gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            } finally {
                // Decremented even when the wait is interrupted, so running counts only tasks that
                // are still waiting at the gate.
                running.decrementAndGet();
            }
            if (fail) {
                throw new IllegalStateException(name);
            }
        }

        @Override
        protected void onComplete() {
            completed = true;
            done.countDown();
        }

        @Override
        protected void onError() {
            failed = true;
            done.countDown();
        }
    }

    private GateTask task(String name, CountDownLatch started, CountDownLatch done, boolean fail) {
        return new GateTask(name, started, done, fail);
    }

    /**
     * Queues count tasks on the tag, waits until expected of them run, then gives the others a
     * moment to start wrongly before reading the peak of workers.
     */
    private int peakWorkers(String tag, int count, int expected) throws InterruptedException {
        CountDownLatch started = new CountDownLatch(expected);
        CountDownLatch done = new CountDownLatch(count);
        for (int i = 0; i < count; i++) {
            TaskManager.executeTagged(tag, task("t" + i, started, done, false));
        }
        assertTrue(started.await(5, TimeUnit.SECONDS));
        Thread.sleep(200);
        // Read before the gate opens, while every admitted task is still blocked.
        int result = peak.get();
        gate.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return result;
    }

    @Test
    public void executeRunsWorkOffTheCallersThreadThenCompletes() throws InterruptedException {
        // The gate opens first, so the task finishes without blocking.
        gate.countDown();
        CountDownLatch done = new CountDownLatch(1);
        GateTask work = task("work", new CountDownLatch(1), done, false);
        TaskManager.execute(work);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertTrue(work.completed);
        assertNotSame(Thread.currentThread(), work.thread);
    }

    @Test
    public void doWorkThatThrowsGoesToOnErrorNotOnComplete() throws InterruptedException {
        gate.countDown();
        CountDownLatch done = new CountDownLatch(1);
        GateTask work = task("work", new CountDownLatch(1), done, true);
        // Any tag works here; the test only needs a throwing doWork to reach onError.
        TaskManager.executeTagged("errors", work);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertTrue(work.failed);
        assertFalse(work.completed);
    }

    @Test
    public void aTagRunsAtMostTwoWorkersByDefault() throws InterruptedException {
        // Five tasks queued and two started: the default limit per tag is 2.
        assertEquals(2, peakWorkers("default-limit", 5, 2));
    }

    @Test
    public void aLimitSetBeforeTheTagIsUsedApplies() throws InterruptedException {
        TaskManager.setConcurrency("limit-first", 1);
        assertEquals(1, peakWorkers("limit-first", 3, 1));
    }

    @Test
    public void aNegativeLimitMeansNoLimit() throws InterruptedException {
        // -1 lifts the limit, so all five run together and peak reaches 5.
        TaskManager.setConcurrency("no-limit", -1);
        assertEquals(5, peakWorkers("no-limit", 5, 5));
    }

    @Test
    public void raisingTheLimitStartsWaitingTasks() throws InterruptedException {
        TaskManager.setConcurrency("raised", 1);
        CountDownLatch started = new CountDownLatch(3);
        CountDownLatch done = new CountDownLatch(3);
        for (int i = 0; i < 3; i++) {
            TaskManager.executeTagged("raised", task("t" + i, started, done, false));
        }
        // Only one task can be running at the limit of 1. Raising the limit to 3 must start the
        // two queued tasks while the gate is still closed, or started never reaches zero and the
        // await fails.
        TaskManager.setConcurrency("raised", 3);
        assertTrue(started.await(5, TimeUnit.SECONDS));
        gate.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void theNewestQueuedTaskRunsFirst() throws InterruptedException {
        TaskManager.setConcurrency("newest-first", 1);
        CountDownLatch blockerStarted = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(4);
        // The blocker holds the only slot, so a, b and c all queue behind it.
        TaskManager.executeTagged("newest-first", task("blocker", blockerStarted, done, false));
        assertTrue(blockerStarted.await(5, TimeUnit.SECONDS));
        for (String name : Arrays.asList("a", "b", "c")) {
            TaskManager.executeTagged("newest-first", task(name, new CountDownLatch(1), done, false));
        }
        gate.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // After the blocker, the queued tasks start newest first: c, b, then a.
        assertEquals(Arrays.asList("blocker", "c", "b", "a"), order);
    }
}
