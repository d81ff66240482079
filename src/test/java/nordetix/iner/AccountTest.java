/*
 * Drives the login screen through its two forms against the test backend. Each test opens the
 * screen with open(), types into fields and clicks, which runs every queued request. It then
 * checks the stored preferences, the latest toast, the backend's users table and which activity
 * was started next.
 */
package nordetix.iner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import nordetix.iner.activities.ActivityLogin;
import nordetix.iner.activities.ActivityMain;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import pl.telmetix.R;

/** Log in, register. */
public class AccountTest extends AppTestBase {

    /**
     * The button picks the login form or the register form.
     */
    private ActivityLogin open(int button) {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        click(login, button);
        return login;
    }

    @Test
    public void logInStoresTheSessionAndOpensMain() throws Exception {
        backend.addUser("Ola", "ola@example.com", "haslo123");
        ActivityLogin login = open(R.id.goLoginBtn);
        type(login, R.id.loginTxt, "ola@example.com");
        type(login, R.id.passTxt, "haslo123");
        click(login, R.id.loginBtn);

        // reset leaves two users in the table, so the one this test adds sits at index 2.
        assertEquals(backend.table("users").get(2).getString("authentication_token"),
                prefs.getString("authentication_token", ""));
        assertEquals("Ola", prefs.getString("display_name", ""));
        assertEquals("ola@example.com", prefs.getString("email", ""));
        assertFalse(prefs.getBoolean("teacher", true));
        // The password is never kept in preferences.
        assertFalse(prefs.contains("pass"));
        // follow fails unless ActivityMain was the activity started last.
        follow(login, ActivityMain.class);
    }

    @Test
    public void logInRefusesAWrongPasswordAndNeedsTheNetwork() throws Exception {
        backend.addUser("Ola", "ola@example.com", "haslo123");
        ActivityLogin login = open(R.id.goLoginBtn);
        type(login, R.id.loginTxt, "ola@example.com");
        type(login, R.id.passTxt, "zle-haslo");
        click(login, R.id.loginBtn);
        assertEquals(text(R.string.incorrect_login_or_password), ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getString("authentication_token", ""));

        // The same click with no network shows no_internet_connection and starts nothing.
        goOffline();
        click(login, R.id.loginBtn);
        assertEquals(text(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void logInOfATeacherRecordsIt() {
        // The account is not added here, so it has to be one of the users reset leaves in place,
        // and it must be marked as a teacher.
        ActivityLogin login = open(R.id.goLoginBtn);
        type(login, R.id.loginTxt, "anna@nauczyciel.example");
        type(login, R.id.passTxt, "nauczyciel1");
        click(login, R.id.loginBtn);
        assertTrue(prefs.getBoolean("teacher", false));
    }

    @Test
    public void registerMakesAnAccountAndOpensMain() throws Exception {
        ActivityLogin login = open(R.id.goRegBtn);
        type(login, R.id.regNick, "Kasia");
        type(login, R.id.regEmail, "kasia@example.com");
        type(login, R.id.regPass, "tajne12");
        click(login, R.id.loginBtn);

        assertEquals("kasia@example.com", backend.table("users").get(2).getString("email"));
        assertEquals(backend.table("users").get(2).getString("authentication_token"),
                prefs.getString("authentication_token", ""));
        assertEquals("Kasia", prefs.getString("display_name", ""));
        assertFalse(prefs.contains("pass"));
        follow(login, ActivityMain.class);
    }

    @Test
    public void registerBehindACaptivePortalIsReportedAsAFailure() {
        ActivityLogin login = open(R.id.goRegBtn);
        type(login, R.id.regEmail, "kasia@example.com");
        type(login, R.id.regPass, "tajne12");
        // Every answer becomes an HTML page, which does not start with "{" and so ends in
        // atask_error with the button enabled again.
        backend.portalPage = PORTAL_PAGE;
        try {
            click(login, R.id.loginBtn);
        } finally {
            backend.portalPage = null;
        }
        assertEquals(text(R.string.atask_error), ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getString("authentication_token", ""));
        assertTrue(login.findViewById(R.id.loginBtn).isEnabled());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void registerRefusesAShortPasswordAndAUsedEmail() throws Exception {
        backend.addUser("Ola", "ola@example.com", "haslo123");
        ActivityLogin login = open(R.id.goRegBtn);
        type(login, R.id.regEmail, "ola@example.com");
        // 3 characters fail the local length check, so no request is sent; "abcdef" passes at 6
        // characters and the backend answers 422.
        type(login, R.id.regPass, "abc");
        click(login, R.id.loginBtn);
        assertEquals(text(R.string.password_too_short), ShadowToast.getTextOfLatestToast());

        type(login, R.id.regPass, "abcdef");
        click(login, R.id.loginBtn);
        assertEquals(text(R.string.email_is_used), ShadowToast.getTextOfLatestToast());
        // Two users from reset plus the one added above; the refused registration added none.
        assertEquals(3, backend.table("users").size());
        assertTrue(login.findViewById(R.id.loginBtn).isEnabled());
    }
}
