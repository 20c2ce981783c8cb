/*
 * Base for list rows that run an assist processer directly when tapped. createView inflates the
 * row, lets the subclass fill the DetailView, and registers this as the click listener. onClick
 * shows a not-available toast when the processer is unavailable or when execute returns null.
 */
package com.lorvono.optimize.history.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorvono.optimize_oem9.R;
import com.lorvono.util.CToast;
import com.lorvono.view.DetailView;

public abstract class HViewAssist extends HistoryView implements View.OnClickListener {

    ViewGroup mView;

    public HViewAssist(Context ctx) {
        super(ctx);
    }

    @Override
    public View createView(Context ctx, LayoutInflater inflater) {
        // mProcesser must already be set by load before any click, since onClick uses it.
        mView = (ViewGroup) inflater.inflate(R.layout.listitem_history_assist, null);

        DetailView dv = (DetailView) mView.findViewById(R.id.history_assist_dv);
        onUpdateView(dv);

        dv.setOnClickListener(this);
        return mView;
    }

    protected abstract void onUpdateView(DetailView dv);

    @Override
    public void onClick(View v) {
        if (!mProcesser.isAvailable()) {
            CToast.sshow(mCtx, R.string.history_item_not_available);
            return;
        }

        // A null from execute is treated the same as an unavailable processer.
        if (null == mProcesser.execute()) {
            CToast.sshow(mCtx, R.string.history_item_not_available);
            return;
        }
    }
}
