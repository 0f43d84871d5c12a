/*
 * Records one predicted winner for a match, the actual winner it is judged against, and whether
 * the user or the system made the pick.
 */
package com.CysaVik.Cricket;

public class Prediction {
	private int matchID;
	private int predictedWinnerID;
	private int actualWinnerID;
	/**
	 * Starts at 0, which matches neither constant, so both isPredictedBy checks are false until
	 * setPredictedBy runs.
	 */
	private byte predictedBy; //whether predicted by system or user
	
	public static final byte PREDICTED_BY_USER = 1;
	public static final byte PREDICTED_BY_SYSTEM = 2;
	
	public int getMatchID() {
		return matchID;
	}

	public void setMatchID(int matchID) {
		this.matchID = matchID;
	}
	
	public int getPredictedWinnerID() {
		return predictedWinnerID;
	}
	
	public boolean isPredictedWinner(int teamID) {
		return predictedWinnerID==teamID;
	}

	public void setPredictedWinnerID(int predictedWinnerID) {
		this.predictedWinnerID = predictedWinnerID;
	}
	
	/**
	 * Compares ids exactly: a predicted draw (-1) counts as correct only when the actual winner is
	 * also -1.
	 */
	public boolean isPredictionCorrect() {
		return actualWinnerID==predictedWinnerID;
	}
	
	public void setActualWinnerID(int actualWinnerID) {
		this.actualWinnerID = actualWinnerID;
	}

	public void setPredictedBy(byte predictedBy) {
		this.predictedBy = predictedBy;
	}
	
	public boolean isPredictedByUser() {
		return predictedBy==Prediction.PREDICTED_BY_USER;
	}
	
	public boolean isPredictedBySystem() {
		return predictedBy==Prediction.PREDICTED_BY_SYSTEM;
	}
	
	/**
	 * A draw is stored as winner id -1.
	 */
	public boolean isPredictedDraw() {
		return predictedWinnerID==-1;
	}
}
