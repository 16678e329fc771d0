/*
 * Base fragment that links Android lifecycle callbacks to app-wide services. On resume it restores
 * saved state, registers the screen, re-sends queued Notifier requests and listeners, reports
 * visibility, re-posts pending runnables to MessageBus and attaches a layout listener that infers
 * keyboard visibility. On pause it undoes those steps, clears the message registry and hides the
 * keyboard. Subclasses plug in through empty hooks such as saveState, loadState, onRestoreState,
 * onKeyboardShown/Hidden and onLoadingChanged. Handler messages with what 20 that carry this
 * fragment's message key switch its loading state.
 */
package app.messages;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import app.contacts.Element;
import app.job.AppLog;
import app.ui.AutoAwayManager;
import app.ui.DisplayUtils;
import app.ui.Log2;
import app.ui.MessageBus;
import app.ui.Notifier;
import app.ui.TaskQueueThread;
import app.ui.TextSizeHelper;

import ru.talvovan.app_288000025839.ApplicationCustom;
import ru.talvovan.app_288000025839.BaseActivity;
import ru.talvovan.app_288000025839.NotificationResponseActivity;

public class BaseMarksFragment extends Fragment implements Handler.Callback {

    protected boolean keepAlive = false; // when true, pausing or stopping does not call notifyVisibility(false)
    /**
     * Set only by the layout listener and reset on pause and stop, so the next show after resuming
     * is detected as a fresh transition.
     */
    public boolean keyboardVisible = false;
    private View rootView = null;
    public boolean resumed = false;
    /**
     * Controls whether onStart and onResume call registerScreen; notifyOnStop is passed along as
     * that call's second argument.
     */
    public boolean notifyOnStart = true;
    public boolean notifyOnStop = true;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;
    /**
     * Each pair holds an integer key and a runnable; onResume adds them to MessageBus and onPause
     * removes them.
     */
    private ArrayList<Pair<Integer, Runnable>> pendingRunnables = null;
    /**
     * Maps a message code to its listeners; onPause hands it to BaseActivity.clearTargets and then
     * drops it, so registrations last only until the next pause.
     */
    private HashMap<Integer, HashSet<Object>> messageRegistry = null;
    /**
     * Held weakly so this fragment does not keep a detached view alive.
     */
    private WeakReference<View> cachedView = null;
    private TextListener textListener = null;
    private Action callback = null;
    private boolean paused = false;
    /**
     * These entries are withdrawn on every pause and re-applied on every resume, so they persist
     * across pause cycles.
     */
    private Set<Notifier.ListenerEntry> pendingListeners;
    private Set<Notifier.RequestEntry> pendingRequests;
    /**
     * Set in onPause, which has already hidden the keyboard, so the following onStop skips a
     * second hideKeyboard and resets the flag.
     */
    private boolean stopping = false;
    /**
     * Passed to onRestoreState on the next resume and then cleared, so a memento is applied at
     * most once.
     */
    private Bundle savedState = null;
    private boolean stateLoaded = false;

    /**
     * После его вызова диалог нельзя будет восстановить
     */
    private void clearSavedState() {
        savedState = null;
    }

    static public String describeFragment(Fragment frg) {
        if(frg == null) {
            return "fragment_is_null";
        }
        if(frg instanceof BaseMarksFragment) {
            return ((BaseMarksFragment)frg).describe();
        } else {
            return frg.toString();
        }
    }

