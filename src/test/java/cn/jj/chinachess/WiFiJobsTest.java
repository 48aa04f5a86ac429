/*
 * Runs the WiFi jobs against a peer that the test plays with plain sockets on loopback. Each test
 * joins the shared Host and waits for "WiFi:" messages. A room is found by a UDP multicast search
 * on UDP_PORT and answers to the searcher's address. Play runs over TCP_PORT in the same length
 * frames that Host reads and writes. closeService runs after each test, so the ports are free
 * again for the next one.
 */
package cn.jj.chinachess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 7 to 10 on loopback: the test plays the other phone with plain sockets. The service joins
 * a multicast group, so these run only in a network namespace that has loopback alone.
 */
@RunWith(RobolectricTestRunner.class)
public class WiFiJobsTest {

	private static final int UDP_PORT = 8003;
	private static final int TCP_PORT = 57419;
	private static final String GROUP = "224.224.224.224";

	private Host host;

	@BeforeClass
	public static void onlyLoopback() throws Exception {
		// Every interface must be loopback, so multicast sent to GROUP stays on loopback and comes
		// back to the test.
		for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			assertTrue("run the tests as the README says, in a namespace with loopback alone",
					nif.isLoopback());
		}
	}

	@Before
	public void joinHost() {
		host = Host.join();
	}

	@After
	public void closeService() {
		ChinaChessOnlineUtil.closeWifiService("host");
	}

	@Test
	public void roomAnswersASearchAndTakesAPeer() throws Exception {
		ChinaChessOnlineUtil.startWifiService("room1");
		host.await("WiFi:state:1");

		// the room answers on UDP_PORT of the searching address
		DatagramSocket searcher = new DatagramSocket(null);
		searcher.setReuseAddress(true);
		searcher.bind(new InetSocketAddress("127.0.0.1", UDP_PORT));
		searcher.setSoTimeout(20000);
		byte[] hello = "hello".getBytes();
		searcher.send(new DatagramPacket(hello, hello.length, InetAddress.getByName(GROUP), UDP_PORT));
		DatagramPacket answer = new DatagramPacket(new byte[1024], 1024);
		searcher.receive(answer);
		// A room answers "<model>;<room name>".
		assertEquals(Build.MODEL + ";room1",
				new String(answer.getData(), answer.getOffset(), answer.getLength()));
		searcher.close();

		Socket peer = null;
		// the accept thread may not be bound yet when the room tells it listens
		for (int tries = 0; peer == null; tries++) {
			try {
				peer = new Socket("127.0.0.1", TCP_PORT);
			} catch (ConnectException e) {
				assertTrue(tries < 100);
				Thread.sleep(100);
			}
		}
		peer.setSoTimeout(20000);
		host.await("WiFi:state:3");
		Host.sendFrame(peer.getOutputStream(), "joininfo:Pad");
		host.await("WiFi:message:joininfo:Pad");
		// Closing in host mode sends "hostclose" to the peer.
		ChinaChessOnlineUtil.closeWifiService("host");
		assertEquals("hostclose", Host.readFrame(peer.getInputStream()));
		host.await("WiFi:state:0");
		peer.close();
	}

	@Test
	public void searchReportsARoom() throws Exception {
		// The test plays the room: a multicast socket joined to GROUP on UDP_PORT receives the
		// service's search.
		MulticastSocket room = new MulticastSocket(new InetSocketAddress(GROUP, UDP_PORT));
		room.joinGroup(InetAddress.getByName(GROUP));
		room.setSoTimeout(20000);
		ChinaChessOnlineUtil.searchWifiServer();

		DatagramPacket search = new DatagramPacket(new byte[1024], 1024);
		room.receive(search);
		byte[] info = "Pad;room9".getBytes();
		DatagramSocket reply = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
		// The reply goes to the searcher's address at UDP_PORT, and the host gets
		// "WiFi:serverinfo:<sender ip>;<reply text>".
		reply.send(new DatagramPacket(info, info.length, search.getAddress(), UDP_PORT));
		host.await("WiFi:serverinfo:127.0.0.1;Pad;room9");
		reply.close();
		room.close();
	}

	/** Connects the service to a room the test opens, and returns the room's side once joined. */
	private Socket connectToARoom() throws Exception {
		// The room must listen before the service dials, or the connect is refused.
		ServerSocket room = new ServerSocket(TCP_PORT);
		ChinaChessOnlineUtil.connectWifiDevice("127.0.0.1");
		host.await("WiFi:state:2");
		Socket peer = room.accept();
		peer.setSoTimeout(20000);
		// Only the listening socket closes; the accepted peer stays open.
		room.close();
		host.await("WiFi:state:3");
		assertEquals("joininfo:" + Build.MODEL, Host.readFrame(peer.getInputStream()));
		return peer;
	}

	@Test
	public void playAgainstARoom() throws Exception {
		Socket peer = connectToARoom();

		// a request goes out even when nothing has come in yet
		ChinaChessOnlineUtil.sendWifiMessage("requestdraw");
		assertEquals("requestdraw", Host.readFrame(peer.getInputStream()));
		host.await("WiFi:message:requestdraw");

		// the same request just received is not raised back
		Host.sendFrame(peer.getOutputStream(), "requestreset:1");
		host.await("WiFi:message:requestreset:1");
		ChinaChessOnlineUtil.sendWifiMessage("requestreset:2");
		ChinaChessOnlineUtil.sendWifiMessage("move:h2e2");
		// requestreset:2 came right after requestreset:1 was received and is not sent, so the next
		// frame the peer reads is move:h2e2.
		assertEquals("move:h2e2", Host.readFrame(peer.getInputStream()));

		// a frame that comes in two TCP segments is read whole
		peer.setTcpNoDelay(true);
		// The length 9 covers "move:h9g7". Three bytes come now and six after the pause, and
		// TCP_NODELAY keeps the two parts as separate segments.
		peer.getOutputStream().write(new byte[] {0, 0, 0, 9, 'm', 'o', 'v'});
		Thread.sleep(200);
		peer.getOutputStream().write("e:h9g7".getBytes());
		host.await("WiFi:message:move:h9g7");

		ChinaChessOnlineUtil.closeWifiService("client");
		assertEquals("clientexit", Host.readFrame(peer.getInputStream()));
		host.await("WiFi:state:0");
		peer.close();
		// with the service closed, a message is dropped
		ChinaChessOnlineUtil.sendWifiMessage("move:h2e3");
	}

	@Test
	public void refusedOrDroppedConnections() throws Exception {
		// Nothing listens on TCP_PORT, so the connect is refused.
		ChinaChessOnlineUtil.connectWifiDevice("127.0.0.1");
		host.await("WiFi:message:connectionFailed");
		ChinaChessOnlineUtil.closeWifiService("client");

		// the peer leaves with a close, then with a reset
		for (boolean reset : new boolean[] {false, true}) {
			Socket peer = connectToARoom();
			// A linger of 0 with reset true makes close send a reset; with false the peer closes
			// normally.
			peer.setSoLinger(reset, 0);
			peer.close();
			host.await("WiFi:message:connectionLost");
			ChinaChessOnlineUtil.closeWifiService("client");
		}
	}

	@Test
	public void stoppedServiceConnectsAgain() throws Exception {
		ServerSocket room = new ServerSocket(TCP_PORT);
		room.setSoTimeout(20000);
		// A fresh WiFiService, not the one held by ChinaChessOnlineUtil, shows that one object can
		// connect again after stop.
		WiFiService wifi = new WiFiService();
		for (int game = 0; game < 2; game++) {
			wifi.startConnect("127.0.0.1");
			Socket peer = room.accept();
			peer.setSoTimeout(20000);
			assertEquals("joininfo:" + Build.MODEL, Host.readFrame(peer.getInputStream()));
			wifi.stop("client");
			assertEquals("clientexit", Host.readFrame(peer.getInputStream()));
			peer.close();
		}
		room.close();
	}

	@Test
	public void stopWhileConnectingToARoomThatDoesNotAnswer() throws Exception {
		// a room whose accept queue is full drops new connects, which then wait
		ServerSocket room = new ServerSocket(TCP_PORT, 1);
		List<Socket> queued = new ArrayList<Socket>();
		// Connects until one times out after 300 ms. At that point the accept queue is full, and
		// every socket is kept to close later.
		while (true) {
			Socket waiting = new Socket();
			queued.add(waiting);
			try {
				waiting.connect(new InetSocketAddress("127.0.0.1", TCP_PORT), 300);
			} catch (SocketTimeoutException e) {
				break;
			}
		}
		WiFiService wifi = new WiFiService();
		wifi.startConnect("127.0.0.1");
		host.await("WiFi:state:2");
		// stop runs on a daemon thread so a stuck stop cannot keep the JVM alive; the join then
		// checks that it ended within 20 seconds.
		Thread stop = new Thread(() -> wifi.stop("client"));
		stop.setDaemon(true);
		stop.start();
		// Gives stop time to reach the connect that is still waiting.
		Thread.sleep(300);
		// the room goes away, so the waiting connect fails while stop runs
		room.close();
		for (Socket waiting : queued) {
			waiting.close();
		}
		stop.join(20000);
		assertFalse(stop.isAlive());
		host.await("WiFi:state:0");
	}
}
