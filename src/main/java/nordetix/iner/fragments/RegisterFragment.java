/*
 * Sign-up screen shown inside ActivityLogin. The button checks connectivity and a password of at
 * least six characters, then disables itself and starts RegUser. RegUser blocks the screen with a
 * progress dialog, posts the form fields, then either enables the button again with an error toast
 * or stores the returned token and name and opens ActivityMain. The server reply reaches
 * onPostExecute through the main_response field, not through the task result. mRegUser is set when
 * a task starts and cleared when it ends.
 */
package nordetix.iner.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;

import nordetix.iner.activities.ActivityLogin;
import nordetix.iner.activities.ActivityMain;
import nordetix.iner.helpers.HttpHelper;
import nordetix.iner.helpers.OfflineHelper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import pl.telmetix.R;

@SuppressLint("SetJavaScriptEnabled") 
public class RegisterFragment extends Fragment {

    public Toast mToast;
    
    /**
     * Set in onResume; the click handler and onPostExecute read resources through it, so they
     * assume onResume has already run.
     */
    ActivityLogin ra;
    public String main_response;
    
    /* variables */
    private OfflineHelper oH = null;
    /**
     * Set while a registration task is running; cleared at the start of onPostExecute.
     */
    private RegUser mRegUser = null;
    
	/* lifecycle methods */
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setRetainInstance(true);
        oH = new OfflineHelper(getActivity());
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onResume() {
        ra = (ActivityLogin) getActivity();
        ra.getSupportActionBar().setHomeButtonEnabled(false);
        ra.setTitle(getResources().getString(R.string.register));
        super.onResume();
    }
    
    /* UI functions */
    
    @SuppressLint("ParserError")
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
    	RelativeLayout gv = (RelativeLayout) inflater.inflate(R.layout.fragment_register, null);
    	
    	final Button loginBtn = (Button)gv.findViewById(R.id.loginBtn);
    	loginBtn.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ParserError")
			public void onClick(View arg0) {
            	if(oH.online()) {
    				EditText passTxt = (EditText)getView().findViewById(R.id.regPass);
    				
    				// Length is counted in Java chars, so "abc123" (6) goes on and "abc12" (5)
    				// shows password_too_short.
    				if(passTxt.getText().toString().length() >= 6) {
    					// Disabling the button stops a second tap from sending a second request;
    					// every failure branch of onPostExecute enables it again.
    					loginBtn.setEnabled(false);
    					mRegUser = new RegUser();
    					// doInBackground does not read the string argument.
    					mRegUser.execute("");
    				} else {
    					showToast(ra.getResources().getString(R.string.password_too_short), Toast.LENGTH_SHORT);
    				}
    			} else {
    				showToast(ra.getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT);
    			}
            }
		});
    		
		return gv;
	}

    
	/* UI functions */
	
    public void showToast(String txt, int time) {
    	if(mToast != null) {
    		mToast.cancel();
    	}
    	
    	mToast = Toast.makeText(getActivity().getApplicationContext(), txt, time);
		mToast.setGravity(Gravity.CENTER,0,0);
		
		mToast.show();
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
    }
	
	/* tasks */
	
	private class RegUser extends AsyncTask<String, Void, String> {
		
		private ProgressDialog dialog = null;
		
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(getActivity());

			dialog.setMessage(getResources().getString(R.string.saving));
			// Neither back nor an outside touch can close the dialog, so it stays until
			// onPostExecute dismisses it.
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
		    dialog.show();
		}

		@SuppressLint("ParserError")
        @Override
		protected String doInBackground(String... urls) {
			String response = "";
			
			// The fields are read on the worker thread, and only getText is called on them.
			EditText nickTxt = (EditText)getView().findViewById(R.id.regNick);
			EditText emailTxt = (EditText)getView().findViewById(R.id.regEmail);
			EditText passTxt = (EditText)getView().findViewById(R.id.regPass);
			
	        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();  
	        
	        // The keys use the nested user[...] form-parameter shape.
	        postParameters.add(new BasicNameValuePair("user[display_name]", nickTxt.getText().toString()));
	        postParameters.add(new BasicNameValuePair("user[email]", emailTxt.getText().toString()));
	        postParameters.add(new BasicNameValuePair("user[password]", passTxt.getText().toString()));
	        postParameters.add(new BasicNameValuePair("user[birthyear]", Integer.toString(1920)));
	        
			String base = "https://app-server.example/api/v1/users";
							
			// The reply is left in main_response, while doInBackground itself always returns the
			// empty string.
			main_response = HttpHelper.post(base, postParameters);
            
            return response;
		}

		@Override
		protected void onPostExecute(String result) {  
            // Cleared first, so the task reference is dropped whichever branch follows.
            mRegUser = null;
                        
	        dialog.dismiss();   
	        
	        // Branches on the raw reply: an empty string counts as a failed request, the text
	        // "422" as an address already in use, and anything else is parsed as JSON.
	        if(main_response.equalsIgnoreCase("")) {
	        	showToast(getResources().getString(R.string.atask_error), Toast.LENGTH_SHORT);
    			Button loginBtn = (Button)getView().findViewById(R.id.loginBtn);
    			loginBtn.setEnabled(true);
	        } else if(main_response.equalsIgnoreCase("422")) {
				showToast(ra.getResources().getString(R.string.email_is_used), Toast.LENGTH_SHORT);
    			Button loginBtn = (Button)getView().findViewById(R.id.loginBtn);
    			loginBtn.setEnabled(true);
	        } else {
				JSONObject getJson = null;
				
				try {
					// A reply that is not JSON leaves getJson null, and the check below catches
					// it.
					getJson = new JSONObject(main_response);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// an answer without the new account, such as another status, is a failed request
				if(getJson == null || getJson.optJSONObject("user") == null) {
					showToast(getResources().getString(R.string.atask_error), Toast.LENGTH_SHORT);
					((Button)getView().findViewById(R.id.loginBtn)).setEnabled(true);
					return;
				}
				
				final ActivityLogin ra = (ActivityLogin) getActivity();
				
				// The stored email is the one typed in the form, not one taken from the reply.
				EditText loginTxt = (EditText) getView().findViewById(R.id.regEmail);
				
	            SharedPreferences preferences = ra.getApplicationContext().getSharedPreferences("ineradk", Context.MODE_PRIVATE);
	            SharedPreferences.Editor editor = preferences.edit();

	            String at = null;
				// If the key is missing, at stays null, and putString with null removes the key
				// instead of storing a value.
				try {
					at = getJson.getJSONObject("user").getString("authentication_token");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				String dn = null;
				try {
					dn = getJson.getJSONObject("user").getString("display_name");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
	    		editor.putString("display_name", dn);
	    		editor.putString("authentication_token", at);
	    		editor.putString("email", loginTxt.getText().toString());
	    		// the password is not kept on the phone, and one an earlier version kept goes
	    		editor.remove("pass");
	            // commit writes synchronously, so ActivityMain finds the new token when it starts.
	            editor.commit();
	            
	            // The login activity is finished before ActivityMain starts, which keeps it out of
	            // the back stack.
	            ra.finish();
	            Intent mainIntent = new Intent().setClass(getActivity(), ActivityMain.class);     
			      startActivity(mainIntent);         
			      getActivity().overridePendingTransition(R.drawable.in_anim, R.drawable.out_anim); 
	        }
		}
	}	
		
}
