/*
 * Exercises the notes screen, screen 1 of the main activity, against the test backend: listing,
 * creating, editing and deleting notes, and the failure path when the backend stays silent. Notes
 * are seeded with api posts or by editing the stored JSON rows. Each test then checks both the
 * list adapter and backend.table("notes"). Creation and edits go through the options menu items of
 * the list and of EditNoteFragment.
 */
package nordetix.iner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import nordetix.iner.activities.ActivityMain;
import nordetix.iner.fragments.EditNoteFragment;
import nordetix.iner.fragments.NotesListFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pl.telmetix.R;

/** Notes list, note add, edit and remove. */
public class NotesTest extends AppTestBase {

    /**
     * The token is set afresh in each test; JUnit builds a new instance per test method, so it
     * never carries over.
     */
    private String token;

    private static ListView list(ActivityMain main) {
        // Reads the list from the current content fragment's view. It is fetched again after each
        // change because the fragment may have been replaced.
        return (ListView) MainTest.content(main).getView().findViewById(R.id.lista);
    }

    private static String row(ActivityMain main, int position) {
        ListView list = list(main);
        // Asks the adapter for a new row view instead of a child of the list, so it works without
        // laying the list out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txtText1)).getText().toString();
    }

    @Test
    public void notesAreListedByTheirUpdateTime() throws Exception {
        token = signIn("Ola", "ola@example.com").getString("authentication_token");
        api("POST", "notes/", token, "note[content]", "Pierwsza", "note[title]", "Pierwsz...");
        // Editing the stored row changes what the backend answers next, which gives the note a
        // known update time.
        JSONObject note = backend.table("notes").get(0);
        note.put("updated_at", "2026-01-02T03:04:05+0000");
        ActivityMain main = startMain(1);
        assertEquals(1, list(main).getAdapter().getCount());
        // The expected text parses the stored time with its +0000 offset and formats it as
        // HH:mm:ss dd-MM-yyyy in the JVM's default zone, so the check holds in any zone. In a zone
        // one hour ahead of UTC, the time part reads 04:04:05.
        SimpleDateFormat zoned = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        assertEquals(new SimpleDateFormat("HH:mm:ss dd-MM-yyyy").format(zoned.parse("2026-01-02T03:04:05+0000")), row(main, 0));
    }

    @Test
    public void aNewNoteIsPostedWithItsTitleAndListed() throws Exception {
        token = signIn("Ola", "ola@example.com").getString("authentication_token");
        ActivityMain main = startMain(1);
        // With no notes, the list screen shows the tap-to-create placeholder.
        assertTrue(MainTest.content(main).getView().findViewById(R.id.rl_tap_to_create) != null);

        menu(main, R.id.note_add_btn);
        assertTrue(MainTest.content(main) instanceof EditNoteFragment);
        type(main, R.id.editText, "Dziś gorączka");
        menu(main, R.id.save_note_btn);

        JSONObject note = backend.table("notes").get(0);
        assertEquals("Dziś gorączka", note.getString("content"));
        // The saved title is the content followed by three dots.
        assertEquals("Dziś gorączka...", note.getString("title"));
        assertTrue(MainTest.content(main) instanceof NotesListFragment);
        assertEquals(1, list(main).getAdapter().getCount());
    }

    @Test
    public void tapOpensTheNoteAndAnEditIsPut() throws Exception {
        token = signIn("Ola", "ola@example.com").getString("authentication_token");
        api("POST", "notes/", token, "note[content]", "Stara treść", "note[title]", "Stara tre...");
        ActivityMain main = startMain(1);
        // No view is passed to performItemClick; only the position matters to the listener.
        list(main).performItemClick(null, 0, 0);
        settle();
        assertEquals("Stara treść", ((TextView) main.findViewById(R.id.editText)).getText().toString());

        type(main, R.id.editText, "Nowa treść");
        menu(main, R.id.save_note_btn);
        assertEquals("Nowa treść", backend.table("notes").get(0).getString("content"));
        // Still one note: the edit replaced the content instead of adding a row.
        assertEquals(1, backend.table("notes").size());
        assertTrue(MainTest.content(main) instanceof NotesListFragment);
    }

    @Test
    public void longPressAsksThenDeletesAndTheListReloads() throws Exception {
        token = signIn("Ola", "ola@example.com").getString("authentication_token");
        api("POST", "notes/", token, "note[content]", "Jedna");
        api("POST", "notes/", token, "note[content]", "Druga");
        ActivityMain main = startMain(1);
        ListView list = list(main);
        // The long-click listener is called directly, as there is no laid-out row to press. Its
        // confirm dialog's positive button does the delete.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, backend.table("notes").size());
        // Row 0 was the note holding Jedna, so the other note remains.
        assertEquals("Druga", backend.table("notes").get(0).getString("content"));
        assertEquals(1, list(main).getAdapter().getCount());

        list(main).performItemClick(null, 0, 0);
        settle();
        // The editor's remove item deletes the last note with no confirm step, and the placeholder
        // comes back.
        menu(main, R.id.note_remove_btn);
        assertEquals(0, backend.table("notes").size());
        assertTrue(MainTest.content(main).getView().findViewById(R.id.rl_tap_to_create) != null);
    }

    @Test
    public void withoutAnAnswerTheEditStaysOpenAndTheUserIsTold() throws Exception {
        token = signIn("Ola", "ola@example.com").getString("authentication_token");
        api("POST", "notes/", token, "note[content]", "Stara treść");
        ActivityMain main = startMain(1);
        list(main).performItemClick(null, 0, 0);
        settle();
        type(main, R.id.editText, "Nowa treść");
        // silent makes the backend give no answer. The finally block restores it so the reads
        // below get answers even if the save throws.
        backend.silent = true;
        try {
            menu(main, R.id.save_note_btn);
        } finally {
            backend.silent = false;
        }
        assertEquals(text(R.string.atask_error), ShadowToast.getTextOfLatestToast());
        // The backend copy keeps the old content, and the editor stays open.
        assertEquals("Stara treść", backend.table("notes").get(0).getString("content"));
        assertTrue(MainTest.content(main) instanceof EditNoteFragment);
    }
}
