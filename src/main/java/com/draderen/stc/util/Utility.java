/*
 * Two small helpers: a short toast, and reflective creation of fragments.
 */
package com.draderen.stc.util;

import android.content.Context;
import android.widget.Toast;

import com.draderen.stc.core.BaseFragment;

public class Utility {

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The class needs an accessible no-argument constructor; any exception from creating it comes
     * back as an unchecked IllegalStateException wrapping the cause.
     */
    public static <T extends BaseFragment> T createFragmentInstance(Class<T> fragmentClass) {
        try {
            return fragmentClass.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
