/*
 * Tests ExecutorDispatcher and BlockingDispatcher as coroutine dispatchers by handing them plain
 * Runnables and watching thread names, counters and latches. Every test waits on a CountDownLatch
 * with a timeout, so a stuck pool fails an assertion instead of hanging the run. The cases cover
 * worker naming, the after-task hook for every enqueued block even when it throws, blocking work
 * running on the default pool tagged with the blocking context, limitedParallelism capping
 * concurrency, and bursts larger than the idle threads. Dispatchers built in a test are closed at
 * its end, while BlockingDispatcher.instance is shared and left open.
 */
package app.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineDispatcher;

import org.junit.Test;

public class ExecutorDispatcherTest {

    @Test
    public void dispatchRunsBlocksOnTheNamedPool() throws Exception {
        ExecutorDispatcher dispatcher = new ExecutorDispatcher(1, 2, 1_000_000_000L, "T");
        List<String> threads = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(3);
        for (int i = 0; i < 3; i++) {
            dispatcher.dispatch(EmptyCoroutineContext.INSTANCE, () -> {
                threads.add(Thread.currentThread().getName());
                done.countDown();
            });
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        for (String name : threads) {
            // Every name must be the pool name, then -worker-, then 1 or 2, so the three blocks
            // ran on at most two numbered workers.
            assertTrue(name, name.matches("T-worker-[12]"));
        }
        dispatcher.close();
    }

    @Test
    public void enqueueCallsAfterTaskOncePerBlockAlsoWhenItThrows() throws Exception {
        ExecutorDispatcher dispatcher = new ExecutorDispatcher(1, 1, 1_000_000_000L, "E");
        CountDownLatch done = new CountDownLatch(2);
        AtomicInteger after = new AtomicInteger();
        // TaskContext's single method serves as the after-task hook; it bumps the counter and the
        // latch together to show it ran for each block.
        TaskContext context = () -> {
            after.incrementAndGet();
            done.countDown();
        };
        dispatcher.enqueue(() -> { }, context, false);
        dispatcher.enqueue(() -> {
            // The throwing block must still trigger the hook.
            throw new IllegalStateException("block failed");
        }, context, false);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The short pause gives any extra hook call time to land before the count is checked, so a
        // third call would be caught.
        Thread.sleep(100);
        assertEquals(2, after.get());
        dispatcher.close();
    }

    @Test
    public void blockingDispatcherHandsBlocksToTheDefaultDispatcherInTheBlockingContext() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Object[] seen = new Object[2];
        BlockingDispatcher.instance.dispatch(EmptyCoroutineContext.INSTANCE, new ScheduledTask() {
            @Override
            public void run() {
                seen[0] = Thread.currentThread().getName();
                // The task reads its own taskContext when it runs, showing what the dispatcher
                // assigned before handing it on.
                seen[1] = taskContext;
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertTrue((String) seen[0], ((String) seen[0]).startsWith("DefaultDispatcher-worker-"));
        assertSame(SchedulerSettings.BLOCKING_CONTEXT, seen[1]);
    }

    @Test
    public void limitedParallelismChecksAndLimits() throws Exception {
        try {
            // Zero is refused with IllegalArgumentException, and asking for the pool maximum
            // returns the same instance.
            BlockingDispatcher.instance.limitedParallelism(0);
            throw new AssertionError("no exception");
        } catch (IllegalArgumentException expected) {
        }
        assertSame(BlockingDispatcher.instance,
                BlockingDispatcher.instance.limitedParallelism(SchedulerSettings.MAX_POOL_SIZE));

        // With a limit of 2, six 50 ms blocks are dispatched; most keeps the peak number running
        // at once via accumulateAndGet with max, and that peak must not exceed 2.
        CoroutineDispatcher limited = BlockingDispatcher.instance.limitedParallelism(2);
        assertNotSame(BlockingDispatcher.instance, limited);
        AtomicInteger running = new AtomicInteger();
        AtomicInteger most = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(6);
        for (int i = 0; i < 6; i++) {
            limited.dispatch(EmptyCoroutineContext.INSTANCE, () -> {
                most.accumulateAndGet(running.incrementAndGet(), Math::max);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                running.decrementAndGet();
                done.countDown();
            });
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertTrue("at most 2 at a time, saw " + most.get(), most.get() <= 2);
    }

    @Test
    public void aBurstBeyondTheIdleThreadsGetsNewThreads() throws Exception {
        // Six and then eight blocks each wait for all the others, so each must have its own thread
        // at the same moment; the 100 ms pause lets the first six finish, so the second burst
        // meets idle threads and still needs more.
        ExecutorDispatcher burst = new ExecutorDispatcher(1, 16, 60_000_000_000L, "Burst");
        for (CoroutineDispatcher dispatcher : new CoroutineDispatcher[] {burst, BlockingDispatcher.instance}) {
            assertTrue(allStartTogether(dispatcher, 6));
            Thread.sleep(100);
            assertTrue(allStartTogether(dispatcher, 8));
        }
        burst.close();
    }

    /** Dispatches n blocks that each wait until all n have started; true when they all did. */
    private static boolean allStartTogether(CoroutineDispatcher dispatcher, int n) throws Exception {
        CountDownLatch started = new CountDownLatch(n);
        AtomicInteger together = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(n);
        for (int i = 0; i < n; i++) {
            dispatcher.dispatch(EmptyCoroutineContext.INSTANCE, () -> {
                started.countDown();
                try {
                    // Each block waits up to 2 s for the rest; if one is queued behind a busy
                    // thread, the others time out and together stays below n.
                    if (started.await(2, TimeUnit.SECONDS)) {
                        together.incrementAndGet();
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                done.countDown();
            });
        }
        // The count is read after at most 30 s even if done has not reached zero, which then gives
        // false.
        done.await(30, TimeUnit.SECONDS);
        return together.get() == n;
    }
}
