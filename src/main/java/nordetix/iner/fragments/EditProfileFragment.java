/*
 * Lets the user change display name, email and password. The form starts from the name and email
 * kept in the "ineradk" preferences. A tap on save checks the password length, disables the button
 * and runs SaveUser. SaveUser sends a PUT with the three fields and the stored auth token, then
 * re-enables the button. On a JSON answer it writes name and email back to preferences and pops
 * the back stack; otherwise it shows an error toast and stays on the screen.
 */
package nordetix.iner.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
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

import nordetix.iner.activities.ActivityMain;
import nordetix.iner.helpers.HttpHelper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import pl.telmetix.R;

public class EditProfileFragment extends Fragment {

    /**
     * Kept so showToast can cancel the one still showing before it shows the next.
     */
    public Toast mToast;
    
    /**
     * Written by doInBackground and read back in onPostExecute; it holds the same value as the
     * task result.
     */
    public String main_response;
    
    /* variables */
    private SaveUser mSaveUser = null;
    
	/* lifecycle methods */
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A retained fragment outlives a configuration change, so the running task and its fields
        // stay with the same instance.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onResume() {
        // Casts to ActivityMain, so the fragment must be hosted there; registerContent makes this
        // the fragment saved with the activity state.
        ActivityMain ra = (ActivityMain) getActivity();
        ra.setTitle(getResources().getString(R.string.edit_profile));
        ra.registerContent(this);
        super.onResume();
    }
    
    /* UI functions */
    
    @SuppressLint("ParserError")
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
    	RelativeLayout gv = (RelativeLayout) inflater.inflate(R.layout.fragment_edit_profile, null);
    	
    	// The password field is not prefilled, because no password is kept in these preferences.
    	SharedPreferences preferences = getActivity().getSharedPreferences("ineradk", Context.MODE_PRIVATE);
    	((EditText)gv.findViewById(R.id.editName)).setText(preferences.getString("display_name", ""));
    	((EditText)gv.findViewById(R.id.editEmail)).setText(preferences.getString("email", ""));
    	
    	final Button saveBtn = (Button)gv.findViewById(R.id.saveBtn);
    	saveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				EditText passTxt = (EditText)getView().findViewById(R.id.editPass);
				
				// an empty password keeps the old one
				if(passTxt.getText().toString().length() == 0 || passTxt.getText().toString().length() >= 6) {
					// Stays disabled until onPostExecute turns it back on, whatever the answer.
					saveBtn.setEnabled(false);
					mSaveUser = new SaveUser();
					// The "" argument is never read by doInBackground.
					mSaveUser.execute("");
				} else {
					showToast(getResources().getString(R.string.password_too_short), Toast.LENGTH_SHORT);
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
    	
    	// Uses the application context rather than the activity.
    	mToast = Toast.makeText(getActivity().getApplicationContext(), txt, time);
		mToast.setGravity(Gravity.CENTER,0,0);
		
		mToast.show();
    }
	
	/* tasks */
	
	private class SaveUser extends AsyncTask<String, Void, String> {
		
		private ProgressDialog dialog = null;
		
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(getActivity());

			dialog.setMessage(getResources().getString(R.string.saving));
			// The user cannot dismiss the dialog; only onPostExecute closes it.
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
		    dialog.show();
		}

        @Override
		protected String doInBackground(String... urls) {
			EditText nameTxt = (EditText)getView().findViewById(R.id.editName);
			EditText emailTxt = (EditText)getView().findViewById(R.id.editEmail);
			EditText passTxt = (EditText)getView().findViewById(R.id.editPass);
			
	        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();  
	        
	        postParameters.add(new BasicNameValuePair("user[display_name]", nameTxt.getText().toString()));
	        postParameters.add(new BasicNameValuePair("user[email]", emailTxt.getText().toString()));
	        postParameters.add(new BasicNameValuePair("user[password]", passTxt.getText().toString()));
	        
			String at = getActivity().getSharedPreferences("ineradk", Context.MODE_PRIVATE).getString("authentication_token", "");
			String base = "https://app-server.example/api/v1/users?auth_token=" + at;
							
			// HttpHelper gives the body on a 2xx status, the status code as text otherwise, and ""
			// when no answer came.
			main_response = HttpHelper.put(base, postParameters);
            
            return main_response;
		}

		@Override
		protected void onPostExecute(String result) {  
            mSaveUser = null;
                        
	        dialog.dismiss();   
	        
	        Button saveBtn = (Button)getView().findViewById(R.id.saveBtn);
	        saveBtn.setEnabled(true);
	        
	        // "422" means the email is taken. Any other non-JSON answer, such as "500", "" after a
	        // network failure or an HTML page, gives the generic error.
	        if(main_response.equalsIgnoreCase("422")) {
				showToast(getResources().getString(R.string.email_is_used), Toast.LENGTH_SHORT);
	        } else if(!main_response.startsWith("{")) {
	        	showToast(getResources().getString(R.string.atask_error), Toast.LENGTH_SHORT);
	        } else {
				EditText nameTxt = (EditText) getView().findViewById(R.id.editName);
				EditText emailTxt = (EditText) getView().findViewById(R.id.editEmail);
				
	            // Only this branch updates preferences, with the values typed at save time.
	            SharedPreferences.Editor editor = getActivity().getSharedPreferences("ineradk", Context.MODE_PRIVATE).edit();
	    		editor.putString("display_name", nameTxt.getText().toString());
	    		editor.putString("email", emailTxt.getText().toString());
	            editor.commit();
	            
	            getFragmentManager().popBackStack();
	        }
		}
	}	
		
}
