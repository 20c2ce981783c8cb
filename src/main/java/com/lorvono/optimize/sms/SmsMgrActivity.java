/*
 * Screen that lists message conversations and lets the user check and delete them, with SmsMgr
 * doing the work and calling back into updataControlsState and upateConversationCount. onCreate
 * builds the list behind a swing-in animation adapter and starts a scan at once. The main button's
 * tag holds the last step passed to updataControlsState, and onClickEvent reads it to choose
 * between cancelling a running task and starting a clean. Tapping a row opens ConversationActivity
 * with request code 1, and its result is handed to SmsMgr to update or drop that row.
 */
package com.lorvono.optimize.sms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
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

public class SmsMgrActivity extends BaseActivity implements KTitleBar.OnBarActionListener,
		SmsMgrAdapter.ItemCheckedListener, AdapterView.OnItemClickListener, ActionWindow.OnWindowEventListener {

	SmsMgr mgr;
	SmsMgrAdapter adapter;
	ListView listView;
	TextView tvSmsCount;
	TextView tvConversationCount;
	ImageButton cbSelectAll;
	ProgressBar progressBar;
	Button btnClean;
	ImageButton imgbtnSelect;
	LinearLayout layoutSort;
	private KTitleBar mBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sms);
		mBar = (KTitleBar) findViewById(R.id.sms_titlebar);
		mBar.setOnBarActionListener(this);
		setMenuParent(mBar.getMore());
		listView = (ListView) findViewById(R.id.sms_lv_result);
		adapter = new SmsMgrAdapter(this);
		adapter.setItemCheckedListener(this);
		listView.setOnItemClickListener(this);
		// Any scroll state change stops the adapter's item animation.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				adapter.setCancelAnimation();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});

		AnimationAdapter animAdapter = new SwingBottomInAnimationAdapter(adapter);
		animAdapter.setAbsListView(listView);
		listView.setAdapter(animAdapter);

		tvSmsCount = (TextView) findViewById(R.id.sms_tv_sms_count);
		tvConversationCount = (TextView) findViewById(R.id.sms_tv_conversation_count);
		cbSelectAll = (ImageButton) findViewById(R.id.sms_cb_select_all);
		progressBar = (ProgressBar) findViewById(R.id.sms_pb_loading);
		btnClean = (Button) findViewById(R.id.sms_btn_main);

		// Looks up the same view id as cbSelectAll, so both fields refer to one button.
		imgbtnSelect = (ImageButton) findViewById(R.id.sms_cb_select_all);
		layoutSort = (LinearLayout) findViewById(R.id.sms_btn_sort);
		mgr = new SmsMgr(this, adapter);
		mgr.start(true);
	}

	@Override
	protected void onDestroy() {
		// Cancels any running task before unregistering the adapter observer.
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

		if (id == R.id.sms_btn_sort) {
			SortMenu sort = new SortMenu(this);
			sort.setOnWindowEventListener(this);
			sort.show((LinearLayout) findViewById(R.id.sms_btn_sort), adapter.getSortType());
		} else if (id == R.id.sms_btn_main) {
			// The tag is the step last set by updataControlsState; a null tag makes the click do
			// nothing.
			Integer step = (Integer) v.getTag();
			if (step != null) {
				if (step == SmsMgr.STEP_LOADING || step == SmsMgr.STEP_SCANN_PREPARE || step == SmsMgr.STEP_SCANNING
						|| step == SmsMgr.STEP_CLEANING) {
					mgr.cancel();
					// step still holds the old value, so the clean check below does not fire on
					// this same click.
					btnClean.setTag(SmsMgr.STEP_CANCEL);
				}

				// STEP_TIP2 is absent from both lists, but it never reaches the tag because that
				// case returns early.
				if (step == SmsMgr.STEP_SCANED || step == SmsMgr.STEP_CANCEL || step == SmsMgr.STEP_CLEAED
						|| step == SmsMgr.STEP_TIP) {

					if (adapter.isNoSelect()) {
						Toast.makeText(this, R.string.sms_tip_no_select, Toast.LENGTH_SHORT).show();
					} else {
						mgr.start(false);
					}

				}

			}

		} else if (id == R.id.sms_cb_select_all) {
			adapter.cancelAnimation();
			// A missing tag counts as unchecked, so the first tap checks all.
			Boolean bChecked = (Boolean) v.getTag();
			bChecked = (bChecked == null) ? false : bChecked;
			adapter.checkAll(!bChecked);
			showCheckAll(!bChecked);
		}
	}

	public void updataControlsState(int step) {

		switch (step) {
		case SmsMgr.STEP_LOADING:
			break;
		case SmsMgr.STEP_CLEANING://清理中
			imgbtnSelect.setVisibility(View.INVISIBLE);
			layoutSort.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			btnClean.setText(getString(R.string.sms_btn_op_stop));
			listView.setVisibility(View.GONE);
			break;
		// Reached when the adapter's data changes to empty; the sort control hides only when
		// isRealEmpty also holds.
		case SmsMgr.STEP_TIP:
			progressBar.setVisibility(View.GONE);
			imgbtnSelect.setVisibility(View.INVISIBLE);
			if (adapter.isRealEmpty()) {
				layoutSort.setVisibility(View.INVISIBLE);
			}
			break;
		case SmsMgr.STEP_TIP2:
			// Returns before the tag is set, so the main button keeps the previous step and its
			// click behaviour.
			imgbtnSelect.setVisibility(View.VISIBLE);
			return;
		case SmsMgr.STEP_CLEAED:
		case SmsMgr.STEP_SCANED:
		case SmsMgr.STEP_CANCEL:
			progressBar.setVisibility(View.GONE);
			imgbtnSelect.setVisibility(View.VISIBLE);
			layoutSort.setVisibility(View.VISIBLE);
			btnClean.setText(getString(R.string.sms_btn_op_clean));
			listView.setVisibility(View.VISIBLE);
			listView.setEmptyView(findViewById(R.id.sms_tv_tip));
			// With an empty list the select-all button hides, and the sort control too when
			// isRealEmpty holds.
			if (adapter.isEmpty()) {
				imgbtnSelect.setVisibility(View.INVISIBLE);
				if (adapter.isRealEmpty()) {
					layoutSort.setVisibility(View.INVISIBLE);
				}
			}
			break;
		case SmsMgr.STEP_SCANNING:
			progressBar.setVisibility(View.GONE);
			break;
		default:
			break;
		}
		btnClean.setTag(step);
	}

	public void showCheckAll(boolean bChecked) {
		int resId = bChecked ? R.drawable.cmm_checkbox_checkedall : R.drawable.cmm_checkbox_disabled;
		cbSelectAll.setImageResource(resId);
		// The tag stores the state so the next select-all tap toggles it.
		cbSelectAll.setTag(bChecked);
	}

	public void upateConversationCount(int smsCount, int conversationCount) {
		tvSmsCount.setText(String.valueOf(smsCount));
		tvConversationCount.setText(String.valueOf(conversationCount));
	}

	@Override
	public void onBarAction(int id) {
		if (id == R.id.ktitlebar_btn_more) {
			showMenu();
		}
	}

	@Override
	public void onExit(int code) {
		// A negative code or the current sort type leaves everything as is.
		if (code < 0 || code == adapter.getSortType()) {
			return;
		}
		mgr.sort(code);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the one onItemClick uses.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			mgr.onActivityResult(data);
			showCheckAll(adapter.isSelectAll());
			return;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SmsExecuter.Entry e = (SmsExecuter.Entry) adapter.getItem(position);
		Intent i = new Intent(this, ConversationActivity.class);
		// index lets SmsMgr.onActivityResult find this row again; name is the contact name or
		// address.
		i.putExtra("index", position);
		i.putExtra("id", e.conversationId);
		i.putExtra("name", e.getNumber());
		startActivityForResult(i, 1);
	}

	@Override
	public void onItemChecked(boolean isChecked) {
		showCheckAll(adapter.isSelectAll());
	}

}
