/*
 * Test helpers that start the launcher activity through Robolectric, read the points table, write
 * files where WorldCup looks for them, build plist XML, and pump the main looper until background
 * work has reported back.
 */
package com.CysaVik.Cricket;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Starts WorldCup as Android does, and gives it files in the plist shape that its parsers read. */
final class AppRunner
{
	static WorldCup start()
	{
		// setup drives the activity through create, start and resume, so onCreate loads teams and
		// schedule and starts the points download.
		return Robolectric.buildActivity(WorldCup.class).setup().get();
	}

	/** Team ids in the order of the points table. */
	static List<Integer> pointsTable(WorldCup worldCup)
	{
		List<Integer> ids = new ArrayList<Integer>();
		for (Team team : worldCup.teamLoader.getTeamList_SortByPoints())
			ids.add(team.getId());
		return ids;
	}

	/** Writes a file at WorldCup.filePath on external storage. */
	static void writeToFilePath(String name, String text) throws IOException
	{
		// filePath starts and ends with a slash, so plain concatenation gives a directory path.
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + WorldCup.filePath);
		dir.mkdirs();
		// Overwrites any earlier file, so each test sets its own content.
		Files.writeString(new File(dir, name).toPath(), text);
	}

	static String plist(String... entries)
	{
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist><dict><key>Entries</key><array>\n"
			+ String.join("\n", entries) + "\n</array></dict></plist>\n";
	}

	/** The same with the entries straight in the outer dict. */
	static String flatPlist(String... entries)
	{
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist><dict>\n" + String.join("\n", entries) + "\n</dict></plist>\n";
	}

	/** One entry from key, value pairs. */
	static String entry(String... keysAndValues)
	{
		// Pairs are read two at a time; an odd count throws on the missing value, and nothing is
		// escaped.
		StringBuilder entry = new StringBuilder("<dict>");
		for (int i = 0; i < keysAndValues.length; i += 2)
			entry.append("<key>").append(keysAndValues[i]).append("</key><string>").append(keysAndValues[i + 1]).append("</string>");
		return entry.append("</dict>").toString();
	}

	/** Runs what the main thread has been handed until the condition holds, for at most 30 s. */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 30000;
		while (true)
		{
			// Idling the main looper runs callbacks posted from background threads, which is how
			// async results arrive under Robolectric.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}
}
