/*
 * Controls mobile data through ConnectivityManager methods looked up by name with reflection.
 * isEnabled first asks isNetworkSupported about TYPE_MOBILE, then calls getMobileDataEnabled;
 * enable calls setMobileDataEnabled without checking availability. Every reflective call swallows
 * its exceptions, so a failure shows only through the default results.
 */
package com.lorvono.optimize.widget.switches.model;

import android.content.Context;
import android.net.ConnectivityManager;

import java.lang.reflect.Method;

/**
 * 数据的开关
 */
public class MobileData extends AppContext {

	public static final String INET_CONDITION_ACTION = "android.net.conn.INET_CONDITION_ACTION";
	
	ConnectivityManager mCnntivityManager = (ConnectivityManager) mCtx
			.getSystemService(Context.CONNECTIVITY_SERVICE);

	public MobileData(Context context) {
		super(context);
	}

	public boolean isEnabled() {
		return isAvailable() && isOpenByMethod("getMobileDataEnabled");
	}

	public void enable(boolean enabled) {
		setEnabledByMethod("setMobileDataEnabled", enabled);
	}

	public boolean isAvailable() {
		return isNetworkSupportedMethod("isNetworkSupported",
				ConnectivityManager.TYPE_MOBILE);
	}

	// 使用反射方法来获取当前的GPRS连接状态
	private boolean isOpenByMethod(String methodName) {
		Class<?> cmClass = mCnntivityManager.getClass();
		Class<?>[] argClasses = null;
		Object[] argObject = null;
		// Stays false if the lookup or the invocation fails, so errors read as disabled.
		Boolean isOpen = false;
		try {
			// A null parameter-type array looks up the overload with no arguments.
			Method method = cmClass.getMethod(methodName, argClasses);

			isOpen = (Boolean) method.invoke(mCnntivityManager, argObject);

		} catch (Exception e) {
		}

		return isOpen;
	}

	// 使用反射方法来判断是否支持该网络类型
	private boolean isNetworkSupportedMethod(String methodName,
			int networkType) {
		Class<?> cmClass = mCnntivityManager.getClass();
		Class<?>[] argClasses = new Class[] { int.class };
		Object[] argObject = new Object[] { networkType };
		// Defaults to true, so if the lookup fails the mobile type counts as supported and
		// isEnabled still goes on to query the state.
		Boolean isSupported = true;
		try {
			Method method = cmClass.getMethod(methodName, argClasses);

			isSupported = (Boolean) method
					.invoke(mCnntivityManager, argObject);

		} catch (Exception e) {
		}
		return isSupported;
	}

	// 使用反射方法来设置当前的GPRS连接状态
	private void setEnabledByMethod(String methodName, boolean isEnable) {
		Class<?> cmClass = mCnntivityManager.getClass();
		Class<?>[] argClasses = new Class[] { boolean.class };
		try {
			Method method = cmClass.getMethod(methodName, argClasses);

			// Any failure is caught and ignored, so the caller gets no sign that the change did
			// not take place.
			method.invoke(mCnntivityManager, isEnable);

		} catch (Exception e) {
		}
	}
}
