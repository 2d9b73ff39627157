package com.mivavik.studiobuddy;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import oauth.signpost.OAuthConsumer;

public class TwitterUpload extends Activity
{
	public static final String TAG = "TwitterUpload";
	public static final String IntentPath  = "Path";
	public static final String IntentTitle = "Title";

	// used for dialogs
	static final int DIALOG_PLEASEWAIT_ID	  = 1;
	/**
	 * Shared by VerifyTokenTask and GetTokenTask; each dismisses it in onPostExecute before the
	 * next task shows a dialog.
	 */
	static final int DIALOG_VALIDATINGTOKEN_ID = 2;
	static final int DIALOG_UPLOADING_ID	  = 3;
	
	/**
	 * These are declared here so the inner classes can see them
	 */
	String mFilepath = null;
	String mDescription = null;
	TwitterHelper th = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Kept because inside the anonymous listener, "this" is the listener rather than the
        // activity.
        final TwitterUpload upload = this;
        
    	// get the intent params
		Intent intent = getIntent();
    	Bundle extras = intent.getExtras();
    	// Assumes the starting intent always carries extras; getExtras() returns null otherwise
    	// and this line would throw.
    	mDescription  = extras.getString(IntentTitle);
    	mFilepath     = extras.getString(IntentPath);
    	th = TwitterHelper.getInstance(this);
    	
    	// set the layout
        setContentView(R.layout.twitter_upload);
		
		// set the TextView to whatever was passed in
		((EditText)findViewById(R.id.DescriptionText)).setText(mDescription);
		
		// set the click listener for the upload button
        Button bUpload = (Button) findViewById(R.id.UploadButton);
        bUpload.setOnClickListener(new android.view.View.OnClickListener()
        {
			public void onClick(View v)
			{
				// copy the new description back
				mDescription = ((EditText)findViewById(R.id.DescriptionText)).getText().toString();
	
				// The description is copied before the task starts, so the upload uses the edited
				// text rather than the title passed in.
				new VerifyTokenTask().execute(upload);
			}
		});
        
