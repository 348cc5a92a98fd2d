/*
 * Imports a serialized config file into shared preferences, acting as the callback that it hands
 * to an Importer. doImport reads a HashMap of encrypted strings and picks a PasswordCipher from
 * the plain KEY_VERSION entry. It then decrypts every key and value and stores each one as a
 * boolean, an int, an SSH profile list or a string. The outcome passes from doImport to showResult
 * through succeeded and errorMessage, so showResult is meaningful only after doImport has run.
 */
package kpn.soft.dev.kpnultimate.system;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kpn.soft.dev.kpnultimate.R;
import kpn.soft.dev.kpnultimate.natives.KpnFamily;

public class ConfigImporter implements Importer.Callback {

    private final Activity activity;
    private final Importer importer;
    private final String configPath;
    private boolean succeeded = false;
    private String errorMessage = "null";
    /**
     * When false, a failed import shows its toast but leaves the activity open.
     */
    private boolean finishOnError = false;

    public ConfigImporter(Activity activity, String configPath) {
        this.activity = activity;
        this.configPath = configPath;
        importer = new Importer(activity, this);
    }

    private HashMap<String, String> readConfigMap() throws IOException, ClassNotFoundException {
        // The file is closed also when a broken config fails to read
        try (FileInputStream configInput = new FileInputStream(configPath)) {
            ObjectInputStream objectInputStream = new ObjectInputStream(configInput) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    String name = desc.getName();
                    // Only HashMap and String classes may be resolved; any other class named in
                    // the stream fails with InvalidClassException before that class is loaded.
                    if (!HashMap.class.getName().equals(name) && !String.class.getName().equals(name)) {
                        throw new InvalidClassException(name, "Unexpected class in config file");
                    }
                    return super.resolveClass(desc);
                }
            };

            @SuppressWarnings("unchecked")
            HashMap<String, String> objConfigMap = (HashMap<String, String>) objectInputStream.readObject();
            return objConfigMap;
        }
    }

    @Override
    public void onStart() {
    }

    @Override
    @SuppressLint("ApplySharedPref")
    public void doImport() {
        try {
            // Preferences change only at the final commit, so an exception anywhere in the loop
            // leaves them untouched; SSH profiles, however, are saved as soon as their entry is
            // reached.
            SharedPreferences.Editor preferencesEditor = AppSettings.getPreferences().edit();

            //read configuration map
            HashMap<String, String> configMap = readConfigMap();

            //versioned config (7, 8 or 9)
            PasswordCipher cipher;
            // Each supported version selects a different password from KpnFamily.getFlags. Any
            // other value aborts the import with the unknown-version message.
            if (configMap.containsKey("KEY_VERSION")) {
                if (configMap.get("KEY_VERSION").equals(String.valueOf(7))) {
                    cipher = new PasswordCipher(KpnFamily.getFlags(8).toCharArray());
                } else if (configMap.get("KEY_VERSION").equals(String.valueOf(8))) {
                    cipher = new PasswordCipher(KpnFamily.getFlags(9).toCharArray());
                } else if (configMap.get("KEY_VERSION").equals(String.valueOf(9))) {
                    cipher = new PasswordCipher(KpnFamily.getFlags(10).toCharArray());
                } else {
                    throw new Exception(activity.getString(R.string.toast_exception_unknown_config_version));
                }
                //remove version key
                configMap.remove("KEY_VERSION");
            } else { //unversioned config -> derive proxy type from the remote server entry
                cipher = new PasswordCipher(KpnFamily.getFlags(6).toCharArray());
                // Encryption here is deterministic, so encrypting the plain key name reproduces
                // the encrypted key stored in the file. An empty decrypted server value gives
                // proxy type 0; anything else gives 1. A later INJECTOR_PROXY_TYPE entry
                // overwrites this value.
                String remoteServerKey = cipher.encrypt("INJECTOR_REMOTE_SERVER");
                if (configMap.containsKey(remoteServerKey)) {
                    String proxyValue = configMap.get(remoteServerKey);
                    preferencesEditor.putInt("INJECTOR_PROXY_TYPE", cipher.decrypt(proxyValue).isEmpty() ? 0 : 1);
                }
            }

            for (Map.Entry<String, String> configEntry : configMap.entrySet()) {
                // A key or value that fails to decrypt throws here, which fails the whole import.
                String key = cipher.decrypt(configEntry.getKey());
                String value = cipher.decrypt(configEntry.getValue());

                switch (key) {
                    case "INJECTOR_LOCKPAYLOAD":
                    case "INJECTOR_LOCKREMOTE":
                        // Boolean.valueOf yields true only for "true" in any case; every other
                        // text, including null, yields false.
                        preferencesEditor.putBoolean(key, Boolean.valueOf(value));
                        break;

                    case "INJECTOR_PROXY_TYPE":
                        // Non-numeric text throws NumberFormatException, which aborts the import.
                        preferencesEditor.putInt(key, Integer.valueOf(value));
                        break;

                    case "SSH_PROFILE": {
                        ProfileStore profileStore = new ProfileStore(activity);
                        com.google.gson.Gson gson = new com.google.gson.Gson();
                        // The value holds a JSON array of SshProfile objects, which Gson parses
                        // and ProfileStore saves directly.
                        ArrayList<SshProfile> list = gson.fromJson(value,
                                new com.google.gson.reflect.TypeToken<ArrayList<SshProfile>>() {
                                }.getType());
                        profileStore.save(list);
                        break;
                    }

                    default:
                        preferencesEditor.putString(key, value);
                        break;
                }
            }

            // commit writes synchronously, so the values are stored before succeeded is set; the
            // ApplySharedPref suppression covers this call.
            preferencesEditor.commit();

            succeeded = true;
        } catch (Exception e) {
            // Any failure, from reading the file through decryption or parsing, ends up here; the
            // message may be null.
            errorMessage = e.getLocalizedMessage();
        }
    }

    public void setFinishOnError(boolean finishOnError) {
        this.finishOnError = finishOnError;
    }

    @Override
    public void showResult() {
        // Success always closes the activity, while failure closes it only when finishOnError is
        // set.
        if (succeeded) {
            Toast.makeText(activity, R.string.toast_config_imported, Toast.LENGTH_SHORT).show();
            activity.finish();
        } else {
            Toast.makeText(activity, activity.getString(R.string.toast_exception_broken_config, errorMessage), Toast.LENGTH_SHORT).show();
            if (finishOnError) {
                activity.finish();
            }
        }
    }

    public void start() {
        importer.setShowProgress(false);
        importer.start();
    }
}
