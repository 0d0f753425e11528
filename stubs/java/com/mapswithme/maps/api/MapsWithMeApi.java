/*
 * Stand-in for the maps app's API class MapsWithMeApi, which no registry here serves. The maps
 * app is another program: showPointsOnMap puts the title and every point into an intent for it
 * and starts that, or tells the user when no app takes it.
 */
package com.mapswithme.maps.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

public final class MapsWithMeApi {

	public static final String ACTION_SHOW_POINTS = "com.mapswithme.maps.api.SHOW_POINTS";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_LAT = "lat";
	public static final String EXTRA_LON = "lon";
	public static final String EXTRA_NAME = "name";
	public static final String EXTRA_ID = "id";
	public static final String EXTRA_STYLE = "style";

	private MapsWithMeApi() {
	}

	public static void showPointsOnMap(Activity caller, String title, MWMPoint... points) {
		int n = points.length;
		double[] lat = new double[n];
		double[] lon = new double[n];
		String[] name = new String[n];
		String[] id = new String[n];
		String[] style = new String[n];
		for (int i = 0; i < n; i++) {
			lat[i] = points[i].getLat();
			lon[i] = points[i].getLon();
			name[i] = points[i].getName();
			id[i] = points[i].getId();
			style[i] = points[i].getStyle().name();
		}

		Intent intent = new Intent(ACTION_SHOW_POINTS);
		intent.putExtra(EXTRA_TITLE, title);
		intent.putExtra(EXTRA_LAT, lat);
		intent.putExtra(EXTRA_LON, lon);
		intent.putExtra(EXTRA_NAME, name);
		intent.putExtra(EXTRA_ID, id);
		intent.putExtra(EXTRA_STYLE, style);
		try {
			caller.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(caller, "No maps app to show the points", Toast.LENGTH_LONG).show();
		}
	}
}
