package com.synonex.fmplugin.net;

import java.net.ServerSocket;
import java.net.Socket;

/** Test helper: serves each connection to a server socket in a thread of its own until the socket is closed. */
class SocketServer {

	interface Session {
		void run(Socket s) throws Exception;
	}

	/**
	 * The accept loop runs on a daemon thread so it never keeps the JVM alive. Closing the server
	 * socket ends it, and session exceptions are dropped.
	 */
	static void serve(ServerSocket server, Session session) {
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					new Thread(() -> { try { session.run(s); } catch (Exception e) { } }).start();
				}
			} catch (Exception e) {
				// server closed
			}
		});
		t.setDaemon(true);
		t.start();
	}
}
