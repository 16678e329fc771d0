/*
 * Tracks busy state for the UI in three independent ways and reports each change through
 * MessageBus: keyed indicators (id 21), keyed stages (id 20) and a counted progress state (id 19)
 * with an optional completion callback. A single background thread, started by addTask through
 * ensureStarted, watches a queue of soft-referenced tasks. It never runs them; it checks whether a
 * live task is at the head, publishes its display name in title, and posts id 18 whenever exists
 * flips. Tasks stay queued until removeTask is called or their reference is cleared.
 */
package app.ui;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import app.job.Job;

/**
 * Фоновый поток учета длительных рарасчетов и индикации  процесса работы
 */
public class TaskQueueThread extends Thread {
    public static String logTag = "HARD";
    private static TaskQueueThread instance;
    /**
     * Soft references let queued objects be collected, and the thread prunes cleared ones; the
     * list also serves as the lock and wait/notify monitor between callers and the thread.
     */
    private static ArrayList<SoftReference<Object>> tasks = new ArrayList<SoftReference<Object>>();
    /**
     * Nesting depth of showProgress/hideProgress calls, kept at zero or above.
     */
    private static int activeCount = 0;
    private static int doneCount = 0;
    /**
     * A single slot: a later showProgressWithCompletion with a callback overwrites one that has
     * not yet run.
     */
    private static Runnable completion = null;
    private static HashSet<String> stageKeys = new HashSet<String>();
    private static int stageCount = 0;
    private static HashSet<String> indicatorKeys = new HashSet<String>();
    private static int indicatorCount = 0;
    /**
     * Volatile so that other threads see the value written by the queue thread.
     */
    public static volatile boolean exists = false;
    public static String title = "";
    public static String taskTitle = "";

    /**
     * Конструктор приватный, объект создается только методом ensureStarted
     */
    private TaskQueueThread() {
    }

    /**
     * Установка состояния "готово к работе"
     *
     * @param key - ключ (не должен повторяться)
     */
    public static void removeIndicator(String key) {
        // A key that was never added does not decrement the count, but the null message is posted
        // whenever the count is zero. For example, adding "a" twice and removing it once leaves 0
        // and posts both key "a" and null.
        if (indicatorKeys.remove(key)) {
            indicatorCount--;
            MessageBus.post(21, 0, 1, key);
        }
        if (indicatorCount <= 0) {
            indicatorCount = 0;
            MessageBus.post(21, 0, 1, null);
        }
    }

    /**
     * Установка состояния "Дождитесь завершения операции"
     *
     * @param key - ключ (не должен повторяться)
     */
    public static void addIndicator(String key) {
        // Duplicate keys are ignored, so adding the same key twice counts and posts only once.
        if (indicatorKeys.add(key)) {
            indicatorCount++;
            MessageBus.post(21, 0, 0, key);
        }
    }

    /**
     * Активен ли индикатор загрузки
     */
    public static boolean isProgressActive() {
        if (activeCount > 0)
            return true;
        else
            return false;
    }

    /**
     * Запускаем поток работы с очередью задач
     */
    private static void ensureStarted() {
        // A terminated Thread cannot be started again, so a new instance replaces it; a live one
        // is left as is.
        if (instance == null) {
            instance = new TaskQueueThread();
        } else {
            if (instance.getState() == State.TERMINATED) {
                Log2.warn(logTag, "Thread TERMINATED. so, run new");
                instance = new TaskQueueThread();
            } else {
                return;
            }
        }
        instance.start();
    }

    /**
     * Установка состояния "готово к работе"
     *
     * @param key - ключ (не должен повторяться)
     */
    public static void removeStage(String key) {
        // Follows the same rules as the indicator pair, using message id 20.
        if (stageKeys.remove(key)) {
            stageCount--;
            MessageBus.post(20, 0, 1, key);
        }
        if (stageCount <= 0) {
            stageCount = 0;
            MessageBus.post(20, 0, 1, null);
        }
    }

    /**
     * Установка состояния "Дождитесь завершения операции"
     *
     * @param key - ключ (не должен повторяться)
     */
    public static void addStage(String key) {
        if (stageKeys.add(key)) {
            stageCount++;
            MessageBus.post(20, 0, 0, key);
        }
    }

    /**
     * Получаем отображаемое название
     *
     * @param task - задача
     */
    private static String getDisplayName(Object task) {
        if (task == null) {
            return "";
        } else if (task instanceof Job) {
            return ((Job) task).getDisplayName();
        } else {
            return task.toString();
        }
    }

    /**
     * Постановка задачи в очередь
     *
     * @param task - задача
     */
    public static void queueTask(Object task) {
        addTask(task);
    }

