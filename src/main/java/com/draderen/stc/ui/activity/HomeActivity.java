/*
 * Hosts the home screen: the FragmentNavigationActivity base takes the NavigationFragment and the
 * container id from the two overrides, and onCreate places a HomeFragment in that container.
 */
package com.draderen.stc.ui.activity;

import android.os.Bundle;

import com.draderen.stc.R;
import com.draderen.stc.core.BaseFragment;
import com.draderen.stc.core.FragmentNavigationActivity;
import com.draderen.stc.ui.fragment.HomeFragment;
import com.draderen.stc.ui.fragment.NavigationFragment;

public class HomeActivity extends FragmentNavigationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, because the fragment container changeContentFragment fills
        // lives in it.
        setContentView(R.layout.activity_home);
        // After a recreation the fragment manager restores the shown fragment itself, so adding
        // one here would stack a second copy.
        if (savedInstanceState == null) {
            // Loaded the way the drawer's Home item loads it
            changeContentFragment(new HomeFragment(), true, true);
        }
    }

    @Override
    protected BaseFragment getNavigationFragment() {
        return new NavigationFragment();
    }

    @Override
    protected int getFragmentContainerId() {
        return R.id.fragment_container;
    }
}
