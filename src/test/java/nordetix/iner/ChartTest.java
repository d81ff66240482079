/*
 * Exercises the chart screen. The tests build cycles and entries through api calls as the student
 * and as a teacher, then start ActivityMain with its default content. They then check the cached
 * preferences and the text drawn onto a canvas, read through ShadowLegacyCanvas. Synthetic
 * MotionEvents drive taps and a pinch zoom. Further cases cover the empty layout, offline drawing
 * and answers that are not cycles or entries.
 */
package nordetix.iner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nordetix.iner.activities.ActivityMain;
import nordetix.iner.fragments.DrawTableFragment;
import nordetix.iner.fragments.EntryFragment;
import nordetix.iner.fragments.TableBufferFragment;
import nordetix.iner.helpers.DrawTable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

import pl.telmetix.R;

/** Chart. */
public class ChartTest extends AppTestBase {

    private String cycleId;

    /** A student's cycle with two days, one of them marked by her teacher. */
    private void cycleWithEntries() throws Exception {
        // Two cycles, so the test can show that the newer one is the one cached.
        String token = signIn("Ola", "ola@example.com").getString("authentication_token");
        api("POST", "cycles/", token, "cycle[start_on]", "2026-11-01");
        cycleId = api("POST", "cycles/", token, "cycle[start_on]", "2026-12-01").getJSONObject("cycle").getString("id");
        api("POST", "cycles/" + cycleId + "/entries/", token, "entry[day_of_cycle]", "1", "entry[temperature]", "36.5",
                "entry[mucus_dictionary_id]", "3");
        String entryId = api("POST", "cycles/" + cycleId + "/entries/", token, "entry[day_of_cycle]", "2",
                "entry[temperature]", "36.6").getJSONObject("entry").getString("id");
        // The interpretation links the cycle to teacher 1, and users row 0's token then sets a
        // peak rule on the second day through the admin path; that is the day the teacher marks.
        api("POST", "interpretations/", token, "interpretation[cycle_id]", cycleId, "interpretation[teacher_id]", "1");
        String teacher = backend.table("users").get(0).getString("authentication_token");
        api("PUT", "admin/cycles/" + cycleId + "/entries/" + entryId, teacher, "entry[peak_rule_dictionary_id]", "2");
    }

