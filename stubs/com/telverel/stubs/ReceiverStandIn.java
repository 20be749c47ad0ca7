/*
 * Runs a fake display receiver on one loopback address: start binds the UDP discovery socket and
 * three TCP listeners, and each accepted connection gets its own daemon thread through spawn. The
 * command thread splits the stream into "wppcmd" frames and "wppalive" keep-alives, sizes each
 * request from REQ_LEN plus any URL tail, and dispatches it in handle. A login that succeeds makes
 * that session current, and the event methods send through it, so they throw IllegalStateException
 * until a sender has logged in. Image-block packets are drawn into the shared frame under
 * frameLock, and the picture is saved when a packet's serial equals its total. stop closes every
 * open socket and joins the threads.
 */
package com.telverel.stubs;

import io.airlift.compress.lzo.LzoDecompressor;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the network display receiver (the TV-side device the app projects to), which is not
 * here. It is written from the sender's own code, not from the
 * device's software, and binds to loopback addresses only; several can run at once on 127.0.0.2,
 * 127.0.0.3, ... It answers discovery (UDP 1047), the command channel (TCP 3268), reads the
 * image-block channel (TCP 8080) and saves each complete picture as a PNG in its output folder,
 * fetches media over HTTP from the phone, counts the audio stream (TCP 1688), logs one line per
 * command and picture, and on request sends the receiver's own events.
 * 32 bpp LZO pixels are read as B,G,R,A bytes: DLCapCore swaps RGBA framebuffers to that order
 * before LZO; 16 bpp pixels as RGB565 little-endian (red in the top 5 bits).
 */
public class ReceiverStandIn {
	public static final int CMD_PORT = 3268, DATA_PORT = 8080, DISCOVER_PORT = 1047, AUDIO_PORT = 1688;
	static final byte[] PREFIX = "wppcmd\0\0".getBytes(StandardCharsets.US_ASCII);
	static final byte[] ALIVE = "wppalive".getBytes(StandardCharsets.US_ASCII);
	static final int[] REQ_LEN = new int[256];
	static {
		Arrays.fill(REQ_LEN, -1);
		// request code, payload length (0xA2, 0xA4, 0xAA: the fixed head; the URL length follows)
		int[] t = { 0x90, 0, 0x84, 60, 0xB0, 20, 0x80, 0, 0x82, 0, 0x8A, 0, 0x86, 1, 0x8C, 1, 0x88, 1, 0x94, 1,
				0xB6, 1, 0x9C, 1, 0x8E, 18, 0xBA, 21, 0xB2, 0, 0x9E, 3, 0xA0, 260, 0xAE, 292, 0xA2, 3, 0xA4, 3,
				0xAA, 11, 0xA8, 1, 0xAC, 0, 0xB8, 16, 0x96, 64, 0x98, 32 };
		for (int i = 0; i < t.length; i += 2)
			REQ_LEN[t[i]] = t[i + 1];
	}

	/** The receiver's settings; main fills them from its arguments. */
	public static class Settings {
		public String address = "127.0.0.1";
		public String name = "StandIn";
		public String loginCode = "1234";
		/** Non-zero: every login code is accepted (the sender then sends "5885"). */
		public int disableLoginCode = 0;
		/** Feature flags: '1' at [8] media, [11] PtG reminder off, [13] split, [15] PtG, [19] android receiver. */
		public String model = "STANDIN_111111111111";
		public int width = 1280, height = 720, bpp = 32;
		/** IB_FORMAT codes it decodes: 2 LZO, 4 JPEG. */
		public int[] imageFormats = { 2, 4 };
		public int protocolVersion = 284;
		/** DEVICE_CAP FUNC_BIT_FLAG: pre-buffer notice, video position, video duration (0x08: frame buffer changeable). */
		public int funcFlags = 0x07;
		/** The port of the phone's HTTP media server. */
		public int videoPort = 18080;
		public File outDir = new File("target/receiver-standin");
		/** Also print the log lines on stdout. */
		public boolean echo;
	}

