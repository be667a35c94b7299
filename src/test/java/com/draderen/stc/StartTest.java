/*
 * Checks the app's start. The Application subclass starts ActivityRecognitionService before any
 * activity exists. A launch then shows the app title, the three drawer rows in order, and
 * HomeFragment with its ScanView and an "Enable BT" button. A second test checks that DialogHelper
 * shows an AlertDialog with the given message.
 */
package com.draderen.stc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.TextView;

import com.draderen.stc.activityrecognition.ActivityRecognitionService;
import com.draderen.stc.ui.activity.HomeActivity;
import com.draderen.stc.ui.fragment.HomeFragment;
import com.draderen.stc.ui.view.ScanView;

import com.draderen.stc.util.DialogHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTest {

    @Test
    public void launcherIntentBringsUpTheHomeScreen() {
        assertTrue(app instanceof ABCApplication);
        // This start was recorded while the app was created, which is why it is asserted before
        // launch().
        assertEquals(ActivityRecognitionService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        HomeActivity activity = launch().get();

        assertEquals("Auto Bluetooth Connector", activity.getSupportActionBar().getTitle());
        RecyclerView nav = activity.findViewById(R.id.nav_recyclerView);
        String[] items = {"Home", "Paired Devices", "Settings"};
        // Row text is read from each laid-out child, so the order on screen must match the array.
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], ((TextView) nav.getChildAt(i).findViewById(R.id.tvNavItemName)).getText());
        }
        assertTrue(activity.getContentFragment() instanceof HomeFragment);
        assertTrue(activity.findViewById(R.id.scan_view) instanceof ScanView);
        assertEquals("Enable BT", ((Button) activity.findViewById(R.id.btnStartStopScan)).getText());
    }

    @Test
    public void dialogHelperShowsItsMessage() {
        HomeActivity activity = launch().get();
        DialogHelper.showDialog(activity, "Car Kit Connected!!");
        // The dialog is checked only after idle(), so anything the helper posts has run.
        idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Car Kit Connected!!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
