/*
 * Binds StartActivity's user name label and wires the start-inventory and log-out buttons to
 * debounced listeners that call the activity's handlers. Every lookup is required, so a layout
 * missing one of these ids fails at bind time. unbind clears the label and both listeners and may
 * run only once.
 */
package com.norvolin.inventory.activities;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norvolin.inventory.R;

public class StartActivity_ViewBinding implements Unbinder {
	private StartActivity target;

	/**
	 * Kept only so unbind can remove their click listeners.
	 */
	private View startInventoryButtonView;
	private View logOutButtonView;

	public StartActivity_ViewBinding(StartActivity target) {
		this(target, target.getWindow().getDecorView());
	}

	public StartActivity_ViewBinding(final StartActivity target, View source) {
		this.target = target;

		View view;
		target.labelUserName = Utils.findRequiredViewAsType(source, R.id.label_user_name, "field 'labelUserName'", TextView.class);
		view = Utils.findRequiredView(source, R.id.start_start_inventory_button, "method 'onStartInventoryClicked'");
		startInventoryButtonView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onStartInventoryClicked();
			}
		});
		view = Utils.findRequiredView(source, R.id.button_log_out, "method 'onLogoutButtonClicked'");
		logOutButtonView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onLogoutButtonClicked();
			}
		});
	}

	@Override
	public void unbind() {
		StartActivity target = this.target;
		// Because target is set to null below, a second unbind throws here.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.labelUserName = null;

		startInventoryButtonView.setOnClickListener(null);
		startInventoryButtonView = null;
		logOutButtonView.setOnClickListener(null);
		logOutButtonView = null;
	}
}
