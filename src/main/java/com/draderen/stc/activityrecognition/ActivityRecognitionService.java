/*
 * Keeps activity recognition running as a started service. onCreate connects a GoogleApiClient
 * asynchronously, and only once it connects is the broadcast PendingIntent built and updates
 * requested, so results reach ActivityRecognisedReceiver. onStartCommand can promote the service
 * to the foreground with a notification. The destroy path removes the updates and disconnects the
 * client. The static startService and stopService helpers are how other classes control it.
 */
package com.draderen.stc.activityrecognition;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.draderen.stc.R;
import com.draderen.stc.data.DataStore;
import com.draderen.stc.ui.activity.HomeActivity;

public class ActivityRecognitionService extends Service {
    /**
     * Requested gap between recognition updates in milliseconds, passed to requestActivityUpdates.
     */
    public static final long ACTIVITY_RECOGNITION_INTERVAL = 1000l;

    private GoogleApiClient mGoogleApiClient;
    /**
     * Set only in onConnected, so it stays null if the client never connects.
     */
    private PendingIntent mPendingIntent;

    public ActivityRecognitionService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes this a start-only service that clients cannot bind to.
        return null;
    }
    @Override public void onCreate() {
        super.onCreate();
        // Runs once per service instance, so repeated startService calls do not create extra
        // clients or update requests.
        startActivityRecognition();
    }
    private void startActivityRecognition() {
        GoogleApiClient.Builder builder =
                new GoogleApiClient.Builder(this);
        builder.addApi(ActivityRecognition.API);
        builder.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override public void onConnected(Bundle bundle) {
                Intent intent = new Intent(getApplicationContext(),ActivityRecognisedReceiver.class);
                // FLAG_UPDATE_CURRENT keeps an existing pending intent and replaces its extras.
                mPendingIntent = PendingIntent.getBroadcast(
                        getApplicationContext(),0,intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
                // Updates are tied to mPendingIntent, so the same object has to be passed to
                // removeActivityUpdates to stop them.
                ActivityRecognition.
                        ActivityRecognitionApi
                        .requestActivityUpdates(
                                mGoogleApiClient, /* Already connected one */
                                ACTIVITY_RECOGNITION_INTERVAL, /* Milliseconds gap */
                                mPendingIntent /*  The pending intent we just created */
                        );
            }
            @Override
            public void onConnectionSuspended(int i) {
                // nothing
            }
        });
        // Failures are ignored, so no updates are requested and the service stays idle until it is
        // created again.
        builder.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                // nothing
            }
        });
        mGoogleApiClient = builder.build();
        // connect returns at once; onConnected above runs later.
        mGoogleApiClient.connect();
    }
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if(DataStore.showDriveMonitoringInNotification(this)) {
            showStartForegroundNotification();
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and requests recognition again.
        return START_STICKY;
    }

    private void showStartForegroundNotification(){
        Intent notificationIntent = new Intent(this, HomeActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle("Drive Monitor Running")
                .setTicker("Drive Monitoring started!!")
                .setContentText("Connects your device to car audio!!")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_ALL)
                .build();

        startForeground(7075, notification);
    }

    private static synchronized PendingIntent getPendingIntent(Context context)
    {
        Intent intent = new Intent(context, ActivityRecognisedReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public boolean stopService(Intent name) {
        checkAndDisconnectFromRecognition();
        return super.stopService(name);
    }

    private void checkAndDisconnectFromRecognition(){
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected() ||
                mGoogleApiClient.isConnecting()) {
            // Updates can be removed only over a connected client and only after onConnected has
            // created the intent.
            if (mGoogleApiClient.isConnected() && mPendingIntent != null) {
                ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(mGoogleApiClient, mPendingIntent);
            }
            mGoogleApiClient.disconnect();
        }
    }

    public static void stopService(Context context){
        Intent activityMonitorService = new Intent(context,ActivityRecognitionService.class);
        // Stopping leads to onDestroy, which removes the updates and disconnects the client.
        context.stopService(activityMonitorService);
    }

    public static void startService(Context context){
        Intent activityMonitorService = new Intent(context,ActivityRecognitionService.class);
        // If the service is already running, this only delivers another onStartCommand.
        context.startService(activityMonitorService);
    }

    @Override
    public void onDestroy() {
        checkAndDisconnectFromRecognition();
        super.onDestroy();
    }
}
