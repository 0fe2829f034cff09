package cn.velbelia.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A vertical layout for a refreshable screen; onHeaderRefreshComplete scrolls it back to its top.
 */
public class PullToRefreshLayout extends LinearLayout {

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void onHeaderRefreshComplete() {
		scrollTo(0, 0);
	}
}
