package app.dispatch;

/**
 * The context a task runs in; afterTask is called once each task's block has ended.
 */
public interface TaskContext {
    void afterTask();
}
