/*
 * Shows a list of videos fetched from a JSON web service, each row with a title and a thumbnail;
 * tapping a row opens its url with whatever app handles it. onCreateView builds the views and
 * starts GetCourses unless one is already running. The background step reads a saved token, sends
 * a GET and keeps the body in main_response only on status 200. onPostExecute turns the "videos"
 * array into videosList and tells GridAdapter to redraw. Because the instance is retained, fields
 * and a running fetch outlive the activity being re-created.
 */
package nordetix.iner.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;

import nordetix.iner.activities.ActivityMain;
import nordetix.iner.lazyloader.ImageLoader;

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

@SuppressLint({"ParserError", "ParserError"})
public class FragmentCourseList extends Fragment {
	private ListView list_view;
	private LinearLayout loading_progress;
	ArrayList<HashMap<String, String>> videosList;
	public ImageLoader imageLoader;
	public GridAdapter adapter;
	public String main_response;
	public Toast mToast;
	// Kept by the retained instance, so it outlives any one view of the fragment: while it is
	// non-null a fetch is running, and no second one is started. A new instance fetches anew.
	private GetCourses mGetCourses = null;

	public FragmentCourseList() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // Keeps this instance across activity re-creation, so mGetCourses and its running task
	    // survive while only the views are rebuilt.
	    this.setRetainInstance(true);
	    super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		// The host must be ActivityMain, or the cast fails.
		ActivityMain activity = (ActivityMain) getActivity(); 
		activity.setTitle(getResources().getString(R.string.online_course));
		activity.registerContent(this);
		
		super.onResume();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ActivityMain activity = (ActivityMain) getActivity(); 
		imageLoader= new ImageLoader(activity.getApplicationContext());
		
		View rootView = inflater.inflate(R.layout.loading_list, null);
		loading_progress = ((LinearLayout)rootView.findViewById(R.id.loading_status));
		
		list_view = ((ListView) rootView.findViewById(R.id.lista));
		
		// A fetch started for an earlier view will not run onPreExecute again, so this view shows
		// the progress state itself.
		if(mGetCourses != null) {
			loading_progress.setVisibility(View.VISIBLE);
	    	list_view.setVisibility(View.GONE);
		}
		
