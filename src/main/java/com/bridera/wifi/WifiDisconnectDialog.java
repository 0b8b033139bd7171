/*
 * Confirm-or-cancel dialog with a settable title and message, built from a layout in which only
 * the speed section is made visible. OK dismisses the dialog and notifies confirm with the context
 * as the only parameter; the close and cancel views share one listener that dismisses and notifies
 * cancel.
 */
package com.bridera.wifi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.raltara.ui.ResourceUtil;

public class WifiDisconnectDialog extends BaseWifiDialog {
    private TextView okButton;
    private View closeButton;
    private View cancelButton;
    private Context context;
    private View contentView;
    private TextView titleView;
    private TextView messageView;

    private android.view.View.OnClickListener okListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
            notifyConfirm(new Object[]{context});
        }
    };

    private android.view.View.OnClickListener closeListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
            // Listeners get null rather than an empty array, so onCancel implementations must
            // check params before indexing it.
            notifyCancel(null);
        }
    };

    public WifiDisconnectDialog(Context context) {
        // The style and every view id are resolved by name through ResourceUtil; an id missing
        // from the layout makes findViewById return null, and the setOnClickListener or
        // setVisibility call on it then throws.
        super(context, ResourceUtil.getStyleResource("wifiDialog"));
        this.context = context;
        // Inflated with a null parent, since setContentView below attaches the view to the dialog
        // window.
        this.contentView = LayoutInflater.from(this.context).inflate(
                ResourceUtil.getLayoutId("wifi_sdk_dialog"), null);
        this.contentView.findViewById(
                ResourceUtil.getIdResource("speed")).setVisibility(View.VISIBLE);
        this.titleView = this.contentView
                .findViewById(ResourceUtil.getIdResource("title"));
        this.messageView = this.contentView
                .findViewById(ResourceUtil.getIdResource("speed_message"));
        this.okButton = this.contentView
                .findViewById(ResourceUtil.getIdResource("speed_ok"));
        this.okButton.setOnClickListener(this.okListener);
        this.closeButton = this.contentView
                .findViewById(ResourceUtil.getIdResource("close"));
        this.closeButton.setOnClickListener(this.closeListener);
        this.cancelButton = this.contentView
                .findViewById(ResourceUtil.getIdResource("speed_cancel"));
        this.cancelButton.setOnClickListener(this.closeListener);
        setContentView(this.contentView);
    }

    public void setTitle(String title) {
        this.titleView.setText(title);
    }

    public void setMessage(String msg) {
        this.messageView.setText(msg);
    }
}
