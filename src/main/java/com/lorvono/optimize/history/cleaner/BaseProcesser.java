/*
 * Base for processers that can report whether they are usable and perform one action that returns
 * a Result. The context is held through a soft reference.
 */
package com.lorvono.optimize.history.cleaner;

import android.content.Context;

import com.lorvono.util.ClassReflect;
import com.lorvono.util.Log;

import java.lang.ref.SoftReference;
import java.lang.reflect.Constructor;

public abstract class BaseProcesser {

	/**
	 * Instantiates the named class through its constructor that takes a single Context. Any
	 * failure, such as an unknown class, a missing constructor or a failed cast, is logged and
	 * null is returned.
	 */
	public static BaseProcesser load(Context ctx, String className){
		BaseProcesser proc = null;
		try{					

			Class<?> cls = ClassReflect.classForName(className);
			Constructor<?> con = cls.getDeclaredConstructor(Context.class);
			proc = (BaseProcesser)con.newInstance(ctx);
		}catch(Exception e){
			Log.d(e);
		}
		
		return proc;
	}
	
	/**
	 * Because the reference is soft, getContext can return null once the context has been
	 * collected.
	 */
	private SoftReference<Context> mRefCtx;	
	
	public BaseProcesser(Context ctx){
		mRefCtx = new SoftReference<Context>(ctx);
	}
	
	protected Context getContext(){
		return mRefCtx.get();
	}
	
	public abstract boolean isAvailable();
	
	public abstract Result execute();
	
	public static class Result{
	}
}
