/*
 * Drives a display device over two links: a command connection (CmdClientAdaptor) for login,
 * capability queries, frame-buffer setup and media and volume commands, and an image connection
 * (IBClientAdaptor) that streams captured window, screen, file or buffer images, plus a local
 * VideoFileStream whose URL the device is told to play. A session starts with Login or
 * SupervisorLogin, which opens the command link, fills m_DevAnnounce and m_DeviceCap and records
 * m_addrDevice. Most later calls check GetStatus first and throw WPS_DISCONNECTED or return early
 * without a link. Image playback and file streaming exclude each other through StopTheOthers, and
 * GetStatus merges both adaptors' states into one STATUS value. The adaptors report back through
 * the On... methods, which can restart images, stop them or log out.
 */
package com.telverel.wps;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.telverel.util.POINT;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/**
 * Extends AWErrorHandler, whose RETURN each method passes its integer result through and whose
 * m_nErrorCode REUSE_RET and FindVideoPort use; most failures are thrown as WPSException instead.
 */
public class WPSClient extends AWErrorHandler {
	/**
	 * Color-format values for Set16BitFormat; ChangeFrameBuffer uses any value other than
	 * CF_DEFAULT directly as the bit depth it requests, so 15 and 16 are the depths themselves.
	 */
	public static int CF_DEFAULT = 0;
	public static int CF_16BPP_0555 = 15;
	public static int CF_16BPP_565 = 16;
	
	/**
	 * Image-coding values for SetImageCoding; StartPlayImageImpl only tests for IC_LZO, which
	 * moves it to LZO when the device can decode LZO.
	 */
	public static int IC_DEFAULT = 0;
	public static int IC_LZO = 2;
	public static int IC_JPEG = 4;
	
	/**
	 * Static, so shared by every instance: once FindVideoPort finds a usable port it sets this and
	 * later calls skip testing; nothing in this class clears it.
	 */
	public static boolean s_bVideoPortFound = false;
	
	// do not use the following data directly
	public DevAnnounceType	m_DevAnnounce;
	protected boolean 		m_bHardwareScaler;
	protected int			m_nHardScalerQuality;
	protected boolean 		m_b32BppAlpha;
	protected byte 			m_ucActualBpp;
	protected int 			m_nCapScr;
	/**
	 * Capture-screen index used at the previous image start; StartPlayImageImpl compares it with
	 * m_nCapScr to decide whether the image connection must be reopened.
	 */
	protected int 			m_nPrevCapScr;
	protected byte 			m_ucSplit;
	protected String 		m_strVideoFile;
	protected boolean 		m_bVideoRepeat;
	/**
	 * Raised while the local file stream is started or stopped, so IsFuncPending reports busy
	 * along with the command client.
	 */
	protected boolean 		m_bFuncPending;
	
	
	protected boolean 					m_bConferenceControl;
	/**
	 * Announcements from the last DeviceDiscover keyed by device IP; LoginImpl tries a cached
	 * Command_Port before the default ports.
	 */
	protected HashMap<InetAddress, DevAnnounceType> 	m_mapDevCache;
	
	
	
	protected DeviceCapType			m_DeviceCap;
	
	protected int 	m_nEnlargeFactor;
	/**
	 * Scale handed to IBClient.Start; equals m_nEnlargeFactor unless ChangeFrameBuffer got exactly
	 * the frame-buffer size it asked for, then 1/m_nHardScalerQuality.
	 */
	protected float m_fResizeFactor;
	protected int 	m_RotateDegree;
	protected IBClient.TRI_BOOL 		m_tbMaintainAspectRatio;
	protected int 		m_nIbQueueSize;
	
	protected int 	m_nMediaProgress;
	protected boolean 	m_bBitBltCap;
	protected View 	m_hCapWnd;
	protected String 	m_strFileName;
	protected int 	m_ColorFormat;
	protected InetAddress	m_addrDevice;
	protected InetAddress	m_addrClient;
	/**
	 * 1024-byte buffer given to VideoFileStream.Start and then replaced by the http URL built from
	 * its contents; that URL goes with later stop, pause, seek and repeat commands.
	 */
	protected ByteBuffer 	m_strStreamURL;
	protected ByteBuffer 	m_strURL;
	protected boolean 	m_bAutoConfig;
	protected int 	m_ImageCoding;
	
	protected int 		m_nDeOverscanWidth;
	protected int 		m_nDeOverscanHeight;
	protected short 	m_usPreBufTime;
	
	public CmdClientAdaptor		m_CmdClient;
	protected IBClientAdaptor	m_IBClient;
	protected VideoFileStream	m_FileStream;
	protected AWErrorHandler m_pReuseObject;
	
	public WPSClient() throws WPSException {
		m_DevAnnounce = new DevAnnounceType();
		m_b32BppAlpha = false;
		m_nCapScr = 0;
		m_nPrevCapScr = m_nCapScr;
		m_strVideoFile = "";
		m_bVideoRepeat = false;
		m_bFuncPending = false;
		m_bConferenceControl = false;
		m_mapDevCache = new HashMap<InetAddress, DevAnnounceType>();
		m_DeviceCap = new DeviceCapType();
		m_nEnlargeFactor = 1;
		m_fResizeFactor = m_nEnlargeFactor;
		m_RotateDegree = 0;
		// ChangeFrameBuffer only skips aspect-ratio fitting for FALSE, so INDETERMINATE behaves
		// like TRUE there.
		m_tbMaintainAspectRatio = IBClient.TRI_BOOL.INDETERMINATE;
		// A non-zero size lets StartPlayImageImpl use the acknowledged image start; zero is passed
		// to the image OpenConnect as true.
		m_nIbQueueSize = 4;
		m_nMediaProgress = 0;
		m_bBitBltCap = false;
		m_strFileName = "";
		m_ColorFormat = CF_DEFAULT;
		m_bHardwareScaler = true;
		m_nHardScalerQuality = 1;
		m_bAutoConfig = false;
		m_ImageCoding = IC_DEFAULT;
		m_nDeOverscanWidth = 0;
		m_nDeOverscanHeight = 0;
		m_usPreBufTime = 0;
		
		try{
			m_CmdClient = new CmdClientAdaptor();
			m_CmdClient.SetEventUser(this);
			
			m_IBClient = new IBClientAdaptor();
			m_IBClient.SetEventUser(this);
			
			m_addrDevice = InetAddress.getByName("0.0.0.0");
			
			// Placeholder depth until GetDeviceCap fills in the real capabilities at login.
			m_DeviceCap.CUR_DISP_BPP = 16;
			m_strStreamURL = ByteBuffer.allocate(1024);
			m_strURL = ByteBuffer.allocate(1024);
			m_FileStream = new VideoFileStream();
		}catch(UnknownHostException e){
			Log.e("AWSENDER", "WPSClient:: ", e);
			throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
		}
		return;
	}
	
	/**
	 * Copies another handler's error code into this object, keeps a reference to that handler and
	 * returns the code, so a CmdClient or IBClient result becomes this client's result.
	 */
	public int REUSE_RET(AWErrorHandler objref){
		m_nErrorCode = objref.GetErrorCode();
		m_pReuseObject = objref;
		
		return m_nErrorCode;
	} 
	
	/**
	 * Sends the command client's key over the image socket as a 32-byte block: bytes 0-7 hold the
	 * ASCII text SenderId, bytes 8-11 the four key bytes and the rest stay zero from allocate.
	 * Nothing is sent when GetKey returns a negative value. StartPlayImageImpl calls it right
	 * after opening a new image connection, and only when IsGetKey is true.
	 */
	public void NoticeKeyToIb(CmdClient Cmd, SocketChannel sockIb) throws WPSException{
		Log.v("AWSENDER", "WPSClient:: NoticKeyToIb");
		
		ByteBuffer sKey = ByteBuffer.allocate(4);
		ByteBuffer SenderId = ByteBuffer.allocate(32);

		if(Cmd.GetKey(sKey) >= 0){
			System.arraycopy(sKey.array(), 0, SenderId.array(), 8, 4);
			byte[] sPrefix = new String("SenderId").getBytes();
			System.arraycopy(sPrefix, 0, SenderId.array(), 0, 8);
			ProtocolBase.WriteSocket(sockIb, SenderId);
		}
	}
	
	/**
	 * Returns true unconditionally, so the JPEG checks in StartPlayImageImpl depend only on what
	 * the device can decode.
	 */
	public boolean CanIEncodeJpeg() {
		return true;
	}
	
	/**
	 * Clears the caller's vector and the cache, lets the command client fill the vector with a
	 * timeout argument of 5, then indexes each result by IP_Address. A later entry with the same
	 * address replaces an earlier one in the cache.
	 */
	public int DeviceDiscover(Vector<DevAnnounceType> vecDevAnnounce, boolean bCancelDiscover, boolean bOneDevOnly, short usPortBegin, short usPortEnd) throws WPSException{
		Log.d("AWSENDER", String.format("WPSClient:: DeviceDiscover %s", bOneDevOnly));
		
		vecDevAnnounce.clear();
		m_mapDevCache.clear();
		m_CmdClient.DeviceDiscover(vecDevAnnounce, bCancelDiscover, bOneDevOnly, usPortBegin, usPortEnd, 5);
		for(int nIndex=0; nIndex < vecDevAnnounce.size(); nIndex++)
			m_mapDevCache.put(vecDevAnnounce.elementAt(nIndex).IP_Address, vecDevAnnounce.elementAt(nIndex)); 
		return RETURN(0);		
	}
	
