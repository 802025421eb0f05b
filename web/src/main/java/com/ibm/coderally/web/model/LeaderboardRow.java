package com.ibm.coderally.web.model;

/**
 * One line of the leaderboard: a racer's races and either wins and average place or fastest time
 * (in milliseconds), depending on the view.
 */
public class LeaderboardRow {

	private String name;
	private int totalRaces;
	private int wins;
	private double avgPlace;
	private double fastestTime;

	public LeaderboardRow() {
	}

	public LeaderboardRow(String name, int totalRaces, int wins, double avgPlace, double fastestTime) {
		this.name = name;
		this.totalRaces = totalRaces;
		this.wins = wins;
		this.avgPlace = avgPlace;
		this.fastestTime = fastestTime;
	}

	/** Milliseconds as minutes:seconds.milliseconds, e.g. 65432 gives "1:05.432". */
	public static String getFormatedTime(int timeInMsecs) {
		return String.format("%d:%02d.%03d", timeInMsecs / 60000, timeInMsecs / 1000 % 60, timeInMsecs % 1000);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getTotalRaces() {
		return totalRaces;
	}

	public void setTotalRaces(int totalRaces) {
		this.totalRaces = totalRaces;
	}

	public int getWins() {
		return wins;
	}

	public void setWins(int wins) {
		this.wins = wins;
	}

	public double getAvgPlace() {
		return avgPlace;
	}

	public void setAvgPlace(double avgPlace) {
		this.avgPlace = avgPlace;
	}

	public double getFastestTime() {
		return fastestTime;
	}

	public void setFastestTime(double fastestTime) {
		this.fastestTime = fastestTime;
	}
}
