package com.telverel.wps;

import android.graphics.Rect;
import android.view.View;

import com.telverel.util.POINT;
import com.telverel.util.RECT;
import com.telverel.util.SIZE;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * Forwards every capture call to one private DLCapCore. The static helpers copy pixel rectangles
 * between packed buffers and full-width frames.
 */
public class DLCap extends FrameBufferBase
{
    private FrameBufferBase DLCapCore = new DLCapCore();

    @Override
    public void SetCursorMode(boolean bCursorMode)
    {
        DLCapCore.SetCursorMode(bCursorMode);
    }

    @Override
    public void SetWindowCapture(View hCapWnd)
    {
        DLCapCore.SetWindowCapture(hCapWnd);
    }

    @Override
    public void SetRotateDegree(int degree)
    {
        DLCapCore.SetRotateDegree(degree);
    }

    @Override
    public void GetWindowSize(IntBuffer nWidth, IntBuffer nHeight)
    {
        DLCapCore.GetWindowSize(nWidth, nHeight);
    }

    @Override
    public void SetMaxFPS(int nMaxFPS)
    {
        DLCapCore.SetMaxFPS(nMaxFPS);
    }

    @Override
    public void SetColorFormat(COLOR_FORMAT nColorFormat)
    {
        DLCapCore.SetColorFormat(nColorFormat);
    }

    @Override
    public void SetRectDist(int nRectDist)
    {
        DLCapCore.SetRectDist(nRectDist);
    }

    @Override
    public void SetMaxFrameTime(int nMaxFrameTime)
    {
        DLCapCore.SetMaxFrameTime(nMaxFrameTime);
    }

    @Override
    public int Open(DLCAP_IB_FUNC IBFunc, byte[] pParameter, int nOutWidth, int nOutHeight) throws WPSException
    {
        return DLCapCore.Open(IBFunc, pParameter, nOutWidth, nOutHeight);
    }

    @Override
    public void GetFrameBufSize(IntBuffer nWidth, IntBuffer nHeight)
    {
        DLCapCore.GetFrameBufSize(nWidth, nHeight);
    }

    @Override
    public boolean Start() throws WPSException
    {
        return DLCapCore.Start();
    }

    @Override
    public void RefreshScreen() throws WPSException
    {
        DLCapCore.RefreshScreen();
    }

    @Override
    public void Pause()
    {
        DLCapCore.Pause();
    }

    @Override
    public void Resume()
    {
        DLCapCore.Resume();
    }

    @Override
    public STATUS GetStatus()
    {
        return DLCapCore.GetStatus();
    }

    @Override
    public void Stop()
    {
        DLCapCore.Stop();
    }

    @Override
    public void Close()
    {
        DLCapCore.Close();
    }

    @Override
    public void SetCursorPosition(POINT point)
    {
        DLCapCore.SetCursorPosition(point);
    }

    @Override
    public void SetBitCount(short biBitCount)
    {
        DLCapCore.SetBitCount(biBitCount);
    }

    @Override
    public void Set16BitRGB(boolean bRGB565)
    {
        DLCapCore.Set16BitRGB(bRGB565);
    }

    /**
     * Copies a packed run of rows from srcBuf into dstBuf at dstRect. The rect bounds are
     * inclusive, and dstSize.cx is the destination row width in pixels. Example: bpp 32, left 2,
     * right 5, cx 10 gives 16 bytes copied per row and a 40-byte destination stride.
     */
    static void CopyImageBuffer(byte[] srcBuf, byte[] dstBuf, Rect dstRect, SIZE dstSize, int bpp)
    {
        // Assumes bpp is a multiple of 8; any remainder bits are dropped.
        int BPP = bpp / 8;
        int ws = (dstRect.right - dstRect.left + 1) * BPP;
        int wd = dstSize.cx * BPP;
        int ptrs = 0;
        // The start byte is (top * row width + left) pixels into the frame.
        int ptrd = (dstRect.left + dstRect.top * dstSize.cx) * BPP;
        for (int i = dstRect.top; i <= dstRect.bottom; i++)
        {
            System.arraycopy(srcBuf, ptrs, dstBuf, ptrd, ws);

            ptrs += ws;
            ptrd += wd;
        }
    }

    /**
     * Reverse of CopyImageBuffer: reads the inclusive rect out of a full frame of size.cx pixels
     * per row and packs its rows into buf.
     */
    static void NoMask(ByteBuffer buf, byte[] pSorc, SIZE size, RECT rect, COLOR_FORMAT nColorFormat)
    {
        // Any format not listed below keeps this 2-byte default.
        int BPP = 2;
        switch (nColorFormat)
        {
            case CF_32BPP_0888:
            case CF_32BPP_8888:
            case CF_32BPP_X888:
                BPP = 4;
                break;
            case CF_16BPP_565:
            case CF_16BPP_0555:
                BPP = 2;
                break;
        }

        int ws = size.cx * BPP;
        int wd = (rect.right - rect.left + 1) * BPP;
        // buf must be array-backed and writable, or array() throws. Writing starts at arrayOffset
        // whatever the buffer's position is, and the position is not advanced.
        byte[] pDest = buf.array();
        int ptrd = buf.arrayOffset();
        int ptrs = (rect.left + rect.top * size.cx) * BPP;
        for (int i = rect.top; i <= rect.bottom; i++)
        {
            System.arraycopy(pSorc, ptrs, pDest, ptrd, wd);

            ptrs += ws;
            ptrd += wd;
        }
    }

    static void IBMask(ByteBuffer pDest, byte[] pSorc, SIZE sizeFB, RECT rectIB, COLOR_FORMAT nColorFormat)
    {
        // no mask is applied; the rectangle is copied as is
        NoMask(pDest, pSorc, sizeFB, rectIB, nColorFormat);
    }
}
