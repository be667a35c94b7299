/*
 * Contract for swapping the main content fragment. It is implemented both by BaseFragment, which
 * forwards to its activity, and by FragmentNavigationActivity, which performs the swap.
 */
package com.draderen.stc.core;

/**
 * The shorter overloads fall back to defaults in the implementing activity: clearStack false,
 * isLoadedFromNavigation false and addToBackStack true.
 */
public interface INavigationFragment {

    /**
     * Replaces the current content fragment with the given fragment. The call
     * with this method doesn't clear the stack
     */
    <T extends BaseFragment> void changeContentFragment(BaseFragment baseFragment);

    /**
     * Replaces the current content fragment with the given fragment
     *
     * @param clearStack              if true, will clear the fragment history stack
     */
    <T extends BaseFragment> void changeContentFragment(BaseFragment baseFragment, boolean clearStack);

    /**
     * Replaces the current content fragment with the given fragment
     *
     * @param clearStack              if true, will clear the fragment history stack
     * @param isLoadedFromNavigation  true if the fragment is loaded from the navigation drawer
     */
    <T extends BaseFragment> void changeContentFragment(BaseFragment baseFragment, boolean clearStack, boolean isLoadedFromNavigation);

    /**
     * Replaces the current content fragment with the given fragment
     *
     * @param clearStack              if true, will clear the fragment history stack
     * @param isLoadedFromNavigation  true if the fragment is loaded from the navigation drawer
     * @param addToBackStack          if true, back navigation can return to this fragment
     */
    <T extends BaseFragment> void changeContentFragment(BaseFragment baseFragment, boolean clearStack, boolean isLoadedFromNavigation, boolean addToBackStack);
}
