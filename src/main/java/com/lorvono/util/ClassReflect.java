/*
 * Reflection helpers that return null and log, instead of throwing, when a class, field or method
 * cannot be found or read.
 */
package com.lorvono.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**类反射*/
public class ClassReflect {
	/** debug tag*/
	public static final String TAG = ClassReflect.class.getName();

	/** 获取类对象*/
	public static Class<?> classForName(String className) {
		Class<?> cls = null;
		try {
			// Tried first with the caller's class loader; on failure the thread context loader is
			// tried without initializing the class, and null is returned if both fail.
			cls = Class.forName(className);
		} catch (ClassNotFoundException e) {
			ClassLoader clsLoader = Thread.currentThread().getContextClassLoader();
			try {
				cls = Class.forName(className, false, clsLoader);
			} catch (ClassNotFoundException ignored) {

			}
		}
		return cls;
	}

	/** 从指定类获取私有字段的Field对象*/
	public static Field getAccessibleField(Class<?> cls, String fieldName) {

		// Null class, null name or blank name return null before any lookup.
		if (cls == null || fieldName == null || fieldName.trim().length() == 0)
			return null;

		// for 父类
		Class<?> pCls = cls;
		// Walks up the superclasses and returns a field of any visibility, made accessible; null
		// after Object.
		while (true) {
			try {
				Field field = pCls.getDeclaredField(fieldName);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
			}

			pCls = pCls.getSuperclass();
			if (pCls == null)
				return null;
		}

	}
	public static Field getAccessibleField(String className, String fieldName) {
		return getAccessibleField(classForName(className), fieldName);
	}

	/**获取静态字段的值*/
	public static Object getStaticFieldValue(Field field) {
		Object result = null;
		try {
			// A null Field, or an instance field read with a null target, throws here; the
			// Throwable is logged and null is returned.
			result = field.get(null);
		} catch (Throwable e) {
			Log.e(TAG, e.getMessage() + "");
		}

		return result;
	}

	public static Object getStaticFieldValue(String clsName, String fieldName) {
		// Null at any step of the chain gives a null result.
		return getStaticFieldValue(getAccessibleField(classForName(clsName), fieldName));
	}

	/** 从指定类获取公有方法的Method对象*/
	public static Method getAccessibleMethod(Class<?> cls, String methodName, Class<?>[] parameterTypes) {
		if (cls == null || methodName == null || methodName.trim().length() == 0)
			return null;
		Method ret = null;
		try {
			// getMethod finds public methods only, inherited ones included; unlike the field
			// helper, nothing is made accessible.
			ret = cls.getMethod(methodName, parameterTypes);

		} catch (Exception e) {
			Log.d(e);
		}
		return ret;
	}
}
