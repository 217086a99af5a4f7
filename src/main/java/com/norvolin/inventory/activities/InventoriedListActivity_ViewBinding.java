/*
 * Binds InventoriedListActivity's list view and routes item clicks to onItemClick, passing only
 * the position; unbind removes both. The one-argument constructor uses the window's decor view as
 * the root, and a missing or wrongly typed view throws during binding. A second unbind throws
 * IllegalStateException, because the first one clears target.
 */
package com.norvolin.inventory.activities;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norvolin.inventory.R;

public class InventoriedListActivity_ViewBinding implements Unbinder {
  private InventoriedListActivity target;

  /**
   * Kept so unbind can detach the item click listener after the target's field is nulled.
   */
  private View listItemsView;

  public InventoriedListActivity_ViewBinding(InventoriedListActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public InventoriedListActivity_ViewBinding(final InventoriedListActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.listView, "field 'listView' and method 'onItemClick'");
    target.listView = Utils.castView(view, R.id.listView, "field 'listView'", ListView.class);
    listItemsView = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        // The parent, row view and id are dropped; the activity looks up the item by position in
        // its own list.
        target.onItemClick(position);
      }
    });
  }

  @Override
  public void unbind() {
    InventoriedListActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.listView = null;

    ((AdapterView<?>) listItemsView).setOnItemClickListener(null);
    listItemsView = null;
  }
}
