/*
 * Base for browser processers. The result of canClean is cached on the first isAvailable call,
 * onComplete does nothing and execInUIThread reports false, while onPrepare and run are left to
 * subclasses.
 */
package com.lorvono.optimize.history.proc;

import android.content.Context;

import com.lorvono.optimize.history.cleaner.BaseProcesser;
import com.lorvono.optimize.history.cleaner.HistroyProcesser;

public abstract class BaseProcBrowser extends HistroyProcesser{
	
	public BaseProcBrowser(Context ctx){
		super(ctx);
	}
	
	/**
	 * null means canClean has not run yet; isAvailable is not final, so a subclass may replace
	 * this caching.
	 */
	private Boolean mbAvailable = null;
	
	@Override
	public boolean isAvailable() {
		
		if(mbAvailable == null){	
			mbAvailable = canClean();
		}
		
		return mbAvailable;
	}

	@Override
	public void onComplete(BaseProcesser.Result result) {		
	}
	
	@Override
	public boolean execInUIThread(){
		return false;
	}
	
	protected abstract boolean canClean();
}
