/*
 * Keeps the app's settings and snooze state behind static helpers. The Bluetooth and
 * drive-monitoring flags and the scan duration are read and written through PreferenceHelper under
 * keys from PreferenceConstants, so they outlast the process. Snooze state lives only in static
 * fields, so it is lost on restart. snooze() lengthens each snooze after the last one until
 * clearSnooze() resets it.
 */
package com.draderen.stc.data;

import android.content.Context;

import com.draderen.stc.common.PreferenceConstants;
import com.draderen.stc.util.PreferenceHelper;

public class DataStore
{
	/**
	 * Cap on one snooze: 30 minutes in milliseconds (1,800,000).
	 */
	private static final long	MAX_SNOOZE_DURATION	= 30 * 60 * 1000;

	/**
	 * Wall-clock time in milliseconds until which the app counts as snoozed; 0 after
	 * clearSnooze(), so isSnoozed() is false.
	 */
	private static long			snoozeTime;
	/**
	 * Number of snooze() calls since the last clearSnooze(); it sets the length of the next
	 * snooze.
	 */
	private static int			continuousSnoozeCount;

	public static void setBluetoothStartedByApp(Context context, boolean started)
	{
		PreferenceHelper.putToPreference(context, PreferenceConstants.BT_STARTED_BY_APP, started);
	}

	public static boolean isBluetoothStartedByApp(Context context)
	{
		return PreferenceHelper.getFromPreference(context, PreferenceConstants.BT_STARTED_BY_APP, false);

	}

	public static void setDriveMonitoringEnabled(Context context, boolean isEnabled)
	{
		PreferenceHelper.putToPreference(context, PreferenceConstants.IS_DRIVE_MONITORING_ENABLED, isEnabled);
	}

	public static boolean isDriveMonitoringEnabled(Context context)
	{
		// Monitoring counts as on until the user has saved a value.
		return PreferenceHelper.getFromPreference(context, PreferenceConstants.IS_DRIVE_MONITORING_ENABLED, true);
	}

	public static void setARStoppedByUser(Context context, boolean isStopped)
	{
		PreferenceHelper.putToPreference(context, PreferenceConstants.IS_AR_STOPPED_BY_USER, isStopped);
	}

	public static boolean isARStoppedByUser(Context context)
	{
		return PreferenceHelper.getFromPreference(context, PreferenceConstants.IS_AR_STOPPED_BY_USER, false);
	}

	public static void setBTScanDuration(Context context, long scanDuration)
	{
		PreferenceHelper.putToPreference(context, PreferenceConstants.BT_SCAN_DURATION, scanDuration);
	}

	public static long getBTScanDuration(Context context)
	{
		// Falls back to 15,000 ms when no duration has been saved.
		return PreferenceHelper.getFromPreference(context, PreferenceConstants.BT_SCAN_DURATION, 15000L);
	}

	public static void setShowDriveMonitoringInNotification(Context context, boolean showDriveMonitoring)
	{
		PreferenceHelper.putToPreference(context, PreferenceConstants.SHOW_DRIVE_MONITORING_IN_NOTIFICATION, showDriveMonitoring);

	}

	public static boolean showDriveMonitoringInNotification(Context context)
	{
		return PreferenceHelper.getFromPreference(context, PreferenceConstants.SHOW_DRIVE_MONITORING_IN_NOTIFICATION, false);
	}

	public static boolean disableBTAfterDisconnect(Context context)
	{
		// Defaults to true, so Bluetooth is turned off after a disconnect unless the user has
		// saved false.
		return PreferenceHelper.getFromPreference(context, PreferenceConstants.DISABLE_BT_AFTER_DISCONNECT, true);
	}
	
	public static void setDisableBTAfterDisconnect(Context context, boolean disableBT)
	{
		PreferenceHelper.putToPreference(context, PreferenceConstants.DISABLE_BT_AFTER_DISCONNECT, disableBT);
	}

	public static boolean isSnoozed()
	{
		return System.currentTimeMillis() < snoozeTime;
	}

	public static void setSnoozeTime(long snoozeDuration)
	{
		// Stores an absolute end time, so a later call replaces any snooze still running rather
		// than adding to it.
		snoozeTime = System.currentTimeMillis() + snoozeDuration;
	}

	public static void clearSnooze()
	{
		snoozeTime = 0L;
		// Resetting the count makes the next snooze() start again at 5 minutes.
		continuousSnoozeCount = 0;
	}

	public static void snooze()
	{
		continuousSnoozeCount++;
		// The snooze grows by 5 minutes per call without a clear: calls 1, 2 and 6 give 5, 10 and
		// 30 minutes; call 7 gives 35, which is capped below.
		long snoozeDuration = continuousSnoozeCount * 5 * 60 * 1000;
		if(snoozeDuration > MAX_SNOOZE_DURATION)
			snoozeDuration = MAX_SNOOZE_DURATION;
		setSnoozeTime(snoozeDuration);
	}
}
