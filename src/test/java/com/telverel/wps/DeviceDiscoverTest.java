package com.telverel.wps;

import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Discovery through WPSClient and the DeviceDiscover stand-in, against a receiver answering on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDiscoverTest {
	@Test
	public void receiverAnsweringTheProbeIsListedOnce() throws Exception {
		try (DatagramSocket rx = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			Thread t = new Thread(() -> {
				byte[] b = new byte[64];
				try {
					while (true) {
						DatagramPacket p = new DatagramPacket(b, b.length);
						rx.receive(p);
						// Datagrams of any other shape are skipped and get no reply.
						if (p.getLength() != 9 || !new String(b, 0, 6).equals("wppcmd") || b[8] != (byte) 0x90)
							continue;
						ByteBuffer r = ByteBuffer.allocate(9 + 128).put("wppcmd\0\0".getBytes()).put((byte) 0x91);
						r.put(new byte[] { 127, 0, 0, 1 }).putShort((short) 3268).putShort((short) 8080);
						// The model field starts 18 bytes into the record, as in
						// CmdClientTest.record; the name field stays zero.
						r.position(9 + 18);
						r.put("STANDIN_111111111111".getBytes());
						rx.send(new DatagramPacket(r.array(), r.capacity(), p.getSocketAddress()));
					}
				} catch (Exception e) {
					// socket closed: test over
				}
			});
			t.start();
			int port = rx.getLocalPort();
			Vector<DevAnnounceType> found = new Vector<>();
			// one pass per NIC and one for 0.0.0.0, each answered: the list keeps one entry per address
			new WPSClient().DeviceDiscover(found, false, false, (short) port, (short) (port + 1));
			assertEquals(1, found.size());
			assertEquals("127.0.0.1", found.get(0).IP_Address.getHostAddress());
			assertEquals(3268, found.get(0).Command_Port);
			// Index 15 of "STANDIN_111111111111" is one of its '1's.
			assertEquals('1', found.get(0).Model[15]);
		}
	}
}
