/*
 * Starts one plug-in activity by hand and prints what happens instead of asserting. A printing
 * listener is registered first, the activity class is resolved in cn.jj.chinachess, and the
 * activity is built with its extra. At most one result request is answered, then the main looper
 * is idled so broadcasts and posted work run before the final printout.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import plugin.jj.JJPluginCBInterface;
import plugin.jj.JJPluginManager;

/**
 * The start: does the host's part and no more, with Robolectric as the Android host. It hands
 * the plug-in SDK its context and a listener that prints what the plug-in tells, starts the
 * plug-in activity named by -Dactivity with -Dextra as bundle_data_key, and accepts a request
 * that the plug-in starts for a result (a discoverable request gets its seconds as result code).
 * Not a test: run it alone with -Dtest=HostStart (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class HostStart {

	@Test
	public void start() throws Exception {
		JJPluginManager.getInstance(RuntimeEnvironment.getApplication())
				.getPluginEntity("cn.jj.chinachess").setPluginListener(new JJPluginCBInterface() {
					@Override
					public void notifyHost(String packageName, String data) {
						System.out.println("host told by " + packageName + ": " + data);
					}
				});

		// Without the properties it runs the Bluetooth scan job in JJChinaChessActivity.
		String name = System.getProperty("activity", "JJChinaChessActivity");
		String extra = System.getProperty("extra", "scandevices");
		// asSubclass throws ClassCastException when the named class is not an Activity.
		Class<? extends Activity> type = Class.forName("cn.jj.chinachess." + name)
				.asSubclass(Activity.class);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
		intent.putExtra("bundle_data_key", extra);
		System.out.println("starting " + name + " with " + extra);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();

		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		if (request != null) {
			// A request without the duration extra, so anything but a discoverable request, gets
			// RESULT_OK, which is -1.
			int result = request.intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,
					Activity.RESULT_OK);
			System.out.println("request " + request.intent.getAction() + " answered with " + result);
			shadowOf(activity).receiveResult(request.intent, result, null);
		}
		// Idling delivers pending broadcasts and posted work, so the discovery state printed next
		// reflects them.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Bluetooth discovering: "
				+ BluetoothAdapter.getDefaultAdapter().isDiscovering());
		System.out.println("activity finished: " + activity.isFinishing());
	}
}
