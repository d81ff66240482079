/*
 * Lets the user view, create, change or delete the record for one day of the current cycle, using
 * four switchable panels of spinners, checkboxes and text fields inside one scroll view.
 * onCreateView reads the current cycle and date from shared preferences, loads that cycle's stored
 * entries and the option lists, fills the spinners and then works out the day of cycle. That day
 * drives updateFields, which either loads the matching entry or resets the form. The day spinner,
 * the previous/next buttons and the date label are kept in step, so changing any one of them
 * reloads the form. Saving or deleting runs one of three background tasks that send the form to
 * the server; a save made while offline is queued through OfflineHelper under numbered keys
 * instead, and isNew decides whether a save creates or edits.
 */
package nordetix.iner.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import nordetix.iner.activities.ActivityMain;
import nordetix.iner.helpers.GetHelper;
import nordetix.iner.helpers.HttpHelper;
import nordetix.iner.helpers.OfflineHelper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import pl.telmetix.R;

/**
 * Nearly all screen state lives in instance fields that are filled once in onCreateView and then
 * read by the listeners, updateFields and the background tasks, so those fields must be assigned
 * before any of them can run.
 */
@SuppressLint({ "SetJavaScriptEnabled", "ParserError", "ParserError",
		"ParserError", "ParserError" })
public class EntryFragment extends SherlockFragment {
	// One day is 24 * 60 * 60 * 1000 = 86400000 ms; updateDayOfCycle divides timestamps by this to
	// count whole days.
	public static final long 	DAY_MILLIS 			= 86400000L;
	public static final long 	HOUR_MILLIS 		= 3600000L;
	public static final long 	MINUTE_MILLIS 		= 60000L;
	public static final long 	SECOND_MILLIS 		= 1000L;

	// Shows the selected day's date in dd-MM-yyyy form; changeDate and setSpinnerSimple parse it
	// back with that same pattern, so anything written here must keep that layout.
	public TextView 			dateTxt;
	public String 				noteId;
	public CheckBox 			cbOvulationPain, cbLastDayOfOvuInf,
								cbMucusPeak, cbMucusPeak2, cbBasicLine, cbPrematureRise, cbSex, cbSoreBreasts,
								cbBeginningOfAbsInf, cbCycleEnd, cbDayOfChildbirth, cbPuerperalDischarge,
								cbEndOfInfertility, cbTwoFingers;
	public EditText 			thermometerTxt, commentsTxt;
	// curr_cycle is the cycle id used to filter entries and build request paths; curr_cycle_start
	// must be yyyy-MM-dd and curr_date dd-MM-yyyy, because those are the patterns the code parses
	// them with.
	public String 				curr_cycle, curr_cycle_start, curr_date;
	public Spinner 				disruptionSpinner, doringSpinner, bleedingSpinner, ovulatorySpinner, peakSpinner, mucusSpinner, 
								softnessSpinner, mucus2Spinner, heightSpinner, sexSpinner, spanSpinner, ht1Spinner, ht2Spinner, 
								ht3Spinner, ht4Spinner, lt1Spinner, lt2Spinner, lt3Spinner, lt4Spinner, lt5Spinner, lt6Spinner, docSpinner;
	public TimePicker			measuredTime;
	public int 					counter, max_counter;
	// These are static, so at most one create, edit and remove task can run at a time across all
	// instances; each field is cleared in its task's onPostExecute, and until then the matching
	// run method does nothing.
	private static NewEntry 	mNewEntry = null;
	private static EditEntry 	mEditEntry = null;
	private static RemoveEntry 	mRemoveEntry = null;
	public Toast 				mToast;
	public String 				contentString;
	// Left null until updateFields runs. It is true when the selected day has no stored entry, and
	// saveAction and the close menu item branch on it.
	public Boolean 				isNew;
	// Upper day shown in the day spinner and the ten temperature spinners; set in onCreateView and
	// never below 40.
	private int					cycleSize;
	// Written by the background tasks with the server reply and read in onPostExecute, where an
	// empty string counts as failure.
	public String 				main_response = "";
	
	// The stored entries of curr_cycle only, sorted by ascending day_of_cycle; every day lookup
	// (getEntryID, compareDayEntry, getDayEntry, updateFields) scans this list.
	public ArrayList<HashMap<String, String>> entriesList;
	public ArrayList<HashMap<String, String>> dayOfCycleList;
	public ArrayList<HashMap<String, String>> softnessList;
	public ArrayList<HashMap<String, String>> disruptionList;
	public ArrayList<HashMap<String, String>> ovulatoryList;
	public ArrayList<HashMap<String, String>> bleedingList;
	public ArrayList<HashMap<String, String>> sexList;
	public ArrayList<HashMap<String, String>> mucus2List;
	public ArrayList<HashMap<String, String>> heightList;
	public ArrayList<HashMap<String, String>> spanList;
	public ArrayList<HashMap<String, String>> mucusList;
	public ArrayList<HashMap<String, String>> doringList;
	public ArrayList<HashMap<String, String>> peakRuleList;
	public ArrayList<HashMap<String, String>> tempPeakList;
	
	public View 				neckView, examView, interpView, birthView;
	public ScrollView 			sv;
	
	ActionBar 					bar;
	
	// Created in onCreate and used both to check whether the device is online and to read and
	// write the offline queue counters.
	private OfflineHelper 		oH = null;
	
	GetHelper gH;
	
	// Starts a create only when none is pending; a second save press while one runs is ignored
	// rather than queued.
	private void runNewEntry() {
		if (mNewEntry != null) {

		} else {
			mNewEntry = new NewEntry();
			mNewEntry.execute(new String[] { "" });
		}
	}

	private void runEditEntry() {
		if (mEditEntry != null) {

		} else {
			mEditEntry = new EditEntry();
			mEditEntry.execute(new String[] { "" });
		}
	}
	
	private void runRemoveEntry() {
		if (mRemoveEntry != null) {

		} else {
			mRemoveEntry = new RemoveEntry();
			mRemoveEntry.execute(new String[] { "" });
		}
	}

