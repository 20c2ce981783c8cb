/*
 * Lists storage volume paths by asking the system StorageManager, through reflection, for its
 * getVolumePaths method. If that fails, it returns a single-entry array holding the absolute path
 * of Env.getSDCard(). The constructor resolves the service and the method once, and getVolumePaths
 * reuses them on each call.
 */
package com.lorvono.util;

import android.content.Context;
import android.os.storage.StorageManager;

import java.lang.reflect.Method;

public class Storage
{
    private Context mCtx;
    private StorageManager mStorageManager;
    private Method mMethodGetPaths;
    
    public Storage(Context ctx)
    {
        mCtx = ctx;
        // Below 9 both fields stay null, so getVolumePaths goes straight to the fallback.
        if (Env.VERSION >= 9) {
            mStorageManager = (StorageManager)mCtx.getSystemService(Context.STORAGE_SERVICE);
            try {
                mMethodGetPaths = mStorageManager.getClass().getMethod("getVolumePaths");
            } catch (Exception e) {
                Log.d(e);
            }
        }
    }
    
    public String[] getVolumePaths()
    {
        String[] paths = null;
        
        try {
            if (mStorageManager != null && mMethodGetPaths != null) {
                paths = (String[]) mMethodGetPaths.invoke(mStorageManager);
            }
        } catch (Exception e) {
            Log.d(e);
        }
        
        // Covers a failed lookup, a failed invoke or a null result, so the returned array is never
        // null.
        if (paths == null) {
            paths = new String[] {
                Env.getSDCard().getAbsolutePath()
            };
        }
        
        return paths;
    }
}
