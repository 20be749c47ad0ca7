/*
 * Runs a prefixed command protocol over a TCP socket channel, using a network thread that reads
 * replies and events and an optional dispatcher thread that handles events. OpenConnect starts a
 * connect on each given port, keeps the first channel whose handshake succeeds, then starts the
 * network thread and, unless write-only, the dispatcher. The network thread matches the prefix and
 * reads one command byte. It then either hands a reply to the waiting RequestCommand through
 * m_ExpectAns and m_NetCond, or queues a copy of an event in m_dqBuffer for the dispatcher.
 * SetCmdPrefix must run before connecting or sending, since the network thread and every send read
 * m_strPrefix.
 */
package com.telverel.wps;

import android.util.Log;

import com.telverel.util.Pair;
import com.telverel.util.UnsignedByte;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The hook methods near the end do nothing or return fixed values here; subclasses can override
 * them to take part in handshaking, reading and dispatch.
 */
public class ProtocolBase extends AWErrorHandler {
	/**
	 * Command byte of the reply RequestCommand is waiting for, or NO_ANS (0) when none is awaited,
	 * or DISCONNECT (1) after CHK_SOCK_ERR sees a zero-length read; it is compared and changed
	 * under m_NetMutex.
	 */
	protected short m_ExpectAns;
	protected static final int NO_ANS = 0;
	protected static final int DISCONNECT = 1;

	/**
	 * Size of each queued event payload and of the network thread's receive buffer.
	 */
	public final static int bufSize = 512;
	/**
	 * Indexed by the unsigned command byte (0 to 255); both threads call into it without a null
	 * check, so every byte that can arrive needs an entry.
	 */
	protected EventCommandPtr[] m_EventCommandTable = new EventCommandPtr[256];
	/**
	 * The dispatcher's reusable copy of the event it is handling; only the dispatcher thread
	 * writes it.
	 */
	private byte[] eventBuffer = new byte[bufSize];
	private Pair<Byte, byte[]> pair = null;
	/**
	 * Reader for the body that follows each command byte, indexed the same way as the event table.
	 */
	protected RecvDataPtr[] m_RecvDataTable = new RecvDataPtr[256];

	protected TimeUnit m_DispTimeUnit;
	protected TimeUnit m_NetTimeUnit;
	protected ReentrantLock m_DispMutex;
	/**
	 * Held by the network thread while it compares m_ExpectAns, and by RequestCommand while it
	 * fills the send buffer and sets or reads m_ExpectAns.
	 */
	protected ReentrantLock m_NetMutex;
	protected ReentrantLock m_OpenMutex;

	/**
	 * m_DispCotex guards the event queue handoff with its two conditions; m_NetCotex pairs with
	 * m_NetCond to wake a waiting RequestCommand.
	 */
	protected Lock m_DispCotex = new ReentrantLock();
	protected Lock m_NetCotex = new ReentrantLock();
	protected Condition m_DispCondNotEmpty;
	protected Condition m_DispCondNotFull;
	protected Condition m_NetCond;

	protected final String className;
	protected ThreadGroup m_pThreadGroup;
	protected Thread m_pDispatcherThread;
	protected Thread m_pConnectCloseThread;
	public SocketChannel m_Socket;
	protected Selector m_Selector;
	protected Selector m_OpenSelector;
	/**
	 * Run flag that both worker threads poll about every 30 ms; clearing it makes them leave their
	 * loops.
	 */
	protected boolean m_bKeepThread;
	protected boolean m_bFuncPending;
	/**
	 * Set by SetCmdPrefix, with its limit at the prefix length; m_strCustPrefix is an alternate
	 * prefix that sends the rest of the read to OnCustCommand.
	 */
	protected ByteBuffer m_strPrefix;
	protected ByteBuffer m_strCustPrefix;
	/**
	 * Outgoing buffer of 2048 bytes whose first bytes hold the prefix, so each send only writes
	 * what follows it.
	 */
	protected ByteBuffer m_strCmdData;
	/**
	 * Handoff queue from the network thread to the dispatcher, each entry a command byte with its
	 * own 512-byte payload copy.
	 */
	protected LinkedBlockingQueue<Pair<Byte, byte[]>> m_dqBuffer;

