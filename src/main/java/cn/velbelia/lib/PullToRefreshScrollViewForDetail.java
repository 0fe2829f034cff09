package cn.velbelia.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that loads more when pulled past its end. A child declared in the layout is moved
 * into the inner ScrollView.
 */
public class PullToRefreshScrollViewForDetail extends PullToRefreshBase<ScrollView> {

	public PullToRefreshScrollViewForDetail(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
		return new ScrollView(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		while (getChildCount() > 1) {
			View child = getChildAt(1);
			removeViewAt(1);
			mRefreshableView.addView(child);
		}
	}
}
