/*
 * Assist row for SMS. getProcName links it to AssistSms, onUpdateView sets its label and icon, and
 * HViewAssist runs the processer when the row is tapped.
 */
package com.lorvono.optimize.history.view;

import android.content.Context;

import com.lorvono.optimize.history.proc.AssistSms;
import com.lorvono.optimize_oem9.R;
import com.lorvono.view.DetailView;

public class HViewSms extends HViewAssist {

    public HViewSms(Context ctx) {
        super(ctx);
    }

    @Override
    public String getProcName() {
        return AssistSms.class.getName();
    }

    @Override
    protected void onUpdateView(DetailView dv) {
        dv.setName(mCtx.getString(R.string.history_assist_sms));
        dv.setIcon(R.drawable.history_sms);
    }
}
