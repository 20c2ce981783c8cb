/*
 * Shows the messages of one conversation and lets the user pick messages to delete; the thread id
 * and display name arrive as intent extras. onCreate builds the list adapter and a
 * ConversationMgr, then starts a scan. As its background work advances, the manager calls back
 * into updataControlsState, updateCount and setCleanState. The main button's tag holds the current
 * step constant, and onClickEvent reads it to choose between cancelling a running job and starting
 * a clean of the checked rows. On leaving, the caller gets back its index and whether anything was
 * deleted.
 */
package com.lorvono.optimize.sms;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvono.cmm.BaseActivity;
import com.lorvono.optimize_oem9.R;
import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;

public class ConversationActivity extends BaseActivity implements ConversationMgrAdapter.ItemCheckedListener, AdapterView.OnItemClickListener{
	TextView tvTitle;
	ListView listView;
	ConversationMgrAdapter adapter;
	ConversationMgr mgr;
	Button btn;
	ImageButton btnSel;
	ProgressBar pgb;
	TextView tvCount;
	/**
	 * Thread id, read lazily from the intent; -1 means not yet read, and it stays -1 if the extra
	 * is missing.
	 */
	int id = -1;
	String nameOrNumber;
	/**
	 * Set once any message has been deleted, and returned to the caller as the "changed" extra.
	 */
	boolean bDoClean;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation); 
        nameOrNumber = getIntent().getStringExtra("name");
        tvTitle = (TextView)findViewById(R.id.conversation_tv_title); 
        tvTitle.setText(nameOrNumber);
        listView = (ListView)findViewById(R.id.conversation_lv_result);
        adapter = new ConversationMgrAdapter(this, nameOrNumber);
        adapter.setItemCheckedListener(this);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any scroll state change lets row layout animations play again; tapping
				// select-all turns them back off.
				adapter.setCancelAnimation();
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		// Wraps the adapter so that rows slide in from the bottom, and gives the wrapper the list
		// view it animates.
		AnimationAdapter animAdapter =new SwingBottomInAnimationAdapter(adapter);
		animAdapter.setAbsListView(listView);
		listView.setAdapter(animAdapter);
	
        btnSel = (ImageButton)findViewById(R.id.conversation_cb_select_all);
        pgb = (ProgressBar) findViewById(R.id.conversation_pb_loading);
        btn = (Button)findViewById(R.id.conversation_btn_main);
        tvCount = (TextView)findViewById(R.id.conversation_tv_conversation_count);
        mgr = new ConversationMgr(this, adapter);
        // true starts a scan of the thread; cleaning is started later from the main button.
        mgr.start(true);
	}
	
	public void setCleanState() {
		bDoClean = true;
	}
	
	public int getId() {
		if (id == -1) {
			id = getIntent().getIntExtra("id", -1);
		}
		return id;
	}
	public String getName() {
		return nameOrNumber;
	}
	@Override
	protected void onDestroy() {
		// cancel stops the background loop, and release unregisters the manager's observer from
		// the adapter.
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
		if (id == R.id.conversation_btn_main) {
			Integer step = (Integer) v.getTag();
			if (step == null) {
				return;
			}
			// A running job is cancelled. The local step still holds the old value, so the check
			// below does not also start a clean on this same tap.
			if (step == ConversationMgr.STEP_LOADING || step == ConversationMgr.STEP_SCANN_PREPARE 
					|| step == ConversationMgr.STEP_SCANNING || step == ConversationMgr.STEP_CLEANING) {
				mgr.cancel();
				btn.setTag(ConversationMgr.STEP_CANCEL);
			}
			if (step == ConversationMgr.STEP_SCANED 
					|| step == ConversationMgr.STEP_CANCEL
					|| step == ConversationMgr.STEP_CLEAED 
					|| step == ConversationMgr.STEP_TIP) {
				// Cleaning needs at least one checked row; otherwise only a toast is shown.
				if (adapter.isNoSelect()) {
					Toast.makeText(this, R.string.sms_tip_no_select, Toast.LENGTH_SHORT).show();
					return;
				}
				mgr.start(false);
			}
		}else if (id == R.id.conversation_cb_select_all) {
			adapter.cancelAnimation();
			// The tag is the state last set by showCheckAll. A missing tag counts as unchecked, so
			// the first tap selects all.
			Boolean bChecked = (Boolean) v.getTag();
			if (bChecked == null) {
				bChecked = false;
			}
			adapter.checkAll(!bChecked);
			showCheckAll(!bChecked);
		}
		if (id == R.id.conversation_btn_back) {
			setRetResult();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isSuccessful = true;
		switch (keyCode) {
		// Back is consumed here: setRetResult sets the result and finishes, so super is not
		// called.
		case KeyEvent.KEYCODE_BACK:	
			setRetResult();
			break;
		default:
			isSuccessful = super.onKeyDown(keyCode, event);
		}
		return isSuccessful;
	}

	private void setRetResult() {
		Intent intent = new Intent();
		intent.putExtra("index", getIntent().getIntExtra("index", -1));
		intent.putExtra("changed", bDoClean);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	public void showCheckAll(boolean bChecked) {
		int res = bChecked ?
				R.drawable.cmm_checkbox_checkedall : R.drawable.cmm_checkbox_disabled;
		btnSel.setImageResource(res);
		// onClickEvent reads this tag to toggle select-all.
		btnSel.setTag(bChecked);
	}
	
	public void updateCount(int count) {
		tvCount.setText(String.valueOf(count));
	}

	/**
	 * Maps a manager step to widget visibility and button text, then stores the step in the main
	 * button's tag for onClickEvent.
	 */
	public void updataControlsState(int step) {
		switch (step) {
		case ConversationMgr.STEP_LOADING:
			
			break;

		case ConversationMgr.STEP_SCANNING:
			pgb.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			break;
			
		case ConversationMgr.STEP_SCANED:
		case ConversationMgr.STEP_CANCEL:
		case ConversationMgr.STEP_CLEAED:
			pgb.setVisibility(View.GONE);
			btnSel.setVisibility(View.VISIBLE);
			btn.setText(getString(R.string.sms_btn_op_clean)); 
			listView.setVisibility(View.VISIBLE);
			// Once loading has ended, an empty list shows the tip view instead.
			listView.setEmptyView(findViewById(R.id.conversation_tv_tip));
			// With no rows there is nothing to select, so select-all is hidden.
			if (adapter.isRealEmpty()) {
				btnSel.setVisibility(View.INVISIBLE);
			}
			break;
		case ConversationMgr.STEP_CLEANING:
			btnSel.setVisibility(View.INVISIBLE);
			pgb.setVisibility(View.VISIBLE);
			btn.setText(getString(R.string.sms_btn_op_stop));  
			listView.setVisibility(View.GONE);
			break;
		case ConversationMgr.STEP_TIP:
			pgb.setVisibility(View.GONE);
			btnSel.setVisibility(View.INVISIBLE);
		default:
			break;
		}
		btn.setTag(step);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CheckBox cbCheck = (CheckBox)view.findViewById(R.id.conversation_item_checkbox);
		// Toggling the row's checkbox fires the adapter's listener. That listener updates the
		// entry and the checked count, and through onItemChecked it updates the select-all icon.
		cbCheck.setChecked(!cbCheck.isChecked());
	}
	
	@Override
	public void onItemChecked(boolean isChecked) {
		showCheckAll(adapter.isSelectAll());
	}
}
