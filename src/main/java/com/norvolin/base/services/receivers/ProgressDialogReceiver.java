/*
 * Turns progress result codes into UI. START shows a non-cancelable progress dialog with the
 * message, UPDATE changes its text, and FINISH and ERROR close it. ERROR, FAILURE, SUCCESS and
 * sometimes FINISH also show toasts. After each step an optional Listener gets the matching
 * callback. Each message is read from the bundle under the key named like its code, so senders
 * must use those keys.
 */
package com.norvolin.base.services.receivers;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.norvolin.base.views.ToastMaker;

public class ProgressDialogReceiver extends ResultReceiver {

	/**
	 * Created once in the constructor and reused across START and FINISH cycles.
	 */
	private ProgressDialog dialog;
	private Context context;
    private Listener listener = null;
    private ToastMaker toastMaker;

	public interface Listener {
        void onStart();
        void onUpdate();
        void onFinish();
        void onError();
        void onSuccess();
        void onFailure();
    }

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public ProgressDialogReceiver(Handler handler, Context context) {
		super(handler);
		this.context = context;
        this.toastMaker = new ToastMaker(context);
		initProgressDialog();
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
			case Progress.SUCCESS:
				success(resultData);
				break;
			case Progress.FAILURE:
				failure(resultData);
				break;
			default:
				// An unknown code throws on the thread that delivers results, rather than being
				// ignored.
				throw new IllegalStateException(
						"Not valid resultcode in ProgressDialogReceiver");
		}
	}

	private void initProgressDialog() {
		dialog = new ProgressDialog(context);
		dialog.setCancelable(false);
	}

	private void closeDialog() {
		// This check lets FINISH or ERROR arrive without a prior START without failing.
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	private void start(Bundle resultData) {
		String message = resultData.getString(Progress.MESSAGE_START);
		dialog.setMessage(message);
		dialog.show();
        if(listener != null){
            listener.onStart();
        }
    }

	private void update(Bundle resultData) {
		String message = resultData.getString(Progress.MESSAGE_UPDATE);
		dialog.setMessage(message);
        if(listener != null){
            listener.onUpdate();
        }
	}

	private void finish(Bundle resultData) {
		String message = resultData.getString(Progress.MESSAGE_FINISH);
		// A missing FINISH message becomes empty so the length check below cannot fail on null.
		if (message==null) {
            message="";
        }
		closeDialog();
		// The success toast is skipped when the bundle also carries a FAILURE message, or when the
		// finish message is empty.
		if(resultData.getString(Progress.MESSAGE_FAILURE)==null) {
            if(message.length()>0) {
                toastMaker.showSuccessToast(message);
            }
        }
        if(listener != null){
            listener.onFinish();
        }
	}

	private void error(Bundle resultData) {
		String message = resultData.getString(Progress.MESSAGE_ERROR);
		closeDialog();
        toastMaker.showErrorToast(message);
        if(listener != null){
            listener.onError();
        }
	}

	/**
	 * SUCCESS and FAILURE leave the dialog open; only FINISH or ERROR close it.
	 */
	private void success(Bundle resultData) {
		String message = resultData.getString(Progress.MESSAGE_SUCCESS);
        toastMaker.showSuccessToast(message);
        if(listener != null){
            listener.onSuccess();
        }
	}

	private void failure(Bundle resultData) {
		String message = resultData.getString(Progress.MESSAGE_FAILURE);
        toastMaker.showErrorToast(message);
        if(listener != null){
            listener.onFailure();
        }
	}

}
