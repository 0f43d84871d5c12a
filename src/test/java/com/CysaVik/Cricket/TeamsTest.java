/*
 * Checks the team list loaded at launch: names, pools, flags, result lists and points, parsing
 * extra team entries, the unknown team, the points-table order, tallies after reload, the team
 * filter lists built from the schedule and the parsing of points strings. Each test starts a fresh
 * activity and reads its TeamLoader.
 */
package com.CysaVik.Cricket;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TeamsTest
{
	private WorldCup worldCup;
	private TeamLoader teams;

	@Before
	public void start()
	{
		worldCup = AppRunner.start();
		teams = worldCup.teamLoader;
	}

	@Test
	public void teamsAreListedWithPoolFlagsAndResults()
	{
		// Fourteen bundled teams, ids 1 to 14.
		assertEquals(14, teams.getTeamList().size());
		Team india = worldCup.getTeam(5);
		assertEquals("India", india.getName());
		assertEquals("Pool B", Group.getGroupName(india.getGroupID()));
		assertEquals("Pool A", Group.getGroupName(worldCup.getTeam(7).getGroupID()));
		// Group id 0 gives an empty name.
		assertEquals("", Group.getGroupName(0));
		assertEquals(R.drawable.india, india.getFlagResourceID());
		assertEquals(R.drawable.india_r, india.getFlagR_ResourceID());
		// The resource id must resolve to a drawable, not just exist as a constant.
		assertNotNull(worldCup.getResources().getDrawable(india.getFlagR_ResourceID(), null));
		// India's wins hold the beaten teams' ids in match order.
		assertEquals(Arrays.asList(8, 10, 12, 13, 6, 14), india.getWins());
		assertEquals(12, india.getPoints());
	}

	@Test
	public void teamEntryWithOtherKeysIsReadWhole() throws Exception
	{
		// Parsing adds to the loaded list, so ids 15 and 16 become reachable through getTeam.
		teams.parseTeamsXML(new ByteArrayInputStream(AppRunner.plist(
			AppRunner.entry("ID", "15", "TeamName", "Kenya", "Captain", "Obuya", "GroupID", "2", "Points", "1#1#0#0#0#2#0.5"),
			AppRunner.entry("ID", "16", "TeamName", "Canada", "GroupID", "1")).getBytes(UTF_8)));
		assertEquals(2, worldCup.getTeam(15).getGroupID());
		// The unknown Captain key is skipped and the Points value still read: its sixth field
		// gives 2 points.
		assertEquals(2, worldCup.getTeam(15).getPoints());
		// An entry without Points is still added.
		assertEquals("Canada", worldCup.getTeam(16).getName());
	}

	@Test
	public void unknownTeamIdGivesNullOrTheUnknownTeam()
	{
		// The one-argument getTeam gives null for an id that is not loaded.
		assertNull(worldCup.getTeam(15));
		// With true it gives the shared unknown team instead, id 0 with the empty flag.
		Team unknown = teams.getTeam(15, true);
		assertSame(Team.getTeam_Unknown(), unknown);
		assertEquals(0, unknown.getId());
		assertEquals(R.drawable.empty, unknown.getFlagResourceID());
		assertEquals(R.drawable.empty, WorldCup.getFlagR_ResourceID(0));
	}

	@Test
	public void pointsTableOrdersByPointsThenNetRunRate()
	{
		// New Zealand and India have 12 points, South Africa, Sri Lanka and Pakistan 8.
		assertEquals(Arrays.asList(7, 5, 2, 10, 11, 8, 3, 13, 6, 4, 14, 1, 9, 12), AppRunner.pointsTable(worldCup));
	}

	@Test
	public void resultsAreTalliedOnceEvenAfterReload()
	{
		// The extra reload must not count any result a second time.
		worldCup.reload();
		Team australia = worldCup.getTeam(2);
		assertEquals(Arrays.asList(4, 1, 11, 9), australia.getWins());
		assertEquals(Arrays.asList(7), australia.getLosses());
		// Match 11 had no result: a draw for both.
		assertEquals(Arrays.asList(3), australia.getDraws());
		assertEquals(Arrays.asList(2), worldCup.getTeam(3).getDraws());
	}

	@Test
	public void filterListsHoldTheScheduleTeamsByName()
	{
		MatchScheduleLoader schedule = worldCup.matchScheduleLoader;
		// Fixtures: the quarter-finals and three matches between teams not known yet (id 0).
		assertEquals(Arrays.asList(-1, 2, 3, 5, 7, 8, 10, 11, 13),
			teams.getTeamIDList_F(schedule.getTeamsForCurrentMatchSchedule(false)));
		// Both lists begin with -1, then team ids in ascending order; results cover all 14 teams,
		// fixtures only the eight quarter-finalists.
		assertEquals(Arrays.asList(-1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14),
			teams.getTeamIDList_R(schedule.getTeamsForCurrentMatchSchedule(true)));
	}

	@Test
	public void pointsStringsAndNetRunRateStrings()
	{
		Team team = worldCup.getTeam(1);
		assertEquals("-1.853", team.getNetRunRateString());
		// The fields give matches, wins, losses, draws, a fifth field not read here, points and
		// net run rate.
		team.setPointsString("5#2#2#1#0#5#1.1");
		assertEquals(5, team.getMatchCount());
		assertEquals(2, team.getWinCount());
		assertEquals(2, team.getLossCount());
		assertEquals(1, team.getDrawCount());
		// A positive rate gets a '+', zero none, and three decimals throughout.
		assertEquals("+1.100", team.getNetRunRateString());
		team.setPointsString("1#0#0#0#1#1#0");
		assertEquals("0.000", team.getNetRunRateString());
		// A non-numeric field reads as 0 without stopping the rest of the string.
		team.setPointsString("1#x#0#0#0#1#-0.5");
		assertEquals(0, team.getWinCount());
		assertEquals("-0.500", team.getNetRunRateString());
	}
}