	/**
	 * Fills DevAnnounce for addrDevice. When the command link is already up to that same device,
	 * the existing connection is reused. Otherwise a temporary connection is opened and then
	 * closed again on both success and failure.
	 */
	public int GetDevAnnounceThruIP(InetAddress addrDevice, DevAnnounceType DevAnnounce, int nTimeout) throws WPSException{
		if(m_CmdClient.IsConnected() && addrDevice.equals(m_addrDevice)){
			m_CmdClient.ConnectToDeviceThruIP(DevAnnounce);
		}
		else{
		    // Fixed port list tried by OpenConnect; LoginImpl starts from the same list.
		    Vector<Short> vecWPPPort = new Vector<Short>();
			vecWPPPort.addElement((short) 3268);
			vecWPPPort.addElement((short) 389);
			
			m_CmdClient.OpenConnect(addrDevice, vecWPPPort, nTimeout);
			try{
				m_CmdClient.ConnectToDeviceThruIP(DevAnnounce);
			}catch(WPSException e){
				m_CmdClient.CloseConnect();
				throw e;
			}
			m_CmdClient.CloseConnect();
		}
		return RETURN(0);
	}
	
	public int Login(InetAddress addrDevice, String szUserName, String szPwd, boolean bAutoConfig) throws WPSException{
		return LoginImpl(false, addrDevice, szUserName, szPwd, bAutoConfig);
	}
	
	public int SupervisorLogin(InetAddress addrDevice, String szPwd, boolean bAutoConfig) throws WPSException{
		return LoginImpl(true, addrDevice, "supervisor", szPwd, bAutoConfig);
	}
	
	/**
	 * Logs out first when addrDevice differs from the current device. A command connection is
	 * opened only when disconnected; ConnectToDeviceThruIP then refreshes m_DevAnnounce and
	 * bNewLogin becomes true. With a link already up to the same device, the login step is skipped
	 * and RETURN(0) is returned, though a supervisor password is still sent. A new login goes on
	 * to fetch capabilities, size the image buffer, record m_addrDevice and optionally run
	 * AutoConfig. A rejected login closes the new connection before the exception leaves.
	 */
	protected int LoginImpl(boolean bSupervisor, InetAddress addrDevice, String szUserName, String szPwd, boolean bAutoConfig) throws WPSException{

		Log.d("AWSENDER", String.format("WPSClient:: LoginImpl %s %s %s", bSupervisor, addrDevice, szUserName));
		
		boolean bNewLogin = false;
		if(!m_addrDevice.equals(addrDevice))
			Logout();
		if(STATUS.STATUS_DISCONNECTED == GetStatus()){
			Vector<Short> vecWPPPort = new Vector<Short>();
			vecWPPPort.addElement((short) 3268);
			vecWPPPort.addElement((short) 389);
			
			// A cached announcement from DeviceDiscover puts its Command_Port first unless it is
			// already in the list, e.g. cached port 5000 gives [5000, 3268, 389].
			if(m_mapDevCache.get(addrDevice) != null){
				if(vecWPPPort.indexOf(m_mapDevCache.get(addrDevice).Command_Port) == -1)
					vecWPPPort.add(0, m_mapDevCache.get(addrDevice).Command_Port);
			}			
			m_CmdClient.OpenConnect(addrDevice, vecWPPPort, 10);
			// Local address of the command socket; it becomes the host part of the stream URLs
			// that PlayVideoFile and PlayAudioFile send to the device.
			m_addrClient = m_CmdClient.m_Socket.socket().getLocalAddress();
			
			try{
				m_CmdClient.ConnectToDeviceThruIP(m_DevAnnounce);
				bNewLogin = true;
			}catch(WPSException e){
				m_CmdClient.CloseConnect();
				throw e;
			}
		}
		
		Log.d("AWSENDER", String.format("WPSClient:: Device Protocol Version %#2x %#2x", m_DevAnnounce.Protocol_Version[0], m_DevAnnounce.Protocol_Version[1]));
		
		String szLoginCode = new String();
		// A SupervisorLogin result of 0 throws WPS_LOGIN_REJECTED and 255 throws
		// WPS_ALREADY_LOGIN, closing a newly opened connection first. Any other result goes on
		// with the fixed login code.
		if(bSupervisor){
			try{
				int nRet = m_CmdClient.SupervisorLogin(szPwd);
				if(nRet==0 || 255==nRet){
					if(bNewLogin) m_CmdClient.CloseConnect();
				}
				if(nRet==0) 
					throw new WPSException(Error.WPS_LOGIN_REJECTED, szUserName, szPwd, null);
				else if(255==nRet) 
					throw new WPSException(Error.WPS_ALREADY_LOGIN, szUserName, null, null);
				szLoginCode = "5885";
			}catch(WPSException e){
				if(!bNewLogin) throw e;
				m_CmdClient.CloseConnect();
				throw e;
			}
		}
		else if(1 == m_DevAnnounce.Disable_Login_Code){
			szLoginCode = "5885";
		}else{
			szLoginCode = szPwd;
		}
		
		int nResult;
		// An existing session is kept as is; only a fresh connection runs Login, the capability
		// fetch and the setup below.
		if(!bNewLogin)
			nResult = RETURN(0);
		else{
			try{
				// Same result codes as SupervisorLogin: 0 is rejected, 255 means already logged
				// in, and anything else is accepted.
				int nRet = m_CmdClient.Login(szUserName, szLoginCode);
				
				if(nRet == 0 || 255 == nRet){
					if(bNewLogin) m_CmdClient.CloseConnect();
				}
				if(nRet == 0)
					throw new WPSException(Error.WPS_LOGIN_REJECTED, szUserName, szPwd, null);
				else if(255 == nRet)
					throw new WPSException(Error.WPS_ALREADY_LOGIN, szUserName, null, null);
			}catch(WPSException e){
				if(bNewLogin){
					m_CmdClient.CloseConnect();
					throw e;
				}
				throw e;
			}
			m_CmdClient.GetDeviceCap(m_DeviceCap);
			

			// The image buffer is 3145728 bytes (3 MiB) when the device reports extended buffers,
			// else 1572864 (1.5 MiB).
			if(m_CmdClient.IsExtendIbBuf())
				m_IBClient.SetIbBufSize(3145728);
			else
				m_IBClient.SetIbBufSize(1572864);
			m_addrDevice = addrDevice;
			
			if(bAutoConfig) AutoConfig();
			m_bAutoConfig = bAutoConfig;
			nResult = RETURN(0);
		}
		return nResult;
	}
	
	/**
	 * Chooses rate and rectangle distance from the announcement. Model_Config 1, or a Model_Filter
	 * whose first two bytes read big-endian as 257 (bytes 1 and 1), gives 30 fps and distance 128;
	 * anything else gives 50 fps and 32. Model_Filter needs at least two bytes, or getShort throws
	 * BufferUnderflowException.
	 */
	protected void AutoConfig(){
		ByteBuffer bb = ByteBuffer.wrap(m_DevAnnounce.Model_Filter);
		if(1 == m_DevAnnounce.Model_Config ||
			257 == bb.getShort()){
			SetMaxFPS(30);
			SetRectDist(128);
		}else{
			SetMaxFPS(50);
			SetRectDist(32);
		}
	}
	
	public void SetIgnoreNCC(boolean bIgnoreNCC) {
	    m_CmdClient.SetIgnoreNCC(bIgnoreNCC);
	}
	
	public int GetDeviceStatus(byte[] DEV_STATUS) throws WPSException{
		return m_CmdClient.GetDeviceStatus(DEV_STATUS);
	}
	
	/**
	 * The name is sent as its bytes in the platform default charset, and strValue receives the
	 * reply.
	 */
	public int GetValue(String sName, ByteBuffer strValue, int nTimeout) throws WPSException{
		ByteBuffer bufName = ByteBuffer.wrap(sName.getBytes());
		return m_CmdClient.GetValue(bufName, strValue, nTimeout);
	}
	
	/**
	 * A result of 0 becomes WPS_CHANGE_VALUE, carrying the name and a hex dump of the value from
	 * CmdClient.PrintHex; other results are returned unchanged.
	 */
	public int ChangeValue(String sName, ByteBuffer sValue, int nTimeout) throws WPSException{
		ByteBuffer bufName = ByteBuffer.wrap(sName.getBytes());
		int RET = m_CmdClient.ChangeValue(bufName, sValue, nTimeout);
		
		if(RET == 0)
			throw new WPSException(Error.WPS_CHANGE_VALUE, sName, CmdClient.PrintHex(sValue.array(), 32), null);
		return RET;
	}
	
	/**
	 * Applies every image setting by calling each setter in turn. Order matters where two setters
	 * touch the same state: SetPreBufTime runs after SetIbQueueSize and overwrites the image
	 * client's queue size with usPreBufTime/10 + 2, while m_nIbQueueSize keeps nIbQueueSize.
	 */
	public void SetPlayImage(View hCapWnd, boolean b32BppAlpha, boolean bCursorMode, int nEnlargeFactor, IBClient.TRI_BOOL tbMaintainAspectRatio, int nIbQueueSize, boolean bBitBltCap, boolean bCapLayer, int nRectDist, int ColorFormat, boolean bHardwareScaler, int nHardScalerQuality, int nMaxFrameTime, int nMaxFPS, int nJpegQuality, int nCapScr, int ImageCoding, int nDeOverscanWidth, int nDeOverscanHeight, short usPreBufTime, int rotateDegree){
		SetWindowCapture(hCapWnd, bBitBltCap);
		Set32BppAlpha(b32BppAlpha);
		SetCursorMode(bCursorMode);
		SetEnlargeFactor(nEnlargeFactor);
		SetAspectRatio(tbMaintainAspectRatio);
		SetIbQueueSize(nIbQueueSize);
		SetCapLayer(bCapLayer);
		SetRectDist(nRectDist);
		Set16BitFormat(ColorFormat);
		SetImageScaler(bHardwareScaler);
		SetHardScalerQuality(nHardScalerQuality);
		SetMaxFrameTime(nMaxFrameTime);
		SetMaxFPS(nMaxFPS);
		SetJpegQuality(nJpegQuality);
		SetScreenCapture(nCapScr);
		SetImageCoding(ImageCoding);
		SetDeOverscanOffset(nDeOverscanWidth, nDeOverscanHeight);
		SetPreBufTime(usPreBufTime);
		SetRotateDegree(rotateDegree);
	}
	
