/*
 * Robolectric tests of the interpretations screen, opened as fragment id 3, where a student asks a
 * teacher about a cycle. questions() builds the shared data through api. Each test then starts
 * ActivityMain, reads rows with row, and checks edits, purchases, teacher views, offline reads and
 * error toasts. The checks run against the fake backend's tables and the cached teachers list, and
 * backend switches are reset in finally.
 */
package nordetix.iner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import nordetix.iner.activities.ActivityMain;
import nordetix.iner.fragments.InterpretationsListFragment;
import nordetix.iner.fragments.NewInterpretationFragment;
import nordetix.iner.fragments.TableBufferFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import pl.telmetix.R;

/** Interpretations list, interpretation new and edit. */
public class InterpretationsTest extends AppTestBase {

    private String token;
    private String cycleId;

    /** A student with a cycle, her question about it and one about a cycle since deleted. */
    private void questions() throws Exception {
        // Two cycles each get a question, sent to teacher ids 2 and 1. The older cycle is then
        // deleted, so the second question refers to a cycle that no longer exists. One start of
        // the default screen follows.
        token = signIn("Ola", "ola@example.com").getString("authentication_token");
        cycleId = api("POST", "cycles/", token, "cycle[start_on]", "2026-12-01").getJSONObject("cycle").getString("id");
        String gone = api("POST", "cycles/", token, "cycle[start_on]", "2026-10-01").getJSONObject("cycle").getString("id");
        api("POST", "interpretations/", token, "interpretation[cycle_id]", cycleId, "interpretation[teacher_id]", "2",
                "interpretation[question]", "Czy to szczyt?");
        api("POST", "interpretations/", token, "interpretation[cycle_id]", gone, "interpretation[teacher_id]", "1",
                "interpretation[question]", "Stary cykl");
        api("DELETE", "cycles/" + gone, token);
        startMain(null);
    }

