package kpn.soft.dev.kpnultimate.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import kpn.soft.dev.kpnultimate.Launch;
import kpn.soft.dev.kpnultimate.R;
import kpn.soft.dev.kpnultimate.activities.HostCheckerActivity;
import kpn.soft.dev.kpnultimate.activities.IpFinderActivity;
import kpn.soft.dev.kpnultimate.activities.LicenceActivity;
import kpn.soft.dev.kpnultimate.activities.SSHActivity;
import kpn.soft.dev.kpnultimate.cores.KPNTunnelUltimateService;
import kpn.soft.dev.kpnultimate.system.AppLog;
import kpn.soft.dev.kpnultimate.system.AppSettings;
import kpn.soft.dev.kpnultimate.system.LogEntry;

/** The main screen's Log, Settings and About tabs, and the helpers the screen tests share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ScreensTest {

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the tab at index on the tab strip and returns the page it shows. */
    public static Fragment tab(Activity activity, int index) {
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0)).getChildAt(index).performClick();
        idle();
        for (Fragment fragment : activity.getFragmentManager().getFragments())
            if (!fragment.isHidden() && fragment.getId() == R.id.pager)
                return fragment;
        throw new AssertionError("no page shown");
    }

    /** Waits (up to 10 s, idling the main looper) until the check holds. */
    public static void await(String what, Callable<Boolean> check) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !check.call(); Thread.sleep(50)) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            idle();
        }
    }

    /** The preference's row as the list binds it; with click, the row is tapped too. */
    public static View row(PreferenceFragment fragment, String key, boolean click) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        int i = 0;
        while (i < list.getAdapter().getCount() && list.getAdapter().getItem(i) != fragment.findPreference(key))
            i++;
        View row = list.getAdapter().getView(i, null, list);
        if (click)
            list.performItemClick(row, i, i);
        idle();
        return row;
    }

    public static void clickRow(PreferenceFragment fragment, String key) {
        row(fragment, key, true);
    }

    /** Taps the checkbox of the preference's row. */
    public static void check(PreferenceFragment fragment, String key) {
        row(fragment, key, false).findViewById(android.R.id.checkbox).performClick();
    }

    /** Opens a text preference's dialog, types the text and taps OK. */
    public static void type(PreferenceFragment fragment, String key, String text) {
        clickRow(fragment, key);
        EditTextPreference preference = (EditTextPreference) fragment.findPreference(key);
        preference.getEditText().setText(text);
        button((AlertDialog) preference.getDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    public static void button(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    public static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static EditText editText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (editText(((ViewGroup) view).getChildAt(i)) != null)
                return editText(((ViewGroup) view).getChildAt(i));
        return null;
    }

    public static String clipboard() {
        return ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static String started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }

    /** Presses Start on the main tab (on a free local port) and runs the service it asks for. */
    static ServiceController<KPNTunnelUltimateService> startService(Activity activity) throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            AppSettings.setLocalPort(String.valueOf(free.getLocalPort()));
        }
        tab(activity, 0).getView().findViewById(R.id.switch_button).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<KPNTunnelUltimateService> service =
                Robolectric.buildService(KPNTunnelUltimateService.class, intent).create().startCommand(0, 1);
        idle();
        assertTrue(KPNTunnelUltimateService.isRunning());
        return service;
    }

    static String line(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list)).getText().toString();
    }

    @Test
    public void logTabShowsClearsCopiesAndKeepsTheLastRun() throws Exception {
        final Activity activity = Launch.start();
        ListView list = ((LogFragment) tab(activity, 1)).getListView();
        AppLog.log("tunnel opened");
        AppLog.log("tunnel closed");
        idle();
        Launch.picture(activity, "log_tab");
        int last = list.getAdapter().getCount() - 1;
        assertTrue(line(list, last - 1).matches("\\(\\d\\d:\\d\\d:\\d\\d\\) tunnel opened"));

        shadowOf(activity).clickMenuItem(2); // Copy
        assertTrue(clipboard().endsWith(line(list, last - 1) + "\n" + line(list, last) + "\n"));
        assertEquals(activity.getString(R.string.toast_msg_copy_log), toast());
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(last, null, list), last, 0);
        assertEquals(line(list, last), clipboard());

        shadowOf(activity).clickMenuItem(1); // Clear: only the device line stays
        idle();
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(line(list, 0).contains("Device: " + android.os.Build.MODEL));

        // The log file keeps this run: the next process reads it back from its cache dir
        AppLog.log("entry of this run");
        AppLog.flushLog();
        final File file = new File(activity.getCacheDir(), "logcache.dat");
        await("log file written", () -> file.isFile() && new String(Files.readAllBytes(file.toPath()), "ISO-8859-1")
                .contains("entry of this run"));
        File nextRun = new File(activity.getCacheDir(), "next");
        nextRun.mkdirs();
        Files.copy(file.toPath(), new File(nextRun, "logcache.dat").toPath());
        AppLog.clearLog();
        AppLog.startFileWriter(nextRun);
        await("last run back", () -> {
            for (LogEntry entry : AppLog.getEntries())
                if (entry.getMessage(activity).equals("entry of this run"))
                    return true;
            return false;
        });

        // With auto-clear on, starting the service empties the log
        AppSettings.getPreferences().edit().putBoolean("INJECTOR_AUTO_CLEAR_LOG", true).apply();
        AppLog.log("before start");
        idle();
        ServiceController<KPNTunnelUltimateService> service = startService(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            assertFalse(line(list, i).contains("before start"));
        service.destroy();
    }

    @Test
    public void settingsTabRowsDialogsAndLock() throws Exception {
        Activity activity = Launch.start();
        InjectorSettingsFragment settings = (InjectorSettingsFragment) tab(activity, 2);
        Launch.picture(activity, "settings_tab");

        // The SSH tunnel row opens the SSH settings; only its checkbox changes the setting
        clickRow(settings, "INJECTOR_SSH_TUNNEL");
        assertEquals(SSHActivity.class.getName(), started());
        assertFalse(AppSettings.isSshTunnelEnabled());
        check(settings, "INJECTOR_SSH_TUNNEL");
        assertTrue(AppSettings.isSshTunnelEnabled());

        // Auto reconnect asks root (the stand-in su) for id and keeps the change
        check(settings, "INJECTOR_AUTO_RECONNECT");
        assertTrue(toast().startsWith("uid=0(root)"));
        assertTrue(AppSettings.isConnectionCheckEnabled());

        // Its row opens the timer dialog: Save stores the seconds typed, Reset stores 10
        clickRow(settings, "INJECTOR_AUTO_RECONNECT");
        editText(dialog().getWindow().getDecorView()).setText("25");
        button(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(25, AppSettings.getTimer());
        clickRow(settings, "INJECTOR_AUTO_RECONNECT");
        button(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(10, AppSettings.getTimer());

        // The buffer dialog drops a typed non-digit, saves both, and resets to the defaults
        clickRow(settings, "INJECTOR_BUFFER");
        EditText send = (EditText) dialog().findViewById(R.id.dialog_send_buffer);
        assertEquals("16384", send.getText().toString());
        send.setText("4096");
        send.append("k");
        assertEquals("4096", send.getText().toString());
        ((EditText) dialog().findViewById(R.id.dialog_receive_buffer)).setText("8192");
        button(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(4096 + "/" + 8192, AppSettings.getSendBuffer() + "/" + AppSettings.getReceiveBuffer());
        clickRow(settings, "INJECTOR_BUFFER");
        button(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(16384 + "/" + 32768, AppSettings.getSendBuffer() + "/" + AppSettings.getReceiveBuffer());

        // The two tools open their screens
        clickRow(settings, "INJECTOR_HOSTCHECKER");
        assertEquals(HostCheckerActivity.class.getName(), started());
        clickRow(settings, "INJECTOR_IPFINDER");
        assertEquals(IpFinderActivity.class.getName(), started());

        // Both checkboxes turn off again; while the service runs, the tunnel rows are locked and
        // the tools stay usable
        check(settings, "INJECTOR_SSH_TUNNEL");
        check(settings, "INJECTOR_AUTO_RECONNECT");
        assertFalse(AppSettings.isSshTunnelEnabled() || AppSettings.isConnectionCheckEnabled());
        ServiceController<KPNTunnelUltimateService> service = startService(activity);
        for (String key : new String[]{"INJECTOR_SSH_TUNNEL", "INJECTOR_DEBUG", "INJECTOR_WAKELOCK",
                "INJECTOR_ESTABLISHED", "INJECTOR_AUTO_RECONNECT", "INJECTOR_BUFFER"})
            assertFalse(key, settings.findPreference(key).isEnabled());
        assertTrue(settings.findPreference("INJECTOR_HOSTCHECKER").isEnabled()
                && settings.findPreference("INJECTOR_IPFINDER").isEnabled());
        service.destroy();
        idle();
        assertTrue(settings.findPreference("INJECTOR_BUFFER").isEnabled());
    }

    @Test
    public void aboutTabShowsVersionAndOpensLicencesAndGuide() throws Exception {
        Activity activity = Launch.start();
        View about = tab(activity, 3).getView();
        Launch.picture(activity, "about_tab");
        String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        assertEquals(activity.getString(R.string.about_version, version),
                ((TextView) about.findViewById(R.id.about_version)).getText().toString());

        int[][] entries = {{R.id.about_licences, R.string.licence_title}, {R.id.about_guide, R.string.guide_title}};
        String[] pages = {"licences.html", "simple_guide.html"};
        for (int i = 0; i < 2; i++) {
            about.findViewById(entries[i][0]).performClick();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Activity licence = Robolectric.buildActivity(LicenceActivity.class, intent).setup().get();
            assertEquals(activity.getString(entries[i][1]), licence.getTitle().toString());
            WebView web = (WebView) ((ViewGroup) licence.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals("file:///android_asset/" + pages[i], shadowOf(web).getLastLoadedUrl());
            assertTrue(Arrays.asList(licence.getAssets().list("")).contains(pages[i]));
        }
    }
}