	public void SetWindowCapture(View hCapWnd, boolean bBitBltCap){
		Log.d("AWSENDER", String.format("WPSClient:: SetWindowCapture %s %s", hCapWnd, bBitBltCap));
		
		m_hCapWnd = hCapWnd;
		m_bBitBltCap = bBitBltCap;
	}
	
	public void Set32BppAlpha(boolean b32BppAlpha){
		Log.d("AWSENDER", String.format("WPSClient:: Set32BppAlpha %s", b32BppAlpha));
		
		m_b32BppAlpha = b32BppAlpha;
	}
	
	/**
	 * Only logs; the cursor mode is neither stored nor forwarded.
	 */
	public void SetCursorMode(boolean bCursorMode){
		Log.d("AWSENDER", String.format("WPSClient:: SetCursorMode %s", bCursorMode));
		
		return ;
	}
	
	/**
	 * Also resets m_fResizeFactor to the same value; ChangeFrameBuffer may later replace it with
	 * 1/m_nHardScalerQuality.
	 */
	public void SetEnlargeFactor(int nEnlargeFactor){
		Log.d("AWSENDER", String.format("WPSClient:: SetEnlargeFactor %d", nEnlargeFactor));
		
		m_nEnlargeFactor = nEnlargeFactor;
		m_fResizeFactor = nEnlargeFactor;
	}
	
	public void SetAspectRatio(IBClient.TRI_BOOL tbMaintainAspectRatio){
		Log.d("AWSENDER", String.format("WPSClient:: SetAspectRatio %s", tbMaintainAspectRatio));
		
		m_tbMaintainAspectRatio = tbMaintainAspectRatio;
	}
	
	/**
	 * The stored value decides in StartPlayImageImpl whether the acknowledged start is used and
	 * what OpenConnect receives; a later SetPreBufTime can override the size the image client
	 * holds.
	 */
	public void SetIbQueueSize(int nIbQueueSize){
		Log.d("AWSENDER", String.format("WPSClient:: SetIbQueueSize %d", nIbQueueSize));
		
		m_nIbQueueSize = nIbQueueSize;
		m_IBClient.SetIbQueueSize(nIbQueueSize);
	}
	
	public void SetCapLayer(boolean bCapLayer){
		Log.d("AWSENDER", String.format("WPSClient:: SetCapLayer %s", bCapLayer));
		
		m_IBClient.SetCapLayer(bCapLayer);
	}
	
	public void SetRectDist(int nRectDist){
		Log.d("AWSENDER", String.format("WPSClient:: SetRectDist %d", nRectDist));

		m_IBClient.SetRectDist(nRectDist);
	}
	
	/**
	 * ChangeFrameBuffer uses any value other than CF_DEFAULT as the requested bits per pixel.
	 */
	public void Set16BitFormat(int ColorFormat){
		Log.d("AWSENDER", String.format("WPSClient:: Set16BitFormat %d", ColorFormat));
		
		m_ColorFormat = ColorFormat;
	}
	
	public void SetImageScaler(boolean bHardwareScaler){
		Log.d("AWSENDER", String.format("WPSClient:: SetImageScaler %s", bHardwareScaler));
		
		m_bHardwareScaler = bHardwareScaler;
	}
	
	/**
	 * Used as a divisor together with the enlarge factor in ChangeFrameBuffer, so a product of
	 * zero throws ArithmeticException there.
	 */
	public void SetHardScalerQuality(int nHardScalerQuality){
		Log.d("AWSENDER", String.format("WPSClient:: SetHardScalerQuality %d", nHardScalerQuality));
		
		m_nHardScalerQuality = nHardScalerQuality;
	}
	
	public void SetMaxFrameTime(int nMaxFrameTime){
		Log.d("AWSENDER", String.format("WPSClient:: SetMaxFrameTime %d", nMaxFrameTime));
		
		m_IBClient.SetMaxFrameTime(nMaxFrameTime);
	}
	
	public void SetMaxFPS(int nMaxFPS){
		Log.d("AWSENDER", String.format("WPSClient:: SetMaxFPS %d", nMaxFPS));
		
		m_IBClient.SetMaxFPS(nMaxFPS);
	}
	
	public void SetJpegQuality(int nJpegQuality){
		Log.d("AWSENDER", String.format("WPSClient:: SetJpegQuality %d", nJpegQuality));
		
		m_IBClient.SetJpegQuality(nJpegQuality);
	}
	
	public void SetScreenCapture(int nCapScr){
		Log.d("AWSENDER", String.format("WPSClient:: SetScreenCapture %d", nCapScr));
		
		m_nCapScr = nCapScr;
	}
	
	public void SetImageCoding(int ImageCoding){
		Log.d("AWSENDER", String.format("WPSClient:: SetImageCoding %d", ImageCoding));
		
		m_ImageCoding = ImageCoding;
	}
	
	public void SetDeOverscanOffset(int nDeOverscanWidth, int nDeOverscanHeight){
		Log.d("AWSENDER", String.format("WPSClient:: SetDeOverscanOffset %d %d", nDeOverscanWidth, nDeOverscanHeight));
		
		m_nDeOverscanWidth = nDeOverscanWidth;
		m_nDeOverscanHeight = nDeOverscanHeight;
	}
	
	/**
	 * Sets the image queue length from the pre-buffer time using integer division: 50 gives 50/10
	 * + 2 = 7, and 0 gives 2. The time itself goes to the device at the next image start when the
	 * command client supports it.
	 */
	public void SetPreBufTime(short usPreBufTime){
		Log.d("AWSENDER", String.format("WPSClient:: SetPreBufTime %d", usPreBufTime));
		
		m_usPreBufTime = usPreBufTime;
		m_IBClient.SetIbQueueSize((usPreBufTime / 10) + 2);
	}
	
	/**
	 * Stored only; the next StartPlayImageImpl passes it to DLCap before the window size is
	 * measured and to IBClient.Start.
	 */
	public void SetRotateDegree(int degree){
		Log.d("AWSENDER", String.format("WPSClient:: SetRotateDegree %d", degree));
		
		this.m_RotateDegree = degree;
	}
	
	public int GetRotateDegree(){
		return m_RotateDegree;
	}
	
	public void  SetCursorPosition(POINT point){ 
		Log.d("AWSENDER", String.format("WPSClient:: SetCursorPosition (%d,%d)", point.x, point.y));
		m_IBClient.SetCursorPosition(point);
	}
	
	public void SetAndroidScreenCapService(Context packageContext, Class<?> cls){
		m_IBClient.SetAndroidScreenCapService(packageContext, cls);
	}
	
	public boolean IsHardwareScaler(){ 
	    return m_CmdClient.IsHardwareScaler();	
	}
	public boolean IsRemoteDesktop(){
	    return m_CmdClient.IsRemoteDesktop();
	}
	public boolean IsAudioProjection(){
	    return m_CmdClient.IsAudioProjection();
	}
	public boolean IsH264Decoder(){
	    return m_CmdClient.IsH264Decoder();
	}
	/**
	 * True when the device lists JPEG among its decodable formats; local encoding is not checked.
	 */
	public boolean IsJpegIb(){
        return CanDevDecode(IBClient.IB_FORMAT.JPEG_FMT);
	}
		
