/*
 * Serves as the first screen inside ActivityLogin, deciding from the ineradk preferences whether
 * the user is already signed in. With no stored authentication token it shows the dashboard
 * layout, whose two buttons replace the content frame with the login or registration fragment.
 * With a token it returns an empty placeholder view while finishing the login activity and
 * starting ActivityMain with a transition animation.
 */
package nordetix.iner.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragment;

import nordetix.iner.activities.ActivityLogin;
import nordetix.iner.activities.ActivityMain;
import nordetix.iner.helpers.FragmentHelper;

import pl.telmetix.R;

@SuppressLint("SetJavaScriptEnabled") 
public class FragmentDashboard extends SherlockFragment {
	String at = "";
	@Override
	public void onResume() {
		getActivity().setTitle("Iner");
		
		super.onResume();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		setRetainInstance(true);
		super.onCreate(savedInstanceState);
		
	}
	
	@SuppressLint("ParserError")
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The host must be ActivityLogin, otherwise this cast throws.
		ActivityLogin ra = (ActivityLogin) getActivity();
		SharedPreferences sp = ra.getSharedPreferences("ineradk", Context.MODE_PRIVATE);
		// An absent token reads as "" by default, so it counts the same as an empty one.
		if (sp.getString("authentication_token", "").equalsIgnoreCase("")) {
			final RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_dashboard, null);

			// The home button is disabled because there is nowhere to go up to from this screen.
			ra.getSupportActionBar().setHomeButtonEnabled(false);
	
			Button goLoginBtn = (Button) rootView.findViewById(R.id.goLoginBtn);
			goLoginBtn.setOnClickListener(new View.OnClickListener() {
				@SuppressLint("ParserError")
				@Override
				public void onClick(View v) {
					FragmentHelper.switchFragment(R.id.content_frame, getFragmentManager(), new LoginFragment());			
				}
			});
	
			Button goRegBtn = (Button) rootView.findViewById(R.id.goRegBtn);
			goRegBtn.setOnClickListener(new View.OnClickListener() {
				@SuppressLint("ParserError")
				@Override
				public void onClick(View v) {

					FragmentHelper.switchFragment(R.id.content_frame, getFragmentManager(), new RegisterFragment());				
				}
	
			});
			return rootView;
		} else {
			final View rootView = inflater.inflate(R.layout.fragment_empty, null);
			// The activity is finished first, yet the intent below still starts from it while the
			// fragment is attached.
			ra.finish();
			Intent mainIntent = new Intent().setClass(getActivity(), ActivityMain.class);
            startActivity(mainIntent);
            getActivity().overridePendingTransition(R.drawable.in_anim, R.drawable.out_anim);
			return rootView;
		}
	}
	
	
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}
}
