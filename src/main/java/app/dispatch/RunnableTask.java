/*
 * Scheduled task that wraps a plain Runnable with its submission time and task context. Its string
 * form shows the block's class, hex address, time and context.
 */
package app.dispatch;

import kotlinx.coroutines.DebugStringsKt;

public final class RunnableTask extends ScheduledTask {
    public final Runnable block;

    public RunnableTask(Runnable block, long taskSubmissionTime, TaskContext taskContext) {
        super(taskSubmissionTime, taskContext);
        this.block = block;
    }

    @Override
    public void run() {
        try {
            this.block.run();
        } finally {
            // Placed in finally so afterTask runs for the context even when the block throws; the
            // exception still propagates.
            this.taskContext.afterTask();
        }
    }

    @Override
    public String toString() {
        return "Task[" + DebugStringsKt.getClassSimpleName(this.block) + '@' + DebugStringsKt.getHexAddress(this.block) + ", " + this.taskSubmissionTime + ", " + this.taskContext + ']';
    }
}
