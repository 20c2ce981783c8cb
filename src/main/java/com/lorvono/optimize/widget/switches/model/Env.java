/*
 * Static helpers that probe the device: whether it runs MIUI, storage and memory sizes, external
 * storage state, whether it has a phone radio, and app file paths. Ringtone uses
 * isMIUIOrLowVersion and isMiuiSys to choose which audio stream holds the ring volume. None of the
 * methods keep state between calls.
 */
package com.lorvono.optimize.widget.switches.model;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class Env {
    public static int VERSION = android.os.Build.VERSION.SDK_INT;  
    /**
     * 是否MIUI系统（且系统版本低于14）
     * @return
     */
    public static boolean isMIUIOrLowVersion()
    {
        // MIUI
        if ((Build.ID.equals("MIUI") || Build.MODEL.contains("MI-ONE")) && android.os.Build.VERSION.SDK_INT < 14)
        {
            // Both tests must hold: a MIUI build id or MI-ONE model, and an API level below 14; a
            // newer MIUI device returns false here.
            return true;
        }

        return false;
    }
    
    public static boolean isMiuiSys(Context cxt) {  
        boolean flag = false;  
        
        try {  
            PackageManager pm = cxt.getPackageManager();  
            // An installed package with this name is taken as the sign of MIUI;
            // NameNotFoundException leaves the flag false.
            PackageInfo info = pm.getPackageInfo("com.miui.cloudservice", 0);  

            if (info != null) {  
                flag = true;  
            }  

        } catch (PackageManager.NameNotFoundException e) {  
            flag = false;  
        }  

        return flag;  
    }  
    
    /**
	 * 获取数据分区的总大小
	 * @return
	 */
	public static final long getDataDirectorySize()
	{
		long totalDirectorySize = 0;

		File dataDirectory = Environment.getDataDirectory();
		if (dataDirectory != null && dataDirectory.exists())
		{
			StatFs sf = new StatFs(dataDirectory.getPath());
			long blockSize = sf.getBlockSize();
			long bolckCount = sf.getBlockCount();
			// Both factors are long locals, so the product is computed in long: 4096-byte blocks
			// times 1,000,000 blocks gives 4,096,000,000 bytes without int overflow.
			totalDirectorySize += (blockSize * bolckCount);
		}

		return totalDirectorySize;
	}
    
    /**
     * 获取系统总内存大小
     * @return
     */
    public static long getTotalMemory()
    {
        String strFileMem = "/proc/meminfo";
        long lInitialMemory = 0;
        
        try
        {
            FileReader mFileReader = new FileReader(strFileMem);
            BufferedReader bufferedReader = new BufferedReader(mFileReader, 8192);
            // The first line of /proc/meminfo is split on runs of whitespace, so token 1 holds the
            // total in kilobytes.
            String[] arrStr = bufferedReader.readLine().split("\\s+");
      
            // Converts kilobytes to bytes: a value of 2048000 gives 2,097,152,000.
            lInitialMemory = Long.valueOf(arrStr[1]).longValue() * 1024;
            bufferedReader.close();

            return lInitialMemory;
        }
        catch (IOException e)
        {
        }
 
        // Reached only after an IOException, so a failed read returns 0.
        return lInitialMemory;
    }
    
    /**
     * 获取可用内存大小
     * @param am
     * @return
     */
    public static long getSystemAvaialbeMemorySize(ActivityManager am)
    {
        final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);
        
        return memoryInfo.availMem;
    }

    public static boolean isMediaMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment
        		.getExternalStorageState());
    }
    
    public static File getSDCard() {
    	return Environment.getExternalStorageDirectory();
    }
    
    public static boolean isTabletDevice(Context cxt){
    	TelephonyManager manager = (TelephonyManager)cxt.getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = manager.getPhoneType();
        // A device whose phone type is PHONE_TYPE_NONE, with no phone radio, is treated as a
        // tablet.
        return phoneType == TelephonyManager.PHONE_TYPE_NONE;
    }
    
    public static String getPrivateFilesPath(Context cxt){
		// The trailing slash lets callers append a file name directly.
		return new StringBuilder().append(cxt.getFilesDir().getAbsolutePath()).append("/").toString();
	}
    
    public static String getCacheFilePath(Context cxt){
		return new StringBuilder().append(cxt.getCacheDir().getAbsolutePath()).append("/").toString();
	}
}
