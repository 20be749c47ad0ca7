package com.telverel.stubs;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telverel.util.PWSJniWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the native library "pws" behind PWSJniWrapper: the phone-side HTTP server from which
 * the receiver fetches a media file, on the JDK's com.sun.net.httpserver. PWSInit(port) serves on that
 * port until PWSShutdown, blocking its thread meanwhile. PWSRegister(file, buf) waits (up to 5 s) until
 * that server listens, as PWSStream.Initialize starts it on its own thread and returns at once, then
 * serves the file at /pws/N.ext and writes that path, NUL-terminated, into buf; PWSDeregister stops
 * serving it. GET and HEAD, with one "Range: bytes=" span.
 */
@Implements(value = PWSJniWrapper.class, callNativeMethodsByDefault = true)
public class ShadowPWSJniWrapper {
	private static final String TAG = "AWSENDER";
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

	private final Map<String, File> files = new ConcurrentHashMap<>();
	private int next;
	private HttpServer server;
	private ExecutorService pool;
	private CountDownLatch done;

	@Implementation
	protected boolean PWSInit(int port) {
		CountDownLatch latch;
		synchronized (this) {
			if (server != null)
				return false;
			try {
				server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			} catch (IOException e) {
				Log.e(TAG, "pws stand-in: can't listen on " + port, e);
				return false;
			}
			pool = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "pws-standin");
				t.setDaemon(true);
				return t;
			});
			server.setExecutor(pool);
			server.createContext("/", this::serve);
			server.start();
			done = latch = new CountDownLatch(1);
			notifyAll();
		}
		try {
			latch.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return true;
	}

	@Implementation
	protected synchronized boolean PWSShutdown() {
		if (server != null) {
			server.stop(0);
			pool.shutdownNow();
			server = null;
			done.countDown();
		}
		return true;
	}

	@Implementation
	protected boolean PWSRegister(String strFile, byte[] btPath) {
		File f = new File(strFile);
		if (!f.isFile() || !f.canRead())
			return false;
		String name = f.getName();
		String ext = name.substring(Math.max(0, name.lastIndexOf('.')));
		if (!ext.matches("\\.[A-Za-z0-9]+"))
			ext = "";
		String path;
		synchronized (this) {
			try {
				for (long end = System.currentTimeMillis() + 5000; server == null && System.currentTimeMillis() < end;)
					wait(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			path = "/pws/" + (++next) + ext;
		}
		byte[] p = path.getBytes(StandardCharsets.US_ASCII);
		if (p.length >= btPath.length)
			return false;
		files.put(path, f);
		System.arraycopy(p, 0, btPath, 0, p.length);
		btPath[p.length] = 0;
		return true;
	}

	@Implementation
	protected boolean PWSDeregister(String strFile) {
		files.values().removeIf(f -> f.getPath().equals(new File(strFile).getPath()));
		return true;
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			File f = files.get(ex.getRequestURI().getPath());
			boolean head = ex.getRequestMethod().equals("HEAD");
			if (f == null || !(head || ex.getRequestMethod().equals("GET"))) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			long len = f.length(), from = 0, to = len - 1;
			int code = 200;
			String range = ex.getRequestHeaders().getFirst("Range");
			Matcher m = RANGE.matcher(range == null ? "" : range.trim());
			if (m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
				if (m.group(1).isEmpty()) {
					from = Math.max(0, len - Long.parseLong(m.group(2)));
				} else {
					from = Long.parseLong(m.group(1));
					if (!m.group(2).isEmpty())
						to = Math.min(to, Long.parseLong(m.group(2)));
				}
				if (from > to) {
					ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
					ex.sendResponseHeaders(416, -1);
					return;
				}
				code = 206;
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
			}
			String type = URLConnection.guessContentTypeFromName(f.getName());
			ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
			ex.getResponseHeaders().set("Accept-Ranges", "bytes");
			long n = to - from + 1;
			if (head) {
				ex.getResponseHeaders().set("Content-Length", Long.toString(n));
				ex.sendResponseHeaders(code, -1);
				return;
			}
			ex.sendResponseHeaders(code, n == 0 ? -1 : n);
			try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
				OutputStream out = ex.getResponseBody();
				byte[] b = new byte[64 * 1024];
				in.seek(from);
				while (n > 0) {
					int r = in.read(b, 0, (int) Math.min(b.length, n));
					if (r < 0)
						break;
					out.write(b, 0, r);
					n -= r;
				}
			}
		} catch (IOException e) {
			Log.d(TAG, "pws stand-in: transfer ended: " + e);
		} finally {
			ex.close();
		}
	}
}
