/*
 * Hosts one content fragment at a time under a fixed tag, with a navigation fragment in the
 * drawer. The changeContentFragment overloads default to clearStack false, isLoadedFromNav false
 * and addToBackStack true. The full version closes an open drawer, skips reloading a same-class
 * fragment from navigation, optionally clears the back stack, then swaps fragments and refreshes
 * the toolbar. Back presses go first to the current fragment, then pop to the newest named stack
 * entry, otherwise a second press within three seconds finishes the activity. mCurrentFrag is the
 * state shared by loading, toolbar updates and back handling.
 */
package com.draderen.stc.core;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;

import com.draderen.stc.R;
import com.draderen.stc.util.Utility;

import java.util.Calendar;

public abstract class FragmentNavigationActivity extends NavigationBaseActivity implements INavigationFragmentActivity {

    /**
     * Every content fragment is added under this one tag, so findFragmentByTag always yields the
     * fragment currently attached.
     */
    private static final String TAG_FRAGMENT = "FragmentTag";

    private BaseFragment mCurrentFrag;
    /**
     * True only while clearFragmentHistoryStack pops entries, and exposed through isStackClearing.
     */
    private boolean mIsStackClearing;

    private Handler mHandler = new Handler();
    /**
     * Milliseconds allowed between two system back presses for the second one to finish the
     * activity.
     */
    private static final long EXIT_TIME_INTERVAL = 3000;

    /**
     * Starts at 0, so the first back press at the exit point always shows the toast instead of
     * finishing.
     */
    private long lastExitAttemptTime;