    /**
     * Inflates a fresh row from the content fragment's list and reads the given field.
     */
    private static String row(ActivityMain main, int position, int field) {
        ListView list = (ListView) MainTest.content(main).getView().findViewById(R.id.lista);
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(field)).getText().toString();
    }

    @Test
    public void listShowsEachQuestionWithItsCycleAndCachesTheTeachers() throws Exception {
        questions();
        ActivityMain main = startMain(3);
        // An unanswered question gets the "(unanswered)" suffix, and its cycle's start appears
        // below it.
        assertEquals("Czy to szczyt? (unanswered)", row(main, 0, R.id.txtText1));
        assertEquals("Cykl: 2026-12-01", row(main, 0, R.id.txtText2));
        assertEquals(text(R.string.cycle_not_exists), row(main, 1, R.id.txtText2));
        // The teachers list fetched for this screen must be cached in preferences.
        assertTrue(prefs.getString("teachersList", "").contains("Ewa Kowalska"));
    }

    @Test
    public void aTeacherSeesTheQuestionsNamingHer() throws Exception {
        questions();
        JSONObject teacher = backend.table("users").get(1);
        // The users row at index 1 supplies the token, and the teacher flag is set. The app must
        // then show only the question sent to teacher id 2, not the one sent to id 1.
        prefs.edit().putString("authentication_token", teacher.getString("authentication_token"))
                .putBoolean("teacher", true).commit();
        ActivityMain main = startMain(3);
        ListView list = (ListView) MainTest.content(main).getView().findViewById(R.id.lista);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Czy to szczyt? (unanswered)", row(main, 0, R.id.txtText1));
    }

    @Test
    public void tapOpensTheQuestionAnEditIsPutAndCycleButtonOpensItsChart() throws Exception {
        questions();
        ActivityMain main = startMain(3);
        ((ListView) MainTest.content(main).getView().findViewById(R.id.lista)).performItemClick(null, 0, 0);
        settle();
        assertTrue(MainTest.content(main) instanceof NewInterpretationFragment);
        // Opening a question fills in its text, the teacher it was sent to and its cycle's start.
        assertEquals("Czy to szczyt?", ((TextView) main.findViewById(R.id.editText)).getText().toString());
        assertEquals("Ewa Kowalska", ((Spinner) main.findViewById(R.id.teacherSpinner)).getSelectedItem());
        assertEquals("2026-12-01", ((Spinner) main.findViewById(R.id.cycleSpinner)).getSelectedItem());

        type(main, R.id.editText, "Czy to na pewno szczyt?");
        menu(main, R.id.save_btn);
        // The save must update the first row in place rather than add one, then return to the
        // list.
        assertEquals("Czy to na pewno szczyt?", backend.table("interpretations").get(0).getString("question"));
        assertTrue(MainTest.content(main) instanceof InterpretationsListFragment);

        ((ListView) MainTest.content(main).getView().findViewById(R.id.lista)).performItemClick(null, 0, 0);
        settle();
        // cycle_btn opens the question's cycle chart in a new ActivityMain, with its id and start
        // stored.
        menu(main, R.id.cycle_btn);
        main = follow(main, ActivityMain.class);
        assertTrue(MainTest.content(main) instanceof TableBufferFragment);
        assertEquals(cycleId, prefs.getString("cycle_id", ""));
        assertEquals("2026-12-01", prefs.getString("last_cycle_start", ""));
    }

    @Test
    public void aBoughtQuestionIsConsumedAndPosted() throws Exception {
        questions();
        ActivityMain main = startMain(3);
        menu(main, R.id.inter_add_btn);
        NewInterpretationFragment question = (NewInterpretationFragment) MainTest.content(main);
        ((Spinner) main.findViewById(R.id.teacherSpinner)).setSelection(1);
        type(main, R.id.editText, "Proszę o interpretację");
        // Teacher position 1 is posted as teacher_id 2. Calling onSuccessBuy directly stands for a
        // completed purchase and must post a third row for the one remaining cycle.
        question.onSuccessBuy("{\"orderId\":\"1\",\"productId\":\"interpretacja\",\"purchaseToken\":\"token-1\"}");
        settle();

        JSONObject posted = backend.table("interpretations").get(2);
        assertEquals("Proszę o interpretację", posted.getString("question"));
        assertEquals(cycleId, posted.getString("cycle_id"));
        assertEquals("2", posted.getString("teacher_id"));
        assertTrue(MainTest.content(main) instanceof InterpretationsListFragment);
    }

    @Test
    public void withoutCyclesNoQuestionCanBeAsked() throws Exception {
        signIn("Ola", "ola@example.com");
        ActivityMain main = startMain(3);
        // With no cycles the list shows the tap-to-create view, and saving a new question is
        // refused with a toast.
        assertTrue(MainTest.content(main).getView().findViewById(R.id.rl_tap_to_create) != null);
        menu(main, R.id.inter_add_btn);
        menu(main, R.id.save_btn);
        assertEquals(text(R.string.cycles_list_is_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAnAnswerTheListSaysSo() throws Exception {
        signIn("Ola", "ola@example.com");
        backend.silent = true;
        try {
            startMain(3);
        } finally {
            backend.silent = false;
        }
        assertEquals(text(R.string.atask_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAnsweredQuestionShowsItsAnswerOnlineAndOffline() throws Exception {
        questions();
        // The answer is written straight into the backend row. The second read, while offline,
        // must show the same text, taken from what the online load left behind.
        backend.table("interpretations").get(0).put("answer", "Tak, to szczyt.");
        assertEquals("Czy to szczyt? (Tak, to szczyt.)", row(startMain(3), 0, R.id.txtText1));
        goOffline();
        assertEquals("Czy to szczyt? (Tak, to szczyt.)", row(startMain(3), 0, R.id.txtText1));
    }

    @Test
    public void answersArrivingTogetherEachReachTheirOwnList() throws Exception {
        questions();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class,
                new Intent(app, ActivityMain.class).putExtra("fragmentId", 3)).setup().get();
        // The activity is set up without settling, so every queued load runs back to back and
        // their results reach the main looper together. Each result must still land in its own
        // list.
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Czy to szczyt? (unanswered)", row(main, 0, R.id.txtText1));
        assertTrue(prefs.getString("teachersList", "").contains("Ewa Kowalska"));

        shadowOf(main).clickMenuItem(R.id.inter_add_btn);
        shadowOf(Looper.getMainLooper()).idle();
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2026-12-01", ((Spinner) main.findViewById(R.id.cycleSpinner)).getSelectedItem());
        // Left untouched, the cycle spinner shows the only cycle, and the teacher spinner shows
        // its position 0, the teacher other than id 2.
        assertEquals("Anna Nowak", ((Spinner) main.findViewById(R.id.teacherSpinner)).getSelectedItem());
    }

    @Test
    public void withoutAnAnswerOrWithAPortalPageTheNewQuestionSaysSo() throws Exception {
        questions();
        ActivityMain main = startMain(3);
        // The first pass gets no answer and the second gets a portal page. Either must show the
        // atask_error toast and leave the cycle spinner empty, and popping the back stack returns
        // to the list before the next pass.
        for (boolean portal : new boolean[] { false, true }) {
            backend.silent = !portal;
            backend.portalPage = portal ? PORTAL_PAGE : null;
            try {
                menu(main, R.id.inter_add_btn);
            } finally {
                backend.silent = false;
                backend.portalPage = null;
            }
            assertEquals(text(R.string.atask_error), ShadowToast.getTextOfLatestToast());
            assertEquals(0, ((Spinner) main.findViewById(R.id.cycleSpinner)).getCount());
            main.getSupportFragmentManager().popBackStackImmediate();
            settle();
        }
    }

    @Test
    public void withoutTeachersAQuestionIsNotSaved() throws Exception {
        questions();
        // With no user flagged as a teacher, saving an edited question must be refused and the
        // stored question left unchanged.
        for (JSONObject user : backend.table("users")) user.put("teacher", false);
        ActivityMain main = startMain(3);
        ((ListView) MainTest.content(main).getView().findViewById(R.id.lista)).performItemClick(null, 0, 0);
        settle();
        type(main, R.id.editText, "Czy to na pewno szczyt?");
        menu(main, R.id.save_btn);
        assertEquals(text(R.string.teachers_list_is_empty), ShadowToast.getTextOfLatestToast());
        assertEquals("Czy to szczyt?", backend.table("interpretations").get(0).getString("question"));
    }
}
