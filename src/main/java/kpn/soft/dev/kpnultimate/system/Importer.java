/*
 * Moves the three callback steps across threads. start posts to the UI thread, which calls
 * onStart, optionally shows a dialog, and then spawns a worker thread for doImport. The worker's
 * finally block posts the dismissal and showResult back to the UI thread. The dialog reference is
 * captured by the inner runnables rather than stored in a field, so each start call owns its own
 * dialog. setShowProgress only affects start calls made after it.
 */
package kpn.soft.dev.kpnultimate.system;

import android.app.Activity;
import android.app.ProgressDialog;

import kpn.soft.dev.kpnultimate.R;

/**
 * Runs an import off the UI thread: onStart and showResult on the UI thread, doImport on a
 * background thread between them, optionally under a progress dialog.
 */
public class Importer {

    public interface Callback {
        /** On the UI thread, before the import. */
        void onStart();

        /** On a background thread. */
        void doImport();

        /** On the UI thread, after the import, whatever its outcome. */
        void showResult();
    }

    private final Activity activity;
    private final Callback callback;
    private boolean showProgress = true;

    public Importer(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Whether a progress dialog shows while doImport runs (the default).
     */
    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    /**
     * Callable from any thread; when already on the UI thread, runOnUiThread runs the block at
     * once instead of queueing it.
     */
    public void start() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onStart();

                // The last two arguments make the dialog indeterminate and not cancelable, so it
                // stays up until showResult. The value is null when progress is off, which dismiss
                // accepts.
                final ProgressDialog progress = showProgress
                        ? ProgressDialog.show(activity, null, activity.getString(R.string.system_importing), true, false)
                        : null;

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            callback.doImport();
                        } finally {
                            // The result is shown even when doImport fails unexpectedly
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismiss(progress);
                                    callback.showResult();
                                }
                            });
                        }
                    }
                }, "Importer").start();
            }
        });
    }

    /**
     * Closes the dialog; one whose window is already gone (activity finished) is ignored.
     */
    static void dismiss(ProgressDialog progress) {
        if (progress != null && progress.isShowing()) {
            try {
                progress.dismiss();
            } catch (IllegalArgumentException ignored) {
            }
        }
    }
}
