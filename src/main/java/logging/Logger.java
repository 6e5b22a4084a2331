/*
 * Wraps android.util.Log with a fixed tag taken from the owner's toString and one public switch
 * per level. Each logging method checks its switch before converting the message. Because the
 * constructor clears every switch, nothing is logged until a caller sets debugEnabled,
 * errorEnabled, warnEnabled or infoEnabled directly.
 */
package logging;

import android.util.Log;

/**
 * Tag-based wrapper around android.util.Log with a switch per log level.
 * All levels start disabled.
 */
public class Logger {
    public boolean errorEnabled;
    public String tag;
    public boolean debugEnabled;
    public boolean verboseEnabled;
    public boolean warnEnabled;
    public boolean infoEnabled;

    public Logger(final Object loggerParent) {
        // Computed once, so a later change in the owner's toString does not change the tag; a null
        // owner throws a NullPointerException here.
        this.tag = loggerParent.toString();

        debugEnabled = false;
        errorEnabled = false;
        verboseEnabled = false;
        warnEnabled = false;
        infoEnabled = false;

    }


    public void debug(final Object message) {
        // message.toString() runs only when the level is on, so a null message throws a
        // NullPointerException only in that case; the same holds for every logging method here.
        if (isDebugEnabled()) {
            Log.d(tag, message.toString());
        }
    }

    public void debugWithCause(final Object message, final Throwable cause) {
        if (isDebugEnabled()) {
            Log.d(tag, message.toString(), cause);
        }
    }


    public void error(final Object message) {
        if (isErrorEnabled()) {
            Log.e(tag, message.toString());
        }
    }

    public void info(final Object message) {
        if (isInfoEnabled()) {
            Log.i(tag, message.toString());
        }
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public boolean isErrorEnabled() {
        return errorEnabled;
    }

    public boolean isInfoEnabled() {
        return infoEnabled;
    }

    public boolean isWarnEnabled() {
        return warnEnabled;
    }

    public void warn(final Object message) {
        if (isWarnEnabled()) {
            Log.w(tag, message.toString());
        }
    }

    public void warnWithCause(final Object message, final Throwable cause) {
        if (isWarnEnabled()) {
            Log.w(tag, message.toString(), cause);
        }
    }
}