	/**
	 * Opens an unconnected channel and both selectors up front so m_Socket is never null; any
	 * failure is wrapped as JAVA_EXCEPTION.
	 */
	ProtocolBase() throws WPSException {
		m_DispMutex = new ReentrantLock();
		m_NetMutex = new ReentrantLock();
		m_OpenMutex = new ReentrantLock();
		m_DispCondNotEmpty = m_DispCotex.newCondition();
		m_DispCondNotFull = m_DispCotex.newCondition();
		m_NetCond = m_NetCotex.newCondition();
		className = getClass().getSimpleName();
		m_pThreadGroup = null;
		m_pDispatcherThread = null;
		m_pConnectCloseThread = null;

		try {
			// Set before any socket opens; this is a JVM-wide property, so it affects every socket
			// in the process.
			System.setProperty("java.net.preferIPv6Addresses", "false");
			m_Socket = SocketChannel.open();
			m_Selector = Selector.open();
			m_OpenSelector = Selector.open();
		} catch (Exception e) {
			throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
		}

		m_bKeepThread = false;
		m_bFuncPending = false;
		m_strCmdData = ByteBuffer.allocate(2048);
		// Holds only one byte until SetCmdPrefix widens the limit to prefix length plus one.
		m_strCmdData.limit(1);

		m_dqBuffer = new LinkedBlockingQueue<Pair<Byte, byte[]>>();
	}

	/**
	 * Only the queue handoff runs under m_DispCotex; the handler runs after unlock so the network
	 * thread can keep queueing while an event is processed.
	 */
	protected void DispatcherThread(ThreadGroup group, String name) {

		m_pDispatcherThread = new Thread(group, name) {
			@Override
			public void run() {
				Log.v("AWSENDER", String.format("ProtocolBase:: DispatcherThread begin"));
				while (m_bKeepThread) {
					byte ucCmd;
					m_DispCotex.lock();
					try {
						if (m_dqBuffer.isEmpty()) {
							try {
								// Re-check m_bKeepThread if nothing arrived in time
								if (!m_DispCondNotEmpty.await(30, TimeUnit.MILLISECONDS)) {
									continue;
								}
							} catch (InterruptedException e) {
								Log.e("AWSENDER", "ProtocolBase:: ", e);
							}
						}
						// The payload is copied into eventBuffer before remove so the entry can be
						// dropped while the lock is still held.
						ucCmd = m_dqBuffer.element().first.byteValue();
						System.arraycopy(m_dqBuffer.element().second, 0, eventBuffer, 0, m_dqBuffer.element().second.length);
						m_dqBuffer.remove();
					} finally {
						m_DispCotex.unlock();
					}

					// An event taken during shutdown is dropped rather than handled.
					if (!m_bKeepThread) {
						break;
					}
					int nRetVal;
					// Converts to 0..255 so a byte such as 0xF0 indexes entry 240 instead of a
					// negative index.
					short sCmd = UnsignedByte.unsignedByteToShort(ucCmd);
					try {
						nRetVal = m_EventCommandTable[sCmd].performEventCommand(eventBuffer);
					} catch (WPSException e) {
						Log.e("AWSENDER", "ProtocolBase:: ", e);
						// A handler exception ends the dispatcher thread entirely, not just this
						// event.
						break;
					}
					HandleRetVal(ucCmd, nRetVal);
				}//while( m_bKeepThread)
				// Entries still queued when the loop ends are discarded.
				m_dqBuffer.clear();
				Log.v("AWSENDER", String.format("ProtocolBase:: DispatcherThread end"));
			}
		};

		m_pDispatcherThread.start();
	}

