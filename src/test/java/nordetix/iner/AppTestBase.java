/*
 * Base for the Robolectric tests. Before each test it starts and resets the backend and swaps the
 * AsyncTask executor for a paused one, so background work runs only when settle() drains it. It
 * binds the billing intent to UnpaidBillingService and writes the preferences the app expects
 * after its splash screen. The helpers start activities, switch the network on or off, call the
 * backend and click or type.
 */
package nordetix.iner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nordetix.iner.activities.ActivityMain;
import nordetix.iner.helpers.HttpHelper;
import nordetix.iner.stubs.BackendStub;
import nordetix.iner.stubs.UnpaidBillingService;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The app in Robolectric against the backend stand-in, with the billing stand-in bound. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** What a captive portal answers to every call, for backend.portalPage. */
    protected static final String PORTAL_PAGE = "<html>Zaloguj się do sieci</html>";

    protected BackendStub backend;
    protected PausedExecutorService executor;
    protected SharedPreferences prefs;
    protected android.app.Application app;

    @Before
    public void startHost() throws Exception {
        backend = BackendStub.start();
        backend.reset();
        executor = new PausedExecutorService();
        // With the paused executor, a test can stop between tasks and look at the state in
        // between, as ChartTest does.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // The intent must match ActivityMain's bind intent in action and package, or
        // ActivityMain's bindService would not get this service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "UnpaidBillingService"), new UnpaidBillingService());
        // The same preferences file the app reads and writes.
        prefs = app.getSharedPreferences("ineradk", Context.MODE_PRIVATE);
        // as ActivitySplash leaves them
        prefs.edit().putString("itemsToPost", "0").putString("itemsToPut", "0").putString("emptyCycles", "false")
                .putString("emptyNotes", "false").putString("emptyInter", "false").commit();
    }

    /** Runs the queued background tasks one by one, each followed by what it posts to the UI. */
    protected void settle() {
        // Idling first runs pending UI work, such as onPreExecute, before any task. The loop ends
        // only when runNext finds nothing, so tasks queued by an earlier task's onPostExecute also
        // run.
        shadowOf(Looper.getMainLooper()).idle();
        while (executor.runNext()) shadowOf(Looper.getMainLooper()).idle();
    }

    protected void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app sees itself as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    protected void goOnline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    protected JSONObject signIn(String name, String email) throws Exception {
        // Writes the token, name and email as a login would, so the app starts signed in without
        // the login screen.
        JSONObject user = backend.addUser(name, email, "sekret1");
        prefs.edit().putString("authentication_token", user.getString("authentication_token"))
                .putString("display_name", name).putString("email", email).commit();
        return user;
    }

    protected ActivityMain startMain(Integer fragmentId) {
        Intent intent = new Intent(app, ActivityMain.class);
        // null leaves the extra out, so ActivityMain shows the chart.
        if (fragmentId != null) intent.putExtra("fragmentId", fragmentId);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
        settle();
        return main;
    }

    /** Starts what the activity started last, as Android would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // If nothing was started, next is null and the test fails with an exception rather than on
        // this assert.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, next).setup().get();
        settle();
        return activity;
    }

    /** A backend call made with the app's own HttpHelper, for the data a test starts from. */
    protected JSONObject api(String method, String path, String token, String... pairs) throws Exception {
        String url = "https://app-backend.example/api/v1/" + path + "?auth_token=" + token;
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        // Pairs alternate name and value; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) form.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
        // Any method other than POST, PUT or DELETE is sent as GET.
        String answer = method.equals("POST") ? HttpHelper.post(url, form) : method.equals("PUT") ? HttpHelper.put(url, form)
                : method.equals("DELETE") ? HttpHelper.delete(url) : HttpHelper.get(url);
        // A JSON array is wrapped under "list", so "[1]" becomes {"list":[1]}. A status-code
        // answer such as "422" is not JSON and throws.
        return new JSONObject(answer.startsWith("[") ? "{\"list\":" + answer + "}" : answer);
    }

    protected void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected String text(int stringId) {
        return app.getString(stringId);
    }

    protected void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // settle() runs whatever the click queued before the test goes on.
        view.performClick();
        settle();
    }

    protected void menu(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        settle();
    }
}
