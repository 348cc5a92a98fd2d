/*
 * Tests the config jobs by driving activities through menu items, dialogs, key presses and list
 * clicks as a user would. follow() turns the last startActivity request into a running activity.
 * until() polls a condition while draining the main looper, for results that finish off the main
 * thread. press() and toast() drive and read the dialog and toast shadows. writeConfig and
 * readConfig encode and decode the serialized map of encrypted pairs that export writes and the
 * importer reads, so files can be checked or written without the UI. Tests that start the tunnel
 * service always destroy it in finally.
 */
package kpn.soft.dev.kpnultimate.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import kpn.soft.dev.kpnultimate.Launch;
import kpn.soft.dev.kpnultimate.R;
import kpn.soft.dev.kpnultimate.Servers;
import kpn.soft.dev.kpnultimate.cores.KPNTunnelUltimateService;
import kpn.soft.dev.kpnultimate.natives.KpnFamily;
import kpn.soft.dev.kpnultimate.system.AppPaths;
import kpn.soft.dev.kpnultimate.system.AppSettings;
import kpn.soft.dev.kpnultimate.system.ConfigImporter;
import kpn.soft.dev.kpnultimate.system.FileItem;
import kpn.soft.dev.kpnultimate.system.PasswordCipher;
import kpn.soft.dev.kpnultimate.system.ProfileStore;
import kpn.soft.dev.kpnultimate.system.SshProfile;

/** Export, import from the menu and from another app, and the payload generator. */
@RunWith(RobolectricTestRunner.class)
public class ConfigJobsTest {
    /**
     * The bracketed placeholders are filled in when the injector sends; the generator test checks
     * how a GET template comes out on the wire.
     */
    static final String PAYLOAD = "CONNECT [host_port] [protocol][crlf]Host: a.example[crlf][crlf]";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The activity the last startActivity asked for, created and resumed. */
    <T extends Activity> T follow(Class<T> cls) {
        // Takes the next queued start, so each call matches exactly one startActivity; with none
        // queued, the call fails.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 s. The looper is idled each round so results
        // posted back from other threads, such as toasts, get shown.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a timeout fails with the message.
        assertTrue("waited 10 s", done.getAsBoolean());
    }

