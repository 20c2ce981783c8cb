/*
 * Runs a screen that scans installed apps and lets the user either uninstall them or move them to
 * external storage, with the mode chosen by a boolean intent extra. The activity owns the views
 * and passes an AppAdapter to AppMgr, so the list and AppMgr work on the same rows, and startScan
 * sets AppMgr's mode before starting it. The public show methods set the header, main button,
 * select-all box and list for each step, and the main button's tag records that step for
 * onClickEvent. A tap on a single row opens that app's detail screen for a result; on return a
 * Handler message rechecks the package and drops the row if the action took effect. Sort choices
 * come back from SortMenu through onExit.
 */
package com.lorvono.optimize.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvono.cmm.BaseActivity;
import com.lorvono.cmm.Settings;
import com.lorvono.optimize_oem9.R;
import com.lorvono.scan.AppUtil;
import com.lorvono.scan.NewAppScaner;
import com.lorvono.util.CToast;
import com.lorvono.util.Env;
import com.lorvono.view.ActionWindow;
import com.lorvono.view.KTitleBar;
import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;

public class AppMgrActivity extends BaseActivity implements KTitleBar.OnBarActionListener, ActionWindow.OnWindowEventListener {

    /**
     * Intent extra key: true opens move-to-SD mode, and a missing extra defaults to false, which
     * is uninstall mode.
     */
    public static final String KEY_SHOW           = "ShoLocation";
    /**
     * The batch codes make onActivityResult call the matching AppMgr batch method again, and the
     * single codes send the clicked row to mHandler.
     */
    public static final int REQ_CODE_APP_UNINSTALLED = 1;
    public static final int REQ_CODE_APP_MOVE2SD = 2;
    public static final int REQ_CODE_APP_UNINSTALLED_SINGLE = 3;
    public static final int REQ_CODE_APP_MOVE2SD_SINGLE = 4;
    
    private KTitleBar mBar;
    private TextView mtvMainInfo;
    private ImageButton mcbSelectAll;
    private Button mbtnMain;
    private ProgressBar mpbLoading;
    private ListView mlvMainList;
    private LinearLayout mlayoutSort;
    private TextView mtvTip;

    private AppAdapter mAdapter;
    private ListEvent mListEvent;
    private AppMgr    mAppMgr;

    private RelativeLayout mlayoutInfo;
    private LinearLayout mCtnOperation;
    /**
     * Set when startScan finds external storage unusable; onExit then ignores sort choices.
     */
    private boolean   mbError;
    
    /**
     * The row tapped last, kept across startActivityForResult and cleared once its result is
     * posted.
     */
    private AppView mSelectItem;
    
    /**
     * Mode flag from KEY_SHOW: it picks the title, the main button text after a scan, and whether
     * the first-time move warning may appear.
     */
    private boolean mbKeyShow;

