package nordetix.iner.helpers;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {
	
	// Getters
	public static JSONObject getJsonObject(String response) {
		JSONObject resp;
		// The entity is replaced by the literal letter before parsing, since JSONObject does not
		// decode HTML entities.
		response = response.replace("&oacute;", "ó");
		
		try {
			resp = new JSONObject(response);
		} catch (JSONException e) {
			e.printStackTrace();
			resp = null;
		}
	    return resp;
	}
	
	public static JSONArray getJsonArray(JSONObject jsonObj, String key) {
		JSONArray resp;
		try {
			resp = jsonObj.getJSONArray(key);
		} catch (JSONException e) {
			e.printStackTrace();
			resp = null;
		}
		return resp;
	}
	
	public static JSONObject getJsonObjectAtIndex(JSONArray jsonArr, int ii) {
		JSONObject resp;
		try {
			resp = jsonArr.getJSONObject(ii);
		} catch (JSONException e) {
			e.printStackTrace();
			resp = null;
		}
		return resp;
	}
	
	/**
	 * A missing key gives null. A value of another type, such as a number, is given as its text.
	 */
	public static String getJsonValue(JSONObject jsonObj, String key) {
		String resp;
		try {
			resp = jsonObj.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
			resp = null;
		}
		return resp;
	}
	
	// This is only for parsing HashMaps for simple Json			Object -> HashMap
	public static HashMap<String, String> parseJsonObject(JSONObject jsonObj, String[] params) {
		
		HashMap<String, String> result = new HashMap<String, String>();
		// Every requested key appears in the result and maps to null when it is absent.
		for (int i = 0; i < params.length; i++)
			result.put(params[i], JsonHelper.getJsonValue(jsonObj, params[i]));
		return result;
		
	}
	
	// This is only for getting ArrayList<HashMap<...>> from JsonObject		Object -> Array [ HashMap ]
	public static ArrayList<HashMap<String, String>> parseJsonArray(JSONObject jsonObj, String[] params, String arrayName) {
		
		// A missing arrayName leaves jsonArr null, so the loop below throws NullPointerException.
		JSONArray jsonArr = JsonHelper.getJsonArray(jsonObj, arrayName);
		
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
		
		for (int i = 0; i < jsonArr.length(); i++)
			result.add(parseJsonObject(getJsonObjectAtIndex(jsonArr, i), params));
		
		return result;
		
	}
}
