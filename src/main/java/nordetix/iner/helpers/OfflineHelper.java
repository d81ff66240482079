/*
 * Keeps offline state in the SharedPreferences file "ineradk": it records whether the device is
 * connected, stores and reads single strings, and rebuilds lists of string maps from JSON text
 * cached under fixed keys. Each list reader parses the stored text, copies a fixed set of fields
 * from each element into a HashMap, and returns the maps, some in reverse of stored order. Writes
 * go through one shared editor that is committed after each change. Two static methods start
 * background uploads: nested AsyncTask classes turn a bracketed "name=value, name=value" text back
 * into name-value pairs and hand them to HttpHelper.
 */
package nordetix.iner.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineHelper {
	/**
	 * The "ineradk" file opened in the constructor is the same one GetHelper reads its token from,
	 * so both classes see one store.
	 */
	private SharedPreferences prefs;
	private Activity activity;
	/**
	 * Created once in the constructor and reused by every write. Each write commits it
	 * synchronously, which also commits anything else still pending on it.
	 */
	private SharedPreferences.Editor pEdit;
	
	/**
	 * activity supplies both the preferences and, in online(), the connectivity service, so it
	 * must not be null.
	 */
	public OfflineHelper(Activity activity) {
		this.activity = activity;
		prefs = this.activity.getSharedPreferences("ineradk", 
				  			Context.MODE_PRIVATE);
		pEdit = prefs.edit();
	}
	
	/**
	 * Returns whether the active network is connected and stores that answer under "online". When
	 * not connected, it also sets "offlineDialog" to "true".
	 */
	public boolean online() {
		boolean connected = false;
		ConnectivityManager cm =
		        (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
 
		// getActiveNetworkInfo gives null when no network is active, which leads to the last
		// branch.
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null) {
			if(ni.isConnected()) {
				Log.d("We Are Online","Woohooo!!");
				pEdit.putBoolean("online", true);
				pEdit.commit();
				connected = ni.isConnected();
			} else {
				Log.d("We Are Not Online","Boooooooo!!");
				pEdit.putBoolean("online", false);
				// saveOfflineString commits through the shared editor, so the pending "online"
				// flag is written with it and the next commit has nothing new to write.
				saveOfflineString("offlineDialog", "true");
				pEdit.commit();
				connected = ni.isConnected();
			}
		} else {
			Log.d("We Are Not Online","Boooooooo!!");
			pEdit.putBoolean("online", false);
			saveOfflineString("offlineDialog", "true");
			pEdit.commit();
			// Reads back the false just committed, so this branch returns false.
			connected = prefs.getBoolean("online", false);
		}
		return connected;
			
	}
	
	/**
	 * Puts one value and commits at once. Any other change already pending on pEdit is committed
	 * with it.
	 */
	public void saveOfflineString(String key, String value) {
		pEdit.putString(key, value);
		pEdit.commit();
	}
	
	public void deleteOfflineString(String key) {
		pEdit.remove(key);
		pEdit.commit();
	}
	
	/**
	 * A missing key gives an empty string, not null.
	 */
	public String getOfflineString(String key) {
		return prefs.getString(key, "");
	}
	
	/**
	 * Starts the upload in the background and returns at once; the server's reply is not passed
	 * back to the caller. execute must be called on the main thread, as AsyncTask requires.
	 */
	public static void syncPostData(String link, String paramsStr) {
		new SyncPost().execute(new String[]{link, paramsStr});
    }
	
	/**
	 * Same as syncPostData, but the pairs are sent with HttpHelper.put.
	 */
	public static void syncPutData(String link, String paramsStr) {
		new SyncPut().execute(new String[]{link, paramsStr});
    }
	
    /**
     * Parses the array stored under "allEntries" and copies the listed fields of each element into
     * a map. Each map is inserted at index 0, so the result is in reverse stored order: a stored
     * [e1, e2, e3] gives [e3, e2, e1].
     */
    public ArrayList<HashMap<String, String>> getOfflineEntries() {
    	ArrayList<HashMap<String, String>> r = new ArrayList<HashMap<String, String>>();
		
	    JSONArray entriesArr = null;
	    try {
			// A stored value that is not a JSON array leaves entriesArr null, and the loop then
			// throws NullPointerException.
			entriesArr = new JSONArray(prefs.getString("allEntries", "[]"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	    
	    // Nothing stored falls back to "[]", so the loop runs zero times and an empty list is
	    // returned.
	    for (int i = 0; i < entriesArr.length(); i++) {
	    	JSONObject item = null;
			try {
				item = entriesArr.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    	
	    	// map to parse values
	    	HashMap<String, String> map = new HashMap<String, String>();
	    	
	    	try {
				// Every field is read as text: a number comes back as its string form, and a JSON
				// null comes back as "null". If any listed key is missing, getString throws, and
				// the map keeps only the fields put before it but is still added.
				map.put("id", item.getString("id"));
				map.put("cycle_id", item.getString("cycle_id"));
				map.put("basic_line", item.getString("basic_line"));
				map.put("beginning_of_absolute_infertility", item.getString("beginning_of_absolute_infertility"));
				map.put("bleeding_dictionary_id", item.getString("bleeding_dictionary_id"));
				map.put("cervical_height_dictionary_id", item.getString("cervical_height_dictionary_id"));
				map.put("cervical_mucus_dictionary_id", item.getString("cervical_mucus_dictionary_id"));
				map.put("cervical_softness_dictionary_id", item.getString("cervical_softness_dictionary_id"));
				map.put("cervical_span_dictionary_id", item.getString("cervical_span_dictionary_id"));
				map.put("disruption_dictionary_id", item.getString("disruption_dictionary_id"));
				map.put("comments", item.getString("comments"));
				map.put("cycle_end", item.getString("cycle_end"));
				map.put("day_of_childbirth", item.getString("day_of_childbirth"));
				map.put("day_of_cycle", item.getString("day_of_cycle"));
				map.put("end_of_infertility_period_after_childbirth", item.getString("end_of_infertility_period_after_childbirth"));
				map.put("higher_temperature_after_peak_1", item.getString("higher_temperature_after_peak_1"));
				map.put("higher_temperature_after_peak_2", item.getString("higher_temperature_after_peak_2"));
				map.put("higher_temperature_after_peak_3", item.getString("higher_temperature_after_peak_3"));
				map.put("higher_temperature_after_peak_4", item.getString("higher_temperature_after_peak_4"));
				map.put("last_day_of_ovulatory_infertility", item.getString("last_day_of_ovulatory_infertility"));
				map.put("measured_at", item.getString("measured_at"));
				map.put("mucus_dictionary_id", item.getString("mucus_dictionary_id"));
				map.put("mucus_peak", item.getString("mucus_peak"));
				map.put("ovulation_pain", item.getString("ovulation_pain"));
				map.put("ovulatory_infertility_dictionary_id", item.getString("ovulatory_infertility_dictionary_id"));
				map.put("premature_rise_in_temperature", item.getString("premature_rise_in_temperature"));
				map.put("puerperal_discharge", item.getString("puerperal_discharge"));
				map.put("sex_dictionary_id", item.getString("sex_dictionary_id"));
				map.put("doring_rule_dictionary_id", item.getString("doring_rule_dictionary_id"));
				map.put("peak_rule_dictionary_id", item.getString("peak_rule_dictionary_id"));
				map.put("six_lower_temperatures_1", item.getString("six_lower_temperatures_1"));
				map.put("six_lower_temperatures_2", item.getString("six_lower_temperatures_2"));
				map.put("six_lower_temperatures_3", item.getString("six_lower_temperatures_3"));
				map.put("six_lower_temperatures_4", item.getString("six_lower_temperatures_4"));
				map.put("six_lower_temperatures_5", item.getString("six_lower_temperatures_5"));
				map.put("six_lower_temperatures_6", item.getString("six_lower_temperatures_6"));
				map.put("sore_breasts", item.getString("sore_breasts"));
				map.put("temperature", item.getString("temperature"));
				map.put("two_fingers", item.getString("two_fingers"));
				
				// Puts "comments" again with the same value already put above, so the map still
				// holds a single "comments" entry.
				map.put("comments", item.getString("comments"));
				// These keys repeat many of the fields above with a teacher name part. Each one is
				// copied as-is under its own key.
				map.put("disruption_dictionary_teacher", item.getString("disruption_dictionary_teacher"));
				map.put("bleeding_dictionary_teacher_id", item.getString("bleeding_dictionary_teacher_id"));
				map.put("last_day_of_ovulatory_infertility_teacher", item.getString("last_day_of_ovulatory_infertility_teacher"));
				map.put("mucus_peak_teacher", item.getString("mucus_peak_teacher"));
				map.put("mucus_peak2_teacher", item.getString("mucus_peak2_teacher"));
				map.put("basic_line_teacher", item.getString("basic_line_teacher"));
				map.put("premature_rise_in_temperature_teacher", item.getString("premature_rise_in_temperature_teacher"));
				map.put("higher_temperature_after_peak_1_teacher", item.getString("higher_temperature_after_peak_1_teacher"));
				map.put("higher_temperature_after_peak_2_teacher", item.getString("higher_temperature_after_peak_2_teacher"));
				map.put("higher_temperature_after_peak_3_teacher", item.getString("higher_temperature_after_peak_3_teacher"));
				map.put("higher_temperature_after_peak_4_teacher", item.getString("higher_temperature_after_peak_4_teacher"));
				map.put("six_lower_temperatures_1_teacher", item.getString("six_lower_temperatures_1_teacher"));
				map.put("six_lower_temperatures_2_teacher", item.getString("six_lower_temperatures_2_teacher"));
				map.put("six_lower_temperatures_3_teacher", item.getString("six_lower_temperatures_3_teacher"));
				map.put("six_lower_temperatures_4_teacher", item.getString("six_lower_temperatures_4_teacher"));
				map.put("six_lower_temperatures_5_teacher", item.getString("six_lower_temperatures_5_teacher"));
				map.put("six_lower_temperatures_6_teacher", item.getString("six_lower_temperatures_6_teacher"));
				map.put("beginning_of_absolute_infertility_teacher", item.getString("beginning_of_absolute_infertility_teacher"));
				map.put("ovulatory_infertility_dictionary_teacher_id", item.getString("ovulatory_infertility_dictionary_teacher_id"));
				map.put("doring_rule_dictionary_teacher_id", item.getString("doring_rule_dictionary_teacher_id"));
				map.put("peak_rule_dictionary_teacher_id", item.getString("peak_rule_dictionary_teacher_id"));
				map.put("sex_dictionary_teacher", item.getString("sex_dictionary_teacher"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    	
	    	// adding all values to arraylist
	    	r.add(0, map);
	    }
		return r;
	}
	
	/**
	 * Stored elements wrap their fields in a "cycle" object, for example
	 * [{"cycle":{"id":"3",...}}]. Five fields are copied per element, and the list is reversed as
	 * in getOfflineEntries.
	 */
	public ArrayList<HashMap<String, String>> getOfflineCyclesList() {
		ArrayList<HashMap<String, String>> r = new ArrayList<HashMap<String, String>>();
		
	    JSONArray cyclesArr = null;
	    try {
			// A missing key falls back to "[]", which yields an empty list.
			cyclesArr = new JSONArray(prefs.getString("cyclesList", "[]"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	    
	    for (int i = 0; i < cyclesArr.length(); i++) {
	    	JSONObject item = null;
			try {
				item = cyclesArr.getJSONObject(i).getJSONObject("cycle");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    	
	    	// map to parse values
	    	HashMap<String, String> map = new HashMap<String, String>();
	    	
	    	try {
				map.put("id", item.getString("id"));
				map.put("measurement_method_dictionary_id", item.getString("measurement_method_dictionary_id"));
				map.put("start_on", item.getString("start_on"));
				map.put("start_measurement", item.getString("start_measurement"));
				map.put("end_measurement", item.getString("end_measurement"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    	
	    	// adding all values to arraylist
	    	r.add(0, map);
	    	
	    }
		return r;
	}
	
	/**
	 * The stored form is an object holding a "teachers" array. With nothing stored, "{}" has no
	 * such array, and a stored text that is no JSON object has none either, so an empty list is
	 * returned. Stored order is kept.
	 */
	public ArrayList<HashMap<String, String>> getOfflineTeachersList() {
		JSONObject getJson = null;
		ArrayList<HashMap<String, String>> teachersList = new ArrayList<HashMap<String, String>>();
		try {
			getJson = new JSONObject(prefs.getString("teachersList", "{}"));
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		
		JSONArray teachersArr = null;
		try {
			// getJson is null only when the stored text could not be parsed as an object.
			if (getJson != null) teachersArr = getJson.getJSONArray("teachers");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
	    if (teachersArr != null && teachersArr.length() > 0) {
	    	for (int i = 0; i < teachersArr.length(); i++) {
		    	JSONObject item = null;
				try {
					// Each element must wrap its fields in a "teacher" object; only id and
					// display_name are kept.
					item = teachersArr.getJSONObject(i).getJSONObject("teacher");
				} catch (JSONException e) {
					e.printStackTrace();
				}
		    	
		    	// map to parse values
		    	HashMap<String, String> map = new HashMap<String, String>();
		    	
		    	try {
					map.put("id", item.getString("id"));
					map.put("display_name", item.getString("display_name"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
		    	
		    	// adding all values to arraylist
		    	teachersList.add(map);
		    	
		    }
	    }
	    
		return teachersList;
		
	}
	
	/**
	 * Elements wrap a "note" object. Each map is inserted at index 0, so the newest stored note
	 * ends up first only if notes are stored oldest first.
	 */
	public ArrayList<HashMap<String, String>> getOfflineNotesList() {
		ArrayList<HashMap<String, String>> r = new ArrayList<HashMap<String, String>>();
		
	    JSONArray notesArr = null;
	    try {
			notesArr = new JSONArray(prefs.getString("notesList", "[]"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	    
	    for (int i = 0; i < notesArr.length(); i++) {
	    	JSONObject item = null;
			try {
				item = notesArr.getJSONObject(i).getJSONObject("note");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    	
	    	// map to parse values
	    	HashMap<String, String> map = new HashMap<String, String>();
	    	
	    	try {
				map.put("title", item.getString("title"));
				map.put("updated_at", item.getString("updated_at"));
				map.put("content", item.getString("content"));
				// id is read with getInt and turned back into text. A stored "7" or 7 both give
				// "7", while a non-numeric id throws and leaves a map holding only title,
				// updated_at and content.
				map.put("id", Integer.toString(item.getInt("id")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    	
	    	// adding all values to arraylist
	    	r.add(0, map);
	    	
	    }
		return r;
	}
	
	/**
	 * Elements wrap an "interpretation" object. Unlike the other lists, r.add(r.size(), map)
	 * appends, so stored order is kept.
	 */
	public ArrayList<HashMap<String, String>> getOfflineInterpList() {
		ArrayList<HashMap<String, String>> r = new ArrayList<HashMap<String, String>>();
		
	    JSONArray interpArr = null;
	    try {
			interpArr = new JSONArray(prefs.getString("interpList", "[]"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	    
	    for (int i = 0; i < interpArr.length(); i++) {
	    	JSONObject item = null;
			try {
				item = interpArr.getJSONObject(i).getJSONObject("interpretation");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    	
	    	// map to parse values
	    	HashMap<String, String> map = new HashMap<String, String>();
	    	
	    	try {
				map.put("id", item.getString("id"));
				map.put("cycle_id", item.getString("cycle_id"));
				map.put("question", item.getString("question"));
				map.put("teacher_id", item.getString("teacher_id"));
				// getString turns a JSON null into the text "null", so the text check is what
				// catches an unset answer. The text "NULL" or "Null" also counts, and any of these
				// becomes "unanswered".
				if (item.getString("answer") != null && !item.getString("answer").equalsIgnoreCase("null")) map.put("answer", item.getString("answer"));
				else map.put("answer", "unanswered");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    	
	    	// adding all values to arraylist
	    	r.add(r.size(), map);
	    	
	    }
		return r;
	}
	
	/**
	 * Returns the cached chart HTML, or an empty string when none is stored.
	 */
	public String getOfflineChart() {
		return prefs.getString("htmlChart", "");
	}
	
	/**
	 * Runs one POST off the main thread. params[0] is the URL and params[1] is the bracketed pair
	 * text. The result of HttpHelper.post becomes the task result, which onPostExecute ignores.
	 */
	private static class SyncPost extends AsyncTask<String, Void, String> {
		 
        public SyncPost() {
        }
 
	    @Override
	    protected void onPreExecute() {
	    }
	 
	    @SuppressLint({ "ParserError", "ParserError", "ParserError" })
		@Override
	    protected String doInBackground(String... params) {
	        String postData = params[1];
	        // Drops the brackets of ArrayList.toString(), so "[a=1, b=2]" becomes "a=1, b=2". Input
	        // shorter than two characters throws StringIndexOutOfBoundsException.
	        postData = postData.substring(1, postData.length() - 1);
        	// Pairs are split only at a ", " followed by the next name such as entry[comments]=,
        	// and each pair at its first "=", so values keep their commas and "=" signs.
        	String[] splitParams = postData.split(", (?=\\w+\\[\\w+\\]=)");
        	// Names without the bracket form are never split: "a=1, b=2" stays one piece and
        	// becomes the single pair a and "1, b=2".
        	ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
        	// For "entry[a]=1, 2, entry[b]=x" the split gives "entry[a]=1, 2" and "entry[b]=x",
        	// since the first ", " is followed by "2," rather than a bracketed name.
        	for (int i = 0; i < splitParams.length; i++) {
        		String[] stringPair = splitParams[i].split("=", 2);
        		// A piece with no "=" splits to one part and is sent with an empty value, so
        		// "entry[x]" becomes entry[x] with "".
        		postParams.add((stringPair.length == 1) ? new BasicNameValuePair(stringPair[0], "") : new BasicNameValuePair(stringPair[0], stringPair[1]));
        	}
			return HttpHelper.post(params[0], postParams);
	    }
	 
	    @Override
	    protected void onPostExecute(String result) {
	    }
	    
	}
	
	/**
	 * Same parsing as SyncPost, but the pairs are sent with HttpHelper.put. Being a static nested
	 * class, it holds no reference to an OfflineHelper or its activity.
	 */
	private static class SyncPut extends AsyncTask<String, Void, String> {
		 
        public SyncPut() {
        }
 
	    @Override
	    protected void onPreExecute() {
	    }
	 
	    @SuppressLint({ "ParserError", "ParserError", "ParserError" })
		@Override
	    protected String doInBackground(String... params) {
	        String postData = params[1];
	        // Same trimming as SyncPost: "[a=1, b=2]" becomes "a=1, b=2", and input under two
	        // characters throws.
	        postData = postData.substring(1, postData.length() - 1);
        	// Splits only before a ", " that starts a name such as entry[x]=, so a value holding
        	// ", " stays whole, as in SyncPost.
        	String[] splitParams = postData.split(", (?=\\w+\\[\\w+\\]=)");
        	ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
        	for (int i = 0; i < splitParams.length; i++) {
        		String[] stringPair = splitParams[i].split("=", 2);
        		postParams.add((stringPair.length == 1) ? new BasicNameValuePair(stringPair[0], "") : new BasicNameValuePair(stringPair[0], stringPair[1]));
        	}
			// The reply is returned to onPostExecute, which discards it, so the caller never sees
			// the server's answer.
			return HttpHelper.put(params[0], postParams);
	    }
	 
	    @Override
	    protected void onPostExecute(String result) {
	    }
	    
	}
}
