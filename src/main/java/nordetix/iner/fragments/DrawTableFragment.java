/*
 * Shows the entries of one cycle as a table drawn by DrawTable, or asks the user to create a first
 * cycle when OfflineHelper's "emptyCycles" flag is "true". onCreate picks the cycle id, and
 * onCreateView filters the offline entries down to that cycle. The menu's add button either leads
 * to a new entry for today or back to the first-cycle prompt. The host must be an ActivityMain,
 * which onResume casts to register this fragment and set the title.
 */
package nordetix.iner.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import nordetix.iner.activities.ActivityMain;
import nordetix.iner.helpers.DrawTable;
import nordetix.iner.helpers.FragmentHelper;
import nordetix.iner.helpers.OfflineHelper;

import pl.telmetix.R;

public class DrawTableFragment extends SherlockFragment {

	OfflineHelper oH ;
	/**
	 * Empty until onCreate; compared with each entry's "cycle_id" value.
	 */
	String cycle_id = "" ;
	
	@Override 
	public void onResume() {

        ActivityMain ra = (ActivityMain) getActivity();
        ra.registerContent(this);
        ra.setTitle( getResources().getString( R.string.dashboard ) );


        super.onResume();

    }
	
	 @Override
     public void onCreate(Bundle savedInstanceState) {
		// A retained instance skips onCreate when the activity is recreated, so the cycle choice
		// is made once per instance, not once per rotation.
		setRetainInstance(true);
		oH = new OfflineHelper(getActivity());


		cycle_id = oH.getOfflineString("cycle_id"); 

		// A cycle stored under "cycle_id" wins, otherwise the last used cycle is shown; if both
		// are empty, only entries with an empty cycle id match.
		if( cycle_id.equals("") ){
			cycle_id = oH.getOfflineString("last_cycle");
		}
                setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		 
	 }
	 
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so items from the previous fragment's menu are not left beside the chart
        // menu.
        menu.clear();
        inflater.inflate(R.menu.menu_chart, menu);

        Log.d("LOG:DrawTableFragment ","OptionsMenu created");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.chart_add_btn:
            	if( oH.getOfflineString("emptyCycles").equals("true") ){
            		showFirstCycleDialog();
            	}else{
					// Today's date, as day-month-year, is committed to the shared "ineradk"
					// preferences under "curr_date" before the switch to EntryFragment.
					Date dt = new Date();
            	    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
    				String formated = sdf.format(dt);

					SharedPreferences preferences = getActivity().getApplicationContext().getSharedPreferences("ineradk", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("curr_date", formated);
					editor.commit();

            		FragmentHelper.switchFragment(R.id.content_frame, getFragmentManager(), new EntryFragment());
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		//Get Inter Entry values
		ArrayList<HashMap<String, String>> entries = oH.getOfflineEntries();
		// entries of the selected cycle only
		ArrayList<HashMap<String, String>> cycleEntries = new ArrayList<>();
		
		// Keeps only exact matches: with cycle_id "7", an entry of cycle "7" is kept and one of
		// "17" is not.
		for( int i = 0; i < entries.size(); i++){
			Log.d("Entry", entries.get(i).toString() );
			HashMap<String,String> h = entries.get(i);
			if( h.get("cycle_id").equals( cycle_id ) ){
				cycleEntries.add(h); 
			}
		}
		// The empty layout is the fallback; it is replaced by the table only when "emptyCycles" is
		// "false", otherwise it stays under the first-cycle dialog.
		View drawView = inflater.inflate(R.layout.fragment_empty, null);
		
		if( oH.getOfflineString("emptyCycles").equals("false") ){
			drawView = new DrawTable( getActivity(), cycleEntries );
		}else{
			showFirstCycleDialog();
		}

		return drawView;
	}

	
	 private void showFirstCycleDialog(){
	    	// The dialog can't be dismissed with Back or an outside touch. Yes opens
	    	// NewCycleFragment in the content frame, and No only closes the dialog and leaves the
	    	// current view as it is.
	    	final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
	        // set title
	        alertDialogBuilder.setTitle(  getResources().getString(R.string.first_cycle)  );
	        // set dialog message
	        alertDialogBuilder
	                .setMessage( getResources().getString(R.string.first_cycle_message) )
	                .setCancelable(false)
	                .setPositiveButton( getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog,int id) {
	                    	FragmentHelper.switchFragment(R.id.content_frame, getFragmentManager(), new NewCycleFragment() );
	                    }
	                  })
	                .setNegativeButton( getResources().getString(R.string.no) ,new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog,int id) {
	                        dialog.cancel();
	                    }
	                });

	        // create alert dialog
	        AlertDialog alertDialog = alertDialogBuilder.create();

	        // show it
	        alertDialog.show();
	        
	    }

}
