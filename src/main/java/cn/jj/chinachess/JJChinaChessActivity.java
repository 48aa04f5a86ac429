/*
 * Short-lived activity that carries out Bluetooth requests from the host, sent as a string extra.
 * "makediscoverable:<seconds>:<serverinfo>" stores the server info, switches the adapter on, and
 * asks for discoverability. On success it starts the Bluetooth listener and reports back through
 * notifyHost. "scandevices" starts discovery, registers the shared receiver once, and finishes at
 * once; results arrive later through that receiver.
 */
package cn.jj.chinachess;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import plugin.jj.JJPluginManager;
import plugin.jj.component.JJPluginActivity;

public class JJChinaChessActivity extends JJPluginActivity {

	private static final String TAG = "ChinaChessActivity";

	private static final int REQUEST_CONNECT_DEVICE = 1;

	private static final int REQUEST_BT_DISCOVERABLE = 2;

	private static final String BUNDLE_DATA_KEY = "bundle_data_key";

	private BluetoothAdapter mBluetoothAdapter = null;

	/**
	 * Requested discoverable duration in seconds; also compared with the result code in
	 * onActivityResult.
	 */
	private int mBtDiscoverableTime = 120;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plugin_bt);

		Intent createIntent = getIntent();

		// The extra must be present: a missing value fails on startsWith, and other prefixes leave
		// the activity open with nothing done.
		String data = createIntent.getStringExtra(BUNDLE_DATA_KEY);
		Log.d(TAG, "ChinaChessActivity.onCreate data:" + data);

		if (data.startsWith("makediscoverable")) {

			// "makediscoverable:120:abc" gives a time of 120 and server info "abc"; server info
			// holding ':' keeps only its first part.
			String[] datas = data.split(":");

			mBtDiscoverableTime = Integer.parseInt(datas[1]);
			String serverinfo = datas[2];
			ChinaChessOnlineUtil.setServerInfo(serverinfo);

			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			if (!mBluetoothAdapter.isEnabled()) {

				mBluetoothAdapter.enable();
			}

			ensureDiscoverable();

		} else if (data.startsWith("scandevices")) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			if (!mBluetoothAdapter.isEnabled()) {

				mBluetoothAdapter.enable();
			}

			doDiscovery();

			// The static receiver is registered only the first time, so later scans reuse it
			// without adding a duplicate registration.
			if (ChinaChessOnlineUtil.mReceiver == null) {
				ChinaChessOnlineUtil.registerReceiver();
				
				Context jjcontext = JJPluginManager.getContext();
				// Register the BroadcastReceiver
				IntentFilter filter = new IntentFilter(
						BluetoothDevice.ACTION_FOUND);
				jjcontext.registerReceiver(ChinaChessOnlineUtil.mReceiver,
						filter);

				IntentFilter filter1 = new IntentFilter(
						BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
				jjcontext.registerReceiver(ChinaChessOnlineUtil.mReceiver,
						filter1);

			}

			// Finishes without waiting for discovery; found devices and the finish event reach the
			// host through the receiver.
			finish();
		}
	}

	private void ensureDiscoverable() {
		// If the adapter is already discoverable, no request is made and the service starts at
		// once; otherwise the activity stays open until the result arrives.
		if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent discoverableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(
					BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,
					mBtDiscoverableTime);

			getProxyActivity().startActivityForResult(discoverableIntent,
					REQUEST_BT_DISCOVERABLE);
		} else {
			ChinaChessOnlineUtil.startBTService();

			ChinaChessUtil.notifyHost("Bluetooth:discoverableOK");

			finish();
		}
	}

	private void doDiscovery() {
		// If we're already discovering, stop it
		if (mBluetoothAdapter.isDiscovering()) {
			mBluetoothAdapter.cancelDiscovery();
		}

		// Request discover from BluetoothAdapter
		mBluetoothAdapter.startDiscovery();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "plugin onResume In");
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult In, requestCode : " + requestCode
				+ ", resultCode : " + resultCode + ", data : " + data);

		switch (requestCode) {

		case REQUEST_BT_DISCOVERABLE:
			// the discoverable request returns the granted duration as its result code
			if (resultCode == mBtDiscoverableTime) {
				ChinaChessOnlineUtil.startBTService();

				// inform host it is OK
				ChinaChessUtil.notifyHost("Bluetooth:discoverableOK");
			} else {

				ChinaChessUtil.notifyHost("Bluetooth:discoverableFail");
			}

			// Both outcomes close the activity once the host has been told.
			finish();
			break;
		default:
			break;
		}
	}

}
