package com.CysaVik.Cricket;

import android.content.Context;
import android.os.Environment;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds the schedule loaded from XML, keyed by match id. Every match sits in matches and in
 * exactly one of matches_Fixtures or matches_Results. The two sorted lists are built on first use
 * and cached until the next loadMatchScheduleList.
 */
public class MatchScheduleLoader {
	//We don't use namespaces
	private static final String ns = null;
	
	private Hashtable<Integer, Match> matches;
	private HashMap<Integer, Match> matches_Fixtures;
	private HashMap<Integer, Match> matches_Results;
	private ArrayList<Match> matchList_Fixtures;
	private ArrayList<Match> matchList_Results;
	private WorldCup context;

	public MatchScheduleLoader(WorldCup context) {
		this.context = context;
	}
	
	public void reload() {
		context.reload();
	}
	
	/**
	 * Must run before any getter. Clears the maps and cached lists, then reads the
	 * external-storage copy, falling back to the bundled resource only when that file is absent or
	 * parsing throws. Entries stored before a parse failure stay in the maps, and resource entries
	 * with the same id replace them; the results they tallied onto the teams are cleared first.
	 */
	public void loadMatchScheduleList() {
		matches = new Hashtable<Integer, Match>();
		matches_Fixtures = new HashMap<Integer, Match>();
		matches_Results = new HashMap<Integer, Match>();
		matchList_Results = null;
		matchList_Fixtures = null;
		//try to load latest schedule from SD card
		boolean success = loadMatchesFromSD();
		if(!success) {
			for(Team team : context.teamLoader.getTeamList()) {
				team.getWins().clear();
				team.getLosses().clear();
				team.getDraws().clear();
			}
			loadMatchesFromResource();
		}
	}
	
	public Match getMatch(int matchID) { return (matches==null) ? null : matches.get(matchID); }
	
	public ArrayList<Match> getMatches() {
		ArrayList<Match> matchList = new ArrayList<Match>();
		// Unlike getMatch, this has no null guard, so loadMatchScheduleList must have run first.
		matchList.addAll(matches.values());
		return matchList;
	}
	
	public ArrayList<Match> getMatches_Fixtures() {
		if(matchList_Fixtures==null) {
			matchList_Fixtures = new ArrayList<Match>();
			matchList_Fixtures.addAll(matches_Fixtures.values());
	    	//Date wise: FIFO by id
	    	Collections.sort(matchList_Fixtures, new Comparator<Match>() {
				// Ascending id, so the earliest fixture is at index 0. hasAMatchInProgress and
				// getMatchStartedForTeam depend on this order.
				public int compare(Match o1, Match o2) {
					return (o1.getId()-o2.getId());
				}
			});
		}
		
		return matchList_Fixtures;
	}
	
	public ArrayList<Integer> getTeamsForCurrentMatchSchedule(boolean resultView) {
		ArrayList<Integer> filteredList = new ArrayList<Integer>();
		ArrayList<Match> list = (resultView) ? getMatches_Results() : getMatches_Fixtures();
		
		for(Match match : list) {
			int team_1 = match.getTeam_1();
			int team_2 = match.getTeam_2();

			// Keeps teams in first-seen order with no duplicates.
			if (filteredList.indexOf(team_1) == -1) {
				filteredList.add(team_1);
			}

			if (filteredList.indexOf(team_2) == -1) {
				filteredList.add(team_2);
			}
		}
		
		return filteredList;
	}
	
	public ArrayList<Match> getMatches_Fixtures(int teamID) {
		ArrayList<Match> fullList = getMatches_Fixtures();
		ArrayList<Match> filteredList = new ArrayList<Match>();
		
		for(Match match : fullList) {
			if(match.isParticipatingTeam(teamID)) {
				filteredList.add(match);
			}
		}
		
		return filteredList;
	}
	
	/**
	 * Only the earliest fixture is checked.
	 */
	public boolean hasAMatchInProgress() {
		boolean inProgress = false;
		ArrayList<Match> list = getMatches_Fixtures();
		if(!list.isEmpty()) {
			Match match = list.get(0);
			inProgress = match.hasAlreadyStarted();
		}
		return inProgress;
	}
	
