/*
 * Runs the client's receiver jobs through WPSClientAdapter against ReceiverStandIn instances, each
 * on its own loopback address, and checks the client's status and what the receiver recorded. The
 * jobs are discovery, login, supervisor login, screen, photo and buffer projection, video
 * playback, connection loss and licence registration. receiver() starts one receiver with its own
 * output folder and keeps it for tearDown. login() prepares the client, checks the announced name
 * and logs in, keeping the client in a field so tearDown logs it out. Asynchronous results such as
 * saved pictures or finished downloads are polled with await.
 */
package com.telverel.wps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telverel.photosender.WPSClientAdapter;
import com.telverel.stubs.LicenceServerStandIn;
import com.telverel.stubs.ReceiverStandIn;
import com.telverel.util.KeyClient;
import com.telverel.util.WPSUtilJniWrapper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's jobs against the receiver and licence-server stand-ins, through the app's client,
 * set up and called as the app does.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiverJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Every receiver a test started, so tearDown can stop them all even when an assertion failed
	 * midway.
	 */
	private final List<ReceiverStandIn> receivers = new ArrayList<>();
	/**
	 * The client tearDown logs out; login() sets it, and the supervisor test assigns it directly
	 * because it skips login().
	 */
	private WPSClientAdapter client;

	@After
	public void tearDown() throws Exception {
		// The client logs out while its receiver still listens; only then are the receivers
		// stopped.
		if (client != null)
			client.Logout();
		for (ReceiverStandIn r : receivers)
			r.stop();
		// System properties are JVM-wide, so those a test set are cleared here to keep them from
		// reaching the next test.
		System.clearProperty("standin.framebuffer");
		System.clearProperty("standin.discover.hosts");
	}

	/**
	 * Starts a receiver named "Receiver <address>", the name login() expects back, with a fresh
	 * folder for its log and pictures; settings may be null to keep the defaults, and otherwise
	 * changes them before the start.
	 */
	private ReceiverStandIn receiver(String address, Consumer<ReceiverStandIn.Settings> settings) throws Exception {
		ReceiverStandIn.Settings s = new ReceiverStandIn.Settings();
		s.address = address;
		s.name = "Receiver " + address;
		s.outDir = tmp.newFolder();
		if (settings != null)
			settings.accept(s);
		ReceiverStandIn r = new ReceiverStandIn(s).start();
		receivers.add(r);
		return r;
	}

	/** Sets the client up as DeviceScan does, then reads the announce and logs in as Login does. */
	private WPSClientAdapter login(WPSClientAdapter c, String address, String code) throws Exception {
		client = c;
		// A framebuffer of 32 bpp keeps the default colour format; any other depth asks for 16 bpp
		// RGB565.
		c.Set16BitFormat(WPSUtilJniWrapper.getFBBPP() == 32 ? WPSClient.CF_DEFAULT : WPSClient.CF_16BPP_565);
		c.SetIbQueueSize(0);
		InetAddress a = InetAddress.getByName(address);
		DevAnnounceType announce = new DevAnnounceType();
		c.GetDevAnnounceThruIP(a, announce, 5);
		// String.trim also drops the NUL bytes padding the name field, so only the name itself is
		// compared.
		assertEquals("Receiver " + address, new String(announce.Device_SSID_Name).trim());
		c.Login(a, "tester", code, false);
		return c;
	}

	/**
	 * Polls done every 50 ms and fails with "timed out" once 15 seconds pass without it turning
	 * true.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	@Test
	public void discoveryListsTheReceiversWithTheirNames() throws Exception {
		receiver("127.0.0.2", null);
		receiver("127.0.0.3", null);
		// Both receivers are named in the property; the port range 1047 to 1050 passed below
		// includes ReceiverStandIn's discovery port 1047.
		System.setProperty("standin.discover.hosts", "127.0.0.2,127.0.0.3");
		Vector<DevAnnounceType> found = new Vector<>();
		new WPSClient().DeviceDiscover(found, false, false, (short) 1047, (short) 1050);
		Set<String> names = new TreeSet<>();
		for (DevAnnounceType d : found)
			names.add(d.IP_Address.getHostAddress() + " " + new String(d.Device_SSID_Name).trim());
		// A set compares the address and name pairs without regard to the order of the answers or
		// to repeated ones.
		assertEquals(Set.of("127.0.0.2 Receiver 127.0.0.2", "127.0.0.3 Receiver 127.0.0.3"), names);
	}

	@Test
	public void loginTakesTheRightCodeAndRefusesAWrongOne() throws Exception {
		ReceiverStandIn r = receiver("127.0.0.4", s -> s.loginCode = "4321");
		WPSClientAdapter c = new WPSClientAdapter();
		try {
			// A wrong code must throw WPS_LOGIN_REJECTED, the receiver records 0 and the client
			// stays disconnected; the same client object then logs in with the right code.
			login(c, "127.0.0.4", "1111");
			fail("wrong code accepted");
		} catch (WPSException e) {
			assertEquals(Error.WPS_LOGIN_REJECTED, e.getErrorCode());
		}
		assertEquals(0, r.lastLoginResult);
		assertEquals(WPSClient.STATUS.STATUS_DISCONNECTED, c.GetStatus());
		login(c, "127.0.0.4", "4321");
		assertEquals(1, r.lastLoginResult);
		assertEquals(WPSClient.STATUS.STATUS_STOP, c.GetStatus());
		// 0x80 is the DEVICE_CAP request in ReceiverStandIn, so the client asked for the
		// receiver's capabilities while logging in.
		assertTrue(r.commands.contains(0x80));
	}

	@Test
	public void supervisorLoginReportsAWrongPasswordAndTakesTheRightOne() throws Exception {
		ReceiverStandIn r = receiver("127.0.0.22", s -> s.loginCode = "4321");
		WPSClientAdapter c = client = new WPSClientAdapter();
		InetAddress a = InetAddress.getByName("127.0.0.22");
		try {
			// The supervisor password checked here is the receiver's login code, 4321.
			c.SupervisorLogin(a, "1111", false);
			fail("wrong password accepted");
		} catch (WPSException e) {
			assertEquals(Error.WPS_LOGIN_REJECTED, e.getErrorCode());
		}
		assertEquals(WPSClient.STATUS.STATUS_DISCONNECTED, c.GetStatus());
		c.SupervisorLogin(a, "4321", false);
		// ReceiverStandIn records the user only on a LOGIN request, so this shows the accepted
		// supervisor password is followed by a login as the user "supervisor".
		assertEquals("supervisor", r.lastLoginUser);
		assertEquals(WPSClient.STATUS.STATUS_STOP, c.GetStatus());
	}

	@Test
	public void screenProjectionSendsTheFramebufferAndPausesAndStops() throws Exception {
		BufferedImage screen = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		// Four 32x24 quadrants, red, green, blue and white, so a swapped colour channel or a block
		// drawn in the wrong place shows up as a pixel mismatch.
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 64; x++)
				screen.setRGB(x, y, x < 32 ? (y < 24 ? 0xFF0000 : 0x00FF00) : (y < 24 ? 0x0000FF : 0xFFFFFF));
		File fb = tmp.newFile("fb.png");
		ImageIO.write(screen, "png", fb);
		// The standin.framebuffer property points at this PNG, the screen the test expects to
		// arrive at the receiver.
		System.setProperty("standin.framebuffer", fb.getPath());
		// LZO only, so that the picture arrives losslessly
		ReceiverStandIn r = receiver("127.0.0.5", s -> { s.width = 64; s.height = 48; s.imageFormats = new int[] { 2 }; });
		WPSClientAdapter c = login(new WPSClientAdapter(), "127.0.0.5", "1234");
		c.SetPlayImageForAndroid(null, false, false, 1, 0, IBClient.TRI_BOOL.TRUE);
		c.StartPlayImage((byte) 0x80);
		// The receiver saves a picture once the last block of a frame arrives, so the first saved
		// picture holds a whole screen.
		await(() -> r.picturesSaved.get() > 0);
		BufferedImage got = ImageIO.read(r.lastPicture);
		assertEquals(64, got.getWidth());
		assertEquals(48, got.getHeight());
		// Every pixel must match exactly, which only a lossless format such as LZO allows.
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 64; x++)
				assertEquals(x + "," + y, screen.getRGB(x, y), got.getRGB(x, y));
		assertEquals(WPSClient.STATUS.STATUS_PLAY_IMAGE, c.GetStatus());
		// Pause and stop are checked through the client's status; after the stop the receiver must
		// no longer be playing images.
		c.PausePlayImage();
		assertEquals(WPSClient.STATUS.STATUS_PAUSE_IMAGE, c.GetStatus());
		c.StopPlayImage();
		assertEquals(WPSClient.STATUS.STATUS_STOP, c.GetStatus());
		assertFalse(r.playingImage);
	}

	@Test
	public void photoReachesTheReceiverAsAPictureOfItsSize() throws Exception {
		BufferedImage photo = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		// One flat colour, 0xE08020, so JPEG loss only moves the centre pixel a little; each
		// channel may differ by less than 16, so a red of 0xD5, 11 below 0xE0, still passes.
		for (int i = 0; i < 160 * 120; i++)
			photo.setRGB(i % 160, i / 160, 0xE08020);
		File jpg = tmp.newFile("photo.jpg");
		ImageIO.write(photo, "jpg", jpg);
		ReceiverStandIn r = receiver("127.0.0.6", s -> { s.width = 160; s.height = 120; });
		WPSClientAdapter c = login(new WPSClientAdapter(), "127.0.0.6", "1234");
		c.PlayImageFile(jpg.getPath(), (byte) 0x80);
		await(() -> r.picturesSaved.get() > 0);
		BufferedImage got = ImageIO.read(r.lastPicture);
		assertEquals(160, got.getWidth());
		assertEquals(120, got.getHeight());
		int rgb = got.getRGB(80, 60);
		assertTrue(Integer.toHexString(rgb), Math.abs((rgb >> 16 & 0xFF) - 0xE0) < 16 && Math.abs((rgb >> 8 & 0xFF) - 0x80) < 16
				&& Math.abs((rgb & 0xFF) - 0x20) < 16);
	}

	@Test
	public void imageBufferOutsideTheHeapIsScaledToTheReceiver() throws Exception {
		// 80x60 pixels of four bytes each, 19200 bytes in a direct buffer outside the Java heap,
		// every pixel the bytes 0x30, 0xC0, 0x30, 0xFF.
		ByteBuffer pixels = ByteBuffer.allocateDirect(80 * 60 * 4);
		for (int i = 0; i < 80 * 60; i++)
			pixels.put((byte) 0x30).put((byte) 0xC0).put((byte) 0x30).put((byte) 0xFF);
		ReceiverStandIn r = receiver("127.0.0.20", s -> { s.width = 160; s.height = 120; });
		WPSClientAdapter c = login(new WPSClientAdapter(), "127.0.0.20", "1234");
		// The 80x60 image is half the receiver's 160x120 in each direction, so the saved picture
		// must come back at 160x120 with its centre pixel still near 30C030.
		c.PlayImageBuffer(pixels, 80, 60, 32, (byte) 0x80);
		await(() -> r.picturesSaved.get() > 0);
		BufferedImage got = ImageIO.read(r.lastPicture);
		assertEquals(160, got.getWidth());
		assertEquals(120, got.getHeight());
		int rgb = got.getRGB(80, 60);
		assertTrue(Integer.toHexString(rgb), Math.abs((rgb >> 16 & 0xFF) - 0x30) < 16 && Math.abs((rgb >> 8 & 0xFF) - 0xC0) < 16
				&& Math.abs((rgb & 0xFF) - 0x30) < 16);
	}

	@Test
	public void videoFileIsFetchedTakesVolumeAndMuteAndStops() throws Exception {
		File clip = tmp.newFile("clip.mp4");
		// 300000 bytes from a Random seeded with 1, the same on every run; the receiver's byte
		// count must equal this length.
		byte[] data = new byte[300000];
		new java.util.Random(1).nextBytes(data);
		Files.write(clip.toPath(), data);
		// 18093 is the media-server port this receiver announces.
		ReceiverStandIn r = receiver("127.0.0.7", s -> s.videoPort = 18093);
		WPSClientAdapter c = login(new WPSClientAdapter(), "127.0.0.7", "1234");
		c.PlayVideoFile(clip.getPath(), false, false);
		// Waits until the receiver has read the whole file over HTTP and the client has no pending
		// function left.
		await(() -> r.httpDone && !c.IsFuncPending());
		assertEquals(data.length, r.httpBytes.get());
		assertEquals(WPSClient.STATUS.STATUS_PLAY_FILE_STREAM, c.GetStatus());
		// The receiver's state is read right after each call: volume 5 at once, and the mute call
		// must have toggled its muted flag.
		c.SetVolLevel(5);
		assertEquals(5, r.volume);
		c.MuteUnmuteVolume();
		assertTrue(r.muted);
		c.StopVideoFile();
		assertFalse(r.playingMedia);
		assertEquals(WPSClient.STATUS.STATUS_STOP, c.GetStatus());
	}

	@Test
	public void receiverClosingTheConnectionRunsOnConnectClose() throws Exception {
		ReceiverStandIn r = receiver("127.0.0.8", null);
		CountDownLatch closed = new CountDownLatch(1);
		// The override calls the adapter's own OnConnectClose first, then releases the latch the
		// test waits on.
		WPSClientAdapter c = login(new WPSClientAdapter() {
			@Override
			public void OnConnectClose() {
				super.OnConnectClose();
				closed.countDown();
			}
		}, "127.0.0.8", "1234");
		// The receiver closes its command sockets; within 10 seconds the client must run
		// OnConnectClose and report disconnected.
		r.closeConnection();
		assertTrue(closed.await(10, TimeUnit.SECONDS));
		assertEquals(WPSClient.STATUS.STATUS_DISCONNECTED, c.GetStatus());
	}

	@Test
	public void licenceServerRefusesRegistration() throws Exception {
		// The server listens on port 8000, the port given to KeyClient, and answers no request.
		LicenceServerStandIn server = new LicenceServerStandIn(8000);
		KeyClient kc = new KeyClient("", 8000, "not-a-key", "tester@mail.example", "00:00:00:00:00:00");
		try {
			// With no answer, startConn returns 1 with the message "Timeout.", and Register
			// returns 1 as well.
			assertEquals(1, kc.startConn());
			assertEquals("Timeout.", kc.getMessage());
			assertEquals(1, kc.Register());
		} finally {
			kc.close();
			server.stop();
		}
		// Read after stop has joined the server's threads: only the conn request arrived, so no
		// request from Register reached the server.
		assertEquals(List.of("conn"), server.refused);
	}
}