	/**
	 * Picks the bit depth and frame-buffer size to request from the device and reads back what it
	 * accepted. When the frame buffer is not changeable the device is left alone and m_ucActualBpp
	 * stays 0. A file or buffer source, a split other than -128 or software scaling requests the
	 * device's initial resolution. Otherwise the size comes from the captured window, overscan,
	 * enlarge factor, aspect-ratio mode and scaler quality.
	 */
	protected int ChangeFrameBuffer(View hCapWnd, int nCapScr, byte ucSplit, IBClient.IB_FORMAT SelectFmt) throws WPSException{
		m_ucActualBpp = 0;
		int nResult;
		if(!m_CmdClient.IsFrameBufferChangeable())
			nResult = RETURN(0);
		else{			
			// Default format follows the device: 16 bpp maps to 16 for a "565" layout and to 15
			// otherwise, 32 bpp maps to 32 with alpha on and 24 with it off, and any other depth
			// is requested unchanged.
			if(CF_DEFAULT == m_ColorFormat){
				switch(m_DeviceCap.CUR_DISP_BPP ){
				case 16:
					if( (new String(m_DeviceCap.CUR_DISP_BPP_FMT)).equals("565")){
						m_ucActualBpp = 16;
					}else{
						m_ucActualBpp = 15;
					}
					break;
				case 32:
					if(m_b32BppAlpha)
						m_ucActualBpp = 32;
					else
						m_ucActualBpp = 24;
					break;
				default:
					m_ucActualBpp = m_DeviceCap.CUR_DISP_BPP;
					break;
				}
			}else
				m_ucActualBpp = (byte)m_ColorFormat;
			Log.d("AWSENDER", String.format("WPSClient:: ChangeFrameBuffer iw:%d ih:%d bpp:%d", m_DeviceCap.INIT_DISP_W, m_DeviceCap.INIT_DISP_H, m_ucActualBpp));
			
			byte ucColorSpace;
			if(IBClient.IB_FORMAT.JPEG_FMT == SelectFmt)
				ucColorSpace = 2;
			else
				ucColorSpace = 1;
			
			if(m_strFileName.length() > 0 ||
					-128 != ucSplit ||
					!m_bHardwareScaler){
				// Single-element buffers carry the request in and SetFrameBuffer's accepted values
				// out; get(0) reads index 0 whatever the buffer position is.
				ShortBuffer w = ShortBuffer.allocate(1);
				w.put(m_DeviceCap.INIT_DISP_W);
				ShortBuffer h = ShortBuffer.allocate(1);				
				h.put(m_DeviceCap.INIT_DISP_H);
				ByteBuffer bpp = ByteBuffer.allocate(1);
				bpp.put(m_ucActualBpp);
				ByteBuffer cs = ByteBuffer.allocate(1); 
				cs.put(ucColorSpace);
				
				m_CmdClient.SetFrameBuffer(w, h, bpp, cs);
				m_DeviceCap.INIT_DISP_W = w.get(0);
				m_DeviceCap.INIT_DISP_H = h.get(0);
				m_ucActualBpp = bpp.get(0);
				cs.get(0);
				
				m_fResizeFactor = m_nEnlargeFactor;
				
				// Capabilities are re-read after the change; when the device ignores
				// SetFrameBuffer replies, the actual depth from the capabilities replaces the
				// reply.
				m_CmdClient.GetDeviceCap(m_DeviceCap);
				if(m_CmdClient.IsIgnoreSetFbReply())
					m_ucActualBpp = m_DeviceCap.CUR_DISP_ACTUAL_BPP;
				nResult = REUSE_RET(m_CmdClient);
			}else{
				DLCap dlcap = new DLCap();
				IntBuffer ww = IntBuffer.allocate(1);
				IntBuffer wh = IntBuffer.allocate(1);
				dlcap.SetWindowCapture(hCapWnd);
				dlcap.SetRotateDegree(m_RotateDegree);
				dlcap.GetWindowSize(ww, wh);
							
				// Overscan is added on both sides before enlarging: a 1280x720 window with
				// overscan 10x0 and factor 1 becomes 1300x720.
				int nWndWidth = ww.get(0);
				int nWndHeight = wh.get(0);
				nWndWidth += (m_nDeOverscanWidth * 2);
				nWndHeight += (m_nDeOverscanHeight * 2);

				nWndWidth *= m_nEnlargeFactor;
				nWndHeight *= m_nEnlargeFactor;
				
				int nDevWidth = m_DeviceCap.INIT_DISP_W;
				int nDevHeight = m_DeviceCap.INIT_DISP_H;
				
				int nFbWidth;
				int nFbHeight;
				// A window that fits inside the device requests the device's own size. A larger
				// one with aspect FALSE requests the window size. Otherwise the smaller
				// device/window ratio decides: window 1280x720 against device 1024x768 gives 0.8
				// and about 1.07, so width stays 1280 and height becomes 1280*768/1024 = 960.
				if(nWndWidth <= nDevWidth && nWndHeight <= nDevHeight){
					nFbWidth = nDevWidth;
					nFbHeight = nDevHeight;
				}else if(m_tbMaintainAspectRatio == IBClient.TRI_BOOL.FALSE){
					nFbWidth = nWndWidth;
					nFbHeight = nWndHeight;
				}else if((float)nDevWidth / nWndWidth < (float)nDevHeight / nWndHeight){
					nFbWidth = nWndWidth;
					nFbHeight = nFbWidth * nDevHeight / nDevWidth;
				}else{
					nFbHeight = nWndHeight;
					nFbWidth = nFbHeight * nDevWidth / nDevHeight;
				}	
				// Enlargement and scaler quality are divided back out, so with factor 1 and
				// quality 2 the 1280x960 request becomes 640x480.
				nFbWidth = nFbWidth / (m_nEnlargeFactor * m_nHardScalerQuality);
				nFbHeight = nFbHeight / (m_nEnlargeFactor * m_nHardScalerQuality);
				
				// The request is sent as 16-bit values, so sizes have to stay within short range.
				short usFbWidth = (short)nFbWidth;
				short usFbHeight = (short)nFbHeight;
				
				ShortBuffer w = ShortBuffer.allocate(1);
				w.put(usFbWidth);
				ShortBuffer h = ShortBuffer.allocate(1);
				h.put(usFbHeight);
				ByteBuffer bpp = ByteBuffer.allocate(1);
				bpp.put(m_ucActualBpp);
				ByteBuffer cs = ByteBuffer.allocate(1);
				cs.put(ucColorSpace);
				
				m_CmdClient.SetFrameBuffer(w, h, bpp, cs);
				usFbWidth = w.get(0);
				usFbHeight = h.get(0);
				m_ucActualBpp = bpp.get(0);
				cs.get(0);
				
				m_CmdClient.GetDeviceCap(m_DeviceCap);
				// When the device ignores SetFrameBuffer replies, the capabilities' current size
				// and depth count as what was accepted.
				if(m_CmdClient.IsIgnoreSetFbReply()){
					m_ucActualBpp = m_DeviceCap.CUR_DISP_ACTUAL_BPP;
					usFbWidth = m_DeviceCap.CUR_DISP_W;
					usFbHeight = m_DeviceCap.CUR_DISP_H;					
				}				
				// An exact match with the computed size scales images by 1/quality (0.5 for
				// quality 2); any other accepted size falls back to the enlarge factor.
				if(usFbWidth == nFbWidth && usFbHeight == nFbHeight)
					m_fResizeFactor = (float)1 / m_nHardScalerQuality;
				else
					m_fResizeFactor = m_nEnlargeFactor;
				nResult = RETURN(0);
			}
		}
		return nResult;
	}
	
	/**
	 * Looks up the format's enum ordinal, as a byte, in the device's IFMT_SUPPORTS list, so
	 * reordering IB_FORMAT constants changes which device codes each format matches.
	 */
	public boolean CanDevDecode(IBClient.IB_FORMAT Format){
		return (m_DeviceCap.IFMT_SUPPORTS.indexOf( (byte) Format.ordinal() ) != -1 );
	}
	
	/**
	 * Switches to live capture: a running file or buffer playback is stopped and the file name
	 * cleared before the shared start path runs.
	 */
	public int StartPlayImage(byte ucSplit) throws WPSException{
		Log.d("AWSENDER", String.format("WPSClient:: StartPlayImage %#2x %s", ucSplit, IsFuncPending()));
		
		if(m_strFileName.length() > 0)
			StopPlayImage();
		m_strFileName = "";
		
		return StartPlayImageImpl(ucSplit);
	}
	
	/**
	 * The non-empty marker name makes StartPlayImageImpl treat the buffer like a file: JPEG is
	 * preferred when decodable, the device-size frame buffer is requested, and JPEG quality is
	 * 100.
	 */
	public int PlayImageBuffer(ByteBuffer buf, int width, int height, int bpp, byte ucSplit) throws WPSException{
		Log.d("AWSENDER", String.format("WPSClient:: PlayImageBuffer %d %d %d %d %s", width, height, bpp, ucSplit, IsFuncPending()));		
		m_strFileName = "AWIND_IMAGE_BUFFER";
		
		m_IBClient.SetImageBuffer(buf, width, height, bpp);
		return StartPlayImageImpl(ucSplit);	
	}
	
	/**
	 * A missing path throws WPS_FILE_NOT_EXIST before any state changes; the image buffer set by
	 * PlayImageBuffer is cleared with depth 16.
	 */
	public int PlayImageFile(String szFileName, byte ucSplit) throws WPSException{
		Log.d("AWSENDER", String.format("WPSClient:: PlayImageFile %s %#2X %s", szFileName, ucSplit, IsFuncPending()));
		
		File szFile = new File(szFileName);
		if(!szFile.exists())
			throw new WPSException(Error.WPS_FILE_NOT_EXIST, szFileName, null, null);
		m_strFileName = szFileName;
		
		m_IBClient.SetImageBuffer(null, 0, 0, 16);
		return StartPlayImageImpl(ucSplit);
	}
	
