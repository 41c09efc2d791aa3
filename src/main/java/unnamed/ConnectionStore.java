package unnamed;

/** A pool of idle connections kept for reuse; housekeeping runs on its scheduler. */
public final class ConnectionStore {
    public final TaskScheduler scheduler;

    /**
     * Housekeeping for this pool runs on the given scheduler.
     */
    public ConnectionStore(TaskScheduler scheduler) {
        this.scheduler = scheduler;
    }
}
