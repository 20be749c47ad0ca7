package com.telverel.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the licence key server that util.KeyClient talks to (KeyClient("", 8000, ...) leads
 * to loopback port 8000). It refuses every request: it reads each "head|length|bytes|" frame,
 * logs it and hangs up its side without an answer, so KeyClient ends on its own failure path
 * ("Timeout."). It never sends a key. It reads on until the client closes, so that the hang-up is
 * a clean FIN and never a reset (a reset would end KeyClient's wait as if it had an answer).
 */
public class LicenceServerStandIn {
	/** The heads of the requests refused so far. */
	public final List<String> refused = new CopyOnWriteArrayList<>();
	private final ServerSocket server;
	private final List<Thread> threads = new CopyOnWriteArrayList<>();
	private final List<Socket> clients = new CopyOnWriteArrayList<>();

	public LicenceServerStandIn(int port) throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		spawn(this::serve);
	}

	private void serve() {
		try {
			while (true) {
				Socket c = server.accept();
				clients.add(c);
				spawn(() -> refuse(c));
			}
		} catch (IOException e) {
			// stopped
		}
	}

	private void refuse(Socket c) {
		try (Socket sock = c) {
			sock.setSoTimeout(60000);
			InputStream in = sock.getInputStream();
			for (String head; (head = field(in)) != null;) {
				String len = field(in);
				if (len != null && len.matches("\\d{1,6}"))
					in.readNBytes(Integer.parseInt(len) + 1); // the content and its closing '|'
				refused.add(head.trim());
				System.out.println("licence server stand-in: refused a '" + head.trim() + "' request");
				if (!sock.isOutputShutdown())
					sock.shutdownOutput();
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	/** Reads up to the next '|'; null at the end of the stream. */
	private static String field(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != '|';) {
			if (c < 0)
				return null;
			if (c != 0) // KeyClient pads some frames with a NUL
				b.write(c);
		}
		return b.toString("US-ASCII");
	}

	private void spawn(Runnable r) {
		Thread t = new Thread(r, "licence-standin");
		t.setDaemon(true);
		threads.add(t);
		t.start();
	}

	public void stop() throws InterruptedException {
		try {
			server.close();
			for (Socket c : clients)
				c.close();
		} catch (IOException e) {
			// already closed
		}
		for (Thread t : threads)
			t.join(5000);
	}

	/** Listens on loopback, port 8000 unless given, until killed. */
	public static void main(String[] args) throws Exception {
		new LicenceServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
		System.out.println("licence server stand-in listening on loopback; it refuses every request");
		Thread.currentThread().join();
	}
}
