package kpn.soft.dev.kpnultimate.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import kpn.soft.dev.kpnultimate.R;

/**
 * The rules the system classes carry for the jobs: profile storage, input validation and
 * the shell.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static SshProfile profile(String name) {
        SshProfile profile = new SshProfile();
        profile.setName(name);
        return profile;
    }

    @Test
    public void profileStoreAssignsUidsUpdatesAndDeletes() {
        ProfileStore store = new ProfileStore(context);
        store.addProfile(profile("a"));
        store.addProfile(profile("b"));
        List<SshProfile> profiles = store.addProfile(profile("c"));
        assertEquals(3, profiles.size());
        assertEquals(3, profiles.get(2).getId());
        // a deleted uid leaves a gap; the next profile takes the next free uid after the highest
        store.deleteProfile(2);
        profiles = store.addProfile(profile("d"));
        assertEquals(4, profiles.get(profiles.size() - 1).getId());
        assertNull(store.getProfile(2));

        SshProfile first = store.getProfile(1);
        first.setHost("127.0.0.1");
        first.setEnabled(false);
        store.updateProfile(first);
        assertEquals("127.0.0.1", new ProfileStore(context).getProfile(1).getHost());
        assertEquals(2, store.getEnabledProfiles().size());
        assertTrue(store.clearProfiles().isEmpty());
    }

    @Test
    public void validatorsAcceptGoodInputAndToastBadInput() {
        assertTrue(NetworkUtils.isValidRemoteServer(context, ""));
        assertTrue(NetworkUtils.isValidRemoteServer(context, "proxy.example:8080"));
        assertTrue(NetworkUtils.isValidRemoteProxy(context, "[host]:[port]@user:pass"));
        assertFalse(NetworkUtils.isValidRemoteServer(context, "proxy.example"));
        assertEquals(context.getString(R.string.invalid_msg_remote_server), ShadowToast.getTextOfLatestToast());
        assertFalse(NetworkUtils.isValidRemoteProxy(context, "host:99999"));

        assertTrue(NetworkUtils.isValidLocalPort(context, "8080"));
        assertFalse(NetworkUtils.isValidLocalPort(context, ""));
        assertTrue(NetworkUtils.isValidPort(context, ""));
        assertFalse(NetworkUtils.isValidPort(context, "0"));

        assertTrue(NetworkUtils.isValidIpv4(context, "8.8.4.4"));
        assertFalse(NetworkUtils.isValidIpv4(context, "256.1.1.1"));
        assertTrue(NetworkUtils.areValidRoutes(context, "10.0.0.0/8;192.168.1.1"));
        assertTrue(NetworkUtils.areValidRoutes(context, ""));
        assertFalse(NetworkUtils.areValidRoutes(context, "10.0.0.0/33"));
        assertFalse(NetworkUtils.isValidRoute(context, "10.0.0"));

        assertTrue(NetworkUtils.isValidPrivateKey(context, ""));
        assertTrue(NetworkUtils.isValidPrivateKey(context,
                "-----BEGIN RSA PRIVATE KEY-----\nMIIB\n-----END RSA PRIVATE KEY-----"));
        assertFalse(NetworkUtils.isValidPrivateKey(context, "ssh-rsa AAAA"));
        assertEquals(-1, NetworkUtils.parseInteger(context, "12a"));
        assertEquals(12, NetworkUtils.parseInteger(context, "12"));
    }

    @Test
    public void shellCommandReportsSuccessAndFailure() {
        ShellCommand command = new ShellCommand();
        command.runAsShell("echo one", "echo two");
        assertTrue(command.isSuccess());
        assertEquals("one\ntwo", command.getOutput().trim());

        command.runAsShell("echo broken >&2", "exit 3");
        assertFalse(command.isSuccess());
        assertEquals("broken", command.getErrorOutput().trim());

        // stubs/bin/su stands in for root: it answers id as root
        command.runAsRoot("id");
        assertTrue(command.isSuccess());
        assertTrue(command.getOutput(), command.getOutput().contains("uid=0"));
    }
}
