/*
 * Holds the process-wide Bluetooth and Wi-Fi link objects behind static methods, and reports
 * adapter and network details as strings. BluetoothService and WiFiService are each kept in a
 * single static field, created on first use. Each close method stops its service and clears the
 * field, so the next call builds a new one. Device lists are returned as ';'-separated name and
 * address pairs. The discovery receiver is only created here; a caller must register it with a
 * context before it gets broadcasts.
 */
package cn.jj.chinachess;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Set;

import org.apache.http.conn.util.InetAddressUtils;

public class ChinaChessOnlineUtil {

	private static final String TAG = "ChinaChessOnlineUtil";

	/**
	 * Set by JJChinaChessActivity from the third ':'-separated field of a "makediscoverable"
	 * request; empty until then.
	 */
	private static String mServerInfo = "";

	private static BluetoothService mBTService = null;

	private static WiFiService mWifiService = null;

	public static BroadcastReceiver mReceiver = null;

	public static String getLocalBTEnabled() {

		if (BluetoothAdapter.getDefaultAdapter().isEnabled() == false) {
			return "false";
		}
		return "true";
	}

	/**
	 * Switches the adapter on if it is off, then returns "name;address", for example
	 * "Phone;AA:BB:CC:DD:EE:FF".
	 */
	public static String getLocalBTInfo() {

		if (BluetoothAdapter.getDefaultAdapter().isEnabled() == false) {
			BluetoothAdapter.getDefaultAdapter().enable();
		}
		return BluetoothAdapter.getDefaultAdapter().getName() + ";"
				+ BluetoothAdapter.getDefaultAdapter().getAddress();
	}

	public static void cancelBTDiscoverable() {
		BluetoothAdapter.getDefaultAdapter().disable();
	}

	/**
	 * Each bonded device adds "name;address;", so two devices give "A;addr1;B;addr2;" with a
	 * trailing ';'; with none bonded the result is "".
	 */
	public static String getBondedBTDevices() {

		if (BluetoothAdapter.getDefaultAdapter().isEnabled() == false) {
			BluetoothAdapter.getDefaultAdapter().enable();
		}

		String bondedInfo = "";
		Set<BluetoothDevice> pairedDevices = BluetoothAdapter
				.getDefaultAdapter().getBondedDevices();
		if (pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {
				Log.d(TAG,
						"bonded:" + device.getName() + " "
								+ device.getAddress());
				bondedInfo += device.getName() + ";" + device.getAddress() + ";";
			}
		}

		return bondedInfo;
	}

	public static void cancelDiscovery() {
		BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
	}

	/**
	 * Reuses the existing service if there is one, so a connect issued while it is listening goes
	 * through the same instance.
	 */
	public static void connectBTDevice(String deviceAddress) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter()
				.getRemoteDevice(deviceAddress);
		if (mBTService == null) {
			mBTService = new BluetoothService();
		}

