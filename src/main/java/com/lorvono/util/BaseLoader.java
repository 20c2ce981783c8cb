/*
 * Base class for loaders created by class name through a constructor that takes one Context; the
 * context is held by a soft reference.
 */
package com.lorvono.util;

import android.content.Context;

import java.lang.ref.SoftReference;
import java.lang.reflect.Constructor;

public class BaseLoader
{

	private SoftReference<Context> mRefCtx;

	public BaseLoader(Context ctx)
	{
		mRefCtx = new SoftReference<Context>(ctx);

	}

	public static BaseLoader load(Context ctx, String className)
	{
		// 获取类对象
		try
		{
			Class<?> cls = ClassReflect.classForName(className);
			// 获取构造函数
			Constructor<?> cs = cls.getDeclaredConstructor(Context.class);
			// 产生实例
			return (BaseLoader) cs.newInstance(ctx);
		} catch (Exception e)
		{
			// Any failure becomes a RuntimeException with no cause, including a class that
			// classForName could not find and that arrives here as null.
			throw new RuntimeException();
		}

	}

	protected Context getContext()
	{
		// Can return null once the context has been collected.
		return mRefCtx.get();
	}
}
