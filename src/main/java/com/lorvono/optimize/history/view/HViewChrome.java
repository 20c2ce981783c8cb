/*
 * Checkable row for the browser history cleaner. getProcName links it to ProcChrome, onUpdateView
 * sets its label and icon, and HViewProc manages the check and ignore state.
 */
package com.lorvono.optimize.history.view;

import android.content.Context;

import com.lorvono.optimize.history.proc.ProcChrome;
import com.lorvono.optimize_oem9.R;
import com.lorvono.view.CheckView;

public class HViewChrome extends HViewProc {

    public HViewChrome(Context ctx) {
        super(ctx);
    }

    @Override
    public String getProcName() {
        return ProcChrome.class.getName();
    }

    @Override
    protected void onUpdateView(CheckView cv) {
        cv.setName(mCtx.getString(R.string.history_browser_chrome));
        cv.setIcon(R.drawable.history_com_goole_chrome);
    }
}
