/*
 * Edits the SSH connection options in AppSettings: reconnect, compression, pinger, SOCKS port,
 * timeout and UDPGW port. onCreate binds the preferences by key and attaches this fragment as
 * validator of the three numeric fields. loadSettings shows the stored numbers as text, and
 * saveSettings passes the texts back to AppSettings.
 */
package kpn.soft.dev.kpnultimate.fragments;

import android.os.Bundle;
import android.preference.CheckBoxPreference;

import kpn.soft.dev.kpnultimate.R;
import kpn.soft.dev.kpnultimate.system.AppSettings;
import kpn.soft.dev.kpnultimate.system.NetworkUtils;
import kpn.soft.dev.kpnultimate.views.CustomEditTextPreference;
import kpn.soft.dev.kpnultimate.views.CustomValidateEditTextPreference;

public class SshConnectionFragment extends BasePreferenceFragment
	implements CustomValidateEditTextPreference.OnValidateListener {
	private CheckBoxPreference reconnectPref;
	private CheckBoxPreference compressionPref;
	private CustomValidateEditTextPreference udpgwPref;
	private CustomEditTextPreference pingerPref;
	private CustomValidateEditTextPreference socksPref;
	private CustomValidateEditTextPreference timeoutPref;

	@Override
	protected void loadSettings() {
		reconnectPref.setChecked(AppSettings.isSshReconnect());
		compressionPref.setChecked(AppSettings.isSshCompression());
		pingerPref.setText(AppSettings.getSshPinger());
		// SOCKS, timeout and UDPGW are read as numbers and shown through String.valueOf, while
		// saveSettings hands back the raw text.
		socksPref.setText(String.valueOf(AppSettings.getSshSocks()));
		timeoutPref.setText(String.valueOf(AppSettings.getSshTimeout()));
		udpgwPref.setText(String.valueOf(AppSettings.getSshUdpgw()));
	}

	@Override
	public boolean validate(String key, String value) {
		// The SOCKS and UDPGW fields must be valid ports. A timeout is refused when parseInteger
		// returns -1 for it, and any key not listed is rejected.
		boolean result = false;

		switch (key) {
			case "SSH_UDPGW":
				result = NetworkUtils.isValidPort(getActivity(), value);
				break;
			case "SSH_TIMEOUT":
				// An empty timeout is accepted
				result = value.isEmpty() || NetworkUtils.parseInteger(getActivity(), value) != -1;
				break;
			case "SSH_SOCKS":
				result = NetworkUtils.isValidPort(getActivity(), value);
				break;
		}

		return result;
	}

	@Override
	protected void saveSettings() {
		AppSettings.setSshReconnect(reconnectPref.isChecked());
		AppSettings.setSshCompression(compressionPref.isChecked());
		AppSettings.setSshPinger(pingerPref.getText());
		AppSettings.setSshSocks(socksPref.getText());
		AppSettings.setSshTimeout(timeoutPref.getText());
		AppSettings.setSshUdpgw(udpgwPref.getText());
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.ssh_connection);

		reconnectPref = (CheckBoxPreference) findPreference("SSH_RECONNECT");
		compressionPref = (CheckBoxPreference) findPreference("SSH_COMPRESSION");
		// The pinger field gets no validator here, so its text is saved as entered.
		pingerPref = (CustomEditTextPreference) findPreference("SSH_PINGER");
		socksPref = (CustomValidateEditTextPreference) findPreference("SSH_SOCKS");
		timeoutPref = (CustomValidateEditTextPreference) findPreference("SSH_TIMEOUT");
		udpgwPref = (CustomValidateEditTextPreference) findPreference("SSH_UDPGW");

		socksPref.setOnValidateListener(this);
		timeoutPref.setOnValidateListener(this);
		udpgwPref.setOnValidateListener(this);
	}
}