    /**
     * The listener is created once and reused so the same instance can later be removed. Nothing
     * is attached or removed while rootView is null, that is before onViewCreated or after
     * onDestroy.
     */
    private void setKeyboardListener(boolean on) {
        if(layoutListener==null) {
            /**
             * При появлении клавиатуры - высота активити становится меньше эдак на 200.
             * Этот лисенер собирает инфу об этом и устанавливает соответствующий флажок.
             */

            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout () {
                    if (rootView != null) {
                        // Compares the window's root height with this fragment's view height. For
                        // example, a root of 1920 px and a view of 1200 px give 720, which exceeds
                        // 200 dp at density 3 (600 px), so the keyboard counts as shown.
                        int heightDiff = rootView.getRootView ().getHeight () - rootView.getHeight ();
                        if (heightDiff > TextSizeHelper.dpToPx (200.0F, ApplicationCustom.getAppContext ())) {
                            // Hooks fire only on transitions, so repeated layout passes with the
                            // keyboard open do not call onKeyboardShown again.
                            if (keyboardVisible) {
                                return; // keyboard was already opened
                            } else {
                                onKeyboardShown (heightDiff);
                                keyboardVisible = true;
                            }
                        } else if (keyboardVisible) {
                            onKeyboardHidden (heightDiff);
                            keyboardVisible = false;
                        }
                    }
                }
            };
        }
        if(rootView != null && layoutListener != null) {
            if(on) {
                rootView.getViewTreeObserver().addOnGlobalLayoutListener (layoutListener);
            } else {
                // API 16 introduced removeOnGlobalLayoutListener; older devices only have the
                // deprecated name.
                if (AppLog.isSdkAtLeast (16)) {
                    rootView.getViewTreeObserver ().removeOnGlobalLayoutListener (layoutListener);
                    } else {
                        rootView.getViewTreeObserver ().removeGlobalOnLayoutListener (layoutListener);
                    }
            }
        }

    }

    @Override
    public void onPause() {
        paused = true;
        Log2.info ("EVENT", "onPause:" + this);
        resumed = false;
        if(!keepAlive) {
            notifyVisibility(false);
        }
        flushPendingRunnables (false);
        // Registrations made with registerMessage are handed back to the activity here and then
        // discarded.
        BaseActivity.clearTargets(messageRegistry,"bf.onpause");
        messageRegistry = null;
        if(pendingRequests != null) {
            for(Notifier.RequestEntry rr : pendingRequests) {
                if(rr != null) {
                    // Each queued request is cancelled but stays in pendingRequests, so onResume
                    // can send it again.
                    Notifier.cancelRequest (rr.element, rr.requestCode, -1);
                }
            }
        }
        if(pendingListeners != null) {
            for(Notifier.ListenerEntry le : pendingListeners) {
                if(le != null) {
                    Notifier.removeListener (le.getElement (), le.requestCode, le.listener);
                }
            }
        }
        hideKeyboard();
        stopping = true;
        // Drops queued TaskQueueThread work keyed by this fragment's message key.
        TaskQueueThread.removeStage (getMessageKey ());
        // Resets any loading indicator, because loading messages for this key are no longer acted
        // on after pause.
        onLoadingChanged(false);
        keyboardVisible = false;
        setKeyboardListener(false);
        super.onPause ();
    }

    @Override
    public void onResume() {
        paused = false;
        Log2.info("EVENT", "onResume:" + this);
        super.onResume();
        AppLog.onFragmentResumed();
        // Called on every resume, usually with a null bundle, so overrides must accept null.
        onRestoreState(savedState);
        clearSavedState();


        // registerScreen also runs in onStart, so a normal start registers the screen from both
        // callbacks.
        if(notifyOnStart) {
            NotificationResponseActivity.registerScreen(getScreenName(), notifyOnStop);
        }
        resumed = true;
        AutoAwayManager.start();
        if(pendingRequests != null) {
            for(Notifier.RequestEntry rr : pendingRequests) {
                if(rr != null) {
                    // Requests cancelled in onPause are sent again here, together with the
                    // listeners re-added below.
                    Notifier.sendRequest(rr.element, rr.requestCode);
                }
            }
        }
        if(pendingListeners != null) {
            for(Notifier.ListenerEntry le : pendingListeners) {
                if(le != null) {
                    Notifier.addListener(le.getElement (), le.requestCode, le.listener);
                }
            }
        }
        notifyVisibility(true);
        flushPendingRunnables (true);
        setKeyboardListener(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // super has already saved the fragment's own state, so any exception from the subclass's
        // saveState is swallowed without losing that.
        try {
            Log2.debug("BF", String.format ("%s>save_state", toString ()));
            saveState(outState);
        } catch (Exception e) {
        }
    }

    /**
     * Сохранить в memento всё, что нужно для восстановления диалога.
     *
     * Переопределить, если есть что сохранить.
     */
    public void saveState(Bundle outState) {

    }

    protected void onRestoreState(Bundle outState) {

    }

    @Override
    public void onStart() {
        paused = false;
        Log2.info ("EVENT", "onStart:" + this);
        super.onStart();
        if  (notifyOnStart)
            NotificationResponseActivity.registerScreen(getScreenName(), notifyOnStop);
        AutoAwayManager.start ();
        notifyVisibility(true);
    }

    @Override
    public void onStop() {
        paused = true;
        Log2.info("EVENT", "onStop:" + this);
        if(!keepAlive) {
            notifyVisibility(false);
        }
        // Reached after onPause when stopping is true; the flag is cleared so later stop calls
        // hide the keyboard again.
        if(stopping) {
             stopping = false;

            }
        else {
            hideKeyboard ();
            }
        keyboardVisible = false;
        setKeyboardListener(false);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // rootView must be set before setKeyboardListener, which does nothing without it.
        rootView = view;
        super.onViewCreated (view, savedInstanceState);
        setKeyboardListener(true);
    }

    /**
     * Automatically removes all requests on pause
     */
    protected void addPendingRequest(Element elem, int requestCode) {
        if(pendingRequests == null) {
            pendingRequests = new HashSet<Notifier.RequestEntry> ();
            }
        Notifier.RequestEntry rr = new Notifier.RequestEntry(elem, requestCode, 0L, -1);
        pendingRequests.add (rr);
    }

    public void onKeyboardShown(int height) {

    }

    public void onKeyboardHidden(int height) {

    }

    public boolean loadState(Bundle memento) {
        return false;
    }


    /**
     * Defaults to the class's simple name, so two instances of one subclass register under the
     * same screen name.
     */
    public String getScreenName() {
        return getClass().getSimpleName();
    }

    public Point getScreenSize() {
        try {
            // Falls back to a 0×0 point if the size cannot be read, for example when the fragment
            // is detached and getActivity is null.
            return DisplayUtils.getActivitySize(getActivity());
        } catch (Exception e) {
            Log2.logException(e);
            return new Point(0, 0);
        }
    } // Fragment.getScreenSize

    public String describe() {
        return toString();
    }

    /**
     * Returns a reference to target handler for message loop communications
     */
    public Handler getHandler() {
        // Returns null when the host is not a BaseActivity, including when the fragment is
        // detached.
        if(getActivity() instanceof BaseActivity) {
            return ((BaseActivity)getActivity()).getHandler();
        } else {
            return null;
        }
    }

    /**
     * Returns unique message key that may be included in notifications
     * to discern this fragment from other similar ones
     */
    public String getMessageKey() {
        // handleMessage matches a message's obj against this string, so overrides must keep the
        // value stable for the fragment's lifetime.
        return toString();
    }

    public BaseActivity getMainActivity() {
        FragmentActivity mm = getActivity();
        if(mm == null) {
            return null;
        }
        if(mm instanceof BaseActivity) {
            return (BaseActivity)mm;
        }
        else {
            return null;
        }
    } // getMainActivity

    public Bundle getArgumentsOr(Bundle defaultValue) {
        // A non-null defaultValue wins; the fragment's arguments are used only when defaultValue
        // is null.
        if (defaultValue == null) {
            return  getArguments();
        } else {
            return defaultValue;
        }
    }

    public View getCachedView() {
        if (cachedView == null) return null;
        return cachedView.get();
    }

    public boolean shouldRefresh() {
        return false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // A null obj switches loading off without consuming the message. When obj equals this
        // fragment's key, arg2 of 0 means loading on and any other value means off. For example,
        // arg2 = 1 calls onLoadingChanged(false) and returns true.
        if(msg.what == 20) {
            if(msg.obj == null) {
                onLoadingChanged(false);
                return false;
            }
            if(msg.obj instanceof String && ((String)msg.obj).equals (getMessageKey())) {
                boolean flag = true;
                if(msg.arg2 != 0) {
                    flag = false;
                }
                onLoadingChanged(flag);
                return true;
            }
        }

        return false;
    } // handleMessage

    public void hideKeyboard() {
        Activity activity = getActivity();
        if(activity == null) {
            return;
        }
        // The keyboard is closed through the focused view's window token; if nothing has focus,
        // nothing happens.
        View focusedView = activity.getCurrentFocus();
        if (focusedView != null) {
            InputMethodManager imn = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

            imn.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    } // hideKeyboard

    public void fireCallback() {
        if(callback != null) {
            callback.perform();
        }
    }

    public void onReady() {

    } // onReady

    public void notifyTextListener(String toString) {
        if(textListener != null) {
            textListener.onText(toString);
        }
    } // notifyTextListener

    public void onLoadingChanged(boolean on) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reset on each activity creation, so it reflects only the latest loadState result, and
        // stays false when there is no saved bundle.
        stateLoaded = false;
        if(savedInstanceState != null) {
            Log2.debug("BF", String.format ("%s>load_state", toString ()));
            stateLoaded = loadState(savedInstanceState);
        }
    } // onCreate


    /**
     * A null listener is ignored. Unregistering under a code that has no set still stores an empty
     * set for that code.
     */
    public void registerMessage(int what, Object listener, boolean register) {
        if(listener == null) {
            return;
        }
        if(messageRegistry == null) {
            messageRegistry = new HashMap<Integer, HashSet<Object>> ();
        }
        HashSet<Object> ar = messageRegistry.get(what);
        if(ar == null) {
            ar = new HashSet<Object> ();
        }
        if(messageRegistry != null){
            // Updates to the set and the map are made under the map's lock; the lazy creation
            // above is outside that lock.
            synchronized (messageRegistry) {
                if(register) {
                    ar.add (listener);
                } else {
                    ar.remove (listener);
                }
                messageRegistry.put(what, ar);
            }
        }
    } // registerMessage


    public void removeCachedView() {
        try {
            View cv = getCachedView();
            if(cv == null) {
                return;
            }
            // getParent returns a ViewParent; a non-ViewGroup parent throws here and is logged by
            // the catch block.
            ViewGroup vg = (ViewGroup)cv.getParent();
            if(vg == null) {
                return;
            }
            // Clears every child of the parent, siblings of the cached view included.
            vg.removeAllViews ();
        } catch(Exception e) {
            Log2.logException (e);
            Log2.warn("BFRAGM", String.format ("%s invalidateTotalView e=%s", toString (), e.getMessage ()));
        }
    } // removeCachedView

    public void notifyVisibility(boolean on) {
        // Visibility is reported only to a BaseActivity host; any other host gets no call.
        if(getActivity() instanceof BaseActivity)
            ((BaseActivity)getActivity()).setFragmentVisible (this, on);
    }

    public void setCallback(Action callback) {
        this.callback = callback;
    }

    /**
     * setAction and setActionListener both store the same single callback, so the last call of any
     * of the three setters wins.
     */
    public void setAction(Action callback) {
        setCallback(callback);
    }

    public void setActionListener(Action callback) {
        setCallback(callback);
    }

    public void setTextListener(TextListener textListener) {
        this.textListener = textListener;
    }

    public void setSavedState(android.os.Bundle memento) {
        this.savedState = memento;
    }

    public void setCachedView(View view) {
        cachedView = new WeakReference<View>(view);
    }

    /**
     * true adds each pair to MessageBus, false removes it; null pairs are skipped and the list
     * itself is kept.
     */
    public void flushPendingRunnables(boolean on) {
        if(pendingRunnables == null || pendingRunnables.size () == 0) {
            return;
        }
        Iterator<Pair<Integer,Runnable>> ipr = pendingRunnables.iterator ();
        if(ipr == null) {
            return;
        }
        while(ipr.hasNext ()) {
            Pair<Integer,Runnable> waiter = ipr.next ();
            if(waiter == null) {
                continue;
            }
            int pendingIncrement = waiter.first;
            Runnable pendingRunnable = waiter.second;
            if(on) {
                MessageBus.addPendingRunnable(pendingIncrement, pendingRunnable);
            } else {
                MessageBus.removePendingRunnable(pendingIncrement, pendingRunnable);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Dropping rootView here also makes later setKeyboardListener calls do nothing.
        cachedView = null;
        rootView = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView ();
    }

    /**
     * Callback run by fireCallback; only one is held at a time.
     */
    public interface Action {
        void perform();
    }

    /**
     * Receives strings pushed through notifyTextListener.
     */
    public interface TextListener {
        void onText(String string);
    }

}
