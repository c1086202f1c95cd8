/*
 * Holds a location decoded from a request buffer at a given offset. readModifier registers that
 * location natively for its event request, throws on a non-zero status and returns the offset just
 * past the location's LOCATION_SIZE bytes.
 */
package com.privevel.debug.reqMgr.event;

import jdwp.Location;
import jdwp.MiscSizes;

public class LocationOnlyEventModifier extends EventModifier {
	private final Location location;
	public LocationOnlyEventModifier(int evReqID, byte[] dataBuf, int offset) {
		super(evReqID, dataBuf, offset);
		this.location = new Location(dataBuf, offset);
	}
	public int readModifier() {
		short errorCode = EventDispatcher.addLocationOnlyModifier(this.evReqID, this.location.typeTag, this.location.classID, this.location.realMethodClassID, this.location.methodID, this.location.index);
		if (errorCode != 0) {
			throw new InvalidEventRequestException(errorCode);
		}
		return this.offset + MiscSizes.LOCATION_SIZE;
	}
	
	public String toString() {
		return "LocationOnly modifier - location=" + this.location;
	}
}
