/*
 * An always-available processer whose run opens FileMgrActivity and returns an empty Result; its
 * id is its class name.
 */
package com.lorvono.optimize.history.proc;

import android.content.Context;
import android.content.Intent;

import com.lorvono.optimize.file.FileMgrActivity;
import com.lorvono.optimize.history.cleaner.BaseProcesser;

public class AssistFile extends BaseAssist{
	
	public AssistFile(Context ctx){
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
			Intent intent = new Intent(getContext(), FileMgrActivity.class);
			getContext().startActivity(intent);	
		}
		
		return new BaseProcesser.Result();
	}
	
	@Override
	public String getId(){
		return AssistFile.class.getName();
	}

}
