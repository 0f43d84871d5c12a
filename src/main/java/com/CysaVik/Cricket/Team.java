/*
 * Holds a team's identity, its flag resources, its points-table figures, and the ids of the
 * opponents it beat, lost to and drew with. The figures come from a single "#"-separated string
 * parsed by setPointsString. The opponent lists are kept by reference and grow through the add
 * methods, one entry per result, so two wins over one opponent list that id twice.
 */
package com.CysaVik.Cricket;

import java.util.ArrayList;

public class Team {
	private int id;
	private String name;
	private int groupID;
	private int flagResourceID;
	private int flagR_ResourceID;
	
	//From points table
	private int matches;
	private int win;
	private int loss;
	private int draw;
	private int no_result;
	private int points;
	private float netRunRate;

	private ArrayList<Integer> wins;
	private ArrayList<Integer> losses;
	private ArrayList<Integer> draws;
	
	/**
	 * A single placeholder instance is shared by every caller of getTeam_Unknown.
	 */
	private static Team team_unknown = null;

	public Team(int id, String name, int groupID, int flagResourceID, int flagR_ResourceID, ArrayList<Integer> wins, ArrayList<Integer> losses, ArrayList<Integer> draws, String pointsString) {
		setId(id);
		setName(name);
		setGroupID(groupID);
		setFlagResourceID(flagResourceID);
		setFlagR_ResourceID(flagR_ResourceID);
		setWins(wins);
		setLosses(losses);
		setDraws(draws);
		setPointsString(pointsString);
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	
	public boolean isSameTeam(int teamID) {
		return (id==teamID);
	}

	public int getGroupID() { return groupID; }
	public void setGroupID(int groupID) { this.groupID = groupID; }

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public int getFlagResourceID() {
		return flagResourceID;
	}
	public void setFlagResourceID(int flagResourceID) {
		this.flagResourceID = flagResourceID;
	}

	public int getFlagR_ResourceID() {
		return flagR_ResourceID;
	}
	public void setFlagR_ResourceID(int flagR_ResourceID) {
		this.flagR_ResourceID = flagR_ResourceID;
	}
	
	public ArrayList<Integer> getWins() {
		return wins;
	}
	public void setWins(ArrayList<Integer> wins) {
		this.wins = wins;
	}
	public void addToWins(int vs_Team) {
		wins.add(vs_Team);
	}

	public ArrayList<Integer> getLosses() {
		return losses;
	}
	public void setLosses(ArrayList<Integer> losses) {
		this.losses = losses;
	}
	public void addToLosses(int vs_Team) {
		losses.add(vs_Team);
	}
	
	public ArrayList<Integer> getDraws() {
		return draws;
	}
	public void setDraws(ArrayList<Integer> draws) {
		this.draws = draws;
	}
	public void addToDraws(int vs_Team) {
		draws.add(vs_Team);
	}
	
	public static Team getTeam_Unknown() {
		if(team_unknown==null) {
			// It has id 0 and null result lists, so its add methods and list getters must not be
			// used.
			team_unknown = new Team(0, "", 0, WorldCup.getFlagResourceID(0), 0, null, null, null, "");
		}
		return team_unknown;
	}
	
	public int getMatchCount() { return matches; }
	public int getWinCount() { return win; }
	public int getLossCount() { return loss; }
	/**
	 * No-result matches are counted together with draws.
	 */
	public int getDrawCount() { return (draw + no_result); }
	public int getPoints() { return points; }
	public float getNetRunRate() { return netRunRate; }
	public String getNetRunRateString() {
		// Examples: 1.1 becomes "+1.1" and is padded to "+1.100"; -0.25 becomes "-0.250"; 0
		// becomes "0.000". A value with three or more decimals, such as "+1.139", is left as is.
		String str = (netRunRate>0) ? ("+" + netRunRate) : String.valueOf(netRunRate);
		String[] splitter = str.split("\\.");
		if(splitter.length==1) str += ".000";
		else if(splitter[1].length()==1) str += "00";
		else if(splitter[1].length()==2) str += "0";
		return str;
	}
	
	//Eg: "5#2#2#1#0#5#1.139" X#X#X#X#X#X#X
	//#1: matches played
	//#2: wins
	//#3: losses
	//#4: draws
	//#5: no results
	//#6: points
	//#7: net run rate
	public void setPointsString(String pointsString) {
		// A null or empty string leaves every figure as it was, which is 0 on a new team.
		// Otherwise the string needs at least seven fields, or indexing throws.
		if(pointsString==null || pointsString.isEmpty()) return;
		
		String[] split = pointsString.split("#");
		matches = parseInt(split[0]);
		win = parseInt(split[1]);
		loss = parseInt(split[2]);
		draw = parseInt(split[3]);
		no_result = parseInt(split[4]);
		points = parseInt(split[5]);
		netRunRate = parseFloat(split[6]);
	}
	
	/**
	 * A field that is not a number becomes 0 instead of throwing.
	 */
	private int parseInt(String str) { int result = 0; try{result=Integer.parseInt(str);}catch(Exception e){} return result; }
	private float parseFloat(String str) { float result = 0f; try{result=Float.parseFloat(str);}catch(Exception e){} return result; }
}
