package com.telverel.wps;

import com.telverel.util.UnsignedByte;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Vector;

public class DeviceCapType
{

    /**
     * current display width, in pixels.
     */
    public short CUR_DISP_W;
    /**
     * current display height, in pixels.
     */
    public short CUR_DISP_H;
    /**
     * current display bits per pixels.
     */
    public byte CUR_DISP_BPP;
    /**
     * current display bits per pixels for each R/G/B color channel.
     */
    public byte[] CUR_DISP_BPP_FMT = new byte[3];

    /**
     * initial display width, in pixels.
     */
    public short INIT_DISP_W;
    /**
     * initial display height, in pixels.
     */
    public short INIT_DISP_H;
    /**
     * initial actual display bits per pixels.
     */
    public byte INIT_DISP_ACTUAL_BPP;

    /**
     * function information bit array.
     */
    public byte FUNC_BIT_FLAG;

    /**
     * current actual display bits per pixels.
     */
    public byte CUR_DISP_ACTUAL_BPP;
    /**
     * current display color space.
     */
    public byte CUR_DISP_COLOR_SPACE;

    /**
     * second function information bit array.
     */
    public byte FUNC_BIT_FLAG2;

    /**
     * reserved
     */
    public byte[] Reserved = new byte[20];

    /**
     * Maximum volume level.
     */
    public byte MAX_VOL_LEVEL;
    /**
     * Current volume setting level.
     */
    public byte CURRENT_VOL_LEVEL;

    /**
     * number of plus speeds which are supported.
     */
    public byte SPEED_SUPPORT_PLUS;
    /**
     * number of minus speeds which are supported.
     */
    public byte SPEED_SUPPORT_MINUS;

    /**
     * supported format list.
     */
    public Vector<Byte> IFMT_SUPPORTS = new Vector<Byte>();

    public byte VTRANSPORT;

    /**
     * supported video format details.
     */
    public Vector<VFMT> VFMT_SUPPORTS = new Vector<VFMT>();

    /**
     * video extension data.
     */
    public byte[] VIDEO_EXT = new byte[256];

    /**
     * Parses from position 0 whatever the current position is, in the buffer's byte order. Layout:
     * a 41-byte fixed header, a format count and list, VTRANSPORT, a video format count with
     * 20-byte entries, then 256 extension bytes. That is 300 + N + 20*M bytes in all, e.g. 322 for
     * N=2, M=1. A shorter buffer throws BufferUnderflowException.
     */
    public void setData(ByteBuffer data) throws Exception
    {
        ((Buffer) data).rewind();
        CUR_DISP_W = data.getShort();
        CUR_DISP_H = data.getShort();
        CUR_DISP_BPP = data.get();
        data.get(CUR_DISP_BPP_FMT, 0, 3);
        INIT_DISP_W = data.getShort();
        INIT_DISP_H = data.getShort();
        INIT_DISP_ACTUAL_BPP = data.get();
        FUNC_BIT_FLAG = data.get();
        CUR_DISP_ACTUAL_BPP = data.get();
        CUR_DISP_COLOR_SPACE = data.get();
        FUNC_BIT_FLAG2 = data.get();
        data.get(Reserved, 0, 20);
        MAX_VOL_LEVEL = data.get();
        CURRENT_VOL_LEVEL = data.get();
        SPEED_SUPPORT_PLUS = data.get();
        SPEED_SUPPORT_MINUS = data.get();
        int i, nSize;
        // The count is read unsigned, so it ranges from 0 to 255 entries.
        nSize = UnsignedByte.unsignedByteToInt(data.get());
        // Both lists are cleared first, so a second setData keeps no entries from the first.
        IFMT_SUPPORTS.clear();
        for (i = 0; i < nSize; i++)
        {
            IFMT_SUPPORTS.addElement(new Byte(data.get()));
        }
        VTRANSPORT = data.get();
        nSize = UnsignedByte.unsignedByteToInt(data.get());
        VFMT_SUPPORTS.clear();
        for (i = 0; i < nSize; i++)
        {
            VFMT nSupp = new VFMT();
            data.get(nSupp.FORMAT, 0, 16);
            nSupp.FR_FF = data.get();
            nSupp.SEEK = data.get();
            data.get(nSupp.Reserved, 0, 2);
            VFMT_SUPPORTS.addElement(nSupp);
        }
        data.get(VIDEO_EXT, 0, 256);
    }
}
