/*
 * Base for checkable rows bound to a processer and its History record. createView inflates the
 * row, tags it with this object and sets the check from the history's ignore flag. onClick flips
 * the check, writes the matching ignore flag back and notifies the listener. mbWhite inverts the
 * mapping: in white-list mode a checked row means ignored, otherwise a checked row means included.
 */
package com.lorvono.optimize.history.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorvono.optimize_oem9.R;
import com.lorvono.view.CheckView;

public abstract class HViewProc extends HistoryView implements View.OnClickListener {

    public interface OnIgnoreChangedListener {
        public void onIgnoreChanged(HViewProc hvp);
    }

    ViewGroup mViewGroup;
    boolean mbWhite = false;
    OnIgnoreChangedListener mOnIgnoreChangedListener;

    public HViewProc(Context ctx) {
        super(ctx);
    }

    @Override
    public View createView(Context ctx, LayoutInflater inflater) {
        mViewGroup = (ViewGroup) inflater.inflate(R.layout.listitem_history_check, null);
        // The tag lets code holding only the view get back to this object.
        mViewGroup.setTag(this);

        CheckView cv = (CheckView) mViewGroup.findViewById(R.id.history_check);
        onUpdateView(cv);
        // Example: with mbWhite false and isIgnore false, the box starts checked; with mbWhite
        // true it starts unchecked.
        cv.setCheck(mbWhite ? mHistory.isIgnore() : !mHistory.isIgnore());
        cv.setOnClickListener(this);

        // Unavailable processers stay listed, but their row is disabled and shows an unsupported
        // note.
        if (!mProcesser.isAvailable()) {
            cv.setBrief(ctx.getString(R.string.history_err_unsupported));
            cv.setEnabled(false);
        }

        return mViewGroup;
    }

    protected abstract void onUpdateView(CheckView cv);

    /**
     * Call before createView, which reads this flag to set the initial check.
     */
    public void setForWhite(boolean isForWhite) {
        mbWhite = isForWhite;
    }

    public void setOnIgnoreChangedListener(OnIgnoreChangedListener l) {
        mOnIgnoreChangedListener = l;
    }

    @Override
    public void onClick(View v) {
        CheckView cv = (CheckView) v;
        cv.setCheck(!cv.isChecked());

        // Uses the same mapping as createView, so the stored flag and the box stay in step.
        mHistory.setIgnore(mbWhite ? cv.isChecked() : !cv.isChecked());
        if (null != mOnIgnoreChangedListener) {
            mOnIgnoreChangedListener.onIgnoreChanged(this);
        }
    }
}
