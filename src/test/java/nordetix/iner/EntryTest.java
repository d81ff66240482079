/*
 * Robolectric tests of the entry screen, reached by tapping a day on the cycle chart. openDay
 * builds a signed-in user with a cycle and one filled day through api, starts the default screen
 * and taps the chosen day. The tests read fields back with shown, switch days and tabs with touch,
 * and save or remove through the menu. Afterwards they check what the fake backend's entries table
 * holds.
 */
package nordetix.iner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import nordetix.iner.activities.ActivityLogin;
import nordetix.iner.activities.ActivityMain;
import nordetix.iner.fragments.EntryFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pl.telmetix.R;

/** Entry add, edit and remove. */
public class EntryTest extends AppTestBase {

    /**
     * Set by openDay, or for the student in the teacher test.
     */
    private String token;
    private String cycleId;

    /** Opens, by a tap on the chart, a day of a cycle started on 1 December with day 2 filled in. */
    private ActivityMain openDay(int day) throws Exception {
        token = signIn("Ola", "ola@example.com").getString("authentication_token");
        cycleId = api("POST", "cycles/", token, "cycle[start_on]", "2026-12-01").getJSONObject("cycle").getString("id");
        // Day 2 gets a temperature, a measured time of 7:5, mucus id 3, sore breasts and a
        // higher-temperature value of 4. The tests read these back or check that they survive a
        // save.
        api("POST", "cycles/" + cycleId + "/entries/", token, "entry[day_of_cycle]", "2", "entry[temperature]", "36.6",
                "entry[measured_at]", "7:5", "entry[mucus_dictionary_id]", "3", "entry[sore_breasts]", "true",
                "entry[higher_temperature_after_peak_1]", "4", "entry[comments]", "");
        ActivityMain main = startMain(null);
        // The x coordinate is 50 plus 30 per day, aimed at the middle of the day: day 2 gives 50 +
        // 1.5 × 30 = 95, and day 5 gives 185.
        ChartTest.tap(MainTest.content(main).getView(), 50 + (day - 0.5f) * 30);
        settle();
        assertTrue(MainTest.content(main) instanceof EntryFragment);
        return main;
    }

