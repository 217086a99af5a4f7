/*
 * Passes each delivered result code and bundle to the callback given to setReceiver, and drops the
 * result while none is set. The push service builds one that only logs.
 */
package com.norvolin.inventory.services.receivers;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class QueueReceiver extends ResultReceiver {
	private Receiver receiver;

	public QueueReceiver(Handler handler) {
		super(handler);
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