	// setRetainInstance(true) keeps this fragment object, and so its fields, across activity
	// re-creation; the options menu is enabled so the save and close items appear.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setRetainInstance(true);
		oH = new OfflineHelper( getActivity() );
		super.onCreate(savedInstanceState);
		Log.d("LOG:EntryFragment ", "OnCreate called");
		// Option menu
		setHasOptionsMenu(true);
	}

	// Hands this fragment to the activity's registerContent and sets the title on each resume,
	// before the superclass call.
	@Override
	public void onResume() {
		ActivityMain ra = (ActivityMain) getActivity();
		ra.registerContent(this);
		ra.setTitle(getResources().getString(R.string.entry));
		super.onResume();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears the items already in the menu so that only the save menu is left.
		menu.clear();
		inflater.inflate(R.menu.menu_save, menu);
		Log.d("LOG:EntryFragment ", "OptionsMenu created");
	}

	// Save either creates or edits, depending on isNew. Close deletes the entry, but only for an
	// existing entry and only while online, after a yes/no dialog; there is no offline queue for
	// deletes, so offline users get a toast instead.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		
		switch (item.getItemId()) {

		case R.id.save_btn:
			saveAction();
			break;	
		case R.id.close_btn:
			// A day with no stored entry has nothing to delete, so close does nothing then.
			if(!isNew){
				if(oH.online()){
					AlertDialog alertDialog = new AlertDialog.Builder( getActivity() ).create();
				    alertDialog.setTitle( getResources().getString(R.string.remove_entry) );
				    alertDialog.setMessage( getResources().getString(R.string.remove_entry_message) );
				    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
				    	@Override
				    	public void onClick(DialogInterface dialog, int id) {
				            runRemoveEntry();
				    	}
				    });	
					// The negative button only closes the dialog.
					alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
				    	@Override
				    	public void onClick(DialogInterface dialog, int id) {
				    		
				    	}
				    }); 	    
				    alertDialog.show();
				} else {
	    			ActivityMain ra = (ActivityMain) getActivity();
		    		showToast(ra.getResources().getString(R.string.unavaible_in_offline_mode), Toast.LENGTH_SHORT);
				}
			}	
			break;			
		default:
			consumed = super.onOptionsItemSelected(item);
			break;
		}
		return consumed;
	}

	// The steps run in a set order: read preferences, build the four panels, load and sort the
	// entries, work out cycleSize, load the option lists, find the widgets, fill the spinners, and
	// only then call setSpinnerSimple. It comes last because it ends in updateFields, which
	// touches every spinner, checkbox and text field.
	@Override
	@SuppressLint("ParserError")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		counter = 0;
		max_counter = 10;

		View rootView = inflater.inflate(R.layout.fragment_entry, null);
		
		ActivityMain ra = (ActivityMain) getActivity();
		ra.setTitle(getResources().getString(R.string.new_entry));
		
		// Missing preferences fall back to cycle "1" and empty start and current dates.
		SharedPreferences applicationSharedPreferences = ra.getSharedPreferences("ineradk", android.content.Context.MODE_PRIVATE);
		String last = applicationSharedPreferences.getString("last_cycle", "1");
		String start = applicationSharedPreferences.getString("last_cycle_start", "");
		String curr = applicationSharedPreferences.getString("curr_date", "");
		
        curr_cycle = last;
        curr_cycle_start = start;
        curr_date = curr;
        			
		sv = (ScrollView) rootView.findViewById(R.id.scrollView);
		
		// The four panels are inflated separately and kept in fields, so that switching tabs only
		// swaps which one sits in the scroll view while their widget state is kept; the exam panel
		// is the one shown first.
		LayoutInflater layoutInflater = (LayoutInflater) ra.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		examView = layoutInflater.inflate(R.layout.entry_tab1, null );  
		interpView = layoutInflater.inflate(R.layout.entry_tab2, null );  
		birthView = layoutInflater.inflate(R.layout.entry_tab3, null );  
		neckView = layoutInflater.inflate(R.layout.entry_tab4, null );  
		
		// add default examView to scrollView
		sv.addView(examView);
		
		dateTxt = (TextView) rootView.findViewById(R.id.dateTxt);
		Log.d("curr_date: ", "" + curr_date);
		// curr_date is shown as-is here and later parsed as dd-MM-yyyy by setSpinnerSimple to work
		// out the day of cycle.
		dateTxt.setText( curr_date );
		
		// examView
		measuredTime = (TimePicker) examView.findViewById(R.id.measuredTime);
		thermometerTxt = (EditText) examView.findViewById(R.id.thermometerTxt);
		commentsTxt = (EditText) examView.findViewById(R.id.commentsTxt);
		
		// spinners
		docSpinner = (Spinner) examView.findViewById(R.id.dayOfCycleSpinner);
		
		// Choosing a day recomputes the date from the cycle start and then reloads the form.
		// Position p is day p+1, so the date is start plus p days; for example position 4 (day 5)
		// shows the start date moved forward four days.
		docSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

	        @Override
	        public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				String dat = curr_cycle_start;  
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");   
				Date dt = null;
	  			try {
	  				// curr_cycle_start is stored as yyyy-MM-dd, unlike the dd-MM-yyyy label format
	  				// used below.
	  				dt = sdf.parse(dat);
	  			} catch (ParseException e) {
	  				e.printStackTrace();
	  			}
				  
				Calendar c = Calendar.getInstance(); 
				c.setTime(dt); 
				c.add(Calendar.DATE, docSpinner.getSelectedItemPosition());
				  	  
				SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM-yyyy");
				String output = sdf1.format(c.getTime());					  
				  
				dateTxt.setText(output);
				// Runs after the label is set, so the label and the form always refer to the same
				// day.
				updateFields();
	        }

	        @Override
	        public void onNothingSelected(AdapterView<?> parentView) {
	        }

	    });
		
		//Get all entries
		
        ArrayList<HashMap<String, String>> allEntries = new OfflineHelper( getActivity() ).getOfflineEntries();
        Log.d("Current cycle",curr_cycle);
        
        // Keeps only the entries whose cycle_id matches curr_cycle as a string; every entry must
        // have a cycle_id.
        entriesList = new ArrayList<HashMap<String, String>>();
        for (int i = 0; i < allEntries.size(); i++) {
        	Log.d("Entry",allEntries.get(i).toString());
        	HashMap<String, String> h = allEntries.get(i);
        	if (h.get("cycle_id").equals(curr_cycle))
        		entriesList.add(h);
        }
        
        //sorted in ascending way
        
        Collections.sort(entriesList, new Comparator<HashMap<String, String>>() {
       	 
            @Override
            public int compare(HashMap<String, String> o1,
                    HashMap<String, String> o2) {
        		// Sorts on the numeric value of day_of_cycle, so "9" comes before "12", which a
        		// text comparison would get wrong.
        		return Integer.valueOf(o1.get("day_of_cycle")) - Integer.valueOf(o2.get("day_of_cycle"));
            }
        });
        
        cycleSize = 0;
        
        // With the list sorted, the last entry holds the highest recorded day; for example entries
        // on days 3, 12 and 45 give 45.
        if (entriesList.size() != 0)
        	cycleSize = Integer.valueOf( entriesList.get(entriesList.size()-1).get("day_of_cycle") );

        // When arguments are present they replace the computed size; getInt gives 0 if the key is
        // missing, and the next line then raises that 0 to 40.
        cycleSize = (getArguments() != null) ? getArguments().getInt("cycleSize") : cycleSize;
        // The day list always offers at least 40 days: a highest recorded day of 28 becomes 40,
        // while 45 stays 45.
        cycleSize = (cycleSize > 40) ? cycleSize : 40;    
		
		dayOfCycleList = new ArrayList<HashMap<String, String>>();
		
		gH = new GetHelper( getActivity() );
		
		//Get dictionary data
		Resources resources = getActivity().getResources();
		// Each list is a set of rows, each with a "name" key that becomes a spinner label. A row's
		// place in the list is tied to its dictionary id: position p is sent as id p+1, and stored
		// id n is shown at position n-1.
		mucusList = gH.getDictionary( resources.getString(R.string.dictionary_mucus), "mucus_dictionary" );
		disruptionList = gH.getDictionary( resources.getString( R.string.dictionary_disruption ), "disruption_dictionary" );
		bleedingList = gH.getDictionary( resources.getString( R.string.dictionary_bleeding ), "bleeding_dictionary" );
		ovulatoryList = gH.getDictionary( resources.getString( R.string.dictionary_ovulatory ), "ovulatory_infertility_dictionary" );
		doringList = gH.getDictionary( resources.getString( R.string.dictionary_doring ), "doring_rule_dictionary" );
		peakRuleList = gH.getDictionary( resources.getString( R.string.dictionary_peak ), "peak_rule_dictionary" );
		heightList = gH.getDictionary( resources.getString( R.string.dictionary_cervical_height ), "cervical_height_dictionary" );
		spanList = gH.getDictionary( resources.getString( R.string.dictionary_cervical_span ), "cervical_span_dictionary" );
		softnessList = gH.getDictionary( resources.getString( R.string.dictionary_cervical_softness ), "cervical_softness_dictionary" );
		mucus2List = gH.getDictionary( resources.getString( R.string.dictionary_cervical_mucus ), "cervical_mucus_dictionary" );
		sexList = gH.getDictionary( resources.getString( R.string.dictionary_sex ), "sex_dictionary" );
		
		// Spinners
		
		// examView
		mucusSpinner = (Spinner) examView.findViewById(R.id.mucusSpinner);
		disruptionSpinner = (Spinner) examView.findViewById(R.id.disruptionSpinner);
		bleedingSpinner = (Spinner) examView.findViewById(R.id.bleedingSpinner);
		
		// interpView
		ovulatorySpinner = (Spinner) interpView.findViewById(R.id.ovulatorySpinner);
		// ht1–ht4 and lt1–lt6 get their labels later, in setSpinnerSimple, not from a dictionary.
		doringSpinner = (Spinner) interpView.findViewById(R.id.doringSpinner);
		ht1Spinner = (Spinner) interpView.findViewById(R.id.ht1);
		ht2Spinner = (Spinner) interpView.findViewById(R.id.ht2);
		ht3Spinner = (Spinner) interpView.findViewById(R.id.ht3);
		ht4Spinner = (Spinner) interpView.findViewById(R.id.ht4);
		lt1Spinner = (Spinner) interpView.findViewById(R.id.lt1);
		lt2Spinner = (Spinner) interpView.findViewById(R.id.lt2);
		lt3Spinner = (Spinner) interpView.findViewById(R.id.lt3);
		lt4Spinner = (Spinner) interpView.findViewById(R.id.lt4);
		lt5Spinner = (Spinner) interpView.findViewById(R.id.lt5);
		lt6Spinner = (Spinner) interpView.findViewById(R.id.lt6);
		
		// birthView
		peakSpinner = (Spinner) birthView.findViewById(R.id.peakSpinner);
		
		// neckView
		heightSpinner = (Spinner) neckView.findViewById(R.id.heightSpinner);
		softnessSpinner = (Spinner) neckView.findViewById(R.id.softnessSpinner);
		mucus2Spinner = (Spinner) neckView.findViewById(R.id.mucus2Spinner);
		spanSpinner = (Spinner) neckView.findViewById(R.id.spanSpinner);
		
		// examView
		sexSpinner = (Spinner) examView.findViewById(R.id.sexSpinner);
		
		// Checkboxes
		cbOvulationPain = (CheckBox) examView.findViewById(R.id.ovulationCB);
		// Each checkbox is found in the panel whose layout holds it, so the lookup must use that
		// panel's view rather than rootView.
		cbLastDayOfOvuInf = (CheckBox) interpView.findViewById(R.id.lastOvulCB);
		cbMucusPeak = (CheckBox) interpView.findViewById(R.id.mucusCB); // on interpretation tab
		cbMucusPeak2 = (CheckBox) birthView.findViewById(R.id.mucusPeakCB); // on birth tab
		cbBasicLine = (CheckBox) interpView.findViewById(R.id.basicLineCB);
		cbPrematureRise = (CheckBox) interpView.findViewById(R.id.premRiseCB);
		cbBeginningOfAbsInf = (CheckBox) interpView.findViewById(R.id.absoluteCB);
		cbCycleEnd = (CheckBox) interpView.findViewById(R.id.cycleEndCB);
		cbDayOfChildbirth = (CheckBox) birthView.findViewById(R.id.dayCB);
		cbPuerperalDischarge = (CheckBox) birthView.findViewById(R.id.perperalCB);
		cbEndOfInfertility = (CheckBox) birthView.findViewById(R.id.endCB);
		cbTwoFingers = (CheckBox) neckView.findViewById(R.id.twoFingersCB);
		cbSoreBreasts = (CheckBox) examView.findViewById(R.id.soreBreastsCB);
		
		// The two mucus peak boxes mirror each other. CompoundButton only notifies when the
		// checked state actually changes, so the mirrored call does not echo back forever.
		cbMucusPeak.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        cbMucusPeak2.setChecked(cbMucusPeak.isChecked());
		    }
		});
		
		cbMucusPeak2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        cbMucusPeak.setChecked(cbMucusPeak2.isChecked());
		    }
		});
		
		//Fill spinners
		setSpinner( mucusList, mucusSpinner );
		// setSpinner skips an empty list, so a spinner whose dictionary came back empty keeps no
		// adapter.
		setSpinner( disruptionList, disruptionSpinner );
		setSpinner( bleedingList, bleedingSpinner );
		setSpinner( ovulatoryList, ovulatorySpinner );
		setSpinner( doringList, doringSpinner );
		setSpinner( peakRuleList, peakSpinner );
	    setSpinner( heightList, heightSpinner );
		setSpinner( softnessList, softnessSpinner );
		setSpinner( mucus2List, mucus2Spinner );
	    setSpinner( spanList, spanSpinner );
	    setSpinner( sexList, sexSpinner );
		// Must come after the dictionary spinners are filled and the ht/lt spinners are found,
		// because it ends by calling updateFields on all of them.
		setSpinnerSimple();	
		
		Button examBtn = (Button) rootView.findViewById(R.id.examBtn);
		// The tab handlers act on every touch event they receive and consume it by returning true;
		// each marks its button and swaps its panel into the scroll view.
		examBtn.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			@SuppressLint("ParserError")
			public boolean onTouch(View v, MotionEvent event) {
				setClicked(examBtn, rootView);
				sv.removeAllViews();
				sv.addView(examView);
				return true;
			}
		});

		Button interpBtn = (Button) rootView.findViewById(R.id.interpBtn);
		interpBtn.setOnTouchListener(new View.OnTouchListener() {
					
			@Override
			@SuppressLint("ParserError")
			public boolean onTouch(View v, MotionEvent event) {
				setClicked(interpBtn, rootView);
				sv.removeAllViews();
				sv.addView(interpView);
				return true;
			}
		});
				
		Button birthBtn = (Button) rootView.findViewById(R.id.birthBtn);
		birthBtn.setOnTouchListener(new View.OnTouchListener() {
					
			@Override
			@SuppressLint("ParserError")
			public boolean onTouch(View v, MotionEvent event) {
				setClicked(birthBtn, rootView);
				sv.removeAllViews();
				sv.addView(birthView);
				return true;
			}
		});
				
		Button neckBtn = (Button) rootView.findViewById(R.id.neckBtn);
		neckBtn.setOnTouchListener(new View.OnTouchListener() {
					
			@Override
			@SuppressLint("ParserError")
			public boolean onTouch(View v, MotionEvent event) {
				setClicked(neckBtn, rootView);
				sv.removeAllViews();
				sv.addView(neckView);
				return true;
			}
		});
		
		// Previous and next react only to ACTION_DOWN, so one tap moves by exactly one day even
		// though the later events of the same touch are consumed too.
		Button prevBtn = (Button) rootView.findViewById(R.id.prevBtn);
		prevBtn.setOnTouchListener(new View.OnTouchListener() {
					
			@Override
			@SuppressLint("ParserError")
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					changeDate(-1);
				}
				return true;
			}
		});
		
		Button nextBtn = (Button) rootView.findViewById(R.id.nextBtn);
		nextBtn.setOnTouchListener(new View.OnTouchListener() {
					
			@Override
			@SuppressLint("ParserError")
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					changeDate(+1);
				}
				return true;
			}
		});
		
		// Marks the exam tab, matching the panel already placed in the scroll view.
		setClicked(examBtn, rootView);
		
		return rootView;
	}

	// Chooses between create and edit using the isNew value left by the last updateFields call.
	public void saveAction() {
		if(isNew)
			runNewEntry();
		else
			runEditEntry();
	}
	
	// Loads the entry stored for the day shown in docSpinner into every widget, or resets them all
	// when there is none, and sets isNew and the title to match. Each missing or "null" value
	// falls back to the first spinner item, an unchecked box, the current time or empty text.
	public void updateFields() {
		
		// The selected label is the day number itself, because docSpinner's items are the strings
		// "1" to cycleSize.
		String selected = docSpinner.getSelectedItem().toString();
		int doc = Integer.parseInt( selected );
		
		if( compareDayEntry( doc ) ) {
			
			// If more than one entry has the same day, the last one in the sorted list is used.
			HashMap<String, String> item = null;
			for( int i = 0; i < entriesList.size(); i++) {	
				if(entriesList.get(i).get("day_of_cycle").equals(String.valueOf(doc)))
					item = entriesList.get(i);
			}	
			
			isNew = false;

			ActivityMain ra = (ActivityMain) getActivity();
			
			ra.setTitle(getResources().getString(R.string.edit_entry));
			
			// Stored dictionary ids start at 1 and spinner positions at 0, so id 3 selects
			// position 2; this is the reverse of the +1 applied when saving.
			if(isSet(item.get("bleeding_dictionary_id")))
				bleedingSpinner.setSelection( Integer.valueOf( item.get("bleeding_dictionary_id") ) -1 );
			else
				bleedingSpinner.setSelection( 0 );
			
			if(isSet(item.get("cervical_height_dictionary_id")))
				heightSpinner.setSelection( Integer.valueOf( item.get("cervical_height_dictionary_id") ) -1 );
			else
				heightSpinner.setSelection( 0 );
			
			if(isSet(item.get("cervical_mucus_dictionary_id")))
				mucus2Spinner.setSelection( Integer.valueOf( item.get("cervical_mucus_dictionary_id") ) -1 );
			else
				mucus2Spinner.setSelection( 0 );
			
			if(isSet(item.get("cervical_softness_dictionary_id")))
				softnessSpinner.setSelection( Integer.valueOf( item.get("cervical_softness_dictionary_id") ) -1 );
			else
				softnessSpinner.setSelection( 0 );
			
			if(isSet(item.get("cervical_span_dictionary_id")))
				spanSpinner.setSelection( Integer.valueOf( item.get("cervical_span_dictionary_id") ) -1 );
			else
				spanSpinner.setSelection( 0 );
			
			if(isSet(item.get("ovulatory_infertility_dictionary_id")))
				ovulatorySpinner.setSelection( Integer.valueOf( item.get("ovulatory_infertility_dictionary_id") ) -1 );
			else
				ovulatorySpinner.setSelection( 0 );
			
			if(isSet(item.get("mucus_dictionary_id")))
				mucusSpinner.setSelection( Integer.valueOf( item.get("mucus_dictionary_id") ) -1 );
			else
				mucusSpinner.setSelection( 0 );
			
			if(isSet(item.get("disruption_dictionary_id")))
				disruptionSpinner.setSelection( Integer.valueOf( item.get("disruption_dictionary_id") ) -1 );
			else
				disruptionSpinner.setSelection( 0 );
			
			if(isSet(item.get("sex_dictionary_id")))
				sexSpinner.setSelection( Integer.valueOf( item.get("sex_dictionary_id") ) -1 );
			else
				sexSpinner.setSelection( 0 );
			
			if(isSet(item.get("peak_rule_dictionary_id")))
				peakSpinner.setSelection( Integer.valueOf( item.get("peak_rule_dictionary_id") ) -1 );
			else
				peakSpinner.setSelection( 0 );
			
			if(isSet(item.get("doring_rule_dictionary_id")))
				doringSpinner.setSelection( Integer.valueOf( item.get("doring_rule_dictionary_id") ) -1 );
			else
				doringSpinner.setSelection( 0 );
			
			// These spinners have "none" at position 0 and day n at position n, so the stored
			// value is used as the position unchanged; for example "3" selects the label "3".
			if(isSet(item.get("higher_temperature_after_peak_1")))
				ht1Spinner.setSelection( Integer.valueOf( item.get("higher_temperature_after_peak_1") ) );
			else
				ht1Spinner.setSelection( 0 );
		
			if(isSet(item.get("higher_temperature_after_peak_2")))
				ht2Spinner.setSelection( Integer.valueOf( item.get("higher_temperature_after_peak_2") ) );
			else
				ht2Spinner.setSelection( 0 );
		
			if(isSet(item.get("higher_temperature_after_peak_3")))
				ht3Spinner.setSelection( Integer.valueOf( item.get("higher_temperature_after_peak_3") ) );
			else
				ht3Spinner.setSelection( 0 );
		
			if(isSet(item.get("higher_temperature_after_peak_4")))
				ht4Spinner.setSelection( Integer.valueOf( item.get("higher_temperature_after_peak_4") ) );
			else
				ht4Spinner.setSelection( 0 );
		
			if(isSet(item.get("six_lower_temperatures_1")))
				lt1Spinner.setSelection( Integer.valueOf( item.get("six_lower_temperatures_1") ) );
			else
				lt1Spinner.setSelection( 0 );
			
			if(isSet(item.get("six_lower_temperatures_2")))
				lt2Spinner.setSelection( Integer.valueOf( item.get("six_lower_temperatures_2") ) );
			else
				lt2Spinner.setSelection( 0 );
			
			if(isSet(item.get("six_lower_temperatures_3")))
				lt3Spinner.setSelection( Integer.valueOf( item.get("six_lower_temperatures_3") ) );
			else
				lt3Spinner.setSelection( 0 );
			
			if(isSet(item.get("six_lower_temperatures_4")))
				lt4Spinner.setSelection( Integer.valueOf( item.get("six_lower_temperatures_4") ) );
			else
				lt4Spinner.setSelection( 0 );
			
			if(isSet(item.get("six_lower_temperatures_5")))
				lt5Spinner.setSelection( Integer.valueOf( item.get("six_lower_temperatures_5") ) );
			else
				lt5Spinner.setSelection( 0 );
			
			if(isSet(item.get("six_lower_temperatures_6")))
				lt6Spinner.setSelection( Integer.valueOf( item.get("six_lower_temperatures_6") ) );
			else
				lt6Spinner.setSelection( 0 );
			
			// Boolean.valueOf gives true only for "true" in any letter case, so any other set
			// value leaves the box unchecked.
			if(isSet(item.get("ovulation_pain")))
				cbOvulationPain.setChecked( Boolean.valueOf( item.get("ovulation_pain")) );
			else
				cbOvulationPain.setChecked( false );
			
			if(isSet(item.get("last_day_of_ovulatory_infertility")))
				cbLastDayOfOvuInf.setChecked( Boolean.valueOf( item.get("last_day_of_ovulatory_infertility")) );
			else
				cbLastDayOfOvuInf.setChecked( false );
			
			// Both peak boxes are set directly here; the mirror listeners would make them agree
			// anyway.
			if(isSet(item.get("mucus_peak"))) {
				cbMucusPeak.setChecked( Boolean.valueOf( item.get("mucus_peak")) );
				cbMucusPeak2.setChecked( Boolean.valueOf( item.get("mucus_peak")) );
			}
			else {
				cbMucusPeak.setChecked( false );
				cbMucusPeak2.setChecked( false );
			}
			
			if(isSet(item.get("basic_line")))
				cbBasicLine.setChecked( Boolean.valueOf( item.get("basic_line")) );
			else
				cbBasicLine.setChecked( false );
			
			if(isSet(item.get("premature_rise_in_temperature")))
				cbPrematureRise.setChecked( Boolean.valueOf( item.get("premature_rise_in_temperature")) );
			else
				cbPrematureRise.setChecked( false );
			
			if(isSet(item.get("beginning_of_absolute_infertility")))
				cbBeginningOfAbsInf.setChecked( Boolean.valueOf( item.get("beginning_of_absolute_infertility")) );
			else	
				cbBeginningOfAbsInf .setChecked( false );
			
			if(isSet(item.get("cycle_end")))
				cbCycleEnd.setChecked( Boolean.valueOf( item.get("cycle_end")) );
			else
				cbCycleEnd.setChecked( false );
			
			if(isSet(item.get("day_of_childbirth")))
				cbDayOfChildbirth.setChecked( Boolean.valueOf( item.get("day_of_childbirth")) );
			else
				cbDayOfChildbirth.setChecked( false );
			
			if(isSet(item.get("puerperal_discharge")))
				cbPuerperalDischarge.setChecked( Boolean.valueOf( item.get("puerperal_discharge")) );
			else
				cbPuerperalDischarge.setChecked( false );
			
			if(isSet(item.get("end_of_infertility_period_after_childbirth")))
				cbEndOfInfertility.setChecked( Boolean.valueOf( item.get("end_of_infertility_period_after_childbirth")) );
			else 
				cbEndOfInfertility.setChecked( false );
			
			if(isSet(item.get("two_fingers")))
				cbTwoFingers.setChecked( Boolean.valueOf( item.get("two_fingers")) );
			else
				cbTwoFingers.setChecked( false );
			
			if(isSet(item.get("sore_breasts")))
				cbSoreBreasts.setChecked( Boolean.valueOf( item.get("sore_breasts")) );
			else
				cbSoreBreasts.setChecked(false);
			
			// measured_at is read by character position, with the hour at indices 11–12 and the
			// minutes at 14–15, as in a value laid out like yyyy-MM-ddTHH:mm.
			if(isSet(item.get("measured_at"))) {
				measuredTime.setCurrentHour(Integer.valueOf( item.get("measured_at").substring(11, 13) ) );
				measuredTime.setCurrentMinute(Integer.valueOf( item.get("measured_at").substring(14, 16) ) );
			}
			else {
				// An entry without a time shows the current time of day instead.
				Calendar c = Calendar.getInstance();
		        measuredTime.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
		        measuredTime.setCurrentMinute(c.get(Calendar.MINUTE));
			}
			
			if(isSet(item.get("temperature")))
				thermometerTxt.setText(item.get("temperature"));
			else
				thermometerTxt.setText("");
			
			if(isSet(item.get("comments")))
				commentsTxt.setText(item.get("comments"));
			else
				commentsTxt.setText("");
					
		} else {
			
			// No entry for this day, so the next save will create one.
			isNew = true;
			
			bleedingSpinner.setSelection(0);
			heightSpinner.setSelection(0);
			mucus2Spinner.setSelection(0);
			softnessSpinner.setSelection(0);
			spanSpinner.setSelection(0);
			ovulatorySpinner.setSelection(0);
			mucusSpinner.setSelection(0);
			disruptionSpinner.setSelection(0);
			sexSpinner.setSelection(0);
			peakSpinner.setSelection(0);
			ht1Spinner.setSelection(0);
			ht2Spinner.setSelection(0);
			ht3Spinner.setSelection(0);
			ht4Spinner.setSelection(0);
			lt1Spinner.setSelection(0);
			lt2Spinner.setSelection(0);
			lt3Spinner.setSelection(0);
			lt4Spinner.setSelection(0);
			lt5Spinner.setSelection(0);
			lt6Spinner.setSelection(0);
			cbOvulationPain.setChecked(false);
			cbLastDayOfOvuInf.setChecked(false);
			// cbMucusPeak2 is not reset here; the mirror listener carries this change across to
			// it.
			cbMucusPeak.setChecked(false);
			cbBasicLine.setChecked(false);
			cbPrematureRise.setChecked(false);
			cbBeginningOfAbsInf.setChecked(false);
			cbCycleEnd.setChecked(false);
			cbDayOfChildbirth.setChecked(false);
			cbPuerperalDischarge.setChecked(false);
			cbEndOfInfertility.setChecked(false);
			cbTwoFingers.setChecked(false);
			cbSoreBreasts.setChecked(false);
			
			Calendar c = Calendar.getInstance();
	        measuredTime.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
	        measuredTime.setCurrentMinute(c.get(Calendar.MINUTE));
			
			thermometerTxt.setText("");
			commentsTxt.setText("");
			
			// Uses the resource id overload of setTitle, while the edit branch above passes the
			// resolved string.
			getActivity().setTitle(R.string.new_entry);
		}
		return;
	}
	
	// Returns the "id" of the entry whose day_of_cycle has the same numeric value as day_s, or an
	// empty string when none matches. day_s must parse as an integer.
	public String getEntryID( String day_s ) {
		String eid = "";
		
		for(int i=0; i<entriesList.size(); i++) {
			HashMap<String, String> item = entriesList.get(i);
			int doc = Integer.valueOf( item.get("day_of_cycle") );
			int day = Integer.valueOf( day_s );
			
			if( doc == day ) {
				eid = item.get("id").toString();
				break;
			}
		}
		
		return eid;
	}	
	
	// True when some entry in entriesList has exactly this day of cycle; an empty list always
	// gives false.
	public Boolean compareDayEntry( int day ) {
		for(int i=0; i<entriesList.size(); i++) {
			int doc = Integer.valueOf( entriesList.get(i).get("day_of_cycle") );
			Log.d("Day", String.valueOf( day ) );
			Log.d("DoC", String.valueOf( doc ) );
			if( doc == day ) {
				return true;
			}
		}
		return false;
	}
		
	// Returns the first entry for this day of cycle, or null when there is none.
	public HashMap<String, String> getDayEntry( int day ) {
		HashMap<String, String> state = null;
		
		for( int i=0; i < entriesList.size(); i++ ){
			HashMap<String, String> task = entriesList.get(i);
			int doc = Integer.parseInt( task.get("day_of_cycle").toString() );
			
			Log.d("Day", String.valueOf( day ) );
			Log.d("DoC", String.valueOf( doc ) );
			
			if( doc == day ) {
				state = task;
				break;
			}
		}
		return state;
	}
	
    // A field is set when it is there and holds more than the text null.
    private static boolean isSet(String value) {
        return value != null && !value.equals("null");
    }

    // Selects the item whose label equals val. getPosition returns -1 for a label that is not
    // present, and that case falls back to the first item, as does any position above 1000.
    public void changeSpinner(Spinner spin, String val) {
        @SuppressWarnings("unchecked")
		ArrayAdapter<String> myAdap = (ArrayAdapter<String>) spin.getAdapter();
        int spinnerPosition;

        spinnerPosition = myAdap.getPosition(val);
        // set the default according to value
        if( spinnerPosition < 0 || spinnerPosition > 1000 )
        	spinnerPosition = 0;
        spin.setSelection(spinnerPosition);
    }

    public void changeDate(int days) {
        // the date moves only with a day of this cycle, so it and the day spinner agree
        int next = Integer.parseInt( docSpinner.getSelectedItem().toString() ) + days;
        // Stops at the ends of the day list: on day 1, previous gives 0 and returns at once, and
        // on the last day, next gives count+1 and returns, so neither the label nor the form
        // changes.
        if( next < 1 || next > docSpinner.getCount() ) return;
        // The label is parsed as dd-MM-yyyy, moved by the given number of calendar days and
        // written back in the same format.
        String dat = (String) dateTxt.getText();  
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");   
        Date dt = null;
		try {
			dt = sdf.parse(dat);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
        Calendar c = Calendar.getInstance(); 
        c.setTime(dt); 
        c.add(Calendar.DATE, days);
        	  
        SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM-yyyy");
        String output = sdf1.format(c.getTime());
        
        dateTxt.setText(output);
        
        // The day is read again here, and the spinner is moved by label, so the new selection is
        // the item whose text is day+days.
        int sel_val = Integer.parseInt( docSpinner.getSelectedItem().toString() );
        sel_val += days;
        // Moving the spinner also fires its item listener, which recomputes the label from the
        // cycle start and reloads the form as well.
        changeSpinner(docSpinner, ""+sel_val);
        updateFields();
    }
    
    // Fills a spinner with the "name" of each row in the list, in list order, so position p
    // matches row p. The shown and drop-down layouts come from the app's resources.
    public void setSpinner(ArrayList<HashMap<String, String>> list, Spinner spin){
        if( list.size() > 0) {
	        ArrayList<String> array_spinner = new ArrayList<String>();
	        for( int i=0; i < list.size(); i++ ){
	            HashMap<String, String> state = list.get(i);
	            // Every row must have a "name" key.
	            array_spinner.add( state.get("name").toString() );
	        }
	        ActivityMain ra = (ActivityMain) getActivity();    
	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ra.getApplicationContext(),
	                R.layout.spinner_view, array_spinner);
	        adapter.setDropDownViewResource(R.layout.spinner_view_drop);
	            
	        spin.setAdapter(adapter);
			adapter.notifyDataSetChanged();
        }
	}

    // Builds the day labels and the temperature labels from cycleSize, then derives the day of
    // cycle from the date label and the cycle start. It must run after dateTxt and
    // curr_cycle_start are set.
    public void setSpinnerSimple(){
        ActivityMain ra = (ActivityMain) getActivity();
        
        ArrayList<String> array_spinner = new ArrayList<String>();
        ArrayList<String> array_spinner2 = new ArrayList<String>();
        // Day labels run "1" to cycleSize, so position p is day p+1.
        for( int i = 1; i <= cycleSize; i++ ) {
        	array_spinner.add(""+i);
        }
        
        for( int i = 1; i <= cycleSize; i++ ) {
        	array_spinner2.add(""+i);
        }
        
        // Putting the "none" label first shifts day n to position n, which is the value that
        // saving sends and updateFields selects back.
        array_spinner2.add( 0, ra.getResources().getString(R.string.none) );
        
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ra.getApplicationContext(),
                R.layout.spinner_view, array_spinner);
        
        adapter.setDropDownViewResource(R.layout.spinner_view_drop);
        docSpinner.setAdapter(adapter);
        
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(ra.getApplicationContext(),
                R.layout.spinner_view, array_spinner2);
        adapter2.setDropDownViewResource(R.layout.spinner_view_drop);
        
        // The same adapter, and so the same list of labels, backs all ten temperature spinners.
        ht1Spinner.setAdapter(adapter2);
        ht2Spinner.setAdapter(adapter2);
        ht3Spinner.setAdapter(adapter2);
        ht4Spinner.setAdapter(adapter2);
        
        lt1Spinner.setAdapter(adapter2);
        lt2Spinner.setAdapter(adapter2);
        lt3Spinner.setAdapter(adapter2);
        lt4Spinner.setAdapter(adapter2);
        lt5Spinner.setAdapter(adapter2);
        lt6Spinner.setAdapter(adapter2);
        
        // The label was filled from curr_date, so this parse expects curr_date in dd-MM-yyyy form.
        String dat = (String) dateTxt.getText();  
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");   
        Date dt = null;
		try {
			dt = sdf.parse(dat);
		} catch (ParseException e) {
			e.printStackTrace();
		} 
        
        // The cycle start uses the yyyy-MM-dd pattern, unlike the label.
        String dat2 = curr_cycle_start;   
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");   
        Date dt2 = null;
		try {
			dt2 = sdf2.parse(dat2);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
	    // Selects the computed day in docSpinner and loads the form for it.
	    updateDayOfCycle(dt, dt2);
		
		adapter.notifyDataSetChanged();
    }
    
    // dat1 is the shown date and dat2 the cycle start; the day of cycle is the difference in whole
    // days plus one, so the start date itself is day 1.
    public void updateDayOfCycle(Date dat1, Date dat2) {
    	// Each timestamp is turned into a whole-day count before subtracting; for example a date
    	// three days after the start gives 3 + 1 = 4. A result outside the spinner's labels makes
    	// changeSpinner select day 1.
    	int days = (int) (dat1.getTime()/DAY_MILLIS - dat2.getTime()/DAY_MILLIS) + 1;
    	Log.d("days: ", "" + days);
    	changeSpinner(docSpinner, ""+days);
    	updateFields();
    }
    
	// Gives all four tab buttons the same base colour and then the chosen one a lighter colour; v
	// must be the root view that holds the four buttons.
	public void setClicked(Button btn, View v) {
		Button examBtn = (Button) v.findViewById(R.id.examBtn);
		Button interpBtn = (Button) v.findViewById(R.id.interpBtn);
		Button birthBtn = (Button) v.findViewById(R.id.birthBtn);
		Button neckBtn = (Button) v.findViewById(R.id.neckBtn);

		examBtn.setBackgroundColor(Color.parseColor("#999999"));

		interpBtn.setBackgroundColor(Color.parseColor("#999999"));

		birthBtn.setBackgroundColor(Color.parseColor("#999999"));

		neckBtn.setBackgroundColor(Color.parseColor("#999999"));

		btn.setBackgroundColor(Color.parseColor("#CCCCCC"));
	}
	
	// Adds nothing to the bundle; the form state survives re-creation because the instance itself
	// is retained.
	@Override
	public void onSaveInstanceState(Bundle outState) {
	  super.onSaveInstanceState(outState);
	}
	
	// Cancels any toast this fragment is still showing before the new one, so quick repeats
	// replace each other instead of queuing up.
	public void showToast(String txt, int time) {
		if (mToast != null)
			mToast.cancel();
		mToast = Toast.makeText(getActivity().getApplicationContext(), txt, time);
		mToast.setGravity(Gravity.CENTER, 0, 0);
		mToast.show();
	}

	// Deletes the entry for the selected day on the server, behind a progress dialog that cannot
	// be cancelled. Success is judged by main_response, not by the value returned from
	// doInBackground.
	private class RemoveEntry extends AsyncTask<String, Void, String> {

		private ProgressDialog dialog;
 
		@Override
		@SuppressLint({ "ParserError", "ParserError" })
		protected void onPreExecute() {
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getResources().getString(R.string.removing));
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		};

		/**
		 * Returns an empty string in every case; the server reply goes to main_response instead.
		 */
		@Override
		protected String doInBackground(String... urls) {
			String response = "";
			Log.d("Gdzie zajdziesz", "za getview");
			
			ActivityMain ra = (ActivityMain) getActivity(); 
			SharedPreferences applicationSharedPreferences = ra.getSharedPreferences("ineradk", android.content.Context.MODE_PRIVATE);
			String at = applicationSharedPreferences.getString("authentication_token", "");
			String isTeacher = "";
	        
	    	// Accounts flagged as teacher use the admin prefix in the request path.
	    	boolean teacher = applicationSharedPreferences.getBoolean("teacher", false);
	    	if( teacher ) 
	    		isTeacher = "admin/";
			// The path holds the current cycle and the id of the entry on the selected day, and
			// the token travels as a query parameter.
			String base = "https://cycles-backend.example/api/v1/"+isTeacher+"cycles/" + curr_cycle + "/entries/" + getEntryID( docSpinner.getSelectedItem().toString() ) + "?auth_token=" + at;
			
	        main_response = HttpHelper.delete(base);
	        
			return response;
		}

		@Override
		protected void onPostExecute(String result) {

			// Cleared first so that a later delete can start even if something below fails.
			mRemoveEntry = null;
			
			dialog.dismiss();
			// An empty reply shows the generic error toast and keeps the screen open.
			if (main_response.equalsIgnoreCase("")) {
				showToast(getResources().getString(
						R.string.atask_error), Toast.LENGTH_SHORT);
			} else {

				// After success the activity is finished and a fresh main activity is started with
				// the app's transition animations, so the user leaves this form.
				getActivity().finish();
				Intent mainIntent = new Intent().setClass(getActivity(), ActivityMain.class);
				startActivity(mainIntent);		
				getActivity().overridePendingTransition(R.drawable.in_anim,
						R.drawable.out_anim);
			}
		}
	}
	
	// Sends the form as an update of the entry on the selected day while online; otherwise it
	// queues the update for later sync and returns null, which onPostExecute takes as the offline
	// case.
	private class EditEntry extends AsyncTask<String, Void, String> {

		private ProgressDialog dialog;
 
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getResources().getString(R.string.saving));
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		};

		@SuppressLint({ "ParserError", "ParserError" })
		@Override
		protected String doInBackground(String... urls) {
			String response = "";
			
			Log.d("Gdzie zajdziesz", "za getview");
			
			ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();						
			
			// The form fields, in a fixed order; the server receives the same field names that
			// updateFields reads back from stored entries.
			postParameters.add(new BasicNameValuePair("entry[day_of_cycle]", docSpinner.getSelectedItem().toString()));
			// The time is sent as hour:minute with no zero padding, so 9:05 goes out as "9:5".
			postParameters.add(new BasicNameValuePair("entry[measured_at]", measuredTime.getCurrentHour()+":"+measuredTime.getCurrentMinute()));
			postParameters.add(new BasicNameValuePair("entry[temperature]", thermometerTxt.getText().toString()));
			postParameters.add(new BasicNameValuePair("entry[ovulation_pain]", Boolean.toString(cbOvulationPain.isChecked())));
			postParameters.add(new BasicNameValuePair("entry[comments]", "")); // real value added at the end
			// Dictionary ids are spinner position plus one, so the first item always sends id 1.
			postParameters.add(new BasicNameValuePair("entry[mucus_dictionary_id]", Integer.toString( mucusSpinner.getSelectedItemPosition()+1 ) ));
			postParameters.add(new BasicNameValuePair("entry[disruption_dictionary_id]", Integer.toString( disruptionSpinner.getSelectedItemPosition()+1 ) ));
			postParameters.add(new BasicNameValuePair("entry[bleeding_dictionary_id]", Integer.toString( bleedingSpinner.getSelectedItemPosition()+1 ) ));
			postParameters.add(new BasicNameValuePair("entry[last_day_of_ovulatory_infertility]", Boolean.toString( cbLastDayOfOvuInf.isChecked() ) ));		
			postParameters.add(new BasicNameValuePair("entry[mucus_peak]", Boolean.toString( cbMucusPeak.isChecked() ))); // sent once per mucus peak checkbox
			postParameters.add(new BasicNameValuePair("entry[mucus_peak]", Boolean.toString( cbMucusPeak2.isChecked() )));
			postParameters.add(new BasicNameValuePair("entry[basic_line]", Boolean.toString( cbBasicLine.isChecked() ))); 
			postParameters.add(new BasicNameValuePair("entry[premature_rise_in_temperature]", Boolean.toString( cbPrematureRise.isChecked() ))); 
			// Temperature fields send the raw position: 0 for "none", otherwise the day number,
			// thanks to the "none" label at position 0.
			postParameters.add(new BasicNameValuePair("entry[higher_temperature_after_peak_1]", Integer.toString( ht1Spinner.getSelectedItemPosition() ) ));
			postParameters.add(new BasicNameValuePair("entry[higher_temperature_after_peak_2]", Integer.toString( ht2Spinner.getSelectedItemPosition() ) )); 
			postParameters.add(new BasicNameValuePair("entry[higher_temperature_after_peak_3]", Integer.toString( ht3Spinner.getSelectedItemPosition() ) ));
			postParameters.add(new BasicNameValuePair("entry[higher_temperature_after_peak_4]", Integer.toString( ht4Spinner.getSelectedItemPosition() ) ));
			postParameters.add(new BasicNameValuePair("entry[six_lower_temperatures_1]", Integer.toString( lt1Spinner.getSelectedItemPosition() ) ));
			postParameters.add(new BasicNameValuePair("entry[six_lower_temperatures_2]", Integer.toString( lt2Spinner.getSelectedItemPosition() ) ));
			postParameters.add(new BasicNameValuePair("entry[six_lower_temperatures_3]", Integer.toString( lt3Spinner.getSelectedItemPosition() ) ));
			postParameters.add(new BasicNameValuePair("entry[six_lower_temperatures_4]", Integer.toString( lt4Spinner.getSelectedItemPosition() ) ));
			postParameters.add(new BasicNameValuePair("entry[six_lower_temperatures_5]", Integer.toString( lt5Spinner.getSelectedItemPosition() ) ));
			postParameters.add(new BasicNameValuePair("entry[six_lower_temperatures_6]", Integer.toString( lt6Spinner.getSelectedItemPosition() ) ));
			postParameters.add(new BasicNameValuePair("entry[beginning_of_absolute_infertility]", Boolean.toString( cbBeginningOfAbsInf.isChecked() ) ));
			postParameters.add(new BasicNameValuePair("entry[cycle_end]", Boolean.toString( cbCycleEnd.isChecked() ) ));
			postParameters.add(new BasicNameValuePair("entry[ovulatory_infertility_dictionary_id]", Integer.toString( ovulatorySpinner.getSelectedItemPosition()+1 ) ));
			postParameters.add(new BasicNameValuePair("entry[doring_rule_dictionary_id]", Integer.toString( doringSpinner.getSelectedItemPosition()+1 ) ));
			postParameters.add(new BasicNameValuePair("entry[day_of_childbirth]", Boolean.toString( cbDayOfChildbirth.isChecked() ) ));
			postParameters.add(new BasicNameValuePair("entry[puerperal_discharge]", Boolean.toString( cbPuerperalDischarge.isChecked() ) ));
			postParameters.add(new BasicNameValuePair("entry[peak_rule_dictionary_id]", Integer.toString( peakSpinner.getSelectedItemPosition()+1 ) ));
			postParameters.add(new BasicNameValuePair("entry[end_of_infertility_period_after_childbirth]", Boolean.toString( cbEndOfInfertility.isChecked() ) ));
			postParameters.add(new BasicNameValuePair("entry[cervical_height_dictionary_id]", Integer.toString( heightSpinner.getSelectedItemPosition()+1 ) ));
			postParameters.add(new BasicNameValuePair("entry[cervical_span_dictionary_id]", Integer.toString( spanSpinner.getSelectedItemPosition()+1 ) ));
			postParameters.add(new BasicNameValuePair("entry[cervical_softness_dictionary_id]", Integer.toString( softnessSpinner.getSelectedItemPosition()+1 ) ));
			postParameters.add(new BasicNameValuePair("entry[two_fingers]", Boolean.toString( cbTwoFingers.isChecked() ) ));
			postParameters.add(new BasicNameValuePair("entry[cervical_mucus_dictionary_id]", Integer.toString( mucus2Spinner.getSelectedItemPosition()+1 ) ));
			postParameters.add(new BasicNameValuePair("entry[sex_dictionary_id]", Integer.toString( sexSpinner.getSelectedItemPosition()+1 ) ));
			postParameters.add(new BasicNameValuePair("entry[sore_breasts]", Boolean.toString( cbSoreBreasts.isChecked() ) ));
			// comments is sent twice, an empty value first and the typed text last.
			postParameters.add(new BasicNameValuePair("entry[comments]", commentsTxt.getText().toString() ));

	        ActivityMain ra = (ActivityMain) getActivity();
	        SharedPreferences applicationSharedPreferences = ra.getSharedPreferences("ineradk", android.content.Context.MODE_PRIVATE);
	        
	        String at = applicationSharedPreferences.getString("authentication_token", "");
	        
	        String isTeacher = "";
	        
	    	// The same teacher flag as in delete picks the admin prefix.
	    	boolean teacher = applicationSharedPreferences.getBoolean("teacher", false);
	    	if( teacher ) 
	    		isTeacher = "admin/";
			
			String base = "https://cycles-backend.example/api/v1/"+isTeacher+"cycles/" + curr_cycle + "/entries/" + getEntryID( docSpinner.getSelectedItem().toString() ) + "?auth_token=" + at;
	        
			// Only the online path touches the network; the empty response returned afterwards
			// only tells onPostExecute that this was not the offline case.
			if( oH.online() ) {
		        main_response = HttpHelper.put(base, postParameters);
			} else {
				// Queues the update under the next number: a counter of "2" gives putId 3, stored
				// as the new counter with the keys syncPut_3 and syncPutAddress_3. The counter
				// must already hold an integer string.
				int putId =  Integer.valueOf( oH.getOfflineString( "itemsToPut" ) ) + 1;
				Log.d("putId", String.valueOf(putId));
				oH.saveOfflineString( "itemsToPut", String.valueOf(putId) );
				// The parameters are stored as the text form of the list, next to the full request
				// path.
				oH.saveOfflineString( "syncPut_" + String.valueOf(putId), postParameters.toString() );
				oH.saveOfflineString( "syncPutAddress_" + String.valueOf(putId), base );
				return null;
			}
	        
			return response;
		}

		@Override
		protected void onPostExecute(String result) {

			// Cleared before anything else so another edit can start.
			mEditEntry = null;
			
			dialog.dismiss();
			// null: queued offline in doInBackground, whatever the network is now
			if( result != null ) {
				// Online path: an empty reply means failure and keeps the form; anything else
				// leaves this screen for a fresh main activity.
				if (main_response.equalsIgnoreCase("")) {
					showToast(getResources().getString(
							R.string.atask_error), Toast.LENGTH_SHORT);
				} else {

					getActivity().finish();
					Intent mainIntent = new Intent().setClass(getActivity(), ActivityMain.class);
					startActivity(mainIntent);		
					getActivity().overridePendingTransition(R.drawable.in_anim,
							R.drawable.out_anim);
				}
			} else {
    			// Offline path: confirm the save was queued and go back one step in the fragment
    			// back stack.
    			ActivityMain ra = (ActivityMain) getActivity();
				showToast(ra.getResources().getString(R.string.saved_offline), Toast.LENGTH_SHORT);
				getFragmentManager().popBackStack();
			}
		}
	}

	// Creates a new entry for the selected day; the same parameters as EditEntry are sent, but by
	// POST to the cycle's entries path with no entry id, or queued for later sync when offline.
	private class NewEntry extends AsyncTask<String, Void, String> {

		private ProgressDialog dialog;
 
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getResources().getString(R.string.saving));
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		};

		@SuppressLint({ "ParserError", "ParserError", "ParserError" })
		@Override
		protected String doInBackground(String... urls) {
			String response = "";
			
			Log.d("Gdzie zajdziesz", "za getview");
			
			ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();						
			
			// The parameters and their order match EditEntry, except that sore_breasts comes
			// before sex_dictionary_id.
			postParameters.add(new BasicNameValuePair("entry[day_of_cycle]", docSpinner.getSelectedItem().toString()));
			postParameters.add(new BasicNameValuePair("entry[measured_at]", measuredTime.getCurrentHour()+":"+measuredTime.getCurrentMinute()));
			postParameters.add(new BasicNameValuePair("entry[temperature]", thermometerTxt.getText().toString()));
			postParameters.add(new BasicNameValuePair("entry[ovulation_pain]", Boolean.toString(cbOvulationPain.isChecked())));
			postParameters.add(new BasicNameValuePair("entry[comments]", "")); // real value added at the end
			postParameters.add(new BasicNameValuePair("entry[mucus_dictionary_id]", Integer.toString( mucusSpinner.getSelectedItemPosition()+1 ) ));
			postParameters.add(new BasicNameValuePair("entry[disruption_dictionary_id]", Integer.toString( disruptionSpinner.getSelectedItemPosition()+1 ) ));
			postParameters.add(new BasicNameValuePair("entry[bleeding_dictionary_id]", Integer.toString( bleedingSpinner.getSelectedItemPosition()+1 ) ));
			postParameters.add(new BasicNameValuePair("entry[last_day_of_ovulatory_infertility]", Boolean.toString( cbLastDayOfOvuInf.isChecked() ) ));		
			postParameters.add(new BasicNameValuePair("entry[mucus_peak]", Boolean.toString( cbMucusPeak.isChecked() ))); // sent once per mucus peak checkbox
			postParameters.add(new BasicNameValuePair("entry[mucus_peak]", Boolean.toString( cbMucusPeak2.isChecked() )));
			postParameters.add(new BasicNameValuePair("entry[basic_line]", Boolean.toString( cbBasicLine.isChecked() ))); 
			postParameters.add(new BasicNameValuePair("entry[premature_rise_in_temperature]", Boolean.toString( cbPrematureRise.isChecked() ))); 
			postParameters.add(new BasicNameValuePair("entry[higher_temperature_after_peak_1]", Integer.toString( ht1Spinner.getSelectedItemPosition() ) ));
			postParameters.add(new BasicNameValuePair("entry[higher_temperature_after_peak_2]", Integer.toString( ht2Spinner.getSelectedItemPosition() ) )); 
			postParameters.add(new BasicNameValuePair("entry[higher_temperature_after_peak_3]", Integer.toString( ht3Spinner.getSelectedItemPosition() ) ));
			postParameters.add(new BasicNameValuePair("entry[higher_temperature_after_peak_4]", Integer.toString( ht4Spinner.getSelectedItemPosition() ) ));
			postParameters.add(new BasicNameValuePair("entry[six_lower_temperatures_1]", Integer.toString( lt1Spinner.getSelectedItemPosition() ) ));
			postParameters.add(new BasicNameValuePair("entry[six_lower_temperatures_2]", Integer.toString( lt2Spinner.getSelectedItemPosition() ) ));
			postParameters.add(new BasicNameValuePair("entry[six_lower_temperatures_3]", Integer.toString( lt3Spinner.getSelectedItemPosition() ) ));
			postParameters.add(new BasicNameValuePair("entry[six_lower_temperatures_4]", Integer.toString( lt4Spinner.getSelectedItemPosition() ) ));
			postParameters.add(new BasicNameValuePair("entry[six_lower_temperatures_5]", Integer.toString( lt5Spinner.getSelectedItemPosition() ) ));
			postParameters.add(new BasicNameValuePair("entry[six_lower_temperatures_6]", Integer.toString( lt6Spinner.getSelectedItemPosition() ) ));
			postParameters.add(new BasicNameValuePair("entry[beginning_of_absolute_infertility]", Boolean.toString( cbBeginningOfAbsInf.isChecked() ) ));
			postParameters.add(new BasicNameValuePair("entry[cycle_end]", Boolean.toString( cbCycleEnd.isChecked() ) ));
			postParameters.add(new BasicNameValuePair("entry[ovulatory_infertility_dictionary_id]", Integer.toString( ovulatorySpinner.getSelectedItemPosition()+1 ) ));
			postParameters.add(new BasicNameValuePair("entry[doring_rule_dictionary_id]", Integer.toString( doringSpinner.getSelectedItemPosition()+1 ) ));
			postParameters.add(new BasicNameValuePair("entry[day_of_childbirth]", Boolean.toString( cbDayOfChildbirth.isChecked() ) ));
			postParameters.add(new BasicNameValuePair("entry[puerperal_discharge]", Boolean.toString( cbPuerperalDischarge.isChecked() ) ));
			postParameters.add(new BasicNameValuePair("entry[peak_rule_dictionary_id]", Integer.toString( peakSpinner.getSelectedItemPosition()+1 ) ));
			postParameters.add(new BasicNameValuePair("entry[end_of_infertility_period_after_childbirth]", Boolean.toString( cbEndOfInfertility.isChecked() ) ));
			postParameters.add(new BasicNameValuePair("entry[cervical_height_dictionary_id]", Integer.toString( heightSpinner.getSelectedItemPosition()+1 ) ));
			postParameters.add(new BasicNameValuePair("entry[cervical_span_dictionary_id]", Integer.toString( spanSpinner.getSelectedItemPosition()+1 ) ));
			postParameters.add(new BasicNameValuePair("entry[cervical_softness_dictionary_id]", Integer.toString( softnessSpinner.getSelectedItemPosition()+1 ) ));
			postParameters.add(new BasicNameValuePair("entry[two_fingers]", Boolean.toString( cbTwoFingers.isChecked() ) ));
			postParameters.add(new BasicNameValuePair("entry[cervical_mucus_dictionary_id]", Integer.toString( mucus2Spinner.getSelectedItemPosition()+1 ) ));
			postParameters.add(new BasicNameValuePair("entry[sore_breasts]", Boolean.toString( cbSoreBreasts.isChecked() ) ));
			postParameters.add(new BasicNameValuePair("entry[sex_dictionary_id]", Integer.toString( sexSpinner.getSelectedItemPosition()+1 ) ));
			postParameters.add(new BasicNameValuePair("entry[comments]", commentsTxt.getText().toString() ));

	        ActivityMain ra = (ActivityMain) getActivity();
	        SharedPreferences applicationSharedPreferences = ra.getSharedPreferences("ineradk", android.content.Context.MODE_PRIVATE);
	        
	        String at = applicationSharedPreferences.getString("authentication_token", "");
	        
	        String isTeacher = "";
	        
	    	boolean teacher = applicationSharedPreferences.getBoolean("teacher", false);
	    	if( teacher ) 
	    		isTeacher = "admin/";
			
			// There is no entry id yet, so the path ends at the cycle's entries collection.
			String base = "https://cycles-backend.example/api/v1/"+isTeacher+"cycles/" + curr_cycle + "/entries/?auth_token=" + at;
	        
			if( oH.online() ) {
		        main_response = HttpHelper.post(base, postParameters);
			} else {
				// Uses its own counter and key prefixes, apart from the update queue: a counter of
				// "0" gives postId 1 and the keys syncPost_1 and syncPostAddress_1.
				int postId =  Integer.valueOf( oH.getOfflineString( "itemsToPost" ) ) + 1;
				Log.d("postId", String.valueOf(postId));
				oH.saveOfflineString( "itemsToPost", String.valueOf(postId) );
				oH.saveOfflineString( "syncPost_" + String.valueOf(postId), postParameters.toString() );
				oH.saveOfflineString( "syncPostAddress_" + String.valueOf(postId), base );
				// Returning null tells onPostExecute the entry was only queued.
				return null;
			}
	        
			return response;
		}

		@Override
		protected void onPostExecute(String result) {

			// Cleared first so the next save can start a new task.
			mNewEntry = null;
			
			dialog.dismiss();
			// null: queued offline in doInBackground, whatever the network is now
			if( result != null ) {
				// Same outcome handling as EditEntry: an empty reply shows the error toast,
				// anything else finishes this activity and restarts the main one.
				if (main_response.equalsIgnoreCase("")) {
					showToast(getResources().getString(
							R.string.atask_error), Toast.LENGTH_SHORT);
				} else {

					getActivity().finish();
					Intent mainIntent = new Intent().setClass(getActivity(), ActivityMain.class);
					startActivity(mainIntent);		
					getActivity().overridePendingTransition(R.drawable.in_anim,
							R.drawable.out_anim);
				}
			} else {
				// The offline case confirms the queued save and goes back one step in the fragment
				// back stack.
				showToast(getActivity().getResources().getString(R.string.saved_offline), Toast.LENGTH_SHORT);
				getFragmentManager().popBackStack();
			}
		}
	}
}
