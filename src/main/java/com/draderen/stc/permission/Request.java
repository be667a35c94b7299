/*
 * Describes one runtime permission to request and the message shown if the user needs an
 * explanation. shouldShowPermissionRequest both reports whether the permission is still missing
 * and updates showMessageToEducate, which PermissionRequester reads afterwards.
 */
package com.draderen.stc.permission;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;

public class Request 
{
	String permission;
	String messageToEducate;
	/**
	 * Valid only after shouldShowPermissionRequest has run; it stays false until then.
	 */
	boolean showMessageToEducate;
	
	public Request(String permission)
	{
		this(permission, "");
	}
	
	public Request(String permission, String messageToEducate)
	{
		this.permission = permission;
		this.messageToEducate = messageToEducate;
		showMessageToEducate = false;
	}
	
	boolean shouldShowPermissionRequest(Activity activity)
	{
		// True when the permission is still missing; below API 23 hasPermission is true, so this
		// is false.
		boolean result = !PermissionRequester.hasPermission(activity, permission);
		// Refreshed on every call, so the flag always follows the system's latest answer on
		// whether to show a rationale.
		if(ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
			showMessageToEducate = true;
		else
			showMessageToEducate = false;
		
		return result;
	}
}
