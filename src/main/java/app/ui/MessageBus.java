/*
 * Process-wide static message hub: dispatch delivers a what code with two ints and an object
 * first, synchronously, to registered Handler.Callback objects and then, asynchronously, to the
 * queue of every registered Handler. Nothing is delivered until init has created the instance, so
 * init must run before the first send. A separate list pairs message codes with Runnables that
 * runPending posts through TaskScheduler. whatName, formatArg1, formatArg2 and appendMessage turn
 * a message into readable text for logs. The handler map and callback set are locked on themselves
 * and the runnable list on lock; runPending with a send holds lock while dispatch takes the other
 * two.
 */
package app.ui;

import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import app.job.AppLog;
import app.job.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * единое хранилище сообщений
 */
public class MessageBus {

    /**
     * Serves only as an initialised flag: dispatch drops every message while it is null.
     */
    private static MessageBus                                           instance       = null;
    /**
     * Maps each registered Handler to an owner object; being a map, a handler registered twice
     * still gets one copy per message and the later owner replaces the earlier.
     */
    private static HashMap<Handler,         Object>                     handlers       = new HashMap<>();
    /**
     * A set, so adding the same callback twice has no effect; its iteration order, and so which
     * callback is asked first, is not fixed.
     */
    private static HashSet<Handler.Callback>                            callbacks      = new HashSet<>();
    /**
     * Created on the first addPendingRunnable; until then run and remove calls find nothing.
     */
    private static ArrayList<Pair<Integer, Runnable>>                   pendingRunnables = null;
    /**
     * Guards pendingRunnables only; the handler map and callback set use their own monitors.
     */
    private static Object                                               lock           = new Object();
    /**
     * Incremented on each register and unregister while the handlers monitor is held.
     */
    private static int                                                  revision	   = 0;

    /**
	 * конструктор
	 */
    private MessageBus() {
    }

    /**
     * @param stringBuilder    куда
     * @param what             что
     * @param arg1             параметр
     * @param arg2             параметр
     * @param obj              параметр
     * @return                 stringBuilder
	 */
    static public StringBuilder appendMessage(StringBuilder stringBuilder, int what, int arg1, int arg2, Object obj) {

        // Code 44 is written as arg2 -> arg1, the others as what,arg1,arg2; for example what 3,
        // arg1 5, arg2 0 and a null obj give CATALOG_CHANGED,5,0,null.
        if (what == 44)
        {
            stringBuilder.append(MessageBus.whatName(what)).append(", ").append(formatArg2(what, arg2)).
                append(" -> ").append(formatArg1(what, arg1)).append(" ,");
        }
        else
        {
            stringBuilder.append(MessageBus.whatName(what)).append(',').append(formatArg1(what, arg1)).
                append(',').append(formatArg2(what, arg2)).append(',');
        }

        // StringBuilder.append(Object) prints null as null and other objects through their
        // toString.
        stringBuilder.append(obj);

        return stringBuilder;
	}

    /**
     * @param what             что
	 */
    static public void cancelPending(int what) {
        // Goes through runPending without sending, so entries for this code are posted to
        // TaskScheduler and stay in the list; nothing is removed here.
        runPending(what, false);
    }

    /**
     * @param what             что
	 */
    static public void runPending(int what, boolean bPutToQueue) {
        if (lock != null)
        {
            // Held across both the posting and the optional send, so dispatch runs inside this
            // lock and takes the callbacks and handlers monitors after it.
            synchronized (lock) {
                if (pendingRunnables != null) {
                    for (Pair<Integer, Runnable> entry : pendingRunnables) {
                        // equals compares the boxed code by value; every matching entry is posted
                        // in insertion order and left in the list, so a later call posts it again
                        // until removePendingRunnable takes it out.
                        if (entry.first.equals(what) && (entry.second != null))
                            TaskScheduler.post(entry.second); // runs the waiting task now (a delayed run of it is dropped)
                    }
                }

                // The message goes out after the runnables are posted, through the normal
                // back-of-queue send.
                if (bPutToQueue)
                    MessageBus.send(what);
            }
        }
    }

