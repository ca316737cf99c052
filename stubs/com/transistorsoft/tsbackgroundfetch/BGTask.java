// Stand-in for the background-fetch scheduler, not served here (see README.md).
package com.transistorsoft.tsbackgroundfetch;

/** Stand-in for the background-fetch scheduler's task, as the scheduler hands it to onFetch. */
public class BGTask {
    private final String taskId;
    private final boolean timedOut;

    public BGTask(String taskId, boolean timedOut) {
        this.taskId = taskId;
        this.timedOut = timedOut;
    }

    public String getTaskId() {
        return taskId;
    }

    public boolean getTimedOut() {
        return timedOut;
    }
}
