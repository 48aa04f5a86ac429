/*
 * Checks the plug-in's static calls that the host makes besides play: the local IP, the three
 * notifyHost bridges, opening the market page, the permission check and the fixed test string.
 * Answers come back as strings, including "true" and "false" for queries. Side effects are read
 * from Robolectric's shadow application and toast.
 */
package cn.jj.chinachess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.net.InetAddress;
import java.net.NetworkInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 11 to 15: the static calls the host makes besides play. */
@RunWith(RobolectricTestRunner.class)
public class HostCallsTest {

	private Host host;
	private Application app;

	@Before
	public void joinHost() {
		host = Host.join();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void localIpIsANonLoopbackIpv4AddressOrEmpty() throws Exception {
		String ip = ChinaChessOnlineUtil.getLocalHostIp();
		// An empty answer means no address was found. A non-empty one must be a non-loopback IPv4
		// address that belongs to a local interface.
		if (!ip.isEmpty()) {
			InetAddress address = InetAddress.getByName(ip);
			assertFalse(address.isLoopbackAddress());
			assertEquals(4, address.getAddress().length);
			assertTrue(NetworkInterface.getByInetAddress(address) != null);
		}
	}

	@Test
	public void everyBridgeTellsTheHost() throws Exception {
		ChinaChessUtil.notifyHost("from util");
		JniUtil.notifyHost("from jni util");
		JniInterface.notifyHost("from jni interface");
		// All three bridges reach the same listener in call order. They use the plug-in's own
		// package, so the messages arrive unprefixed.
		assertEquals("[from util, from jni util, from jni interface]", host.told().toString());
	}

	@Test
	public void openMarketStartsTheMarketPage() {
		// "123" is returned whether or not a market exists, as the next test also shows.
		assertEquals("123", ChinaChessUtil.openMarket("cn.jj.game"));
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=cn.jj.game", intent.getDataString());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// Idling runs anything posted to the main looper, so a toast would be visible before the
		// check.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void openMarketWithoutAMarketShowsAToast() {
		// With activity checking on, starting an unresolvable intent throws, and openMarket shows
		// the toast instead.
		shadowOf(app).checkActivities(true);
		assertEquals("123", ChinaChessUtil.openMarket("cn.jj.game"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("未安装应用市场", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void permissionCheckAndTestString() {
		// the plug-in's manifest asks for Bluetooth, not for the camera
		assertEquals("true", ChinaChessUtil.hasCertainPermission(Manifest.permission.BLUETOOTH));
		assertEquals("false", ChinaChessUtil.hasCertainPermission(Manifest.permission.CAMERA));
		// Any key gives the same fixed string.
		assertEquals("haha123", ChinaChessUtil.getString("any"));
	}
}
