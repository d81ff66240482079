/*
 * Follows one day entry and two note edits made offline through the device-side queue. It checks
 * the counts kept in preferences, then their delivery when the splash screen starts online. It
 * also checks that the backend receives each field exactly as typed and that the queue is empty
 * afterwards.
 */
package nordetix.iner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Spinner;

import nordetix.iner.activities.ActivityMain;
import nordetix.iner.activities.ActivitySplash;
import nordetix.iner.fragments.DrawTableFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import pl.telmetix.R;

/** Offline queue and sync. */
public class OfflineTest extends AppTestBase {

    @Test
    public void changesSavedOfflineReachTheBackendWholeAtTheNextOnlineStart() throws Exception {
        String token = signIn("Ola", "ola@example.com").getString("authentication_token");
        String cycleId = api("POST", "cycles/", token, "cycle[start_on]", "2026-12-01").getJSONObject("cycle").getString("id");
        api("POST", "notes/", token, "note[content]", "Stara notatka");
        // Both screens are opened online first, before the offline steps act on this cycle and
        // note.
        startMain(null);
        startMain(1);

        goOffline();
        ActivityMain main = startMain(null);
        assertTrue(MainTest.content(main) instanceof DrawTableFragment);
        // Taps the chart at x = 155; the entry asserted later is on day 4 of the cycle.
        ChartTest.tap(MainTest.content(main).getView(), 50 + 3.5f * 30);
        settle();
        type(main, R.id.thermometerTxt, "36.7");
        ((Spinner) main.findViewById(R.id.sexSpinner)).setSelection(1);
        type(main, R.id.commentsTxt, "podróż, mało snu");
        // Saving offline gives the saved_offline toast and writes nothing to the backend.
        menu(main, R.id.save_btn);
        assertEquals(text(R.string.saved_offline), ShadowToast.getTextOfLatestToast());

        main = startMain(1);
        // Row 0 is edited twice. Both edits are queued, and only the later one may survive.
        for (String content : new String[] { "Pierwsza wersja", "Kraków, gorąco=30 st." }) {
            ((android.widget.ListView) main.findViewById(R.id.lista)).performItemClick(null, 0, 0);
            settle();
            type(main, R.id.editText, content);
            menu(main, R.id.save_note_btn);
        }
        // One queued post holds the entry and two queued puts hold the note edits; the counts are
        // stored as strings.
        assertEquals("1", prefs.getString("itemsToPost", ""));
        assertEquals("2", prefs.getString("itemsToPut", ""));
        assertEquals(0, backend.table("entries").size());

        goOnline();
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        // Polls for up to ten seconds for the splash to start its next activity, then settles
        // before checking what the sync delivered.
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(splash).peekNextStartedActivity() == null && System.currentTimeMillis() < end) Thread.sleep(100);
        settle();

        JSONObject entry = backend.table("entries").get(0);
        assertEquals(cycleId, entry.getString("cycle_id"));
        assertEquals("4", entry.getString("day_of_cycle"));
        assertEquals("36.7", entry.getString("temperature"));
        // Spinner position 1 is expected to arrive as sex_dictionary_id 2.
        assertEquals("2", entry.getString("sex_dictionary_id"));
        assertEquals("podróż, mało snu", entry.getString("comments"));
        // The second edit wins, and its comma and equals sign arrive intact.
        assertEquals("Kraków, gorąco=30 st.", backend.table("notes").get(0).getString("content"));
        assertEquals("Kraków, gorąco=30 st....", backend.table("notes").get(0).getString("title"));
        // Both counters return to zero, and the first post slot is cleared.
        assertEquals("0", prefs.getString("itemsToPost", ""));
        assertEquals("0", prefs.getString("itemsToPut", ""));
        assertEquals("", prefs.getString("syncPost_1", ""));
    }
}
