/*
 * Drives the main activity under Robolectric with the AppTestBase helpers: it signs in against the
 * test backend, starts ActivityMain with an optional screen number, and reads whichever fragment
 * sits in content_frame. Each test then acts through the sliding menu, the options menu or the
 * billing flow. It checks the fragment shown, toasts and dialogs, stored preferences and backend
 * tables. A menu tap can leave the activity finishing, so tapMenuRow hands back the activity that
 * later steps must use.
 */
package nordetix.iner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import nordetix.iner.activities.ActivityMain;
import nordetix.iner.fragments.EditProfileFragment;
import nordetix.iner.fragments.FragmentCourseList;
import nordetix.iner.fragments.FragmentCyclesList;
import nordetix.iner.fragments.InterpretationsListFragment;
import nordetix.iner.fragments.NotesListFragment;
import nordetix.iner.fragments.ProfileFragment;
import nordetix.iner.fragments.SlidingMenuFragment;
import nordetix.iner.fragments.TableBufferFragment;
import nordetix.iner.interfaces.PurchaseResultCallback;
import nordetix.iner.stubs.UnpaidBillingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pl.telmetix.R;

/** Main screen and menu, purchase gate. */
public class MainTest extends AppTestBase {

    /**
     * Returns the fragment now in content_frame, or null when none is there. The other test
     * classes reuse it to tell which screen is shown.
     */
    static Fragment content(ActivityMain main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Clicks the menu list row at the given position and passes the row's own child view, then
     * lets pending work run. When the click left the activity finishing, follow supplies the
     * ActivityMain started after it, so later steps act on the live one.
     */
    private ActivityMain tapMenuRow(ActivityMain main, int row) {
        SlidingMenuFragment menu = (SlidingMenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        ListView list = menu.getListView();
        // getChildAt gives null for a list that has not been laid out, which is why the test lays
        // out the menu frame before tapping.
        list.performItemClick(list.getChildAt(row), row, row);
        settle();
        return main.isFinishing() ? follow(main, ActivityMain.class) : main;
    }

    @Test
    public void menuRowsOpenTheirScreensAndHomeTogglesTheMenu() throws Exception {
        signIn("Ola", "ola@example.com");
        ActivityMain main = startMain(null);
        // A signed-in start with no screen number opens TableBufferFragment.
        assertTrue(content(main) instanceof TableBufferFragment);

        View menuFrame = main.findViewById(R.id.menu_frame);
        // The menu starts hidden; the home item shows it.
        assertEquals(View.GONE, menuFrame.getVisibility());
        menu(main, android.R.id.home);
        assertEquals(View.VISIBLE, menuFrame.getVisibility());
        // Measuring and laying out the frame gives the menu's ListView its row views, which
        // tapMenuRow reads with getChildAt.
        main.findViewById(R.id.menu_frame).measure(0, 0);
        main.findViewById(R.id.menu_frame).layout(0, 0, 260, 800);

        // The array is indexed by menu row. Row 4 has no screen here because the course row is
        // refused without a purchase, as the unpaid test checks. Row 4 must stay out of the loop,
        // since getSimpleName on null would throw.
        Class<?>[] screens = { TableBufferFragment.class, NotesListFragment.class, FragmentCyclesList.class,
                InterpretationsListFragment.class, null, ProfileFragment.class };
        // Rows are tapped in the order 1, 2, 3, 5, 0, so every tap changes the screen. For
        // example, row 3 must leave InterpretationsListFragment in content_frame.
        for (int row : new int[] { 1, 2, 3, 5, 0 }) {
            main = tapMenuRow(main, row);
            assertTrue(screens[row].getSimpleName(), screens[row].isInstance(content(main)));
        }
        // Two toggles end hidden only if the menu was hidden after the taps, so this checks that
        // home both opens and closes it.
        menu(main, android.R.id.home);
        menu(main, android.R.id.home);
        assertEquals(View.GONE, main.findViewById(R.id.menu_frame).getVisibility());
    }

    @Test
    public void offlineNoticeShowsOnAnOfflineStartAndNotOnline() throws Exception {
        // The token is kept for the api call made after going back online.
        String token = signIn("Ola", "ola@example.com").getString("authentication_token");
        goOffline();
        startMain(null);
        // An offline start shows a dialog titled with the offline_mode text.
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.offline_mode), shadowOf(notice).getTitle());

        // the flag left "true" by the offline checks, then an online start
        ShadowAlertDialog.reset();
        goOnline();
        // The flag is set to true by hand to prove that an online start resets it to false, rather
        // than only leaving an unset flag alone.
        prefs.edit().putString("offlineDialog", "true").commit();
        api("POST", "cycles/", token, "cycle[start_on]", "2026-12-01");
        ActivityMain main = startMain(null);
        assertTrue(content(main) instanceof TableBufferFragment);
        // reset cleared the offline dialog, so null here means the online start opened none.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("false", prefs.getString("offlineDialog", ""));
    }

