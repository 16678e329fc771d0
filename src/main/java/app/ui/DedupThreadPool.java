/*
 * Runs tasks on a fixed-size pool but refuses to queue a task while an equal one still waits.
 * submitUnique records the task in pendingTasks before executing it, and beforeExecute removes it
 * as a worker starts it; equality follows the Runnable's equals and hashCode.
 */
package app.ui;

import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DedupThreadPool extends ThreadPoolExecutor
{
    //--------------------------------
    //  Basis
    //--------------------------------

    private DedupThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue)
    {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    public static DedupThreadPool getInstance()
    {
        if (instance == null)
        {
            TimeUnit unit = TimeUnit.MINUTES;

            // Core and maximum sizes both equal the processor count, or 4 if the query throws;
            // with an unbounded queue the pool never grows past the core size.
            int cores = 4;
            try { cores = Runtime.getRuntime().availableProcessors(); }
            catch (Exception ex) { }

            instance = new DedupThreadPool(cores, cores, 10, unit, new LinkedBlockingQueue<Runnable>());
        }
        return instance;
    }

    @Override
    protected void beforeExecute(Thread thread, Runnable task)
    {
        super.beforeExecute(thread, task);

        if (task == null) return;
        if (pendingTasks == null) return;

        // Removing the task just before it runs lets an equal task queue again during its run. For
        // example, two submits before it starts give one run, while a submit during the run queues
        // a second.
        synchronized (pendingTasks) { pendingTasks.remove(task); }
    }

    //--------------------------------
    //  Interface
    //--------------------------------

    // Запускает задачу, если такая же еще не ожидает выполнения
    public void submitUnique(Runnable task)
    {
        if (task == null) return;
        if (pendingTasks != null)
        {
            synchronized (pendingTasks)
            {
                if (pendingTasks.contains(task)) return;
                pendingTasks.add(task);
            }
        }

        execute(task);
    }

    //--------------------------------
    //  Fields
    //--------------------------------

    private static DedupThreadPool instance = null;

    private HashSet<Runnable> pendingTasks = new HashSet<>();
}
