/*
 * Contract for a history list item: load fills its record and processer, createView builds its
 * row, and getProcName names the processer class that links the two.
 */
package com.lorvono.optimize.history.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.lorvono.optimize.history.History;
import com.lorvono.optimize.history.cleaner.HistroyProcesser;

public interface IHistoryView {

    boolean load(Context ctx, boolean isNeedQuery);

    HistroyProcesser getProcesser();

    History getHistory();

    View createView(Context ctx, LayoutInflater inflater);

    String getProcName();
}