    /**
     * @param what             что
     * @return                 имя
	 */
    static public String whatName(int what) {

        // Maps a listed code to its constant-style name for logs; codes between listed values,
        // such as 2 or 4, fall through to the default text.
        switch(what) {

            case 1:                                                                                     return "CATALOGS_LOADED";
            case 3:                                                                                     return "CATALOG_CHANGED";
            case 8:                                                                                     return "RM_CURRENT_USER_EXPECTED_STATUS_CHANGED";
            case 9:                                                                                     return "USER_STATUS_CHANGED";
            case 10:                                                                                    return "RM_CURRENT_USER_ONLINE_STATUS_CHANGED";
            case 11:                                                                                    return "RM_USER_CHANGED";
            case 12:                                                                                    return "RM_USER_AUTHORIZED";
            case 15:                                                                                    return "NJOB_DONE";
            case 16:                                                                                    return "NJOB_BUFFER";
            case 18:                                                                                    return "RM_HARD_JOB_STATE";
            case 19:                                                                                    return "RM_HARD_MODAL_JOB_STATE";
            case 20:                                                                                    return "RM_HARD_FRAGMENT_MODAL_JOB_STATE";
            case 21:                                                                                    return "RM_HARD_ACTIVITY_INDICATOR_JOB_STATE";
            case 42:                                                                                    return "NET_ONLINE";
            case 44:                                                                                    return "NET_STATUS";
            case 46:                                                                                    return "NET_OFFLINE";
            case 50:                                                                                    return "RM_NET_IDLE";
            case 51:                                                                                    return "RM_CONNECTIVITY_CHANGED";
            case 56:                                                                                    return "RM_MESSAGES_CHANGED";
            case 60:                                                                                    return "RM_NOTIFICATIONS_CHANGED";
            case 63:                                                                                    return "RM_CONTACTLIST_CHANGED";
            case 64:                                                                                    return "RM_MARKS_CHANGED";
            case 65:                                                                                    return "RM_REMINDERS_CHANGED";
            case 66:                                                                                    return "RM_ONLINE_OBJECT_CHANGED";
            case 67:                                                                                    return "RM_FLAGS_CHANGED";
            case 68:                                                                                    return "RM_NOTE_REMINDERS_CHANGED";
            case 70:                                                                                    return "RM_REMINDERS_RELOADED";
            case 76:                                                                                    return "RM_FORUM_READ_INFO";
            case 78:                                                                                    return "RM_UCB_MSG_CHANGED";
            case 79:                                                                                    return "RM_UCB_ONE_MSG_STATUS_CHANGED";
            case 80:                                                                                    return "RM_UCB_NOTIFICATIONS_RELOADED";
            case 86:                                                                                    return "RM_DOWNLOAD_COMPLETE";
            case 90:                                                                                    return "RM_APP_USER_CHANGED";
            case 92:                                                                                    return "RM_ONE_SUBSCRIBER_NOW_ONLINE";
            case 93:                                                                                    return "RM_ALL_SUBSCRIBERS_NOW_ONLINE";
            case 94:                                                                                    return "RM_REGISTERED_OPTION_CHANGED";
            case 95:                                                                                    return "RM_NOTES_RELOAD_COMPLETE";
            case 96:                                                                                    return "RM_PINNED_FORUMS_CHANGED";
            case 97:                                                                                    return "RM_FAVORITE_MESSAGES_IN_FORUM_CHANGED";
            case 98:                                                                                    return "RM_PINNED_MESSAGES_IN_FORUM_CHANGED";
            case 99:                                                                                    return "RM_FORUM_MESSAGES_CHANGED";
            case 101:                                                                                   return "RM_SENDING_MESSAGES_CHANGED";
            case 102:                                                                                   return "RM_NEED_TO_SCROLL_HISTORY";
            case 103:                                                                                   return "RM_UPDATE_ANIMATIONS";
            case 104:                                                                                   return "RM_NEED_TO_LAUNCH_FRAGMENT";
            case 105:                                                                                   return "RM_USER_MESSAGE_SEND_DONE";
            case 106:                                                                                   return "RM_FORUM_MESSAGE_SEND_MODIFY_DONE";
            case 111:                                                                                   return "RM_ONLINE_TABLE_OBJECT_CHANGE";
            case 114:                                                                                   return "RM_PINNED_MESSAGES_CHANGED";
            case 120:                                                                                   return "RM_TOKEN_AUTH_REGISTER_RESULT";
            case 130:                                                                                   return "RM_WEB_AJAX_START";
            case 131:                                                                                   return "RM_WEB_AJAX_COMPLETE";
            case 132:                                                                                   return "RM_WEB_OPEN_URL";
            case 133:                                                                                   return "RM_WEB_AJAX_RESPONSE";
            case 134:                                                                                   return "RM_BACK_BTN_AJAX_RESPONSE";
            case 140:                                                                                   return "RM_FIREBASE_CONFIG_FETCH_COMPLETE";
            case 141:                                                                                   return "RM_ACTUALIZED_PERMITTED_FORUMS";
            case 142:                                                                                   return "RM_NEED_TO_INVALIDATE_SCROLL";
            case 150:                                                                                   return "RM_NEED_TO_INVALIDATE_TOP_BOTTOM_UNREAD_COUNT";
            case 151:                                                                                   return "RM_NEED_TO_RELOAD_ELEMENT_INFO";
            case 152:                                                                                   return "RM_USER_COMMUNICATION_STATUSES_UPDATE";
            case 153:                                                                                   return "RM_USER_BLACKLIST_CHANGED";
            case 154:                                                                                   return "RM_FORUM_ENTITY_ENTRY_ACTUALIZED";
            case 155:                                                                                   return "RM_FORUM_ENTITY_ENTRY_ACTION_COMPLETED";
            case 156:                                                                                   return "RM_FORUM_MESSAGE_AVAILABLE_ACTIONS_COMPLETED";
            case 157:                                                                                   return "RM_WEBDAV_OPERATION_COMPLETED";
            case 158:                                                                                   return "RM_FOLDERS_FLAGS_CHANGED";
            case 159:                                                                                   return "RM_FOLDERS_REMINDERS_CHANGED";
            case 160:                                                                                   return "RM_FORUM_MESSAGE_POST_RESULT";
            case 161:                                                                                   return "RM_FORUM_MESSAGE_DELETE_RESULT";
            case 162:                                                                                   return "RM_MESSAGE_REPAINT";
            case 163:                                                                                   return "RM_FORUM_READING_SCHEME_CHANGED";
            case 164:                                                                                   return "RM_GEOLOCATION_ACQUIRED";
            case 165:                                                                                   return "RM_MSGSUBSCR_ONLINE";
            case 166:                                                                                   return "RM_PLAYMARKET_CHECK_COMPLETE";
            case 167:                                                                                   return "RM_EDIT_LINKS_GET_INFO_COMPLETE";
            case 168:                                                                                   return "RM_FORUM_UPLOAD_TASK_COMPLETE";
            case 169:                                                                                   return "RM_USER_UPLOAD_TASK_COMPLETE";
            case 170:                                                                                   return "RM_REQUEST_FORUM_HISTORY_TASK_COMPLETE";
            case 171:                                                                                   return "RM_CATALOG_SUBSCR_ONLINE";
            case 172:                                                                                   return "RM_GET_ELEMENT_INFO_TASK_COMPLETED";
            case 173:                                                                                   return "RM_GLOBAL_SEARCH_TASK_COMPLETED";
            case 174:                                                                                   return "RM_LOAD_MSG_FOR_CHANNEL_TASK_COMPLETED";
            case 175:                                                                                   return "RM_RELOAD_NEW_MSG_FOR_CHANNEL_TASK_COMPLETED";
            case 176:                                                                                   return "RM_UPLOAD_MSG_FOR_CHANNEL_TASK_COMPLETED";
            case 177:                                                                                   return "RM_UPLOAD_MSG_TILL_TOP_FOR_CHANNEL_TASK_COMPLETED";
            case 178:                                                                                   return "RM_CREATE_MENU_IN_FORUM_TASK_COMPLETED";
            case 179:                                                                                   return "RM_WEBDAV_LOADS_CHANGED";
            case 180:                                                                                   return "RM_WEB_GET_INFO_RESULT";
            case 181:                                                                                   return "RM_GET_CAN_ADD_GROUP_TO_MAIN_ELEMENT_RESULT";
            case 182:                                                                                   return "RM_SEND_MESSAGE_TO_USER_RESULT";
            case 183:                                                                                   return "RM_CHECK_OWN_FILE_URL_RESULT";
            case 184:                                                                                   return "RM_URL_POPUP_DISMISSED";
            case 185:                                                                                   return "RM_UNAUTH_RESULT_RECEIVED";
            case 186:                                                                                   return "RM_UNAUTH_GET_MESSAGE_TASK_COMPLETE";
            case 187:                                                                                   return "RM_CATALOG_STRUCTURE_CHANGED";
            case 188:                                                                                   return "RM_CATALOG_INFOS_CHANGED";
            case 189:                                                                                   return "RM_VERSION_INFO_RESULT_RECEIVED";
            case 190:                                                                                   return "RM_HOMEPAGE_INFO_CHANGED";
            case 191:                                                                                   return "RM_UNAUTH_GET_LAST_MESSAGES_TASK_COMPLETE";
            case 192:                                                                                   return "RM_DEMO_MINITELS_GET_INFO_TASK_COMPLETE";
            case 193:                                                                                   return "RM_AUTH_FOR_WEB_URL";
            case 194:                                                                                   return "RM_RELOAD_WEB_PAGE";
            case 195:                                                                                   return "RM_SEND_URL_TO_EXTERNAL_BROWSER";
            case 196:                                                                                   return "RM_NEED_TO_RESEND_REQUEST_FOR_MESSAGES";
            case 197:                                                                                   return "RM_DOWNLOAD_FILE_FROM_BROWSER";
            case 200:                                                                                   return "RM_USER";
        }

        // For example what 7 is not listed and yields UNKNOWN 7.
        return String.format("UNKNOWN %s", what);
    }

