/*
 * Robolectric tests of the online course screen that opens after the course purchase succeeds.
 * Each test calls the sliding menu's purchase callback on a started ActivityMain and lets pending
 * work settle. It then checks the video list, its thumbnails, the play intent and the error
 * toasts. Backend switches such as silent and portalPage are turned on around one step and reset
 * in finally, so later steps and tests see a normal backend.
 */
package nordetix.iner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import nordetix.iner.activities.ActivityMain;
import nordetix.iner.fragments.FragmentCourseList;
import nordetix.iner.fragments.SlidingMenuFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import pl.telmetix.R;

/** Online course, behind the purchase gate. */
public class CourseTest extends AppTestBase {

    /** The course bought: what ActivityMain hands on after a purchase that went through. */
    private ActivityMain bought() throws Exception {
        signIn("Ola", "ola@example.com");
        ActivityMain main = startMain(5);
        SlidingMenuFragment menu = (SlidingMenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        // The purchase JSON goes straight to onSuccessBuy, so no billing flow runs; the assertion
        // below requires this call alone to swap the content frame to the course list.
        menu.onSuccessBuy("{\"productId\":\"kurs_online\",\"purchaseToken\":\"token-2\"}");
        settle();
        assertTrue(MainTest.content(main) instanceof FragmentCourseList);
        return main;
    }

    /**
     * Row 1 is the second of the two backend videos. Its thumbnail is the placeholder resource
     * before settle and a 120-pixel-wide bitmap after it, so the download lands only once pending
     * work has run.
     */
    @Test
    public void boughtCourseListsTheVideosWithThumbnailsAndATapPlaysOne() throws Exception {
        ActivityMain main = bought();
        ListView list = (ListView) main.findViewById(R.id.lista);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Pomiar temperatury", ((TextView) row.findViewById(R.id.txtText)).getText().toString());
        ImageView thumb = (ImageView) row.findViewById(R.id.imgThumb);
        assertEquals(R.drawable.thumb_placeholder, shadowOf(thumb.getDrawable()).getCreatedFromResId());
        settle();
        assertEquals(120, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());

        // Position and id 1 pick the same second row. The tap must start a view intent carrying
        // that video's watch address rather than play the video in the app.
        list.performItemClick(null, 1, 1);
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("http://www.youtube.com/watch?v=temp02", play.getDataString());
    }

    @Test
    public void aFailedThumbnailLeavesThePlaceholder() throws Exception {
        ActivityMain main = bought();
        ListView list = (ListView) main.findViewById(R.id.lista);
        ImageView thumb = (ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.imgThumb);
        // silent is on only while the thumbnail load runs, so the load gets no answer and the row
        // keeps the placeholder it was created with.
        backend.silent = true;
        try {
            settle();
        } finally {
            backend.silent = false;
        }
        assertEquals(R.drawable.thumb_placeholder, shadowOf(thumb.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void anEmptyCourseSaysSoAndOfflineTheRowIsRefused() throws Exception {
        // With the videos table cleared before the purchase, the course load returns no rows and
        // must end in the empty-list toast.
        backend.table("videos").clear();
        ActivityMain main = bought();
        assertEquals("Lista jest pusta.", ShadowToast.getTextOfLatestToast());

        goOffline();
        SlidingMenuFragment menu = (SlidingMenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        // Menu position 4 tapped while offline must be refused with a toast, and the activity must
        // stay open.
        menu.getListView().performItemClick(null, 4, 4);
        assertEquals(text(R.string.unavaible_in_offline_mode), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }

    @Test
    public void aCourseOpenedAgainWhileLoadingListsTheVideosAndAPortalPageIsAnError() throws Exception {
        signIn("Ola", "ola@example.com");
        ActivityMain main = startMain(5);
        SlidingMenuFragment menu = (SlidingMenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        menu.onSuccessBuy("{\"productId\":\"kurs_online\",\"purchaseToken\":\"token-2\"}");
        // Idling only the main looper leaves the first load unfinished, so the second onSuccessBuy
        // arrives while that load is still pending. After settle the list must hold the two videos
        // once and be visible.
        shadowOf(Looper.getMainLooper()).idle();
        menu.onSuccessBuy("{\"productId\":\"kurs_online\",\"purchaseToken\":\"token-3\"}");
        settle();
        ListView list = (ListView) main.findViewById(R.id.lista);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.getVisibility());

        backend.portalPage = PORTAL_PAGE;
        try {
            menu.onSuccessBuy("{\"productId\":\"kurs_online\",\"purchaseToken\":\"token-4\"}");
            settle();
        } finally {
            backend.portalPage = null;
        }
        assertEquals(text(R.string.atask_error), ShadowToast.getTextOfLatestToast());
        // A portal page answer must show the atask_error toast and also empty the adapter instead
        // of keeping the earlier two rows.
        assertEquals(0, ((ListView) main.findViewById(R.id.lista)).getAdapter().getCount());
    }
}
