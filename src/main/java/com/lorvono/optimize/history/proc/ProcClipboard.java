/*
 * Empties the system clipboard by setting its text to an empty string. It uses the older
 * android.text.ClipboardManager when Env.VERSION is below 11 and android.content.ClipboardManager
 * otherwise. canClean always returns true, and execInUIThread returns true so run executes on the
 * UI thread.
 */
package com.lorvono.optimize.history.proc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.ClipboardManager;

import com.lorvono.optimize.history.cleaner.BaseProcesser;
import com.lorvono.util.Env;

public class ProcClipboard extends BaseProcMisc {

    public ProcClipboard(Context ctx) {
        super(ctx);
    }

    @Override
    public BaseProcesser.Result run() {
        BaseProcesser.Result result = null;
        Context ctx = getContext();
        // Picks the ClipboardManager class that the CLIPBOARD_SERVICE object is cast to; both
        // paths return a fresh empty Result.
        if (Env.VERSION < 11) {
            result = clean(ctx);
        } else {
            result = cleanContentClipboard(ctx);
        }

        return result;
    }

    @Override
    protected boolean canClean() {
        return true;
    }

    @SuppressWarnings("deprecation")
    private BaseProcesser.Result clean(Context ctx) {
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setText("");
        return new BaseProcesser.Result();
    }

    @SuppressLint("NewApi")
    private BaseProcesser.Result cleanContentClipboard(Context ctx) {
        android.content.ClipboardManager cm = (android.content.ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setText("");
        return new BaseProcesser.Result();
    }

    @Override
    public String getId() {
        return ProcClipboard.class.getName();
    }

    @Override
    public boolean execInUIThread() {
        return true;
    }

}
