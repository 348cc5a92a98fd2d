/*
 * Shows the tunnel settings screen from a preference XML and reacts to clicks and changes on its
 * entries. Clicks on the SSH, host checker and IP finder entries open their activities, while the
 * auto-reconnect and buffer entries open number dialogs whose values go to AppSettings. The same
 * object watches the text of every dialog field and removes a typed character that
 * NetworkUtils.parseInteger rejects. While the tunnel service runs, the editable entries are
 * disabled, both from the state read in onResume and from ServiceStateNotifier callbacks received
 * between onStart and onStop.
 */
package kpn.soft.dev.kpnultimate.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import kpn.soft.dev.kpnultimate.R;
import kpn.soft.dev.kpnultimate.activities.HostCheckerActivity;
import kpn.soft.dev.kpnultimate.activities.IpFinderActivity;
import kpn.soft.dev.kpnultimate.activities.SSHActivity;
import kpn.soft.dev.kpnultimate.cores.KPNTunnelUltimateService;
import kpn.soft.dev.kpnultimate.cores.ServiceStateNotifier;
import kpn.soft.dev.kpnultimate.system.AppSettings;
import kpn.soft.dev.kpnultimate.system.NetworkUtils;
import kpn.soft.dev.kpnultimate.system.ShellCommand;
import kpn.soft.dev.kpnultimate.views.CustomCheckboxPreference;

@SuppressWarnings("deprecation")
public class InjectorSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener, TextWatcher, ServiceStateNotifier.ServiceStateListener {

    /**
     * The preference fields are looked up once in onCreate and reused by every callback, which
     * tells entries apart by comparing these references.
     */
    private CustomCheckboxPreference sshTunnelPref;
    private CheckBoxPreference debugPref;
    private Preference ipFinderPref;
    private Preference hostCheckerPref;
    private Preference bufferPref;
    private CustomCheckboxPreference autoReconnectPref;
    private CheckBoxPreference wakelockPref;
    private CheckBoxPreference establishedPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the findPreference lookups; each key below has to exist in the settings
        // XML with a matching type, otherwise the cast fails or the null reference throws when its
        // listener is set.
        addPreferencesFromResource(R.xml.settings);

        // KPNTunnelUltimate Preferences
        sshTunnelPref = (CustomCheckboxPreference) findPreference("INJECTOR_SSH_TUNNEL");
        // The debug, wakelock and established entries get no listeners here; this class only
        // switches whether they are enabled.
        debugPref = (CheckBoxPreference) findPreference("INJECTOR_DEBUG");
        wakelockPref = (CheckBoxPreference) findPreference("INJECTOR_WAKELOCK");
        establishedPref = (CheckBoxPreference) findPreference("INJECTOR_ESTABLISHED");
        autoReconnectPref = (CustomCheckboxPreference) findPreference("INJECTOR_AUTO_RECONNECT");
        ipFinderPref = findPreference("INJECTOR_IPFINDER");
        hostCheckerPref = findPreference("INJECTOR_HOSTCHECKER");
        bufferPref = findPreference("INJECTOR_BUFFER");

        // KPNTunnelUltimate Listeners
        sshTunnelPref.setOnPreferenceClickListener(this);
        autoReconnectPref.setOnPreferenceClickListener(this);
        // Only auto-reconnect gets a change listener, so onPreferenceChange is never called for
        // any other entry.
        autoReconnectPref.setOnPreferenceChangeListener(this);
        hostCheckerPref.setOnPreferenceClickListener(this);
        ipFinderPref.setOnPreferenceClickListener(this);
        bufferPref.setOnPreferenceClickListener(this);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the removal in onStop so the notifier does not call back into a stopped
        // fragment.
        ServiceStateNotifier.addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ServiceStateNotifier.removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // State changes are not delivered while the fragment is stopped, so the running state is
        // read again here. It locks the same set as onServiceStateChanged. The IP finder and
        // host checker stay usable.
        boolean enabled = true;

        if (KPNTunnelUltimateService.isRunning()) {
            enabled = false;
        }

        sshTunnelPref.setEnabled(enabled);
        debugPref.setEnabled(enabled);
        wakelockPref.setEnabled(enabled);
        establishedPref.setEnabled(enabled);
        autoReconnectPref.setEnabled(enabled);
        bufferPref.setEnabled(enabled);

    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning false makes the framework keep the old value, so the checkbox stays as it was.
        boolean updated = false;

        if (preference == autoReconnectPref) {
            // Root is checked only when switching on, and only on Lollipop or later, by running
            // "id" through runAsRoot.
            if ((Boolean) newValue && NetworkUtils.isLollipopOrLater) {
                ShellCommand cmd = new ShellCommand();
                cmd.runAsRoot("id");

                // On success the toast shows the output of the id command; on failure it shows the
                // need-root message.
                Toast.makeText(getActivity(),
                        cmd.isSuccess() ? cmd.getOutput() : getString(R.string.toast_msg_need_root),
                        Toast.LENGTH_SHORT).show();

                // Only accept the change when the root command succeeded
                updated = cmd.isSuccess();

            } else {
                // Turning it off, or on before Lollipop, needs no root
                updated = true;
            }
        }

