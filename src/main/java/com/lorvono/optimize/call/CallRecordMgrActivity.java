/*
 * Shows the distinct call-log numbers and lets the user check, filter and delete them. onCreate
 * wires the views, wraps the adapter in a swing-in animation adapter, creates a CallMgr and starts
 * a scan at once. updataControlsState switches visibility for each step and stores the step as the
 * main button's tag, except STEP_TIP2. onClickEvent reads that tag to decide whether the button
 * cancels running work or starts a clean. The select-all button keeps its own state as a Boolean
 * tag, and a sort choice made in the menu comes back through onExit.
 */
package com.lorvono.optimize.call;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvono.cmm.BaseActivity;
import com.lorvono.optimize_oem9.R;
import com.lorvono.view.ActionWindow;
import com.lorvono.view.KTitleBar;
import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;

public class CallRecordMgrActivity extends BaseActivity implements KTitleBar.OnBarActionListener, CallMgrAdapter.ItemCheckedListener, AdapterView.OnItemClickListener, ActionWindow.OnWindowEventListener {
	TextView tvConversationCount;
	CallMgr mgr;
	CallMgrAdapter adapter;
	ListView listView;
	ImageButton cbSelectAll;
	ProgressBar progressBar;
	Button btnClean;
	KTitleBar mBar;
	LinearLayout layoutSort;
	ImageButton imgbtnSelect;
	public void updataControlsState(int step) {
		switch (step) {
		case CallMgr.STEP_LOADING:
			break;
			
		// The first published entry hides the loading spinner.
		case CallMgr.STEP_SCANNING:
			progressBar.setVisibility(View.GONE);
			break;
			
		case CallMgr.STEP_CANCEL:
		case CallMgr.STEP_SCANED:
		case CallMgr.STEP_CLEAED:
			progressBar.setVisibility(View.GONE);
			imgbtnSelect.setVisibility(View.VISIBLE);
			layoutSort.setVisibility(View.VISIBLE);
			btnClean.setText(getString(R.string.sms_btn_op_clean));
			listView.setVisibility(View.VISIBLE);
			// The tip text shows whenever the adapter reports no rows.
			listView.setEmptyView((TextView) this.findViewById(R.id.call_tv_tip));
			// isEmpty follows the filtered count, so an empty filter hides select-all. The sort
			// control stays visible unless the whole list is empty, so the user can switch
			// filters.
			if (adapter.isEmpty()) {
				imgbtnSelect.setVisibility(View.INVISIBLE);
				if (adapter.isRealEmpty()) {
					layoutSort.setVisibility(View.INVISIBLE);
				}
			}
			break;
			
		case CallMgr.STEP_CLEANING:
			imgbtnSelect.setVisibility(View.INVISIBLE);
			layoutSort.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			btnClean.setText(getString(R.string.sms_btn_op_stop));
			// The list is hidden while a clean runs and shown again when it completes or is
			// cancelled.
			listView.setVisibility(View.GONE);
			break;
			
		case CallMgr.STEP_TIP:
			progressBar.setVisibility(View.GONE);
			imgbtnSelect.setVisibility(View.INVISIBLE);
			if (adapter.isRealEmpty()) {
				layoutSort.setVisibility(View.INVISIBLE);
			}
			break;
		case CallMgr.STEP_TIP2:
			imgbtnSelect.setVisibility(View.VISIBLE);
			// the button keeps its current step
			return;
			
		default:
			break;
		}
		
		btnClean.setTag(step);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call);
		
		mBar = (KTitleBar) findViewById(R.id.call_titlebar);
		mBar.setOnBarActionListener(this);
		this.setMenuParent(mBar.getMore());
		
