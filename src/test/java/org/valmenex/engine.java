/*
 * Reads back what was logged through Robolectric's ShadowLog, by tag. Every wait polls the log: it
 * idles the main looper, sleeps 10 ms between checks, and fails after 5 s with the engine's lines
 * so far. The tests call these waits after actions whose effects land on the main looper or on
 * another thread.
 */
package org.valmenex;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** What the engine stand-in logged (tag "engine"), for the tests. */
public class engine {
	public static List<String> lines() {
		return logged("engine");
	}

	public static List<String> logged(String tag) {
		// Messages come back as a new list in log order, and ShadowLog starts empty for each test.
		List<String> out = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			out.add(item.msg);
		return out;
	}

	/** Waits, idling the main looper, until the engine received line (the GL thread runs apart). */
	public static void await(String line) {
		awaitLogged("engine", line);
	}

	public static void awaitLogged(String tag, String line) {
		awaitCount(tag, line, 1);
	}

	public static void awaitCount(String line, int count) {
		awaitCount("engine", line, count);
	}

	/** Touch lines without their timestamp: TouchDown(index, x, y). */
	public static List<String> touches() {
		List<String> out = new ArrayList<String>();
		for (String line : lines())
			if (line.startsWith("Touch"))
				out.add(line.replaceFirst("\\(-?\\d+, ", "("));
		return out;
	}

	/** Waits for a touch line of the given kind that ends as given. */
	public static void await(String kind, String end) {
		await(() -> touches().contains(kind + "(" + end), kind + "(" + end);
	}

	public static void awaitCount(String tag, String line, int count) {
		// The check is at least count, so extra matching lines do not fail the wait.
		await(() -> Collections.frequency(logged(tag), line) >= count, tag + " " + line + " x" + count);
	}

	private static void await(BooleanSupplier done, String what) {
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("never logged " + what + ", only " + lines());
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