	// What tests read.
	public final List<Integer> commands = new CopyOnWriteArrayList<>();
	public volatile int lastSplit = -1, volume = 8, lastLoginResult = -1;
	public volatile boolean muted, playingImage, playingMedia, mediaPaused;
	public volatile String lastLoginUser, lastUrl;
	public volatile boolean httpDone;
	public final AtomicLong httpBytes = new AtomicLong(), audioBytes = new AtomicLong(), ibRawBytes = new AtomicLong();
	public final AtomicInteger picturesSaved = new AtomicInteger(), ibPackets = new AtomicInteger(),
			ibErrors = new AtomicInteger();
	public volatile File lastPicture;
	/** Set false to stop answering the keep-alive. */
	public volatile boolean answerRock = true;
	/** CHECK_NCC answer; 255 is conference mode. */
	public volatile int ncc = 1;
	/** GET_VIDEO_DUR answer, ms. */
	public volatile int mediaDurationMs = 60000;
	/** Time from PLAY/SEEK to the pre-buffer-done notice, ms. */
	public volatile int preBufferMs;

	final Settings s;
	private final InetAddress addr;
	private volatile boolean running;
	private final List<Closeable> open = new CopyOnWriteArrayList<>();
	private final List<Thread> threads = new CopyOnWriteArrayList<>();
	private final List<Session> sessions = new CopyOnWriteArrayList<>();
	private volatile Session current;
	private final Map<String, byte[]> values = new ConcurrentHashMap<>();
	private volatile byte[] key = new byte[4];
	private int curW, curH, curBpp, actualBpp, colorSpace = 1;
	private BufferedImage frame;
	private final Object frameLock = new Object();
	private volatile HttpURLConnection http;
	private long posBase, runningSince;
	private PrintWriter log;

	public ReceiverStandIn(Settings settings) throws IOException {
		s = settings;
		addr = InetAddress.getByName(s.address);
		if (!addr.isLoopbackAddress())
			throw new IllegalArgumentException("loopback addresses only: " + s.address);
		curW = s.width;
		curH = s.height;
		curBpp = actualBpp = s.bpp;
		frame = new BufferedImage(curW, curH, BufferedImage.TYPE_INT_RGB);
	}

	public ReceiverStandIn start() throws IOException {
		s.outDir.mkdirs();
		log = new PrintWriter(new FileWriter(new File(s.outDir, "receiver-" + s.address + ".log"), true), true);
		running = true;
		try {
			DatagramSocket udp = new DatagramSocket(null);
			udp.setReuseAddress(true);
			udp.bind(new InetSocketAddress(addr, DISCOVER_PORT));
			open.add(udp);
			spawn("discover", () -> discover(udp));
			listen(CMD_PORT, this::command);
			listen(DATA_PORT, this::imageBlocks);
			listen(AUDIO_PORT, this::audio);
		} catch (IOException e) {
			stop();
			throw e;
		}
		log("started: " + s.name + " on " + s.address + ", display " + s.width + "x" + s.height + "x" + s.bpp);
		return this;
	}

