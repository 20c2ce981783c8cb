/*
 * Drives one SmsExecuter at a time for the activity and keeps the message and conversation totals
 * it shows, both for all senders and for senders with no contact name. start builds a scan or
 * clean executer with this object as its callback; onPrepare, onProgress and onComplete then map
 * each stage to a STEP_ state on the activity and keep the adapter and totals in step. A
 * DataSetObserver on the adapter switches the tip state whenever the adapter's data changes, so
 * release must be called to unregister it.
 */
package com.lorvono.optimize.sms;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;

import com.lorvono.scan.Executer;

public class SmsMgr extends Executer.CallBack {

	public static final int STEP_LOADING = 0;
	/**
	 * 扫描中
	 */
	public static final int STEP_SCANNING = 1;
	/**
	 * 扫描完成
	 */
	public static final int STEP_SCANED = 2;

	/**
	 * 清理中
	 */
	public static final int STEP_CLEANING = 3;
	/**
	 * 清理完成
	 */
	public static final int STEP_CLEAED = 4;

	public static final int STEP_CANCEL = 5;
	/**
	 * 扫描准备
	 */
	public static final int STEP_SCANN_PREPARE = 6;

	public static final int STEP_TIP = 7;
	public static final int STEP_TIP2 = 8;

	public SmsMgr(Context ctx, SmsMgrAdapter adapter) {
		// The context must be an SmsMgrActivity, since the cast fails otherwise.
		this.activity = (SmsMgrActivity) ctx;
		this.adapter = adapter;
		observer = new DataObserver();
		this.adapter.registerDataSetObserver(observer);
	}

	public void release() {
		adapter.unregisterDataSetObserver(observer);
	}

	DataObserver observer;

	public void start(boolean bScan) {
		if (bScan) {
			type = SmsExecuter.Type.SCAN;
			activity.updataControlsState(STEP_LOADING);
			executer = new SmsExecuter(activity, type);
			executer.setCallback(this);
			executer.execute();
		} else {
			type = SmsExecuter.Type.CLEAN;
			executer = new SmsExecuter(activity, type);
			executer.setCallback(this);
			// The delete walk is bounded by the adapter's count for the current sort.
			executer.setData(adapter.getData(), adapter.getCount(adapter.getSortType()));
			
			executer.execute();
		}
	}

	/**
	 * Does nothing before the first start; the executer stops at its next cancel check.
	 */
	public void cancel() {
		if (executer != null) {
			executer.cancel = true;
			activity.updataControlsState(STEP_CANCEL);
		}
	}

	public void onActivityResult(Intent intent) {
		// Only a result flagged as changed is applied; the entry at the returned index is re-read
		// by conversation id and then dropped, reduced or left alone.
		boolean isChanged = intent.getBooleanExtra("changed", false);
		if (isChanged) {
			int index = intent.getIntExtra("index", -1);
			SmsExecuter.Entry e = (SmsExecuter.Entry) adapter.getItem(index);
			SmsExecuter.Entry rtn = ConversationExecuter.getEntryById(activity, e.conversationId);
			if (rtn.conversationCount < 1) {
				adapter.removeItem(index);
				deleteCount(e);
				adapter.deleteRemovedItemCount(e);
			} else if (rtn.conversationCount < e.conversationCount) {
				// Example: 10 messages before and 7 after lowers smsCount, and the stranger
				// total for a stranger, by 3: the old totals go out and the new ones come in.
				deleteCount(e);
				e.conversationCount = rtn.conversationCount;
				e.description = rtn.description;
				addCount(e);
			} else {
				return;
			}
			upateCountView();
			adapter.notifyDataSetChanged();
		}

	}

	private void rtnUpdate(int id) {
		ConversationExecuter.getEntryById(activity, id);
	}

	public void sort(int sortType) {
		switch (sortType) {
		case SortMenu.TYPE_ALL:
			activity.upateConversationCount(smsCount, conversationCount);
			break;
		case SortMenu.TYPE_CONTRACT:
			// Contact totals are all totals minus stranger totals: 50 messages with 12 from
			// strangers show 38.
			activity.upateConversationCount(smsCount - strangerSmsCount, conversationCount - strangerConversationCount);
			break;
		case SortMenu.TYPE_STRANGER:
			activity.upateConversationCount(strangerSmsCount, strangerConversationCount);
			break;
		default:
			break;
		}
		adapter.sort(sortType);
		activity.showCheckAll(adapter.isSelectAll());
	}

	private void addCount(SmsExecuter.Entry e) {
		smsCount += e.conversationCount;
		conversationCount++;
		// A stranger is an entry without a contact name.
		if (!e.hasContractName()) {
			strangerSmsCount += e.conversationCount;
			strangerConversationCount++;
		}
	}

	private void deleteCount(SmsExecuter.Entry e) {
		smsCount -= e.conversationCount;
		conversationCount--;
		if (!e.hasContractName()) {
			strangerConversationCount--;
			strangerSmsCount -= e.conversationCount;
		}
	}

	/**
	 * Scan progress adds the entry's totals and clean progress subtracts them.
	 */
	private void updateCount(SmsExecuter.Entry e) {
		if (type == SmsExecuter.Type.SCAN) {
			addCount(e);
		} else {
			deleteCount(e);
		}
		upateCountView();
	}

	private void upateCountView() {
		int sortType = adapter.getSortType();
		if (sortType == SortMenu.TYPE_ALL) {
			activity.upateConversationCount(smsCount, conversationCount);
		} else if (sortType == SortMenu.TYPE_CONTRACT) {
			activity.upateConversationCount(smsCount - strangerSmsCount, conversationCount - strangerConversationCount);
		} else {
			activity.upateConversationCount(strangerSmsCount, strangerConversationCount);
		}
	}

	/**
	 * Running totals built up from scan progress, starting at zero in each new SmsMgr.
	 */
	int smsCount;
	int conversationCount;
	int strangerConversationCount;
	int strangerSmsCount;

	SmsExecuter executer;
	SmsMgrAdapter adapter;

	SmsExecuter.Type type;
	SmsMgrActivity activity;

	@Override
	public void onProgress(Executer exe, Executer.Progress progress) {
		SmsExecuter.Entry e = (SmsExecuter.Entry) progress.current;
		if (type == SmsExecuter.Type.SCAN) {
			activity.updataControlsState(STEP_SCANNING);
			updateCount(e);
			adapter.addData(e);
		} else {
			updateCount(e);
			// Clean progress also lowers the adapter's checked count for the removed entry.
			adapter.deletCheckCount(e);
		}
	}

	@Override
	public void onPrepare(Executer exe) {
		if (type == SmsExecuter.Type.SCAN) {
			activity.updataControlsState(STEP_SCANN_PREPARE);
		} else {
			activity.updataControlsState(STEP_CLEANING);
		}
	}

	@Override
	public void onComplete(Executer exe, boolean bCanceled) {
		if (type == SmsExecuter.Type.SCAN) {
			adapter.setStrangerConversationCount(strangerConversationCount);
			activity.updataControlsState(STEP_SCANED);
		} else {
			// A clean run replaces the adapter's list with the executer's surviving entries.
			adapter.refreshData(executer.getData());
			activity.updataControlsState(STEP_CLEAED);
		}
	}

	class DataObserver extends DataSetObserver {

		@Override
		public void onChanged() {
			if (adapter.isEmpty()) {
				activity.updataControlsState(STEP_TIP);
			}else{
				activity.updataControlsState(STEP_TIP2);
			}
			super.onChanged();
		}

	}

}
