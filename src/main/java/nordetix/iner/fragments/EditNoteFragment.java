/*
 * Edits an existing note or writes a new one, then saves it to the notes API, or queues the change
 * when offline. contentString and noteId are read but never set here. A non-null contentString
 * fills the editor, switches the title to edit mode and shows the remove button. A non-null noteId
 * makes Save send a PUT instead of a POST. Saving runs in one of two AsyncTasks held in static
 * fields. Both put the server reply in main_response and return null when they queued the change.
 * Removal goes to the target fragment, which must be a NotesListFragment.
 */
package nordetix.iner.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Date;

import nordetix.iner.activities.ActivityMain;
import nordetix.iner.helpers.HttpHelper;
import nordetix.iner.helpers.OfflineHelper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import pl.telmetix.R;

@SuppressLint({ "SetJavaScriptEnabled", "ParserError" }) public class EditNoteFragment extends SherlockFragment {

	// Static, so the guard holds across fragment instances; each field is cleared in its task's
	// onPostExecute, and while it is non-null further Save taps start nothing.
	private static NewNote mNewNote = null;
	private static EditNote mEditNote = null;

    // contentString decides edit versus new mode for the screen and menu; noteId decides PUT
    // versus POST and names the note to delete.
    public String 	contentString;      
	public String   noteId;
	public Toast    mToast;
	// Written in doInBackground with the server reply and read in onPostExecute; the task's own
	// return value only tells online from queued.
	public String   main_response;    
	
    private OfflineHelper oH = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
		setRetainInstance(true);
		oH = new OfflineHelper(getActivity());
          
	    super.onCreate(savedInstanceState);
	    