	// Retrieve prefixed commands from the socket
	protected void NetworkThread(ThreadGroup group, String name) {

		// If registering m_Socket for reads fails, the run flag is cleared so the loop below never
		// runs and the thread just logs its end.
		Thread pThread = new Thread(group, name) {
			@Override
			public void run() {
				Log.v("AWSENDER", String.format("ProtocolBase:: NetworkThread begin"));
				ByteBuffer strBuffer = ByteBuffer.allocate(bufSize);
				// Sized from the configured prefix, so SetCmdPrefix must have run before this
				// thread starts.
				ByteBuffer strPrefix = ByteBuffer.allocate(m_strPrefix.limit());
				ByteBuffer ucCmd = ByteBuffer.allocate(1);
				int nLen;
				SelectionKey selKey = null;
				boolean bRestart = false;
				boolean bFinish = false;
				try {
					if (!m_Selector.isOpen()) {
						m_Selector = Selector.open();
					}
					m_Socket.register(m_Selector, SelectionKey.OP_READ);
				} catch (Exception e) {
					Log.e("AWSENDER", "ProtocolBase:: ", e);
					m_bKeepThread = false;
				}

				while (m_bKeepThread) {
					try {
						// The 30 ms select timeout lets the loop notice a cleared m_bKeepThread
						// even when no data arrives.
						m_Selector.select(30);
					} catch (Exception e) {
						Log.e("AWSENDER", "ProtocolBase:: ", e);
						break;
					}

					Set<SelectionKey> setKeys = m_Selector.selectedKeys();
					Iterator<SelectionKey> it;
					it = setKeys.iterator();
					while (it.hasNext()) {
						selKey = it.next();
						// Removing the key lets the selector report it again only on the next
						// readiness.
						it.remove();
						try {
							if (selKey.isValid() && selKey.isReadable()) {
								SocketChannel sChannel = (SocketChannel) selKey.channel();
								// With a zero-length prefix, matching is skipped and the command
								// byte is read directly.
								if (m_strPrefix.limit() > 0) {
									nLen = 0;
									strPrefix.clear();
									while (true) {
										if (!m_bKeepThread) {
											bFinish = true;
											break;
										}
										// The channel is non-blocking, so read returns 0 while
										// bytes are missing and this loop polls until the buffer
										// fills or the stream ends.
										while (strPrefix.hasRemaining()) {
											// Read the data
											int nRead = sChannel.read(strPrefix);
											if (nRead == -1) // Remote entity shut the socket down cleanly.
											{
												break;
											}
											nLen += nRead;
										}

										// Zero bytes means the peer closed before sending any;
										// CHK_SOCK_ERR throws and the outer catch cancels the key
										// and ends the thread.
										CHK_SOCK_ERR(nLen);

										// Rewind the buffer so that we can read from it.
										strPrefix.rewind();

										// compareTo compares position to limit, so after rewind
										// the whole prefix is compared against both known
										// prefixes.
										if ((strPrefix.limit() == nLen)
												&& (strPrefix.compareTo(m_strPrefix) == 0 || strPrefix.compareTo(m_strCustPrefix) == 0)) {

											break;
										} else if (nLen < strPrefix.limit()) {
											Log.w("AWSENDER", String.format("ProtocolBase:: NetworkThread no enough data to match prefix %d", nLen));
											try {
												TimeUnit.MILLISECONDS.sleep(30);
											} catch (InterruptedException e) {
												Log.e("AWSENDER", "ProtocolBase:: ", e);
											}
											bRestart = true;
											break;
										}

										byte bUnknown = strPrefix.get(0);
										short sUnknown = UnsignedByte.unsignedByteToShort(bUnknown);
										Log.w("AWSENDER",
												String.format("ProtocolBase:: NetworkThread unknown prefix data %#2x", sUnknown));
										// Drop the first byte and shift the rest left to resynchronise on the prefix
										for (int i = 1; i < strPrefix.limit(); i++) {
											byte b = strPrefix.get(i);
											strPrefix.position(i - 1);
											strPrefix.put(b);
										}
										// Worked case with a 4-byte prefix: bytes x p0 p1 p2
										// become p0 p1 p2 p2, position stays at 3 and nLen is 3,
										// so the next pass reads one new byte into the last slot.
										nLen = strPrefix.limit() - 1;
									}
								}

								// Set when shutdown was requested in the middle of prefix
								// matching.
								if ((bFinish)) {
									break;
								}

								if (bRestart) {
									bRestart = false;
									continue;
								}

								// Reached when the custom prefix matched; OnCustCommand consumes
								// the rest, and a return of 0 counts as a closed socket.
								if ((0 != m_strPrefix.limit()) && (strPrefix.compareTo(m_strPrefix) != 0)) {
									nLen = OnCustCommand();
									CHK_SOCK_ERR(nLen);
									continue;
								}

								nLen = 0;
								ucCmd.rewind(); // to avoid position is over limit exception
								while (ucCmd.hasRemaining()) {
									// Read the data
									int nRead = sChannel.read(ucCmd);
									if (nRead == -1) // Remote entity shut the socket down cleanly.
									{
										break;
									}
									nLen += nRead;
								}

								// End of stream before the command byte also counts as a
								// disconnect.
								CHK_SOCK_ERR(nLen);

								// Held so RequestCommand cannot change m_ExpectAns between this
								// comparison and the body read.
								m_NetMutex.lock();
								byte bCmd = ucCmd.get(0);
								short sCmd = UnsignedByte.unsignedByteToShort(bCmd);
								// Reply path: the body is read while m_NetCotex is held, so a
								// waiting RequestCommand only wakes after the answer data is in
								// place.
								if (m_ExpectAns == sCmd) {
									m_NetCotex.lock();
									try {
										Log.d("AWSENDER",
												String.format("ProtocolBase:: <== NetworkThread got response %1$#2x", sCmd));
										try {
											nLen = m_RecvDataTable[sCmd].performRecvData(strBuffer);
											CHK_SOCK_ERR(nLen);
										} catch (WPSException e) {
											Log.e("AWSENDER", "ProtocolBase:: ", e);
											bFinish = true;
											break;
										}
										// m_ExpectAns is cleared before signalling so the woken
										// caller sees NO_ANS and stops waiting.
										m_ExpectAns = NO_ANS;
										m_NetMutex.unlock();
										m_NetCond.signalAll();
									} finally {
										// A failed read leaves m_NetMutex locked; it is released here too.
										if (m_NetMutex.isHeldByCurrentThread())
											m_NetMutex.unlock();
										m_NetCotex.unlock();
									}
								} else if (!m_EventCommandTable[sCmd].isUnknowCommand()) {
									m_NetMutex.unlock();
									try {
										nLen = m_RecvDataTable[sCmd].performRecvData(strBuffer);
										CHK_SOCK_ERR(nLen);
									} catch (WPSException e) {
										Log.e("AWSENDER", "ProtocolBase:: ", e);
										bFinish = true;
										break;
									}

									m_DispCotex.lock();
									try {
										byte[] ba = new byte[bufSize];
										// A fresh array per event keeps the next read into
										// strBuffer from changing a payload the dispatcher has not
										// handled yet.
										System.arraycopy(strBuffer.array(), 0, ba, 0, strBuffer.array().length);
										Pair<Byte, byte[]> pair = Pair.of(Byte.valueOf(bCmd), ba);

										m_dqBuffer.add(pair);
										m_DispCondNotEmpty.signalAll();
									} finally {
										m_DispCotex.unlock();
									}
								} else {
									m_NetMutex.unlock();
									Log.w("AWSENDER",
											String.format("ProtocolBase:: <== NetworkThread got exceptional event %#2x", sCmd));
								}
								// Called after every command byte, whether it was a reply, an
								// event or unknown.
								OnDeviceAlive();
							}
						} catch (Exception e) {
							selKey.cancel();
							Log.e("AWSENDER", String.format("ProtocolBase:: "), e);
							bFinish = true;
						}
						if (bFinish) {
							break;
						}
					}
					if (bFinish) {
						break;
					}
				} //while ( m_bKeepThread)

				// If the flag is still set, the loop ended by error rather than by request, so a
				// helper thread runs OnConnectClose; CloseConnect joins this thread's group, so
				// running it here would make the thread join itself.
				if (m_Socket.isOpen()) {
					if (m_bKeepThread) {
						// Waits for an earlier close helper to finish before starting another.
						ResetThreadPtr(m_pConnectCloseThread);
						CloseConnectThread(null, "CloseConnectThread");
					}
					m_bKeepThread = false;
				}

				Log.v("AWSENDER", String.format("ProtocolBase:: NetworkThread end"));
			}//run
		};
		pThread.start();
	}

