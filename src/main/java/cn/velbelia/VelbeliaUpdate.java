/*
 * Screen that shows an empty single-pane layout and asks the Umeng update agent to check for a new
 * app version when created.
 */
package cn.velbelia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.umeng.update.UmengUpdateAgent;

public class VelbeliaUpdate extends FragmentActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_singlepane_empty);
		 UmengUpdateAgent.update(this);
	}
	
	public static Intent getHomeIntent(Context context) {
		Intent i = new Intent(context, VelbeliaUpdate.class);
		// CLEAR_TOP reuses an instance already in the task, closing the activities above it.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return i;
	}
}