	/**
	 * Shared start path for live, file and buffer images. In order it checks the link, picks the
	 * format, checks conference mode, stops file streaming, starts device playback if not already
	 * playing, resizes the frame buffer, reopens or clears as needed, opens the image connection
	 * if closed, and starts the image client. A command timeout at start, or a failure opening or
	 * starting the image connection, sends StopPlayImage(-128) to the device before rethrowing.
	 * m_ucSplit is updated only when the whole path succeeds.
	 */
	protected int StartPlayImageImpl(byte ucSplit) throws WPSException{
		if(STATUS.STATUS_DISCONNECTED == GetStatus())
			throw new WPSException(Error.WPS_DISCONNECTED, null, null, null);
		// A device that decodes only JPEG needs local JPEG encoding, otherwise the start fails
		// with WPS_CANT_ENCODE_JPG.
		if(CanDevDecode(IBClient.IB_FORMAT.JPEG_FMT) && !CanDevDecode(IBClient.IB_FORMAT.LZO_FMT) &&
				!CanIEncodeJpeg())
			throw new WPSException(Error.WPS_CANT_ENCODE_JPG, null, null, null);

		// Later rules win: LZO by default; JPEG when the device decodes it; back to LZO for a
		// split other than -128 or for IC_LZO coding, if the device decodes LZO; a file or buffer
		// source takes JPEG if decodable, else LZO if decodable. A device decoding both, with
		// split -128, default coding and live capture, ends on JPEG.
		IBClient.IB_FORMAT SelectFmt = IBClient.IB_FORMAT.LZO_FMT;
		if(CanDevDecode(IBClient.IB_FORMAT.JPEG_FMT) && CanIEncodeJpeg())
			SelectFmt = IBClient.IB_FORMAT.JPEG_FMT;
		if( (-128 != ucSplit) || (IC_LZO == m_ImageCoding))
			if(CanDevDecode(IBClient.IB_FORMAT.LZO_FMT))
				SelectFmt = IBClient.IB_FORMAT.LZO_FMT;		
		if(m_strFileName.length() > 0 && CanDevDecode(IBClient.IB_FORMAT.JPEG_FMT))
			SelectFmt = IBClient.IB_FORMAT.JPEG_FMT;
		else if(m_strFileName.length() > 0 && CanDevDecode(IBClient.IB_FORMAT.LZO_FMT))
			SelectFmt = IBClient.IB_FORMAT.LZO_FMT;
		
		// Under conference control (OnStartPlayImage) both the NCC check and the stop on split
		// change are skipped. Otherwise the check runs unless images are paused with the same
		// split, and a reply of 255 throws WPS_CONFERENCE_MODE.
		if(!m_bConferenceControl){
			boolean bCheckNCC = false;
			if(STATUS.STATUS_PAUSE_IMAGE != GetStatus())
				bCheckNCC = true;
			else if(ucSplit != m_ucSplit)
				bCheckNCC = true;
			if(bCheckNCC)
				if(255 == m_CmdClient.CheckNCC())
					throw new WPSException(Error.WPS_CONFERENCE_MODE, null, null, null);
		}
		// Stops file streaming but leaves image playback running.
		StopTheOthers(IAM.IMAGE_BLOCK);
		
		if(ucSplit != m_ucSplit && !m_bConferenceControl)
			StopPlayImage();
		
		int RET;
		// Device playback is started only when the command client is not already playing images; a
		// non-zero queue size with device support uses the acknowledged variant. A result of 0
		// throws WPS_DEVICE_OCCUPIED.
		if(CmdClient.STATUS.STATUS_PLAY_IMAGE != m_CmdClient.GetStatus()){
			try{
				if(m_nIbQueueSize!=0 && m_CmdClient.IsStartPlayAckImage())
					RET = m_CmdClient.StartPlayAckImage(ucSplit);
				else
					RET = m_CmdClient.StartPlayImage(ucSplit);
			}catch(WPSException e){
				if(Error.CMD_TIMEOUT == e.getErrorCode())
					//Stop device decode
					m_CmdClient.StopPlayImage((byte) -128, true);
				throw e;
			}
			if(RET == 0){
				throw new WPSException(Error.WPS_DEVICE_OCCUPIED, null, null, null);
			}
		}
		if(m_CmdClient.IsSetPreBufTime())
			m_CmdClient.SetPreBufTime(m_usPreBufTime, true);		
		// The image client is stopped before the frame buffer is resized.
		m_IBClient.Stop(true);
		
		ChangeFrameBuffer(m_hCapWnd, m_nCapScr, ucSplit, SelectFmt);
		
		// Files and buffers get JPEG quality 100. Live capture with split -128 closes the image
		// connection when a window is captured or the capture screen changed, so it is reopened
		// below; any other case clears the device screen for this split.
		if(m_strFileName.length() > 0){
			m_IBClient.SetJpegQuality(100);
		}else if(ucSplit == -128 &&
				(m_hCapWnd != null ||
				m_nPrevCapScr != m_nCapScr)){
			m_IBClient.CloseConnect();
		}else{
			m_CmdClient.ClearScreen(ucSplit, 5);
		}
			
		m_nPrevCapScr = m_nCapScr;
		m_IBClient.SetWindowCapture(m_hCapWnd, m_bBitBltCap);
		m_IBClient.SetScreenCapture(m_nCapScr);
		
		// The RGB layout flag follows the device's current format text, and only "565" sets it.
		String szFmt = new String(m_DeviceCap.CUR_DISP_BPP_FMT);
		m_IBClient.Set16BitRGB(szFmt.equals("565"));
		
		m_IBClient.SetFileName(m_strFileName);
		
		// A closed image connection is reopened on ports 515 and 8080 plus the announced Data_Port
		// when it differs, without handshake; a zero queue size is passed as true. If opening
		// fails, device playback is stopped before rethrowing.
		if(IBClient.STATUS.STATUS_DISCONNECTED == m_IBClient.GetStatus()){
			Vector<Short> vecIBPort = new Vector<Short>();
			vecIBPort.addElement((short) 515);
			vecIBPort.addElement((short) 8080);
	
			if(vecIBPort.indexOf(new Short(m_DevAnnounce.Data_Port)) == -1)
				vecIBPort.addElement(m_DevAnnounce.Data_Port);
			
			m_IBClient.SetIbHandshake(false);
			
			try{
				m_IBClient.OpenConnect(m_addrDevice, vecIBPort, (m_nIbQueueSize==0) );
			}catch(WPSException e){
				m_CmdClient.StopPlayImage((byte) -128, false);
				throw e;
			}
			
			if(m_CmdClient.IsGetKey())
				NoticeKeyToIb(m_CmdClient, m_IBClient.GetSocket());
		}
		// With auto-config, the rectangle distance follows the chosen format (128 for JPEG, 32 for
		// LZO), replacing what AutoConfig set at login.
		if(m_bAutoConfig){
			if(IBClient.IB_FORMAT.JPEG_FMT == SelectFmt)
				SetRectDist(128);
			else
				SetRectDist(32);
		}
		m_IBClient.SetAvoidScanRace(IsH264Decoder());		
		
		try{
			// An LZO session turns off the static direct-JPEG flag and records that it was
			// switched off automatically; being static, the change outlasts this session.
			if(SelectFmt == IBClient.IB_FORMAT.LZO_FMT && Global.bGetJpegDirectly){
				Log.w("AWSENDER", "WPSClient:: This session or device only supports LZO. Auto set GetJpegDirectly to FALSE");
				Global.bGetJpegDirectly = false;
				Global.m_bAutoDisableGetJpegDirectly = true;
			}
			// Alpha is used when requested or when the device accepted 32 bpp.
			RET = m_IBClient.Start(m_DeviceCap.CUR_DISP_W, m_DeviceCap.CUR_DISP_H, m_DeviceCap.CUR_DISP_BPP, ucSplit, SelectFmt, (m_b32BppAlpha || 32==m_ucActualBpp), m_fResizeFactor, m_RotateDegree, m_tbMaintainAspectRatio);
		}catch(WPSException e){
			m_IBClient.CloseConnect();
			m_CmdClient.StopPlayImage((byte) -128, false);
			throw e;
		}
		m_ucSplit = ucSplit;

		return RET;
	}
	
	public byte GetSplitScreen(){
		return m_ucSplit;
	}
	
	/**
	 * Stops and closes the image client first, then sends the device stop only if the merged
	 * status still shows image play or pause; a device reply of 0 throws WPS_STOP_PLAY_IMAGE.
	 * StopTheOthers calls it, so starting another activity ends images.
	 */
	public int StopPlayImage() throws WPSException{
		int RET;
		
		Log.d("AWSENDER", String.format("WPSClient:: StopPlayImage %s", IsFuncPending()));
		
		m_IBClient.Stop(false);
		m_IBClient.CloseConnect();
		
		if( (STATUS.STATUS_PLAY_IMAGE == GetStatus()) ||
				STATUS.STATUS_PAUSE_IMAGE == GetStatus()){
			RET = m_CmdClient.StopPlayImage((byte) -128, false);			
			if(RET == 0)
				throw new WPSException(Error.WPS_STOP_PLAY_IMAGE, null, null, null);
		
			RET = RETURN(RET);
		}else{			
			RET = RETURN(0);
		}
		
		return RET;
	}
	
	/**
	 * Pauses only while images are playing; the image client's code is copied through REUSE_RET,
	 * and the returned value stays 0.
	 */
	public int PausePlayImage() throws WPSException{
		int nResult = 0;
		Log.d("AWSENDER", String.format("WPSClient:: PausePlayImage %s", IsFuncPending()));
		
		if(STATUS.STATUS_DISCONNECTED == GetStatus())
			throw new WPSException(Error.WPS_DISCONNECTED, null, null, null);
		else if(STATUS.STATUS_PLAY_IMAGE != GetStatus())
			nResult = RETURN(0);
		else{
			m_IBClient.Pause();
			REUSE_RET(m_IBClient);
		}
		
		return nResult;
	}
	
	/**
	 * Asks the image client to refresh only while playing or paused; other connected states do
	 * nothing.
	 */
	public int RefreshScreenImage() throws WPSException{
		Log.d("AWSENDER", String.format("WPSClient:: RefreshScreenImage %s", IsFuncPending()));
		
		if(STATUS.STATUS_DISCONNECTED == GetStatus())
			throw new WPSException(Error.WPS_DISCONNECTED, null, null, null);
		if( (STATUS.STATUS_PLAY_IMAGE == GetStatus()) ||
				(STATUS.STATUS_PAUSE_IMAGE == GetStatus()) )
			m_IBClient.RefreshScreenImage();
		return RETURN(0);
	}
	