		// set the click listener for the cancel button
        Button bCancel = (Button) findViewById(R.id.CancelButton);
        bCancel.setOnClickListener(new android.view.View.OnClickListener()
        {
			public void onClick(View v)
			{
				finish();
			}
		});
    }
    
    
	  /**
	  * When the AuthActivity returns, check for success and if so, retrieve the token and upload the image
	  */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	switch(requestCode)
    	{
    	// Must match the request code passed to startActivityForResult in VerifyTokenTask; any
    	// other code is ignored here.
    	case 123:
    		// A cancelled or failed authentication does nothing, leaving the form open so the user
    		// can press upload again.
    		if(resultCode == Activity.RESULT_OK)
    		{
    			String frob     = data.getStringExtra("token");
    			String verifier = data.getStringExtra("verifier");
    			
    	    	// The verifier must stay the second argument, since GetTokenTask reads args[1].
    	    	new GetTokenTask().execute(frob, verifier);
    		}
    		break;
    	}
    }

    
   /**
    * Create the "please wait" dialogs
    */
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	// Unknown ids yield no dialog.
    	Dialog dialog = null;
    	switch(id)
    	{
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
    * helper to create the "please wait" dialog
    */
	private Dialog createDlgWait(int stringID)
	{
    	ProgressDialog pdialog = new ProgressDialog(this);
    	pdialog.setTitle("");
    	pdialog.setIndeterminate(true);
    	pdialog.setMessage(getResources().getText(stringID));
   
    	return pdialog;
	}

	
   /**
   * Async helper class to check whether the stored token is still valid
   */
   private class VerifyTokenTask extends AsyncTask<Activity, Integer, Boolean>
   {
	   private Activity parentActivity = null;
	   
	   
	   /**
	    * verify the token as being alive
	    */
	   @Override
	   protected Boolean doInBackground(Activity... args)
	   {
		   // Kept so that onPostExecute, which runs after this on the UI thread, has a context for
		   // the auth intent.
		   parentActivity = args[0];
		   
       	   Log.d(TAG,"Verifying token...");
       	   // Never null, so the unboxing comparison in onPostExecute cannot throw.
       	   return th.isTokenValid();
	   }

	    
	   /**
	    * Show the "please wait" dialog 
	    */
	   @Override
	   protected void onPreExecute()
	   {
		   showDialog(DIALOG_VALIDATINGTOKEN_ID);
	   }

	    
	   /**
	    * Start the upload if the token is valid,
	    * otherwise launch the authenticator
	    */
	   @Override
	   protected void onPostExecute(Boolean wasSuccessful)
	   {
		   // remove the dialog box
		   dismissDialog(DIALOG_VALIDATINGTOKEN_ID);

		   if (wasSuccessful == false)
		   {
			    // token was invalid, launch authenticator
				Intent i = new Intent(parentActivity, AuthActivity.class);
				i.putExtra("AuthWith", AuthActivity.AuthTypes.TWITTER.toString());
				startActivityForResult(i, 123);
		   }
		   else
		   {
		    	// token was valid, upload the image
		    	new UploadTask().execute(mDescription);
		   }
	   }
   }
  
	
   /**
   * Async helper class to get the token and set it in the Preferences
   */
   private class GetTokenTask extends AsyncTask<String, Integer, OAuthConsumer>
   {
	   /**
	    * retrieve the access token using the verifier
	    */
	   @Override
	   protected OAuthConsumer doInBackground(String... args)
	   {
		   String verifier  = args[1];
		   
		   try
		   {
			   Log.d(TAG,"Retrieving access token using verifier");
			   th.retrieveAccessToken(verifier);
		   }
		   catch(Exception e)
		   {
			    // couldn't get the token
			    e.printStackTrace();
			    // A null consumer is the failure signal checked in onPostExecute.
			    return null;
		   }
		   return th.getOAuthConsumer();
	   }

	    
	   /**
	    * Show the "please wait" dialog 
	    */
	   @Override
	   protected void onPreExecute()
	   {
		   showDialog(DIALOG_VALIDATINGTOKEN_ID);
	   }

	    
	   /**
	    * Start the upload once the token has been retrieved
	    * Show toast on failure
	    */
	   @Override
	   protected void onPostExecute(OAuthConsumer consumer)
	   {
		   // remove the dialog box
		   dismissDialog(DIALOG_VALIDATINGTOKEN_ID);

		   if (consumer != null)
		   {
	       		// store the token and secret in the preferences
	        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());	
	        	SharedPreferences.Editor editprefs = prefs.edit();
	        	editprefs.putString("PrefTwitterToken", consumer.getToken());
	        	editprefs.putString("PrefTwitterTokenSecret", consumer.getTokenSecret());
	        	// Committed synchronously so the token and secret are stored before the upload
	        	// starts.
	        	editprefs.commit();
				
			    // token stored, post the image to twitter
	    		new UploadTask().execute(mDescription);
		   }
		   else
		   {
		    	// couldn't get token, display toast
		    	Resources res = getResources();
		    	Toast.makeText(getApplicationContext(), res.getText(R.string.error_auth_failure), Toast.LENGTH_LONG).show();
		   }
	   }
   }
   
   
   /**
    * Async helper class to upload the image to the user's timeline
    */
   private class UploadTask extends AsyncTask<String, Integer, String>
   {
	   @Override
	   protected String doInBackground(String... args)
	   {
		   String description = args[0];
		   Log.d(TAG,"Starting upload to twitter...");
		   // A null result means success; any other value is shown to the user as the error text.
		   return th.uploadFile(mFilepath, description);
	   }

	    
	   /**
	    * Show the "please wait" dialog
	    */
	   @Override
	   protected void onPreExecute()
	   {
		   showDialog(DIALOG_UPLOADING_ID);
	   }

	    
	   /**
	    * Complete after upload is done, show toast on error
	    */
	   @Override
	   protected void onPostExecute(String errormsg)
	   {
		   dismissDialog(DIALOG_UPLOADING_ID);
		   if (errormsg == null)
		   {
			   // upload was successful, close the activity
		       finish();
		   }
		   else
		   {
			    // upload was unsuccessful, display toast
		       Resources res = getResources();
		       // The message is appended directly after the resource text with no separator.
		       Toast.makeText(getApplicationContext(), res.getText(R.string.error_upload) + errormsg, Toast.LENGTH_LONG).show();
		   }
	   }
   }
}
