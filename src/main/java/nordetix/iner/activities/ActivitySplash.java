/*
 * Shows a splash screen for five seconds while it prepares shared state, then replays queued
 * offline note changes and hands over to ActivityLogin. onCreate resets the per-launch flags kept
 * through OfflineHelper, records in the "ineradk" preferences whether a network is connected, and
 * schedules one TimerTask. That task runs on the Timer's own thread. It passes every queued POST
 * and PUT written by EditNoteFragment's note tasks to OfflineHelper's sync methods and clears the
 * queue. Only then does it finish this activity and start the next one.
 */
package nordetix.iner.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import nordetix.iner.helpers.OfflineHelper;

import pl.telmetix.R;

@SuppressLint({ "ParserError", "ParserError", "NewApi" }) public class ActivitySplash extends Activity {
	
	SharedPreferences prefs ;
	SharedPreferences.Editor e ;

	// Time before the task runs; any sync the task does adds to how long the splash stays up.
	private long splashDelay = 5000; // milli seconds
	private Activity mThis = ActivitySplash.this;

	private OfflineHelper oH = null;
	private Timer timer = new Timer();
    
    

    // ======================  onCreate  ======================
	@SuppressLint({ "ParserError", "NewApi", "NewApi" })
	@TargetApi(11)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("Splash","onCreate fired.");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);
		
		prefs = getSharedPreferences("ineradk", Context.MODE_PRIVATE);
		e = prefs.edit() ;
		
		
		oH = new OfflineHelper(ActivitySplash.this);
		oH.saveOfflineString("emptyCycles","false");
		oH.saveOfflineString("emptyNotes","false");
		oH.saveOfflineString("emptyInter","false");
		// Both queue counters go through Integer.valueOf here and in the note tasks, so an empty
		// value becomes "0"; a count left over from an earlier offline session is kept.
		if( oH.getOfflineString("itemsToPost").equals("") ) oH.saveOfflineString("itemsToPost", "0");
		if( oH.getOfflineString("itemsToPut").equals("") )  oH.saveOfflineString("itemsToPut", "0");

		
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo ni = cm.getActiveNetworkInfo();

		// A null NetworkInfo means no active network and is handled like a disconnected one:
		// "online" is false and "offlineDialog" is set to "true".
		if (ni != null) {
			if(ni.isConnected()) {
				// We Are Online
				Log.d("We Are Online", "Woohooo!!");
				e.putBoolean("online", true);
				e.commit();
			}else {
				Log.d("We Are Not Online", "Boooooooo!!");
				e.putBoolean("online", false);
				oH.saveOfflineString("offlineDialog","true");
				e.commit();
			}
		}else {
			//NULL returned
			Log.d("We Are Not Online", "Boooooooo!!");
			e.putBoolean("online", false);
			oH.saveOfflineString("offlineDialog","true");
			e.commit();
		}


		// ====================== Timer ======================
		// sends queued offline changes, then opens the main activity
		TimerTask task = new TimerTask() {	
			@Override
			public void run() {
				// Replays only when online and at least one counter is positive; e.g. itemsToPost
				// "2" and itemsToPut "1" sends syncPost_1, then syncPost_2, then syncPut_1,
				// deleting each pair of keys as it goes.
				if( oH.online() ) if( Integer.valueOf( oH.getOfflineString("itemsToPost") ) > 0 || Integer.valueOf( oH.getOfflineString("itemsToPut") ) > 0 ){
					int i;
					// oldest first, so a later change of the same item is the one that stays
					for( i = 1; i <= Integer.valueOf( oH.getOfflineString("itemsToPost") ); i++ ){
						OfflineHelper.syncPostData( oH.getOfflineString( "syncPostAddress_" + String.valueOf(i) ), oH.getOfflineString( "syncPost_" + String.valueOf(i))  );
						oH.deleteOfflineString("syncPostAddress_" + String.valueOf(i));
						oH.deleteOfflineString("syncPost_" + String.valueOf(i));	
					}	
					for( i = 1; i <= Integer.valueOf( oH.getOfflineString("itemsToPut") ); i++ ){
						OfflineHelper.syncPutData( oH.getOfflineString( "syncPutAddress_" + String.valueOf(i) ), oH.getOfflineString( "syncPut_" + String.valueOf(i) ) );
						oH.deleteOfflineString("syncPutAddress_" + String.valueOf(i));
						oH.deleteOfflineString("syncPut_" + String.valueOf(i));	
					}	
					// Counters are reset only after both loops, so numbering for the next offline
					// session starts again at 1.
					oH.saveOfflineString("itemsToPost", "0");
					oH.saveOfflineString("itemsToPut", "0");
				}

                    // Runs whether or not there was anything to send or a network to send it on.
                    finish();
                    Intent mainIntent = new Intent().setClass( ActivitySplash.this, ActivityLogin.class);
                    startActivity(mainIntent);
                    overridePendingTransition(R.drawable.in_anim, R.drawable.out_anim);
                    // the single task has run: the timer's thread ends with it
                    timer.cancel();
			}
		};
		
		// ====================== TimerTask ======================
		
		timer.schedule(task, splashDelay);
	}
	
	// ======================  onPause  ======================
	@Override 
	public void onPause() {
	    super.onPause();

	    // Applies the same enter and exit animations as the timer task when the activity leaves
	    // the foreground.
	    overridePendingTransition(R.drawable.in_anim, R.drawable.out_anim);
		
		
	}
	
    // ====================== onResume ======================
    @Override
    protected void onResume() {
		Log.d("Splash","onResume fired.");
        super.onResume();
    }
}
