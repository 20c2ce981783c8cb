/*
 * Assist row for video history. getProcName links it to AssistYoutube, onUpdateView sets its label
 * and icon, and the click handling inherited from HViewAssist runs the processer.
 */
package com.lorvono.optimize.history.view;

import android.content.Context;
import android.view.View;

import com.lorvono.optimize.history.proc.AssistYoutube;
import com.lorvono.optimize_oem9.R;
import com.lorvono.view.DetailView;

public class HViewYoutube extends HViewAssist implements View.OnClickListener {

    public HViewYoutube(Context ctx) {
        super(ctx);
    }

    @Override
    public String getProcName() {
        return AssistYoutube.class.getName();
    }

    @Override
    protected void onUpdateView(DetailView dv) {
        dv.setName(mCtx.getString(R.string.history_assist_youtube));
        dv.setIcon(R.drawable.history_assist_youtube);
    }
}
