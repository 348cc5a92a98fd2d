/*
 * Records its creation time at construction and keeps either a resource id with converted
 * arguments or a literal text, never both. getMessage prefers the text, then tries the resource
 * through the given Context, and finally falls back to a hex id tag. Converting other objects with
 * String.valueOf at construction fixes their text as it was then and keeps every stored value
 * serializable.
 */
package kpn.soft.dev.kpnultimate.system;

import android.content.Context;

import java.io.Serializable;
import java.util.Arrays;

/**
 * One line of the app log: either a string resource with its format arguments, resolved when
 * shown, or a ready text. Entries are written to the log file by LogFileWriter, so the arguments
 * are kept as plain values (text, numbers, booleans) and anything else as its text.
 */
public class LogEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long time = System.currentTimeMillis();
    private final int resId;
    private final Object[] args;
    private final String text;

    public LogEntry(int resId) {
        this.resId = resId;
        this.args = null;
        this.text = null;
    }

    public LogEntry(int resId, Object... args) {
        this.resId = resId;
        // A null varargs array stays null, so getMessage later calls getString without format
        // arguments.
        this.args = args == null ? null : new Object[args.length];
        this.text = null;
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                Object arg = args[i];
                // Boxed primitives, strings and null pass through unchanged, so numeric specifiers
                // such as %d still format them. Any other object becomes its text; for example, a
                // File becomes its path string.
                boolean plain = arg == null || arg instanceof String || arg instanceof Integer
                        || arg instanceof Long || arg instanceof Short || arg instanceof Byte
                        || arg instanceof Double || arg instanceof Float || arg instanceof Boolean
                        || arg instanceof Character;
                this.args[i] = plain ? arg : String.valueOf(arg);
            }
        }
    }

    public LogEntry(String text) {
        this.resId = 0;
        this.args = null;
        this.text = text == null ? "null" : text;
    }

    /**
     * The text of the entry. A resource that can't be resolved (no context, or an entry read back
     * from the file of another build) shows its id and arguments instead of failing.
     */
    public String getMessage(Context context) {
        if (text != null) {
            return text;
        }
        if (context != null) {
            try {
                if (args == null) {
                    return context.getString(resId);
                }
                return context.getString(resId, args);
            } catch (RuntimeException ignored) {
                // unknown id or arguments that don't fit the format
            }
        }
        // Example: resource 0x7f0e0012 with arguments 3 and "x" gives "#7f0e0012 [3, x]".
        return "#" + Integer.toHexString(resId) + (args == null ? "" : " " + Arrays.toString(args));
    }

    /**
     * When the entry was created, in milliseconds since the epoch.
     */
    public long getTime() {
        return time;
    }
}
