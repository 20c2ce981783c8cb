/*
 * Asks the user to confirm a signal refresh and, on OK, starts it through the FloatSignalWindow
 * passed in at construction. Cancel or a touch outside closes the dialog without starting
 * anything.
 */
package com.lorvono.optimize.signal;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lorvono.optimize_oem9.R;
import com.lorvono.view.CleanDialog;

public class WifiWarnDialog extends CleanDialog {

    FloatSignalWindow window;

    public WifiWarnDialog(Context context, FloatSignalWindow window) {
        super(context, R.layout.dialog_signal);
        setMaxSize(300, 230);
        this.window = window;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitle(R.string.signal_dialog_title);
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(true);

        Button btnOk = (Button) findViewById(R.id.dialog_signal_btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // If the SIM or airplane-mode check fails, showFloatWindow shows a toast instead
                // of the overlay, and this dialog still closes.
                window.showFloatWindow();
                dismiss();
            }
        });

        Button btnCancle = (Button) findViewById(R.id.dialog_signal_btn_cancle);
        btnCancle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

    }

}
