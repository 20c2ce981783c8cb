/*
 * Holds the AppView rows of a list, ordered by a selectable Sorter type, and tracks which rows the
 * user marked as ignored. Each row renders itself through AppView.getView, receiving the shared
 * ignore listener and the animation flag at bind time. Methods that walk or change the list are
 * synchronized on the adapter; getItem, getView and getAll are not, and getAll hands out the live
 * list itself. The public counters are reset by clear, and only nCleanedCount changes here.
 */
package com.lorvono.optimize.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nhaarman.listviewanimations.ArrayAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;

public class AppAdapter extends ArrayAdapter<AppView> {
    /**
     * Goes up on each add and down on each remove call, whether or not remove found the entry;
     * clear resets it to zero.
     */
    public int nCleanedCount = 0;
    public long lCleanedMemory = 0l;
    public long lScanMemory = 0l;

    Context mCtx;

    LayoutInflater mInflater;

    List<AppView> mDatas;

    int mnSortType;

    boolean animation = false;

    private AppView.OnIgnoreChangeListener mOnIgnoreChangeListener;

    public AppAdapter(Context ctx) {
        super();
        mCtx = ctx;
        mInflater = LayoutInflater.from(mCtx);
        mDatas = new ArrayList<AppView>();
        mnSortType = Sorter.BY_NAME;
    }

    @Override
    public synchronized int getCount() {
        return mDatas.size();
    }

    @Override
    public AppView getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row's id comes from the AppView's hashCode, so two rows with equal hash codes share
        // an id.
        return getItem(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppView item = getItem(position);
        // Set on every bind so rows added after setOnIgnoreChangeListener still report ignore
        // changes.
        item.setOnIgnoreChangeListener(mOnIgnoreChangeListener);
        // convertView is not passed on; each AppView supplies its own view.
        return item.getView(animation, mCtx, mInflater);
    }

    public void setAnimation(boolean isAnimation) {
        animation = isAnimation;
    }

    public List<AppView> getAll() {
        return mDatas;
    }

    public void setSortType(int sortType) {
        mnSortType = sortType;
    }

    public int getSortType() {
        return mnSortType;
    }

    public synchronized void sort() {
        // Reorders the list in place with the comparator for the current type, then notifies.
        // setSortType alone does not reorder anything.
        Collections.sort(mDatas, Sorter.getSorter(mnSortType));
        notifyDataSetChanged();
    }

    public void setOnIgnoreChangeListener(AppView.OnIgnoreChangeListener l) {
        mOnIgnoreChangeListener = l;
    }

    /**
     * True at the first row that is not ignored; an empty list gives false.
     */
    public synchronized boolean hasCleanItem() {
        for (AppView task : mDatas) {
            if (!task.isIgnore()) {
                return true;
            }
        }
        return false;
    }

    /**
     * With bNotify false, observers are not told, and the list redraws only at a later notify.
     */
    public synchronized void setAllIgnore(boolean bIgnore, boolean bNotify) {
        for (AppView task : mDatas) {
            task.setIgnore(bIgnore);
        }
        if (bNotify) {
            notifyDataSetChanged();
        }
    }
    
    public synchronized boolean hasIgnored() {
        for (AppView task : mDatas) {
            if (task.isIgnore()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * A new list holding the same AppView objects, so later adds or removes on the adapter do not
     * change it.
     */
    public synchronized List<AppView> copyAll() {
        List<AppView> tasks = new ArrayList<AppView>();
        for (AppView task : mDatas) {
            tasks.add(task);
        }
        return tasks;
    }

    /**
     * Appends the rows that are not ignored, in list order, to the caller's queue and leaves
     * anything already in it.
     */
    public synchronized void getCleanItems(Queue<AppView> items) {
        for (AppView task : mDatas) {
            if (!task.isIgnore()) {
                items.add(task);
            }
        }
    }

    public synchronized void add(AppView entry, boolean bNotify) {
        nCleanedCount++;
        mDatas.add(entry);
        if (bNotify) {
            notifyDataSetChanged();
        }
    }

    public synchronized void remove(AppView entry, boolean bNotify) {
        nCleanedCount--;
        mDatas.remove(entry);
        if (bNotify) {
            notifyDataSetChanged();
        }
    }

    /**
     * Matches on the wrapped entry's id; the first match wins, and a null id returns null without
     * a scan.
     */
    public synchronized AppView find(String id) {
        if (id != null) {
            for (AppView entry : mDatas) {
                if (id.equals(entry.entry.id)) {
                    return entry;
                }
            }
        }
        return null;
    }

    @Override
    public synchronized void clear() {
        nCleanedCount = 0;
        lCleanedMemory = 0l;
        lScanMemory = 0l;
        mDatas.clear();
    }
}
