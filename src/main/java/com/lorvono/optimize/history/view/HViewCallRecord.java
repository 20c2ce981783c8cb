/*
 * Assist row for call records. getProcName links it to AssistCallRecord, onUpdateView sets its
 * label and icon, and HViewAssist runs the processer when the row is tapped.
 */
package com.lorvono.optimize.history.view;

import android.content.Context;

import com.lorvono.optimize.history.proc.AssistCallRecord;
import com.lorvono.optimize_oem9.R;
import com.lorvono.view.DetailView;

public class HViewCallRecord extends HViewAssist {

    public HViewCallRecord(Context ctx) {
        super(ctx);
    }

    @Override
    public String getProcName() {
        return AssistCallRecord.class.getName();
    }

    @Override
    protected void onUpdateView(DetailView dv) {
        dv.setName(mCtx.getString(R.string.history_assist_callrecord));
        dv.setIcon(R.drawable.history_call);
    }

}
