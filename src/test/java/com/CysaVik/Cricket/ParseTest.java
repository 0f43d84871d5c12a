package com.CysaVik.Cricket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Against the backend that stubs/start.sh runs. */
@RunWith(RobolectricTestRunner.class)
public class ParseTest
{
	private WorldCup worldCup;

	@Before
	public void startLoggedOut() throws Exception
	{
		worldCup = AppRunner.start();
		forgetLoadedData();
	}

	@After
	public void logOut() throws Exception
	{
		ParseUser.logOut();
	}

	/** ParseDataHandler's caches outlive a test in this process: empty them. */
	private static void forgetLoadedData() throws Exception
	{
		for (String name : new String[] { "stats", "userPredictions" })
		{
			Field field = ParseDataHandler.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	private static boolean loadedFor(Match match)
	{
		return ParseDataHandler.setUserPredictionsToMatch(match) && ParseDataHandler.setMatchStatistics(match);
	}

	private void logIn() throws Exception
	{
		FacebookHandler.getInstance().logIn();
		Match match = worldCup.matchScheduleLoader.getMatch(44);
		AppRunner.waitUntil(() -> loadedFor(match));
	}

	private static List<ParseObject> rowsOnServer(String className, Object... keysAndValues)
	{
		ParseQuery<ParseObject> query = ParseQuery.getQuery(className);
		for (int i = 0; i < keysAndValues.length; i += 2)
			query.whereEqualTo((String) keysAndValues[i], keysAndValues[i + 1]);
		try
		{
			return query.find();
		}
		catch (ParseException e)
		{
			throw new AssertionError(e);
		}
	}

	private static List<Integer> predictedWinners(String userID, int matchID)
	{
		List<Integer> winners = new ArrayList<Integer>();
		for (ParseObject row : rowsOnServer("Prediction", "userID", userID, "matchID", matchID))
			winners.add(row.getInt("winnerID"));
		return winners;
	}

	private static int votes(int matchID, int winnerID)
	{
		int count = 0;
		for (ParseObject row : rowsOnServer("Prediction_Stats", "matchID", matchID, "winnerID", winnerID))
			count += row.getInt("count");
		return count;
	}

	@Test
	public void logInLoadsPredictionsAndStatisticsThenAsksForPublishPermission() throws Exception
	{
		assertFalse(ParseDataHandler.updatePrediction(44, 5));
		logIn();
		assertNotNull(ParseUser.getCurrentUser().getObjectId());
		ShadowActivity.IntentForResult request = shadowOf(worldCup).getNextStartedActivityForResult();
		assertEquals(WorldCup.ACTIVITY_CODE_FB_PERMISSION, request.requestCode);
		assertEquals(Arrays.asList("publish_actions"), request.intent.getStringArrayListExtra("permissions"));
	}

	@Test
	public void predictionIsSavedChangedAndLoadedOntoItsMatchAtTheNextStart() throws Exception
	{
		logIn();
		String userID = ParseUser.getCurrentUser().getObjectId();
		assertTrue(ParseDataHandler.updatePrediction(44, 5));
		AppRunner.waitUntil(() -> predictedWinners(userID, 44).equals(Arrays.asList(5)));
		assertTrue(ParseDataHandler.updatePrediction(44, 3));
		AppRunner.waitUntil(() -> predictedWinners(userID, 44).equals(Arrays.asList(3)));

		// A new start finds the user logged in and loads the predictions (checkAndLoadData).
		forgetLoadedData();
		Match match = AppRunner.start().matchScheduleLoader.getMatch(44);
		AppRunner.waitUntil(() -> loadedFor(match));
		assertTrue(match.getPrediction_User().isPredictedByUser());
		assertEquals(3, match.getPrediction_User().getPredictedWinnerID());
		assertFalse(match.getPrediction_User().isPredictionCorrect());
	}

	@Test
	public void voteMovesFromOneTeamToTheOtherAndTheCountsReachTheMatch() throws Exception
	{
		logIn();
		// Match 45: Australia (2) against Pakistan (8).
		int australia = votes(45, 2), pakistan = votes(45, 8);
		ParseDataHandler.updateMatchStats(45, 2, 0);
		AppRunner.waitUntil(() -> votes(45, 2) == australia + 1);
		ParseDataHandler.updateMatchStats(45, 8, 2);
		AppRunner.waitUntil(() -> votes(45, 8) == pakistan + 1 && votes(45, 2) == australia);

		forgetLoadedData();
		ParseDataHandler.loadMatchStatistics();
		Match match = worldCup.matchScheduleLoader.getMatch(45);
		AppRunner.waitUntil(() -> ParseDataHandler.setMatchStatistics(match));
		int total = australia + pakistan + 1;
		assertEquals("(" + australia + "/" + total + ")", match.getTeam1_PredictionCount());
		assertEquals("(" + (pakistan + 1) + "/" + total + ")", match.getTeam2_PredictionCount());
	}
}
