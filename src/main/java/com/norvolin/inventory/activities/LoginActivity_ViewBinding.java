/*
 * Binds LoginActivity's PIN input and version label from a root view and sends login button clicks
 * to onLoginButtonClick. unbind clears them and detaches the listener, and may run only once.
 */
package com.norvolin.inventory.activities;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norvolin.inventory.R;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  /**
   * Held only so unbind can remove the click listener; the login button itself is not stored on
   * the activity.
   */
  private View view2131296413;

  public LoginActivity_ViewBinding(LoginActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    this.target = target;

    View view;
    target.inputPinCode = Utils.findRequiredViewAsType(source, R.id.input_pin_code, "field 'inputPinCode'", EditText.class);
    target.labelVersion = Utils.findRequiredViewAsType(source, R.id.label_version, "field 'labelVersion'", TextView.class);
    view = Utils.findRequiredView(source, R.id.login_login_button, "method 'onLoginButtonClick'");
    view2131296413 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLoginButtonClick();
      }
    });
  }

  @Override
  public void unbind() {
    LoginActivity target = this.target;
    // A second unbind throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.inputPinCode = null;
    target.labelVersion = null;

    view2131296413.setOnClickListener(null);
    view2131296413 = null;
  }
}
