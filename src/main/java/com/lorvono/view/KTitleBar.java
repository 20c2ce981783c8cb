/*
 * Title bar with a text, an optional back button and an optional more button. The constructor
 * reads the title and two visibility flags from the KTitleBar styleable and inflates its child
 * layout. onFinishInflate then binds the children, applies the title and flags, and registers this
 * bar for clicks. Back finishes the hosting Activity, and a click on the other registered child is
 * passed to the listener with that view's id.
 */
package com.lorvono.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvono.optimize_oem9.R;

public class KTitleBar extends RelativeLayout implements View.OnClickListener
{
    public static final int ACTION_MORE       = 0;
    
    private CharSequence mTitle;
    private TextView mtvText = null;
    private Boolean mbBackable = false;
    private Boolean mbHasMore = false;
    private ImageButton mbtnBack;
    private LinearLayout mbtnMore; 
    private OnBarActionListener mOnBarActionListener;
    
    public KTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);                
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.KTitleBar);
        mTitle = arr.getString(0);
        mbBackable = arr.getBoolean(1, false);
        mbHasMore = arr.getBoolean(2, false);
        arr.recycle();
        // The attributes are read before this call because onFinishInflate applies them to the
        // inflated children.
        onLoadXml(context, attrs);
    }
    
    public void onLoadXml(Context context, AttributeSet attrs) {        
        inflate(context, R.layout.merge_title_bar, this);
    }
    
    public void setTitle(CharSequence title) {
        mTitle = title;
        // Until onFinishInflate has bound the text view, the title is only stored; onFinishInflate
        // then shows it.
        if (mtvText != null) {
            mtvText.setText(title);
        }
    }

    /**
     * Runs only when the bar itself is inflated from XML. If the bar is created in code, the child
     * views stay unbound and get no listeners.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
                        
        mtvText = (TextView) findViewById(R.id.ktitlebar_tv_text);
        mbtnBack = (ImageButton) findViewById(R.id.ktitlebar_btn_back);
        mbtnMore = (LinearLayout) findViewById(R.id.ktitlebar_btn_more);
        
        if (mTitle != null) {
            mtvText.setText(mTitle);
        }
        mbtnMore.setVisibility(mbHasMore ? View.VISIBLE : View.GONE);
        mbtnBack.setVisibility(!mbBackable ? View.GONE : View.VISIBLE);
        mbtnMore.setOnClickListener(this);
        mbtnBack.setOnClickListener(this);
    }
    
    public View getMore() {
        return mbtnMore;
    }
    
    public void setOnBarActionListener(OnBarActionListener l)
    {
        mOnBarActionListener = l;
    }
    
    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        
        if (id == R.id.ktitlebar_btn_back) {
            Context ctx = getContext();
            if (ctx instanceof Activity) {
                ((Activity) ctx).finish();
            }
        } else {
            // The listener receives the clicked view's id, such as R.id.ktitlebar_btn_more, not
            // ACTION_MORE.
            onBarAction(id);
        }
    }
    
    public void onBarAction(int id)
    {
        if (mOnBarActionListener != null)
            mOnBarActionListener.onBarAction(id);
    }
    
    public interface OnBarActionListener
    {
        public void onBarAction(int id) ;
    }
}
