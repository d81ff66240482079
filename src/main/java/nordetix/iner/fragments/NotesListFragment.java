/*
 * Shows the user's notes from a remote API as a list, where a tap opens a note for editing and a
 * long press offers to delete it. onCreateView picks the list layout or an empty-notes layout from
 * the cached "emptyNotes" flag in OfflineHelper, and starts GetNotes only when online. GetNotes
 * and DeleteNote make HTTP requests on a background thread and pass their results back through the
 * shared field main_response, which is empty on any failure. DeleteNote always finishes by
 * starting a fresh GetNotes. Offline, the list comes from OfflineHelper's cached notes and
 * deleting is refused.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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
import org.apache.http.client.methods.HttpDelete;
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

public class NotesListFragment extends SherlockFragment {
	
	private OfflineHelper oH;
	
	/**
	 * Kept so the anonymous listeners and the tasks can name this fragment as the edit screen's
	 * target and for the detach/attach rebuild.
	 */
	private Fragment mThis = this;
	/**
	 * Non-null only while a list load runs: onCreateView then shows the spinner instead of
	 * starting a second load, and GetNotes.onPostExecute clears it.
	 */
	private GetNotes mGetNotes = null;
	private ListView list_view;
	private LinearLayout loading_progress;
	/**
	 * Written by doInBackground on the worker thread and read afterwards in onPostExecute; an
	 * empty string always means the request failed.
	 */
	public String main_response;	
	public GridAdapter adapter;
	/**
	 * Each map holds the keys title, updated_at, content and id. The adapter reads this field on
	 * every call, so replacing the list only shows after notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, String>> notesList;
	public String noteID;
	public Toast mToast;
	/**
	 * True from DeleteNote.onPreExecute until its onPostExecute, so a view rebuilt meanwhile keeps
	 * the spinner rather than starting its own load.
	 */
	private boolean delete = false;
	
	private SimpleDateFormat parseDateFormat;
	private SimpleDateFormat printDateFormat;

	public NotesListFragment() {

		// Parses server timestamps: date, a literal T, the time, then a time-zone suffix.
		parseDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:sszzzz");
		// Prints the time first, then day-month-year.
		printDateFormat = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy");

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Retaining the instance keeps mGetNotes, delete and the running tasks' outer reference
		// across configuration changes, so a finishing task updates this same object.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		ActivityMain ra = (ActivityMain) getActivity();
		ra.setTitle(getResources().getString(R.string.notes));
        ra.registerContent(this);
		super.onResume();
	}
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items other screens added before inflating, so only the note actions remain.
        menu.clear();
        inflater.inflate(R.menu.menu_note, menu);
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.note_add_btn:
                FragmentHelper.switchFragment(R.id.content_frame, getFragmentManager(), new EditNoteFragment());
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View gv = inflater.inflate(R.layout.loading_list,null);
		loading_progress = (LinearLayout) gv.findViewById(R.id.loading_status);
		list_view = (ListView) gv.findViewById(R.id.lista);
		
		// A load from an earlier view is still running; its onPostExecute will hide the spinner
		// and reveal the list.
		if (mGetNotes != null) {
			loading_progress.setVisibility(View.VISIBLE);
			list_view.setVisibility(View.GONE);
		}
		
		oH = new OfflineHelper(getActivity());
		notesList = new ArrayList<HashMap<String, String>>();
		
		adapter = new GridAdapter();
		list_view.setAdapter(adapter);

		// Online and not deleting: fetch only when the cache says notes exist and no fetch is in
		// flight. While a delete runs, only the spinner is shown, because DeleteNote starts
		// GetNotes itself.
		if(oH.online()) {
			if(!delete) {
			if(oH.getOfflineString("emptyNotes").equals("false") && mGetNotes == null) {
				mGetNotes = new GetNotes();
				mGetNotes.execute("");
			}
			} else {
				list_view.setVisibility(View.GONE);
				loading_progress.setVisibility(View.VISIBLE);
			}
		} else {
			// Replacing the field after the adapter was built still works, because the adapter
			// reads notesList at call time.
			notesList = oH.getOfflineNotesList();
		}	
	
		final ActivityMain ra = (ActivityMain) getActivity();
		ra.setTitle(getResources().getString(R.string.notes));
		
		// When the flag is not "false", the list view inflated above is dropped and the
		// empty-notes layout is returned instead.
		if(oH.getOfflineString("emptyNotes").equals("false")) {
			
			list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					HashMap<String, String> item = notesList.get(position);
			 
			    	EditNoteFragment lf = new EditNoteFragment();
			    	// Strips a fixed serialization prefix from the stored content before the
			    	// editor gets it.
			    	String trim = item.get("content").replace("--- !map:ActiveSupport::HashWithIndifferentAccess \n\" \":","");
			    	lf.contentString = trim;
			    	lf.noteId = item.get("id");
			    	
			    	 lf.setTargetFragment(mThis, 0);
			    	 
			    	 FragmentHelper.switchFragment(R.id.content_frame, getFragmentManager(), lf);
			    }
			});
			
			list_view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, long id) {
		    	 // Deleting needs the server, so offline the long press only shows a message.
		    	 if(oH.online()) {
				final HashMap<String, String> item = notesList.get(pos);
				final AlertDialog alertDialog = new AlertDialog.Builder(ra).create();
		         alertDialog.setTitle(getResources().getString(R.string.removing_note));
		         alertDialog.setMessage(getResources().getString(R.string.removing_note_msg));
		         
		         alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,getResources().getString(R.string.yes),
		        		  
		                 new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int id) {
		                    	runDeleteTask(item.get("id").toString());
		                    }
		                 });
		   
		         alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.no), 
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int id) {
		                    }
		                });
				alertDialog.show();
		    	 } else {
		    		 showToast(getResources().getString(R.string.unavaible_in_offline_mode),Toast.LENGTH_SHORT);
		    	 }
			 // Returning true consumes the long press, so the item's click listener does not fire
			 // as well.
			 return true;
			 }
			});
			
			list_view.setLongClickable(true);
		} else {
			gv = inflater.inflate(R.layout.fragment_empty_notes, null
					);
			gv.findViewById(R.id.rl_tap_to_create).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					FragmentHelper.switchFragment(R.id.content_frame, NotesListFragment.this.getFragmentManager(), new EditNoteFragment());
				}
			});
		}
		return gv;
	}
	
	public void runDeleteTask(String noteID) {
		// DeleteNote.doInBackground reads this field, so a second call before the first request is
		// built would replace the id it sends.
		this.noteID = noteID;
		DeleteNote task = new DeleteNote();
		task.execute("");
	}
	
	private class DeleteNote extends AsyncTask<String, Void, String>  
    {
		protected void onPreExecute() {
			list_view.setVisibility(View.GONE);
			loading_progress.setVisibility(View.VISIBLE);
			delete = true;
		}
		
    	@SuppressLint({ "ParserError", "ParserError" })
		@Override    	
        protected String doInBackground(String... urls) 
        {
			String response = "";

			Log.d("Gdzie zajdziesz","za getview");
			ActivityMain ra = (ActivityMain) getActivity();
			// The token defaults to an empty string, so the request is still sent when none is
			// stored.
			SharedPreferences prefs = ra.getSharedPreferences("ineradk", Context.MODE_PRIVATE);
			String at = prefs.getString("authentication_token", "");

			HttpClient client = getNewHttpClient();

			String endpoint = "https://notes-api.example/api/v1/notes/"+noteID;
			// The token travels as a query parameter, not in a header.
			String base = endpoint + "?auth_token=" + at;
			Log.d("Gdzie zajdziesz","za base");
			Log.d("REQ1: ", endpoint);

			HttpDelete httpDelete = new HttpDelete(base);
			Log.d("Gdzie zajdziesz","za req");

			HttpResponse resp = null;
			try {
				resp = client.execute(httpDelete);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// request failed: report it as an error in onPostExecute
			if (resp == null) {
				main_response = "";
				return response;
			}

			StatusLine status = resp.getStatusLine();

			HttpEntity entity = resp.getEntity();
			InputStream is = null;
			try {
				// an answer with no content, such as 204, has no entity
				if (entity != null) is = entity.getContent();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			Log.d("Gdzie zajdziesz","za is");
			// without a body the status line stands for the answer
			String _response = is == null ? status.toString() : convertStreamToString(is);
			client.getConnectionManager().shutdown();
			System.out.println("res--  " + _response);

			// Any status below 300 counts as success, for example 200 or 204. main_response then
			// holds the body or the status line, which is not empty, so onPostExecute reports no
			// error.
			if (status.getStatusCode() < 300) {
				main_response = _response;
			} else {
				main_response = "";
			}
			Log.d("status: ", resp.toString());
			Log.d("Gdzie zajdziesz","za status");
			return response;
		}
    	
    	protected void onPostExecute(String a) {
    		delete = false;
    		// On failure it shows the error toast and re-enables a button looked up in this
    		// fragment's view.
    		if (main_response.equalsIgnoreCase("")) {
				
				showToast(getResources().getString(R.string.atask_error),Toast.LENGTH_SHORT);
				Button saveBtn = (Button) getView().findViewById(R.id.saveBtn);
				saveBtn.setEnabled(true);
			} 
			
			// Whatever the outcome, the list is emptied and reloaded so it matches the server.
			notesList = new ArrayList<HashMap<String, String>>();
			GetNotes task = new GetNotes();
			task.execute("");
		}
    }

	private class GetNotes extends AsyncTask<String, Void, String> {
		protected void onPreExecute() {
			list_view.setVisibility(View.GONE);
			loading_progress.setVisibility(View.VISIBLE);
		}

		@SuppressLint("ParserError")
		@Override
		protected String doInBackground(String... urls) {

			String response = "";

			ActivityMain ra = (ActivityMain) getActivity();
			SharedPreferences prefs = ra.getSharedPreferences("ineradk", Context.MODE_PRIVATE);
			String at = prefs.getString("authentication_token", "");

			HttpClient client = getNewHttpClient();

			String endpoint = "https://notes-api.example/api/v1/notes";
			String base = endpoint + "?auth_token=" + at;

			Log.d("REQ1: ", endpoint);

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

			// request failed: report it as an error in onPostExecute
			if (resp == null) {
				main_response = "";
				return response;
			}

			StatusLine status = resp.getStatusLine();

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
			client.getConnectionManager().shutdown();
			System.out.println("res--  " + _response);

			// Only 200 counts as success here, unlike the delete request, which accepts any code
			// below 300.
			if (status.getStatusCode() == HttpStatus.SC_OK) {
				main_response = _response;
			} else {
				main_response = "";
			}
			Log.d("status: ", resp.toString());
			return response;
		}
		protected void onPostExecute(String a) {
			// Cleared first so that a later onCreateView can start a new load, even when this
			// result is thrown away.
			mGetNotes = null;
			// the user has left this screen: nothing to show the notes on
			if (getActivity() == null) return;
			if (main_response.equalsIgnoreCase("")) {

				showToast(getResources().getString(R.string.atask_error),Toast.LENGTH_SHORT);
			} else {
				
				JSONObject getJson = null;
				try {
					getJson = new JSONObject(main_response);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				JSONArray notesArr = null;
				try {
					// The expected answer shape is an object with a "notes" array whose elements
					// each wrap a "note" object.
					if (getJson != null) notesArr = getJson.getJSONArray("notes");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// an answer of another shape: reported as an error
				if(notesArr == null) {
					showToast(getResources().getString(R.string.atask_error),Toast.LENGTH_SHORT);
				} else if(notesArr.length() == 0) {
					oH.saveOfflineString("emptyNotes", "true");
					// re-attach to rebuild the view with the empty-notes layout
			    	Fragment frg = mThis;
			    	FragmentTransaction ft = getFragmentManager().beginTransaction();
			    	ft.detach(frg);
			    	ft.attach(frg);
			    	ft.commit();
				} else {
					oH.saveOfflineString("emptyNotes", "false");
					// The raw array is cached as text for offline use, then each note is appended
					// to notesList.
					oH.saveOfflineString("notesList", notesArr.toString());
					
					for (int i = 0; i < notesArr.length(); i++) {
						JSONObject act_note = null;
						try {
							act_note = notesArr.getJSONObject(i).getJSONObject("note");
						} catch (JSONException e) {
							e.printStackTrace();
						}
	
						HashMap<String, String> map = new HashMap<String, String>();
	
						try {
							map.put("title", act_note.getString("title"));
							map.put("updated_at", act_note.getString("updated_at"));
							map.put("content", act_note.getString("content"));
							// The numeric id is stored as a string because every map value is a
							// String.
							map.put("id", Integer.toString(act_note.getInt("id")));
						} catch (JSONException e) {
	
							e.printStackTrace();
						}
	
						// If a field is missing, the map is still added with only the keys read
						// before the error.
						notesList.add(map);
					}
				}
				adapter.notifyDataSetChanged();
			}

			// Runs for every outcome, errors included, so the spinner never stays up.
			loading_progress.setVisibility(View.GONE);
			list_view.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Reads the whole stream line by line, ending each line with "\n", and closes it in finally.
	 * An I/O error mid-read returns the text read so far.
	 */
	private static String convertStreamToString(java.io.InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is),
				8192);
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append((line + "\n"));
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
	 * Builds a client with HTTP/1.1, UTF-8 content, plain sockets on port 80 and the standard SSL
	 * factory on 443, behind a thread-safe connection manager. Any exception during setup falls
	 * back to a default DefaultHttpClient.
	 */
	public HttpClient getNewHttpClient() {
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore
					.getDefaultType());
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
	  * Cancels the previous toast so repeated messages replace each other instead of queueing, and
	  * centres the new one.
	  */
	 public void showToast(String Txt, int length) {

		    if (mToast != null) {
		        mToast.cancel();
		    }
		    mToast = Toast.makeText(getActivity().getApplicationContext(),
		            Txt, length);
		    mToast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0,0);
		    mToast.show();

		}
	
	private Date ConvertToDate(String dateString) {
		// Starts as the current time, which is what is returned when parsing fails.
		Date convertedDate = new Date();

		try {
			convertedDate = parseDateFormat.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		System.out.println(convertedDate);

		return convertedDate;
	}
	
	/**
	 * Reads the fragment's notesList directly, so the row count always follows the field's current
	 * list.
	 */
	private class GridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return notesList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The row id is just the position, not the note's server id.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates only when no recycled row is offered; otherwise the old row's text is
			// overwritten.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.main_menu_item, parent, false);
			}

			HashMap<String, String> item = notesList.get(position);
			
			// A row shows only the note's update time, parsed with parseDateFormat and printed
			// with printDateFormat. The fixed prefix is stripped from the result as well.
			String trim = printDateFormat.format(ConvertToDate(item.get("updated_at").toString())).replace("--- !map:ActiveSupport::HashWithIndifferentAccess \n\" \":","");
			TextView txt = ((TextView) convertView
					.findViewById(R.id.txtText1));
			txt.setText(trim);
			return convertView;
		}
	}
}
