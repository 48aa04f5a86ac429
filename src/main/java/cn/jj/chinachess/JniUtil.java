/*
 * Static bridge to native code: notifyHost relays to ChinaChessUtil.notifyHost, while the native
 * methods need their library loaded first, for example through ChinaChessUtil.loadAISo.
 */
package cn.jj.chinachess;

public class JniUtil {

	private static final String TAG = "JniUtil";

	public static void notifyHost(String data) {
		ChinaChessUtil.notifyHost(data);
	}
	
    public native static String  stringFromJNI();

	public native static void sendUCCI(String uccicommand);
    
    public native static void startAI();
    
    public native static void exitAI();
    
    public native static void setBookPath(String path);
}
