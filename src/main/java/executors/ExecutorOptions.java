package executors;

/** How an executor's threads are to be used. */
public enum ExecutorOptions {
    LOW_POWER,
    HIGH_SPEED
}
