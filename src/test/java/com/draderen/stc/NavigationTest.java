/*
 * Drives HomeActivity's navigation through drawer rows, back presses and the toolbar's drawer
 * button, and checks which fragment holds the content and what the action bar title reads after
 * each step. Each test launches its own activity. Drawer rows are picked by position, in the order
 * StartTest asserts: 0 Home, 1 Paired Devices, 2 Settings.
 */
package com.draderen.stc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.widget.ImageButton;

import com.draderen.stc.ui.activity.HomeActivity;
import com.draderen.stc.ui.fragment.HomeFragment;
import com.draderen.stc.ui.fragment.PairedDevicesFragment;
import com.draderen.stc.ui.fragment.SettingsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class NavigationTest extends AppTest {

    /**
     * Shared with the other tests. It clicks the row's view directly, so it works only for rows
     * the RecyclerView has already laid out as children.
     */
    static void openFromDrawer(HomeActivity activity, int item) {
        RecyclerView nav = activity.findViewById(R.id.nav_recyclerView);
        nav.getChildAt(item).performClick();
    }

    @Test
    public void drawerItemsSwapTheScreenAndBackReturns() {
        HomeActivity activity = launch().get();

        openFromDrawer(activity, 1);
        // The new fragment is checked only after idle(), so work posted by the click has had its
        // chance to run.
        idle();
        assertTrue(activity.getContentFragment() instanceof PairedDevicesFragment);
        assertEquals("Paired Devices", activity.getSupportActionBar().getTitle());

        // Back from a drawer screen returns to HomeFragment and restores the app title, with no
        // idle needed in between.
        activity.onBackPressed();
        assertTrue(activity.getContentFragment() instanceof HomeFragment);
        assertEquals("Auto Bluetooth Connector", activity.getSupportActionBar().getTitle());

        openFromDrawer(activity, 2);
        idle();
        assertTrue(activity.getContentFragment() instanceof SettingsFragment);
        assertEquals("Settings", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void backAtTheBottomExitsOnlyWhenPressedAgainWithinThreeSeconds() throws Exception {
        HomeActivity activity = launch().get();

        // On the home screen, a first back press only warns with a toast and leaves the activity
        // running.
        activity.onBackPressed();
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // The activity reads the wall clock through Calendar
        Thread.sleep(3000);
        // About 3000 ms have passed since the first press, so it no longer counts as recent and
        // this press only warns again.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // Comes straight after the previous press, well inside three seconds, so the activity
        // finishes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void toolbarButtonTogglesTheDrawer() {
        HomeActivity activity = launch().get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ImageButton button = null;
        // Walks the toolbar's children to find its ImageButton; if there were several, the last
        // one would be kept.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                button = (ImageButton) toolbar.getChildAt(i);
            }
        }

        button.performClick();
        // settle() runs after each click so the drawer's state has changed before isDrawerOpen
        // reads it.
        settle(activity);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        button.performClick();
        settle(activity);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
    }
}
