/*
 * Lets the user record a new cycle: a date, the begin and end times of a measurement and a
 * measurement method. The save menu item starts the NewCycle background task. That task reads the
 * widgets, builds POST parameters and either posts them through HttpHelper or, when OfflineHelper
 * reports no connection, queues them as numbered offline entries. onPostExecute then reports the
 * outcome and pops the fragment off the back stack. The host activity must be an ActivityMain,
 * because it is cast to that type throughout.
 */
package nordetix.iner.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import nordetix.iner.activities.ActivityMain;
import nordetix.iner.helpers.HttpHelper;
import nordetix.iner.helpers.OfflineHelper;

import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

import pl.telmetix.R;

@SuppressLint({ "SetJavaScriptEnabled", "ParserError" })
public class NewCycleFragment extends SherlockFragment
{
	// Held so that showToast can cancel the previous toast before showing a new one.
	public Toast mToast;
	// Begin-time picker; it is paired with tp, the end-time picker.
	TimePicker bp;
	TimePicker tp;
	Spinner measurementMethod;
	public String contentString;
	public String main_response;
	public String noteId;
	OfflineHelper oH;
	// Set by the picker listeners, but doInBackground overwrites them from the pickers themselves
	// before use, so the picker values are what get sent.
	private int mHourB;
	private int mHourE;
	private int mMinuteB;
	private int mMinuteE;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The retained instance keeps fields such as oH and mToast across configuration changes
		// instead of recreating them.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);
		oH = new OfflineHelper(getActivity());
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume()
	{
		ActivityMain activity = (ActivityMain) getActivity();
		// The title is reset each time the fragment becomes visible, because the activity title is
		// shared with other screens.
		activity.setTitle(getResources().getString(R.string.new_cycle));
		activity.registerContent(this);
		super.onResume();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Clearing first leaves only this fragment's menu items, not items added by whatever was
		// shown before.
		menu.clear();
		inflater.inflate(R.menu.menu_new_cycle, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retVal = true;
		switch (item.getItemId())
		{
		case R.id.new_cycle_save_btn:
		{
			// Dropping focus commits a value still being typed into a picker's text field before
			// the task reads it.
			tp.clearFocus();
			bp.clearFocus();
			NewCycle task = new NewCycle();
			task.execute(new String[] { "" });
			break;
		}
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}
		return retVal;
	}

	private class NewCycle extends AsyncTask<String, Void, String>
	{
		private ProgressDialog dialog;

		protected void onPreExecute()
		{
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getResources().getString(R.string.saving));
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		@SuppressLint({ "ParserError", "ParserError", "ParserError" })
		@Override
		protected String doInBackground(String... urls)
		{
			String response1 = "";

			// Local pickers shadow the fields; the values are read through getView(), so the view
			// must still exist when the task runs.
			TimePicker bp = (TimePicker) getView().findViewById(R.id.beginPicker);
			TimePicker tp = (TimePicker) getView().findViewById(R.id.endPicker);
			DatePicker dp = (DatePicker) getView().findViewById(R.id.datePicker);

			Calendar cal = Calendar.getInstance();

			mHourB = bp.getCurrentHour();
			mHourE = tp.getCurrentHour();
			mMinuteB = bp.getCurrentMinute();
			mMinuteE = tp.getCurrentMinute();

			Log.d("Gdzie zajdziesz", "za getview");

			int day = dp.getDayOfMonth();
			int month = dp.getMonth();
			int year = dp.getYear();

			// DatePicker months are zero-based like Calendar's, so they pass straight through. The
			// time of day stays at "now" until it is overwritten below.
			cal.set(year, month, day);
			Date date1 = cal.getTime();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			String formatedDate1 = formatter.format(date1);

			ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();

			// Begin and end share the picked day, and the seconds still come from the current
			// time. An end of 08:00 with a begin of 09:00 yields an end before the start; nothing
			// here reorders them.
			cal.set(Calendar.HOUR_OF_DAY, mHourB);
			cal.set(Calendar.MINUTE, mMinuteB);
			Date d1 = cal.getTime();

			cal.set(Calendar.HOUR_OF_DAY, mHourE);
			cal.set(Calendar.MINUTE, mMinuteE);
			Date d2 = cal.getTime();

			// the phone's own zone, so the server gets the moment that was picked
			SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

			Log.d("LOG: Data 1", formatter2.format(d1));
			Log.d("LOG: Data 2", formatter2.format(d2));

			postParameters.add(new BasicNameValuePair("cycle[start_on]", formatedDate1));
			postParameters.add(new BasicNameValuePair("cycle[start_measurement]", formatter2.format(d1)));
			postParameters.add(new BasicNameValuePair("cycle[end_measurement]", formatter2.format(d2)));
			// Spinner positions 0, 1 and 2 become ids 1, 2 and 3, so the order of array_spinner in
			// onCreateView fixes which id each method sends.
			postParameters.add(new BasicNameValuePair("cycle[measurement_method_dictionary_id]", Integer
					.toString(measurementMethod.getSelectedItemPosition() + 1)));
			postParameters.add(new BasicNameValuePair("cycle[thermometer]", "rt\ufffdciowy"));

			ActivityMain activity1 = (ActivityMain) getActivity();
			SharedPreferences mPrefs1 = activity1.getSharedPreferences("ineradk", Context.MODE_PRIVATE);
			String auth = mPrefs1.getString("authentication_token", "");

			String address = "https://cycles-backend.example/api/v1/cycles/?auth_token=" + auth;

			if (oH.online())
			{
				main_response = HttpHelper.post(address, postParameters);
			}
			else
			{
				// queue the request so it can be sent once the device is online again
				int itemsToPost = Integer.valueOf(oH.getOfflineString("itemsToPost")) + 1;
				Log.d("postId", String.valueOf(itemsToPost));
				oH.saveOfflineString("itemsToPost", String.valueOf(itemsToPost));
				// Only the list's string form is stored, not the NameValuePair objects.
				oH.saveOfflineString("syncPost_" + String.valueOf(itemsToPost), postParameters.toString());
				oH.saveOfflineString("syncPostAddress_" + String.valueOf(itemsToPost), address);
				// Returning null tells onPostExecute that the request was queued rather than sent.
				return null;
			}

			// Online, this is always the empty string, and the server's reply is read from
			// main_response instead.
			return response1;
		}

		@Override
		protected void onPostExecute(String result)
		{
			dialog.dismiss();
			// null: queued offline in doInBackground, whatever the network is now
			if (result != null)
			{
				// An empty reply counts as a failed save. The save button is re-enabled so the
				// user can try again.
				if (main_response.equalsIgnoreCase(""))
				{
					showToast(getResources().getString(R.string.atask_error), Toast.LENGTH_SHORT);
					Button saveBtn = (Button) getView().findViewById(R.id.saveBtn);
					saveBtn.setEnabled(true);
				}
				else
				{
					// A successful post marks that cycles now exist, for whatever reads the
					// "emptyCycles" offline flag.
					oH.saveOfflineString("emptyCycles", "false");
					getFragmentManager().popBackStack();
				}
			}
			else
			{
				ActivityMain activity1 = (ActivityMain) getActivity();
				showToast(activity1.getResources().getString(R.string.saved_offline), Toast.LENGTH_SHORT);
				getFragmentManager().popBackStack();
			}
		}
	}

	@Override
	@SuppressLint("ParserError")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_new_cycle, null);

