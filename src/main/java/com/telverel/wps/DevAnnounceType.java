package com.telverel.wps;

import java.net.InetAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * A receiver's 128-byte announce record, big-endian: IP address(4), command, data, video and
 * remoting ports(2 each), protocol version(2), Disable_Login_Code(1), Model_Config(1),
 * Model_Filter(2), Model(32), Device_SSID_Name(32), then 46 reserved bytes. The same record
 * answers CONNECT_THRU_IP and fills the discovery buffer.
 */
public class DevAnnounceType
{
	public static final int ANNOUNCE_SIZE = 128;

	public InetAddress IP_Address;
	public short Command_Port;
	public short Data_Port;
	public short Video_Port;
	public short Remoting_Port;
	public byte[] Protocol_Version = new byte[2];
	public byte Disable_Login_Code;
	public byte Model_Config;
	public byte[] Model_Filter = new byte[2];
	public byte[] Model = new byte[32];
	public byte[] Device_SSID_Name = new byte[32];
	public byte[] Reserved = new byte[46];

	/**
	 * Reads one record from position 0.
	 */
	public void setData(ByteBuffer bb) throws Exception
	{
		((Buffer) bb).rewind();
		read(bb);
	}

	/**
	 * Reads the record at the buffer's position. Returns false, reading nothing, when less than a
	 * record remains or the record is empty (its address is 0.0.0.0).
	 */
	public boolean setDataSeries(ByteBuffer bb) throws Exception
	{
		if (bb.remaining() < ANNOUNCE_SIZE || bb.getInt(bb.position()) == 0)
			return false;
		read(bb);
		return true;
	}

	private void read(ByteBuffer bb) throws Exception
	{
		byte[] ip = new byte[4];
		bb.get(ip, 0, 4);
		IP_Address = InetAddress.getByAddress(ip);
		Command_Port = bb.getShort();
		Data_Port = bb.getShort();
		Video_Port = bb.getShort();
		Remoting_Port = bb.getShort();
		bb.get(Protocol_Version, 0, 2);
		Disable_Login_Code = bb.get();
		Model_Config = bb.get();
		bb.get(Model_Filter, 0, 2);
		bb.get(Model, 0, 32);
		bb.get(Device_SSID_Name, 0, 32);
		bb.get(Reserved, 0, 46);
	}
}
