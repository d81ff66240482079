/*
 * The app's start in its host, Robolectric, which stands in for the device: the backend stand-in
 * and the unpaid billing stand-in run, ActivitySplash (the manifest's launcher) starts, and what
 * each screen shows is printed as the app reaches the welcome screen. With -Dlogin="E-MAIL PASSWORD"
 * it then logs in there as a user would and prints the screen that opens.
 * Run by the README's start command: mvn -q test -Dtest=StartApp
 */
package nordetix.iner.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import nordetix.iner.activities.ActivityLogin;
import nordetix.iner.activities.ActivityMain;
import nordetix.iner.activities.ActivitySplash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import pl.telmetix.R;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private final PausedExecutorService executor = new PausedExecutorService();

    @Test
    public void start() throws Exception {
        BackendStub.start();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "UnpaidBillingService"), new UnpaidBillingService());

        Activity splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        show(splash);
        while (shadowOf(splash).peekNextStartedActivity() == null) Thread.sleep(100);
        settle();
        Activity welcome = next(splash);
        show(welcome);

        String login = System.getProperty("login");
        if (login != null && welcome instanceof ActivityLogin) {
            welcome.findViewById(R.id.goLoginBtn).performClick();
            settle();
            ((EditText) welcome.findViewById(R.id.loginTxt)).setText(login.split(" ")[0]);
            ((EditText) welcome.findViewById(R.id.passTxt)).setText(login.split(" ")[1]);
            welcome.findViewById(R.id.loginBtn).performClick();
            settle();
            if (ShadowToast.getTextOfLatestToast() != null) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            if (shadowOf(welcome).peekNextStartedActivity() != null) show(next(welcome));
        }
    }

    private void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        while (executor.runNext()) shadowOf(Looper.getMainLooper()).idle();
    }

    private Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> type = intent.getComponent().getClassName().equals(ActivityMain.class.getName())
                ? ActivityMain.class : ActivityLogin.class;
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    private static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        show(activity.getWindow().getDecorView(), "   ");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("   dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
    }

    private static void show(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) {
            System.out.println(indent + "[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
        } else if (view instanceof Button) {
            System.out.println(indent + "(" + ((Button) view).getText() + ")");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) show(((ViewGroup) view).getChildAt(i), indent);
        } else if (!(view instanceof TextView)) {
            System.out.println(indent + "<" + view.getClass().getSimpleName() + ">");
        }
    }
}
