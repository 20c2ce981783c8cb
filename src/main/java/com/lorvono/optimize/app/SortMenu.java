/*
 * Drop-down menu listing three sort choices, size, name and install time, in the order of Sorter's
 * type constants 1 to 3, so row index plus one gives the sort type. show marks the current choice,
 * opens under the anchor, then gives the rows a fade-and-slide layout animation.
 */
package com.lorvono.optimize.app;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorvono.optimize_oem9.R;
import com.lorvono.view.MenuWindow;

public class SortMenu extends MenuWindow {

    public SortMenu(Context ctx) {
        super(ctx);
        
        // Alpha 0 makes the window background fully transparent.
        getBackground().setAlpha(0);
    }

    public void show(View anchor, int index) {
        Context ctx = getContext();
        
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.listitem_sort_menu, new String[] {
                ctx.getString(R.string.appmgr_sortmenu_by_size),
                ctx.getString(R.string.appmgr_sortmenu_by_name),
                ctx.getString(R.string.appmgr_sortmenu_by_time)
        });
        setAdapter(adapter);

        // Single-choice mode lets setItemChecked highlight the sort now in use.
        mMenu.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mMenu.setItemChecked(index, true);
        super.showAsDropDown(anchor);
        
        addAnimation();
        
    }
    
    private void addAnimation() {
        AnimationSet set = new AnimationSet(true);
        
        Animation animation = new AlphaAnimation(0.0f, 1.0f); 
        animation.setDuration(50);
        set.addAnimation(animation);
        
        // Each row slides down from one of its own heights above into place over 100 ms while
        // fading in over 50 ms.
        animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0.0f
        );         
        animation.setDuration(100);         
        set.addAnimation(animation);
        
        // The delay of 0.5 is a fraction of the 100 ms set, so each row starts about 50 ms after
        // the one before.
        LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
        mMenu.setLayoutAnimation(controller);
    }
}
