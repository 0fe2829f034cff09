/*
 * Declares two setters that each take the View to show when a list is empty.
 */
package cn.velbelia.util;

import android.view.View;

public interface EmptyViewMethodAccessor {

	public void setEmptyView(View emptyView);

	public void setEmptyViewInternal(View emptyView);
}
