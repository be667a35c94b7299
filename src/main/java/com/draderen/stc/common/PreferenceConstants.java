/*
 * String constants whose values are identical to their own names. Callers can refer to these keys
 * through shared compile-time constants instead of repeating literal strings.
 */
package com.draderen.stc.common;

public class PreferenceConstants
{
    public static final String DISABLE_BT_AFTER_DISCONNECT = "DISABLE_BT_AFTER_DISCONNECT";

    public static final String BT_SCAN_DURATION = "BT_SCAN_DURATION";

    public static final String IS_AR_STOPPED_BY_USER = "IS_AR_STOPPED_BY_USER";

    public static final String BT_STARTED_BY_APP = "BT_STARTED_BY_APP";

    public static final String SHOW_DRIVE_MONITORING_IN_NOTIFICATION = "SHOW_DRIVE_MONITORING_IN_NOTIFICATION";

    public static final String IS_DRIVE_MONITORING_ENABLED = "IS_DRIVE_MONITORING_ENABLED";
}
