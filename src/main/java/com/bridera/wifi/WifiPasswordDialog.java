/*
 * Password prompt whose OK button stays disabled and grey until the input holds at least 8
 * characters. Pressing OK notifies confirm with the typed text as params[0] and then dismisses the
 * dialog. Cancel dismisses first and then notifies cancel with null params.
 */
package com.bridera.wifi;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.betterlife.wifi.R;
import com.raltara.ui.ResourceUtil;

public class WifiPasswordDialog extends BaseWifiDialog {
    private EditText passwordInput;
    private View okButton;
    private View cancelButton;
    private Context context;
    private View contentView;
    private TextView titleView;

    private android.view.View.OnClickListener okListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Notify runs before dismiss, and the text is copied into a String, so later edits to
            // the field do not change what listeners received.
            notifyConfirm(new Object[]{passwordInput.getEditableText()
                    .toString()});
            dismiss();
        }
    };

    private android.view.View.OnClickListener cancelListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
            notifyCancel(null);
        }
    };

    public WifiPasswordDialog(Context context) {
        // The dialog style and every view id are looked up by name through ResourceUtil, so the
        // layout must define input, ok, cancel, title and password.
        super(context, ResourceUtil.getStyleResource("wifiDialog"));
        this.context = context;
        this.contentView = LayoutInflater.from(this.context).inflate(
                ResourceUtil.getLayoutId("wifi_sdk_dialog"), null);
        // The layout is shared with WifiDisconnectDialog, and only the password section is made
        // visible.
        this.contentView.findViewById(
                ResourceUtil.getIdResource("password")).setVisibility(View.VISIBLE);
        this.passwordInput = this.contentView
                .findViewById(ResourceUtil.getIdResource("input"));
        this.okButton = this.contentView
                .findViewById(ResourceUtil.getIdResource("ok"));
        this.okButton.setOnClickListener(this.okListener);
        this.cancelButton = this.contentView
                .findViewById(ResourceUtil.getIdResource("cancel"));
        this.cancelButton.setOnClickListener(this.cancelListener);
        this.titleView = this.contentView
                .findViewById(ResourceUtil.getIdResource("title"));
        // OK starts disabled because the empty input is below the length rule, and the watcher
        // below fires only when the text changes.
        this.okButton.setEnabled(false);
        setContentView(this.contentView);

        this.passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: at 7 characters OK stays disabled with the disabled text color, and the
                // 8th character enables it with the normal color. The casts require the OK view to
                // be a TextView.
                if (s.length() < 8) {
                    okButton.setEnabled(false);
                    ((TextView) okButton).setTextColor(ResourceUtil
                            .getColor2(R.color.common_dialog_text_disable));
                } else {
                    okButton.setEnabled(true);
                    ((TextView) okButton).setTextColor(ResourceUtil
                            .getColor2(R.color.common_dialog_text));
                }
            }
        });
    }

    public void setTitle(String title) {
        this.titleView.setText(title);
    }
}