		ActivityMain activity1 = (ActivityMain) getActivity();

		// spinner
		ArrayList<String> array_spinner = new ArrayList<String>();
		array_spinner.add(getResources().getString(R.string.mouth));
		array_spinner.add(getResources().getString(R.string.per_rectum));
		array_spinner.add(getResources().getString(R.string.vaginally));

		bp = (TimePicker) rootView.findViewById(R.id.beginPicker);
		tp = (TimePicker) rootView.findViewById(R.id.endPicker);

		bp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
		{

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
			{
				mHourB = hourOfDay;
				mMinuteB = minute;
			}
		});

		tp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
		{

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
			{
				mHourE = hourOfDay;
				mMinuteE = minute;
			}
		});

		measurementMethod = (Spinner) rootView.findViewById(R.id.spinner);

		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(activity1.getApplicationContext(),
				R.layout.spinner_view, array_spinner);
		spinnerAdapter.setDropDownViewResource(R.layout.spinner_view_drop);
		measurementMethod.setAdapter(spinnerAdapter);

		// Presets the end 90 minutes after the current picker time. From 14:40, the hour becomes
		// 15, then 16 because 40 > 29, and the minute becomes (40+30)%60 = 10, giving 16:10. From
		// 14:20 the result is 15:50.
		tp.setCurrentHour(tp.getCurrentHour() + 1);
		if (tp.getCurrentMinute() > 29)
		{
			tp.setCurrentHour(tp.getCurrentHour() + 1);
		}
		tp.setCurrentMinute((tp.getCurrentMinute() + 30) % 60);

		// setCalendarViewShown exists only from API 11, so it is called by reflection. Any failure
		// is swallowed, leaving the picker's default look.
		if (Build.VERSION.SDK_INT >= 11)
		{
			DatePicker minDateSelector = (DatePicker) rootView.findViewById(R.id.datePicker);
			try
			{
				Method method = minDateSelector.getClass().getMethod("setCalendarViewShown", boolean.class);
				method.invoke(minDateSelector, false);
			}
			catch (Exception e)
			{
				// ignore exception
			}
		}

		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	// convert InputStream to String
	private static String convertStreamToString(InputStream is)
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
		StringBuilder sb = new StringBuilder();
		String line = null;
		try
		{
			while ((line = reader.readLine()) != null)
			{
				sb.append(line + "\n");
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				is.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	// Builds an HTTP/1.1 client with UTF-8 content and a thread-safe connection manager, with only
	// the "http" scheme on port 80 registered. If any setup step throws, a default client is
	// returned instead.
	public HttpClient getNewHttpClient()
	{
		try
		{
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			return new DefaultHttpClient(ccm, params);
		}
		catch (Exception e)
		{
			return new DefaultHttpClient();
		}
	}

	public void showToast(String txt, int time)
	{
		// Cancelling the previous toast keeps repeated messages from queuing up one after another.
		if (mToast != null)
		{
			mToast.cancel();
		}

		// The application context is used so the toast does not hold on to the activity.
		mToast = Toast.makeText(
				getActivity().getApplicationContext(),
				txt,
				time);
		mToast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 0);
		mToast.show();
	}
}
