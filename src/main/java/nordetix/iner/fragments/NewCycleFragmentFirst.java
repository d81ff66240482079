/*
 * Collects a date, begin and end times and a measurement method for a new cycle, then sends them
 * to the server as an HTTP form post when the save menu item is chosen. onCreateView builds the
 * pickers and the method spinner and presets the end time, and onOptionsItemSelected starts the
 * NewCycle task. The task shows a blocking progress dialog, reads the pickers, turns the date and
 * times into timestamp strings, and posts them with the token stored in shared preferences. The
 * task's outcome is passed only through main_response: empty means failure and shows a toast,
 * while any other value marks cycles as present offline and restarts ActivityMain.
 */
package nordetix.iner.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import nordetix.iner.activities.ActivityMain;
import nordetix.iner.helpers.OfflineHelper;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import pl.telmetix.R;

/**
 * The picked times live in mHourB/mMinuteB/mHourE/mMinuteE, which both the picker listeners and
 * the save task write, and main_response is filled by the task in the background and read by
 * onPostExecute.
 */
@SuppressLint({"SetJavaScriptEnabled", "ParserError"})
public class NewCycleFragmentFirst extends SherlockFragment {

    public String contentString;
    // Used only after a successful save, to record the "emptyCycles" flag as "false".
    OfflineHelper oH;

    TimePicker bp;
    TimePicker tp;

    // An empty string stands for failure and any non-empty body for success; onPostExecute decides
    // on this value alone.
    public String main_response;
    public String noteId;
    // Kept so showToast can cancel the previous toast before showing a new one.
    public Toast mToast;
    // Hours are 0–23, as TimePicker reports them; the save task overwrites all four from the
    // pickers before use.
    private int mHourB, mMinuteB, mHourE, mMinuteE;

    Spinner measurementMethod;

    public void onCreate(Bundle savedInstanceState) {
        // A retained instance keeps oH, main_response and the other fields across configuration
        // changes, while the view and its pickers are rebuilt by onCreateView.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
        oH = new OfflineHelper(getActivity());
        setHasOptionsMenu(true);
    }

