/*
 * Shows the static friends layout, inflated without a parent, and keeps no state of its own;
 * saving instance state is left entirely to the base Fragment class.
 */
package nordetix.iner.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import pl.telmetix.R;

@SuppressLint("SetJavaScriptEnabled")
public class FriendsFragment extends Fragment {

	@SuppressLint("ParserError")
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final RelativeLayout llLayout = (RelativeLayout) inflater.inflate(R.layout.friends, null);
		
		return llLayout;
	}	
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}
}
