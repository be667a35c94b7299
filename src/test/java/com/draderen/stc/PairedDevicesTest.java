/*
 * Checks the Paired Devices screen against a simulated Bluetooth stack with two bonded devices,
 * one already connected over A2DP. A row's button reads "Disconnect" for a connected device and
 * "Connect" otherwise, and clicking it flips that state. Rows are matched by the address text they
 * show.
 */
package com.draderen.stc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.draderen.stc.data.DataStore;
import com.draderen.stc.ui.activity.HomeActivity;

import org.junit.Test;

public class PairedDevicesTest extends AppTest {

    private HomeActivity activity;

    /** The button of the row that shows this device, once the screen has refreshed. */
    private View button(BluetoothDevice device) {
        // Waits 300 ms for the list to refresh first. A null result, when no row shows the address
        // yet, passes through buttonText so waitUntil keeps polling.
        idleFor(300);
        for (View row : rows((RecyclerView) activity.findViewById(R.id.pairedDevicesRecyclerView))) {
            if (device.getAddress().equals(text(row, R.id.device_address))) {
                return row.findViewById(R.id.btnConnect);
            }
        }
        return null;
    }

    private String buttonText(BluetoothDevice device) {
        View button = button(device);
        return button == null ? null : text(button, R.id.btnConnect);
    }

    @Test
    public void listsBondedDevicesWithTheirLiveStateAndConnectsThem() throws Exception {
        // Keeps Bluetooth on after a disconnect, so the adapter must still be enabled at the end.
        DataStore.setDisableBTAfterDisconnect(app, false);
        BluetoothDevice stereo = device("00:11:22:33:44:55", "Car Kit", BluetoothDevice.BOND_BONDED);
        BluetoothDevice headset = device("66:77:88:99:AA:BB", "Headset", BluetoothDevice.BOND_BONDED);
        bond(stereo, headset);
        // Only the stereo starts connected, so its row should offer Disconnect and the headset's
        // row Connect.
        shadowOf(a2dp).addDevice(stereo, BluetoothProfile.STATE_CONNECTED);
        activity = launch().get();

        NavigationTest.openFromDrawer(activity, 1);
        idle();
        assertEquals("Fetching Paired Devices", text(activity.getWindow().getDecorView(), R.id.progress_message));
        waitUntil(() -> "Disconnect".equals(buttonText(stereo)) && "Connect".equals(buttonText(headset)));
        assertTrue(adapter.isEnabled());

        button(headset).performClick();
        waitUntil(() -> "Disconnect".equals(buttonText(headset)));

        // Disconnecting the stereo must leave the headset connected. Each row follows only its own
        // device.
        button(stereo).performClick();
        waitUntil(() -> "Connect".equals(buttonText(stereo)));
        assertEquals("Disconnect", buttonText(headset));
        assertTrue(adapter.isEnabled());
    }
}
