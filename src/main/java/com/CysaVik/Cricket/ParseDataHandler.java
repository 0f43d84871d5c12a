/*
 * Keeps the app's prediction data in step with Parse: each user's chosen winner per match lives in
 * Prediction rows, and the vote tally for each match and team lives in Prediction_Stats rows. Two
 * static maps cache these rows and are filled by background queries. userPredictions stays null
 * until its load succeeds. stats is also created by updateMatchStats, so it can be non-null before
 * any load. While a cache is null, setUserPredictionsToMatch and setMatchStatistics return false
 * and leave the match unchanged. Writes are saved in the background, and their outcome is not
 * reported.
 */
package com.CysaVik.Cricket;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.HashMap;
import java.util.List;

public class ParseDataHandler {
	
	/**
	 * Keyed by "matchID#winnerID", holding one Prediction_Stats row per match and team pair.
	 */
	private static HashMap<String, ParseObject> stats = null;
	/**
	 * Keyed by match id and holding only the current user's rows, so there is at most one
	 * prediction per match.
	 */
	private static HashMap<Integer, ParseObject> userPredictions = null;
	
	/**
	 * Returns true once the query is queued; the outcome of the save is never reported. When the
	 * lookup finds no row, a new Prediction row is created; when it fails, nothing is saved.
	 */
	public static boolean updatePrediction(final int matchID, final int winnerID) {
		// Without a signed-in user that has an object id, nothing is queried and the caller gets
		// false.
		if (!hasValidUser())
			return false;
		
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Prediction");
		query.whereEqualTo("userID", getUser().getObjectId());
		query.whereEqualTo("matchID", matchID);
		query.getFirstInBackground(new GetCallback<ParseObject>() {
			public void done(ParseObject prediction, ParseException e) {
				if(prediction!=null) {
					// Saves only when the stored pick differs, so sending the same winner again
					// causes no write.
					if(prediction.getInt("winnerID") != winnerID) {
						prediction.put("winnerID", winnerID);
						prediction.saveInBackground();
					}
				}
				else if(e.getCode() == ParseException.OBJECT_NOT_FOUND) {
					prediction = new ParseObject("Prediction");
					prediction.put("matchID", matchID);
					prediction.put("winnerID", winnerID);
					// The user id is read again when the callback runs, not taken from the moment
					// the query was queued.
					prediction.put("userID", getUser().getObjectId());
					prediction.saveInBackground();
				}
			}
		});

		return true;
	}
	
	public static void loadUserPredictions() {
		if (!hasValidUser())
			return;
		
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Prediction");
		query.whereEqualTo("userID", getUser().getObjectId());
		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> list, ParseException e) {
				if(e==null) {
					// The map is replaced only on success; a failed load keeps the previous map,
					// or null.
					userPredictions = new HashMap<Integer, ParseObject>();
					for(ParseObject obj : list) {
						// If several rows share a matchID, the last one in the list wins.
						userPredictions.put(obj.getInt("matchID"), obj);
					}
				}
			}
		});
	}
	
	/**
	 * Example: changing match 12's pick from team 3 to team 5 sends -1 to "12#3" and +1 to "12#5".
	 * A first pick passes an oldWinnerID of 0 or less, so it only increments.
	 */
	public static void updateMatchStats(int matchID, int newWinnerID, int oldWinnerID) {
		if (stats == null)
			stats = new HashMap<String, ParseObject>();
		
		if (oldWinnerID > 0)
			updateMatchStats_Parse(matchID, oldWinnerID, -1);
		
		updateMatchStats_Parse(matchID, newWinnerID, 1);
	}
	
	/**
	 * Example key: match 12, team 3 gives "12#3". A row missing from the cache (statistics not
	 * loaded yet, or their load failed) is looked up on the server before a new one is made. A
	 * decrement on a row that the server lacks too is dropped, so no row is created with a negative
	 * count.
	 */
	private static void updateMatchStats_Parse(final int matchID, final int winnerID, final int inc) {
		ParseObject predictionStat = stats.get(matchID + "#" + winnerID);
		if(predictionStat == null) {
			ParseQuery<ParseObject> query = ParseQuery.getQuery("Prediction_Stats");
			query.whereEqualTo("matchID", matchID);
			query.whereEqualTo("winnerID", winnerID);
			query.getFirstInBackground(new GetCallback<ParseObject>() {
				public void done(ParseObject predictionStat, ParseException e) {
					if(predictionStat == null) {
						if(inc<0 || e.getCode() != ParseException.OBJECT_NOT_FOUND) return;
						predictionStat = new ParseObject("Prediction_Stats");
						predictionStat.put("matchID", matchID);
						predictionStat.put("winnerID", winnerID);
						// Only increments reach this point, so a new row starts at 1.
						predictionStat.put("count", 1);
					}
					else predictionStat.increment("count", inc);
					
					// Cached so that later changes to this pair increment in place, with no
					// further query.
					stats.put(matchID + "#" + winnerID, predictionStat);
					predictionStat.saveInBackground();
				}
			});
			return;
		}
		
		predictionStat.increment("count", inc);
		predictionStat.saveInBackground();
	}
	
	public static void loadMatchStatistics() {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Prediction_Stats");
		// Above Parse's default of 100 rows, so every match's rows are loaded.
		query.setLimit(1000);
		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> list, ParseException e) {
				if(e==null) {
					// Replacing the map drops any rows cached by updateMatchStats since the last
					// load.
					stats = new HashMap<String, ParseObject>();
					for(ParseObject obj : list) {
						stats.put(obj.getInt("matchID")+"#"+obj.getInt("winnerID"), obj);
					}
				}
			}
		});
	}
	
	public static boolean setUserPredictionsToMatch(Match match) {
		boolean success = true;
		// False means the predictions are not loaded yet. True is returned even when the user has
		// no row for this match.
		if(userPredictions==null) success = false;
		else {
			ParseObject prediction = userPredictions.get(match.getId());
			if(prediction!=null) {
				Prediction userPrediction = new Prediction();
				userPrediction.setPredictedWinnerID(prediction.getInt("winnerID"));
				userPrediction.setPredictedBy(Prediction.PREDICTED_BY_USER);
				userPrediction.setMatchID(match.getId());
				// The match's winner is copied in so that isPredictionCorrect compares against the
				// real result.
				userPrediction.setActualWinnerID(match.getWinner());
				match.addPrediction(userPrediction);
			}
		}
		return success;
	}
	
	public static boolean setMatchStatistics(Match match) {
		boolean success = true;
		// A team with no stats row keeps its current count. False means stats are not loaded or
		// the match is null.
		if(stats!=null && match!=null) {
			ParseObject stat = stats.get(match.getId() + "#" + match.getTeam_1());
			if(stat!=null) match.setTeam1_PredictionCount(stat.getInt("count"));
			stat = stats.get(match.getId() + "#" + match.getTeam_2());
			if(stat!=null) match.setTeam2_PredictionCount(stat.getInt("count"));
		}
		else success = false;
		return success;
	}
	
	public static boolean hasValidUser() { return (getUser() != null && !getUser().getObjectId().isEmpty()); }
	
	private static ParseUser getUser() { return ParseUser.getCurrentUser(); }
}
