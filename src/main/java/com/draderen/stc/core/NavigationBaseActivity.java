/*
 * Places a drawer layout between the base container and the activity's own content. The
 * addToContainer override inflates the navigation layout, puts the content view into its content
 * frame and lets the subclass attach the drawer view. It then calls the base addToContainer, which
 * installs the toolbar, and only then builds the drawer toggle, which needs that toolbar. Device
 * back presses and toolbar navigation clicks both go through processBackPressed, with a flag
 * telling them apart. By default that method falls back to the platform back behaviour.
 */
package com.draderen.stc.core;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.draderen.stc.R;

public abstract class NavigationBaseActivity extends BaseActivity {

    private FrameLayout flContentContainer;

    private FrameLayout flDrawerContainer;

    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;

    @Override
    protected View addToContainer(View view, ViewGroup viewGroup) {
        // Inflated with viewGroup as parent so its params resolve, but not attached;
        // super.addToContainer adds it.
        View navView = layoutInflater.inflate(R.layout.view_nav_base_container, viewGroup, false);

        flContentContainer = navView.findViewById(R.id.content_frame);
        flDrawerContainer = navView.findViewById(R.id.left_drawer);
        mDrawerLayout = navView.findViewById(R.id.drawer_layout);

        flContentContainer.addView(view);

        // The drawer view is attached before the toolbar setup runs.
        attachNavigationView(flDrawerContainer);

        View completeView = super.addToContainer(navView, viewGroup);


        // This must run after super.addToContainer, because the toolbar is only found and stored
        // inside that call; before it, getToolbar() returns null.
        initDrawer();

        return completeView;
    }

    private void initDrawer() {

        // Both accessibility descriptions for opening and closing use the app_name string.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, getToolbar(), R.string.app_name,
                R.string.app_name) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                NavigationBaseActivity.this.onDrawerClosed();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                NavigationBaseActivity.this.onDrawerOpened();

            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // The toggle sends navigation button clicks here when its drawer indicator is disabled.
        mDrawerToggle.setToolbarNavigationClickListener(navigationButtonClickListener);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    private View.OnClickListener navigationButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passing false marks the press as coming from the toolbar, so
            // FragmentNavigationActivity toggles the drawer rather than running the double-press
            // exit.
            processBackPressed(false);
        }
    };

    protected void onDrawerOpened() {

    }

    protected void onDrawerClosed() {

    }

    protected abstract void attachNavigationView(ViewGroup navigationContainer);

    /**
     * Package-private so only this package's subclasses can reach the drawer and toggle.
     */
    DrawerLayout getDrawerLayout() {
        return this.mDrawerLayout;
    }

    ActionBarDrawerToggle getDrawerToggle() {
        return this.mDrawerToggle;
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(Gravity.LEFT);
    }

    public void openDrawer() {
        mDrawerLayout.openDrawer(Gravity.LEFT);

    }

    @Override
    public void onBackPressed() {
        processBackPressed(true);
    }

    /**
     * The flag is ignored here; every press reaches the platform back handling unless a subclass
     * overrides this.
     */
    public void processBackPressed(boolean isDeviceBackPressed) {
        super.onBackPressed();
    }

}
