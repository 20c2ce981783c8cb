/*
 * Assist row for file search. getProcName links it to AssistFile, onUpdateView sets its label and
 * icon, and HViewAssist runs the processer when the row is tapped.
 */
package com.lorvono.optimize.history.view;

import android.content.Context;

import com.lorvono.optimize.history.proc.AssistFile;
import com.lorvono.optimize_oem9.R;
import com.lorvono.view.DetailView;

public class HViewFile extends HViewAssist {

    public HViewFile(Context ctx) {
        super(ctx);
    }

    @Override
    public String getProcName() {
        return AssistFile.class.getName();
    }

    @Override
    protected void onUpdateView(DetailView dv) {
        dv.setName(mCtx.getString(R.string.history_assist_file));
        dv.setIcon(R.drawable.history_file_search);
    }

}
