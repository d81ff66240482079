/*
 * Runs the screen for creating or editing an interpretation request, where the user picks a cycle
 * and a teacher from two spinners and types an optional question. When the view is created, the
 * cycle and teacher lists load either from the server through two background tasks or from
 * OfflineHelper storage. Each list fills its spinner in the same order, so a spinner position also
 * indexes its list. Saving an existing interpretation sends a PUT right away. A new one first goes
 * through an in-app purchase: onSuccessBuy starts ConsumePurchase, which then starts
 * SaveInterpretation with an empty id to POST. With no network, the request is stored in numbered
 * offline slots instead.
 */
package nordetix.iner.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;

import nordetix.iner.activities.ActivityMain;
import nordetix.iner.helpers.HttpHelper;
import nordetix.iner.helpers.OfflineHelper;
import nordetix.iner.interfaces.PurchaseCallback;
import nordetix.iner.interfaces.PurchaseResultCallback;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.telmetix.R;

@SuppressLint({"SetJavaScriptEnabled", "ParserError"})
public class NewInterpretationFragment extends SherlockFragment implements PurchaseResultCallback {
	// Empty means a new interpretation; otherwise it is the id taken from the fragment arguments,
	// and it switches the title, the save path (PUT versus purchase then POST) and spinner
	// preselection.
	public String interpretationId = "";
	public Toast mToast;
	// Last server body, written by all three tasks; SaveInterpretation reads it to tell success
	// from failure.
	public String main_response = "";
	private Spinner cycleSpinner;
	// Rows parsed from the server or offline storage, keyed "id" plus "start_on" or
	// "display_name"; row i is the label at spinner position i.
	ArrayList<HashMap<String, String>> cyclesList;
	ArrayList<HashMap<String, String>> teachersList;
	// Id of the cycle chosen for the interpretation; showCycles selects it and cycle_btn stores
	// it.
	public String last_cycle = "";
	// Start date of last_cycle, refreshed from the matching row in showCycles.
	public String startOn = "";
	private String question = "";
	private String teacherId = "";
	private OfflineHelper oH;
	// Product id passed to the activity's coursePurchase before a new interpretation is created.
	private static final String productId = "interpretacja";

	public NewInterpretationFragment() {

	}

	// Retaining the instance keeps fields such as interpretationId and the lists across
	// configuration changes, while the view itself is rebuilt.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.setRetainInstance(true);
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	// The host must be an ActivityMain, because the cast fails otherwise; registering on every
	// resume lets the activity track the visible content.
	@Override
	public void onResume() {
		ActivityMain ra = (ActivityMain) this.getActivity();
		ra.registerContent(this);
		super.onResume();

	}

