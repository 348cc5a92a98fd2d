/*
 * Edits one SSH server profile, chosen by the uid in the fragment arguments, reading and writing
 * it through a ProfileStore. The profile's host and login lock flags decide which fields are
 * filled in, which are disabled and which are written back on save. The options menu offers to
 * delete the profile after a confirmation. For profiles with neither lock, it also offers to clone
 * the profile under a derived name. The deleted flag links those paths: once the profile is
 * deleted, saveSettings writes nothing.
 */
package kpn.soft.dev.kpnultimate.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import kpn.soft.dev.kpnultimate.R;
import kpn.soft.dev.kpnultimate.system.ProfileStore;
import kpn.soft.dev.kpnultimate.system.SshProfile;
import kpn.soft.dev.kpnultimate.system.NetworkUtils;
import kpn.soft.dev.kpnultimate.views.CustomValidateEditTextPreference;

public class SshServerFragment extends BasePreferenceFragment
	implements CustomValidateEditTextPreference.OnValidateListener {
	private ProfileStore profileStore;
	private SshProfile profile;
	private EditTextPreference hostPref;
	private CustomValidateEditTextPreference portPref;
	private EditTextPreference usernamePref;
	private EditTextPreference passwordPref;
	private CheckBoxPreference publicKeyEnabledPref;
	private CustomValidateEditTextPreference publicKeyPref;
	private CustomValidateEditTextPreference namePref;
	private final int MENU_DELETE_ID = 1;
	private final int MENU_CLONE_ID = 2;
	/**
	 * Set only by the confirmed delete and read by saveSettings.
	 */
	private boolean deleted = false;

	@Override
	protected void loadSettings() {
		// The name is frozen when either lock is set. Locked host or login fields are disabled and
		// are not filled from the profile.
		if (profile.isHostLocked() || profile.isLoginLocked()) {
			namePref.setEnabled(false);
		}

		namePref.setText(profile.getName());

		if (profile.isHostLocked()) {
			hostPref.setEnabled(false);
			portPref.setEnabled(false);
		} else {
			hostPref.setText(profile.getHost());
			portPref.setText(String.valueOf(profile.getPort()));
		}

		if (profile.isLoginLocked()) {
			usernamePref.setEnabled(false);
			passwordPref.setEnabled(false);
			publicKeyEnabledPref.setEnabled(false);
			publicKeyPref.setEnabled(false);
		} else {
			usernamePref.setText(profile.getUsername());
			passwordPref.setText(profile.getPassword());
			publicKeyEnabledPref.setChecked(profile.isPublicKeyEnabled());
			publicKeyPref.setText(profile.getPublicKey());
		}
	}

	@Override
	public boolean validate(String key, String value) {
		boolean result = false;

		switch (key) {
			case "SSH_PUBLICKEY":
				result = NetworkUtils.isValidPrivateKey(getActivity(), value);
				break;
			case "SSH_PORT":
				result = NetworkUtils.isValidPort(getActivity(), value);
				break;
			case "SSH_NAME":
				// A non-empty name is shown as the activity title at once; an empty one is refused
				// with a toast.
				if (!value.isEmpty()) {
					getActivity().setTitle(value);
					result = true;
				} else {
					Toast.makeText(getActivity(),
						R.string.toast_msg_ssh_name_empty,
						Toast.LENGTH_SHORT).show();
				}

				break;
		}

		return result;
	}

	@Override
	protected void saveSettings() {
		boolean needSave = false;

		if (!deleted) {
			// The name is written back unless both locks are set. With only one lock the name
			// field is disabled, so this stores the name loaded earlier.
			if (!profile.isHostLocked() || !profile.isLoginLocked()) {
				profile.setName(namePref.getText());
				needSave = true;
			}

			if (!profile.isHostLocked()) {
				profile.setHost(hostPref.getText());
				String valueString = portPref.getText();
				// An empty port falls back to 443 before it is parsed.
				valueString = valueString.isEmpty() ? "443"
						: valueString;
				profile.setPort(Integer.valueOf(valueString));
				needSave = true;
			}

			if (!profile.isLoginLocked()) {
				profile.setUsername(usernamePref.getText());
				profile.setPassword(passwordPref.getText());
				profile.setPublicKeyEnabled(publicKeyEnabledPref.isChecked());
				profile.setPublicKey(publicKeyPref.getText());
				needSave = true;
			}

			// needSave is true unless both locks are set, so a profile with both locks is never
			// rewritten.
			if (needSave) {
				profileStore.updateProfile(profile);
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		profileStore = new ProfileStore(getActivity());
		// The profile is loaded first because the title is set from its name, and loadSettings and
		// the menu read this field later.
		profile = profileStore.getProfile(getArguments().getInt("kpn.soft.dev.kpnultimate.PROFILE_UID"));
		setHasOptionsMenu(true);
		getActivity().setTitle(profile.getName());
		addPreferencesFromResource(R.xml.ssh_server);

		namePref = (CustomValidateEditTextPreference) findPreference("SSH_NAME");
		hostPref = (EditTextPreference) findPreference("SSH_HOST");
		portPref = (CustomValidateEditTextPreference) findPreference("SSH_PORT");
		usernamePref = (EditTextPreference) findPreference("SSH_USERNAME");
		passwordPref = (EditTextPreference) findPreference("SSH_PASSWORD");
		publicKeyEnabledPref = (CheckBoxPreference) findPreference("SSH_ENABLE_PUBLICKEY");
		publicKeyPref = (CustomValidateEditTextPreference) findPreference("SSH_PUBLICKEY");

		namePref.setOnValidateListener(this);
		portPref.setOnValidateListener(this);
		publicKeyPref.setOnValidateListener(this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(Menu.NONE, MENU_DELETE_ID, Menu.NONE, R.string.menu_delete)
				.setIcon(R.drawable.ic_clear)
				.setAlphabeticShortcut('a')
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// Cloning is offered only when neither lock is set, while delete is always offered.
		if (!profile.isHostLocked() && !profile.isLoginLocked()) {
			menu.add(Menu.NONE, MENU_CLONE_ID, Menu.FIRST, R.string.menu_clone)
					.setIcon(R.drawable.ic_copy)
					.setAlphabeticShortcut('b')
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == MENU_DELETE_ID) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.dialog_msg_delete_profile_title);
			builder.setMessage(R.string.dialog_msg_delete_profile);
			builder.setPositiveButton(R.string.dialog_button_yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Setting deleted before finishing keeps any later saveSettings call from
						// writing the profile back after it was removed.
						profileStore.deleteProfile(profile.getUid());
						deleted = true;
						getActivity().finish();
					}
				});

			builder.setNegativeButton(R.string.dialog_button_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

			builder.create().show();
		} else if (item.getItemId() == MENU_CLONE_ID) {
			try {
				SshProfile newProfile = profile.duplicate();
				// The copy is named from the clone string and the original name, then added as a
				// new profile. Any exception from duplicating or adding is shown as a toast
				// instead.
				newProfile.setName(getString(R.string.ssh_profile_clone, profile.getName()));
				profileStore.addProfile(newProfile);
				Toast.makeText(getActivity(),
					getString(R.string.toast_msg_profile_cloned, profile.getName()),
					Toast.LENGTH_SHORT)
						.show();
			} catch (Exception e) {
				Toast.makeText(getActivity(),
					getString(R.string.log_exception, e.getLocalizedMessage()),
					Toast.LENGTH_SHORT)
						.show();
			}
		}

		return super.onOptionsItemSelected(item);
	}
}