	/** Closes every socket and joins every thread. */
	public void stop() {
		running = false;
		abortFetch();
		for (Closeable c : open)
			close(c);
		for (Thread t : threads) {
			try {
				t.join(5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		if (log != null) {
			log("stopped");
			log.close();
		}
	}

	// ---- the receiver's own events ----

	public void sendStopPlayImage() throws IOException {
		session().send(0x88, new byte[] { (byte) 0x80 });
		playingImage = false;
		log("event STOP_PLAY_IMAGE sent");
	}

	/** STOP_VIDEO event; info is STOP_INFO[0] (0 end of media, 1 format error, 2 unknown error). */
	public void sendStopVideo(int info) throws IOException {
		byte[] p = new byte[263];
		byte[] url = lastUrl == null ? new byte[0] : lastUrl.getBytes(StandardCharsets.US_ASCII);
		int n = Math.min(url.length, 256);
		ByteBuffer.wrap(p).putShort(1, (short) n);
		System.arraycopy(url, 0, p, 3, n);
		p[259] = (byte) info;
		Session ss = session();
		abortFetch();
		playingMedia = false;
		ss.send(0xA2, p);
		log("event STOP_VIDEO " + info + " sent");
	}

	/** Closes the command connections, as a receiver that drops the sender. */
	public void closeConnection() {
		for (Session ss : sessions)
			close(ss.sock);
		log("command connections closed");
	}

	private Session session() {
		Session ss = current;
		if (ss == null)
			throw new IllegalStateException("no sender logged in");
		return ss;
	}

	// ---- discovery ----

	private void discover(DatagramSocket udp) throws IOException {
		byte[] buf = new byte[512];
		while (running) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			udp.receive(p);
			if (p.getLength() >= 9 && Arrays.equals(Arrays.copyOf(buf, 8), PREFIX) && (buf[8] & 0xFF) == 0x90) {
				byte[] r = frame(0x91, announce());
				udp.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
				log("discovery probe from " + p.getSocketAddress() + " answered");
			}
		}
	}

	byte[] announce() {
		ByteBuffer b = ByteBuffer.allocate(128);
		b.put(addr.getAddress()).putShort((short) CMD_PORT).putShort((short) DATA_PORT).putShort((short) s.videoPort)
				.putShort((short) 0).putShort((short) s.protocolVersion).put((byte) s.disableLoginCode).put((byte) 0)
				.putShort((short) 0).put(fixed(s.model, 32)).put(fixed(s.name, 32));
		return b.array();
	}

	// ---- command channel ----

	private class Session {
		final Socket sock;
		final DataInputStream in;
		final OutputStream out;
		boolean supervisor;

		Session(Socket c) throws IOException {
			sock = c;
			in = new DataInputStream(c.getInputStream());
			out = c.getOutputStream();
		}

		synchronized void send(int code, byte[] payload) throws IOException {
			out.write(frame(code, payload));
			out.flush();
		}

		void ok(int code) throws IOException {
			send(code + 1, new byte[] { 1 });
		}
	}

	private void command(Socket c) throws IOException {
		Session ss = new Session(c);
		sessions.add(ss);
		try {
			while (true) {
				if (readPrefix(ss.in)) {
					byte[] w = readN(ss.in, 4);
					if ("ROCK".equals(new String(w, StandardCharsets.US_ASCII)) && answerRock)
						synchronized (ss) {
							ss.out.write("wppaliveROLL".getBytes(StandardCharsets.US_ASCII));
						}
					continue;
				}
				int code = ss.in.readUnsignedByte();
				if ((code & 1) != 0) { // the sender's ack of one of our events
					byte[] a = readN(ss.in, code == 0x71 ? 15 : 1);
					log(String.format("ack %02X %d", code, a[0] & 0xFF));
					continue;
				}
				if (REQ_LEN[code] < 0) {
					log(String.format("unknown request %02X", code));
					continue;
				}
				byte[] p = readN(ss.in, REQ_LEN[code]);
				int more = code == 0xA2 ? u16(p, 1) + 4 : code == 0xA4 ? u16(p, 1) : code == 0xAA ? u16(p, 9) : 0;
				if (more > 0) {
					p = Arrays.copyOf(p, p.length + more);
					ss.in.readFully(p, p.length - more, more);
				}
				commands.add(code);
				handle(ss, code, p);
			}
		} finally {
			sessions.remove(ss);
			if (current == ss)
				current = null;
		}
	}

	private void handle(Session ss, int code, byte[] p) throws IOException {
		String what;
		switch (code) {
		case 0x90:
			ss.send(0x91, announce());
			what = "CONNECT_THRU_IP";
			break;
		case 0x84: {
			String user = cstr(p, 0, 48), code1 = cstr(p, 52, 8);
			boolean ok = ss.supervisor || s.disableLoginCode != 0 || code1.equals(s.loginCode);
			lastLoginUser = user;
			lastLoginResult = ok ? 1 : 0;
			if (ok)
				current = ss;
			ss.send(0x85, new byte[] { (byte) lastLoginResult });
			what = "LOGIN " + user + " to " + InetAddress.getByAddress(Arrays.copyOfRange(p, 48, 52)).getHostAddress()
					+ (ok ? " accepted" : " refused");
			break;
		}
		case 0xB0:
			ss.supervisor = cstr(p, 0, 20).equals(s.loginCode);
			ss.send(0xB1, new byte[] { (byte) (ss.supervisor ? 1 : 0) });
			what = "SUPERVISOR_LOGIN " + (ss.supervisor ? "accepted" : "refused");
			break;
		case 0x80:
			ss.send(0x81, caps());
			what = "DEVICE_CAP";
			break;
		case 0x82:
			ss.send(0x83, new byte[] { (byte) (playingImage ? 1 : 0), (byte) (playingMedia ? 1 : 0) });
			what = "DEVICE_STATUS";
			break;
		case 0x8A:
			ss.send(0x8B, new byte[] { (byte) ncc });
			what = "CHECK_NCC " + ncc;
			break;
		case 0x86:
		case 0x8C:
			lastSplit = p[0] & 0xFF;
			playingImage = true;
			ss.ok(code);
			what = String.format("START_PLAY_IMAGE split %02X", lastSplit);
			break;
		case 0x88:
			playingImage = false;
			ss.ok(code);
			what = "STOP_PLAY_IMAGE";
			break;
		case 0xB6:
			synchronized (frameLock) {
				frame = new BufferedImage(curW, curH, BufferedImage.TYPE_INT_RGB);
			}
			ss.ok(code);
			what = "CLEAR_SCREEN";
			break;
		case 0xBA:
			what = setFrameBuffer(ss, p);
			break;
		case 0xB2:
			byte[] k = new byte[4];
			new Random().nextBytes(k);
			key = k;
			ss.send(0xB3, k);
			what = "GET_KEY";
			break;
		case 0x9E: {
			boolean ok;
			try (Socket t = new Socket()) {
				t.connect(new InetSocketAddress(ss.sock.getInetAddress(), u16(p, 1)), 2000);
				ok = true;
			} catch (IOException e) {
				ok = false;
			}
			ss.send(0x9F, new byte[] { p[0], (byte) (ok ? 1 : 0) });
			what = "TEST_PORT " + u16(p, 1) + (ok ? " ok" : " failed");
			break;
		}
		case 0xA0:
		case 0xAE: {
			String url = code == 0xA0 ? new String(p, 4, Math.min(u16(p, 2), 256), StandardCharsets.US_ASCII)
					: cstr(p, 4, 256);
			lastUrl = url;
			playingMedia = true;
			mediaPaused = false;
			setPos(0);
			ss.ok(code);
			preBuffered(ss); // the sender waits for it
			fetch(url);
			what = (code == 0xA0 ? "PLAY_VIDEO " : "PLAY_AUDIO ") + url;
			break;
		}
		case 0xA2:
			abortFetch();
			playingMedia = false;
			ss.ok(code);
			what = "STOP_VIDEO info " + p[p.length - 4];
			break;
		case 0xA4:
			synchronized (this) {
				long pos = pos();
				mediaPaused = !mediaPaused;
				setPos(pos);
			}
			ss.ok(code);
			what = mediaPaused ? "PAUSE_VIDEO" : "RESUME_VIDEO";
			break;
		case 0xAA: {
			int to = ByteBuffer.wrap(p, 1, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt();
			setPos(to);
			ss.ok(code);
			preBuffered(ss);
			what = "SEEK_VIDEO " + to;
			break;
		}
		case 0xA8:
			if ((p[0] & 0xFF) == 0xFF) {
				muted = !muted;
			} else {
				volume = p[0] & 0xFF;
				muted = false;
			}
			ss.ok(code);
			what = "SET_VIDEO_VOL " + (p[0] & 0xFF) + " -> volume " + volume + (muted ? " muted" : "");
			break;
		case 0xAC:
			ss.send(0xAD, ByteBuffer.allocate(4).putInt((int) pos()).array());
			what = "GET_VIDEO_POS";
			break;
		case 0xB8:
			ss.send(0xB9, ByteBuffer.allocate(20).putInt(mediaDurationMs).array());
			what = "GET_VIDEO_DUR";
			break;
		case 0x96:
			values.put(cstr(p, 0, 32), Arrays.copyOfRange(p, 32, 64));
			ss.ok(code);
			what = "CHANGE_VALUE " + cstr(p, 0, 32);
			break;
		case 0x98:
			ss.send(0x99, values.getOrDefault(cstr(p, 0, 32), new byte[32]));
			what = "GET_VALUE " + cstr(p, 0, 32);
			break;
		default: // 0x94 pause image, 0x9C hide screen, 0x8E pre-buffer time
			ss.ok(code);
			what = String.format("request %02X", code);
		}
		log(String.format("cmd %02X %s", code, what));
	}

	private String setFrameBuffer(Session ss, byte[] p) throws IOException {
		if ((s.funcFlags & 0x08) != 0) {
			synchronized (frameLock) {
				curW = u16(p, 0);
				curH = u16(p, 2);
				actualBpp = p[4] & 0xFF;
				curBpp = actualBpp <= 16 ? 16 : 32;
				colorSpace = p[5] & 0xFF;
				frame = new BufferedImage(curW, curH, BufferedImage.TYPE_INT_RGB);
			}
		}
		ByteBuffer b = ByteBuffer.allocate(21).putShort((short) curW).putShort((short) curH).put((byte) actualBpp)
				.put((byte) colorSpace);
		ss.send(0xBB, b.array());
		return "SET_FRAME_BUFFER " + curW + "x" + curH + "x" + actualBpp;
	}

	byte[] caps() {
		int n = s.imageFormats.length;
		ByteBuffer b = ByteBuffer.allocate(300 + n + 20);
		b.putShort((short) curW).putShort((short) curH).put((byte) curBpp)
				.put((curBpp == 16 ? "565" : "888").getBytes(StandardCharsets.US_ASCII)).putShort((short) s.width)
				.putShort((short) s.height).put((byte) s.bpp).put((byte) s.funcFlags).put((byte) actualBpp)
				.put((byte) colorSpace).put((byte) 0).position(37);
		b.put((byte) 16).put((byte) volume).put((byte) 0).put((byte) 0).put((byte) n);
		for (int f : s.imageFormats)
			b.put((byte) f);
		b.put((byte) 3).put((byte) 1).put(fixed("mp4", 16)).put((byte) 0).put((byte) 1).putShort((short) 0);
		b.put(fixed("mp4;mp3", 256));
		return b.array();
	}

	// ---- media: the receiver pulls the file from the phone's HTTP server ----

	private void preBuffered(Session ss) throws IOException {
		int ms = preBufferMs;
		if (ms == 0)
			ss.send(0x9A, new byte[] { (byte) 0xB6 });
		else
			spawn("prebuffer", () -> {
				Thread.sleep(ms);
				ss.send(0x9A, new byte[] { (byte) 0xB6 });
			});
	}

	private synchronized long pos() {
		long p = posBase + (runningSince > 0 ? System.currentTimeMillis() - runningSince : 0);
		return Math.min(p, mediaDurationMs);
	}

	private synchronized void setPos(long p) {
		posBase = p;
		runningSince = mediaPaused ? 0 : System.currentTimeMillis();
	}

	/** The sender zero-pads the address octets ("http://127.000.000.001:18080/x"): read them as decimal. */
	static URL mediaUrl(String url) throws IOException {
		Matcher m = Pattern.compile("http://(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+):(\\d+)(.*)").matcher(url);
		if (!m.matches())
			return new URL(url);
		String host = Integer.parseInt(m.group(1)) + "." + Integer.parseInt(m.group(2)) + "."
				+ Integer.parseInt(m.group(3)) + "." + Integer.parseInt(m.group(4));
		return new URL("http", host, Integer.parseInt(m.group(5)), m.group(6));
	}

	private void fetch(String url) throws IOException {
		abortFetch();
		httpBytes.set(0);
		httpDone = false;
		URL u = mediaUrl(url);
		spawn("http", () -> {
			HttpURLConnection h = (HttpURLConnection) u.openConnection(Proxy.NO_PROXY);
			http = h;
			try (InputStream in = h.getInputStream()) {
				byte[] b = new byte[65536];
				for (int n; (n = in.read(b)) > 0;)
					httpBytes.addAndGet(n);
				httpDone = true;
				log("fetched " + u + ": " + httpBytes.get() + " bytes");
			} finally {
				h.disconnect();
			}
		});
	}

	private void abortFetch() {
		HttpURLConnection h = http;
		http = null;
		if (h != null)
			h.disconnect();
	}

	// ---- image-block channel ----

	private void imageBlocks(Socket c) throws IOException {
		DataInputStream in = new DataInputStream(c.getInputStream());
		byte[] head = new byte[46];
		in.readFully(head, 0, 8);
		if ("SenderId".equals(new String(head, 0, 8, StandardCharsets.US_ASCII))) {
			byte[] rest = readN(in, 24);
			log("IB SenderId, key " + (Arrays.equals(Arrays.copyOf(rest, 4), key) ? "matches" : "does not match"));
			in.readFully(head, 0, 8);
		}
		if (!"AWINDIB".equals(new String(head, 0, 7, StandardCharsets.US_ASCII))) { // e.g. PtG page data
			ibRawBytes.addAndGet(8);
			byte[] b = new byte[65536];
			for (int n; (n = in.read(b)) > 0;)
				ibRawBytes.addAndGet(n);
			log("IB data that is not image blocks: " + ibRawBytes.get() + " bytes");
			return;
		}
		while (true) {
			in.readFully(head, 8, 38);
			packet(in, head);
			in.readFully(head, 0, 8);
		}
	}

	private void packet(DataInputStream in, byte[] head) throws IOException {
		ByteBuffer h = ByteBuffer.wrap(head);
		short x1 = h.getShort(14), y1 = h.getShort(16), x2 = h.getShort(18), y2 = h.getShort(20);
		int orgBytes = h.getInt(22), sum = h.getInt(26), orgLen = h.getInt(30), clen = h.getInt(34);
		String bad = null;
		if (!"AWINDIB".equals(new String(head, 0, 7, StandardCharsets.US_ASCII)))
			bad = "no AWINDIB";
		else if (!"VSMK".equals(new String(head, 38, 4, StandardCharsets.US_ASCII)) || h.getInt(42) != 20070810)
			bad = "no VSMK/version";
		else if (x1 + y1 + x2 + y2 + orgBytes != sum || orgBytes != orgLen)
			bad = "checksum";
		else if (clen < 0 || clen > 64 << 20 || x2 < x1 || y2 < y1)
			bad = "sizes";
		byte[] payload = bad == null ? readN(in, clen) : null;
		byte[] tail = bad == null ? readN(in, 42) : null;
		if (bad == null && !"IBTAIL".equals(new String(tail, 36, 6, StandardCharsets.US_ASCII)))
			bad = "no IBTAIL";
		if (bad != null) {
			ibErrors.incrementAndGet();
			log("IB framing error: " + bad);
			throw new IOException("IB framing error: " + bad);
		}
		ByteBuffer t = ByteBuffer.wrap(tail);
		int serial = t.getShort(5) & 0xFFFF, total = t.getShort(7) & 0xFFFF;
		int w = x2 - x1 + 1, hh = y2 - y1 + 1, bpp = head[7] & 0xFF, fmt = head[8];
		ibPackets.incrementAndGet();
		BufferedImage img;
		if (fmt == 4) {
			img = ImageIO.read(new ByteArrayInputStream(payload));
		} else {
			byte[] raw = new byte[orgLen];
			int n = new LzoDecompressor().decompress(payload, 0, clen, raw, 0, orgLen);
			img = n == orgLen && orgLen == w * hh * (bpp / 8) ? pixels(raw, w, hh, bpp) : null;
		}
		if (img == null) {
			ibErrors.incrementAndGet();
			log(String.format("IB packet %d: format %d %dx%d not decoded", t.getInt(0), fmt, w, hh));
			return;
		}
		synchronized (frameLock) {
			Graphics2D g = frame.createGraphics();
			g.drawImage(img, x1, y1, null);
			g.dispose();
		}
		if (serial == total)
			savePicture();
	}

	private static BufferedImage pixels(byte[] raw, int w, int h, int bpp) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int[] rgb = new int[w * h];
		for (int i = 0; i < rgb.length; i++) {
			if (bpp == 32) {
				rgb[i] = (raw[4 * i + 2] & 0xFF) << 16 | (raw[4 * i + 1] & 0xFF) << 8 | (raw[4 * i] & 0xFF);
			} else {
				int v = (raw[2 * i] & 0xFF) | (raw[2 * i + 1] & 0xFF) << 8;
				int r = v >> 11 & 31, g = v >> 5 & 63, b = v & 31;
				rgb[i] = (r << 3 | r >> 2) << 16 | (g << 2 | g >> 4) << 8 | (b << 3 | b >> 2);
			}
		}
		img.setRGB(0, 0, w, h, rgb, 0, w);
		return img;
	}

	private void savePicture() throws IOException {
		File f = new File(s.outDir, String.format("%s-%04d.png", s.address, picturesSaved.get() + 1));
		synchronized (frameLock) {
			ImageIO.write(frame, "png", f);
			log("picture saved: " + f.getName() + " " + frame.getWidth() + "x" + frame.getHeight());
		}
		lastPicture = f;
		picturesSaved.incrementAndGet();
	}

	// ---- audio projection ----

	private void audio(Socket c) throws IOException {
		log("audio stream connected");
		InputStream in = c.getInputStream();
		byte[] b = new byte[16384];
		for (int n; (n = in.read(b)) > 0;)
			audioBytes.addAndGet(n);
		log("audio stream closed, " + audioBytes.get() + " bytes");
	}

	// ---- plumbing ----

	interface Job {
		void run() throws Exception;
	}

	interface Handler {
		void run(Socket c) throws Exception;
	}

	private void listen(int port, Handler h) throws IOException {
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(addr, port));
		open.add(server);
		spawn("accept-" + port, () -> {
			while (running) {
				Socket c = server.accept();
				open.add(c);
				spawn("conn-" + port, () -> {
					try {
						h.run(c);
					} finally {
						close(c);
						open.remove(c);
					}
				});
			}
		});
	}

	private void spawn(String name, Job job) {
		Thread t = new Thread("standin-" + s.address + "-" + name) {
			public void run() {
				try {
					job.run();
				} catch (EOFException | SocketException e) {
					// the peer or stop() closed the socket
				} catch (Exception e) {
					if (running)
						log(name + ": " + e);
				} finally {
					threads.remove(this);
				}
			}
		};
		t.setDaemon(true);
		threads.add(t);
		t.start();
	}

	synchronized void log(String line) {
		String l = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + s.address + " " + line;
		if (log != null)
			log.println(l);
		if (s.echo)
			System.out.println(l);
	}

	/** Reads until one of the two prefixes, dropping bytes before it; true for the keep-alive one. */
	private static boolean readPrefix(DataInputStream in) throws IOException {
		byte[] w = new byte[8];
		in.readFully(w);
		while (!Arrays.equals(w, PREFIX)) {
			if (Arrays.equals(w, ALIVE))
				return true;
			System.arraycopy(w, 1, w, 0, 7);
			w[7] = in.readByte();
		}
		return false;
	}

	private static byte[] readN(DataInputStream in, int n) throws IOException {
		byte[] b = new byte[n];
		in.readFully(b);
		return b;
	}

	static byte[] frame(int code, byte[] payload) {
		byte[] f = Arrays.copyOf(PREFIX, 9 + payload.length);
		f[8] = (byte) code;
		System.arraycopy(payload, 0, f, 9, payload.length);
		return f;
	}

	private static int u16(byte[] b, int off) {
		return (b[off] & 0xFF) << 8 | (b[off + 1] & 0xFF);
	}

	private static String cstr(byte[] b, int off, int len) {
		int e = off;
		while (e < off + len && b[e] != 0)
			e++;
		return new String(b, off, e - off, StandardCharsets.UTF_8);
	}

	private static byte[] fixed(String str, int len) {
		return Arrays.copyOf(str.getBytes(StandardCharsets.UTF_8), len);
	}

	private static void close(Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/**
	 * Runs one receiver: --address, --name, --code, --disable-login-code, --model, --width, --height,
	 * --bpp, --formats (e.g. 2,4), --version, --flags, --video-port, --out. Then reads commands from
	 * stdin: stopimage, stopvideo [info], close, quit.
	 */
	public static void main(String[] args) throws Exception {
		Settings s = new Settings();
		s.echo = true;
		for (int i = 0; i + 1 < args.length; i += 2) {
			String v = args[i + 1];
			switch (args[i]) {
			case "--address": s.address = v; break;
			case "--name": s.name = v; break;
			case "--code": s.loginCode = v; break;
			case "--disable-login-code": s.disableLoginCode = Integer.parseInt(v); break;
			case "--model": s.model = v; break;
			case "--width": s.width = Integer.parseInt(v); break;
			case "--height": s.height = Integer.parseInt(v); break;
			case "--bpp": s.bpp = Integer.parseInt(v); break;
			case "--formats": s.imageFormats = Arrays.stream(v.split(",")).mapToInt(Integer::parseInt).toArray(); break;
			case "--version": s.protocolVersion = Integer.parseInt(v); break;
			case "--flags": s.funcFlags = Integer.decode(v); break;
			case "--video-port": s.videoPort = Integer.parseInt(v); break;
			case "--out": s.outDir = new File(v); break;
			default: throw new IllegalArgumentException("unknown setting " + args[i]);
			}
		}
		ReceiverStandIn r = new ReceiverStandIn(s).start();
		Runtime.getRuntime().addShutdownHook(new Thread(r::stop));
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = stdin.readLine()) != null;) {
			String[] w = line.trim().split("\\s+");
			try {
				switch (w[0]) {
				case "stopimage": r.sendStopPlayImage(); break;
				case "stopvideo": r.sendStopVideo(w.length > 1 ? Integer.parseInt(w[1]) : 0); break;
				case "close": r.closeConnection(); break;
				case "quit": System.exit(0);
				default: System.out.println("commands: stopimage, stopvideo [info], close, quit");
				}
			} catch (IllegalStateException | IOException e) {
				System.out.println(e.getMessage());
			}
		}
		Thread.currentThread().join(); // no stdin: run until killed
	}
}
