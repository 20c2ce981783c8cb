/*
 * Deletes the browser history and saved searches of the package in PACKAGE through its content
 * provider. canClean requires the package to be installed and the provider to answer getType on
 * the history URI with a non-empty type. run then issues unfiltered deletes on the history URI and
 * the searches URI. onPrepare returns isAvailable.
 */
package com.lorvono.optimize.history.proc;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.lorvono.optimize.history.cleaner.BaseProcesser;
import com.lorvono.util.App;

public class ProcChrome extends BaseProcBrowser {

    protected static final String PACKAGE = "com.android.chrome";
    protected PackageManager mPkgMgr;

    public ProcChrome(Context ctx) {
        super(ctx);
        mPkgMgr = ctx.getPackageManager();
    }

    private static final String URI_HISTORY = "content://com.android.chrome.browser/history";
    private static final String URI_SEARCH = "content://com.android.chrome.browser/searches";

    @Override
    protected boolean canClean() {
        boolean result = false;

        if (isInstalled(PACKAGE)) {
            Uri uri = Uri.parse(URI_HISTORY);

            ContentResolver cr = getContext().getContentResolver();
            // A null type means no provider resolved the URI, so result stays false.
            String type = cr.getType(uri);
            if (null != type) {
                type.trim();
                // Any non-empty MIME type counts as support.
                result = type.length() > 0;
            }
        }

        return result;
    }

    protected boolean isInstalled(String name) {
        // The package counts as installed when App.getApplicationInfo returns non-null for the
        // name.
        return null != App.getApplicationInfo(mPkgMgr, name);
    }

    @Override
    public BaseProcesser.Result run() {
        BaseProcesser.Result result = new BaseProcesser.Result();

        Context ctx = getContext();
        try {
            Uri uri = Uri.parse(URI_HISTORY);
            // A null selection deletes every row; failures are swallowed so the searches delete
            // still runs.
            ctx.getContentResolver().delete(uri, null, null);
        } catch (Exception e) {
        }

        try {
            Uri uri = Uri.parse(URI_SEARCH);
            ctx.getContentResolver().delete(uri, null, null);
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    public String getId() {
        return ProcChrome.class.getName();
    }

    @Override
    public boolean onPrepare() {
        return isAvailable();
    }
}
