/*
 * Main screen for editing the tunnel settings and starting or stopping the service. Each text edit
 * is written at once to AppSettings in afterTextChanged, and onResume reloads all fields, hiding
 * the payload or server inputs when they are locked. The button either asks for VPN permission
 * first or validates the settings, then calls MainActivity.toggleService. Service state changes
 * from ServiceStateNotifier are posted to a Handler that locks or unlocks the inputs. A banner ad
 * is created, paused, resumed and destroyed through messages to a second Handler, and an IpUpdater
 * thread feeds the local IP label.
 */
package kpn.soft.dev.kpnultimate.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Vector;

import kpn.soft.dev.kpnultimate.R;
import kpn.soft.dev.kpnultimate.system.AppSettings;
import kpn.soft.dev.kpnultimate.system.Base64Codec;
import kpn.soft.dev.kpnultimate.system.IpUpdater;
import kpn.soft.dev.kpnultimate.system.NetworkUtils;
import kpn.soft.dev.kpnultimate.system.ProfileStore;
import kpn.soft.dev.kpnultimate.system.ResultCallback;
import kpn.soft.dev.kpnultimate.system.ShellThread;
import kpn.soft.dev.kpnultimate.system.SshProfile;
import kpn.soft.dev.kpnultimate.activities.ExportActivity;
import kpn.soft.dev.kpnultimate.activities.GeneratorActivity;
import kpn.soft.dev.kpnultimate.activities.ImportActivity;
import kpn.soft.dev.kpnultimate.activities.MainActivity;
import kpn.soft.dev.kpnultimate.activities.ResetHelperActivity;
import kpn.soft.dev.kpnultimate.cores.KPNTunnelUltimateService;
import kpn.soft.dev.kpnultimate.cores.ServiceStateNotifier;
import kpn.soft.dev.kpnultimate.natives.KpnFamily;
import kpn.soft.dev.kpnultimate.views.CustomExtendedEditText;