	public int HideScreen() throws WPSException{
		Log.d("AWSENDER", String.format("WPSClient:: HideScreen %s", IsFuncPending()));
		
		if(STATUS.STATUS_DISCONNECTED == GetStatus())
			throw new WPSException(Error.WPS_DISCONNECTED, null, null, null);
		
		// A device result of 0 throws WPS_HIDE_SCREEN.
		int RET = m_CmdClient.HideScreen((byte) -128);
		if(RET == 0)
			throw new WPSException(Error.WPS_HIDE_SCREEN, null, null, null);
		
		return RETURN(0);
	}
	
	public byte GetDevBPP(){
		return m_DeviceCap.CUR_DISP_BPP;
	}
	
	public void GetDevResolution(int nWidth, int nHeight){
		short usWidth;
		short usHeight;
		
		if(m_CmdClient.IsFrameBufferChangeable()){
			usWidth = m_DeviceCap.INIT_DISP_W;
			usHeight = m_DeviceCap.INIT_DISP_H;
		}else{
			usWidth = m_DeviceCap.CUR_DISP_W;
			usHeight = m_DeviceCap.CUR_DISP_H;
		}
		
		return;
	}
	
	/**
	 * Tests up to nPortTest ports starting at the announced Video_Port. After each failed test the
	 * port grows by a random step of 1 to 999: (int)(random*1000) is 0..999, % 999 folds 999 to 0,
	 * and +1 shifts the range. The first port for which TestPort leaves m_nErrorCode at 0 is
	 * stored in the announcement and the static flag is set. If none pass, WPS_NO_VPORT_FOUND is
	 * thrown; a bind failure inside TestPort throws and ends the search early.
	 */
	public int FindVideoPort(int nPortTest) throws WPSException{
		Log.d("AWSENDER", String.format("WPSClient:: FindVideoPort %d", nPortTest));
		
		if(!s_bVideoPortFound){
			int nRetry, nPort = m_DevAnnounce.Video_Port;
			for(nRetry = 0; nRetry < nPortTest; nRetry++){
				TestPort((short)nPort);
				if(m_nErrorCode == 0){
					m_DevAnnounce.Video_Port = (short)nPort;
					s_bVideoPortFound = true;
					return RETURN(0);
				}
				
				nPort += (int)(Math.random() * 1000.0) % 999 + 1;
			}
			throw new WPSException(Error.WPS_NO_VPORT_FOUND, null, null, null);
		}
		
		return RETURN(0);		
	}
	
	/**
	 * Listens on the port with a backlog of 2 while the command client runs its port test, and
	 * closes the listener in finally even if the test throws. Bind failures become WPSException
	 * with JAVA_EXCEPTION. A command-client error code of 0 maps to result 40, and any other code
	 * maps to 0.
	 */
	protected int TestPort(short usPort) throws WPSException{
		try {
			ServerSocket sock = new ServerSocket(usPort, 2);
			byte ucType = -96;
			
			try {
				m_CmdClient.TestPort(ucType, usPort, true);
			} finally {
				sock.close();
			}
		} catch (IOException e) {
			throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
		}catch(WPSException e){
			throw e;
		}
		
		int nResult;
		if(m_CmdClient.GetErrorCode() == 0){
			Log.d("AWSENDER", String.format("WPSClient:: TestPort %d failed", usPort));

			nResult = RETURN(40);
		}else{
			Log.d("AWSENDER", String.format("WPSClient:: TestPort %d success", usPort));
			
			nResult = RETURN(0);
		}
		
		return nResult;
	}
	
	/**
	 * Read from the capabilities cached at the last GetDeviceCap, without contacting the device.
	 */
	public int GetMaxVolLevel(){
		return RETURN(m_DeviceCap.MAX_VOL_LEVEL);
	}
	
	/**
	 * Re-reads capabilities first so the returned level is current.
	 */
	public int GetVolLevel() throws WPSException{
		Log.d("AWSENDER", String.format("WPSClient:: GetVolLevel %s", false));
		
		if(STATUS.STATUS_DISCONNECTED == GetStatus())
			throw new WPSException(Error.WPS_DISCONNECTED, null, null, null);
		
		m_CmdClient.GetDeviceCap(m_DeviceCap);
		return RETURN(m_DeviceCap.CURRENT_VOL_LEVEL);
		
	}
	
	/**
	 * Acts only during file or screen streaming; any other connected state returns 0 without a
	 * command. The level is clamped to 0..MAX_VOL_LEVEL, so 25 with a maximum of 20 becomes 20 and
	 * -3 becomes 0. Nothing is sent when the level equals the cached one, and the cache changes
	 * only after the device accepts.
	 */
	public int SetVolLevel(int nVolLevel) throws WPSException{
		Log.d("AWSENDER", String.format("WPSClient:: SetVolLevel %d %s", nVolLevel, false));
		
		if(STATUS.STATUS_DISCONNECTED == GetStatus())
			throw new WPSException(Error.WPS_DISCONNECTED, null, null, null);
		
		int nResult;
		if (STATUS.STATUS_PLAY_FILE_STREAM == GetStatus() ||
			STATUS.STATUS_PAUSE_FILE_STREAM == GetStatus() ||
			STATUS.STATUS_PLAY_SCREEN_STREAM == GetStatus()) {
			if(nVolLevel > m_DeviceCap.MAX_VOL_LEVEL)
				nVolLevel = m_DeviceCap.MAX_VOL_LEVEL;
			else if(nVolLevel < 0)
				nVolLevel = 0;
			if(nVolLevel == m_DeviceCap.CURRENT_VOL_LEVEL)
				nResult = RETURN(0);
			else{
				int RET = m_CmdClient.SetVideoVol((byte)nVolLevel);
				if(RET == 0)
					throw new WPSException(Error.WPS_SET_VIDEO_VOL, null, null, null);
				m_DeviceCap.CURRENT_VOL_LEVEL = (byte)nVolLevel;
				nResult = RETURN(0);
			}
		}else
			nResult = RETURN(0);
		
		return nResult;
	}
	
	public int MuteUnmuteVolume() throws WPSException{
		Log.d("AWSENDER", String.format("WPSClient:: MuteUnmuteVolume %s", false));
		
		return m_CmdClient.MuteUnmuteVolume();
		
	}
	public int GetMuteState(){
		return RETURN(m_CmdClient.GetMuteState());
	}
	
	/**
	 * Builds an mmsh URL with each octet of an IPv4 address zero-padded to three digits (5 becomes
	 * 005). The host address must have four dot-separated numeric parts or parsing fails. The
	 * result replaces m_strURL.
	 */
	protected final ByteBuffer mmshURL(InetAddress name, short nPort){
		String[] ipArray = name.getHostAddress().split("\\.");
		String szURL = String.format("mmsh://%03d.%03d.%03d.%03d:%d", 
				Integer.parseInt(ipArray[0]),
				Integer.parseInt(ipArray[1]),
				Integer.parseInt(ipArray[2]),
				Integer.parseInt(ipArray[3]),
				nPort);
		
		m_strURL = ByteBuffer.wrap(szURL.getBytes());
		// limit the buffer at the first NUL byte, or at its end
		int i;
		for(i=0; i < m_strURL.array().length && m_strURL.array()[i]!=0; i++);
		m_strURL.limit(i);
		return m_strURL;
	}
	
	public final String GetVideoFileExt(){
		return new String(m_DeviceCap.VIDEO_EXT);
	}
	
	/**
	 * Same address format as mmshURL, with the port and path appended. szPath is decoded as
	 * US-ASCII in full, so when it is the 1024-byte stream buffer its trailing zero bytes become
	 * NUL characters, and the limit loop cuts the URL at the first of them.
	 */
	protected final ByteBuffer httpURL(InetAddress name, short nPort, byte[] szPath) throws WPSException{
		String[] ipArray = name.getHostAddress().split("\\.");
		try {
			String szData = new String(szPath, "US-ASCII");
			String szURL = String.format("http://%03d.%03d.%03d.%03d:%d%s",
					Integer.parseInt(ipArray[0]),
					Integer.parseInt(ipArray[1]),
					Integer.parseInt(ipArray[2]),
					Integer.parseInt(ipArray[3]),
					nPort, szData);
			
			m_strURL = ByteBuffer.wrap(szURL.getBytes());
			// limit the buffer at the first NUL byte, or at its end
			int i;
			for(i=0; i < m_strURL.array().length && m_strURL.array()[i]!=0; i++);
			m_strURL.limit(i);
		} catch (UnsupportedEncodingException e) {
			throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
		}
		return m_strURL;
	}
	