	/**
	 * Rechecks a single app after its detail screen returns: an uninstall row goes only if the
	 * package info is now null, and a move row goes if the app is on SD card or gone entirely.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == REQ_CODE_APP_UNINSTALLED_SINGLE) {
				AppView e = (AppView) msg.obj;
				if (mAppMgr.getApplicationInfo(e.entry.id) == null) {
					mAdapter.remove(e, true);
					showInfo(mAdapter.getCount(), false);
				}
			} else if (msg.what == REQ_CODE_APP_MOVE2SD_SINGLE) {
				AppView e = (AppView) msg.obj;
				// An app that is still installed and still internal keeps its row, so a cancelled
				// move changes nothing.
				if (mAppMgr.getInstalledLocation(e.entry.id) == AppUtil.InstallLocation.SDCARD || 
						mAppMgr.getApplicationInfo(e.entry.id) == null) {
					mAdapter.remove(e, true);
					showInfo(mAdapter.getCount(), true);
				}
			}
		}
    	
    };
    
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app);

        mBar = (KTitleBar)findViewById(R.id.appmgr_titlebar);
        mtvMainInfo = (TextView)findViewById(R.id.appmgr_tv_info);
        mcbSelectAll = (ImageButton)findViewById(R.id.appmgr_cb_select_all);
        mbtnMain = (Button)findViewById(R.id.appmgr_btn_main);
        mpbLoading = (ProgressBar)findViewById(R.id.appmgr_pb_loading);
        mlvMainList = (ListView)findViewById(R.id.appmgr_lv_result);
        mCtnOperation = (LinearLayout)findViewById(R.id.appmgr_ctn_opration);
        mlayoutSort = (LinearLayout)findViewById(R.id.appmgr_btn_sort);
        mtvTip = (TextView)findViewById(R.id.appmgr_tv_tip);
        mlayoutInfo = (RelativeLayout)findViewById(R.id.appmgr_layout_info);
        
        mAdapter = new AppAdapter(this);
        // Any scroll state change turns row animation back on after select-all switched it off.
        mlvMainList.setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mAdapter.setAnimation(true);
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
			}
        });

        // AppMgr gets the same adapter the list shows, so rows it adds or removes appear in this
        // list.
        mAppMgr = new AppMgr(this, mAdapter);
        mListEvent = new ListEvent();
        
        // The swing-in wrapper needs the list reference to animate rows, and the list is given the
        // wrapper rather than the bare adapter.
        AnimationAdapter animAdapter = new SwingBottomInAnimationAdapter(mAdapter);
        animAdapter.setAbsListView(mlvMainList);
        mlvMainList.setAdapter(animAdapter);
        mlvMainList.setOnItemClickListener(mListEvent);
        
        mlayoutSort.setOnClickListener(mListEvent);
        mBar.setOnBarActionListener(this);
        
        setMenuParent(mBar.getMore());

        mbKeyShow = getIntent().getBooleanExtra(KEY_SHOW, false);
        if (mbKeyShow) {
            mBar.setTitle(getString(R.string.appmgr_header_move2sd));
        }
        else {
            mBar.setTitle(getString(R.string.appmgr_header_uninstall));
        }
        
        startScan(mbKeyShow);
    }
    
    /**
     * resultCode and data are never read, so a cancelled screen is handled the same as a completed
     * one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_CODE_APP_UNINSTALLED) {
            mAppMgr.uninstallApps(REQ_CODE_APP_UNINSTALLED);
        }
        else if (requestCode == REQ_CODE_APP_MOVE2SD) {
            mAppMgr.move2SDardApps(REQ_CODE_APP_MOVE2SD);
        } else if ((requestCode == REQ_CODE_APP_UNINSTALLED_SINGLE
				|| requestCode == REQ_CODE_APP_MOVE2SD_SINGLE)
				&& mSelectItem != null) {
			// Posting a message defers the package recheck to a later turn of the main loop, after
			// onActivityResult has returned.
			Message msg = mHandler.obtainMessage();
			msg.what = requestCode;
			msg.obj = mSelectItem;
			mHandler.sendMessage(msg);
			// Clearing here makes a second result for the same tap a no-op.
			mSelectItem = null;
		}
    }
    
    @Override
    protected void onDestroy() {
        mAppMgr.release();
        super.onDestroy();
    }
    
    @Override
    public void onStop() {
        // Stops work with true here, while the on-screen stop button passes false.
        mAppMgr.stop(true);
        super.onStop();
    }
    
    
    /**
     * Opens this screen in move-to-SD mode when isLocation is true, or in uninstall mode
     * otherwise.
     */
    public static final void start(Context ctx, boolean isLocation) {
        Intent intent = new Intent(ctx, AppMgrActivity.class);
        intent.putExtra(KEY_SHOW, isLocation);
        ctx.startActivity(intent);
    }
    
