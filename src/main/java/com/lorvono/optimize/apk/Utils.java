/*
 * Static helpers that read package data through PackageManager: one takes the extension from a
 * path, some check whether a package is installed and read its installed version, and initEntry
 * fills an ApkEntry from an archive file on disk. initEntry parses the file with
 * getPackageArchiveInfo and compares its version code with the installed one. When the file cannot
 * be parsed, it falls back to the file name and a corrupt-file icon.
 */
package com.lorvono.optimize.apk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lorvono.optimize_oem9.R;

import java.io.File;

public class Utils {
    public static String extension(String filename) {
        String ret = "";
        int nSep = filename.lastIndexOf("/");
        int nDot = filename.lastIndexOf(".");

        // The dot must come after the last slash and must not be the final character, so "a/b.apk"
        // gives "apk" but "a.b/c", "x." and "apk" give "".
        if (nDot > nSep && nDot < filename.length() - 1) {
            ret = filename
                    .substring(nDot + 1, filename.length());
        }

        return ret;
    }
    
    /**
     * Returns false for a null or empty name without asking PackageManager. Otherwise
     * NameNotFoundException is the only path to false.
     */
    public static boolean checkApkExist(Context context, String packageName) {  
        if (packageName == null || "".equals(packageName))  
            return false;  
        try {  
            context.getPackageManager().getApplicationInfo(packageName,  
                    PackageManager.GET_UNINSTALLED_PACKAGES);  
            return true;  
        } catch (PackageManager.NameNotFoundException e) {  
            return false;  
        }  
    }   
    
    /**
     * Yields -1 when the package is not installed, so a caller comparing version codes sees any
     * real code as larger.
     */
    public static int getAppVersionCode(Context ctx, String packagename) {
        PackageManager pm = ctx.getPackageManager();
        int versioncode = -1;
        try {
            PackageInfo pi = pm.getPackageInfo(packagename, 0);
            versioncode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return versioncode;
    }
    
    /**
     * Yields "" when the package is not installed; otherwise whatever versionName the package
     * declares.
     */
    public static String getAppVersionName(Context ctx, String packagename) {
        PackageManager pm = ctx.getPackageManager();
        String versionname = "";
        try {
            PackageInfo pi = pm.getPackageInfo(packagename, 0);
            versionname = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return versionname;
    }
     
    public static void initEntry(Context ctx, ApkEntry entry) {
        PackageManager pm = ctx.getPackageManager();
        PackageInfo pInfo = pm.getPackageArchiveInfo(entry.path, PackageManager.GET_ACTIVITIES);
        
        if (pInfo != null) {
            
            final ApplicationInfo aInfo = pInfo.applicationInfo;            
            // An archive's ApplicationInfo has no source paths of its own; pointing both at the
            // file lets getApplicationLabel and getApplicationIcon read the archive's label and
            // icon.
            aInfo.sourceDir = entry.path;
            aInfo.publicSourceDir = entry.path;

            entry.name = pm.getApplicationLabel(aInfo).toString();
            entry.version = pInfo.versionName;
            entry.icon = pm.getApplicationIcon(aInfo);
            
            entry.isInstalled = checkApkExist(ctx, pInfo.packageName);
            
            if (entry.isInstalled) {
                int nVersionCode = pInfo.versionCode;
                int nInstalledVersionCode = Utils.getAppVersionCode(ctx, pInfo.packageName);
                // Example: an archive with versionCode 12 over an installed 10 gets four spaces
                // and the new-version label appended to its version text; an equal or lower code
                // leaves the version text unchanged.
                if (nVersionCode > nInstalledVersionCode) {
                    entry.version += "    " + ctx.getString(R.string.apk_new_version);
                }
            }
        } else {
            // Unparseable file: show the bare file name, no version, and the corrupt-file icon.
            File f = new File(entry.path);
            entry.name = f.getName();
            entry.version = "";
            entry.icon = ctx.getResources().getDrawable(R.drawable.apk_file_corrupt);
        }
    }
    
    /**
     * Returns null when the file cannot be parsed as a package, as getPackageArchiveInfo does.
     */
    public static PackageInfo getPakageInfoByPath(Context ctx, String strFile) {        
        PackageManager pm = ctx.getPackageManager();
        return pm.getPackageArchiveInfo(strFile, PackageManager.GET_ACTIVITIES);
    }
}
