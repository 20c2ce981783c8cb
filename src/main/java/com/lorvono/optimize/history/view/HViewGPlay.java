/*
 * Checkable row for search-suggestion clearing. getProcName links it to ProcGooglePlay,
 * onUpdateView sets its label and icon, and HViewProc manages the check and ignore state.
 */
package com.lorvono.optimize.history.view;

import android.content.Context;

import com.lorvono.optimize.history.proc.ProcGooglePlay;
import com.lorvono.optimize_oem9.R;
import com.lorvono.view.CheckView;

public class HViewGPlay extends HViewProc {

    public HViewGPlay(Context ctx) {
        super(ctx);
    }

    @Override
    public String getProcName() {
        return ProcGooglePlay.class.getName();
    }

    @Override
    protected void onUpdateView(CheckView cv) {
        cv.setName(mCtx.getString(R.string.history_suggestion_gplay));
        cv.setIcon(R.drawable.history_suggestion_gplay);
    }
}
