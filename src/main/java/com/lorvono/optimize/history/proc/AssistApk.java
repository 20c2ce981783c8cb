/*
 * An always-available processer whose run opens ApkMgrActivity and returns an empty Result; its id
 * is its class name.
 */
package com.lorvono.optimize.history.proc;

import android.content.Context;
import android.content.Intent;

import com.lorvono.optimize.apk.ApkMgrActivity;
import com.lorvono.optimize.history.cleaner.BaseProcesser;

public class AssistApk extends BaseAssist{
	
	public AssistApk(Context ctx){
		super(ctx);
	}
	
	@Override
	protected boolean canAssist() {
		return true;
	}

	@Override
	public BaseProcesser.Result run(){
		// run returns a non-null Result even when nothing was started.
		if(isAvailable()){
			Intent intent = new Intent(getContext(), ApkMgrActivity.class);
			getContext().startActivity(intent);	
		}
		
		return new BaseProcesser.Result();
	}
	
	@Override
	public String getId(){
		return AssistApk.class.getName();
	}
}
