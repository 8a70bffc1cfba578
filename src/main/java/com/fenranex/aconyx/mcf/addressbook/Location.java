package com.fenranex.aconyx.mcf.addressbook;

/**
 * A hospital location record of the location list: id, code and name, all kept as strings.
 */
public class Location {
	private String mLocationId;
	private String mLocationCode;
	private String mLocationName;

	public Location(String locationId, String locationCode, String locationName) {
		mLocationId = locationId;
		mLocationCode = locationCode;
		mLocationName = locationName;
	}
}
