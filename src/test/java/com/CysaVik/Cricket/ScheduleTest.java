/*
 * Checks how MatchScheduleLoader reads the schedule: the bundled one, a schedule.xml written to
 * external storage in both plist shapes, and malformed files that must leave the bundled schedule
 * in place. It also checks the split into fixtures and newest-first results, per-team lists, the
 * next match and matches in progress, and that results reach the teams' win, loss and draw lists.
 */
package com.CysaVik.Cricket;

import static com.CysaVik.Cricket.AppRunner.entry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest
{
	private static List<Integer> ids(List<Match> list)
	{
		List<Integer> ids = new ArrayList<Integer>();
		for (Match match : list)
			ids.add(match.getId());
		return ids;
	}

	/**
	 * Winning_string is "won" only for a real winner, so a draw (-1) or no result (0) gets an
	 * empty string.
	 */
	private static String match(int id, int team1, int team2, int winner, String dateTS)
	{
		return entry("ID", "" + id, "Team_1", "" + team1, "Team_2", "" + team2, "Winner", "" + winner,
			"DateTS", dateTS, "Winning_string", winner > 0 ? "won" : "");
	}

	@Test
	public void bundledScheduleGivesFixturesAndResultsPerTeam()
	{
		MatchScheduleLoader schedule = AppRunner.start().matchScheduleLoader;
		// 49 bundled matches: the seven knockouts 43 to 49 are fixtures and the 42 pool matches
		// are results, newest first.
		assertEquals(49, schedule.getMatches().size());
		assertEquals(Arrays.asList(43, 44, 45, 46, 47, 48, 49), ids(schedule.getMatches_Fixtures()));
		assertEquals(42, schedule.getMatches_Results().size());
		assertEquals(Arrays.asList(42, 41, 40), ids(schedule.getMatches_Results()).subList(0, 3));
		assertEquals(Arrays.asList(44), ids(schedule.getMatches_Fixtures(5)));
		// India's results run from its latest match back to match 4.
		assertEquals(Arrays.asList(39, 34, 28, 21, 13, 4), ids(schedule.getMatches_Results(5)));
		assertEquals(42, schedule.getLastMatch().getId());
		assertEquals("New Zealand won by 98 runs", schedule.getMatch(1).getWinningString());
		// All of 2015 lies in the past: the first two fixtures have started, none is next.
		assertTrue(schedule.hasAMatchInProgress());
		assertNull(schedule.getNextMatch());
		// South Africa (10) has started match 43 and India match 44; Australia (2) plays in
		// neither.
		assertEquals(43, schedule.getMatchStartedForTeam(10).getId());
		assertEquals(44, schedule.getMatchStartedForTeam(5).getId());
		assertNull(schedule.getMatchStartedForTeam(2));
	}

	@Test
	public void scheduleOnExternalStorageIsReadInsteadAndOnReload() throws Exception
	{
		WorldCup worldCup = AppRunner.start();
		// Match 2 is a draw, and matches 3 and 4 are dated 2099, so they stay fixtures.
		AppRunner.writeToFilePath("schedule.xml", AppRunner.plist(
			match(1, 5, 8, 8, "201502150330"),
			match(2, 2, 3, -1, "201502210430"),
			match(3, 7, 13, 0, "209903210100"),
			match(4, 5, 2, 0, "209903260330")));
		// The file now exists, so reload reads it and rebuilds the result lists from it.
		worldCup.reload();
		MatchScheduleLoader schedule = worldCup.matchScheduleLoader;

		assertEquals(4, schedule.getMatches().size());
		// Results come newest first: match 2 is dated later than match 1.
		assertEquals(Arrays.asList(2, 1), ids(schedule.getMatches_Results()));
		assertEquals(Arrays.asList(3, 4), ids(schedule.getMatches_Fixtures()));
		// Both fixtures lie in the future, so none is in progress and the earlier one, match 3, is
		// next.
		assertFalse(schedule.hasAMatchInProgress());
		assertEquals(3, schedule.getNextMatch().getId());
		// Match 1 gives a win to 8 and a loss to 5; the draw in match 2 lands on both 2 and 3.
		assertEquals(Arrays.asList(5), worldCup.getTeam(8).getWins());
		assertEquals(Arrays.asList(8), worldCup.getTeam(5).getLosses());
		assertEquals(Arrays.asList(3), worldCup.getTeam(2).getDraws());
		// Match 3 has no winner yet, so nothing is tallied for 7.
		assertTrue(worldCup.getTeam(7).getWins().isEmpty());

		// A new start reads it too.
		assertEquals(4, AppRunner.start().matchScheduleLoader.getMatches().size());
	}

	@Test
	public void scheduleWithEntriesStraightInTheOuterDictAndOtherKeysIsRead() throws Exception
	{
		AppRunner.writeToFilePath("schedule.xml", AppRunner.flatPlist(
			entry("ID", "1", "Venue", "Christchurch", "Team_1", "7", "Team_2", "11", "Winner", "7",
				"DateTS", "201502132200", "Winning_string", "won"),
			match(2, 2, 4, 0, "209903210100")));
		// The extra Venue key in the first entry must not stop that entry being read whole.
		WorldCup worldCup = AppRunner.start();
		assertEquals(Arrays.asList(2), ids(worldCup.matchScheduleLoader.getMatches_Fixtures()));
		assertEquals("won", worldCup.matchScheduleLoader.getMatch(1).getWinningString());
		// Match 1's winner 7 gets a win over 11, so results from this file reach the teams.
		assertEquals(Arrays.asList(11), worldCup.getTeam(7).getWins());
	}

	@Test
	public void malformedScheduleOnExternalStorageFallsBackToTheBundledOne() throws Exception
	{
		// The first entry reads whole; the end tag that follows it does not match.
		AppRunner.writeToFilePath("schedule.xml", AppRunner.plist(match(1, 5, 8, 8, "201502150330") + "</array>"));
		WorldCup worldCup = AppRunner.start();
		// Falls back to all 49 bundled matches.
		assertEquals(49, worldCup.matchScheduleLoader.getMatches().size());
		// The first entry's result is not counted on top of the bundled ones: India lost no match.
		assertTrue(worldCup.getTeam(5).getLosses().isEmpty());

		// The second entry has no winner.
		AppRunner.writeToFilePath("schedule.xml", AppRunner.plist(match(1, 5, 8, 8, "201502150330"),
			entry("ID", "2", "Team_1", "2", "Team_2", "3", "Winner", "", "DateTS", "201502210430")));
		// The whole file is rejected again, so the bundled schedule loads.
		worldCup.reload();
		assertEquals(49, worldCup.matchScheduleLoader.getMatches().size());
		// The rejected file again adds no loss for India.
		assertTrue(worldCup.getTeam(5).getLosses().isEmpty());

		// The file ends early, right after a key; the reload runs on a thread of its own, which must end.
		String cut = AppRunner.plist(match(1, 5, 8, 8, "201502150330"));
		// Cut just before Team_2's value, so the file ends right after that key.
		AppRunner.writeToFilePath("schedule.xml", cut.substring(0, cut.indexOf("<string>8</string>")));
		// The timeout turns a reader that never ends into a failure instead of a hung test run.
		Executors.newSingleThreadExecutor().submit(worldCup::reload).get(30, TimeUnit.SECONDS);
		assertEquals(49, worldCup.matchScheduleLoader.getMatches().size());
	}
}
