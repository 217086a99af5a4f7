/*
 * Sets the three annotated view fields of ProbeListActivity by resource id, and unbind sets them
 * back to null. The one-argument constructor searches the window's decor view.
 */
package com.norvolin.base.activities;

import android.support.design.widget.CoordinatorLayout;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norvolin.base.R;
import com.norvolin.base.views.EmptyRecyclerView;

public class ProbeListActivity_ViewBinding implements Unbinder {
  private ProbeListActivity target;

  public ProbeListActivity_ViewBinding(ProbeListActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public ProbeListActivity_ViewBinding(ProbeListActivity target, View source) {
    this.target = target;

    // findRequiredView fails at once if an id is absent from the layout; the string names the
    // field in that error.
    target.btDevicesRecyclerView = Utils.findRequiredViewAsType(source, R.id.btDevicesRecyclerView, "field 'btDevicesRecyclerView'", EmptyRecyclerView.class);
    target.emptyView = Utils.findRequiredView(source, R.id.empty_view, "field 'emptyView'");
    target.coordinatorLayout = Utils.findRequiredViewAsType(source, R.id.probe_list_coordinator, "field 'coordinatorLayout'", CoordinatorLayout.class);
  }

  @Override
  public void unbind() {
    ProbeListActivity target = this.target;
    // A second unbind throws, because target is nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btDevicesRecyclerView = null;
    target.emptyView = null;
    target.coordinatorLayout = null;
  }
}
