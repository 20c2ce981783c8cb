/*
 * Shows a one-button hint about long-pressing task list items and records in Settings that it has
 * been shown. isGuideShowed reads that flag so callers can decide whether to call showGuide, which
 * itself shows the hint every time it is called.
 */
package com.lorvono.optimize.tip;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorvono.cmm.Settings;
import com.lorvono.optimize_oem9.R;
import com.lorvono.view.CleanDialog;

/**
 * 给任务管理中的应用项长按操作添加指导提示
 */
public class TaskLongClickGuide extends CleanDialog {

    /**
     * Private, so instances come only from showGuide, which sets the shown flag first.
     */
    private TaskLongClickGuide(Context context) {
        super(context, R.layout.dialog_log);
        setMaxSize(300, 180);
        setTitle(R.string.guide_taskitem_long_click_title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mtvText = (TextView) findViewById(R.id.dialog_log_text);
        mtvText.setText(R.string.guide_taskitem_long_click_text);

        mbtnOk = (Button) findViewById(R.id.dialog_log_btn);
        mbtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public static void showGuide(Context ctx) {
        setGuideShowState(ctx);
        TaskLongClickGuide guide = new TaskLongClickGuide(ctx);
        guide.show();
    }

    private static final String KEY_LONG_CLICK_GUIDE = "long_click_guide";
    private Button mbtnOk;
    private TextView mtvText;

    /**
     * False until setGuideShowState has run for this context's settings.
     */
    public static boolean isGuideShowed(Context ctx) {
        return Settings.getBoolean(ctx, KEY_LONG_CLICK_GUIDE, false);
    }

    public static void setGuideShowState(Context ctx) {
        Settings.set(ctx, KEY_LONG_CLICK_GUIDE, true);
    }
}
