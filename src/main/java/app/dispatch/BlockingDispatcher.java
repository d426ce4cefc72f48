/*
 * Coroutine dispatcher singleton that hands each block to DefaultDispatcher.instance.enqueue,
 * tagged with SchedulerSettings.BLOCKING_CONTEXT and no tail dispatch. It owns no threads of its
 * own and only changes how limitedParallelism answers.
 */
package app.dispatch;

import kotlinx.coroutines.internal.LimitedDispatcherKt;

import kotlinx.coroutines.CoroutineDispatcher;

import kotlin.coroutines.CoroutineContext;

final class BlockingDispatcher extends CoroutineDispatcher {
    public static final BlockingDispatcher instance;
  
    private BlockingDispatcher() {
    }
  
    @Override
    public void dispatch(CoroutineContext context, Runnable block) {
        DefaultDispatcher.instance.enqueue(block, SchedulerSettings.BLOCKING_CONTEXT, false);
    }
  
   @Override
   public CoroutineDispatcher limitedParallelism(int parallelism) {
        LimitedDispatcherKt.checkParallelism(parallelism);
        // checkParallelism rejects bad counts first. A request of MAX_POOL_SIZE or more returns
        // this same instance. For example, with a cap of 4, asking for 4 or 10 gives this
        // dispatcher, while asking for 2 gets a limited view from the superclass.
        return (parallelism >= SchedulerSettings.MAX_POOL_SIZE) ? this : super.limitedParallelism(parallelism);
    }

    static {
        instance = new BlockingDispatcher();
    }
}
