package com.norvolin.inventory.services.receivers;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.widget.Toast;

/**
 * Shows a short toast for each result, reading the key that matches the code: 0 START, 1 UPDATE, 2
 * FINISH, 3 ERROR. Any other code throws IllegalStateException on the handler's thread.
 */
public class ProgressReceiver extends ResultReceiver {
    private Context context;

    public ProgressReceiver(Handler handler, Context context) {
        super(handler);
        this.context = context;
    }

    private void error(Bundle resultData) {
        String error = resultData.getString("ERROR");
        Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
    }

    private void finish(Bundle resultData) {
        String finish = resultData.getString("FINISH");
        Toast.makeText(context, finish, Toast.LENGTH_SHORT).show();
    }

    private void start(Bundle resultData) {
        String start = resultData.getString("START");
        Toast.makeText(context, start, Toast.LENGTH_SHORT).show();
    }

    private void update(Bundle resultData) {
        String update = resultData.getString("UPDATE");
        Toast.makeText(context, update, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        switch (resultCode) {
            case 0:
                start(resultData);
                break;
            case 1:
                update(resultData);
                break;
            case 2:
                finish(resultData);
                break;
            case 3:
                error(resultData);
                break;
            default:
                throw new IllegalStateException("Not valid resultcode in ProgressReceiver");
        }
    }
}
