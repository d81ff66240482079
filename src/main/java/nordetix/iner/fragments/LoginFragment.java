/*
 * Logs the user in. The button starts LoginUser, which sends the typed email and password to the
 * authenticate endpoint through HttpHelper. When the answer contains a user, it stores the token,
 * display name, teacher flag and email in the "ineradk" preferences and replaces the login
 * activity with ActivityMain. An empty answer, or one without a user, only shows a toast. The
 * retained instance keeps mLoginUser while the request runs, so a recreated view starts with the
 * spinner.
 */
package nordetix.iner.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import nordetix.iner.activities.ActivityLogin;
import nordetix.iner.activities.ActivityMain;
import nordetix.iner.helpers.HttpHelper;
import nordetix.iner.helpers.OfflineHelper;

import org.json.JSONException;
import org.json.JSONObject;

import pl.telmetix.R;

@SuppressLint("SetJavaScriptEnabled")
public class LoginFragment extends Fragment {
	private RelativeLayout content_view;
	public String main_response;
	public  Toast mToast;
	private LinearLayout loading_progress;
	private OfflineHelper oH = null;
	private LoginUser mLoginUser = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setRetainInstance(true);
		oH = new OfflineHelper(getActivity());
		super.onCreate(savedInstanceState);
	}
	public void onResume() {
		ActivityLogin ra = (ActivityLogin) getActivity();
		ra.getSupportActionBar().setHomeButtonEnabled(false);
		ra.setTitle(getResources().getString(R.string.login));
		super.onResume();
	}
	@SuppressLint("ParserError")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	Bundle savedInstanceState) {
	final RelativeLayout gv = (RelativeLayout)inflater.inflate(R.layout.fragment_login,null);  
	final ActivityLogin ra = (ActivityLogin) getActivity();	
	loading_progress = (LinearLayout)gv.findViewById(R.id.loading_status);
	content_view = (RelativeLayout)gv.findViewById(R.id.content);
	Button loginBtn = (Button) gv.findViewById(R.id.loginBtn);	
	loginBtn.setOnClickListener(new View.OnClickListener() {		
	    @SuppressLint("ParserError")
		@Override
	    public void onClick(View arg0) {	    	
	    	 // Offline, no task is created and only a toast is shown.
	    	 if(oH.online()){
	      		 mLoginUser = new LoginUser();
	    		 mLoginUser.execute("");
	      	 }else{
	      		 showToast(ra.getResources().getString(R.string.no_internet_connection),Toast.LENGTH_SHORT);
	      	 }
	    }
	});		
	SharedPreferences preferences = ra.getSharedPreferences("ineradk", Context.MODE_PRIVATE); 
	// The last stored email is filled in, while the password field always starts empty.
	String email = preferences.getString("email", "");
	EditText loginTxt = (EditText) gv.findViewById(R.id.loginTxt);
	EditText passTxt = (EditText) gv.findViewById(R.id.passTxt);
	loginTxt.setText(email);
	passTxt.setText("");	
	// A request still running from before recreation keeps the form hidden behind the spinner.
	if(mLoginUser != null){
		loading_progress.setVisibility(View.VISIBLE);
	    content_view.setVisibility(View.GONE);
	}
	return gv;  
	}	  

	private class LoginUser extends AsyncTask<String, Void, String> {
    	private ProgressDialog dialog; 
    	 
		protected void onPreExecute(){	    	 	
		    		loading_progress.setVisibility(View.VISIBLE);
		    		content_view.setVisibility(View.GONE);			
		}
		@SuppressLint("ParserError")
		@Override
		protected String doInBackground(String... urls) {		
			String response = "";
			 // The fields are read from the fragment's current view. The task's own return value
			 // stays "", and the answer reaches onPostExecute through main_response instead.
			 EditText loginTxt = (EditText) LoginFragment.this.getView().findViewById(R.id.loginTxt);
			 EditText passTxt = (EditText) LoginFragment.this.getView().findViewById(R.id.passTxt);
			String SetServerString = "https://api-server.example/api/v1/authenticates?email="+Uri.encode(loginTxt.getText().toString())+"&password="+Uri.encode(passTxt.getText().toString());
			main_response = HttpHelper.get(SetServerString);
			return response;
		}
		@Override
		protected void onPostExecute(String result) {
			loading_progress.setVisibility(View.GONE);
	 		
	    	content_view.setVisibility(View.VISIBLE);
			mLoginUser = null;
			// An empty main_response means HttpHelper returned no answer, and the button is
			// re-enabled so the user can try again.
			if(main_response.equalsIgnoreCase("")){
				  showToast(getResources().getString(R.string.atask_error),Toast.LENGTH_SHORT);
				  Button loginBtn = (Button) getView().findViewById(R.id.loginBtn);	
				  loginBtn.setEnabled(true);
			}else{
			JSONObject getJson = null;
			try {
				getJson = new JSONObject(main_response);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ActivityLogin ra = (ActivityLogin) getActivity();
			
			// an answer without a user, such as an error object, is a refused log in
			if(getJson != null && getJson.optJSONObject("user") != null){
			EditText loginTxt = (EditText) LoginFragment.this.getView().findViewById(R.id.loginTxt);
			SharedPreferences preferences = ra.getApplicationContext().getSharedPreferences("ineradk", Context.MODE_PRIVATE); 
			SharedPreferences.Editor editor = preferences.edit();		      		    
		    String authToken = null;
				// A missing field leaves authToken or displayName null and teacher false, and
				// these values are still written below.
				try {
					authToken = getJson.getJSONObject("user").getString("authentication_token");
				} catch (JSONException e) {
					e.printStackTrace();
				}
		    String displayName = null;
		    try {
		    	displayName = getJson.getJSONObject("user").getString("display_name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		    boolean teacher = false;
		    try {
		    	 teacher = getJson.getJSONObject("user").getBoolean("teacher");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		    editor.putString("display_name", displayName);	
			editor.putString("authentication_token", authToken);
			editor.putBoolean("teacher", teacher);
			editor.putString("email", loginTxt.getText().toString());
			// the password is not kept on the phone, and one an earlier version kept goes
			editor.remove("pass");
			// commit writes synchronously, so the new token is stored before ActivityMain starts
			// and its fragments read it.
			editor.commit();
			// Finishing the login activity before starting the main one keeps Back from returning
			// to this screen.
			ra.finish();
			Intent mainIntent = new Intent().setClass(LoginFragment.this.getActivity(), ActivityMain.class);
			LoginFragment.this.startActivity(mainIntent);
			getActivity().overridePendingTransition( R.drawable.in_anim, R.drawable.out_anim );
			}else{
				showToast(ra.getResources().getString(R.string.incorrect_login_or_password),Toast.LENGTH_SHORT);
			}
		}
		}
	} 
	/**
	 * Cancels the previous toast so that repeated messages replace each other, and centres the new
	 * one.
	 */
	public void showToast(String txt, int time){
		if(mToast != null){
			mToast.cancel();
		}
		mToast = Toast.makeText(getActivity().getApplicationContext(), txt, time);
		mToast.setGravity(Gravity.CENTER, 0, 0);
		mToast.show();
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	}	
}
