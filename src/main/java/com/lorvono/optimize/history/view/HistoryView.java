/*
 * Holds the History record and the processer for the one item named by getProcName. load must run
 * before the getters or any view creation, because it sets both fields.
 */
package com.lorvono.optimize.history.view;

import android.content.ContentResolver;
import android.content.Context;

import com.lorvono.optimize.history.History;
import com.lorvono.optimize.history.cleaner.HistroyProcesser;

public abstract class HistoryView implements IHistoryView {

    Context mCtx;

    History mHistory;
    HistroyProcesser mProcesser;

    public HistoryView(Context ctx) {
        mCtx = ctx;
    }

    @Override
    public boolean load(Context ctx, boolean isNeedQuery) {
        ContentResolver cr = ctx.getContentResolver();

        // Without a query, mHistory keeps any record from an earlier load; with a query, a missing
        // row yields null.
        if (isNeedQuery) {
            mHistory = History.query(cr, getProcName());
        }
        // A fresh record gets id -1 and clean time 0, and is marked ignored only when no query was
        // requested.
        if (null == mHistory) {
            mHistory = new History();
            mHistory.setClassName(getProcName());
            mHistory.setCleanTime(0L);
            mHistory.setId(-1);
            mHistory.setIgnore(!isNeedQuery);
        }

        // The processer is looked up again on every load call.
        mProcesser = HistroyProcesser.load(ctx, getProcName());

        return true;
    }

    @Override
    public HistroyProcesser getProcesser() {
        return mProcesser;
    }

    @Override
    public History getHistory() {
        return mHistory;
    }

}
