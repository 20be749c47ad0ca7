/*
 * Client for a byte-coded command protocol. Request methods pack a fixed-layout payload, call
 * RequestCommand with a request code and its answer code, and then read the reply that the answer
 * handler registered in the constructor has left in the shared m_pParameter buffer. Device events
 * are keyed by code in the same tables: a RecvData reader pulls the event's payload off m_Socket,
 * an EventCommand handler reacts to it, and HandleRetVal writes back an ack whose code is the
 * event code plus one. m_Status is a local playback state that request methods set before sending
 * and roll back when the answer or an exception shows the change did not take. After a successful
 * Login, AliveThread sends ROCK messages and drops the connection when no ROLL, seen in
 * OnCustCommand, refreshes m_nAliveTimer within m_nRnRTimeout seconds; the Is* feature checks
 * depend on the version cached by ConnectToDeviceThruIP and the flags cached by GetDeviceCap.
 */
package com.telverel.wps;

import android.util.Log;

import com.telverel.util.UnsignedByte;
import com.telverel.util.WPSUtilJniWrapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CmdClient extends ProtocolBase 
{	
	private static final String TAG = "AWSENDER";

	// cmd_code
	static public final int REFRESH_SCREEN_EVT = 0x70;
	/**
	 * Codes are single bytes, used both on the wire and as indexes into the 256-entry handler
	 * tables; an ack code is its event code plus one, the rule HandleRetVal applies when it builds
	 * ack IDs.
	 */
	static public final int REFRESH_SCREEN_ACK = 0x71;
	public static final int RESERVED_50 = 0x50;
	public static final int RESERVED_51 = 0x51;
	public static final int RESERVED_72 = 0x72;
	public static final int RESERVED_73 = 0x73;
	static public final int RELAY_EVT = 0xF0;
	public static final int KEYBOARD_EVT = 0xF1;
	public static final int MOUSE_EVT = 0xF2;
	public static final int STRINGINPUT_EVT = 0xF5;
		
	// cmdRequest/Response,
	static public final int DEVICE_CAP_REQ = 0x80;
	/**
	 * Each answer code is its request code plus one, e.g. DEVICE_CAP_REQ 0x80 is answered by
	 * DEVICE_CAP_ANS 0x81; the constructor registers a payload reader under the answer codes this
	 * class uses.
	 */
	static public final int DEVICE_CAP_ANS = 0x81;
	static public final int DEVICE_STATUS_REQ = 0x82;
	static public final int DEVICE_STATUS_ANS = 0x83;
	static public final int LOGIN_REQ = 0x84;
	static public final int LOGIN_ANS = 0x85;
	static public final int START_PLAY_IMAGE_REQ = 0x86;
	static public final int START_PLAY_IMAGE_ANS = 0x87;
	static public final int STOP_PLAY_IMAGE_REQ = 0x88;
	static public final int STOP_PLAY_IMAGE_ANS = 0x89;
	static public final int CHECK_NCC_REQ = 0x8A;
	static public final int CHECK_NCC_ANS = 0x8B;
	static public final int START_PLAY_ACKIMAGE_REQ = 0x8C;
	static public final int START_PLAY_ACKIMAGE_ANS = 0x8D;
	static public final int CONNECT_THRU_IP_REQ = 0x90;
	static public final int CONNECT_THRU_IP_ANS = 0x91;
	static public final int PAUSE_PLAY_IMAGE_REQ = 0x94;
	static public final int PAUSE_PLAY_IMAGE_ANS = 0x95;
	
	static public final int CHANGE_VALUE_REQ = 0x96;
	static public final int CHANGE_VALUE_ANS = 0x97;
	static public final int GET_VALUE_REQ = 0x98;		
	static public final int GET_VALUE_ANS = 0x99;
	
	static public final int HIDE_SCREEN_REQ = 0x9C;		
	static public final int HIDE_SCREEN_ANS = 0x9D;
	
	static public final int TEST_PORT_REQ = 0x9E;		
	static public final int TEST_PORT_ANS = 0x9F;
	static public final int PLAY_VIDEO_REQ = 0xA0;
	static public final int PLAY_VIDEO_ANS = 0xA1;
	
	static public final int PLAY_AUDIO_REQ = 0xAE;		
	static public final int PLAY_AUDIO_ANS = 0xAF;	
	
	static public final int STOP_VIDEO_REQ = 0xA2;
	static public final int STOP_VIDEO_ANS = 0xA3;
	static public final int PAUSE_VIDEO_REQ = 0xA4;
	static public final int PAUSE_VIDEO_ANS = 0xA5;
	static public final int SET_VIDEO_VOL_REQ = 0xA8;
	static public final int SET_VIDEO_VOL_ANS = 0xA9;
	static public final int SEEK_VIDEO_REQ = 0xAA;
	static public final int SEEK_VIDEO_ANS = 0xAB;	
	static public final int GET_VIDEO_POS_REQ = 0xAC;
	static public final int GET_VIDEO_POS_ANS = 0xAD;
	static public final int GET_VIDEO_DUR_REQ = 0xB8;
	static public final int GET_VIDEO_DUR_ANS = 0xB9;
	
	static public final int SET_FRAME_BUFFER_REQ = 0xBA;
	static public final int SET_FRAME_BUFFER_ANS = 0xBB;
	
	static public final int PLAY_VIDEO_ADVANCED_REQ = 0xBC;
	static public final int PLAY_VIDEO_ADVANCED_ANS = 0xBD;
	
	static public final int SUPERVISOR_LOGIN_REQ = 0xB0;
	static public final int SUPERVISOR_LOGIN_ANS = 0xB1;
	static public final int SET_PRE_BUF_TIME_REQ = 0x8E;
	static public final int SET_PRE_BUF_TIME_ANS = 0x8F;
	static public final int GET_KEY_REQ = 0xB2;
	static public final int GET_KEY_ANS = 0xB3;
	
	static public final int CLEAR_SCREEN_REQ = 0xB6;
	static public final int CLEAR_SCREEN_ANS = 0xB7;
	
	// cmd_code
	static public final int START_PLAY_IMAGE_EVT = 0x86;
	/**
	 * These event codes reuse the numbers of the matching requests (START_PLAY_IMAGE_EVT and
	 * START_PLAY_IMAGE_REQ are both 0x86), so the handlers registered under them in
	 * m_RecvDataTable and m_EventCommandTable are the ones for the incoming event.
	 */
	static public final int START_PLAY_IMAGE_ACK = 0x87;
	static public final int STOP_PLAY_IMAGE_EVT = 0x88;
	static public final int STOP_PLAY_IMAGE_ACK = 0x89;
	static public final int STOP_VIDEO_EVT = 0xA2;		
	static public final int STOP_VIDEO_ACK = 0xA3;
	static public final int DEVICE_NOTICE_EVT = 0x9A;
	static public final int DEVICE_NOTICE_ACK = 0x9B;
	static public final int CHANGE_VALUE_EVT = 0x96;
	static public final int CHANGE_VALUE_ACK = 0x97;
	static public final int PAUSE_PLAY_IMAGE_EVT = 0x94;
	static public final int PAUSE_PLAY_IMAGE_ACK = 0x95;

	/**
	 * Local playback state kept in m_Status; within this class PAUSE_IMAGE is set only by
	 * OnPausePlayImage or SetStatus, while PauseVideo toggles between PLAY_VIDEO and PAUSE_VIDEO.
	 */
	static public enum STATUS {
		STATUS_STOP,
	    STATUS_PLAY_IMAGE,
		STATUS_PAUSE_IMAGE,
		STATUS_PLAY_VIDEO,
		STATUS_PAUSE_VIDEO
	};
		    
	/**
	 * Layout of an outgoing ack: the 8-byte command prefix, then the ack code and a one-byte
	 * result, written in that order by HandleRetVal.
	 */
	protected class EventAckType
	{
		byte[] sPrefix = new byte[8];
		byte ID;
		byte RET;
	}; 
	
    /**
     * Remembered by PlayAudio so RepeatMedia can replay audio with the same dual-mode setting.
     */
    protected boolean m_bDualModeSave;
    /**
     * Set true by PlayAudio and false by PlayVideo; RepeatMedia uses it to decide which one to
     * call again.
     */
    protected boolean m_bMediaIsAudio;
    /**
     * Handshake flag between InitPreBufThread, which clears it and then polls it, and the waiter
     * thread, which sets it once it holds m_PrebufCotex.
     */
    protected boolean m_bThreadInited;

	protected STATUS m_Status;
	/**
	 * Local mute flag; MuteUnmuteVolume flips it, and SetVideoVol calls MuteUnmuteVolume to unmute
	 * when a real volume is set while muted.
	 */
	protected boolean m_bMute;
	/**
	 * When true, CheckNCC reports success without asking the device.
	 */
	protected boolean m_bIgnoreNCC;
	/**
	 * Time in ms of the last sign of life: stamped at a successful Login and on each ROLL in
	 * OnDeviceAlive; AliveThread measures its timeout from it.
	 */
	protected long m_nAliveTimer;
	/**
	 * Alive timeout in seconds, default 20, so AliveThread gives up after 20000 ms without a ROLL.
	 */
	protected int m_nRnRTimeout;
	/**
	 * Gates the per-message ROCK and ROLL logging, which would otherwise fire every few seconds.
	 */
	protected boolean m_bLogAliveMsg;
	/**
	 * Protocol version from the device announcement, set by ConnectToDeviceThruIP; the Is* feature
	 * checks compare it with fixed thresholds.
	 */
	protected short m_usProtocolVersion;
	/**
	 * Last pre-buffer time sent by SetPreBufTime, used to skip resending an unchanged value.
	 */
	protected short m_usPreBufTime;
    /**
     * Feature bits cached by GetDeviceCap; for protocol 279 and later, bits 0x01 to 0x80 enable
     * the features tested by the Is* methods.
     */
    protected byte m_ucFuncBitFlag;
    protected byte m_ucFuncBitFlag2;

	/**
	 * Guards the pre-buffer wait: the waiter thread holds it until await releases it, and
	 * OnDeviceNotice and OnStopVideo take it to signal m_PrebufCond.
	 */
	protected Lock m_PrebufCotex = new ReentrantLock();
	protected Condition m_PrebufCond = m_PrebufCotex.newCondition();
	/**
	 * True while the waiter thread is about to await or is awaiting; OnDeviceNotice polls it so
	 * that its signal is not sent before anyone waits.
	 */
	protected boolean m_bPrebufWaiting;
	/**
	 * The current pre-buffer waiter thread; InitPreBufThread passes the previous one to
	 * ResetThreadPtr before starting a new one.
	 */
	protected Thread m_PreBufThreadPtr;
	protected EventAckType m_EventAck;
    
	/**
	 * Shared answer buffer of 8192 bytes (65536/8): the Recv*Param handlers fill it and request
	 * methods read it right after RequestCommand returns, so a reply holds only until the next
	 * request reuses the buffer.
	 */
	protected ByteBuffer m_pParameter;
	/**
	 * A limit of 0 means no extra data; HandleRetVal resets the limit to 0 after each ack, so
	 * extra data goes out with one ack only.
	 */
	protected ByteBuffer m_strAckData; // extra data sent with event acks, used in REFRESH_SCREEN_ACK
	
	/**
	 * Sets the default state and the ack and alive prefixes, then fills both 256-entry tables with
	 * empty holders before registering the handlers for the codes this client knows.
	 */
	CmdClient() throws WPSException {		 
		m_Status = STATUS.STATUS_STOP;
		m_bMute = false;
		m_bIgnoreNCC = false;
		m_bPrebufWaiting = false;
		m_PreBufThreadPtr = null;
		m_nRnRTimeout = 20;
		m_bLogAliveMsg = false;
		m_EventAck = new EventAckType();
		// Copies the 6 bytes of "wppcmd" into the 8-byte prefix and leaves the last two bytes
		// zero; the same array serves as the command prefix and as the start of every ack.
		System.arraycopy(new String("wppcmd").getBytes(), 0, m_EventAck.sPrefix, 0, 6); 
				
		SetCmdPrefix(m_EventAck.sPrefix, 8);
		// This 8-byte custom prefix matches the first 8 bytes of the "wppaliveROCK" message that
		// AliveThread writes.
		SetCustCmdPrefix(new String("wppalive").getBytes());
		
		// 8192 bytes covers the largest reply read here: a device-capability answer with both
		// counts at 255 takes 42+255+2+255*20+256 = 5655 bytes.
		m_pParameter = ByteBuffer.allocate(65536/8);
		m_strAckData = ByteBuffer.allocate(32);
		// Limit 0 marks that no extra ack data is queued until a handler such as OnRefreshScreen
		// fills it.
		m_strAckData.limit(0);

		// Every code 0..255 gets an empty holder first, so setOnEventListener can be called on any
		// slot and a lookup by any byte code finds an object.
		for (int i=0; i<256; i++) {
			m_RecvDataTable[i] = new RecvDataPtr();
			m_EventCommandTable[i] = new EventCommandPtr();	
		}		
		// Answer readers: each one reads its reply's payload from m_Socket into m_pParameter,
		// sized by the reply layout.
		m_RecvDataTable[DEVICE_CAP_ANS].setOnEventListener(
				new RecvDataPtr.RecvData() {
					public int function(ByteBuffer strBuffer) throws WPSException {
						return RecvDeviceCapParam(strBuffer);
					}
				});

		m_RecvDataTable[DEVICE_STATUS_ANS].setOnEventListener(
				new RecvDataPtr.RecvData() {
					public int function(ByteBuffer strBuffer) throws WPSException {
						return Recv2ByteParam(strBuffer);
					}
				});

		m_RecvDataTable[LOGIN_ANS].setOnEventListener(
				new RecvDataPtr.RecvData() {
					public int function(ByteBuffer strBuffer) throws WPSException {
						return Recv1ByteParam(strBuffer);
					}
				});
		
		m_RecvDataTable[START_PLAY_IMAGE_ANS].setOnEventListener(
				new RecvDataPtr.RecvData() {
					public int function(ByteBuffer strBuffer) throws WPSException {
						return Recv1ByteParam(strBuffer);
					}
				});
		// Device events get two entries under the same code: the RecvData reader pulls the event
		// payload off the socket, and the EventCommand handler receives the event data as pData;
		// here the first byte is the split passed to OnStartPlayImage.
		m_EventCommandTable[START_PLAY_IMAGE_EVT].setOnEventListener(
				new EventCommandPtr.EventCommand() {
					public int function(byte[] pData) {
						return OnStartPlayImage(pData[0]);
					}
				});	
		m_RecvDataTable[START_PLAY_IMAGE_EVT].setOnEventListener(
				new RecvDataPtr.RecvData() {
					public int function(ByteBuffer strBuffer) throws WPSException {
						return Recv1ByteData(strBuffer);
					}
				});

		m_RecvDataTable[STOP_PLAY_IMAGE_ANS].setOnEventListener(
				new RecvDataPtr.RecvData() {
					public int function(ByteBuffer strBuffer) throws WPSException {
						return Recv1ByteParam(strBuffer);
					}
				});

		m_RecvDataTable[CHECK_NCC_ANS].setOnEventListener(
				new RecvDataPtr.RecvData() {
					public int function(ByteBuffer strBuffer) throws WPSException {
						return Recv1ByteParam(strBuffer);
					}
				});

		m_RecvDataTable[START_PLAY_ACKIMAGE_ANS].setOnEventListener(
				new RecvDataPtr.RecvData() {
					public int function(ByteBuffer strBuffer) throws WPSException {
						return Recv1ByteParam(strBuffer);
					}
				});

		m_RecvDataTable[CONNECT_THRU_IP_ANS].setOnEventListener(
				new RecvDataPtr.RecvData() {
					public int function(ByteBuffer strBuffer) throws WPSException {
						return RecvConnectToDeviceThruIPParam(strBuffer);
					}
				});
				
		m_RecvDataTable[PAUSE_PLAY_IMAGE_ANS].setOnEventListener(
				new RecvDataPtr.RecvData() {
					public int function(ByteBuffer strBuffer) throws WPSException {
						return Recv1ByteParam(strBuffer);
					}
				});
		m_EventCommandTable[PAUSE_PLAY_IMAGE_EVT].setOnEventListener(
				new EventCommandPtr.EventCommand() {
					public int function(byte[] pData) {
						return OnPausePlayImage(pData[0]);
					}
				});	
		m_RecvDataTable[PAUSE_PLAY_IMAGE_EVT].setOnEventListener(
				new RecvDataPtr.RecvData() {
					public int function(ByteBuffer strBuffer) throws WPSException {
						return Recv1ByteData(strBuffer);
					}
				});	
		
		m_RecvDataTable[CHANGE_VALUE_ANS].setOnEventListener(
				new RecvDataPtr.RecvData() {
					public int function(ByteBuffer strBuffer) throws WPSException {
						return Recv1ByteParam(strBuffer);
					}
				});
		m_RecvDataTable[GET_VALUE_ANS].setOnEventListener(
				new RecvDataPtr.RecvData() {
					public int function(ByteBuffer strBuffer) throws WPSException {
						return RecvGetValueParam(strBuffer);
					}
				});

		m_RecvDataTable[HIDE_SCREEN_ANS].setOnEventListener(
				new RecvDataPtr.RecvData() {
					public int function(ByteBuffer strBuffer) throws WPSException {
						return Recv1ByteParam(strBuffer);
					}
				});
		
		m_RecvDataTable[CLEAR_SCREEN_ANS].setOnEventListener(
				new RecvDataPtr.RecvData() {
					public int function(ByteBuffer strBuffer) throws WPSException {
						return Recv1ByteParam(strBuffer);
					}
				});

		m_RecvDataTable[TEST_PORT_ANS].setOnEventListener(
				new RecvDataPtr.RecvData() {
					public int function(ByteBuffer strBuffer) throws WPSException {
						return Recv2ByteParam(strBuffer);
					}
				});

		m_RecvDataTable[PLAY_VIDEO_ANS].setOnEventListener(
				new RecvDataPtr.RecvData() {
					public int function(ByteBuffer strBuffer) throws WPSException {
						return Recv1ByteParam(strBuffer);
					}
				});
		m_RecvDataTable[PLAY_AUDIO_ANS].setOnEventListener(
				new RecvDataPtr.RecvData() {
					public int function(ByteBuffer strBuffer) throws WPSException {
						return Recv1ByteParam(strBuffer);
					}
				});
		
		m_RecvDataTable[STOP_VIDEO_ANS].setOnEventListener(
				new RecvDataPtr.RecvData() {
					public int function(ByteBuffer strBuffer) throws WPSException {
						return Recv1ByteParam(strBuffer);
					}
				});
		
		m_RecvDataTable[PAUSE_VIDEO_ANS].setOnEventListener(
				new RecvDataPtr.RecvData() {
					public int function(ByteBuffer strBuffer) throws WPSException {
						return Recv1ByteParam(strBuffer);
					}
				});
		
		m_RecvDataTable[SET_VIDEO_VOL_ANS].setOnEventListener(
				new RecvDataPtr.RecvData() {
					public int function(ByteBuffer strBuffer) throws WPSException {
						return Recv1ByteParam(strBuffer);
					}
				});
		
		m_RecvDataTable[SEEK_VIDEO_ANS].setOnEventListener(
				new RecvDataPtr.RecvData() {
					public int function(ByteBuffer strBuffer) throws WPSException {
						return Recv1ByteParam(strBuffer);
					}
				});

		m_RecvDataTable[GET_VIDEO_POS_ANS].setOnEventListener(
				new RecvDataPtr.RecvData() {
					public int function(ByteBuffer strBuffer) throws WPSException {
						return Recv4ByteParam(strBuffer);
					}
				});
		
		m_RecvDataTable[SUPERVISOR_LOGIN_ANS].setOnEventListener(
				new RecvDataPtr.RecvData() {
					public int function(ByteBuffer strBuffer) throws WPSException {
						return Recv1ByteParam(strBuffer);
					}
				});
		
		m_RecvDataTable[GET_KEY_ANS].setOnEventListener(
				new RecvDataPtr.RecvData() {
					public int function(ByteBuffer strBuffer) throws WPSException {
						return Recv4ByteParam(strBuffer);
					}
				});
		
		m_RecvDataTable[GET_VIDEO_DUR_ANS].setOnEventListener(
				new RecvDataPtr.RecvData() {
					public int function(ByteBuffer strBuffer) throws WPSException {
						return RecvVideoDurationParam(strBuffer);
					}
				});
		
		m_RecvDataTable[SET_FRAME_BUFFER_ANS].setOnEventListener(
				new RecvDataPtr.RecvData() {
					public int function(ByteBuffer strBuffer) throws WPSException {
						return RecvSetFrameBufferParam(strBuffer);
					}
				});
		
		m_RecvDataTable[SET_PRE_BUF_TIME_ANS].setOnEventListener(
				new RecvDataPtr.RecvData() {
					public int function(ByteBuffer strBuffer) throws WPSException {
						return Recv1ByteParam(strBuffer);
					}
				});
		
		m_EventCommandTable[STOP_PLAY_IMAGE_EVT].setOnEventListener(
				new EventCommandPtr.EventCommand() {
					public int function(byte[] pData) {
						return OnStopPlayImage(pData[0]);
					}
				});		
		m_RecvDataTable[STOP_PLAY_IMAGE_EVT].setOnEventListener(
				new RecvDataPtr.RecvData() {
					public int function(ByteBuffer strBuffer) throws WPSException {
						return Recv1ByteData(strBuffer);
					}
				});		

		// Device notice event: a one-byte message code, handled in OnDeviceNotice.
		m_EventCommandTable[DEVICE_NOTICE_EVT].setOnEventListener(
				new EventCommandPtr.EventCommand() {
					public int function(byte[] pData) {
						return OnDeviceNotice(pData);
					}
				});		
		m_RecvDataTable[DEVICE_NOTICE_EVT].setOnEventListener(
				new RecvDataPtr.RecvData() {
					public int function(ByteBuffer strBuffer) throws WPSException {
						return Recv1ByteData(strBuffer);
					}
				});		
		
		// Stop-video event: RecvStopVideoData reads 1+2+256+4 = 263 bytes, the same layout that
		// OnStopVideoImpl unpacks.
		m_EventCommandTable[STOP_VIDEO_EVT].setOnEventListener(
				new EventCommandPtr.EventCommand() {
					public int function(byte[] pData) {
						return OnStopVideoImpl(pData);
					}
				});		
		m_RecvDataTable[STOP_VIDEO_EVT].setOnEventListener(
				new RecvDataPtr.RecvData() {
					public int function(ByteBuffer strBuffer) throws WPSException {
						return RecvStopVideoData(strBuffer);
					}
				});
		
		// Change-value event: RecvChangeValueData reads 64 bytes, which OnChangeValueImpl splits
		// 32/32 into name and value.
		m_EventCommandTable[CHANGE_VALUE_EVT].setOnEventListener(
				new EventCommandPtr.EventCommand() {
					public int function(byte[] pData) {
						return OnChangeValueImpl(pData);
					}
				});			
		m_RecvDataTable[CHANGE_VALUE_EVT].setOnEventListener(
				new RecvDataPtr.RecvData() {
					public int function(ByteBuffer strBuffer) throws WPSException {
						return RecvChangeValueData(strBuffer);
					}
				});		
		
		// Refresh-screen event: 15 payload bytes are read, and OnRefreshScreen returns 1 and
		// queues 14 zero bytes to travel with the ack.
		m_EventCommandTable[REFRESH_SCREEN_EVT].setOnEventListener(
				new EventCommandPtr.EventCommand() {
					public int function(byte[] Reserved) {
						return OnRefreshScreen(Reserved);
					}
				});	
		m_RecvDataTable[REFRESH_SCREEN_EVT].setOnEventListener(
				new RecvDataPtr.RecvData() {
					public int function(ByteBuffer strBuffer) throws WPSException {
						return Recv15ByteData(strBuffer);
					}
				});
		
		// Relay, keyboard, mouse and string-input events have readers sized 7, 19, 7 and 16 plus
		// the string length; their handlers in this class return -1.
		m_EventCommandTable[RELAY_EVT].setOnEventListener(
				new EventCommandPtr.EventCommand() {
					public int function(byte[] pData) {
						return OnRelayCommand(pData);
					}
				});		
		m_RecvDataTable[RELAY_EVT].setOnEventListener(
				new RecvDataPtr.RecvData() {
					public int function(ByteBuffer strBuffer) throws WPSException {
						return Recv7BytesData(strBuffer);
					}
				});		

		m_EventCommandTable[KEYBOARD_EVT].setOnEventListener(
				new EventCommandPtr.EventCommand() {
					public int function(byte[] pData) {
						return OnKeyboardCommand(pData);
					}
				});		
		m_RecvDataTable[KEYBOARD_EVT].setOnEventListener(
				new RecvDataPtr.RecvData() {
					public int function(ByteBuffer strBuffer) throws WPSException {
						return Recv19BytesData(strBuffer);
					}
				});		

		m_EventCommandTable[MOUSE_EVT].setOnEventListener(
				new EventCommandPtr.EventCommand() {
					public int function(byte[] pData) {
						return OnMouseCommand(pData);
					}
				});		
		m_RecvDataTable[MOUSE_EVT].setOnEventListener(
				new RecvDataPtr.RecvData() {
					public int function(ByteBuffer strBuffer) throws WPSException {
						return Recv7BytesData(strBuffer);
					}
				});		

		m_EventCommandTable[STRINGINPUT_EVT].setOnEventListener(
				new EventCommandPtr.EventCommand() {
					public int function(byte[] pData) {
						return OnStringInput(pData);
					}
				});		
		m_RecvDataTable[STRINGINPUT_EVT].setOnEventListener(
				new RecvDataPtr.RecvData() {
					public int function(ByteBuffer strBuffer) throws WPSException {
						return RecvStringInputData(strBuffer);
					}
				});		


	}
	
	/**
	 * Reads the single payload byte of a one-byte event into the caller's buffer; clear followed
	 * by limit(1) lets the read fill at most one byte, so the following bytes stay in the socket.
	 */
	protected int Recv1ByteData(ByteBuffer strBuffer) throws WPSException
	{
		strBuffer.clear();
		strBuffer.limit(1);
		int nRet = ReadSocket(m_Socket, strBuffer);
		Log.d(TAG, String.format("CmdClient:: Recv1ByteData %#2x", strBuffer.get(0)));
		
		return nRet;
	}
	
	/**
	 * Fifteen bytes of refresh-event payload; OnRefreshScreen does not look at them.
	 */
	protected int Recv15ByteData(ByteBuffer strBuffer) throws WPSException // 0x70 refresh
	{
		Log.v(TAG, "CmdClient:: Recv15ByteData");
		strBuffer.clear();
		strBuffer.limit(15);
		return ReadSocket(m_Socket, strBuffer);
	}
	
	protected int Recv7BytesData(ByteBuffer strBuffer) throws WPSException // 0xF0 relay, 0xF2 mouse
	{
		Log.v(TAG, "CmdClient:: Recv7ByteData");
		strBuffer.clear();
		strBuffer.limit(7);
		return ReadSocket(m_Socket, strBuffer);
	}
	
	protected int Recv19BytesData(ByteBuffer strBuffer) throws WPSException // 0xF1 .. keyboard
	{
		strBuffer.clear();
		strBuffer.limit(19);
		return ReadSocket(m_Socket, strBuffer);
	}
			
	protected int RecvStopVideoData(ByteBuffer strBuffer) throws WPSException // 0xA2 followed by type, URL length, URL and stop info
	{
		Log.v(TAG, "CmdClient:: RecvStopVideoData");
		strBuffer.clear();
		strBuffer.limit(3);
		ReadSocket(m_Socket, strBuffer); // type + 2-byte URL len
		// The absolute getShort leaves the position unchanged, and its result is not kept; the URL
		// field that follows is read at its fixed 256-byte size.
		strBuffer.getShort(1);
		short URL_LEN = 256; // URL field has a fixed size
		// The limit grows from 3 to 3+256+4 = 263, so the second read continues after the first
		// three bytes.
		strBuffer.limit(strBuffer.limit() + URL_LEN + 4);
		return ReadSocket(m_Socket, strBuffer); // URL + 4-byte info
	}
	
	protected int RecvChangeValueData(ByteBuffer strBuffer) throws WPSException // 0x96 followed key & string
	{
		Log.v(TAG, "CmdClient:: RecvChangeValueData");
		strBuffer.clear();
		strBuffer.limit(32+32);
		return ReadSocket(m_Socket, strBuffer);
	}
		
	protected int RecvStringInputData(ByteBuffer strBuffer) throws WPSException // 0xF5 followed string
	{
		Log.v(TAG, "CmdClient:: RecvStringInputData");
		strBuffer.clear();
		short STRING_LEN;
		strBuffer.limit(16); // 4-byte info + 12-byte reserved
		ReadSocket(m_Socket, strBuffer);
		// Rewind to parse the header: bytes 0-1 are skipped and bytes 2-3 hold the string length,
		// big-endian as ByteBuffer reads by default.
		strBuffer.rewind();
		strBuffer.getShort();
		STRING_LEN = strBuffer.getShort();
		// Rejects a negative length or one that would not fit after the 16-byte header; with a
		// 64-byte buffer, for example, at most 48 string bytes are accepted.
		if (STRING_LEN < 0 || STRING_LEN > strBuffer.capacity() - 16)
			throw new WPSException(Error.JAVA_EXCEPTION, null, null, null);
		// With length 5 the limit becomes 21 and the string is read into bytes 16..20; a zero
		// length reads nothing more.
		strBuffer.limit(16+STRING_LEN);
		int nLen = 0;
		if (STRING_LEN > 0) {
			strBuffer.position(16); 
			nLen = ReadSocket(m_Socket, strBuffer);
		}
 		// Returns the header size plus the string bytes read, 16 + 5 = 21 in that example, rather
 		// than the count from the first read.
 		return 2+2+12 + nLen;
	}

	/**
	 * Reads the one-byte answer into m_pParameter[0]; callers rewind m_pParameter and read it as
	 * an unsigned value.
	 */
	protected int Recv1ByteParam(ByteBuffer strBuffer) throws WPSException
	{
		int nLen = 0;
		m_pParameter.clear();
		m_pParameter.limit(1);
		nLen += ReadSocket(m_Socket, m_pParameter);
		m_pParameter.rewind();
		int R = UnsignedByte.unsignedByteToInt(m_pParameter.get());
		Log.d(TAG, String.format("CmdClient:: Recv1ByteParam %#2x", R));
		
		return nLen;
	}
	
	/**
	 * Two-byte answer, used for device-status and test-port replies; GetDeviceStatus copies both
	 * bytes and TestPort takes the second.
	 */
	protected int Recv2ByteParam(ByteBuffer strBuffer) throws WPSException
	{
		int nLen = 0;
		m_pParameter.clear();
		m_pParameter.limit(2);
		nLen += ReadSocket(m_Socket, m_pParameter);
		m_pParameter.rewind();
		int R1 = UnsignedByte.unsignedByteToInt(m_pParameter.get());
		int R2 = UnsignedByte.unsignedByteToInt(m_pParameter.get());
		Log.d(TAG, String.format("CmdClient:: Recv2ByteParam %#2x %#2x", R1, R2));
        
		return nLen;
	}
	
	/**
	 * Four-byte answer for the video position and the key; GetVideoPos reads it as one big-endian
	 * int, and GetKey copies the raw bytes.
	 */
	protected int Recv4ByteParam(ByteBuffer strBuffer) throws WPSException
	{
		int nLen = 0;
		m_pParameter.clear();
		m_pParameter.limit(4);
		nLen += ReadSocket(m_Socket, m_pParameter);
		m_pParameter.rewind();
		int R0 = UnsignedByte.unsignedByteToInt(m_pParameter.get());
		int R1 = UnsignedByte.unsignedByteToInt(m_pParameter.get());
		int R2 = UnsignedByte.unsignedByteToInt(m_pParameter.get());
		int R3 = UnsignedByte.unsignedByteToInt(m_pParameter.get());
		Log.d(TAG, String.format("CmdClient:: Recv2ByteParam %#2x %#2x %#2x %#2x", R0, R1, R2, R3));
        
		return nLen;
	}
	
	/**
	 * Reads a variable-length capability reply in steps, each extending the limit of m_pParameter
	 * so the next read appends: 42 fixed bytes whose last is the internal-format count, that many
	 * bytes, 2 more whose last is the video-format count, count*20 name bytes, then 256 fixed
	 * bytes.
	 */
	protected int RecvDeviceCapParam(ByteBuffer strBuffer) throws WPSException
	{
		int nLen = 0;
		int nMAX_INTERNAL_FORMAT_COUNT = 0;
		int nMAX_VIDEO_FORMAT_COUNT = 0;
		final int nMAX_VIDEO_FORMAT_STRING_SIZE = 20;
		
		m_pParameter.clear();
		m_pParameter.limit(42); 
		nLen += ReadSocket(m_Socket, m_pParameter);
		// Setting the position to limit-1 and calling get reads the count byte and leaves the
		// position at the old limit, where the next read must start.
		m_pParameter.position(m_pParameter.limit()-1);
		nMAX_INTERNAL_FORMAT_COUNT = UnsignedByte.unsignedByteToInt(m_pParameter.get());
		// Example: counts 3 and 2 give 42+3+2+2*20+256 = 343 bytes in total.
		if (nMAX_INTERNAL_FORMAT_COUNT > 0) {
			m_pParameter.limit(m_pParameter.limit()+nMAX_INTERNAL_FORMAT_COUNT); 
			nLen += ReadSocket(m_Socket, m_pParameter);
		}
		m_pParameter.limit(m_pParameter.limit()+2); 
		nLen += ReadSocket(m_Socket, m_pParameter);
		m_pParameter.position(m_pParameter.limit()-1); 
		nMAX_VIDEO_FORMAT_COUNT = UnsignedByte.unsignedByteToInt(m_pParameter.get());
		if (nMAX_VIDEO_FORMAT_COUNT > 0) {
			m_pParameter.limit(m_pParameter.limit()+nMAX_VIDEO_FORMAT_COUNT*nMAX_VIDEO_FORMAT_STRING_SIZE); 
			nLen += ReadSocket(m_Socket, m_pParameter);
		}
		m_pParameter.limit(m_pParameter.limit()+256); 
		nLen += ReadSocket(m_Socket, m_pParameter);
		
		return nLen;
	}	
	
	/**
	 * Reads a fixed-size device announcement of DevAnnounceType.ANNOUNCE_SIZE bytes for
	 * ConnectToDeviceThruIP to parse.
	 */
	protected int RecvConnectToDeviceThruIPParam(ByteBuffer strBuffer) throws WPSException
	{
		Log.v(TAG, String.format("CmdClient:: RecvConnectToDeviceThruIPParam"));
		int nLen = 0;
		m_pParameter.clear();
		m_pParameter.limit(DevAnnounceType.ANNOUNCE_SIZE);
		nLen += ReadSocket(m_Socket, m_pParameter);
		
		return nLen;
	}
	
	/**
	 * 32-byte value answer; GetValue copies exactly these 32 bytes to its caller.
	 */
	protected int RecvGetValueParam(ByteBuffer strBuffer) throws WPSException
	{
		Log.v(TAG, String.format("CmdClient:: RecvGetValueParam"));
		int nLen = 0;

		m_pParameter.clear();
		m_pParameter.limit(32); 
		nLen += ReadSocket(m_Socket, m_pParameter);
		m_pParameter.rewind();
		
		return nLen;
	}
	
	protected int RecvVideoDurationParam(ByteBuffer strBuffer) throws WPSException 
	{
		Log.v(TAG, String.format("CmdClient:: RecvVideoDurationParam"));
		int nLen = 0;
		m_pParameter.clear();
		m_pParameter.limit(4+4+4+4+4);
		nLen += ReadSocket(m_Socket, m_pParameter);
		// Twenty bytes (five 4-byte fields) are read, but the limit is cut to 4, so only the first
		// field is exposed; GetVideoDuration reads it as an int.
		m_pParameter.limit(4);
		return nLen;
	}
	
	/**
	 * 21-byte reply that SET_FB parses into the width, height, bpp and colour space that
	 * SetFrameBuffer hands back.
	 */
	protected int RecvSetFrameBufferParam(ByteBuffer strBuffer) throws WPSException
	{
		Log.v(TAG, "CmdClient:: RecvSetFrameBufferParam");
		int nLen = 0;
		
		m_pParameter.clear();
		m_pParameter.limit(21);
		nLen += ReadSocket(m_Socket, m_pParameter);
		m_pParameter.rewind();

		return nLen;
	}
		
	static public int ipToInt(String addr) {
		String[] addrArray = addr.split("\\.");
		int num = 0;
		for (int i = 0; i < addrArray.length; i++) {
			int power = 3 - i;
			num += Integer.parseInt(addrArray[i]) << (power * 8);
		}
		return num;
	}
	
	/**
	 * Stores the non-loopback IPv4 addresses of all interfaces in szIP from index 0 and returns
	 * how many were stored; a SocketException is logged and the count so far is returned. The
	 * caller must size szIP for all of them.
	 */
	public int getAvailableNICAddress(String szIP[]) 
	{		
		int idx = 0;
		try { 
			Enumeration en = NetworkInterface.getNetworkInterfaces(); 
			while (en.hasMoreElements()) { 
				NetworkInterface intf = (NetworkInterface) en.nextElement();
				Log.d(TAG, "CmdClient:: Found NIC = " + intf.getName());
				Enumeration enumIpAddr = intf.getInetAddresses(); 
				while (enumIpAddr.hasMoreElements()) {
					InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						Log.d(TAG, "CmdClient:: Found non-loopback address = " + inetAddress.getHostAddress());
						// Textual IPv6 addresses contain a colon, so only IPv4 addresses are
						// stored.
						if (inetAddress.getHostAddress().toString().indexOf(":") == -1) { // skip IPv6
							szIP[idx] = inetAddress.getHostAddress().toString(); 
							idx++;
						}
					}
				} 
			} 
		} catch (SocketException e) { 
			Log.e(TAG, "CmdClient:: ", e);
		}		
		return idx;
	}
	
	int DeviceDiscover(Vector<DevAnnounceType> vecDevAnnounce, boolean bCancelDiscover, boolean bOneDevOnly, short usPortBegin, short usPortEnd, int nTimeout ) throws WPSException
	{				
		Log.d(TAG, String.format("CmdClient:: DeviceDiscover %s %d %d %d", bOneDevOnly, usPortBegin, usPortEnd, nTimeout));
			
		String szIP[] = new String[10];
		int numNIC = getAvailableNICAddress(szIP);
		
		// The wildcard address takes the slot after the last NIC, so numNIC is at least 1 and the
		// division below never divides by zero.
		szIP[numNIC] = "0.0.0.0";
		numNIC += 1;
        
		// Splits the total timeout across addresses, rounding up: 10 over 3 addresses gives 3 + 1
		// = 4 each, so the whole run may take slightly longer than nTimeout.
		int raceTimeout = nTimeout / numNIC + ( ( (nTimeout % numNIC) != 0 ) ? 1 : 0 );
		
		for (int i = 0; i < numNIC; i++) {

			ByteBuffer DevAnnounce =  ByteBuffer.allocate(8192);
			int RET = WPSUtilJniWrapper.DeviceDiscover( ipToInt(szIP[i]), DevAnnounce.array(), usPortBegin, usPortEnd, raceTimeout); 
			if ( RET != 0 ) {
				// The message shows the range as begin to end-1; ports 5000 and 5010, for example,
				// print as [5000, 5009].
				String stm = "[" + usPortBegin + ", "+ (usPortEnd-1) + "]";
				throw new WPSException(Error.CMD_NO_SOCK_INIT, stm, null, null);
			}

			DevAnnounce.rewind();
			while (DevAnnounce.hasRemaining()) {
				DevAnnounceType announce = new DevAnnounceType();
				
				try {			
					// A false from setDataSeries ends parsing of this buffer; any exception during
					// parsing or comparison becomes a WPSException with the cause attached.
					if (announce.setDataSeries(DevAnnounce) == false)
						break;
					
					boolean bExist = false;
					for (int idx = 0; idx < vecDevAnnounce.size(); idx++) { //Remove duplicated items
						if (vecDevAnnounce.elementAt(idx).IP_Address.equals(announce.IP_Address)) {
							bExist = true;
							break;
						}
					}
					if (!bExist)
						vecDevAnnounce.addElement(announce);
					
				} catch (Exception e) {
					throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
				}
            }	
		}; // end for NIC
				
		return 0;
	}
	
	/**
	 * Closes any previous connection first, which also resets m_Status to STOP, and returns
	 * m_nErrorCode whether or not the open succeeded.
	 */
	public int OpenConnect(String szHost, Vector<Short> vecPort, int nTimeout) throws WPSException
	{
		Log.d(TAG, String.format("CmdClient:: OpenConnect %s %d", szHost, vecPort.size()));
				
		CloseConnect();
		if (super.OpenConnect(szHost, vecPort, false, nTimeout) < 0)
			return m_nErrorCode;
		else {		
			m_Status = STATUS.STATUS_STOP;
			return m_nErrorCode;
		}
	}

	public int OpenConnect(InetAddress addrHost, Vector<Short> vecPort, int nTimeout) throws WPSException
	{
		return OpenConnect(addrHost.getHostAddress(), vecPort, nTimeout);
	}
		
	/**
	 * Sends an empty capability request, parses the reply in m_pParameter into DeviceCap, and
	 * caches its two flag bytes for the Is* feature checks, so this call must come before those
	 * checks are relied on.
	 */
	public int GetDeviceCap(DeviceCapType DeviceCap) throws WPSException
	{
		Log.v(TAG, String.format("CmdClient:: GetDeviceCap"));
		
		String str = new String("");
		final byte[] emptyStr = str.getBytes();
		RequestCommand(DEVICE_CAP_REQ, DEVICE_CAP_ANS, "GetDeviceCap", emptyStr, true, 10);
		try {
			DeviceCap.setData(m_pParameter);
			m_ucFuncBitFlag = DeviceCap.FUNC_BIT_FLAG;
			m_ucFuncBitFlag2 = DeviceCap.FUNC_BIT_FLAG2;
		} catch (Exception e) {
			throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
		}
		Log.d(TAG, String.format("CmdClient:: RecvDeviceCapParam w:%d h:%d bpp:%d abpp:%d iw:%d ih:%d iabpp:%d fbf:%#2x fbf2:%#2x max_vol:%d cur_vol:%d", 
				DeviceCap.CUR_DISP_W, DeviceCap.CUR_DISP_H,DeviceCap.CUR_DISP_BPP,DeviceCap.CUR_DISP_ACTUAL_BPP,
				DeviceCap.INIT_DISP_W, DeviceCap.INIT_DISP_H, DeviceCap.INIT_DISP_ACTUAL_BPP,
				DeviceCap.FUNC_BIT_FLAG, DeviceCap.FUNC_BIT_FLAG2, 
				DeviceCap.MAX_VOL_LEVEL, DeviceCap.CURRENT_VOL_LEVEL	));

		return m_nErrorCode;
	}
	
	/**
	 * DEV_STATUS must hold at least two bytes; it receives the raw two-byte answer.
	 */
	public int GetDeviceStatus(byte[] DEV_STATUS) throws WPSException
	{
		Log.v(TAG, "CmdClient:: GetDeviceStatus");
		
		String str = new String("");
		final byte[] emptyStr = str.getBytes();
		RequestCommand(DEVICE_STATUS_REQ, DEVICE_STATUS_ANS, "GetDeviceStatus", emptyStr, true, 10);

		m_pParameter.rewind();
		try {
			DEV_STATUS[0] = m_pParameter.get();
			DEV_STATUS[1] = m_pParameter.get();
		} catch (Exception e) {
			throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
		}
		
		return m_nErrorCode;
	}
	
	/**
	 * Builds a 60-byte login frame: the user name in UTF-8 at offset 0 (up to 48 bytes), the
	 * 4-byte address of the connected peer at 48, and the ASCII password at 52; a password longer
	 * than 8 bytes throws BufferOverflowException.
	 */
	public int Login(String szUserName, String szPwd) throws WPSException
	{
		Log.d(TAG, String.format("CmdClient:: Login %s", szUserName));
		
		ByteBuffer buf = ByteBuffer.allocate(48+4+8);
		buf.limit(48+4+8);
		try{
			buf.put(szUserName.getBytes("UTF-8"));
			buf.position(48);		
			byte[] ip = m_Socket.socket().getInetAddress().getAddress();
			buf.put(ip);
			
			buf.put(szPwd.getBytes("US-ASCII"));
			RequestCommand(LOGIN_REQ, LOGIN_ANS, "Login", buf.array(), true, 10);
			m_pParameter.rewind();
			int RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());
			// Only an answer of 1 starts the keepalive; the timer is stamped before the thread
			// starts, so the thread's first check does not measure from an old or zero timestamp.
			if (1 == RET) {			
				m_nAliveTimer = System.currentTimeMillis();
				AliveThread(m_pThreadGroup, "AliveThread");
			}
			return RETURN(RET);
		} catch (UnsupportedEncodingException e) {
			throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
		}	
	}
	
	/**
	 * Moves the status to PLAY_IMAGE before the request and keeps it only for a nonzero answer:
	 * from STOP, an answer of 1 leaves PLAY_IMAGE, while an answer of 0 or an exception puts STOP
	 * back.
	 */
	public int StartPlayImage(byte ucSplit) throws WPSException
	{			
		Log.d(TAG, String.format("CmdClient:: StartPlayImage %02x %s", ucSplit, m_Status));
			
		boolean bIgnoreRestore = false;
		final STATUS lastStat = m_Status;
		m_Status = STATUS.STATUS_PLAY_IMAGE;
		
		ByteBuffer strData = ByteBuffer.allocate(1);
		strData.put(ucSplit);
		
		try {
			RequestCommand(START_PLAY_IMAGE_REQ, START_PLAY_IMAGE_ANS, "StartPlayImage", strData.array(), true, 10);
		} catch (WPSException e) {
			if (!bIgnoreRestore)
				m_Status = lastStat;
			throw e; 
		}

		m_pParameter.rewind();
		int RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());
		
		Log.d(TAG, String.format("CmdClient:: StartPlayImage RET %#2x", RET));
		if (0 != RET)
			bIgnoreRestore = true;
		if (!bIgnoreRestore)
			m_Status = lastStat;
		
		return RETURN(RET);		
	}
		
	/**
	 * Same status rule as StartPlayImage, using the ack-image request codes; IsStartPlayAckImage
	 * tells whether the device's protocol is new enough for them.
	 */
	public int StartPlayAckImage(byte ucSplit) throws WPSException
	{
		Log.d(TAG, String.format("CmdClient:: StartPlayAckImage %#2X %s", ucSplit, m_Status));
			
		boolean bIgnoreRestore = false;
		final STATUS lastStat = m_Status;
		m_Status = STATUS.STATUS_PLAY_IMAGE;
		
		ByteBuffer strData = ByteBuffer.allocate(1);
		strData.put(ucSplit);
		
		try {
			RequestCommand(START_PLAY_ACKIMAGE_REQ, START_PLAY_ACKIMAGE_ANS, "StartPlayAckImage", strData.array(), true, 10);
		} catch (WPSException e) {
			if (!bIgnoreRestore)
				m_Status = lastStat;
			throw e; 
		}
		m_pParameter.rewind();
		int RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());

		Log.d(TAG, String.format("CmdClient:: StartPlayAckImage RET %#2x", RET));
		if (0 != RET)
			bIgnoreRestore = true;
		if (!bIgnoreRestore)
			m_Status = lastStat;

		return RETURN(RET);
	}
	
	/**
	 * Sends only when bNoCheck is set or an image is playing or paused; otherwise it returns
	 * RETURN(1) without contacting the device.
	 */
	public int StopPlayImage(byte ucSplit, boolean bNoCheck) throws WPSException
	{			
		Log.d(TAG, String.format("CmdClient:: StopPlayImage %#2x %s", ucSplit, m_Status));
			
		if (bNoCheck || STATUS.STATUS_PLAY_IMAGE == m_Status || STATUS.STATUS_PAUSE_IMAGE == m_Status) {
			boolean bIgnoreRestore = false;
			final STATUS lastStat = m_Status;
			m_Status = STATUS.STATUS_STOP;
				
			ByteBuffer strData = ByteBuffer.allocate(1);
			strData.put(ucSplit);
						
			try {
				RequestCommand(STOP_PLAY_IMAGE_REQ, STOP_PLAY_IMAGE_ANS, "StopPlayImage", strData.array(), true, 10);
			} catch (WPSException e) {
				// A timeout keeps the STOP status, as does any nonzero answer; other exceptions
				// and a zero answer restore the previous status.
				if (e.getErrorCode() == Error.CMD_TIMEOUT) 
					bIgnoreRestore = true;
				if (!bIgnoreRestore)
					m_Status = lastStat;
				throw e; 
			}
			m_pParameter.rewind();
			int RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());
			Log.d(TAG, String.format("CmdClient:: StopPlayImage RET %#2X", RET));
			if (0 != RET)
				bIgnoreRestore = true;
			if (!bIgnoreRestore)
				m_Status = lastStat;
						
			return RETURN(RET);
		}
		else
			return RETURN(1);		
	}
	
	/**
	 * Marks PLAY_IMAGE before the request and keeps it for a nonzero answer; PAUSE_IMAGE is set by
	 * OnPausePlayImage when the device reports the pause.
	 */
	public int PausePlayImage(byte ucSplit) throws WPSException
	{			
		Log.d(TAG, String.format("CmdClient:: PausePlayImage %#2x %s", ucSplit, m_Status));
					
		boolean bIgnoreRestore = false;
		final STATUS lastStat = m_Status;
		m_Status = STATUS.STATUS_PLAY_IMAGE;//STATUS_PAUSE_IMAGE is not server side status but local status !
			
		ByteBuffer strData = ByteBuffer.allocate(1);
		strData.put(ucSplit);
						
		try {
			RequestCommand(PAUSE_PLAY_IMAGE_REQ, PAUSE_PLAY_IMAGE_ANS, "PausePlayImage", strData.array(), true, 10);
		} catch (WPSException e) {
			if (!bIgnoreRestore)
				m_Status = lastStat;
			throw e; 
		}
		m_pParameter.rewind();
		int RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());
		Log.d(TAG, String.format("CmdClient:: PausePlayImage RET %#2x", RET));
		if (0 != RET)
			bIgnoreRestore = true;
		if (!bIgnoreRestore)
			m_Status = lastStat;

		return RETURN(RET);		
	}
		
	public int CheckNCC() throws WPSException 
	{
		Log.d(TAG, String.format("CmdClient:: CheckNCC %s %s", m_Status, m_bIgnoreNCC));
			
		// While NCC checks are ignored, success is reported without sending a request.
		if (m_bIgnoreNCC)
			return RETURN(1);
				
		String str = new String("");
		final byte[] emptyStr = str.getBytes();
		RequestCommand(CHECK_NCC_REQ, CHECK_NCC_ANS, "CheckNCC", emptyStr, true, 10);
		m_pParameter.rewind();
		int RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());
		Log.d(TAG, String.format("CmdClient:: CheckNCC RET %#2x", RET));
			
		return RETURN(RET);		
	}
	
	public void SetIgnoreNCC(boolean bIgnoreNCC) {
		Log.d(TAG, String.format("CmdClient:: SetIgnoreNCC %s", bIgnoreNCC));
		m_bIgnoreNCC = bIgnoreNCC;
	}
		
	/**
	 * Requests the device announcement, parses it into DevAnnounce, and caches its 2-byte
	 * Protocol_Version read big-endian; bytes 0x01 0x1B, for example, give 283, which is enough
	 * for IsSetPreBufTime. Returns the RequestCommand result as it is.
	 */
	public int ConnectToDeviceThruIP(DevAnnounceType DevAnnounce) throws WPSException 
	{			
		Log.v(TAG, String.format("CmdClient:: ConnectToDeviceThruIP"));
		
		String str = new String("");
		final byte[] emptyStr = str.getBytes();
		int RET = RequestCommand(CONNECT_THRU_IP_REQ, CONNECT_THRU_IP_ANS, "ConnectToDeviceThruIP", emptyStr, true, 10);
		
		try {
			DevAnnounce.setData(m_pParameter);
		} catch (Exception e) {
			throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
		}		
		
		String szModel;
		try {
			// trim also strips trailing NUL padding, since it removes every character at or below
			// a space; the result is used only for the log.
			szModel = new String(DevAnnounce.Model, "US-ASCII").trim();
		} catch (UnsupportedEncodingException e) {
			throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
		}
		Log.d(TAG, String.format("CmdClient:: DevAnnounce %s %d %d %d %d", szModel, 
				DevAnnounce.Command_Port, DevAnnounce.Data_Port, DevAnnounce.Video_Port, DevAnnounce.Remoting_Port));
				
		ByteBuffer bb = ByteBuffer.wrap(DevAnnounce.Protocol_Version);
		m_usProtocolVersion = bb.getShort();
		
		return RET;
	}	
	
	/**
	 * Concatenates each byte formatted with %#x and no separator; a Byte argument formats as its
	 * unsigned value, so bytes 0x01 and -1 give "0x10xff". nLen must not exceed sData.length.
	 */
	static final String PrintHex(byte[] sData, int nLen) 
	{
		String str = "";
		for (int i = 0; i < nLen; i++) {
			str += String.format("%#2x", sData[i]);
		}
		return str;
	}
			
	/**
	 * Sets the limit of both caller buffers to 32 and rewinds them, which changes their state for
	 * the caller; their capacity and backing arrays need at least 32 bytes. The 64-byte payload is
	 * the name in bytes 0..31 and the value in bytes 32..63.
	 */
	public int ChangeValue(ByteBuffer sName, ByteBuffer sValue, int nTimeout) throws WPSException 
	{
		Log.d(TAG, String.format("CmdClient:: ChangeValue %s %s", PrintHex(sName.array(), 32), PrintHex(sValue.array(), 32)));
		
		ByteBuffer strData = ByteBuffer.allocate(32+32);
		
		sName.limit(32);
		sName.rewind();
		sValue.limit(32);
		sValue.rewind();
		strData.put(sName);
		strData.put(sValue);
		
		RequestCommand(CHANGE_VALUE_REQ, CHANGE_VALUE_ANS, "ChangeValue", strData.array(), true, nTimeout);
		m_pParameter.rewind();
		int RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());
		Log.d(TAG, String.format("CmdClient:: ChangeValue RET %#2X", RET));
			
		return RETURN(RET);	
	}
	
	/**
	 * Sends the 32-byte name and copies the 32-byte answer into strValue, which needs a capacity
	 * of at least 32; returns the RequestCommand result rather than an answer flag.
	 */
	public int GetValue(ByteBuffer sName, ByteBuffer strValue, int nTimeout) throws WPSException 
	{
		Log.d(TAG, String.format("CmdClient:: GetValue %s", PrintHex(sName.array(), 32)));
		
		ByteBuffer strData = ByteBuffer.allocate(32);
		sName.limit(32);
		sName.rewind();
		strData.put(sName);
		
		int RET = RequestCommand(GET_VALUE_REQ, GET_VALUE_ANS, "GetValue", strData.array(), true, nTimeout);
		
		// m_pParameter is limited to 32 here, so put copies exactly those bytes.
		m_pParameter.limit(32);
		m_pParameter.rewind();
		strValue.limit(32);
		strValue.rewind();
		strValue.put(m_pParameter);
		
		return RET;	
	}
	
	/**
	 * The one-byte split is the whole payload; the answer is read as an unsigned flag.
	 */
	public int HideScreen(byte ucSplit) throws WPSException 
	{	
		Log.v(TAG, "CmdClient:: HideScreen");
		
		ByteBuffer strData = ByteBuffer.allocate(1);
		strData.put(ucSplit);					
		
		RequestCommand(HIDE_SCREEN_REQ, HIDE_SCREEN_ANS, "HideScreen", strData.array(), true, 10);
		m_pParameter.rewind();
		int RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());
		Log.d(TAG, String.format("CmdClient:: HideScreen RET %#2X", RET));
			
		return RETURN(RET);	
	}	
	
	/**
	 * Same exchange as HideScreen, but with a caller-chosen timeout.
	 */
	public int ClearScreen(byte ucSplit, int nTimeout) throws WPSException 
	{	
		Log.d(TAG, String.format("CmdClient:: ClearScreen %#2x %d", ucSplit, nTimeout));
		
		ByteBuffer strData = ByteBuffer.allocate(1);
		strData.put(ucSplit);
		
		RequestCommand(CLEAR_SCREEN_REQ, CLEAR_SCREEN_ANS, "ClearScreen", strData.array(), true, nTimeout);
		m_pParameter.rewind();
		int RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());
		Log.d(TAG, String.format("CmdClient:: ClearScreen RET %#2x", RET));
			
		return RETURN(RET);	
	}
	
	/**
	 * With bReturnValue, the 3-byte type-and-port request waits for a two-byte answer and returns
	 * its second byte, read as a signed byte; without it, the frame is written straight to the
	 * socket and 0 is returned.
	 */
	public int TestPort(byte ucType, short usPort, boolean bReturnValue) throws WPSException 
	{		
		Log.d(TAG, String.format("CmdClient:: TestPort %#2x %d", ucType, usPort));
		
		ByteBuffer strData = ByteBuffer.allocate(1+2);
		strData.put(ucType);
		strData.putShort(usPort);
             
        int RET = 0;
        
        if (bReturnValue) {
        	RequestCommand(TEST_PORT_REQ, TEST_PORT_ANS, "TestPort", strData.array(), true, 10);
        	m_pParameter.rewind();
        	m_pParameter.get(); // skip type
        	RET = m_pParameter.get();
        } else {
        	byte ACCESS_PORT_REQ = (byte)TEST_PORT_REQ;        
        	// Builds a 12-byte frame in m_strCmdData: bytes 0..7 are left as they are and the code
        	// goes at absolute offset 8; the relative puts for type and port write at the buffer's
        	// current position, so the layout needs that position to be 9.
        	m_strCmdData.limit(12);
        	m_strCmdData.put(8, ACCESS_PORT_REQ);
        	m_strCmdData.put(ucType);
        	m_strCmdData.putShort(usPort);           
        	m_strCmdData.rewind();
        	WriteSocket(m_Socket, m_strCmdData); // no answer is awaited
        }
              
		return RETURN(RET);	
	}
	
	/**
	 * The 260-byte payload is type, transport, a 2-byte URL length, and the URL bytes up to the
	 * URL's limit, zero-padded to 256; a URL longer than 256 bytes throws BufferOverflowException.
	 */
	public int PlayVideo(byte ucVTYPE, byte ucVTRANSPORT, ByteBuffer szURL) throws WPSException 
	{
		Log.d(TAG, String.format("CmdClient:: PlayVideo %#2x %#2x %s %s", ucVTYPE, ucVTRANSPORT, new String(szURL.array()).trim() ,m_Status));
			
		boolean bIgnoreRestore = false;
		final STATUS lastStat = m_Status;
		m_Status = STATUS.STATUS_PLAY_VIDEO;
		m_bMediaIsAudio = false;
		
		// The URL length sent is the buffer's limit, so callers must set the limit to the byte
		// count of the text.
		short URL_LEN = (short)szURL.limit();
		ByteBuffer strData = ByteBuffer.allocate(2+2+256);
		
		strData.put(ucVTYPE);
		strData.put(ucVTRANSPORT);
		strData.putShort(URL_LEN);
		szURL.rewind();
		strData.put(szURL);
				
		try {
			RequestCommand(PLAY_VIDEO_REQ, PLAY_VIDEO_ANS, "PlayVideo", strData.array(), true, 30);
		} catch (WPSException e) {
			// On timeout a stop is sent for the same URL with STOP_INFO[0] = 1; this passes
			// StopVideo's status check only because m_Status is still PLAY_VIDEO here, and the
			// previous status is restored afterwards.
			if (e.getErrorCode() == Error.CMD_TIMEOUT) {
				byte[] STOP_INFO = new byte[4];
				STOP_INFO[0] = 1;
				StopVideo((byte)0, szURL, STOP_INFO);
			}
			if (!bIgnoreRestore)
				m_Status = lastStat;
			throw e; 
		}
		m_pParameter.rewind();
		int RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());
		Log.d(TAG, String.format("CmdClient:: PlayVideo RET %#2x", RET));
		// Only an answer of 1 keeps PLAY_VIDEO and starts the pre-buffer waiter, which gets mute
		// control when the client is currently muted.
		if (1 == RET) {
			bIgnoreRestore = true;
			InitPreBufThread(200, m_bMute);
		}
		if (!bIgnoreRestore)
			m_Status = lastStat;
		
		return RETURN(RET);	
	}
	
	/**
	 * The 292-byte payload holds a 4-byte duration, the first 256 bytes of szURL's backing array
	 * (which must be at least that long), and a dual-mode byte at offset 260; the remaining bytes
	 * are zero.
	 */
	public int PlayAudio(ByteBuffer szURL, int ulDuration, boolean bDualMode) throws WPSException 
	{
		Log.d(TAG, String.format("CmdClient:: PlayAudio %s %d %s", new String(szURL.array()).trim(), ulDuration ,m_Status));
			
		boolean bIgnoreRestore = false;
		final STATUS lastStat = m_Status;
		m_Status = STATUS.STATUS_PLAY_VIDEO;
		m_bMediaIsAudio = true;
		m_bDualModeSave = bDualMode;
		
		ByteBuffer strData = ByteBuffer.allocate(292);
		
		// ByteBuffer writes big-endian by default, so on a little-endian host the duration is
		// byte-swapped first and goes out little-endian: 0x00000102 becomes 0x02010000 and is sent
		// as 02 01 00 00.
		if(ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN)
			strData.putInt(ulDuration);
		else {
			int littleLong = 0x0;
			littleLong |= ((0x000000ff & ulDuration) << 24);
			littleLong |= ((0x0000ff00 & ulDuration) << 8);
			littleLong |= ((0x00ff0000 & ulDuration) >> 8);
			littleLong |= ((0xff000000 & ulDuration) >> 24);
			strData.putInt(littleLong );
		}	
		strData.put(szURL.array(), 0, 256);
		strData.put(bDualMode ? (byte)1 : (byte)0);
				
		try {
			RequestCommand(PLAY_AUDIO_REQ, PLAY_AUDIO_ANS, "PlayAudio", strData.array(), true, 30);
		} catch (WPSException e) {
			if (e.getErrorCode() == Error.CMD_TIMEOUT) {
				byte[] STOP_INFO = new byte[4];
				STOP_INFO[0] = 1;
				StopVideo((byte)0, szURL, STOP_INFO);
			}
			if (!bIgnoreRestore)
				m_Status = lastStat;
			throw e; 
		}
		m_pParameter.rewind();
		int RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());
		Log.d(TAG, String.format("CmdClient:: PlayAudio RET %#2x", RET));
		if (1 == RET) {
			bIgnoreRestore = true;
			InitPreBufThread(200, m_bMute);
		}
		if (!bIgnoreRestore)
			m_Status = lastStat;
		
		return RETURN(RET);	
	}
	
	/**
	 * Replays the last medium in the mode saved by PlayAudio or PlayVideo: audio with duration 0
	 * and the saved dual mode, or video with type 0 and transport 3.
	 */
	public int RepeatMedia(ByteBuffer szURL) throws WPSException	
	{
		Log.d(TAG, String.format("CmdClient:: RepeatMedia %s %s", new String(szURL.array()).trim(), m_bMediaIsAudio));
		return m_bMediaIsAudio ?
				PlayAudio(szURL, 0, m_bDualModeSave) :
				PlayVideo((byte)0, (byte)3, szURL);
	}
	
	/**
	 * Sends only while a video is playing or paused, otherwise returns RETURN(1); the payload is
	 * type, a 2-byte URL length, the URL bytes and the STOP_INFO bytes, and STOP_INFO must have
	 * exactly 4 bytes because the log reads four and the buffer holds four.
	 */
	public int StopVideo(byte ucVTYPE, ByteBuffer szURL, byte[] STOP_INFO) throws WPSException 
	{
		Log.d(TAG, String.format("CmdClient:: StopVideo %#2x %s %#2x %#2x %#2x %#2x %s", 
				ucVTYPE, new String(szURL.array()).trim(), STOP_INFO[0], STOP_INFO[1], STOP_INFO[2], STOP_INFO[3], m_Status));
			
		if (STATUS.STATUS_PLAY_VIDEO == m_Status || STATUS.STATUS_PAUSE_VIDEO == m_Status) {
			boolean bIgnoreRestore = false;
			final STATUS lastStat = m_Status;
			m_Status = STATUS.STATUS_STOP;
				
			short URL_LEN = (short)szURL.limit();
			ByteBuffer strData = ByteBuffer.allocate(1+2+URL_LEN+4);
						
			strData.put(ucVTYPE);
			strData.putShort(URL_LEN);
			szURL.rewind();
			strData.put(szURL);
			strData.put(STOP_INFO);
						
			try {
				RequestCommand(STOP_VIDEO_REQ, STOP_VIDEO_ANS, "StopVideo", strData.array(), true, 15);
			} catch (WPSException e) {
				// As in StopPlayImage, a timeout or a nonzero answer leaves STOP, while a zero
				// answer or any other exception restores the previous status.
				if (e.getErrorCode() == Error.CMD_TIMEOUT) 
					bIgnoreRestore = true;
				if (!bIgnoreRestore)
					m_Status = lastStat;
				throw e; 
			}
								
			m_pParameter.rewind();
			int RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());
			Log.d(TAG, String.format("CmdClient:: StopVideo RET %#2x", RET));
			if (0 != RET)
				bIgnoreRestore = true;
			if (!bIgnoreRestore)
				m_Status = lastStat;
			
			return RETURN(RET);	
		}
		else
			return RETURN(1);		
	}
	
	/**
	 * Toggles between PLAY_VIDEO and PAUSE_VIDEO before sending and keeps the new state only for a
	 * nonzero answer; outside video playback it returns RETURN(1) without a request.
	 */
	public int PauseVideo(byte ucVTYPE, ByteBuffer szURL) throws WPSException 
	{
		Log.d(TAG, String.format("CmdClient:: PauseVideo %#2x %s %s", ucVTYPE, new String(szURL.array()).trim() ,m_Status));
		
		if (STATUS.STATUS_PLAY_VIDEO == m_Status || STATUS.STATUS_PAUSE_VIDEO == m_Status) {
			boolean bIgnoreRestore = false;
			final STATUS lastStat = m_Status;
			m_Status = (STATUS.STATUS_PLAY_VIDEO == m_Status) ? STATUS.STATUS_PAUSE_VIDEO : STATUS.STATUS_PLAY_VIDEO; // toggle play/pause
				
			short URL_LEN = (short)szURL.limit();
			ByteBuffer strData = ByteBuffer.allocate(1+2+URL_LEN);
						
			strData.put(ucVTYPE);
			strData.putShort(URL_LEN);
			szURL.rewind();
			strData.put(szURL);
						
			try {
				RequestCommand(PAUSE_VIDEO_REQ, PAUSE_VIDEO_ANS, "PauseVideo", strData.array(), true, 10);
			} catch (WPSException e) {
				if (!bIgnoreRestore)
					m_Status = lastStat;
				throw e; 
			}
						
			m_pParameter.rewind();
			int RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());
			Log.d(TAG, String.format("CmdClient:: PauseVideo RET %#2x", RET));
			if (0 != RET)
				bIgnoreRestore = true;
			if (!bIgnoreRestore)
				m_Status = lastStat;
			
			return RETURN(RET);	
		}
		else
			return RETURN(1);		
	}	
		
	/**
	 * 0xFF toggles mute without setting a level; any other value sent while muted first unmutes
	 * through MuteUnmuteVolume, whose own SetVideoVol(0xFF) call does not recurse further because
	 * it passes 0xFF.
	 */
	public int SetVideoVol(byte ucVOL) throws WPSException 
	{
		Log.d(TAG, String.format("CmdClient:: SetVideoVol %#2x", ucVOL));
		ByteBuffer strData = ByteBuffer.allocate(1);
		strData.put(ucVOL);					
		
		if ((byte)0xFF != ucVOL && m_bMute) // setting a volume unmutes
			MuteUnmuteVolume();
			
		RequestCommand(SET_VIDEO_VOL_REQ, SET_VIDEO_VOL_ANS, "SetVideoVol", strData.array(), false, 10);
		m_pParameter.rewind();
		int RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());
		Log.d(TAG, String.format("CmdClient:: SetVideoVol RET %#2x", RET));
			
		return RETURN(RET);	
	}
	
	/**
	 * Sends the 0xFF toggle only when connected with a video playing or paused, and throws if the
	 * device answers 0; otherwise, or after the toggle, it flips m_bMute and returns 0 when now
	 * muted and 1 when not.
	 */
	public int MuteUnmuteVolume() throws WPSException 
	{
		Log.d(TAG, String.format("CmdClient:: MuteUnmuteVolume %s", m_bMute));
			
		if (IsConnected() && ((STATUS.STATUS_PLAY_VIDEO == GetStatus()) || (STATUS.STATUS_PAUSE_VIDEO == GetStatus()))
				&& SetVideoVol((byte)0xFF) == 0) // 0xFF => don't set volume
			throw new WPSException(Error.WPS_SET_VIDEO_VOL, null, null, null); 		
		m_bMute = !m_bMute;
				
		return RETURN(m_bMute ? 0 : 1);
	}	

	/**
	 * Uses the same encoding as MuteUnmuteVolume: 0 for muted, 1 for not muted.
	 */
	public int GetMuteState()
	{
		Log.d(TAG, String.format("CmdClient:: GetMuteState %s", m_bMute));
		return RETURN(m_bMute ? 0 : 1);
	}
	
	/**
	 * Payload: type, a 4-byte target time byte-swapped on little-endian hosts as in PlayAudio, 4
	 * zero bytes for the total time, a 2-byte URL length, and the URL; an answer of 1 restarts the
	 * pre-buffer waiter without mute control.
	 */
	public int SeekVideo(byte ucVTYPE, int ulTO_TIME, ByteBuffer szURL) throws WPSException 
	{
		Log.d(TAG, String.format("CmdClient:: SeekVideo %02x %d %s", ucVTYPE, ulTO_TIME, new String(szURL.array()).trim()));

		short URL_LEN = (short)szURL.limit();
		ByteBuffer strData = ByteBuffer.allocate(1+4+4+2+URL_LEN);
		
		strData.put(ucVTYPE);
		if(ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN) 
			strData.putInt(ulTO_TIME);
		else {
			int littleLong = 0x0;
			littleLong |= ((0x000000ff & ulTO_TIME) << 24);
			littleLong |= ((0x0000ff00 & ulTO_TIME) << 8);
			littleLong |= ((0x00ff0000 & ulTO_TIME) >> 8);
			littleLong |= ((0xff000000 & ulTO_TIME) >> 24);
			strData.putInt(littleLong );
		}
				
		strData.position(strData.position() + 4); // skip 4-byte Total Time
		strData.putShort(URL_LEN);
		szURL.rewind();
		strData.put(szURL);
		
		RequestCommand(SEEK_VIDEO_REQ, SEEK_VIDEO_ANS, "SeekVideo", strData.array(), true, 10);
		m_pParameter.rewind();
		int RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());
		Log.d(TAG, String.format("CmdClient:: SeekVideo RET %#2x", RET));
		if (1 == RET)
			InitPreBufThread(66, false);
			
		return RETURN(RET);	
	}
	
	/**
	 * The 4-byte answer is read as a big-endian int; a negative position raises CMD_GET_VIDEO_POS.
	 */
	public int GetVideoPos() throws WPSException 
	{	
		Log.v(TAG, String.format("CmdClient:: GetVideoPos"));
		String str = new String("");
		final byte[] emptyStr = str.getBytes();
		RequestCommand(GET_VIDEO_POS_REQ, GET_VIDEO_POS_ANS, "GetVideoPos", emptyStr, true, 10);
		m_pParameter.rewind();	
		int VPOS_RET = m_pParameter.getInt();
		Log.d(TAG, String.format("CmdClient:: GetVideoPos VPOS_RET %d", VPOS_RET));
		if (VPOS_RET < 0)
			throw new WPSException(Error.CMD_GET_VIDEO_POS, null, null, null);
		
		return RETURN(VPOS_RET);
	}
	
	/**
	 * Sends 16 zero bytes; the first 4-byte field of the answer is the duration, and a negative
	 * value raises CMD_GET_VIDEO_DUR.
	 */
	public int GetVideoDuration() throws WPSException 
	{	
		Log.v(TAG, String.format("CmdClient:: GetVideoDuration"));
		ByteBuffer strData = ByteBuffer.allocate(16);
		RequestCommand(GET_VIDEO_DUR_REQ, GET_VIDEO_DUR_ANS, "GetVideoDuration", strData.array(), true, 10);
		m_pParameter.rewind();	
		int VDUR_RET = m_pParameter.getInt();
		Log.d(TAG, String.format("CmdClient:: GetVideoDuration VDUR_RET %d", VDUR_RET));
		if (VDUR_RET < 0)
			throw new WPSException(Error.CMD_GET_VIDEO_DUR, null, null, null);
			
		return RETURN(VDUR_RET);
	}
	
	/**
	 * Each argument is an in/out buffer: its first value is read from position 0 and sent in a
	 * 21-byte request (width, height, bpp, colour space, scale 1, rest zero), then overwritten
	 * with what the device answered.
	 */
	public int SetFrameBuffer(ShortBuffer usWidth, ShortBuffer usHeight, ByteBuffer ucActualBpp, ByteBuffer ucColorSpace) throws WPSException 
	{
		short width = ((ShortBuffer) usWidth.rewind()).get(), height = ((ShortBuffer) usHeight.rewind()).get();
		byte actualBpp = ((ByteBuffer) ucActualBpp.rewind()).get(), colorSpace = ((ByteBuffer) ucColorSpace.rewind()).get();
		Log.d(TAG, String.format("CmdClient:: SetFrameBuffer %d %d %d %d", 
				width, height, actualBpp, colorSpace));
		
		ByteBuffer strData = ByteBuffer.allocate(21);
		strData.putShort(width);
		strData.putShort(height);
		strData.put(actualBpp);
		strData.put(colorSpace);
		byte scale = (byte)1;
		strData.put(scale);
					
		final int RET = RequestCommand(SET_FRAME_BUFFER_REQ, SET_FRAME_BUFFER_ANS, "SetFrameBuffer", strData.array(), true, 10);
		SET_FB sfb = new SET_FB();
		try {
			sfb.setData(m_pParameter);
		} catch (Exception e) {
			throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
		}		
		
		usWidth.rewind(); usHeight.rewind(); ucActualBpp.rewind(); ucColorSpace.rewind();
		usWidth.put(sfb.m_usWidth); usHeight.put(sfb.m_usHeight); ucActualBpp.put(sfb.m_ucActualBpp); ucColorSpace.put(sfb.m_ucColorSpace);
		
		Log.d(TAG, String.format("CmdClient:: SetFrameBuffer recv %d %d %d %d", 
				sfb.m_usWidth, sfb.m_usHeight, sfb.m_ucActualBpp, sfb.m_ucColorSpace));
		
		return RET;
	}
	
	/**
	 * The password is copied into a 20-byte field using the platform charset; more than 20 bytes
	 * throws BufferOverflowException.
	 */
	public int SupervisorLogin(String szPwd) throws WPSException 
	{	
		Log.d(TAG, "CmdClient:: SupervisorLogin");
		
		ByteBuffer buf = ByteBuffer.allocate(20);
		buf.limit(20);
		buf.put(szPwd.getBytes());
					
		RequestCommand(SUPERVISOR_LOGIN_REQ, SUPERVISOR_LOGIN_ANS, "SupervisorLogin", buf.array(), true, 10);
		m_pParameter.rewind();
		int RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());
		return RETURN(RET);	
	}
	
	/**
	 * Skips the request when the value is unchanged unless bInit forces it; the new value is
	 * stored once the request returns, whatever the answer byte says.
	 */
	public int SetPreBufTime(short usPreBufTime, boolean bInit) throws WPSException 
	{
		if (!bInit && (usPreBufTime == m_usPreBufTime))
			return RETURN(0);
		Log.d(TAG, String.format("CmdClient:: SetPreBufTime %d %s", usPreBufTime, bInit));
				
		ByteBuffer strData = ByteBuffer.allocate(16+2);
		strData.putShort(usPreBufTime);
					
		RequestCommand(SET_PRE_BUF_TIME_REQ, SET_PRE_BUF_TIME_ANS, "SetPreBufTime", strData.array(), true, 10);
		m_usPreBufTime = usPreBufTime;
		m_pParameter.rewind();
		int RET = UnsignedByte.unsignedByteToInt(m_pParameter.get());
		return RETURN(RET);	
	}
	
	/**
	 * Reports 0 whenever IsSetPreBufTime is false, that is, below protocol 283.
	 */
	public short GetPreBufTime() 
	{	
		return (IsSetPreBufTime() ? m_usPreBufTime : 0);  
	}

	/**
	 * Copies the 4 answer bytes into sKey, which needs a capacity of 4, and rewinds it for the
	 * caller; the copy happens only when RequestCommand returns a non-negative value.
	 */
	public int GetKey(ByteBuffer sKey) throws WPSException
	{	
		Log.v(TAG, "CmdClient:: GetKey");
		String str = new String("");
		final byte[] emptyStr = str.getBytes();
		int RET = RequestCommand(GET_KEY_REQ, GET_KEY_ANS, "GetKey", emptyStr, true, 10);
		if (RET >= 0) {
			m_pParameter.rewind();
			m_pParameter.limit(4);
			sKey.limit(4);
			sKey.put(m_pParameter);
			sKey.rewind();
		}
		return RETURN(RET);
	}
	
	public STATUS GetStatus() 
	{	
		return m_Status;
	}
		
	/**
	 * Resets m_Status to STOP after the base close, so the next connection starts from a stopped
	 * state.
	 */
	public void CloseConnect() 
	{		
		Log.d(TAG, String.format("CmdClient:: CloseConnect %s", m_Status));
		super.CloseConnect();	
		m_Status = STATUS.STATUS_STOP;
	}
	
	/**
	 * Device-side start: sets PLAY_IMAGE unconditionally and returns the split byte as 0..255,
	 * which falls inside the range HandleRetVal acks.
	 */
	public int OnStartPlayImage(byte pucSplit) 
	{
		Log.d(TAG, String.format("CmdClient:: OnStartPlayImage %#2X %s", pucSplit, m_Status));
		m_Status = STATUS.STATUS_PLAY_IMAGE;
		
		return UnsignedByte.unsignedByteToInt(pucSplit);
	}
	
	/**
	 * Only a playing or paused image moves to STOP; the return value is 1 in every case.
	 */
	public int OnStopPlayImage(byte pucSplit) 
	{
		Log.d(TAG, String.format("CmdClient:: OnStopPlayImage %#2x %s", pucSplit, m_Status));
		
		if (STATUS.STATUS_PLAY_IMAGE == m_Status || STATUS.STATUS_PAUSE_IMAGE == m_Status) {
			m_Status = STATUS.STATUS_STOP;
		}		
		
		return 1;
	}

	/**
	 * Only PLAY_IMAGE moves to PAUSE_IMAGE; the split byte is returned as 0..255.
	 */
	public int OnPausePlayImage(byte pucSplit) 
	{
		Log.d(TAG, String.format("CmdClient:: OnPausePlayImage %#2x %s", pucSplit, m_Status));
		
		if (STATUS.STATUS_PLAY_IMAGE == m_Status) {
			m_Status = STATUS.STATUS_PAUSE_IMAGE;
		}
		
		return UnsignedByte.unsignedByteToInt(pucSplit);
	}
	
	/**
	 * Reaction to a change-value event: logs the first 32 bytes of each array and returns 1.
	 */
	public int OnChangeValue(byte[] sName, byte[] sValue) 
	{
		Log.d(TAG, String.format("CmdClient:: OnChangeValue %s %s", PrintHex(sName, 32), PrintHex(sValue, 32)));
		return 1;
	}
		
	public int OnDeviceNotice(byte[] pucMSG_CODE) 
	{	
		int waitCount = 0;
		Log.d(TAG, String.format("CmdClient:: OnDeviceNotice %#2x", pucMSG_CODE[0]));
		switch (pucMSG_CODE[0])
		{
		// -74 is the byte 0xB6 read as a signed Java byte.
		case -74: // pre-buffer done
			// Polls every 100 ms for up to 300 rounds (30*1000/100), about 30 s, and then signals
			// anyway; the waiter holds m_PrebufCotex from setting m_bPrebufWaiting until await
			// releases it, so once the lock below is taken the waiter is already waiting.
			while (!m_bPrebufWaiting) { // the event may arrive before WaitPreBufDone() starts waiting
				try {
					Log.w(TAG, "CmdClient:: Get OnDeviceNotice so soon...Have to wait until going to WaitPreBufDone()");
					TimeUnit.MILLISECONDS.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				waitCount ++;
				if (waitCount > (30*1000/100))
				{
					Log.e(TAG, "CmdClient:: Get OnDeviceNotice for 30 seconds. Give up...it will hang here.");
					break;
				}
			}
			m_PrebufCotex.lock();
			try {
				Log.v(TAG, "CmdClient:: Signal the WaitPreBufDone() to exit");
				m_PrebufCond.signalAll();
			} finally {
				m_PrebufCotex.unlock();
			} 
			break;
		default:
			break;
		}
		return 1;
	}
	
	/**
	 * The status change runs under the pre-buffer lock, so it does not interleave with the waiter.
	 * The signal ends its 30 s wait early; the waiter is joined after the lock is released, as it
	 * needs the lock to leave await.
	 */
	public int OnStopVideo(byte ucVTYPE, byte[] szURL, byte[] STOP_INFO) 
	{
		Log.d(TAG, String.format("CmdClient:: OnStopVideo %#2x %s %#2x %#2x %#2x %#2x", 
				ucVTYPE, new String(szURL).trim(), STOP_INFO[0], STOP_INFO[1], STOP_INFO[2], STOP_INFO[3]));
		m_PrebufCotex.lock(); // protect m_Status and ResetThreadPtr
		try {
			if (STATUS.STATUS_PLAY_VIDEO == m_Status || STATUS.STATUS_PAUSE_VIDEO == m_Status) {
				Log.v(TAG, "CmdClient:: OnStopVide Change status to STATUS_STOP");
				m_Status = STATUS.STATUS_STOP;
			}
			m_PrebufCond.signalAll(); // wake the PreBufDone waiting thread
		} finally {
			m_PrebufCotex.unlock();
		}
		ResetThreadPtr(m_PreBufThreadPtr);
		
		return 1;
	}
	
	/**
	 * Queues 14 zero bytes as ack extra data; HandleRetVal copies up to the limit of 14, giving an
	 * ack of 8+2+14 = 24 bytes with ID 0x71.
	 */
	public int OnRefreshScreen(byte[] Reserved) {		
		Log.v(TAG, "CmdClient:: OnRefreshScreen");
	
		m_strAckData.clear();
		byte[] bAry = new byte[14];
		m_strAckData.put(bAry, 0, 14); 
		m_strAckData.limit(14);
	
		return 1;
	}
	
	/**
	 * The relay, keyboard, mouse and string-input handlers return -1, which is outside the 0..255
	 * range HandleRetVal acks, so it writes no ack for that value.
	 */
	public int OnRelayCommand(byte[] pCmdData) {
		Log.v(TAG, "CmdClient:: OnRelayCommand");
		return -1;
	}
		
	public int OnKeyboardCommand(byte[] pCmdData) {
		Log.v(TAG, "CmdClient:: OnKeyboardCommand");
		return -1;
	}

	public int OnMouseCommand(byte[] pCmdData) {
		Log.v(TAG, "CmdClient:: OnMouseCommand");
		return -1;
	}
	
	public int OnStringInput(byte[] pCmdData) {
		Log.v(TAG, "CmdClient:: OnStringInput");
		return -1;
	}
	
	/**
	 * Called when writing an ack fails; here it only logs.
	 */
	public void OnAckError(byte ucCmd, int nRetVal, Exception e) 
	{
		Log.d(TAG, String.format("CmdClient:: OnAckError %#2X %d %s", ucCmd, nRetVal, e));
	}
	
	/**
	 * Builds and writes an ack made of the prefix, ID = event code + 1, the result byte, and any
	 * queued extra data; values outside 0..255 send nothing. For example, code 0x86 with result 1
	 * and no extra data gives ID 0x87 and a 10-byte ack.
	 */
	protected void HandleRetVal(byte ucCmd, int nRetVal) 
	{		
		if (nRetVal < 0 || nRetVal > 0xFF)
			return;
		ByteBuffer strAckData = ByteBuffer.allocate(8+2+m_strAckData.limit());
				
		m_EventAck.ID = (byte)(ucCmd + 1);
		m_EventAck.RET = (byte)nRetVal;
		strAckData.put(m_EventAck.sPrefix, 0, 8);
		strAckData.put(m_EventAck.ID);
		strAckData.put(m_EventAck.RET);
		strAckData.put(m_strAckData.array(), 0, m_strAckData.limit()); //optional extra data
		
		Log.d(TAG, String.format("CmdClient:: ==> HandleRetVal ack event %#2x %d %d", m_EventAck.ID, m_EventAck.RET, strAckData.limit()));
		// The queued extra data has already been copied, so clearing the limit here drops it even
		// if the write then fails.
		m_strAckData.limit(0);
		strAckData.rewind();
		try {
			WriteSocket(m_Socket, strAckData);
		} catch (WPSException e) {
			OnAckError(m_EventAck.ID, nRetVal, e);
		}
	}
		
	/**
	 * Reads a 4-byte tag, retrying up to 50 times with 30 ms pauses (about 1.5 s) while fewer than
	 * 4 bytes arrive; only the exact text ROLL refreshes the alive timer. Returns the byte count
	 * of the last read.
	 */
	protected int OnCustCommand() throws WPSException 
	{		
		int nLen = 0;
		ByteBuffer sROLL = ByteBuffer.allocate(4);
		int i = 0;
		while (i < 50) {
		    try {
				nLen = ReadSocket(m_Socket, sROLL);
				if (4 != nLen) {
					Log.d(TAG, String.format("CmdClient:: OnCustCommand recv few bytes %d", nLen));
					TimeUnit.MILLISECONDS.sleep(30);
					i++;
				}
				else break;
			} catch (Exception e) {
				throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
			}
		}
		
		if (4 != nLen) {
			Log.d(TAG, String.format("CmdClient:: OnCustCommand not enough ROLL 4 bytes %d", nLen));
		}
		else if (new String(sROLL.array()).equals("ROLL")) {
			if (m_bLogAliveMsg)
				Log.v(TAG, String.format("CmdClient:: <== Got ROLL"));
			OnDeviceAlive();
		}
		else {
			Log.v(TAG, String.format("CmdClient:: OnCustCommand not ROLL"));
		}
		
		return nLen;
	}
	
	protected void OnConnectClose()
	{
		super.OnConnectClose();	
		
        Log.w(TAG, "CmdClient:: Command socket disconnected!");
	}
	
	/**
	 * Runs OnConnectClose on its own thread, so the alive thread that detects the timeout can
	 * finish instead of doing the close itself; the thread is kept in m_pConnectCloseThread.
	 */
	protected void OnConnectCloseThread(ThreadGroup group, String name)
	{
		m_pConnectCloseThread = new Thread (group, name) 
		{
			public void run() 
			{		
				OnConnectClose();
			}
		};
		m_pConnectCloseThread.start();
	}
	
	protected void OnDeviceAlive()
	{
		// Refreshes the timestamp that AliveThread compares against m_nRnRTimeout.
		m_nAliveTimer = System.currentTimeMillis(); 
		if (m_bLogAliveMsg) 
			Log.d(TAG, String.format("CmdClient:: OnDeviceAlive %d", m_nAliveTimer));
	}	

	/**
	 * Unpacks the 263-byte stop-video event: the type, a 2-byte URL length that is skipped, a
	 * 256-byte URL field, and 4 stop-info bytes.
	 */
	protected int OnStopVideoImpl(byte[] pData)
	{	
		Log.v(TAG, "CmdClient:: OnStopVideoImpl");
		ByteBuffer buf = ByteBuffer.wrap(pData);
    	final byte ucVTYPE = buf.get();
    	buf.getShort(); //URL_LEN
    	byte[] strURL = new byte[256];
    	buf.get(strURL, 0, 256);
    	byte[] STOP_INFO = new byte[4];
    	buf.get(STOP_INFO, 0, 4);
		return OnStopVideo(ucVTYPE, strURL, STOP_INFO);			
	}
	
	/**
	 * Copies bytes 32..63 as the value; the whole array is passed as the name, and OnChangeValue
	 * logs its first 32 bytes.
	 */
	protected int OnChangeValueImpl(byte[] pData)
	{  	
		Log.v(TAG, "CmdClient:: OnChangeValueImpl");
		ByteBuffer buf = ByteBuffer.allocate(32);
		buf.put(pData, 32, 32);
		return OnChangeValue(pData, buf.array());			
	}
		
	/**
	 * Keepalive loop that runs while m_bKeepThread holds: about every 0.9 s it checks the age of
	 * the last ROLL, sends wppaliveROCK at most every 3 s while within m_nRnRTimeout seconds, and
	 * otherwise sets CMD_ROLL_TIMEOUT and starts the close thread.
	 */
	protected void AliveThread(ThreadGroup group, String name)
	{	
		new Thread (group, name) 
		{
			public void run() 
			{		
				Log.v(TAG, "CmdClient:: AliveThread begin");
				final ByteBuffer szRock = ByteBuffer.wrap(new String("wppaliveROCK").getBytes());
				long nRockTimer = 0;
				boolean bFinish = false; // While-While-break
				Selector selector = null;
				try {
					selector = Selector.open();
					// register requires a non-blocking channel; any failure here clears
					// m_bKeepThread, so the loop below never starts.
					CmdClient.this.m_Socket.register(selector, SelectionKey.OP_WRITE);
				} catch (Exception e) {
					Log.e(TAG, "CmdClient:: ", e);
					CmdClient.this.m_bKeepThread = false; // stop while
				}
				while(CmdClient.this.m_bKeepThread) {
					// Up to 30 sleeps of 30 ms, about 900 ms, ending early once m_bKeepThread is
					// cleared.
					for (int i=0; i<30; i++) { // every 30ms check m_bKeepThread
						try {
							TimeUnit.MILLISECONDS.sleep(30);
						} catch (InterruptedException e) {
							Log.e(TAG, "CmdClient:: ", e);
						}
						if (!CmdClient.this.m_bKeepThread)
							break;
					}
					// With the default 20 s timeout, a ROLL older than 20000 ms ends the loop;
					// nRockTimer starts at 0, so the first pass sends a ROCK at once.
					if (System.currentTimeMillis() - (m_nAliveTimer) <= CmdClient.this.m_nRnRTimeout*1000) {
						if (System.currentTimeMillis() - nRockTimer >= 3*1000) {
							try {
								// Waits up to 30 ms for the socket to become writable; if it does
								// not, nothing is sent but nRockTimer still advances, so the next
								// attempt is 3 s later.
								selector.select(30);
							} catch (IOException e) {
								Log.w(TAG, "CmdClient:: ", e);
								break; // while
							}					
							Iterator<SelectionKey> it = selector.selectedKeys().iterator();
							while (it.hasNext()) {			
								SelectionKey selKey = it.next();
								it.remove();
								try {
									if (selKey.isValid() && selKey.isWritable()) {
										SocketChannel sChannel = (SocketChannel) selKey.channel();
										szRock.rewind();								
										// Writes the 12-byte message to the channel directly
										// rather than through WriteSocket; a write error cancels
										// the key and ends the thread.
										sChannel.write(szRock); // write to channel directly
									}
								} catch (IOException e) {
									selKey.cancel();
									Log.w(TAG, e);
									bFinish = true;
									break; // for
								}			
							}
							if (bFinish)
								break; // while						
							nRockTimer = System.currentTimeMillis();
							if (m_bLogAliveMsg) 
								Log.d(TAG, String.format("CmdClient:: ==> Send ROCK %d", nRockTimer));		
						}
					}
					else {
						Log.w(TAG, "CmdClient:: AliveThread Got NO UDP(Rock&Roll) identifier for " +
								(CmdClient.this.m_nRnRTimeout*1000) + "ms. Give up and disconnect.");
						CmdClient.this.m_bKeepThread = false; // stop while
						CmdClient.this.SET_ERR(Error.CMD_ROLL_TIMEOUT);
						// The previous close thread is passed to ResetThreadPtr before
						// OnConnectCloseThread replaces the reference.
						CmdClient.this.ResetThreadPtr(m_pConnectCloseThread);
						OnConnectCloseThread(null, "OnConnectCloseThread");
						break;
					}
				};
				if (selector != null) {
					try {
						selector.close();
					} catch (IOException e) {
						Log.w(TAG, "CmdClient:: ", e);
					}
				}
				Log.v(TAG, "CmdClient:: AliveThread end");
			}
		}.start();
	}
	
	protected void SignalPreBufDone() 
	{
	}
	
	/**
	 * Starts the waiter thread, which takes m_PrebufCotex, sets m_bThreadInited and
	 * m_bPrebufWaiting, and waits up to 30 s on m_PrebufCond for OnDeviceNotice or OnStopVideo to
	 * signal; m_bFuncPending stays true for the whole wait.
	 */
	protected void WaitPreBufDone(ThreadGroup group, String name, int nCount, boolean bMuteControl)
	{
		m_PreBufThreadPtr = new Thread (group, name) 
		{			
			public void run() 
			{							
				m_PrebufCotex.lock();	
				try {
					int i = nCount;
					m_bFuncPending = true;
					m_bThreadInited = true;
					if (IsPreBufDoneNotice()) {
					}
					m_bPrebufWaiting = true;
					Log.v(TAG, "CmdClient:: Enter Prebuf Waiting State...");
					try {
						// await releases the lock while waiting and reacquires it before
						// returning, which is what lets the signalling side take the lock.
						if (m_PrebufCond.await(30000, TimeUnit.MILLISECONDS)) {
							Log.v(TAG, "CmdClient:: Get Prebuf Done notification (signal)"); //OnStopVideo signals too
						}
						else
							Log.e(TAG, String.format("CmdClient:: Get NO Prebuf Done notification (signal) for 30 seconds"));
					} catch (InterruptedException e) {
						Log.e(TAG, "CmdClient:: ", e);
					}
					m_bPrebufWaiting = false;
					Log.v(TAG, "CmdClient:: Exit Prebuf Waiting State...");
					
					m_bFuncPending = false;
				
					// m_bMute is forced to false first, so MuteUnmuteVolume's toggle starts from a
					// known state; this runs with m_PrebufCotex still held.
					if (bMuteControl)
					{
						m_bMute = false;
						try {
							MuteUnmuteVolume();
						} catch (WPSException e) {
							Log.e(TAG, "CmdClient:: ", e);
						}//unmute
					}
				} finally {
					m_PrebufCotex.unlock();
				}
			}
		};
		m_PreBufThreadPtr.start();
	}	
	
	/**
	 * Replaces the waiter: the old thread goes to ResetThreadPtr, then the new one is started and
	 * polled every 15 ms up to 400 times, about 6 s, until it sets m_bThreadInited; the method
	 * returns after that time even if the flag was never set.
	 */
	protected void InitPreBufThread(int nCount, boolean bMuteControl) throws WPSException
	{
		ResetThreadPtr(m_PreBufThreadPtr); // stop the previous waiting thread
		m_bThreadInited = false;
		WaitPreBufDone(null, "WaitPreBufDone", nCount, bMuteControl);
		int i = 0;
        while (i < 400 && !m_bThreadInited) {
        	try {
	        	TimeUnit.MILLISECONDS.sleep(15);
        	} catch (Exception e) {
				throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
			}
        	++i;
        }
	}
	
	/**
	 * Sets the local status directly, bypassing the request-and-restore rules of the request
	 * methods.
	 */
	public void SetStatus(STATUS Status) 
	{		
		m_Status = Status;
	}
		
	/**
	 * Value in seconds; AliveThread multiplies it by 1000 on each of its checks.
	 */
	public void SetRnRTimeout(int nTimeout) 
	{
        m_nRnRTimeout = nTimeout;
	}
	
	/**
	 * Version thresholds: ack images from 273, audio from 274, and dual-mode audio from 275.
	 */
	public boolean IsStartPlayAckImage()
	{
		if (273 <= m_usProtocolVersion)
			return true;
		else
			return false;
	}
	
	public boolean IsPlayAudio()
	{
		if (274 <= m_usProtocolVersion)
			return true;
		else
			return false;
	}
	
	public boolean IsPlayAudioDualMode()
	{
		if (275 <= m_usProtocolVersion)
			return true;
		else
			return false;
	}
	
	/**
	 * Versions 277 and 278 imply the feature; from 279 on it depends on a bit of m_ucFuncBitFlag.
	 * For example, version 279 with flags 0x05 enables pre-buffer notices (0x01) and video
	 * duration (0x04) but not video position (0x02).
	 */
	public boolean IsPreBufDoneNotice()
	{
		if ((277 <= m_usProtocolVersion && m_usProtocolVersion < 279) ||
			( (279 <= m_usProtocolVersion) && ( (m_ucFuncBitFlag & 0x01) > 0) ) )
			return true;
		else
			return false;
	}
	
	public boolean IsGetVideoPos()
	{
		if ((277 <= m_usProtocolVersion && m_usProtocolVersion < 279) ||
			( (279 <= m_usProtocolVersion) && ( (m_ucFuncBitFlag & 0x02) > 0) ) )
			return true;
		else
			return false;
	}
	
	public boolean IsGetVideoDuration()
	{
		if ((278 <= m_usProtocolVersion && m_usProtocolVersion < 279) ||
			( (279 <= m_usProtocolVersion) && ( (m_ucFuncBitFlag & 0x04) > 0) ) )
			return true;
		else
			return false;
	}
	
	/**
	 * These bits count only from 279; the byte's sign extension does not matter, because each mask
	 * keeps a single bit, which is positive when set.
	 */
	public boolean IsFrameBufferChangeable()
	{
		if ( (279 <= m_usProtocolVersion) && ( (m_ucFuncBitFlag & 0x08) > 0) )
			return true;
		else
			return false;
	}
	
	public boolean IsRemoteDesktop()
	{
		if ( (279 <= m_usProtocolVersion) && ( (m_ucFuncBitFlag & 0x10) > 0) )
			return true;
		else
			return false;
	}
	
	public boolean IsAudioProjection()
	{
		if ( (279 <= m_usProtocolVersion) && ( (m_ucFuncBitFlag & 0x20) > 0) )
			return true;
		else
			return false;
	}
	
	public boolean IsH264Decoder()
	{
		if ( (279 <= m_usProtocolVersion) && ( (m_ucFuncBitFlag & 0x40) > 0) )
			return true;
		else
			return false;
	}
	
	public boolean IsExtendIbBuf()
	{
		if ( (279 <= m_usProtocolVersion) && ( (m_ucFuncBitFlag & 0x80) > 0) )
			return true;
		else
			return false;
	}
	
	public boolean IsIgnoreSetFbReply()
	{
		if (281 <= m_usProtocolVersion)
			return true;
		else
			return false;
	}
	
	/**
	 * From 281, a set bit 0x02 in the second flag byte rules the scaler out; the masked value is
	 * never negative, so <= 0 means the bit is clear.
	 */
	public boolean IsHardwareScaler()
	{
		if (281 <= m_usProtocolVersion)
			return IsFrameBufferChangeable() && ( (m_ucFuncBitFlag2 & 0x02) <= 0);
		else
			return IsFrameBufferChangeable();
	}
	
	/**
	 * Later version thresholds: 282 for this check, then 283, 284 and 286 for the ones below.
	 */
	public boolean IsIbHandshake()
	{
		if (282 <= m_usProtocolVersion)
			return true;
		else
			return false;
	}
	
	public boolean IsSetPreBufTime()
	{
		if (283 <= m_usProtocolVersion)
			return true;
		else
			return false;
	}
	
	public boolean IsGetKey()
	{
		if (284 <= m_usProtocolVersion)
			return true;
		else
			return false;
	}
	
	public boolean IsChangePreBufTime()
	{
		if (286 <= m_usProtocolVersion)
			return true;
		else
			return false;
	}
}
