/*
 * Clears recent search suggestions of the package in PACKAGE_NAME by calling
 * SearchRecentSuggestions.clearHistory on two provider authorities, PROVIDER_NAME and then
 * PROVIDER_NAME2. canClean checks only that the package is installed, not that either provider
 * exists.
 */
package com.lorvono.optimize.history.proc;

import android.content.Context;
import android.content.SearchRecentSuggestionsProvider;
import android.provider.SearchRecentSuggestions;

import com.lorvono.optimize.history.cleaner.BaseProcesser;

public class ProcGooglePlay extends BaseProcSuggest {

    private static final String TAG = ProcGooglePlay.class.getName();
    private static final String PACKAGE_NAME = "com.android.vending";
    private static final String PROVIDER_NAME = "com.android.vending.SuggestionsProvider";
    private static final String PROVIDER_NAME2 = "com.google.android.finsky.RecentSuggestionsProvider";

    public ProcGooglePlay(Context ctx) {
        super(ctx);
    }

    @Override
    protected boolean canClean() {
        return isInstalled(PACKAGE_NAME);
    }

    @Override
    public BaseProcesser.Result run() {
        BaseProcesser.Result result = new BaseProcesser.Result();
        Context ctx = getContext();

        // Each authority has its own try, so a missing first provider does not stop the second;
        // errors are dropped silently.
        try {
            SearchRecentSuggestions helper = new SearchRecentSuggestions(ctx, PROVIDER_NAME,
                    SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
            helper.clearHistory();
        } catch (Exception e) {
        }

        try {
            SearchRecentSuggestions helper = new SearchRecentSuggestions(ctx, PROVIDER_NAME2,
                    SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
            helper.clearHistory();
        } catch (Exception e) {
        }

        // Returns a fresh Result whatever the outcome of either attempt.
        return result;
    }

    @Override
    public String getId(){
        return ProcGooglePlay.class.getName();
    }
}
