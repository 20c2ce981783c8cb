/*
 * Base for miscellaneous processers: the result of canClean is cached on first use, onPrepare
 * returns it, onComplete does nothing, and run and execInUIThread are left to subclasses.
 */
package com.lorvono.optimize.history.proc;

import android.content.Context;

import com.lorvono.optimize.history.cleaner.BaseProcesser;
import com.lorvono.optimize.history.cleaner.HistroyProcesser;

public abstract class BaseProcMisc extends HistroyProcesser{

	public BaseProcMisc(Context ctx) {
		super(ctx);
	}
		
	@Override
	public boolean onPrepare() {	
		return isAvailable();
	}
	
	/**
	 * null means canClean has not run yet; once computed, the value is kept for the life of the
	 * instance.
	 */
	private Boolean mbAvailable = null;	
	
	@Override
	public final boolean isAvailable(){

		if(mbAvailable == null){	
			mbAvailable = canClean();
		}		
		
		return mbAvailable;
	}
	
	@Override
	public void onComplete(BaseProcesser.Result result){}
	
	protected abstract boolean canClean();

}
