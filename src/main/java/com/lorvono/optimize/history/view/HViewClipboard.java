/*
 * Checkable row for clipboard clearing. getProcName links it to ProcClipboard, onUpdateView sets
 * its label and icon, and HViewProc manages the check and ignore state.
 */
package com.lorvono.optimize.history.view;

import android.content.Context;

import com.lorvono.optimize.history.proc.ProcClipboard;
import com.lorvono.optimize_oem9.R;
import com.lorvono.view.CheckView;

public class HViewClipboard extends HViewProc {

    public HViewClipboard(Context ctx) {
        super(ctx);
    }

    @Override
    public String getProcName() {
        return ProcClipboard.class.getName();
    }

    @Override
    protected void onUpdateView(CheckView cv) {
        cv.setName(mCtx.getString(R.string.history_misc_clipboard));
        cv.setIcon(R.drawable.history_misc_clipbord);
    }

}
