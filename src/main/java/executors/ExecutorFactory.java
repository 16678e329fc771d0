package executors;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

/** Makes the executor services of the app's background work. */
public interface ExecutorFactory {
    ExecutorService newExecutorService(ThreadFactory factory, ExecutorOptions options);
}
