/*
 * Starts the activity recognition service each time the app process is created, but only if drive
 * monitoring is enabled in the stored settings.
 */
package com.draderen.stc;

import android.app.Application;

import com.draderen.stc.activityrecognition.ActivityRecognitionService;
import com.draderen.stc.data.DataStore;

public class ABCApplication extends Application{
    @Override
    public void onCreate() {
        super.onCreate();
        if(DataStore.isDriveMonitoringEnabled(this)) {
            ActivityRecognitionService.startService(this);
        }
    }
}
