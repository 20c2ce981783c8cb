package com.lorvono.optimize.apk;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * ExpandableListView that keeps the group of the top row pinned as a header while its children
 * scroll under it. The next group pushes the header up, a collapsed group at the top hides it,
 * and a tap on the header collapses or expands its group.
 */
public class IphoneTreeView extends ExpandableListView {

	/**
	 * Implemented by the adapter, which decides what the header shows.
	 */
	public interface IphoneTreeHeaderAdapter {
		public static final int TREE_HEADER_GONE = 0;
		public static final int TREE_HEADER_VISIBLE = 1;
		public static final int TREE_HEADER_PUSHED_UP = 2;

		/**
		 * The header state while the given row is the top one. childPosition is -1 for the group
		 * row itself.
		 */
		int getTreeHeaderState(int groupPosition, int childPosition);

		/**
		 * Fills the header for the group. alpha runs from 255 down to 0 as the header is pushed
		 * up.
		 */
		void configureTreeHeader(View header, int groupPosition, int childPosition, int alpha);

		/**
		 * Stores the group's state after a tap: 1 expanded, 0 collapsed.
		 */
		void onHeadViewClick(int groupPosition, int status);

		/**
		 * The state last stored by onHeadViewClick.
		 */
		int getHeadViewClickStatus(int groupPosition);
	}

	private static final int MAX_ALPHA = 255;

	IphoneTreeHeaderAdapter mAdapter;
	View mHeaderView;
	boolean mHeaderVisible;
	boolean mHeaderDown;
	int mHeaderGroup = -1;
	int mHeaderWidth;
	int mHeaderHeight;
	int mWidthMeasureSpec;
	int mHeightMeasureSpec;

	public IphoneTreeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Sets the view drawn as the pinned header. It is not added as a child: the list measures,
	 * lays out and draws it itself.
	 */
	public void setHeaderView(View view) {
		mHeaderView = view;
		if (view != null) {
			if (view.getLayoutParams() == null) {
				view.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			setFadingEdgeLength(0);
		}
		requestLayout();
	}

	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		super.setAdapter(adapter);
		mAdapter = adapter instanceof IphoneTreeHeaderAdapter ? (IphoneTreeHeaderAdapter) adapter : null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mWidthMeasureSpec = widthMeasureSpec;
		mHeightMeasureSpec = heightMeasureSpec;
		if (mHeaderView != null) {
			measureHeader();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mHeaderView != null) {
			mHeaderView.layout(0, 0, mHeaderWidth, mHeaderHeight);
			configureHeaderView();
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Set up again on every frame, as scrolling changes the top row without a layout.
		configureHeaderView();
		if (mHeaderVisible) {
			drawChild(canvas, mHeaderView, getDrawingTime());
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			// A touch that starts on the header is the header's, so the row under it gets nothing.
			mHeaderDown = mHeaderVisible && isInHeader(ev);
			if (mHeaderDown) {
				return true;
			}
		} else if (mHeaderDown) {
			if (action == MotionEvent.ACTION_UP) {
				mHeaderDown = false;
				if (mHeaderVisible && isInHeader(ev)) {
					onHeaderClick();
				}
			} else if (action == MotionEvent.ACTION_CANCEL) {
				mHeaderDown = false;
			}
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Keeps the adapter's stored state in step when a group row itself is tapped, so the next
	 * header tap does the opposite of what the group now shows.
	 */
	@Override
	public boolean performItemClick(View v, int position, long id) {
		boolean handled = super.performItemClick(v, position, id);
		if (mAdapter != null) {
			long packed = getExpandableListPosition(position);
			if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_GROUP) {
				int group = getPackedPositionGroup(packed);
				mAdapter.onHeadViewClick(group, isGroupExpanded(group) ? 1 : 0);
			}
		}
		return handled;
	}

	private boolean isInHeader(MotionEvent ev) {
		float x = ev.getX();
		float y = ev.getY();
		return x >= mHeaderView.getLeft() && x < mHeaderView.getRight()
				&& y >= mHeaderView.getTop() && y < mHeaderView.getBottom();
	}

	/**
	 * Collapses the header's group when the adapter holds it as expanded (1), otherwise expands
	 * it, stores the new state and brings the group row to the top.
	 */
	private void onHeaderClick() {
		int group = mHeaderGroup;
		if (mAdapter == null || group < 0 || group >= getExpandableListAdapter().getGroupCount()) {
			return;
		}
		if (mAdapter.getHeadViewClickStatus(group) == 1) {
			collapseGroup(group);
			mAdapter.onHeadViewClick(group, 0);
		} else {
			expandGroup(group);
			mAdapter.onHeadViewClick(group, 1);
		}
		setSelectedGroup(group);
	}

	private void measureHeader() {
		measureChild(mHeaderView, mWidthMeasureSpec, mHeightMeasureSpec);
		mHeaderWidth = mHeaderView.getMeasuredWidth();
		mHeaderHeight = mHeaderView.getMeasuredHeight();
	}

	/**
	 * Asks the adapter about the top row and places the header: at the top when visible, or moved
	 * up by as much as the last child of its group has left the top when pushed up. For example,
	 * with a 40 px header and that child's bottom at 30 px, the header is drawn from -10 px.
	 */
	private void configureHeaderView() {
		mHeaderVisible = false;
		if (mHeaderView == null || mAdapter == null || getChildCount() == 0) {
			return;
		}
		long packed = getExpandableListPosition(getFirstVisiblePosition());
		if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_NULL) {
			return;
		}
		int group = getPackedPositionGroup(packed);
		int child = getPackedPositionChild(packed);
		if (group < 0 || group >= getExpandableListAdapter().getGroupCount()) {
			return;
		}

		int y = 0;
		int alpha = MAX_ALPHA;
		switch (mAdapter.getTreeHeaderState(group, child)) {
		case IphoneTreeHeaderAdapter.TREE_HEADER_VISIBLE:
			break;

		case IphoneTreeHeaderAdapter.TREE_HEADER_PUSHED_UP:
			int bottom = getChildAt(0).getBottom();
			if (bottom < mHeaderHeight) {
				y = bottom - mHeaderHeight;
				alpha = MAX_ALPHA * (mHeaderHeight + y) / mHeaderHeight;
			}
			break;

		default:
			return;
		}

		mAdapter.configureTreeHeader(mHeaderView, group, child, alpha);
		// New text may need a new size.
		if (mHeaderView.isLayoutRequested()) {
			measureHeader();
			mHeaderView.layout(0, y, mHeaderWidth, y + mHeaderHeight);
		} else if (mHeaderView.getTop() != y) {
			mHeaderView.layout(0, y, mHeaderWidth, y + mHeaderHeight);
		}
		mHeaderGroup = group;
		mHeaderVisible = true;
	}
}
