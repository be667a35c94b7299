/*
 * Extends the swap contract with drawer control, the stack-clearing flag and access to the current
 * content fragment.
 */
package com.draderen.stc.core;

public interface INavigationFragmentActivity extends INavigationFragment
{
    boolean isStackClearing();

    void closeDrawer();

    void openDrawer();

    BaseFragment getContentFragment();
}
