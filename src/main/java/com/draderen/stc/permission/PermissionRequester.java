/*
 * Requests Android runtime permissions for an Activity or Fragment, with an optional explanation
 * dialog. Callers register Request objects, then call triggerRequests. That call picks the
 * matching RequestHost and filters out permissions already granted. It then asks the system
 * directly or shows the rationale dialog first. The host then passes its result to
 * onRequestPermissionsResult, which reports each permission to the listener. A result that comes
 * back within 500 ms is treated as an automatic denial and leads to a dialog that opens the app's
 * settings screen.
 */
package com.draderen.stc.permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v13.app.FragmentCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionRequester
{
	/**
	 * Request code for the system permission dialog; onRequestPermissionsResult acts only on
	 * results that carry it.
	 */
	private static final int		MARSHMALLOW_PERMISSION_REQUESTS	= 2016;
	/**
	 * Request code used when opening the app's details page in Settings.
	 */
	private static final int		REQUEST_PERMISSION_SETTING		= 2017;

	private PermissionRequestListener permissionRequestListener;

	/**
	 * Keyed by permission name, so adding a request for the same permission replaces the earlier
	 * one.
	 */
	private Map<String, Request>	permissionMap					= new HashMap<String, Request>();
	private RequestHost				requestHost;
	private boolean					isPermissionRequestingInProgress;
	/**
	 * Set when a request round starts; onRequestPermissionsResult compares it with the time the
	 * result arrives.
	 */
	private long					permissionRequestTime;

	public Request addRequest(String permission)
	{
		return addRequest(permission, "");
	}

	public Request addRequest(String permission, String messageToEducate)
	{
		Request result = new Request(permission, messageToEducate);
		addRequest(result);
		return result;
	}

	public void addRequest(Request request)
	{
		permissionMap.put(request.permission, request);
	}

	public void addRequests(List<Request> requests)
	{
		// Unlike addRequest, this replaces all earlier requests.
		permissionMap.clear();
		for(Request request : requests)
			permissionMap.put(request.permission, request);
	}

	public void clearRequests()
	{
		permissionMap.clear();
	}

	public void setPermissionRequestListener(PermissionRequestListener permissionRequestListener)
	{
		this.permissionRequestListener = permissionRequestListener;
	}

	/**
	 * Returns false below API 23 or when nothing needs asking; true means a request or dialog has
	 * been started and a result will follow.
	 */
	public boolean triggerRequests(Activity activity)
	{
		boolean result = false;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			requestHost = new ActivityRequestHost(activity);
			result = checkAndRequestPermission();
		}

		return result;
	}

	public boolean triggerRequests(Fragment fragment)
	{
		boolean result = false;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			requestHost = new FragmentRequestHost(fragment);
			result = checkAndRequestPermission();
		}
		return result;
	}

	@TargetApi(Build.VERSION_CODES.M)
	private boolean checkAndRequestPermission()
	{
		permissionRequestTime = System.currentTimeMillis();

		// Filtering also sets each Request's rationale flag, so it must run before
		// showPermissionRequests checks hasShowRationalePermissions.
		List<Request> permissionsNeeded = filterPermissionsToBeRequested();
		showPermissionRequests(permissionsNeeded, false);
		return permissionsNeeded.size() > 0;
	}

	private void showPermissionRequests(final List<Request> permissionsNeeded, final boolean showSettings)
	{
		if(permissionsNeeded.size() > 0)
		{
			isPermissionRequestingInProgress = true;
			final String[] permissions = new String[permissionsNeeded.size()];
			for(int i = 0; i < permissionsNeeded.size(); i++)
				permissions[i] = permissionsNeeded.get(i).permission;

			// Asks the system directly only when no permission needs a rationale and this is not
			// the settings path; otherwise a dialog is shown first.
			if(!hasShowRationalePermissions(permissionsNeeded) && !showSettings)
				requestHost.requestPermissions(permissions, MARSHMALLOW_PERMISSION_REQUESTS);

			else
			{
				// Joins every pending request's message, one per line.
				String educateMessage = getEducateMessage(permissionsNeeded);

				AlertDialog.Builder builder = new AlertDialog.Builder(requestHost.getActivity());
				builder.setTitle("Permission Request");
				builder.setMessage(educateMessage);
				builder.setPositiveButton(showSettings ? "Settings" : "Continue", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{

						// On the settings path, sends the user to the app's details page, since
						// the system will not show its own dialog again.
						if(showSettings)
						{
							final Intent settingsIntent = new Intent();
							settingsIntent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

							settingsIntent.setData(Uri.fromParts("package", requestHost.getActivity().getPackageName(), null));
							requestHost.getActivity().startActivityForResult(settingsIntent, REQUEST_PERMISSION_SETTING);
						} 
						else
							requestHost.requestPermissions(permissions, MARSHMALLOW_PERMISSION_REQUESTS);

						dialogInterface.dismiss();
					}
				});
				// Declining closes the round and reports every pending permission as denied.
				builder.setNegativeButton("Not Now", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						isPermissionRequestingInProgress = false;
						if(permissionRequestListener != null && permissionsNeeded.size() > 0)
							for(Request request : permissionsNeeded)
								permissionRequestListener.onPermissionDenied(request.permission);
					}
				});

				// Any exception from showing the dialog is ignored, which leaves no dialog on
				// screen.
				try
				{
					builder.create().show();
				} catch(Exception ignore)
				{

				}
			}
		}
	}

	private boolean hasShowRationalePermissions(List<Request> permissionsNeeded)
	{
		boolean result = false;
		for(Request request : permissionsNeeded)
			if(request.showMessageToEducate)
			{
				result = true;
				break;
			}
		return result;
	}

	private List<Request> filterPermissionsToBeRequested()
	{
		List<Request> lst = new ArrayList<Request>();
		for(Request p : permissionMap.values())
			if(p.shouldShowPermissionRequest(requestHost.getActivity()))
				lst.add(p);

		return lst;
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case MARSHMALLOW_PERMISSION_REQUESTS:
				isPermissionRequestingInProgress = false;
				// A result arriving almost instantly means the system denied without asking; offer the settings screen
				if(System.currentTimeMillis() - permissionRequestTime <= 500)
				{
					// Filters again so only permissions that are still missing appear in the
					// settings dialog.
					List<Request> permissionsNeeded = filterPermissionsToBeRequested();
					showPermissionRequests(permissionsNeeded, true);
				} 
				else
				{
					if(permissionRequestListener != null)
					{
						// permissions and grantResults are read by matching index; each entry gets
						// one granted or denied callback.
						for(int i = 0; i < permissions.length; i++)
						{

							String permission = permissions[i];
							if(grantResults[i] == PackageManager.PERMISSION_GRANTED)
								permissionRequestListener.onPermissionGranted(permission);
							else
								permissionRequestListener.onPermissionDenied(permission);
						}
					}
				}

				break;
		}
	}

	public boolean isPermissionRequestingInProgress()
	{
		return isPermissionRequestingInProgress;
	}

	public static boolean hasPermission(Activity activity, String permission)
	{
		// Below API 23 permissions are granted at install time, so this returns true.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED);
	}

	private String getEducateMessage(List<Request> permissionsNeeded)
	{
		StringBuilder result = new StringBuilder();
		for(Request request : permissionsNeeded)
			result.append(request.messageToEducate + "\n");
		return result.toString();
	}

	public static interface PermissionRequestListener
	{
		public void onPermissionGranted(String permission);

		public void onPermissionDenied(String permission);
	}

	/**
	 * Lets the same request flow run through either an Activity or a Fragment; the dialogs always
	 * use the host's Activity.
	 */
	interface RequestHost
	{
		Activity getActivity();

		void requestPermissions(@NonNull String[] permissions, int code);

	}

	public class ActivityRequestHost implements RequestHost
	{
		Activity activity;

		public ActivityRequestHost(Activity activity) 
		{this.activity = activity;}

		@Override
		public Activity getActivity()
		{return activity;}

		@Override
		public void requestPermissions(@NonNull String[] permissions, int code)
		{ActivityCompat.requestPermissions(activity, permissions, code);}

	}

	public class FragmentRequestHost implements RequestHost
	{
		private final Fragment fragment;

		FragmentRequestHost(Fragment fragment)
		{
			this.fragment = fragment;
		}

		@Override
		public Activity getActivity()
		{
			return fragment.getActivity();
		}

		@Override
		public void requestPermissions(@NonNull String[] permissions, int code)
		{
			// Sends the request through the Fragment, so the result comes back to that Fragment's
			// callback.
			FragmentCompat.requestPermissions(fragment, permissions, code);
		}

	}
}