    private static void touch(ActivityMain main, int id) {
        // Only an ACTION_DOWN at (1,1) is sent, with no matching UP, so the views driven this way
        // must act on touch down.
        long now = SystemClock.uptimeMillis();
        main.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    private static String shown(ActivityMain main, int id) {
        View view = main.findViewById(id);
        // Spinners report their selected item and other views their text, so either kind can be
        // compared with one string.
        return view instanceof Spinner ? ((Spinner) view).getSelectedItem().toString() : ((TextView) view).getText().toString();
    }

    @Test
    public void anEntryReadBackFillsTheFieldsAndTheDayFollowsTheDate() throws Exception {
        ActivityMain main = openDay(2);
        // The stored mucus id 3 must show its dictionary label, and the time "7:5" must show as
        // hour 7 and minute 5.
        assertEquals("2", shown(main, R.id.dayOfCycleSpinner));
        assertEquals("36.6", shown(main, R.id.thermometerTxt));
        assertEquals("W - wilgotno", shown(main, R.id.mucusSpinner));
        assertEquals(7, (int) ((TimePicker) main.findViewById(R.id.measuredTime)).getCurrentHour());
        assertEquals(5, (int) ((TimePicker) main.findViewById(R.id.measuredTime)).getCurrentMinute());
        assertTrue(((CheckBox) main.findViewById(R.id.soreBreastsCB)).isChecked());
        assertEquals(text(R.string.edit_entry), main.getTitle());

        // Next moves to day 3, which has no entry, so the fields clear and the title switches to
        // new entry. Two taps back then reach day 1.
        touch(main, R.id.nextBtn);
        assertEquals("03-12-2026", shown(main, R.id.dateTxt));
        assertEquals("3", shown(main, R.id.dayOfCycleSpinner));
        assertEquals("", shown(main, R.id.thermometerTxt));
        assertFalse(((CheckBox) main.findViewById(R.id.soreBreastsCB)).isChecked());
        assertEquals(text(R.string.new_entry), main.getTitle());

        touch(main, R.id.prevBtn);
        touch(main, R.id.prevBtn);
        assertEquals("01-12-2026", shown(main, R.id.dateTxt));
        ((Spinner) main.findViewById(R.id.dayOfCycleSpinner)).setSelection(9);
        // Spinner positions start at day 1, so selection 9 is day 10, and after settle the date
        // follows to the tenth.
        settle();
        assertEquals("10-12-2026", shown(main, R.id.dateTxt));
    }

    @Test
    public void fourTabsSwapTheFieldsShown() throws Exception {
        ActivityMain main = openDay(2);
        ScrollView tabs = (ScrollView) main.findViewById(R.id.scrollView);
        // Each pair is a tab button and a field found only in that tab's layout, looked up inside
        // the ScrollView's single child after the tap.
        int[][] tabFields = { { R.id.interpBtn, R.id.ht1 }, { R.id.birthBtn, R.id.peakSpinner },
                { R.id.neckBtn, R.id.heightSpinner }, { R.id.examBtn, R.id.thermometerTxt } };
        for (int[] tab : tabFields) {
            touch(main, tab[0]);
            assertTrue(tabs.getChildAt(0).findViewById(tab[1]) != null);
        }
        touch(main, R.id.interpBtn);
        // The interpretation tab reads back the 4 posted for higher_temperature_after_peak_1. lt1
        // was never posted and shows the none label.
        assertEquals("4", ((Spinner) main.findViewById(R.id.ht1)).getSelectedItem().toString());
        assertEquals(text(R.string.none), ((Spinner) main.findViewById(R.id.lt1)).getSelectedItem().toString());
    }

    @Test
    public void saveOfANewDayPostsItAndTheChartShowsIt() throws Exception {
        // Day 5 has no entry, so saving must post a new row at index 1. Bleeding position 3 is
        // sent as id 4, and 6:40 is joined to the fifth of the month with a Z suffix.
        ActivityMain main = openDay(5);
        type(main, R.id.thermometerTxt, "36.8");
        ((TimePicker) main.findViewById(R.id.measuredTime)).setCurrentHour(6);
        ((TimePicker) main.findViewById(R.id.measuredTime)).setCurrentMinute(40);
        ((Spinner) main.findViewById(R.id.bleedingSpinner)).setSelection(3);
        type(main, R.id.commentsTxt, "kawa, stres");
        menu(main, R.id.save_btn);

        JSONObject entry = backend.table("entries").get(1);
        assertEquals("5", entry.getString("day_of_cycle"));
        assertEquals("36.8", entry.getString("temperature"));
        assertEquals("2026-12-05T06:40:00Z", entry.getString("measured_at"));
        assertEquals("4", entry.getString("bleeding_dictionary_id"));
        assertEquals("kawa, stres", entry.getString("comments"));
        main = follow(main, ActivityMain.class);
        // After the save opens a new ActivityMain, the cached allEntries preference must already
        // include the new temperature.
        assertTrue(prefs.getString("allEntries", "").contains("36.8"));
    }

    @Test
    public void saveOfAnExistingDayPutsIt() throws Exception {
        ActivityMain main = openDay(2);
        type(main, R.id.thermometerTxt, "36.9");
        menu(main, R.id.save_btn);
        // Day 2 already exists, so the save must update it in place. There is still one row, it
        // has the new temperature, and sore_breasts keeps the true loaded at open.
        assertEquals(1, backend.table("entries").size());
        assertEquals("36.9", backend.table("entries").get(0).getString("temperature"));
        assertEquals("true", backend.table("entries").get(0).getString("sore_breasts"));
    }

    @Test
    public void removeAsksThenDeletes() throws Exception {
        ActivityMain main = openDay(2);
        // close_btn only asks; the row is removed only after the positive answer.
        menu(main, R.id.close_btn);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.remove_entry), shadowOf(ask).getTitle());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, backend.table("entries").size());
    }

    @Test
    public void aTeacherOpensHerStudentsDayFromTheQuestionAndHerSaveGoesToTheTeacherFields() throws Exception {
        // The student is added straight to the backend instead of signing in, so the app signs in
        // only as the teacher, through the login screen's fields and buttons.
        token = backend.addUser("Ola", "ola@example.com", "sekret1").getString("authentication_token");
        cycleId = api("POST", "cycles/", token, "cycle[start_on]", "2026-12-01").getJSONObject("cycle").getString("id");
        api("POST", "cycles/" + cycleId + "/entries/", token, "entry[day_of_cycle]", "2", "entry[temperature]", "36.6");
        api("POST", "interpretations/", token, "interpretation[cycle_id]", cycleId, "interpretation[teacher_id]", "2",
                "interpretation[question]", "Czy to szczyt?");

        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        click(login, R.id.goLoginBtn);
        type(login, R.id.loginTxt, "ewa@nauczyciel.example");
        type(login, R.id.passTxt, "nauczyciel2");
        click(login, R.id.loginBtn);
        follow(login, ActivityMain.class);
        ActivityMain main = startMain(3);
        ListView list = (ListView) MainTest.content(main).getView().findViewById(R.id.lista);
        assertEquals("Cykl: 2026-12-01", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.txtText2)).getText().toString());
        list.performItemClick(null, 0, 0);
        settle();
        menu(main, R.id.cycle_btn);
        main = follow(main, ActivityMain.class);
        // Day 2 again: 50 + 1.5 × 30 = 95.
        ChartTest.tap(MainTest.content(main).getView(), 50 + 1.5f * 30);
        settle();
        assertTrue(MainTest.content(main) instanceof EntryFragment);
        assertEquals("36.6", shown(main, R.id.thermometerTxt));

        touch(main, R.id.birthBtn);
        ((Spinner) main.findViewById(R.id.peakSpinner)).setSelection(4);
        menu(main, R.id.save_btn);
        // As the teacher, the peak choice at position 4 goes to peak_rule_dictionary_teacher_id as
        // 5. The student's own peak field stays "null", and her temperature is sent unchanged.
        JSONObject entry = backend.table("entries").get(0);
        assertEquals("5", entry.getString("peak_rule_dictionary_teacher_id"));
        assertEquals("36.6", entry.getString("temperature"));
        assertEquals("null", entry.getString("peak_rule_dictionary_id"));
    }

    @Test
    public void withoutAnAnswerTheEntryStaysAndTheUserIsTold() throws Exception {
        ActivityMain main = openDay(2);
        type(main, R.id.thermometerTxt, "37.0");
        // silent is on only for the save. The save must then show the atask_error toast, leave the
        // backend at the old temperature and keep the entry screen open.
        backend.silent = true;
        try {
            menu(main, R.id.save_btn);
        } finally {
            backend.silent = false;
        }
        assertEquals(text(R.string.atask_error), ShadowToast.getTextOfLatestToast());
        assertEquals("36.6", backend.table("entries").get(0).getString("temperature"));
        assertFalse(main.isFinishing());
    }
}
