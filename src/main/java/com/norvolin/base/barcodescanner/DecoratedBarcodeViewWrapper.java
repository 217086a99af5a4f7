/*
 * Forwards scan, torch and visibility calls to a DecoratedBarcodeView given through setView, and
 * ignores them while no view is set. Once registered as a lifecycle observer, it pauses and
 * resumes the view along with its owner. On destroy it drops the view, so every later call is a
 * no-op until setView is called again.
 */
package com.norvolin.base.barcodescanner;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

class DecoratedBarcodeViewWrapper implements LifecycleObserver {

	private DecoratedBarcodeView view;

	private boolean isAttachedToView() {
		return view != null;
	}

	void decodeContinuous(BarcodeCallback callback) {
		if (isAttachedToView())
			view.decodeContinuous(callback);
	}

	void decodeSingle(BarcodeCallback callback) {
		if (isAttachedToView())
			view.decodeSingle(callback);
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
	void destroy() {
		// Clearing the reference lets the view be released with its owner, and it makes each
		// forwarding method skip its call.
		view = null;
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
	void pause() {
		if (isAttachedToView())
			view.pause();
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
	void resume() {
		if (isAttachedToView())
			view.resume();
	}

	void setTorchOff() {
		if (isAttachedToView())
			view.setTorchOff();
	}

	void setTorchOn() {
		if (isAttachedToView())
			view.setTorchOn();
	}

	void setView(DecoratedBarcodeView view) {
		this.view = view;
	}

	void setVisibility(int visibility) {
		if (isAttachedToView())
			view.setVisibility(visibility);
	}

}
