/*
 * Handles RoboSpice String request callbacks on behalf of one activity. Failures other than
 * cancellations open ReportErrorActivity with a backend error message. Successful bodies
 * containing an error marker show a toast. Both paths also send the message and the exception text
 * to Umeng analytics, and progress updates are only logged.
 */
package cn.velbelia.lib;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import cn.velbelia.R;
import cn.velbelia.ReportErrorActivity;

import com.octo.android.robospice.exception.RequestCancelledException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.listener.RequestProgress;
import com.octo.android.robospice.request.listener.RequestProgressListener;
import com.umeng.analytics.MobclickAgent;

public class VelbeliaRequestListener implements RequestListener<String>,
		RequestProgressListener
{
	private static final String TAG = VelbeliaRequestListener.class.getName();

	private Activity m_activity = null;

	public VelbeliaRequestListener(Activity activity)
	{
		m_activity = activity;
	}

	/**
	 * Shows a toast on the current screen; reportError opens a separate screen instead.
	 */
	private void showError(Exception ex, String error)
	{
		Toast.makeText(m_activity, error, Toast.LENGTH_LONG).show();
		
		MobclickAgent.reportError(m_activity, error + ": " + ex.getMessage());
	}

	/**
	 * The message reaches ReportErrorActivity as the "error" extra.
	 */
	private void reportError(Exception ex, String error)
	{	
		Intent intent = new Intent(m_activity,
				ReportErrorActivity.class);
		intent.putExtra("error", error);
		m_activity.startActivity(intent);
		
		MobclickAgent.reportError(m_activity, error + ": " + ex.getMessage());
	}

	@Override
	public void onRequestFailure(SpiceException spiceException)
	{
		// Cancelled requests are only logged.
		if (!(spiceException instanceof RequestCancelledException))
		{
			reportError(spiceException,
					m_activity.getString(R.string.error_backend_unkonw));
		}

		Log.e(TAG, "req_failed: " + spiceException.getMessage());
	}

	@Override
	public void onRequestSuccess(final String result)
	{
		// A plain substring test for {"err":1 flags a backend error inside a successful response.
		// The user sees the generic message, while analytics receives the raw body.
		if (result.contains("{\"err\":1"))
		{
			showError(new Exception(result),
					m_activity.getString(R.string.error_unknow));
		}
		Log.d(TAG, "req_success:" + result);
	}

	@Override
	public void onRequestProgressUpdate(RequestProgress progress)
	{
		Log.d(TAG, "req_updated:" + progress.getProgress());
	}

}
