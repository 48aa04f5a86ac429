/*
 * Exercises the plug-in's Bluetooth jobs under Robolectric, with shadow adapters, devices and
 * sockets as both phones. Activities get their job in the "bundle_data_key" extra, and
 * discoverable requests are answered through the shadow activity. Found-device broadcasts go to
 * the application context. The service tests reach ChinaChessOnlineUtil's mBTService by reflection
 * to connect a peer to its listening socket, then talk over the shadow socket's streams in the
 * length frames Host writes and reads. Every test waits on Host for what the plug-in reports, and
 * closeService stops the service after each test so no connection carries over.
 */
package cn.jj.chinachess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Jobs 1 to 6: the plug-in activities and Bluetooth, with Robolectric's shadows as the phones. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothJobsTest {

	/**
	 * One address is used for the peer in several tests so the asserted texts can name it.
	 */
	private static final String PEER = "00:11:22:33:44:55";

	private Host host;
	private BluetoothAdapter adapter;

	@Before
	public void joinHost() {
		host = Host.join();
		adapter = BluetoothAdapter.getDefaultAdapter();
	}

	@After
	public void closeService() {
		// A null mode closes the service without sending a goodbye frame.
		ChinaChessOnlineUtil.closeBTService(null);
	}

	private static Activity start(Class<? extends Activity> activity, String extra) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), activity);
		if (extra != null) {
			intent.putExtra("bundle_data_key", extra);
		}
		// setup() takes the activity through create, start and resume, so it has handled its extra
		// before it is returned.
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	private static IntentForResult discoverableRequest(Activity activity, int seconds) {
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// Returns the next result request after checking that it asks for discoverability for the
		// given seconds. A missing duration reads as 0 and fails the check.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.intent.getAction());
		assertEquals(seconds,
				request.intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
		return request;
	}

	@Test
	public void makeDiscoverableGrantedStartsListening() throws Exception {
		shadowOf(adapter).setEnabled(false);
		// The extra carries the seconds and then the room name, which the next assert reads back
		// as the server info.
		Activity activity = start(JJChinaChessActivity.class, "makediscoverable:120:room1");
		assertEquals("room1", ChinaChessOnlineUtil.getServerInfo());
		// The job turned the adapter on, since the test switched it off first.
		assertTrue(adapter.isEnabled());

		IntentForResult request = discoverableRequest(activity, 120);
		// A granted discoverable request returns its duration, here 120, as the result code.
		shadowOf(activity).receiveResult(request.intent, 120, null);
		host.await("Bluetooth:state:1");
		host.await("Bluetooth:discoverableOK");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void makeDiscoverableRefusedTellsFail() throws Exception {
		Activity activity = start(JJChinaChessActivity.class, "makediscoverable:60:room2");
		IntentForResult request = discoverableRequest(activity, 60);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		host.await("Bluetooth:discoverableFail");
		// await removed the "Bluetooth:discoverableFail" message, so this checks that listening
		// never started among what remains.
		assertFalse(host.told().contains("Bluetooth:state:1"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void alreadyDiscoverableListensWithoutAsking() throws Exception {
		// With the adapter already discoverable, the job starts listening without asking.
		shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
		Activity activity = start(JJChinaChessActivity.class, "makediscoverable:120:room1");
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		host.await("Bluetooth:state:1");
		host.await("Bluetooth:discoverableOK");
		assertTrue(activity.isFinishing());
	}

	/**
	 * A null class leaves EXTRA_CLASS out of the intent. The BluetoothClass is built through its
	 * int constructor by reflection.
	 */
	private static Intent found(String name, String address, Integer deviceClass) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		Intent intent = new Intent(BluetoothDevice.ACTION_FOUND);
		intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
		if (deviceClass != null) {
			intent.putExtra(BluetoothDevice.EXTRA_CLASS, ReflectionHelpers.callConstructor(
					BluetoothClass.class, ClassParameter.from(int.class, deviceClass)));
		}
		return intent;
	}

	@Test
	public void scanReportsSmartphonesThenTheEnd() throws Exception {
		Activity activity = start(JJChinaChessActivity.class, "scandevices");
		assertTrue(adapter.isDiscovering());
		assertTrue(activity.isFinishing());

		// the receiver listens on the host's context, after the activity has gone
		android.content.Context hostContext = RuntimeEnvironment.getApplication();
		// Of the three found devices only the smartphone is reported; the laptop and the device
		// without a class are dropped.
		hostContext.sendBroadcast(found("Phone", PEER, BluetoothClass.Device.PHONE_SMART));
		hostContext.sendBroadcast(found("Laptop", "00:11:22:33:44:66",
				BluetoothClass.Device.COMPUTER_LAPTOP));
		hostContext.sendBroadcast(found("Nameless", "00:11:22:33:44:77", null));
		hostContext.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// Idling the main looper delivers the queued broadcasts to the receiver.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Collections.singletonList("Bluetooth:discovery:Phone;" + PEER),
				host.told().subList(0, 1));
		// The list holds exactly two messages: the phone and the finish notice.
		assertEquals(2, host.told().size());
		host.await("Bluetooth:discoveryFinish");
	}

	@Test
	public void aiPluginActivityStartsWithOrWithoutExtra() {
		assertFalse(start(AIPluginActivity.class, "level:3").isFinishing());
		assertFalse(start(AIPluginActivity.class, null).isFinishing());
	}

	@Test
	public void adapterQueries() {
		shadowOf(adapter).setEnabled(false);
		assertEquals("false", ChinaChessOnlineUtil.getLocalBTEnabled());
		shadowOf(adapter).setAddress("AA:BB:CC:DD:EE:FF");
		assertTrue(ChinaChessOnlineUtil.getLocalBTInfo().endsWith(";AA:BB:CC:DD:EE:FF"));
		assertEquals("true", ChinaChessOnlineUtil.getLocalBTEnabled());

		// With no bonded devices the answer is empty; each bonded device adds "name;address;".
		assertEquals("", ChinaChessOnlineUtil.getBondedBTDevices());
		BluetoothDevice pad = ShadowBluetoothDevice.newInstance(PEER);
		shadowOf(pad).setName("Pad");
		shadowOf(adapter).setBondedDevices(Collections.singleton(pad));
		assertEquals("Pad;" + PEER + ";", ChinaChessOnlineUtil.getBondedBTDevices());

		adapter.startDiscovery();
		ChinaChessOnlineUtil.cancelDiscovery();
		assertFalse(adapter.isDiscovering());
		ChinaChessOnlineUtil.cancelBTDiscoverable();
		// Cancelling discoverability turns the adapter off.
		assertFalse(adapter.isEnabled());
	}

	/**
	 * Reads the private fields mBTService, acceptThread and serverSocket by name, so renaming any
	 * of them breaks this helper.
	 */
	private static BluetoothServerSocket listeningSocket() {
		Object service = ReflectionHelpers.getStaticField(ChinaChessOnlineUtil.class, "mBTService");
		Object accept = ReflectionHelpers.getField(service, "acceptThread");
		return ReflectionHelpers.getField(accept, "serverSocket");
	}

	@Test
	public void listeningServiceTalksWithAPeerAndSaysGoodbye() throws Exception {
		ChinaChessOnlineUtil.startBTService();
		host.await("Bluetooth:state:1");
		ChinaChessOnlineUtil.startBTService();
		// The first state:1 was already taken by await, so this checks that a second start while
		// listening tells the host nothing new.
		assertFalse(host.told().contains("Bluetooth:state:1"));

		// deviceConnected makes the blocked accept() return a socket to this device, which moves
		// the service to STATE_CONNECTED.
		BluetoothSocket socket = shadowOf(listeningSocket())
				.deviceConnected(ShadowBluetoothDevice.newInstance(PEER));
		host.await("Bluetooth:state:3");
		// Bytes written to the feeder become the service's input, and the sink yields what the
		// service writes.
		OutputStream toService = shadowOf(socket).getInputStreamFeeder();
		InputStream fromService = shadowOf(socket).getOutputStreamSink();

		Host.sendFrame(toService, "joininfo:Pad");
		host.await("Bluetooth:message:joininfo:Pad");
		ChinaChessOnlineUtil.sendBTMessage("move:h2e2");
		assertEquals("move:h2e2", Host.readFrame(fromService));
		host.await("Bluetooth:message:move:h2e2");

		ChinaChessOnlineUtil.closeBTService("host");
		assertEquals("hostclose", Host.readFrame(fromService));
		host.await("Bluetooth:state:0");
		toService.close();
		// with the service closed, a message is dropped
		ChinaChessOnlineUtil.sendBTMessage("move:h2e3");
	}

	@Test
	public void connectingSideSendsJoinInfoAndSeesThePeerLeave() throws Exception {
		// Robolectric hands every device the same socket
		BluetoothSocket socket = ShadowBluetoothDevice.newInstance(PEER)
				.createRfcommSocketToServiceRecord(UUID.randomUUID());
		ChinaChessOnlineUtil.connectBTDevice(PEER);
		host.await("Bluetooth:state:2");
		host.await("Bluetooth:state:3");
		InputStream fromService = shadowOf(socket).getOutputStreamSink();
		// The connecting side's first frame is its joininfo.
		assertEquals("joininfo:" + Build.MODEL, Host.readFrame(fromService));

		OutputStream toService = shadowOf(socket).getInputStreamFeeder();
		// hostclose is only passed on as a message. It is the closed input that the service
		// reports as a lost connection.
		Host.sendFrame(toService, "hostclose");
		host.await("Bluetooth:message:hostclose");
		toService.close();
		host.await("Bluetooth:message:connectionLost");
		host.await("Bluetooth:state:0");
	}

	@Test
	public void refusedConnectTellsFailure() throws Exception {
		// Closing the socket that every device shares makes the service's connect fail.
		ShadowBluetoothDevice.newInstance(PEER).createRfcommSocketToServiceRecord(UUID.randomUUID())
				.close();
		ChinaChessOnlineUtil.connectBTDevice(PEER);
		host.await("Bluetooth:message:connectionFailed");
		host.await("Bluetooth:state:0");
		ChinaChessOnlineUtil.sendBTMessage("move:h2e2");
		// A dropped message is not echoed, so the host never sees it.
		assertFalse(host.told().contains("Bluetooth:message:move:h2e2"));
	}
}
