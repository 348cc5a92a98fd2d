/*
 * Background thread that polls NetworkUtils.getLocalIpAddress every 2 seconds and shows changes in
 * a TextView on the UI thread. lastIp holds the value last shown, so the view is touched only when
 * the address changes or disappears.
 */
package kpn.soft.dev.kpnultimate.system;

import android.app.Activity;
import android.widget.TextView;

import kpn.soft.dev.kpnultimate.R;

/**
 * Fetch your tether IP and update the IP text view each 2 seconds.
 */
public class IpUpdater extends Thread {
    /**
     * Set true when run starts and false by shutdown; the loop checks it once per cycle.
     */
    private boolean running;
    private final Activity activity;
    private final TextView ipView;
    private String lastIp;

    public IpUpdater(Activity activity, TextView ipView) {
        this.activity = activity;
        this.ipView = ipView;
    }

    private void showIp(final String ip) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ip == null) {
                    ipView.setText(R.string.local_ip);
                } else {
                    ipView.setText(activity.getString(R.string.your_ip, ip));
                }
            }
        });
    }

    public synchronized void shutdown() {
        running = false;
        // The interrupt wakes the sleep at once; the resulting InterruptedException ends run
        // through the catch.
        interrupt();
    }

    @Override
    public void run() {
        running = true;
        try {
            while (running) {
                String myIp = NetworkUtils.getLocalIpAddress();
                if (myIp != null) {
                    // Turning null into "" makes the first address differ from lastIp, so it is
                    // shown even if it matches nothing yet.
                    if (lastIp == null) {
                        lastIp = "";
                    }
                    if (!myIp.equals(lastIp)) {
                        lastIp = myIp;
                        showIp(lastIp);
                    }
                } else {
                    // The local-IP text is shown once when an address is lost; if there is no
                    // address at start, nothing is shown.
                    if (lastIp != null) {
                        lastIp = null;
                        showIp(null);
                    }
                }
                Thread.sleep(2000);
            }
        } catch (Exception ignored) {
        }
    }
}
