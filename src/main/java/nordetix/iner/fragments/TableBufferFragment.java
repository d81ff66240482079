/*
 * Shows a table of the entries that belong to the current cycle, built from data kept by
 * OfflineHelper, and refreshes that data from the backend when the device is online. onCreate
 * picks cycle_id, falling back to the stored "last_cycle". It then starts GetAllEntries directly
 * when a cycles list is already stored, or GetCycles first when it is not; GetCycles stores the
 * cycles, makes the highest id current and then starts GetAllEntries. GetAllEntries stores the
 * entries and re-attaches the fragment, so onCreateView runs again and draws DrawTable from the
 * new data. The stored "emptyCycles" flag and the two task fields decide whether a placeholder,
 * the table or the first-cycle prompt is shown.
 */
package nordetix.iner.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import nordetix.iner.activities.ActivityMain;
import nordetix.iner.helpers.DrawTable;
import nordetix.iner.helpers.FragmentHelper;
import nordetix.iner.helpers.GetHelper;
import nordetix.iner.helpers.OfflineHelper;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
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
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.telmetix.R;

public class TableBufferFragment extends SherlockFragment {

	private OfflineHelper oH;
	private GetHelper gH;
	private String main_response;
	/**
	 * Kept so the inner task can name this fragment in a transaction, since inside the task `this`
	 * is the task.
	 */
	private Fragment mThis = this;
	/**
	 * Non-null only while a task started from onCreate is running; each task resets its own field
	 * at the start of onPostExecute.
	 */
	private GetAllEntries mGetAllEntries = null;
	private GetCycles mGetCycles = null;
	/**
	 * Id of the cycle whose entries are drawn; an empty value means none is chosen yet.
	 */
	private String cycle_id = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A retained fragment keeps this instance and its task fields across configuration
		// changes, and onCreate is not called again for it, so the tasks are not restarted.
		setRetainInstance(true);

		super.onCreate(savedInstanceState);
		oH = new OfflineHelper(getActivity());
		gH = new GetHelper(getActivity());

		cycle_id = oH.getOfflineString("cycle_id");
		if(cycle_id.equals(""))cycle_id = oH.getOfflineString("last_cycle");
		// The network is used only when online and the stored flag is exactly "false"; any other
		// stored value skips both tasks.
		if(oH.online() && oH.getOfflineString("emptyCycles").equals("false")){
			// The stored list is compared as text: anything but "[]" means cycle ids are already
			// known, so only entries are fetched, otherwise the cycles are fetched first.
			if(!oH.getOfflineCyclesList().toString().equals("[]")){
				// The null check keeps a second task of the same kind from starting while one is
				// tracked.
				if(mGetAllEntries == null){
					mGetAllEntries = new GetAllEntries();
					mGetAllEntries.execute("");
				}	
			}else{
				if(mGetCycles == null){
					mGetCycles = new GetCycles();
					mGetCycles.execute("");
				}	
			}
		}

