/*
 * Base for content fragments hosted by a navigation activity. Its toolbar hooks return 0 by
 * default and are read by FragmentNavigationActivity whenever the fragment becomes current.
 * Progress and navigation calls forward to the host only when getActivity() is a BaseActivity or
 * an INavigationFragment. Otherwise, including when detached and getActivity() is null, they do
 * nothing.
 */
package com.draderen.stc.core;

import android.app.Fragment;
import android.os.Handler;

public abstract class BaseFragment extends Fragment implements INavigationFragment {

    /**
     * Set by the navigation activity before loading. It decides whether the toolbar shows the
     * drawer indicator or only the up arrow.
     */
    private boolean isLoadedFromNav;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment;
     * delayed hides run on that thread.
     */
    protected Handler mHandler = new Handler();

    /**
     * Returns the resource id of the action bar icon resource
     */
    public int getToolBarIconResource() {
        // Read by setActionBarIcon: a value above 0 sets that icon, 0 uses the launcher icon, and
        // a negative value sets a transparent icon.
        return 0;
    }

    /**
     * Returns the resource id of a drawable resource. Returning a value > 0 will
     * set the toolbar logo instead of the default title
     */
    public int getToolBarTitleDrawable() {
        return 0;
    }

    /**
     * Returns the string resource id to be used as action bar title. Used
     * whenever it returns a value > 0
     */
    public int getActionBarTitleStringResource() {
        return 0;
    }

    public boolean isLoadedFromNavigation() {
        return this.isLoadedFromNav;
    }

    public void setLoadedFromNavigation(boolean val) {
        this.isLoadedFromNav = val;
    }

    public boolean isHomeFragment() {
        return false;
    }

    /**
     * Returning true tells processBackPressed that the fragment consumed the press, so no
     * back-stack pop or exit happens.
     */
    public boolean onBackPressed() {
        return false;
    }

    public void onFragmentReloaded() {

    }

    public void showProgress(String message) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showProgress(message);
        }
    }

    public void hideProgress() {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).hideProgress();
        }
    }

    /**
     * Removing first keeps at most one pending hide, and each call restarts the delay. For
     * example, hideProgress(500) followed 100 ms later by hideProgress(2000) hides at about 2100
     * ms.
     */
    public void hideProgress(long delay) {
        mHandler.removeCallbacks(hideProgressRunnable);
        mHandler.postDelayed(hideProgressRunnable, delay);
    }

    private Runnable hideProgressRunnable = new Runnable() {
        @Override
        public void run() {
            hideProgress();
        }
    };

    @Override
    public <T extends BaseFragment> void changeContentFragment(BaseFragment baseFragment) {
        // This overload and the ones below only delegate; the defaults for omitted flags are
        // applied by the activity's implementation.
        if (getActivity() instanceof INavigationFragment) {
            ((INavigationFragment) getActivity()).changeContentFragment(baseFragment);
        }
    }

    @Override
    public <T extends BaseFragment> void changeContentFragment(BaseFragment baseFragment, boolean clearStack) {
        if (getActivity() instanceof INavigationFragment) {
            ((INavigationFragment) getActivity()).changeContentFragment(baseFragment, clearStack);
        }
    }

    @Override
    public <T extends BaseFragment> void changeContentFragment(BaseFragment baseFragment,
                                                               boolean clearStack, boolean isLoadedFromNavigation) {
        if (getActivity() instanceof INavigationFragment) {
            ((INavigationFragment) getActivity()).changeContentFragment(baseFragment, clearStack, isLoadedFromNavigation);
        }
    }

    @Override
    public <T extends BaseFragment> void changeContentFragment(BaseFragment baseFragment, boolean clearStack,
                                                               boolean isLoadedFromNavigation, boolean addToStack) {
        if (getActivity() instanceof INavigationFragment) {
            ((INavigationFragment) getActivity()).changeContentFragment(baseFragment, clearStack, isLoadedFromNavigation, addToStack);
        }
    }

}
