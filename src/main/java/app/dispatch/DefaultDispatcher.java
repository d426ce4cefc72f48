package app.dispatch;

/**
 * The shared dispatcher: core threads per processor, up to MAX_POOL_SIZE threads.
 */
public final class DefaultDispatcher extends ExecutorDispatcher {
    public static final DefaultDispatcher instance = new DefaultDispatcher();

    private DefaultDispatcher() {
        super(SchedulerSettings.CORE_POOL_SIZE, SchedulerSettings.MAX_POOL_SIZE,
                SchedulerSettings.IDLE_WORKER_KEEP_ALIVE_NS, "DefaultDispatcher");
    }
}
