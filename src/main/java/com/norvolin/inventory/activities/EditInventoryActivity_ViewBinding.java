/*
 * Binds EditInventoryActivity's annotated fields to views found under a root view and routes
 * clicks on the save button to saveButtonClicked. unbind reverses this. The one-argument
 * constructor uses the window's decor view as the root. Each lookup throws if the view is missing
 * or of another type, naming the quoted field in the message. unbind works once; a second call
 * throws IllegalStateException.
 */
package com.norvolin.inventory.activities;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norvolin.inventory.R;

public class EditInventoryActivity_ViewBinding implements Unbinder {
  private EditInventoryActivity target;

  /**
   * Kept apart from the target's field so that unbind can still remove the click listener after it
   * nulls that field.
   */
  private View buttonSaveView;

  public EditInventoryActivity_ViewBinding(EditInventoryActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public EditInventoryActivity_ViewBinding(final EditInventoryActivity target, View source) {
    this.target = target;

    View view;
    target.labelProductBarcode = Utils.findRequiredViewAsType(source, R.id.label_product_barcode, "field 'labelProductBarcode'", TextView.class);
    target.labelProductName = Utils.findRequiredViewAsType(source, R.id.label_product_name, "field 'labelProductName'", TextView.class);
    target.inputProductAmount = Utils.findRequiredViewAsType(source, R.id.input_product_amount, "field 'inputProductAmount'", EditText.class);
    target.inputProductComment = Utils.findRequiredViewAsType(source, R.id.input_product_comment, "field 'inputProductComment'", EditText.class);
    // One lookup serves both the buttonSave field and the click method; the view is then cast for
    // the field.
    view = Utils.findRequiredView(source, R.id.button_save, "field 'buttonSave' and method 'saveButtonClicked'");
    target.buttonSave = Utils.castView(view, R.id.button_save, "field 'buttonSave'", Button.class);
    buttonSaveView = view;
    // The debouncing listener filters out rapid repeated clicks before calling saveButtonClicked.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.saveButtonClicked();
      }
    });
  }

  @Override
  public void unbind() {
    EditInventoryActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target here makes any later unbind fail at the null check above.
    this.target = null;

    target.labelProductBarcode = null;
    target.labelProductName = null;
    target.inputProductAmount = null;
    target.inputProductComment = null;
    target.buttonSave = null;

    buttonSaveView.setOnClickListener(null);
    buttonSaveView = null;
  }
}
