/*
 * Sends each progress code with its message to a ProgressReceiver and expects the latest toast to
 * show that message, while Progress.SUCCESS must raise IllegalStateException.
 */
package com.norvolin.base.services.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProgressReceiverTest {

    @Test
    public void toastsTheMessageOfEachCodeAndRejectsAnUnknownOne() {
        ProgressReceiver receiver = new ProgressReceiver(null, RuntimeEnvironment.getApplication());
        // codes and keys are paired by index, so each code's message is put under its own key.
        int[] codes = {Progress.START, Progress.UPDATE, Progress.FINISH, Progress.ERROR};
        String[] keys = {Progress.MESSAGE_START, Progress.MESSAGE_UPDATE, Progress.MESSAGE_FINISH, Progress.MESSAGE_ERROR};

        for (int i = 0; i < codes.length; i++) {
            Bundle data = new Bundle();
            // The text differs per index, so a toast left over from the previous code cannot pass
            // the assertion.
            data.putString(keys[i], "message " + i);
            receiver.send(codes[i], data);
            assertEquals("message " + i, ShadowToast.getTextOfLatestToast());
        }

        try {
            // SUCCESS gets no message key; the test expects rejection, not a silent no-op.
            receiver.send(Progress.SUCCESS, new Bundle());
            fail("an unknown code must be rejected");
        } catch (IllegalStateException expected) {
        }
    }
}
