/*
 * Opens the editor for one SSH profile. It checks that the intent names a profile, then places
 * SshServerFragment in the activity's content area and leaves all editing and saving to it; the
 * activity itself only handles Up.
 */
package kpn.soft.dev.kpnultimate.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;

import kpn.soft.dev.kpnultimate.fragments.SshServerFragment;

/**
 * Screen that edits one SSH profile. It only hosts SshServerFragment, handing it the intent's
 * extras (the profile uid put there by SshProfileListFragment) as its arguments.
 */
public class SSHProfileEditorActivity extends BaseActivity {
    /** The extra that names the profile; SshServerFragment reads the same key. */
    private static final String EXTRA_PROFILE_UID = "kpn.soft.dev.kpnultimate.PROFILE_UID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }

        // The extras are null when the intent was started without any.
        Bundle extras = getIntent().getExtras();
        // Without a uid there is no profile to edit, and the fragment would fail reading it.
        if (extras == null || !extras.containsKey(EXTRA_PROFILE_UID)) {
            finish();
            return;
        }

        // After a configuration change the fragment manager restores the fragment with its
        // arguments, so it is added only on the first start.
        if (savedInstanceState == null) {
            SshServerFragment fragment = new SshServerFragment();
            // The whole extras bundle becomes the fragment's arguments, so any other extras the
            // caller added reach the fragment too.
            fragment.setArguments(extras);
            // Placed in android.R.id.content, the window's own content frame, so the activity
            // needs no layout of its own.
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the editor; the fragment saves the profile in its onPause. Other items (delete,
        // clone) are left to the fragment.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
