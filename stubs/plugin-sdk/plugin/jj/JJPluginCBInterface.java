/*
 * Stand-in for the host's plug-in SDK (the game-hall app provides the real one): the listener
 * through which a plug-in tells the host something.
 */
package plugin.jj;

public interface JJPluginCBInterface {

	void notifyHost(String packageName, String data);
}
