/*
 * Turns a URI-like action string into the click behaviour of a layout. setAction reads the scheme
 * to pick one of five action kinds, keeping the authority as the target and the query as extra
 * data. performAction then either calls a public method on the hosting Activity or builds an
 * Intent carrying the data under the "data" extra. That Intent starts an activity, starts a
 * service or is sent as a broadcast. The action comes from the first attribute of the ActionView
 * styleable, and a click listener installed in the constructor runs performAction.
 */
package com.lorvono.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.lorvono.optimize_oem9.R;
import com.lorvono.util.ClassReflect;
import com.lorvono.util.Log;

import java.lang.reflect.Method;

public class ActionView extends RelativeLayout
{
    public static final String SCHEME_METHOD   = "method";
    public static final String SCHEME_CLASS    = "cls";
    public static final String SCHEME_ACTIVITY = "act";
    public static final String SCHEME_SERVICE  = "svr";
    public static final String SCHEME_BRODCAST = "bro";
    
    public static final int ACTION_METHOD   = 1;
    public static final int ACTION_CLASS    = 2;
    public static final int ACTION_ACTIVITY = 3;
    public static final int ACTION_SERVICE  = 4;
    public static final int ACTION_BRODCAST = 5;
    
    /**
     * Holds one of the ACTION_ constants, or -1 when no action or an unknown scheme was given.
     */
    int mnAction;
    String msIntent;
    String msData;

    public ActionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.ActionView);
        setAction(arr.getString(0));
        arr.recycle();

        setOnClickListener(new MOnClickListener());
    }

    public void setAction(String act)
    {
        if (act == null) {
            mnAction = -1;
            msIntent = null;
            msData = null;
            return;
        }
        
        Uri uri = Uri.parse(act);
        String scheme = uri.getScheme();
        
        if (SCHEME_METHOD.equals(scheme)) {
            mnAction = ACTION_METHOD;
        } else if (SCHEME_CLASS.equals(scheme)) {
            mnAction = ACTION_CLASS;
        } else if (SCHEME_ACTIVITY.equals(scheme)) {
            mnAction = ACTION_ACTIVITY;
        } else if (SCHEME_SERVICE.equals(scheme)) {
            mnAction = ACTION_SERVICE;
        } else if (SCHEME_BRODCAST.equals(scheme)) {
            mnAction = ACTION_BRODCAST;
        } else {
            mnAction = -1;
        }
        
        // These are stored even when the scheme is unknown; performAction then does nothing,
        // because -1 matches no case.
        msIntent = uri.getAuthority();
        msData = uri.getQuery();
    }
    
    public void performAction()
    {
        Intent intent;
        
        switch (mnAction) {
        case ACTION_METHOD:
            handleClicked(msIntent, this.getContext());
            break;
            
        // Unlike the other kinds, the authority here is a class name, which gives an explicit
        // Intent to that class.
        case ACTION_CLASS:
            Context ctx = getContext();
            Class<?> cls = ClassReflect.classForName(msIntent);
            intent = new Intent(ctx, cls);
            intent.putExtra("data", msData);
            getContext().startActivity(intent);
            break;
            
        // Here the authority is used as the Intent's action string.
        case ACTION_ACTIVITY:
            intent = new Intent(msIntent);
            intent.putExtra("data", msData);
            getContext().startActivity(intent);
            break;
            
        case ACTION_SERVICE:
            intent = new Intent(msIntent);
            intent.putExtra("data", msData);
            getContext().startService(intent);
            break;
            
        case ACTION_BRODCAST:
            intent = new Intent(msIntent);
            intent.putExtra("data", msData);
            getContext().sendBroadcast(intent);            
            break;
        }        
    }
    
    class MOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            performAction();
        }
    };
    
    private void handleClicked(String method, Context ctx)
    {
        // Only an Activity context is searched; any other context, or a missing method name, does
        // nothing.
        if (method == null || !(ctx instanceof Activity)) {
            return;
        }
        
        Method pfnMethod;
        
        try {
            pfnMethod = ctx.getClass().getMethod(method, new Class[] {View.class});
            pfnMethod.invoke(ctx, this);
        } catch (Exception e) {
            Log.d(e);
        }
    }
}
