/*
 * Collects what the plug-in tells the host so tests can wait for it. join registers the single
 * listener and clears the list. notifyHost appends under the object's monitor and wakes waiters,
 * and await scans and waits on that same monitor. sendFrame and readFrame speak the 4-byte
 * big-endian length frame from the peer's side.
 */
package cn.jj.chinachess;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import plugin.jj.JJPluginCBInterface;
import plugin.jj.JJPluginManager;

/**
 * The host's part in the tests: it hands the plug-in SDK stand-in its context and one listener
 * that keeps what the plug-in tells it. The plug-in caches the listener once per class loader,
 * so every test joins the same one.
 */
public class Host implements JJPluginCBInterface {

	private static final Host INSTANCE = new Host();

	private final List<String> told = new ArrayList<String>();

	@Override
	public synchronized void notifyHost(String packageName, String data) {
		// Messages from this plug-in's own package are kept bare; any other package is prefixed,
		// as in "other.pkg:data".
		told.add("cn.jj.chinachess".equals(packageName) ? data : packageName + ":" + data);
		notifyAll();
	}

	static Host join() {
		JJPluginManager.getInstance(RuntimeEnvironment.getApplication())
				.getPluginEntity("cn.jj.chinachess").setPluginListener(INSTANCE);
		synchronized (INSTANCE) {
			// Clearing drops messages left over from earlier tests, so await cannot match one of
			// them.
			INSTANCE.told.clear();
		}
		return INSTANCE;
	}

	/** Waits for a message starting with prefix, takes it out of the list and returns it. */
	synchronized String await(String prefix) throws InterruptedException {
		// Matches are taken in arrival order and removed, so a second await for the same prefix
		// waits for a fresh message.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			for (int i = 0; i < told.size(); i++) {
				if (told.get(i).startsWith(prefix)) {
					return told.remove(i);
				}
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				throw new AssertionError("host not told " + prefix + ", only " + told);
			}
			// wait releases the monitor so notifyHost can add messages. Each wake-up, spurious or
			// not, re-scans the list and checks the deadline.
			wait(left);
		}
	}

	synchronized List<String> told() {
		return new ArrayList<String>(told);
	}

	/** The other phone's side of a 4-byte big-endian length frame. */
	static void sendFrame(OutputStream out, String text) throws IOException {
		byte[] payload = text.getBytes();
		// Length and payload go out in one write; "move" becomes 00 00 00 04 followed by its 4
		// bytes.
		out.write(ByteBuffer.allocate(4 + payload.length).putInt(payload.length).put(payload).array());
		out.flush();
	}

	static String readFrame(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		byte[] buffer = new byte[data.readInt()];
		data.readFully(buffer);
		return new String(buffer);
	}
}
