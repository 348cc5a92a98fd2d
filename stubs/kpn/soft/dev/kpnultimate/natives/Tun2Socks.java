package kpn.soft.dev.kpnultimate.natives;

import android.os.ParcelFileDescriptor;

/**
 * Stand-in for the native tun2socks library, the user-space network stack that carries the VPN
 * interface's packets to the SOCKS server (and UDP to udpgw). Nothing served does that work here:
 * Start blocks its thread, as the native event loop does, until Stop (or an interrupt of that
 * thread) releases it. No packet is read from the interface.
 */
public class Tun2Socks {
    private static final Object lock = new Object();
    private static boolean running;
    /** What the last Start was given after the descriptor, in order (the native side logs it). */
    public static volatile Object[] lastStart;

    public static void Start(ParcelFileDescriptor vpnInterface, int mtu, String netifAddress,
                             String netmask, String socksServer, String udpgwServer,
                             String dnsgwServer, boolean transparentDns) {
        lastStart = new Object[]{mtu, netifAddress, netmask, socksServer, udpgwServer, dnsgwServer,
                transparentDns};
        synchronized (lock) {
            running = true;
            try {
                while (running) {
                    lock.wait();
                }
            } catch (InterruptedException e) {
                // Tun2SocksService interrupts its worker on stop; keep the flag for the caller
                Thread.currentThread().interrupt();
            } finally {
                running = false;
            }
        }
    }

    public static boolean isRunning() {
        synchronized (lock) {
            return running;
        }
    }

    public static void Stop() {
        synchronized (lock) {
            running = false;
            lock.notifyAll();
        }
    }
}
