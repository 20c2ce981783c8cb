/*
 * Shows a dialog in a fixed theme whose base layout has a title view and a body, with the given
 * layout inflated into the body. Its size is capped by maxima in density-independent units. These
 * are converted to pixels with the display density and applied to the window when it attaches. The
 * title setters only store the title, and onCreate writes it to the title view.
 */
package com.lorvono.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvono.optimize_oem9.R;

public class CleanDialog extends Dialog
{
    /**
     * Default caps in density-independent units; mesure multiplies them by the density.
     */
    protected static int default_width = 700;
    protected static int default_height = 700;
    
    protected LinearLayout mMain;
    protected TextView mTitle;
    protected Context mCtx;
    protected String msMessage = null;
    protected String msTitle = null;
    private int mnMaxWidth = default_width;
    private int mnMaxHeight = default_height;
    private float mfDensity = 1.0f;

    public CleanDialog(Context context, int layout)
    {
        super(context, R.style.Theme_Dialog_Alert);
        
        setContentView(R.layout.dialog_cmm_base);
        setCanceledOnTouchOutside(true);

        mCtx = context;
        // Needs mCtx, which is why it runs after the assignment above.
        mfDensity = getDensity();
        mTitle = (TextView) findViewById(R.id.cmm_dlg_title);        
        mMain = (LinearLayout) findViewById(R.id.cmm_dlg_body);
        getLayoutInflater().inflate(layout, mMain);
    }
    
    public void setMaxSize(int width, int height) {
        mnMaxWidth = width;
        mnMaxHeight = height;
    }
    
    protected void mesure()
    {
        int width, height;
        
        Window window = this.getWindow();    
        final WindowManager wm = window.getWindowManager();
        android.view.WindowManager.LayoutParams params = window.getAttributes();
        final Display display = wm.getDefaultDisplay(); 
        
        int screenWidth = display.getWidth(); 
        int screenHeight = display.getHeight();
        width = screenWidth;
        height = screenHeight;
        
        // A cap of zero or less leaves that side at the full screen size. For example, density 2.0
        // and a cap of 700 give 1400 px, so on a 1080 by 1920 screen the window becomes 1080 wide
        // and 1400 high.
        if (mnMaxHeight > 0) {
            int mh = (int) (mnMaxHeight * mfDensity);
            height = (screenHeight > mh) ? mh : screenHeight;
        }
        if (mnMaxWidth > 0) {            
            int mw = (int) (mnMaxWidth * mfDensity);
            width = (screenWidth > mw) ? mw : screenWidth;
        }
        
        params.width = width;
        params.height = height;
        window.setAttributes(params);
    }
    
    private float getDensity() {
        Resources resources = mCtx.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        return (dm.density);
    }
    
    @Override
    public void onAttachedToWindow() {
        // The caps are read here, so setMaxSize takes effect only when called before the dialog is
        // attached.
        mesure();
        super.onAttachedToWindow();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs once, so a title set after the first show is stored but not displayed.
        if (msTitle != null) {
            mTitle.setText(msTitle);
        }
    }
    
    @Override
    public void setTitle(int id)
    {
        // Only stores the resolved string; the Dialog window title itself is not set.
        msTitle = getContext().getResources().getString(id);
    }
    
    public void setTitle(String title) {
        msTitle = title;
    }
}
