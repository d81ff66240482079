/*
 * Lists the user's cycles in a ListView, loading them from the server in a GetCycles task when
 * online and from OfflineHelper's stored list when offline, and switching to an empty-cycles
 * layout when the stored emptyCycles flag is not "false". Tapping a row makes it the current cycle
 * and restarts ActivityMain; a long press offers deletion through a DeleteCycle task, which
 * reloads the list when the server answers. Both tasks share the cycleID and main_response fields
 * with the fragment, and each clears its own task field when done so its run method can start it
 * again. After a non-empty load the newest cycle becomes current, and if no alarm is recorded the
 * user can set one through the system alarm clock.
 */
package nordetix.iner.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.AlarmClock;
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
import android.widget.TimePicker;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import nordetix.iner.activities.ActivityMain;
import nordetix.iner.helpers.FragmentHelper;
import nordetix.iner.helpers.HttpHelper;
import nordetix.iner.helpers.OfflineHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.telmetix.R;

@SuppressLint({ "ParserError", "ParserError", "ParserError", "ParserError" })
public class FragmentCyclesList extends SherlockFragment {

	// Id of the row picked by a long press; DeleteCycle reads it on its background thread, so it
	// must be set before runDeleteCycle is called.
	public String cycleID;
	// Each row maps id, measurement_method_dictionary_id, start_on, start_measurement and
	// end_measurement to strings; GridAdapter reads this field on every call, so reassigning the
	// field redirects the adapter to the new list.
	ArrayList<HashMap<String, String>> cyclesList;
	private ListView list_view;
	public GridAdapter adapter;
	private OfflineHelper oH;
	// Raw response of whichever task ran last; an empty string is treated as a failed request.
	public String main_response;
	private LinearLayout loading_progress;
	// Non-null only while a task runs: the run methods use it to refuse a second parallel task,
	// and onCreateView uses it to keep the spinner showing.
	private GetCycles mGetCycles = null;
	private DeleteCycle mDeleteCycle = null;

	private void runGetCycles() {
		if (mGetCycles == null) {
			mGetCycles = new GetCycles();
			mGetCycles.execute("");
		}

	}

	private void runDeleteCycle() {
		if (mDeleteCycle == null) {
			mDeleteCycle = new DeleteCycle();
			mDeleteCycle.execute("");
		}

	}

	public Toast mToast;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The instance, with its running tasks and list, survives activity re-creation, so a
		// rebuilt view can pick up a task that is still in flight.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onResume() {
		// The host must be ActivityMain, otherwise this cast throws.
		ActivityMain ra = (ActivityMain) getActivity();
		ra.setTitle(getResources().getString(R.string.cycles));
		ra.registerContent(this);

		super.onResume();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Drops any items already in the menu so only the cycle menu is shown.
		menu.clear();
		inflater.inflate(R.menu.menu_cycle, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.cycle_add_btn:
			FragmentHelper.switchFragment(R.id.content_frame, getFragmentManager(), new NewCycleFragment());
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.loading_list, null);

		loading_progress = (LinearLayout) rootView.findViewById(R.id.loading_status);
		list_view = (ListView) rootView.findViewById(R.id.lista);

		// A task kept from before re-creation is still running, so the spinner replaces the list
		// until it finishes.
		if (mGetCycles != null || mDeleteCycle != null) {
			loading_progress.setVisibility(View.VISIBLE);
			list_view.setVisibility(View.GONE);
		}
		oH = new OfflineHelper(getActivity());
		ActivityMain ra = (ActivityMain) getActivity();
		cyclesList = new ArrayList<HashMap<String, String>>();
		// Created before the online check; the offline branch then swaps cyclesList for the stored
		// list, which the adapter follows because it reads the field.
		adapter = new GridAdapter();

		// The server is only asked when online and the stored flag says cycles exist; offline, the
		// last saved list is shown instead.
		if (oH.online()) {
			if (oH.getOfflineString("emptyCycles").equals("false"))
				runGetCycles();
		} else
			cyclesList = oH.getOfflineCyclesList();

		ra.setTitle(getResources().getString(R.string.cycles));

