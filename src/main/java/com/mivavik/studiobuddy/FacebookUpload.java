package com.mivavik.studiobuddy;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * An activity that asks the user for the description of an image and the album to put it in,
 * and then uploads it to that Facebook album, creating the album when the user has none of
 * that name.
 */
public class FacebookUpload extends Activity {
	
	/**
	 * Ids used with showDialog and dismissDialog; each maps to a wait dialog in onCreateDialog.
	 */
	static final int DIALOG_VALIDATINGTOKEN_ID = 2;
	static final int DIALOG_UPLOADING_ID = 3;
	
	//Public constant values for intent value passing
	public static final String IntentTitle = "Title";
	public static final String IntentPath = "Path";
	
	// The Facebook application id; a placeholder until a real one is registered (see README)
	static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	
	// Where the access token is kept in the default preferences
	static final String PREF_TOKEN = "PrefFacebookToken";
	
	// The system property that points the app at another Facebook server (one base for the
	// sign-in dialog and the Graph API); unset means the real hosts below.
	static final String SERVER_PROPERTY = "studiobuddy.facebook.server";
	static final String DIALOG_HOST = "https://www.facebook.com";
	static final String GRAPH_HOST = "https://graph.facebook.com";
	
	//Internal storage for intent value passing
	String mFilepath = null;
	String mDescription = null;
	String mAlbum = null;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Get information passed from the activity that called this one 
		Bundle extras = getIntent().getExtras();
		mDescription = extras.getString(IntentTitle);
		mFilepath = extras.getString(IntentPath);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		mAlbum = prefs.getString((String) getResources().getText(R.string.pref_default_facebook_album), "StudioBuddy");
		
		//Standard UI setup
		setContentView(R.layout.facebook_upload);
		
		//The description starts as the title, the album as the preferred album
		((EditText)findViewById(R.id.DescriptionText)).setText(mDescription);
		((EditText)findViewById(R.id.AlbumText)).setText(mAlbum);
		
		//Setup the upload button
		Button bUpload = (Button)findViewById(R.id.UploadButton);
		bUpload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//Grab the editable fields
				mDescription = ((EditText)findViewById(R.id.DescriptionText)).getText().toString();
				mAlbum = ((EditText)findViewById(R.id.AlbumText)).getText().toString();
				
				//Start the whole upload process - verify we have a token, then upload
				new VerifyTokenTask().execute();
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
	//Handle the response from the AuthActivity, which carries the access token itself
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch ( requestCode ) {
			// 123 is the request code VerifyTokenTask passes to startActivityForResult. Any
			// result other than RESULT_OK leaves the form open.
			case 123:
				if ( resultCode == RESULT_OK ) {
					Editor editprefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
					editprefs.putString(PREF_TOKEN, data.getStringExtra("token"));
					editprefs.commit();
					
					new UploadTask().execute();
				}
				break;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch ( id ) {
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
	
	//Verify that we have a token Facebook still accepts.
	private class VerifyTokenTask extends AsyncTask<Void, Integer, Boolean> {
		
		@Override
		protected Boolean doInBackground(Void... args) {
			String token = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString(PREF_TOKEN, null);
			if ( token == null ) {
				return false;
			}
			try {
				graphCall(new HttpGet(graphUrl("/me", token)));
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		
		@Override
		protected void onPreExecute() {
			showDialog(DIALOG_VALIDATINGTOKEN_ID);
		}
		
		@Override
		protected void onPostExecute(Boolean wasSuccessful) {
			dismissDialog(DIALOG_VALIDATINGTOKEN_ID);
			// An invalid token sends the user through AuthActivity, and the upload resumes from
			// onActivityResult.
			if ( !wasSuccessful ) {
				Intent i = new Intent(FacebookUpload.this, AuthActivity.class);
				i.putExtra("AuthWith", AuthActivity.AuthTypes.FACEBOOK.toString());
				startActivityForResult(i, 123);
			} else {
				new UploadTask().execute();
			}
		}
	}
	
	//Find or create the album, then upload the file into it with the description.
	private class UploadTask extends AsyncTask<Void, Integer, String> {
		
		@Override
		protected String doInBackground(Void... args) {
			String token = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString(PREF_TOKEN, null);
			String albumId;
			try {
				albumId = getAlbumId(token, mAlbum);
			} catch (Exception e) {
				return getResources().getString(R.string.error_album_create);
			}
			// null is success; otherwise the error text is appended to the toast.
			try {
				HttpPost post = new HttpPost(graphUrl("/" + albumId + "/photos", token));
				File file = new File(mFilepath);
				post.setEntity(MultipartEntityBuilder.create()
						.addBinaryBody("source", file, ContentType.create("image/jpeg"), file.getName())
						.addTextBody("message", mDescription, ContentType.create("text/plain", "UTF-8"))
						.build());
				graphCall(post);
				return null;
			} catch (Exception e) {
				return e.getMessage() != null ? e.getMessage() : e.toString();
			}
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
				Resources res = FacebookUpload.this.getResources();
				Toast.makeText(FacebookUpload.this.getApplicationContext(), 
						res.getText(R.string.error_upload) + errormsg, 
						Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/** The sign-in dialog AuthActivity shows; its redirect carries #access_token=... */
	static String getAuthUrl() {
		return System.getProperty(SERVER_PROPERTY, DIALOG_HOST) + "/dialog/oauth?client_id=" + APP_ID
				+ "&redirect_uri=" + Uri.encode(AuthActivity.CALLBACK_URL)
				+ "&response_type=token&scope=user_photos,publish_actions";
	}
	
	//Graph API calls
	
	private static String graphUrl(String path, String token) {
		return System.getProperty(SERVER_PROPERTY, GRAPH_HOST) + path + "?access_token=" + Uri.encode(token);
	}
	
	/** The id of the user's album of that name; the album is created when there is none. */
	private static String getAlbumId(String token, String name) throws IOException, JSONException {
		JSONArray albums = graphCall(new HttpGet(graphUrl("/me/albums", token))).getJSONArray("data");
		for ( int i = 0; i < albums.length(); i++ ) {
			if ( name.equals(albums.getJSONObject(i).getString("name")) ) {
				return albums.getJSONObject(i).getString("id");
			}
		}
		HttpPost post = new HttpPost(graphUrl("/me/albums", token));
		post.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("name", name)), "UTF-8"));
		return graphCall(post).getString("id");
	}
	
	/** Sends the request and returns the answer; Facebook's error answers throw with its message. */
	private static JSONObject graphCall(HttpUriRequest request) throws IOException, JSONException {
		CloseableHttpClient client = HttpClients.createDefault();
		try {
			JSONObject answer = new JSONObject(EntityUtils.toString(client.execute(request).getEntity(), "UTF-8"));
			if ( answer.has("error") ) {
				throw new IOException(answer.getJSONObject("error").getString("message"));
			}
			return answer;
		} finally {
			client.close();
		}
	}
}