	/**
	 * Checks the link, the file and conference mode, stops image playback, and optionally finds a
	 * video port with 3 tries. It then starts the local file stream and sends the device an http
	 * URL built from the client address, the video port and m_strStreamURL's contents after Start.
	 * A result of 0 throws WPS_PLAY_VIDEO and 2 throws WPS_PLAY_VIDEO_BUSY, with the local stream
	 * stopped first. Success records the file and resets progress.
	 */
	public int PlayVideoFile(String szVideoFile, boolean bPortTest, boolean bTranscode) throws WPSException{

		int RET;
		
		Log.d("AWSENDER", String.format("WPSClient:: PlayVideoFile %s %s %s", szVideoFile, bPortTest, bTranscode));
		
		if(STATUS.STATUS_DISCONNECTED == GetStatus())
			throw new WPSException(Error.WPS_DISCONNECTED, null, null, null);
		
		File szFile = new File(szVideoFile);
		if(! (szFile.exists()))
			throw new WPSException(Error.WPS_FILE_NOT_EXIST, szVideoFile, null, null);
		if(255 == m_CmdClient.CheckNCC())
			throw new WPSException(Error.WPS_CONFERENCE_MODE, null, null, null);
		
		// NONE stops both image playback and any earlier file stream.
		StopTheOthers(IAM.NONE);
		
		if(bPortTest) FindVideoPort(3);		
		m_FileStream.Initialize(m_DevAnnounce.Video_Port, bTranscode);
		// m_bFuncPending is raised only around Start and lowered on both success and failure.
		m_bFuncPending = true;
		try{
			m_FileStream.Start(szVideoFile, m_strStreamURL);
			m_bFuncPending = false;
		}catch(WPSException e){
			m_bFuncPending = false;
			throw e;
		}
		byte ucVTYPE = 0;
		
		m_strStreamURL = httpURL(m_addrClient, m_DevAnnounce.Video_Port, m_strStreamURL.array());
		
		try{
			RET = m_CmdClient.PlayVideo(ucVTYPE, (byte) 3, m_strStreamURL);
			if(RET == 0 || 2 == RET)
				m_FileStream.Stop(szVideoFile);
			if(RET == 0)
				throw new WPSException(Error.WPS_PLAY_VIDEO, null, null, null);
			else if(2 == RET)
				throw new WPSException(Error.WPS_PLAY_VIDEO_BUSY, null, null, null);
		}catch(WPSException e){
			m_FileStream.Stop(szVideoFile);
			throw e;
		}
		
		m_strVideoFile = szVideoFile;
		m_nMediaProgress = 0;
		
		return RETURN(0);
	}
	
	/**
	 * Follows PlayVideoFile's flow, but uses PlayAudio when the device supports it and otherwise
	 * PlayVideo with type 0. Transcoding is off and m_bFuncPending is not raised.
	 */
	public int PlayAudioFile(String szAudioFile, boolean bPortTest) throws WPSException{
		int RET;
		
		Log.d("AWSENDER", String.format("WPSClient:: PlayAudioFileW %s %s %s", szAudioFile, bPortTest, false));
		
		if(STATUS.STATUS_DISCONNECTED == GetStatus())
			throw new WPSException(Error.WPS_DISCONNECTED, null, null, null);
		
		File szFile = new File(szAudioFile);
		if(!szFile.exists())
			throw new WPSException(Error.WPS_FILE_NOT_EXIST, szAudioFile, null, null);
		if(255 == m_CmdClient.CheckNCC())
			throw new WPSException(Error.WPS_CONFERENCE_MODE, null, null, null);
		
		StopTheOthers(IAM.NONE);
		
		if(bPortTest) FindVideoPort(3);
		m_FileStream.Initialize(m_DevAnnounce.Video_Port, false);
		m_FileStream.Start(szAudioFile, m_strStreamURL);
		
		m_strStreamURL = httpURL(m_addrClient, m_DevAnnounce.Video_Port, m_strStreamURL.array());
		try{
			if(m_CmdClient.IsPlayAudio()){
				RET = m_CmdClient.PlayAudio(m_strStreamURL, 0, false);
			}else{
				RET = m_CmdClient.PlayVideo((byte) 0, (byte) 3, m_strStreamURL);
			}
			if(RET == 0 || 2 == RET)
				m_FileStream.Stop(szAudioFile);
			if(RET == 0)
				throw new WPSException(Error.WPS_PLAY_VIDEO, null, null, null);
			else if(2 == RET)
				throw new WPSException(Error.WPS_PLAY_VIDEO_BUSY, null, null, null);
		}catch(WPSException e){
			m_FileStream.Stop(szAudioFile);
			throw e;
		}
		
		m_strVideoFile = szAudioFile;
		m_nMediaProgress = 0;
		
		m_hCapWnd = null;
		
		if(m_hCapWnd != null && m_CmdClient.IsPlayAudioDualMode()){
			int nWait;
			for(nWait = 0; nWait < 1000 && m_CmdClient.IsFuncPending(); nWait++){
				try {
					TimeUnit.MILLISECONDS.sleep(30);
				} catch (InterruptedException e) {
					Log.e("AWSENDER", "WPSClient:: ", e);
				}
			}
			ChangeFrameBuffer(m_hCapWnd, 0, (byte) -128, IBClient.IB_FORMAT.LZO_FMT);
			m_IBClient.Stop(true);
			m_IBClient.CloseConnect();
			m_CmdClient.ClearScreen((byte) -128, 5);
			
			m_IBClient.Set16BitRGB(m_DeviceCap.CUR_DISP_BPP_FMT.equals(new String("565").getBytes()));
			m_IBClient.SetFileName("");
			
			if(IBClient.STATUS.STATUS_DISCONNECTED == m_IBClient.GetStatus()){
				Vector<Short> vecIBPort = new Vector<Short>();
				vecIBPort.addElement((short) 8080);
				if(vecIBPort.indexOf(new Short(m_DevAnnounce.Data_Port)) == -1)
					vecIBPort.addElement(m_DevAnnounce.Data_Port);
				
				m_IBClient.SetIbHandshake(m_CmdClient.IsIbHandshake());
				
				try{
					m_IBClient.OpenConnect(m_addrDevice, vecIBPort, (m_nIbQueueSize == 0));
				}catch(WPSException e){
					return RETURN(0);
				}
			}
			try{
				RET = m_IBClient.Start(m_DeviceCap.CUR_DISP_W, m_DeviceCap.CUR_DISP_H, m_DeviceCap.CUR_DISP_BPP, (byte) -128, IBClient.IB_FORMAT.LZO_FMT, (m_b32BppAlpha || 32 == m_ucActualBpp), m_fResizeFactor, 0, m_tbMaintainAspectRatio);
			}catch(WPSException e){
				m_IBClient.CloseConnect();
			}
		}
		
		return RETURN(0);
	}
	
	/**
	 * Outside file-stream play or pause it returns 0 without asking the device; otherwise the
	 * device position is cached in m_nMediaProgress.
	 */
	public int GetMediaProgress() throws WPSException{
		Log.d("AWSENDER", String.format("WPSClient:: GetMediaProgress %s", false));
		
		int nResult;
		if( STATUS.STATUS_PLAY_FILE_STREAM == GetStatus() ||
				STATUS.STATUS_PAUSE_FILE_STREAM == GetStatus()){
			int nProgress = m_CmdClient.GetVideoPos();
			m_nMediaProgress = nProgress;
			nResult = RETURN(nProgress);
		}else{
			nResult = RETURN(0);
		}
		
		return nResult;
	}	
	
	/**
	 * Returns 0 when no file is streaming or the device lacks the duration query.
	 */
	public int GetMediaDuration() throws WPSException{
		Log.d("AWSENDER", String.format("WPSClient:: GetMediaDuration %s", false));
		
		int nResult;
		if( STATUS.STATUS_PLAY_FILE_STREAM == GetStatus() ||
				STATUS.STATUS_PAUSE_FILE_STREAM == GetStatus() ){
			if(!m_CmdClient.IsGetVideoDuration())
				nResult = RETURN(0);
			else{
				int nDuration = m_CmdClient.GetVideoDuration();
				nResult = RETURN(nDuration);
			}
		}else
			nResult = RETURN(0);
		
		return nResult;
	}
	
	/**
	 * Does nothing when no file is recorded. During file-stream play or pause the device stop goes
	 * out first with STOP_INFO[0] = 1, and a reply of 0 throws WPS_STOP_VIDEO before any local
	 * cleanup. Then the image connection closes and the local stream stops under m_bFuncPending;
	 * this branch returns the device reply directly, not through RETURN. Any other state runs only
	 * the local cleanup.
	 */
	public int StopVideoFile() throws WPSException{
		int RET;
			
		Log.d("AWSENDER", String.format("WPSClient:: StopVideoFile %s", false));
		if(m_strVideoFile.length() == 0)
			RET = RETURN(0);		
		else if(STATUS.STATUS_PLAY_FILE_STREAM == GetStatus() ||
				STATUS.STATUS_PAUSE_FILE_STREAM == GetStatus()){
			byte[] STOP_INFO = new byte[4];
			STOP_INFO[0] = 1;
			RET = m_CmdClient.StopVideo((byte) 0, m_strStreamURL, STOP_INFO);
			if(RET == 0)
				throw new WPSException(Error.WPS_STOP_VIDEO, null, null, null);
			m_IBClient.CloseConnect();
			m_bFuncPending = true;
			m_FileStream.Stop(m_strVideoFile);
			m_bFuncPending = false;
			m_strVideoFile = "";
		}else{
			m_IBClient.CloseConnect();
			m_FileStream.Stop(m_strVideoFile);
			m_strVideoFile = "";
			RET = RETURN(0);
		}		
		return RET;
	}
	
	/**
	 * Sends the same pause command whether playing or paused, leaving pause or resume to the
	 * device; a reply of 0 throws WPS_PAUSE_VIDEO.
	 */
	public int PauseResumeVideoFile() throws WPSException{
		Log.d("AWSENDER", String.format("WPSClient:: PauseResumeVideoFile %s", GetStatus()));
		
		if(STATUS.STATUS_DISCONNECTED == GetStatus())
			throw new WPSException(Error.WPS_DISCONNECTED, null, null, null);
		
		int nResult;
		if( STATUS.STATUS_PLAY_FILE_STREAM == GetStatus() || 
			STATUS.STATUS_PAUSE_FILE_STREAM == GetStatus() ){		
			int RET = m_CmdClient.PauseVideo((byte) 0, m_strStreamURL);
			if(RET == 0)
				throw new WPSException(Error.WPS_PAUSE_VIDEO, null, null, null);
			nResult = RETURN(0);
		}else
			nResult = RETURN(0);
		
		return nResult;
	}
	
