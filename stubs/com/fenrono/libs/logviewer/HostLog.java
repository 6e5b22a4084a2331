// Stand-in for the device log where no logcat runs (under Robolectric): reads and clears Robolectric's ShadowLog, which holds what android.util.Log wrote, exceptions included.
package com.fenrono.libs.logviewer;

import android.os.Process;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

final class HostLog {
	private static final String SHADOW_LOG = "org.robolectric.shadows.ShadowLog";

	/** The log's lines in logcat's brief format, oldest first; empty when there is no host log. */
	static List<String> readLines() {
		List<String> lines = new ArrayList<>();
		try {
			for (Object item : (List<?>) Class.forName(SHADOW_LOG).getMethod("getLogs").invoke(null)) {
				Class<?> c = item.getClass();
				char level = "VDIWEA".charAt(c.getField("type").getInt(item) - 2);
				Throwable throwable = (Throwable) c.getField("throwable").get(item);
				String text = c.getField("msg").get(item) + (throwable == null ? "" : "\n" + Log.getStackTraceString(throwable));
				// as logcat prints an entry: each line of the message and its stack trace under the entry's prefix
				for (String line : text.split("\n")) {
					lines.add(String.format("%c/%s(%5d): %s", level, c.getField("tag").get(item), Process.myPid(), line));
				}
			}
		} catch (ReflectiveOperationException e) {
			lines.clear();
		}
		return lines;
	}

	static void clear() {
		try {
			Class.forName(SHADOW_LOG).getMethod("clear").invoke(null);
		} catch (ReflectiveOperationException e) {
			// no host log to clear
		}
	}
}
