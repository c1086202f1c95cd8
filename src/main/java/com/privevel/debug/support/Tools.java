/*
 * Static helpers used by the debugger support code: range comparison of primitive and object
 * arrays, conversion of a String into a modified UTF-8 byte array, and closing of streams and
 * socket connections while discarding any failure. Each method is independent and keeps no state,
 * so they can be called in any order from any thread.
 */
package com.privevel.debug.support;

import ej.ecom.io.ServerSocketConnection;
import ej.ecom.io.SocketConnection;

import java.io.InputStream;
import java.io.OutputStream;

public final class Tools
{

	// Compare count elements of src (from src_pos) and dest (from dest_pos),
	// starting from the end of the ranges.


	public static boolean arrayCompare(byte[] src, int src_pos, byte[] dest, int dest_pos, int count)
	{
		// Both tops start one past the last element and are decremented together, so the ranges
		// are compared from the end backwards; with count 0 or negative the loop never runs and
		// the result is true, and bounds are not checked beyond what the array access itself
		// throws.
		int srcTop = src_pos + count;
		int destTop = dest_pos + count;
		while ((--srcTop >= src_pos) && (--destTop >= dest_pos))
			if (src[srcTop] != dest[destTop])
				return false;

		return true;
	}


	public static boolean arrayCompare(short[] src, int src_pos, short[] dest, int dest_pos, int count)
	{
		int srcTop = src_pos + count;
		int destTop = dest_pos + count;
		while ((--srcTop >= src_pos) && (--destTop >= dest_pos))
			if (src[srcTop] != dest[destTop])
				return false;

		return true;
	}


	public static boolean arrayCompare(char[] src, int src_pos, char[] dest, int dest_pos, int count)
	{
		int srcTop = src_pos + count;
		int destTop = dest_pos + count;
		while ((--srcTop >= src_pos) && (--destTop >= dest_pos))
			if (src[srcTop] != dest[destTop])
				return false;

		return true;
	}


	public static boolean arrayCompare(int[] src, int src_pos, int[] dest, int dest_pos, int count)
	{
		int srcTop = src_pos + count;
		int destTop = dest_pos + count;
		while ((--srcTop >= src_pos) && (--destTop >= dest_pos))
			if (src[srcTop] != dest[destTop])
				return false;

		return true;
	}


	public static boolean arrayCompare(long[] src, int src_pos, long[] dest, int dest_pos, int count)
	{
		int srcTop = src_pos + count;
		int destTop = dest_pos + count;
		while ((--srcTop >= src_pos) && (--destTop >= dest_pos))
			if (src[srcTop] != dest[destTop])
				return false;

		return true;
	}


	/**
	 * Uses the primitive != operator, so a NaN element never matches (ranges holding NaN compare
	 * false) while 0.0 and -0.0 compare equal.
	 */
	public static boolean arrayCompare(float[] src, int src_pos, float[] dest, int dest_pos, int count)
	{
		int srcTop = src_pos + count;
		int destTop = dest_pos + count;
		while ((--srcTop >= src_pos) && (--destTop >= dest_pos))
			if (src[srcTop] != dest[destTop])
				return false;

		return true;
	}


	public static boolean arrayCompare(double[] src, int src_pos, double[] dest, int dest_pos, int count)
	{
		int srcTop = src_pos + count;
		int destTop = dest_pos + count;
		while ((--srcTop >= src_pos) && (--destTop >= dest_pos))
			if (src[srcTop] != dest[destTop])
				return false;

		return true;
	}


	/**
	 * Compares references by identity; arrayCompareVals below uses Objects.equals instead, which
	 * also treats two nulls as equal.
	 */
	public static boolean arrayCompareRef(Object[] src, int src_pos, Object[] dest, int dest_pos, int count)
	{
		int srcTop = src_pos + count;
		int destTop = dest_pos + count;
		while ((--srcTop >= src_pos) && (--destTop >= dest_pos))
			if (src[srcTop] != dest[destTop])
				return false;

		return true;
	}