    @Test
    public void unpaidCourseAndInterpretationAreRefused() throws Exception {
        org.json.JSONObject user = signIn("Ola", "ola@example.com");
        api("POST", "cycles/", user.getString("authentication_token"), "cycle[start_on]", "2026-12-01");
        ActivityMain main = startMain(null);
        // Row 4 is refused without a purchase: a toast appears and the course list is not opened.
        main = tapMenuRow(main, 4);
        assertEquals(text(R.string.purchase_unavailable), ShadowToast.getTextOfLatestToast());
        assertFalse(content(main) instanceof FragmentCourseList);

        // Screen 3 is the interpretations list. Adding and saving one there is refused the same
        // way, and nothing is stored.
        main = startMain(3);
        menu(main, R.id.inter_add_btn);
        menu(main, R.id.save_btn);
        assertEquals(text(R.string.purchase_unavailable), ShadowToast.getTextOfLatestToast());
        assertEquals(0, backend.table("interpretations").size());
    }

    @Test
    public void theShownScreenComesBackAfterTheActivityIsRecreated() throws Exception {
        signIn("Ola", "ola@example.com");
        // A fragmentId of 5 starts on the profile screen.
        Intent intent = new Intent(app, ActivityMain.class).putExtra("fragmentId", 5);
        ActivityController<ActivityMain> main =
                Robolectric.buildActivity(ActivityMain.class, intent).setup();
        click(main.get(), R.id.editBtn);
        // recreate runs the full destroy and create cycle while the intent still names the
        // profile, so the edit screen has to come back from saved state.
        main.recreate();
        settle();
        assertTrue(content(main.get()) instanceof EditProfileFragment);
    }

    @Test
    public void onlyAPurchaseThatWentThroughReachesTheCallback() throws Exception {
        signIn("Ola", "ola@example.com");
        // The pending intent only carries a plain buy Intent back to the activity. Android
        // requires an explicit mutability flag on API 31 and later.
        final PendingIntent buyScreen = PendingIntent.getActivity(app, 0,
                new Intent("buy"), PendingIntent.FLAG_IMMUTABLE);
        // this test's own billing service, which sells
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "PaidBillingService"),
                new UnpaidBillingService() {
                    // Supplies the buy intent that the activity launches for a result. No other
                    // billing call is overridden, so the rest behave as in UnpaidBillingService.
                    @Override
                    public Bundle getBuyIntent(int api, String pkg, String sku, String type, String payload) {
                        Bundle answer = new Bundle();
                        answer.putParcelable("BUY_INTENT", buyScreen);
                        return answer;
                    }
                });
        ActivityMain main = startMain(5);
        // A one-element array lets the anonymous callback record the data; null means the callback
        // was never called.
        final String[] bought = { null };
        PurchaseResultCallback callback = new PurchaseResultCallback() {
            @Override
            public void onSuccessBuy(String data) {
                bought[0] = data;
            }
        };

        main.coursePurchase("kurs_online", callback);
        Intent buy = shadowOf(main).getNextStartedActivityForResult().intent;
        // A cancelled result must not reach the callback, and it gives the purchase_unavailable
        // toast.
        shadowOf(main).receiveResult(buy, Activity.RESULT_CANCELED, null);
        assertEquals(null, bought[0]);
        assertEquals(text(R.string.purchase_unavailable), ShadowToast.getTextOfLatestToast());

        main.coursePurchase("kurs_online", callback);
        buy = shadowOf(main).getNextStartedActivityForResult().intent;
        // RESULT_OK with response code 0 is the success case. The purchase data string must reach
        // onSuccessBuy unchanged.
        shadowOf(main).receiveResult(buy, Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", "{\"purchaseToken\":\"t-3\"}"));
        assertEquals("{\"purchaseToken\":\"t-3\"}", bought[0]);
    }
}
