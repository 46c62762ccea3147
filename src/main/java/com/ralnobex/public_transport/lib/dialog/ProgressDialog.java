/*
 * Shows a progress dialog whose message, cancel tag and info live in the fragment's arguments
 * Bundle, so a dialog the FragmentManager rebuilds after a configuration change still has them.
 * onCreateDialog builds the platform dialog from those arguments, and onCancel hands the cancel
 * tag and info back to the hosting activity.
 */
package com.ralnobex.public_transport.lib.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

/**
 * A progress dialog kept as a fragment, so it can be found again by tag. Canceling it tells the
 * activity through OnProgressDialogCancel, with the cancel tag and info it was shown with.
 */
public class ProgressDialog extends DialogFragment {
    public static final String DIALOG_TAG = "dialogProgress";

    public interface OnProgressDialogCancel {
        void onProgressDialogCancel(String tag, Bundle info);
    }

    /** Dismisses oldDialog, if any, and shows a new dialog under fragmentTag. */
    public static ProgressDialog showProgressDialog(FragmentManager fm, ProgressDialog oldDialog, String fragmentTag,
            String cancelTag, String message, boolean cancelable, boolean indeterminate, Bundle info) {
        // dismissAllowingStateLoss avoids the exception a plain dismiss raises once the activity
        // has saved its state.
        if (oldDialog != null)
            oldDialog.dismissAllowingStateLoss();
        Bundle args = new Bundle();
        args.putString("cancelTag", cancelTag);
        args.putString("message", message);
        args.putBoolean("indeterminate", indeterminate);
        args.putBundle("info", info);
        ProgressDialog dialog = new ProgressDialog();
        dialog.setArguments(args);
        // With cancelable false, back presses and outside touches do not cancel the dialog, so the
        // activity is not told.
        dialog.setCancelable(cancelable);
        dialog.show(fm, fragmentTag);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.ProgressDialog dialog = new android.app.ProgressDialog(getActivity());
        dialog.setMessage(getArguments().getString("message"));
        dialog.setIndeterminate(getArguments().getBoolean("indeterminate"));
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Dismissing, as showProgressDialog does with an old dialog, does not come here; with no
        // activity, or one without the interface, the cancel goes unreported.
        if (getActivity() instanceof OnProgressDialogCancel)
            ((OnProgressDialogCancel) getActivity()).onProgressDialogCancel(getArguments().getString("cancelTag"), getArguments().getBundle("info"));
    }
}
