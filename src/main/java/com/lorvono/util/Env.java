/*
 * Static queries for device facts: SDK level, data partition size, total and available memory,
 * external storage state, phone radio type and app file paths.
 */
package com.lorvono.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class Env {
	/**
	 * Read once when the class loads; it is public and not final.
	 */
	public static int VERSION = Build.VERSION.SDK_INT;

	public static final long getDataDirectorySize() {
		File file = Environment.getDataDirectory();
		long size = 0L;
		if (file != null && file.exists()) {
			StatFs statfs = new StatFs(file.getPath());
			long blockSize = statfs.getBlockSize();
			long blockCount = statfs.getBlockCount();
			// Both values are longs, so the product cannot overflow int; for example, 4096 ×
			// 1,000,000 blocks gives 4,096,000,000 bytes. The result is 0 when the directory is
			// missing.
			size = blockSize * blockCount;
		}
		return size;

	}

	/** 获得系统总内存*/
	public static long getTotalMemory() {
		String strFileMem = "/proc/meminfo";
		long lInitialMemory = 0L;
		try {
			FileReader fileReader = new FileReader(strFileMem);
			BufferedReader brTotalMem = new BufferedReader(fileReader, 8192);
			String buffer = brTotalMem.readLine();
			String[] arrStr = buffer.split("\\s+");
			for (String num : arrStr)
				Log.i(buffer, num + "\t");
			// Takes the second whitespace-separated token of the first line, in kB. For example,
			// "MemTotal: 2048000 kB" gives 2,097,152,000 bytes. An IOException returns 0.
			lInitialMemory = Long.valueOf(arrStr[1]) * 1024L;
			brTotalMem.close();
		} catch (IOException e) {
			return lInitialMemory;
		}
		return lInitialMemory;
	}

	/** 获得系统可用内存*/
	public static long getSystemAvaialbeMemorySize(ActivityManager activitymanager) {
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activitymanager.getMemoryInfo(memoryInfo);

		return memoryInfo.availMem;
	}

	public static boolean isMediaMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isExternalStorageEmulated() {

		// Environment.isExternalStorageEmulated exists only from API 11, so older levels report
		// false.
		return Build.VERSION.SDK_INT > 10 ? Environment.isExternalStorageEmulated() : false;

	}

	public static File getSDCard() {
		return Environment.getExternalStorageDirectory();
	}

	public static boolean isTabletDevice(Context ctx) {
		TelephonyManager telephonyMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		int type = telephonyMgr.getPhoneType();
		// A device with no phone radio type counts as a tablet.
		return type == TelephonyManager.PHONE_TYPE_NONE;
	}

	public static String getPrivateFilesPath(Context ctx) {
		// Both path helpers end with "/", so callers can append a file name directly.
		return ctx.getFilesDir().getAbsolutePath() + "/";
	}

	public static String getCacheFilePath(Context ctx) {
		return ctx.getCacheDir().getAbsolutePath() + "/";
	}

}
