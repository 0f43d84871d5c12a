/*
 * Checks the team points download: a feed served by a local HTTP server, the teams.xml copy kept
 * on external storage, and the bundled points that stay when neither is readable. The AsyncTask
 * executor is paused so each test can read the points table before the download and then run it on
 * demand, idling the main looper afterwards to deliver its result. The feed URL setting is
 * restored and the server stopped after each test.
 */
package com.CysaVik.Cricket;

import static com.CysaVik.Cricket.AppRunner.entry;
import static com.CysaVik.Cricket.AppRunner.plist;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PointsTest
{
	/**
	 * Port 1 has no listener here, so the download fails at once.
	 */
	private static final String CLOSED_PORT_URL = "http://127.0.0.1:1/teams.xml";
	/**
	 * As the tests read it: 7 matches, 5 wins, 10 points and a net run rate of 0.500.
	 */
	private static final String SCOTLAND_TEN_POINTS = plist(entry("ID", "9", "Points", "7#5#2#0#0#10#0.500"));

	private final String settingURL = WorldCup.teamPointsURL;
	private final PausedExecutorService background = new PausedExecutorService();
	private HttpServer feed;

	@Before
	public void holdTheDownloadUntilAsked()
	{
		// Background tasks queue in this executor until runAll.
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@After
	public void restore()
	{
		WorldCup.teamPointsURL = settingURL;
		if (feed != null)
			feed.stop(0);
	}

	/** Serves the XML as the points feed on this machine and points WorldCup's setting at it. */
	private void serve(String xml) throws Exception
	{
		feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		feed.createContext("/teams.xml", exchange -> {
			byte[] body = xml.getBytes(UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		feed.start();
		// The setting is pointed at the free port before the activity starts the download.
		WorldCup.teamPointsURL = "http://127.0.0.1:" + feed.getAddress().getPort() + "/teams.xml";
	}

	/** Starts the app, takes the points table as it stands, then lets the download run. */
	private WorldCup startAndDownload(List<Integer> tableBefore)
	{
		WorldCup worldCup = AppRunner.start();
		tableBefore.addAll(AppRunner.pointsTable(worldCup));
		// Runs the download's background work; idle then delivers its result on the main thread.
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		return worldCup;
	}

	@Test
	public void feedIsKeptAndItsPointsReachTheTeamsAndTheTable() throws Exception
	{
		String xml = plist(entry("ID", "9", "Points", "7#5#2#0#0#10#0.500"), entry("ID", "5", "Points", "7#7#0#0#0#14#1.900"));
		serve(xml);
		List<Integer> before = new ArrayList<Integer>();
		WorldCup worldCup = startAndDownload(before);

		Team scotland = worldCup.getTeam(9);
		assertEquals(10, scotland.getPoints());
		assertEquals(7, scotland.getMatchCount());
		assertEquals(5, scotland.getWinCount());
		assertEquals("+0.500", scotland.getNetRunRateString());
		// Before the download the bundled order starts with New Zealand, India, Australia.
		assertEquals(Arrays.asList(7, 5, 2), before.subList(0, 3));
		// After it India's 14 points lead, then New Zealand, then Scotland's 10 ahead of
		// Australia.
		assertEquals(Arrays.asList(5, 7, 9, 2), AppRunner.pointsTable(worldCup).subList(0, 4));
		// The downloaded text is kept unchanged as teams.xml in the app folder.
		File kept = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + WorldCup.filePath + "teams.xml");
		assertEquals(xml, Files.readString(kept.toPath()));
	}

	@Test
	public void feedWithEntriesStraightInTheOuterDictAndOtherKeysIsApplied() throws Exception
	{
		// Entries straight in the outer dict are read too, and the TeamName key does not stop the
		// points being applied.
		serve(AppRunner.flatPlist(entry("ID", "9", "TeamName", "Scotland", "Points", "7#5#2#0#0#10#0.500"),
			entry("ID", "5", "Points", "7#7#0#0#0#14#1.900")));
		WorldCup worldCup = startAndDownload(new ArrayList<Integer>());
		assertEquals(10, worldCup.getTeam(9).getPoints());
		assertEquals(14, worldCup.getTeam(5).getPoints());
	}

	@Test
	public void unreachableFeedFallsBackToTheKeptCopy() throws Exception
	{
		WorldCup.teamPointsURL = CLOSED_PORT_URL;
		// A copy kept from an earlier run is used when the feed can't be reached.
		AppRunner.writeToFilePath("teams.xml", SCOTLAND_TEN_POINTS);
		WorldCup worldCup = startAndDownload(new ArrayList<Integer>());
		assertEquals(10, worldCup.getTeam(9).getPoints());
		assertEquals(Arrays.asList(7, 5, 9, 2), AppRunner.pointsTable(worldCup).subList(0, 4));
	}

	/**
	 * The timeout fails the test if reading a cut-off feed never ends.
	 */
	@Test(timeout = 60000)
	public void unreadableKeptCopyOrFeedLeavesTheBundledPoints() throws Exception
	{
		WorldCup.teamPointsURL = CLOSED_PORT_URL;
		// An empty ID makes the kept copy unreadable, so Scotland keeps its bundled 0 points.
		AppRunner.writeToFilePath("teams.xml", plist(entry("ID", "", "Points", "7#5#2#0#0#10#0.500")));
		assertEquals(0, startAndDownload(new ArrayList<Integer>()).getTeam(9).getPoints());

		// A feed that ends early, right after a key, is kept but not read.
		serve(SCOTLAND_TEN_POINTS.substring(0, SCOTLAND_TEN_POINTS.indexOf("<string>7#")));
		assertEquals(0, startAndDownload(new ArrayList<Integer>()).getTeam(9).getPoints());
	}

	@Test
	public void withNeitherFeedNorKeptCopyTheBundledPointsStay() throws Exception
	{
		WorldCup.teamPointsURL = CLOSED_PORT_URL;
		// Without a feed or a kept copy, the bundled order 7, 5, 2 stays.
		WorldCup worldCup = startAndDownload(new ArrayList<Integer>());
		assertEquals(0, worldCup.getTeam(9).getPoints());
		assertEquals(Arrays.asList(7, 5, 2), AppRunner.pointsTable(worldCup).subList(0, 3));
	}
}