    /**
     * Удаление задачи и пустых ссылок из очереди
     */
    public static void removeTask(Object task) {
        // With null, only references whose object has been collected match and are removed; any
        // other task is compared by identity. The notify wakes the thread so it rechecks the head.
        if (tasks != null) {
            synchronized (tasks) {
                Iterator<SoftReference<Object>> it = tasks.iterator();
                while (it.hasNext()) {
                    SoftReference<Object> ref = it.next();
                    if (ref != null) {
                        if (ref.get() == null || ref.get() == task) {
                            it.remove();
                        }
                    } else
                        it.remove();
                }
                //run new task loop
                tasks.notify();
            }
        }
    }

    /**
     * Добавление новой задачи в очереди
     */
    public static void addTask(Object task) {
        if (tasks != null) {
            // Starting the thread and adding the task under the same lock keeps concurrent addTask
            // calls from racing on the start check; the notify ends the thread's empty-queue wait.
            synchronized (tasks) {
                //run new task
                ensureStarted();
                tasks.add(new SoftReference<Object>(task));
                //run new task loop
                tasks.notify();
            }
        }
    }

    /**
     * Запуск завершающего кода, если он задан
     */
    public static void runCompletion() {
        // Runs the stored callback once on the calling thread and then clears it; hideProgress
        // does not call it, so callers must.
        if (completion != null) {
            completion.run();
            completion = null;
        }
    }

    /**
     * Скрываем индикатор загрузки
     */
    public static void hideProgress() {
        // Extra calls cannot push the count below zero; when it reaches zero the title is reset
        // and id 19 is posted with 0.
        activeCount--;
        if (activeCount <= 0) {
            activeCount = 0;
            taskTitle = "";
            MessageBus.post(19, 0, 0, null);
        }
    }

    public static void beginTask(String title) {
        showProgress(title);
    }

    public static void beginTaskWith(String title, Runnable onCompletion) {
        showProgressWithCompletion(title, onCompletion);
    }

    public static void endTask() {
        hideProgress();
    }

    /**
     * Показываем индикатор загрузки
     */
    public static void showProgress(String title) {
        showProgressWithCompletion(title, null);
    }

    /**
     * Показываем индикатор загрузки с завершающим кодом
     */
    public static void showProgressWithCompletion(String title, Runnable onCompletion) {
        // Each call increments the count and posts the new value, so two nested calls post 1 and
        // then 2; a null callback leaves an earlier one in place.
        activeCount++;
        taskTitle = title;
        if (onCompletion != null)
            completion = onCompletion;
        if (title == null) {
            taskTitle = "";
        }
        MessageBus.post(19, activeCount, 0, null);
    }

    /**
     * Смена признака наличия выполняемой задачи
     */
    private static void setExists(boolean value) {
        // Posts id 18 only on an actual change, so repeated checks with the same result stay
        // silent.
        if (exists != value) {
            exists = value;
            if (!exists) {
                title = "";
            }
            Log2.info("HARDJOB", String.format("title=%s exist=%s", title, String.valueOf(value)));
            MessageBus.post(18, exists ? 1 : 0, 0, null);
        }
    }

    @Override
    public void run() {
        super.run();
        while (!isInterrupted()) {
            try {
                SoftReference<Object> task = null;
                if (tasks != null) {
                    synchronized (tasks) {
                        if (tasks.size() == 0) {
                            // Wait until buffer has at least one piece in it
                            Log2.debug(logTag, "wait for tasks:");
                            setExists(false);
                            // With an empty queue the thread reports no task and waits up to
                            // 150000 ms, or until addTask or removeTask notifies.
                            tasks.wait(2500 * 60);
                        } else {
                            // Only the head is inspected; a cleared head becomes null so that the
                            // pass below prunes it.
                            task = tasks.get(0);
                            if (task != null) {
                                if (task.get() == null) {
                                    task = null;
                                }
                            }
                        }
                    }
                }
                // Also reached after the empty-queue wait ends, where removeTask(null) only prunes
                // and notifies.
                if (task == null) {
                    removeTask(null);
                } else {

                    // The head is re-checked after a 400 ms pause and under the lock, so a task
                    // removed in the meantime is not reported as present.
                    Thread.sleep(400);
                    // Acquire the lock
                    if (tasks != null) {
                        synchronized (tasks) {
                            boolean isValid = false;
                            if (tasks.contains(task))
                                if (task.get() != null)
                                    isValid = true;
                            if (isValid) {
                                title = getDisplayName(task.get());
                            }
                            // After publishing, the thread waits 1200 ms, or until notified,
                            // before the next pass.
                            setExists(isValid);
                            // Pause before the next check
                            tasks.wait(3 * 400);
                        }
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt during sleep or wait ends the loop for good, and a later addTask
                // then finds a terminated thread and starts a new one; other exceptions are logged
                // and the loop continues.
                Log2.error(logTag, "STOPPED:", e);
                break;
            } catch (Exception e) {
                Log2.error(logTag, "run:", e);
            }
        }
    }
}
