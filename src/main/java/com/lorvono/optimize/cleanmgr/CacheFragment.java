/*
 * Runs the screen that scans installed apps for cached data, lists them, and frees their cache on
 * request. onCreateView wires a CacheAdapter, wrapped in a fade-in AlphaInAnimationAdapter, to a
 * CacheMgr and starts the scan at once; CacheMgr then drives show, showScanning and showInfo as
 * the scan proceeds. The step last passed to show is kept as the main button's tag, and onClick
 * and onKeyBack read it to decide between cleaning and stopping. Opening an app's detail screen
 * from the list and coming back makes mHandler re-read that app's cache size and drop it from the
 * list if the cache shrank.
 */
package com.lorvono.optimize.cleanmgr;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvono.cmm.BaseFragment;
import com.lorvono.cmm.GA;
import com.lorvono.optimize.tip.MarkGuideDialog;
import com.lorvono.optimize_oem9.R;
import com.lorvono.scan.AppUtil;
import com.lorvono.scan.CacheScaner;
import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.AlphaInAnimationAdapter;

/**
 * The main fragment of cache app manager
 * 
 */
public class CacheFragment extends BaseFragment implements
		View.OnClickListener
{
	/**
	 * Request code for the app detail screen; onActivityResult reacts only to this one.
	 */
	public static final int REQ_CODE_APPDETAIL = 1;

	private Button mbtnMain;
	private ProgressBar mpbLoading;
	private ListView mlvMainList;
	private TextView mtvTip;
	private TextView mtvMainInfo;
	private LinearLayout mCtnOperation;
	private ListEvent mListEvent;
	
	private Activity mAct;
	private PackageManager mPackageManager;
	
	private CacheAdapter mAdapter;
	private CacheMgr mCacheMgr;
	/**
	 * Item whose detail screen was opened last; ListEvent sets it and onActivityResult clears it
	 * once it has been posted.
	 */
	private CacheView mSelectItem;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mAct = getActivity();
		mPackageManager = mAct.getPackageManager();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		mMainView = inflater.inflate(R.layout.fragment_cache, container, false);

		mtvMainInfo = (TextView) findViewById(R.id.frag_cache_tv_info);
		mbtnMain = (Button) findViewById(R.id.frag_cache_btn_main);
		mpbLoading = (ProgressBar) findViewById(R.id.frag_cache_pb_loading);
		mlvMainList = (ListView) findViewById(R.id.frag_cache_lv_result);
		mCtnOperation = (LinearLayout) findViewById(R.id.frag_cache_ctn_opration);
		mtvTip = (TextView) findViewById(R.id.frag_cache_tv_tip);
		
		mAdapter = new CacheAdapter(mAct);
		// CacheMgr registers its own data observer on the adapter in its constructor, so the
		// adapter has to exist before it.
		mCacheMgr = new CacheMgr(this, mAdapter);
		mListEvent = new ListEvent();
		
		mbtnMain.setOnClickListener(this);

		AnimationAdapter animAdapter = new AlphaInAnimationAdapter(mAdapter);
		animAdapter.setAbsListView(mlvMainList);
		mlvMainList.setAdapter(animAdapter);
		mlvMainList.setOnItemClickListener(mListEvent);
		mlvMainList.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// Any scroll state change turns row animation back on; CacheMgr switches it off
				// while scan progress arrives.
				mAdapter.setAnimation(true);
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount)
			{
				// not used
			}
		});

		// Starts the scan immediately; CacheMgr cancels any earlier scan task before creating a
		// new one.
		mCacheMgr.start(true);
		return mMainView;
	}
	
	@Override
	public void onDestroy()
	{
		// Cancels a running scan, with cancel set to true, before the fragment goes away.
		mCacheMgr.stop(true);
		super.onDestroy();
	}

	@Override
	public boolean onKeyBack()
	{
		// While scanning or cleaning, back stops the scan and the method returns false; in any
		// other step it returns true. It returns false when the fragment is not added.
		boolean ret = false;
		if (isAdded())
		{
			Integer step = (Integer)mbtnMain.getTag();
			if(step == CacheMgr.STEP_CLEANING || step == CacheMgr.STEP_SCANNING)
				mCacheMgr.stop(false);
			else
				ret = true;
		}
		
		return ret;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == REQ_CODE_APPDETAIL && mSelectItem != null)
		{
			// Posts the selected item to mHandler with what = 1 so its package stats are read
			// again there; mSelectItem is then cleared so a later result cannot reuse it.
			Message msg =  mHandler.obtainMessage();
			msg.what = 1;
			msg.obj = mSelectItem;
			mHandler.sendMessage(msg);
			mSelectItem = null;
		}
	}

	public void show(int step)
	{
		// Every branch uses getString or the views, so nothing happens while detached, and the
		// button tag is only updated when attached.
		if(isAdded())
		{
			if (step == CacheMgr.STEP_SCANNING)
			{
				mtvMainInfo.setGravity(Gravity.LEFT);
				mtvMainInfo.setText(R.string.frag_cache_scanning_default);
				mbtnMain.setText(getString(R.string.frag_cache_btn_op_stop));
				mlvMainList.setVisibility(View.VISIBLE);
				mlvMainList.setEmptyView(mpbLoading);
				mtvTip.setVisibility(View.GONE);
				mpbLoading.setVisibility(View.VISIBLE);
			}
			else if (step == CacheMgr.STEP_SCANED)
			{
				mtvMainInfo.setGravity(Gravity.CENTER);
				mbtnMain.setText(getString(R.string.frag_cache_btn_op_clean));
				mlvMainList.setVisibility(View.VISIBLE);
				mlvMainList.setEmptyView(mtvTip);
				mtvTip.setVisibility(View.GONE);
				mpbLoading.setVisibility(View.GONE);
			}
			else if (step == CacheMgr.STEP_CLEANING)
			{
				mtvMainInfo.setGravity(Gravity.LEFT);
				mtvMainInfo.setText(R.string.frag_cache_cleaning_default);
				mbtnMain.setText(getString(R.string.frag_cache_btn_op_stop));
				mpbLoading.setVisibility(View.VISIBLE);
				mlvMainList.setVisibility(View.GONE);
				mlvMainList.setEmptyView(mtvTip);
				mtvTip.setVisibility(View.GONE);
			}
			else if (step == CacheMgr.STEP_CLEAED || step == CacheMgr.STEP_TIP)
			{
				// After cleaning, or when nothing was found, only the tip text stays visible; the
				// cleaned case also runs MarkGuideDialog.checkAndShow.
				mtvMainInfo.setVisibility(View.GONE);
				mCtnOperation.setVisibility(View.GONE);
				mpbLoading.setVisibility(View.GONE);
				mlvMainList.setVisibility(View.GONE);
				mtvTip.setVisibility(View.VISIBLE);
				
				if (step == CacheMgr.STEP_CLEAED)
				{
					MarkGuideDialog.checkAndShow(mCtx);
				}
			}
			
			// Set last so onClick and onKeyBack see this step; steps with no branch here, such as
			// STEP_LOADING, only change the tag.
			mbtnMain.setTag(Integer.valueOf(step));
		}
	}

	public void showScanning(int curent, int total, CacheScaner.Entry cache)
	{
		if(isAdded())
		{
			// Fills the scanning text with the current index, the total count and the app label.
			String txt = getString(R.string.frag_cache_scanning, curent, total, cache.label);
			mtvMainInfo.setText(txt);
		}
	}
	
	/**
	 * show scan or clean result information
	 * @param appCount
	 * @param total can be scan total cache or clean cache size
	 */
	public void showInfo(int appCount, long total)
	{
		if (isAdded())
		{
			// Formats total as a readable file size next to the app count, and replays the push-in
			// animation on each call.
			mtvMainInfo.setText(getString(R.string.frag_cache_info, appCount, Formatter.formatFileSize(mAct, total)));
			mtvMainInfo.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.anim_push_right_in));
		}
	}
	
	public void showError(int resId)
	{
		if(isAdded())
			showError(getString(resId));
	}
	
	public void showError(String text)
	{
		// Only sets the tip text; whether mtvTip is visible is left to show.
		mtvTip.setText(text);
	}
	
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.frag_cache_btn_main)
		{
			
			Integer step = (Integer)v.getTag();
			if (step != null)
			{
				// Clean all cached data
				if (step == CacheMgr.STEP_SCANED)
				{
					GA.getInstance(mCtx).sendEvent("ui_action", "button_press", "cache_clean", null);

					// cleanAllCache returns after the system reports completion, or false when the
					// call fails or no report comes in time; the list then stays as it was.
					if (mCacheMgr.cleanAllCache())
					{
						// cleanAllCache has already cleared the adapter, so this notify makes
						// CacheMgr's observer see an empty list and switch to STEP_TIP with the
						// no-tasks message; the two calls after it replace that with the cleaned
						// state and text.
						mAdapter.notifyDataSetChanged();
						show(CacheMgr.STEP_CLEAED);
						showError(R.string.frag_cache_err_tasks_cleaned);
					}
				}
				else if (step == CacheMgr.STEP_CLEANING || step == CacheMgr.STEP_SCANNING)
				{
					GA.getInstance(mCtx).sendEvent("ui_action", "button_press", "cache_stop", null);
					// Cancels the scan task with cancel set to false and drops CacheMgr's
					// reference to it.
					mCacheMgr.stop(false);
				}
			}
		}
	}
	
	// handle click list item event
	protected class ListEvent implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> av, View v, int position, long id)
		{
			// Rows carry their CacheView as tag, set in CacheView.updateView; a click on a row
			// without one is ignored.
			CacheView cv = (CacheView)v.getTag();
			if (cv != null)
			{
				mSelectItem = cv;
				startActivityForResult(AppUtil.getAppDetailIntent(mSelectItem.getId()), REQ_CODE_APPDETAIL);
			}
		}
	}
	
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == 1)
			{
				CacheView cache = (CacheView)msg.obj;
				// The app's package stats are read fresh after the user returns from its detail
				// screen.
				PackageStats ps = AppUtil.getPackageSizeInfo(mPackageManager, cache.getId());
				// Count external cache together with the internal cache
				if (Build.VERSION.SDK_INT >= 11)
					if(ps != null && ps.externalCacheSize != 0)
						ps.cacheSize += ps.externalCacheSize;

				if (ps != null)
				{
					// External cache was added above, so this figure is summed the same way as
					// CacheView.getCacheSize. For an app listed at 5 MB that now reports 1 MB,
					// cleanedCache is 4 MB, so the app leaves the list and the total drops by 4
					// MB; if the size did not drop, nothing changes.
					long cleanedCache = cache.getCacheSize() - ps.cacheSize;
					if (cleanedCache > 0)
					{
						mAdapter.remove(cache, cleanedCache, true);
						showInfo(mAdapter.getCount(), mAdapter.mlCacheSize);
					}
				}
			}
		}
	};
}
