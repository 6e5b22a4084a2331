package com.fenrono.libs.logviewer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and clears the device log through logcat. The lines are in logcat's brief format
 * ("E/Tag(  pid): message"), oldest first. Where no logcat runs, HostLog stands in for it.
 */
public class LogUtils {
	public static List<String> readLogs() {
		List<String> lines = new ArrayList<>();
		try {
			Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "brief"});
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
			reader.close();
		} catch (IOException e) {
			return HostLog.readLines();
		}
		return lines;
	}

	public static void clearLogs() {
		try {
			Runtime.getRuntime().exec(new String[]{"logcat", "-c"}).waitFor();
		} catch (IOException e) {
			HostLog.clear();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
