/*
 * Robolectric tests of the cycles screen, opened as fragment id 2. Cycles are created directly
 * through api with the signed-in token, then ActivityMain is started. The tests check the list,
 * the alarm offer, deletion, both new-cycle forms and offline queuing against the fake backend's
 * tables and the shared preferences. Tests that change the default time zone rely on restoreZone
 * to put back the zone captured when the instance was made.
 */
package nordetix.iner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.provider.AlarmClock;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.TimeZone;

import nordetix.iner.activities.ActivityMain;
import nordetix.iner.fragments.FragmentCyclesList;
import nordetix.iner.fragments.NewCycleFragment;
import nordetix.iner.fragments.NewCycleFragmentFirst;
import nordetix.iner.fragments.TableBufferFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.telmetix.R;

/** Cycles list, new cycle, first cycle. */
public class CyclesTest extends AppTestBase {

    /**
     * Authentication token from signIn, set at the start of each test before cycle() is used.
     */
    private String token;
    /**
     * Captured when the test instance is built, before any test changes the default, so
     * restoreZone puts back the JVM default and the Warsaw zone does not leak into other tests.
     */
    private final TimeZone zone = TimeZone.getDefault();

    /**
     * Runs after every test, including those that never touch the zone.
     */
    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Posts one cycle with only its start date and returns the id the backend assigns; token must
     * already be set.
     */
    private String cycle(String startOn) throws Exception {
        return api("POST", "cycles/", token, "cycle[start_on]", startOn).getJSONObject("cycle").getString("id");
    }

