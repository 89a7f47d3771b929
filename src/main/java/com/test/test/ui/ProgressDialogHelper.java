/*
 * Keeps only the latest dialog: each showProgress builds a new Dialog on the stored activity and
 * overwrites the field, so dismissProgress closes just that one.
 */
package com.test.test.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;

import com.snowwhiteapps.downloader.R;

// Shows and dismisses a non-cancelable progress dialog.
public class ProgressDialogHelper {

    Activity activity;
    Dialog progressDialog;

    public ProgressDialogHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Does nothing before a showProgress.
     */
    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * The dialog has no title and can't be closed by back or an outside tap, so it stays until
     * dismissProgress is called.
     */
    public void showProgress() {

        progressDialog = new Dialog(activity);

        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setCancelable(false);
        progressDialog.setContentView(R.layout.new_progress_dailog_layout);
        progressDialog.show();
    }
}
