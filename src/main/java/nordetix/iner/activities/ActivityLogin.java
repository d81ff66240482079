/*
 * Hosts the first content screen after the splash: it inflates the main layout and puts a fragment
 * into the content frame without a back-stack entry. On recreation it asks the fragment manager
 * for a fragment stored under "mFragment" in the saved state, and if none comes back it starts
 * with a fresh FragmentDashboard.
 */
package nordetix.iner.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import nordetix.iner.fragments.FragmentDashboard;
import nordetix.iner.helpers.FragmentHelper;

import pl.telmetix.R;

public class ActivityLogin extends SherlockFragmentActivity {

    public static final int CONTENT_FRAME = R.id.content_frame;

    private ActionBar       mActionBar       = null;
    private FragmentManager mFragmentManager = null;
    private Fragment        mFragment        = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        mActionBar = getSupportActionBar();
        mFragmentManager = getSupportFragmentManager();

        if (savedInstanceState != null) {
            mFragment = mFragmentManager.getFragment(savedInstanceState, "mFragment");
        }

        if (mFragment == null) mFragment = new FragmentDashboard();
        FragmentHelper.switchFragmentNoBackstack(CONTENT_FRAME, mFragmentManager, mFragment );

    }

}
