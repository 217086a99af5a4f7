/*
 * Wraps one non-cancelable ProgressDialog created at construction. show sets the message and opens
 * it only when hidden, and dismiss closes it only when showing, so repeated calls do nothing.
 */
package com.norvolin.base.views.widgets;

import android.app.ProgressDialog;
import android.content.Context;

public class LoadingDialog {

    private ProgressDialog progressDialog;

    public LoadingDialog(Context context){
        super();

        if(progressDialog == null){
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
        }
    }

    public void dismiss() {

        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    public void show(String text) {
        // While the dialog is showing, a new text is ignored rather than replacing the current
        // message.
        if(progressDialog != null && !progressDialog.isShowing()){
            progressDialog.setMessage(text);
            progressDialog.show();
        }
    }


}
