/*
 * Toggles the soft keyboard for a fixed group of views. Clicking or focusing any of them runs
 * toggleKeyboard, which remembers the last touched view in activeView and keeps a per-view boolean
 * tag under R.string.input_active. Repeated clicks on the same view flip the keyboard between
 * hidden and shown, while touching a different view only makes it active. The constructor casts
 * the list to ArrayList, so any other List type throws ClassCastException.
 */
package com.norvolin.base.views.widgets;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.norvolin.base.R;

import java.util.ArrayList;
import java.util.List;

public class InputToggler {

    private ArrayList<View> inputList;
    private View activeView = null;
    private InputMethodManager imm;

    public InputToggler(Context context, List<View> views) {

        super();
        this.inputList = (ArrayList<View>) views;
        imm = (InputMethodManager) context.getSystemService( Context.INPUT_METHOD_SERVICE);
        init();
    }

    /**
     * Give the given views the keyboard toggle functionality on click and focus
     */
    private void init() {
        for (View view : inputList) {
            // Setting false autoboxes to the cached Boolean.FALSE, which the identity check in
            // toggleKeyboard depends on.
            view.setTag(R.string.input_active, false);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleKeyboard(v);
                }
            });
            view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        v.setTag(R.string.input_active, true);
                        toggleKeyboard(v);
                    }
                }
            });
        }
    }

    /**
     * Handling the keyboard
     */
    private void toggleKeyboard(View view) {
        // Example: focusing view A makes it active with tag true and no keyboard change; the next
        // click on A finds true and hides the keyboard, and one more finds false and shows it.
        if (activeView == view) {
            if (view.getTag(R.string.input_active) == Boolean.FALSE) {
                view.setTag(R.string.input_active, true);
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            } else {
                view.setTag(R.string.input_active, false);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } else {
            view.setTag(R.string.input_active, false);
            activeView = view;
            activeView.setTag(R.string.input_active, true);
        }
        if (activeView == null) {
            view.setTag(R.string.input_active, true);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
