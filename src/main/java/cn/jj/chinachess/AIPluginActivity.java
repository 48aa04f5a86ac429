/*
 * Activity for the chess AI plugin; on creation it runs the base plugin setup first, then logs the
 * string extra it was launched with.
 */
package cn.jj.chinachess;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import plugin.jj.component.JJPluginActivity;

public class AIPluginActivity extends JJPluginActivity
{
	private static final String TAG = "JJLog-Java ";
	private static final String BUNDLE_DATA_KEY = "bundle_data_key";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Intent startIntent = getIntent();
		// getStringExtra returns null when the key is absent, so the log then shows "null".
		String extra = startIntent.getStringExtra(BUNDLE_DATA_KEY);		
		Log.d(TAG, "[AIPluginActivity] onCreate() extra=" + extra);
	}
}
