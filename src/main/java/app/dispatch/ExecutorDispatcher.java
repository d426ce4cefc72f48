/*
 * Coroutine dispatcher backed by one Scheduler built from the constructor's pool sizes, keep-alive
 * and name. Coroutine dispatch uses the scheduler's default task context. enqueue passes a context
 * and tail flag chosen by the caller. The same scheduler serves as the Executor, and close shuts
 * it down.
 */
package app.dispatch;

import kotlinx.coroutines.ExecutorCoroutineDispatcher;

import kotlin.coroutines.CoroutineContext;

public class ExecutorDispatcher extends ExecutorCoroutineDispatcher {
  private final int corePoolSize;
  private final int maxPoolSize;
  private final long idleWorkerKeepAliveNs;
  private final String schedulerName;

  /**
   * Only assigned in the constructor, so dispatch, enqueue, getExecutor and close all act on this
   * one scheduler.
   */
  private Scheduler scheduler;

  public ExecutorDispatcher(int corePoolSize, int maxPoolSize, long idleWorkerKeepAliveNs, String schedulerName) {
    this.corePoolSize = corePoolSize;
    this.maxPoolSize = maxPoolSize;
    this.idleWorkerKeepAliveNs = idleWorkerKeepAliveNs;
    this.schedulerName = schedulerName;
    scheduler = createScheduler();
  }

   private Scheduler createScheduler() {
        return new Scheduler(corePoolSize, maxPoolSize, idleWorkerKeepAliveNs, schedulerName);
   }

  @Override
  public void dispatch(CoroutineContext context, Runnable block) {
    // Default task context and tail-dispatch flag (default mask 6).
    Scheduler.dispatch$default(scheduler, block, null, false, 6, null);
  }

  /**
   * Used when the caller must pick the task context and tail flag, which dispatch leaves at their
   * defaults.
   */
  public final void enqueue(Runnable block, TaskContext context, boolean tailDispatch) {
    scheduler.dispatch(block, context, tailDispatch);
  }

  @Override
  public java.util.concurrent.Executor getExecutor() {
    // Returns the scheduler itself, so work submitted through this Executor reaches the same
    // Scheduler as dispatched coroutines.
    return scheduler;
  }

  @Override
  public void close() {
    // No new scheduler is created afterwards; the field keeps the shut-down one.
    scheduler.shutdown();
  }
}
