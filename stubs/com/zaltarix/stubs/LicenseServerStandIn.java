package com.zaltarix.stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * STAND-IN for the licence server, which can't be had here. It listens on 127.0.0.1, reads each
 * request as AndroidRegistration sends it (version byte, length, signed request) and always
 * answers with a refusal: status 0, no licence. It never grants a licence.
 *
 * Start: java stubs/com/zaltarix/stubs/LicenseServerStandIn.java [port]   (default 40500)
 */
public class LicenseServerStandIn implements Runnable {

	/** The refusal status sent for every request. */
	public static final byte REFUSED = 0;

	private final ServerSocket server;

	public LicenseServerStandIn(int port) throws IOException {
		server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Serves on a daemon thread until the process ends. */
	public LicenseServerStandIn start() {
		Thread thread = new Thread(this, "licence server stand-in");
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	public void run() {
		while (true) {
			try (Socket client = server.accept()) {
				DataInputStream in = new DataInputStream(client.getInputStream());
				byte version = in.readByte();
				byte[] request = new byte[in.readInt()];
				in.readFully(request);
				System.out.println("licence server stand-in: request version " + version + ", "
						+ request.length + " bytes: refused");
				DataOutputStream out = new DataOutputStream(client.getOutputStream());
				out.writeInt(1);
				out.writeByte(REFUSED);
				out.flush();
			} catch (IOException e) {
				if (server.isClosed()) {
					return;
				}
				System.out.println("licence server stand-in: " + e);
			}
		}
	}

	public static void main(String[] args) throws IOException {
		LicenseServerStandIn standIn = new LicenseServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 40500);
		System.out.println("licence server stand-in on 127.0.0.1:" + standIn.getPort());
		standIn.run();
	}
}
