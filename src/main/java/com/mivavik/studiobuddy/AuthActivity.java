package com.mivavik.studiobuddy;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/**
 * Shows a service's sign-in page and returns what its callback carries: "token" (Flickr's frob,
 * Twitter's request token or Facebook's access token) and, for Twitter, "verifier".
 */
public class AuthActivity extends Activity {
	private static final String TAG = "AuthActivity";

	public enum AuthTypes { FLICKR, TWITTER, FACEBOOK }

	// Where each service sends the browser once the user has signed in
	public static final String CALLBACK_URL = "studiobuddy://auth";

	private AuthTypes mAuthType;
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auth_view);
		mAuthType = AuthTypes.valueOf(getIntent().getStringExtra("AuthWith"));

		mWebView = (WebView) findViewById(R.id.web_view);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(CALLBACK_URL)) {
					returnCallback(Uri.parse(url));
					return true;
				}
				return false;
			}
		});
		new LoadSignInPageTask().execute();
	}

	private void returnCallback(Uri callback) {
		String token = null;
		String verifier = null;
		switch (mAuthType) {
		case FLICKR:
			token = callback.getQueryParameter("frob");
			break;
		case TWITTER:
			token = callback.getQueryParameter("oauth_token");
			verifier = callback.getQueryParameter("oauth_verifier");
			break;
		case FACEBOOK:
			// The access token comes in the fragment: #access_token=...&expires_in=...
			String fragment = callback.getFragment();
			if (fragment != null) {
				token = Uri.parse("?" + fragment).getQueryParameter("access_token");
			}
			break;
		}
		if (token == null) {
			// Sign-in refused or cancelled on the service's page
			setResult(RESULT_CANCELED);
		} else {
			Intent result = new Intent();
			result.putExtra("token", token);
			result.putExtra("verifier", verifier);
			setResult(RESULT_OK, result);
		}
		finish();
	}

	/** Asks the service for the sign-in page off the UI thread, then shows it. */
	private class LoadSignInPageTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... args) {
			try {
				switch (mAuthType) {
				case FLICKR:
					return new FlickrHelper(getBaseContext()).getAuthUrl();
				case TWITTER:
					return TwitterHelper.getInstance(getBaseContext()).getAuthUrl();
				case FACEBOOK:
					return FacebookUpload.getAuthUrl();
				}
			} catch (Exception e) {
				Log.e(TAG, "Could not get the sign-in page: " + e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(String url) {
			if (url == null) {
				Toast.makeText(getApplicationContext(), R.string.error_auth_failure, Toast.LENGTH_LONG).show();
				setResult(RESULT_CANCELED);
				finish();
			} else {
				mWebView.loadUrl(url);
			}
		}
	}
}
