/*
 * A vertical LinearLayout whose single child is made by the subclass. dispatchTouchEvent sees each
 * touch before the child does. A move that has gone up more than the touch slop from the down
 * point, while the child cannot scroll any further down, sets mRefreshing and calls the listener
 * once. The flag stays set until onRefreshComplete.
 */
package cn.velbelia.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * Holds one refreshable view T. A drag upward while T is scrolled to its end calls
 * OnRefreshListener.onRefresh, unless pull to refresh is disabled or a refresh is running.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public static interface OnRefreshListener {
		public void onRefresh();
	}

	protected T mRefreshableView;
	private OnRefreshListener mOnRefreshListener = null;
	private boolean mPullToRefreshEnabled = true;
	private boolean mDisableScrollingWhileRefreshing = true;
	private boolean mRefreshing = false;
	private float mLastMotionY;
	private int mTouchSlop;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// This runs during the base constructor, before a subclass's own fields are set, so an
		// override can rely only on its arguments.
		mRefreshableView = createRefreshableView(context, attrs);
		super.addView(mRefreshableView, -1, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	public void onRefreshComplete() {
		mRefreshing = false;
	}

	public void setPullToRefreshEnabled(boolean enable) {
		mPullToRefreshEnabled = enable;
	}

	public void setDisableScrollingWhileRefreshing(boolean disable) {
		mDisableScrollingWhileRefreshing = disable;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// The distance is measured from the down point, not from the last move. For example,
			// down at y=500 and a move at y=470 with a slop of 24 gives 30 > 24, so a refresh
			// starts.
			mLastMotionY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// pulled upward past the end of the refreshable view
			if (mPullToRefreshEnabled && !mRefreshing && mOnRefreshListener != null
					&& mLastMotionY - ev.getY() > mTouchSlop
					&& !mRefreshableView.canScrollVertically(1)) {
				mRefreshing = true;
				mOnRefreshListener.onRefresh();
			}
			break;
		}
		// Returning true consumes the event. The child then neither scrolls nor gets taps,
		// including the up event, until onRefreshComplete clears the flag.
		if (mRefreshing && mDisableScrollingWhileRefreshing) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}
}
