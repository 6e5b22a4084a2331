// Stand-in for the device log where no logcat runs (under Robolectric): reads and clears Robolectric's ShadowLog, which holds what android.util.Log wrote.
package com.fenrono.libs.logviewer;

import android.os.Process;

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
				lines.add(String.format("%c/%s(%5d): %s", level, c.getField("tag").get(item), Process.myPid(), c.getField("msg").get(item)));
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