	/**
	 * Looks at only the first two fixtures. Returns the first one that has started and includes
	 * the team, or null.
	 */
	public Match getMatchStartedForTeam(int teamID) {
		ArrayList<Match> list = getMatches_Fixtures();
		
		Match match = null;
		if(!list.isEmpty()) {
			//1st match
			match = list.get(0);
			if (!match.hasAlreadyStarted() || !match.isParticipatingTeam(teamID)) {
				//2nd match
				match = null;
				if(list.size()>1) {
					match = list.get(1);
					if(!match.hasAlreadyStarted() || !match.isParticipatingTeam(teamID)) match = null;
				}
			}
		}
		
		return match;
	}
	
	public Match getNextMatch() {
		ArrayList<Match> list = getMatches_Fixtures();
		if(list.size()>0) {
			for(Match match : list) {
				if(!match.hasAlreadyStarted()) return match;
			}
		}
		return null;
	}
    
    public Match getLastMatch() {
		ArrayList<Match> list = getMatches_Results();
		return (list.isEmpty()) ? null : list.get(0);
    }
	
	public ArrayList<Match> getMatches_Results() {
		if(matchList_Results==null) {
			matchList_Results = new ArrayList<Match>();
			matchList_Results.addAll(matches_Results.values());
	    	//Date wise: LIFO by id (Recently consumed first)
	    	Collections.sort(matchList_Results, new Comparator<Match>() {
				// Descending id, so the most recent result is first; getLastMatch returns index 0.
				public int compare(Match o1, Match o2) {
					return (o2.getId()-o1.getId());
				}
			});
		}
		return matchList_Results;
	}
	
	public ArrayList<Match> getMatches_Results(int teamID) {
		ArrayList<Match> fullList = getMatches_Results();
		ArrayList<Match> filteredList = new ArrayList<Match>();
		
		for(Match match : fullList) {
			if(match.isParticipatingTeam(teamID)) {
				filteredList.add(match);
			}
		}
		
		return filteredList;
	}
	
	private void loadMatchesFromResource() {
		InputStream stream = context.getResources().openRawResource(R.raw.schedule);
		try { parseMatchesXML(stream); }
		catch (XmlPullParserException e) {}
		catch (IOException e) {}
		finally { if(stream!=null) try{stream.close();}catch(IOException e){} }
	}
	
	private boolean loadMatchesFromSD() {
		boolean success = false;
		File root = Environment.getExternalStorageDirectory();
		// WorldCup.filePath goes straight between the storage root and the file name, so it must
		// supply its own separators.
		File file = new File(root.getAbsolutePath() + WorldCup.filePath + "schedule.xml");
		
		if(file.exists()) {
			FileReader reader = null;
			try {
				reader = new FileReader(file);
				parseMatchesXML(reader);
			}
			catch (FileNotFoundException e) { return success; }
			catch (XmlPullParserException e) { return success; }
			catch (IOException e) { return success; }
			catch (NumberFormatException e) { return success; }
			finally {if(reader!=null) try{reader.close();}catch(IOException e){}}
			// Reached only when parsing finished without an exception.
			success = true;
		}
		
		return success;
	}
	
	public void parseMatchesXML(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the parser detect it from the stream.
        parser.setInput(in, null);
        parser.nextTag();
        readMatchesXML(parser, false);
    }
	
