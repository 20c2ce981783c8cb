/*
 * A drop-down popup menu with a list of six fixed entries. The constructor inflates the layout and
 * routes item clicks, clicks on the layout and key events to one inner listener. It also makes the
 * window focusable and closable by touching outside it. show anchors the popup under a view and
 * gives the list a layout animation. Picking an item dismisses the popup and passes the position
 * to the listener set with setMenuItemClickListener, such as MenuClickEvent.
 */
package com.lorvono.optimize.menu;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.lorvono.optimize_oem9.R;

import java.util.ArrayList;

public class MenuPopupWindow extends PopupWindow {
	private Context mCtx;
	private View mMenuLayout;
	/**
	 * Flipped on every key event the layout receives; it is tracked separately from isShowing().
	 */
	private boolean mbMenuShowing = false;
	private ListView mgvMenu;
	private MenuItemClickListener mClickListener;
	public MenuPopupWindow(Context ctx) {
		super(ctx);
		mCtx = ctx;
		ClickListener clickListener = new ClickListener();	
		
		mMenuLayout = LayoutInflater.from(ctx).inflate(R.layout.popup_menu, null);
		// The layout must be focusable in touch mode to receive key events for the key listener.
		mMenuLayout.setFocusable(true);
		mMenuLayout.setFocusableInTouchMode(true);
		mMenuLayout.setOnClickListener(clickListener);
		mMenuLayout.setOnKeyListener(clickListener);
		
		mgvMenu = (ListView) mMenuLayout.findViewById(R.id.popup_menu_gridview);
		mgvMenu.setAdapter(new MenuAdapter(ctx, getMenuData()));
		mgvMenu.setOnItemClickListener(clickListener);
		setContentView(mMenuLayout);
		
		setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		// Sets the window background's alpha to 0 out of 255, so only the layout's own drawing is
		// visible.
		getBackground().setAlpha(0);
		update();
	}
	
	public void show(View parent) {
		// Calls made while the popup is already showing do nothing.
		if(!isShowing()) {
			showAsDropDown(parent);
			addAnimation();
		}
	}
	
	/**
	 * Each row fades in over 50 ms while sliding down from one row height above its place over 100
	 * ms. With the 0.5 delay, each row starts about 50 ms after the previous one.
	 */
	private void addAnimation() {
		AnimationSet set = new AnimationSet(true);
		Animation alpha = new AlphaAnimation(0, 1);
		alpha.setDuration(50);
		set.addAnimation(alpha);
		
		Animation translate = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
	            0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
	            Animation.RELATIVE_TO_SELF, 0.0f);
		translate.setDuration(100);
		set.addAnimation(translate);
		
		LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
		mgvMenu.setLayoutAnimation(controller);
	}
	
	/**
	 * This order defines the positions MenuClickEvent switches on, so reordering entries changes
	 * which action a row runs.
	 */
	private ArrayList<MenuAdapter.ItemEntry> getMenuData() {
		ArrayList<MenuAdapter.ItemEntry> data = new ArrayList<MenuAdapter.ItemEntry>();
		data.add(MenuAdapter.ItemEntry.getItem(mCtx, R.string.menu_setting_title, R.drawable.menu_settings));
		data.add(MenuAdapter.ItemEntry.getItem(mCtx, R.string.menu_mark_title, R.drawable.menu_mark));
		data.add(MenuAdapter.ItemEntry.getItem(mCtx, R.string.menu_feedback_title, R.drawable.menu_feedback));
		data.add(MenuAdapter.ItemEntry.getItem(mCtx, R.string.menu_share_title, R.drawable.menu_share));
		data.add(MenuAdapter.ItemEntry.getItem(mCtx, R.string.menu_recommend_title, R.drawable.menu_recommend));
		data.add(MenuAdapter.ItemEntry.getItem(mCtx, R.string.menu_about_title, R.drawable.menu_about));
		return data;
	}
	
	public void setMenuItemClickListener(MenuItemClickListener clickListener) {
		mClickListener = clickListener;
	}

	class ClickListener implements AdapterView.OnItemClickListener, View.OnClickListener, View.OnKeyListener {

		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Because the flag toggles on each event, the popup is dismissed on the first, third
			// and later odd events while showing. Returning false leaves the event to other
			// handlers.
			mbMenuShowing = !mbMenuShowing;
			if(mbMenuShowing && isShowing()) {
				dismiss();
			}
			return false;
		}

		public void onClick(View v) {
			dismiss();
		}

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The popup is dismissed before dispatch, so it is already closing when the action
			// opens an activity or dialog.
			dismiss();
			if(mClickListener!=null)
				mClickListener.onMenuItemClick(view, position);
		}
	}
	
	interface MenuItemClickListener {
		void onMenuItemClick(View view, int position);
	}
}
