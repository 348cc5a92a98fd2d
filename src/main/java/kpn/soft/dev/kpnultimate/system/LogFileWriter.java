/*
 * The file is a plain Java serialization stream of LogEntry objects. INIT must come first, because
 * it sets logFile and opens output; until then WRITE and FLUSH do nothing and TRIM is skipped.
 * Writes go through a buffered stream whose flush is scheduled once per burst. Any IOException
 * closes the stream, and only a later TRIM or INIT reopens it. The fields are only touched from
 * handleMessage on the looper thread, so no locking is used.
 */
package kpn.soft.dev.kpnultimate.system;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the app log in a file of the cache directory, so the entries of the last run come back
 * after a restart. It runs on AppLog's own HandlerThread, so the file work stays off the callers'
 * threads. Messages, as AppLog sends them:
 * 102 (obj: the directory) reads the last run's entries, hands them back to AppLog and opens the
 * file; 103 (obj: a LogEntry) writes one entry; 100 rewrites the file from AppLog.getEntries()
 * (after a trim or a clear); 101 flushes what is buffered.
 */
public class LogFileWriter extends Handler {

    static final String LOG_FILE = "logcache.dat";
    static final int TRIM = 100;
    static final int FLUSH = 101;
    static final int INIT = 102;
    static final int WRITE = 103;
    /** Written entries reach the disk at the latest this long after, without waiting for 101. */
    private static final long FLUSH_DELAY_MS = 1000;

    /**
     * Set by INIT and never cleared. Its presence lets TRIM rewrite the file even after an error
     * has closed the stream.
     */
    private File logFile;
    private ObjectOutputStream output;

    public LogFileWriter(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case INIT:
                    // msg.obj must be the directory as a File.
                    logFile = new File((File) msg.obj, LOG_FILE);
                    List<LogEntry> lastRun = readEntries();
                    // AppLog puts each handed-back entry first, so the newest goes back first
                    // and the oldest ends up at the top.
                    for (int i = lastRun.size() - 1; i >= 0; i--) {
                        AppLog.append(lastRun.get(i), true);
                    }
                    // Start the file from what was read, dropping any half-written tail.
                    rewrite(lastRun.toArray(new LogEntry[lastRun.size()]));
                    break;
                case WRITE:
                    if (output != null) {
                        output.writeObject(msg.obj);
                        // No back references between entries, so each stands alone in the file
                        output.reset();
                        // One pending FLUSH covers a whole burst: ten writes within a second
                        // schedule a single flush, which fires one second after the first of them.
                        if (!hasMessages(FLUSH)) {
                            sendEmptyMessageDelayed(FLUSH, FLUSH_DELAY_MS);
                        }
                    }
                    break;
                case TRIM:
                    // Also reopens output when an earlier IOException closed it, so the file gets
                    // a fresh start.
                    if (logFile != null) {
                        rewrite(AppLog.getEntries());
                    }
                    break;
                case FLUSH:
                    if (output != null) {
                        output.flush();
                    }
                    break;
            }
        } catch (IOException e) {
            // Logging to AppLog here would come back to this writer: stop writing instead.
            Log.w("LogFileWriter", "log file disabled: " + e);
            close();
        }
    }

    /**
     * The entries stored in the log file, up to the first one that can't be read.
     */
    private List<LogEntry> readEntries() {
        List<LogEntry> entries = new ArrayList<>();
        if (!logFile.isFile()) {
            return entries;
        }

        ObjectInputStream input = null;
        try {
            input = new ObjectInputStream(new BufferedInputStream(new FileInputStream(logFile))) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Only entries and the plain values they hold
                    String name = desc.getName();
                    // The index check admits only classes directly in java.lang: "java.lang." has
                    // its last dot at index 9, so java.lang.Integer passes and
                    // java.lang.reflect.Method does not.
                    boolean javaLang = name.startsWith("java.lang.") && name.lastIndexOf('.') == 9;
                    // The array name is the class name of Object[], the type of the args field.
                    if (!javaLang && !name.equals(LogEntry.class.getName())
                            && !name.equals("[Ljava.lang.Object;")) {
                        throw new InvalidClassException(name, "Unexpected class in log file");
                    }
                    return super.resolveClass(desc);
                }
            };
            // Loops until readObject throws, normally EOFException at the end of the file. A
            // top-level object that is not a LogEntry is skipped.
            while (true) {
                Object entry = input.readObject();
                if (entry instanceof LogEntry) {
                    entries.add((LogEntry) entry);
                }
            }
        } catch (Exception ignored) {
            // end of file, or the tail of a run that ended while writing
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
        }
        return entries;
    }

    /**
     * Replaces the file with these entries and keeps it open for the ones that follow.
     */
    private void rewrite(LogEntry[] entries) throws IOException {
        // Closing first means the old stream cannot write into the file after it is truncated
        // below.
        close();
        // A new ObjectOutputStream writes its own stream header, which matches the single
        // ObjectInputStream that readEntries opens. Appending with a second stream would put a
        // header mid-file, and reading would stop there.
        output = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(logFile, false)));
        for (LogEntry entry : entries) {
            output.writeObject(entry);
            output.reset();
        }
        output.flush();
    }

    private void close() {
        if (output != null) {
            try {
                output.close();
            } catch (IOException ignored) {
            }
            output = null;
        }
    }
}
