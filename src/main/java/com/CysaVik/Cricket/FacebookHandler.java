/*
 * Keeps one shared instance, created on the first getInstance call, that logs the user in through
 * Parse's Facebook helper and then loads predictions and match statistics through
 * ParseDataHandler. setContext must be called before logIn, because both the login and the later
 * publish-permission request are started from the stored WorldCup activity, under its request
 * codes.
 */
package com.CysaVik.Cricket;

import com.facebook.Session;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;

import java.util.Arrays;
import java.util.List;

public class FacebookHandler
{
	/**
	 * The one permission asked for once login succeeds.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	private static FacebookHandler instance;
	
	private WorldCup context;
	
	public static FacebookHandler getInstance()
	{
		if(instance == null)
		{
			instance = new FacebookHandler();
		}
		return instance;
	}
		
	public void setContext(WorldCup context)
	{
		this.context = context;
	}
	
	public void logIn()
	{
		ParseFacebookUtils.logIn(context, WorldCup.ACTIVITY_CODE_FB_LOGIN, new LogInCallback()
		{
		  @Override
		  public void done(ParseUser user, ParseException err)
		  {
		    // A null user skips loading data and asking for publish permission.
		    if (user != null)
		    {
		    	loadParseData();
		    	
		    	// Now ask for publish permission
		    	ParseFacebookUtils.getSession().requestNewPublishPermissions(new Session.NewPermissionsRequest(context, PERMISSIONS).setRequestCode(
		    			WorldCup.ACTIVITY_CODE_FB_PERMISSION));
		    }
		  }
		});
	}
	
	private boolean isLoggedIn()
	{
		ParseUser currentUser = ParseUser.getCurrentUser();
		if (currentUser != null) 
		{
		  return true;
		} 
		else 
		{
		  return false;
		}
	}
	
	/**
	 * Loads data without opening a login screen, and only when ParseDataHandler reports a valid
	 * user.
	 */
	public void checkAndLoadData()
	{
		if(ParseDataHandler.hasValidUser())
		{ 
			loadParseData();
		}
	}

	private void loadParseData()
	{
		// Load user predictions and statistics
    	ParseDataHandler.loadUserPredictions();
	    ParseDataHandler.loadMatchStatistics();
	}
}
