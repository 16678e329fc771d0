/*
 * Listens for system connectivity-change broadcasts, logs what each one carried, and relays it to
 * the app as a MessageBus message. ensureRegistered must be called before any events arrive; it
 * registers one shared receiver against the application context.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.job.Session;
import ru.talvovan.app_288000025839.ApplicationCustom;

// Мониторинг соединения
public class ConnectivityReceiver extends BroadcastReceiver
{
    //------------------------------------
    //  Запустить
    //------------------------------------

    public static ConnectivityReceiver ensureRegistered()
    {
        // Registration happens only on the first call; later calls return the same receiver, so
        // this method never registers it twice.
        if (ConnectivityReceiver.instance == null)
        {
            ConnectivityReceiver.instance = new ConnectivityReceiver();

            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            Context ctx = ApplicationCustom.getAppContext();
            ctx.registerReceiver(ConnectivityReceiver.instance, filter);
        }
        return ConnectivityReceiver.instance;
    }

    //------------------------------------
    //  Обработка
    //------------------------------------

    @Override
    public void onReceive(Context context, Intent intent)
    {
        boolean noConnectivity = false;

        // Each extra is read in its own try, so a missing or unreadable one falls back to false or
        // null without losing the others.
        try { noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false); }
        catch (Exception ex) { }

        NetworkInfo currentNetworkInfo = null; //доступный по умолчанию
        try
        {
            // The active network comes from the system service rather than the intent; null means
            // no active network and is logged as [none].
            ConnectivityManager m =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (m != null) { currentNetworkInfo = m.getActiveNetworkInfo(); }
        }
        catch (Exception ex) { }

        NetworkInfo otherNetworkInfo = null;
        try { otherNetworkInfo = (NetworkInfo)intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO); }
        catch (Exception ex) { }

        String reason = null;
        try { reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON); }
        catch (Exception ex) { }

        boolean isFailOver = false;
        try { isFailOver = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false); }
        catch (Exception ex) { }


        Log2.info("NIR", "onReceive(): " +
                        String.format("%s | %s | %s | %s | %s | %s",
                        String.format("noConnectivity = %s", String.valueOf(noConnectivity)),
                        String.format("ActiveNetworkInfo = %s", currentNetworkInfo == null ? "[none]" : currentNetworkInfo.toString()),
                        String.format("OtherNetworkInfo = %s", otherNetworkInfo == null ? "[none]" : otherNetworkInfo.toString()),
                        String.format("reason = %s", reason == null ? "[none]" : reason),
                        String.format("failOver = %s", String.valueOf(isFailOver)),
                        Session.getStateInfo()));

        Log2.debug("NIR", "send RM_CONNECTIVITY_CHANGED");

        // Message 51 is posted for every broadcast, whether the network went up or down, so
        // listeners must query the state themselves.
        MessageBus.send(51);
    }


    //------------------------------------
    //  Поля
    //------------------------------------

    private static ConnectivityReceiver instance = null;
}
