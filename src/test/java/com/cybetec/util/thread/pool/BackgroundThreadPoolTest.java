/*
 * Tests of background work. BackgroundThreadPool runs Square tasks from a PoolTaskList and reports
 * each result to a PoolTaskListener. BackgroundThread runs a runnable off the main thread and then
 * calls its CompleteListener on the main thread.
 */
package com.cybetec.util.thread.pool;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.cybetec.util.CompleteListener;
import com.cybetec.util.thread.BackgroundThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BackgroundThreadPoolTest {

    /**
     * A Square returns the square of its value, and equals and hashCode use only that value, so
     * two Square(3) count as the same task.
     */
    private static class Square implements PoolTask<Integer> {
        final int value;

        Square(int value) {
            this.value = value;
        }

        @Override
        public Integer execute() {
            return value * value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Square && ((Square) o).value == value;
        }

        @Override
        public int hashCode() {
            return value;
        }
    }

    @Test
    public void poolRunsEachQueuedTaskOnceAndReportsItsResult() throws Exception {
        // Results may arrive from pool threads, so the list is synchronized.
        final List<Integer> results = Collections.synchronizedList(new ArrayList<Integer>());
        // The latch waits for three results, one for each distinct square.
        final CountDownLatch latch = new CountDownLatch(3);
        BackgroundThreadPool<Integer, Square> pool =
                new BackgroundThreadPool<Integer, Square>(new PoolTaskList<Square>(), 2, true);
        pool.setTaskListener(new PoolTaskListener<Integer, Square>() {
            @Override
            public void onTaskFinished(Integer result, Square task) {
                results.add(result);
                latch.countDown();
            }
        });
        // the second 3 waits in the queue beside the first and is dropped
        pool.runTaskList(Arrays.asList(new Square(2), new Square(3), new Square(3), new Square(4)));
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        // The short pause after the latch gives an extra fourth result time to show up in results
        // before the check.
        Thread.sleep(100);
        pool.dead();
        Collections.sort(results);
        // The squares are 2² = 4, 3² = 9 and 4² = 16; they are sorted first because completion
        // order across threads is not fixed.
        assertEquals(Arrays.asList(4, 9, 16), results);
    }

    @Test
    public void backgroundThreadCompletesOnTheMainThread() throws Exception {
        final Thread[] threads = new Thread[2];
        new BackgroundThread(new Runnable() {
            @Override
            public void run() {
                threads[0] = Thread.currentThread();
            }
        }, new CompleteListener() {
            @Override
            public void complete() {
                threads[1] = Thread.currentThread();
            }
        }).start(true);
        long end = System.currentTimeMillis() + 5000;
        // Idling the main looper in the loop lets the posted completion run, with a cap of five
        // seconds.
        while (threads[1] == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(threads[1]);
        // The runnable ran on a thread other than the main looper's, and the completion ran on the
        // main looper's thread.
        assertNotSame(Looper.getMainLooper().getThread(), threads[0]);
        assertSame(Looper.getMainLooper().getThread(), threads[1]);
    }
}
