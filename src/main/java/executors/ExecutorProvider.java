/*
 * Hands out a process-wide ExecutorFactory through a volatile static field. The field starts as a
 * default factory that builds pools whose idle threads time out.
 */
package executors;

import android.annotation.SuppressLint;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ExecutorProvider {

    private static final ExecutorFactory DEFAULT_PROVIDER = new DefaultProvider();
    private static volatile ExecutorFactory provider = DEFAULT_PROVIDER;

    public static ExecutorFactory getProvider() {
        return provider;
    }

    private static class DefaultProvider implements ExecutorFactory {

        @Override
        public ExecutorService newExecutorService(ThreadFactory factory,
                                                  ExecutorOptions options) {

           // The single executor is a fixed pool of one thread, so tasks run one at a time in
           // queue order.
           return newFixedExecutorService(1, factory, options);
        }

        @SuppressLint("ThreadPoolCreation")
        public ExecutorService newFixedExecutorService(int poolSize, ThreadFactory factory,
                                                       ExecutorOptions options) {
            // Equal core and maximum sizes with an unbounded queue keep the pool at poolSize. Core
            // timeout lets each thread exit after 60 idle seconds. The unconfigurable wrapper
            // blocks callers from changing these settings.
            ThreadPoolExecutor executor =
                                    new ThreadPoolExecutor(
                                        poolSize, poolSize,
                                        60, TimeUnit.SECONDS,
                                        new LinkedBlockingQueue<Runnable>(), factory);
            executor.allowCoreThreadTimeOut(true);

            return Executors.unconfigurableExecutorService(executor);
        }
    }
}
