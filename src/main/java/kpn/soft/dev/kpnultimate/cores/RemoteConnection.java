/*
 * Wraps one outgoing socket for a single client connection of the injector. The caller builds it
 * with the request's host and port, may redirect it with setProxy and may call protect, then calls
 * connect and afterwards uses the streams and options. Every accessor goes through getSocket, so
 * all of them act on the same lazily made socket. enableDirectClient writes to the client's
 * socket, not to this one.
 */
package kpn.soft.dev.kpnultimate.cores;

import android.net.VpnService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * The injector's connection for one client: to the request's target, or to the remote proxy when
 * one is set. The socket is made before connecting, so that in VPN mode it can be protected
 * (kept outside the tunnel) first.
 */
class RemoteConnection {
    /**
     * The raw HTTP answer enableDirectClient sends to the client.
     */
    private static final String ESTABLISHED_RESPONSE = "HTTP/1.0 200 Connection established\r\n\r\n";

    private final Socket client;
    private String host;
    private int port;
    /**
     * Made on first use and never replaced, so after close this object cannot connect again.
     */
    private Socket socket;

    RemoteConnection(Socket client, String host, int port) {
        this.client = client;
        this.host = host;
        this.port = port;
    }

    /** Connect to this proxy instead of the target. */
    void setProxy(String proxyHost, int proxyPort) {
        // Must come before connect to take effect; getServerAddress then reports the proxy.
        this.host = proxyHost;
        this.port = proxyPort;
    }

    /** "host:port" that connect goes to. */
    String getServerAddress() {
        return host + ":" + port;
    }

    private Socket getSocket() {
        if (socket == null) {
            socket = new Socket();
        }
        return socket;
    }

    /**
     * Keeps this socket out of the VPN, or its traffic would loop back into the tunnel. False when
     * that fails, whatever the reason (the service not being an active VPN included).
     */
    boolean protect(VpnService vpnService) {
        try {
            Socket unconnected = getSocket();
            // Setting an option makes the system create the descriptor that protect marks
            unconnected.setSoTimeout(0);
            return vpnService.protect(unconnected);
        } catch (Throwable e) {
            return false;
        }
    }

    /** timeoutMs 0 waits as long as the system does. */
    void connect(int timeoutMs) throws IOException {
        // The host name is resolved here; a name that cannot be resolved makes connect throw
        // UnknownHostException, which is an IOException.
        getSocket().connect(new InetSocketAddress(host, port), timeoutMs);
    }

    /** The IP text of the server actually connected to, or null before connecting. */
    String getRemoteAddress() {
        // getInetAddress stays null until the socket has connected.
        InetAddress address = socket == null ? null : socket.getInetAddress();
        return address == null ? null : address.getHostAddress();
    }

    InputStream getInputStream() throws IOException {
        return getSocket().getInputStream();
    }

    OutputStream getOutputStream() throws IOException {
        return getSocket().getOutputStream();
    }

    boolean isConnected() {
        // False before the socket exists, before it connects, and after close.
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    void setSoTimeout(int timeoutMs) throws SocketException {
        getSocket().setSoTimeout(timeoutMs);
    }

    void setKeepAlive(boolean on) throws SocketException {
        getSocket().setKeepAlive(on);
    }

    void close() throws IOException {
        // A close before any other call does nothing.
        if (socket != null) {
            socket.close();
        }
    }

    /**
     * With the option on, the client is told at once that its tunnel is established, without
     * waiting for the server's answer. Returns whether that answer was sent.
     */
    boolean enableDirectClient(boolean enabled) {
        // With the option off or the client already closed it returns false without writing
        // anything.
        if (!enabled || client.isClosed()) return false;
        try {
            OutputStream out = client.getOutputStream();
            out.write(ESTABLISHED_RESPONSE.getBytes());
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
