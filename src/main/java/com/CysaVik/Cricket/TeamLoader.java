/*
 * Loads team records from the bundled teams XML resource and serves them by ID, in file order,
 * sorted by points, or as name-ordered ID lists. loadTeamList must run first: it creates the ID
 * table and list, which the pull parser fills by walking an outer dict and reading each inner
 * dict's key/string pairs into a Team. Each Team also gets flag, win, loss and draw data looked up
 * by its ID through WorldCup. Derived lists are built on first request and then cached in fields.
 */
package com.CysaVik.Cricket;

import android.content.Context;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TeamLoader
{
	// We don't use namespaces
    private static final String ns = null;

    private Context context;
    /**
     * teamList keeps the order in which teams appear in the XML; teamList_SortPoints is a lazily
     * built sorted copy of it.
     */
    private ArrayList<Team> teamList, teamList_SortPoints;
    private Hashtable<Integer, Team> teams;
    /**
     * Cached after the first call, so later calls return the same list whatever filteredList they
     * pass.
     */
    private ArrayList<Integer> teamIDList_F, teamIDList_R;

    public TeamLoader(Context context)
    {
    	this.context = context;
    }
    
    public void loadTeamList()
    {
    	teams = new Hashtable<Integer, Team>();
		teamList = new ArrayList<Team>();
    	loadTeamsFromResource(this.context);
    }

    public Team getTeam(int teamID)
    {
    	return getTeam(teamID, false);
    }

    public ArrayList<Team> getTeamList()
    {
    	return teamList;
    }

    public ArrayList<Team> getTeamList_SortByPoints()
    {
    	if (teamList_SortPoints == null)
    	{
    		// Sorts a copy, so teamList keeps its file order.
    		teamList_SortPoints = new ArrayList<Team>(teamList);
    		Collections.sort(teamList_SortPoints, new Comparator<Team>() {
    		    @Override
    		    public int compare(Team team1, Team team2) {
    		    	// Orders by points descending, then by net run rate descending. For example, A
    		    	// with 6 points and B with 4 gives compare(A,B) = 4 - 6 = -2, so A comes
    		    	// first.
    		    	int points = team2.getPoints() - team1.getPoints();
    		    	if (points == 0)
    		    		points = Float.compare(team2.getNetRunRate(), team1.getNetRunRate());
    		        return points;
    		    }
    		});
    	}
    	return teamList_SortPoints;
    }

    public void resetTeamList_SortPoints()
    {
    	// The next getTeamList_SortByPoints call rebuilds the sorted copy from the teams' current
    	// values.
    	teamList_SortPoints = null;
    }

    public ArrayList<Integer> getTeamIDList_F(ArrayList<Integer> filteredList)
    {
    	if (teamIDList_F == null)
    	{
    		teamIDList_F = new ArrayList<Integer>();
    		ArrayList<Team> sortList = new ArrayList<Team>(teamList);
    		Collections.sort(sortList, new Comparator<Team>() {
    		    @Override
    		    public int compare(Team team1, Team team2) {
    		        return team1.getName().compareTo(team2.getName());
    		    }
    		});
    		
    		// The list always starts with -1, followed by the IDs of teams in filteredList in name
    		// order. Teams Zeta(3) and Alpha(5) with filteredList [3,5] give [-1,5,3].
    		teamIDList_F.add(0, -1);

    		for (Team team: sortList)
    		{
    			if (filteredList.indexOf(team.getId()) >= 0)
    				teamIDList_F.add(team.getId());
    		}
    	}
    	return teamIDList_F;
    }

    public ArrayList<Integer> getTeamIDList_R(ArrayList<Integer> filteredList)
    {
    	if (teamIDList_R == null)
    	{
    		teamIDList_R = new ArrayList<Integer>();
    		ArrayList<Team> sortList = new ArrayList<Team>(teamList);
    		Collections.sort(sortList, new Comparator<Team>() {
    		    @Override
    		    public int compare(Team team1, Team team2) {
    		        return team1.getName().compareTo(team2.getName());
    		    }
    		});
    		
    		// Built the same way as teamIDList_F, but cached separately.
    		teamIDList_R.add(0, -1);

    		for (Team team: sortList)
    		{
    			if (filteredList.indexOf(team.getId()) >= 0)
    				teamIDList_R.add(team.getId());
    		}
    	}
    	return teamIDList_R;
    }

    public Team getTeam(int teamID, boolean allowUnknown)
    {
    	// Before loadTeamList has run, every ID yields the unknown team, whatever allowUnknown is.
    	// After loading, a missing ID yields null unless allowUnknown is set.
    	if (teams == null)
			return Team.getTeam_Unknown();
    	Team team = teams.get(teamID);
		if (allowUnknown && team == null)
			return Team.getTeam_Unknown();
    	return team;
    }

	/* #########################################################
     * 
     * Parsing Helper Functions
     * 
     * 
	   ######################################################### */

    private void loadTeamsFromResource(Context context)
    {
        // Parse errors are swallowed, so teams read before a failure stay loaded, and the stream
        // is closed in every case.
        InputStream inputStream = context.getResources().openRawResource(R.raw.teams);
        
        try {
			parseTeamsXML(inputStream);
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}
    }
    
    /**
     * teams and teamList must already exist, as loadTeamList creates them; nextTag positions the
     * parser on the root element before the walk begins.
     */
    public void parseTeamsXML(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);
        parser.nextTag();
        readTeamsXML(parser);
    }
    
    private void readTeamsXML(XmlPullParser parser) throws XmlPullParserException, IOException {
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            
            String name = parser.getName();
            if (name.equals("dict")) {
            	// Inside the outer dict, tags before the first inner dict are stepped over one
            	// event at a time.
            	parser.next();
            	name = parser.getName();

            	// we keep skipping until we reach the first inner 'dict'
                while (name == null || !name.equals("dict")) 
                {
                	parser.next();
                	name = parser.getName();
                }

                // Reads each consecutive 'dict' entry as a team
               while (name != null && name.equals("dict")) {
                    Team team = readTeamEntry(parser, name);
                    if (team != null)
                    {
                    	teams.put(team.getId(), team);
						teamList.add(team);
                    }
					// Moves from the finished entry's end tag to the next tag; reading continues
					// only while that tag is named dict.
					parser.nextTag();

                	name = parser.getName();
                }
            } else {
                skip(parser);
            }
        }  
    }

    // Parses one team 'dict' entry from its key/string pairs. Returns null
    // if the entry has no team name or no ID.
    private Team readTeamEntry(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException {
        // Fails unless the parser sits on the entry's start tag.
        parser.require(XmlPullParser.START_TAG, ns, tagName);
        String key = "";
        
        // ID 0 marks a missing ID, so an entry whose ID is 0 is dropped as well.
        int ID = 0, GroupID = 0;
        String TeamName = null;
        String Points = "";

        // The values of keys other than these four are skipped; each value is read from the next
        // 'string' tag after its key.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
             String name = parser.getName();
            if (name.equals("key")) 
            {
            	// readText also moves past the key's end tag, so the value is read from the
            	// following tag.
            	key = readText(parser);
            	if (key.equals("ID"))
            		ID = readInteger(parser, "string");
            	else if (key.equals("TeamName"))
            		TeamName = readString(parser, "string");
            	else if (key.equals("GroupID"))
                	GroupID = readInteger(parser, "string");
            	else if (key.equals("Points"))
                	Points = readString(parser, "string");
            	else
            	{
            		// For an unknown key, nextTag lands on its value's start tag, and skip
            		// consumes that value with any nested elements.
            		parser.nextTag();
            		skip(parser);
            	}
            }
        }

        Team team = null;
        if (TeamName != null && ID != 0)
        {
        	// Points stays "" when the entry has no Points key.
        	team = new Team(ID, TeamName, GroupID, 
        		WorldCup.getFlagResourceID(ID), WorldCup.getFlagR_ResourceID(ID), 
        		WorldCup.getWins(ID), WorldCup.getLosses(ID), WorldCup.getDraws(ID), Points);
        }
        return team;
    }
    
	private static int readInteger(XmlPullParser parser, String tagName) throws IOException,
			XmlPullParserException {
		// Non-numeric text throws NumberFormatException.
		return Integer.parseInt(readString(parser, tagName));
	}

    private static String readString(XmlPullParser parser, String tagName) throws IOException,
	XmlPullParserException {

		// Skips forward past any other tags until one named tagName, so the value need not follow
		// its key directly.
		parser.next();
        String name = parser.getName();

        // we keep skipping until we reach the tag named tagName
        while (name == null || !name.equals(tagName)) 
        {
        	parser.next();
        	name = parser.getName();
        }
        return readText(parser);
	}

	// Extracts the text value of the current tag, or "" if it has none.
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
    	int eventType = parser.next();
        String result = "";
        if (eventType == XmlPullParser.TEXT) {
            result = parser.getText();
            // Moves to the element's end tag, so the caller resumes after the element; an empty
            // element already leaves the parser on its end tag.
            parser.nextTag();
        }
        return result;
    }

    /**
     * Must start on a START_TAG, and returns on its matching END_TAG. For <a><b/></a>, depth goes
     * 1, 2 at <b>, 1 at </b>, then 0 at </a>.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
        }
    }
}
