/*
 * Dialog that reports how it closed through one listener. Cancelling reports CANCEL, while
 * subclasses call exit with a code such as OK, which dismisses the dialog and reports that code.
 * Both constructors register the dialog as its own cancel listener.
 */
package com.lorvono.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class CDialog extends Dialog implements DialogInterface.OnCancelListener
{
    public static final int CANCEL = 0;
    public static final int OK = 1;
    
    private OnDialgEventListener mOnDialgEventListener;

    public CDialog(Context context)
    {
        super(context);
        setOnCancelListener(this);
    }    

    public CDialog(Context context, int theme)
    {
        super(context, theme);
        setOnCancelListener(this);
    }
    
    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Cancelling (back or outside touch) reports CANCEL.
        if (mOnDialgEventListener != null)
            mOnDialgEventListener.onExit(CANCEL);
    }
    
    public void setOnDialgEventListener(OnDialgEventListener l)
    {
        mOnDialgEventListener = l;
    }
    
    protected void exit(int code)
    {
        // dismiss does not run the cancel listener, so each exit reports its own code once and
        // never CANCEL as well.
        dismiss();
        if (mOnDialgEventListener != null)
            mOnDialgEventListener.onExit(code);
    }
    
    public interface OnDialgEventListener
    {
        public void onExit(int code);
    }
        
}
