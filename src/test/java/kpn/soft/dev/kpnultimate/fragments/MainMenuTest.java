package kpn.soft.dev.kpnultimate.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import kpn.soft.dev.kpnultimate.Launch;
import kpn.soft.dev.kpnultimate.R;

/** The Main tab's menu: root tether tools, crash recovery and the OpenVPN apps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainMenuTest.ShadowTether.class)
public class MainMenuTest {

    /** The host's tethering state: the interfaces the system reports as tethered. */
    @Implements(ConnectivityManager.class)
    public static class ShadowTether extends ShadowConnectivityManager {
        static String[] tethered = {};

        @Implementation
        protected String[] getTetheredIfaces() {
            return tethered;
        }

        @Implementation
        protected String[] getTetherableWifiRegexs() {
            return new String[]{"wlan\\d"};
        }

        @Implementation
        protected String[] getTetherableUsbRegexs() {
            return new String[]{"rndis\\d"};
        }
    }

    private final File suLog = new File("target/su.log");
    private Activity activity;

    @Before
    public void start() {
        ShadowTether.tethered = new String[0];
        suLog.delete();
        activity = Launch.start();
    }

    /** Picks the menu item, then idles the main looper until a new toast shows (10 s at most). */
    private String pick(int item) throws InterruptedException {
        int toasts = ShadowToast.shownToastCount();
        shadowOf(activity).clickMenuItem(item);
        for (int i = 0; i < 200 && ShadowToast.shownToastCount() == toasts; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private void assertRootGot(String... commands) throws Exception {
        List<String> got = Files.readAllLines(suLog.toPath());
        assertTrue(got.toString(), got.containsAll(Arrays.asList(commands)));
        suLog.delete();
    }

    @Test
    public void rootToolsRunTheirRulesThroughSuAndToast() throws Exception {
        assertEquals(activity.getString(R.string.toast_msg_tether_flush), pick(R.id.flush_all_tether_menu));
        assertRootGot("id", "iptables --flush");

        ShadowTether.tethered = new String[]{"wlan0", "rndis0"};
        assertEquals(activity.getString(R.string.toast_msg_wifi_tether_succes), pick(R.id.wifi_tether_menu));
        assertRootGot("iptables --flush", "iptables -t nat -A POSTROUTING -j MASQUERADE",
                "ip rule add from 192.168.43.0/24 lookup 61", "ip route add default dev tun0 scope link table 61");
        assertEquals(activity.getString(R.string.toast_msg_usb_tether_succes), pick(R.id.usb_tether_menu));
        assertRootGot("iptables --flush", "iptables -A POSTROUTING -o tun0 -j MASQUERADE -t nat",
                "iptables -A FORWARD -i rndis0 -o tun0 -j RETURN");

        assertEquals(activity.getString(R.string.toast_msg_crash_binary_recovered), pick(R.id.crash_recovery_menu));
        assertRootGot(activity.getFilesDir().getAbsolutePath() + "/redsocks.sh stop", "iptables -t nat -F OUTPUT");
    }

    @Test
    public void tetherOffOpensTheTetherSettingsWithAToast() throws Exception {
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
        assertEquals(activity.getString(R.string.toast_msg_wifi_tether_not_enabled), pick(R.id.wifi_tether_menu));
        assertEquals(settings, shadowOf(activity).getNextStartedActivity().getComponent());
        assertEquals(activity.getString(R.string.toast_msg_usb_tether_not_enabled), pick(R.id.usb_tether_menu));
        assertEquals(settings, shadowOf(activity).getNextStartedActivity().getComponent());
        assertTrue(!suLog.exists());
    }

    @Test
    public void openVpnItemsStartTheAppOrItsStorePage() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName connect = new ComponentName("net.openvpn.openvpn", "net.openvpn.openvpn.Main");
        pm.addActivityIfNotPresent(connect);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(connect, launcher);
        // a store app handles market: for one of the absent apps only; the browser handles the web page
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=de.blinkt.openvpn"));
        String web = "https://play.google.com/store/apps/details?id=it.colucciweb.free.openvpn";
        pm.addResolveInfoForIntent(market, new ResolveInfo());
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        shadowOf(activity).clickMenuItem(R.id.openvpnconnect_menu);
        assertEquals(connect, shadowOf(activity).getNextStartedActivity().getComponent());
        shadowOf(activity).clickMenuItem(R.id.openvpn4android_menu);
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
        shadowOf(activity).clickMenuItem(R.id.openvpnclientfree_menu);
        assertEquals(Uri.parse(web), shadowOf(activity).getNextStartedActivity().getData());
    }
}
