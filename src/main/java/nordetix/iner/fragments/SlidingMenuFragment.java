/*
 * Side menu with six fixed entries. onActivityCreated builds the labels and installs GridAdapter,
 * which pairs each label with an icon from the menu_img array by position and highlights the row
 * that the static start points to. A tap stores the choice in start and restarts ActivityMain with
 * a fragmentId extra. The course entry instead asks the host, through PurchaseCallback, to run a
 * purchase, and onSuccessBuy shows the course list when the host reports success. Because start is
 * static, the highlight survives the activity restart.
 */
package nordetix.iner.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import nordetix.iner.activities.ActivityMain;
import nordetix.iner.helpers.FragmentHelper;
import nordetix.iner.helpers.OfflineHelper;
import nordetix.iner.interfaces.PurchaseCallback;
import nordetix.iner.interfaces.PurchaseResultCallback;

import pl.telmetix.R;

@SuppressLint("NewApi") 
public class SlidingMenuFragment extends ListFragment implements PurchaseResultCallback {

	/**
	 * Highlight index counted from one: -1 marks no row, 0 makes getView highlight row 0 and set
	 * start to 1, and n marks row n-1.
	 */
	public static int start = -1;
	public Toast mToast;
	
	ArrayList<String> menuItems;
	
	/**
	 * The host activity, cast in onAttach; it is used only for the course purchase.
	 */
	private PurchaseCallback mCallback;
	
	private OfflineHelper oH = null;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
		oH = new OfflineHelper(getActivity());
		
        super.onCreate(savedInstanceState);
    }
	
	@Override 
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    
	    try {
	    	// The cast fails at attach time if the host lacks PurchaseCallback, rather than on the
	    	// first course tap.
	    	mCallback = (PurchaseCallback) activity;
	    } catch (ClassCastException e) {
	      throw new ClassCastException(activity.toString() + " must implement coursePurchaseCallback");
	    }
	}
	
    @Override
    public void onResume() {
    	super.onResume();
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
    	Log.d("onCreateView", "onCreateView");
    	View v = inflater.inflate(R.layout.list, null);
    	
		// Fully opaque background colour for the whole menu.
		int color = Color.argb(255, 54,62,80);
		v.setBackgroundColor(color);
		
    	return v;
    }
    
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // This order fixes the positions that onListItemClick and the menu_img icon array rely on,
        // so a new entry must be placed consistently in all three.
        menuItems = new ArrayList<String>();
        menuItems.add(getResources().getString(R.string.dashboard));
        menuItems.add(getResources().getString(R.string.notes));
        menuItems.add(getResources().getString(R.string.cycles));
        menuItems.add(getResources().getString(R.string.interpretations));
        menuItems.add(getResources().getString(R.string.online_course));
        menuItems.add(getResources().getString(R.string.profile));
                
        setListAdapter(new GridAdapter());
        Log.d("onCreateView", "onCreateView");
	}
	
	@Override 
	public void onListItemClick(ListView lv, View v, final int position, long id) {
		Fragment newContent = null;
		int i = 0;
		int fragmentId = -1;
		
		// The tapped row gets the selected shade and the others the plain one; getChildAt counts
		// visible rows, which match adapter positions when the first item is on screen.
		for(int i1 = 0; i1 < lv.getChildCount(); i1++) {
			if(i1 == position) {
				lv.getChildAt(i1).setBackgroundColor(Color.parseColor("#262c3a"));
			} else {
				lv.getChildAt(i1).setBackgroundColor(Color.parseColor("#32394a"));
			}
		}
		
		// Each branch sets start to position + 1 and fragmentId to position; tapping the cycles
		// row (2), for example, gives start 3 and fragmentId 2.
		if (position == 0) {
    		newContent = new TableBufferFragment();
    		start = 1;
    		fragmentId = 0;
    	} else if (position == 1) {
    		newContent = new NotesListFragment();
    		start = 2;
    		fragmentId = 1;
    	} else if (position == 2) {
    		newContent = new FragmentCyclesList();
    		start = 3;
    		fragmentId = 2;
    	} else if (position == 3) {
    		newContent = new InterpretationsListFragment();
    		start = 4;
    		fragmentId = 3;
    	} else if (position == 4) {
    		// When offline, the course entry only shows a toast and start is left unchanged.
    		if(oH.online()) {
    			// Passing this as the result callback routes a successful purchase to
    			// onSuccessBuy; newContent stays null, so no restart follows.
    			mCallback.coursePurchase("kurs_online", this);
    			start = 5;
    		} else {
    			showToast(getResources().getString(R.string.unavaible_in_offline_mode), Toast.LENGTH_SHORT);
    		}
    	} else if (position == 5) {
    		newContent = new ProfileFragment();
    		start = 6;
    		fragmentId = 5;
    	}
    	
    	Bundle extras = new Bundle();
    	extras.putInt("fragmentId", fragmentId);
    	
    	// The fragment created above is not handed on; only fragmentId travels in the extras of
    	// the new ActivityMain.
    	if (newContent != null && i == 0) {   	   		      
    		getActivity().finish();
    		Intent mainIntent = new Intent().setClass(getActivity(), ActivityMain.class);
    		
    		mainIntent.putExtras(extras);
		    startActivity(mainIntent);         
		    getActivity().overridePendingTransition(R.drawable.in_anim, R.drawable.out_anim); 
    	} 
	}
	
	public void onSuccessBuy(String data) {
		// Puts the course list into the content frame once the host reports a successful purchase.
		FragmentHelper.switchFragmentNoBackstack(R.id.content_frame, getFragmentManager(), new FragmentCourseList());
	}

    public void showToast(String txt, int time) {
    	if(mToast != null) {
    		mToast.cancel();
    	}
    	
    	mToast = Toast.makeText(getActivity().getApplicationContext(), txt, time);
		mToast.setGravity(Gravity.CENTER,0,0);
		
		mToast.show();
    }
    
	private class GridAdapter extends BaseAdapter { 
    	
        @Override 
        public int getCount() {
        	return menuItems.size();
        }
        
        @Override 
        public Object getItem(int position) {
        	return null;
        }
        
        @Override 
        public long getItemId(int position) {
        	return position;
        }
        
        @Override 
        public View getView(int position, View convertView, ViewGroup parent) {

        	if (convertView == null) {
        		convertView = getActivity().getLayoutInflater().inflate(R.layout.menu_row, null);
        	}
        	
        	// The typed array is obtained and recycled on every call; getResourceId returns 0 for
        	// a position the array lacks.
        	TypedArray imgs = getResources().obtainTypedArray(R.array.menu_img);
			TextView textView = (TextView)convertView.findViewById(R.id.title);
			ImageView img = (ImageView)convertView.findViewById(R.id.list_image);
			
			textView.setText(menuItems.get(position));
			img.setImageResource(imgs.getResourceId(position, 0));
			imgs.recycle();

        	// With start 0, the first row is highlighted and start becomes 1, so later calls keep
        	// that row highlighted through the second branch; with start 3, the row at position 2
        	// is highlighted.
        	if(start == 0 && position == 0) {
 	    		start = 1;
				convertView.setBackgroundColor(Color.parseColor("#262c3a"));
        	} else if(position == start-1) {
				convertView.setBackgroundColor(Color.parseColor("#262c3a"));
			}
                    	
        	return convertView;
        } 
	}
}
