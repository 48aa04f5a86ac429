/*
 * Static glue between this plugin and its host application. At class load it fetches this plugin's
 * listener from JJPluginManager once. notifyHost sends every status string to the host through
 * that listener and is skipped while it is null. The other helpers use the plugin manager's
 * context to open an app-market page or check a permission. Their results come back as strings,
 * not booleans.
 */
package cn.jj.chinachess;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import plugin.jj.JJPluginCBInterface;
import plugin.jj.JJPluginEntity;
import plugin.jj.JJPluginManager;

public class ChinaChessUtil {

    private static final String TAG = "ChinaChessUtil";
    
    /**
     * Bound to the main looper, so the toast in openMarket is shown on the main thread whatever
     * thread calls it.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    
    private static JJPluginCBInterface mHostListener = null;

    static {
        // Runs once per class load; the listener it reads is never refreshed afterwards.
        JJPluginEntity entity = JJPluginManager.getInstance(null).getPluginEntity("cn.jj.chinachess");
        mHostListener = entity.getPluginListener();
    }

	public static void loadAISo(String sopath) {
		// Takes an absolute file path; the native methods in JniUtil can only work after the
		// library that holds them is loaded.
		System.load(sopath);
	}
    
	public static void notifyHost(String data) {
        Log.i(TAG, "notifyHost data : " + data);
        if(mHostListener != null) {
            mHostListener.notifyHost("cn.jj.chinachess", data);
        }        
    }
	
	/**
	 * open the android market
	 * @param packageName : package name.
	 * @return a fixed marker string.
	 */
	public static String openMarket(String packageName) {		
		final Context context = JJPluginManager.getContext();
		String uri = "market://details?id=" + packageName;
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(uri));
		boolean isInstallMarket = true;
        try {
        	context.startActivity(intent);
        } catch (Exception e) {
            isInstallMarket = false;
        }
        
        if (!isInstallMarket) {
            handler.post(new Runnable() {
                
                @Override
                public void run() {
                    Toast.makeText(context, "未安装应用市场", Toast.LENGTH_SHORT).show();
                }
            });
            
        }
        // The same string is returned whether or not the market opened, so callers cannot learn
        // the outcome from it.
        return "123";
    }
    
	/**
	 * check weather has the permission
	 * @param permission : permission name.
	 * @return : has permission ? true or false.
	 */
	public static String hasCertainPermission(String permission) {
        PackageManager pm = JJPluginManager.getContext().getPackageManager();
        String packageName = JJPluginManager.getContext().getPackageName();
        // Checks the permission for the plugin manager context's package.
        boolean has = (pm.checkPermission(permission, packageName) == PackageManager.PERMISSION_GRANTED);
        return has ? "true" : "false";
    }
	
	/**
	 * test method.
	 * @param param : test param.
	 * @return : test result.
	 */
	public static String getString(String param) {
        return "haha123";
    }
}