	///////////////////////////////////////////////////////////////////////
	///////////////////////////  utilities     ///////////////////////////
	///////////////////////////////////////////////////////////////////////

	public static int ReadSocketTimeout(SocketChannel s, ByteBuffer buf, int timeout) throws WPSException {
		// Returns the bytes read when buf fills or the stream ends; T0 is never reset on progress,
		// so timeout caps the total wait, e.g. with 500 a read still short after 500 ms throws
		// even if some bytes came.
		int nLen = 0;
		try {
			long T0 = System.currentTimeMillis();
			while (buf.hasRemaining()) {
				// Read the data
				int nRead = s.read(buf);
				if (nRead > 0) {
					nLen += nRead;
					continue;
				} else if (nRead == 0) {
					if ((System.currentTimeMillis() - T0) > timeout) {
						throw new Exception(String.format("Socket read timeout in %d ms.", timeout));
					} else
						continue;
				}

				if (nRead == -1) // Remote entity shut the socket down cleanly.
				{
					break;
				}
			}
		} catch (Exception e) {
			throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
		}
		return nLen;
	}

	/**
	 * Keeps reading until buf is full or the stream ends, and returns 0 if the stream ended before
	 * any byte; on a non-blocking channel this polls.
	 */
	public static int ReadSocket(SocketChannel s, ByteBuffer buf) throws WPSException {
		try {
			int nLen = 0;
			while (buf.hasRemaining()) {
				// Read the data
				int nRead = s.read(buf);
				if (nRead == -1) // Remote entity shut the socket down cleanly.
				{
					break;
				}
				nLen += nRead;
			}

			return nLen;
		} catch (Exception e) {
			throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
		}
	}

	/**
	 * Loops until every remaining byte of buf is written and returns the total written.
	 */
	public static int WriteSocket(SocketChannel s, ByteBuffer buf) throws WPSException {

		int nLen = 0;
		try {
			while (buf.hasRemaining()) {
				int nWrite = s.write(buf);
				nLen += nWrite;
			}
			return nLen;
		} catch (Exception e) {
			throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
		}
	}



	/**
	 * Only blocks until the thread ends; null is ignored and the field that held the thread keeps
	 * its value.
	 */
	protected void ResetThreadPtr(Thread pThread) {
		if (pThread != null) {
			try {
				pThread.join();
			} catch (InterruptedException e) {
				Log.e("AWSENDER", "ProtocolBase:: ", e);
			}
		}
	}

