/*
 * Runs the prediction and vote flows against a live Parse backend: log in, load the user's
 * predictions and match statistics into ParseDataHandler's static caches, save or change a
 * prediction, move a vote between teams, and load statistics spanning more than a hundred rows.
 * Each test starts the activity and empties the caches first and logs out after, so state from one
 * test does not reach the next. Server rows are checked with direct queries, and one helper swaps
 * the Parse server address for a local server that refuses every request, to count what a step
 * sends.
 */
package com.CysaVik.Cricket;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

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
		// The names must match ParseDataHandler's private static fields; null stands for not
		// loaded yet.
		for (String name : new String[] { "stats", "userPredictions" })
		{
			Field field = ParseDataHandler.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	private static boolean loadedFor(Match match)
	{
		// Both calls return true only once their data has loaded; with && the statistics are tried
		// only after the predictions.
		return ParseDataHandler.setUserPredictionsToMatch(match) && ParseDataHandler.setMatchStatistics(match);
	}

	private void logIn() throws Exception
	{
		FacebookHandler.getInstance().logIn();
		// Match 44 serves as the probe for both caches having arrived.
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
			// Turns a query failure into a test failure.
			throw new AssertionError(e);
		}
	}

	/** Runs the step with every request to the Parse server answered by an error; gives how many came. */
	private static int requestsWhileTheServerFails(Runnable step) throws Exception
	{
		AtomicInteger requests = new AtomicInteger();
		// Port 0 takes any free port.
		HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		busy.createContext("/", exchange -> {
			requests.incrementAndGet();
			byte[] body = "{\"code\":155,\"error\":\"Request limit exceeded\"}".getBytes(UTF_8);
			// Every request gets status 429 with a Parse error body.
			exchange.sendResponseHeaders(429, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		busy.start();
		// ParseRESTCommand keeps the server URL in a static field; it is swapped by reflection and
		// restored in finally, even when the step fails.
		Field server = Class.forName("com.parse.ParseRESTCommand").getDeclaredField("server");
		server.setAccessible(true);
		Object backend = server.get(null);
		server.set(null, new URL("http://127.0.0.1:" + busy.getAddress().getPort() + "/parse"));
		try
		{
			step.run();
			AppRunner.waitUntil(() -> requests.get() > 0);
			// After the first request a further second passes, so follow-up requests, if any, are
			// counted too.
			long settled = System.currentTimeMillis() + 1000;
			AppRunner.waitUntil(() -> System.currentTimeMillis() > settled);
			return requests.get();
		}
		finally
		{
			server.set(null, backend);
			busy.stop(0);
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
		// Sums the counts in case more than one row matches the pair.
		for (ParseObject row : rowsOnServer("Prediction_Stats", "matchID", matchID, "winnerID", winnerID))
			count += row.getInt("count");
		return count;
	}

	@Test
	public void logInLoadsPredictionsAndStatisticsThenAsksForPublishPermission() throws Exception
	{
		// Without a logged-in user no prediction is accepted.
		assertFalse(ParseDataHandler.updatePrediction(44, 5));
		logIn();
		assertNotNull(ParseUser.getCurrentUser().getObjectId());
		// Login ends with a request for publish permission under ACTIVITY_CODE_FB_PERMISSION.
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
		// The list must be exactly [3]: the change replaces the row rather than adding a second
		// one.
		assertTrue(ParseDataHandler.updatePrediction(44, 3));
		AppRunner.waitUntil(() -> predictedWinners(userID, 44).equals(Arrays.asList(3)));
		// A change whose lookup the server answers with an error sends nothing more: a failed
		// lookup is not taken for a missing row.
		assertEquals(1, requestsWhileTheServerFails(() -> assertTrue(ParseDataHandler.updatePrediction(44, 7))));
		assertEquals(Arrays.asList(3), predictedWinners(userID, 44));

		// A new start finds the user logged in and loads the predictions (checkAndLoadData).
		forgetLoadedData();
		// The caches were emptied just before, so this start must fetch the prediction from the
		// server.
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
		// The third argument is the team the vote moves away from; 0 means no earlier vote, so
		// only team 2's count goes up.
		ParseDataHandler.updateMatchStats(45, 2, 0);
		AppRunner.waitUntil(() -> votes(45, 2) == australia + 1);
		// Moving from 2 to 8 adds one for Pakistan and takes one back from Australia.
		ParseDataHandler.updateMatchStats(45, 8, 2);
		AppRunner.waitUntil(() -> votes(45, 8) == pakistan + 1 && votes(45, 2) == australia);

		// Moved back before the statistics are loaded: the rows on the server are found.
		forgetLoadedData();
		ParseDataHandler.updateMatchStats(45, 2, 8);
		AppRunner.waitUntil(() -> votes(45, 2) == australia + 1 && votes(45, 8) == pakistan);

		ParseDataHandler.loadMatchStatistics();
		Match match = worldCup.matchScheduleLoader.getMatch(45);
		AppRunner.waitUntil(() -> ParseDataHandler.setMatchStatistics(match));
		// The counts read at the start hold other runs' votes, so the expected total adds this
		// vote to both of them.
		int total = australia + pakistan + 1;
		assertEquals("(" + (australia + 1) + "/" + total + ")", match.getTeam1_PredictionCount());
		assertEquals("(" + pakistan + "/" + total + ")", match.getTeam2_PredictionCount());
	}

	@Test
	public void statisticsOfEveryMatchAreLoadedPastAHundredRows() throws Exception
	{
		logIn();
		MatchScheduleLoader schedule = worldCup.matchScheduleLoader;
		// Other users' votes: a draw and each team once in every pool match, 126 rows, draws first.
		if (rowsOnServer("Prediction_Stats", "matchID", 1).isEmpty())
		{
			// Seeds only when match 1 has no rows, so repeated runs do not pile up duplicates.
			List<ParseObject> rows = new ArrayList<ParseObject>();
			for (int side = 0; side < 3; side++)
				for (int id = 1; id <= 42; id++)
				{
					Match match = schedule.getMatch(id);
					ParseObject row = new ParseObject("Prediction_Stats");
					row.put("matchID", id);
					// A winner id of -1 is a draw vote.
					row.put("winnerID", side == 0 ? -1 : side == 1 ? match.getTeam_1() : match.getTeam_2());
					row.put("count", 1);
					rows.add(row);
				}
			// Rows are saved one at a time, all before loading starts.
			for (ParseObject row : rows)
				row.save();
		}

		forgetLoadedData();
		ParseDataHandler.loadMatchStatistics();
		// Match 1 is the probe for the load having finished.
		AppRunner.waitUntil(() -> ParseDataHandler.setMatchStatistics(schedule.getMatch(1)));
		for (int id = 1; id <= 42; id++)
		{
			Match match = schedule.getMatch(id);
			ParseDataHandler.setMatchStatistics(match);
			// Each pool match has one draw vote and one vote per team, yet the total shown is 2,
			// so draw votes are left out of it; a load that stopped at the first hundred rows
			// would miss some team votes and fail here.
			assertEquals("match " + id, "(1/2)", match.getTeam1_PredictionCount());
			assertEquals("match " + id, "(1/2)", match.getTeam2_PredictionCount());
		}
	}
}
