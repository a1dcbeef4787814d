/*
 * Formats every level through println to standard error. isLoggable ignores the tag and admits
 * INFO and above.
 */
package android.util;

/** Writes log lines, "P/tag: message", to standard error. */
public final class Log {
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;

    private Log() {
    }

    public static boolean isLoggable(String tag, int level) {
        return level >= INFO;
    }

    public static int v(String tag, String msg) {
        return println(VERBOSE, tag, msg);
    }

    public static int d(String tag, String msg) {
        return println(DEBUG, tag, msg);
    }

    public static int w(String tag, String msg) {
        return println(WARN, tag, msg);
    }

    public static int e(String tag, String msg) {
        return println(ERROR, tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        // The throwable is added in its string form on a new line, without a stack trace.
        return println(ERROR, tag, msg + '\n' + tr);
    }

    public static int println(int priority, String tag, String msg) {
        // The priority indexes the letter string, so 2 through 6 give V, D, I, W and E, and WARN
        // (5) gives 'W'. The return value is the length of the line.
        String line = "??VDIWE".charAt(priority) + "/" + tag + ": " + msg;
        System.err.println(line);
        return line.length();
    }
}
