/*
 * Fixed settings of the tun network, handed out through getters; every instance holds the same
 * values.
 */
package kpn.soft.dev.kpnultimate.cores;

/**
 * Addresses of the tun interface's private network: the interface takes the gateway address,
 * Tun2Socks answers as the router on the next one, both in one /24.
 */
public class TunParams {
    private final String address = "10.0.0.1";
    private final int prefix = 24;
    /**
     * Must differ from address and lie inside the same prefix.
     */
    private final String bindAddress = "10.0.0.2";

    /** The address given to the tun interface (builder.addAddress). */
    public String getAddress() {
        return address;
    }

    /** Prefix length of the tun network. */
    public int getPrefix() {
        return prefix;
    }

    /** The address Tun2Socks takes as its network interface inside the tun network. */
    public String getBindAddress() {
        return bindAddress;
    }
}
