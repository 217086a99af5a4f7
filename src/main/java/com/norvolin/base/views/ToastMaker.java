/*
 * Shows short custom toasts in three styles, each inflated from its own layout with the text
 * placed in its toast_text view. All three methods share the one toast field. Each cancels the
 * previous toast before building and showing a new one, so calls in quick succession replace the
 * visible toast instead of queueing behind it.
 */
package com.norvolin.base.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.norvolin.base.R;

public class ToastMaker {

    private Context context;
    /**
     * Most recent toast shown, kept so the next call can cancel it; null until the first show
     * call.
     */
    private Toast toast;

    public ToastMaker(Context context){
        super();
        this.context = context;
    }


    public void showErrorToast(String text){
        // Cancelling first keeps a single toast on screen; without it successive toasts would wait
        // and appear one after another.
        if(toast != null){
            toast.cancel();
        }
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // Inflated with a null parent because the toast owns the view; the layout needs a TextView
        // with id toast_text or the setText below throws.
        View toastView = inflater.inflate(R.layout.view_toast_error, null);
        TextView toastText=(TextView)toastView.findViewById( R.id.toast_text );
        toastText.setText(text);

        toast = new Toast(context);
        toast.setView(toastView);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }


    public void showSuccessToast(String text){
        if(toast != null){
            toast.cancel();
        }
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View toastView = inflater.inflate(R.layout.view_toast_success, null);
        TextView toastText=(TextView)toastView.findViewById( R.id.toast_text );
        toastText.setText(text);

        toast = new Toast(context);
        toast.setView(toastView);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }


    public void showWarningToast(String text){
        if(toast != null){
            toast.cancel();
        }
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View toastView = inflater.inflate(R.layout.view_toast_warning, null);
        TextView toastText=(TextView)toastView.findViewById( R.id.toast_text );
        toastText.setText(text);

        toast = new Toast(context);
        toast.setView(toastView);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }
}
