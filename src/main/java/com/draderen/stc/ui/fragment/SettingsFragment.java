/*
 * Settings screen that loads stored preferences from DataStore into a scan-duration spinner and
 * three checkboxes, then writes each change back. The drive-monitoring checkbox also starts or
 * stops ActivityRecognitionService and enables or disables the notification checkbox. Changing the
 * notification checkbox restarts that service. Spinner entries are seconds, while DataStore keeps
 * the scan duration in milliseconds, so values are converted both ways.
 */
package com.draderen.stc.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.draderen.stc.R;
import com.draderen.stc.activityrecognition.ActivityRecognitionService;
import com.draderen.stc.core.BaseFragment;
import com.draderen.stc.data.DataStore;

public class SettingsFragment extends BaseFragment {

    private Spinner scanDuration;
    private CheckBox enableDriveMonitoring, showDriveMonitoring, disableBTAfterDisconnect;
    /**
     * Scan durations in seconds, shown as-is in the spinner; the spinner position indexes this
     * array.
     */
    Integer[] items = new Integer[] {5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60};

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        scanDuration = view.findViewById(R.id.scan_duration);
        enableDriveMonitoring = view.findViewById(R.id.enable_drive_monitoring);
        showDriveMonitoring = view.findViewById(R.id.show_drive_monitoring);
        disableBTAfterDisconnect = view.findViewById(R.id.disable_bt_after_disconnect);

        // The stored values are applied before any listener is attached, so this initial setup
        // does not write back to DataStore or start or stop the service.
        populateSpinner();
        enableDriveMonitoring.setChecked(DataStore.isDriveMonitoringEnabled(getActivity()));
        showDriveMonitoring.setChecked(DataStore.showDriveMonitoringInNotification(getActivity()));
        disableBTAfterDisconnect.setChecked(DataStore.disableBTAfterDisconnect(getActivity()));
        // The notification option can only be changed while drive monitoring is on; the listener
        // below keeps this in step.
        showDriveMonitoring.setEnabled(enableDriveMonitoring.isChecked());
        scanDuration.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Converts seconds to milliseconds before storing, e.g. position 2 gives 15 and
                // stores 15000.
                DataStore.setBTScanDuration(getActivity(), items[position] * 1000);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        enableDriveMonitoring.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DataStore.setDriveMonitoringEnabled(getActivity(), isChecked);
                showDriveMonitoring.setEnabled(isChecked);
                if(isChecked) {
                    ActivityRecognitionService.startService(getActivity());
                } else {
                    ActivityRecognitionService.stopService(getActivity());
                }
            }
        });

        showDriveMonitoring.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DataStore.setShowDriveMonitoringInNotification(getActivity(), isChecked);
                // Stopping and then starting runs the service again after the new notification
                // preference has been stored.
                ActivityRecognitionService.stopService(getActivity());
                ActivityRecognitionService.startService(getActivity());
            }
        });

        disableBTAfterDisconnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DataStore.setDisableBTAfterDisconnect(getActivity(), isChecked);
            }
        });
    }

    private void populateSpinner() {
        ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer> (getActivity(), android.R.layout.simple_spinner_dropdown_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        scanDuration.setAdapter(adapter);
        long scanDurationInMs = DataStore.getBTScanDuration(getActivity());
        // Integer division truncates, e.g. a stored 12500 becomes 12.
        scanDuration.setSelection(getSelectedPosition((int) (scanDurationInMs / 1000)));
    }

    /**
     * Maps a seconds value to its spinner index, e.g. 15 gives 2. A value not in items falls back
     * to the middle index, e.g. 12 gives 12 / 2 = 6, which is 35 seconds.
     */
    private int getSelectedPosition(int valueInSec) {
        for(int i = 0 ; i < items.length;  i++) {
            // The Integer element is unboxed here, so this compares numbers rather than
            // references.
            if(items[i] == valueInSec) {
                return i;
            }
        }
        return items.length / 2;
    }

    @Override
    public boolean isHomeFragment() {
        return true;
    }

    @Override
    public int getActionBarTitleStringResource() {
        return R.string.settings;
    }
}
