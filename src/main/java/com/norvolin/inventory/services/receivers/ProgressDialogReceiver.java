package com.norvolin.inventory.services.receivers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.norvolin.base.views.ToastMaker;

/**
 * Shows a progress dialog driven by result codes: 0 START, 1 UPDATE, 2 FINISH, 3 ERROR. Each reads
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
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void error(Bundle resultData) {
        String error = resultData.getString("ERROR");
        closeDialog();
        toastMaker.showErrorToast(error);
    }

    /**
     * Casts context to Activity, so this receiver must be built with an Activity. A successful
     * finish closes that screen.
     */
    private void finish(Bundle resultData) {
        String finish = resultData.getString("FINISH");
        closeDialog();
        toastMaker.showSuccessToast(finish);
        ((Activity) context).finish();
    }

    private void initProgressDialog() {
        dialog = new ProgressDialog(context);
        // The user cannot dismiss the dialog. Only finish or error closes it.
        dialog.setCancelable(false);
    }

    private void start(Bundle resultData) {
        String start = resultData.getString("START");
        dialog.setMessage(start);
        dialog.show();
    }

    private void update(Bundle resultData) {
        String update = resultData.getString("UPDATE");
        dialog.setMessage(update);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        switch (resultCode) {
            case 0:
                start(resultData);
                break;
            case 1:
                update(resultData);
                break;
            case 2:
                finish(resultData);
                break;
            case 3:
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