	public void parseMatchesXML(Reader in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in);
        parser.nextTag();
        readMatchesXML(parser, true);
    }

	/**
	 * Expects a top-level dict whose match entries are nested dicts. Other start tags are skipped
	 * whole. The outer loop stops at the first END_TAG it reaches itself.
	 */
	private void readMatchesXML(XmlPullParser parser, boolean readFromSD) throws XmlPullParserException, IOException {
		int eventType;
		
		do { eventType = next(parser);
		
	        if(eventType == XmlPullParser.START_TAG) {
				String tag = parser.getName();
				if(tag.equals("dict")) {
					//find next dict tag
					next(parser);
					
					//skip ahead to the first match entry
					for(tag=parser.getName(); tag==null || !tag.equals("dict"); tag = parser.getName()) next(parser);
					
					//read all match entries
					while(parser.getEventType()==XmlPullParser.START_TAG && tag.equals("dict")) {
						//read a single match entry
						Match match = readMatchEntry(parser, tag, readFromSD);
						if(match!=null) {
							matches.put(match.getId(), match);
							// A later entry with the same id replaces the earlier one in the map
							// it lands in.
							if(match.hasResult()) matches_Results.put(match.getId(), match);
							else matches_Fixtures.put(match.getId(), match);
						}
						
						// Moves past the closing tag of the entry just read to the next start or
						// end tag; the end tag of the dict or array holding the entries ends the loop.
						parser.nextTag();
						tag = parser.getName();
					}
				}
				else skip(parser);
			}
			
		} while(eventType != XmlPullParser.END_TAG);
	}
	
	/**
	 * Reads one match dict. Each "key" element names a field and the next "string" element holds
	 * its value; an unknown key's value is skipped. ID, Team_1, Team_2 and Winner must be decimal
	 * integers, or parseInt throws. An entry with a missing or zero ID gives null and is not stored.
	 */
	private Match readMatchEntry(XmlPullParser parser, String tag, boolean readFromSD) throws XmlPullParserException, IOException {
		int id = 0, team1 = 0, team2 = 0;
		int winner = 0;
		String date_ts = null;
		String winningString = null;
		
		parser.require(XmlPullParser.START_TAG, ns, tag);
		
		int eventType;
		
		do { eventType = next(parser);
			
			if(eventType == XmlPullParser.START_TAG) {
				tag = parser.getName();
				// Inside a do-while, continue jumps to the loop test, so non-key tags just move
				// the loop on.
				if(!tag.equals("key")) continue;
				
				tag = readText(parser);
				if(tag.equals("ID")) id = readInteger(parser, "string");
				else if(tag.equals("Team_1")) team1 = readInteger(parser, "string");
				else if(tag.equals("Team_2")) team2 = readInteger(parser, "string");
				else if(tag.equals("Winner")) winner = readInteger(parser, "string");
				else if (tag.equals("DateTS")) date_ts = readString(parser, "string");
				else if (tag.equals("Winning_string")) winningString = readString(parser, "string");
				else { parser.nextTag(); skip(parser); }
			}
			
		} while(eventType != XmlPullParser.END_TAG);
		
		Match match = null;
		
		if(id!=0) {
			// A winner of 0 means no result, so no tallies are touched. Any other winner that
			// matches neither team, such as -1, counts as a draw for both. If either team is
			// unknown, no tally changes, but the match is still created.
			if(winner!=0) {
				//update matches count
				//wins/losses/draws for both teams
				Team team_1 = context.getTeam(team1);
				Team team_2 = context.getTeam(team2);
				if(team_1!=null && team_2!=null) {
					if(team_1.isSameTeam(winner)) {
						team_1.addToWins(team2);
						team_2.addToLosses(team1);
					}
					else if(team_2.isSameTeam(winner)) {
						team_2.addToWins(team1);
						team_1.addToLosses(team2);
					}
					else {
						team_1.addToDraws(team2);
						team_2.addToDraws(team1);
					}
				}
			}
			
			match = new Match(id, team1, team2, winner, date_ts, winningString);
		}
		
        return match;
    }
	
	private static int readInteger(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
		return Integer.parseInt(readString(parser, tagName));
	}
	
	/**
	 * Skips forward to the next element named tagName, ignoring anything in between, and returns
	 * its text.
	 */
	private static String readString(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
		next(parser);
		String tag = parser.getName();
		while(tag==null || !tag.equals(tagName)) { next(parser); tag=parser.getName(); }
		return readText(parser);
	}
	
    /**
     * Returns "" for an element with no text. The parser is then left on the event that was read,
     * for example the element's END_TAG.
     */
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        int eventType = parser.next();
        if (eventType == XmlPullParser.TEXT) {
        	result = parser.getText();
            parser.nextTag();
        }
        return result;
    }
	
    /**
     * Moves to the next event, but fails at the end of the document: every loop here waits for a
     * tag, which a document that ends early never gives.
     */
    private static int next(XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        if(eventType == XmlPullParser.END_DOCUMENT) throw new XmlPullParserException("Unexpected end of document");
        return eventType;
    }
    
    /**
     * Call with the parser on a START_TAG. It returns on the matching END_TAG, counting nested
     * tags by depth.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = 1;
        while (depth != 0) {
            switch (next(parser)) {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
        }
    }

	public Context getContext() { return context; }
}
