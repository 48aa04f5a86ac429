/*
 * Stand-in for the host's plug-in SDK (the game-hall app provides the real one): one loaded
 * plug-in, holding the listener the host handed in for it.
 */
package plugin.jj;

public class JJPluginEntity {

	private JJPluginCBInterface mListener = null;

	public JJPluginCBInterface getPluginListener() {
		return mListener;
	}

	public void setPluginListener(JJPluginCBInterface listener) {
		mListener = listener;
	}
}
