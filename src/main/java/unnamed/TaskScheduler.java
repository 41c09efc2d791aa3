package unnamed;

/** The one scheduler that connection housekeeping runs on. */
public final class TaskScheduler {
    /**
     * The single instance; the private constructor below keeps it the only one.
     */
    public static final TaskScheduler shared = new TaskScheduler();

    private TaskScheduler() {}
}
