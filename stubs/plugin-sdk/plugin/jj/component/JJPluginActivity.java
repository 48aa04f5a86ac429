/*
 * Stand-in for the host's plug-in SDK (the game-hall app provides the real one): the base of a
 * plug-in activity. Here the plug-in activity is itself the Android activity, so it is its own
 * proxy, and results of requests started through the proxy come back to its onActivityResult.
 */
package plugin.jj.component;

import android.app.Activity;

public class JJPluginActivity extends Activity {

	public Activity getProxyActivity() {
		return this;
	}
}
