/*
 * Wraps PopupWindow so that closing it reports an exit code to one listener. exit stores the code
 * before calling dismiss. onDismiss, which the window registers as its own dismiss listener,
 * passes the stored code on and then resets it. Content can be given as a layout resource, which
 * is inflated with the constructor's context.
 */
package com.lorvono.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

public class ActionWindow extends PopupWindow implements PopupWindow.OnDismissListener
{
    public static final int EXIT_CANCEL = -1;
    private Context mCtx;
    private OnWindowEventListener mOnWindowEventListener;
    /**
     * A dismissal without exit(), such as back or an outside touch, reports EXIT_CANCEL. The field
     * is reset after each report, so after exit(n) a later plain dismissal reports EXIT_CANCEL.
     */
    private int mnExitCode = EXIT_CANCEL;
    
    public ActionWindow(Context ctx) {
        super(ctx);
        mCtx = ctx;
        initView();
    }    
    private void initView() {
        setFocusable(true);
        // The window listens to itself, so replacing this listener through setOnDismissListener
        // would stop every onExit report.
        setOnDismissListener(this);  
        setWidth(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
    
    protected Context getContext()
    {
        return mCtx;
    }
    
    public void setOnWindowEventListener(OnWindowEventListener l)
    {
        mOnWindowEventListener = l;
    }
    
    public void setContentView(int resId)
    {
        View v = LayoutInflater.from(mCtx).inflate(resId, null);
        setContentView(v);
    }
    
    /**
     * Searches the content view, so it needs setContentView first; getContentView is null before
     * that.
     */
    public View findViewById(int id)
    {
        return getContentView().findViewById(id);
    }
    
    public void exit(int code)
    {
        // Must come before dismiss, because dismiss runs onDismiss, which reads this field.
        mnExitCode = code;
        dismiss();
    }
    
    public interface OnWindowEventListener
    {
        public void onExit(int code);
    }
    
    @Override
    public void onDismiss() {
        if (mOnWindowEventListener != null)
            mOnWindowEventListener.onExit(mnExitCode);
        mnExitCode = EXIT_CANCEL;
    }
}