    /**
     * Draws onto a 1500 by 1000 bitmap and keeps, in drawing order, each text whose paint colour
     * matches exactly.
     */
    private static List<String> drawnTexts(View chart, int color) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1500, 1000, Bitmap.Config.ARGB_8888));
        chart.draw(canvas);
        ShadowLegacyCanvas shadow = (ShadowLegacyCanvas) shadowOf(canvas);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            if (shadow.getDrawnTextEvent(i).paint.getColor() == color) texts.add(shadow.getDrawnTextEvent(i).text);
        }
        return texts;
    }

    /** Two fingers about focusX, 250 px apart as the zoom begins and then 500 px: a zoom of two. */
    private static void pinch(View view, float focusX) {
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] fingers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        fingers[1].id = 1;
        // Half the finger distance at each event, so the fingers are 200, 200, 250, 500, 500 and
        // 500 px apart.
        float[] steps = { 100, 100, 125, 250, 250, 250 };
        // The pointer index in the action bits says which finger goes down or up: finger 1 goes
        // down second and comes up first.
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_UP };
        for (int i = 0; i < actions.length; i++) {
            // Only the first DOWN and the last UP carry a single finger.
            int count = i == 0 || i == 5 ? 1 : 2;
            MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
            at[0].x = focusX - steps[i];
            at[1].x = focusX + steps[i];
            at[0].y = at[1].y = 100;
            // Events are 20 ms apart at a fixed y of 100.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * i, actions[i], count, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    static void tap(View view, float x) {
        long now = SystemClock.uptimeMillis();
        // A 50 ms press and release at y 100.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 100, 0));
    }

    @Test
    public void chartCachesTheNewestCycleAndDrawsItsMarks() throws Exception {
        cycleWithEntries();
        ActivityMain main = startMain(null);

        assertEquals(cycleId, prefs.getString("cycle_id", ""));
        assertEquals("2026-12-01", prefs.getString("last_cycle_start", ""));
        assertEquals(2, new JSONArray(prefs.getString("allEntries", "")).length());
        View chart = MainTest.content(main).getView();
        assertTrue(((android.view.ViewGroup) chart).getChildAt(0) instanceof DrawTable);
        assertTrue(drawnTexts(chart, Color.BLACK).contains("W"));
        assertTrue(drawnTexts(chart, Color.BLACK).contains(text(R.string.month12) + " 2026"));
        // The first red text drawn must be "1".
        assertEquals("1", drawnTexts(chart, Color.RED).get(0));
    }

    @Test
    public void tappingADayOrTheAddItemOpensItsEntry() throws Exception {
        cycleWithEntries();
        ActivityMain main = startMain(null);
        // 50 + 2.5 * 30 = 125, the middle of the third 30 px column after a 50 px margin, which
        // the test expects to open the cycle's third day.
        tap(MainTest.content(main).getView(), 50 + 2.5f * 30);
        settle();
        assertTrue(MainTest.content(main) instanceof EntryFragment);
        assertEquals("03-12-2026", prefs.getString("curr_date", ""));

        // Back to the chart before the menu item is used.
        main.getSupportFragmentManager().popBackStackImmediate();
        settle();
        menu(main, R.id.chart_add_btn);
        assertTrue(MainTest.content(main) instanceof EntryFragment);
        // The add item opens an entry for today, with the date as dd-MM-yyyy.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new Date()), prefs.getString("curr_date", ""));
    }

    @Test
    public void withoutCyclesTheEmptyLayoutAsksForTheFirstOne() throws Exception {
        signIn("Ola", "ola@example.com");
        ActivityMain main = startMain(null);
        assertTrue(MainTest.content(main) instanceof TableBufferFragment);
        assertTrue(MainTest.content(main).getView().findViewById(R.id.rl_tap_to_create) != null);
        assertEquals(text(R.string.first_cycle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void offlineTheCachedChartIsDrawn() throws Exception {
        cycleWithEntries();
        // The first, online start fills the cache; the second start, offline, must draw from it
        // with DrawTableFragment.
        startMain(null);
        goOffline();
        ActivityMain main = startMain(null);
        assertTrue(MainTest.content(main) instanceof DrawTableFragment);
        assertTrue(drawnTexts(MainTest.content(main).getView(), Color.BLACK).contains("W"));
    }

    @Test
    public void aTapOnTheZoomedChartOpensTheDayUnderTheFinger() throws Exception {
        cycleWithEntries();
        ActivityMain main = startMain(null);
        View chart = MainTest.content(main).getView();
        pinch(chart, 100);
        // Unzoomed, the fourth day's centre is 50 + 3.5 * 30 = 155. A zoom of two about x 100
        // moves it to 100 + (155 - 100) * 2 = 210, so the tap at 210 must open day four.
        tap(chart, 100 + (50 + 3.5f * 30 - 100) * 2);
        settle();
        assertTrue(MainTest.content(main) instanceof EntryFragment);
        assertEquals("04-12-2026", prefs.getString("curr_date", ""));
    }

    @Test
    public void theSexMarkOfEveryDayIsDrawnOnTheStudentsRow() throws Exception {
        String token = signIn("Ola", "ola@example.com").getString("authentication_token");
        cycleId = api("POST", "cycles/", token, "cycle[start_on]", "2026-12-01").getJSONObject("cycle").getString("id");
        for (String day : new String[] { "1", "2" }) {
            api("POST", "cycles/" + cycleId + "/entries/", token, "entry[day_of_cycle]", day, "entry[sex_dictionary_id]", "2");
        }
        Canvas canvas = new Canvas(Bitmap.createBitmap(1500, 1000, Bitmap.Config.ARGB_8888));
        MainTest.content(startMain(null)).getView().draw(canvas);
        ShadowLegacyCanvas shadow = (ShadowLegacyCanvas) shadowOf(canvas);
        List<Float> rows = new ArrayList<Float>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            if (shadow.getDrawnTextEvent(i).text.equals("x")) rows.add(shadow.getDrawnTextEvent(i).y);
        }
        // One "x" per day, both at the same y, so on one row.
        assertEquals(2, rows.size());
        assertEquals(rows.get(0), rows.get(1));
    }

    @Test
    public void answersThatAreNoCyclesOrEntriesLeaveTheChartAsItWas() throws Exception {
        cycleWithEntries();
        backend.portalPage = PORTAL_PAGE;
        try {
            startMain(null);
        } finally {
            backend.portalPage = null;
        }
        // The portal page never becomes a cached cycle list.
        assertEquals("", prefs.getString("cyclesList", ""));

        // Only the first queued task runs against a normal backend; the rest run with
        // backend.silent set. The cycle id gets cached but the entries do not.
        Robolectric.buildActivity(ActivityMain.class, new Intent(app, ActivityMain.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        executor.runNext();
        shadowOf(Looper.getMainLooper()).idle();
        backend.silent = true;
        try {
            settle();
        } finally {
            backend.silent = false;
        }
        assertEquals(cycleId, prefs.getString("cycle_id", ""));
        assertEquals("", prefs.getString("allEntries", ""));

        // A later portal answer must not fill the entries cache either.
        backend.portalPage = PORTAL_PAGE;
        try {
            startMain(null);
        } finally {
            backend.portalPage = null;
        }
        assertEquals("", prefs.getString("allEntries", ""));
    }
}
