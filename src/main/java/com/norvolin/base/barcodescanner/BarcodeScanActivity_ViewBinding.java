/*
 * Connects BarcodeScanActivity's views and click handlers. Each view is found by id in a source
 * view, cast to the field's type and assigned to the activity, and a DebouncingOnClickListener is
 * attached that calls the matching activity method. Each clickable view is also kept in its own
 * field so unbind can later remove its listener. The one-argument constructor uses the window's
 * decor view as the source, so it must run after setContentView. unbind clears the target and
 * every field, and a second call throws IllegalStateException.
 */
package com.norvolin.base.barcodescanner;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.joanzapata.iconify.widget.IconButton;
import com.joanzapata.iconify.widget.IconTextView;
import com.norvolin.base.R;

public class BarcodeScanActivity_ViewBinding implements Unbinder {
  private BarcodeScanActivity target;

  private View view2131492887;

  private View view2131492878;

  private View view2131492886;

  private View view2131492890;

  private View view2131492900;

  private View view2131492880;

  public BarcodeScanActivity_ViewBinding(BarcodeScanActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public BarcodeScanActivity_ViewBinding(final BarcodeScanActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing from the layout or the view has a
    // different type, naming the field in the message, so a layout change fails at bind time
    // instead of later with a null field.
    target.barcodeScanViewContainer = Utils.findRequiredViewAsType(source, R.id.barcode_view_container, "field 'barcodeScanViewContainer'", RelativeLayout.class);
    target.barcodeListContainer = Utils.findRequiredViewAsType(source, R.id.barcode_list_container, "field 'barcodeListContainer'", LinearLayout.class);
    target.barcodesRecyclerView = Utils.findRequiredViewAsType(source, R.id.scanner_codes, "field 'barcodesRecyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.action_scan, "field 'scanButton' and method 'onEmdkSoftButtonClicked'");
    target.scanButton = Utils.castView(view, R.id.action_scan, "field 'scanButton'", IconButton.class);
    view2131492887 = view;
    // DebouncingOnClickListener suppresses rapid repeated clicks, so a quick double tap on a
    // button runs its handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEmdkSoftButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.action_flash, "field 'flashButton' and method 'onFlashButtonClicked'");
    target.flashButton = Utils.castView(view, R.id.action_flash, "field 'flashButton'", IconButton.class);
    view2131492878 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFlashButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.action_pause, "field 'pauseButton' and method 'onPauseButtonClicked'");
    target.pauseButton = Utils.castView(view, R.id.action_pause, "field 'pauseButton'", IconButton.class);
    view2131492886 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPauseButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.action_send, "field 'sendButton' and method 'onSendButtonClicked'");
    target.sendButton = Utils.castView(view, R.id.action_send, "field 'sendButton'", IconButton.class);
    view2131492890 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSendButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.barcode_pause_overlay, "field 'pauseOverlay' and method 'onPauseOverlayClicked'");
    target.pauseOverlay = Utils.castView(view, R.id.barcode_pause_overlay, "field 'pauseOverlay'", IconTextView.class);
    view2131492900 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPauseOverlayClicked();
      }
    });
    // The keyboard button gets no field, only its listener, which matches the activity having no
    // @BindView for action_keyboard.
    view = Utils.findRequiredView(source, R.id.action_keyboard, "method 'onKeyboardButtonClicked'");
    view2131492880 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onKeyboardButtonClicked();
      }
    });
  }

  @Override
  public void unbind() {
    BarcodeScanActivity target = this.target;
    // target is cleared right after this check, so any later call to unbind trips it.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.barcodeScanViewContainer = null;
    target.barcodeListContainer = null;
    target.barcodesRecyclerView = null;
    target.scanButton = null;
    target.flashButton = null;
    target.pauseButton = null;
    target.sendButton = null;
    target.pauseOverlay = null;

    // Removing the listeners drops the views' references to the activity held by the anonymous
    // listener classes.
    view2131492887.setOnClickListener(null);
    view2131492887 = null;
    view2131492878.setOnClickListener(null);
    view2131492878 = null;
    view2131492886.setOnClickListener(null);
    view2131492886 = null;
    view2131492890.setOnClickListener(null);
    view2131492890 = null;
    view2131492900.setOnClickListener(null);
    view2131492900 = null;
    view2131492880.setOnClickListener(null);
    view2131492880 = null;
  }
}
