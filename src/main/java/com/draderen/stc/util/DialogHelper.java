/*
 * Shows a message dialog by putting the text into a fresh fragment's argument bundle under
 * "Message" and displaying it over the given activity.
 */
package com.draderen.stc.util;

import android.app.Activity;
import android.os.Bundle;

import com.draderen.stc.ui.fragment.MessageFragment;

public class DialogHelper {

    public static void showDialog(Activity context, String msg) {

        MessageFragment dialog = new MessageFragment();
        Bundle b = new Bundle();
        b.putString("Message", msg);
        // Arguments are attached before show() so the fragment already holds the message when it
        // is created.
        dialog.setArguments(b);
        dialog.show(context);
    }
}
