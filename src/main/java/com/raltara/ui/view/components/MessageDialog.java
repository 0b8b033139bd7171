/*
 * Builds a dialog from the message_dialog layout in the wifiDialog style. setMessage fills the
 * text, and the OK button closes the dialog.
 */
package com.raltara.ui.view.components;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.betterlife.wifi.R;

/**
 * A dialog with one message and an OK button that closes it.
 */
public class MessageDialog extends Dialog {
    private TextView messageView;

    public MessageDialog(Context context) {
        super(context, R.style.wifiDialog);
        // The layout is inflated without a parent and then set as the content view, so its root
        // layout parameters come from the dialog window.
        View content = LayoutInflater.from(context).inflate(R.layout.message_dialog, null);
        messageView = content.findViewById(R.id.message);
        content.findViewById(R.id.message_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(content);
    }

    /**
     * This may be called before or after show, because messageView is bound in the constructor.
     */
    public void setMessage(String message) {
        messageView.setText(message);
    }
}
