/*
 * Base for the settings screens: subclasses only fill in and read back their preference widgets,
 * and the lifecycle hooks here call them at the right time.
 */
package kpn.soft.dev.kpnultimate.fragments;

import android.preference.PreferenceFragment;

/**
 * Preference screen whose fields are copied from AppSettings each time it comes to the front and
 * written back each time it leaves, so the stored settings (not the preference XML's own keys)
 * stay the source of truth.
 */
@SuppressWarnings("deprecation")
public abstract class BasePreferenceFragment extends PreferenceFragment {

    /**
     * Fills the fields from the stored settings; called in onResume.
     */
    protected abstract void loadSettings();

    /**
     * Writes the fields to the stored settings; called in onPause.
     */
    protected abstract void saveSettings();

    @Override
    public void onResume() {
        super.onResume();
        loadSettings();
    }

    @Override
    public void onPause() {
        // Runs on every pause, so switching tabs or leaving the app stores the edits, and the next
        // onResume reads them back.
        saveSettings();
        super.onPause();
    }
}
