/*
 * Keeps the log in logText and mirrors it into a scrolling TextView while the view exists.
 * appendLog and clearLog change logText only on the main thread, posting there when called from
 * elsewhere. onCreate restores the saved text, onSaveInstanceState stores it, and onCreateView
 * shows what has gathered. The view fields are null outside the span from onCreateView to
 * onDestroyView, and every update checks for that.
 */
package kpn.soft.dev.kpnultimate.fragments;

import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import kpn.soft.dev.kpnultimate.R;

/**
 * A plain text log window for the host checker and the IP finder: lines are appended from any
 * thread, and the log can be cleared or copied to the clipboard. The text is kept here, not only in
 * the view, so lines sent before the view exists are shown and the log survives a rotation.
 */
public class SimpleLogFragment extends Fragment {
    private static final String STATE_LOG = "kpn.soft.dev.kpnultimate.SIMPLE_LOG";

    /**
     * Bound to the main looper, so posts from worker threads run on the UI thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Changed only on the main thread, which keeps it consistent without locking.
     */
    private final StringBuilder logText = new StringBuilder();
    private ScrollView scrollView;
    private TextView logView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored only when a saved log exists; a first start begins empty.
        if (savedInstanceState != null && savedInstanceState.getString(STATE_LOG) != null)
            logText.append(savedInstanceState.getString(STATE_LOG));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.simple_log_fragment, container, false);
        scrollView = (ScrollView) view.findViewById(R.id.simple_log_scroll);
        logView = (TextView) view.findViewById(R.id.simple_log_text);
        // Shows lines appended before the view was created or before a rotation.
        logView.setText(logText);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulled so that a line posted after the view is gone updates only logText.
        scrollView = null;
        logView = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The whole log goes into the bundle, so the bundle grows with the log.
        outState.putString(STATE_LOG, logText.toString());
    }

    /**
     * Adds one line; safe from any thread, the change is made on the UI thread.
     */
    public void appendLog(final String line) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                logText.append(line).append('\n');
                if (logView != null) {
                    // The full text is set again for every line.
                    logView.setText(logText);
                    scrollToEnd();
                }
            }
        });
    }

    public void clearLog() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                logText.setLength(0);
                if (logView != null)
                    logView.setText("");
            }
        });
    }

    /**
     * Copies the whole log to the clipboard and says so.
     */
    public void copyLog() {
        // getActivity is null when the fragment is not attached; then nothing is copied.
        Context context = getActivity();
        if (context == null)
            return;
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("KPNTunnel Logs", logText.toString()));
        Toast.makeText(context, R.string.toast_msg_copy_log, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs at once on the UI thread, posts from others; lines from one thread keep their order.
     */
    private void runOnUi(Runnable action) {
        // On the main thread the action runs at once, so a later read on that thread already sees
        // the new line.
        if (Looper.myLooper() == Looper.getMainLooper())
            action.run();
        else
            uiHandler.post(action);
    }

    /**
     * Scrolls after the next layout, when the new line has its height.
     */
    private void scrollToEnd() {
        // Captured now, because scrollView may be nulled before the posted runnable runs.
        final ScrollView scroll = scrollView;
        scroll.post(new Runnable() {
            @Override
            public void run() {
                // If the view was destroyed in the meantime, logView is null and the scroll goes
                // to the top.
                scroll.scrollTo(0, logView == null ? 0 : logView.getBottom());
            }
        });
    }
}
