/*
 * Persists SSH profiles as a single JSON array in the default shared preferences and hands out
 * fresh lists built from it. Every read parses the stored string again, so callers never share
 * objects with the store. Each change method reads the list, edits that copy, writes it back
 * through save and returns the copy that was written. Uids are assigned only by addProfile, and
 * lookups, updates and deletes all match on them.
 */
package kpn.soft.dev.kpnultimate.system;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The SSH profiles, kept as one Gson JSON list under the preference key SSH_PROFILE, so the SSH
 * reset (which removes every SSH_ key) clears them too. Every change reads the stored list, applies
 * itself and stores the result, which it returns.
 */
public class ProfileStore {

    private static final String KEY = "SSH_PROFILE";

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    public ProfileStore(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * Every stored profile; an empty list when none are stored or the JSON can't be read.
     */
    public ArrayList<SshProfile> getProfiles() {
        // Stays null when parsing fails or Gson yields nothing, and the loop below turns that into
        // an empty list.
        ArrayList<SshProfile> profiles = null;
        try {
            profiles = gson.fromJson(preferences.getString(KEY, ""),
                    new TypeToken<ArrayList<SshProfile>>() {
                    }.getType());
        } catch (JsonParseException | ClassCastException ignored) {
        }

        ArrayList<SshProfile> result = new ArrayList<>();
        if (profiles != null) {
            for (SshProfile profile : profiles) {
                // JSON null entries in the array are dropped, so every caller can dereference each
                // returned profile without a check.
                if (profile != null) {
                    result.add(profile);
                }
            }
        }
        return result;
    }

    /**
     * The profiles whose enable switch is on: the ones the tunnel connects.
     */
    public ArrayList<SshProfile> getEnabledProfiles() {
        ArrayList<SshProfile> enabled = new ArrayList<>();
        for (SshProfile profile : getProfiles()) {
            if (profile.isEnabled()) {
                enabled.add(profile);
            }
        }
        return enabled;
    }

    /**
     * The profile with this uid, or null.
     */
    public SshProfile getProfile(int uid) {
        for (SshProfile profile : getProfiles()) {
            // The first profile carrying the uid wins.
            if (profile.getUid() == uid) {
                return profile;
            }
        }
        return null;
    }

    /**
     * Replaces the stored list; null stores an empty one.
     */
    public void save(List<SshProfile> profiles) {
        List<SshProfile> list = profiles == null ? new ArrayList<SshProfile>() : profiles;
        // apply writes to disk asynchronously, but the in-memory preferences change at once, so a
        // getProfiles call right after this sees the new list.
        preferences.edit().putString(KEY, gson.toJson(list)).apply();
    }

    /**
     * Adds the profile under the next free uid (one above the highest in use).
     */
    public ArrayList<SshProfile> addProfile(SshProfile profile) {
        ArrayList<SshProfile> profiles = getProfiles();
        // Starting at 1 means uid 0, the value of an unset int, is never handed out. With stored
        // uids 1 and 4 the loop ends at 5, and an empty list gives 1.
        int uid = 1;
        for (SshProfile stored : profiles) {
            uid = Math.max(uid, stored.getUid() + 1);
        }
        // The caller's object is changed in place, so it carries the new uid after the call.
        profile.setUid(uid);
        profiles.add(profile);
        save(profiles);
        return profiles;
    }

    /**
     * Stores the profile in place of the one with its uid, or adds it when there is none.
     */
    public ArrayList<SshProfile> updateProfile(SshProfile profile) {
        ArrayList<SshProfile> profiles = getProfiles();
        boolean found = false;
        for (int i = 0; i < profiles.size(); i++) {
            // The loop keeps going after a match, so every entry with this uid is replaced.
            if (profiles.get(i).getUid() == profile.getUid()) {
                profiles.set(i, profile);
                found = true;
            }
        }
        if (!found) {
            // Unlike addProfile, this keeps the uid as given, so an unmatched profile is appended
            // with whatever uid it already carries.
            profiles.add(profile);
        }
        save(profiles);
        return profiles;
    }

    /**
     * Removes every profile with this uid and returns the stored remainder. An unknown uid stores
     * the list unchanged.
     */
    public ArrayList<SshProfile> deleteProfile(int uid) {
        ArrayList<SshProfile> profiles = getProfiles();
        // Walking from the end keeps the indexes of the entries not yet visited valid after a
        // removal.
        for (int i = profiles.size() - 1; i >= 0; i--) {
            if (profiles.get(i).getUid() == uid) {
                profiles.remove(i);
            }
        }
        save(profiles);
        return profiles;
    }

    /**
     * Stores an empty array rather than removing the key, and returns the new empty list.
     */
    public ArrayList<SshProfile> clearProfiles() {
        ArrayList<SshProfile> profiles = new ArrayList<>();
        save(profiles);
        return profiles;
    }
}
