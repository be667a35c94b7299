/*
 * Keeps drive monitoring in step with the GPS location provider whenever a broadcast arrives. When
 * monitoring is enabled and GPS is off, it posts a notification that opens HomeActivity and stops
 * ActivityRecognitionService. Otherwise it cancels that notification and, if monitoring is
 * enabled, starts the service. A static timestamp limits handling to at most one broadcast per
 * second. A user stop flag in DataStore skips all of this work.
 */
package com.draderen.stc.receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.draderen.stc.R;
import com.draderen.stc.activityrecognition.ActivityRecognitionService;
import com.draderen.stc.data.DataStore;
import com.draderen.stc.ui.activity.HomeActivity;

public class LocationProviderChangedReceiver extends BroadcastReceiver {

    private static final int NOTIFICATION_ID = 7076;

    /**
     * Static, so the throttle is shared by every instance of this receiver in the process; it
     * starts at zero again when the process restarts.
     */
    private static long lastTick = 0;

    @Override
    public void onReceive(Context context, Intent receivedIntent) {

        // Ignore broadcasts arriving within a second of the previous one
        long currentTick = System.currentTimeMillis();
        // lastTick only moves on handled broadcasts: with broadcasts at 0, 600 and 1100 ms, the
        // one at 600 is dropped and the one at 1100 is handled, since 1100 - 0 >= 1000.
        if(currentTick - lastTick >= 1000){
            lastTick = currentTick;
        } else {
            return;
        }

        // Checked before the provider state, so neither the notification nor the service is
        // touched once the user has stopped recognition.
        if(DataStore.isARStoppedByUser(context)) {
            return;
        }

        if(DataStore.isDriveMonitoringEnabled(context) && !isProviderEnabled(context)) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Drive Monitor Halted!!")
                    .setContentText("Please enable location provider");

            Intent intent = new Intent(context, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(pi);

            // Tapping does not dismiss it; it stays until the else branch below cancels
            // NOTIFICATION_ID once GPS is back on or monitoring is off.
            mBuilder.setAutoCancel(false);

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
            ActivityRecognitionService.stopService(context);
        } else {

            // This branch also runs when monitoring is disabled, and then it only cancels the
            // notification.
            if(DataStore.isDriveMonitoringEnabled(context)) {
                ActivityRecognitionService.startService(context);
            }
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(NOTIFICATION_ID);
        }
    }

    private boolean isProviderEnabled(Context context){
        return Settings.Secure.isLocationProviderEnabled(context.getContentResolver(),LocationManager.GPS_PROVIDER);
    }
}
