package cn.velbelia;

import android.os.Bundle;

/**
 * Shown once when a product has no similar results. Its button clears the cache as
 * ReportErrorActivity's does.
 */
public class ReportError extends ReportErrorActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.report_error);
        
	}
	
	
}
