/*
 * Cache step of the background clean. When the setting is on, it runs a CacheBkgScaner; when that
 * finishes, a new thread asks the PackageManager by reflection to free storage. A message then
 * goes to a SyncHandler, which reports the scanner's cache size and count to the listener. A
 * failed reflective call clears the scanner, so the listener then gets zeros.
 */
package com.lorvono.optimize.accelerate;

import android.content.Context;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.os.Message;

import com.lorvono.cmm.Settings;
import com.lorvono.scan.CacheBkgScaner;
import com.lorvono.scan.Executer;
import com.lorvono.util.Env;
import com.lorvono.util.SyncHandler;

import java.lang.reflect.Method;

/**
 * 扫描应用缓存信息.
 */
public class CacheBkgClean extends Executer.CallBack {

	/**
	 * Kept after the scan so the handler can read its totals; set to null when freeing storage
	 * fails.
	 */
	private CacheBkgScaner mScanner;
	
	CompleteListener listener;
	private Context mCtx;
	
	public CacheBkgClean(Context ctx) {
		mCtx = ctx;
	}
	
	public synchronized void start() {
		boolean bCleanCache = Settings.getBoolean(mCtx, "bkgndclean.item.cache", false);
		// With the setting off no scan starts, and a listener present is told zeros.
		if (!bCleanCache) {
			if (listener != null)
				listener.scanComplete(0, 0);
			return;
		}
		
		mScanner = new CacheBkgScaner(mCtx);
		mScanner.setCallback(this);
		mScanner.execute();				
	}
	
	@Override
	public synchronized void onComplete(Executer exe, boolean bCanceled) {
		new Thread(new Runnable() {
            @Override
            public void run() {
                cleanAllCache();
                Message msg = mHandler.obtainMessage();
                msg.what = 1;
                mHandler.send(msg);
            }
        }).start();
	}
	
	/**
     * 通过反射，清除所有的缓存
     */
    public void cleanAllCache() {
        PackageManager pm = mCtx.getPackageManager();
        try {
            // The method is looked up on the runtime class by reflection. On any failure the
            // completion message still goes out, reporting nothing cleaned.
            Method fnFreeStorageAndNotify = pm.getClass().
                getMethod("freeStorageAndNotify", long.class, IPackageDataObserver.class);
            // Requests one byte less than the size Env reports for the data directory; the null
            // observer means no completion notice is awaited.
            Long freeStorageSize = Env.getDataDirectorySize() - 1l;
            fnFreeStorageAndNotify.invoke(pm, freeStorageSize, null);
        } catch (Exception e) {
            e.printStackTrace();
            mScanner = null;
        }
    }
    
    /**
     * Handles only message 1. The reported figures come from the earlier scan, not from what
     * freeStorageAndNotify released.
     */
    private SyncHandler mHandler = new SyncHandler(){
        @Override
        public void onHandle(final android.os.Message msg) {
            // Without a listener the result is dropped.
            if (msg.what == 1 && listener != null){
                if (mScanner != null) {
                	long cacheSize = mScanner.getCacheSize();
                	int cacheCount = mScanner.getCacheCount();
                	listener.scanComplete(cacheSize, cacheCount);
                } else {
                	listener.scanComplete(0, 0);
                }
            }
        };
    };

	public void setScanComplete(CompleteListener listener) {
		this.listener = listener;
	}
	
    public interface CompleteListener {
    	public void scanComplete(long cacheSize, int cacheCount);
    }
}
