/*
 * Forwards each result delivered to this ResultReceiver to the callback given to setReceiver; a
 * result that arrives while no callback is set is dropped.
 */
package com.norvolin.inventory.services.receivers;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class FetchReceiver extends ResultReceiver {
	private Receiver receiver;
	private ProgressDialog pd;

	public FetchReceiver(Handler handler, Context context) {
		super(handler);
		pd = new ProgressDialog(context);
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		if (receiver != null) {
			receiver.onReceiveResult(resultCode, resultData);
		}
	}

	public void setReceiver(Receiver receiver) {
		this.receiver = receiver;
	}

	public interface Receiver {
		void onReceiveResult(int resultCode, Bundle resultData);
	}
}