    /**
     * @param  what            идентификатор сообщения
     * @param  arg1            первый параметр
	 * @return                 строка с преобразованием
	 */
    public static String formatArg1(int what, int arg1) {

        // Plain decimal text for most codes, so arg1 -1 gives -1.
        String value = String.valueOf(arg1);

        // For codes 42, 44 and 46 the number is rendered through Session.netStatusName instead.
        if (what == 42 || what == 44 || what == 46)
            value = Session.netStatusName(arg1);

        return value;
	}

    /**
     * @param  what            идентификатор сообщения
     * @param  arg2            второй параметр
	 * @return                 строка с преобразованием
	 */
    public static String formatArg2(int what, int arg2) {

        String value = String.valueOf(arg2);

        // Same rule as formatArg1 applied to arg2, which appendMessage prints first for code 44.
        if (what == 42 || what == 44 || what == 46)
            value = Session.netStatusName(arg2);

        return value;
	}

    /**
     * Repeated calls keep the first instance; dispatch checks only that one exists.
     */
    static public void init() {

        if (instance == null)
            instance = new MessageBus();
	}

    /**
     * @param message          что
     * @param what             что
     * @param arg1             куда
     * @param arg2             что еще
     * @param obj              объект
	 */
    static public void fillMessage(final Message message, int what, int arg1, int arg2, Object obj) {

        // All four fields are overwritten, so a reused Message carries nothing from its previous
        // use.
        message.what = what;
            
        message.arg1 = arg1;
        message.arg2 = arg2;

        message.obj  = obj;        
	}

