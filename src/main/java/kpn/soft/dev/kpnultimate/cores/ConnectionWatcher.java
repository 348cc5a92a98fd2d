/*
 * A daemon thread started by its owner and stopped with shutdown. Each round it sleeps for the
 * configured timer and asks NetworkUtils whether a connection exists. If there is none, it
 * switches mobile data off, pauses, switches it on and logs the outcome.
 */
package kpn.soft.dev.kpnultimate.cores;

import android.content.Context;

import kpn.soft.dev.kpnultimate.R;
import kpn.soft.dev.kpnultimate.system.AppLog;
import kpn.soft.dev.kpnultimate.system.AppSettings;
import kpn.soft.dev.kpnultimate.system.NetworkUtils;

/**
 * Auto reconnect: every timer period it checks the network, and while the network is down it
 * turns mobile data off and on again to get a new connection.
 */
class ConnectionWatcher extends Thread {
    // Time for the radio to really drop before data is enabled again
    private static final long DATA_OFF_MILLIS = 2000;

    private final Context context;
    private volatile boolean running = true;

    ConnectionWatcher(Context context) {
        // Application context, so the long-lived thread does not hold on to an Activity or
        // Service.
        this.context = context.getApplicationContext();
        setDaemon(true);
    }

    synchronized void shutdown() {
        // The flag stops the next round; the interrupt wakes a thread in either sleep, which ends
        // run through the catch.
        running = false;
        interrupt();
    }

    @Override
    public void run() {
        // Timer values below 1, such as 0 or -5, are logged and used as 1 second.
        AppLog.log(R.string.log_watcher_started, Math.max(1, AppSettings.getTimer()));
        try {
            while (running) {
                // Read each round, so a timer changed while running applies at the next check
                int seconds = Math.max(1, AppSettings.getTimer());
                // The 1000L makes the product a long, so a large timer cannot overflow int.
                Thread.sleep(seconds * 1000L);
                if (!running || NetworkUtils.isNetworkConnected(context)) continue;

                AppLog.log(R.string.log_watcher_network_down);
                boolean off = NetworkUtils.setMobileDataEnabled(context, false);
                Thread.sleep(DATA_OFF_MILLIS);
                boolean on = NetworkUtils.setMobileDataEnabled(context, true);
                if (off && on) {
                    AppLog.log(R.string.log_watcher_data_restarted);
                } else {
                    AppLog.log(R.string.log_watcher_data_failed);
                }
            }
        } catch (InterruptedException ignored) {
            // shutdown
        }
    }
}
