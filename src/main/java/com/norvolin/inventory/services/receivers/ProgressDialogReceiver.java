/*
 * Turns progress results from a background service into a non-cancelable progress dialog plus
 * toasts. START sets the message and shows the dialog, UPDATE changes only its text, and FINISH or
 * ERROR close it and show a success or error toast. The dialog is built once in the constructor
 * and reused for every result, so START should come first for the message to be seen. FINISH also
 * ends the hosting screen.
 */
package com.norvolin.inventory.services.receivers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.norvolin.base.services.receivers.Progress;
import com.norvolin.base.views.ToastMaker;

/**
 * Shows a progress dialog driven by the Progress codes START, UPDATE, FINISH and ERROR. Each reads
 * the bundle key of the same name. Any other code throws.
 */
public class ProgressDialogReceiver extends ResultReceiver {
    private ProgressDialog dialog;
    private Listener listener;
    private Context context;
    private ToastMaker toastMaker;

    public ProgressDialogReceiver(Handler handler, Context context) {
        super(handler);
        this.context = context;
        toastMaker = new ToastMaker(context);
        initProgressDialog();
    }

    private void closeDialog() {
        // This check lets FINISH or ERROR arrive without a prior START. For example, the push
        // service sends only ERROR when there is no network.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void error(Bundle resultData) {
        String error = resultData.getString(Progress.MESSAGE_ERROR);
        closeDialog();
        toastMaker.showErrorToast(error);
    }

    private void finish(Bundle resultData) {
        String finish = resultData.getString(Progress.MESSAGE_FINISH);
        closeDialog();
        toastMaker.showSuccessToast(finish);
        ((Activity) context).finish();
    }

    private void initProgressDialog() {
        dialog = new ProgressDialog(context);
        // The user cannot dismiss the dialog with back; only FINISH or ERROR close it.
        dialog.setCancelable(false);
    }

    private void start(Bundle resultData) {
        String start = resultData.getString(Progress.MESSAGE_START);
        dialog.setMessage(start);
        dialog.show();
    }

    private void update(Bundle resultData) {
        String update = resultData.getString(Progress.MESSAGE_UPDATE);
        dialog.setMessage(update);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        switch (resultCode) {
            case Progress.START:
                start(resultData);
                break;
            case Progress.UPDATE:
                update(resultData);
                break;
            case Progress.FINISH:
                finish(resultData);
                break;
            case Progress.ERROR:
                error(resultData);
                break;
            default:
                throw new IllegalStateException("Not valid resultcode in ProgressDialogReceiver");
        }
    }

    public interface Listener {
        void onError();
        void onFinish();
        void onStart();
        void onUpdate();
    }
}
