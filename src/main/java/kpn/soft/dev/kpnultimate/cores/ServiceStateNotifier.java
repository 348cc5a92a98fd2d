/*
 * Holds static state shared between the services and the UI, so it lives as long as the process.
 * Fragments register ServiceStateListeners and the service calls setRunning to tell them. The VPN
 * service registers itself as the TunnelStopListener, and stopTun2Socks asks it to stop. Remote
 * addresses go in through addBypassAddress and are read out as copies.
 */
package kpn.soft.dev.kpnultimate.cores;

import java.lang.ref.WeakReference;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the two services share with the screens: the tunnel service's running state for the
 * listening fragments, the VPN service to stop, and the remote addresses the injector connected
 * to, which the VPN and iptables rules must leave outside the tunnel.
 */
public class ServiceStateNotifier {
    /**
     * Copy-on-write, so a listener may add or remove listeners inside its callback while
     * setRunning is iterating.
     */
    private static final List<ServiceStateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Insertion-ordered with duplicates dropped; every access locks on the set itself.
     */
    private static final Set<String> bypassAddresses = new LinkedHashSet<>();
    // Held weakly so a destroyed VPN service is not kept alive by this static
    private static WeakReference<TunnelStopListener> tunnelStopListener;

    public interface ServiceStateListener {
        void onServiceStateChanged(boolean running);
    }

    public interface TunnelStopListener {
        void requestStop();
    }

    public static void addListener(ServiceStateListener listener) {
        // Adding the same listener twice still gets it notified only once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(ServiceStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Tells every listener, on the calling thread (the service's main thread).
     */
    public static void setRunning(boolean running) {
        for (ServiceStateListener listener : listeners) {
            listener.onServiceStateChanged(running);
        }
    }

    public static synchronized void register(TunnelStopListener listener) {
        // A later registration replaces the earlier one.
        tunnelStopListener = new WeakReference<>(listener);
    }

    /**
     * Asks the registered VPN service to stop, once.
     */
    public static void stopTun2Socks() {
        TunnelStopListener listener;
        synchronized (ServiceStateNotifier.class) {
            listener = tunnelStopListener == null ? null : tunnelStopListener.get();
            // Cleared before the call, so a second stopTun2Socks does nothing until a service
            // registers again.
            tunnelStopListener = null;
        }
        if (listener != null) {
            // Called outside the lock, so the listener's stop work never runs while holding the
            // class monitor that register needs.
            listener.requestStop();
        }
    }

    public static void addBypassAddress(String address) {
        // A null address is ignored, so a caller can pass RemoteConnection.getRemoteAddress
        // straight through even before a connection.
        if (address == null) return;
        synchronized (bypassAddresses) {
            bypassAddresses.add(address);
        }
    }

    /** A copy, so the caller can iterate while connections add more. */
    public static Set<String> getBypassAddresses() {
        synchronized (bypassAddresses) {
            return new LinkedHashSet<>(bypassAddresses);
        }
    }

    public static void clearBypassAddresses() {
        synchronized (bypassAddresses) {
            bypassAddresses.clear();
        }
    }

    /** The bypass addresses as a new set that the VPN service extends and clears. */
    public static LinkedHashSet<String> getExcludedIps() {
        synchronized (bypassAddresses) {
            return new LinkedHashSet<>(bypassAddresses);
        }
    }
}
