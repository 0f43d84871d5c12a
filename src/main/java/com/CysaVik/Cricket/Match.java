/*
 * Holds one fixture between two team IDs: its start time, parsed from a GMT "yyyyMMddHHmm" stamp,
 * its result code, user and system predictions, prediction tallies, score strings and
 * '#'-separated batsman fields. setDate_TS keeps the raw stamp and fills date, and each time
 * method falls back on that raw stamp, on false or on zero while date is null. The winner field
 * holds a team ID when positive and -1 for a draw, and any other value means no result yet.
 * Display helpers turn the tallies into fraction and percentage strings and name knockout IDs 43
 * to 49.
 */
package com.CysaVik.Cricket;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class Match
{
	private int id;
	private int team_1;
	private int team_2;
	private String date_TS;
	/**
	 * Parsed from date_TS in GMT; null until a parse succeeds, and a later failed parse leaves the
	 * earlier value in place.
	 */
	private Date date;
	private int winner;
	private String winningString;
	
	// Predictions made by the user and by the system
	private Prediction prediction_User;
	private Prediction prediction_System;
	
	// Number of predictions
	private int team1_PredictionCount;
	/**
	 * Set from outside; the four tally helpers below read them.
	 */
	private int team2_PredictionCount;
	
	// Scores
	private String team1_Score;
	private String team2_Score;
	
	// Batsmen, fields separated by '#'
	public String team_1_batsman_1;
	public String team_1_batsman_2;
	public String team_2_batsman_1;
	public String team_2_batsman_2;
	
	// External ID
	public String externalID;
	
	/**
	 * Goes through the setters so that setDate_TS also parses the date.
	 */
	public Match(int id, int team_1, int team_2, int winner, String date_TS, String winningString)
	{
		this.setId(id);
		this.setTeam_1(team_1);
		this.setTeam_2(team_2);
		this.setWinner(winner);
		this.setDate_TS(date_TS);
		this.setWinningString(winningString);
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public int getTeam_1()
	{
		return team_1;
	}

	public void setTeam_1(int team_1)
	{
		this.team_1 = team_1;
	}

	public int getTeam_2()
	{
		return team_2;
	}

	public void setTeam_2(int team_2)
	{
		this.team_2 = team_2;
	}
	
	public String getDate_TS()
	{
		return date_TS;
	}
	
	/**
	 * Formats in the device's default zone and locale, so a stamp ending in 1030 (10:30 GMT) shows
	 * as 4:00 PM on a device at GMT+5:30.
	 */
	public String getDateAndTimeLocalTimeZone()
	{
		String dateString;
		if(date == null)
		{
			dateString = date_TS;
		}
		else
		{
			SimpleDateFormat out = new SimpleDateFormat("EEE, MMM d, h:mm a", Locale.getDefault());
			dateString = out.format(date);
		}
		return dateString;
	}

	public String getDateLocalTimeZone()
	{
		String dateString;
		if(date == null)
		{
			dateString = date_TS;
		}
		else
		{
			SimpleDateFormat out = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
			dateString = out.format(date);
		}
		return dateString;
	}
	
	public void setDate_TS(String date_TS)
	{
		this.date_TS = date_TS;
		
		// Create a date object
		SimpleDateFormat dateFormat;
		try 
		{
			dateFormat = new SimpleDateFormat("yyyyMMddHHmm");
			TimeZone gmtTime = TimeZone.getTimeZone("GMT");
			dateFormat.setTimeZone(gmtTime);
			// A ParseException leaves date unchanged, so callers see the raw stamp or zero seconds
			// instead.
			date = dateFormat.parse(date_TS);
		} 
		catch (ParseException e)
		{
			// Do nothing
		}
	}
	
	public int getWinner()
	{
		return winner;
	}
	
	public void setWinner(int winner)
	{
		this.winner = winner;
	}
	
	public boolean isParticipatingTeam(int teamID)
	{
		return teamID == team_1 || teamID == team_2;
	}
	
	public boolean hasWinner()
	{
		return winner > 0;
	}
	
	public boolean hasResult()
	{
		return hasWinner() || isDraw();
	}
	
	public boolean isWinner(int teamID)
	{
		return winner == teamID;
	}
	
	
	public boolean isDraw() 
	{
		return winner == -1;
	}

	public String getWinningString()
	{
		return winningString;
	}

	public void setWinningString(String winningString)
	{
		this.winningString = winningString;
	}
	
	/**
	 * A null prediction, or one marked neither by the user nor by the system, is dropped; a second
	 * one of the same kind replaces the first.
	 */
	public void addPrediction(Prediction prediction)
	{
		if(prediction != null)
		{
			if(prediction.isPredictedByUser())
			{
				prediction_User = prediction;
			}
			else if(prediction.isPredictedBySystem())
			{
				prediction_System = prediction;
			}
		}
	}

	public boolean hasUserPrediction()
	{
		return prediction_User != null;
	}
	
	public boolean hasSystemPrediction()
	{
		return prediction_System != null;
	}
	
	public Prediction getPrediction_System()
	{
		// If the system prediction is not available, create a random one
		if(!hasSystemPrediction())
		{
			Prediction prediction = new Prediction();
			prediction.setMatchID(this.getId());
			prediction.setPredictedBy(Prediction.PREDICTED_BY_SYSTEM);
			prediction.setPredictedWinnerID(predictWinner());
			
			return prediction;
		}
		
		return prediction_System;
	}

	public Prediction getPrediction_User() 
	{
		return prediction_User;
	}
	
	private int predictWinner()
	{
		// Seeded from nanoTime on each call; with 8 of 15 outcomes falling to the default, team 1
		// is picked with odds 8/15.
		Random randomizer = new Random(System.nanoTime());
		int possiblePrediction = randomizer.nextInt(15);
		int predictedTeam = 0;
		
		// 7 of the 15 outcomes pick team 2, the rest team 1
		switch(possiblePrediction)
		{
			case 2:
			case 4:
			case 7:
			case 9:
			case 10:
			case 12:
			case 14:
				predictedTeam = team_2;
				break;
				
			default:
				predictedTeam = team_1;
				break;
		}
		
		return predictedTeam;
	}
	
	public String getMatchName()
	{
		String matchName;

		// Only IDs 43 to 49 get round names; any other ID, such as 12, gives "Match 12".
		switch(id)
		{
			case 43:
				matchName = "1st Quarter-Final";
				break;
			case 44:
				matchName = "2nd Quarter-Final";
				break;
			case 45:
				matchName = "3rd Quarter-Final";
				break;
			case 46:
				matchName = "4th Quarter-Final";
				break;
			case 47:
				matchName = "1st Semi-Final";
				break;
			case 48:
				matchName = "2nd Semi-Final";
				break;
			case 49:
				matchName = "FINALS";
				break;
			default:
				matchName = "Match " + id;
				break;
		}
		
		return matchName;
	}
	
	public boolean isFirstMatch()
	{
		return id == 1;
	}
	
	public boolean isMatchToday()
	{
		// Stays false while date is null.
		boolean isToday = false;
		
		if(date != null)
		{
			// Both use the default time zone, so year and day of year are the local ones.
			Calendar matchCal = Calendar.getInstance();
			Calendar todayCal = Calendar.getInstance();
			
			// Format dates
			matchCal.setTime(date);
			
			// Get today's date
			todayCal.setTime(new Date());
			
			// Check if the days are same
			if(matchCal.get(Calendar.YEAR) == todayCal.get(Calendar.YEAR) && 
					matchCal.get(Calendar.DAY_OF_YEAR) == todayCal.get(Calendar.DAY_OF_YEAR))
			{
				isToday = true;
			}
		}
		
		return isToday;
	}
	
	public boolean hasAlreadyStarted()
	{
		// A null date gives 0 seconds, so such a match counts as not started.
		return getTimeInSecondsTillMatch() < 0;
	}	
		
	public boolean hasValidTeams()
	{
		return team_1 > 0 && team_2 > 0;
	}
	
	public long getTimeInSecondsTillMatch()
	{
		long timeLeft;
		
		if(date == null)
		{
			timeLeft = 0;
		}		
		else
		{
			// Get today's date
			Calendar todayCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			Calendar matchCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			
			// Format dates
			todayCal.setTime(new Date());
			matchCal.setTime(date);
			
			// Whole seconds, truncated toward zero: a start 90,500 ms ahead gives 90, and a past
			// start gives a negative value.
			timeLeft = (matchCal.getTimeInMillis() - todayCal.getTimeInMillis()) / 1000;
		}
		
		return timeLeft;
	}

	public String getTeam1_PredictionCount()
	{
		int total = team1_PredictionCount + team2_PredictionCount;
		String count;
		
		// Tallies of 3 and 2 give "(3/5)"; with no tallies the text is "(0 / 0)".
		if(total > 0)
		{
			count = "(" + team1_PredictionCount + "/" + total + ")";
		}
		else
		{
			count = "(0 / 0)";
		}
		
		return count;
	}
	
	public String getTeam2_PredictionCount()
	{
		int total = team1_PredictionCount + team2_PredictionCount;
		String count;
		
		if(total > 0)
		{
			count = "(" + team2_PredictionCount + "/" + total + ")";
		}
		else
		{
			count = "(0 / 0)";
		}
		
		return count;
	}
	
	public int getTeam1_PredictionCount_100()
	{
		int total = team1_PredictionCount + team2_PredictionCount;
		int count;
		
		if(total > 0)
		{
			// Truncates instead of rounding, so tallies of 1 and 2 give 33 and 66, which add up to
			// 99 and not 100.
			count = (int) (((float)team1_PredictionCount / total) * 100);
		}
		else
		{
			count = 0;
		}
		
		return count;
	}
	
	public int getTeam2_PredictionCount_100()
	{
		int total = team1_PredictionCount + team2_PredictionCount;
		int count;
		
		// Uses the same truncation as the team 1 helper, so both figures are read from one shared
		// total.
		if(total > 0)
		{
			count = (int) (((float)team2_PredictionCount / total) * 100);
		}
		else
		{
			count = 0;
		}
		
		return count;
	}

	public void setTeam1_PredictionCount(int team1_PredictionCount)
	{
		this.team1_PredictionCount = team1_PredictionCount;
	}
	
	public void setTeam2_PredictionCount(int team2_PredictionCount)
	{
		this.team2_PredictionCount = team2_PredictionCount;
	}
	
	public String getTeam1_Score()
	{
		return team1_Score;
	}

	public void setTeam1_Score(String team1_Score)
	{
		this.team1_Score = team1_Score;
	}

	public String getTeam2_Score() 
	{
		return team2_Score;
	}

	public void setTeam2_Score(String team2_Score)
	{
		this.team2_Score = team2_Score;
	}

	public int getOtherTeam(int team)
	{
		// Stays 0 when the given team plays in neither slot.
		int otherTeam = 0;
		if(team == team_1)
		{
			otherTeam = team_2;
		}
		else if(team == team_2)
		{
			otherTeam = team_1;
		}
		
		return otherTeam;
	}
	
	public String[] getTeam_1_batsman_1()
	{
		// A null field throws NullPointerException, so check hasT1b1 first; split drops trailing
		// empty fields, so "Name#45#" gives two entries.
		return team_1_batsman_1.split("#");
	}

	public void setTeam_1_batsman_1(String team_1_batsman_1) 
	{
		this.team_1_batsman_1 = team_1_batsman_1;
	}

	public String[] getTeam_1_batsman_2()
	{
		return team_1_batsman_2.split("#");
	}

	public void setTeam_1_batsman_2(String team_1_batsman_2) 
	{
		this.team_1_batsman_2 = team_1_batsman_2;
	}

	public String[] getTeam_2_batsman_1()
	{
		return team_2_batsman_1.split("#");
	}

	public void setTeam_2_batsman_1(String team_2_batsman_1) 
	{
		this.team_2_batsman_1 = team_2_batsman_1;
	}

	public String[] getTeam_2_batsman_2()
	{
		return team_2_batsman_2.split("#");
	}

	public void setTeam_2_batsman_2(String team_2_batsman_2) 
	{
		this.team_2_batsman_2 = team_2_batsman_2;
	}
	
	/**
	 * True only for a non-null, non-empty field, which is the case where the matching getter can
	 * split it.
	 */
	public boolean hasT1b1()
	{
		return team_1_batsman_1 != null && !team_1_batsman_1.isEmpty();
	}
	
	public boolean hasT1b2()
	{
		return team_1_batsman_2 != null && !team_1_batsman_2.isEmpty();
	}
	
	public boolean hasT2b1()
	{
		return team_2_batsman_1 != null && !team_2_batsman_1.isEmpty();
	}
	
	public boolean hasT2b2()
	{
		return team_2_batsman_2 != null && !team_2_batsman_2.isEmpty();
	}
	
	public boolean hasExternalID()
	{
		// Same test as the batsman checks: null and empty both count as having no external ID.
		return externalID != null && !externalID.isEmpty();
	}
}
