/*
 * Wraps ShellCommand in a Thread. The caller sets the shell kind and the commands, calls start,
 * and gets the result through the callback once the shell has finished.
 */
package kpn.soft.dev.kpnultimate.system;

/**
 * Runs a ShellCommand off the calling thread and reports it to the callback as
 * (success, true, output, error). The callback runs on this thread.
 */
public class ShellThread extends Thread {
    private final ResultCallback callback;
    private boolean rooted;
    /**
     * Empty by default, so a thread started without setCommands sends only exit.
     */
    private Object[] commands = new Object[0];

    public ShellThread(ResultCallback callback) {
        this.callback = callback;
    }

    /** True runs the commands through su, false through sh. */
    public void setRooted(boolean rooted) {
        this.rooted = rooted;
    }

    /**
     * Read once when run begins, so it has to be set before start.
     */
    public void setCommands(Object... commands) {
        this.commands = commands;
    }

    @Override
    public void run() {
        ShellCommand shell = new ShellCommand();
        if (rooted) {
            shell.runAsRoot(commands);
        } else {
            shell.runAsShell(commands);
        }
        if (callback != null) {
            callback.onResult(shell.isSuccess(), true, shell.getOutput(), shell.getErrorOutput());
        }
    }
}
