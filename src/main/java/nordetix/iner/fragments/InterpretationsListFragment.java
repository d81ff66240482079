/*
 * Shows the user's interpretations in a list and opens NewInterpretationFragment for a tapped row
 * or for a new entry. onCreateView takes its data from OfflineHelper: the known cycles, the cached
 * list when offline, and the "emptyInter" flag that picks between the list layout and an
 * empty-state layout. When online it starts two AsyncTasks: GetInterp fetches interpretations,
 * fills interpretationsList and refreshes GridAdapter, and GetTeachers caches the teacher answer.
 * Because the instance is retained, the task fields survive recreation, so a new view shows the
 * spinner again instead of starting a second request. When the server returns no interpretations,
 * GetInterp flips the flag and detaches and re-attaches the fragment so the empty layout is built.
 */
package nordetix.iner.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import nordetix.iner.helpers.FragmentHelper;
import nordetix.iner.helpers.OfflineHelper;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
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
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.telmetix.R;

@SuppressLint({ "ParserError", "ParserError" })
public class InterpretationsListFragment extends SherlockFragment {    
	// Holds the raw answer of whichever task finished last; both tasks overwrite it in
	// onPostExecute, so its value depends on which request completes later.
	public String main_response;
	public String cycleId = "";
	public String teacherId = "";
	public String startOn = "";
	private ListView list_view;
	public GridAdapter adapter;
	public OfflineHelper oH;	
	public  Toast mToast;
	private LinearLayout loading_progress;
	// Rows drawn by GridAdapter, each a map with keys id, cycle_id, question, teacher_id and
	// answer; it is replaced by a new empty list on every onCreateView.
	ArrayList<HashMap<String, String>> interpretationsList;
	// Known cycles from OfflineHelper, matched by their "id" against a row's cycle_id both for the
	// row label and for the arguments sent to the editor.
	ArrayList<HashMap<String, String>> cyclesList;
	// Non-null only while the interpretations request runs; it blocks a second fetch and tells a
	// recreated view to start with the spinner showing.
	private GetInterp mGetInterp = null;
	private GetTeachers mGetTeachers = null;
	// Kept so the inner task can detach and re-attach this fragment once the answer turns out
	// empty.
	private Fragment mThis = this;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Retaining the instance keeps mGetInterp and mGetTeachers, and the tasks that refer back
		// to this object, across activity recreation.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);	
	}

	@Override
	public void onResume(){
		// The cast ties this fragment to ActivityMain; the activity gets this fragment through
		// registerContent on every resume, not only the first.
		ActivityMain ra = (ActivityMain) getActivity();
		ra.setTitle(getResources().getString(R.string.interpretations));
    	ra.registerContent(this);
    	super.onResume();  
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    // Clearing first drops items a previous content fragment added, so only this screen's menu
	    // is shown.
	    menu.clear();
	    inflater.inflate(R.menu.menu_inter, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean fired = false;
		switch (item.getItemId()) {
			case R.id.inter_add_btn:
			 	// The add button opens the editor with no arguments, that is, for a blank
			 	// interpretation.
			 	FragmentHelper.switchFragment(
			 			R.id.content_frame, getFragmentManager(), new NewInterpretationFragment());
		    	fired = true;
		      break;
			default: fired = super.onOptionsItemSelected(item);			
		}
		return fired;
	}	
		
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	   Bundle savedInstanceState) {  
	  View gv = inflater.inflate(R.layout.loading_list,null); 
	  loading_progress = (LinearLayout)gv.findViewById(R.id.loading_status);
	  list_view = (ListView)gv.findViewById(R.id.lista);	  
	  // A task still running from before recreation: hide the list and show the spinner until that
	  // task's onPostExecute swaps them back.
	  if(mGetInterp != null){
		  loading_progress.setVisibility(View.VISIBLE);
		  list_view.setVisibility(View.GONE);
	  }
	  oH = new OfflineHelper(getActivity());
	  interpretationsList = new ArrayList<HashMap<String, String>>();
	  cyclesList = oH.getOfflineCyclesList();
	  
	  // Online, the list starts empty and is filled by GetInterp. Offline, the cached list is
	  // shown at once and no task starts.
	  if(oH.online()){
		 // No fetch is made while the last answer held no interpretations, and none while one is
		 // already running.
		 if( oH.getOfflineString("emptyInter").equals("false") && mGetInterp == null){
			  mGetInterp = new  GetInterp(); 
			  mGetInterp.execute("");
		 }	
		 // Teachers are fetched whenever a view is built online, whatever the empty flag says; the
		 // result is only cached, not shown here.
		 if(mGetTeachers == null){
			 mGetTeachers = new  GetTeachers(); 
			 mGetTeachers.execute("");
		 }
	  }else{
		 interpretationsList = oH.getOfflineInterpList(); 
	  }
		adapter = new GridAdapter();  
		// The same flag picks the layout: "false" gives the clickable list, any other value
		// replaces gv with the empty-state layout.
		if(oH.getOfflineString("emptyInter").equals("false")){
			list_view.setAdapter(adapter);
			list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
	            	Bundle args = new Bundle();
	            	args.putString("id", interpretationsList.get(pos).get("id"));
	            	args.putString("question", interpretationsList.get(pos).get("question"));
	            	// The cycle id is passed only if that cycle is among cyclesList; for example,
	            	// a row with cycle_id "7" and no cycle "7" known sends cycleId "".
	            	boolean cycleExists = false;
	            	for(int i = 0; i<cyclesList.size();i++){
	            		if(cyclesList.get(i).get("id").equals(interpretationsList.get(pos).get("cycle_id"))){
	            			cycleExists = true;
	            			break;
	            		}
	            	}
	            	if(cycleExists){
	            		args.putString("cycleId", interpretationsList.get(pos).get("cycle_id"));
	            	}else{
	            		args.putString("cycleId", "");
	            	}
	            	args.putString("startOn", interpretationsList.get(pos).get("start_on"));
	            	args.putString("teacherId", interpretationsList.get(pos).get("teacher_id"));
	            	Fragment newContent = new NewInterpretationFragment();
	            	newContent.setArguments(args);
	            	FragmentHelper.switchFragment(
				 			R.id.content_frame, getFragmentManager(), newContent);
	            }
	        });
		}else{
			// The empty-state layout offers only a tap area that opens a blank new interpretation.
			gv = inflater.inflate(R.layout.fragment_empty_inter,null);		
			gv.findViewById(R.id.rl_tap_to_create).setOnClickListener(new View.OnClickListener() {		
		    	@Override
		    	public void onClick(View v) {
		    		FragmentHelper.switchFragment(
		    				R.id.content_frame, getFragmentManager(), new NewInterpretationFragment());
		    	}
		    });
		}

	  return gv;  
	}   
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	      super.onSaveInstanceState(savedInstanceState);
	}	
  
	 // Reads the stream line by line and appends "\n" after each line, so a non-empty result
	 // always ends with a newline. A read error returns what was read so far, and the stream is
	 // closed in every case.
	 private static String convertStreamToString(InputStream is) {
	        BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
	        StringBuilder sb = new StringBuilder();
	        String line = null;
	        try {
	            while ((line = reader.readLine()) != null) {
	                sb.append(line  + "\n");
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
	// Builds a client with HTTP/1.1, a UTF-8 content charset and a thread-safe connection manager
	// that serves http on port 80 and https on port 443. If any setup step throws, a plain
	// DefaultHttpClient is returned instead.
	public HttpClient getNewHttpClient() {
		 HttpClient httpclient = null;
		 HttpParams params;
		    try {
		        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		        trustStore.load(null, null);
		        params = new BasicHttpParams();
		        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		        SchemeRegistry registry = new SchemeRegistry();
		        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
		        httpclient = new DefaultHttpClient(ccm, params);
		    } catch (Exception e) {
		    	httpclient = new DefaultHttpClient();
		    }
	    return httpclient;
	}
	// Fetches the teacher list behind a progress dialog the user cannot cancel, and caches a
	// non-empty answer under "teachersList".
	private class GetTeachers extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog;
		protected void onPreExecute(){
			    dialog = new ProgressDialog(getActivity());
			    dialog.setMessage( getResources().getString(R.string.loading));
			    dialog.setCancelable(false);
			    dialog.setCanceledOnTouchOutside(false);
			    dialog.show();			
		}
		@SuppressLint("ParserError")
		@Override
		protected String doInBackground(String... urls) {
			String response = "";
			 HttpClient Client = getNewHttpClient();
			 String SetServerString = "";
			 ActivityMain ra = (ActivityMain) getActivity();
			SharedPreferences preferences = ra.getSharedPreferences("ineradk", Context.MODE_PRIVATE); 
			// A missing token reads as "", and the request is still sent with it.
			String authToken = preferences.getString("authentication_token", "");
			SetServerString = "https://api-server.example/api/v1/teachers?auth_token="+authToken;
			// log the request without the auth token
			Log.d("REQ1: ", SetServerString.substring(0, SetServerString.indexOf("auth_token=")) );
			HttpGet httpget = new HttpGet(SetServerString);
			httpget.setHeader("Content-Type", "application/json");
			HttpResponse getResponse = null;
			try {
				getResponse = Client.execute(httpget);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// No response at all, after a protocol or IO error, returns "", which onPostExecute
			// treats as nothing to cache.
			if(getResponse == null){
				return response;
			}
			final StatusLine statusLine = getResponse.getStatusLine();
			HttpEntity entity = getResponse.getEntity();
			InputStream inputStream = null;
			try {
				inputStream = entity.getContent();
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			String _response = convertStreamToString(inputStream);
			// Each task builds its own client, so its connection manager is shut down once the
			// body has been read.
			Client.getConnectionManager().shutdown();
			System.out.println("res--  "+_response);
			// the answer goes back through the result, as both tasks run at once
			if(statusLine.getStatusCode() == HttpStatus.SC_OK){
				response = _response;	
			}else{
				response = "";
			}
			Log.d("status: ", getResponse.toString()+"");
			return response;
		}
		@Override
		protected void onPostExecute(String result) {
			main_response = result;
			mGetTeachers = null;
			if(!main_response.equalsIgnoreCase("")){
				oH.saveOfflineString("teachersList", main_response);
			}
			// The dialog is dismissed only here, so it stays up until the request has finished,
			// whether it succeeded or not.
			dialog.dismiss();
		}
	}
	// Fetches interpretations and replaces interpretationsList's contents through the adapter,
	// hiding the list behind the spinner while it runs.
	private class GetInterp extends AsyncTask<String, Void, String> {
		protected void onPreExecute(){
		    list_view.setVisibility(View.GONE);
			loading_progress.setVisibility(View.VISIBLE);
		}
		@SuppressLint("ParserError")
		@Override
		protected String doInBackground(String... urls) {
			String response = "";
			 HttpClient Client = getNewHttpClient();
			 String SetServerString = "";
			 ActivityMain ra = (ActivityMain) getActivity();
			SharedPreferences preferences = ra.getSharedPreferences("ineradk", Context.MODE_PRIVATE); 
			String authToken = preferences.getString("authentication_token", "");
			String isTeacher = "";
			SharedPreferences settings = ra.getApplicationContext().getSharedPreferences("ineradk", Context.MODE_PRIVATE);
		    boolean teacher = settings.getBoolean("teacher", false);
		    // Users stored as teacher query the admin path, so the same screen serves both roles;
		    // for example, teacher true gives .../api/v1/admin/interpretations.
		    if(teacher){ isTeacher = "admin/";}
			SetServerString = "https://api-server.example/api/v1/"+isTeacher+"interpretations?auth_token="+authToken;
			// log the request without the auth token
			Log.d("REQ1: ", SetServerString.substring(0, SetServerString.indexOf("auth_token=")) );
			HttpGet httpget = new HttpGet(SetServerString);
			httpget.setHeader("Content-Type", "application/json");
			HttpResponse getResponse = null;
			try {
				getResponse = Client.execute(httpget);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(getResponse == null){
				return response;
			}
			final StatusLine statusLine = getResponse.getStatusLine();
			HttpEntity entity = getResponse.getEntity();
			InputStream inputStream = null;
			try {
				inputStream = entity.getContent();
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			String _response = convertStreamToString(inputStream);
			Client.getConnectionManager().shutdown();
			System.out.println("res--  "+_response);
			// the answer goes back through the result, as both tasks run at once
			if(statusLine.getStatusCode() == HttpStatus.SC_OK){
				response = _response;	
			}else{
				response = "";
			}
			Log.d("status: ", getResponse.toString()+"");
			return response;
		}
		@Override
		protected void onPostExecute(String result) {
			main_response = result;
			// Clearing the field lets a later onCreateView start a fresh fetch.
			mGetInterp = null;
			// An empty result stands for both a failed connection and a non-200 status.
			if(main_response.equalsIgnoreCase("")){
				showToast(getResources().getString(R.string.atask_error),Toast.LENGTH_SHORT);
			}else{
				JSONObject getJson = null;
				try {
					getJson = new JSONObject(main_response);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				JSONArray interpArr =  null;
				try {
					if(getJson != null) interpArr = getJson.getJSONArray("interpretations");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// an answer of another shape: reported as an error
				if(interpArr == null){
					showToast(getResources().getString(R.string.atask_error),Toast.LENGTH_SHORT);
				} else if(interpArr.length() == 0){	
					oH.saveOfflineString("emptyInter", "true");
					// detach and re-attach so the view is rebuilt with the empty layout
					Fragment currentFragment = mThis; 
					FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
					fragTransaction.detach(currentFragment);
					fragTransaction.attach(currentFragment);
					fragTransaction.commit();
				} else {
					oH.saveOfflineString("emptyInter", "false");
					// The raw array is cached as "interpList" for OfflineHelper, and the flag is
					// set back to "false".
					oH.saveOfflineString("interpList", interpArr.toString());
					for (int i = 0; i < interpArr.length(); i++) {
						JSONObject e = null;
						try {
							// Each array element wraps its fields in an "interpretation" object.
							e = interpArr.getJSONObject(i).getJSONObject("interpretation");
						} catch (JSONException e2) {
							e2.printStackTrace();
						}		
						HashMap<String, String> map = new HashMap<String, String>();
						try {	
							map.put("id", e.getString("id"));
							map.put("cycle_id", e.getString("cycle_id"));
							map.put("question", e.getString("question"));
							map.put("teacher_id", e.getString("teacher_id"));
							// A stored text of "null", in any case, counts as no answer and is
							// shown as "unanswered".
							if(e.getString("answer") != null && !e.getString("answer").equalsIgnoreCase("null")){
								map.put("answer", e.getString("answer") );
							}else{
								map.put("answer", "unanswered");
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						interpretationsList.add(map);
					}
					// Rows are appended to the list that onCreateView emptied, and the adapter
					// redraws from it.
					adapter.notifyDataSetChanged();
				}
			}
			// Spinner and list are swapped back in every outcome, errors included.
			loading_progress.setVisibility(View.GONE);
	 		list_view.setVisibility(View.VISIBLE);	
		}
	}
	// Reads interpretationsList directly; getItem returns null, so callers use the position as the
	// index, as the click listener does.
	private class GridAdapter extends BaseAdapter {
        public int getCount() {
            return interpretationsList.size();
        }
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View vi=convertView;
            if(convertView==null){
            	// A recycled row view is reused; only a missing one is inflated.
            	vi = getActivity().getLayoutInflater().inflate(R.layout.main_menu_item, null);
            }
            HashMap<String, String> item = interpretationsList.get(position);
            // The row text is "question (answer)" with a fixed prefix text removed wherever it
            // appears; for example, question "Q1" and answer "unanswered" give "Q1 (unanswered)".
            String trim = ((item.get("question")+" ("+item.get("answer")+")").replace("--- !map:ActiveSupport::HashWithIndifferentAccess \n\" \":", ""));
            TextView txt = (TextView) vi.findViewById(R.id.txtText1);
            TextView txt2 = (TextView) vi.findViewById(R.id.txtText2);
            txt.setText(trim);
            // The second line keeps this default unless a cycle with the same id is found; the
            // first match shows "Cykl: " followed by its start_on.
            txt2.setText(getResources().getString(R.string.cycle_not_exists));
            for(int i = 0; i<cyclesList.size();i++){
	            if(cyclesList.get(i).get("id").equals(item.get("cycle_id"))){
	            	txt2.setText("Cykl: "+cyclesList.get(i).get("start_on"));
	            	break;
	            }
            }
            return vi;  
        }            
    }
	// Cancels the previous toast so that quick repeated messages replace each other instead of
	// queuing, and centres the new one.
	public void showToast(String txt, int time){
		if(mToast != null){
			mToast.cancel();
		}
		mToast = Toast.makeText(getActivity().getApplicationContext(), txt, time);
		mToast.setGravity(Gravity.CENTER, 0, 0);
		mToast.show();
	}
}
