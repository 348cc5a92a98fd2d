/*
 * Lists SSH profiles from ProfileStore in a ListFragment, sorted by uid, with a name, an enable
 * checkbox and a settings view on each row. The profiles field holds the list last returned by the
 * store: onResume reloads it, and the add, clear and checkbox actions replace it with the store's
 * result, after which refreshProfiles redraws the list (the checkbox path does not redraw).
 * Options menu items open dialogs to add a named profile or clear all profiles. Tapping a row's
 * settings view opens the editor activity with the profile uid, and the checkbox saves the enabled
 * flag straight away.
 */
package kpn.soft.dev.kpnultimate.fragments;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import kpn.soft.dev.kpnultimate.R;
import kpn.soft.dev.kpnultimate.activities.SSHProfileEditorActivity;
import kpn.soft.dev.kpnultimate.system.ProfileStore;
import kpn.soft.dev.kpnultimate.system.SshProfile;

@SuppressWarnings("deprecation")
public class SshProfileListFragment extends ListFragment implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Replaced wholesale by each store call rather than edited here, apart from the in-place sort
     * in refreshProfiles.
     */
    private ArrayList<SshProfile> profiles;
    private ProfileAdapter adapter;
    private ProfileStore profileStore;
    /**
     * Final fields initialised from constants are constant expressions, which lets
     * onOptionsItemSelected use them as case labels.
     */
    private final int menuAddId = Menu.FIRST;
    private final int menuClearId = menuAddId + 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Created once per fragment and used by every load and change below.
        profileStore = new ProfileStore(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.profile_layout, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume so that changes made in the editor activity show when the user
        // comes back.
        profiles = profileStore.getProfiles();
        refreshProfiles();
    }

    /**
     * Reuses a single adapter for the fragment's life, clearing and refilling it from profiles on
     * each call.
     */
    private void refreshProfiles() {
        if (adapter == null) {
            adapter = new ProfileAdapter(getActivity(),
                    R.layout.profile_item, R.id.profile_name);
        }

        adapter.clear();
        if (profiles.size() > 0) {
            // Sorts the profiles list in place by uid, so the field and the adapter share the same
            // order.
            Collections.sort(profiles, new ProfileComparator());
            adapter.addAll(profiles);
            // The list adapter is only set when there is at least one profile; if the first load
            // is empty it stays unset until a profile is added.
            setListAdapter(adapter);
            adapter.notifyDataSetChanged();
        } else {
            adapter.notifyDataSetInvalidated();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(Menu.NONE, menuAddId, Menu.NONE, R.string.menu_add)
                .setIcon(R.drawable.ic_config_menu)
                .setAlphabeticShortcut('a')
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Ordered one step after add, so add is placed first.
        menu.add(Menu.NONE, menuClearId, Menu.NONE + 1, R.string.menu_clear)
                .setIcon(R.drawable.ic_clear)
                .setAlphabeticShortcut('b')
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Add returns true directly, while clear and unknown items return the superclass result.
        boolean success = true;
        switch (item.getItemId()) {
            case menuAddId:
                addNewProfile();
                break;
            case menuClearId:
                // This only opens the dialog; the profiles are cleared later, when Yes is pressed.
                clearAllProfiles();
                success = super.onOptionsItemSelected(item);
                break;
            default:
                success = super.onOptionsItemSelected(item);
        }

        return success;
    }

    private void clearAllProfiles() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity());
        builder.setTitle(R.string.dialog_clear_ssh_profiles_title);
        builder.setMessage(R.string.dialog_clear_ssh_profiles_msg);
        builder.setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The store returns the list that remains, which refreshProfiles then shows.
                profiles = profileStore.clearProfiles();
                refreshProfiles();
            }
        });
        builder.setNegativeButton(R.string.dialog_button_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    private void addNewProfile() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity());
        builder.setTitle(R.string.ssh_profile_name);
        final EditText nameInput = new EditText(getActivity());
        // The name is saved as typed, with no check for empty or repeated names.
        nameInput.setText(getString(R.string.ssh_profile_untitled));
        builder.setView(nameInput);
        builder.setPositiveButton(R.string.dialog_button_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SshProfile profile = new SshProfile();
                profile.setName(nameInput.getText().toString());
                profiles = profileStore.addProfile(profile);
                refreshProfiles();
            }
        });
        builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    @Override
    public void onClick(View v) {
        // The tag was set in getView, so it holds the profile drawn in the tapped row.
        SshProfile profile = (SshProfile) v.getTag();
        Bundle bundle = new Bundle();
        // Only the uid is passed to the editor, under this extra key.
        bundle.putInt("kpn.soft.dev.kpnultimate.PROFILE_UID", profile.getUid());
        Intent intent = new Intent(getActivity(),
                SSHProfileEditorActivity.class);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SshProfile profile = (SshProfile) buttonView.getTag();
        profile.setEnabled(isChecked);
        // The list is not redrawn after this, so row order and the other rows stay as they are.
        profiles = profileStore.updateProfile(profile);
    }

    private class ProfileAdapter extends ArrayAdapter<SshProfile> {

        ProfileAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The superclass fills the row and may recycle convertView, so the views below can
            // still carry the tag and listener of an earlier profile until they are set again
            // here.
            View row = super.getView(position, convertView, parent);
            SshProfile profile = (SshProfile) getListAdapter().getItem(position);

            View settingsView = row.findViewById(R.id.profile_settings);
            TextView textView = (TextView) row.findViewById(R.id.profile_name);
            CheckBox checkBox = (CheckBox) row.findViewById(R.id.profile_enable);

            // Tags are set before setChecked so that if a recycled checkbox fires this fragment's
            // listener, the callback receives this row's profile with its own value.
            settingsView.setTag(profile);
            checkBox.setTag(profile);

            textView.setText(profile.getName());
            checkBox.setChecked(profile.isEnabled());

            settingsView.setOnClickListener(SshProfileListFragment.this);
            checkBox.setOnCheckedChangeListener(SshProfileListFragment.this);

            return row;
        }
    }

    private class ProfileComparator implements Comparator<SshProfile> {

        @Override
        public int compare(SshProfile firstProfile, SshProfile secondProfile) {
            // Uids are compared as doubles, giving ascending uid order, so uid 3 comes before uid
            // 7.
            return Double.compare(firstProfile.getUid(), secondProfile.getUid());
        }
    }
}
