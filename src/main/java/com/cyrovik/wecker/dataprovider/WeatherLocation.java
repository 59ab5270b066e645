/*
 * Holds coordinates together with either an area name and country or a single geocoder string,
 * depending on which constructor built it; getDisplayText chooses the label to show.
 */
package com.cyrovik.wecker.dataprovider;

public class WeatherLocation {

	private float latitude;
	private float longitude;
	private String areaName;
	private String country;
	private String geoCoder;

	public WeatherLocation(String areaName, String country, float latitude, float longitude) {
		this.areaName = areaName;
		this.country = country;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public WeatherLocation(float latitude, float longitude, String geoCoder) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.geoCoder = geoCoder;
	}

	public String getAreaName() {
		return areaName;
	}

	public String getCountry() {
		return country;
	}

	public float getLatitude() {
		return latitude;
	}

	public float getLongitude() {
		return longitude;
	}

	/**
	 * Prefers "area, country" when both are set, then the geocoder text, else null; the coordinate
	 * constructor leaves area and country null, so its instances show the geocoder text.
	 */
	public String getDisplayText() {
		if (areaName != null && country != null) {
			return areaName + ", " + country;
		} else if (geoCoder != null) {
			return geoCoder;
		} else {
			return null;
		}
	}

	@Override
	public String toString() {
		return "WeatherLocation - areaName:" + areaName +
				" country:" + country +
				" latitude:" + latitude +
				"longitude" + longitude +
				" geocoder:" + geoCoder;
	}
}
