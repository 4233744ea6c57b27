/*
 * Shows and hides one app-wide progress dialog held in a static field, and shows short toasts.
 */
package com.quarania.streamnow.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.quarania.streamnow.R;

public class UiUtils {
    private static ProgressDialog loadingDialog;

    /**
     * Shows one blocking progress dialog, in place of any that is still shown.
     */
    public static void showLoadingDialog(Context context) {
        // Dismissing first keeps at most one dialog on screen. Two shows in a row therefore need
        // only one hide.
        hideLoadingDialog();
        // The dialog is indeterminate and cannot be cancelled, so only hideLoadingDialog removes
        // it.
        loadingDialog = ProgressDialog.show(context, null, context.getString(R.string.please_wait), true, false);
    }

    public static void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }

    public static void showShortToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
