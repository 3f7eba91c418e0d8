/*
 * Checks that AsyncTaskExecutor.execute returns the task it was given. It also checks that two
 * tasks run at the same time, on threads named like those of the platform's shared AsyncTask pool.
 */
package com.bravovio.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.AsyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskExecutorTest {

    /**
     * Finishes only once both tasks run at the same time, which the platform's serial default
     * never lets them do.
     */
    private static class Meeting extends AsyncTask<String, Void, String> {
        private final CountDownLatch bothRunning;

        Meeting(CountDownLatch bothRunning) {
            this.bothRunning = bothRunning;
        }

        @Override
        protected String doInBackground(String... params) {
            // Each task counts itself in, then waits up to 5 seconds for the other; if the two
            // never overlap, it returns null.
            bothRunning.countDown();
            try {
                return bothRunning.await(5, TimeUnit.SECONDS) ? params[0] + "@" + Thread.currentThread().getName() : null;
            } catch (InterruptedException e) {
                return null;
            }
        }
    }

    @Test
    public void executeRunsTasksTogetherOnTheSharedPoolAndReturnsThem() throws Exception {
        CountDownLatch bothRunning = new CountDownLatch(2);
        Meeting first = new Meeting(bothRunning);
        Meeting second = new Meeting(bothRunning);
        assertSame(first, AsyncTaskExecutor.execute(first, "first"));
        assertSame(second, AsyncTaskExecutor.execute(second, "second"));
        // Trailing digits are stripped, so "first@AsyncTask #3" compares as "first@AsyncTask #"; a
        // null result would throw here instead.
        assertEquals("first@AsyncTask #", first.get(5, TimeUnit.SECONDS).replaceAll("\\d+$", ""));
        assertEquals("second@AsyncTask #", second.get(5, TimeUnit.SECONDS).replaceAll("\\d+$", ""));
    }
}
