/*
 * Covers the way into the app: the splash screen, the login activity's welcome buttons, and
 * skipping login when a token is already stored.
 */
package nordetix.iner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import nordetix.iner.activities.ActivityLogin;
import nordetix.iner.activities.ActivityMain;
import nordetix.iner.activities.ActivitySplash;
import nordetix.iner.fragments.FriendsFragment;
import nordetix.iner.fragments.LoginFragment;
import nordetix.iner.fragments.RegisterFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import pl.telmetix.R;

/** Launch, welcome. */
public class StartTest extends AppTestBase {

    @Test
    public void splashRecordsOnlineAndOpensLoginAfterTheDelay() throws Exception {
        ActivityController<ActivitySplash> splash = Robolectric.buildActivity(ActivitySplash.class).setup();
        // Once set up, the splash has stored online as true.
        assertTrue(prefs.getBoolean("online", false));
        // The splash starts the login activity after a delay, so the test polls for up to ten
        // seconds instead of assuming how long the delay is.
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(splash.get()).peekNextStartedActivity() == null && System.currentTimeMillis() < end) Thread.sleep(100);
        assertTrue(splash.get().isFinishing());
        follow(splash.get(), ActivityLogin.class);
    }

    @Test
    public void welcomeButtonsOpenLoginAndRegister() {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        click(login, R.id.goLoginBtn);
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof LoginFragment);
        // Popping the login fragment brings the welcome screen back so its register button can be
        // clicked.
        login.getSupportFragmentManager().popBackStackImmediate();
        click(login, R.id.goRegBtn);
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof RegisterFragment);
    }

    @Test
    public void storedTokenGoesStraightToMain() {
        // A stored token makes the login activity finish at once and start ActivityMain.
        prefs.edit().putString("authentication_token", "abc").commit();
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        assertTrue(login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
    }
}
