/*
 * Formats log rows as 'Class -> method() says: message' and hands them to logToCrashlytics, which
 * sends them to the crash logger and falls back to the Android error log when that logger throws
 * IllegalStateException. When no class name is given, the caller's class is read from the call
 * stack at a depth fixed once when the class loads. Exceptions become two rows, the message and
 * then the stack trace, before the throwable itself is recorded.
 */
package com.syvanex.forecaweather.util;

import android.os.Build;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import crashlog.CrashLogger;

/**
 * Writes messages to a log.
 */
public class AppLog {

	/**
	 * Index into a getStackTrace() array at which getCallerName finds the class that called
	 * formatMessage.
	 */
	public static final int callerDepth;

	static {
		// Counts frames through the first AppLog frame, which is this initializer. With k frames
		// ahead of it, callerDepth becomes k + 2. In getCallerName's stack that skips the same k
		// frames plus getCallerName and formatMessage, and lands on formatMessage's caller. If no
		// frame matches, depth ends at the array length.
		int depth = 0;
		for (StackTraceElement ste : Thread.currentThread().getStackTrace()) {
			depth++;
			if (ste.getClassName().equals(AppLog.class.getName())) {
				break;
			}
		}
		callerDepth = depth + 1;
	}

	/**
	 * formatMessage("Foo", "bar", "x") gives 'Foo -> bar() says: x', and a null or empty message
	 * gives 'Foo -> bar() is called'.
	 */
	public static String formatMessage(String className, String methodName, String message) {
		final StringBuilder sb = new StringBuilder();
		if (className.length() > 0) {
			sb.append(className);
		} else {
			sb.append(getCallerName());
		}
		sb.append(" -> ").append(methodName).append("()");
		if (message != null && message.length() > 0) {
			sb.append(" says: ").append(message);
		} else {
			sb.append(" is called");
		}
		return sb.toString();
	}

	public static void logDebug(@SuppressWarnings("unused") Class cls, @SuppressWarnings("unused") String message) {
	}

	public static void logVerbose(@SuppressWarnings("unused") Class cls, @SuppressWarnings("unused") String message) {
	}

	public static void log(Class cls, String message) {
		// getMethodName returns an empty string, so rows read 'Foo -> () says: message'.
		final String row = formatMessage(cls.getSimpleName(), getMethodName(), message);
		logToCrashlytics(row);
	}

	public static void logWarning(@SuppressWarnings("unused") Class cls, @SuppressWarnings("unused") String message) {
	}

	/**
	 * A null throwable gives one row. Otherwise the message row, the stack trace row and the
	 * recorded exception follow in that order.
	 */
	public static void logException(Class cls, Throwable t) {
		if (t == null) {
			logToCrashlytics(formatMessage(cls.getSimpleName(), getMethodName(), "Throwable is null"));
			return;
		}

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);

		logToCrashlytics(formatMessage(cls.getSimpleName(), getMethodName(), t.getLocalizedMessage()));
		logToCrashlytics(formatMessage(cls.getSimpleName(), getMethodName(), sw.toString()));
		final CrashLogger logger = CrashLogger.getInstance();
		logger.recordException(t);
	}

	public static String getVersion() {
		return "PWA/1.3.12.66";
	}

	public static String getMethodName() {
		return "";
	}

	/**
	 * Keeps the text after the last dot of the frame's class name, so a.b.Foo gives Foo. A stack
	 * too short for callerDepth gives n/a.
	 */
	public static String getCallerName() {
		final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		if (stackTrace.length > callerDepth) {
			final String className = stackTrace[callerDepth].getClassName();
			final String[] segments = className.split("\\.");
			return segments.length > 0 ? segments[segments.length - 1] : "n/a";
		}
		return "n/a";
	}

	public static void reset() {
	}

	public static class ErrorAsException extends Exception {

		public ErrorAsException() {
		}
	}

	public static void logToCrashlytics(String row) {
		try {
			final CrashLogger logger = CrashLogger.getInstance();
			logger.log(row);
		} catch (IllegalStateException e) {
			Log.e(getVersion(), "Crashlytics doesn't initialized");
		}
	}

	/**
	 * Joins eleven Build fields, each preceded by ' / ', so the text starts with a separator.
	 */
	public static void logDeviceInfo() {
		final StringBuilder sb = new StringBuilder();
		sb.append(" / ").append(android.os.Build.BRAND);
		sb.append(" / ").append(android.os.Build.DEVICE);
		sb.append(" / ").append(android.os.Build.MANUFACTURER);
		sb.append(" / ").append(android.os.Build.MODEL);
		sb.append(" / ").append(android.os.Build.DISPLAY);
		sb.append(" / ").append(android.os.Build.USER);
		sb.append(" / ").append(android.os.Build.ID);
		sb.append(" / ").append(android.os.Build.BOARD);
		sb.append(" / ").append(android.os.Build.BOOTLOADER);
		sb.append(" / ").append(android.os.Build.HARDWARE);
		sb.append(" / ").append(android.os.Build.PRODUCT);
		final String details = sb.toString();
		final CrashLogger logger = CrashLogger.getInstance();
		logger.logDetails(details);
	}

	public static void logAppStart() {
		final Date date = new Date();
		final String start = date.toString();
		final long currentTime = date.getTime();
		logDeviceInfo();
		final String info = " ----- App has been started at " + start + " -----";
		final CrashLogger logger = CrashLogger.getInstance();
		logger.log(info);
	}
}
