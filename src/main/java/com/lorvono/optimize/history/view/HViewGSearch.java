/*
 * Assist row for search history. getProcName links it to AssistGSearch, onUpdateView sets its
 * label and icon, and HViewAssist runs the processer when the row is tapped.
 */
package com.lorvono.optimize.history.view;

import android.content.Context;

import com.lorvono.optimize.history.proc.AssistGSearch;
import com.lorvono.optimize_oem9.R;
import com.lorvono.view.DetailView;

public class HViewGSearch extends HViewAssist {

    public HViewGSearch(Context ctx) {
        super(ctx);
    }

    @Override
    public String getProcName() {
        return AssistGSearch.class.getName();
    }

    @Override
    protected void onUpdateView(DetailView dv) {
        dv.setName(mCtx.getString(R.string.history_assist_gsearch));
        dv.setIcon(R.drawable.history_assist_gsearch);
    }

}
