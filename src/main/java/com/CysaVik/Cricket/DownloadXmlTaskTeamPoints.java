package com.CysaVik.Cricket;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Background task that downloads the team points XML, caches it as teams.xml under
 * WorldCup.filePath on external storage, and copies each team's points string onto the parent's
 * teams. If that fails, it falls back to the cached copy.
 */
public class DownloadXmlTaskTeamPoints extends AsyncTask<String, Void, String>
{
	private TeamLoader parent;
	private HashMap<Integer, String> teamPoints;
	
	public DownloadXmlTaskTeamPoints(TeamLoader parent)
	{
	    this.parent = parent;
		teamPoints = new HashMap<Integer, String>();
	}
	
	@Override
	protected String doInBackground(String... urls)
	{
		String result;
		try 
		{
			// Only the first URL is used; any further arguments to execute are ignored.
			result = loadXmlFromNetwork(urls[0]);
		} 
		catch (IOException e)
		{
			e.printStackTrace();
			result = "ERROR";
		}
		catch (XmlPullParserException e)
		{
	        e.printStackTrace();
	        result = "ERROR";
        }		
		catch (NumberFormatException e)
		{
			e.printStackTrace();
			result = "ERROR";
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result)
	{
		// Any result other than the "SUCCESS" literal from loadXmlFromNetwork, including "ERROR",
		// falls back to the file on external storage.
		if(result.equalsIgnoreCase("SUCCESS"))
		{
			// Set scores for teams
			Set<Integer> keys = teamPoints.keySet();
			for(Integer key : keys)
			{
				// Keys are team IDs read from the XML, and each must be one the parent knows.
				Team team = parent.getTeam(key);
				team.setPointsString(teamPoints.get(key));
			}
		}
		else
		{
			loadTeamsFromSD();
		}
		
		// Runs whether or not any points were applied, so the list is re-sorted even when both
		// sources failed.
		parent.resetTeamList_SortPoints();
	}
	
	/**
	 * Returns true only if teams.xml exists and parses without an exception. On any exception no
	 * points are applied, even for entries parsed before it.
	 */
	public boolean loadTeamsFromSD()
	{
		boolean status = false;
		File root = Environment.getExternalStorageDirectory();
		File file = new File(root.getAbsolutePath() + WorldCup.filePath + "teams.xml");
		
		if(file.exists())
		{
			// Load the Xml file
			FileReader streamXml = null;
            try
    		{
	            streamXml = new FileReader(file);
	            parseTeamsXML(streamXml);
    		} 
    		catch (FileNotFoundException e)
    		{
    			return status;
    		} 
    		catch (XmlPullParserException e)
    		{
    			return status;
    		} 
    		catch (IOException e)
    		{
    			return status;
    		} 
    		catch (NumberFormatException e)
    		{
    			return status;
    		} 
    		finally 
    		{
                // Errors while closing are ignored, so they cannot replace the parse result.
                if (streamXml != null)
    			{
                	try 
                	{ 
                		streamXml.close(); 
                	} 
                	catch (IOException e) {}
    			}
    		}
            
            // Set scores for teams
			Set<Integer> keys = teamPoints.keySet();
			for(Integer key : keys)
			{
				Team team = parent.getTeam(key);
				team.setPointsString(teamPoints.get(key));
			}
			
			status = true;
		}
		
		return status;
	}
	
	/**
	 * The download is written to disk and then parsed back from the file. If saveToSD returns
	 * early without replacing it, whatever copy already exists is parsed instead.
	 */
	private String loadXmlFromNetwork(String urlString) throws XmlPullParserException, IOException
	{
		InputStream stream = null;
		try 
		{
			stream = downloadUrl(urlString);
			saveToSD(stream);
			
			// Now load the XML
            File root = Environment.getExternalStorageDirectory();
            File file = new File(root.getAbsolutePath() + WorldCup.filePath + "teams.xml");
            
            if(file.exists())
        	{
	            FileReader streamXml = new FileReader(file);
	            try
	            {
	            	parseTeamsXML(streamXml);
	            }
	            finally
	            {
	            	streamXml.close();
	            }
	            
	            return "SUCCESS";
        	}
            else
            {
            	return "ERROR";
            }
            
        // Makes sure that the InputStream is closed after the app is finished using it.
        } 
		finally 
		{
			if (stream != null)
			{
				stream.close(); 
			}
		}
	}

	// Given a string representation of a URL, sets up a connection and gets an input stream.
    private InputStream downloadUrl(String urlString) throws IOException
    {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // A stalled read fails after 10 s and a connect after 15 s. Both surface as IOException,
        // which doInBackground turns into "ERROR".
        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        
        // Starts the query
        conn.connect();
        
        // The caller closes this stream in loadXmlFromNetwork's finally block.
        return conn.getInputStream();
    }
    
    private void saveToSD(InputStream input) throws IOException
    {
    	File root = Environment.getExternalStorageDirectory();
    	File dir = new File(root.getAbsolutePath() + WorldCup.filePath);
    	if(!dir.exists()) 
    	{
    		boolean status = dir.mkdirs();
    		// Without the directory nothing is written. The caller then sees either no file or an
    		// older copy.
    		if(!status)
    		{
    			return;
    		}
    	}
    	
    	// Create file on SD-card
        File file = new File(dir, "teams.xml");
        // The download is written beside the kept copy, which it replaces only once it is whole.
        File download = new File(dir, "teams.xml.download");
        
        // Save File
        OutputStream output;
        try 
        {
			output = new FileOutputStream(download);
		} 
        catch (FileNotFoundException e) 
		{
			// The file could not be opened for writing, so the previous contents, if any, stay in
			// place.
			return;
		}
        
        try
        {
        	// Transfer bytes from the input file to the output file
            byte[] buffer = new byte[1024];
            int length;
            // Copies in 1024-byte chunks until read returns -1 at end of stream. An exception part
            // way through is only printed, and the kept copy stays as it was.
            while ((length = input.read(buffer))!=-1) 
            {
                output.write(buffer, 0, length);
            }       
            output.flush();
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        	return;
        }
        finally
        {
	        // Close the stream
	        output.close();
        }
        download.renameTo(file);
    }
	
	// We don't use namespaces
    private static final String ns = null;
    
    /**
     * Moves to the root element, then collects ID-to-points pairs from every team dict into
     * teamPoints.
     */
    public void parseTeamsXML(Reader in) throws XmlPullParserException, IOException
    {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in);
        parser.nextTag();

        readTeamsXML(parser);
    }
    
