/*
 * Holds the external-storage folder used for app data and the names of the bundled helper
 * binaries.
 */
package kpn.soft.dev.kpnultimate.system;

import android.os.Environment;

public class AppPaths {
    public final static String dataDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/KPNTunnel-Ultimate";
    public final static String[] binaries = new String[]{"pdnsd", "redsocks", "redsocks.sh"};
}
