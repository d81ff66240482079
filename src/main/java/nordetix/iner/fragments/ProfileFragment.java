/*
 * Shows the profile screen inside ActivityMain and wires its six buttons to outside activities, a
 * fragment switch, a share dialog or a logout. onCreateView reads the stored display name from the
 * "ineradk" preferences, the same file RegisterFragment fills after sign-up. onCreate builds the
 * OfflineHelper that the edit and logout handlers use, so it has to exist before any click.
 * onResume sets the title and registers this fragment with the host, which must be an
 * ActivityMain. showToast keeps one toast in mToast so that a new message replaces the last one
 * instead of queuing behind it.
 */
package nordetix.iner.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.addthis.core.AddThis;
import com.addthis.error.ATDatabaseException;
import com.addthis.error.ATSharerException;

import nordetix.iner.activities.ActivityLogin;
import nordetix.iner.activities.ActivityMain;
import nordetix.iner.helpers.FragmentHelper;
import nordetix.iner.helpers.OfflineHelper;

import pl.telmetix.R;

@SuppressLint("SetJavaScriptEnabled") 
public class ProfileFragment extends Fragment {

    /**
     * Last toast shown; showToast cancels it before showing the next one.
     */
    public Toast mToast;
    
    /* variables */
    private OfflineHelper oH = null;
    
	/* lifecycle methods */
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// getActivity is already set here because a fragment is attached before onCreate runs.
    	oH = new OfflineHelper(getActivity());

    	// A retained fragment survives activity recreation, so oH is built once per fragment
    	// instance.
    	setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onResume() {
        // The cast throws ClassCastException if this fragment is placed in any activity other than
        // ActivityMain.
        ActivityMain ra = (ActivityMain) getActivity();
        ra.setTitle(getResources().getString(R.string.profile));
        
        ra.registerContent(this);
        super.onResume();
    }
    
    /* UI functions */
    
    @SuppressLint("ParserError") 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
    	// Inflated with no parent, so the root view gets no layout params from a container.
    	View gv = inflater.inflate(R.layout.fragment_profile, null);
    			
		final ActivityMain ra = (ActivityMain) getActivity();
		// An empty name is shown when the display_name key has never been written.
		SharedPreferences preferences = ra.getApplicationContext().getSharedPreferences("ineradk", Context.MODE_PRIVATE);
		String dn = preferences.getString("display_name", "");
		
		final Button nameBtn = (Button)gv.findViewById(R.id.nameBtn);
		nameBtn.setText(dn);
		