    /**
     * Expects an outer dict holding one dict per team, each made of key elements followed by
     * string values. The loop ends at the root's end tag.
     */
    private void readTeamsXML(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        // This is at top level
        // Keep on checking if next tag == dict
        while(next(parser) != XmlPullParser.END_TAG) 
        {
            if(parser.getEventType() != XmlPullParser.START_TAG) 
            {
                continue;
            }
            
            String name = parser.getName();
            
            // Check for elements, we are looking for Team
            if (name.equals("dict")) 
            {
                // Cycle till we reach dict
                do
                {
                	// Steps event by event until a nested dict. Text events have a null name,
                	// hence the null check.
                	next(parser);
                	name = parser.getName();
                }
                while(name == null || !name.equals("dict"));
                
                // Cycle till we reach end
            	while(parser.getEventType() == XmlPullParser.START_TAG && name.equals("dict"))
                {
                	readTeamEntry(parser, name);
                    
                	// Moves past the closed team dict to the next tag. The loop continues while
                	// that tag starts another dict, and ends at the end tag of the dict or array
                	// that holds them.
                	parser.nextTag();
                    name = parser.getName();
                }
            } 
            else
            {
                skip(parser);
            }
        }
    }
    
    private void readTeamEntry(XmlPullParser parser, String name) throws XmlPullParserException, IOException
    {
    	// 0 marks a dict with no ID entry; such dicts are dropped below.
    	int teamID = 0;
    	String points = "";
    	
    	parser.require(XmlPullParser.START_TAG, ns, name);
        while (next(parser) != XmlPullParser.END_TAG) 
        {
            if (parser.getEventType() != XmlPullParser.START_TAG) 
            {
                continue;
            }
            
            name = parser.getName();
            if (name.equals("key")) 
            {
            	// readText consumes the key's text and its end tag, so the next read starts before
            	// the value element.
            	String key = readText(parser);
            	
        		if(key.equals("ID"))
        		{
        			// The value must be a decimal integer, or Integer.parseInt throws
        			// NumberFormatException.
        			teamID = readInteger(parser, "string");
        		}
        		else if(key.equals("Points"))
        		{
        			points = readString(parser, "string");
        		}
        		else
        		{
        			// Any other key's value is skipped whole, so its end tag does not end the entry.
        			parser.nextTag();
        			skip(parser);
        		}
            } 
        }
    	
    	// A repeated ID overwrites the points stored for the earlier entry.
    	if(teamID != 0)
		{
			teamPoints.put(teamID, points);
		}
    }
    
    private static int readInteger(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException
    {
        return Integer.parseInt(readString(parser, tagName));
    }
    
    /**
     * Skips forward to the next element named tagName, ignoring anything before it, and returns its
     * text.
     */
    private static String readString(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException
    {
    	next(parser);
        String name = parser.getName();
        
    	while(name == null || !name.equals(tagName))
    	{
    		next(parser);
    		name = parser.getName();
    	}
        return readText(parser);
    }
    
    /**
     * Returns "" when the next event is not text, for example for an empty element. Otherwise it
     * returns the text and leaves the parser on the end tag.
     */
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        String result = "";
        
        if (parser.next() == XmlPullParser.TEXT) 
        {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }
    
    /**
     * Moves to the next event, but fails at the end of the document: every loop here waits for a
     * tag, which a document that ends early never gives.
     */
    private static int next(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        int eventType = parser.next();
        if (eventType == XmlPullParser.END_DOCUMENT)
        {
            throw new XmlPullParserException("Unexpected end of document");
        }
        return eventType;
    }
    
    /**
     * Precondition: the parser is on a START_TAG. Depth starts at 1 for that tag, so the loop
     * consumes through its matching END_TAG, nested elements included.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        int depth = 1;
        while (depth != 0) 
        {
            switch (next(parser)) 
            {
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
