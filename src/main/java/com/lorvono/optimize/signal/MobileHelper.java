/*
 * Reports whether the device has a usable SIM, which FloatSignalWindow requires before it starts a
 * refresh.
 */
package com.lorvono.optimize.signal;

import android.content.Context;
import android.telephony.TelephonyManager;

public class MobileHelper {

    /**
     * 检查SIM卡是否就绪
     */
    public static boolean isMobileConnected(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Both a ready SIM state and a non-null serial number are required; if either check fails,
        // the method returns false.
        return telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY
                && telephonyManager.getSimSerialNumber() != null;
    }

}