    /** Presses a button of the dialog on screen; its handler runs on the main looper. */
    static void press(int button) {
        // Goes to the most recently created dialog, so the helper activity's dialog must be the
        // last one built.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The config a user has set up: payload, a remote proxy, two SSH profiles. */
    void setUpConfig() {
        // Settings are set after start() so that the launch does not overwrite them.
        AppSettings.setPayload(PAYLOAD);
        // Type 1 together with a remote server; the export test expects it back as the string "1".
        AppSettings.setProxyType(1);
        AppSettings.setRemoteServer("127.0.0.1:3128");
        ProfileStore store = new ProfileStore(app);
        // Two profiles with distinct hosts, so export and import can be checked for both.
        for (String name : new String[]{"one", "two"}) {
            SshProfile profile = new SshProfile();
            profile.setName(name);
            profile.setHost(name + ".example");
            profile.setUsername("user");
            store.addProfile(profile);
        }
    }

    /** Exports the current config from the main menu under the name, payload and remote locked. */
    File export(Activity main, String name, String message) {
        shadowOf(main).clickMenuItem(R.id.export_menu);
        ExportActivity export = follow(ExportActivity.class);
        ((EditText) export.findViewById(R.id.export_name)).setText(name);
        ((CheckBox) export.findViewById(R.id.export_lock_payload)).setChecked(true);
        ((CheckBox) export.findViewById(R.id.export_lock_remote)).setChecked(true);
        ((EditText) export.findViewById(R.id.export_message)).setText(message);
        export.findViewById(R.id.export_button).performClick();
        assertTrue(export.isFinishing());
        // The test builds the expected path itself: dataDir/NAME.ktcu.
        return new File(AppPaths.dataDir, name + ".ktcu");
    }

    /** Writes a config as ConfigImporter reads it: keys and values encrypted with the flag's key. */
    static void writeConfig(File file, String version, int flag, Map<String, String> plain) throws Exception {
        // The key comes from KpnFamily.getFlags(flag). The tests pair version 7 with flag 8, 8
        // with 9, 9 with 10, and an unversioned file with 6.
        PasswordCipher cipher = new PasswordCipher(KpnFamily.getFlags(flag).toCharArray());
        HashMap<String, String> config = new HashMap<>();
        // KEY_VERSION stays unencrypted so the reader can pick the key before decrypting; a null
        // version writes no entry at all.
        if (version != null)
            config.put("KEY_VERSION", version);
        for (Map.Entry<String, String> e : plain.entrySet())
            config.put(cipher.encrypt(e.getKey()), cipher.encrypt(e.getValue()));
        // Creates the folder so a file under external storage's Download can be written on a fresh
        // run.
        file.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(config);
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, String> readConfig(File file) throws Exception {
        // Always decrypts with flag 10, the key paired with version 9, which is the version export
        // is expected to write.
        PasswordCipher cipher = new PasswordCipher(KpnFamily.getFlags(10).toCharArray());
        Map<String, String> plain = new HashMap<>();
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // Every key except KEY_VERSION is encrypted, and so is its value.
            for (Map.Entry<String, String> e : ((Map<String, String>) in.readObject()).entrySet())
                plain.put(e.getKey().equals("KEY_VERSION") ? e.getKey() : cipher.decrypt(e.getKey()),
                        e.getKey().equals("KEY_VERSION") ? e.getValue() : cipher.decrypt(e.getValue()));
        }
        return plain;
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Each adapter item is a FileItem; its name is what the browser shows, with "..." as the
        // way up.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((FileItem) list.getAdapter().getItem(i)).getName());
        return names;
    }

    @Test
    public void exportWritesNamedConfigWithLocksAndMessage() throws Exception {
        Activity main = Launch.start();
        setUpConfig();
        shadowOf(main).clickMenuItem(R.id.export_menu);
        ExportActivity export = follow(ExportActivity.class);
        // The name is still empty, so the export must be refused.
        export.findViewById(R.id.export_button).performClick();
        assertEquals(app.getString(R.string.toast_msg_export_name_empty), toast());
        // The screen stays open after the refusal so the name can be filled in.
        assertFalse(export.isFinishing());

        // The second attempt goes through export(), which fills in the name, both locks and the
        // message.
        File file = export(main, "office", "Hello <b>all</b>");
        Map<String, String> config = readConfig(file);
        assertEquals("9", config.get("KEY_VERSION"));
        assertEquals(PAYLOAD, config.get("INJECTOR_PAYLOAD"));
        assertEquals("1", config.get("INJECTOR_PROXY_TYPE"));
        assertEquals("127.0.0.1:3128", config.get("INJECTOR_REMOTE_SERVER"));
        assertEquals("true", config.get("INJECTOR_LOCKPAYLOAD"));
        assertEquals("true", config.get("INJECTOR_LOCKREMOTE"));
        // The message is stored exactly as typed, markup included; the main tab later shows it as
        // rendered text.
        assertEquals("Hello <b>all</b>", config.get("LOCK_MSG"));
        assertTrue(config.get("SSH_PROFILE"), config.get("SSH_PROFILE").contains("one.example")
                && config.get("SSH_PROFILE").contains("two.example"));
    }

    @Test
    public void importFromMenuBrowsesAndRestoresTheExportedConfig() throws Exception {
        Activity main = Launch.start();
        setUpConfig();
        File exported = export(main, "office", "Hello <b>all</b>");
        // Folders are made in reverse order to show that the browser sorts them. notes.txt checks
        // that only .ktcu files are listed, and the empty broken.ktcu is a config that cannot be
        // read.
        new File(AppPaths.dataDir, "b-folder").mkdirs();
        new File(AppPaths.dataDir, "a-folder").mkdirs();
        new FileOutputStream(new File(AppPaths.dataDir, "notes.txt")).close();
        new FileOutputStream(new File(AppPaths.dataDir, "broken.ktcu")).close();

        // Reset everything from the main menu
        shadowOf(main).clickMenuItem(R.id.reset_menu);
        follow(ResetHelperActivity.class);
        // The neutral button is the one that clears settings and profiles here, as the two checks
        // below confirm.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("", AppSettings.getPayload());
        assertTrue(new ProfileStore(app).getProfiles().isEmpty());

        shadowOf(main).clickMenuItem(R.id.import_menu);
        ImportActivity browser = follow(ImportActivity.class);
        ListView list = browser.getListView();
        // Folders come before files, each group sorted by name, with "..." first.
        assertEquals(List.of("...", "a-folder", "b-folder", "broken.ktcu", "office.ktcu"), names(list));
        // Opening the empty a-folder lists only the way up, and clicking that returns to the five
        // entries.
        shadowOf(list).performItemClick(1);
        assertEquals(List.of("..."), names(list));
        shadowOf(list).performItemClick(0);
        assertEquals(5, list.getAdapter().getCount());

        // Back goes up a folder, and closes the browser at the top
        browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // One Back from dataDir shows its parent, which lists the data folder itself.
        assertTrue(names(list).contains(exported.getParentFile().getName()));
        assertFalse(browser.isFinishing());
        // Up to 40 presses walk up to the top folder; one more press there finishes the browser.
        for (int i = 0; i < 40 && !browser.isFinishing(); i++)
            browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(browser.isFinishing());

        shadowOf(main).clickMenuItem(R.id.import_menu);
        browser = follow(ImportActivity.class);
        list = browser.getListView();
        // Reset so that until() waits for this import's toast, not one left over from earlier.
        ShadowToast.reset();
        // Item 3 is broken.ktcu; the result arrives later and is reported by a toast.
        shadowOf(list).performItemClick(3);
        until(() -> toast() != null);
        // Formatting with an empty detail and trimming gives the fixed start of the message, which
        // the toast begins with whatever the error was.
        assertTrue(toast(), toast().startsWith(app.getString(R.string.toast_exception_broken_config, "").trim()));
        // A failed import keeps the browser open so another file can be chosen.
        assertFalse(browser.isFinishing());

        ShadowToast.reset();
        shadowOf(list).performItemClick(4);
        until(() -> toast() != null);
        assertEquals(app.getString(R.string.toast_config_imported), toast());
        assertTrue(browser.isFinishing());
        assertEquals(PAYLOAD, AppSettings.getPayload());
        assertEquals(1, AppSettings.getProxyType());
        assertEquals("127.0.0.1:3128", AppSettings.getRemoteServer());
        assertTrue(AppSettings.isPayloadLocked() && AppSettings.isServerLocked());
        assertEquals("Hello <b>all</b>", AppSettings.getConfigMessage());
        assertEquals(2, new ProfileStore(app).getProfiles().size());
        // Both profiles come back, and the test expects the second one under id 2.
        assertEquals("two.example", new ProfileStore(app).getProfile(2).getHost());

        // The main tab hides the locked fields and shows the message
        View tab = Launch.start().getWindow().getDecorView();
        assertEquals(View.GONE, tab.findViewById(R.id.payload).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.remote_server).getVisibility());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.card_config_msg).getVisibility());
        // The markup is rendered, so the shown text has the tags removed.
        assertEquals("Hello all", ((TextView) tab.findViewById(R.id.text_config_msg)).getText().toString());
    }

    /** The tunnel service started as MainActivity's Start does, injector direct. */
    ServiceController<KPNTunnelUltimateService> startService() throws Exception {
        // Binding port 0 finds a free port, and closing the socket again lets the service bind
        // that port.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            AppSettings.setLocalPort(String.valueOf(free.getLocalPort()));
        }
        // Proxy type 0 is the direct mode, so the injector connects straight to the CONNECT
        // target.
        AppSettings.setProxyType(0);
        Intent start = new Intent(app, KPNTunnelUltimateService.class).setAction("kpn.soft.dev.kpnultimate.START_SERVICE");
        ServiceController<KPNTunnelUltimateService> service =
                Robolectric.buildService(KPNTunnelUltimateService.class, start).create().startCommand(0, 1);
        assertTrue(KPNTunnelUltimateService.isRunning());
        return service;
    }

    @Test
    public void generatorMakesThePayloadTheInjectorSends() throws Exception {
        Activity main = Launch.start();
        shadowOf(main).clickMenuItem(R.id.generator_menu);
        GeneratorActivity generator = follow(GeneratorActivity.class);
        generator.findViewById(R.id.generator_button).performClick();
        // An empty host is refused with a toast and the generator stays open.
        assertEquals(app.getString(R.string.toast_msg_generator_host_empty), toast());
        assertFalse(generator.isFinishing());

        ((EditText) generator.findViewById(R.id.generator_host)).setText("http://gen.example/index.html");
        ((Spinner) generator.findViewById(R.id.generator_method)).setSelection(2);
        // With spinner index 2 and a full URL, the test expects a GET template whose Host header
        // is only the URL's host: the scheme and path are dropped.
        generator.findViewById(R.id.generator_button).performClick();
        assertTrue(generator.isFinishing());
        String payload = "GET [host_port] [protocol][crlf]Host: gen.example[crlf][crlf]";
        assertEquals(payload, AppSettings.getPayload());
        // A fresh launch shows the generated payload in the main tab's field.
        assertEquals(payload, ((EditText) Launch.start().findViewById(R.id.payload)).getText().toString());

        // A client's CONNECT through the injector reaches the target as the generated request
        ServiceController<KPNTunnelUltimateService> service = startService();
        try (Servers.Http http = new Servers.Http()) {
            String target = "127.0.0.1:" + http.port();
            Socket client = null;
            // The injector's listener comes up in the background, so the connection is retried
            // every 20 ms for up to 10 s.
            for (int i = 0; i < 500 && client == null; i++) {
                try {
                    client = new Socket("127.0.0.1", AppSettings.getLocalPort());
                } catch (IOException notYet) {
                    Thread.sleep(20);
                }
            }
            try (Socket c = client) {
                c.getOutputStream().write(("CONNECT " + target + " HTTP/1.1\r\n\r\n").getBytes());
                // Waits before the client closes, so the injector has sent the request before the
                // connection goes away.
                until(() -> !http.requests.isEmpty());
            }
            // The placeholders are filled in: [host_port] by the CONNECT target, [protocol] by
            // HTTP/1.1, and each [crlf] by CRLF.
            assertEquals("GET " + target + " HTTP/1.1\r\nHost: gen.example\r\n\r\n", http.requests.get(0));
        } finally {
            // Destroyed in finally so the service is stopped for later tests even when an
            // assertion fails.
            service.destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void importFromAnotherAppConfirmsThenImports() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // A file under external storage's Download, the way a config shared by another app would
        // arrive.
        File file = new File(Environment.getExternalStorageDirectory(), "Download/shared.ktcu");
        writeConfig(file, "9", 10, Map.of("INJECTOR_PAYLOAD", PAYLOAD, "LOCK_MSG", "from a friend"));
        // Setting the package and the BROWSABLE category checks the manifest filter that sends
        // such a VIEW to the helper.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/octet-stream")
                .setPackage(app.getPackageName()).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(ImportHelperAcivity.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);

        // Cancel and Back close without importing
        Activity helper = Robolectric.buildActivity(ImportHelperAcivity.class, view).setup().get();
        // Cancel closes the helper without importing.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(helper.isFinishing());
        helper = Robolectric.buildActivity(ImportHelperAcivity.class, view).setup().get();
        // Back on the dialog also closes the helper without importing.
        ShadowAlertDialog.getLatestAlertDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(helper.isFinishing());
        // Neither way imported anything.
        assertEquals("", AppSettings.getPayload());

        helper = Robolectric.buildActivity(ImportHelperAcivity.class, view).setup().get();
        ShadowToast.reset();
        // Confirming starts the import, which reports back later with a toast.
        press(AlertDialog.BUTTON_POSITIVE);
        until(() -> toast() != null);
        assertEquals(app.getString(R.string.toast_config_imported), toast());
        assertTrue(helper.isFinishing());
        assertEquals(PAYLOAD, AppSettings.getPayload());
        assertEquals("from a friend", AppSettings.getConfigMessage());

        // Storage denied: a toast and the screen closes
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Without the grant, the helper asks for storage first, and the denial is fed back with
        // the request code it used.
        helper = Robolectric.buildActivity(ImportHelperAcivity.class, view).setup().get();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(helper).getLastRequestedPermission().requestedPermissions[0]);
        helper.onRequestPermissionsResult(shadowOf(helper).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.toast_exception_access_storage_denied), toast());
        assertTrue(helper.isFinishing());
    }

    @Test
    public void configJobsAreRefusedWhileTheServiceRunsOrThePayloadIsLocked() throws Exception {
        Activity main = Launch.start();
        File file = new File(AppPaths.dataDir, "any.ktcu");
        writeConfig(file, "9", 10, Map.of("INJECTOR_PAYLOAD", PAYLOAD));
        ServiceController<KPNTunnelUltimateService> service = startService();
        try {
            // Both menu jobs check for the running service first, so no activity is queued.
            for (int item : new int[]{R.id.generator_menu, R.id.import_menu}) {
                ShadowToast.reset();
                shadowOf(main).clickMenuItem(item);
                assertEquals(app.getString(R.string.toast_msg_service_is_running), toast());
                assertNull(shadowOf(app).getNextStartedActivity());
            }
            // Import from another app still reaches its confirmation, but confirming is refused as
            // well.
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            Activity helper = Robolectric.buildActivity(ImportHelperAcivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
            press(AlertDialog.BUTTON_POSITIVE);
            assertEquals(app.getString(R.string.toast_msg_service_is_running), toast());
            assertTrue(helper.isFinishing());
            // Nothing was imported, because the refusal came before any setting was written.
            assertEquals("", AppSettings.getPayload());
        } finally {
            service.destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The lock is set directly, and with the service now stopped, only the lock can refuse the
        // generator.
        AppSettings.getPreferences().edit().putBoolean("INJECTOR_LOCKPAYLOAD", true).commit();
        shadowOf(main).clickMenuItem(R.id.generator_menu);
        assertEquals(app.getString(R.string.toast_msg_cant_generate_locked_payload), toast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Imports the file as the browser does, returning the toast it shows. */
    String importFile(File file) throws Exception {
        // Settings are cleared so each import's effect is seen on its own, and the toast is reset
        // so until() waits for this one.
        AppSettings.getPreferences().edit().clear().commit();
        ShadowToast.reset();
        // The importer is given a running ImportActivity as its host, the same as in the browser.
        new ConfigImporter(Robolectric.buildActivity(ImportActivity.class).setup().get(), file.getPath()).start();
        until(() -> toast() != null);
        return toast();
    }

    @Test
    public void eachConfigVersionHasItsOwnKeyAndUnknownVersionsAreRefused() throws Exception {
        File file = new File(AppPaths.dataDir, "v.ktcu");
        // Parallel arrays: each version is written with the flag whose key the importer expects
        // for it, and null writes no KEY_VERSION.
        String[] versions = {"7", "8", "9", null};
        int[] flags = {8, 9, 10, 6};
        for (int i = 0; i < versions.length; i++) {
            writeConfig(file, versions[i], flags[i], Map.of("INJECTOR_PAYLOAD", "payload " + flags[i],
                    "INJECTOR_REMOTE_SERVER", "127.0.0.1:3128"));
            // Every known version imports with its own key, and the payload proves the values were
            // decrypted.
            assertEquals(app.getString(R.string.toast_config_imported), importFile(file));
            assertEquals("payload " + flags[i], AppSettings.getPayload());
        }
        // The unversioned config has no proxy type: a remote server means type 1
        assertEquals(1, AppSettings.getProxyType());

        // Another version's key does not open the config; an unknown version is refused
        writeConfig(file, "8", 10, Map.of("INJECTOR_PAYLOAD", "wrong key"));
        // Version 8 written with flag 10's key does not decrypt, so the import is refused and
        // nothing is stored.
        assertTrue(importFile(file).startsWith(app.getString(R.string.toast_exception_broken_config, "")));
        assertEquals("", AppSettings.getPayload());
        // Version 10 has no key: it is refused, with the unknown-version detail inside the
        // broken-config message.
        writeConfig(file, "10", 10, Map.of("INJECTOR_PAYLOAD", "future"));
        assertEquals(app.getString(R.string.toast_exception_broken_config,
                app.getString(R.string.toast_exception_unknown_config_version)), importFile(file));
        // The refused import leaves the cleared settings untouched.
        assertEquals("", AppSettings.getPayload());
    }
}
