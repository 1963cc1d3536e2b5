/*
 * Finds the device over Wi-Fi and hands a UDP socket to the binary protocol once a datagram
 * arrives from it. A connector thread turns Wi-Fi on if needed. While the phone is on a Wi-Fi
 * network, it binds the device port and waits up to five seconds for any datagram. A received
 * datagram reports the connection and starts the protocol. Otherwise the thread sleeps five
 * seconds and tries again, until the protocol reports itself active or the thread is stopped.
 */
package com.zaltarix.ixgyro.levil;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class LevilAHRSWiFiConnection {
	private static final String TAG = LevilAHRSWiFiConnection.class.getSimpleName();
	public static final String DEVICE_IP = "169.254.1.1";
	public static final int DEVICE_PORT = 43211;
	public static final int SOCKET_TIMEOUT = 5000;
	private final AHRSListener listener;
	private final Context context;
	private LevilAHRSBinaryProtocol levilProtocol;
	private WifiManager wifiManager;
	private DatagramSocket socket;
	private ConnectorThread connector;
	private int failCounter;

	public LevilAHRSWiFiConnection(Context context, AHRSListener listener) {
		this.listener = listener;
		this.context = context;
		this.levilProtocol = new LevilAHRSBinaryProtocol(listener, this);
		this.wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
	}

	public void connect() {
		if (!isActive()) {
			startConnector();
		}
	}

	private void checkWiFi() {
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetInfo = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiNetInfo.isConnected()) {
			try {
				socket = new DatagramSocket(DEVICE_PORT);
				socket.setSoTimeout(SOCKET_TIMEOUT);
				byte[] tmp = new byte[1024];
				DatagramPacket pack = new DatagramPacket(tmp, tmp.length);
				socket.receive(pack); // will wait for SOCKET_TIMEOUT time
				listener.onDeviceConnected(DEVICE_IP + ":" + DEVICE_PORT,
						wifiManager.getConnectionInfo().getSSID());
				levilProtocol.connect(socket);
				failCounter = 0;
				return;
			} catch (SocketException e) {
				Log.e(TAG, "Could net create UDP-Socket on Port 43211", e);
			} catch (IOException e) {
				socket.close();
				// Only the first timeout in a run of failures reports that no device was found.
				// The counter returns to 0 after a successful connect, so, for example, three
				// timeouts in a row give one report.
				if (failCounter == 0) {
					listener.onNoDeviceFound();
				}
			}
		}
		failCounter++;
		// When called from the connector thread itself, this finds the connector alive and starts
		// nothing; the retry comes from that thread's own loop.
		startConnector();
	}

	public boolean isActive() {
		return levilProtocol.isActive();
	}

	public void disconnect() {
		// The connector is stopped first so it cannot open a new socket while the protocol and
		// socket are being shut down.
		stopConnector();
		levilProtocol.stop();
		if (socket != null)
			socket.close();
	}

	public void startConnector() {
		if (!isConnectorActive()) {
			connector = new ConnectorThread();
			connector.start();
		}
	}

	public boolean isConnectorActive() {
		return (connector != null && connector.isAlive());
	}

	public void stopConnector() {
		if (isConnectorActive()) {
			connector.stopConnector();
		}
	}
	
	class ConnectorThread extends Thread {
		private boolean stop;

		public ConnectorThread() {
			stop = false;
		}

		@Override
		public void run() {
			if (isActive()) {
				levilProtocol.stop();
			}
			while (!isActive() && !stop) {
				try {
					checkWiFi();
					// sleep for 5s
					sleep(SOCKET_TIMEOUT);
				} catch (InterruptedException e) {
					// stopConnector interrupts this sleep; the loop then sees the stop flag and
					// ends.
					Log.e(TAG, "Connector Thread Error", e);
				}
			}
		}

		public void stopConnector() {
			stop = true;
			interrupt();

		}

	}
}
