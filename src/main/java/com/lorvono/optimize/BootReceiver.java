/*
 * On boot completion, starts the optimize service by its action string with a boolean extra
 * marking a boot start; other broadcasts and a null intent are ignored.
 */
package com.lorvono.optimize;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvono.cmm.Settings;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if(intent == null)
			return;
		if(!intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
			return;

		// Intent by action string within this package; the extra tells the service it was started at boot.
		Intent serviceIntent = new Intent(
				"com.lorvono.optimize.service.OptimizeOem9Service");
		serviceIntent.putExtra("ACTION_BOOT_COMPLETED", true);
		serviceIntent.setPackage(context.getPackageName());
		context.startService(serviceIntent);
	}
	
	/**
	 * Returns true if any background-clean option is active: screen-off cleaning, a stored cycle
	 * other than the -60000 sentinel, a timer whose part before the first dash is not 0, a memory
	 * threshold other than -1, or notifications. With no keys stored, the default timer 0-00:00
	 * splits to 0 and the rest keep their defaults, so it returns false.
	 */
	private boolean isNeedBoot(Context ctx) {
		boolean screenOff = Settings.getBoolean(ctx, "bkgndclean.srnf.do", false);
		if(screenOff)
			return true;
		
		long time = Settings.getLong(ctx, "bkgndclean.reg.cycle", -60000);
		if(time == -60000) {
			String strTime = Settings.getString(ctx, "bkgndclean.timer.clean", "0-00:00");
			String[] timerCycle = strTime.split("-");
			if(timerCycle[0].equalsIgnoreCase("0")) {
				long mem = Settings.getLong(ctx, "bkgndclean.memtomax.clean", -1);
				if(mem == -1) {
					boolean notification = Settings.getBoolean(ctx, "bkgndclean.notification", false);
					if(!notification)
						return false;
				}
			}
		}
		
		return true;
	}
}
