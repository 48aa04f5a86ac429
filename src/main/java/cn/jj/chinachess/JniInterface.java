/*
 * Links Java and the "chinachess-ai" native library. Its native methods become callable once the
 * static initializer has cached the host listener for this plugin and loaded the library.
 * notifyHost then forwards strings to the host.
 */
package cn.jj.chinachess;

import android.util.Log;

import plugin.jj.JJPluginCBInterface;
import plugin.jj.JJPluginEntity;
import plugin.jj.JJPluginManager;

public class JniInterface 
{
	private static final String TAG = "JJLog-Java ";
	private static JJPluginCBInterface hostListener = null;
	
    static
    {
		Log.d(TAG, "[JniInterface] static init");			

		// Any exception here aborts class initialization before System.loadLibrary runs, leaving
		// every native method unusable.
		JJPluginEntity jj = JJPluginManager.getInstance(null).getPluginEntity("cn.jj.chinachess");
		hostListener = jj.getPluginListener();
		
    	System.loadLibrary("chinachess-ai");
    }
    
    public static native String getAIVersion();
    
    public static native void startAI();
    
    public static native void sendOrder(String str);
    
    public static native String readFeedback();
    
    public static native void setOpenBook(String str);
    
    public static native void exitAI();
    
    public static void notifyHost(String str)
    {
    	Log.d(TAG, "[JniInterface] notifyHost() str=" + str);		
    	// The message is logged but dropped when the plugin entity supplied no listener.
    	if(null != hostListener)
    	{
    		hostListener.notifyHost("cn.jj.chinachess", str);
    	}
    }
}