		listView = (ListView) findViewById(R.id.call_lv_result);
		adapter = new CallMgrAdapter(this);
		adapter.setItemCheckedListener(this);
		listView.setOnItemClickListener(this);
		// Any scroll state change switches row animations back on.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				adapter.setCancelAnimation();
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});
		// The list view gets the animating wrapper, which draws rows from the call adapter.
		AnimationAdapter animAdapter = new SwingBottomInAnimationAdapter(adapter);
	    animAdapter.setAbsListView(listView);
	    listView.setAdapter(animAdapter);
		tvConversationCount = (TextView) findViewById(R.id.call_tv_conversation_count);
		cbSelectAll = (ImageButton) findViewById(R.id.call_cb_select_all);
		progressBar = (ProgressBar) findViewById(R.id.call_pb_loading);
		btnClean = (Button) findViewById(R.id.call_btn_main);
		// The same view id as cbSelectAll, so both fields refer to one button.
		imgbtnSelect = (ImageButton) findViewById(R.id.call_cb_select_all);
		layoutSort = (LinearLayout) findViewById(R.id.call_btn_sort);
			mgr = new CallMgr(this, adapter);
			mgr.start(true);
	
	}

	@Override
	protected void onDestroy() {
		// The running executer is stopped before the observer is unregistered.
		mgr.cancel();
		mgr.release();
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	public void onClickEvent(View v) {
		int id = v.getId();
		
		if (id == R.id.call_btn_sort) {
			SortMenu sort = new SortMenu(this);
			sort.setOnWindowEventListener(this);
			sort.show(((LinearLayout)findViewById(R.id.call_btn_sort)), adapter.getSortType())	;
		} else if (id == R.id.call_btn_main) {
			// The tag is null until a step has been recorded.
			Integer step = (Integer) v.getTag();
			
			if (step == null)
				return;
			
			// Running steps cancel the work and mark the button as cancelled. The second test
			// still reads the old local step, so one click never both cancels and starts a clean.
			if (step == CallMgr.STEP_LOADING || step == CallMgr.STEP_SCAN_PREPARE || step == CallMgr.STEP_SCANNING 
					|| step == CallMgr.STEP_CLEANING) {
				mgr.cancel();
				btnClean.setTag(CallMgr.STEP_CANCEL);
			}

			// Idle steps start a clean, but only if the current filter has a checked row.
			if (step == CallMgr.STEP_SCANED || step == CallMgr.STEP_CANCEL || step == CallMgr.STEP_CLEAED || step ==CallMgr.STEP_TIP) {
				if (adapter.isNoSelect()) {
					Toast.makeText(this, R.string.sms_tip_no_select, Toast.LENGTH_SHORT).show();
				} else {
					mgr.start(false);
				}
			}
		} else if (id == R.id.call_cb_select_all) {
			adapter.cancelAnimation();
			// The tag is written by showCheckAll; a missing tag counts as unchecked, so the first
			// tap checks all.
			Boolean bChecked = (Boolean) v.getTag();
			
			if (bChecked == null)
				bChecked = false;
			
			adapter.checkAll(!bChecked);
			showCheckAll(!bChecked);
		}
	}
	
	public void showCheckAll(boolean bCheckAll) {
		int res = bCheckAll ? R.drawable.cmm_checkbox_checkedall : R.drawable.cmm_checkbox_disabled;
		cbSelectAll.setImageResource(res);
		cbSelectAll.setTag(bCheckAll);
	}
	
	public void upateConversationCount(int count) {
		tvConversationCount.setText(String.valueOf(count));
	}

	@Override
	public void onBarAction(int code) {
		if (code == R.id.ktitlebar_btn_more) {
			showMenu();
		}
	}

	@Override
	public void onExit(int code) {
		// Negative codes and the current filter are ignored.
		if (code >= 0 && code != adapter.getSortType()) {
			mgr.sort(code);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		CheckBox cb = (CheckBox) view.findViewById(R.id.call_item_checkbox);
		// Toggling the checkbox runs the adapter's onCheckedChanged, which updates the counters.
		cb.setChecked(!cb.isChecked());
	}

	@Override
	public void onItemChecked(boolean isChecked) {
		// Keeps the select-all icon in step with single-row changes.
		showCheckAll(adapter.isSelectAll());
	}
}
