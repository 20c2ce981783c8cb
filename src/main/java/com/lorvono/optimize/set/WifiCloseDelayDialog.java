/*
 * Lists the Wi-Fi close-delay choices from a string array resource and lets the user pick one by
 * tapping it. The caller seeds the highlighted entry with setCurrent. A tap stores the position,
 * calls the handler's onExit(0) and closes the dialog, so the caller can read the pick with
 * getCurrent from inside onExit. Rows are built by the inner adapter, which reads the same names
 * array and index that the dialog holds.
 */
package com.lorvono.optimize.set;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvono.optimize_oem9.R;
import com.lorvono.view.CleanDialog;

public class WifiCloseDelayDialog extends CleanDialog {

    public WifiCloseDelayDialog(Context context) {
        super(context, R.layout.dialog_set_memtomax_clean);
        setMaxSize(300, 320);
    }

    private ListView mMainList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitle(R.string.set_wifi_close_delay_dialog_title);
        super.onCreate(savedInstanceState);
        mMainList = (ListView) findViewById(R.id.lv_memtomax_main);
        Context ctx = getContext();
        mNames = ctx.getResources().getStringArray(R.array.set_wifi_close_delay_name);
        mApater = new MAdpater();
        mMainList.setAdapter(mApater);
        mMainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The index is stored before onExit, so getCurrent inside the handler already
                // returns the tapped position; the refresh then highlights the new row.
                mIndex = position;
                mApater.notifyDataSetChanged();
                if (mEventHandler != null) {
                    mEventHandler.onExit(0);
                }
                dismiss();
            }

        });
    }

    private String[] mNames;
    /**
     * Position in mNames of the chosen entry; it is not range-checked, so a value outside the
     * array simply leaves no row highlighted.
     */
    private int mIndex;

    public void setCurrent(int index) {
        mIndex = index;
    }

    public int getCurrent() {
        return mIndex;
    }

    private EventHandler mEventHandler;
    MAdpater mApater;

    public void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    public interface EventHandler {
        void onExit(int requestCode);
    }

    private class MAdpater extends BaseAdapter {

        LayoutInflater mInflater = getLayoutInflater();

        @Override
        public int getCount() {
            return mNames.length;
        }

        @Override
        public Object getItem(int position) {
            return mNames[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on each call rather than reusing convertView.
            View view = mInflater.inflate(R.layout.listitem_memtomax_clean, null);
            TextView v = (TextView) view.findViewById(R.id.tv_memtomax_item);
            v.setText(mNames[position]);
            v.setGravity(Gravity.CENTER);
            // Only the row whose position equals mIndex is marked selected, and that is how the
            // current choice is highlighted.
            v.setSelected(mIndex == position);
            return view;
        }
    }
}
