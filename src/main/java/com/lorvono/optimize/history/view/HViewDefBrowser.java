/*
 * Checkable row for the default browser history cleaner. getProcName links it to ProcDefHistory,
 * onUpdateView sets its label and icon, and HViewProc manages the check state.
 */
package com.lorvono.optimize.history.view;

import android.content.Context;

import com.lorvono.optimize.history.proc.ProcDefHistory;
import com.lorvono.optimize_oem9.R;
import com.lorvono.view.CheckView;

public class HViewDefBrowser extends HViewProc {

    public HViewDefBrowser(Context ctx) {
        super(ctx);
    }

    @Override
    public String getProcName() {
        return ProcDefHistory.class.getName();
    }

    @Override
    protected void onUpdateView(CheckView cv) {
        cv.setName(mCtx.getString(R.string.history_browser_defbro));
        cv.setIcon(R.drawable.history_browser_defbro_history);
    }
}
