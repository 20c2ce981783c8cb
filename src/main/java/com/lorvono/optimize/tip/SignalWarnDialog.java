/*
 * Shows a one-time warning before the signal feature runs, then hands control to a callback.
 * checkAndShow calls the callback at once when the warning was already seen or the SDK level is
 * below 17. Otherwise it clears the first-use flag and shows the dialog, whose dismiss() runs the
 * callback.
 */
package com.lorvono.optimize.tip;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorvono.cmm.Settings;
import com.lorvono.optimize_oem9.R;
import com.lorvono.view.CleanDialog;

public class SignalWarnDialog extends CleanDialog {

    public static final String KEY_IS_FIRST_USE = "is_first_use";
    private SignalCallback callback;

    public SignalWarnDialog(Context context, SignalCallback callback) {
        super(context, R.layout.dialog_log);
        setMaxSize(350, 210);
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitle(R.string.signal_warn_dialog_title);
        super.onCreate(savedInstanceState);

        mtvText = (TextView) findViewById(R.id.dialog_log_text);
        mtvText.setText(R.string.signal_warn_dialog_content);

        mbtnOk = (Button) findViewById(R.id.dialog_log_btn);
        mbtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    /**
     * Runs the callback before closing, so the OK button and any other path that reaches dismiss()
     * continue into the feature; with a null callback it only closes.
     */
    @Override
    public void dismiss() {
        if(callback!=null) {
            callback.onClick();
        }
        super.dismiss();
    }

    /**
     * 第一次使用且系统版本不低于17时显示提示框，否则直接回调
     */
    public static void checkAndShow(Context ctx, SignalCallback callback) {
        boolean isFirstRun = Settings.getBoolean(ctx, KEY_IS_FIRST_USE, true);
        if (!isFirstRun || Build.VERSION.SDK_INT < 17) {
            if (callback != null) {
                callback.onClick();
            }
            return;
        }
        // Cleared before showing, so later calls skip straight to the callback even if this dialog
        // is closed without the button.
        Settings.set(ctx, KEY_IS_FIRST_USE, false);
        SignalWarnDialog logDialog = new SignalWarnDialog(ctx, callback);
        logDialog.show();
    }


    private Button mbtnOk;
    private TextView mtvText;

    /**
     * Single action run after the warning is dismissed, or in place of the warning.
     */
    public interface SignalCallback {
        void onClick();
    }
}
