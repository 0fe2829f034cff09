package cn.velbelia;

import android.os.Bundle;

import cn.velbelia.lib.VelbeliaBaseActivity;

/**
 * Shown once when a product has no similar results.
 */
public class ReportError extends VelbeliaBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.report_error);
        
	}
	
	
}
