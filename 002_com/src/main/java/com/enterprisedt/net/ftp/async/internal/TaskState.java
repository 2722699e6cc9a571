package com.enterprisedt.net.ftp.async.internal;

/**
 * The states of a task: pending in the queue, discarded before it ran, running, interrupted while
 * running, and completed with success or failure.
 */
public class TaskState {

    public static final TaskState PENDING_STATE = new TaskState("Pending");

    public static final TaskState DISCARDED_STATE = new TaskState("Discarded");

    public static final TaskState RUNNING_STATE = new TaskState("Running");

    public static final TaskState INTERRUPTED_STATE = new TaskState("Interrupted");

    public static final TaskState COMPLETED_SUCCESS_STATE = new TaskState("CompletedSuccess");

    public static final TaskState COMPLETED_FAILURE_STATE = new TaskState("CompletedFailure");

    private String name;

    /**
     * The constructor is private, so the six constants are the only states. TaskState doesn't
     * override equals, so the equals calls in the tasks compare identity.
     */
    private TaskState(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
