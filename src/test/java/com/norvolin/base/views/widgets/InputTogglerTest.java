/*
 * Checks keyboard toggling by InputToggler on two EditTexts. The first tap only makes a view
 * active, later taps on it alternate between hiding and showing the soft keyboard, and a tap on
 * another view just moves the active mark.
 */
package com.norvolin.base.views.widgets;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInputMethodManager;

@RunWith(RobolectricTestRunner.class)
public class InputTogglerTest {

    @Test
    public void repeatedTapsOnTheActiveViewShowThenHideTheKeyboard() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText first = new EditText(activity);
        EditText second = new EditText(activity);
        // Only first is placed in the layout; second stays detached but still takes clicks.
        activity.setContentView(first);
        List<View> views = new ArrayList<>();
        views.add(first);
        views.add(second);
        // The instance is not stored, and its effect shows only through clicks on the views.
        new InputToggler(activity, views);
        // The shadow reports whether the soft keyboard is currently shown.
        ShadowInputMethodManager imm = shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE));

        first.performClick();          // makes it the active view
        first.performClick();          // active and flagged: hides
        assertFalse(imm.isSoftInputVisible());
        first.performClick();          // shows
        assertTrue(imm.isSoftInputVisible());
        first.performClick();          // hides again
        assertFalse(imm.isSoftInputVisible());

        second.performClick();         // another view only becomes active
        assertFalse(imm.isSoftInputVisible());
    }
}
