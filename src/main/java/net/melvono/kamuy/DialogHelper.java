/*
 * Builds a non-cancelable, indeterminate progress dialog showing the given message; callers must
 * dismiss it themselves, because back presses and outside taps cannot.
 */
package net.melvono.kamuy;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

public class DialogHelper {

    public static Dialog createIndeterminateProgressDialog(Context context, String message) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        return progressDialog;
    }

}