		final Button contactBtn = (Button)gv.findViewById(R.id.contactBtn);
		contactBtn.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ParserError") 
			public void onClick(View v) {
				ActivityMain ra = (ActivityMain) getActivity();
				
				// ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email
				// addresses.
				Intent sendEmail = new Intent(Intent.ACTION_SENDTO,
						   Uri.fromParts("mailto","contact@mailbox.example", null));
				sendEmail.putExtra(android.content.Intent.EXTRA_SUBJECT, "Contact mail from the app");
				
				ra.startActivity(Intent.createChooser(sendEmail, ""));		
            }
		});
		
		final Button profileBtn = (Button)gv.findViewById(R.id.editBtn);
		profileBtn.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ParserError") 
			public void onClick(View v) {
            	// Editing needs the network; offline, the user only gets a toast and stays on this
            	// screen.
            	if(oH.online()) {
            		FragmentHelper.switchFragment(R.id.content_frame, getFragmentManager(), new EditProfileFragment());
            	} else {
            		showToast(getResources().getString(R.string.unavaible_in_offline_mode), Toast.LENGTH_SHORT);
            	}
            }
		});
		
		final Button shareBtn = (Button)gv.findViewById(R.id.shareBtn);
		shareBtn.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ParserError") 
			public void onClick(View v) {
                final ActivityMain ra = (ActivityMain) getActivity();
				
				// The three options use the negative, neutral and positive slots; an AlertDialog
				// holds one button per slot.
				final AlertDialog alertDialog = new AlertDialog.Builder(ra).create();
				alertDialog.setTitle(getResources().getString(R.string.share));
				alertDialog.setMessage("");
				
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Email", new DialogInterface.OnClickListener() {
			        	public void onClick(DialogInterface dialog, int id) {
			    			// Both sharing exceptions are handled the same way, with a stack trace
			    			// and the share_failed toast, and the dialog is hidden whether or not
			    			// sharing succeeded.
			    			try {
								AddThis.shareItem(ra, "mailto", "app-server.example/", getResources().getString(R.string.check_iner), "");
							} catch (ATDatabaseException e) {
								e.printStackTrace();
								showToast(getResources().getString(R.string.share_failed), Toast.LENGTH_SHORT);
							} catch (ATSharerException e) {
								e.printStackTrace();
								showToast(getResources().getString(R.string.share_failed), Toast.LENGTH_SHORT);
							}
			    			alertDialog.hide();
			            }
				});
				
				alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Facebook", new DialogInterface.OnClickListener() {
			        	public void onClick(DialogInterface dialog, int id) {
			    			try {
								AddThis.shareItem(ra, "facebook", "app-server.example/", getResources().getString(R.string.check_iner), "");
							} catch (ATDatabaseException e) {
								e.printStackTrace();
								showToast(getResources().getString(R.string.share_failed), Toast.LENGTH_SHORT);
							} catch (ATSharerException e) {
								e.printStackTrace();
								showToast(getResources().getString(R.string.share_failed), Toast.LENGTH_SHORT);
							}
			        		alertDialog.hide();
			            }
				});
				
				// The listener does nothing; pressing an AlertDialog button already closes the
				// dialog.
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
			        	public void onClick(DialogInterface dialog, int id) {
			            }
				});
				
				alertDialog.show();
            }  
		});
		
		final Button alarmBtn = (Button)gv.findViewById(R.id.ordersBtn);
		alarmBtn.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("ParserError") 
		    public void onClick(View arg0) {
		         // The system alarm screen opens with no extras, so the user picks the time there.
		         Intent i = new Intent(AlarmClock.ACTION_SET_ALARM);
		         startActivity(i);
		    }
			
		});
		
		
		final Button regulationBtn = (Button)gv.findViewById(R.id.regulationsBtn);
		regulationBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	String url = "http://web-site.example/regulamin";
            	// ACTION_VIEW with an http URL hands the page to the installed browser.
            	Intent i = new Intent(Intent.ACTION_VIEW);
            	i.setData(Uri.parse(url));
            	startActivity(i);
            }
		});
		
		
		final Button logoutBtn = (Button)gv.findViewById(R.id.logoutBtn);
		logoutBtn.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ParserError") 
			public void onClick(View arg0) {
            	final ActivityMain ra = (ActivityMain) getActivity();
            	// Logout removes only the token and the cycle keys; display_name and email stay in
            	// the file.
            	SharedPreferences preferences = ra.getApplicationContext().getSharedPreferences("ineradk", Context.MODE_PRIVATE);
            	SharedPreferences.Editor editor = preferences.edit();
            	editor.remove("authentication_token");
            	editor.remove("cycle_id");
            	editor.remove("last_cycle");
            	editor.remove("cyclesList");
            	
            	// commit writes synchronously, so the keys are gone before the login screen
            	// starts.
            	editor.commit();
            	
            	// The three offline flags are reset to "false" so that the next account starts
            	// from the same state.
            	oH.saveOfflineString("emptyCycles", "false");
            	oH.saveOfflineString("emptyNotes", "false");
            	oH.saveOfflineString("emptyInter", "false");
            	
            	// The main activity is finished before ActivityLogin starts, so pressing back on
            	// the login screen does not return to the ended session.
            	ra.finish();
            	Intent mainIntent = new Intent().setClass(getActivity(), ActivityLogin.class);     
			      startActivity(mainIntent);         
			      getActivity().overridePendingTransition(R.drawable.in_anim, R.drawable.out_anim); 
            }
		});
		
		return gv;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    public void showToast(String txt, int time) {
    	if(mToast != null) {
    		mToast.cancel();
    	}
    	
    	mToast = Toast.makeText(getActivity().getApplicationContext(), txt, time);
		mToast.setGravity(Gravity.CENTER,0,0);
		
		mToast.show();
    }
}