		// A fresh list and adapter for each view; a running task reads these fields when it
		// finishes, so it fills the newest view.
		videosList = new ArrayList<HashMap<String, String>>();
		adapter = new GridAdapter();
		list_view.setAdapter(adapter);
		list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            // The position indexes videosList directly, in the same order as the adapter rows.
	            HashMap<String, String> item = videosList.get(position);
	            String _url = item.get("url").toString();
	            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(_url)));
			}
		});
		
		if(mGetCourses == null) {
			mGetCourses = new GetCourses();
			// The argument is ignored by doInBackground.
			mGetCourses.execute( new String[] { "" } );
		}
		
		return rootView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	}
	
	private class GetCourses extends AsyncTask<String, Void, String> {
		// read while the fragment is attached, as it may have left when the fetch runs
		private final SharedPreferences prefs = getActivity().getSharedPreferences("ineradk", Context.MODE_PRIVATE);

	    protected void onPreExecute() {
	    	list_view.setVisibility(View.GONE);
	    	loading_progress.setVisibility(View.VISIBLE);
	    }

		@SuppressLint("ParserError")
		@Override
	    protected String doInBackground(String... params) {
	    	// Always returned empty: the body travels to onPostExecute through main_response, not
	    	// through the return value.
	    	String result = "";
	    	HttpResponse response;
	    	
			HttpClient client = getNewHttpClient();
			// Defaults to empty when no token was saved.
			String authToken = prefs.getString("authentication_token", "");
			
			String endpoint = "https://courses.example/api/v1/videos";
			String request_url = endpoint + "?auth_token="+authToken;
			
			// the auth token is kept out of the log
			Log.d("REQ1: ", endpoint);
	        
			HttpGet httpget = new HttpGet(request_url);
	        httpget.setHeader("Content-Type", "application/json");
	        response = null;
			try {
				response = client.execute(httpget);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// A network or protocol failure leaves response null; main_response is set to empty so
			// onPostExecute shows the error toast.
			if (response == null) {
				main_response = "";
				return result;
			}
			StatusLine status = response.getStatusLine();
	        HttpEntity entity = response.getEntity();
	        InputStream is = null;
			try {
				is = entity.getContent();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// an unreadable body counts as no answer
			String _response = is == null ? "" : convertStreamToString(is);
	        System.out.println("res--  "+_response);
	        // Any status but 200 drops the body, which also ends in the error toast.
	        if(status.getStatusCode()==HttpStatus.SC_OK){
	            main_response=_response;
	        }else{
	            main_response="";
	        }
	        Log.d("status: ", response.toString()+"");
	        return result;
	    }

	    @Override
	    protected void onPostExecute(String result) {
	    	// Cleared before the detached check, so the next onCreateView starts a new fetch even
	    	// if this result is thrown away.
	    	mGetCourses = null;
	    	// the user has left this screen: nothing to show the result on
	    	if(getActivity() == null) return;
	       // An empty main_response covers every failure above.
	       if(main_response.equalsIgnoreCase("")){
	    	   showToast(
	    			   getResources().getString(R.string.atask_error),
	    			   Toast.LENGTH_SHORT);
	       } else {
		       JSONObject getJson = null;
		       try {
					getJson = new JSONObject(main_response);
				} catch (JSONException e) {
					e.printStackTrace();
				}
		       JSONArray videosArr = null;
				try {
					if(getJson != null) videosArr = getJson.getJSONArray("videos");
				} catch (JSONException e) {
					e.printStackTrace();
				}
		       
				// An answer of another shape, such as a portal's page, is shown as a failure.
				if(videosArr == null){
					showToast(getResources().getString(R.string.atask_error), Toast.LENGTH_SHORT);
					// Empty array so the loop is skipped and the list is still made visible below.
					videosArr = new JSONArray();
				} else if(videosArr.length()==0){
					showToast("Lista jest pusta.",Toast.LENGTH_SHORT);
				}
			
		       // Each element is expected as {"video":{"name":...,"url":...}}; e.g.
		       // {"videos":[{"video":{"name":"A","url":"x?v=abc"}}]} gives one row named A.
		       for(int x=0;x<videosArr.length();x++){
		    	   JSONObject c = null;
					try {
						c = videosArr.getJSONObject(x).getJSONObject("video");
					} catch (JSONException e) {
						e.printStackTrace();
					}
		           HashMap<String, String> map = new HashMap<String, String>();
		           try {
		               map.put("name", c.getString("name"));
		               map.put("url", c.getString("url"));
		               // only a video with both a name and a url makes a row
		               videosList.add(map);
		           } catch (JSONException e) {
		        	   e.printStackTrace();
		           }
		       }
		       // Rows are read from videosList on redraw, so the adapter only needs to be told it
		       // changed.
		       adapter.notifyDataSetChanged();
	       }
	       // Both branches end here, swapping the progress view back for the list.
	       list_view.setVisibility(View.VISIBLE);
	       loading_progress.setVisibility(View.GONE);
	    }
	    
	}
	
	// Reads line by line through an 8192-char buffer and appends "\n" after every line, so
	// "a\r\nb" becomes "a\nb\n". On a read error it returns what was read so far; the stream is
	// closed in either case.
	private static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is),8192);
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
	
	// Sets HTTP/1.1 and UTF-8 content charset, registers http on 80 and https on 443 with the
	// standard socket factories, and shares a thread-safe connection manager; any exception while
	// building falls back to a default client.
	public HttpClient getNewHttpClient() {
	    try {
	        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
	        trustStore.load(null, null);

	        HttpParams params = new BasicHttpParams();
	        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

	        SchemeRegistry registry = new SchemeRegistry();
	        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
	        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

	        return new DefaultHttpClient(ccm, params);
	    } catch (Exception e) {
	        return new DefaultHttpClient();
	    }
	}
	
	// Reads videosList live: count and rows always match the list's current contents, and the item
	// id is just the position.
	private class GridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return videosList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	    
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as is; a new row is inflated only when none is given.
			if (convertView == null)
				convertView=getActivity().getLayoutInflater().inflate(R.layout.category_list_item, null);	
			
			 HashMap<String, String> item = videosList.get(position);
	         String _url = item.get("url").toString();
	         // strip the serialized-hash header the server may put in front of the name
	         String _title = item.get("name").toString().replace("--- !map:ActiveSupport::HashWithIndifferentAccess \n\" \":", "");
	         
	         TextView cat_text_field = (TextView)convertView.findViewById(R.id.txtText);
	         cat_text_field.setText(_title);
	         
	         ImageView thumb_image=(ImageView)convertView.findViewById(R.id.imgThumb);
	         
	         // The video id is taken as the part after the first "=": a url ending in "v=abc"
	         // splits into two parts and "abc" names the thumbnail. A url without "=" gets no
	         // thumbnail.
	         String r[]=_url.split("=");
	         if(r.length > 1) {
	        	 imageLoader.DisplayImage("http://img.youtube.com/vi/"+r[1]+"/default.jpg", thumb_image);
	         }
			return convertView;
		}
		
	}
	
	// Cancels any toast still showing so quick repeated messages replace each other instead of
	// queuing, then shows the new one at top centre.
	public void showToast(String txt, int time) {
		if(mToast != null)
			mToast.cancel();

		mToast = Toast.makeText(
				getActivity().getApplicationContext(),
				txt,
				time);
		mToast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
		mToast.show();
	}
}
