/*
 * Runs one two-phone Bluetooth game link as a small state machine whose state moves among none,
 * listen, connecting and connected, with every change told to the host as "Bluetooth:state:<n>".
 * start() leaves an AcceptThread waiting for one peer and connect() leaves a ConnectThread dialing
 * a device. Either thread hands its socket to connected(), which starts the ConnectedThread that
 * reads frames and forwards each message to the host. The thread fields change only under the
 * service's monitor, and each entry point first cancels what the service holds, so it keeps at
 * most one thread. Failures end in STATE_NONE with a connectionFailed or connectionLost message.
 */
package cn.jj.chinachess;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Bluetooth play over one RFCOMM connection: one phone listens, the other connects, then text
 * messages go both ways in the same 4-byte big-endian length frames as WiFiService uses.
 */
public class BluetoothService {
	private static final String TAG = "BluetoothService";
	private static final boolean D = true;

	// 双方使用同一个服务名和UUID
	private static final String NAME = "JJChinaChessBT";
	/**
	 * The listener registers this UUID in its service record and the connecting side looks it up
	 * by the same value, so both phones must carry the same constant to find each other.
	 */
	private static final UUID MY_UUID = UUID
			.fromString("6b1f3c2a-8e4d-4f7a-9c5b-2d0e1a7f3b91");

	private final BluetoothAdapter mAdapter;
	private AcceptThread acceptThread = null;
	private ConnectThread connectingThread = null;
	private ConnectedThread connectedThread = null;
	/**
	 * Holds one of the STATE_ constants and is read and written only under the service's monitor.
	 */
	private int mState = 0;

	/**
	 * The numbers go to the host inside the state text, so STATE_CONNECTED arrives as
	 * "Bluetooth:state:3", which is the exact text the tests wait for.
	 */
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	// 构造函数
	public BluetoothService() {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mState = STATE_NONE;
	}

	// 设置当前连接状态
	private synchronized void setState(int state) {
		// Runs with the monitor held, and the host is told on every call, even when the new state
		// equals the old one.
		if (D)
			Log.d(TAG, "setState() " + mState + " -> " + state);
		mState = state;

		// Notify the host of the new state
		ChinaChessUtil.notifyHost("Bluetooth:state:" + state);
	}

	/**
	 * 返回当前连接状态
	 */
	public synchronized int getState() {
		return mState;
	}

	/**
	 * 开始监听, for one peer.
	 */
	public synchronized void start() {
		if (D)
			Log.d(TAG, "BluetoothService.start()");
		// Cancelling first closes any earlier server socket before a new one is opened under the
		// same name and UUID.
		cancelThreads();

		acceptThread = new AcceptThread();
		acceptThread.start();
		setState(STATE_LISTEN);
	}

	/**
	 * 连接对方
	 */
	public synchronized void connect(BluetoothDevice device) {
		if (D)
			Log.d(TAG, "BluetoothService.connect() " + device.getAddress());
		cancelThreads();

		connectingThread = new ConnectThread(device);
		connectingThread.start();
		setState(STATE_CONNECTING);
	}

	/**
	 * Both sides end up here with a connected socket; the connecting side is the client.
	 */
	private synchronized void connected(BluetoothSocket socket, boolean isClient) {
		if (D)
			Log.d(TAG, "BluetoothService.connected() client:" + isClient);
		// The accept or connect thread has done its work; cancelling it would close this socket.
		acceptThread = null;
		connectingThread = null;
		// The two fields were nulled just above, so this closes only what remains, such as a
		// connected thread from an earlier link.
		cancelThreads();

		// The constructor runs on the accept or connect thread that called connected(), so the
		// client's joininfo frame is written before the reading loop starts.
		connectedThread = new ConnectedThread(socket, isClient);
		connectedThread.start();
		setState(STATE_CONNECTED);
	}

	/**
	 * 停止服务. The goodbye goes out before the socket is closed.
	 */
	public synchronized void stop(String mode) {
		// The goodbye needs the still-open socket, so it goes out before cancelThreads. Any other
		// mode, including null, closes the link without a goodbye.
		if (connectedThread != null) {
			if ("host".equals(mode)) {
				// write() also echoes "Bluetooth:message:hostclose" to the host.
				connectedThread.write("hostclose".getBytes());
			} else if ("client".equals(mode)) {
				connectedThread.write("clientexit".getBytes());
			}
		}
		cancelThreads();
		setState(STATE_NONE);
	}

	/**
	 * 发送消息. Outside STATE_CONNECTED the message is dropped.
	 */
	public void sendMessage(String message) {
		// The thread is fetched under the lock but written to outside it, so a slow write does not
		// block start, stop or getState. If stop closes the socket in between, the write fails and
		// is only logged.
		ConnectedThread r;
		synchronized (this) {
			if (mState != STATE_CONNECTED) {
				return;
			}
			r = connectedThread;
		}
		r.write(message.getBytes());
	}

	/**
	 * Each cancel closes a socket, which unblocks that thread's accept, connect or read. Clearing
	 * the fields keeps a later call from cancelling the same thread twice.
	 */
	private synchronized void cancelThreads() {
		if (acceptThread != null) {
			acceptThread.cancel();
			acceptThread = null;
		}
		if (connectingThread != null) {
			connectingThread.cancel();
			connectingThread = null;
		}
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
	}

	// 监听线程
	private class AcceptThread extends Thread {
		/**
		 * Stays null when listening failed, and run() then returns at once.
		 */
		private BluetoothServerSocket serverSocket = null;

