/*
 * Sends periodic HTTP requests through an SSH connection on its own thread. run opens a local port
 * forward from 5406 plus the profile's offset to the ping host's port 80. It then repeatedly
 * connects to that local port, sends an HTTP/1.0 GET and logs the first response line, sleeping
 * between rounds. shutdown, called from another thread, clears the running flag, closes the
 * forwarder and the current socket, and interrupts the thread.
 */
package kpn.soft.dev.kpnultimate.cores;

import com.trilead.ssh2.Connection;
import com.trilead.ssh2.LocalPortForwarder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Random;

import kpn.soft.dev.kpnultimate.R;
import kpn.soft.dev.kpnultimate.system.AppLog;
import kpn.soft.dev.kpnultimate.system.AppSettings;
import kpn.soft.dev.kpnultimate.system.SshProfile;

class SshPinger extends Thread {
    private LocalPortForwarder forwarder;
    private Socket socket;
    private final Connection connection;
    private final SshProfile config;
    private boolean running = true;

    SshPinger(SshProfile config, Connection connection) {
        this.config = config;
        this.connection = connection;
    }

    /**
     * nextInt(5) gives 0 to 4, so the delay is 1000 to 5000 ms.
     */
    private int randomDelayMillis() {
        return (new Random().nextInt(5) + 1) * 1000;
    }

    /**
     * Closing the socket makes a read blocked on it fail, and the interrupt wakes the sleep, so
     * run stops promptly.
     */
    synchronized void shutdown() {
        running = false;
        if (forwarder != null) {
            try {
                forwarder.close();
            } catch (Exception ignored) {
            }
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
        interrupt();
    }

    public void run() {
        int port = 5406;
        try {
            // If the forward cannot be set up, the error is logged and the thread ends without
            // entering the loop.
            port += config.getPortOffset();
            forwarder = connection.createLocalPortForwarder(port, AppSettings.getPingHost(), 80);
            AppLog.log(R.string.log_ssh_pinger_started, config.getDisplayName(), port);
        } catch (Exception e) {
            AppLog.log(R.string.log_ssh_pinger, config.getDisplayName(),
                e.getLocalizedMessage());
            return;
        }
        try {
            while (running) {
                try {
                    String payload = "GET http://" + AppSettings.getPingHost() + " HTTP/1.0\r\n" + "Host: "
                        + AppSettings.getPingHost() + "\r\n\r\n";
                    socket = new Socket("127.0.0.1", port);
                    // readLine below waits at most 20 s; a timeout lands in the catch, is logged
                    // like any other failure, and the loop continues.
                    socket.setSoTimeout(20000);
                    OutputStream output = socket.getOutputStream();
                    output.write(payload.getBytes());
                    output.flush();
                    BufferedReader input =
                        new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Only the status line is read; the rest of the response is dropped when the
                    // streams close.
                    String line = input.readLine();
                    if (line != null) {
                        AppLog.log(R.string.log_ssh_pinger_response,
                            config.getDisplayName(), line);
                    } else {
                        AppLog.log(R.string.log_ssh_pinger_response,
                            config.getDisplayName(), "No Data");
                    }
                    try {
                        input.close();
                    } catch (Exception ignored) {
                    }
                    try {
                        output.close();
                    } catch (Exception ignored) {
                    }
                    try {
                        socket.close();
                    } catch (Exception ignored) {
                    }
                } catch (Exception e) {
                    try {
                        socket.close();
                    } catch (Exception ignored) {
                    }
                    // Some exceptions carry no message, so "No Data" is logged instead of null.
                    String msg = e.getLocalizedMessage();
                    if (msg == null) {
                        msg = "No Data";
                    }
                    AppLog.log(R.string.log_ssh_pinger, config.getDisplayName(), msg);
                }
                try {
                    // An interrupt here, such as the one from shutdown, returns from run.
                    Thread.sleep(randomDelayMillis());
                } catch (Exception e) {
                    return;
                }
            }
        } catch (Exception e) {
            AppLog.log(R.string.log_ssh_pinger, config.getDisplayName(),
                e.getLocalizedMessage());
        }
    }
}
