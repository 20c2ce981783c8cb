/*
 * Binds a list of AbstractUtilItem entries to rows, showing each item's title and icon and running
 * its onClick when the row's DetailView is tapped.
 */
package com.lorvono.optimize.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorvono.optimize_oem9.R;
import com.lorvono.view.DetailView;

import java.util.List;

public class UtilsAdapter extends BaseAdapter {
    Context mCtx;
    List<UtilsActivity.AbstractUtilItem> items;

    public UtilsAdapter(Context ctx, List<UtilsActivity.AbstractUtilItem> items) {
        mCtx = ctx;

        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public UtilsActivity.AbstractUtilItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the id, since items carry no other key.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled row is offered; with a null parent, the root's layout
        // parameters from the XML are not applied.
        if (convertView == null) {
            convertView = LayoutInflater.from(mCtx).inflate(R.layout.listitem_history_assist, null);
        }

        // Recycled rows still hold an old item's data, so name, icon and listener are set on every
        // call.
        DetailView dv = (DetailView) convertView.findViewById(R.id.history_assist_dv);
        dv.setName(mCtx.getString(getItem(position).getTitleRes()));
        dv.setIcon(getItem(position).getDrawalbeRes());

        // A new listener replaces the old one and captures this call's position, so a reused row
        // triggers the item now shown in it.
        dv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getItem(position).onClick();
            }
        });

        return convertView;
    }
}
