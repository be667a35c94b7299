/*
 * Shows an alert with one OK button, whose text is the "Message" string from the fragment's
 * arguments.
 */
package com.draderen.stc.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class MessageFragment extends DialogFragment {

    private static final String TAG = "MessageFragment";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments carrying a "Message" string must be set before showing; without any arguments,
        // getArguments() is null and this throws.
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString("Message"))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /**
     * Uses the platform fragment manager of android.app, under the fixed TAG.
     */
    public void show(Activity activity) {
        show(activity.getFragmentManager(), TAG);
    }
}
