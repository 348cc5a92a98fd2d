/*
 * Gives the tests real network peers on loopback. Loopback owns a listening socket on a free port
 * and serves each accepted client on its own daemon thread. Http and Proxy fill in serve() and
 * record each request head in requests, which server threads append to while test threads poll it.
 * readHead and pipe are the shared byte-level helpers: readHead reads an HTTP head, and pipe
 * relays a stream on its own thread. sshd builds and starts an Apache MINA SSH server, and
 * redirectPort80 swaps its direct-tcpip factory so that forwards to port 80 reach a test port.
 */
package kpn.soft.dev.kpnultimate;

import org.apache.sshd.client.future.OpenFuture;
import org.apache.sshd.common.channel.Channel;
import org.apache.sshd.common.channel.ChannelFactory;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.util.buffer.Buffer;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.DirectTcpipFactory;
import org.apache.sshd.server.forward.TcpipServerChannel;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The servers tests talk to, all on 127.0.0.1: a plain HTTP server, an HTTP proxy that answers
 * CONNECT (optionally with Basic auth), and Apache MINA sshd.
 */
public class Servers {

    /** Reads one request or answer head, up to and including the blank line. */
    public static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        // Reads one byte at a time so nothing past the blank line is consumed; any body or
        // tunnelled bytes stay in the stream for the next reader.
        while ((b = in.read()) != -1) {
            head.write(b);
            // ISO-8859-1 maps every byte to exactly one char, so any byte sequence decodes and the
            // CRLFCRLF check is exact.
            if (head.toString("ISO-8859-1").endsWith("\r\n\r\n"))
                break;
        }
        // If the stream ends first, the partial head is returned, or an empty string when nothing
        // arrived.
        return head.toString("ISO-8859-1");
    }

    /** Copies in to out until either side closes. */
    static void pipe(final InputStream in, final OutputStream out, final Closeable... toClose) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[8192];
            try {
                int read;
                // Flushes after every read so relayed bytes reach the peer at once instead of
                // waiting in a buffer.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    out.flush();
                }
            } catch (IOException ignored) {
            }
            // When either direction ends, both sockets are closed, and the other pipe thread's
            // blocked read then fails and ends it too.
            for (Closeable closeable : toClose)
                try {
                    closeable.close();
                } catch (IOException ignored) {
                }
        });
        // As daemon threads, they do not keep the JVM running once the tests are done.
        thread.setDaemon(true);
        thread.start();
    }

    /** A loopback server that hands each accepted client to serve() on its own thread. */
    public abstract static class Loopback implements Closeable {
        public final ServerSocket socket;
        /** The heads of the requests received, in order. */
        public final List<String> requests = new CopyOnWriteArrayList<>();

        Loopback() throws IOException {
            // Port 0 lets the system pick a free port, which port() reads back. The backlog is 50,
            // and the socket is bound to loopback only.
            socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            Thread acceptor = new Thread(() -> {
                // After close(), the blocked accept throws and the loop stops on isClosed; any
                // other accept error just tries again.
                while (!socket.isClosed()) {
                    try {
                        final Socket client = socket.accept();
                        Thread handler = new Thread(() -> {
                            try {
                                // Each client is served on its own thread, so a slow or tunnelling
                                // client does not hold up accept.
                                serve(client);
                            } catch (IOException ignored) {
                            }
                        });
                        handler.setDaemon(true);
                        handler.start();
                    } catch (IOException ignored) {
                    }
                }
            });
            acceptor.setDaemon(true);
            acceptor.start();
        }

        public int port() {
            return socket.getLocalPort();
        }

        abstract void serve(Socket client) throws IOException;

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    /** Answers every request with `status` and the body "hello", then closes. */
    public static class Http extends Loopback {
        /**
         * Volatile, so a status a test sets is seen by the handler threads.
         */
        public volatile String status = "200 OK";

        public Http() throws IOException {
        }

        @Override
        void serve(Socket client) throws IOException {
            try (Socket ignored = client) {
                String head = readHead(client.getInputStream());
                // A connection that closes without sending anything is neither recorded nor
                // answered.
                if (head.isEmpty())
                    return;
                requests.add(head);
                // Content-Length 5 matches the five-byte body "hello", and Connection: close tells
                // the client the socket ends here.
                client.getOutputStream().write(("HTTP/1.1 " + status + "\r\nServer: test\r\n"
                        + "Content-Length: 5\r\nConnection: close\r\n\r\nhello").getBytes(StandardCharsets.ISO_8859_1));
                client.getOutputStream().flush();
            }
        }
    }

    /** Answers CONNECT host:port by relaying to it; with `auth` set, wants that Proxy-Authorization. */
    public static class Proxy extends Loopback {
        public volatile String auth;

        public Proxy() throws IOException {
        }

        @Override
        void serve(Socket client) throws IOException {
            String head = readHead(client.getInputStream());
            // Recorded before any check, so refused requests also show up in requests.
            requests.add(head);
            OutputStream out = client.getOutputStream();
            String[] line = head.split("\r\n")[0].split(" ");
            // Credentials are checked before the method, so without them even a non-CONNECT
            // request gets 407.
            if (auth != null && !head.contains("Proxy-Authorization: Basic " + auth + "\r\n")) {
                out.write("HTTP/1.1 407 Proxy Authentication Required\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                client.close();
                return;
            }
            if (!line[0].equals("CONNECT")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                client.close();
                return;
            }
            String[] target = line[1].split(":");
            Socket remote = new Socket(target[0], Integer.parseInt(target[1]));
            // The 200 is sent only after the remote connection has opened; if the connect fails,
            // it throws out of serve instead.
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            // One pipe per direction, and each is given both sockets to close when its side ends.
            pipe(client.getInputStream(), remote.getOutputStream(), client, remote);
            pipe(remote.getInputStream(), out, client, remote);
        }
    }

    /**
     * sshd on 127.0.0.1 with user "user": password "pass", or the given public key (may be null);
     * TCP forwarding allowed.
     */
    public static SshServer sshd(final PublicKey userKey) throws IOException {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // Port 0 lets the server pick any free port when it starts.
        sshd.setPort(0);
        // No file is set, so the RSA host key is generated rather than loaded.
        SimpleGeneratorHostKeyProvider hostKeys = new SimpleGeneratorHostKeyProvider();
        hostKeys.setAlgorithm("RSA");
        sshd.setKeyPairProvider(hostKeys);
        sshd.setPasswordAuthenticator((user, password, session) -> "user".equals(user) && "pass".equals(password));
        // When userKey is null, key.equals(null) is false, so only the password can log in.
        sshd.setPublickeyAuthenticator((user, key, session) -> "user".equals(user) && key.equals(userKey));
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();
        return sshd;
    }

    /**
     * Makes the sshd's direct-tcpip channels to port 80 (which a test can't listen on) go to
     * `port` instead: the SSH pinger always asks for port 80 of its host.
     */
    public static void redirectPort80(SshServer sshd, final int port) {
        // Copied into a mutable list so the factories can be replaced and set back.
        List<ChannelFactory> factories = new ArrayList<>(sshd.getChannelFactories());
        // Only the direct-tcpip factory is replaced; every other channel type keeps its own.
        factories.replaceAll(factory -> !factory.getName().equals("direct-tcpip") ? factory : new DirectTcpipFactory() {
            @Override
            public Channel createChannel(Session session) {
                return new TcpipServerChannel(getType(), getExecutorService()) {
                    @Override
                    protected OpenFuture doInit(Buffer buffer) {
                        // The channel-open data is rebuilt in order: the target host string, then
                        // the target port, then the originator address and port copied unchanged.
                        Buffer redirected = new ByteArrayBuffer();
                        redirected.putString(buffer.getString());
                        int target = buffer.getInt();
                        // A request for host:80 with port 8123 becomes host:8123; any other port
                        // passes through as sent.
                        redirected.putInt(target == 80 ? port : target);
                        redirected.putBuffer(buffer);
                        // The superclass opens the forward from the rewritten buffer, so
                        // everything after the port behaves as before.
                        return super.doInit(redirected);
                    }
                };
            }
        });
        sshd.setChannelFactories(factories);
    }
}
