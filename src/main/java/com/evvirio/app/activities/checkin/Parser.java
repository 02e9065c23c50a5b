/*
 * Turns the server's nearby-yard JSON array into LocationObject instances, reading every field as
 * a string. getJsonString returns "" instead of throwing when a key is absent, so a yard with
 * missing fields is still added with blanks. parseNearLocationList skips only elements that are
 * not JSON objects, keeps the array's order, and returns an empty list for an empty array.
 */
package com.evvirio.app.activities.checkin;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Parser {
	public static String getJsonString(JSONObject jObj, String key) {
		String result = "";
		try {
			result = jObj.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}


	public static ArrayList<LocationObject> parseNearLocationList(JSONArray jArray) {

		ArrayList<LocationObject> location_list = new ArrayList<LocationObject>();

		for (int i = 0; i < jArray.length(); i++) {
			try {

				JSONObject jObj = jArray.getJSONObject(i);
				LocationObject lobj = new LocationObject();
				lobj.setAddress(getJsonString(jObj, "Address"));
				lobj.setCity(getJsonString(jObj, "City"));
				lobj.setLatitude(getJsonString(jObj, "Latitude"));
				lobj.setLocationId(getJsonString(jObj, "LocationId"));
				lobj.setLocationName(getJsonString(jObj, "LocationName"));
				lobj.setLongitude(getJsonString(jObj, "Longitude"));
				lobj.setZipCode(getJsonString(jObj, "ZipCode"));
				location_list.add(lobj);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		return location_list;
	}
	

}
