package kpn.soft.dev.kpnultimate.cores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import kpn.soft.dev.kpnultimate.Launch;
import kpn.soft.dev.kpnultimate.R;
import kpn.soft.dev.kpnultimate.system.AppSettings;
import kpn.soft.dev.kpnultimate.system.ProfileStore;
import kpn.soft.dev.kpnultimate.system.SshProfile;

/** The main tab's form, its checks on Start, and Start/Stop of the tunnel service. */
@RunWith(RobolectricTestRunner.class)
public class MainFormTest {

    private static String clickAndToast(Button button) {
        ShadowToast.reset();
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void formIsSavedCheckedOnStartAndStartsAndStopsTheService() {
        Activity activity = Launch.start();
        EditText payload = activity.findViewById(R.id.payload);
        EditText remote = activity.findViewById(R.id.remote_server);
        EditText localPort = activity.findViewById(R.id.local_port);
        Spinner proxyType = activity.findViewById(R.id.proxy_type);
        Button button = activity.findViewById(R.id.switch_button);

        // Typed values are saved as typed
        proxyType.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        payload.setText("");
        remote.setText("127.0.0.1");
        localPort.setText("80");
        assertEquals(1, AppSettings.getProxyType());
        assertEquals("127.0.0.1", AppSettings.getRemoteServer());
        assertEquals("80", AppSettings.getPreferences().getString("INJECTOR_LOCAL_PORT", null));

        // Each refusal in the order Start checks them
        assertEquals(activity.getString(R.string.toast_msg_need_payload), clickAndToast(button));
        payload.setText("CONNECT [host_port] [protocol][crlf*2]");
        assertEquals("CONNECT [host_port] [protocol][crlf*2]", AppSettings.getPayload());
        assertEquals(activity.getString(R.string.invalid_msg_remote_server), clickAndToast(button));
        remote.setText("127.0.0.1:3128@user:pass");
        assertEquals(activity.getString(R.string.toast_invalid_local_port, "80"), clickAndToast(button));
        localPort.setText("18080");

        AppSettings.getPreferences().edit().putBoolean("INJECTOR_SSH_TUNNEL", true).apply();
        ProfileStore store = new ProfileStore(activity);
        SshProfile profile = new SshProfile();
        profile.setName("p1");
        profile.setEnabled(false);
        store.addProfile(profile);
        assertEquals(activity.getString(R.string.toast_msg_no_ssh_profile_enable), clickAndToast(button));
        profile = store.getProfiles().get(0);
        profile.setEnabled(true);
        store.updateProfile(profile);
        assertEquals(activity.getString(R.string.toast_msg_ssh_host_empty, "p1"), clickAndToast(button));
        profile.setHost("127.0.0.1");
        store.updateProfile(profile);
        assertEquals(activity.getString(R.string.toast_msg_ssh_username_empty, "p1"), clickAndToast(button));
        AppSettings.getPreferences().edit().putBoolean("INJECTOR_SSH_TUNNEL", false).apply();

        // A good form starts the service, which locks the form while it runs
        assertEquals(null, clickAndToast(button));
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("kpn.soft.dev.kpnultimate.START_SERVICE", started.getAction());
        assertEquals(KPNTunnelUltimateService.class.getName(), started.getComponent().getClassName());
        ServiceController<KPNTunnelUltimateService> service =
                Robolectric.buildService(KPNTunnelUltimateService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.switch_stop_button), button.getText().toString());
        assertFalse(payload.isEnabled() || remote.isEnabled() || localPort.isEnabled() || proxyType.isEnabled());

        // Stop asks the service to end; once it has, the form unlocks
        button.performClick();
        Intent stopped = shadowOf(activity.getApplication()).getNextStoppedService();
        assertEquals(KPNTunnelUltimateService.class.getName(), stopped.getComponent().getClassName());
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.switch_start_button), button.getText().toString());
        assertTrue(payload.isEnabled() && remote.isEnabled() && localPort.isEnabled() && proxyType.isEnabled());
    }
}
