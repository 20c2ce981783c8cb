/*
 * Prompts the user to rate the app after enough launches. init counts each start in Settings under
 * KEY_APP_START_COUNT, and checkAndShow shows the dialog once that count reaches MAX_COUNT. The
 * buttons either stop the prompt for good by storing -1 or restart the count at 0. When the host
 * context is a WidgetActivity, it is finished whenever the dialog is skipped, answered through a
 * button or cancelled.
 */
package com.lorvono.optimize.tip;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.lorvono.cmm.Settings;
import com.lorvono.optimize.widget.WidgetActivity;
import com.lorvono.optimize_oem9.R;
import com.lorvono.view.CleanDialog;

public class MarkGuideDialog extends CleanDialog implements View.OnClickListener {

    public static final String KEY_MARK_VER = "mark_version";
    public static final String KEY_APP_START_COUNT = "app_start_count";
    /**
     * Launch count at which checkAndShow shows the dialog; with 10, the tenth counted start
     * triggers it.
     */
    public static final int MAX_COUNT = 10;

    public MarkGuideDialog(Context context) {
        super(context, R.layout.dialog_mark_guide);
        setMaxSize(350, 250);
        this.setTitle(R.string.mark_guide_title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setup();

        // Touches outside the dialog do not close it, so it ends through one of the buttons or
        // cancel().
        setCanceledOnTouchOutside(false);
    }

    public void setup() {
        Button btn;

        btn = (Button) findViewById(R.id.mark_guide_btn_ok);
        btn.setOnClickListener(this);

        btn = (Button) findViewById(R.id.mark_guide_btn_never);
        btn.setOnClickListener(this);

        btn = (Button) findViewById(R.id.mark_guide_btn_later);
        btn.setOnClickListener(this);
    }

    /**
     * Increments the stored launch count unless it is negative, so a count of -1 set by the never
     * or ok button stays -1 and the prompt never returns. Always returns true.
     */
    public static boolean init(Context ctx) {
        int count = Settings.getInt(ctx, KEY_APP_START_COUNT, 0);
        if (count >= 0)
            Settings.set(ctx, KEY_APP_START_COUNT, count + 1);
        return true;
    }

    /**
     * 判断是否要显示该评论框
     */
    public static void checkAndShow(Context ctx) {
        // 启动次数未达到MAX_COUNT次，则退出
        int count = Settings.getInt(ctx, KEY_APP_START_COUNT, 0);

        // A count of -1 also lands here, since -1 < 10. With no dialog to show, a WidgetActivity
        // host is finished at once.
        if (count < MAX_COUNT) {
            if (ctx instanceof WidgetActivity) {
                ((WidgetActivity) ctx).finish();
            }
            return;
        }

        // The count is reset before showing, so the next prompt needs another MAX_COUNT starts
        // even if show() fails below.
        Settings.set(ctx, KEY_APP_START_COUNT, 0);

        // If the context's window can no longer host a dialog, show() throws BadTokenException and
        // the prompt is dropped for this round.
        try {
            MarkGuideDialog dlg = new MarkGuideDialog(ctx);
            dlg.show();
        } catch (WindowManager.BadTokenException e) {

        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Never and ok both store -1, which init leaves unchanged, so neither path prompts again.
        if (id == R.id.mark_guide_btn_never) {
            Settings.set(mCtx, KEY_APP_START_COUNT, -1);
        } else if (id == R.id.mark_guide_btn_ok) {
            // 打开评论界面
            Settings.set(mCtx, KEY_APP_START_COUNT, -1);

            mCtx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mCtx.getString(R.string.mark_guide_url))));
        } else if (id == R.id.mark_guide_btn_later) {
            // 下次再评论，则将启动程序计数置0
            Settings.set(mCtx, KEY_APP_START_COUNT, 0);
        }

        this.dismiss();

        if (mCtx instanceof WidgetActivity) {
            ((WidgetActivity) mCtx).finish();
        }
    }

    /**
     * 获取对应的app版本
     */
    public static String getVersionName(Context ctx) {
        // Returns the installed versionName, or this initial value if the package lookup throws
        // NameNotFoundException.
        String versionCode = "";

        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versionCode = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return versionCode;
    }

    @Override
    public void cancel() {
        // Cancelling, for example by the back key, also finishes a WidgetActivity host, as onClick
        // does.
        super.cancel();
        if (mCtx instanceof WidgetActivity) {
            ((WidgetActivity) mCtx).finish();
        }
    }
}
