/*
 * List row whose DetailView shows the APK assist item's name and icon. HViewAssist handles
 * inflation and clicks, and getProcName ties the row to the AssistApk processer.
 */
package com.lorvono.optimize.history.view;

import android.content.Context;

import com.lorvono.optimize.history.proc.AssistApk;
import com.lorvono.optimize_oem9.R;
import com.lorvono.view.DetailView;

public class HViewApk extends HViewAssist {

    public HViewApk(Context ctx) {
        super(ctx);
    }

    @Override
    public String getProcName() {
        return AssistApk.class.getName();
    }

    @Override
    protected void onUpdateView(DetailView dv) {
        dv.setName(mCtx.getString(R.string.history_assist_apk));
        dv.setIcon(R.drawable.history_assist_apk);
    }

}