    /**
     * Inflates a fresh row view for the position from the list adapter and reads its txtText1, so
     * it shows what the adapter renders even for rows off screen.
     */
    private static String row(ActivityMain main, int position) {
        ListView list = (ListView) main.findViewById(R.id.lista);
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txtText1)).getText().toString();
    }

    /**
     * Three cycles are posted out of date order, and the list must show them newest first; right
     * after start, cycle_id holds the newest. Tapping position 1 opens the middle cycle in a new
     * ActivityMain, with its id and start stored.
     */
    @Test
    public void listShowsNewestFirstAndATapOpensThatCycle() throws Exception {
        token = signIn("Ola", "ola@example.com").getString("authentication_token");
        String december = cycle("2026-12-01");
        cycle("2025-12-20");
        String november = cycle("2026-11-15");
        ActivityMain main = startMain(2);
        ListView list = (ListView) main.findViewById(R.id.lista);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("2026-12-01", row(main, 0));
        assertEquals("2026-11-15", row(main, 1));
        assertEquals("2025-12-20", row(main, 2));
        assertEquals(december, prefs.getString("cycle_id", ""));

        list.performItemClick(null, 1, 1);
        main = follow(main, ActivityMain.class);
        assertTrue(MainTest.content(main) instanceof TableBufferFragment);
        assertEquals(november, prefs.getString("cycle_id", ""));
        assertEquals("2026-11-15", prefs.getString("last_cycle_start", ""));
    }

    /**
     * The offer appears on the first start that has a cycle, and a picker set to 6:45 must produce
     * an ACTION_SET_ALARM intent with hour 6 and minute 45. After reset, a second start with no
     * alert dialog shows the offer is made only once.
     */
    @Test
    public void alarmIsOfferedOnceThenSet() throws Exception {
        token = signIn("Ola", "ola@example.com").getString("authentication_token");
        cycle("2026-12-01");
        ActivityMain main = startMain(2);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.set_alarm), shadowOf(offer).getTitle());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(6, 45);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        Intent alarm = shadowOf(main).getNextStartedActivity();
        assertEquals(AlarmClock.ACTION_SET_ALARM, alarm.getAction());
        assertEquals(6, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(45, alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));

        ShadowAlertDialog.reset();
        startMain(2);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void longPressDeletesAfterConfirmAndTheListReloads() throws Exception {
        token = signIn("Ola", "ola@example.com").getString("authentication_token");
        // Preset here, as in the later tests, so the start matches a user who already has an
        // alarm, and only the alarm test meets the offer dialog.
        prefs.edit().putString("alarm", "alarm_set").commit();
        cycle("2026-11-01");
        String december = cycle("2026-12-01");
        api("POST", "cycles/" + december + "/entries/", token, "entry[day_of_cycle]", "1");
        ActivityMain main = startMain(2);
        ListView list = (ListView) main.findViewById(R.id.lista);
        // Position 0 is the newest cycle, the one that carries an entry. Confirming must delete
        // that cycle and its entry on the backend and reload the same list instance down to the
        // older cycle.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        assertEquals(1, backend.table("cycles").size());
        assertEquals(0, backend.table("entries").size());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("2026-11-01", row(main, 0));
    }

    @Test
    public void newCycleIsPostedWithItsZoneAndListed() throws Exception {
        // Warsaw is fixed so the offset of a December timestamp is known to be +0100.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Warsaw"));
        token = signIn("Ola", "ola@example.com").getString("authentication_token");
        prefs.edit().putString("alarm", "alarm_set").commit();
        cycle("2026-11-01");
        ActivityMain main = startMain(2);
        menu(main, R.id.cycle_add_btn);
        assertTrue(MainTest.content(main) instanceof NewCycleFragment);

        ((DatePicker) main.findViewById(R.id.datePicker)).updateDate(2026, 11, 5);
        ((TimePicker) main.findViewById(R.id.beginPicker)).setCurrentHour(6);
        ((TimePicker) main.findViewById(R.id.beginPicker)).setCurrentMinute(30);
        ((TimePicker) main.findViewById(R.id.endPicker)).setCurrentHour(7);
        ((TimePicker) main.findViewById(R.id.endPicker)).setCurrentMinute(15);
        ((Spinner) main.findViewById(R.id.spinner)).setSelection(2);
        // DatePicker months start at 0, so month argument 11 is posted as month 12 on day 5.
        // Spinner position 2 is posted as measurement method id 3. Table index 1 is the new cycle
        // because one cycle was posted before.
        menu(main, R.id.new_cycle_save_btn);

        JSONObject posted = backend.table("cycles").get(1);
        assertEquals("2026-12-05", posted.getString("start_on"));
        assertTrue(posted.getString("start_measurement").startsWith("2026-12-05T06:30"));
        assertTrue(posted.getString("start_measurement").endsWith("+0100"));
        assertTrue(posted.getString("end_measurement").startsWith("2026-12-05T07:15"));
        assertEquals("3", posted.getString("measurement_method_dictionary_id"));
        assertTrue(MainTest.content(main) instanceof FragmentCyclesList);
        // After the save the content returns to the list, with the new cycle first as the newest.
        assertEquals("2026-12-05", row(main, 0));
    }

    @Test
    public void withoutCyclesTheFirstOneIsPostedOverHttpsAndTheChartOpens() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Warsaw"));
        token = signIn("Ola", "ola@example.com").getString("authentication_token");
        ActivityMain main = startMain(2);
        // With no cycles the list shows the tap-to-create view and the first-cycle dialog.
        // Accepting the dialog adds NewCycleFragmentFirst under the tag "second" instead of
        // putting it in the content frame.
        assertTrue(MainTest.content(main).getView().findViewById(R.id.rl_tap_to_create) != null);
        AlertDialog firstCycle = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.first_cycle), shadowOf(firstCycle).getTitle());
        firstCycle.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("second") instanceof NewCycleFragmentFirst);

        ((DatePicker) main.findViewById(R.id.datePicker)).updateDate(2026, 11, 10);
        menu(main, R.id.new_cycle_save_btn);
        assertEquals("2026-12-10", backend.table("cycles").get(0).getString("start_on"));
        assertTrue(backend.table("cycles").get(0).getString("end_measurement").endsWith("+0100"));
        // Saving the first cycle stores emptyCycles as the string "false", and the app then moves
        // to a new ActivityMain showing that cycle's chart.
        assertEquals("false", prefs.getString("emptyCycles", ""));
        main = follow(main, ActivityMain.class);
        assertTrue(MainTest.content(main) instanceof TableBufferFragment);
        assertEquals("2026-12-10", prefs.getString("last_cycle_start", ""));
    }

    @Test
    public void aListLeftWhileLoadingShowsOnTheNextOpenAndAPortalPageIsAnError() throws Exception {
        token = signIn("Ola", "ola@example.com").getString("authentication_token");
        prefs.edit().putString("alarm", "alarm_set").commit();
        cycle("2026-12-01");
        // This activity is set up and destroyed at once, before anything is settled. The next
        // start must still list the cycle, so a load abandoned with its screen neither blocks nor
        // empties the next one.
        ActivityController<ActivityMain> left = Robolectric.buildActivity(ActivityMain.class,
                new Intent(app, ActivityMain.class).putExtra("fragmentId", 2)).setup();
        left.pause().stop().destroy();
        ActivityMain main = startMain(2);
        assertEquals(1, ((ListView) main.findViewById(R.id.lista)).getAdapter().getCount());
        assertEquals("2026-12-01", row(main, 0));

        // portalPage is set only for this start, and the list load must then end in the
        // atask_error toast.
        backend.portalPage = PORTAL_PAGE;
        try {
            startMain(2);
        } finally {
            backend.portalPage = null;
        }
        assertEquals(text(R.string.atask_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCycleQueuedOfflineStaysSavedOfflineWhenTheNetworkReturnsMeanwhile() throws Exception {
        token = signIn("Ola", "ola@example.com").getString("authentication_token");
        prefs.edit().putString("alarm", "alarm_set").commit();
        cycle("2026-11-01");
        ActivityMain main = startMain(2);
        menu(main, R.id.cycle_add_btn);
        // clickMenuItem replaces menu here so nothing settles and the save stays queued. The
        // network is cut, exactly one pending task runs offline, and the network returns before
        // the main looper delivers the result. The cycle must then be counted in itemsToPost as 1,
        // and the backend must still hold only the first cycle.
        shadowOf(main).clickMenuItem(R.id.new_cycle_save_btn);
        goOffline();
        executor.runNext();
        goOnline();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(text(R.string.saved_offline), ShadowToast.getTextOfLatestToast());
        assertEquals("1", prefs.getString("itemsToPost", ""));
        assertEquals(1, backend.table("cycles").size());
    }
}
