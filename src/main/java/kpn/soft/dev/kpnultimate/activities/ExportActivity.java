/*
 * Turns the user's current injector and SSH settings into a config file. onCreate binds the fields
 * and seeds the lock boxes and message from AppSettings. When the export button is pressed,
 * onClick checks the name, then runs buildConfig, which gathers the clear values in
 * collectSettings and encrypts each pair, and hands the map to writeConfig for serialising. On
 * success the path is shown and the screen closes; on any failure the error text is shown and the
 * screen stays open for another try. Nothing here changes the stored settings or profiles.
 */
package kpn.soft.dev.kpnultimate.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kpn.soft.dev.kpnultimate.R;
import kpn.soft.dev.kpnultimate.natives.KpnFamily;
import kpn.soft.dev.kpnultimate.system.AppPaths;
import kpn.soft.dev.kpnultimate.system.AppSettings;
import kpn.soft.dev.kpnultimate.system.PasswordCipher;
import kpn.soft.dev.kpnultimate.system.ProfileStore;
import kpn.soft.dev.kpnultimate.system.SshProfile;

/**
 * Saves the current config as AppPaths.dataDir/&lt;name&gt;.ktcu in the form ConfigImporter reads:
 * a serialised HashMap&lt;String, String&gt; with KEY_VERSION "9" in clear and every other key and
 * value encrypted by the version 9 cipher. The chosen locks and message travel with the config.
 */
public class ExportActivity extends BaseActivity implements View.OnClickListener {
    /** Version 9 tells ConfigImporter to decrypt with the cipher of flag 10, used here. */
    private static final String CONFIG_VERSION = "9";

