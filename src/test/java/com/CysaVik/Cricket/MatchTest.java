/*
 * Checks Match on its own and as loaded from the bundled schedule: local date strings, names for
 * pool and knockout matches, team checks, results, the countdown, prediction counts and shares,
 * the random system prediction and the batsman fields. Tests that change the default time zone
 * rely on the After method to put it back.
 */
package com.CysaVik.Cricket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MatchTest
{
	/**
	 * Captured before any test changes it.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreTimeZone()
	{
		TimeZone.setDefault(zone);
	}

	private static String gmt(long millisFromNow)
	{
		// Same yyyyMMddHHmm shape as DateTS, in GMT, so a match can be dated relative to now.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(System.currentTimeMillis() + millisFromNow));
	}

	@Test
	public void matchDetailsFromTheSchedule()
	{
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		MatchScheduleLoader schedule = AppRunner.start().matchScheduleLoader;
		Match first = schedule.getMatch(1);
		// 22:00 GMT is 03:30 the next day in India.
		assertEquals("Sat, Feb 14, 3:30 AM", first.getDateAndTimeLocalTimeZone());
		assertEquals("Sat, Feb 14", first.getDateLocalTimeZone());
		assertEquals("Match 1", first.getMatchName());
		assertEquals("1st Quarter-Final", schedule.getMatch(43).getMatchName());
		assertEquals("FINALS", schedule.getMatch(49).getMatchName());
		// Match 46 has both teams known; match 47 still has an unknown side.
		assertTrue(schedule.getMatch(46).hasValidTeams());
		assertFalse(schedule.getMatch(47).hasValidTeams());
		assertTrue(first.isWinner(7));
		assertTrue(schedule.getMatch(11).isDraw());
		// A team not in the match gives 0.
		assertEquals(11, first.getOtherTeam(7));
		assertEquals(0, first.getOtherTeam(5));
	}

	@Test
	public void countdownAndToday()
	{
		TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
		// Arguments as used here: id, team 1, team 2, winner, DateTS, winning string.
		Match later = new Match(50, 1, 2, 0, gmt(3600000L), "");
		long seconds = later.getTimeInSecondsTillMatch();
		// The lower bound leaves room for time spent before the call; a start gmt(3600000L) away
		// gives at most 3600.
		assertTrue(seconds > 3000 && seconds <= 3600);
		assertFalse(later.hasAlreadyStarted());
		assertTrue(new Match(51, 1, 2, 0, gmt(-60000L), "").hasAlreadyStarted());
		assertTrue(new Match(52, 1, 2, 0, gmt(0), "").isMatchToday());
		assertFalse(new Match(53, 1, 2, 0, gmt(-2 * 86400000L), "").isMatchToday());
		// An unparsable date is shown as given and never counts as started.
		Match undated = new Match(54, 1, 2, 0, "soon", "");
		assertEquals("soon", undated.getDateAndTimeLocalTimeZone());
		assertFalse(undated.hasAlreadyStarted());
	}

	@Test
	public void predictionCountsAndShares()
	{
		Match match = new Match(1, 7, 11, 0, "201502132200", "");
		// With no votes the string has spaces and the share is 0, so nothing divides by zero.
		assertEquals("(0 / 0)", match.getTeam1_PredictionCount());
		assertEquals(0, match.getTeam2_PredictionCount_100());
		match.setTeam1_PredictionCount(2);
		match.setTeam2_PredictionCount(1);
		assertEquals("(2/3)", match.getTeam1_PredictionCount());
		assertEquals("(1/3)", match.getTeam2_PredictionCount());
		// Shares are truncated: 2 of 3 gives 66 and 1 of 3 gives 33, so they need not add up to
		// 100.
		assertEquals(66, match.getTeam1_PredictionCount_100());
		assertEquals(33, match.getTeam2_PredictionCount_100());
	}

	@Test
	public void systemPredictionNamesOneOfTheTeamsUnlessOneIsGiven()
	{
		Match match = new Match(1, 7, 11, 0, "201502132200", "");
		Set<Integer> named = new HashSet<Integer>();
		// Sixty draws make it very likely that both teams turn up if the pick is random.
		for (int i = 0; i < 60; i++)
		{
			Prediction prediction = match.getPrediction_System();
			assertTrue(prediction.isPredictedBySystem());
			named.add(prediction.getPredictedWinnerID());
		}
		assertEquals(new HashSet<Integer>(Arrays.asList(7, 11)), named);

		Prediction given = new Prediction();
		given.setPredictedBy(Prediction.PREDICTED_BY_SYSTEM);
		// A winner id of -1 stands for a draw.
		given.setPredictedWinnerID(-1);
		match.addPrediction(given);
		// A system prediction that was added is returned instead of a random one.
		assertTrue(match.getPrediction_System().isPredictedDraw());
		// Only predictions by the user count here.
		assertFalse(match.hasUserPrediction());
	}

	@Test
	public void batsmenFieldsSplitOnHash()
	{
		Match match = new Match(4, 5, 8, 5, "201502150330", "India won by 76 runs");
		assertFalse(match.hasT1b1());
		// The value splits on '#' into three parts.
		match.setTeam_1_batsman_1("Kohli#107#126");
		assertTrue(match.hasT1b1());
		assertArrayEquals(new String[] { "Kohli", "107", "126" }, match.getTeam_1_batsman_1());
	}
}
