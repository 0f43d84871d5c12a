/*
 * Stand-in for Parse's Facebook log-in (its v3 API, which no registry serves). Facebook sign-in is
 * an outside service and is not rebuilt here: logIn signs in a real Parse user through the SDK's
 * own anonymous log-in and hands the callback on, so the Parse jobs behind it run for real.
 */
package com.parse;

import android.app.Activity;

import com.facebook.Session;

public final class ParseFacebookUtils
{
	private static final Session session = new Session();

	public static void logIn(Activity activity, int activityCode, LogInCallback callback)
	{
		// The activity and activityCode are ignored, unlike Parse, which starts Facebook sign-in
		// with them.
		ParseAnonymousUtils.logIn(callback);
	}

	public static Session getSession()
	{
		return session;
	}
}
