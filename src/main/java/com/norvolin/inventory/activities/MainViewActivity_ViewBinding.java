/*
 * Binds MainViewActivity's views from a layout root. The season label and the scan button are
 * stored in the activity's fields, and five buttons get debounced click listeners that call the
 * matching activity handler. Every lookup is required, so construction fails if the content view
 * lacks any of these ids. unbind clears the fields and the listeners and may run only once.
 */
package com.norvolin.inventory.activities;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.joanzapata.iconify.widget.IconButton;
import com.norvolin.inventory.R;

public class MainViewActivity_ViewBinding implements Unbinder {
	private MainViewActivity target;

	/**
	 * References to the clicked views are kept only so unbind can detach their listeners; the emdk
	 * one is also the view stored in target.emdkSoftButton.
	 */
	private View emdkBarcodeScanButtonView;
	private View cameraBarcodeScanButtonView;
	private View chooseProductButtonView;
	private View addProductButtonView;
	private View showInventoryButtonView;

	public MainViewActivity_ViewBinding(MainViewActivity target) {
		// The window's decor view is the search root, so any view in the activity's whole
		// hierarchy can be found.
		this(target, target.getWindow().getDecorView());
	}

	public MainViewActivity_ViewBinding(final MainViewActivity target, View source) {
		this.target = target;

		View view;
		target.labelSeasonTitle = Utils.findRequiredViewAsType(source, R.id.label_season_title, "field 'labelSeasonTitle'", TextView.class);
		// One lookup serves both the field and the click handler, so the description names both
		// for the error raised if the id is missing.
		view = Utils.findRequiredView(source, R.id.emdk_barcode_scan_button, "field 'emdkSoftButton' and method 'onEmdkSoftButtonClicked'");
		target.emdkSoftButton = Utils.castView(view, R.id.emdk_barcode_scan_button, "field 'emdkSoftButton'", IconButton.class);
		emdkBarcodeScanButtonView = view;
		// DebouncingOnClickListener ignores clicks that arrive in quick succession, so a fast
		// double tap does not run the handler twice.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onEmdkSoftButtonClicked();
			}
		});
		view = Utils.findRequiredView(source, R.id.button_camera_barcode_scan, "method 'onCameraScanButtonClicked'");
		cameraBarcodeScanButtonView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onCameraScanButtonClicked();
			}
		});
		view = Utils.findRequiredView(source, R.id.button_choose_product, "method 'onChooseProductClicked'");
		chooseProductButtonView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onChooseProductClicked();
			}
		});
		view = Utils.findRequiredView(source, R.id.button_input_product, "method 'onInputProductClicked'");
		addProductButtonView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onInputProductClicked();
			}
		});
		view = Utils.findRequiredView(source, R.id.button_show_inventoried, "method 'onShowInventoryClicked'");
		showInventoryButtonView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onShowInventoryClicked();
			}
		});
	}

	@Override
	public void unbind() {
		MainViewActivity target = this.target;
		// Clearing target first makes unbind single-use: a second call finds null here and throws
		// instead of detaching the listeners again.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.labelSeasonTitle = null;
		target.emdkSoftButton = null;

		// Removing each listener drops the anonymous class's reference to the activity, so the
		// views no longer hold it.
		emdkBarcodeScanButtonView.setOnClickListener(null);
		emdkBarcodeScanButtonView = null;
		cameraBarcodeScanButtonView.setOnClickListener(null);
		cameraBarcodeScanButtonView = null;
		chooseProductButtonView.setOnClickListener(null);
		chooseProductButtonView = null;
		addProductButtonView.setOnClickListener(null);
		addProductButtonView = null;
		showInventoryButtonView.setOnClickListener(null);
		showInventoryButtonView = null;
	}
}
