/*
 * Returns the Scroller's current velocity through an API-level-14-only call.
 */
package cn.velbelia.lib;

import android.annotation.TargetApi;
import android.widget.Scroller;

class ScrollerCompatIcs
{

	@TargetApi(14)
	public static float getCurrVelocity(Scroller scroller)
	{
		return scroller.getCurrVelocity();
	}
}