	/**
	 * A zero count is the closed-socket signal; DISCONNECT is stored first so a waiting
	 * RequestCommand reports PB_GRACE_CLOSED.
	 */
	public void CHK_SOCK_ERR(int nLen) throws WPSException {
		if (nLen == 0) {
			m_ExpectAns = DISCONNECT;
			throw new WPSException(Error.PB_GRACE_CLOSED, null, null, null);
		}
	}

	/**
	 * ByteBuffer.wrap shares sPrefix, so later changes to that array change the prefix the network
	 * thread matches.
	 */
	public void SetCmdPrefix(byte[] sPrefix, int nLen) {
		Log.d("AWSENDER", String.format("ProtocolBase:: SetCmdPrefix %d", nLen));
		m_strPrefix = ByteBuffer.wrap(sPrefix);
		m_strPrefix.limit(nLen);
		m_strCmdData.limit(nLen + 1);
		m_strCmdData.rewind();
		// Leaves the prefix in place at the head of the send buffer for every later send.
		m_strCmdData.put(sPrefix, 0, nLen);
	}

	public void SetCustCmdPrefix(byte[] sPrefix) {
		Log.v("AWSENDER", "ProtocolBase:: SetCustCmdPrefix");
		// Also wraps the caller's array; the network thread only compares against it.
		m_strCustPrefix = ByteBuffer.wrap(sPrefix);
	}

