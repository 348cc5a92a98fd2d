package kpn.soft.dev.kpnultimate.cores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class ServiceStateNotifierTest {

    @Test
    public void tellsListenersAndHandsOutCopiesOfTheBypassAddresses() {
        final List<Boolean> heard = new ArrayList<>();
        ServiceStateNotifier.ServiceStateListener listener = new ServiceStateNotifier.ServiceStateListener() {
            @Override
            public void onServiceStateChanged(boolean running) {
                heard.add(running);
            }
        };
        ServiceStateNotifier.addListener(listener);
        ServiceStateNotifier.setRunning(true);
        ServiceStateNotifier.removeListener(listener);
        ServiceStateNotifier.setRunning(false);
        assertEquals(Arrays.asList(true), heard);

        ServiceStateNotifier.addBypassAddress("203.0.113.5");
        ServiceStateNotifier.addBypassAddress("203.0.113.5");
        Set<String> excluded = ServiceStateNotifier.getExcludedIps();
        excluded.clear();
        Set<String> bypass = ServiceStateNotifier.getBypassAddresses();
        assertEquals(1, bypass.size());
        ServiceStateNotifier.clearBypassAddresses();
        assertTrue(ServiceStateNotifier.getBypassAddresses().isEmpty());
        assertEquals(1, bypass.size());
    }
}