	// Clearing first drops items left by other fragments, so only this screen's save and cycle
	// actions show.
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.menu_new_inter, menu);
		Log.d("LOG:NewInterpretationFragment ", "OptionsMenu created");
	}

	// Save needs non-empty cycle and teacher spinners. An edit saves at once with its id. A new
	// interpretation asks the activity, as PurchaseCallback, to buy productId, and the result
	// comes back through onSuccessBuy.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.save_btn:
				if(cycleSpinner.getCount() > 0) {
					if(((Spinner) getView().findViewById(R.id.teacherSpinner)).getCount() == 0) {
						showToast(getResources().getString(R.string.teachers_list_is_empty), Toast.LENGTH_SHORT);
					}
					else if(!interpretationId.equals("")) {
						SaveInterpretation task = new SaveInterpretation();
						task.execute(new String[] { interpretationId });
					}
					else {
						((PurchaseCallback)getActivity()).coursePurchase(productId, this);
					}
				}
				else {
					showToast(getResources().getString(R.string.cycles_list_is_empty), Toast.LENGTH_SHORT);
				}
				return true;
			case R.id.cycle_btn:
				// Stores the chosen cycle under both "cycle_id" and "last_cycle", plus its start
				// date, then finishes this activity and starts a fresh ActivityMain so it loads
				// that cycle.
				if (interpretationId != "" && last_cycle != "") {
					oH.saveOfflineString("cycle_id", last_cycle);
					oH.saveOfflineString("last_cycle", last_cycle);					
					oH.saveOfflineString("last_cycle_start", startOn);
					getActivity().finish();
					Intent mainIntent = new Intent().setClass(getActivity(), ActivityMain.class);
					startActivity(mainIntent);
					getActivity().overridePendingTransition(R.drawable.in_anim, R.drawable.out_anim);
					return true;
				}
			// cycle_btn also ends up here when its condition fails, because there is no break, so
			// the superclass handles it.
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	// oH is created here because onViewCreated uses it right after this method returns.
	@SuppressLint("ParserError") 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {	
		oH = new OfflineHelper(getActivity());
		View gv = inflater.inflate(R.layout.fragment_new_interpretation, null);	
		cycleSpinner = (Spinner) gv.findViewById(R.id.cycleSpinner);

		ActivityMain ra = (ActivityMain) getActivity();
		// Arguments are present only when editing; their keys carry the stored interpretation's
		// id, teacher, question, cycle and start date.
		if(getArguments()!= null) {
			interpretationId = getArguments().getString("id");
			teacherId = getArguments().getString("teacherId");
			question = getArguments().getString("question");
			last_cycle = getArguments().getString("cycleId");
			startOn = getArguments().getString("startOn");
		}
		if(interpretationId != "") {
			ra.setTitle(getResources().getString(R.string.edit_inter));
			EditText editTxt = (EditText) gv.findViewById(R.id.editText);
			editTxt.setText(question);
		}

		else {
			ra.setTitle(getResources().getString(R.string.new_inter));
			EditText editText = (EditText) gv.findViewById(R.id.editText);
			editText.setText("");
		}		


		// Fresh empty lists on each view creation; the load tasks or offline storage fill them
		// again.
		cyclesList = new ArrayList<HashMap<String, String>>();
		teachersList = new ArrayList<HashMap<String, String>>();
		return gv;
	}

	// Runs after onCreateView, so getView() and the spinners exist when the tasks or show methods
	// use them.
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (oH.online()) {
			// Cycles are fetched only when the stored "emptyCycles" flag is exactly "false";
			// teachers are always fetched while online.
			if(oH.getOfflineString("emptyCycles").equals("false")) {
				GetCycles task = new GetCycles();
				task.execute(new String[] { "" });
			}	
			GetTeachers task = new GetTeachers();
			task.execute(new String[] { "" });
			}

		else {
			// Offline, both lists come from storage and fill the spinners at once, with no
			// progress dialog.
			cyclesList = oH.getOfflineCyclesList();
			teachersList = oH.getOfflineTeachersList();
			showCycles();
			showTeacherList();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	// Only the purchaseToken field of the purchase JSON is used; if parsing fails, nothing is
	// consumed and nothing is saved.
	@Override
	public void onSuccessBuy(String data) {
		try {
			JSONObject jsonObject = new JSONObject(data);
			new ConsumePurchase().execute(jsonObject.getString("purchaseToken"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Sends the form as interpretation[cycle_id], interpretation[teacher_id] and
	// interpretation[question], or queues it offline. Its result string is "" after a network send
	// and null after queuing, which onPostExecute uses to choose its message.
	private class SaveInterpretation extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getResources().getString(R.string.saving));
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		};

		/**
		 * urls[0] is the interpretation id appended to the path. ConsumePurchase passes "" so the
		 * POST goes to the collection, while an edit passes interpretationId for the PUT.
		 */
		@SuppressLint({ "ParserError", "ParserError", "ParserError" })
		@Override
		protected String doInBackground(String... urls) {
			String response = "";
			EditText editTxt = (EditText) getView().findViewById(R.id.editText);
			Log.d("Gdzie zajdziesz", "za getview");
			Spinner teacherSpinner = (Spinner) getView().findViewById(R.id.teacherSpinner);
			Spinner cycleSpinner = (Spinner) getView().findViewById(R.id.cycleSpinner);

			// The selected positions index the lists directly, which holds because each adapter
			// was built from its list in the same order.
			HashMap<String,String> teacher = teachersList.get(teacherSpinner.getSelectedItemPosition());
			HashMap<String,String> cycle = cyclesList.get(cycleSpinner.getSelectedItemPosition());

			ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			postParameters.add(new BasicNameValuePair("interpretation[cycle_id]", cycle.get("id").toString()));
			postParameters.add(new BasicNameValuePair("interpretation[teacher_id]", teacher.get("id").toString()));
			// An empty question is replaced with the literal "Interpretacja", so the server always
			// receives a question value.
			if(!editTxt.getText().toString().equals(null) && !editTxt.getText().toString().equals(""))
			{

				postParameters.add(new BasicNameValuePair("interpretation[question]", editTxt.getText().toString()));
			}
			else {
				postParameters.add(new BasicNameValuePair("interpretation[question]", "Interpretacja"));
			}

			// The auth token sits in the "ineradk" preferences; a missing token yields "" in the
			// query string.
			ActivityMain ra = (ActivityMain) getActivity();
			SharedPreferences prefs = ra.getSharedPreferences("ineradk", Context.MODE_PRIVATE);
			String at = prefs.getString("authentication_token", "");

			String base = "https://backend.example/api/v1/interpretations/" + urls[0] + "?auth_token=" + at;
			Log.d("Gdzie zajdziesz", "za base");
			// Only the part before "?auth_token=" is logged, so the token stays out of the log.
			Log.d("REQ1: ", base.substring(0, base.indexOf("?auth_token=")));

			// The choice between POST and PUT uses the field interpretationId, not urls[0].
			if(interpretationId.equals("")) {
				if (oH.online()) {
					main_response = HttpHelper.post(base, postParameters);
				}
				else {
					// Queue the request so it can be sent once the device is online
					int postId = Integer.valueOf(oH.getOfflineString("itemsToPost"));
					// The counter must already hold a decimal integer for Integer.valueOf; for
					// example "2" becomes 3, and the request is stored under syncPost_3 and
					// syncPostAddress_3.
					postId++;
					Log.d("postId", String.valueOf(postId));
					oH.saveOfflineString("itemsToPost", String.valueOf(postId));
					oH.saveOfflineString("syncPost_" + String.valueOf(postId), postParameters.toString());
					oH.saveOfflineString("syncPostAddress_" + String.valueOf(postId), base);
					return null;
				}
			}
			else {
				if (oH.online()) {
					main_response = HttpHelper.put(base, postParameters);
				}
				else {
					// Same queue scheme as for POST, with its own counter and keys; for example
					// "0" becomes 1, giving syncPut_1 and syncPutAddress_1.
					int postId = Integer.valueOf(oH.getOfflineString("itemsToPut"));
					postId++;
					Log.d("putId", String.valueOf(postId));
					oH.saveOfflineString("itemsToPut", String.valueOf(postId));
					oH.saveOfflineString("syncPut_" + String.valueOf(postId), postParameters.toString());
					oH.saveOfflineString("syncPutAddress_" + String.valueOf(postId), base);
					return null;
				}
			}
			// Always "" here, because the server reply goes into main_response, so only null from
			// the offline branches is distinct.
			return response;
		}

		/**
		 * The dialog is dismissed first on every path, because it cannot be cancelled by the user.
		 */
		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			// null: queued offline in doInBackground, whatever the network is now
			if (result != null) {
				// An empty main_response means the HTTP helper returned nothing, so the save
				// button is enabled again for another try.
				if(main_response.equalsIgnoreCase("")) { 
					showToast(getResources().getString(R.string.atask_error), Toast.LENGTH_SHORT);
					Button button = (Button) getView().findViewById(R.id.saveBtn);
					button.setEnabled(true);
				}
				else {
					// On success the fragment is popped from the back stack, and "emptyInter" is
					// set to "false" to mark that at least one interpretation now exists.
					ActivityMain ra = (ActivityMain) getActivity();
					ra.getSupportFragmentManager().popBackStack();
					oH.saveOfflineString("emptyInter", "false");
				}
			}
			else {
				ActivityMain ra = (ActivityMain) getActivity();
				showToast(ra.getResources().getString(R.string.saved_offline), Toast.LENGTH_SHORT);
				getFragmentManager().popBackStack();
			}
		}
	}

	// Shows teacher display names. When editing, it then selects the row whose id equals
	// teacherId; if several match, the last one wins.
	private void showTeacherList(){
		if(teachersList.size() > 0) {
			Spinner teacherSpinner = (Spinner) getView().findViewById(R.id.teacherSpinner);
			ArrayList<String> array_spinner = new ArrayList<String>();
			for (int i = 0; i < teachersList.size(); i++) {
				array_spinner.add(teachersList.get(i).get("display_name").toString());
			}
			ActivityMain ra = (ActivityMain) getActivity();	
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(ra.getApplicationContext(), R.layout.spinner_view, array_spinner);
			adapter.setDropDownViewResource(R.layout.spinner_view_drop);
			teacherSpinner.setAdapter(adapter);

			// Tints gray only the rows already attached to the spinner at this moment.
			for(int i = 0; i < teacherSpinner.getChildCount(); i++) {
				TextView t = (TextView)((ViewGroup)teacherSpinner.getChildAt(i)).getChildAt(0);
				t.setTextColor(Color.rgb(100, 100, 100));
			}
			adapter.notifyDataSetChanged();
		}
		// Runs even when the list is empty, in which case the loop does nothing.
		if(interpretationId != "") {
			Spinner teacherSpinner = (Spinner) getView().findViewById(R.id.teacherSpinner);
			for (int i = 0; i < teachersList.size(); i++) {
				if(teachersList.get(i).get("id").equals(teacherId)) {
					teacherSpinner.setSelection(i);
				}
			}
		}
	}

	// Shows cycle start dates as labels. When editing, it selects the row matching last_cycle and
	// copies that row's start date into startOn, so cycle_btn stores a matching pair.
	private void showCycles(){
		if(cyclesList.size() > 0) {
			Spinner cyclesSpinner = (Spinner) getView().findViewById(R.id.cycleSpinner);
			ArrayList<String> array_spinner = new ArrayList<String>();
			for (int i = 0; i < cyclesList.size(); i++) {
				array_spinner.add(cyclesList.get(i).get("start_on").toString());
			}
			ActivityMain ra = (ActivityMain) getActivity();		
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(ra.getApplicationContext(), R.layout.spinner_view, array_spinner);
			adapter.setDropDownViewResource(R.layout.spinner_view_drop);
			cyclesSpinner.setAdapter(adapter);
			for(int i = 0; i < cyclesSpinner.getChildCount(); i++) {
				TextView t = (TextView)((ViewGroup)cyclesSpinner.getChildAt(i)).getChildAt(0);
				t.setTextColor(Color.rgb(100, 100, 100));
			}
			adapter.notifyDataSetChanged();
		}
		if(interpretationId != "") {
			Spinner cyclesSpinner = (Spinner) getView().findViewById(R.id.cycleSpinner);
			for (int i = 0; i < cyclesList.size(); i++) {
				if(cyclesList.get(i).get("id").equals(last_cycle)) {
					cyclesSpinner.setSelection(i);	
					startOn = cyclesList.get(i).get("start_on"); 
				}
			}
		}
	}



	// Fetches the cycle list on a background thread and parses it on the UI thread; any failure
	// ends in an error toast rather than an exception to the caller.
	private class GetCycles extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getResources().getString(R.string.loading));
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		/**
		 * Returns the body only for HTTP 200; any other status, or no response, gives "", which
		 * onPostExecute shows as an error.
		 */
		@SuppressLint("ParserError") 
		@Override
		protected String doInBackground(String... urls) {
			String response = "";
			HttpClient client = getNewHttpClient();
			ActivityMain ra = (ActivityMain) getActivity();
			SharedPreferences prefs = ra.getSharedPreferences("ineradk", Context.MODE_PRIVATE);
			String at = prefs.getString("authentication_token", "");

			// Returns every cycle the token grants; the empty input string is not used.
			String base = "https://backend.example/api/v1/cycles?auth_token=" + at;
			Log.d("REQ1: ", base.substring(0, base.indexOf("?auth_token=")));
			HttpGet get = new HttpGet(base);

			get.setHeader("Content-Type", "application/json");
			HttpResponse resp = null;

			try {
				resp = client.execute(get);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// no answer: reported as an error
			if (resp == null) return response;
			StatusLine statusLine = resp.getStatusLine();
			HttpEntity entity = resp.getEntity();

			InputStream is = null;

			try {
				is = entity.getContent();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}	
			// The helper appends a newline after every line, so the body ends with "\n", which the
			// JSON parser ignores.
			String _response=convertStreamToString(is);
			System.out.println("res--  "+ _response);
			// the answer goes back through the result, as both tasks run at once
			if(statusLine.getStatusCode()==HttpStatus.SC_OK){
				response = _response;

			}
			else{
				response = "";
			}
			Log.d("status: ", ""+resp.toString());
			return response;
		}

		/**
		 * Expects {"cycles":[{"cycle":{"id":…,"start_on":…}},…]}. Each row is appended after the
		 * rows already in cyclesList.
		 */
		@Override
		protected void onPostExecute(String result) {
			main_response = result;
			if(main_response.equalsIgnoreCase("")) { 
				showToast(getResources().getString(R.string.atask_error), Toast.LENGTH_SHORT);
			}
			else {
				JSONObject getJson = null;
				try {
					getJson = new JSONObject(main_response);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				JSONArray cyclesArr = null;

				try {
					if(getJson != null) cyclesArr = getJson.getJSONArray("cycles");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// an answer of another shape: reported as an error, and no rows
				if(cyclesArr == null) {
					showToast(getResources().getString(R.string.atask_error), Toast.LENGTH_SHORT);
					cyclesArr = new JSONArray();
				}

				// A row whose fields fail to parse is still added, holding only the keys read
				// before the failure.
				for(int i=0; i< cyclesArr.length(); i++)
				{
					JSONObject item = null;
					try {
						item = cyclesArr.getJSONObject(i).getJSONObject("cycle");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					HashMap<String, String> map = new HashMap<String, String>();

					try {
						map.put("id", item.getString("id"));
						map.put("start_on", item.getString("start_on"));

					} catch (JSONException e) {
						e.printStackTrace();
					}

					cyclesList.add(map);
				}
				showCycles();
			}
			// Dismissed last so the loading dialog covers the parsing and the spinner update.
			dialog.dismiss();
		}
	}

	// Same fetch and parse scheme as GetCycles, but for the teachers resource. A good body is also
	// saved raw under "teachersList" so the offline path can rebuild the list later.
	private class GetTeachers extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getResources().getString(R.string.loading));
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		@SuppressLint("ParserError") 
		@Override
		protected String doInBackground(String... urls) {
			String response = "";
			HttpClient client = getNewHttpClient();
			ActivityMain ra = (ActivityMain) getActivity();
			SharedPreferences prefs = ra.getSharedPreferences("ineradk", Context.MODE_PRIVATE);
			String at = prefs.getString("authentication_token", "");

			String base = "https://backend.example/api/v1/teachers?auth_token=" + at;
			Log.d("REQ1: ", base.substring(0, base.indexOf("?auth_token=")));
			HttpGet get = new HttpGet(base);

			get.setHeader("Content-Type", "application/json");
			HttpResponse resp = null;

			try {
				resp = client.execute(get);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// no answer: reported as an error
			if (resp == null) return response;
			StatusLine statusLine = resp.getStatusLine();
			HttpEntity entity = resp.getEntity();

			InputStream is = null;

			try {
				is = entity.getContent();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}	
			String _response=convertStreamToString(is);
			System.out.println("res--  "+ _response);
			// the answer goes back through the result, as both tasks run at once
			if(statusLine.getStatusCode()==HttpStatus.SC_OK){
				response = _response;

			}
			else{
				response = "";
			}
			Log.d("status: ", ""+resp.toString());
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			main_response = result;
			if(main_response.equalsIgnoreCase("")) { 
				showToast(getResources().getString(R.string.atask_error), Toast.LENGTH_SHORT);
			}
			else {
				// Saved before parsing, so even a body that later fails to parse replaces the
				// stored copy.
				oH.saveOfflineString("teachersList", main_response);
				JSONObject getJson = null;
				try {
					getJson = new JSONObject(main_response);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				JSONArray teachersArr = null;

				try {
					if(getJson != null) teachersArr = getJson.getJSONArray("teachers");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// an answer of another shape: reported as an error, and no rows
				if(teachersArr == null) {
					showToast(getResources().getString(R.string.atask_error), Toast.LENGTH_SHORT);
					teachersArr = new JSONArray();
				}

				// Each entry wraps its fields in a "teacher" object; only id and display_name are
				// kept.
				for(int i=0; i< teachersArr.length(); i++)
				{
					JSONObject item = null;
					try {
						item = teachersArr.getJSONObject(i).getJSONObject("teacher");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					HashMap<String, String> map = new HashMap<String, String>();

					try {
						map.put("id", item.getString("id"));
						map.put("display_name", item.getString("display_name"));
					} catch (JSONException e) {
						e.printStackTrace();
					}

					teachersList.add(map);
				}
				showTeacherList();
			}
			// Both load dialogs can be open together, since GetCycles and GetTeachers start one
			// after the other; each task dismisses only its own.
			dialog.dismiss();
		}
	}

	// Reads the stream line by line through an 8192-char buffer and joins the lines with "\n".
	// Read errors are logged, and the text read so far is returned.
	private static String convertStreamToString(InputStream is) {        
		BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {

				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {           
			// Closing in finally releases the response entity's stream even when reading fails
			// part way.
			try {                
				is.close();            
			} catch (IOException e) {               
				e.printStackTrace();          
			}
		}      
		return sb.toString();   
	}

	// Builds an HTTP/1.1 client with UTF-8 content charset whose connection manager can be shared
	// across threads; any exception during setup returns a plain DefaultHttpClient instead.
	public HttpClient getNewHttpClient() {
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			// Maps http to port 80 with plain sockets and https to port 443 with the platform's
			// default SSL socket factory.
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			// Fall back to a default client if the custom setup fails
			return new DefaultHttpClient();
		}
	}

	// Cancels the previous toast first, so repeated messages replace each other instead of
	// queueing, and shows the new one centered.
	public void showToast(String txt, int time) {
		if (mToast!=null) mToast.cancel();
		mToast = Toast.makeText(getActivity().getApplicationContext(), txt, time);
		mToast.setGravity(Gravity.CENTER, 0, 0);
		mToast.show();
	}
	
	// Consumes the purchase named by the token through the activity's mService, then always starts
	// SaveInterpretation with an empty id, whatever the result.
	private class ConsumePurchase extends AsyncTask<String, Void, Integer> {
		private ProgressDialog dialog;

		protected void onPreExecute() {
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getResources().getString(R.string.loading));
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
		/**
		 * A RemoteException leaves the result null; the return code is never checked.
		 */
		@Override
		protected Integer doInBackground(String... datas) {
			Integer response = null;
			try {
				ActivityMain activity = (ActivityMain)getActivity();
				response = activity.mService.consumePurchase(3,getActivity().getPackageName(),datas[0]);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return response;
		}

		@Override
		protected void onPostExecute(Integer result) {
			dialog.dismiss();
			// The empty id makes SaveInterpretation take its create path, because interpretationId
			// is also empty when the purchase flow runs.
			SaveInterpretation task = new SaveInterpretation();
			task.execute(new String[] { "" });
		}
	}
}