    @Override
    protected void attachNavigationView(ViewGroup navContainer) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(navContainer.getId(), getNavigationFragment());
        // Allowing state loss avoids an exception if this runs after the activity state was saved.
        ft.commitAllowingStateLoss();
    }

    protected abstract BaseFragment getNavigationFragment();

    protected abstract int getFragmentContainerId();


    @Override
    public <T extends BaseFragment> void changeContentFragment(BaseFragment baseFragment) {
        changeContentFragment(baseFragment, false);
    }

    @Override
    public <T extends BaseFragment> void changeContentFragment(BaseFragment baseFragment, boolean clearStack) {
        changeContentFragment(baseFragment, clearStack, false);
    }

    @Override
    public <T extends BaseFragment> void changeContentFragment(BaseFragment baseFragment, boolean clearStack, boolean isLoadedFromNav) {
        changeContentFragment(baseFragment, clearStack, isLoadedFromNav, true);
    }

    @Override
    public <T extends BaseFragment> void changeContentFragment(final BaseFragment baseFragment,
                                                               final boolean clearStack, final boolean isLoadedFromNavigation,
                                                               final boolean addToBackStack) {
        boolean shouldWait = false;

        // When the drawer is open, the swap is postponed until after closing starts.
        if (getDrawerLayout().isDrawerOpen(Gravity.LEFT)) {
            getDrawerLayout().closeDrawer(Gravity.LEFT);
            shouldWait = true;
        }

        // When loaded from navigation and the existing fragment is of the same
        // type, do nothing; else change the content fragment
        if (!isLoadedFromNavigation || (mCurrentFrag == null)
                || (mCurrentFrag.getClass() != baseFragment.getClass())) {
            // The flag is set right away, even when loading is delayed, so the fragment carries it
            // before its toolbar is applied.
            baseFragment.setLoadedFromNavigation(isLoadedFromNavigation);

            if (shouldWait) {
                // give the drawer time to close first
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (clearStack) {
                            clearFragmentHistoryStack();
                        }
                        loadContentFragment(baseFragment, addToBackStack);
                    }

                }, 350);
            } else {
                if (clearStack) {
                    clearFragmentHistoryStack();
                }
                loadContentFragment(baseFragment, addToBackStack);
            }
        }
    }

    /*
     * Removes the current content fragment and adds the given one
     */
    private void loadContentFragment(BaseFragment contentFrag, boolean addToBackStack) {
        try {
            FragmentManager mgr = getFragmentManager();
            // Re-read from the manager so the remove targets the fragment actually attached, not a
            // stale reference.
            mCurrentFrag = (BaseFragment) mgr.findFragmentByTag(TAG_FRAGMENT);
            FragmentTransaction ft = mgr.beginTransaction();

            if (mCurrentFrag != null) {
                ft.remove(mCurrentFrag);
            }

            if (contentFrag != null) {
                ft.add(getFragmentContainerId(), contentFrag, TAG_FRAGMENT);
            }

            // Only named entries are targets for processBackPressed; entries added with a null
            // name are popped only together with a named entry below them.
            if (addToBackStack) {
                ft.addToBackStack(contentFrag.toString());
            } else {
                ft.addToBackStack(null);
            }

            ft.commitAllowingStateLoss();

            // Set before the asynchronous commit runs, so the toolbar is updated from the new
            // fragment immediately.
            mCurrentFrag = contentFrag;
            setActionBarTitle();
            setActionBarIcon();
        } catch (Exception e) {
            // Any failure is printed and swallowed, which leaves the toolbar title and icon not
            // updated.
            e.printStackTrace();
        }
    }

    /**
     * This will remove all items in the fragment back stack
     */
    public void clearFragmentHistoryStack() {
        try {
            final FragmentManager manager = getFragmentManager();
            // Pending commits are executed first so the count includes them and each pop acts on a
            // settled stack.
            manager.executePendingTransactions();
            int count = manager.getBackStackEntryCount();
            mIsStackClearing = true;
            for (int i = 0; i < count; i++) {
                manager.popBackStackImmediate();
            }
        } catch (final IllegalStateException e) {
            e.printStackTrace();
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block resets the flag even if a pop throws.
            mIsStackClearing = false;
        }
    }

    /**
     * Any subclass overriding this must call super. Sets the action bar
     * display options
     */
    @Override
    protected void onToolbarCreated(Toolbar toolbar) {
        // Super sets the title and show or hide state first; the display options here are applied
        // on top.
        super.onToolbarCreated(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    private void setActionBarIcon() {
        // Fragments opened from navigation get the drawer indicator; others keep only the up
        // arrow, whose clicks reach processBackPressed(false).
        if (mCurrentFrag.isLoadedFromNavigation()) {
            getDrawerToggle().setDrawerIndicatorEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            getDrawerToggle().setDrawerIndicatorEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        int resId = mCurrentFrag.getToolBarIconResource();
        if (resId > 0) {
            getSupportActionBar().setIcon(resId);
        } else if (resId == 0) {
            getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        } else {
            getSupportActionBar().setIcon(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    protected boolean isHome() {
        return mCurrentFrag == null ? false : mCurrentFrag.isHomeFragment();
    }

    private void setActionBarTitle() {
        // A title drawable becomes the logo and clears the title. A string resource is applied
        // afterwards, so when both are set the logo and text both show. app_name is used only when
        // neither is set.
        int resId = mCurrentFrag.getToolBarTitleDrawable();
        boolean isTitleSet = false;

        if (resId > 0) {
            getSupportActionBar().setLogo(resId);
            getSupportActionBar().setTitle(null);
            isTitleSet = true;
        } else {
            getSupportActionBar().setLogo(new ColorDrawable(Color.TRANSPARENT));
        }

        resId = mCurrentFrag.getActionBarTitleStringResource();
        if (resId > 0) {
            getSupportActionBar().setTitle(resId);
            isTitleSet = true;
        }

        if (!isTitleSet) {
            getSupportActionBar().setTitle(R.string.app_name);
        }
    }

    @Override
    public void onBackPressed() {
        processBackPressed(true);
    }

    @Override
    public void processBackPressed(boolean isFromSystem) {
        try {
            // With no current fragment, or when the fragment consumes the press, nothing else
            // happens.
            if (mCurrentFrag != null && !mCurrentFrag.onBackPressed())
            {
                // An open drawer is closed instead of navigating back.
                if (!getDrawerLayout().isDrawerOpen(Gravity.LEFT)) {
                    FragmentManager mgr = getFragmentManager();
                    mgr.executePendingTransactions();

                    boolean doCheckAndExit = true;

                    // Walks from the top of the stack down and stops before index 0, so the bottom
                    // entry is never popped here. For example, with entries [A named, B named, C
                    // unnamed], C is skipped, then B is popped inclusively together with C,
                    // leaving A. With entries [A, B unnamed], nothing is popped and checkAndExit
                    // runs.
                    for (int i = mgr.getBackStackEntryCount() - 1; i > 0; i--) {
                        FragmentManager.BackStackEntry entry = mgr.getBackStackEntryAt(i);
                        if (!TextUtils.isEmpty(entry.getName())) {
                            mgr.popBackStackImmediate(entry.getId(),
                                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            doCheckAndExit = false;
                            break;
                        }
                    }

                    if (doCheckAndExit) {
                        checkAndExit(isFromSystem);
                    } else {
                        // The pop restored an older fragment, so the current one is read back from
                        // the manager before the toolbar is refreshed.
                        mCurrentFrag = (BaseFragment) mgr
                                .findFragmentByTag(TAG_FRAGMENT);
                        setActionBarTitle();
                        setActionBarIcon();
                    }
                } else {
                    getDrawerLayout().closeDrawer(Gravity.LEFT);
                }
            }

        } catch (final IllegalStateException e) {
            e.printStackTrace();
        } catch (final Exception e) {
            e.printStackTrace();
        }

    }

    private void checkAndExit(boolean isFromSystem) {
        // A toolbar navigation click (isFromSystem false) at the bottom of the stack toggles the
        // drawer instead of exiting.
        if (!isFromSystem) {

            if (getDrawerLayout().isDrawerOpen(Gravity.LEFT)) {
                getDrawerLayout().closeDrawer(Gravity.LEFT);
            } else {
                getDrawerLayout().openDrawer(Gravity.LEFT);
            }
        } else {
            //Double tap to exit
            long currentTime = Calendar.getInstance().getTimeInMillis();
            if (currentTime - lastExitAttemptTime < EXIT_TIME_INTERVAL) {
                finish();
            } else {
                lastExitAttemptTime = currentTime;
                Utility.showToast(this, "Press again to exit");
            }

        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle's indicator with the drawer state once the activity state is restored.
        getDrawerToggle().syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle must see configuration changes to keep its indicator consistent.
        getDrawerToggle().onConfigurationChanged(newConfig);
    }

    @Override
    public boolean isStackClearing() {
        return mIsStackClearing;
    }

    @Override
    public BaseFragment getContentFragment() {
        return mCurrentFrag;
    }


}
