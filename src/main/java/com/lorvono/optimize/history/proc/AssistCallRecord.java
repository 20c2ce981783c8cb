/*
 * An always-available processer whose run opens CallRecordMgrActivity and returns an empty Result;
 * its id is its class name.
 */
package com.lorvono.optimize.history.proc;

import android.content.Context;
import android.content.Intent;

import com.lorvono.optimize.call.CallRecordMgrActivity;
import com.lorvono.optimize.history.cleaner.BaseProcesser;

public class AssistCallRecord extends BaseAssist{

	public AssistCallRecord(Context ctx){
		super(ctx);
	}
	
	@Override
	protected boolean canAssist() {
		return true;
	}	
	
	@Override
	public BaseProcesser.Result run(){
		// The empty Result is returned whether or not the screen was started.
		if(isAvailable()){
			Intent intent = new Intent(getContext(), CallRecordMgrActivity.class);
			getContext().startActivity(intent);	
		}
		
		return new BaseProcesser.Result();
	}
	
	@Override
	public String getId(){
		return AssistCallRecord.class.getName();
	}
}
