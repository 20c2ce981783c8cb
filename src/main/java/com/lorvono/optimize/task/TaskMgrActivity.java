/*
 * Hosts the task manager screen. onCreate wraps a TaskAdapter in two swing-in animation adapters,
 * creates a TaskMgr and starts a scan. TaskMgr calls back into show, showInfo, showError,
 * showCheckAll and showKillDetail as phases change. show stores the phase as the main button's
 * tag, which onClickEvent reads to either start a clean or stop. Tapping a row opens the app
 * detail screen, and when that returns, a handler message drops the row if its package no longer
 * runs. A long press offers kill or marking the entry ignored in DBTasks through TaskItemMenu.
 */
package com.lorvono.optimize.task;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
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
import android.widget.Toast;

import com.lorvono.cmm.BaseActivity;
import com.lorvono.optimize.tip.MarkGuideDialog;
import com.lorvono.optimize.tip.TaskLongClickGuide;
import com.lorvono.optimize_oem9.R;
import com.lorvono.scan.AppUtil;
import com.lorvono.util.CToast;
import com.lorvono.util.Env;
import com.lorvono.view.KTitleBar;
import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingRightInAnimationAdapter;

public class TaskMgrActivity extends BaseActivity implements KTitleBar.OnBarActionListener {
    
    private TaskMgr         mTaskMgr;
    private KTitleBar       mBar;
    private ListView        mlvMainList;
    private Button          mbtnMain;
    private TextView        mtvMainInfo;
    private ImageButton     mcbSelectAll;
    private TaskAdapter     mAdapter;
    private LinearLayout    mCtnOperation;
    private RelativeLayout  mCtnRes;
    private LinearLayout    mCtnInfo;
    private ProgressBar     mpbMemory;
    private TextView        mtvMemUsed;
    private TextView        mtvMemLeft;
    private ProgressBar     mpbLoading;
    private TextView        mtvTip;
    private ActivityManager mActManager;
    private ListEvent  		mListEvent;
    /**
     * Request code for the app detail screen; onActivityResult acts only on this code and only
     * while mSelectItem is set.
     */
    public final static int REQ_CODE_SHOWAPPDETAIL = 1;
    /**
     * Row whose detail screen was opened; onItemClick sets it and onActivityResult clears it after
     * posting it to mHandler.
     */
    private TaskMgr.TaskView mSelectItem;
    /**
     * Handles what == 1 messages from onActivityResult. If no running process matches the row's
     * package, it removes the row, redraws the memory info, and sets select-all when no row is
     * ignored.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if(msg.what == 1) {
                TaskMgr.TaskView tv = (TaskMgr.TaskView) msg.obj;
                
                if(!mTaskMgr.isRunning(tv.mEntry.id)) {
                    // The row is looked up again by package id instead of using tv, so the adapter
                    // removes the row it currently holds for that package.
                    TaskMgr.TaskView e = mAdapter.find(tv.mEntry.id);
                    mAdapter.remove(e, true);
                    showInfo(mAdapter.getCount());
                    if(mAdapter.hasIgnored()){
                    }else {
                        showCheckAll(true);
                    }
                }
            }
        };
    };
    AnimationAdapter animAdapter;
    
    /**
     * Loaded from TaskLongClickGuide in onCreate and set true by showing the guide or by a long
     * press; after that, checkLongClickGuide does nothing.
     */
    private boolean isLongClickGuideShow;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task);
        isLongClickGuideShow = TaskLongClickGuide.isGuideShowed(this);
        
        mBar = (KTitleBar) findViewById(R.id.taskmgr_titlebar);
        mtvMainInfo = (TextView) findViewById(R.id.taskmgr_tv_info);
        mcbSelectAll = (ImageButton) findViewById(R.id.taskmgr_cb_select_all);
        mbtnMain = (Button) findViewById(R.id.taskmgr_btn_main);    
        mpbLoading = (ProgressBar) findViewById(R.id.taskmgr_pb_loading);
        mlvMainList = (ListView) findViewById(R.id.taskmgr_lv_result);
        mCtnOperation = (LinearLayout) findViewById(R.id.taskmgr_ctn_opration);
        
        mCtnInfo = (LinearLayout) findViewById(R.id.taskmgr_ctn_info);
        mCtnRes = (RelativeLayout) findViewById(R.id.taskmgr_ctn_res);
        mpbMemory = (ProgressBar) findViewById(R.id.taskmgr_pb_mem);
        mtvMemUsed = (TextView) findViewById(R.id.taskmgr_tv_mem_used);
        mtvMemLeft = (TextView) findViewById(R.id.taskmgr_tv_mem_avail);
        mtvTip     = (TextView) findViewById(R.id.taskmgr_tv_tip);
        
        mActManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        mAdapter = new TaskAdapter(this);
        mTaskMgr = new TaskMgr(this, mAdapter);
        mListEvent = new ListEvent();
        // Any scroll state change turns adapter animation back on; onComplete and select-all turn
        // it off.
        mlvMainList.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mAdapter.setAnimation(true);
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
			}
		});
        mBar.setOnBarActionListener(this);
        setMenuParent(mBar.getMore());
        
        // A max of 1000 gives the memory bar per-mille steps; showInfo scales used memory into
        // this range.
        mpbMemory.setMax(1000);
        // The TaskAdapter is wrapped twice, right-in inside bottom-in, and the list gets the outer
        // wrapper.
        animAdapter = new SwingBottomInAnimationAdapter(new SwingRightInAnimationAdapter(mAdapter));
        animAdapter.setAbsListView(mlvMainList);
        mlvMainList.setAdapter(animAdapter);
        mlvMainList.setOnItemClickListener(mListEvent);
        mlvMainList.setOnItemLongClickListener(mListEvent);
        // The scan starts at once, and TaskMgr's onPrepare shows the scanning screen.
        mTaskMgr.start(true);        
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // The check is posted to mHandler instead of run here, so it takes place after
	    // onActivityResult returns.
	    if(requestCode == REQ_CODE_SHOWAPPDETAIL && mSelectItem != null) {
	        Message msg = mHandler.obtainMessage();
	        msg.what = 1;
	        msg.obj = mSelectItem;
	        mHandler.sendMessage(msg);
	        mSelectItem = null;
	    }
	}
	
	public void onStop() {
	    // Any scan or clean is cancelled with interruption whenever the screen stops. Only
	    // onCreate starts a scan, so returning to the screen does not rescan.
	    mTaskMgr.stop(true);
	    super.onStop();
	}
	
	protected void onDestroy() {
        mTaskMgr.release();
        super.onDestroy();
	}
    
    /**
     * Sets which areas are visible for the phase. STEP_SCANED_0 leaves the main button's text as
     * it was, and STEP_TIP hides the operation bar. An unknown step changes no visibility but is
     * still stored as the tag.
     */
    public void show(int step){
        if(step == TaskMgr.STEP_SCANNING){
            mCtnInfo.setVisibility(View.VISIBLE);
            mtvMainInfo.setVisibility(View.VISIBLE);
            mCtnRes.setVisibility(View.GONE);
            mtvMainInfo.setText(R.string.taskmgr_scanning_default);

            mbtnMain.setText(getString(R.string.taskmgr_btn_op_stop));
            mcbSelectAll.setVisibility(View.INVISIBLE);
            mlvMainList.setVisibility(View.VISIBLE);
            mtvTip.setVisibility(View.GONE);
            mpbLoading.setVisibility(View.GONE);
        }else if(step == TaskMgr.STEP_SCANED || step == TaskMgr.STEP_CLEAED){
            mCtnInfo.setVisibility(View.VISIBLE);
            mtvMainInfo.setVisibility(View.GONE);
            mCtnRes.setVisibility(View.VISIBLE);
            mbtnMain.setText(getString(R.string.taskmgr_btn_op_clean));
            mcbSelectAll.setVisibility(View.VISIBLE);
            mcbSelectAll.setAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_push_right_in));
            mlvMainList.setVisibility(View.VISIBLE);
            mtvTip.setVisibility(View.GONE);
            mpbLoading.setVisibility(View.GONE);
            // Only after a clean does the mark guide get its chance to appear.
            if(step == TaskMgr.STEP_CLEAED){
                MarkGuideDialog.checkAndShow(this);
            }
        }else if(step == TaskMgr.STEP_SCANED_0){
            mCtnInfo.setVisibility(View.VISIBLE);
            mtvMainInfo.setVisibility(View.GONE);
            mCtnRes.setVisibility(View.VISIBLE);
            mcbSelectAll.setVisibility(View.INVISIBLE);
            mlvMainList.setVisibility(View.VISIBLE);
            mtvTip.setVisibility(View.GONE);
            mpbLoading.setVisibility(View.GONE);
        }else if(step == TaskMgr.STEP_CLEANING){
            mCtnInfo.setVisibility(View.VISIBLE);
            mtvMainInfo.setVisibility(View.VISIBLE);
            mtvMainInfo.setText(R.string.taskmgr_cleaning_default);
            mCtnRes.setVisibility(View.GONE);
            mbtnMain.setText(getString(R.string.taskmgr_btn_op_stop));
            mcbSelectAll.setVisibility(View.VISIBLE);
            mlvMainList.setVisibility(View.GONE);
            mtvTip.setVisibility(View.GONE);
            mpbLoading.setVisibility(View.VISIBLE);
        }else if(step == TaskMgr.STEP_TIP){
            mCtnInfo.setVisibility(View.GONE);
            mtvMainInfo.setVisibility(View.GONE);
            mCtnOperation.setVisibility(View.GONE);
            mlvMainList.setVisibility(View.GONE);
            mtvTip.setVisibility(View.VISIBLE);
            mpbLoading.setVisibility(View.GONE);
        }
        
        // onClickEvent reads this tag to decide whether the main button starts a clean or stops.
        mbtnMain.setTag(Integer.valueOf(step));
    }
    
    /**
     * Shows the guide at most once, the first time a row is unchecked while the flag is still
     * false.
     */
    public void checkLongClickGuide() {
        if(!isLongClickGuideShow) {
            isLongClickGuideShow = true;
            TaskLongClickGuide.showGuide(this);
        }
    }
    
    /**
     * The tag stores the state the icon shows: true gives the checked-all icon, false the disabled
     * one. onClickEvent passes the tag to setAllIgnore and then flips it.
     */
    public void showCheckAll(boolean bChecked){
        int drawableId = bChecked?R.drawable.cmm_checkbox_checkedall:R.drawable.cmm_checkbox_disabled;
        mcbSelectAll.setImageResource(drawableId);
        mcbSelectAll.setTag(Boolean.valueOf(bChecked));
    }
    
    protected String getTaskInfo(long lTaskCount) {
        return getString(R.string.taskmgr_task_info, lTaskCount);
    }
    
    /**
     * resId is a format string that takes the readable size as its single argument.
     */
    protected String getMemeInfo(int resId, long lMemory) {
        return getString(resId, Formatter.formatFileSize(this, lMemory));
    }
    
    protected void showKillDetail(int count, long memory) {
        String text = getString(R.string.taskmgr_tip_sel_item_cleaned, count,  Formatter.formatFileSize(this, memory));
        CToast.sshow(this,text);
    }
    
    /**
     * Used memory is the total from Env minus the available memory from ActivityManager, and the
     * bar takes it per-mille. For example, a total of 2,000,000,000 bytes with 500,000,000
     * available gives 1,500,000,000 * 1000 / 2,000,000,000 = 750.
     */
    public void showInfo(long lTaskCount) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        mActManager.getMemoryInfo(memoryInfo);
        final long total = Env.getTotalMemory();
        mtvMemUsed.setText(getMemeInfo(R.string.taskmgr_mem_used, total - memoryInfo.availMem));
        mtvMemLeft.setText(getMemeInfo(R.string.taskmgr_mem_left, memoryInfo.availMem));
        mpbMemory.setProgress((int)((total - memoryInfo.availMem) * 1000/total));
    }
    
    public void showError(int resId){
        showError(getString(resId));
    }
    
    public void showError(String text){
        mtvTip.setText(text);
    }
    
    /**
     * Main button: in STEP_SCANED or STEP_CLEAED it starts a clean if the adapter has an item to
     * clean, otherwise it shows a toast. In STEP_SCANNING, STEP_CLEANING or STEP_SCANED_0 it
     * stops. In STEP_TIP, or with no tag, it does nothing.
     */
    public void onClickEvent(View v){
        int id = v.getId();
        if (id == R.id.taskmgr_btn_main) {
            Integer step = (Integer)v.getTag();
            if(step != null){
                if(step == TaskMgr.STEP_SCANED || step == TaskMgr.STEP_CLEAED){
                    if(mAdapter.hasCleanItem()){
                        mTaskMgr.start(false);
                    }else {
                        CToast.lshow(this, R.string.taskmgr_err_choose_no_item);
                    }
                }else if(step == TaskMgr.STEP_SCANNING || step == TaskMgr.STEP_CLEANING || step == TaskMgr.STEP_SCANED_0){
                    mTaskMgr.stop(false);
                }
            }
        }else if (id == R.id.taskmgr_cb_select_all) {
            // Select-all: a missing tag counts as false. The tag value goes to setAllIgnore and
            // the icon is then set to the opposite state, so tag true passes true and leaves the
            // disabled icon.
            mAdapter.setAnimation(false);
            Boolean bChecked = (Boolean)v.getTag();
            if(bChecked == null){
                bChecked = Boolean.valueOf(false);
            }
            
            mAdapter.setAllIgnore(bChecked.booleanValue(), true);
            showCheckAll(bChecked.booleanValue()?false:true);
        }
    }
    
    public void onBarAction(int id) {
        if (id == R.id.ktitlebar_btn_more) {
            showMenu();
        }
    }
    
    /**
     * Row input: a tap opens the package's detail screen, and a long press opens TaskItemMenu,
     * where item 0 kills and removes the row and item 1 marks it ignored and stores it.
     */
    protected class ListEvent implements TaskItemMenu.MenuItemClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
        /**
         * Row from the latest long press, kept until the menu item is chosen; it is separate from
         * the activity's mSelectItem.
         */
        TaskMgr.TaskView selectItem;

        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            TaskMgr.TaskView task = (TaskMgr.TaskView) view.getTag();
            if (task != null && task.mEntry != null) {
                mSelectItem = task;
                startActivityForResult(AppUtil.getAppDetailIntent(mSelectItem.mEntry.id), REQ_CODE_SHOWAPPDETAIL);
            }
        }
        
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
           selectItem = (TaskMgr.TaskView) view.getTag();
            
            // A long press counts as having seen the guide, both in this flag and through
            // TaskLongClickGuide, so the guide is not offered later.
            isLongClickGuideShow = true;
            TaskLongClickGuide.setGuideShowState(TaskMgrActivity.this);
            
            TaskItemMenu menu = new TaskItemMenu(TaskMgrActivity.this);
            menu.setMenuItemClickListener(ListEvent.this);
            menu.setTitle(selectItem.mEntry.label);
            menu.show();
            return true;
        }

        @Override
        public void onMenuItemClick(int itemIndex) {
            // Item 1 keeps the row but ignores it; item 0 kills it. Any other index does nothing.
            if(itemIndex == 1) {
                addTaskItemToWhite(selectItem);
            }else if(itemIndex == 0) {
                killAndRemoveTaskItem(selectItem);
            }
        }

        /**
         * Kills first, then removes the row, redraws memory and reports one cleaned item with the
         * entry's memory.
         */
        private void killAndRemoveTaskItem(TaskMgr.TaskView selectItem) {
            if(selectItem != null) {
                selectItem.stopSelf(mActManager);
                mAdapter.remove(selectItem, true);
                showInfo(mAdapter.getCount());
                showKillDetail(1, selectItem.mEntry.memory);
                //如果remove使得cleaned_memory不为0，所以这里要清零
                mAdapter.lCleanedMemory = 0;
                // Select-all goes back to checked only if no ignored row remains.
                if(mAdapter.hasIgnored()) {
                    //不做处理
                }else {
                    showCheckAll(true);
                }
            }    
        }

        /**
         * ignore is set before insertOrUpdate so the stored entry carries it, and the DBTasks
         * handle is opened and closed on each call. notifyDataSetChanged redraws the row as
         * unchecked, and select-all shows its disabled icon because a row is now ignored.
         */
        private void addTaskItemToWhite(TaskMgr.TaskView selectItem) {
            if(selectItem != null) {
                DBTasks dbTask = new DBTasks(TaskMgrActivity.this, false);
                selectItem.mEntry.ignore = true;
                dbTask.insertOrUpdate(selectItem.mEntry);
                dbTask.close();
                mAdapter.notifyDataSetChanged();
                showCheckAll(false);
                Toast.makeText(TaskMgrActivity.this, getToastText(R.string.taskitem_menu_add_success, selectItem.mEntry.label), Toast.LENGTH_SHORT).show();
            }    
        }
        /**
         * Formats the resource string with the task label through String.format using the default
         * locale.
         */
        private String getToastText(int stringResId, String taskName) {
            return String.format(getString(stringResId), taskName);
        }
    }
}