	public void SetVideoFileRepeat(boolean bEnable){
		Log.d("AWSENDER", String.format("SetVideoFileRepeat %s", bEnable));
		
		m_bVideoRepeat = bEnable;
	}
	
	public boolean GetVideoFileRepeat(){
		return m_bVideoRepeat;		
	}
	
	/**
	 * Applies only while playing, not while paused; progress is set to the target before the
	 * command is sent.
	 */
	public int SeekVideoFile(int ulTO_TIME) throws WPSException{
		Log.d("AWSENDER", String.format("SeekVideoFile %d", ulTO_TIME));
		
		if(STATUS.STATUS_DISCONNECTED == GetStatus())
			throw new WPSException(Error.WPS_DISCONNECTED, null, null, null);
		
		int nResult;
		if( STATUS.STATUS_PLAY_FILE_STREAM == GetStatus() ){
			m_nMediaProgress = ulTO_TIME;
			int RET = m_CmdClient.SeekVideo((byte) 0, ulTO_TIME, m_strStreamURL);
			if(RET == 0)
				throw new WPSException(Error.WPS_SEEK_VIDEO, null, null, null);
			nResult = RETURN(0);
		}else
			nResult = RETURN(0);
		
		return nResult;
	}
	
	public void StopAll() throws WPSException{
		Log.v("AWSENDER", "WPSClient:: StopAll");
		
		StopTheOthers(IAM.NONE);
	}
	
	/**
	 * Merges both links into one status. Without a command connection the status is DISCONNECTED,
	 * and device video play or pause maps to the file-stream states. Otherwise, while the image
	 * client is disconnected or stopped, the command client's image states decide; while it is
	 * active, the image client's play, pause and stop states decide. This method never returns
	 * STATUS_PLAY_SCREEN_STREAM or STATUS_NONE.
	 */
	public STATUS GetStatus(){
		STATUS status;
		if(!m_CmdClient.IsConnected())
			status = STATUS.STATUS_DISCONNECTED;
		else
			switch(m_CmdClient.GetStatus()){
			case STATUS_PLAY_VIDEO:
				status = STATUS.STATUS_PLAY_FILE_STREAM;
				break;
			case STATUS_PAUSE_VIDEO:
				status = STATUS.STATUS_PAUSE_FILE_STREAM;
				break;
			default:
				if(IBClient.STATUS.STATUS_DISCONNECTED == m_IBClient.GetStatus() ||
				IBClient.STATUS.STATUS_STOP == m_IBClient.GetStatus()){
					switch(m_CmdClient.GetStatus()){
					case STATUS_STOP:
						status = STATUS.STATUS_STOP;
						break;
					case STATUS_PLAY_IMAGE:
						status = STATUS.STATUS_PLAY_IMAGE;
						break;
					case STATUS_PAUSE_IMAGE:
						status = STATUS.STATUS_PAUSE_IMAGE;
						break;
					case STATUS_PLAY_VIDEO:
						status = STATUS.STATUS_PLAY_FILE_STREAM;
						break;
					case STATUS_PAUSE_VIDEO:
						status = STATUS.STATUS_PAUSE_FILE_STREAM;		
						break;
					default:
						status = STATUS.STATUS_DISCONNECTED;
						break;				
					}
				}else{
					switch(m_IBClient.GetStatus()){
					case STATUS_STOP:
						status = STATUS.STATUS_STOP;
						break;
					case STATUS_PLAY:
						status = STATUS.STATUS_PLAY_IMAGE;
						break;
					case STATUS_PAUSE:
						status = STATUS.STATUS_PAUSE_IMAGE;
						break;
					case STATUS_DISCONNECTED:
						status = STATUS.STATUS_DISCONNECTED;
						break;
					default:
						status = STATUS.STATUS_DISCONNECTED;
						break;
					}
				}
				break;
			}
		return status;
	}
	
	public int GetFrameCount(){
		return m_IBClient.GetFrameCount();		
	}	
	
	public double GetDataCount(){
		return m_IBClient.GetDataCount();
	}
	
	/**
	 * Stops all activity while the command link is still open, because StopPlayImage and
	 * StopVideoFile send device commands only when GetStatus shows a connection. Then it closes
	 * the link, shuts down the file stream, empties the stream URL buffer with a leading zero byte
	 * and resets the device address to 0.0.0.0.
	 */
	public void Logout() throws WPSException{		
		Log.d("AWSENDER", String.format("WPSClient:: Logout %s", GetStatus()));
		
		StopTheOthers(IAM.NONE);
		m_CmdClient.CloseConnect();
		m_FileStream.Shutdown();
		m_strVideoFile = "";
		m_strStreamURL.clear();
		m_strStreamURL.array()[0] = (byte) '\0';
		
		try {
			m_addrDevice = InetAddress.getByName("0.0.0.0");
		} catch (UnknownHostException e) {
			throw new WPSException(Error.JAVA_EXCEPTION, null, null, e);
		}
	}
	
	/**
	 * Busy when either the command client or a local file-stream start or stop is in progress.
	 */
	public boolean IsFuncPending(){
		return (m_CmdClient.IsFuncPending() || m_bFuncPending);
	}
	
	/**
	 * Device-driven image start: conference control is set for the call, so StartPlayImageImpl
	 * skips the NCC check and the stop on split change. Errors are only logged.
	 */
	public void OnStartPlayImage(byte pucSplit){
		m_bConferenceControl = true;
		try {
			StartPlayImage(pucSplit);
		} catch (WPSException e) {
			Log.e("AWSENDER", "WPSClient:: ", e);
		}
		m_bConferenceControl = false;
	}
	
	/**
	 * Device-requested stop: the local image client is stopped and closed, and no command goes
	 * back to the device.
	 */
	public void OnStopPlayImage(byte pucSplit){
		try {
			m_IBClient.Stop(false);
		} catch (WPSException e) {
			Log.e("AWSENDER", "WPSClient:: ", e);
		}
		m_IBClient.CloseConnect();
	}
	
	public void OnChangeValue(byte[] sName, byte[] sValue){
		
	}
	
	public void OnDeviceNotice(byte[] pucMSG_CODE){
		
	}
	
	/**
	 * When the device reports STOP_INFO[0] = 0 and repeat is on, the same stream URL is replayed.
	 * Otherwise a recorded file is stopped locally and forgotten. Errors are only logged.
	 */
	public void OnStopVideo(byte[] STOP_INFO){
		try{
			if(STOP_INFO[0] == 0 && GetVideoFileRepeat()){
				m_CmdClient.RepeatMedia(m_strStreamURL);
			}else if(m_strVideoFile.length() > 0){
				m_FileStream.Stop(m_strVideoFile);
				m_strVideoFile = "";
				m_IBClient.CloseConnect();	
			}
		}catch(WPSException e){
			Log.e("AWSENDER", "WPSClient:: ", e);
		}
	}
	
	public void OnRelayCommand(byte[] pCmdData){
		
	}
	
	public void OnKeyboardCommand(byte[] pCmdData){
		
	}
	
	public void OnMouseCommand(byte[] pCmdData){
		
	}
	
	public void OnStringInput(byte[] pCmdData){
		
	}
	
	/**
	 * A lost command connection ends the whole session through Logout.
	 */
	public void OnConnectClose(){
		Log.w("AWSENDER", "WPSClient:: OnConnectClose()");
		try {
			Logout();
		} catch (WPSException e) {
			Log.e("AWSENDER", "WPSClient:: ", e);
		}
	}
	
	/**
	 * Image send errors stop image playback, including the device stop when the merged status
	 * still shows images.
	 */
	public void OnSendIBError(){
		Log.w("AWSENDER", "WPSClient:: OnSendIBError()");
		try {
			StopPlayImage();
		} catch (WPSException e) {
			Log.e("AWSENDER", "WPSClient:: ", e);
		}
	}

	/**
	 * Stops every activity except the caller's own. IMAGE_BLOCK keeps images and stops file
	 * streaming, FILE_STREAM keeps streaming and stops images, and SCREEN_STREAM and NONE stop
	 * both. Images are always stopped before file streaming.
	 */
	protected void StopTheOthers(IAM iam) throws WPSException{
		
		Log.v("AWSENDER", String.format("WPSClient:: StopTheOthers %s", iam));
		
		if(IAM.IMAGE_BLOCK != iam)
			StopPlayImage();
		if(IAM.FILE_STREAM != iam)
			StopVideoFile();
	}
	
    /**
     * Session states seen by callers; GetStatus derives them from the two adaptors' own STATUS
     * types.
     */
    public enum STATUS{
    	STATUS_STOP,
    	STATUS_PLAY_IMAGE,
    	STATUS_PAUSE_IMAGE,
    	STATUS_PLAY_FILE_STREAM,
    	STATUS_PAUSE_FILE_STREAM,
    	STATUS_PLAY_SCREEN_STREAM,
    	STATUS_DISCONNECTED,
    	STATUS_NONE    	
    }
	
	/**
	 * Names the activity calling StopTheOthers, which StopTheOthers then leaves running.
	 */
	protected enum IAM{
		IMAGE_BLOCK,
		FILE_STREAM,
		SCREEN_STREAM,
		NONE
	}
	
}
