/*
 * Shows each progress message as a short toast, reading it from the bundle under the key that
 * matches the code. Only START, UPDATE, FINISH and ERROR are accepted; SUCCESS, FAILURE and any
 * other code throw IllegalStateException.
 */
package com.norvolin.base.services.receivers;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.widget.Toast;

public class ProgressReceiver extends ResultReceiver {

	private Context context;

	public ProgressReceiver(Handler handler, Context context) {
		super(handler);
		this.context = context;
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
			throw new IllegalStateException(
					"Not valid resultcode in ProgressReceiver");
		}
	}

	private void start(Bundle resultData) {
		String message = resultData.getString(Progress.MESSAGE_START);
		// Toast.makeText needs a thread with a Looper, so results must be delivered on one, such
		// as through a main-thread Handler.
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	private void update(Bundle resultData) {
		String message = resultData.getString(Progress.MESSAGE_UPDATE);
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	private void finish(Bundle resultData) {
		String message = resultData.getString(Progress.MESSAGE_FINISH);
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	private void error(Bundle resultData) {
		String message = resultData.getString(Progress.MESSAGE_ERROR);
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

}
