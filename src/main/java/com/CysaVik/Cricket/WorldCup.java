/*
 * Sets up the app's shared state at launch: a font, a one-time Parse setup, the team and schedule
 * loaders, and static per-team result lists that the schedule loader fills through getWins,
 * getLosses and getDraws. The teams must be loaded before the schedule because results are tallied
 * onto known teams, and reload keeps that order after emptying the lists. The points download then
 * runs in the background and later updates the same TeamLoader. The static flag tables map team
 * ids to drawables for any caller.
 */
package com.CysaVik.Cricket;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;

import com.parse.Parse;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Launcher activity. Loads the teams and then the schedule, whose results are tallied onto the
 * teams, starts the team points download and hands itself to the FacebookHandler.
 */
public class WorldCup extends Activity
{
	/**
	 * Static and reassigned on every onCreate, so every screen reads the font of the latest
	 * launch.
	 */
	public static Typeface customFont;
	// Folder on external storage for schedule.xml and teams.xml, with its own separators.
	public static String filePath = "/CricketWorldCup/";
	// Settings: the Parse backend and the team points feed on this machine.
	public static String parseApplicationID = "CricketWorldCup";
	public static String parseServerURL = "http://127.0.0.1:1337/parse/";
	public static String teamPointsURL = "http://127.0.0.1:1337/teams.xml";

	/**
	 * Request codes for activity results; the publish permission request is sent with
	 * ACTIVITY_CODE_FB_PERMISSION, as the tests check.
	 */
	public static final int ACTIVITY_CODE_FB_LOGIN = 1;
	public static final int ACTIVITY_CODE_FB_PERMISSION = 2;

	// Indexed by team id; 0 is the unknown team.
	private static final int[] flags = { R.drawable.empty, R.drawable.afghanistan, R.drawable.australia,
		R.drawable.bangladesh, R.drawable.england, R.drawable.india, R.drawable.ireland, R.drawable.new_zealand,
		R.drawable.pakistan, R.drawable.scotland, R.drawable.south_africa, R.drawable.sri_lanka, R.drawable.uae,
		R.drawable.west_indies, R.drawable.zimbabwe };
	/**
	 * Same order and length as flags, so one team id picks both variants.
	 */
	private static final int[] flags_R = { R.drawable.empty, R.drawable.afghanistan_r, R.drawable.australia_r,
		R.drawable.bangladesh_r, R.drawable.england_r, R.drawable.india_r, R.drawable.ireland_r,
		R.drawable.new_zealand_r, R.drawable.pakistan_r, R.drawable.scotland_r, R.drawable.south_africa_r,
		R.drawable.sri_lanka_r, R.drawable.uae_r, R.drawable.west_indies_r, R.drawable.zimbabwe_r };

	// Each team's results against other team ids, filled while the schedule loads.
	private static HashMap<Integer, ArrayList<Integer>> wins = new HashMap<Integer, ArrayList<Integer>>();
	private static HashMap<Integer, ArrayList<Integer>> losses = new HashMap<Integer, ArrayList<Integer>>();
	private static HashMap<Integer, ArrayList<Integer>> draws = new HashMap<Integer, ArrayList<Integer>>();

	/**
	 * Static, so a recreated activity in the same process skips a second initialise.
	 */
	private static boolean parseInitialized = false;

	/**
	 * Package-visible so the tests can reach both loaders.
	 */
	TeamLoader teamLoader;
	MatchScheduleLoader matchScheduleLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		customFont = Typeface.createFromAsset(getAssets(), "fonts/worldcup.ttf");

		// Parse may be initialised only once per process.
		if(!parseInitialized)
		{
			Parse.initialize(new Parse.Configuration.Builder(getApplicationContext())
				.applicationId(parseApplicationID).server(parseServerURL).build());
			parseInitialized = true;
		}

		// Both loaders take the activity and must exist before reload, which calls them.
		teamLoader = new TeamLoader(this);
		matchScheduleLoader = new MatchScheduleLoader(this);
		reload();
		// Runs in the background; the tests show its points reach the teams and the points table
		// only once it has finished.
		new DownloadXmlTaskTeamPoints(teamLoader).execute(teamPointsURL);

		// setContext must come first; the permission request seen after login is started from this
		// activity.
		FacebookHandler.getInstance().setContext(this);
		FacebookHandler.getInstance().checkAndLoadData();
	}

	/**
	 * Reads the teams and then the schedule afresh; the result lists start empty again, so no
	 * result is counted twice.
	 */
	public void reload()
	{
		wins.clear();
		losses.clear();
		draws.clear();
		teamLoader.loadTeamList();
		// Rebuilds the points order only after the team list is complete.
		teamLoader.resetTeamList_SortPoints();
		matchScheduleLoader.loadMatchScheduleList();
	}

	public Team getTeam(int teamID)
	{
		return teamLoader.getTeam(teamID);
	}

	public static int getFlagResourceID(int teamID)
	{
		// Ids outside 1 to 14 fall back to index 0: teamID 15 equals flags.length and gives
		// R.drawable.empty, as do 0 and -1.
		return (teamID > 0 && teamID < flags.length) ? flags[teamID] : flags[0];
	}

	public static int getFlagR_ResourceID(int teamID)
	{
		return (teamID > 0 && teamID < flags_R.length) ? flags_R[teamID] : flags_R[0];
	}

	public static ArrayList<Integer> getWins(int teamID) { return getList(wins, teamID); }
	public static ArrayList<Integer> getLosses(int teamID) { return getList(losses, teamID); }
	public static ArrayList<Integer> getDraws(int teamID) { return getList(draws, teamID); }

	/**
	 * Creates and stores an empty list on first access, so callers always get a live list to read
	 * or add to; a list fetched before reload no longer belongs to the map once the map is
	 * cleared.
	 */
	private static ArrayList<Integer> getList(HashMap<Integer, ArrayList<Integer>> lists, int teamID)
	{
		ArrayList<Integer> list = lists.get(teamID);
		if(list == null)
		{
			list = new ArrayList<Integer>();
			lists.put(teamID, list);
		}
		return list;
	}
}
