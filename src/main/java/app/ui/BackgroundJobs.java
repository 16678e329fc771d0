/*
 * Runs Runnable jobs each on a new thread of its own, and reruns a job once more instead of
 * starting a second thread when it is submitted again while still running. Static sets shared by
 * all threads track which jobs are running, which are due for a rerun, and which hold a share of
 * one partial wake lock. executeWithWakeLock registers the job and acquires the lock if none is
 * held, then hands off to execute. The runner drops the job's share when it stops, and the lock is
 * released once no registered job is left.
 */
package app.ui;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashSet;

import app.job.AppLog;
import ru.talvovan.app_288000025839.ApplicationCustom;

public class BackgroundJobs {
    /**
     * Thread body for one job: runs it, then checks restartJobs to decide whether to loop again or
     * to clean up and end. Locks are taken as runningJobs then restartJobs, the same order execute
     * uses.
     */
    static public class JobRunner implements Runnable {
        private Runnable job;
        private Thread thread;

        public JobRunner(Runnable job) {
            this.job = job;
        }

        @Override
        public void run() {
            try {
                // Several execute calls during one pass collapse into a single rerun, because
                // restartJobs is a set: three resubmits while the job runs give one more pass.
                while (true) {
                    job.run();
                    if (restartJobs != null && runningJobs != null) {
                        synchronized (runningJobs) {
                        synchronized (restartJobs) {
                            // The entry is removed before looping, so another execute call during
                            // the rerun is needed to get yet another pass.
                            if (restartJobs.contains(job)) {
                                Log2.debug("IndvThrd:", "restarting job " + job);
                                restartJobs.remove(job);
                            } else if (runningJobs != null) {
                                synchronized (runningJobs) {
                                    runningJobs.remove(job);
                                    releaseJob(job);
                                }
                                return;
                            }
                        }
                        }
                    }
                    // Pauses 100 ms between passes; an interrupt here throws InterruptedException
                    // and lands in the failure path below.
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                // Any exception from the job or the sleep ends this runner: the job is cleared
                // from both sets, so a pending rerun request is dropped, and its wake-lock share
                // is released.
                Log2.error("IndvThrd:", "failed job " + job, e);
                if (runningJobs != null) {
                    synchronized (runningJobs) {
                        runningJobs.remove(job);
                        if (restartJobs != null) {
                            synchronized (restartJobs) {
                                restartJobs.remove(job);
                            }
                        }
                        releaseJob(job);
                    }
                }
            } finally {
                // Runs on every exit, normal or failed, so a runner stays in activeRunners only
                // until its run ends.
                activeRunners.remove(this);
            }
        }
    }

    /**
     * Shared by every job in wakeLockJobs; acquired for the first such job and set back to null
     * when the last one is released.
     */
    private volatile static PowerManager.WakeLock wakeLock;//wake lock for jobs

    /**
     * Drops the job's claim on the wake lock and releases the lock once no claims remain. Runners
     * call this for every finished job, including ones started by plain execute; for those the
     * removal finds nothing.
     */
    private static void releaseJob(Runnable job) {
        if (wakeLockJobs != null) {
            synchronized (wakeLockJobs) {
                wakeLockJobs.remove(job);
                if (wakeLock != null && wakeLockJobs.size() <= 0) {
                    Log2.debug("IndvThrd:", "remove wakeLock!");
                    wakeLock.release();
                    wakeLock = null;
                }
            }
        }
    }

    /**
     * Jobs with a live runner thread. Membership goes by equals and hashCode, so a resubmit is
     * recognised only if the same Runnable instance, or an equal one, is passed.
     */
    private static HashSet<Runnable> runningJobs = new HashSet<Runnable>();
    /**
     * Running jobs asked to run once more after their current pass.
     */
    private static HashSet<Runnable> restartJobs = new HashSet<Runnable>();
    /**
     * Jobs started through executeWithWakeLock that have not finished; the wake lock is released
     * when this empties.
     */
    private static HashSet<Runnable> wakeLockJobs = new HashSet<Runnable>();
    private static HashSet<JobRunner> activeRunners = new HashSet<JobRunner>();

    /**
     * Starts the job on a new thread, or, if the same job is already running, only flags it for
     * one rerun by its existing thread.
     */
    public static void execute(Runnable runnable) {
        if (runningJobs != null) {
            synchronized (runningJobs) {
                if (runningJobs.contains(runnable) && restartJobs != null) {
                    synchronized (restartJobs) {
                        restartJobs.add(runnable);
                    }
                } else {
                    runningJobs.add(runnable);
                    JobRunner jobRunner = new JobRunner(runnable);
                    activeRunners.add(jobRunner);
                    jobRunner.thread = new Thread(jobRunner);
                    jobRunner.thread.start();
                }
            }
        } else {
            JobRunner jobRunner = new JobRunner(runnable);
            activeRunners.add(jobRunner);
            jobRunner.thread = new Thread(jobRunner);
            jobRunner.thread.start();
        }
    }

    /**
     * Claims a share of the wake lock for the job before running it through execute. A null
     * context falls back to the application context; if that is also missing, the claim is undone
     * and the job is not run at all. If the system returns no PowerManager, the job still runs,
     * without a lock.
     */
    public static void executeWithWakeLock(Runnable runnable, Context context) {
        if (wakeLockJobs != null) {
            synchronized (wakeLockJobs) {
                wakeLockJobs.add(runnable);
                if (wakeLock != null) {
                    //wake lock is already on
                } else {
                    if (context == null) {
                        context = ApplicationCustom.getAppContext();
                    }
                    if (context != null) {
                        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                        if (powerManager != null) {
                            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, AppLog.makeTag("IndThread_wake_lock"));
                            wakeLock.acquire();
                        }
                    } else {
                        Log2.warn("IndvThrd:", "!!!! error no context for addJobToWakeLock job=" + ((runnable != null) ? runnable.toString() : "(null)"));
                        wakeLockJobs.remove(runnable);
                        return;
                    }
                }

            }
        }
        // Called after leaving the wakeLockJobs lock, so this thread never waits on runningJobs
        // while holding wakeLockJobs; runners take them in the opposite order through releaseJob.
        execute(runnable);
    }
}