    /**
     * @param  what            идентификатор сообщения
     */
	public static void send(int what) {
        // Zero arguments and a null obj, added at the back of each handler's queue.
        MessageBus.dispatch(what, 0, 0, null, false);
	}

    /**
     * @param  what            идентификатор сообщения
     * @param  arg1            arg1 аргумент
     * @param  arg2            arg2 аргумент
     * @param  obj             obj аргумент
     */
	public static void send(int what, int arg1, int arg2, Object obj) {
        MessageBus.dispatch(what, arg1, arg2, obj, false);
	}

    // the same sending under the other names callers use

    public static void post(int what) { send(what); }

    /**
     * post, postWithArgs and both send overloads all reach dispatch with isFront false; only
     * postFlag can set it.
     */
    public static void post(int what, int arg1, int arg2, Object obj) { send(what, arg1, arg2, obj); }

    public static void postWithArgs(int what, int arg1, int arg2, Object obj) { send(what, arg1, arg2, obj); }

    /** @param isFront         перед всеми */
    public static void postFlag(int what, boolean isFront) { dispatch(what, 0, 0, null, isFront); }

    /**
     * @param  what            идентификатор сообщения
     * @param  arg1            arg1 аргумент
     * @param  arg2            arg2 аргумент
     * @param  obj             obj аргумент
     * @param  isFront         перед всеми
     */
    public static void dispatch(int what, int arg1, int arg2, Object obj, boolean isFront) {
        
        // Before init every message is silently dropped, with no callback or handler reached.
        if (instance == null)
            return;

        if (what == 9)
            appendMessage(new StringBuilder("post("), what, arg1, arg2, obj).append(')');

        // If AppLog.interceptMessage returns true the message goes no further, neither to
        // callbacks nor to handlers.
        if (AppLog.interceptMessage(what, arg1, arg2, obj))
            return;

        if (callbacks != null)
        {
            synchronized (callbacks) {
                // Callbacks run on the sender's thread while the callbacks monitor is held; the
                // first that returns true consumes the message, ending dispatch before later
                // callbacks and before any Handler.
                for (Handler.Callback callback : callbacks) {
                    // A fresh Message for each callback means one callback changing its fields
                    // cannot affect the next.
                    Message message = new Message();
                    MessageBus.fillMessage(message, what, arg1, arg2, obj);

                    if (callback.handleMessage(message))
                        return;
                }
            }
        }

        if (handlers != null)
        {
            synchronized (handlers) {
                // Each Handler gets its own Message, since an Android Message can sit in only one
                // queue at a time; the handler sees it later on its own looper.
                for (Map.Entry<Handler, Object> entry : handlers.entrySet()) {
                    Message message = new Message();
                    MessageBus.fillMessage(message, what, arg1, arg2, obj);

                    // isFront puts the message ahead of everything already waiting in that
                    // handler's queue; otherwise it goes to the end.
                    if (isFront)
                        entry.getKey().sendMessageAtFrontOfQueue(message);
                    else
                        entry.getKey().sendMessage(message);
                }
            }
        }
    }