	/**
	 * Every port gets its own non-blocking connect, then the method waits up to nTimeout seconds
	 * for the first channel that finishes connecting and passes HandShake; it becomes m_Socket and
	 * the rest are closed.
	 */
	public int OpenConnect(String szHost, Vector<Short> vecPort, boolean bWriteOnly, int nTimeout) throws WPSException {
		Log.d("AWSENDER", String.format("ProtocolBase:: OpenConnect %1$s %2$d %3$s %4$d", szHost, vecPort.size(), bWriteOnly,
				nTimeout));

		SocketChannel socketChannel;
		InetAddress inetAddr;
		Vector<SocketChannel> vecSocketChannel;

		if (IsFuncPending()) {
			throw new WPSException(Error.COMM_REENTRY, "ProtocolBase::OpenConnect", null, null);
		}

		// Stops the threads and closes any previous socket, so a still-open m_Socket below means
		// that close failed.
		CloseConnect();

		if (m_Socket.isOpen()) {
			throw new WPSException(Error.PB_NET_THREAD_BUSY, null, null, null);
		}
		if (vecPort.isEmpty()) {
			throw new WPSException(Error.PB_EMPTY_PORTNO_VEC, null, null, null);
		}

		vecSocketChannel = new Vector<SocketChannel>();

		// Establish a socket channel
		for (int i = 0; i < vecPort.size(); i++) {
			try {
				socketChannel = SocketChannel.open();
			} catch (IOException e) {
				throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
			}

			try {
				vecSocketChannel.addElement(socketChannel);

				socketChannel.socket().setOOBInline(true);    // Put out-of-band data together with normal data in receiving
				socketChannel.socket().setTcpNoDelay(true);   // Disable Nagle's algorithm on data being sent

				// Set the send buffer size. We'll adjust the value to 10000 to decrase the delay on some devices
				Log.i("AWSENDER", "ProtocolBase:: Initial send buffer size = " + socketChannel.socket().getSendBufferSize());
				Log.i("AWSENDER", "ProtocolBase:: We'll adjust the value to 10000 to decrase the delay on some devices.");
				socketChannel.socket().setSendBufferSize(10000);

				// Set the read timeout 30 seconds
				socketChannel.socket().setSoTimeout(30000);



				// Non-blocking mode makes connect return at once, with completion reported later
				// through OP_CONNECT; bind(null) picks an ephemeral local port.
				socketChannel.configureBlocking(false);
				socketChannel.socket().bind(null);

				long T0 = System.currentTimeMillis();

				// Build the address from the dotted IPv4 string instead of resolving the host name
				String[] addrArray = szHost.split("\\.");
				// The host must be dotted IPv4: more than four parts throw and that port is
				// skipped by the catch below, while fewer leave the remaining bytes zero.
				byte[] szHostIP = new byte[4];
				for (int j = 0; j < addrArray.length; j++) {
					szHostIP[j] = (byte) Integer.parseInt(addrArray[j]);
				}
				inetAddr = InetAddress.getByAddress(szHostIP);
				// Returns true only when the connection completed at once; otherwise it finishes
				// later through the selector.
				boolean ret = socketChannel.connect(new InetSocketAddress(inetAddr, vecPort.elementAt(i)));

				// If the connect call takes more than 3 seconds, the connection may be unstable.
				boolean bTakeTooMuchTimeConnect = false;
				long T1 = System.currentTimeMillis();
				// The 3000 ms span covers address building and the connect call.
				if (T1 - T0 > 3000) { // 3 seconds
					bTakeTooMuchTimeConnect = true;
					Log.w("AWSENDER",
							String.format("ProtocolBase:: Socket connection took too much time ( %d ms). The connection may be unstable.", (T1 - T0)));
					Log.w("AWSENDER", "ProtocolBase:: There must be something wrong such as DNS error. Try to fix by abandoning other ports.");
				} else {
					Log.d("AWSENDER", String.format("ProtocolBase:: Socket connection takes %d ms", T1 - T0));
				}

				if (ret == true)
					Log.i("AWSENDER", "ProtocolBase:: Conection was established.");
				else
					Log.i("AWSENDER", "ProtocolBase:: This channel is in non-blocking mode and the connection operation is in progress.");

				// If it takes too much time to connect, we abandon
				// the rest port socket channel and proceed.
				if (bTakeTooMuchTimeConnect) {
					// Channels for the remaining ports are never opened.
					break;
				}
			} catch (Exception e) {
				Log.e("AWSENDER", "ProtocolBase:: ", e);
			}

			// 30 ms pause between connects, skipped after the last port.
			if (i != vecPort.size() - 1) {
				try {
					TimeUnit.MILLISECONDS.sleep(30);
				} catch (InterruptedException e) {
					Log.e("AWSENDER", "ProtocolBase:: ", e);
				}
			}
		}

		try {
			if (!m_OpenSelector.isOpen()) {
				m_OpenSelector = Selector.open();
			}
		} catch (IOException e) {
			throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
		}

		// The nTimeout window starts only after all connects are initiated.
		long dwBegin = System.currentTimeMillis();
		boolean bConnReady = false;
		for (int i = 0; i < vecSocketChannel.size(); i++) {
			try {
				vecSocketChannel.elementAt(i).register(m_OpenSelector, SelectionKey.OP_CONNECT);
			} catch (Exception e) {
				throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
			}
		}

		boolean bRetry = true;
		// nTimeout is in seconds, e.g. 5 gives a 5000 ms window polled in 30 ms selects.
		while (System.currentTimeMillis() - dwBegin < nTimeout * 1000) {
			long T0 = System.currentTimeMillis();
			try {
				if (m_OpenSelector.select(30) > 0) {
					Set<SelectionKey> setKeys = m_OpenSelector.selectedKeys();
					Iterator<SelectionKey> it;
					it = setKeys.iterator();

					while (it.hasNext()) {
						SelectionKey key = it.next();
						it.remove();

						SocketChannel channel = (SocketChannel) key.channel();

						if (key.isConnectable()) {
							if (channel.isConnectionPending()) {
								try {
									channel.finishConnect();
								} catch (Exception e) {
									// A channel whose connect failed is closed and dropped; once
									// none remain there is nothing left to wait for.
									Log.e("AWSENDER", "ProtocolBase:: ", e);

									for (int j = 0; j < vecSocketChannel.size(); j++) {
										if (vecSocketChannel.elementAt(j) == channel) {
											vecSocketChannel.elementAt(j).close();
											vecSocketChannel.removeElementAt(j);
										}
									}
									if (vecSocketChannel.size() > 0) {
										continue;
									} else {
										bRetry = false;
										break;
									}
								}

								// Records that a TCP connect completed, which makes a later
								// failure report a handshake error rather than no connection.
								bConnReady = true;
								// A negative handshake result leaves the other channels waiting;
								// with the base HandShake, any completed connect wins.
								if (HandShake(channel) >= 0) {
									for (int j = 0; j < vecSocketChannel.size(); j++) {
										if (vecSocketChannel.elementAt(j) == channel) {
											m_Socket = vecSocketChannel.elementAt(j);
											Log.i("AWSENDER", String.format("ProtocolBase:: Connection took %d ms to finish.", System.currentTimeMillis() - T0));
										} else {
											vecSocketChannel.elementAt(j).close();
										}
									}
									bRetry = false;
									break;
								}
							}
						} //if
					} //while
				} // select > 0
			} catch (Exception e) {
				Log.e("AWSENDER", "ProtocolBase:: ", e);
			}

			m_bFuncPending = true;

			m_bFuncPending = false;

			if (!bRetry) {
				break;
			}
		}

		// Success is judged only by whether m_Socket ended up connected.
		if (!m_Socket.isConnected()) {
			try {
				for (int j = 0; j < vecSocketChannel.size(); j++)
					vecSocketChannel.elementAt(j).close();
				// A channel still registered is only released once the selector drops its key.
				m_OpenSelector.selectNow();
			} catch (IOException e) {
				Log.e("AWSENDER", "ProtocolBase:: ", e);
			}
			if (bConnReady) {
				throw new WPSException(Error.PB_CONN_HANDSHAKE, null, null, null);
			} else {
				String stmPort = new String();
				for (int j = 0; j < vecPort.size(); j++) {
					stmPort += vecPort.elementAt(j) + " ";
				}
				throw new WPSException(Error.PB_NO_CONNECTION, szHost, stmPort, null);
			}
		}

		// Waits for the previous dispatcher, which exits within its 30 ms poll because
		// CloseConnect cleared the run flag.
		ResetThreadPtr(m_pDispatcherThread);

		// Must be set before the threads start, since both loop only while it is true.
		m_bKeepThread = true;

		m_pThreadGroup = new ThreadGroup("ProtocolBase");
		if (m_pThreadGroup == null) {
			CloseConnect();
			throw new WPSException(Error.COMM_CREATE_OBJECT, "m_pThreadGroup", null, null);
		}

		SET_ERR(0);

		// Initiate the thread
		NetworkThread(m_pThreadGroup, "NetworkThread");

		// Write-only connections get no dispatcher; the queue is cleared so events from an earlier
		// connection are not handled.
		if (!bWriteOnly) {
			m_dqBuffer.clear();
			DispatcherThread(null, "DispatcherThread");
		}

		return 0;
	}

