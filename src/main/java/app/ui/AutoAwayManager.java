/*
 * Tracks whether the user counts as away and reports each change through Session.sendStatus.
 * start() resets the session clock, sends the initial state and schedules periodicTask, which
 * calls update every 20 seconds. update compares the current second with lastActiveTime or
 * sessionStart and drives setAway. All state is static and shared; the lazily created instance
 * only carries the enabled flag that update reads.
 */
package app.ui;

import app.contacts.CategoryRef;
import app.job.AppLog;
import app.job.Session;

public class AutoAwayManager
{
    /**
     * Times here are Unix seconds; sessionStart is set when the class loads and again by start(),
     * and the session, away and last-seen getters all measure from it.
     */
    private static long sessionStart = System.currentTimeMillis() / 1000L;
    private static long lastActiveTime = System.currentTimeMillis() / 1000L;
    /**
     * Stays 0 until the first switch to away, so getAwaySince falls back to sessionStart; leaving
     * away does not clear it.
     */
    private static long awaySince = 0L;
    private static boolean away = false;
    private boolean enabled = true;
    
    public static long awayTimeoutSeconds = 20L;
    private static AutoAwayManager instance = null;
    /**
     * Each run calls update and then reposts itself with a 20 000 ms delay, so after start() the
     * check repeats with no stop in this class.
     */
    private static Runnable periodicTask = new Runnable()
    {
        @Override
        public void run()
        {
            AutoAwayManager.update();
            TaskScheduler.postDelayed(periodicTask, 20 * 1000);
        }
    };

    // Запускает отслеживание статуса
    public static void start()
    {
        ensureInstance();
        sessionStart = currentMillis() / 1000L;
        updateActiveTime();
        // With client type 2 and auto status on, away is cleared directly instead of through
        // setAway, so "awake" and a state refresh are sent even if the flag was already false;
        // otherwise setAway sends only if the user was away.
        if (needToSendOnAwake()) {
	        away = false;
	        Session.sendStatus("awake");
	        Session.refreshState();
        } else
           	setAway(false, false);

        TaskScheduler.postDelayed(periodicTask, 20 * 1000);
    }

    public static boolean isAway()
    {
        return away;
    }
    
    public static long getSessionSeconds()
    {
        ensureInstance();
        return currentMillis() / 1000L - sessionStart;
    }
    
    public static long getAwaySince()
    {
        ensureInstance();
        // Example: awaySince 0 and sessionStart 1000 give 1000; away at 1100 then a restart at
        // 1200 gives 1200.
        return Math.max(awaySince, sessionStart);
    }
    
    public static int getLastSeenSeconds()
    {
        ensureInstance();
        long now = currentMillis() / 1000L;
        long v = 0;
        // Gives sessionStart only within 60 seconds of it: sessionStart 1000 and now 1060 give
        // 1000, now 1061 gives 0.
        if (now <= (sessionStart + 60))
            v = sessionStart;
        return (int)v;
    }
    
    public static void ensureInstance()
    {
        if (instance == null)
        {
            instance = new AutoAwayManager();
            updateActiveTime();
        }
    }
    
    public static void updateActiveTime()
    {
        if (AppLog.isAppActive())
            lastActiveTime = System.currentTimeMillis() / 1000L;
    }
    
    public static boolean needToSendOnAwake()
    {
        if (Session.getAccount() != null)
        {
	        CategoryRef.UserInfo user = Session.getAccount().user;
	        if (user != null && user.clientType == 2) {
	            boolean isAuto = user.isAutoStatus();
	        	Log2.debug("AutAwayC", String.format("needToSendOnlineStatusOnAwake user.mobile and autostatus=%s", isAuto));
	            return isAuto; //автоустановка онлайн включена
	        }

        }
        return false;
    }
    
    public static void setAway(boolean isAway, boolean byTime)
    {
        // Repeating the current value sends nothing; each real change sends one "setAway" status.
        if (away == isAway)
            return;
        
        away = isAway;
        
        // A time-based switch backdates the start by the timeout, so now 1000 with the default 20
        // gives 980; other switches use sessionStart.
        if (away)
        	awaySince = byTime ? (System.currentTimeMillis() / 1000L) - awayTimeoutSeconds : sessionStart;
        
        Log2.debug("AutAwayC", "setAway changed => sendStatus" );
        Session.sendStatus("setAway");
    }
    
    // Periodic job of status update
    public static void update()
    {
    	Log2.debug("AutAwayC", "update"); 
        ensureInstance();
        
        if (!instance.enabled) {
        	Log2.warn("AutAwayC", "update ! notEnabled => exit");
            return;
        }
        
        long now = System.currentTimeMillis() / 1000L;
        if (!AppLog.isAppActive()) 
        {
        	Log2.debug("AutAwayC", "update.appNotActive");
            // App inactive: away is set only after more than awayTimeoutSeconds since
            // lastActiveTime; otherwise nothing changes.
            if (timeSince(now, lastActiveTime, awayTimeoutSeconds)) {
            	Log2.debug("AutAwayC", "setAway by time"); 
               	setAway(true, true);
                return;
            } else 
            	Log2.debug("AutAwayC", "no setAway by time"); 
        }
        else
        {
            boolean curVal = false;
            // App active: away is true once the session is older than AppLog.autoAwaySeconds.
            // lastActiveTime is refreshed so a later inactive spell is timed from now.
            if (timeSince(now, sessionStart, AppLog.autoAwaySeconds))
                curVal = true;
            
            Log2.debug("AutAwayC", String.format("appActive - setAway %s", String.valueOf(curVal)));
            lastActiveTime = now;
            setAway(curVal, false);
        }
    }
    
    private static boolean timeSince(long seconds, long since, long delay)
    {
        // Strict comparison: since 1000 and delay 20 give false at 1020 and true at 1021.
        return seconds > (since + delay);
    }
    
    // Текущее время в миллисекундах
    private static long currentMillis()
    {
        return System.currentTimeMillis();
    }
}
