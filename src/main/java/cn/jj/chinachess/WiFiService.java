/*
 * Links two devices over a local network for a Chinese chess match: UDP multicast on a fixed group
 * finds games, then one TCP connection carries the match. In server mode startListen answers every
 * multicast datagram with the device model and the stored server info, and an AcceptThread takes
 * one TCP peer. In client mode searchServer sends one "hello" to the group and passes each reply's
 * address and text to the host, and startConnect opens TCP to a chosen address. Once a socket
 * exists, ConnectedThread reads frames made of a 4-byte big-endian length followed by the text,
 * and send writes frames the same way. The threads share the socket, ms, isConnected and state
 * fields, and stop cancels every thread and resets them.
 */
package cn.jj.chinachess;

import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;

public class WiFiService {
	private static final String TAG = "WiFiService";
	private static final boolean D = true;

	private Socket socket = null;
	private MulticastSocket ms = null;
	private InetAddress msAddress;
	private String multicastHost = "224.224.224.224";
	/**
	 * Both the listening ServerSocket and the client Socket use this port, so the two sides must
	 * agree on it.
	 */
	private final int TCP_PORT = 57419;
	/**
	 * Used both to bind the multicast socket and as the destination of queries and replies, so a
	 * server's unicast reply reaches the client's socket bound to the same port.
	 */
	private final int UDP_PORT = 8003;
	private final int MODE_SERVER = 1;
	private final int MODE_CLIENT = 2;
	/**
	 * Zero until startListen, searchServer or startConnect sets it; it picks the
	 * UDPMulticastThread branch and whether ConnectedThread sends its joininfo frame.
	 */
	private int curMode = 0;

	/**
	 * Set by the accept and connect loops and cleared only by stop; while it is true, a new
	 * AcceptThread or ConnectThread skips its loop entirely.
	 */
	private boolean isConnected = false;

	private long recentReceiveTime = 0;
	/**
	 * Prefix of the last message received or sent; send compares against it to drop a duplicate
	 * request.
	 */
	private String recentReceiveMsg = "";

	private ConnectedThread connectedThread = null;
	private AcceptThread acceptThread = null;
	private ConnectThread connectingThread = null;
	private UDPMulticastThread multicastThread = null;
	private int mState = 0;
	/**
	 * Static, so it is shared by every instance; it is the text the server appends to its
	 * multicast replies.
	 */
	private static String serverInfo = "";

	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	// 构造函数
	public WiFiService() {
		mState = STATE_NONE;
	}

	// 设置当前连接状态
	private synchronized void setState(int state) {
		if (D)
			Log.d(TAG, "setState() " + mState + " -> " + state);
		mState = state;

		// Notify the host of the new state
		ChinaChessUtil.notifyHost("WiFi:state:" + state);
	}

	/**
	 * 返回当前连接状态
	 * 
	 * @return 连接状态
	 */
	public synchronized int getState() {
		return mState;
	}

	/**
	 * 停止服务
	 */
	public synchronized void stop(String mode) {
		// The goodbye goes out only while the connection thread is running, and send also requires
		// STATE_CONNECTED.
		if (connectedThread != null && connectedThread.isAlive()) {
			if (mode.equals("host")) {
				send("hostclose");
			} else if (mode.equals("client")) {
				send("clientexit");
			}
		}

		// Each cancel closes the socket, which breaks a blocking read, accept or receive so run
		// can return; the loop keeps cancelling until the thread has actually ended.
		while (connectedThread != null && connectedThread.isAlive()) {
			connectedThread.cancel();
		}

		while (acceptThread != null && acceptThread.isAlive()) {
			acceptThread.cancel();
		}

		while (connectingThread != null && connectingThread.isAlive()) {
			connectingThread.cancel();
		}

		while (multicastThread != null && multicastThread.isAlive()) {
			multicastThread.cancel();
		}

		connectedThread = null;
		acceptThread = null;
		connectingThread = null;
		multicastThread = null;
		isConnected = false;

		setState(STATE_NONE);
	}

