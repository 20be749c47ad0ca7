/*
 * Wraps a DLCapCore: every FrameBufferBase override here forwards its arguments to one private
 * instance and returns its result unchanged, so settings, open state and status all live in the
 * core. The static helpers work apart from that instance and move pixel rows between a full frame
 * buffer and a buffer holding only one rectangle. They count the rectangle's right and bottom
 * edges as included.
 */
package com.telverel.wps;

import android.graphics.Rect;
import android.view.View;

import com.telverel.util.POINT;
import com.telverel.util.RECT;
import com.telverel.util.SIZE;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class DLCap extends FrameBufferBase
{
    /**
     * Created along with the wrapper, so each DLCap has its own core from construction on.
     */
    private FrameBufferBase m_DLCapCore = new DLCapCore();

    @Override
    public void SetCursorMode(boolean bCursorMode)
    {
        m_DLCapCore.SetCursorMode(bCursorMode);
    }

    @Override
    public void SetWindowCapture(View hCapWnd)
    {
        m_DLCapCore.SetWindowCapture(hCapWnd);
    }

    @Override
    public void SetRotateDegree(int degree)
    {
        m_DLCapCore.SetRotateDegree(degree);
    }

    @Override
    public void GetWindowSize(IntBuffer nWidth, IntBuffer nHeight)
    {
        m_DLCapCore.GetWindowSize(nWidth, nHeight);
    }

    @Override
    public void SetMaxFPS(int nMaxFPS)
    {
        m_DLCapCore.SetMaxFPS(nMaxFPS);
    }

    @Override
    public void SetColorFormat(COLOR_FORMAT nColorFormat)
    {
        m_DLCapCore.SetColorFormat(nColorFormat);
    }

    @Override
    public void SetRectDist(int nRectDist)
    {
        m_DLCapCore.SetRectDist(nRectDist);
    }

    @Override
    public void SetMaxFrameTime(int nMaxFrameTime)
    {
        m_DLCapCore.SetMaxFrameTime(nMaxFrameTime);
    }

    @Override
    public int Open(DLCAP_IB_FUNC IBFunc, byte[] pParameter, int nOutWidth, int nOutHeight) throws WPSException
    {
        return m_DLCapCore.Open(IBFunc, pParameter, nOutWidth, nOutHeight);
    }

    @Override
    public void GetFrameBufSize(IntBuffer nWidth, IntBuffer nHeight)
    {
        m_DLCapCore.GetFrameBufSize(nWidth, nHeight);
    }

    @Override
    public boolean Start() throws WPSException
    {
        return m_DLCapCore.Start();
    }

    @Override
    public void RefreshScreen() throws WPSException
    {
        m_DLCapCore.RefreshScreen();
    }

    @Override
    public void Pause()
    {
        m_DLCapCore.Pause();
    }

    @Override
    public void Resume()
    {
        m_DLCapCore.Resume();
    }

    @Override
    public STATUS GetStatus()
    {
        return m_DLCapCore.GetStatus();
    }

    @Override
    public void Stop()
    {
        m_DLCapCore.Stop();
    }

    @Override
    public void Close()
    {
        m_DLCapCore.Close();
    }

    @Override
    public void SetCursorPosition(POINT point)
    {
        m_DLCapCore.SetCursorPosition(point);
    }

    @Override
    public void SetBitCount(short biBitCount)
    {
        m_DLCapCore.SetBitCount(biBitCount);
    }

    @Override
    public void Set16BitRGB(boolean bRGB565)
    {
        m_DLCapCore.Set16BitRGB(bRGB565);
    }

    static void CopyImageBuffer(byte[] srcBuf, byte[] dstBuf, Rect dstRect, SIZE dstSize, int bpp)
    {
        // Copies a packed block, its rows one after another, into a rectangle of a destination
        // that is dstSize.cx pixels wide; bpp must be a multiple of 8. With bpp 16, dstRect left
        // 10, top 5, right 19, bottom 6 and dstSize.cx 100, each row is 20 bytes, writes begin at
        // byte 1020 and advance 200 bytes per row, and two rows are copied.
        int BPP = bpp / 8;
        int ws = (dstRect.right - dstRect.left + 1) * BPP;
        int wd = dstSize.cx * BPP;
        int ptrs = 0;
        int ptrd = (dstRect.left + dstRect.top * dstSize.cx) * BPP;
        for (int i = dstRect.top; i <= dstRect.bottom; i++)
        {
            System.arraycopy(srcBuf, ptrs, dstBuf, ptrd, ws);

            ptrs += ws;
            ptrd += wd;
        }
    }

    static void NoMask(ByteBuffer buf, byte[] pSorc, SIZE size, RECT rect, COLOR_FORMAT nColorFormat)
    {
        // Any format outside the listed cases keeps this 2-byte default.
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

        // The reverse of CopyImageBuffer: it reads the rectangle out of a frame size.cx pixels
        // wide and packs its rows into buf starting at arrayOffset, ignoring and not moving the
        // buffer position; buf must be array-backed and writable, as array() throws otherwise. For
        // CF_32BPP_8888, size.cx 640 and rect left 0, right 9, top 2, reads start at byte 5120 and
        // step 2560 bytes, and each row writes 40 bytes.
        int ws = size.cx * BPP;
        int wd = (rect.right - rect.left + 1) * BPP;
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
