/*
 * Backs the history list: each item is an IHistoryView that builds its own row view, and the
 * adapter adds selection checks over the items' History records. isNoselect and isAllselect look
 * only at HViewProc items, while setAllIgnore sets the flag on every item and can refresh the list
 * afterwards.
 */
package com.lorvono.optimize.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorvono.cmm.CAdapter;
import com.lorvono.optimize.history.view.HViewProc;
import com.lorvono.optimize.history.view.IHistoryView;

public class HistoryAdapter  extends CAdapter<IHistoryView> {

	Context        mCtx;
	LayoutInflater mInflater;
	boolean isForWhite;
	public HistoryAdapter(Context ctx, boolean isForWhite) {
		mCtx      = ctx;
		mInflater = LayoutInflater.from(mCtx);
		this.isForWhite = isForWhite;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		IHistoryView hv = getItem(position);
		// convertView is not reused; the item builds a fresh view on every call.
		return hv.createView(mCtx, mInflater);
	}

	/**
	 * True when no HViewProc item is left unignored, which includes an empty list or one with no
	 * HViewProc items.
	 */
	public boolean isNoselect(){
		for (IHistoryView v : mData) {
			if( !(v instanceof HViewProc) ){
				continue;
			}
			History h = v.getHistory();
			if( !h.isIgnore() ){
				return false;
			}

		}
		return true;
	}
	/**
	 * True when every HViewProc item is unignored; an empty list also gives true.
	 */
	public boolean isAllselect(){
		for (IHistoryView v : mData) {
			if( !(v instanceof HViewProc) ){
				continue;
			}
			History h = v.getHistory();
			if( h.isIgnore() ){
				return false;
			}

		}
		return true;
	}

	synchronized  public void setAllIgnore(boolean bIgnore ,boolean bNotify){
		for (IHistoryView v : mData) {
			History h = v.getHistory();
			h.setIgnore(bIgnore);

		}
		// Passing false lets the caller change the flags without redrawing yet.
		if( bNotify ){
			notifyDataSetChanged();
		}
	}
}
