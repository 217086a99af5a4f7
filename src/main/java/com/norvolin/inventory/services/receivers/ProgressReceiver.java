/*
 * Reports each progress result from a background service as a short toast on the given context,
 * and keeps no dialog or other state between results. The result code picks which bundle key is
 * read, so a sender must put its text under the key matching the code it sends.
 */
package com.norvolin.inventory.services.receivers;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.widget.Toast;

import com.norvolin.base.services.receivers.Progress;

/**
 * Shows a short toast for each result, reading the key that matches the Progress code: START,
 * UPDATE, FINISH, ERROR. Any other code throws IllegalStateException on the handler's thread.
 */
public class ProgressReceiver extends ResultReceiver {
    private Context context;

    public ProgressReceiver(Handler handler, Context context) {
        super(handler);
        this.context = context;
    }

    private void error(Bundle resultData) {
        String error = resultData.getString(Progress.MESSAGE_ERROR);
        Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
    }

    private void finish(Bundle resultData) {
        String finish = resultData.getString(Progress.MESSAGE_FINISH);
        Toast.makeText(context, finish, Toast.LENGTH_SHORT).show();
    }

    private void start(Bundle resultData) {
        // The push service puts its sending text under MESSAGE_START before it sends START, so
        // this toast shows that text.
        String start = resultData.getString(Progress.MESSAGE_START);
        Toast.makeText(context, start, Toast.LENGTH_SHORT).show();
    }

    private void update(Bundle resultData) {
        String update = resultData.getString(Progress.MESSAGE_UPDATE);
        Toast.makeText(context, update, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // This runs on the thread of the Handler passed to the constructor, and the toasts are
        // shown from there, so that Handler should be tied to a thread with a Looper, such as the
        // main thread.
        switch (resultCode) {
            case Progress.START:
                start(resultData);
                break;
            case Progress.UPDATE:
                update(resultData);
                break;
            case Progress.FINISH:
                finish(resultData);
                break;
            case Progress.ERROR:
                error(resultData);
                break;
            default:
                throw new IllegalStateException("Not valid resultcode in ProgressReceiver");
        }
    }
}
