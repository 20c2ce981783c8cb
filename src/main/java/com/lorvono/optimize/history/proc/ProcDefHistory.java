/*
 * Clears the platform browser's history and searches through the deprecated Browser.clearHistory
 * and Browser.clearSearches calls, running on the UI thread as execInUIThread requests.
 */
package com.lorvono.optimize.history.proc;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Browser;

import com.lorvono.optimize.history.cleaner.BaseProcesser;
import com.lorvono.util.Log;

public class ProcDefHistory extends BaseProcDef {

	public ProcDefHistory(Context ctx) {
		super(ctx);
	}

	@Override
	public boolean onPrepare() {
		// Prepared only when isAvailable holds.
		return isAvailable();
	}

	@SuppressWarnings("deprecation")
	@Override
	public BaseProcesser.Result run() {
        Context ctx = getContext();
        ContentResolver cr = ctx.getContentResolver();
		// Each clear has its own try, so a failure in the first is logged and the second still
		// runs.
		try {
			Browser.clearHistory(cr);
		} catch (Exception e) {
            Log.d(e);
		}

		try {
			Browser.clearSearches(cr);
		} catch (Exception e) {
            Log.d(e);
		}
		return new BaseProcesser.Result();
	}

    @Override
    public String getId() {
        return ProcDefHistory.class.getName();
    }

    @Override
	public boolean execInUIThread() {
		return true;
	}
}