		public AcceptThread() {
			try {
				serverSocket = mAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
			} catch (IOException e) {
				if (D)
					Log.e(TAG, "listen failed", e);
			}
		}

		public void run() {
			if (D)
				Log.d(TAG, "AcceptThread.run()");
			if (serverSocket == null) {
				return;
			}
			BluetoothSocket socket = null;
			try {
				// Only one peer is taken; cancel closes the server socket to unblock accept().
				socket = serverSocket.accept();
				// Closing the server socket right after the first accept means no second phone can
				// connect.
				serverSocket.close();
			} catch (IOException e) {
				if (D)
					Log.d(TAG, "AcceptThread ended: " + e.getMessage());
			}
			// socket is null only when accept threw, which includes cancel() closing the server
			// socket.
			if (socket != null) {
				connected(socket, false);
			}
		}

		public void cancel() {
			try {
				if (serverSocket != null) {
					serverSocket.close();
				}
			} catch (IOException e) {
				if (D)
					e.printStackTrace();
			}
		}
	}

	// 连接线程
	private class ConnectThread extends Thread {
		/**
		 * Stays null if creation failed. run() then gets a NullPointerException from connect(),
		 * which the catch of Exception reports as an ordinary connection failure.
		 */
		private BluetoothSocket socket = null;

		public ConnectThread(BluetoothDevice device) {
			try {
				socket = device.createRfcommSocketToServiceRecord(MY_UUID);
			} catch (IOException e) {
				if (D)
					Log.e(TAG, "create socket failed", e);
			}
		}

		public void run() {
			if (D)
				Log.d(TAG, "ConnectThread.run()");
			// Discovery slows the connection down.
			mAdapter.cancelDiscovery();
			try {
				socket.connect();
			} catch (Exception e) {
				if (D)
					Log.d(TAG, "connect failed: " + e.getMessage());
				// The socket is closed before the host hears of the failure.
				cancel();
				connectionFailed();
				return;
			}
			connected(socket, true);
		}

		public void cancel() {
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
				if (D)
					e.printStackTrace();
			}
		}
	}

	// 通讯线程
	private class ConnectedThread extends Thread {
		private final BluetoothSocket socket;
		private DataInputStream inputStream = null;
		private DataOutputStream outputStream = null;
		/**
		 * Volatile because cancel() clears it from another thread while run() loops on it.
		 */
		private volatile boolean isAlive = true;

		public ConnectedThread(BluetoothSocket socket, boolean isClient) {
			this.socket = socket;
			try {
				inputStream = new DataInputStream(socket.getInputStream());
				outputStream = new DataOutputStream(socket.getOutputStream());
				// The connecting side first tells its device model as "joininfo:<model>".
				if (isClient) {
					writeFrame(("joininfo:" + Build.MODEL).getBytes());
				}
			} catch (IOException e) {
				if (D)
					Log.e(TAG, "socket streams failed", e);
			}
		}

		public void run() {
			if (D)
				Log.d(TAG, "ConnectedThread.run()");
			try {
				while (isAlive) {
					// Reads the 4-byte big-endian length that starts each frame.
					int readsize = inputStream.readInt();
					// An out-of-range length is rejected and the connection is dropped.
					if (readsize < 0 || readsize > 0x1000000) {
						throw new IOException("invalid readsize:" + readsize);
					}
					byte[] buffer = new byte[readsize];
					// readFully waits until the whole payload is in, even when it arrives in
					// pieces. A stream ending mid-frame throws, which ends the loop as a lost
					// connection.
					inputStream.readFully(buffer);
					// 通知收到的消息
					ChinaChessUtil.notifyHost("Bluetooth:message:" + new String(buffer));
				}
			} catch (Exception e) {
				if (D)
					Log.d(TAG, "ConnectedThread ended: " + e.getMessage());
				// Only a drop that cancel did not cause is a lost connection.
				if (isAlive) {
					cancel();
					connectionLost();
				}
			}
		}

		/**
		 * Synchronized on this thread object, so the length and payload of two concurrent writers
		 * never interleave.
		 */
		private synchronized void writeFrame(byte[] buffer) throws IOException {
			outputStream.writeInt(buffer.length);
			outputStream.write(buffer);
			outputStream.flush();
		}

		/**
		 * The sent text is also told to the host as "Bluetooth:message:". Write errors are only
		 * logged.
		 */
		public void write(byte[] buffer) {
			try {
				writeFrame(buffer);
				// The echo lets the host see its own sent messages. The tests await
				// "Bluetooth:message:move:h2e2" right after sending it.
				ChinaChessUtil.notifyHost("Bluetooth:message:" + new String(buffer));
			} catch (Exception e) {
				if (D)
					Log.d(TAG, "write failed: " + e.getMessage());
			}
		}

		public void cancel() {
			// The flag is cleared before the close, so the exception this causes in run() is not
			// reported as a lost connection.
			isAlive = false;
			try {
				socket.close();
			} catch (IOException e) {
				if (D)
					e.printStackTrace();
			}
		}
	}

	/**
	 * 连接对方失败
	 */
	private void connectionFailed() {
		// Runs on the connect thread without the service lock; setState takes the lock itself.
		setState(STATE_NONE);
		ChinaChessUtil.notifyHost("Bluetooth:message:connectionFailed");
	}

	/**
	 * 对方断线
	 */
	private void connectionLost() {
		setState(STATE_NONE);
		ChinaChessUtil.notifyHost("Bluetooth:message:connectionLost");
	}
}