		mBTService.connect(device);

	}

	/**
	 * Messages are dropped without notice unless a service exists, it is connected, and the text
	 * is non-empty.
	 */
	public static void sendBTMessage(String message) {

		if (mBTService != null && mBTService.getState() == BluetoothService.STATE_CONNECTED) {
			if (message.length() > 0) {
				mBTService.sendMessage(message);
			}
		}
	}

	public static void setServerInfo(String info) {
		mServerInfo = info;
	}

	public static String getServerInfo() {
		return mServerInfo;
	}

	/**
	 * start() runs only in STATE_NONE, so repeated calls do not restart a service that is already
	 * listening or connected.
	 */
	public static void startBTService() {

		if (mBTService == null) {
			mBTService = new BluetoothService();
		}
		if (mBTService != null
				&& mBTService.getState() == BluetoothService.STATE_NONE) {
			mBTService.start();
		}
	}

	public static void closeBTService(String mode) {
		if (mBTService != null) {
			mBTService.stop(mode);
			// Clearing the field makes the next start or connect build a fresh BluetoothService
			// instead of reusing a stopped one.
			mBTService = null;
		}
	}

	/**
	 * Builds the receiver at most once; it stays unregistered until a caller registers it for
	 * ACTION_FOUND and ACTION_DISCOVERY_FINISHED.
	 */
	public static void registerReceiver() {

		if (mReceiver == null) {
			// Create a BroadcastReceiver for ACTION_FOUND
			mReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					// When discovery finds a device
					if (BluetoothDevice.ACTION_FOUND.equals(action)) {
						// Get the BluetoothDevice object from the Intent
						BluetoothDevice device = intent
								.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
						BluetoothClass btclass = intent
								.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);

						// Found devices whose intent carries no class extra are skipped, and only
						// PHONE_SMART devices reach the host, as
						// "Bluetooth:discovery:name;address".
						if (btclass != null) {

							int deviceclass = btclass.getDeviceClass();
							Log.d(TAG, device.getName() + " "
									+ device.getAddress() + " " + deviceclass);

							if (deviceclass == BluetoothClass.Device.PHONE_SMART) {
								ChinaChessUtil.notifyHost("Bluetooth:discovery:"
										+ device.getName()
										+ ";"
										+ device.getAddress());
							}
						}
					} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
							.equals(action)) {
						Log.d(TAG, "discovery is finished");
						ChinaChessUtil.notifyHost("Bluetooth:discoveryFinish");

					}
				}
			};
		}
	}

	/**
	 * startWifiService, searchWifiServer and connectWifiDevice all share the one lazily created
	 * WiFiService.
	 */
	public static void startWifiService(String serverinfo) {
		Log.d(TAG,"startWifiService " + serverinfo);
		if (mWifiService == null) {
			mWifiService = new WiFiService();
		}

		if (mWifiService != null) {
			mWifiService.startListen(serverinfo);
		}
	}

	public static void closeWifiService(String mode) {
		if (mWifiService != null) {
			mWifiService.stop(mode);
			mWifiService = null;
		}
	}

	public static void searchWifiServer() {
		if (mWifiService == null) {
			mWifiService = new WiFiService();
		}

		if (mWifiService != null) {
			mWifiService.searchServer();
		}
	}

	public static void connectWifiDevice(String deviceIpAddress) {
		if (mWifiService == null) {
			mWifiService = new WiFiService();
		}
		if (mWifiService != null) {
			mWifiService.startConnect(deviceIpAddress);
		}
	}

	/**
	 * Like sendBTMessage, empty messages and a service that is not connected cause a silent drop.
	 */
	public static void sendWifiMessage(String message) {

		if (mWifiService != null && mWifiService.getState() == WiFiService.STATE_CONNECTED) {
			if (message.length() > 0) {
				mWifiService.send(message);
			}
		}
	}

	/*
	 * Get the phone current ip
	 */
	public static String getLocalHostIp() {
		// Stays "" when there is no matching address or when enumeration throws.
		String ipaddress = "";
		try {
			Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); // NetworkInterface.getNetworkInterfaces()返回此计算机上的所有接口
			while (en.hasMoreElements())// 遍历所有网络接口
			{
				NetworkInterface nif = en.nextElement();// 得到每一个网络接口绑定的所有ip
				Enumeration<InetAddress> inet = nif.getInetAddresses();
				while (inet.hasMoreElements())// 遍历每一个接口绑定的所有ip
				{
					InetAddress ip = inet.nextElement();
					if (!ip.isLoopbackAddress()
							&& InetAddressUtils.isIPv4Address(ip
									.getHostAddress())) {
						// Every match overwrites the previous one, so the result is the last
						// non-loopback IPv4 address over all interfaces.
						ipaddress = ip.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			Log.e(TAG, "Fail to get local host ip");
			e.printStackTrace();
		}
		return ipaddress;
	}
}
