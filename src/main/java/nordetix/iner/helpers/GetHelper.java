package nordetix.iner.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetHelper {
	private String authToken;
	private Activity activity;
	
    private SharedPreferences prefs;
	
	/**
	 * Reads the token once from the "ineradk" prefs file. A token stored later is not seen by this
	 * instance, and a missing one gives "".
	 */
	public GetHelper(Activity activity) {
		this.activity = activity;
        prefs = this.activity.getSharedPreferences("ineradk", 
  				 Context.MODE_PRIVATE);
        authToken = this.prefs.getString("authentication_token", "");
	}
	
	public String getAuthToken() {
		return authToken;
	}

	/**
	 * response must be a JSON array whose elements each hold objectName. Anything else gives an
	 * empty list, and an element without objectName is skipped.
	 */
	public ArrayList<HashMap<String, String>> getDictionary(String response, String objectName) {
		ArrayList<HashMap<String, String>> r = new ArrayList<HashMap<String, String>>();
		
	    JSONArray dictArray = null;
	    try {
			dictArray = new JSONArray(response);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return r;
		}
	    
	    for (int i = 0; i < dictArray.length(); i++) {
	    	JSONObject item = null;
			try {
				item = dictArray.getJSONObject(i).getJSONObject(objectName);
			} catch (JSONException e) {
				e.printStackTrace();
				continue;
			}
	    	
	    	// map to parse values
	    	HashMap<String, String> map = new HashMap<String, String>();
	    	
	    	try {
				map.put("id", item.getString("id"));
				map.put("name", item.getString("name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    	
	    	// adding all values to arraylist
	    	r.add(map);
	    	
	    }
		return r;
	}
}