		setHasOptionsMenu(true);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first drops items added by other fragments, so only the chart menu is shown.
		menu.clear();
		inflater.inflate(R.menu.menu_chart, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.chart_add_btn:

			// With no cycles there is nothing to add an entry to, so the user is asked to create
			// the first cycle instead.
			if(oH.getOfflineString("emptyCycles").equals("true")){
				showFirstCycleDialog();
			}else{
				Date dt = new Date();
				// Today is formatted as a two-digit day, a two-digit month and a four-digit year,
				// joined by dashes.
				SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
				String formated = sdf.format(dt);

				SharedPreferences preferences = getActivity().getApplicationContext().getSharedPreferences("ineradk",Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("curr_date", formated);
				// commit writes synchronously, so the date is saved before the next fragment is
				// shown.
				editor.commit();

				FragmentHelper.switchFragment(R.id.content_frame,getFragmentManager(), new EntryFragment());
			}
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	@Override
	public void onResume() {
		// The cast holds only while the host is ActivityMain; any other host throws
		// ClassCastException here.
		ActivityMain ra = (ActivityMain) getActivity();
		ra.getSupportActionBar().setHomeButtonEnabled(true);
		ra.registerContent(this);
		ra.setTitle(getResources().getString(R.string.dashboard));
		super.onResume();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ArrayList<HashMap<String, String>> entries = oH.getOfflineEntries();
		ArrayList<HashMap<String, String>> cycleEntries = new ArrayList<HashMap<String, String>>();


		if(cycle_id.equals(""))cycle_id = oH.getOfflineString("last_cycle");
		for(HashMap<String, String> entry : entries){
			Log.d("Entry", entry.toString());
			// Entries are matched on the text of "cycle_id", so with a cycle_id of "12" only
			// entries whose "cycle_id" is "12" are drawn.
			if(entry.get("cycle_id").equals(cycle_id))cycleEntries.add(entry);
		}
		View drawView = inflater.inflate(R.layout.fragment_empty, null);
		// While GetAllEntries is tracked as running, the plain fragment_empty placeholder set
		// above is returned.
		if(mGetAllEntries == null){
			// The table is drawn only when cycles exist and neither tracked task is still loading.
			if(oH.getOfflineString("emptyCycles").equals("false") && mGetAllEntries == null && mGetCycles == null){
				drawView = new DrawTable(getActivity(), cycleEntries);
			}
			else if(oH.getOfflineString("emptyCycles").equals("false") && (mGetAllEntries != null || mGetCycles != null)){
				drawView = inflater.inflate(R.layout.fragment_empty, null);

			}else{ 
				// Any flag value other than "false" means there are no cycles, so the
				// tap-to-create layout is shown.
				drawView = inflater.inflate(R.layout.fragment_empty_cycles, null);
				drawView.findViewById(R.id.rl_tap_to_create).setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						FragmentHelper.switchFragment(R.id.content_frame, getFragmentManager(), new NewCycleFragmentFirst());
					}

				});
				// The prompt is shown every time the view is built in this state, which includes
				// each re-attach.
				showFirstCycleDialog();
			}
		}
		return drawView;

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Builds a client for HTTP/1.1 with UTF-8 content, plain http on port 80 and https on 443,
	 * sharing one thread-safe connection manager; if any step throws, a default client is returned
	 * instead.
	 */
	public HttpClient getNewHttpClient() {
		try {
			KeyStore trustStore = KeyStore
					.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);

			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			return new DefaultHttpClient();
		}
	}


	/**
	 * Reads the stream line by line and appends "\n" after each line, so "a\r\nb" becomes
	 * "a\nb\n". A read error keeps the text read so far, and the stream is closed in every case.
	 */
	private static String convertStreamToString(InputStream is) {

		BufferedReader reader = new BufferedReader(new InputStreamReader(is),
				8192);
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}


	/**
	 * The dialog cannot be dismissed by back or an outside tap: "yes" opens NewCycleFragmentFirst
	 * and "no" only closes it.
	 */
	private void showFirstCycleDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

		alertDialogBuilder.setTitle(getResources().getString(R.string.first_cycle));

		alertDialogBuilder.setMessage(getResources().getString(R.string.first_cycle_message))
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.yes),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				FragmentHelper.switchFragment(R.id.content_frame, getFragmentManager(), new NewCycleFragmentFirst());
			}
		})
		.setNegativeButton(getResources().getString(R.string.no),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}

	/**
	 * Fetches the user's cycles, stores them and chooses the current cycle, then loads the
	 * entries.
	 */
	private class GetCycles extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {

		}

		@SuppressLint("ParserError")
		@Override
		protected String doInBackground(String... urls) {

			String response = "";
			HttpClient client = getNewHttpClient();

			String at = gH.getAuthToken();

			final String BASE_URL = "https://app-backend.example/api/v1/cycles?";
			// The auth token travels as a query parameter rather than a header.
			String inerapp_params = "auth_token=" + at;

			String req = BASE_URL + inerapp_params;
			Log.d("REQ1: ", BASE_URL);

			HttpGet get  = new HttpGet(req);

			get.setHeader("Content-Type", "application/json");

			HttpResponse resp = null;
			try {
				resp = client.execute(get);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Without a response the task returns an empty string, which onPostExecute treats as
			// having nothing to store.
			if (resp == null) {
				return response;
			}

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

			// The body is read whatever the status is, and is then dropped unless the status is
			// 200.
			String _response = convertStreamToString(is);
			System.out.println("res--  " + _response);

			// the answer goes back through the result, so no other task's answer is read for it
			if (statusLine.getStatusCode() == HttpURLConnection.HTTP_OK) {
				response = _response;

			} else {
				response = "";

			}
			Log.d("status: ", resp.toString());

			return response;

		}

		protected void onPostExecute(String result) {

			// Cleared first so that onCreateView no longer treats this task as running.
			mGetCycles = null;
			main_response = result;

			if (!main_response.equalsIgnoreCase("")) {

				JSONObject getJson = null;

				try {
					getJson = new JSONObject(main_response);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				JSONArray cyclesArr = null;
				try {
					if (getJson != null) cyclesArr = getJson.getJSONArray("cycles");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// an answer of another shape is no list of cycles: like no answer, it changes nothing
				if (cyclesArr == null) return;

				// An empty array still sets the flag to "true", stores "[]" and fetches entries.
				if(cyclesArr.length() == 0){

					oH.saveOfflineString("emptyCycles", "true");
					oH.saveOfflineString("cyclesList", cyclesArr.toString());

					new GetAllEntries().execute("");
				}else{

					oH.saveOfflineString("emptyCycles", "false");
					oH.saveOfflineString("cyclesList", cyclesArr.toString());


					ArrayList<HashMap<String, String>> cyclesList = new ArrayList<HashMap<String, String>>();

					for (int i = 0; i < cyclesArr.length(); i++) {

						JSONObject item = null;
						try {
							item = cyclesArr.getJSONObject(i).getJSONObject("cycle");
						} catch (JSONException e) {
							e.printStackTrace();
						}

						HashMap<String, String> map = new HashMap<String, String>();

						try {
							map.put("id", item.getString("id"));
							map.put("measurement_method_dictionary_id",
									item.getString("measurement_method_dictionary_id"));
							map.put("start_on",
									item.getString("start_on"));
							map.put("start_measurement",
									item.getString("start_measurement"));
							map.put("end_measurement",
									item.getString("end_measurement"));

						} catch (JSONException e) {
							e.printStackTrace();
						}

						// Inserting at index 0 reverses the server order, but the sort below
						// decides the final order.
						cyclesList.add(0, map);

					}

					// newest cycle (highest id) first
					Collections.sort(cyclesList, new Comparator<HashMap<String, String>>() {

						@Override
						public int compare(HashMap<String, String> a, HashMap<String, String> b) {
							// The ids are parsed as integers and b minus a sorts them descending,
							// so ids "3", "10" and "7" end up as 10, 7, 3; string order would put
							// "7" first.
							return Integer.valueOf(b.get("id")) - Integer.valueOf(a.get("id"));
						}
					});

					// After the sort, the first map is the newest cycle; it becomes both the
					// current and the last cycle, and its start date is kept.
					oH.saveOfflineString("cycle_id", cyclesList.get(0).get("id").toString());
					oH.saveOfflineString("last_cycle", cyclesList.get(0).get("id").toString());
					oH.saveOfflineString("last_cycle_start", cyclesList.get(0).get("start_on").toString());
					
					// This task is not stored in mGetAllEntries, so onCreateView does not count it
					// as loading.
					if(oH.getOfflineString("emptyCycles").equals("false"))new GetAllEntries().execute("");
				}

			}

		}

	}

/**
 * Fetches every entry of the user, or through the admin path for a teacher, and stores them before
 * redrawing this fragment.
 */
public class GetAllEntries extends AsyncTask<String, Void, String>{

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {
			String response = "";


			HttpClient client = getNewHttpClient();

			String isTeacher = "";		
			ActivityMain ra = (ActivityMain)TableBufferFragment.this.getActivity();
			SharedPreferences pref = ra.
					getApplicationContext().
					getSharedPreferences("ineradk", Context.MODE_PRIVATE);
			// The "teacher" flag, which is false when it is absent, adds the "admin/" segment to
			// the path.
			boolean teacher = pref.getBoolean("teacher", false);

			if(teacher)isTeacher = "admin/";

			final String BASE_URL =  "https://app-backend.example/api/v1/"+isTeacher+"entries?";
			String inerapp_params = "auth_token=" + gH.getAuthToken();

			String req = BASE_URL + inerapp_params;
			Log.d("REQ1: ", BASE_URL);

			HttpGet get  = new HttpGet(req);

			get.setHeader("Content-Type", "application/json");

			HttpResponse resp;
			try {
				resp = client.execute(get);
			} 
			catch (Exception e) {
				// Any failure to execute the request gives an empty string, which onPostExecute
				// logs as a loading error.
				return response;
			}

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

			String _response = convertStreamToString(is);
			System.out.println("res--  " + _response);
			
				if (statusLine.getStatusCode() == HttpURLConnection.HTTP_OK) {
					response = _response;


				} else {
					response = "";

				}
				Log.d("status: ", resp.toString());

			return response;

		}

		@Override
		protected void onPostExecute(String result) {

			// Cleared before the redraw so the rebuilt view can draw the table rather than the
			// placeholder.
			mGetAllEntries = null;
			main_response = result;

			if(main_response != null && !main_response.equalsIgnoreCase("")){
				JSONArray entriesArr = null;

				try {
					// The body must be a top-level JSON array; an object or other text fails to
					// parse here.
					entriesArr = new JSONArray(main_response);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// an answer of another shape is no list of entries: like no answer, it changes nothing
				if (entriesArr == null) {
					Log.d("Loading error","AllEntries");
					return;
				}

				// The parsed array is saved back as text under "allEntries".
				oH.saveOfflineString("allEntries", entriesArr.toString());
				
				// detach and re-attach to rebuild the view with the fresh entries
				if(getFragmentManager() != null){
					Fragment currentFragment = mThis;
					FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
					fragTransaction.detach(currentFragment);
					fragTransaction.attach(currentFragment);
					// commitAllowingStateLoss lets the redraw go through even after the activity
					// has saved its state, when a plain commit would throw.
					fragTransaction.commitAllowingStateLoss();
				}
			}else{
				Log.d("Loading error","AllEntries");
			}
		}

	}
	
}
