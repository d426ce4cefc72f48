package app.dispatch;

public final class SchedulerSettings {
    /** The most threads one scheduler may start. */
    public static final int MAX_POOL_SIZE = 2097150;

    /** Threads the default dispatcher keeps: at least two, else one per processor. */
    public static final int CORE_POOL_SIZE = Math.max(2, Runtime.getRuntime().availableProcessors());

    /** How long an idle thread above the core size waits for work before it ends. */
    public static final long IDLE_WORKER_KEEP_ALIVE_NS = 60_000_000_000L;

    public static final TaskContext DEFAULT_CONTEXT = new NamedContext("Non-blocking");

    public static final TaskContext BLOCKING_CONTEXT = new NamedContext("Blocking");

    private SchedulerSettings() {
    }

    private static final class NamedContext implements TaskContext {
        private final String name;

        NamedContext(String name) {
            this.name = name;
        }

        @Override
        public void afterTask() {
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
