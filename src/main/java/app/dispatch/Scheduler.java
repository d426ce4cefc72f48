package app.dispatch;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A pool of corePoolSize..maxPoolSize daemon threads named "<name>-worker-<n>". A task gets a new
 * thread while the unfinished tasks outnumber the threads and the maximum is not reached;
 * otherwise it waits in the queue.
 * Threads above the core size end after idleWorkerKeepAliveNs without work.
 */
public class Scheduler extends ThreadPoolExecutor {

    public Scheduler(int corePoolSize, int maxPoolSize, long idleWorkerKeepAliveNs, String schedulerName) {
        super(corePoolSize, maxPoolSize, idleWorkerKeepAliveNs, TimeUnit.NANOSECONDS, new WorkQueue(),
                new WorkerFactory(schedulerName), (task, pool) -> {
                    if (pool.isShutdown()) {
                        throw new RejectedExecutionException(schedulerName + " was closed");
                    }
                    ((WorkQueue) pool.getQueue()).force(task);
                });
        ((WorkQueue) getQueue()).pool = this;
    }

    /** Tasks submitted and not yet finished. */
    private final AtomicInteger unfinished = new AtomicInteger();

    @Override
    public void execute(Runnable task) {
        unfinished.incrementAndGet();
        try {
            super.execute(task);
        } catch (RuntimeException e) {
            unfinished.decrementAndGet();
            throw e;
        }
    }

    @Override
    protected void afterExecute(Runnable task, Throwable failure) {
        unfinished.decrementAndGet();
    }

    /**
     * Runs the block as a task in the given context. tailDispatch only orders work in a scheduler
     * with per-thread queues; this one has a single queue.
     */
    public void dispatch(Runnable block, TaskContext taskContext, boolean tailDispatch) {
        execute(createTask(block, taskContext));
    }

    /** dispatch with defaults: mask bit 2 gives the default context, bit 4 no tail dispatch. */
    public static void dispatch$default(Scheduler scheduler, Runnable block, TaskContext taskContext,
            boolean tailDispatch, int mask, Object unused) {
        if ((mask & 2) != 0) {
            taskContext = SchedulerSettings.DEFAULT_CONTEXT;
        }
        if ((mask & 4) != 0) {
            tailDispatch = false;
        }
        scheduler.dispatch(block, taskContext, tailDispatch);
    }

    private ScheduledTask createTask(Runnable block, TaskContext taskContext) {
        long now = System.nanoTime();
        if (block instanceof ScheduledTask) {
            ScheduledTask task = (ScheduledTask) block;
            task.taskSubmissionTime = now;
            task.taskContext = taskContext;
            return task;
        }
        return new RunnableTask(block, now, taskContext);
    }

    private static final class WorkQueue extends LinkedBlockingQueue<Runnable> {
        Scheduler pool;

        @Override
        public boolean offer(Runnable task) {
            // Refusing makes the pool start another thread while it may and tasks outnumber threads.
            if (pool.unfinished.get() > pool.getPoolSize() && pool.getPoolSize() < pool.getMaximumPoolSize()) {
                return false;
            }
            return super.offer(task);
        }

        void force(Runnable task) {
            super.offer(task);
        }
    }

    private static final class WorkerFactory implements java.util.concurrent.ThreadFactory {
        private final String name;
        private final AtomicInteger count = new AtomicInteger();

        WorkerFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, name + "-worker-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    }
}
