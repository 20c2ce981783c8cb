/*
 * Measures the internal data partition and, when present, a separate SD card, returning sizes in
 * bytes and a used percentage through StorageEntry. The SD path is sought in order: mount points
 * listed in /system/etc/vold.fstab, then known card paths found in /proc/mounts, then the primary
 * external storage directory. Each candidate is measured by getEntryByPath, and a null result
 * moves on to the next. The last fallback is dropped when its sizes match the internal partition,
 * so the same storage is not shown twice.
 */
package com.lorvono.optimize;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.text.format.Formatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StorageHelper
{
	public static StorageEntry getInternalStorage()
	{
		String storagePath = Environment.getDataDirectory().getPath();
		return getEntryByPath(storagePath);
	}
	
	public static StorageEntry getExternalStorage()
	{
		StorageEntry sdEntry = null;
		
		// Without mounted primary external storage no path is tried and null is returned.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			String sdPath = GetExSdCardPath();
			sdEntry = getEntryByPath(sdPath);
			if (null == sdEntry)
			{
				sdPath = GetExSdCardPathFromMounts();
				sdEntry = getEntryByPath(sdPath);
				if (null == sdEntry)
				{
					sdPath = Environment.getExternalStorageDirectory().getPath();
					sdEntry = getEntryByPath(sdPath);
					if (sdEntry != null)
					{
						StorageEntry inEntry = getInternalStorage();
						// same size as the internal storage: treat it as no separate SD card
						if (isSizeSame(sdEntry.lTotalStorage, inEntry.lTotalStorage, sdEntry.lAvailableStorage, inEntry.lAvailableStorage))
							sdEntry = null;
					}
				}
			}
		}
		
		return sdEntry;
	}
	
	public static boolean isSameStorage()
	{
		return false;
	}
	
	/**
	 * Both the totals and the available sizes must differ by less than 114857600 bytes; e.g.
	 * totals 50,000,000 apart but free space 200,000,000 apart gives false.
	 */
	public static boolean isSizeSame(long extTotal, long inTotal, long extAva, long inAva)
	{
		long totalSize = 114857600L;
		long avaSize = 114857600L;
		if (Math.abs(extTotal - inTotal) < totalSize
			&& Math.abs(extAva - inAva) < avaSize)
			return true;
		else 
			return false;
	}
	
	public static StorageEntry getEntryByPath(String path)
	{
		// A null or empty path, a zero block count and any exception from StatFs all give null.
		if (TextUtils.isEmpty(path))
			return null;

		try {
			//make a StatFs object
			StatFs statfs = new StatFs(path);

			//check it is a valid storage
			if (statfs.getBlockCount() == 0)
				return null;

			// blockSize is a long, so the products below are computed in long and large partitions
			// do not overflow int.
			long blockSize = statfs.getBlockSize();

			//calculate the size of the storage
			long totalSize = blockSize * statfs.getBlockCount();
			long availableSize = blockSize * statfs.getAvailableBlocks();
			long usedSize = totalSize - availableSize;
			StorageEntry entry = new StorageEntry();
			entry.lTotalStorage = totalSize;
			entry.lUsedStorage = usedSize;
			entry.lAvailableStorage = availableSize;
			// Integer percent of the used share, truncated: 333 of 1000 bytes used gives 33. The
			// block-count check keeps totalSize non-zero as long as the block size is positive.
			entry.iPercent = (int)((usedSize * 100) / totalSize);
			return entry;
		}catch (Exception e)
		{
			return null;
		}
	}
	
	public static String formatSize(Context context, long size)
	{
		return Formatter.formatFileSize(context, size);
	}
	

	public static class StorageEntry
	{
		public long lTotalStorage;
		public long lUsedStorage;
		public long lAvailableStorage;
		public int iPercent;
	}
	
	/**
	 * Scans vold.fstab for dev_mount lines and takes the third whitespace-separated field as the
	 * mount point, e.g. "/mnt/sdcard" from "dev_mount sdcard /mnt/sdcard auto". It stops at the
	 * first mount point that differs from the primary external directory; otherwise the last one
	 * read is kept, even if it equals that directory. A missing file gives null.
	 */
	public static String GetExSdCardPath() 
	{  
		String path = null;
	
		File sdCardFile = null;  
		
		FileReader fr = null;
		BufferedReader br = null;
		try {
			sdCardFile = new File("/system/etc/vold.fstab");
			fr = new FileReader(sdCardFile);  
			if(fr!=null)
			{
				br = new BufferedReader(fr);
				
				String str = null;  
				while ((str = br.readLine()) != null) 
				{  
					if (str.startsWith("dev_mount")) 
					{  
						String[] _arr = str.split("\\s");  
						String _devMountStr = _arr[2];  
						path = _devMountStr;  
						String _deviceRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
						if(!_deviceRoot.equals(_devMountStr))
						{
							break;
						}
					}  
				}
			}
			
		} catch (Exception e) {  
		} finally {  
		    try {  
		    	if(fr!=null)
		    		fr.close();
		    	if(br!=null)
		    		br.close();
		    } catch (IOException e) {  
		    }  
		}
		return path;  
	}  
	
	/**
	 * Reads /proc/mounts line by line and returns the first candidate contained in a line with at
	 * least two space-separated fields. Candidates are tried in list order within each line, and
	 * the value returned is the list entry, not the mount point text from the line; null when none
	 * matches.
	 */
	public static String GetExSdCardPathFromMounts() {
		List<String> listSdcardPath = new ArrayList<String>();
		listSdcardPath.add("/Removable/MicroSD");
		listSdcardPath.add("/storage/extSdCard");
		listSdcardPath.add("/mnt/sdcard/external_sd");
		listSdcardPath.add("/mnt/sdcard/_ExternalSD");
		listSdcardPath.add("/mnt/sdcard/sdcard1");
		listSdcardPath.add("/mnt/sdcard/extstorages/sdcard");
		listSdcardPath.add("/mnt/sdcard/Removable/MicroSD");
		listSdcardPath.add("/mnt/sdcard-ext");
		listSdcardPath.add("/mnt/sdcard1");
		listSdcardPath.add("/mnt/sdcard2");
		listSdcardPath.add("/mnt/sdcard/ext_sd");
		listSdcardPath.add("/mnt/ext_sdcard");
		listSdcardPath.add("/mnt/external_sd");
		listSdcardPath.add("/mnt/external1");
		listSdcardPath.add("/mnt/extSdCard");
		listSdcardPath.add("/mnt/emmc");
		listSdcardPath.add("/mnt/extsd");
		listSdcardPath.add("/storage/sdcard1");
		
		String externalsdpath = null;
		FileReader mFileReader = null;
		
		try
		{
			mFileReader = new FileReader("/proc/mounts");
			BufferedReader mBufferedReader = new BufferedReader(mFileReader);
			String line = mBufferedReader.readLine();
			while(line != null)
			{
				for(int i=0; i<listSdcardPath.size(); i++)
				{
					if(line.contains(listSdcardPath.get(i)))
					{
					    String[] strArray = line.split(" ");
						if( (strArray != null) && (strArray.length > 1))
						{
							externalsdpath = listSdcardPath.get(i);
							break;
						}
					}
				}
				
				// Stops reading as soon as a match is found.
				if(externalsdpath == null)
					line = mBufferedReader.readLine();
				else
					break;
			}
			
		}
		catch(Exception e)
		{
		}
		finally
		{
			try
			{
				mFileReader.close();
			}
			catch (IOException e)
			{
				
			}
		}

		return externalsdpath;
	}
}
