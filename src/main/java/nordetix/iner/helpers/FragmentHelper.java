/*
 * Swaps the fragment shown in a container view with one committed FragmentManager transaction,
 * either recording it on the back stack under a tag so Back restores the prior fragment, or not
 * recording it.
 */
package nordetix.iner.helpers;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class FragmentHelper {
	
    public static void switchFragment(int contentFrame, FragmentManager fragmentManager, Fragment newFragment, String fragmentTag) {
    	fragmentManager.beginTransaction().replace(contentFrame, newFragment, fragmentTag).addToBackStack(fragmentTag).commit();
    }
    
    public static void switchFragment(int contentFrame, FragmentManager fragmentManager, Fragment newFragment) {
    	// Every call through this overload uses the same tag, so these back-stack entries and
    	// fragments can't be told apart by tag.
    	switchFragment(contentFrame, fragmentManager, newFragment, "defaultTag");
    }
    
    public static void switchFragmentNoBackstack(int contentFrame, FragmentManager fragmentManager, Fragment newFragment) {
    	fragmentManager.beginTransaction().replace(contentFrame, newFragment).commit();
    }

}
