/*
 * Forwards each result to a Receiver set at run time; results that arrive while none is set are
 * dropped.
 */
package com.norvolin.base.services.receivers;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class QueueReceiver extends ResultReceiver {

	public interface Receiver {
		void onReceiveResult(int resultCode, Bundle resultData);
	}

	private Receiver receiver;

	public QueueReceiver(Handler handler) {
		super(handler);
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		// Send the result to the attached receiver
		if (receiver != null) {
			receiver.onReceiveResult(resultCode, resultData);
		}
	}

	/**
	 * Passing null detaches the current receiver.
	 */
	public void setReceiver(Receiver receiver) {
		this.receiver = receiver;
	}

}
