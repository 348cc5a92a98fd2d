/*
 * Keeps an in-memory log shared by all threads through static synchronized methods, capped at
 * maxEntries. Each new entry is appended to the list and sent as a WRITE message to a
 * LogFileWriter running on its own HandlerThread. It is also posted with what=1 to the UI handler
 * if one is set. Entries logged before startFileWriter has run stay in memory only, because the
 * writer is still null. clearLog empties the list, posts what=2 to the UI and adds a device info
 * entry back.
 */
package kpn.soft.dev.kpnultimate.system;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.File;
import java.util.LinkedList;

import kpn.soft.dev.kpnultimate.R;

public class AppLog {

    /**
     * Null until startFileWriter runs; every send is guarded by a null check, so logging works
     * without a writer.
     */
    private static LogFileWriter writer;
    /**
     * A Handler created with only a callback binds to the Looper of the thread that called
     * setUiCallback, so UI messages arrive on that thread.
     */
    private static Handler uiHandler;
    /**
     * Public and read on each append, so lowering it makes the next append drop the oldest entries
     * down to the new limit.
     */
    public static int maxEntries = 200;

    private static LinkedList<LogEntry> entries = new LinkedList<>();

    public static synchronized void clearUiCallback() {
        uiHandler = null;
    }

    public static void log(int resId) {
        append(new LogEntry(resId), false);
    }

    public static void log(int resId, Object... formatArgs) {
        append(new LogEntry(resId, formatArgs), false);
    }

    public static synchronized void setUiCallback(Handler.Callback callback) {
        uiHandler = new Handler(callback);
    }

    public static void startFileWriter(File directory) {
        HandlerThread writerThread = new HandlerThread("LogFileWriter", 1);
        writerThread.start();
        writer = new LogFileWriter(writerThread.getLooper());

        // hand the log directory to the writer thread
        Message msg = writer.obtainMessage(LogFileWriter.INIT, directory);
        writer.sendMessage(msg);
    }

    public static void log(String text) {
        append(new LogEntry(text), false);
    }

    /**
     * With fromLastRun set, the entry goes to the front of the list and is not sent to the writer,
     * though the UI handler still gets it.
     */
    static synchronized void append(LogEntry entry, boolean fromLastRun) {
        if (fromLastRun) {
            entries.addFirst(entry);
        } else {
            entries.addLast(entry);
            if (writer != null) {
                Message msg = writer.obtainMessage(LogFileWriter.WRITE, entry);
                writer.sendMessage(msg);
            }
        }

        // Example: with maxEntries 200 and a 201st entry, one oldest entry is removed and the
        // writer gets a single TRIM.
        if (entries.size() > maxEntries) {
            while (entries.size() > maxEntries) {
                entries.removeFirst();
            }
            if (writer != null) {
                writer.sendEmptyMessage(LogFileWriter.TRIM);
            }
        }

        if (uiHandler != null) {
            Message msg = uiHandler.obtainMessage(1, entry);
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Returns a copy, so callers can iterate it without holding the lock while other threads
     * append.
     */
    public static synchronized LogEntry[] getEntries() {
        return entries.toArray(new LogEntry[entries.size()]);
    }

    public static void flushLog() {
        if (writer != null) {
            writer.sendEmptyMessage(LogFileWriter.FLUSH);
        }
    }

    public static synchronized void clearLog() {
        entries.clear();
        if (writer != null) {
            writer.sendEmptyMessage(LogFileWriter.TRIM);
        }
        if (uiHandler != null) {
            uiHandler.sendEmptyMessage(2);
        }

        Object[] formatArgs = new Object[]{
                android.os.Build.MODEL,
                android.os.Build.BOARD,
                Build.BRAND,
                Build.VERSION.SDK_INT,
                Build.VERSION.RELEASE,
                Build.ID,
                Build.FINGERPRINT
        };
        // Passing true puts the device info first in the emptied list and keeps it out of the
        // WRITE messages.
        append(new LogEntry(R.string.mobile_info, formatArgs), true);
    }
}
