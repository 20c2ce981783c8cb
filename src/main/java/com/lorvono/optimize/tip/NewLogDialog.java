/*
 * Shows a one-button dialog with the update notes whenever the app's versionName differs from the
 * one last recorded in Settings. checkAndShow records the current name before showing, so each
 * version change shows the dialog once, and the button just dismisses it.
 */
package com.lorvono.optimize.tip;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorvono.cmm.Settings;
import com.lorvono.optimize_oem9.R;
import com.lorvono.view.CleanDialog;

public class NewLogDialog extends CleanDialog {

    public static final String KEY_NEW_LOG_VERSION = "new_log_version";
    public static final String KEY_IS_FIRST_RUN = "is_first_run";

    public NewLogDialog(Context context) {
        super(context, R.layout.dialog_log);
        setMaxSize(350, 210);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitle(R.string.dialog_log_title);
        super.onCreate(savedInstanceState);

        mtvText = (TextView) findViewById(R.id.dialog_log_text);
        mtvText.setText(R.string.dialog_log_text);

        mbtnOk = (Button) findViewById(R.id.dialog_log_btn);
        mbtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * 判断是否第一次运行,是则显示dialog,有新版本更新也显示dialog
     */
    public static void checkAndShow(Context ctx) {
        //已记录的版本号
        String versionName = Settings.getString(ctx, KEY_NEW_LOG_VERSION, "");
        String curVersionName = getVersionName(ctx);

        //判断版本号是否有变化
        if (!versionName.equals(curVersionName)) {
            // Saving first means a dialog that is closed or interrupted is not shown again for the
            // same version.
            Settings.set(ctx, KEY_NEW_LOG_VERSION, curVersionName);

            NewLogDialog logDialog = new NewLogDialog(ctx);
            logDialog.show();
        }
    }

    /**
     * Reads versionName from the package manager; a NameNotFoundException leaves the initial
     * value, which checkAndShow then compares and stores like any other name.
     */
    private static String getVersionName(Context ctx) {
        String versionCode = "";

        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versionCode = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return versionCode;
    }


    private Button mbtnOk;
    private TextView mtvText;

}
