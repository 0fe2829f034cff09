package cn.velbelia.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that loads more when pulled past its end.
 */
public class PullToRefreshScrollViewForDetail extends PullToRefreshBase<ScrollView> {

	public PullToRefreshScrollViewForDetail(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
		return new ScrollView(context);
	}
}
