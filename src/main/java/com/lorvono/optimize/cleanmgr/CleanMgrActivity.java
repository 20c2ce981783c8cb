/*
 * Shows a cache page (index 0) and a history page (index 1) in a ViewPager, with a strip view
 * under the titles that slides to the chosen page. The inner ViewPagerCtrl builds the page array
 * when it is constructed and acts as both the pager's adapter and its page-change listener. When a
 * page is selected, it animates the strip from the old page's offset to the new one, records the
 * new index and asks that page to refresh. Activity start and the back key are passed on to each
 * page in the array. Title clicks pick a page, the back button finishes the activity and the menu
 * layout opens the menu.
 */
package com.lorvono.optimize.cleanmgr;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.lorvono.cmm.BaseFragment;
import com.lorvono.cmm.BaseFragmentActivity;
import com.lorvono.optimize.history.HistoryFragment;
import com.lorvono.optimize_oem9.R;

public class CleanMgrActivity extends BaseFragmentActivity
{

	ViewPager mViewPager;
	LinearLayout mivPageScroll;
	int mnCurrentPage = 0;
	int mnScreenWidth = 0;
	ViewPagerCtrl mViewCtrl;
	BaseFragment []mPages;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The ViewPagerCtrl constructor also creates mPages, so it must run before super.onCreate,
		// which re-attaches the pages of a re-created activity, and before onStart and onKeyDown
		// loop over that array.
		mViewCtrl = new ViewPagerCtrl(getSupportFragmentManager());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clean_mgr);
		
		LinearLayout layoutMenu = (LinearLayout)findViewById(R.id.clean_mgr_layout_menu);
		setMenuParent(layoutMenu);
		
		mnCurrentPage = 0;
		mnScreenWidth = getWindowManager().getDefaultDisplay().getWidth();
		mViewPager = (ViewPager)findViewById(R.id.clean_mgr_viewpager);
		mivPageScroll = (LinearLayout)findViewById(R.id.clean_mgr_scroll_img);
		mViewPager.setAdapter(mViewCtrl);
		// With only two pages, a limit of 3 keeps both fragments alive, so neither is torn down
		// when the other is shown.
		mViewPager.setOffscreenPageLimit(3);
		mViewPager.setOnPageChangeListener(mViewCtrl);
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		// A restored page takes the place of the new one the pager would not show.
		mPages[fragment instanceof CacheFragment ? 0 : 1] = (BaseFragment)fragment;
	}

	protected void onStart()
	{
		super.onStart();
		for(BaseFragment frag : mPages)
			frag.onActivitStart();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			for(BaseFragment frag : mPages)
				frag.onKeyBack();
			break;
		default:
			break;
		}//end switch
		// Pages are told about the back key first, but their handling does not stop the default
		// back behaviour, which still runs here.
		return super.onKeyDown(keyCode, event);
	}
	
	public void onClickEvent(View v)
	{
		int nID = v.getId();
		if(nID == R.id.clean_mgr_cache_title)
			mViewPager.setCurrentItem(0);
		if(nID == R.id.clean_mgr_history_title)
			mViewPager.setCurrentItem(1);
		if(nID == R.id.clean_mgr_btn_back)
		{
			finish();
		}//end if back click
		
		if(nID == R.id.clean_mgr_layout_menu)
			showMenu();
	}
	
	private Animation getPageScrollAnimation(int nToPage)
	{
		// Each page takes half the screen width, so with a width of 1080 the strip moves from x=0
		// (page 0) to x=540 (page 1).
		int nFrom = mnCurrentPage * mnScreenWidth / 2;
		int nTo = nToPage * mnScreenWidth / 2;
		Animation animation = new TranslateAnimation(nFrom, nTo, 0, 0);
		animation.setFillEnabled(true);
		// Fill-after holds the strip at its end position; without it the strip would jump back to
		// its layout position when the 100 ms animation ends.
		animation.setFillAfter(true);
		animation.setDuration(100);
		return animation;
	}
	
	public class ViewPagerCtrl extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener
	{

		public ViewPagerCtrl(FragmentManager fm) {
			super(fm);
			mPages = new BaseFragment[2];
			mPages[0] = new CacheFragment();
			mPages[1] = new HistoryFragment();
		}

		@Override
		public Fragment getItem(int index) {
			// Returns the stored instance rather than a new one, so the array and the pager refer
			// to the same page objects.
			return mPages[index];
		}

		@Override
		public int getCount() 
		{
			return mPages.length;
		}

		@Override
		public void onPageScrollStateChanged(int state) 
		{
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
			
		}

		@Override
		public void onPageSelected(int index)
		{
			// The animation must be built before mnCurrentPage changes, because its start point is
			// read from the old page.
			Animation animation = getPageScrollAnimation(index);
			mivPageScroll.startAnimation(animation);
			mnCurrentPage = index;
			mPages[index].updateView();
		}
		
	}
	
}
