/*
 * Stand-in for the Facebook SDK's Session (its v3 API). Facebook sign-in is an outside service and
 * is not rebuilt here: a permission request is handed to the activity for a result under the
 * request's code, where the service's own screen would take it.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class Session
{
	private static final String ACTION_PUBLISH_PERMISSIONS = "com.facebook.PUBLISH_PERMISSIONS";

	/**
	 * Unlike the Facebook SDK, this never checks that the session is open, where the SDK throws.
	 */
	public void requestNewPublishPermissions(NewPermissionsRequest request)
	{
		Intent intent = new Intent(ACTION_PUBLISH_PERMISSIONS);
		intent.putStringArrayListExtra("permissions", new ArrayList<String>(request.permissions));
		request.activity.startActivityForResult(intent, request.requestCode);
	}

	public static class NewPermissionsRequest
	{
		private final Activity activity;
		private final List<String> permissions;
		private int requestCode;

		public NewPermissionsRequest(Activity activity, List<String> permissions)
		{
			this.activity = activity;
			this.permissions = permissions;
		}

		public NewPermissionsRequest setRequestCode(int requestCode)
		{
			this.requestCode = requestCode;
			return this;
		}
	}
}
