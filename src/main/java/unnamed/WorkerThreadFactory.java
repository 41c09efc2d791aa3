package unnamed;

import java.util.concurrent.ThreadFactory;

/** Makes the worker threads of a task pool. */
public interface WorkerThreadFactory extends ThreadFactory {}
