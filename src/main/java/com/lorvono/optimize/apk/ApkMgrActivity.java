/*
 * Shows scanned APK files in a two-group expandable list and lets the user delete, install or
 * inspect them. onCreate builds the views and adapter, then starts an ApkMgr scan whose tasks call
 * back into addEntry, delEntry and updateControlState. The main button's tag holds the last step
 * passed to updateControlState, and onClickEvent reads it to stop the scan, start a clean or stop
 * the clean. selectCount tracks the checked entries; delEntry always decrements it, so callers
 * that remove an unchecked entry increment it first. An install started from the property dialog
 * is remembered and checked in onResume.
 */
package com.lorvono.optimize.apk;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvono.cmm.BaseActivity;
import com.lorvono.optimize_oem9.R;
import com.lorvono.view.KTitleBar;

import java.io.File;

public class ApkMgrActivity extends  BaseActivity implements 
		KTitleBar.OnBarActionListener
		,TreeViewAdapter.OnIgnoreChangedListener
		,ExpandableListView.OnChildClickListener{

	KTitleBar mBar;
	
	IphoneTreeView iphoneTreeView;
	TreeViewAdapter adapter;
	
	// 页面控件
	LinearLayout bottomLayout;// 底部列表
	ImageButton btnSelect;// 全选按钮
	Button btnMain;// 主按钮
	ProgressBar progress;// loading进度条
	
	/**
	 * Compared with adapter.getCount() to decide whether the select-all button shows as checked.
	 */
	int selectCount;// 选择的文件数
	
	ApkMgr mgr;
	/**
	 * Entry last sent to the package installer; onResume checks it once and then clears it.
	 */
	ApkEntry installEntry;
	
	int rtnRequestCode = 11;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apk);
		
		mBar = (KTitleBar) findViewById(R.id.apk_titlebar);
		mBar.setOnBarActionListener(this);
        setMenuParent(mBar.getMore());
        
        initViews();//初始化控件
        
        // Created after initViews because the scan's onPreExecute calls updateControlState, which
        // touches the buttons right away.
        mgr = new ApkMgr(this);
        
        mgr.startScan();
	}

	private void initViews(){ 
		bottomLayout = (LinearLayout) findViewById(R.id.apk_ctn_opration);
		btnSelect = (ImageButton) findViewById(R.id.apk_cb_select_all);
		btnMain = (Button) findViewById(R.id.apk_btn_main);
		progress = (ProgressBar) findViewById(R.id.apk_pb_loading);
		iphoneTreeView = (IphoneTreeView) findViewById(R.id.apk_tree_view);
		iphoneTreeView
				.setHeaderView(getLayoutInflater().inflate(
						R.layout.tree_list_head_view, iphoneTreeView, false));
		iphoneTreeView.setGroupIndicator(null);

		adapter = new TreeViewAdapter(getApplicationContext(), iphoneTreeView);
		adapter.setOnIgnoreChangedListener(this);
		
		iphoneTreeView.setAdapter(adapter);
		
		iphoneTreeView.setOnChildClickListener(this);
	}
	
	private void setSelect(boolean select){
		int imageRes = select ? R.drawable.cmm_checkbox_checkedall
				: R.drawable.cmm_checkbox_disabled; 
		
		btnSelect.setImageResource(imageRes);
		// The state is kept as the button's tag, which onClickEvent reads back to toggle it.
		btnSelect.setTag(select);
	}

	// ---------------------------------------------------------------------
	// Implements interface OnBarActionListener
	// ---------------------------------------------------------------------

	@Override
	public void onBarAction(int id) {
		if (id == R.id.ktitlebar_btn_more) {
			showMenu();
		} 
	}

	@Override
	protected void onDestroy() {
		// Cancels running tasks so their work stops; later callbacks still check the weak
		// reference.
		mgr.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		// Runs on every resume, including the first, when installEntry is still null and the
		// method only clears it.
		checkApkIsInstalled();
		super.onResume();
	} 
	
	// ---------------------------------------------------------------------
	// Click handler for the main and select-all buttons
	// ---------------------------------------------------------------------
	
	public void onClickEvent(View v){  
		
		int id = v.getId();  

		if(id == R.id.apk_btn_main){ 
			
			// Null until updateControlState has run, in which case the click is ignored.
			Integer step = (Integer) v.getTag();
			
			if(step != null){
				if(step == ApkMgr.STEP_SCANNING){  
					mgr.stopScan();
				}else if(step == ApkMgr.STEP_SCANED || step == ApkMgr.STEP_CLEANED){  
					// With zero checked entries a toast is shown instead of starting a clean task.
					if(selectCount == 0){ 
						Toast.makeText(this, R.string.sms_tip_no_select, Toast.LENGTH_SHORT).show();
					}else{ 
						// getData returns a fresh combined list, so the clean task iterates a copy
						// rather than the adapter's own lists.
						mgr.startClean(adapter.getData());
					}
				}else if(step == ApkMgr.STEP_CLEANNING){  
					mgr.stopClean();
				} 
			}
			
		}else if(id == R.id.apk_cb_select_all){ 
			Boolean bChecked = (Boolean) v.getTag();// 明明是ImageButton，可是getTag却返回为null
			// A null tag means select-all was never toggled, so it counts as unchecked and the
			// first click selects everything.
			if(bChecked == null){ 
				bChecked = false;
			} 
			adapter.setAllSelect(!bChecked); 
			setSelect(!bChecked); 
			// E.g. with 5 entries and a false tag, all become checked and selectCount becomes 5;
			// with a true tag all are cleared and it becomes 0.
			selectCount = bChecked ? 0 : adapter.getCount();
		} 
	}
	
	// ---------------------------------------------------------------------
	// public methods
	// ---------------------------------------------------------------------
	
	public void updateControlState(int step){ 
		
		// Only the cleaning and finished steps change the views; STEP_SCANNING falls to default
		// and only sets the tag.
		switch (step) {
		case ApkMgr.STEP_CLEANNING:
			btnMain.setVisibility(View.VISIBLE);
			progress.setVisibility(View.VISIBLE);
			btnMain.setText(getString(R.string.taskmgr_btn_op_stop));
			btnSelect.setVisibility(View.INVISIBLE);
			break;
		case ApkMgr.STEP_SCANED: 
		case ApkMgr.STEP_CLEANED:
			progress.setVisibility(View.GONE);
			btnMain.setText(getString(R.string.apk_clean));
			// The empty view is attached only after a scan or clean finishes, so the tip stays
			// hidden while the list fills.
			iphoneTreeView.setEmptyView(((TextView)findViewById(R.id.apk_tv_tip)));
			
			btnSelect.setVisibility(View.VISIBLE);
			
			// Hides the bottom bar once no entries are left; this method never makes it visible
			// again.
			if(adapter.isEmpty()){
				bottomLayout.setVisibility(View.GONE);
			} 
			
			break; 
		default:
			break;
		} 
		
		// Every step, handled above or not, becomes the tag that the next main-button click acts
		// on.
		btnMain.setTag(step);
	}
	
	public void addEntry(ApkEntry entry){ 
		adapter.addEntry(entry);
	}
	
	public void delEntry(ApkEntry entry){ 
		// Assumes the removed entry was checked; callers removing an unchecked entry raise
		// selectCount beforehand so the count nets out.
		selectCount--;
		adapter.delEntry(entry);
	}
	
	@Override
	public void onIgnoreChanged(boolean isChecked) {
		if(isChecked){
			selectCount++;
		}else{
			selectCount--;
		}
		// Select-all shows checked only when every entry is checked, e.g. 3 of 3.
		setSelect(selectCount == adapter.getCount()); 
	} 
	
	private void checkApkIsInstalled(){
		// 如果安装 则视图上增加一条新纪录，已安装目录多一条，未安装目录减一条
		if(installEntry != null && !installEntry.version.equals("")){
			PackageInfo packageInfo = Utils.getPakageInfoByPath(this, installEntry.path);
			if(packageInfo != null && Utils.checkApkExist(this, packageInfo.packageName)){
				
				if(installEntry.isInstalled){
					
					//判断是不是升级
					boolean bUpdate = installEntry.version.replace("    "+getString(R.string.apk_new_version), "").equals( 
							Utils.getAppVersionName(this, packageInfo.packageName));
					
					if(bUpdate){
						installEntry.version = packageInfo.versionName;
						adapter.notifyDataSetChanged();
					}
					
				}else{
					// 增(装)删(未安装)修改
					selectCount++;
					// Removal must come before isInstalled flips, because the adapter picks the
					// list to remove from by that flag.
					delEntry(installEntry); 
					installEntry.isInstalled = true; 
					addEntry(installEntry);
					 
				}
			}  
		} 
		
		// Cleared in all cases, so each install is checked on one resume only.
		installEntry = null; 
	}

	// ---------------------------------------------------------------------
	// Implements ExpandableListView.OnChildClickListener
	// ---------------------------------------------------------------------
	@Override
	public boolean onChildClick(ExpandableListView parent, View view, int groupPosition,int childPosition, long id) {
		final ApkEntry entry = (ApkEntry) adapter.getChild(groupPosition,childPosition);
		
		 ApkPropertyDialog dialog = new ApkPropertyDialog(this, entry);
		 dialog.setApkCleanListener(new ApkPropertyDialog.IApkCleanListener() { 
			@Override
			public void cleaned(ApkEntry entry) { 
				// delEntry always decrements, so an unchecked entry is counted first to keep
				// selectCount equal to the number of checked entries.
				if(!entry.checked){ 
					selectCount++;
				}
				delEntry(entry); 
			} 
			@Override
			public void install(ApkEntry entry) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
         		intent.setDataAndType(Uri.fromFile(new File(entry.path)), "application/vnd.android.package-archive");
         		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         		startActivity(intent);
         		
         		// Recorded so onResume can move the entry to the installed group after the
         		// installer returns.
         		installEntry = entry; 
			}
		 });
		 
		 dialog.show();
		 
		 // Returning false leaves the click unconsumed by this listener.
		 return false;
	}  
}