        return updated;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        // Each branch handles one of the click-registered entries, and the method returns true for
        // every preference, marking the click as handled.
        if (preference == sshTunnelPref) {
            Intent intent = new Intent(getActivity(), SSHActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (preference == autoReconnectPref) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.dialog_msg_timer_title);
            // Not cancelable, so the back key does not close it and one of the three buttons has
            // to be pressed.
            builder.setCancelable(false);

            final EditText input = new EditText(getActivity());
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            // The stored timer as text, captured once when the dialog opens; Save and Reset
            // compare against it so they skip writes that would change nothing.
            final String value = String.valueOf(AppSettings.getTimer());
            // The text is set before the watcher is attached, so the stored value itself is never
            // checked by afterTextChanged.
            input.setText(value);
            input.addTextChangedListener(this);
            builder.setView(input);

            builder.setPositiveButton(R.string.dialog_button_save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // An empty field is not trimmed by afterTextChanged, so Save can pass an empty
                    // string to setTimer.
                    String newValue = input.getText().toString();
                    // Update the value only if it is changed
                    if (!newValue.equals(value)) {
                        // With 10 stored, leaving the field at 10 writes nothing, while typing 15
                        // stores "15".
                        AppSettings.setTimer(newValue);
                    }
                }
            });

            builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });

            builder.setNeutralButton(R.string.dialog_button_reset, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Reset writes the default 10 unless the stored value already is 10. The text
                    // in the field itself is not saved.
                    if (!value.equals("10")) {
                        AppSettings.setTimer("10");
                    }
                }
            });

            builder.create().show();
        } else if (preference == bufferPref) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.settings_buffer);
            builder.setCancelable(false);

            LayoutInflater inflater = getActivity().getLayoutInflater();
            // Inflated with a null parent because the dialog supplies the container for the view.
            View layout = inflater.inflate(R.layout.dialog_buffer, null);
            builder.setView(layout);

            final EditText sendInput = (EditText) layout.findViewById(R.id.dialog_send_buffer);
            final EditText receiveInput = (EditText) layout.findViewById(R.id.dialog_receive_buffer);
            final String sendBufferValue = String.valueOf(AppSettings.getSendBuffer());
            final String receiveBufferValue = String.valueOf(AppSettings.getReceiveBuffer());

            // Here the watchers are attached before setText, so the stored buffer values also pass
            // through afterTextChanged when placed in the fields.
            sendInput.addTextChangedListener(this);
            receiveInput.addTextChangedListener(this);
            sendInput.setText(sendBufferValue);
            receiveInput.setText(receiveBufferValue);

            builder.setPositiveButton(R.string.dialog_button_save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    String sendValue = sendInput.getText().toString();
                    String receiveValue = receiveInput.getText().toString();
                    // Update the value only if it is changed
                    if (!sendBufferValue.equals(sendValue)) {
                        AppSettings.setSendBuffer(sendValue);
                    }

                    if (!receiveBufferValue.equals(receiveValue)) {
                        AppSettings.setReceiveBuffer(receiveValue);
                    }
                }
            });

            builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });

            builder.setNeutralButton(R.string.dialog_button_reset, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Reset writes the defaults, 16384 for send and 32768 for receive, skipping
                    // each one already stored; any text typed into the fields is discarded.
                    if (!sendBufferValue.equals("16384")) {
                        AppSettings.setSendBuffer("16384");
                    }

                    if (!receiveBufferValue.equals("32768")) {
                        AppSettings.setReceiveBuffer("32768");
                    }

                }
            });

            builder.create().show();
        } else if (preference == hostCheckerPref) {
            Intent intent = new Intent(getActivity(), HostCheckerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (preference == ipFinderPref) {
            Intent intent = new Intent(getActivity(), IpFinderActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        return true;
    }

    /**
     * One watcher serves the timer field and both buffer fields and acts only on the Editable
     * passed in, so it keeps no per-field state.
     */
    @Override
    public void afterTextChanged(Editable value) {
        String text = value.toString();
        if (!text.isEmpty()) {
            // A result of -1 is taken as rejection; empty text skips the check, so a field can be
            // cleared completely.
            int newValue = NetworkUtils.parseInteger(getActivity(), text);
            // Drop the last typed character when the value is rejected
            if (newValue == -1) {
                int len = text.length();
                // Deleting from the Editable calls this method again with the shorter text, which
                // is checked the same way.
                value.delete(len - 1, len);
            }
        }
    }

    /**
     * Required by TextWatcher; all the work is done in afterTextChanged.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void onServiceStateChanged(boolean running) {
        // Disables the same six entries as onResume when running is true and enables them again
        // when it is false.
        sshTunnelPref.setEnabled(!running);
        debugPref.setEnabled(!running);
        autoReconnectPref.setEnabled(!running);
        wakelockPref.setEnabled(!running);
        establishedPref.setEnabled(!running);
        bufferPref.setEnabled(!running);
    }
}
