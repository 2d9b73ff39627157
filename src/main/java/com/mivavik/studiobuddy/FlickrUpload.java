package com.mivavik.studiobuddy;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

/**
 * An activity that asks the user for the title, description, and privacy setting of
 * an image and then uploads it to Flickr
 */
public class FlickrUpload extends Activity {
	
	/**
	 * Ids used with showDialog and dismissDialog; each maps to a wait dialog in onCreateDialog.
	 */
	static final int DIALOG_PLEASEWAIT_ID = 1;
	static final int DIALOG_VALIDATINGTOKEN_ID = 2;
	static final int DIALOG_UPLOADING_ID = 3;
	
	//Public constant values for intent value passing
	public static final String IntentTitle = "Title";
	public static final String IntentPath = "Path";
	
	//Internal storage for intent value passing
	String mTitle = null;
	String mFilepath = null;
	String mDescription = null;
	boolean mPrivate = false;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //Get information passed from the activity that called this one 
        Intent intent = getIntent();
        // The starting intent must carry extras with Title and Path, or the next line throws.
        Bundle extras = intent.getExtras();
        mTitle = extras.getString(IntentTitle);
        mFilepath = extras.getString(IntentPath);
        
        //Standard UI setup
        setContentView(R.layout.flickr_upload);
        
        //Load the title text for the user to edit and clear the description
        EditText title = (EditText)findViewById(R.id.TitleText);
        title.setText(mTitle);
       	((EditText)findViewById(R.id.DescriptionText)).setText("");
        
        //Setup the upload button
        Button bUpload = (Button)findViewById(R.id.UploadButton);
        // The verify task starts AuthActivity from this activity when no valid token exists.
        final Activity upload = this;
        bUpload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				//Grab the editable fields
				mTitle = ((EditText)findViewById(R.id.TitleText)).getText().toString();
				mDescription = ((EditText)findViewById(R.id.DescriptionText)).getText().toString();
				mPrivate = ((CheckBox)findViewById(R.id.Private)).isChecked();
				
				//Start the whole upload process - verify we have a token, then upload
				new VerifyFlickrTokenTask().execute(upload);
			}
        	
        });
        
        //Make the cancel button finish the activity
        Button bCancel = (Button)findViewById(R.id.CancelButton);
        bCancel.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		finish();
        	}
        });
    }

    @Override
    //Handle the response from the AuthActivity which should get us a token
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	switch ( requestCode ) {
	    	// 123 is the request code VerifyFlickrTokenTask passes to startActivityForResult. Any
	    	// result other than RESULT_OK leaves the form open.
	    	case 123:
	    		if ( resultCode == RESULT_OK ) {
	    			// The "token" extra carries the frob, which GetFlickrTokenTask exchanges for a
	    			// token.
	    			String frob = data.getStringExtra("token");
	    			new GetFlickrTokenTask().execute(frob);
	    		}
	    		break;
    	}
    }

    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	
    	switch ( id ) {
    	case DIALOG_PLEASEWAIT_ID:
    		dialog = createDlgWait(R.string.label_loading);
    		break;
    	case DIALOG_VALIDATINGTOKEN_ID:
    		dialog = createDlgWait(R.string.label_authenticating);
    		break;
    	case DIALOG_UPLOADING_ID:
    		dialog = createDlgWait(R.string.label_uploading);
    		break;
    	}
    	
    	return dialog;
    }
    
	/**
	 * Every wait dialog is indeterminate with an empty title; only the message differs.
	 */
	private Dialog createDlgWait(int stringID) {
    	ProgressDialog pdialog = new ProgressDialog(this);
    	pdialog.setTitle("");
    	pdialog.setIndeterminate(true);
    	pdialog.setMessage(getResources().getText(stringID));
    	
    	return pdialog;
	}
	
	//Verify that we have an auth token.
    private class VerifyFlickrTokenTask extends AsyncTask<Activity, Integer, Boolean> {
    	
    	private Activity parentActivity = null;
    	
		@Override
		protected Boolean doInBackground(Activity... args) {
			parentActivity = args[0];
			FlickrHelper fh = new FlickrHelper(FlickrUpload.this.getBaseContext());
			return fh.isTokenValid();
		}
		
		@Override
		protected void onPreExecute() {
			showDialog(DIALOG_VALIDATINGTOKEN_ID);
		}
		
		@Override
		protected void onPostExecute(Boolean wasSuccessful) {
			// The current dialog is dismissed before the next step shows its own.
			dismissDialog(DIALOG_VALIDATINGTOKEN_ID);
			// An invalid token sends the user through AuthActivity, and the upload resumes from
			// onActivityResult.
			if ( !wasSuccessful ) {
				Intent i = new Intent(parentActivity, AuthActivity.class);
		
		        i.putExtra("AuthWith", AuthActivity.AuthTypes.FLICKR.toString());
		        startActivityForResult(i, 123);
			} else {
				new FlickrUploadTask().execute();
			}
		}
    }
    
    //Use the frob returned from the auth activity to get a token and store that token
    private class GetFlickrTokenTask extends AsyncTask<String, Integer, String> {
      	/**
      	 * The frob is kept so onPostExecute can store it together with the token.
      	 */
      	String frob = null;
      		
      	@Override
    	protected String doInBackground(String... args) { 
      		frob = args[0];
      		FlickrHelper fh = new FlickrHelper(FlickrUpload.this.getBaseContext());
       		return fh.convertFrobToToken(frob); 
    	} 
      		
    	@Override
        protected void onPreExecute() { 
    		//Make sure we lock the UI while we're waiting
    		showDialog(DIALOG_VALIDATINGTOKEN_ID);
        } 
       
    	@Override
        protected void onPostExecute(String token) { 
    		dismissDialog(DIALOG_VALIDATINGTOKEN_ID);
        	if ( token != null ) {
    			SharedPreferences prefs = 
    					PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    			Editor editprefs = prefs.edit();
    			
    			// Frob and token are committed together before the upload starts.
    			editprefs.putString("PrefFlickrFrob", frob);
    			editprefs.putString("PrefFlickrToken", token);
    			editprefs.commit();
    			
    			new FlickrUploadTask().execute();
        	}
        	else {
            	Resources res = FlickrUpload.this.getResources();
            	Toast.makeText(FlickrUpload.this.getApplicationContext(), 
            			res.getText(R.string.error_auth_failure), 
            			Toast.LENGTH_LONG).show();
        	}
        } 
    }
    
    //Upload the file with the entered details using the Flickr helper.
    private class FlickrUploadTask extends AsyncTask<Void, Integer, String> {

		@Override
		protected String doInBackground(Void... args) {
			FlickrHelper fh = new FlickrHelper(FlickrUpload.this.getBaseContext());
			// uploadFile returns null on success, or an error message that is appended to the
			// toast.
			return
				fh.uploadFile(mFilepath, 
						mTitle, 
						mDescription, 
						mPrivate);
		}
		
		@Override
		protected void onPreExecute() {
			showDialog(DIALOG_UPLOADING_ID);
		}
		
		@Override
		protected void onPostExecute(String errormsg) {
			dismissDialog(DIALOG_UPLOADING_ID);
			// Only success finishes the activity. On failure the form stays open so the user can
			// retry.
			if ( errormsg == null ) {
				finish();
			}
			else {
				Resources res = FlickrUpload.this.getResources();
            	Toast.makeText(FlickrUpload.this.getApplicationContext(), 
            			res.getText(R.string.error_upload) + errormsg, 
            			Toast.LENGTH_LONG).show();

			}
		}
    }
}
