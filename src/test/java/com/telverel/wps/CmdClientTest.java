/*
 * Runs the command channel's client over real loopback sockets, with a thread in each socket test
 * acting as the receiver. record builds the 128-byte announce record that the parser test and the
 * receivers' answers share. A receiver reads the 9-byte request and then answers with the "wppcmd"
 * header, code 0x91 and a record, or holds its answer back. Each socket test closes its client,
 * server and thread in finally, so a failure leaves no listener bound for the next test.
 */
package com.telverel.wps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Vector;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import com.telverel.photosender.WPSClientAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CmdClientTest {
	static byte[] record(String ip, String name) throws Exception {
		// Layout: a 4-byte IPv4 address, shorts 3268, 8080, 18080 and 0, the 284 that comes back
		// as the protocol version, a byte 1 that is read as Disable_Login_Code, a zero byte and
		// short, then 32-byte model and name fields. That is 82 bytes, and allocate leaves the
		// rest of the 128 zero.
		ByteBuffer bb = ByteBuffer.allocate(128);
		bb.put(InetAddress.getByName(ip).getAddress());
		bb.putShort((short) 3268).putShort((short) 8080).putShort((short) 18080).putShort((short) 0);
		bb.putShort((short) 284).put((byte) 1).put((byte) 0).putShort((short) 0);
		// copyOf pads with zeros or cuts to 32 bytes, so each text field keeps its fixed width;
		// "MODEL_0000111" has its last '1' at index 12.
		bb.put(java.util.Arrays.copyOf("MODEL_0000111".getBytes(), 32));
		bb.put(java.util.Arrays.copyOf(name.getBytes(), 32));
		return bb.array();
	}

	@Test
	public void announceRecordsAreReadOneByOneUntilAnEmptyOne() throws Exception {
		// The bytes after the two records stay zero, so the third call sees an all-zero record and
		// must return false.
		ByteBuffer buf = ByteBuffer.allocate(8192);
		buf.put(record("127.0.0.2", "Hall")).put(record("127.0.0.3", "Lab"));
		buf.rewind();
		DevAnnounceType first = new DevAnnounceType(), second = new DevAnnounceType();
		// Each call reads from the buffer's current position, so the two objects take consecutive
		// records.
		assertEquals(true, first.setDataSeries(buf));
		assertEquals(true, second.setDataSeries(buf));
		assertEquals(false, new DevAnnounceType().setDataSeries(buf));
		assertEquals("127.0.0.2", first.IP_Address.getHostAddress());
		assertEquals("Lab", new String(second.Device_SSID_Name).trim());
		assertEquals(18080, second.Video_Port);
		assertEquals(1, second.Disable_Login_Code);
		assertEquals('1', (char) second.Model[12]);
	}

	@Test
	public void requestIsAnsweredOverTheSocketAndTimesOutWithoutAnswer() throws Exception {
		final ServerSocket server = new ServerSocket();
		// 23268 is below 32767, so it fits the Short that the port list holds.
		server.bind(new InetSocketAddress("127.0.0.9", 23268));
		Thread receiver = new Thread() {
			public void run() {
				try (Socket s = server.accept()) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					byte[] req = new byte[9];
					in.readFully(req);
					OutputStream out = s.getOutputStream();
					// 137 bytes: 8 of header, the 0x91 code, then the 128-byte record.
					out.write(ByteBuffer.allocate(137).put("wppcmd\0\0".getBytes()).put((byte) 0x91)
							.put(record("127.0.0.9", "Hall")).array());
					in.readFully(new byte[10]); // CLEAR_SCREEN, left unanswered
					// Blocks until the client closes, so ClearScreen gets no answer instead of
					// meeting a closed socket.
					in.read();
				} catch (Exception e) {
				}
			}
		};
		receiver.start();
		CmdClientAdaptor client = new CmdClientAdaptor();
		try {
			Vector<Short> ports = new Vector<Short>();
			ports.add((short) 23268);
			assertEquals(0, client.OpenConnect("127.0.0.9", ports, 5));
			DevAnnounceType announce = new DevAnnounceType();
			client.ConnectToDeviceThruIP(announce);
			assertEquals("Hall", new String(announce.Device_SSID_Name).trim());
			assertEquals(284, client.m_usProtocolVersion);
			try {
				// No answer comes, so ClearScreen must throw WPSException with CMD_TIMEOUT rather
				// than block.
				client.ClearScreen((byte) 0x80, 1);
				fail("no answer must time out");
			} catch (WPSException e) {
				assertEquals(Error.CMD_TIMEOUT, e.getErrorCode());
			}
		} finally {
			client.CloseConnect();
			server.close();
			receiver.join(5000);
		}
	}

	@Test
	public void receiverDroppingAnAnswerLeavesTheNextRequestFree() throws Exception {
		final InetAddress addr = InetAddress.getByName("127.0.0.21");
		final ServerSocket server = new ServerSocket();
		// Bound on 3268 because GetDevAnnounceThruIP is given only the address.
		server.bind(new InetSocketAddress(addr, 3268));
		Thread receiver = new Thread() {
			public void run() {
				try {
					// the first session ends after the answer's code byte, the second is answered
					try (Socket s = server.accept()) {
						new DataInputStream(s.getInputStream()).readFully(new byte[9]);
						// Only the header and the 0x91 code, with no record: the answer stops
						// short when the socket closes.
						s.getOutputStream().write(ByteBuffer.allocate(9).put("wppcmd\0\0".getBytes()).put((byte) 0x91).array());
					}
					try (Socket s = server.accept()) {
						DataInputStream in = new DataInputStream(s.getInputStream());
						in.readFully(new byte[9]);
						s.getOutputStream().write(ByteBuffer.allocate(137).put("wppcmd\0\0".getBytes()).put((byte) 0x91)
								.put(record("127.0.0.21", "Hall")).array());
						in.read();
					}
				} catch (Exception e) {
				}
			}
		};
		// A daemon thread, so a receiver stuck in accept or read can't keep the JVM alive after a
		// failure.
		receiver.setDaemon(true);
		receiver.start();
		final WPSClientAdapter client = new WPSClientAdapter();
		try {
			try {
				client.GetDevAnnounceThruIP(addr, new DevAnnounceType(), 5);
			} catch (WPSException e) {
				// the dropped answer may be reported
			}
			// The dropped connection may be closed on a thread of its own; joining it keeps that
			// close from overlapping the retry's new connection.
			Thread closing = client.m_CmdClient.m_pConnectCloseThread;
			if (closing != null)
				closing.join(5000);
			// The retry runs on its own daemon thread and is read with a 15-second get, so a retry
			// that never returns fails the test instead of hanging it.
			FutureTask<DevAnnounceType> retry = new FutureTask<DevAnnounceType>(() -> {
				DevAnnounceType announce = new DevAnnounceType();
				client.GetDevAnnounceThruIP(addr, announce, 5);
				return announce;
			});
			Thread t = new Thread(retry);
			t.setDaemon(true);
			t.start();
			assertEquals("Hall", new String(retry.get(15, TimeUnit.SECONDS).Device_SSID_Name).trim());
		} finally {
			server.close();
			receiver.join(5000);
		}
	}

	@Test
	public void dataLargerThanTheSendBufferArrivesWhole() throws Exception {
		final ServerSocket server = new ServerSocket();
		server.bind(new InetSocketAddress("127.0.0.23", 23268));
		// 1 MiB of seeded random bytes, far more than a socket send buffer holds, so one write
		// can't deliver it all.
		final byte[] data = new byte[1 << 20];
		new java.util.Random(3).nextBytes(data);
		// What arrives must be exactly an 8-byte header followed by the data.
		final byte[] got = new byte[8 + data.length];
		final int[] n = { 0 };
		Thread receiver = new Thread() {
			public void run() {
				try (Socket s = server.accept()) {
					// Not reading for 500 ms lets the buffers fill, so the sender has to keep
					// writing once the reader starts draining them.
					Thread.sleep(500); // reads only once the sender's buffers are full
					java.io.InputStream in = s.getInputStream();
					for (int r; n[0] < got.length && (r = in.read(got, n[0], got.length - n[0])) > 0;)
						n[0] += r;
				} catch (Exception e) {
				}
			}
		};
		receiver.start();
		CmdClientAdaptor client = new CmdClientAdaptor();
		try {
			Vector<Short> ports = new Vector<Short>();
			ports.add((short) 23268);
			assertEquals(0, client.OpenConnect("127.0.0.23", ports, 5));
			client.SendCommandDataEx(ByteBuffer.wrap(data), 0, data.length, 0);
			client.CloseConnect();
			// CloseConnect ends the stream, so the reader loop reaches its end and the join
			// returns.
			receiver.join(10000);
			assertEquals(got.length, n[0]);
			assertEquals("wppcmd", new String(got, 0, 6));
			assertEquals(ByteBuffer.wrap(data), ByteBuffer.wrap(got, 8, data.length));
		} finally {
			client.CloseConnect();
			server.close();
			receiver.join(5000);
		}
	}

	@Test
	public void connectThatTimesOutLeavesNoSocketBehind() throws Exception {
		InetAddress addr = InetAddress.getByName("127.0.0.24");
		ServerSocket server = new ServerSocket();
		// A backlog of 1: the two sockets below fill the accept queue, so the client's connect
		// stays pending.
		server.bind(new InetSocketAddress(addr, 3268), 1);
		// a receiver too busy to accept: its queue is full, so the sender's connect stays pending
		Socket[] queued = { new Socket(addr, 3268), new Socket(addr, 3268) };
		try {
			try {
				new WPSClientAdapter().GetDevAnnounceThruIP(addr, new DevAnnounceType(), 1);
				fail("no connection expected");
			} catch (WPSException e) {
				assertEquals(Error.PB_NO_CONNECTION, e.getErrorCode());
			}
			// Accepting the two queued connections empties the queue; a connect still pending from
			// the client would be accepted next.
			for (Socket s : queued)
				server.accept().close();
			server.setSoTimeout(5000);
			try {
				// Must time out after 5 seconds, which shows that nothing is left of the failed
				// open.
				server.accept().close();
				fail("the abandoned connect went on");
			} catch (java.net.SocketTimeoutException e) {
				// closed with the failed open
			}
		} finally {
			for (Socket s : queued)
				s.close();
			server.close();
		}
	}
}
