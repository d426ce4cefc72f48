/*
 * Base for scheduler tasks, holding a public, reassignable submission time and task context. The
 * no-argument form starts at 0 with SchedulerSettings.DEFAULT_CONTEXT.
 */
package app.dispatch;

public abstract class ScheduledTask implements Runnable {
  public long taskSubmissionTime;
    public TaskContext taskContext;
  
    public ScheduledTask() {
        this(0L, SchedulerSettings.DEFAULT_CONTEXT);
    }
  
    public ScheduledTask(long taskSubmissionTime, TaskContext taskContext) {
        this.taskSubmissionTime = taskSubmissionTime;
        this.taskContext = taskContext;
    }
}