	/**
	 * Sends prefix, ReqID byte and strData, then polls every 30 ms up to nTimeout seconds until
	 * the network thread clears m_ExpectAns. An answer returns RETURN(0), a disconnect throws
	 * PB_GRACE_CLOSED and no answer throws CMD_TIMEOUT, while nTimeout 0 sends without waiting.
	 */
	public int RequestCommand(int ReqID, int AnsID, String szCmd, byte[] strData, boolean bPeekAllMessage, int nTimeout) throws WPSException {
		Log.d("AWSENDER", String.format("ProtocolBase:: ==> RequestCommand Req:%1$#x Ans:%2$#x %3$s %4$d %5$s %6$d %7$s", ReqID, AnsID, szCmd, strData.length, bPeekAllMessage, nTimeout, m_bFuncPending));

		m_NetMutex.lock();

		if (m_bFuncPending) {
			m_NetMutex.unlock();
			throw new WPSException(Error.COMM_REENTRY, "ProtocolBase::RequestCommand", null, null);
		}

		// Example: a 4-byte prefix array and 3 data bytes give limit 8, with the command byte at
		// index 4 and data at 5 to 7; the total must fit in 2048.
		m_strCmdData.limit(m_strPrefix.capacity() + 1 + strData.length);
		m_strCmdData.position(m_strPrefix.capacity());
		m_strCmdData.put((byte) ReqID);
		m_strCmdData.put(strData);

		// Set under m_NetMutex before the write, so even an immediate reply finds the expected
		// code in place.
		m_ExpectAns = (short) AnsID;

		m_strCmdData.rewind();
		try {
			m_Socket.write(m_strCmdData);
		} catch (Exception e) {
			m_ExpectAns = NO_ANS;
			m_NetMutex.unlock();
			throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
		}

		m_NetMutex.unlock();

		long dwTimeout = System.currentTimeMillis();
		// With nTimeout 0 the loop body never runs.
		while (System.currentTimeMillis() - dwTimeout < nTimeout * 1000) {
			m_NetCotex.lock();
			try {
				if (!m_bKeepThread) {
					// The network thread has stopped, so the stored error code is returned instead
					// of waiting.
					return m_nErrorCode;
				}

				m_bFuncPending = true;
				m_bFuncPending = false;

				if (NO_ANS == m_ExpectAns) {
					break;
				}

				try {
					if (m_NetCond.await(30, TimeUnit.MILLISECONDS)) {

					}
				} catch (InterruptedException e) {
					Log.e("AWSENDER", "ProtocolBase:: ", e);
				}
			} finally {
				m_NetCotex.unlock();
			}
		}

		// Retaken to read the final m_ExpectAns consistently with the network thread.
		m_NetMutex.lock();

		if (DISCONNECT == m_ExpectAns) {
			m_ExpectAns = NO_ANS;
			m_NetMutex.unlock();
			throw new WPSException(Error.PB_GRACE_CLOSED, null, null, null);
		}

		if (NO_ANS != m_ExpectAns) {
			m_ExpectAns = NO_ANS;
			m_NetMutex.unlock();

			if (nTimeout != 0) {
				throw new WPSException(Error.CMD_TIMEOUT, szCmd, String.format("%d", nTimeout), null);
			}

			Log.i("AWSENDER", String.format("ProtocolBase:: %s command will not wait for response due to timeout is set to 0 second.", szCmd));
			return RETURN(0);
		} else {
			m_NetMutex.unlock();
			return RETURN(0);
		}
	}

