/*
 * Builds a "Loading..." ProgressDialog that a touch outside cannot dismiss; the caller must show
 * and dismiss it.
 */
package com.jaldetor.milanbazar.Utility;

import android.app.ProgressDialog;
import android.content.Context;

public class Utility {
    public static ProgressDialog progressDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage("Loading...");
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
