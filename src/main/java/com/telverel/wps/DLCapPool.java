/*
 * Collects capture settings through plain setters and applies them only when Open builds a new
 * capture object. That object is a DLCapCore for live capture when no file name is set, otherwise
 * an IFLoader over the named file and the stored image buffer. Open closes any earlier object,
 * copies the settings into the new one and returns its Open result, and the public dlcap field
 * then refers to it. GetWindowSize works without Open by using a throwaway core.
 */
package com.telverel.wps;

import android.view.View;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class DLCapPool extends AWErrorHandler
{
    View hCapWnd = null;
    boolean bCursorMode = true;
    /**
     * These defaults are copied into each new capture object at Open unless changed first: 16 bits
     * per pixel, cursor mode on, no rotation.
     */
    short biBitCount = 16;

    int nOutWidth = 0;
    int nOutHeight = 0;

    int nRotateDegree = 0;
    boolean bBitBltCap = false;
    boolean b16Bit565 = false;
    boolean bCapLayer = false;
    /**
     * Default rectangle distance 32, frame time 250 and frame rate cap 50 reach the capture object
     * through its setters at Open.
     */
    int nRectDist = 32;
    int nMaxFrameTime = 250;
    int nMaxFPS = 50;

    String szFileName = "";
    /**
     * Used only when szFileName is non-empty, in which case Open hands the buffer, width, height
     * and bits per pixel to IFLoader.
     */
    protected ByteBuffer m_imgBuf = null;
    protected int m_imgBufWidth = 0;
    protected int m_imgBufHeight = 0;
    protected int m_imgBufBpp = 16;

    IBClient.IB_FORMAT nSelectFmt;

    int nCapScr;

    DLCAP_IB_FUNC IBFunc = null;
    byte[] pParameter = null;

    FrameBufferBase.STATUS Status = FrameBufferBase.STATUS.STATUS_STOP;
    /**
     * Null until the first Open; each later Open closes it and replaces it with a new object.
     */
    public FrameBufferBase dlcap = null;

    public void SetFileName(String fileName)
    {
        szFileName = fileName;
    }

    public void SetImageBuffer(ByteBuffer imgBuf, int width, int height, int bpp)
    {
        m_imgBuf = imgBuf;
        m_imgBufWidth = width;
        m_imgBufHeight = height;
        m_imgBufBpp = bpp;
    }

    public void SetCursorMode(boolean cursorMode)
    {
        bCursorMode = cursorMode;
    }

    public void SetWindowCapture(View capWnd, boolean bitBltCap)
    {
        hCapWnd = capWnd;
        bBitBltCap = bitBltCap;
    }

    public void SetScreenCapture(int capScr)
    {
        nCapScr = capScr;
    }

    public void SetRotateDegree(int degree)
    {
        nRotateDegree = degree;
    }

    public void SetSelectFmt(IBClient.IB_FORMAT selectFmt)
    {
        nSelectFmt = selectFmt;
    }

    public void GetWindowSize(IntBuffer nWidth, IntBuffer nHeight)
    {
        // The temporary core gets only the window and the rotation, so the reported size reflects
        // the rotation set so far and does not depend on dlcap or on Open having run.
        DLCapCore dlcap_temp = new DLCapCore();
        dlcap_temp.SetWindowCapture(hCapWnd);
        dlcap_temp.SetRotateDegree(nRotateDegree);
        dlcap_temp.GetWindowSize(nWidth, nHeight);
    }

    public void SetBitCount(short bibitCount)
    {
        biBitCount = bibitCount;
    }

    public void Set16BitRGB(boolean rgb565)
    {
        b16Bit565 = rgb565;
    }

    public void SetCapLayer(boolean capLayer)
    {
        bCapLayer = capLayer;
    }

    public void SetRectDist(int rectDist)
    {
        nRectDist = rectDist;
    }

    public void SetMaxFrameTime(int maxFrameTime)
    {
        nMaxFrameTime = maxFrameTime;
    }

    public void SetMaxFPS(int maxFPS)
    {
        nMaxFPS = maxFPS;
    }

    public int Open(DLCAP_IB_FUNC ibFunc, byte[] parameter, int outWidth, int outHeight) throws WPSException
    {
        // Status is reset first, so it reads stopped even if creating or opening the new object
        // throws.
        Status = FrameBufferBase.STATUS.STATUS_STOP;
        IBFunc = ibFunc;
        pParameter = parameter;
        nOutWidth = outWidth;
        nOutHeight = outHeight;
        // An empty file name selects live capture through DLCapCore. Otherwise IFLoader gets the
        // file and the buffer from SetImageBuffer. szFileName must not be null, or length()
        // throws. The earlier capture object is closed before it is replaced.
        if (dlcap != null)
            dlcap.Close();
        if (szFileName.length() == 0)
            dlcap = new DLCapCore();
        else
            dlcap = new IFLoader(szFileName, m_imgBuf, m_imgBufWidth, m_imgBufHeight, m_imgBufBpp);

        // The new object starts from its own defaults, so every stored setting that
        // FrameBufferBase has a setter for is copied before Open. Setters called after Open do
        // not reach dlcap.
        dlcap.SetCursorMode(bCursorMode);
        dlcap.SetWindowCapture(hCapWnd);
        dlcap.SetRotateDegree(nRotateDegree);
        dlcap.SetSelectFmt(nSelectFmt);
        dlcap.SetBitCount(biBitCount);
        dlcap.Set16BitRGB(b16Bit565);
        dlcap.SetRectDist(nRectDist);
        dlcap.SetMaxFrameTime(nMaxFrameTime);
        dlcap.SetMaxFPS(nMaxFPS);
        dlcap.Close();
        return dlcap.Open(IBFunc, pParameter, nOutWidth, nOutHeight);
    }

}
