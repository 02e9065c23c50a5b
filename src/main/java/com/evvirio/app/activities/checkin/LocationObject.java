/*
 * Plain holder for one location's name, id, address, city, zip code and coordinates, filled
 * through setters and read back through getters; no value is parsed or checked.
 */
package com.evvirio.app.activities.checkin;

/**
 * A yard as Parser reads it from the nearby-yards response. Every field is kept as a string.
 */
public class LocationObject {
	private String address;
	private String city;
	/**
	 * No numeric check happens here, so any string is accepted.
	 */
	private String latitude;
	/**
	 * The id is text as well, so compare it with equals rather than ==.
	 */
	private String locationId;
	private String locationName;
	private String longitude;
	private String zipCode;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLocationId() {
		return locationId;
	}

	public void setLocationId(String locationId) {
		this.locationId = locationId;
	}

	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}
}
