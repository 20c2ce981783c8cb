/*
 * Base for processers that hand off to another screen. The result of canAssist is computed once
 * and cached, onPrepare returns that availability, onComplete does nothing, and execInUIThread
 * reports false.
 */
package com.lorvono.optimize.history.proc;

import android.content.Context;

import com.lorvono.optimize.history.cleaner.BaseProcesser;
import com.lorvono.optimize.history.cleaner.HistroyProcesser;

public abstract class BaseAssist extends HistroyProcesser{
	
	public BaseAssist(Context ctx){
		super(ctx);
	}
	
	/**
	 * null means not yet computed, so canAssist runs at most once per instance and a later change
	 * on the device is not seen.
	 */
	private Boolean mbAvailable = null;
	@Override
	public final boolean isAvailable() {	
		if(mbAvailable == null){	
			mbAvailable = canAssist();
		}
		
		return mbAvailable;
	}
	
	@Override
	public boolean onPrepare() {
		return isAvailable();
	}

	@Override
	public void onComplete(BaseProcesser.Result result) {}
	
	@Override
	public boolean execInUIThread(){
		return false;
	}
	
	protected abstract boolean canAssist();
}
