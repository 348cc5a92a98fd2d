/*
 * execute builds and shows the dialog on the UI thread, then starts one worker thread. The cancel
 * listener and the worker's completion runnable meet on the cancelled flag, which decides whether
 * onPostExecute runs. The dialog is dismissed in every case. A second execute on the same instance
 * overwrites worker and progress, so cancel would reach only the latest thread.
 */
package kpn.soft.dev.kpnultimate.system;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import kpn.soft.dev.kpnultimate.R;

/**
 * Runs a network job on a background thread under a progress dialog. doInBackground runs on the
 * background thread; onPostExecute runs on the UI thread when it ends, unless the user cancelled
 * the dialog first: then onCancelled runs on the UI thread at once (so it can abort a blocked
 * connection) and the thread is interrupted.
 */
public class NetworkTask {

    public interface TaskCallback {
        void doInBackground();

        void onCancelled();

        void onPostExecute();
    }

    private final Activity activity;
    private final TaskCallback callback;
    private boolean cancelable;
    /**
     * Set on the UI thread by cancel and read in the completion runnable, which also runs on the
     * UI thread.
     */
    private volatile boolean cancelled;
    private Thread worker;
    private ProgressDialog progress;

    public NetworkTask(Activity activity, TaskCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Whether Back or a touch outside can cancel the dialog, and with it the task.
     */
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    /**
     * Shows the dialog and starts the task. Call it on the UI thread.
     */
    public void execute() {
        progress = new ProgressDialog(activity);
        progress.setMessage(activity.getString(R.string.system_please_wait));
        progress.setIndeterminate(true);
        // The value is copied into the dialog here, so setCancelable must come before execute; it
        // is false by default.
        progress.setCancelable(cancelable);
        progress.setCanceledOnTouchOutside(cancelable);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancel();
            }
        });
        progress.show();

        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.doInBackground();
                } finally {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Importer.dismiss(progress);
                            if (!cancelled) {
                                callback.onPostExecute();
                            }
                        }
                    });
                }
            }
        }, "NetworkTask");
        worker.start();
    }

    private void cancel() {
        // Prevents onCancelled from running twice if cancel is called again.
        if (!cancelled) {
            cancelled = true;
            // interrupt only sets the thread's flag and wakes interruptible waits. doInBackground
            // has to check it itself, because blocking socket I/O does not stop on an interrupt.
            worker.interrupt();
            callback.onCancelled();
        }
    }
}