	/**
	 * Writes the prefix followed by len bytes of buf in one write call and returns the count that
	 * call reports; e.g. prefix 4 and len 10 give limit 14.
	 */
	public int SendCommandData(byte[] buf, int len, int flags) throws WPSException {
		Log.d("AWSENDER", String.format("ProtocolBase:: ==> SendCommandData len:%d", len));

		m_strCmdData.limit(m_strPrefix.capacity() + len);
		m_strCmdData.position(m_strPrefix.capacity());
		m_strCmdData.put(buf, 0, len);

		int nLen;
		m_strCmdData.rewind();
		try {
			nLen = m_Socket.write(m_strCmdData);
		} catch (Exception e) {
			throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
		}

		return nLen;
	}

	/**
	 * Writes the prefix, then buf from offset up to buf's own limit, looping until each is fully
	 * sent; it returns 0 in every case.
	 */
	public int SendCommandDataEx(ByteBuffer buf, int offset, int len, int flags) throws WPSException {
		m_strCmdData.limit(m_strPrefix.capacity());
		m_strCmdData.rewind();

		buf.position(offset);

		try {
			while (m_strCmdData.hasRemaining())
				m_Socket.write(m_strCmdData);
			while (buf.hasRemaining())
				m_Socket.write(buf);
		} catch (Exception e) {
			throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
		}

		return 0;
	}

	/**
	 * Clears the run flag, joins the worker threads in the group and closes m_Socket.
	 */
	public void CloseConnect() {
		Log.d("AWSENDER", String.format("ProtocolBase:: CloseConnect %s", m_bKeepThread));
		m_bKeepThread = false;

		if (m_pThreadGroup != null) {
			// enumerate fills at most these 16 slots.
			int threadsNum = 16;
			Thread[] threads = new Thread[threadsNum];
			threadsNum = m_pThreadGroup.enumerate(threads);

			boolean bCanDestroy = true;
			for (int i = 0; i < threadsNum; i++) {
				// The close helper is created from the network thread with no group, so it lands
				// in this group; skipping it avoids a thread joining itself.
				if (!threads[i].getName().equals("OnConnectCloseThread") &&
						!threads[i].getName().equals("CloseConnectThread")) {
					try {
						threads[i].join();
					} catch (InterruptedException e) {
						Log.e("AWSENDER", "ProtocolBase:: ", e);
					}
				} else {
					bCanDestroy = false;
				}
			}

			// The group is kept while a close helper is in it, since destroy only works on an
			// empty group.
			if (bCanDestroy)
				m_pThreadGroup.destroy();
			m_pThreadGroup = null;
		}

		if (m_Socket.isOpen()) {
			try {
				m_Socket.close();
			} catch (Exception e) {
				Log.e("AWSENDER", "ProtocolBase:: ", e);
			}

		}
	}


	/**
	 * Called by the dispatcher with each event handler's result; nothing happens here.
	 */
	protected void HandleRetVal(byte ucCmd, int nRetVal) {
	}

	/**
	 * The return goes through CHK_SOCK_ERR, so 0 means a closed socket; 1 is accepted without
	 * reading.
	 */
	protected int OnCustCommand() throws WPSException {
		return 1;
	}

	/**
	 * Called on the network thread after every command byte it handles.
	 */
	protected void OnDeviceAlive() {
	}

	/**
	 * Called on each newly connected channel during OpenConnect; a negative result rejects that
	 * channel.
	 */
	protected int HandShake(SocketChannel sock) {
		return 0;
	}

	/**
	 * Runs on the close helper thread after the network thread ends by error.
	 */
	protected void OnConnectClose() {
		Log.v("AWSENDER", String.format("ProtocolBase:: OnConnectClose"));
		CloseConnect();
	}

	/**
	 * The thread is kept in m_pConnectCloseThread so the network thread can join it before
	 * starting another.
	 */
	protected void CloseConnectThread(ThreadGroup group, String name) {

		m_pConnectCloseThread = new Thread(group, name) {
			@Override
			public void run() {
				Log.v("AWSENDER", String.format("ProtocolBase:: %s begin", this.getName()));
				OnConnectClose();
				Log.v("AWSENDER", String.format("ProtocolBase:: %s End", this.getName()));
			}
		};

		m_pConnectCloseThread.start();
	}

	/**
	 * OpenConnect and RequestCommand refuse with COMM_REENTRY while this returns true.
	 */
	public boolean IsFuncPending() {
		return m_bFuncPending;
	}

	protected int OnUnknownCommand(byte[] pCommandData) {
		Log.v("AWSENDER", String.format("ProtocolBase:: OnUnknownCommand"));
		return -1;
	}

	protected int RecvUnknownData(byte[] strBuffer) {
		Log.v("AWSENDER", String.format("ProtocolBase:: RecvUnknownData"));
		return 1;
	}

	public boolean IsConnected() {
		// The null check covers a missing channel; otherwise this reflects the channel's own
		// connected state.
		return m_Socket != null ? m_Socket.isConnected() : false;
	}

	public SocketChannel GetSocket() {
		return m_Socket;
	}
}
