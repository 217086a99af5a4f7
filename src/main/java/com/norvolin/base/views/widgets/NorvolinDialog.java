/*
 * Builds a custom two-button confirmation dialog from a title, an optional message and button
 * labels that default to the base cancel and accept strings. The constructor only stores text.
 * build inflates the layout, fills the views and wires both buttons to the listener, and show then
 * displays it. The label setters take effect only when called before build, which copies the
 * stored text into the buttons. hideMessage and hideNegativeButton need build to have run first,
 * because the views are looked up there.
 */
package com.norvolin.base.views.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.norvolin.base.R;

public class NorvolinDialog {

    private Dialog dialog;
    private TextView labelTitle;
    private TextView labelMessage;
    private Button positiveButton;
    private Button negativeButton;

    private Context context;
    private String titleText;
    private String messageText;
    private String buttonPositiveText;
    private String buttonNegativeText;

    public interface DialogListener {
        public void onPositiveButtonClicked();
        public void onNegativeButtonClicked();
    }

    public NorvolinDialog(Context context, String title, String message) {

        this.context = context;
        this.titleText = title;
        this.messageText = message;
        this.dialog = new Dialog(context);
        this.buttonNegativeText = context.getString(R.string.base_cancel);
        this.buttonPositiveText = context.getString(R.string.base_accept);
    }

    /**
     * Building the dialog with all its elements
     * @param listener interface for calling back positive / negative button pressed
     */
    public void build(final DialogListener listener) {

        // requestWindowFeature has to precede setContentView, and Android throws if it comes after
        // content is set, so build can run only once per dialog.
        dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
        dialog.setContentView( R.layout.view_norvolin_dialog );

        labelTitle = (TextView) dialog.findViewById(R.id.label_dialog_title);
        labelTitle.setText(titleText);
        labelMessage = (TextView) dialog.findViewById(R.id.label_dialog_message);
        // A null or empty message, such as "" with length 0, sets the message view to GONE so no
        // blank gap is left under the title.
        if (messageText == null || messageText.length() <= 0) {
            labelMessage.setVisibility(View.GONE);
        } else {
            labelMessage.setText(messageText);
        }
        positiveButton = (Button) dialog.findViewById(R.id.dialog_positive_button);
        negativeButton = (Button) dialog.findViewById(R.id.dialog_negative_button);

        positiveButton.setText(buttonPositiveText);
        negativeButton.setText(buttonNegativeText);

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss, so the dialog is still open during the
                // callback; a null listener makes the click throw.
                listener.onPositiveButtonClicked();
                dialog.dismiss();
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNegativeButtonClicked();
                dialog.dismiss();
            }
        });
    }

    /**
     * Show the dialog
     */
    public void show() {
        dialog.show();
    }

    /**
     * Dismiss the dialog
     */
    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Hide the message view
     */
    public void hideMessage() {
        labelMessage.setVisibility(View.GONE);
    }

    public void setButtonPositiveText(String buttonPositiveText) {
        this.buttonPositiveText = buttonPositiveText;
    }

    public void setButtonNegativeText(String buttonNegativeText) {
        this.buttonNegativeText = buttonNegativeText;
    }

    /**
     * Hide the negative button
     */
    public void hideNegativeButton() {
        negativeButton.setVisibility(View.GONE);
    }
}
