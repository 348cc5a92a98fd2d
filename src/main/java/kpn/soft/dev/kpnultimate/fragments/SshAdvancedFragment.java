/*
 * Edits the SSH forwarding, DNS and route settings stored in AppSettings. onCreate binds each
 * preference by key. It registers this fragment as validator for the four text fields and as
 * change listener for the forwarding list. loadSettings and saveSettings copy values between the
 * preferences and AppSettings for the base class. The forwarding value decides which other fields
 * are enabled, and that state is refreshed on resume and on every change to it.
 */
package kpn.soft.dev.kpnultimate.fragments;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import kpn.soft.dev.kpnultimate.R;
import kpn.soft.dev.kpnultimate.system.AppSettings;
import kpn.soft.dev.kpnultimate.system.NetworkUtils;
import kpn.soft.dev.kpnultimate.views.CustomListPreference;
import kpn.soft.dev.kpnultimate.views.CustomValidateEditTextPreference;

public class SshAdvancedFragment extends BasePreferenceFragment
	implements Preference.OnPreferenceChangeListener, CustomValidateEditTextPreference.OnValidateListener {
	private CustomListPreference forwardPref;
	private CustomValidateEditTextPreference defaultRoutePref;
	private CustomValidateEditTextPreference excludedIpPref;
	private CheckBoxPreference dnsPref;
	private CustomValidateEditTextPreference primaryDnsPref;
	private CustomValidateEditTextPreference secondaryDnsPref;
	private CheckBoxPreference customDnsPref;

	/**
	 * Forward type "0" disables the DNS option, and "1" enables the default-route and excluded-IP
	 * fields. Any other value, for example "2", leaves DNS enabled and both route fields disabled.
	 * The custom DNS fields do not depend on it.
	 */
	private void updateDependentState(String forwardType) {
		dnsPref.setEnabled(!forwardType.equals("0"));
		defaultRoutePref.setEnabled(forwardType.equals("1"));
		excludedIpPref.setEnabled(forwardType.equals("1"));
	}

	@Override
	protected void loadSettings() {
		forwardPref.setValue(AppSettings.getSshForward());
		dnsPref.setChecked(AppSettings.isSshDns());
		customDnsPref.setChecked(AppSettings.isSshCustomDns());
		primaryDnsPref.setText(AppSettings.getSshPrimaryDns());
		secondaryDnsPref.setText(AppSettings.getSshSecondaryDns());
		defaultRoutePref.setText(AppSettings.getSshDefaultRoute());
		excludedIpPref.setText(AppSettings.getSshExcludedIp());
	}

	@Override
	public boolean validate(String key, String value) {
		boolean result = false;

		switch (key) {
			case "SSH_PRIMARY_DNS":
			case "SSH_SECONDARY_DNS":
				result = NetworkUtils.isValidIpv4(getActivity(), value);
				break;
			case "SSH_DEFAULT_ROUTE":
			case "SSH_EXCLUDED_IP":
				result = NetworkUtils.areValidRoutes(getActivity(), value);
				break;
		}

		return result;
	}

	@Override
	protected void saveSettings() {
		AppSettings.setSshForward(forwardPref.getValue());
		AppSettings.setSshDns(dnsPref.isChecked());
		AppSettings.setSshCustomDns(customDnsPref.isChecked());
		AppSettings.setSshPrimaryDns(primaryDnsPref.getText());
		AppSettings.setSshSecondaryDns(secondaryDnsPref.getText());
		AppSettings.setSshDefaultRoute(defaultRoutePref.getText());
		AppSettings.setSshExcludedIp(excludedIpPref.getText());
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.ssh_advanced);

		forwardPref = (CustomListPreference) findPreference("SSH_FORWARD");
		dnsPref = (CheckBoxPreference) findPreference("SSH_DNS");
		customDnsPref = (CheckBoxPreference) findPreference("SSH_CUSTOM_DNS");
		primaryDnsPref = (CustomValidateEditTextPreference) findPreference("SSH_PRIMARY_DNS");
		secondaryDnsPref = (CustomValidateEditTextPreference) findPreference("SSH_SECONDARY_DNS");
		defaultRoutePref = (CustomValidateEditTextPreference) findPreference("SSH_DEFAULT_ROUTE");
		excludedIpPref = (CustomValidateEditTextPreference) findPreference("SSH_EXCLUDED_IP");

		primaryDnsPref.setOnValidateListener(this);
		secondaryDnsPref.setOnValidateListener(this);
		defaultRoutePref.setOnValidateListener(this);
		excludedIpPref.setOnValidateListener(this);

		forwardPref.setOnPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// The new value is applied before the activity is recreated. Returning true lets the
		// preference store it.
		if (preference == forwardPref) {
			updateDependentState(newValue.toString());
			getActivity().recreate();
		}

		return true;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Applies the enabled state for the forwarding value the list holds now.
		updateDependentState(forwardPref.getValue());
	}
}
