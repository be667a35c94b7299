/*
 * Decides, for each activity recognition broadcast, whether the device is likely travelling by
 * vehicle or bicycle and, if so, asks BluetoothManager to connect to a bonded device. A confident
 * moving result triggers at once. An UNKNOWN result adds a vote to a shared static history, and
 * two or more positive votes held there trigger. Any other result wipes the history. Nothing runs
 * while DataStore reports a snooze.
 */
package com.draderen.stc.activityrecognition;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.draderen.stc.bluetooth.BluetoothManager;
import com.draderen.stc.data.DataStore;
import com.draderen.stc.data.datastructure.Pipe;

public class ActivityRecognisedReceiver extends BroadcastReceiver {

    /**
     * Confidence, from 0 to 100, that the most probable activity must reach to trigger a
     * connection by itself.
     */
    private static final int MIN_DETECTION_CONFIDENCE = 60;
    /**
     * Threshold for the summed vehicle and bicycle confidences inside an UNKNOWN result; for
     * example, IN_VEHICLE 12 plus ON_BICYCLE 10 gives 22, which counts as a positive vote.
     */
    private static final int MIN_PROBABLE_DETECTION_CONFIDENCE = 20;
    /**
     * Static so votes survive between broadcasts, because each broadcast can be handled by a new
     * receiver object.
     */
    private static Pipe<Boolean> detectionPipe = new Pipe<>(3);
    @Override
    public void onReceive(Context context, Intent intent) {
        // Check for snooze, if snoozes don't initiate
        if(DataStore.isSnoozed()) {
            // do nothing
            return;
        }
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            DetectedActivity detectedActivity = result.getMostProbableActivity();
            logActivities(result);

            // A vehicle or bicycle result below 60 does not reach the UNKNOWN branch; it falls to
            // the final else and clears the history.
            if(isMoving(detectedActivity) && detectedActivity.getConfidence() >= MIN_DETECTION_CONFIDENCE){
                startBluetooth(context);
            }else if(detectedActivity.getType() == DetectedActivity.UNKNOWN){
                int combinedConfidence = 0;
                for(DetectedActivity da : result.getProbableActivities()){
                    if(isMoving(da)) {
                        combinedConfidence += da.getConfidence();
                    }
                }
                if(combinedConfidence >= MIN_PROBABLE_DETECTION_CONFIDENCE){
                    detectionPipe.add(true);
                }else{
                    detectionPipe.add(false);
                }
                int counter = 0;
                for(boolean flag : detectionPipe){
                    if(flag){
                        counter++;
                    }
                }
                // Needs at least two true entries in the pipe, so a single weak reading never
                // connects.
                if(counter > 1){
                    startBluetooth(context);
                }
            }else{
                // Reached for known non-moving activities such as STILL or ON_FOOT, and for
                // vehicle or bicycle below 60.
                detectionPipe.clear();
            }
        }
    }

    private void logActivities(ActivityRecognitionResult result){
        if(result.getMostProbableActivity().getType() != DetectedActivity.UNKNOWN){
            Log.i("DEMO","Detected Activity : " + getActivityType(result.getMostProbableActivity().getType()));
        }else{
            Log.i("DEMO","Since Unknown, Listing all activities");
            for(DetectedActivity da : result.getProbableActivities()){
                Log.i("DEMO","Probable Activity : " + getActivityType(da.getType()));
            }
        }
    }

    private void startBluetooth(Context context){
        Log.i("DEMO","startBluetooth called");
        BluetoothManager.checkAndInitiateBluetoothConnection(context);
        // Clearing here means the next trigger must collect fresh votes.
        detectionPipe.clear();
    }

    private boolean isMoving(DetectedActivity da){
        return da.getType() == DetectedActivity.IN_VEHICLE
                || da.getType() == DetectedActivity.ON_BICYCLE;
    }

    private String getActivityType(int detectedType) {
        // Any type not listed here, including UNKNOWN itself, is logged as UNKNOWN.
        if (detectedType == DetectedActivity.IN_VEHICLE)
            return "IN_VEHICLE";
        else if (detectedType == DetectedActivity.ON_BICYCLE)
            return "ON_BICYCLE";
        else if (detectedType == DetectedActivity.ON_FOOT)
            return "ON_FOOT";
        else if (detectedType == DetectedActivity.STILL)
            return "STILL";
        else if (detectedType == DetectedActivity.TILTING)
            return "TILTING";
        else
            return "UNKNOWN";
    }
}