    //--------------------------------------------------------------
    // User Interface
    //--------------------------------------------------------------
    public void show(int step) {
        // Each branch sets the views for one step. STEP_SCANED_0 leaves the button text as it was,
        // and a step matching no branch changes only the button tag.
        if (step == AppMgr.STEP_SCANNING) { // Scan
            mtvMainInfo.setGravity(Gravity.LEFT);
            mtvMainInfo.setText(R.string.appmgr_scanning_default);
            mbtnMain.setText(getString(R.string.appmgr_btn_op_stop));
            mcbSelectAll.setVisibility(View.INVISIBLE);
            mlvMainList.setVisibility(View.VISIBLE);
            mtvTip.setVisibility(View.GONE);
            mpbLoading.setVisibility(View.GONE);
        }
        else if (step == AppMgr.STEP_SCANED_0) { // Calc
            mtvMainInfo.setText(R.string.appmgr_scanning_calc_info);
            mtvMainInfo.setGravity(Gravity.LEFT);
            mcbSelectAll.setVisibility(View.INVISIBLE);
            mlvMainList.setVisibility(View.VISIBLE);
            mtvTip.setVisibility(View.GONE);
            mpbLoading.setVisibility(View.GONE);
        }
        else if (step == AppMgr.STEP_SCANED || step == AppMgr.STEP_CLEAED) {
        	mtvMainInfo.setGravity(Gravity.LEFT); 
        	if (mbKeyShow) {
				mbtnMain.setText(getString(R.string.appmgr_btn_op_move)); 
			} else {
				mbtnMain.setText(getString(R.string.appmgr_btn_op_clean)); 
			}
            mcbSelectAll.setVisibility(View.VISIBLE); 
            mcbSelectAll.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_push_right_in));
            mlvMainList.setVisibility(View.VISIBLE);
            mtvTip.setVisibility(View.GONE);
            mpbLoading.setVisibility(View.GONE);
        }
        else if (step == AppMgr.STEP_CLEANING) { // Clean
            mtvMainInfo.setGravity(Gravity.LEFT);
            mtvMainInfo.setText(R.string.appmgr_cleaning_default);
            mbtnMain.setText(getString(R.string.appmgr_btn_op_stop));
            mcbSelectAll.setVisibility(View.VISIBLE);
            mlvMainList.setVisibility(View.GONE);
            mtvTip.setVisibility(View.GONE);
            mpbLoading.setVisibility(View.VISIBLE);
        }
        else if (step == AppMgr.STEP_TIP) { // Error
            // Only the tip text stays visible, and no other branch in this method makes the hidden
            // info layout, header or operation strip visible again.
            mlayoutInfo.setVisibility(View.GONE);
            mtvMainInfo.setVisibility(View.GONE);
            mCtnOperation.setVisibility(View.GONE);
            mlvMainList.setVisibility(View.GONE);
            mtvTip.setVisibility(View.VISIBLE);
            mpbLoading.setVisibility(View.GONE);
        }
        // onClickEvent reads this tag, and it acts only on STEP_SCANED (clean or move) and
        // STEP_SCANNING (stop).
        mbtnMain.setTag(step);
    }
    
    public void showCheckAll(boolean bChecked) {
        int res = bChecked ? R.drawable.cmm_checkbox_checkedall : R.drawable.cmm_checkbox_disabled;
        
        mcbSelectAll.setImageResource(res);
        // The tag holds the current state so a click on select-all can invert it.
        mcbSelectAll.setTag(bChecked);
    }
    
    public void showScanning(int curent, int total, NewAppScaner.Entry app) {
        String txt = getString(R.string.appmgr_scanning, curent, total, app.label);
        mtvMainInfo.setText(txt);
    }
    
    public void showCleaning(int curent, int total, NewAppScaner.Entry app) {
        // The counts are not shown while cleaning; only the app label is.
        String txt = getString(R.string.appmgr_cleanning, app.label);
        mtvMainInfo.setText(txt);
    }

    protected String getM2SDCardInfo(int appCount) {
        return getString(R.string.appmgr_info_move2sd, appCount);
    }
    
    protected String getUninstallInfo(int appCount) {
        return getString(R.string.appmgr_info_uninstall, appCount);
    }
    
    protected void showKillDetail(int count, long memory) {
        String text = getString(R.string.appmgr_tip_sel_item_cleaned, count, Formatter.formatFileSize(this, memory));
        CToast.sshow(this, text);
    }

    public void showInfo(int appCount, boolean bShowLocation) {
        // In move mode the count text uses the move-to-SD string, and in uninstall mode it uses
        // the uninstall string.
        String s = bShowLocation ? getM2SDCardInfo(appCount) : getUninstallInfo(appCount);
        mtvMainInfo.setText(s);
        mtvMainInfo.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_push_right_in));
    }
    
    public void showError(int resId) {
        showError(getString(resId));
    }

    public void showError(String text) {
        mtvTip.setText(text);
    }
    
    //--------------------------------------------------------------
    // Event handler
    //--------------------------------------------------------------
    public void onClickEvent(View v) {
        int id = v.getId();

        if (id == R.id.appmgr_btn_main) {
            Object tag = v.getTag();
            // The tag is null until show has run once, and a click before then does nothing.
            if (tag == null) {
                return;
            }
            int step = (Integer)tag;
            if (step == AppMgr.STEP_SCANED) {    // clean
                boolean result = mAppMgr.loadCleanItems();
                // false from loadCleanItems means no row is selected, so the user gets a toast and
                // nothing starts.
                if (!result) {
                    CToast.lshow(this, R.string.appmgr_err_choose_no_item);
                }
                else {
                    // The mode comes from AppMgr, which startScan set from the same flag as
                    // mbKeyShow.
                    boolean bShowLocation = mAppMgr.isShowInstallLocation();
                    if (bShowLocation) {
                        mAppMgr.move2SDardApps(REQ_CODE_APP_MOVE2SD);
                    }
                    else {
                        
                        mAppMgr.uninstallApps(REQ_CODE_APP_UNINSTALLED);
                    }
                }
            }
            else if (step == AppMgr.STEP_SCANNING) {
                mAppMgr.stop(false);
            }
        }
        else if (id == R.id.appmgr_cb_select_all) {
            // Row animation is turned off so rows redrawn by the bulk change do not swing in
            // again.
            mAdapter.setAnimation(false);
            
            Boolean bChecked = (Boolean)v.getTag();
            // A null tag means showCheckAll has not run yet, so it counts as unchecked. Example:
            // tag false calls setAllIgnore(false), which marks every row as selected, and the icon
            // and tag then become checked.
            if (bChecked == null) {
                bChecked = false;
            }
            mAdapter.setAllIgnore(bChecked, true);
            showCheckAll(!bChecked);
        }
    }

    protected void startScan(boolean bShow) {
        // Storage checks apply only in move mode: unmounted media is tested first, then emulated
        // external storage, and either case shows the tip screen instead of scanning.
        if (bShow && !Env.isMediaMounted()) {
            show(AppMgr.STEP_TIP);
            showError(R.string.appmgr_err_sdcard_unmounted);
            mbError = true;
        }
        else if (bShow && Env.isExternalStorageEmulated()) {
            show(AppMgr.STEP_TIP);
            showError(R.string.appmgr_err_sdcard_no_move);
            mbError = true;
        }
        else {
            // The warning shows at most once, because the stored flag is cleared before the dialog
            // opens.
            if (mbKeyShow && Settings.getBoolean(AppMgrActivity.this, "is_first_show_warn", true)) {
            	Settings.set(AppMgrActivity.this, "is_first_show_warn", false);
            	
            	MoveWarnDialog dialog = new MoveWarnDialog(this, getString(R.string.appmgr_move_sd_dialog_content));
            	dialog.show();
            }
            // The mode must be set before start so the scan and later batch calls use it.
            mAppMgr.setShowInstallLocation(bShow);
            mAppMgr.start(true);
        }
    }
    

    
    protected class ListEvent implements AdapterView.OnItemClickListener, View.OnClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        	// updateView stores each row's AppView as its view tag.
        	mSelectItem = (AppView)v.getTag();
        	if (mAppMgr.isShowInstallLocation()) {
				startActivityForResult(mSelectItem.getAppDetailIntent(), REQ_CODE_APP_MOVE2SD_SINGLE);
			} else {
				startActivityForResult(mSelectItem.getAppDetailIntent(), REQ_CODE_APP_UNINSTALLED_SINGLE);
			}
            
        }

        @Override
        public void onClick(View v) {
            SortMenu sort = new SortMenu(AppMgrActivity.this);
            sort.setOnWindowEventListener(AppMgrActivity.this);
            // Sort types start at 1 and menu rows start at 0. Example: BY_NAME (2) checks menu row
            // 1.
            sort.show(mlayoutSort, mAdapter.getSortType() - 1);
        }
        
    }

    @Override
    public void onBarAction(int id) {
        if (id == R.id.ktitlebar_btn_more) {
            showMenu();
        }
        
    }
    
    
    @Override
    public void onExit(int code) {
        // After a storage error no list is shown, so any sort choice is ignored.
        if (mbError) {
            return;
        }
        
        // Negative codes are ignored. Example: code 2 sets sort type 3, BY_INSTALL.
        if (code >= 0) {
            mAdapter.setSortType(code + 1);
            int state = mAppMgr.getState();
            
            // The list is re-sorted at once only in STEP_SCANED or STEP_CLEAED. In other states the
            // type is just stored on the adapter.
            if ((state == AppMgr.STEP_SCANED ||
                    state == AppMgr.STEP_CLEAED)) {
                mAdapter.sort();
            }
            
        }
        
    }

}