	public static boolean arrayCompareVals(Object[] src, int src_pos, Object[] dest, int dest_pos, int count)
	{
		int srcTop = src_pos + count;
		int destTop = dest_pos + count;
		while ((--srcTop >= src_pos) && (--destTop >= dest_pos))
			if (!java.util.Objects.equals(src[srcTop], dest[destTop]))
				return false;

		return true;
	}


	/**
	 * Converts a String into a byte array using a UTF-8 like encoding:
	 * characters 0x0001-0x007F take one byte, the NUL character and
	 * characters 0x0080-0x07FF take two bytes, the others take three bytes.
	 *
	 * @param str
	 * @return the resulting byte array
	 */
	public static byte[] getUTFBytes(String str)
	{
		// Get out if we have to
		if (str == null)
		{
			// A null string gives a null result rather than an empty array, so callers must tell
			// the two apart.
			return null;
		}

		// No character buffer: empty result
		if (str.length() == 0)
		{
			return new byte[0];
		}

		// Get original chars
		char[] chars = str.toCharArray();
		// The buffer is sized for the worst case of three bytes per char and trimmed after the
		// loop; each char is encoded on its own, so a surrogate pair becomes two three-byte
		// sequences.
		int charsLen = chars.length;

		// Allocate target size
		// max 3 bytes per char
		byte[] arrayUTFString = new byte[3 * charsLen];
		char c;

		// Index of the last written byte
		int uTFStringIndex = -1;

		// Conversion loop
		for (int i = -1; ++i < charsLen;)
		{
			// Only 0x0001 to 0x007F take one byte; NUL falls through to the two-byte branch and
			// becomes 0xC0 0x80, so the result never contains a zero byte.
			if ((c = chars[i]) >= 0x0001 && c <= 0x007F)
			{
				++uTFStringIndex;
				arrayUTFString[uTFStringIndex] = (byte) c;
			}
			else if (c != 0x0000 && c > 0x07FF)
			{
				// Three-byte form: for 0x20AC the bytes are 0xE0|2 = 0xE2, 0x80|0x02 = 0x82 and
				// 0x80|0x2C = 0xAC.
				++uTFStringIndex;
				arrayUTFString[uTFStringIndex] = (byte) (0xE0 | ((c >> 12) & 0x0F));
				++uTFStringIndex;
				arrayUTFString[uTFStringIndex] = (byte) (0x80 | ((c >> 6) & 0x3F));
				++uTFStringIndex;
				arrayUTFString[uTFStringIndex] = (byte) (0x80 | (c & 0x3F));
			}
			else
			{
				// Two-byte form: for 0xE9 the bytes are 0xC0|3 = 0xC3 and 0x80|0x29 = 0xA9.
				++uTFStringIndex;
				arrayUTFString[uTFStringIndex] = (byte) (0xC0 | ((c >> 6) & 0x1F));
				++uTFStringIndex;
				arrayUTFString[uTFStringIndex] = (byte) (0x80 | (c & 0x3F));
			}
		}

		// Resize array to remove all unused bytes
		byte[] byteArray = new byte[uTFStringIndex + 1];
		// uTFStringIndex is the index of the last written byte, so the used length is one more
		// than it.
		System.arraycopy(arrayUTFString, 0, byteArray, 0, uTFStringIndex + 1);

		// We're done
		return byteArray;
	}



	/**
	 * A null argument is ignored, and any Throwable from close is swallowed, so the caller gets no
	 * sign that closing failed.
	 */
	public static void closeSilently(InputStream is)
	{
		if(is != null)
		try
		{
			is.close();
		} 

		catch (Throwable ignore)
		{
		}
	}



	public static void closeSilently(OutputStream os)
	{
		if(os != null)
		try
		{
			os.close();
		} 

		catch (Throwable ignore)
		{
		}
	}



	public static void closeSilently(SocketConnection sc)
	{
		if(sc != null)
		try
		{
			sc.close();
		} 

		catch (Throwable ignore)
		{
		}
	}



	public static void closeSilently(ServerSocketConnection ssc)
	{
		if(ssc != null)
		try
		{
			ssc.close();
		} 

		catch (Throwable ignore)
		{
		}
	}

}
