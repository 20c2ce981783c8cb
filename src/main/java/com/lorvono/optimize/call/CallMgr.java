/*
 * Links the call screen, its adapter and a CallExecuter. start(true) scans. For each published
 * entry it checks the adapter's per-number map: the first call from a number adds a row and raises
 * callCount, plus strangerCallCount for a nameless entry, while later calls from that number only
 * raise its tally. start(false) cleans the adapter's list, and each deleted entry lowers the same
 * counters. The counters feed the count label for the current filter. An observer registered on
 * the adapter reports empty or non-empty lists to the activity, so release must be called to
 * unregister it.
 */
package com.lorvono.optimize.call;

import android.content.Context;
import android.database.DataSetObserver;

import com.lorvono.scan.Executer;

import java.util.Map;

public class CallMgr extends Executer.CallBack {
	CallRecordMgrActivity activity;
	CallMgrAdapter adapter;
	CallExecuter executer;
	/**
	 * Mode of the most recent start; every callback branches on it.
	 */
	CallExecuter.Type type;
	DataObserver observer;
	int strangerCallCount;
	int callCount;
	
	/**
	 * Steps are passed to the activity's updataControlsState, which records most of them as the
	 * main button's tag.
	 */
	public static final int STEP_LOADING = 0;
	public static final int STEP_SCANNING = 1;
	public static final int STEP_SCANED = 2;
	public static final int STEP_CLEANING = 3;
	public static final int STEP_CLEAED = 4;
	public static final int STEP_CANCEL = 5;
	public static final int STEP_SCAN_PREPARE = 6;
	public static final int STEP_TIP = 7;
	public static final int STEP_TIP2 = 8;
	
	public CallMgr(Context ctx, CallMgrAdapter adapter) {
		// The context must be a CallRecordMgrActivity, or the cast throws.
		this.activity = (CallRecordMgrActivity) ctx;
		this.adapter = adapter;
		
		observer = new DataObserver();
		this.adapter.registerDataSetObserver(observer);
	}
	
	public void release() {
		this.adapter.unregisterDataSetObserver(observer);
	}
	
	public void start(boolean bScan) {
		if (bScan) {
			type = CallExecuter.Type.SCAN;
			activity.updataControlsState(STEP_LOADING);
			executer = new CallExecuter(activity, type);
			executer.setCallback(this);
			executer.execute();
		} else {
			type = CallExecuter.Type.CLEAN;
			executer = new CallExecuter(activity, type);
			executer.setCallback(this);
			// The count is the size of the current filter, so only that many leading rows are
			// walked during the delete.
			executer.setData(adapter.getData(), adapter.getCount(adapter.getSortType()));
			executer.execute();	
		}
	}
	
	/**
	 * This only raises the flag; the executer stops at its next check and still reports
	 * completion.
	 */
	public void cancel() {
		if (executer != null) {
			executer.cancel = true;
			activity.updataControlsState(STEP_CANCEL);
		}
	}

	@Override
	public void onProgress(Executer exe, Executer.Progress progress) {
		if (type == CallExecuter.Type.SCAN) {
			activity.updataControlsState(STEP_SCANNING);	
			updateCount(progress);
		} else {
			updateCount(progress);
			
			// Each deleted entry was checked, so the adapter lowers its checked counters and, for
			// a stranger, its stranger total.
			adapter.updateStrangerCount((CallExecuter.Entry)progress.current);
		}
	}
	
	@Override
	public void onPrepare(Executer exe) {
		if (type == CallExecuter.Type.SCAN) {
			activity.updataControlsState(STEP_SCAN_PREPARE);
		} else {
			activity.updataControlsState(STEP_CLEANING);	
		}
	}

	@Override
	public void onComplete(Executer exe, boolean bCanceled) {
		if (type == CallExecuter.Type.SCAN) {
			activity.updataControlsState(STEP_SCANED);
			
			// The adapter receives the stranger total only here, at the end of the scan.
			adapter.setStrangerCallCount(strangerCallCount);
		} else {
			// Replaces the adapter's list with the entries that survived the delete.
			adapter.refreshData(executer.getData());
			activity.updataControlsState(STEP_CLEAED);
		}
	}

	public void sort(int code) {
		switch (code) {
		case SortMenu.TYPE_ALL:
			activity.upateConversationCount(callCount);
			break;
			
		case SortMenu.TYPE_CONTRACT:
			// Contacts are the distinct numbers minus the strangers; for example, 10 numbers with
			// 4 strangers shows 6.
			activity.upateConversationCount(callCount - strangerCallCount);
			break;
			
		case SortMenu.TYPE_STRANGER:
			activity.upateConversationCount(strangerCallCount);
			break;
		}
		
		adapter.sort(code);
		activity.showCheckAll(adapter.isSelectAll());
	}

	private void updateCount(Executer.Progress progress) {
		int sortType = adapter.getSortType();
		CallExecuter.Entry e = (CallExecuter.Entry) progress.current;
		
		if (type == CallExecuter.Type.SCAN) {
			Map<String, Integer> mapCount = adapter.getMapCount();
			
			// A repeated number only raises its tally, which each row shows in parentheses. Three
			// calls from one number give one row with "(3)".
			if (mapCount.containsKey(e.number)) {
				// 电话号码已经存在
				int oldValue = mapCount.get(e.number);
				mapCount.put(e.number, (oldValue + 1));
			} else {
				mapCount.put(e.number, 1);
				
				adapter.addData(e);
				
				callCount ++;
				
				if (!e.hasContractName()) {
					strangerCallCount++;
				}
			}

		} else {
			// In CLEAN mode each published entry is one removed row.
			callCount --;
			 
			if (!e.hasContractName()) {
				strangerCallCount--;
			}
		}
		
		if (sortType == SortMenu.TYPE_ALL) {
			activity.upateConversationCount(callCount);
		} else if (sortType == SortMenu.TYPE_CONTRACT) {
			activity.upateConversationCount(callCount - strangerCallCount);
		} else {
			activity.upateConversationCount(strangerCallCount);
		}
	}
	
	/**
	 * Runs on every adapter data change. It tells the activity whether the current filter shows
	 * nothing (STEP_TIP) or something (STEP_TIP2).
	 */
	class DataObserver extends DataSetObserver {
        @Override
        public void onChanged() {
        	if (adapter.isEmpty()) {
        		activity.updataControlsState(STEP_TIP);
        	}else {
        		activity.updataControlsState(STEP_TIP2);
			}
            super.onChanged();
        }
    } 
}
