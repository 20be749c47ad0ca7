/*
 * Checks VideoFileStream, which serves a local file over HTTP. A registered file is answered on
 * loopback with byte ranges, and its path gives 404 after Stop. A repeated Stop, followed by
 * Initialize and Start, must leave the server counted as in use. Each test takes a port through
 * ImageBlockTest.lowPort and closes that socket so VideoFileStream can bind the port. It then
 * calls Initialize before Start, and always calls Shutdown in a finally block.
 */
package com.telverel.wps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The phone-side media server (VideoFileStream over the PWS stand-in) serves the registered file. */
@RunWith(RobolectricTestRunner.class)
public class MediaStreamTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void registeredFileIsServedWithRanges() throws Exception {
		byte[] data = new byte[100000];
		// Each byte is the low 8 bits of i*7, so neighbouring ranges differ and a shifted range
		// fails the comparison; byte 1000, for example, is 7000 mod 256 = 88.
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7);
		File clip = tmp.newFile("clip.mp4");
		Files.write(clip.toPath(), data);
		int port;
		// The socket only finds a free port; it closes at the end of the try block so that
		// VideoFileStream can bind the same port.
		try (ServerSocket s = ImageBlockTest.lowPort()) {
			port = s.getLocalPort();
		}
		VideoFileStream vfs = new VideoFileStream();
		vfs.Initialize((short) port, false);
		try {
			ByteBuffer path = ByteBuffer.allocate(1024);
			vfs.Start(clip.getPath(), path);
			// Start must leave the buffer's limit at the end of the path it wrote; the assertion
			// then checks that the path begins with a slash and keeps the .mp4 extension.
			String p = new String(path.array(), 0, path.limit());
			assertTrue(p, p.startsWith("/") && p.endsWith(".mp4"));
			HttpURLConnection c = null;
			// The server may not be accepting yet, so a refused connection is retried every 100
			// ms; the 52nd refusal (i = 51) is rethrown, about five seconds in.
			for (int i = 0; c == null; i++) {
				try {
					c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + p).openConnection();
					c.setRequestProperty("Range", "bytes=1000-1999");
					c.connect();
				} catch (ConnectException e) {
					c = null;
					if (i > 50)
						throw e;
					Thread.sleep(100);
				}
			}
			// A Range request for bytes 1000-1999 must be answered 206 Partial Content with
			// exactly those 1000 bytes, both ends inclusive.
			assertEquals(206, c.getResponseCode());
			try (InputStream in = c.getInputStream()) {
				assertArrayEquals(Arrays.copyOfRange(data, 1000, 2000), in.readAllBytes());
			}
			vfs.Stop(clip.getPath());
			// After Stop the server still runs until Shutdown, so the same path now gets 404
			// rather than a refused connection.
			assertEquals(404, ((HttpURLConnection) new URL("http://127.0.0.1:" + port + p).openConnection()).getResponseCode());
		} finally {
			vfs.Shutdown();
		}
	}

	@Test
	public void secondStopLeavesTheServerCountedForTheNextFile() throws Exception {
		File clip = tmp.newFile("clip.mp4");
		Files.write(clip.toPath(), new byte[1000]);
		int port;
		try (ServerSocket s = ImageBlockTest.lowPort()) {
			port = s.getLocalPort();
		}
		VideoFileStream vfs = new VideoFileStream();
		vfs.Initialize((short) port, false);
		try {
			ByteBuffer path = ByteBuffer.allocate(1024);
			vfs.Start(clip.getPath(), path);
			vfs.Stop(clip.getPath());
			vfs.Stop(clip.getPath()); // as PlayVideoFile does when the receiver refuses the file
			vfs.Initialize((short) port, false);
			vfs.Start(clip.getPath(), path);
			try {
				// Asking for the transcoding server (true) while the restarted file is served must
				// fail with VFS_MULTI_INSTANCE, which shows the file started after the double Stop
				// is counted.
				vfs.Initialize((short) port, true);
				fail("the server of a file being served was given up for transcoding");
			} catch (WPSException e) {
				assertEquals(Error.VFS_MULTI_INSTANCE, e.getErrorCode());
			}
			// Each Start is matched by a Stop before Shutdown.
			vfs.Stop(clip.getPath());
		} finally {
			vfs.Shutdown();
		}
	}
}
