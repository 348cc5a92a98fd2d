/*
 * Shows the app's log as a scrolling list backed by a hand-written adapter that AppLog feeds
 * through a Handler callback. Message 1 appends one entry and message 2 empties the list. The
 * adapter is built in onCreateView and hands itself to AppLog as the UI callback; onDestroy
 * detaches it. A long press copies one row, and two menu items clear the log or copy all of it.
 * Between onStart and onStop the fragment also listens for service state and clears the log on
 * start when auto-clear is on.
 */
package kpn.soft.dev.kpnultimate.fragments;

import android.app.ListFragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import kpn.soft.dev.kpnultimate.R;
import kpn.soft.dev.kpnultimate.system.AppLog;
import kpn.soft.dev.kpnultimate.system.AppSettings;
import kpn.soft.dev.kpnultimate.system.LogEntry;
import kpn.soft.dev.kpnultimate.cores.KPNTunnelUltimateService;
import kpn.soft.dev.kpnultimate.cores.ServiceStateNotifier;

public class LogFragment extends ListFragment
        implements ServiceStateNotifier.ServiceStateListener {
    private LogAdapter logAdapter;

    /**
     * Needs an attached fragment, because both the clipboard service and the toast use
     * getActivity(); the clip label only names the clip and is not part of the copied text.
     */
    private void copyToClipboard(String all) {
        ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("KPNTunnel Logs", all);
        clipboardManager.setPrimaryClip(clipData);

        Toast.makeText(getActivity(), R.string.toast_msg_copy_log, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onServiceStateChanged(boolean running) {
        // A stop notification changes nothing, so the entries from the finished session stay
        // visible.
        if (!running) {
            return;
        }

        // The adapter check skips the clear until onCreateView has built the adapter.
        if (logAdapter != null && AppSettings.isAutoClearLog()) {
            AppLog.clearLog();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        ListView lv = getListView();
        // The long-press listener is set here because the list view only exists once the view
        // hierarchy is created.
        if (lv != null) {
            lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> av, View v, int position,
                                               long id) {
                    // The cast holds because getView only returns TextViews; the copied text is
                    // the rendered row, "(HH:mm:ss) message", without HTML tags.
                    TextView tv = (TextView) v;
                    copyToClipboard(tv.getText().toString());
                    // Returning true consumes the long press.
                    return true;
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item ids 1 and 2 are matched again in onOptionsItemSelected; order 0 and 1 puts clear
        // before copy.
        menu.add(0, MENU_CLEAR_ID, 0, R.string.menu_clear)
                .setIcon(R.drawable.ic_clear).setAlphabeticShortcut('a')
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, MENU_COPY_ID, 1, R.string.menu_copy)
                .setIcon(R.drawable.ic_copy).setAlphabeticShortcut('b')
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.log_fragment, container, false);

        setHasOptionsMenu(true);

        // A new adapter per created view; its constructor registers it with AppLog and loads or
        // clears entries.
        logAdapter = new LogAdapter();
        setListAdapter(logAdapter);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        AppLog.clearUiCallback();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_CLEAR_ID:
                if (logAdapter != null) {
                    // Clearing goes through AppLog; the adapter's own list is only emptied when
                    // message 2 reaches its handleMessage.
                    AppLog.clearLog();
                }
                break;

            case MENU_COPY_ID:
                if (logAdapter != null)
                    copyToClipboard(logAdapter.getAllLogText());
                break;

            default:
                // Unknown ids go to the superclass, and handled ones return true.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered only while started, so a service start while the fragment is stopped does not
        // trigger auto-clear here.
        ServiceStateNotifier.addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        ServiceStateNotifier.removeListener(this);
    }

    /**
     * Adapter over a Vector of entries with its own observer list, so handleMessage can notify the
     * ListView directly after each change.
     */
    private class LogAdapter implements Handler.Callback, ListAdapter {
        private Vector<LogEntry> entries = new Vector<>();
        private Vector<DataSetObserver> observers = new Vector<>();

        LogAdapter() {
            AppLog.setUiCallback(this);

            // With the service running, the current AppLog history is copied in so a recreated
            // screen shows it; otherwise the log is cleared and the list starts empty.
            if (KPNTunnelUltimateService.isRunning()) {
                entries.clear();
                Collections.addAll(entries, AppLog.getEntries());
            } else {
                AppLog.clearLog();
            }
        }

        private String getAllLogText() {
            String all = "";
            // Iterates over a snapshot array, so replacing the entries field during trimming does
            // not affect the loop; an empty list gives "".
            for (Object obj : entries.toArray()) {
                if (obj instanceof LogEntry) {
                    all += formatEntry((LogEntry) obj) + "\n";
                }
            }
            return all;
        }

        private String formatEntry(LogEntry e) {
            String s = e.getMessage(getActivity());
            Date date = new Date(e.getTime());
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            // Example: an entry logged at 13:05:09 local time with message "Connected" gives
            // "(13:05:09) Connected".
            return "(" + sdf.format(date) + ") " + s;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the entry's hash code, which hasStableIds advertises as stable.
            return entries.get(position).hashCode();
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView result;
            // Reuses a recycled row only if it is a TextView; otherwise a new one is made.
            if (convertView == null || !(convertView instanceof TextView)) {
                result = new TextView(getActivity());
            } else {
                result = (TextView) convertView;
            }
            result.setMovementMethod(LinkMovementMethod.getInstance());
            // The formatted line is parsed as HTML so markup in messages renders and links become
            // clickable; API 24 and later use the compact mode overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                result.setText(Html.fromHtml(formatEntry(entries.get(position)),
                        Html.FROM_HTML_MODE_COMPACT));
            } else {
                result.setText(Html.fromHtml(formatEntry(entries.get(position))));
            }
            return result;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // new log entry
                    LogEntry entry = (LogEntry) msg.obj;
                    entries.add(entry);
                    // Trimming drops the oldest 20 in one step. Example: with maxEntries 100, the
                    // 101st add copies indexes 20 to 100 into a new Vector, leaving 81 entries.
                    if (entries.size() > AppLog.maxEntries) {
                        Vector<LogEntry> oldEntries = entries;
                        int numDiscard = 20;

                        entries = new Vector<>(oldEntries.size());
                        for (int i = numDiscard; i < oldEntries.size(); i++) {
                            entries.add(oldEntries.elementAt(i));
                        }
                    }
                    for (DataSetObserver o : observers) {
                        o.onChanged();
                    }
                    return true;

                case 2: // log cleared
                    // Observers are invalidated before the list is emptied.
                    for (DataSetObserver o : observers) {
                        o.onInvalidated();
                    }
                    entries.clear();
                    return true;
            }
            // Any other message code is reported as not handled.
            return false;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isEmpty() {
            return entries.isEmpty();
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers added here are the ones notified in handleMessage.
            observers.add(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            observers.remove(observer);
        }
    }

    // Menu options
    private final int MENU_CLEAR_ID = 1;
    /**
     * These are final with constant initializers, so Java treats them as constants and they can
     * serve as case labels in onOptionsItemSelected.
     */
    private final int MENU_COPY_ID = 2;
}
