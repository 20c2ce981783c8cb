/*
 * Popup list menu built on ActionWindow. Picking a row calls exit with the row's position, so the
 * listener's onExit receives that index; a key press closes the menu and reports EXIT_CANCEL. The
 * adapter supplies the rows, and show drops the menu below an anchor view.
 */
package com.lorvono.view;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorvono.optimize_oem9.R;

public class MenuWindow extends ActionWindow implements View.OnKeyListener
{
    protected ListView mMenu;
    
    public MenuWindow(Context ctx) {
        super(ctx);
        initView();
    }

    private void initView() {
        setContentView(R.layout.view_menu);
        View v = getContentView();
        // The content view must take focus to receive the key events that onKey handles.
        v.setFocusable(true);
        v.setOnKeyListener(this);
        v.setFocusableInTouchMode(true);
        mMenu = (ListView) v.findViewById(R.id.menu_list);
        mMenu.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Positions start at 0, so they never equal EXIT_CANCEL.
                exit(position);
            }
        });
    }

    public void setAdapter(ListAdapter adapter) {
        mMenu.setAdapter(adapter);
    }

    public void show(View anchor) {
        // A horizontal offset equal to the anchor's width puts the menu's left edge at the
        // anchor's right edge, just below the anchor.
        showAsDropDown(anchor, anchor.getWidth(), 0);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Any key, pressed or released, closes the menu; returning false leaves the event to other
        // handlers.
        if (isShowing()) {
            dismiss();
        }
        return false;
    }
}
