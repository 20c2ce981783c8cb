/*
 * Drives one ConversationExecuter at a time for ConversationActivity and relays its callbacks; the
 * context passed in must be that activity. The type field is set in start before execute, and it
 * tells each callback whether it is handling a scan or a clean. Scanned entries are appended to
 * the adapter and counted up. Deleted entries lower both the adapter's checked count and the shown
 * count. An observer on the adapter switches the screen to the tip step whenever the list becomes
 * empty.
 */
package com.lorvono.optimize.sms;

import android.content.Context;
import android.database.DataSetObserver;

import com.lorvono.optimize.sms.ConversationExecuter.Type;
import com.lorvono.scan.Executer;

public class ConversationMgr extends Executer.CallBack {
	/**
	 * Steps passed to updataControlsState and kept as the main button's tag.
	 */
	public static final int STEP_LOADING = 0;
	public static final int STEP_SCANNING = 1;
	public static final int STEP_SCANED = 2;
	public static final int STEP_CLEANING = 3;
	public static final int STEP_CLEAED = 4;
	public static final int STEP_CANCEL = 5;
	public static final int STEP_SCANN_PREPARE = 6;
	public static final int STEP_TIP = 7;
	
	ConversationActivity activity;
    int conversationCount;
    /**
     * Rows shown: +1 per scanned entry and -1 per deleted entry, so 10 scanned and 3 deleted shows
     * 7.
     */
    int smsCount;
    int strangerConversationCount;
    int strangerSmsCount;
    ConversationMgrAdapter adapter;
    ConversationExecuter executer;
    Type type;
    DataObserver observer;

    public ConversationMgr(Context ctx, ConversationMgrAdapter adapter) {
        this.activity = (ConversationActivity) ctx;
        this.adapter = adapter;  
        observer = new DataObserver();
        this.adapter.registerDataSetObserver(observer);
    }
    
    public void release() {
    	// Pairs with the registration made in the constructor.
    	adapter.unregisterDataSetObserver(observer);
    }

    public void start(boolean bScan) {
    	if (bScan){
    		type = Type.SCAN;
    		activity.updataControlsState(STEP_LOADING);
    		executer = new ConversationExecuter(activity, type, activity.getId());
    		executer.setCallback(this);
    		executer.execute();
    	}else {
    		type = Type.CLEAN;
    		executer = new ConversationExecuter(activity, type, activity.getId());
    		executer.setCallback(this);
    		// The executer copies this list before deleting, so the rows stay on screen until
    		// onComplete.
    		executer.setData(adapter.getData());
    		executer.execute();
    	}
    }
    
    public void cancel() { 	
 		if (executer != null) {
			// Only sets the flag; the background loop stops at its next check.
			executer.cancel = true;
			activity.updataControlsState(STEP_CANCEL);
		}
    };
    
    @Override
    public void onProgress(Executer exe, Executer.Progress progress) {
    	if (type == Type.SCAN) {
    		activity.updataControlsState(STEP_SCANNING);
    		updateCount();
    		adapter.addData(progress.current);
    	}else {
    		activity.setCleanState();
    		updateCount();
    		adapter.updateCheckedCount((ConversationExecuter.Entry) progress.current);
		}
    }	
    
    @Override
    public void onPrepare(Executer exe) {
    	if (type == Type.SCAN) {
    		activity.updataControlsState(STEP_SCANNING);
    	}else {
    		activity.updataControlsState(STEP_CLEANING);
    	}
    }

    @Override
    public void onComplete(Executer exe, boolean bCanceled) {
    	if (type == Type.SCAN) {
    		activity.updataControlsState(STEP_SCANED);
    	}else {
    		// Replaces the rows with what the clean left behind. If that empties the list, the
    		// observer shows the tip step, and the cleaned step set next still hides select-all.
    		adapter.refreshData(executer.getData());
    		activity.updataControlsState(STEP_CLEAED);
    	}
    }
    
    
    public void refreshInTime() {
    	if (executer.getData() != null) {
    		adapter.refreshData(executer.getData());
		}
    }
    
    private void updateCount() {
    	if(type == Type.SCAN){
    		smsCount ++;
    	}else{
    		smsCount --;
    	}
     	activity.updateCount(smsCount);
    }
    
    class DataObserver extends DataSetObserver {

    	@Override
    	public void onChanged() {
    		if(adapter.isEmpty()){
    			activity.updataControlsState(STEP_TIP);
    		}
    		super.onChanged();
    	}
    }
}