	/**
	 * 开始服务端
	 */
	public synchronized void startListen(String info) {
		if (D)
			Log.d(TAG, "WiFiService.startListener()");
		serverInfo = info;
		curMode = MODE_SERVER;

		// 启动UDP组播
		if (multicastThread != null) {
			// The old thread's cancel closes the shared ms, releasing UDP_PORT before a new socket
			// binds it.
			while (multicastThread.isAlive()) {
				multicastThread.cancel();
			}
			multicastThread = null;
		}

		if (multicastThread == null) {
			multicastThread = new UDPMulticastThread();
			try {
				// ms and msAddress must be set before start, because run reads both.
				ms = new MulticastSocket(UDP_PORT);
				msAddress = InetAddress.getByName(multicastHost);
				ms.joinGroup(msAddress);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (!multicastThread.isAlive()) {
				multicastThread.start();
			}
		}

		// A second startListen keeps any existing AcceptThread instead of starting another.
		if (acceptThread == null) {
			acceptThread = new AcceptThread();
			if (!acceptThread.isAlive()) {
				acceptThread.start();
			}
		}

		setState(STATE_LISTEN);
	}

	/**
	 * 搜索服务端
	 */
	public synchronized void searchServer() {
		if (D)
			Log.d(TAG, "WiFiService.searchServer()");
		// Discovery does not change mState; only startConnect moves the client to
		// STATE_CONNECTING.
		curMode = MODE_CLIENT;

		// 启动UDP组播
		if (multicastThread != null) {
			while (multicastThread.isAlive()) {
				multicastThread.cancel();
			}
			multicastThread = null;
		}

		if (multicastThread == null) {
			multicastThread = new UDPMulticastThread();
			try {
				ms = new MulticastSocket(UDP_PORT);
				msAddress = InetAddress.getByName(multicastHost);
				ms.joinGroup(msAddress);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (!multicastThread.isAlive()) {
				multicastThread.start();
			}
		}
	}

	/**
	 * 连接服务端
	 * 
	 * @param serverIp
	 *            服务端IP地址
	 */
	public synchronized void startConnect(String serverIp) {
		if (D)
			Log.d(TAG, "WiFiService.startConnect()");
		curMode = MODE_CLIENT;

		// The state is published before the thread starts, so the host sees CONNECTING even if the
		// attempt fails at once.
		setState(STATE_CONNECTING);

		if (connectingThread != null) {
			while (connectingThread.isAlive()) {
				connectingThread.cancel();
			}
			connectingThread = null;
		}

		if (connectingThread == null) {
			connectingThread = new ConnectThread();
			// The address must be set before start, since run reads it immediately.
			connectingThread.setServerIp(serverIp);

			if (!connectingThread.isAlive()) {
				connectingThread.start();
			}
		}
	}

	/**
	 * 连接是否可用
	 */
	public synchronized boolean isConnected() {
		// Reflects only the current socket field; every cancel nulls that field, so this returns
		// false after a cancel.
		if (socket != null) {
			return socket.isConnected();
		}
		return false;
	}

	/**
	 * 发送消息
	 */
	public synchronized void send(String msg) {
		// Outside STATE_CONNECTED the message is dropped without notice.
		if (mState == STATE_CONNECTED) {
			// 若刚收到同类请求则不再发送
			String msgprefix = msg;
			// The prefix is the text before the first colon, e.g. "requestdraw:1" gives
			// "requestdraw"; a message with no colon, or one starting with it, keeps its whole
			// text.
			if (msg.indexOf(":") > 0) {
				msgprefix = msg.substring(0, msg.indexOf(":"));
			}
			if (D)
				Log.d(TAG, "recentReceiv:" + recentReceiveMsg + " curSend:" + msgprefix);
			// For these three requests, a request of the same kind just received from the peer is
			// not sent back, so two crossing requests become one.
			if (msg.startsWith("requestdefeat")
					|| msg.startsWith("requestreset")
					|| msg.startsWith("requestdraw")) {
				if (recentReceiveMsg.equals(msgprefix)) {
					return;
				}
				// The client waits 500 ms and checks again, so when both sides ask at once, a
				// server request arriving in that window wins; subtime is only logged.
				if (curMode == MODE_CLIENT) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					long subtime = System.currentTimeMillis() - recentReceiveTime;
					if (D)
						Log.d(TAG,
								subtime + " recentReceiv:" + recentReceiveMsg
										+ " curSend:" + msgprefix);
					if (recentReceiveMsg.equals(msgprefix)) {
						return;
					}
				}
			}

			// Create temporary object
			byte[] send = msg.getBytes();
			connectedThread.write(send);

			// The sent prefix replaces the received one, so repeating the same request is dropped
			// until another message is sent or received.
			recentReceiveMsg = msgprefix;
			
			// 心跳消息发送后稍作等待
			if (msg.equals("LanOnlineHB") || msg.equals("ReplayLanOnlineHB")) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// TCP连接线程
	class ConnectThread extends Thread {
		/**
		 * This flag is separate from Thread.isAlive(), which stop uses to see whether the thread
		 * has ended.
		 */
		private boolean isAlive = false;
		private String serverIP = null;

		public ConnectThread() {
		}

		public void setServerIp(String ip) {
			serverIP = ip;
		}

		public void run() {
			if (D)
				Log.d(TAG, "ConnectingThread.run()");
			isAlive = true;

			// Any failed connect clears isAlive, so the loop ends after one failed attempt; a
			// stream failure with isAlive still set tries again.
			while (!isConnected) {
				if (!isAlive) {
					break;
				}

				try {
					socket = new Socket(serverIP, TCP_PORT);
				} catch (Exception e) {
					if (D)
						e.printStackTrace();
					// A connect that stop cancelled is not reported: stop holds the lock that
					// connectionFailed needs, and tells the host the state itself.
					if (isAlive) {
						connectionFailed();
					}
					socket = null;
					isAlive = false;
				}

				if (socket != null) {
					try {
						// The streams are fetched only to check that the socket is usable; on
						// failure it is closed and cleared.
						socket.getInputStream();
						socket.getOutputStream();
					} catch (IOException e) {
						try {
							socket.close();
						} catch (IOException e2) {
							if (D)
								e2.printStackTrace();
						}
						socket = null;
						if (D)
							e.printStackTrace();
					}
				}

				isConnected = socket != null;
			}

			if (isConnected) {
				// setState is synchronized on the service, so this worker thread waits for any
				// running synchronized call.
				setState(STATE_CONNECTED);

				if (connectedThread == null) {
					connectedThread = new ConnectedThread();
					// The reading thread starts only if this thread was not cancelled meanwhile.
					if (!connectedThread.isAlive() && isAlive) {
						connectedThread.start();
					}
				}

				// Discovery is shut down once a match is set up.
				if (multicastThread != null) {
					if (multicastThread.isAlive()) {
						multicastThread.cancel();
					}
				}
			}
		}

		public void cancel() {
			if (D)
				Log.d(TAG, "ConnectingThread.cancel()");
			try {
				if (socket != null) {
					socket.close();
					socket = null;
				}
			} catch (IOException e) {
				if (D)
					e.printStackTrace();
			}
			// Clears the flag so run's loop ends at its next check.
			isAlive = false;
		}
	}

	// TCP监听线程
	class AcceptThread extends Thread {
		private ServerSocket serverSocket;

		private boolean isAlive = false;

		public AcceptThread() {
		}

		public void run() {
			if (D)
				Log.d(TAG, "AcceptThread.run()");

			isAlive = true;

			while (!isConnected) {
				if (isAlive) {
					try {
						// A fresh ServerSocket each pass is closed right after its first accept,
						// so only one peer is taken.
						serverSocket = new ServerSocket(TCP_PORT);
						socket = serverSocket.accept();
						serverSocket.close();
					} catch (IOException e) {
						if (D)
							Log.e(TAG, e.getMessage());
						if (D)
							e.printStackTrace();
						// Also reached when cancel closes serverSocket during accept, ending the
						// loop without reporting anything.
						isAlive = false;
					}
				} else {
					break;
				}

				if (socket != null) {
					try {
						socket.getOutputStream();
					} catch (IOException e) {
						try {
							socket.close();
						} catch (IOException e2) {
							if (D)
								e2.printStackTrace();
						}
						socket = null;
						if (D)
							e.printStackTrace();
					}
				}

				isConnected = socket != null;
			}

			if (isConnected) {
				setState(STATE_CONNECTED);

				if (connectedThread == null) {
					connectedThread = new ConnectedThread();
					if (!connectedThread.isAlive() && isAlive) {
						connectedThread.start();
					}
				}

				if (multicastThread != null) {
					if (multicastThread.isAlive()) {
						multicastThread.cancel();
					}
				}
			}
		}

		public void cancel() {
			if (D)
				Log.d(TAG, "AcceptThread.cancel()");

			try {
				if (serverSocket != null) {
					serverSocket.close();
					serverSocket = null;
				}
				if (socket != null) {
					socket.close();
					socket = null;
				}

			} catch (IOException e) {
				if (D)
					e.printStackTrace();
			}
			isAlive = false;
		}
	}

	// TCP通讯线程
	private class ConnectedThread extends Thread {
		private InputStream inputStream;
		private OutputStream outputStream;

		private boolean isAlive = false;

		public ConnectedThread() {
		}

		public void run() {
			if (D)
				Log.d(TAG, "ConnectedThread.run()");

			isAlive = true;

			if (isAlive) {
				try {
					outputStream = socket.getOutputStream();
					inputStream = socket.getInputStream();

					// The client introduces itself with one frame "joininfo:" plus the device
					// model, framed like every message.
					if (curMode == MODE_CLIENT) {
						// 回复手机类型
						String devicetype = "joininfo:" + Build.MODEL;
						outputStream.write(intToBytes(devicetype.getBytes().length));
						outputStream.write(devicetype.getBytes());
					}
				} catch (IOException e) {
					e.printStackTrace();
					cancel();
				}
			}

			// Keep listening to the InputStream while connected
			while (true) {
				if (!isAlive) {
					break;
				}

				try {
					byte[] size = new byte[4];
					int len = readFully(inputStream, size);

					// A stream that ends before the header is treated as the peer disconnecting.
					if (len > 0) {
						int readsize = bytesToInt(size);
						// A length outside 0..0x1000000 (16777216) is retried as little-endian:
						// header bytes 05 00 00 00 read big-endian give 83886080, and reversed
						// give 5.
						if (readsize < 0 || readsize > 0x1000000) {
							byte[] bytes = new byte[4];
							bytes[3] = (byte) (readsize >> 24);
							bytes[2] = (byte) (readsize >> 16);
							bytes[1] = (byte) (readsize >> 8);
							bytes[0] = (byte) (readsize >> 0);
							bytes = reverseEndian(bytes, 4, false);
							readsize = ((bytes[3] & 0xff) << 24)
									| ((bytes[2] & 0xff) << 16)
									| ((bytes[1] & 0xff) << 8)
									| ((bytes[0] & 0xff) << 0);
						}
						if (D)
							Log.d(TAG, "readsize = " + readsize);
						// Still out of range, so the stream cannot be framed and the connection is
						// dropped.
						if (readsize < 0 || readsize > 0x1000000) {
							if (D)
								Log.d(TAG, "ConnectedThread invalid readsize:" + readsize);
							cancel();
							connectionLost();
							break;
						}
						// A length of zero gives an empty buffer, readFully returns 0 and the else
						// branch treats it as a lost peer.
						byte[] buffer = new byte[readsize];

						int bytes = readFully(inputStream, buffer);
						if (bytes > 0) {
							// 通知收到的消息
							String readMessage = new String(buffer, 0, bytes);
							String msgprefix = readMessage;
							if (readMessage.indexOf(":") > 0) {
								msgprefix = readMessage.substring(0, readMessage.indexOf(":"));
							}
							ChinaChessUtil.notifyHost("WiFi:message:"
									+ readMessage);

							// Recorded for send's duplicate check.
							recentReceiveTime = System.currentTimeMillis();
							recentReceiveMsg = msgprefix;

						} else {
							if (D)
								Log.d(TAG, "ConnectedThread read:" + bytes);
							cancel();
							connectionLost();
							break;
						}

					} else {
						if (D)
							Log.d(TAG, "ConnectedThread read len < 0");
						cancel();
						connectionLost();
						break;
					}
				} catch (IOException e) {
					if (D)
						e.printStackTrace();
					if (D)
						Log.d(TAG, e.getMessage());
					// A read that stop's cancel broke is no lost peer.
					boolean lost = isAlive;
					cancel();
					if (lost) {
						connectionLost();
					}
					break;
				}
			}
		}

		/**
		 * Frames the bytes with intToBytes and echoes them to the host with the same
		 * "WiFi:message:" prefix, so the host sees both directions; a failed write is only logged.
		 */
		public void write(byte[] buffer) {
			try {
				outputStream.write(intToBytes(buffer.length));
				outputStream.write(buffer);
				outputStream.flush();

				// Echo the sent message back to the host
				String writeMessage = new String(buffer);
				ChinaChessUtil.notifyHost("WiFi:message:" + writeMessage);
			} catch (IOException e) {
				if (D)
					e.printStackTrace();
			}
		}

		public void cancel() {
			if (D)
				Log.d(TAG, "ConnectedThread.cancel()");

			// Cleared first, so a read broken by this close is recognized in run's catch and not
			// reported as lost.
			isAlive = false;

			try {
				if (socket != null) {
					socket.close();
					socket = null;
				}
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
				if (D)
					e.printStackTrace();
			}
		}
	}

	// 局域网通讯线程
	class UDPMulticastThread extends Thread {
		private boolean isAlive = false;

		public UDPMulticastThread() {
		}

		public void run() {
			if (D)
				Log.d(TAG, "UDPMulticastThread.run()");

			isAlive = true;

			// The client sends one "hello" to the group, then reports replies until cancelled.
			if (curMode == MODE_CLIENT) {
				try {
					// A TTL of 4 limits the query to at most four router hops.
					ms.setTimeToLive(4);
					byte[] data = "hello".getBytes();
					DatagramPacket dataPacket = new DatagramPacket(data,
							data.length, msAddress, UDP_PORT);
					ms.send(dataPacket);
				} catch (IOException e) {
					if (D)
						e.printStackTrace();
					cancel();
				}

				while (isAlive) {
					// 接收数据(监听)
					byte[] buf = new byte[1024];
					DatagramPacket dp = new DatagramPacket(buf, buf.length,
							msAddress, UDP_PORT);
					try {
						ms.receive(dp);
					} catch (IOException e) {
						if (D)
							e.printStackTrace();
						cancel();
						break;
					}
					// 获得远程IP地址
					InetAddress remoteIP = dp.getAddress();
					String remoteIpAddr = remoteIP.getHostAddress();
					// Skips datagrams from this device's own address, such as its own hello looped
					// back by the group.
					if (remoteIpAddr.equals(ChinaChessOnlineUtil.getLocalHostIp())) {
						continue;
					}
					String serverdata = new String(dp.getData(), dp.getOffset(), dp.getLength());
					Log.i(TAG, "UdpClient receive server data:" + serverdata);

					// Host gets "WiFi:serverinfo:" plus the server IP, ";", and the server's
					// reply, which is its model, ";" and its info.
					ChinaChessUtil.notifyHost("WiFi:serverinfo:" + remoteIpAddr + ";" + serverdata);
				}
			} else if (curMode == MODE_SERVER) {
				byte[] buf = new byte[1024];
				DatagramPacket dp = new DatagramPacket(buf, buf.length,
						msAddress, UDP_PORT);
				while (isAlive) {
					try {
						ms.receive(dp);
					} catch (IOException e) {
						if (D)
							e.printStackTrace();
						cancel();
						break;
					}
					// 获得远程IP地址
					InetAddress remoteIP = dp.getAddress();
					String clientdata = new String(dp.getData(), dp.getOffset(), dp.getLength());
					Log.i(TAG, "UdpServer receive client data:" + clientdata);

					// Every received datagram gets a reply, whatever its text.
					String senddata = Build.MODEL + ";" + serverInfo;
					byte[] sendBytes = senddata.getBytes();
					// Sent by unicast to the sender's address at UDP_PORT, where the client's
					// multicast socket is bound.
					DatagramPacket packet = new DatagramPacket(
							sendBytes, sendBytes.length, remoteIP,
							UDP_PORT);
					try {
						ms.send(packet);
					} catch (IOException e) {
						if (D)
							e.printStackTrace();
						cancel();
						break;
					}
				}
			}

			if (ms != null) {
				ms.close();
				ms = null;
			}
		}

		public void cancel() {
			if (D)
				Log.d(TAG, "UDPMulticastThread.cancel()");

			// Closing ms makes a blocked receive throw, so run's loop exits.
			isAlive = false;

			if (ms != null) {
				ms.close();
				ms = null;
			}
		}
	}

	/**
	 * Big-endian: 300 becomes 00 00 01 2C.
	 */
	private byte[] intToBytes(int value) {
		byte[] src = new byte[4];
		src[0] = (byte) (value >> 24);
		src[1] = (byte) (value >> 16);
		src[2] = (byte) (value >> 8);
		src[3] = (byte) (value >> 0);
		return src;
	}

	/**
	 * Inverse of intToBytes: 00 00 01 2C gives 300.
	 */
	private int bytesToInt(byte[] bytes) {
		int value = 0;

		value = value | ((bytes[0] & 0xff) << 24);
		value = value | ((bytes[1] & 0xff) << 16);
		value = value | ((bytes[2] & 0xff) << 8);
		value = value | ((bytes[3] & 0xff) << 0);

		return value;
	}

	/**
	 * Reads until buffer is full, since a frame may arrive in several TCP segments. Returns the
	 * count read, less than buffer.length only at the end of the stream.
	 */
	private int readFully(InputStream in, byte[] buffer) throws IOException {
		int count = 0;
		while (count < buffer.length) {
			int n = in.read(buffer, count, buffer.length - count);
			if (n < 0) {
				break;
			}
			count += n;
		}
		return count;
	}

	/**
	 * Copies the first count bytes; when isSmall is false the copy is reversed, when true it is
	 * returned unchanged.
	 */
	private byte[] reverseEndian(byte[] bytes, int count, boolean isSmall) {
		int i = 0;
		byte[] dstBytes = new byte[count];

		for (i = 0; i < count; i++) {
			dstBytes[i] = bytes[i];
		}

		if (!isSmall) {
			for (i = 0; i < count; i++) {
				dstBytes[count - i - 1] = bytes[i];
			}
		}

		return dstBytes;
	}

	/**
	 * 连接服务端失败
	 */
	private void connectionFailed() {
		// Not synchronized itself, but setState takes the service lock.
		setState(STATE_NONE);

		// Notify the host of the failure
		ChinaChessUtil.notifyHost("WiFi:message:connectionFailed");
	}

	/**
	 * 对方断线
	 */
	private void connectionLost() {
		setState(STATE_NONE);

		// Notify the host of the lost connection
		ChinaChessUtil.notifyHost("WiFi:message:connectionLost");
	}
}