    public void onResume() {
        // The host must be ActivityMain, or the cast throws ClassCastException.
        ActivityMain ra = (ActivityMain) getActivity();
        ra.setTitle(getResources().getString(R.string.new_cycle));
        ra.registerContent(this);
        super.onResume();
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items added by others, so only this fragment's save action shows.
        menu.clear();
        inflater.inflate(R.menu.menu_new_cycle, menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        switch (item.getItemId()) {
            case R.id.new_cycle_save_btn:
                // Clearing focus commits a value still being typed into a picker's text field
                // before the task reads it.
                tp.clearFocus();
                bp.clearFocus();

                // Each press starts a new task; doInBackground ignores the string argument.
                NewCycle task = new NewCycle();
                task.execute("");

                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    @Override
    @SuppressLint("ParserError")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View gv = inflater.inflate(R.layout.fragment_new_cycle, null);
        final ActivityMain ra = (ActivityMain) getActivity();

        // List order matters: the selected position plus one is sent as the method id, so mouth is
        // 1, per rectum 2 and vaginally 3.
        ArrayList<String> array_spinner = new ArrayList<String>();
        array_spinner.add(getResources().getString(R.string.mouth));
        array_spinner.add(getResources().getString(R.string.per_rectum));
        array_spinner.add(getResources().getString(R.string.vaginally));

        bp = (TimePicker) gv.findViewById(R.id.beginPicker);
        tp = (TimePicker) gv.findViewById(R.id.endPicker);
        // The listeners keep the fields in step while the user edits; the save task reads the
        // pickers directly anyway.
        bp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                mHourB = hourOfDay;
                mMinuteB = minute;
            }
        });
        tp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                mHourE = hourOfDay;
                mMinuteE = minute;
            }
        });

        measurementMethod = (Spinner) gv.findViewById(R.id.spinner);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ra.getApplicationContext(), R.layout.spinner_view,
                array_spinner);
        adapter.setDropDownViewResource(R.layout.spinner_view_drop);

        measurementMethod.setAdapter(adapter);

        // The end picker defaults to an hour and a half after the begin time. Minutes from 30 on
        // take one extra hour and wrap past 59, so 14:10 gives 15:40 and 14:40 gives 16:10.
        tp.setCurrentHour(tp.getCurrentHour() + 1);
        if (tp.getCurrentMinute() > 29) {
            tp.setCurrentHour(tp.getCurrentHour() + 1);
        }
        tp.setCurrentMinute((tp.getCurrentMinute() + 30) % 60);

        DatePicker minDateSelector = (DatePicker) gv.findViewById(R.id.datePicker);

        // setCalendarViewShown exists from API 11 on and is reached by reflection; any failure is
        // ignored and the picker keeps its default look.
        if (Build.VERSION.SDK_INT >= 11) {
            try {
                Method m = minDateSelector.getClass().getMethod(
                        "setCalendarViewShown", boolean.class);
                m.invoke(minDateSelector, false);
            } catch (Exception e) {
            }
        }

        return gv;
    }

    // Adds nothing of its own to the saved state.
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private static String convertStreamToString(InputStream is) {

        /*
         * To convert the InputStream to String we use the
         * BufferedReader.readLine() method. We iterate until the BufferedReader
         * return null which means there's no more data to read. Each line will
         * appended to a StringBuilder and returned as String.
         */
        BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
        // Lines are rejoined with "\n", so the result always ends in a newline when any line was
        // read. A read error returns what was gathered so far, and the stream is closed in every
        // case.
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    // Builds an HTTP/1.1 client with UTF-8 content charset and a thread-safe connection manager
    // that has http on 80 and https on 443. If any step throws, it falls back to a
    // DefaultHttpClient with default settings.
    public HttpClient getNewHttpClient() {
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            return new DefaultHttpClient();
        }
    }

    public void showToast(String txt, int time) {
        // Cancelling first means quick repeated messages replace one another instead of queuing;
        // the toast is shown at top centre.
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(getActivity().getApplicationContext(), txt, time);
        mToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        mToast.show();
    }

    // The saving dialog belongs to the activity of the current view, and goes with that view.
    private ProgressDialog dialog;

    @Override
    public void onDestroyView() {
        // The dialog is dismissed together with the view, so it is not left attached to a window
        // being torn down while the task may still run.
        if (dialog != null) dialog.dismiss();
        super.onDestroyView();
    }

    // Always returns an empty result string; the real outcome travels through main_response.
    private class NewCycle extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getResources().getString(R.string.saving));
            // The dialog cannot be dismissed by back or touch, so the user cannot start a second
            // save while one is pending.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @SuppressLint({"ParserError", "ParserError", "ParserError"})
        protected String doInBackground(String... urls) {
            String response = "";
            // The pickers are looked up again from the current view, since a retained fragment's
            // fields may refer to views from before a rebuild.
            TimePicker bp = (TimePicker) NewCycleFragmentFirst.this.getView().findViewById(R.id.beginPicker);
            TimePicker tp = (TimePicker) NewCycleFragmentFirst.this.getView().findViewById(R.id.endPicker);
            DatePicker minDateSelector = (DatePicker) NewCycleFragmentFirst.this.getView().findViewById(R.id.datePicker);
            Calendar calendar = Calendar.getInstance();
            mHourB = bp.getCurrentHour();
            mHourE = tp.getCurrentHour();
            mMinuteB = bp.getCurrentMinute();
            mMinuteE = tp.getCurrentMinute();
            int day, month, year;
            Log.d("Gdzie zajdziesz", "za getview");
            day = minDateSelector.getDayOfMonth();
            month = minDateSelector.getMonth();
            year = minDateSelector.getYear();
            // DatePicker months start at 0, as Calendar's do, so no shift is needed. The time of
            // day stays at the current clock, seconds included, until hour and minute are set
            // below.
            calendar.set(year, month, day);
            Date date1 = calendar.getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String dateString = sdf.format(date1);
            ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
            // Only hour and minute are replaced, so both timestamps carry the seconds of the
            // moment the task ran.
            calendar.set(Calendar.HOUR_OF_DAY, mHourB);
            calendar.set(Calendar.MINUTE, mMinuteB);
            Date dat2 = calendar.getTime();
            calendar.set(Calendar.HOUR_OF_DAY, mHourE);
            calendar.set(Calendar.MINUTE, mMinuteE);
            // Both timestamps share the picked date, so an end time of 01:00 after a begin of
            // 23:00 is sent as earlier on the same day, not on the next one.
            Date dat3 = calendar.getTime();
            // the phone's own zone, so the server gets the moment that was picked
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            Log.d("LOG: Data 1", sdf1.format(dat2));
            Log.d("LOG: Data 2", sdf1.format(dat3));
            // start_on carries the date alone, while the two measurement fields carry full
            // timestamps with zone offset, such as a "+0100" suffix.
            postParameters.add(new BasicNameValuePair("cycle[start_on]", dateString));
            postParameters.add(new BasicNameValuePair("cycle[start_measurement]", sdf1.format(dat2)));
            postParameters.add(new BasicNameValuePair("cycle[end_measurement]", sdf1.format(dat3)));
            postParameters.add(new BasicNameValuePair("cycle[measurement_method_dictionary_id]", Integer.toString(measurementMethod.getSelectedItemPosition()+1)));
            postParameters.add(new BasicNameValuePair("cycle[thermometer]", "rt\ufffdciowy"));

            ActivityMain ra = (ActivityMain) getActivity();
            SharedPreferences applicationSharedPreferences = ra.getSharedPreferences(
                    "ineradk", Context.MODE_PRIVATE);
            // A missing token gives an empty string, and the request is still sent.
            String at = applicationSharedPreferences.getString("authentication_token", "");
            HttpClient client = getNewHttpClient();
            String endpoint = "https://backend.example/api/v1/cycles/";
            // The token travels as a query parameter, while the cycle fields go in the
            // form-encoded body.
            String base = endpoint + "?auth_token=" + at;
            Log.d("Gdzie zajdziesz", "za base");
            // the token is kept out of the log
            Log.d("REQ1: ", endpoint);
            HttpPost post = new HttpPost(base);
            try {
                // If encoding fails, the post is sent without a body.
                post.setEntity(new UrlEncodedFormEntity(postParameters, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Log.d("Gdzie zajdziesz", "za req");
            HttpResponse resp = null;
            try {
                resp = client.execute(post);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (resp == null) {
                // request failed, reported as an error on the UI thread
                main_response = "";
                return response;
            }
            StatusLine statusLine = resp.getStatusLine();
            HttpEntity entity = resp.getEntity();
            InputStream is = null;
            try {
                is = entity.getContent();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.d("Gdzie zajdziesz", "za is");
            // an unreadable body counts as no answer
            String _response = is == null ? "" : convertStreamToString(is);
            System.out.println("res--  " + _response);
            // Any status below 300 with a non-empty body counts as saved. A 2xx with an empty body
            // still ends as an error, because onPostExecute tests only for emptiness.
            if (statusLine.getStatusCode() < 300) {
                main_response = _response;
            } else {
                main_response = "";
            }
            Log.d("status: ", resp.toString() + "");
            Log.d("Gdzie zajdziesz", "za status");
            return response;
        }

        protected void onPostExecute(String result) {
            dialog.dismiss();
            // On failure the save button in the layout is enabled again.
            if (main_response.equalsIgnoreCase("")) {
                showToast(getResources().getString(R.string.atask_error), Toast.LENGTH_SHORT);
                Button sender = (Button) getView().findViewById(R.id.saveBtn);
                sender.setEnabled(true);
            } else {
                // The current activity is finished before a fresh ActivityMain is started.
                // overridePendingTransition is called after startActivity, so the custom animation
                // applies to that switch.
                oH.saveOfflineString("emptyCycles", "false");
                getActivity().finish();
                Intent mainIntent = new Intent().setClass(
                        getActivity(), ActivityMain.class);
                startActivity(mainIntent);
                getActivity().overridePendingTransition(R.drawable.in_anim, R.drawable.out_anim);
            }
        }
    }
}
