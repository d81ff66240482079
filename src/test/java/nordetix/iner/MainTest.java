package nordetix.iner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import nordetix.iner.activities.ActivityMain;
import nordetix.iner.fragments.FragmentCourseList;
import nordetix.iner.fragments.FragmentCyclesList;
import nordetix.iner.fragments.InterpretationsListFragment;
import nordetix.iner.fragments.NotesListFragment;
import nordetix.iner.fragments.ProfileFragment;
import nordetix.iner.fragments.SlidingMenuFragment;
import nordetix.iner.fragments.TableBufferFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pl.telmetix.R;

/** J5 main screen and menu, J19 purchase gate. */
public class MainTest extends AppTestBase {

    static Fragment content(ActivityMain main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private ActivityMain tapMenuRow(ActivityMain main, int row) {
        SlidingMenuFragment menu = (SlidingMenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        ListView list = menu.getListView();
        list.performItemClick(list.getChildAt(row), row, row);
        settle();
        return main.isFinishing() ? follow(main, ActivityMain.class) : main;
    }

    @Test
    public void menuRowsOpenTheirScreensAndHomeTogglesTheMenu() throws Exception {
        signIn("Ola", "ola@example.com");
        ActivityMain main = startMain(null);
        assertTrue(content(main) instanceof TableBufferFragment);

        View menuFrame = main.findViewById(R.id.menu_frame);
        assertEquals(View.GONE, menuFrame.getVisibility());
        menu(main, android.R.id.home);
        assertEquals(View.VISIBLE, menuFrame.getVisibility());
        main.findViewById(R.id.menu_frame).measure(0, 0);
        main.findViewById(R.id.menu_frame).layout(0, 0, 260, 800);

        Class<?>[] screens = { TableBufferFragment.class, NotesListFragment.class, FragmentCyclesList.class,
                InterpretationsListFragment.class, null, ProfileFragment.class };
        for (int row : new int[] { 1, 2, 3, 5, 0 }) {
            main = tapMenuRow(main, row);
            assertTrue(screens[row].getSimpleName(), screens[row].isInstance(content(main)));
        }
        menu(main, android.R.id.home);
        menu(main, android.R.id.home);
        assertEquals(View.GONE, main.findViewById(R.id.menu_frame).getVisibility());
    }

    @Test
    public void offlineNoticeShowsOnceAfterAnOfflineStart() throws Exception {
        signIn("Ola", "ola@example.com");
        prefs.edit().putString("offlineDialog", "true").commit();
        startMain(5);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.offline_mode), shadowOf(notice).getTitle());
        assertEquals("false", prefs.getString("offlineDialog", ""));

        ShadowAlertDialog.reset();
        startMain(5);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void unpaidCourseAndInterpretationAreRefused() throws Exception {
        org.json.JSONObject user = signIn("Ola", "ola@example.com");
        api("POST", "cycles/", user.getString("authentication_token"), "cycle[start_on]", "2026-12-01");
        ActivityMain main = startMain(null);
        main = tapMenuRow(main, 4);
        assertEquals(text(R.string.purchase_unavailable), ShadowToast.getTextOfLatestToast());
        assertFalse(content(main) instanceof FragmentCourseList);

        main = startMain(3);
        menu(main, R.id.inter_add_btn);
        menu(main, R.id.save_btn);
        assertEquals(text(R.string.purchase_unavailable), ShadowToast.getTextOfLatestToast());
        assertEquals(0, backend.table("interpretations").size());
    }

    @Test
    public void theShownScreenComesBackAfterTheActivityIsRecreated() throws Exception {
        signIn("Ola", "ola@example.com");
        android.content.Intent intent = new android.content.Intent(app, ActivityMain.class).putExtra("fragmentId", 5);
        org.robolectric.android.controller.ActivityController<ActivityMain> main =
                org.robolectric.Robolectric.buildActivity(ActivityMain.class, intent).setup();
        click(main.get(), R.id.editBtn);
        main.recreate();
        settle();
        assertTrue(content(main.get()) instanceof nordetix.iner.fragments.EditProfileFragment);
    }
}