    /**
     * @param  callback        что добавить
     */
    static public void addCallback(Handler.Callback callback) {

        if (callbacks != null)
        {
            synchronized (callbacks) {
                // This class has no method that removes a callback, so one added here is consulted
                // on every later dispatch.
                callbacks.add(callback);
            }
        }
    }

    /**
     * @param  what            идентификатор сообщения
     * @param  runnable        отменяемый.
     */
    static public void addPendingRunnable(int what, Runnable runnable) {

        if (lock != null)
        {
            synchronized (lock) {
                // Created under lock, so two first additions from different threads cannot each
                // make a list.
                if (pendingRunnables == null)
                    pendingRunnables = new ArrayList<>();

                // Duplicates are kept: adding the same pair twice makes runPending post it twice
                // and needs two removals.
                pendingRunnables.add(new Pair<Integer, Runnable>(what, runnable));
            }
        }
    }

    /**
     * @param  handler         обработчик
     * @param  object          владелец
     */
    static public void registerHandler(Handler handler, Object object) {

        if (handlers != null)
        {
            synchronized (handlers) {
                // Takes effect from the next dispatch; a dispatch already looping over the map
                // holds this monitor, so the map cannot change under it.
                handlers.put(handler, object);

                revision += 1;
            }
        }
    }

    /**
     * @param  handler         app ui handler
     */
    static public void unregisterHandler(Handler handler) {

        if (handlers != null)
        {
            synchronized (handlers) {
                // Removing a Handler that was never registered changes only revision; messages
                // already sent to a removed handler stay in its queue.
                handlers.remove(handler);

                revision += 1;
            }
        }
    }

    /**
     * @param  what            идентификатор сообщения
     * @param  runnable        отменяемый.
     */
    static public void removePendingRunnable(int what, Runnable runnable) {

        if (lock != null)
        {
            synchronized (lock) {
                // Nothing can match before the first addition.
                if (pendingRunnables == null)
                    return;

                Iterator<Pair<Integer, Runnable>> iterator = pendingRunnables.iterator();
                if (iterator == null)
                    return;

                while (iterator.hasNext()) {
                    Pair<Integer, Runnable> pair = iterator.next();
                    // The code comparison unboxes the Integer and matches by value, while the
                    // Runnable must be the same instance; only the first matching pair is removed.
                    if (pair.first == what && pair.second == runnable) {
                        iterator.remove();
                        break;
                    }
                }
            }
        }
    }
}
