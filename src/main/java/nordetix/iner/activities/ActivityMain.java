/*
 * Hosts the side menu and one content fragment, and runs the in-app purchase flow for the
 * fragments that ask for it. The billing service is bound in onCreate, set by mServiceConn once it
 * connects, and unbound in onDestroy. Content comes from saved state after a recreation, otherwise
 * from the intent's fragmentId through contentFor. Each content fragment reports itself through
 * registerContent, so onSaveInstanceState always saves the one on screen. coursePurchase stores
 * the caller's callback and starts the buy screen; onActivityResult takes that callback back,
 * clears it and hands it the purchase data.
 */
package nordetix.iner.activities;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.android.vending.billing.IInAppBillingService;

import nordetix.iner.fragments.DrawTableFragment;
import nordetix.iner.fragments.FragmentCyclesList;
import nordetix.iner.fragments.InterpretationsListFragment;
import nordetix.iner.fragments.NotesListFragment;
import nordetix.iner.fragments.ProfileFragment;
import nordetix.iner.fragments.SlidingMenuFragment;
import nordetix.iner.fragments.TableBufferFragment;
import nordetix.iner.helpers.FragmentHelper;
import nordetix.iner.helpers.OfflineHelper;
import nordetix.iner.interfaces.PurchaseCallback;
import nordetix.iner.interfaces.PurchaseResultCallback;

import pl.telmetix.R;

public class ActivityMain extends SherlockFragmentActivity implements PurchaseCallback {

    public static final int CONTENT_FRAME = R.id.content_frame;
    /**
     * Request code shared by startIntentSenderForResult in coursePurchase and the check in
     * onActivityResult.
     */
    private static final int PURCHASE_REQUEST = 1001;

    /**
     * Null until onServiceConnected runs and again after a disconnect; coursePurchase checks it
     * before each use.
     */
    public IInAppBillingService mService = null;

    private FragmentManager mFragmentManager = null;
    private Fragment        mFragment        = null;
    private View            mMenuFrame       = null;
    private OfflineHelper   oH               = null;
    /**
     * Holds a callback only while the buy screen is open; onActivityResult clears it on every
     * result with this request code.
     */
    private PurchaseResultCallback mPurchaseCallback = null;

    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        billingIntent.setPackage("com.android.vending");
        // Binding finishes later, on the connection callback, so a purchase tried before then
        // finds mService null and gets the toast.
        bindService(billingIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        getSupportActionBar().setHomeButtonEnabled(true);
        mMenuFrame = findViewById(R.id.menu_frame);
        mFragmentManager = getSupportFragmentManager();
        oH = new OfflineHelper(this);

        // After a recreation the fragment manager restores the menu fragment itself, so it is
        // added only on a first start.
        if (savedInstanceState != null) {
            mFragment = mFragmentManager.getFragment(savedInstanceState, "mFragment");
        } else {
            mFragmentManager.beginTransaction().replace(R.id.menu_frame, new SlidingMenuFragment()).commit();
        }

        // With no extra, getIntExtra gives 0, which falls to the chart branch of contentFor.
        if (mFragment == null) mFragment = contentFor(getIntent().getIntExtra("fragmentId", 0));
        FragmentHelper.switchFragmentNoBackstack(CONTENT_FRAME, mFragmentManager, mFragment);

        // set by the splash and OfflineHelper.online() when offline: cleared here, and the notice
        // is shown once, only when the app is still offline
        if (oH.getOfflineString("offlineDialog").equals("true")) {
            // The flag is cleared whether or not the notice shows, so a later start never shows
            // it, even if the app is still offline.
            boolean offline = !oH.online();
            oH.saveOfflineString("offlineDialog", "false");
            if (offline) new AlertDialog.Builder(this)
                    .setTitle(R.string.offline_mode)
                    .setMessage(R.string.offline_mode_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    /**
     * The fragmentId values SlidingMenuFragment sends; anything else is the chart, which comes
     * from the backend when online and from the cache when offline.
     */
    private Fragment contentFor(int fragmentId) {
        // For example, 4 or 0 go to the default branch, and online() is asked again on each call,
        // so the same id can give either chart fragment.
        switch (fragmentId) {
            case 1: return new NotesListFragment();
            case 2: return new FragmentCyclesList();
            case 3: return new InterpretationsListFragment();
            case 5: return new ProfileFragment();
            default: return oH.online() ? new TableBufferFragment() : new DrawTableFragment();
        }
    }

    /** Every content fragment calls this in onResume, so the shown one is saved and restored. */
    public void registerContent(Fragment fragment) {
        mFragment = fragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Shows or hides the menu frame directly, with no fragment transaction.
            mMenuFrame.setVisibility(mMenuFrame.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void coursePurchase(String productId, PurchaseResultCallback callback) {
        try {
            // Billing API version 3, a one-time "inapp" product and an empty developer payload; an
            // unbound service yields null and falls through to the toast.
            Bundle buyIntentBundle = mService == null ? null
                    : mService.getBuyIntent(3, getPackageName(), productId, "inapp", "");
            if (buyIntentBundle != null && buyIntentBundle.getInt("RESPONSE_CODE") == 0) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Stored before the buy screen starts, because the answer arrives only later in
                // onActivityResult.
                mPurchaseCallback = callback;
                startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_REQUEST, new Intent(), 0, 0, 0);
                return;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
        // Reached when the service is unbound, when the response code is not 0, or after either
        // exception.
        Toast.makeText(this, R.string.purchase_unavailable, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are left to the superclass call above.
        if (requestCode != PURCHASE_REQUEST) return;

        // Taken and cleared before the checks, so no path leaves a stale callback for the next
        // purchase.
        PurchaseResultCallback callback = mPurchaseCallback;
        mPurchaseCallback = null;
        // All four must hold. A missing RESPONSE_CODE extra defaults to 0 and so counts as
        // success; a cancelled purchase gives a result other than RESULT_OK and shows the toast.
        if (resultCode == RESULT_OK && data != null && data.getIntExtra("RESPONSE_CODE", 0) == 0
                && data.getStringExtra("INAPP_PURCHASE_DATA") != null && callback != null) {
            callback.onSuccessBuy(data.getStringExtra("INAPP_PURCHASE_DATA"));
        } else {
            Toast.makeText(this, R.string.purchase_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // putFragment needs an attached fragment; when it is skipped, the next onCreate finds
        // nothing saved and falls back to contentFor.
        if (mFragment != null && mFragment.isAdded()) mFragmentManager.putFragment(outState, "mFragment", mFragment);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService in onCreate.
        unbindService(mServiceConn);
    }
}
