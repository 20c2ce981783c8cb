/*
 * Assist row for downloads. getProcName links it to AssistDownload, onUpdateView sets its label
 * and icon, and HViewAssist runs the processer when the row is tapped.
 */
package com.lorvono.optimize.history.view;

import android.content.Context;

import com.lorvono.optimize.history.proc.AssistDownload;
import com.lorvono.optimize_oem9.R;
import com.lorvono.view.DetailView;

public class HViewDownload extends HViewAssist {

    public HViewDownload(Context ctx) {
        super(ctx);
    }

    @Override
    public String getProcName() {
        return AssistDownload.class.getName();
    }

    @Override
    protected void onUpdateView(DetailView dv) {
        dv.setName(mCtx.getString(R.string.history_assist_download));
        dv.setIcon(R.drawable.history_download);
    }
}
