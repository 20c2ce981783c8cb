/*
 * Adds a fixed lifecycle to BaseProcesser. execute calls onPrepare, calls run only if onPrepare
 * returned true, and then calls onComplete with the result, which is null when preparation failed.
 * An optional ICleaner supplies cancellation.
 */
package com.lorvono.optimize.history.cleaner;

import android.content.Context;

public abstract class HistroyProcesser extends BaseProcesser{
		
	/**
	 * Loads the named class and clears its cleaner, so isCancelled reports false until setCleaner
	 * is called.
	 */
	public static HistroyProcesser load(Context ctx, String cname){
		HistroyProcesser h = (HistroyProcesser)BaseProcesser.load(ctx, cname);
		h.setCleaner(null);
		return h;
	}
	
	public HistroyProcesser(Context ctx) {
		super(ctx);		
	}

	private ICleaner mCleaner;
	
	public void setCleaner(ICleaner c){
		mCleaner = c;
	}
	
	/*
	 * the value of ret is process's result
	 */
	@Override
	public final Result execute(){
		
		Result ret = null;		
		if(onPrepare()){
			ret = run();
		}
				
		onComplete(ret);
		
		return ret;

	}

	public abstract boolean onPrepare();
	
	public abstract Result run();

	public abstract void onComplete(Result ret);

	public abstract boolean execInUIThread();

	public abstract String getId();
	
	/**
	 * With no cleaner set, the processer is never treated as cancelled.
	 */
	public boolean isCancelled(){
		boolean bCancelled = false;
		if(mCleaner != null){
			bCancelled = mCleaner.isCancelled();
		}	
		
		return bCancelled;
	}
	
	@Override
	public abstract boolean isAvailable();
	
}
