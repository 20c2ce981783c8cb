/*
 * Checkable row for the application cache cleaner. getProcName points to ProcCache, and
 * onUpdateView sets the label and icon, while HViewProc handles the check state and the ignore
 * flag.
 */
package com.lorvono.optimize.history.view;

import android.content.Context;

import com.lorvono.optimize.history.proc.ProcCache;
import com.lorvono.optimize_oem9.R;
import com.lorvono.view.CheckView;

public class HViewCache extends HViewProc {

    public HViewCache(Context ctx) {
        super(ctx);
    }

    @Override
    public String getProcName() {
        return ProcCache.class.getName();
    }

    @Override
    protected void onUpdateView(CheckView cv) {
        cv.setName(mCtx.getString(R.string.history_app_cache));
        cv.setIcon(R.drawable.history_app_cache);
    }

}