	    setHasOptionsMenu(true);
    }

    @Override 
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_edit_note, menu);
       
        // The remove button is shown only for an existing note, judged by contentString rather
        // than noteId.
        menu.findItem( R.id.note_remove_btn ).setVisible( contentString != null );

        Log.d("LOG:EditNoteFragment ","OptionsMenu created");
    }

    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.note_remove_btn:
                runRemoveNote();
                break;

            case R.id.save_note_btn:

                // If a task of that kind is already running the tap does nothing, yet the method
                // still returns true as handled.
                if ( noteId != null ){
                    runEditNote(); 
                }else{                  
                    runNewNote();
                }

                break;
                
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onResume() {


        ActivityMain ra = (ActivityMain) getActivity();
        ra.registerContent( this );

        super.onResume();
    }

    @SuppressLint("ParserError")
	@Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        RelativeLayout gv;

        gv = (RelativeLayout) inflater.inflate( R.layout.fragment_edit_note, null);

        ActivityMain ra = (ActivityMain) getActivity();


        if( contentString != null ){
            ra.setTitle( getResources().getString( R.string.edit_note) );
            EditText editTxt = (EditText) gv.findViewById(R.id.editText);
            editTxt.setText( contentString );
        } else {
            ra.setTitle( getResources().getString( R.string.new_note) );
             EditText editTxt = (EditText) gv.findViewById(R.id.editText);
            editTxt.setText( "" );
        }

 
        return gv;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void showToast( String txt, int time ){
    	
    	// Cancelling the previous toast keeps quick repeated messages from queueing up one after
    	// another.
    	if( mToast!=null) mToast.cancel();     
		mToast = Toast.makeText( getActivity().getApplicationContext(), txt, time );
		mToast.setGravity( Gravity.CENTER, 0, 0 );
		mToast.show();     	
    }

    
	private void runNewNote(){
        if( mNewNote == null ){
        	mNewNote = new NewNote();
        	mNewNote.execute("");

        }

	}

    private void runRemoveNote(){
        // Deleting needs a network, and getTargetFragment must return a NotesListFragment or the
        // cast fails. The back stack is popped at once, so this screen closes as soon as the
        // delete task is handed over.
        if( oH.online() ) {
            NotesListFragment notesListFragment = (NotesListFragment) getTargetFragment();
            notesListFragment.runDeleteTask( noteId );
            getFragmentManager().popBackStackImmediate();
        }else{
            showToast( getResources().getString(R.string.unavaible_in_offline_mode), 0 );
        }
    }

    private void runEditNote(){
    	if( mEditNote == null ){
    		mEditNote = new EditNote();
    		mEditNote.execute("");
    	}

    }
	
	// Does the network or queueing work off the main thread while a non-cancelable progress dialog
	// covers the screen; onPostExecute clears mEditNote so a later Save can start a new task.
	private class EditNote extends AsyncTask<String, Void, String> {
	  	    private ProgressDialog dialog;

	  	@Override
	 protected void onPreExecute() {
	   dialog = new ProgressDialog( getActivity() );
	       dialog.setMessage( getResources().getString(R.string.saving) );
	       dialog.setCancelable(false);
	   dialog.setCanceledOnTouchOutside(false);
	    dialog.show();

	 }
	 
	 @SuppressLint({ "ParserError", "ParserError" })
	 protected String doInBackground(String... urls) {
		 String response = "";
	    	
	    	EditText editTxt = (EditText) getView().findViewById(R.id.editText);
		 	Log.d("Gdzie zajdziesz","za getview");
	 		ArrayList<NameValuePair> postParameters = new ArrayList<>();
	 		
	 		postParameters.add(new BasicNameValuePair("note[content]", editTxt.getText().toString() ));
	 		
	 		
	 		int l;
	 		// The title is the first 40 characters plus "...": a 55-character note gives its first
	 		// 40 characters and "...", "Buy milk" gives "Buy milk...", and an empty note gives
	 		// just "...".
	 		if( editTxt.getText().toString().length() > 40 ){
	 			l = 40;
	 		}else if( editTxt.getText().toString().length() == 0 ){
	 			l = 0;
	 		}else{
	 			l = editTxt.getText().toString().length() ;
	 		}
	 		postParameters.add(new BasicNameValuePair("note[title]", (editTxt.getText().toString()).substring(0,l) + "..." ));
	 
         SharedPreferences appSharedPrefs = getActivity().getSharedPreferences("ineradk", Context.MODE_PRIVATE);

         // The token comes from the shared "ineradk" preferences and goes out as the auth_token
         // query parameter; it is empty if none was stored.
         String at = appSharedPrefs.getString("authentication_token", "");

         String base = "https://notes-api.example/api/v1/notes/"+ noteId + "?" + "auth_token=" + at;

             if( oH.online() ){
                 main_response = HttpHelper.put(base,postParameters);
             }else{
                 // queue the change until the next sync
                 int putId = Integer.valueOf( oH.getOfflineString("itemsToPut") ) + 1 ;
                 Log.d("putId", String.valueOf(putId) );
                 // The counter is stored before its two keys, so entry N pairs syncPut_N with
                 // syncPutAddress_N. ActivitySplash replays entries 1 up to this count and then
                 // resets it. The payload is the parameter list's string form, not the list
                 // itself.
                 oH.saveOfflineString( "itemsToPut", String.valueOf(putId) );

                 oH.saveOfflineString( "syncPut_" + String.valueOf(putId), postParameters.toString() );
                 oH.saveOfflineString( "syncPutAddress_" + String.valueOf(putId), base );
                 return null;
             }



	 	
		 return response;
	 }
	  @Override
	 protected void onPostExecute(String result) {

              mEditNote = null;
	       dialog.dismiss();

          // null: queued offline in doInBackground, whatever the network is now
          if( result != null ){
              // An empty reply counts as a failed save: the editor stays open and the save button
              // is enabled again. Any other reply sets "emptyNotes" to "false" and closes the
              // editor.
              if(main_response.equalsIgnoreCase("")){
                  showToast(getResources().getString(R.string.atask_error), Toast.LENGTH_SHORT);
                  Button saveBtn = (Button)  getView().findViewById(R.id.saveBtn);
                  saveBtn.setEnabled(true);
              } else {

                  oH.saveOfflineString("emptyNotes","false");
                  mEditNote = null;
                  getFragmentManager().popBackStack();
              }
          }else{
              ActivityMain ra = (ActivityMain) getActivity();
              // Queued offline: the editor closes as if the note were saved.
              showToast( ra.getResources().getString(R.string.saved_offline), Toast.LENGTH_SHORT);
              getFragmentManager().popBackStack();
          }


        }
	}
	
	private class NewNote extends AsyncTask<String, Void, String> {
  	    private ProgressDialog dialog;
		
  	@Override
 protected void onPreExecute() {
   dialog = new ProgressDialog( getActivity() );
       dialog.setMessage( getResources().getString(R.string.saving) );
       dialog.setCancelable(false);
   dialog.setCanceledOnTouchOutside(false);
    dialog.show();
 }
 
 @SuppressLint({ "ParserError", "ParserError", "ParserError" })
 protected String doInBackground(String... urls) {
    	String response = "";
	 	
	    	EditText editTxt = (EditText) getView().findViewById(R.id.editText);
		 	Log.d("Gdzie zajdziesz","za getview");
	 		ArrayList<NameValuePair> postParameters = new ArrayList<>();
	 		
	 		postParameters.add( new BasicNameValuePair( "note[content]", editTxt.getText().toString()));
	 		
	 		String txt;
	 		if( editTxt.getText().toString() == null ){
	 			txt = "";
	 		}else{
	 			txt = editTxt.getText().toString();
	 		}


	 		int l;
	 		if( txt.length() > 40 ){
	 			l = 40;
	 		}else if ( txt.length() == 0 ){
	 			l = 0;
	 		}else{
	 			l = txt.length() ;
	 		}
	 		postParameters.add(new BasicNameValuePair("note[title]", txt.substring(0,l) + "..." ));
	 		
	 		// Only a new note sends noted_on, the device's current time in Date's default string
	 		// form.
	 		postParameters.add(new BasicNameValuePair("note[noted_on]", (new Date()).toString() ) );
	 
            SharedPreferences appSharedPrefs = getActivity().getSharedPreferences("ineradk", Context.MODE_PRIVATE);

            String at = appSharedPrefs.getString("authentication_token", "");


            String base = "https://notes-api.example/api/v1/notes/?" + "auth_token=" + at;

            if( oH.online() ){
                main_response = HttpHelper.post(base, postParameters);
            }else{
                // queue the change until the next sync
                int postId = Integer.valueOf( oH.getOfflineString("itemsToPost") ) + 1 ;
                Log.d("postId", String.valueOf(postId) );
                // Same numbering as the PUT queue, using itemsToPost, syncPost_N and
                // syncPostAddress_N.
                oH.saveOfflineString( "itemsToPost", String.valueOf(postId) );

                oH.saveOfflineString( "syncPost_" + String.valueOf(postId), postParameters.toString() );
                oH.saveOfflineString( "syncPostAddress_" + String.valueOf(postId), base );
                return null;
            }



	 		
		 return response;
 }
  @Override
 protected void onPostExecute(String result) {

              mNewNote = null;
	       dialog.dismiss();


              // null: queued offline in doInBackground, whatever the network is now
              if( result != null ){
                  // Unlike the edit task, a failed POST only shows the error toast and leaves the
                  // editor open.
                  if(main_response.equalsIgnoreCase("")){
                      showToast(getResources().getString(R.string.atask_error), Toast.LENGTH_SHORT);
                  } else {
                      oH.saveOfflineString("emptyNotes","false");
                      mNewNote = null;
                      getFragmentManager().popBackStack();
                  }
              }else{
                  showToast("Zapisano offline", Toast.LENGTH_SHORT);
                  getFragmentManager().popBackStack();
              }

        }
	}

}