    /**
     * Bound in onCreate and read only when the export button is pressed, so the file holds their
     * values at that moment.
     */
    private EditText nameInput;
    private EditText messageInput;
    private CheckBox lockPayloadCheck;
    private CheckBox lockRemoteCheck;
    private CheckBox lockHostCheck;
    private CheckBox lockLoginCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.export_title);
        setContentView(R.layout.export_activity);

        nameInput = (EditText) findViewById(R.id.export_name);
        messageInput = (EditText) findViewById(R.id.export_message);
        lockPayloadCheck = (CheckBox) findViewById(R.id.export_lock_payload);
        lockRemoteCheck = (CheckBox) findViewById(R.id.export_lock_remote);
        lockHostCheck = (CheckBox) findViewById(R.id.export_lock_host);
        lockLoginCheck = (CheckBox) findViewById(R.id.export_lock_login);
        Button exportButton = (Button) findViewById(R.id.export_button);

        // A config that came in locked stays locked: its hidden values are not the user's to
        // reveal by exporting them again.
        lockPayloadCheck.setChecked(AppSettings.isPayloadLocked());
        // A disabled box keeps its checked state, so collectSettings always writes "true" for a
        // lock that was already set.
        lockPayloadCheck.setEnabled(!AppSettings.isPayloadLocked());
        lockRemoteCheck.setChecked(AppSettings.isServerLocked());
        lockRemoteCheck.setEnabled(!AppSettings.isServerLocked());
        messageInput.setText(AppSettings.getConfigMessage());

        // The SSH locks only mean something when there are profiles to lock.
        if (new ProfileStore(this).getProfiles().isEmpty()) {
            findViewById(R.id.export_ssh_locks).setVisibility(View.GONE);
        }

        exportButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Trimmed first, so a name made only of spaces counts as empty.
        String name = nameInput.getText().toString().trim();
        if (name.isEmpty()) {
            Toast.makeText(this, R.string.toast_msg_export_name_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // The check is case-sensitive: "backup" becomes "backup.ktcu", "backup.ktcu" stays as it
        // is, and "backup.KTCU" becomes "backup.KTCU.ktcu".
        if (!name.endsWith(".ktcu")) {
            name += ".ktcu";
        }

        File dir = new File(AppPaths.dataDir);
        // If the folder cannot be made, opening the file in writeConfig throws and the failure
        // toast reports it.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // An existing file of the same name is replaced, since FileOutputStream truncates it on
        // opening.
        File file = new File(dir, name);

        try {
            // buildConfig runs before the file is opened, so a failure while encrypting leaves any
            // existing file untouched.
            writeConfig(file, buildConfig());
            Toast.makeText(this, getString(R.string.toast_msg_config_exported, file.getAbsolutePath()),
                    Toast.LENGTH_SHORT).show();
            finish();
        } catch (Exception e) {
            // Catches every Exception from encrypting, opening or writing; finish is skipped, so
            // the user can change the name and try again.
            Toast.makeText(this, getString(R.string.toast_exception_export_failed, e.getLocalizedMessage()),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The config in clear: every String-valued SSH_ setting as stored, then the injector values
     * ConfigImporter restores, the chosen locks and message, and the profiles with their locks.
     * Locks and proxy type are written as the text ConfigImporter parses back.
     */
    private Map<String, String> collectSettings() {
        Map<String, String> settings = new HashMap<>();

        // Only String values: ConfigImporter restores these keys with putString, and a boolean
        // SSH_ setting restored as a String would break its getter.
        for (Map.Entry<String, ?> entry : AppSettings.getPreferences().getAll().entrySet()) {
            if (entry.getKey().startsWith("SSH_") && entry.getValue() instanceof String) {
                settings.put(entry.getKey(), (String) entry.getValue());
            }
        }

        settings.put("INJECTOR_PAYLOAD", AppSettings.getPayload());
        // The int spinner position is written as decimal text, e.g. 1 becomes "1".
        settings.put("INJECTOR_PROXY_TYPE", String.valueOf(AppSettings.getProxyType()));
        settings.put("INJECTOR_REMOTE_SERVER", AppSettings.getRemoteServer());
        // Written as "true" or "false", the text String.valueOf gives for a boolean.
        settings.put("INJECTOR_LOCKPAYLOAD", String.valueOf(lockPayloadCheck.isChecked()));
        settings.put("INJECTOR_LOCKREMOTE", String.valueOf(lockRemoteCheck.isChecked()));
        settings.put("LOCK_MSG", messageInput.getText().toString());

        // Replaces the stored profile list read above with one carrying the chosen locks. A lock
        // already set stays set. The profiles are fresh copies, so nothing here is saved back.
        List<SshProfile> profiles = new ProfileStore(this).getProfiles();
        for (SshProfile profile : profiles) {
            profile.setHostLocked(profile.isHostLocked() || lockHostCheck.isChecked());
            profile.setLoginLocked(profile.isLoginLocked() || lockLoginCheck.isChecked());
        }
        // Gson writes the edited list as one JSON array string under SSH_PROFILE.
        settings.put("SSH_PROFILE", new Gson().toJson(profiles));

        return settings;
    }

    /**
     * Encrypts each key and value. The map must be a plain HashMap: ConfigImporter refuses any
     * other class in the file.
     */
    private HashMap<String, String> buildConfig() throws Exception {
        // One cipher, keyed from the characters of KpnFamily.getFlags(10), encrypts every key and
        // every value.
        PasswordCipher cipher = new PasswordCipher(KpnFamily.getFlags(10).toCharArray());
        HashMap<String, String> config = new HashMap<>();
        // Put in clear before the loop so a reader can learn the version, and with it the cipher,
        // before decrypting anything.
        config.put("KEY_VERSION", CONFIG_VERSION);
        for (Map.Entry<String, String> entry : collectSettings().entrySet()) {
            config.put(cipher.encrypt(entry.getKey()), cipher.encrypt(entry.getValue()));
        }
        return config;
    }

    /**
     * The finally closes the stream even when writeObject fails; the exception still reaches
     * onClick.
     */
    private void writeConfig(File file, HashMap<String, String> config) throws Exception {
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
        try {
            out.writeObject(config);
        } finally {
            out.close();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up only closes the screen; nothing is exported.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
