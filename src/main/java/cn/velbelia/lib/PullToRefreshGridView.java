package cn.velbelia.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * A GridView that loads more when pulled past its last row. GridView attributes given in the
 * layout (numColumns, spacing...) go to the inner GridView.
 */
public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected GridView createRefreshableView(Context context, AttributeSet attrs) {
		GridView gv = new GridView(context, attrs);
		// the layout's id stays on this view only
		gv.setId(View.NO_ID);
		return gv;
	}
}
