/*
 * Checks that RootDetectedActivity shows the root_detected string as its content.
 */
package com.norvolin.base.activities;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import com.norvolin.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RootDetectedActivityTest {

    @Test
    public void showsTheRootDetectedMessage() {
        RootDetectedActivity activity = Robolectric.buildActivity(RootDetectedActivity.class).setup().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The message is the first child of the content frame, so the activity's content view must
        // itself be the TextView.
        TextView message = (TextView) content.getChildAt(0);
        assertEquals(activity.getString(R.string.root_detected), message.getText().toString());
    }
}
