/*
 * Checks the profile screen, screen 5 of the main activity, and the edit-profile form behind it.
 * Each test starts from profile(), which signs in and keeps the returned user record. Button
 * clicks are checked by the intent they start, by dialogs and toasts, or by changes to that record
 * and to preferences. The edit tests also drive the failure paths: a short password, an e-mail
 * held by another account, a silent backend and offline mode.
 */
package nordetix.iner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.AlarmClock;
import android.widget.Button;

import nordetix.iner.activities.ActivityLogin;
import nordetix.iner.activities.ActivityMain;
import nordetix.iner.fragments.EditProfileFragment;
import nordetix.iner.fragments.ProfileFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pl.telmetix.R;

/** Profile, edit profile. */
public class ProfileTest extends AppTestBase {

    /**
     * Holds the backend's record for the signed-in user. The edit tests read it after saving, so
     * they rely on it changing along with the backend.
     */
    private JSONObject user;

    /**
     * Signs in, opens screen 5 and makes sure the profile is shown before a test goes on.
     */
    private ActivityMain profile() throws Exception {
        user = signIn("Ola", "ola@example.com");
        ActivityMain main = startMain(5);
        assertTrue(MainTest.content(main) instanceof ProfileFragment);
        return main;
    }

    /**
     * Returns the intent the click started, or null when it started none.
     */
    private Intent clicked(ActivityMain main, int button) {
        click(main, button);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void buttonsShowTheNameAndOpenContactAlarmAndRegulations() throws Exception {
        ActivityMain main = profile();
        // The name button carries the display name given at sign-in.
        assertEquals("Ola", ((Button) main.findViewById(R.id.nameBtn)).getText().toString());

        Intent chooser = clicked(main, R.id.contactBtn);
        // Contact opens a chooser wrapping a mail intent; the address is the scheme-specific part
        // of its data.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("contact@mailbox.example", mail.getData().getSchemeSpecificPart());

        // The orders button opens the set-alarm screen, and the regulations button opens the
        // regulations page.
        assertEquals(AlarmClock.ACTION_SET_ALARM, clicked(main, R.id.ordersBtn).getAction());
        assertEquals("http://web-site.example/regulamin", clicked(main, R.id.regulationsBtn).getDataString());
    }

    @Test
    public void shareGoesByEmailOrFacebook() throws Exception {
        ActivityMain main = profile();
        click(main, R.id.shareBtn);
        // In the share dialog, the negative button chooses e-mail and the neutral button chooses
        // Facebook.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(text(R.string.check_iner), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail text is the share URL alone. The description, a space and the URL, trimmed,
        // leave only the URL when the description is empty.
        assertEquals("app-server.example/", mail.getStringExtra(Intent.EXTRA_TEXT));

        click(main, R.id.shareBtn);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle();
        // Uri.encode turns the URL's slash into %2F in the sharer link.
        assertEquals("https://www.facebook.com/sharer/sharer.php?u=app-server.example%2F",
                shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void logoutClearsTheSessionAndOpensLogin() throws Exception {
        ActivityMain main = profile();
        // A cycle id is stored first so the test can see logout clear it along with the token.
        prefs.edit().putString("cycle_id", "7").commit();
        click(main, R.id.logoutBtn);
        assertEquals("", prefs.getString("authentication_token", ""));
        assertEquals("", prefs.getString("cycle_id", ""));
        ActivityLogin login = follow(main, ActivityLogin.class);
        // The login activity opens on its welcome screen, the one with the go-to-login button.
        assertTrue(login.findViewById(R.id.goLoginBtn) != null);
    }

    @Test
    public void editChangesNameEmailAndPasswordThenShowsTheProfile() throws Exception {
        ActivityMain main = profile();
        click(main, R.id.editBtn);
        assertTrue(MainTest.content(main) instanceof EditProfileFragment);
        // The form opens filled with the current e-mail.
        assertEquals("ola@example.com", ((android.widget.EditText) main.findViewById(R.id.editEmail)).getText().toString());
        type(main, R.id.editName, "Aleksandra");
        type(main, R.id.editEmail, "aleksandra@example.com");
        type(main, R.id.editPass, "noweHaslo");
        click(main, R.id.saveBtn);

        // Name, e-mail and password reach the backend record, and name and e-mail are also kept in
        // preferences.
        assertEquals("Aleksandra", user.getString("display_name"));
        assertEquals("aleksandra@example.com", user.getString("email"));
        assertEquals("noweHaslo", user.getString("password"));
        assertEquals("Aleksandra", prefs.getString("display_name", ""));
        assertEquals("aleksandra@example.com", prefs.getString("email", ""));
        // After saving, the profile is shown again with the new name.
        assertTrue(MainTest.content(main) instanceof ProfileFragment);
        assertEquals("Aleksandra", ((Button) main.findViewById(R.id.nameBtn)).getText().toString());
    }

    @Test
    public void editRefusesAShortPasswordAUsedEmailAndNoAnswer() throws Exception {
        // A second account owns the e-mail tried below.
        backend.addUser("Ewa", "ewa@example.com", "haslo123");
        ActivityMain main = profile();
        click(main, R.id.editBtn);
        // A three-character password is refused as too short.
        type(main, R.id.editPass, "abc");
        click(main, R.id.saveBtn);
        assertEquals(text(R.string.password_too_short), ShadowToast.getTextOfLatestToast());

        // An empty password passes this check, so the next refusal comes from the used e-mail.
        type(main, R.id.editPass, "");
        type(main, R.id.editEmail, "ewa@example.com");
        click(main, R.id.saveBtn);
        assertEquals(text(R.string.email_is_used), ShadowToast.getTextOfLatestToast());

        type(main, R.id.editEmail, "ola2@example.com");
        // With the backend silent, the save fails with atask_error. The finally block restores
        // answers for the checks below.
        backend.silent = true;
        try {
            click(main, R.id.saveBtn);
        } finally {
            backend.silent = false;
        }
        assertEquals(text(R.string.atask_error), ShadowToast.getTextOfLatestToast());
        // The record keeps its sign-in e-mail and password, and the form stays open.
        assertEquals("ola@example.com", user.getString("email"));
        assertEquals("sekret1", user.getString("password"));
        assertTrue(MainTest.content(main) instanceof EditProfileFragment);
    }

    @Test
    public void editIsUnavailableOffline() throws Exception {
        ActivityMain main = profile();
        // The app goes offline after the profile is shown, so the edit button then only shows a
        // toast.
        goOffline();
        click(main, R.id.editBtn);
        assertEquals(text(R.string.unavaible_in_offline_mode), ShadowToast.getTextOfLatestToast());
        assertFalse(MainTest.content(main) instanceof EditProfileFragment);
    }
}
