/*
 * Starts a shell process, feeds it the given commands on stdin and collects stdout and stderr on
 * two daemon threads, so neither pipe can fill up and stall the shell. run blocks until the shell
 * exits, then waits a bounded time for the collectors before copying what they gathered into the
 * fields. The result fields are reset at the start of each run and read afterwards through the
 * getters, so one instance holds the outcome of its last run only.
 */
package kpn.soft.dev.kpnultimate.system;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs commands in one shell, plain ("sh") or as root ("su"). The commands are written on the
 * shell's stdin, one a line, then "exit", so they all run in the same session.
 */
public class ShellCommand {
    // How long the output is still collected after the shell has ended: a program started in the
    // background (redsocks, pdnsd) keeps the pipes open and would block the reading otherwise
    private static final long DRAIN_MILLIS = 1000;

    private boolean success;
    private String output = "";
    private String errorOutput = "";

    public void runAsShell(Object... commands) {
        run("sh", commands);
    }

    public void runAsRoot(Object... commands) {
        run("su", commands);
    }

    /**
     * Blocks the caller until the shell ends. String.valueOf lets any object, including null, be
     * sent as a command line.
     */
    private void run(String shell, Object... commands) {
        success = false;
        output = "";
        errorOutput = "";
        Process process = null;
        try {
            process = new ProcessBuilder(shell).start();
            StreamCollector out = new StreamCollector(process.getInputStream());
            StreamCollector err = new StreamCollector(process.getErrorStream());
            // The collectors start before any command is written, so output produced while stdin
            // is still being fed is drained.
            out.start();
            err.start();

            OutputStream stdin = process.getOutputStream();
            for (Object command : commands) {
                stdin.write((String.valueOf(command) + "\n").getBytes("UTF-8"));
            }
            stdin.write("exit\n".getBytes("UTF-8"));
            stdin.flush();
            // Closing stdin also gives the shell end of input, after the explicit exit line.
            stdin.close();

            success = process.waitFor() == 0;
            // One deadline covers both joins, so together they wait about DRAIN_MILLIS at most.
            long deadline = System.currentTimeMillis() + DRAIN_MILLIS;
            out.join(DRAIN_MILLIS);
            // Math.max keeps the timeout at 1 or more, because join(0) would wait without limit.
            err.join(Math.max(1, deadline - System.currentTimeMillis()));
            output = out.getText();
            errorOutput = err.getText();
        } catch (Exception e) {
            // No such shell (no root), or the wait was interrupted
            success = false;
            errorOutput = String.valueOf(e.getLocalizedMessage());
        } finally {
            if (process != null) {
                // Destroying the process closes its pipes, which ends a collector still blocked in
                // read.
                process.destroy();
            }
        }
    }

    /**
     * True when the shell exited with 0, which it does with the status of its last command.
     */
    public boolean isSuccess() {
        return success;
    }

    /** What the commands printed on stdout, trimmed; never null. */
    public String getOutput() {
        return output;
    }

    /** What the commands printed on stderr, or why the shell could not run; never null. */
    public String getErrorOutput() {
        return errorOutput;
    }

    /** Reads one stream of the process to its end on its own thread. */
    private static class StreamCollector extends Thread {
        private final InputStream input;
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        StreamCollector(InputStream input) {
            this.input = input;
            setDaemon(true);
        }

        @Override
        public void run() {
            byte[] buffer = new byte[4096];
            int len;
            try {
                while ((len = input.read(buffer)) != -1) {
                    // Locked because getText can read the buffer while this thread is still
                    // writing, after a join has timed out.
                    synchronized (bytes) {
                        bytes.write(buffer, 0, len);
                    }
                }
            } catch (Exception ignored) {
                // the stream is closed when the process is destroyed
            }
        }

        String getText() {
            synchronized (bytes) {
                try {
                    return bytes.toString("UTF-8").trim();
                } catch (Exception e) {
                    // Falls back to the platform charset if UTF-8 decoding throws.
                    return bytes.toString().trim();
                }
            }
        }
    }
}
