/*
 * Stand-in for the maps app's API class MWMPoint, which no registry here serves: one point to
 * show on the map, with its name, id and placemark style.
 */
package com.mapswithme.maps.api;

public final class MWMPoint {

	public enum Style {
		PlacemarkRed, PlacemarkBlue, PlacemarkPurple, PlacemarkYellow,
		PlacemarkPink, PlacemarkBrown, PlacemarkGreen, PlacemarkOrange
	}

	private final double lat;
	private final double lon;
	private final String name;
	private final String id;
	private final Style style;

	public MWMPoint(double lat, double lon, String name, String id, Style style) {
		this.lat = lat;
		this.lon = lon;
		this.name = name;
		this.id = id;
		this.style = style;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public Style getStyle() {
		return style;
	}
}
