package com.privevel.debug.support;

import com.privevel.debug.DebugThread;
import com.privevel.debug.EventAndRequestState;
import com.privevel.debug.EventAndRequestProductionTools;
import com.privevel.debug.SessionRecorder;
import com.militsa.tools.BitManipulation;

import java.io.IOException;
import java.io.OutputStream;

import jdwp.Misc;

/**
 * A JDWP reply packet: a fixed header followed by a growable data buffer.
 */
public class Reply
{
	private byte[] data;
	private byte[] header;
	private int offset;
	private static final int SIZE_INCREMENT = 512;

	/**
	 * Constructor for the Reply object
	 *
	 * @param buffers    header buffer at index 0, data buffer at index 1
	 * @param replyId    id of the request being answered
	 */
	public Reply(byte[][] buffers, int replyId)
	{
		header = buffers[EventAndRequestState.HEADER_BUFFER_IDX];
		BitManipulation.putInt(header, Misc.REQ_ID_OFFSET, Misc.isBigEndian, replyId);
		header[Misc.FlagsOffset] = Misc.REPLY_MASK;
		data = buffers[EventAndRequestState.DATA_BUFFER_IDX];
		offset = 0;
		setError((short) 0);
	}

	/**
	 * Grows the data buffer when the next write would not fit.
	 *
	 * @param dataSize    number of bytes about to be written
	 */
	private void resizeBuffer(int dataSize)
	{
		if (offset + dataSize >= data.length)
		{
			byte[] bytes = data;
			data = new byte[bytes.length + Math.max(SIZE_INCREMENT, dataSize)];
			System.arraycopy(bytes, 0, data, 0, offset);
		}
	}

	public void putByte(byte b)
	{
		resizeBuffer(1);
		data[offset] = b;
		offset++;
	}
	
	public void putBoolean(boolean b)
	{
		resizeBuffer(1);
		data[offset] = (byte)(b ? 1 : 0);
		offset++;
	}

	public void putShort(short s)
	{
		resizeBuffer(2);
		BitManipulation.putShort(data, offset, Misc.isBigEndian, s);
		offset += 2;
	}


	public void putInt(int i)
	{
		resizeBuffer(4);
		BitManipulation.putInt(data, offset, Misc.isBigEndian, i);
		offset += 4;
	}


	/**
	 * Overwrites an int at the given position without moving the offset.
	 *
	 * @param i      the value
	 * @param index  position in the data buffer
	 */
	public void setInt(int i, int index)
	{
		BitManipulation.putInt(data, index, Misc.isBigEndian, i);
	}


	public void putLong(long l)
	{
		resizeBuffer(8);
		BitManipulation.putLong(data, offset, Misc.isBigEndian, l);
		offset += 8;
	}

	/**
	 * Writes a string as a length-prefixed byte array; null is written as "null".
	 *
	 * @param s    the string
	 */
	public void putString(String s)
	{
		if (s == null)
			s = "null";
		putBytes(s.getBytes());
	}


	/**
	 * Writes the length of the array followed by its content.
	 *
	 * @param bytes    the bytes to write
	 */
	public void putBytes(byte[] bytes)
	{
		resizeBuffer(4 + bytes.length);
		BitManipulation.putInt(data, offset, Misc.isBigEndian, bytes.length);
		offset += 4;
		if (bytes.length != 0)
			System.arraycopy(bytes, 0, data, offset, bytes.length);
		offset += bytes.length;
	}


	/**
	 * Sets the error attribute of the Reply object
	 *
	 * @param error  The new error value
	 */
	public void setError(short error)
	{
		BitManipulation.putShort(header, Misc.ERROR_CODE_OFFSET, Misc.isBigEndian, error);
	}


	/**
	 * Gets the offset attribute of the Reply object
	 *
	 * @return    The offset value
	 */
	public int getOffset()
	{
		return offset;
	}


	/**
	 * Sets the offset attribute of the Reply object
	 *
	 * @param offset  The new offset value
	 */
	public void setOffset(int offset)
	{
		this.offset = offset;
	}


	/**
	 * Advances the offset without writing.
	 *
	 * @param nb    number of bytes to skip
	 */
	public void skip(int nb)
	{
		offset += nb;
	}

	/**
	 * Writes the header and data to the debugger output stream.
	 */
	public void send()
	{
		int len = offset + Misc.RequestHeaderSize;

		BitManipulation.putInt(header, Misc.LENGTH_OFFSET, Misc.isBigEndian, len);

		if (len > 0)
		{
			if (DebugThread.VERBOSE >= 2)
			{
				DebugThread.debug("REPLY");
				EventAndRequestProductionTools.debugBuffer("HEADER", header, Misc.RequestHeaderSize);
			}
			OutputStream os = DebugThread.INSTANCE.outputStream;
			if(os == null) return;
			try
			{
				os.write(header);
				if (len > Misc.RequestHeaderSize)
				{
					os.write(data, 0, len - Misc.RequestHeaderSize);
					if (DebugThread.VERBOSE >= 2)
					{
						if (len < 250)
							EventAndRequestProductionTools.debugBuffer("DATA", data, len - Misc.RequestHeaderSize);
						else
							EventAndRequestProductionTools.debugBuffer("DATA", data, 50);
					}
				}
				
				SessionRecorder recorder;
				// Record the packet if a recorder is active
				if ((recorder = DebugThread.INSTANCE.recorder) != null)
				{
					recorder.record(header, data);
				}
			} 
		
			catch (IOException ignore)
			{
			}
		}
		else
			DebugThread.debug("NO REPLY");
	}
}
