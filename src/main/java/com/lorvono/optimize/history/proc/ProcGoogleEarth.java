/*
 * Clears recent search suggestions of the package in PACKAGE_NAME. canClean requires the package
 * to be installed and the provider at URI to return a non-empty type. run first calls
 * SearchRecentSuggestions against PROVIDER_NAME in query mode. Only when that throws does it fall
 * back to an unfiltered delete on URI.
 */
package com.lorvono.optimize.history.proc;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SearchRecentSuggestionsProvider;
import android.net.Uri;
import android.provider.SearchRecentSuggestions;

import com.lorvono.optimize.history.cleaner.BaseProcesser;

public class ProcGoogleEarth extends BaseProcSuggest {

    private static final String TAG = ProcGoogleEarth.class.getName();
    private static final String PACKAGE_NAME = "com.google.earth";
    private static final String PROVIDER_NAME = "com.google.earth.SearchSuggestion";
    private static final String URI = "content://com.google.earth.SearchSuggestion/suggestions";

    public ProcGoogleEarth(Context ctx) {
        super(ctx);
    }

    @Override
    protected boolean canClean() {
        boolean result = false;
        if (isInstalled(PACKAGE_NAME)) {
            Uri uri = Uri.parse(URI);
            ContentResolver cr = getContext().getContentResolver();
            // A null type means no provider resolves the URI.
            String type = cr.getType(uri);
            if (null != type) {
                type.trim();
                result = type.length() > 0;
            }
        }
        return result;
    }

    @Override
    public BaseProcesser.Result run() {
        BaseProcesser.Result result = new BaseProcesser.Result();
        Context ctx = getContext();
        //try cleaning by api
        try {
            SearchRecentSuggestions helper = new SearchRecentSuggestions(ctx, PROVIDER_NAME,
                    SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
            // clearHistory removes the stored suggestions through the provider authority.
            helper.clearHistory();
            result = new BaseProcesser.Result();
        } catch (Throwable e) {
            //try cleaning by resolver
            try {
                // Reached only when the helper threw; a failure of this delete is ignored.
                Uri uri = Uri.parse(URI);
                ContentResolver cr = ctx.getContentResolver();
                cr.delete(uri, null, null);
            } catch (Exception ignored) {
            }
        }

        // The Result returned is the same whichever path ran or failed.
        return result;
    }

    @Override
    public String getId(){
        return ProcGoogleEarth.class.getName();
    }
}
