package app.dispatch;

import checks.ParallelismChecks;

import concurrent.Dispatcher;

import coroutine.ExecutionContext;

final class UnconfinedDispatcher extends Dispatcher {
    public static final UnconfinedDispatcher instance;
  
    private UnconfinedDispatcher() {
    }
  
    @Override
    public void dispatch(ExecutionContext context, Runnable block) {
        // Every block goes to the shared default dispatcher in the blocking context. The passed
        // context is ignored.
        DefaultDispatcher.instance.enqueue(block, SchedulerSettings.BLOCKING_CONTEXT, false);
    }
  
   @Override
   public Dispatcher limitedParallelism(int parallelism) {
        ParallelismChecks.checkParallelism(parallelism);
        // At or above the pool maximum, a limit could never bind, so this instance is returned
        // unchanged.
        return (parallelism >= SchedulerSettings.MAX_POOL_SIZE) ? this : super.limitedParallelism(parallelism);
    }

    static {
        instance = new UnconfinedDispatcher();
    }
}
