package cn.velbelia.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout whose header is pulled into view to refresh; onHeaderRefreshComplete hides it again.
 */
public class PullToRefreshLayout extends LinearLayout {

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void onHeaderRefreshComplete() {
		scrollTo(0, 0);
	}
}
