/*
 * Defines the frame-buffer source interface as a class whose methods are no-op defaults: setters
 * do nothing, Open returns 0, Start returns true and GetStatus reports STATUS_STOP, so a subclass
 * overrides only what it supports.
 */
package com.telverel.wps;

import android.view.View;

import com.telverel.util.POINT;

import java.nio.IntBuffer;

public class FrameBufferBase {
	public enum COLOR_FORMAT {
		CF_UNKNOW,
		CF_16BPP_0555,
		CF_16BPP_565,
		CF_32BPP_0888,
		CF_32BPP_8888,
		CF_32BPP_X888,
	}
	
	public enum STATUS {
		STATUS_STOP,
		STATUS_PLAY,
		STATUS_PAUSE,
	}
	
	public void SetRectDist(int nRectDist) {}
	public void SetMaxFPS(int nMaxFPS) {}
	public void SetMaxFrameTime(int nMaxFrameTime) {}
	public void SetColorFormat(COLOR_FORMAT nColorFormat) {}
	public void Set16BitRGB(boolean bRGB565) {}
	public void SetSelectFmt(IBClient.IB_FORMAT selectFmt) {}
	public void SetBitCount(short biBitCount) {}
	public void SetRotateDegree(int degree) {}
	public void SetCursorMode(boolean bCursorMode) {}
	public void SetFaradayDevice(boolean bEnable) {}
	public void SetCursorPosition(POINT pt) {}
	public void SetWindowCapture(View hCapWnd) {}
	public int Open(final DLCAP_IB_FUNC IBFunc, byte[] pParameter, int nWidth, int nHeight) throws WPSException {return 0;}
	/**
	 * Sizes come back through the IntBuffer arguments rather than a return value; these defaults
	 * write nothing, so the caller's buffers stay as they were.
	 */
	public void GetFrameBufSize(IntBuffer nWidth, IntBuffer nHeight) {}
	public void GetWindowSize(IntBuffer nWidth, IntBuffer nHeight) {}
	public boolean Start() throws WPSException {return true;}
	public void RefreshScreen() throws WPSException {}
	public void Pause() {}
	public void Resume() {}
	public STATUS GetStatus() {return STATUS.STATUS_STOP;}
	public void Stop() {}
	public void Close() {}
}