		// The stored flag picks the layout: "false" builds the list, any other value builds the
		// empty-cycles screen.
		if (oH.getOfflineString("emptyCycles").equals("false")) {

			list_view.setClickable(true);

			list_view.setOnItemClickListener((new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
					// The tapped cycle is saved both as cycle_id and last_cycle, with its start
					// date, before the main activity is restarted.
					oH.saveOfflineString("cycle_id", cyclesList.get(position).get("id").toString());
					oH.saveOfflineString("last_cycle", cyclesList.get(position).get("id").toString());
					oH.saveOfflineString("last_cycle_start", cyclesList.get(position).get("start_on").toString());

					getActivity().finish();
					Intent mainIntent = new Intent().setClass(getActivity(), ActivityMain.class);
					startActivity(mainIntent);
					getActivity().overridePendingTransition(R.drawable.in_anim, R.drawable.out_anim);

				}

			}));

			list_view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
					// Deletion needs the network; offline, only the saved_offline message is
					// shown.
					if (oH.online()) {
						HashMap<String, String> map = cyclesList.get(position);
						cycleID = map.get("id").toString();

						AlertDialog alertDialog = new AlertDialog.Builder(ra).create();
						alertDialog.setTitle(getResources().getString(R.string.removing_cycle));
						alertDialog.setMessage(getResources().getString(R.string.removing_cycle_message));

						alertDialog.setButton((DialogInterface.BUTTON_POSITIVE), getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								runDeleteCycle();
							}
						});
						alertDialog.setButton((DialogInterface.BUTTON_NEGATIVE), getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});
						alertDialog.show();

					} else {
						showToast(ra.getResources().getString(R.string.saved_offline), Toast.LENGTH_SHORT);
					}

					// Returning true consumes the long press, so the row's normal click does not
					// fire as well.
					return true;
				}
			});

			list_view.setLongClickable(true);

			list_view.setAdapter(adapter);
		} else {
			// Replaces the inflated list layout, so none of the list listeners above are set in
			// this case.
			rootView = inflater.inflate(R.layout.fragment_empty_cycles, null);
			rootView.findViewById(R.id.rl_tap_to_create).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (oH.online())
						FragmentHelper.switchFragment(R.id.content_frame, getFragmentManager(), new NewCycleFragment());
					else
						showToast(ra.getResources().getString(R.string.saved_offline), Toast.LENGTH_SHORT);
				}
			});
			// Shown every time the empty layout is built, including after a load that found no
			// cycles.
			showFirstCycleDialog();
		}
		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	public void showToast(String txt, int time) {
		// Cancelling the previous toast keeps only the newest message on screen instead of queuing
		// them.
		if (mToast != null)
			mToast.cancel();

		mToast = Toast.makeText(getActivity().getApplicationContext(), txt, time);
		mToast.setGravity(Gravity.CENTER, 0, 0);
		mToast.show();
	}

	private void showFirstCycleDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(getResources().getString(R.string.first_cycle));
		// Not cancelable, so the user must answer yes or no.
		alertDialogBuilder.setMessage(getResources().getString(R.string.first_cycle_message)).setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Fragment newFragment = new NewCycleFragmentFirst();

						FragmentTransaction transaction = getFragmentManager().beginTransaction();

						// add keeps this fragment underneath, and the back stack entry lets Back
						// remove the new fragment again.
						transaction.add(R.id.content_frame, newFragment, "second");
						transaction.addToBackStack(null);

						transaction.commit();
					}
				}).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	public void setDataAndNotify(ArrayList<HashMap<String, String>> items) {
		// Appends to the current rows rather than replacing them.
		cyclesList.addAll(items);
		adapter.notifyDataSetChanged();
	}

	// Inside the task classes this refers to the task, so the fragment is kept here for GetCycles
	// to detach and re-attach.
	private Fragment mThis = this;

	private class GetCycles extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			list_view.setVisibility(View.GONE);
			loading_progress.setVisibility(View.VISIBLE);
		}

		@SuppressLint("ParserError")
		@Override
		protected String doInBackground(String... params) {
			// read through oH, which keeps its activity when the user has left meanwhile
			String at = oH.getOfflineString("authentication_token");
			// The token is sent as a query parameter; the answer is kept in main_response as well
			// as returned.
			main_response = HttpHelper.get("https://app-backend.example/api/v1/cycles?auth_token=" + at);
			return main_response;
		}

		@Override
		protected void onPostExecute(String result) {
			// Cleared before the activity check, so a later runGetCycles can start a new task even
			// if this result is dropped.
			mGetCycles = null;
			// the user has left this screen: nothing to show the cycles on
			if (getActivity() == null) return;

			if (main_response.equalsIgnoreCase("")) {
				showToast(getResources().getString(R.string.atask_error), Toast.LENGTH_SHORT);
			} else {
				JSONObject jObject = null;
				try {
					jObject = new JSONObject(main_response);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				JSONArray jArray = null;

				try {
					// A response that failed to parse leaves jObject null, which then counts as an
					// error below.
					if (jObject != null) jArray = jObject.getJSONArray("cycles");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// an answer of another shape: reported as an error
				if (jArray == null) {
					showToast(getResources().getString(R.string.atask_error), Toast.LENGTH_SHORT);
				} else if (jArray.length() == 0) {
					loading_progress.setVisibility(View.GONE);

					// Records that the account has no cycles and stores the empty list for offline
					// use.
					oH.saveOfflineString("emptyCycles", "true");
					oH.saveOfflineString("cyclesList", jArray.toString());

					// Re-attach to rebuild the view with the empty-cycles layout
					Fragment currentFragment = mThis;
					FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
					// Detaching and re-attaching runs onCreateView again, which now finds the flag
					// not "false" and builds the empty-cycles layout with the first-cycle dialog.
					fragTransaction.detach(currentFragment);
					fragTransaction.attach(currentFragment);
					fragTransaction.commit();

				} else {
					oH.saveOfflineString("emptyCycles", "false");
					oH.saveOfflineString("cyclesList", jArray.toString());

					for (int i = 0; i < jArray.length(); i++) {
						JSONObject myJSON = null;
						try {
							// Each array element wraps the cycle's fields in a "cycle" object.
							myJSON = jArray.getJSONObject(i).getJSONObject("cycle");
						} catch (JSONException e) {
							e.printStackTrace();
						}

						HashMap<String, String> map = new HashMap<String, String>();
						try {
							map.put("id", myJSON.getString("id"));
							map.put("measurement_method_dictionary_id", myJSON.getString("measurement_method_dictionary_id"));
							map.put("start_on", myJSON.getString("start_on"));
							map.put("start_measurement", myJSON.getString("start_measurement"));
							map.put("end_measurement", myJSON.getString("end_measurement"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Inserting at the front reverses the server order; the sort below sets
						// the final order anyway.
						cyclesList.add(0, map);
					}
					// Newest start date (yyyy-MM-dd) first
					Collections.sort(cyclesList, new Comparator<HashMap<String, String>>() {
						@Override
						public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
							Log.d("IFa", lhs.get("start_on").substring(0, 4));
							Log.d("IFb", rhs.get("start_on").substring(0, 4));
							// Compares year, then month, then day of start_on, always as rhs minus
							// lhs, so later dates sort first; for example, years 3 apart give 3
							// when lhs is the older year, placing rhs ahead.
							if (Integer.parseInt(lhs.get("start_on").substring(0, 4)) != Integer.parseInt(rhs.get("start_on").substring(0, 4))) {
								Log.d("IF1", "ok");
								return Integer.valueOf(rhs.get("start_on").substring(0, 4)) - Integer.valueOf(lhs.get("start_on").substring(0, 4));
							} else {
								if (Integer.valueOf(lhs.get("start_on").substring(5, 7)) != Integer.valueOf(rhs.get("start_on").substring(5, 7))) {
									Log.d("IF2", "ok");
									return Integer.valueOf(rhs.get("start_on").substring(5, 7)) - Integer.valueOf(lhs.get("start_on").substring(5, 7));
								} else {
									Log.d("IF3", "ok");
									return Integer.valueOf(rhs.get("start_on").substring(8, 10)) - Integer.valueOf(lhs.get("start_on").substring(8, 10));
								}
							}
						}
					});

					// After every successful non-empty load the newest cycle becomes the current
					// one, replacing any earlier selection.
					oH.saveOfflineString("cycle_id", cyclesList.get(0).get("id").toString());
					oH.saveOfflineString("last_cycle", cyclesList.get(0).get("id").toString());
					oH.saveOfflineString("last_cycle_start", cyclesList.get(0).get("start_on").toString());

					ActivityMain ra = (ActivityMain) getActivity();
					if (ra != null) {
						SharedPreferences sp = ra.getSharedPreferences("ineradk", Context.MODE_PRIVATE);
						// The default "" means a missing alarm key also brings up the prompt.
						if (sp.getString("alarm", "").equalsIgnoreCase("")) {
							AlertDialog alertDialog = new AlertDialog.Builder(ra).create();
							alertDialog.setTitle(getResources().getString(R.string.set_alarm));
							alertDialog.setMessage(getResources().getString(R.string.set_alarm_message));

							alertDialog.setButton((DialogInterface.BUTTON_POSITIVE), getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									c = Calendar.getInstance();
									pHour = c.get(Calendar.HOUR_OF_DAY);
									pMinute = c.get(Calendar.MINUTE);

									// The picker opens at the current time; false selects the
									// 12-hour display.
									TimePickerDialog tp = new TimePickerDialog(ra, mTimeSetListener, pHour, pMinute, false);
									tp.show();
								}
							});
							alertDialog.setButton((DialogInterface.BUTTON_NEGATIVE), getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {

								}
							});

							alertDialog.show();
						}
						// Only this branch hides the spinner and shows the list again after a
						// load.
						adapter.notifyDataSetChanged();
						loading_progress.setVisibility(View.GONE);
						list_view.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	// Draws only each cycle's start date; rows are fetched from cyclesList by position, not
	// through getItem.
	private class GridAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return cyclesList.size();
		}

		@Override
		public Object getItem(int position) {
			// Always null; click handlers read cyclesList by position instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Inflates a row only when there is no recycled view to reuse.
				convertView = getActivity().getLayoutInflater().inflate(R.layout.main_menu_item, parent, false);
			}
			String txtPoczatekCyklu = cyclesList.get(position).get("start_on").toString();

			final TextView txt1 = (TextView) convertView.findViewById(R.id.txtText1);

			txt1.setText(txtPoczatekCyklu);
			return convertView;
		}
	}

	private class DeleteCycle extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			list_view.setVisibility(View.GONE);
			loading_progress.setVisibility(View.VISIBLE);
		}

		@SuppressLint("ParserError")
		@Override
		protected String doInBackground(String... params) {
			String result = "";
			Log.d("Gdzie zajdziesz", "za getview");
			String at = oH.getOfflineString("authentication_token");
			// Deletes the cycle whose id the long press stored in cycleID; the server's answer
			// goes to main_response.
			main_response = HttpHelper.delete("https://app-backend.example/api/v1/cycles/" + cycleID + "?auth_token=" + at);
			// The returned value is always empty; onPostExecute judges success by main_response.
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			mDeleteCycle = null;
			if (getActivity() == null) return;
			loading_progress.setVisibility(View.GONE);
			list_view.setVisibility(View.VISIBLE);
			// The spinner is hidden above in both branches, before the response is checked.
			if (main_response.equalsIgnoreCase("")) {
				showToast(getResources().getString(R.string.atask_error), Toast.LENGTH_SHORT);

				((Button) getView().findViewById(R.id.saveBtn)).setEnabled(true);
			} else {
				// A fresh empty list is shown at once, then GetCycles reloads the remaining cycles
				// from the server.
				cyclesList = new ArrayList<HashMap<String, String>>();
				adapter.notifyDataSetChanged();
				runGetCycles();

			}
		}
	}

	private int pHour;
	private int pMinute;
	public Calendar c;
	static final int TIME_DIALOG_ID = 0;

	// Run when the user confirms a time in the picker opened from the alarm prompt.
	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			pHour = hourOfDay;
			pMinute = minute;
			// Records that an alarm was set before handing the chosen time to the system alarm
			// clock.
			oH.saveOfflineString("alarm", "alarm_set");
			Intent i = new Intent(AlarmClock.ACTION_SET_ALARM);
			i.putExtra(AlarmClock.EXTRA_MESSAGE, "INER Alarm");
			i.putExtra(AlarmClock.EXTRA_HOUR, pHour);
			i.putExtra(AlarmClock.EXTRA_MINUTES, pMinute);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
		}
	};
}
