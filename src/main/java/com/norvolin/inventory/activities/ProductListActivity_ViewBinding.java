/*
 * Binds ProductListActivity's RecyclerView field to the rvProducts view and fails at bind time if
 * the layout lacks it. A single unbind call clears the field.
 */
package com.norvolin.inventory.activities;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norvolin.inventory.R;

public class ProductListActivity_ViewBinding implements Unbinder {
	private ProductListActivity target;

	public ProductListActivity_ViewBinding(ProductListActivity target) {
		this(target, target.getWindow().getDecorView());
	}

	public ProductListActivity_ViewBinding(ProductListActivity target, View source) {
		this.target = target;

		target.rvProducts = Utils.findRequiredViewAsType(source, R.id.rvProducts, "field 'rvProducts'", RecyclerView.class);
	}

	@Override
	public void unbind() {
		ProductListActivity target = this.target;
		// A null target means unbind has already run.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.rvProducts = null;
	}
}