public class MainFragment extends Fragment
        implements Handler.Callback,
        TextWatcher,
        View.OnClickListener,
        AdapterView.OnItemSelectedListener,
        ServiceStateNotifier.ServiceStateListener
{
    // Spinner
    private Spinner proxyTypeSpinner;

    // CustomExtendedEditText
    private CustomExtendedEditText payloadEdit,
            remoteServerEdit,
            localPortEdit;

    // Button
    private Button switchButton;

    // TextView
    private TextView localIpText,
            configMsgText;

    // CardView
    private CardView configMsgCard;

    // Linear Main Layout
    private LinearLayout mainLayout;

    // IpUpdater
    private IpUpdater ipUpdater;

    // Service related
    private Handler serviceHandler;

    // Admob related
    private AdView adView;
    /**
     * Ad message codes 10 to 13 go only to adHandler; serviceHandler uses 0 and 1.
     */
    private final int MSG_AD_LOAD = 10;
    private final int MSG_AD_DESTROY = 11;
    private final int MSG_AD_RESUME = 12;
    private final int MSG_AD_PAUSE = 13;
    /**
     * All ad work runs as queued messages on the looper of the thread that builds the fragment.
     * They are handled in send order, so the load queued in onCreateView comes before the pause,
     * resume or destroy sent later.
     */
    private Handler adHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_AD_LOAD:
                    // Create the adView
                    adView = new AdView(getActivity());
                    adView.setAdSize(AdSize.g);
                    String unitId = Base64Codec.decodeToString(KpnFamily.getFlags(5));
                    adView.setAdUnitId(unitId);
                    adView.setClickable(true);
                    // Both overridden callbacks ask for a new ad, so a failed load is followed at
                    // once by another request.
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int i) {
                            super.onAdFailedToLoad(i);
                            adView.loadAd(new AdRequest.Builder().build());
                        }

                        @Override
                        public void c() {
                            super.c();
                            adView.loadAd(new AdRequest.Builder().build());
                        }
                    });
                    // Needs mainLayout, which onCreateView sets before it queues this message.
                    mainLayout.addView(adView);
                    adView.loadAd(new AdRequest.Builder().build());
                    break;
                case MSG_AD_DESTROY:
                    // Pause, resume and destroy use the adView made by an earlier load message.
                    adView.destroy();
                    break;
                case MSG_AD_RESUME:
                    adView.resume();
                    break;
                case MSG_AD_PAUSE:
                    adView.pause();
                    break;
            }
            // Every message, known or not, is reported as handled.
            return true;
        }
    });

    private void requestVpnPermission() {
        // prepare returns null when permission is already granted. In that case onActivityResult
        // is called directly with RESULT_OK, so both cases go through the same validate-and-start
        // path.
        Intent intent = VpnService.prepare(getActivity());
        if (intent != null) {
            startActivityForResult(intent, 5);
        } else {
            onActivityResult(5, Activity.RESULT_OK, null);
        }
    }

    /**
     * tetherType comes from the menu: 0 is flush all, 1 is Wi-Fi and 2 is USB. When tethering of
     * that kind is active, the list starts with "id" and a full iptables flush, and only types 1
     * and 2 add their own rules. Otherwise tether settings are opened instead.
     */
    private void applyTetherRules(final int tetherType) {
        if (NetworkUtils.isTetherActive(getActivity(), tetherType)) {
            Vector<Object> tetherCommands = new Vector<>();
            tetherCommands.add("id");
            tetherCommands.add("iptables --flush");

            switch (tetherType) {
                case 2: // usb tether
                    tetherCommands.add("iptables -A POSTROUTING -o tun0 -j MASQUERADE -t nat");
                    tetherCommands.add("iptables -A FORWARD -i tun0 -o rndis0 -m state --state RELATED,ESTABLISHED -j RETURN");
                    tetherCommands.add("iptables -A FORWARD -i rndis0 -o tun0 -m state --state INVALID -j DROP");
                    tetherCommands.add("iptables -A FORWARD -i rndis0 -o tun0 -j RETURN");
                    break;
                case 1: // wifi tether
                    tetherCommands.add("iptables -t filter -F FORWARD");
                    tetherCommands.add("iptables -t nat -F POSTROUTING");
                    tetherCommands.add("iptables -t filter -A FORWARD -j ACCEPT");
                    tetherCommands.add("iptables -t nat -A POSTROUTING -j MASQUERADE");
                    tetherCommands.add("iptables -t nat -A PREROUTING -p udp --dport 53 -j DNAT --to 8.8.8.8");
                    tetherCommands.add("ip rule add from 192.168.43.0/24 lookup 61");
                    tetherCommands.add("ip route add default dev tun0 scope link table 61");
                    tetherCommands.add("ip route add 192.168.43.0/24 dev wlan0 scope link table 61");
                    tetherCommands.add("ip route add broadcast 255.255.255.255 dev wlan0 scope link table 61");
                    break;
                default:
            }

            // The result arrives off the UI thread, so the toast is posted with runOnUiThread.
            // Failure always shows the root-needed message; success picks a message by type, and
            // type 0 keeps the flush message.
            ShellThread tetherThread = new ShellThread(new ResultCallback() {
                @Override
                public void onResult(final boolean success, boolean completed, final String output, final String error) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (success) {
                                int toastMsgIdentifier = R.string.toast_msg_tether_flush;
                                switch (tetherType) {
                                    case 1:
                                        toastMsgIdentifier = R.string.toast_msg_wifi_tether_succes;
                                        break;
                                    case 2:
                                        toastMsgIdentifier = R.string.toast_msg_usb_tether_succes;
                                        break;

                                }
                                Toast.makeText(getActivity(), toastMsgIdentifier, Toast.LENGTH_SHORT).show();
                            } else {
                                // Tell the user we need root
                                Toast.makeText(getActivity(), R.string.toast_msg_need_root, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
            tetherThread.setRooted(true);
            // Commands are passed as an Object array built from the Vector, in insertion order.
            tetherThread.setCommands(tetherCommands.toArray());
            tetherThread.start();
        } else {
            // go to tether settings
            try {
                // Opens the system tether settings screen by class name; any failure to start it
                // is ignored, and the toast below is still shown for types 1 and 2 (type 0 shows
                // none).
                Intent intent = new Intent();
                intent.setClassName("com.android.settings",
                        "com.android.settings.TetherSettings");
                startActivity(intent);
            } catch (Exception ex) {
                // we need not to handle this exception
            }
            switch (tetherType) {
                case 1: // wifi tether is not activated
                    Toast.makeText(getActivity(), R.string.toast_msg_wifi_tether_not_enabled, Toast.LENGTH_SHORT).show();
                    break;
                case 2: // usb tether is not activated
                    Toast.makeText(getActivity(), R.string.toast_msg_usb_tether_not_enabled, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    private void launchOrInstallApp(String packageName) {
        // Starts the app if its launch intent exists. Otherwise it opens the store page through
        // the market: scheme, and uses the web URL when no app handles that scheme.
        Intent appIntent = getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
        if (appIntent != null)
            startActivity(appIntent);
        else {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
        }
    }

    private boolean validateConfig() {
        // Validate payload
        if (AppSettings.getPayload().isEmpty() && AppSettings.getProxyType() != 0) {
            Toast.makeText(getActivity(), R.string.toast_msg_need_payload, Toast.LENGTH_SHORT).show();
            return false;
        }

        // Validate remote proxy
        if (!NetworkUtils.isValidRemoteProxy(getActivity(), AppSettings.getRemoteServer())) {
            return false;
        }

        // Validate local port
        if (!NetworkUtils.isValidLocalPort(getActivity(), String.valueOf(AppSettings.getLocalPort()))) {
            return false;
        }

        // Check SSH Profiles
        if (AppSettings.isSshEnabled()) {
            ProfileStore profileStore = new ProfileStore(getActivity());
            ArrayList<SshProfile> profileList = profileStore.getEnabledProfiles();
            if (profileList.size() <= 0) {
                Toast.makeText(getActivity(), R.string.toast_msg_no_ssh_profile_enable, Toast.LENGTH_SHORT).show();
                return false;
            } else {
                for (SshProfile profile : profileList) {
                    if (profile.getHost().isEmpty()) {
                        Toast.makeText(getActivity(), getString(R.string.toast_msg_ssh_host_empty, profile.getName()), Toast.LENGTH_SHORT).show();
                        return false;
                    }

                    if (profile.getUsername().isEmpty()) {
                        Toast.makeText(getActivity(), getString(R.string.toast_msg_ssh_username_empty, profile.getName()), Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
            }
        }

        return true;
    }

    @Override
    public void onServiceStateChanged(boolean running) {
        // Running maps to message 0 and stopped to 1. Posting to the handler made in onCreate
        // moves the view changes onto that handler's thread, whatever thread the notifier calls
        // from.
        serviceHandler.sendEmptyMessage(running ? 0 : 1);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        String newVal = editable.toString();
        // One watcher serves three fields, so the source is found by comparing Editable identity
        // with each field's current text.
        if (editable == payloadEdit.getEditableText()) {
            AppSettings.setPayload(newVal);
        } else if (editable == remoteServerEdit.getEditableText()) {
            AppSettings.setRemoteServer(newVal);
        } else if (editable == localPortEdit.getEditableText()) {
            AppSettings.setLocalPort(newVal);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Do nothing
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Code 0 (running) disables all inputs and shows the stop label; code 1 restores them and
        // the start label. The button label is what onClick reads as the service state.
        switch (msg.what) {
            case 0:
                payloadEdit.setEnabled(false);
                remoteServerEdit.setEnabled(false);
                proxyTypeSpinner.setEnabled(false);
                localPortEdit.setEnabled(false);
                switchButton.setText(R.string.switch_stop_button);
                break;
            case 1:
                payloadEdit.setEnabled(true);
                remoteServerEdit.setEnabled(true);
                proxyTypeSpinner.setEnabled(true);
                localPortEdit.setEnabled(true);
                switchButton.setText(R.string.switch_start_button);
                break;
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked, so any RESULT_OK result reaching this fragment starts the
        // same validation.
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            // Validate everything
            if (validateConfig()) {
                ((MainActivity) getActivity()).toggleService(true);
            }
        } else {
            Toast.makeText(getActivity(), R.string.toast_msg_vpn_denied, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View view) {
        // The current mode is read from the button text, which handleMessage keeps in step with
        // the service state.
        if (switchButton.getText().equals(getString(R.string.switch_start_button))) {
            // Tunnel mode "1" with SSH enabled needs the VPN permission first
            if (AppSettings.getTunnelMode().equals("1") && AppSettings.isSshEnabled()) {
                requestVpnPermission();
            } else {
                // Validate everything
                if (validateConfig()) {
                    ((MainActivity) getActivity()).toggleService(true);
                }
            }
        } else {
            ((MainActivity) getActivity()).toggleService(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here, before onStart registers for service notifications, so
        // onServiceStateChanged always has a handler.
        serviceHandler = new Handler(this);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.injector_layout, container, false);

        localIpText = (TextView) view.findViewById(R.id.local_ip);
        payloadEdit = (CustomExtendedEditText) view.findViewById(R.id.payload);
        proxyTypeSpinner = (Spinner) view.findViewById(R.id.proxy_type);
        remoteServerEdit = (CustomExtendedEditText) view.findViewById(R.id.remote_server);
        localPortEdit = (CustomExtendedEditText) view.findViewById(R.id.local_port);
        switchButton = (Button) view.findViewById(R.id.switch_button);

        // Only the port watcher is attached here; payload and server watchers depend on the lock
        // state and are set in onResume.
        localPortEdit.setTextChangedListener(this);

        switchButton.setOnClickListener(this);

        // Shows configuration server message
        configMsgCard = (CardView) view.findViewById(R.id.card_config_msg);
        configMsgText = (TextView) view.findViewById(R.id.text_config_msg);

        // We need it for admob addView
        mainLayout = (LinearLayout) view.findViewById(R.id.main_linear_layout);

        // Load the ad async
        adHandler.sendEmptyMessage(MSG_AD_LOAD);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the IP updater thread started in onViewCreated and drops the reference.
        if (ipUpdater != null) {
            ipUpdater.shutdown();
            ipUpdater = null;
        }

        adHandler.sendEmptyMessage(MSG_AD_DESTROY);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
        // The spinner position is stored as the proxy type; position 0 hides the remote server
        // field unless the server is locked.
        AppSettings.setProxyType(position);
        if (!AppSettings.isServerLocked()) {
            remoteServerEdit.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // Do nothing
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.generator_menu:
                // Generator, import and reset are refused while the service runs; export is always
                // allowed.
                if (KPNTunnelUltimateService.isRunning()) {
                    Toast.makeText(getActivity(), R.string.toast_msg_service_is_running, Toast.LENGTH_SHORT).show();
                } else {
                    // A locked payload can't be regenerated
                    if (AppSettings.isPayloadLocked()) {
                        Toast.makeText(getActivity(), R.string.toast_msg_cant_generate_locked_payload, Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(getActivity(), GeneratorActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.import_menu:
                if (KPNTunnelUltimateService.isRunning()) {
                    Toast.makeText(getActivity(), R.string.toast_msg_service_is_running, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(getActivity(), ImportActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
                break;
            case R.id.export_menu:
                Intent intent = new Intent(getActivity(), ExportActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
            case R.id.openvpnconnect_menu:
                launchOrInstallApp("net.openvpn.openvpn");
                break;
            case R.id.openvpn4android_menu:
                launchOrInstallApp("de.blinkt.openvpn");
                break;
            case R.id.openvpnclientfree_menu:
                launchOrInstallApp("it.colucciweb.free.openvpn");
                break;
            case R.id.flush_all_tether_menu:
                // Type 0 only flushes the rules, or opens tether settings when isTetherActive
                // reports no tethering.
                applyTetherRules(0);
                break;
            case R.id.wifi_tether_menu:
                applyTetherRules(1);
                break;
            case R.id.usb_tether_menu:
                applyTetherRules(2);
                break;
            case R.id.crash_recovery_menu:
                // This runs as root: redsocks.sh stop from the app files dir, then a flush of the nat
                // OUTPUT chain. The toast is shown whatever the result.
                String appFilesPath = getActivity().getFilesDir().getAbsolutePath() + "/";
                ShellThread recoveryThread = new ShellThread(new ResultCallback() {
                    @Override
                    public void onResult(boolean success, boolean completed, final String output, final String error) {

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), R.string.toast_msg_crash_binary_recovered, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
                recoveryThread.setRooted(true);
                recoveryThread.setCommands(appFilesPath + "redsocks.sh stop",
                        "iptables -t nat -F OUTPUT");
                recoveryThread.start();
                break;
            case R.id.reset_menu:
                if (KPNTunnelUltimateService.isRunning()) {
                    Toast.makeText(getActivity(), R.string.toast_msg_service_is_running, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intentReset = new Intent(getActivity(), ResetHelperActivity.class);
                    intentReset.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intentReset);
                }
                break;
        }
        // Always defers to the superclass, even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pause ad
        adHandler.sendEmptyMessage(MSG_AD_PAUSE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Update payload
        if (AppSettings.isPayloadLocked()) {
            payloadEdit.setVisibility(View.GONE);
            payloadEdit.clearTextChangedListener();
            payloadEdit.setText("");
        } else {
            payloadEdit.setVisibility(View.VISIBLE);
            payloadEdit.setText(AppSettings.getPayload());
            payloadEdit.setTextChangedListener(this);
        }

        // Update the config
        if (AppSettings.isServerLocked()) {
            proxyTypeSpinner.setVisibility(View.GONE);
            // The listener is removed before setSelection, so restoring the stored type does not
            // call onItemSelected.
            proxyTypeSpinner.setOnItemSelectedListener(null);
            proxyTypeSpinner.setSelection(AppSettings.getProxyType());
            remoteServerEdit.setVisibility(View.GONE);
            remoteServerEdit.clearTextChangedListener();
            remoteServerEdit.setText("");
        } else {
            proxyTypeSpinner.setVisibility(View.VISIBLE);
            // Unlocked fields are filled before their listeners are attached, so loading stored
            // values does not save them back.
            proxyTypeSpinner.setSelection(AppSettings.getProxyType());
            proxyTypeSpinner.setOnItemSelectedListener(this);
            remoteServerEdit.setVisibility(AppSettings.getProxyType() == 0 ? View.GONE : View.VISIBLE);
            remoteServerEdit.setText(AppSettings.getRemoteServer());
            remoteServerEdit.setTextChangedListener(this);
        }

        localPortEdit.setText(String.valueOf(AppSettings.getLocalPort()));

        // A non-empty server message is shown as HTML with clickable links; an empty one hides
        // both the card and the text.
        if (!AppSettings.getConfigMessage().isEmpty()) {
            configMsgCard.setVisibility(View.VISIBLE);

            configMsgText.setVisibility(View.VISIBLE);
            configMsgText.setClickable(true);
            configMsgText.setMovementMethod(LinkMovementMethod.getInstance());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                configMsgText.setText(Html.fromHtml(AppSettings.getConfigMessage(), Html.FROM_HTML_MODE_COMPACT));
            } else {
                configMsgText.setText(Html.fromHtml(AppSettings.getConfigMessage()));
            }
        } else {
            configMsgText.setVisibility(View.GONE);
            configMsgCard.setVisibility(View.GONE);
        }

        // Syncs the inputs with the actual service state, because notifications are only received
        // between onStart and onStop.
        serviceHandler.sendEmptyMessage(KPNTunnelUltimateService.isRunning() ? 0 : 1);

        // Resume ad
        adHandler.sendEmptyMessage(MSG_AD_RESUME);
    }

    @Override
    public void onStart() {
        super.onStart();

        ServiceStateNotifier.addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        ServiceStateNotifier.removeListener(this);
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Do nothing
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // If the view is rebuilt, the old updater is shut down before a new one is bound to the
        // new label view.
        if (ipUpdater != null) {
            ipUpdater.shutdown();
        }

        ipUpdater = new IpUpdater(getActivity(), localIpText);
        // Marked as a daemon before start, as Thread requires, so it does not keep the process's
        // JVM alive.
        ipUpdater.setDaemon(true);
        ipUpdater.start();
    }
}
