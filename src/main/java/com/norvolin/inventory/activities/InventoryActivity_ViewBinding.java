/*
 * Connects InventoryActivity's annotated view fields to the views under a given root and routes
 * clicks on the save button to saveButtonClicked. The one-argument constructor uses the window's
 * decor view as the root. unbind clears every field and the listener and may be called only once.
 */
package com.norvolin.inventory.activities;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norvolin.inventory.R;

public class InventoryActivity_ViewBinding implements Unbinder {
  /**
   * Null after unbind; a second unbind sees this and throws.
   */
  private InventoryActivity target;

  /**
   * Kept so unbind can detach the click listener from the same view it was set on.
   */
  private View view2131296311;

  public InventoryActivity_ViewBinding(InventoryActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public InventoryActivity_ViewBinding(final InventoryActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws, naming the quoted field, if the layout lacks the id or the view has
    // another type.
    target.labelProductTitle = Utils.findRequiredViewAsType(source, R.id.label_product_title, "field 'labelProductTitle'", TextView.class);
    target.labelBarcode = Utils.findRequiredViewAsType(source, R.id.label_product_barcode, "field 'labelBarcode'", TextView.class);
    target.inputProductName = Utils.findRequiredViewAsType(source, R.id.input_product_name, "field 'inputProductName'", EditText.class);
    target.inputProductUnit = Utils.findRequiredViewAsType(source, R.id.input_product_unit, "field 'inputProductUnit'", Spinner.class);
    target.inputAmount = Utils.findRequiredViewAsType(source, R.id.input_product_amount, "field 'inputAmount'", EditText.class);
    target.inputPrice = Utils.findRequiredViewAsType(source, R.id.input_product_price, "field 'inputPrice'", EditText.class);
    target.inputComment = Utils.findRequiredViewAsType(source, R.id.input_product_comment, "field 'inputComment'", EditText.class);
    // The save button is looked up once, then cast into the field and given the click listener.
    view = Utils.findRequiredView(source, R.id.button_save, "field 'buttonSave' and method 'saveButtonClicked'");
    target.buttonSave = Utils.castView(view, R.id.button_save, "field 'buttonSave'", Button.class);
    view2131296311 = view;
    // DebouncingOnClickListener ignores a click that comes right after another, so a quick double
    // tap does not trigger two saves.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.saveButtonClicked();
      }
    });
  }

  @Override
  public void unbind() {
    InventoryActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.labelProductTitle = null;
    target.labelBarcode = null;
    target.inputProductName = null;
    target.inputProductUnit = null;
    target.inputAmount = null;
    target.inputPrice = null;
    target.inputComment = null;
    target.buttonSave = null;

    // Removing the listener keeps later clicks from calling into an activity whose view fields are
    // now null.
    view2131296311.setOnClickListener(null);
    view2131296311 = null;
  }
}
