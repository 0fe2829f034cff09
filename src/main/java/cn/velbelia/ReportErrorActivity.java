/*
 * Shows an error screen with the text from the "error" extra. clearCache empties the SpiceManager
 * cache and starts MainTabActivity.
 */
package cn.velbelia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.velbelia.lib.VelbeliaBaseFragmentActivity;

public class ReportErrorActivity extends VelbeliaBaseFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_error);
		// The error text its caller hands it; without one the layout's text stays.
		String error = getIntent().getStringExtra("error");
		if (error != null)
			((TextView) findViewById(R.id.error_text)).setText(error);
	}
	
	public void clearCache(View v) {
		getSpiceManager().removeAllDataFromCache();
		final Intent i = new Intent(this, MainTabActivity.class);  
		startActivity(i);
	}
}
