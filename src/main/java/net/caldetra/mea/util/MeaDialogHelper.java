package net.caldetra.mea.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import net.caldetra.mea.controll.Controller;

/**
 * Builds the app's dialogs: get() collects the title and content, createDialog makes the dialog on
 * the current activity and starts the next dialog afresh.
 */
public class MeaDialogHelper {

    private static MeaDialogHelper sInstance = new MeaDialogHelper();

    private String mTitle;
    private View mContentView;

    public static MeaDialogHelper get() {
        return sInstance;
    }

    public MeaDialogHelper setTitle(String title) {
        mTitle = title;
        return this;
    }

    public MeaDialogHelper setContentView(View view) {
        mContentView = view;
        return this;
    }

    /** The dialog with the collected title and content; the listener (may be null) hears it close. */
    public static Dialog createDialog(DialogInterface.OnDismissListener dismissListener) {
        Activity activity = Controller.getInstance().getCurrentActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (sInstance.mTitle != null) {
            builder.setTitle(sInstance.mTitle);
        }
        if (sInstance.mContentView != null) {
            builder.setView(sInstance.mContentView);
        }
        Dialog dialog = builder.create();
        dialog.setOnDismissListener(dismissListener);
        sInstance = new MeaDialogHelper();
        return dialog;
    }
}
