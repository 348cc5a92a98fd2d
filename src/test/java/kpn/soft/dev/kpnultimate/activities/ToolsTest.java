package kpn.soft.dev.kpnultimate.activities;

import static kpn.soft.dev.kpnultimate.fragments.ScreensTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import kpn.soft.dev.kpnultimate.Launch;
import kpn.soft.dev.kpnultimate.R;
import kpn.soft.dev.kpnultimate.Servers;
import kpn.soft.dev.kpnultimate.system.AppSettings;
import kpn.soft.dev.kpnultimate.system.NetworkUtils;
import kpn.soft.dev.kpnultimate.system.ProfileStore;
import kpn.soft.dev.kpnultimate.system.SshProfile;

/** The host checker, the IP finder and the reset, opened as the app opens them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ToolsTest {

    static <T extends Activity> T open(Class<T> cls) {
        return Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).setup().get();
    }

    static String log(Activity activity, int id) {
        return ((TextView) activity.findViewById(id).findViewById(R.id.simple_log_text)).getText().toString();
    }

    @Test
    public void hostCheckerLogsTheAnswerDirectlyAndThroughAProxy() throws Exception {
        try (Servers.Http http = new Servers.Http(); Servers.Proxy proxy = new Servers.Proxy()) {
            final HostCheckerActivity checker = open(HostCheckerActivity.class);
            EditText url = (EditText) checker.findViewById(R.id.host_checker_urlform);
            EditText remote = (EditText) checker.findViewById(R.id.host_checker_remote);
            Button check = (Button) checker.findViewById(R.id.host_checker_check);
            final int log = R.id.log_window_host_checker;

            url.setText("http://127.0.0.1/");
            check.performClick();
            assertEquals(checker.getString(R.string.toast_exception_hostchecker_invalid_url), toast());
            url.setText("GET http://127.0.0.1:" + http.port() + "/");
            remote.setText("127.0.0.1");
            check.performClick();
            assertEquals(checker.getString(R.string.toast_exception_hostchecker_invalid_remote), toast());

            remote.setText("");
            check.performClick();
            await("answer", () -> log(checker, log).contains("Server: test"));
            assertTrue(log(checker, log).contains("HTTP/1.1 200 OK\n"));
            assertTrue(http.requests.get(0).startsWith("GET / HTTP/1.1\r\n"));
            Launch.picture(checker, "host_checker");
            assertEquals(checker.getString(R.string.hostchecker_title), checker.getTitle().toString());

            // Through the proxy the request goes in absolute form; this proxy only tunnels CONNECT
            remote.setText("127.0.0.1:" + proxy.port());
            check.performClick();
            await("proxy answer", () -> log(checker, log).contains("405 Method Not Allowed"));
            assertTrue(proxy.requests.get(0).startsWith("GET http://127.0.0.1:" + http.port() + "/ HTTP/1.1\r\n"));
            assertEquals("127.0.0.1:" + proxy.port(), AppSettings.getHostCheckerRemote());

            shadowOf(checker).clickMenuItem(2); // Copy
            assertEquals(log(checker, log), clipboard());
            shadowOf(checker).clickMenuItem(1); // Clear
            assertEquals("", log(checker, log));
        }
    }

    static void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true,
                up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /**
     * Types the keyword, taps the button, and answers the data toggles as the device would (the
     * network is down after "data off" until "data on"); waits until the log shows `until`.
     */
    static void search(final IpFinderActivity finder, String keyword, final String until) throws Exception {
        ((EditText) finder.findViewById(R.id.edittext_ipfinder)).setText(keyword);
        finder.findViewById(R.id.button_ipfinder).performClick();
        final String off = finder.getString(R.string.ipfinder_disconnect_data);
        final String on = finder.getString(R.string.ipfinder_connecting_data);
        for (long end = System.currentTimeMillis() + 20000; !log(finder, R.id.log_window_ipfinder).contains(until); Thread.sleep(50)) {
            assertTrue("timed out waiting for " + until, System.currentTimeMillis() < end);
            idle();
            String text = log(finder, R.id.log_window_ipfinder);
            network(text.lastIndexOf(off) <= text.lastIndexOf(on));
        }
    }

    @Test
    public void ipFinderCyclesDataUntilTheAddressMatches() throws Exception {
        IpFinderActivity finder = open(IpFinderActivity.class);
        Button button = (Button) finder.findViewById(R.id.button_ipfinder);
        String ip = NetworkUtils.getLocalIpAddress();
        finder.findViewById(R.id.button_ipfinder).performClick();
        assertEquals(finder.getString(R.string.toast_msg_ipfinder_keyword_empty), toast());

        // "x" stands for any character, ";" separates keywords
        String keyword = "300.1;x" + ip.substring(1, ip.lastIndexOf('.'));
        search(finder, keyword, finder.getString(R.string.ipfinder_stoped));
        String log = log(finder, R.id.log_window_ipfinder);
        assertTrue(log.contains("uid=0(root)"));
        assertTrue(log.contains(finder.getString(R.string.ipfinder_ip_found, ip)));
        assertEquals(finder.getString(R.string.switch_start_button), button.getText().toString());
        Launch.picture(finder, "ip_finder");
        assertEquals(finder.getString(R.string.ipfinder_title), finder.getTitle().toString());

        // A keyword that never matches cycles again until Stop
        shadowOf(finder).clickMenuItem(1); // Clear
        search(finder, "300.", finder.getString(R.string.ipfinder_current_ip, ip) + "\n"
                + finder.getString(R.string.ipfinder_disconnect_data));
        assertEquals(finder.getString(R.string.switch_stop_button), button.getText().toString());
        button.performClick();
        idle();
        assertEquals(finder.getString(R.string.switch_start_button), button.getText().toString());
        await("stopped", () -> log(finder, R.id.log_window_ipfinder).contains(finder.getString(R.string.ipfinder_stoped)));
        assertFalse(log(finder, R.id.log_window_ipfinder).contains(finder.getString(R.string.ipfinder_ip_found, ip)));
    }

    @Test
    public void resetRemovesItsGroupOfSettings() throws Exception {
        Activity main = Launch.start();
        SharedPreferences settings = AppSettings.getPreferences();
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        int[] toasts = {R.string.toast_msg_reset_injector, R.string.toast_msg_reset_ssh, R.string.toast_msg_reset_all};
        String[] left = {"[HOSTCHECKER_URL, SSH_PROFILE, SSH_SOCKS]", "[HOSTCHECKER_URL, INJECTOR_PAYLOAD, LOCK_MSG]", "[]"};
        for (int i = 0; i < 3; i++) {
            settings.edit().clear().putString("INJECTOR_PAYLOAD", "GET / HTTP/1.1").putString("LOCK_MSG", "hi")
                    .putString("SSH_SOCKS", "1090").putString("HOSTCHECKER_URL", "GET http://a/").commit();
            new ProfileStore(main).addProfile(new SshProfile());
            shadowOf(main).clickMenuItem(R.id.reset_menu);
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Activity reset = Robolectric.buildActivity(ResetHelperActivity.class, intent).setup().get();
            button(dialog(), buttons[i]);
            assertEquals(left[i], new java.util.TreeSet<>(settings.getAll().keySet()).toString());
            assertEquals(main.getString(toasts[i]), toast());
            assertTrue(reset.isFinishing());
        }
    }
}
