package jdwp;

import com.privevel.debug.support.Reply;
import com.militsa.tools.BitManipulation;

/**
 * An executable point location.
 */
public class Location
{
	// JDWP byte size: 21
	//
	// type tag of the class
	public byte typeTag;

	// Id of the containing class.
	public int classID;

	// Id of the class declaring the method, and the method id.
	public int realMethodClassID;
	public int methodID;

	// Bytecode index in the method.
	public long index;

	// Names of the type tags, used by toString()
	private static final String[] TYPE_TAG_STR = { "", "class", "interface", "array", };

	/**
	 * Constructor for the Location object
	 */
	public Location()
	{
	}


	/**
	 * Constructor for the Location object
	 *
	 * @param t      The new type value
	 * @param c      The new class value
	 * @param realC  The class declaring the method
	 * @param m      The new method value
	 * @param i      The new index value
	 */
	public Location(byte t, int c, int realC, int m, long i)
	{
		init(t, c, realC, m, i);
	}


	/**
	 * Init method.
	 *
	 * @param t      type
	 * @param c      class
	 * @param realC  class declaring the method
	 * @param m      method
	 * @param i      index
	 * @return   the same object.
	 */
	public final Location init(byte t, int c, int realC, int m, long i)
	{
		typeTag = t;
		classID = c;
		realMethodClassID = realC;
		methodID = m;
		index = i;

		if (i < 0)
			new Exception().printStackTrace();

		return this;
	}


	// Get from buffer. Most significant byte first.

	/**
	 * Reads a location from a buffer.
	 *
	 * @param buf  the buffer
	 * @param i    offset of the location in the buffer
	 */
	public Location(byte[] buf, int i)
	{
		typeTag = buf[i++];
		classID = BitManipulation.getInt(buf, i, Misc.isBigEndian) - 1;
		i += 4;
		realMethodClassID = BitManipulation.getInt(buf, i, Misc.isBigEndian) - 1;
		i += 4;
		methodID = BitManipulation.getInt(buf, i, Misc.isBigEndian);
		i += 4;
		index = BitManipulation.getLong(buf, i, Misc.isBigEndian);
		if (index < 0)
			new Exception().printStackTrace();
	}


	/**
	 * toString().
	 *
	 * @return   a string.
	 */
	public String toString()
	{
		return "[(" + TYPE_TAG_STR[typeTag] + " " + classID + ")::" + realMethodClassID + ":" + methodID + ":" + index + "]";
	}


	/**
	 * Writes this location to a byte array.
	 *
	 * @param buf  the buffer
	 * @param i    offset to write at
	 * @return     the offset following the location
	 */
	public int put(byte[] buf, int i)
	{
		buf[i++] = typeTag;
		BitManipulation.putInt(buf, i, Misc.isBigEndian, classID + 1);
		i += MiscSizes.INT_SIZE;
		BitManipulation.putInt(buf, i, Misc.isBigEndian, realMethodClassID + 1);
		i += MiscSizes.INT_SIZE;
		BitManipulation.putInt(buf, i, Misc.isBigEndian, methodID);
		i += MiscSizes.INT_SIZE;
		BitManipulation.putLong(buf, i, Misc.isBigEndian, index);
		i += MiscSizes.LOCATION_INDEX_SIZE;
		return i;
	}


	/**
	 * Writes this location to a Reply.
	 *
	 * @param reply  the reply
	 */
	public void put(Reply reply)
	{
		reply.putByte(typeTag);
		reply.putInt(classID + 1);
		reply.putInt(realMethodClassID + 1);
		reply.putInt(methodID);
		reply.putLong(index);
	}


	public int hashCode()
	{
		int result = 17;
		result = 31 * result + typeTag;
		result = 31 * result + classID;
		result = 31 * result + realMethodClassID;
		result = 31 * result + methodID;
		result = 31 * result + (int) index;
		return result;
	}


	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o instanceof Location)
		{
			Location loc = (Location) o;
			return (typeTag == loc.typeTag
				&& classID == loc.classID
				&& realMethodClassID == loc.realMethodClassID
				&& methodID == loc.methodID
				&& index == loc.index);

		}
		return false;
	}
}
