package com.mivavik.studiobuddy;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;

import org.json.JSONObject;

/**
 * Signs in to Twitter with OAuth 1.0a (signpost) and posts the diagram with its text.
 * One instance is shared, since the request token got for the sign-in page is needed again
 * to swap the verifier for the access token.
 */
public class TwitterHelper {
	private static final String TAG = "TwitterHelper";

	// Placeholders: put the app's key and secret from Twitter's developer site here (see README)
	private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

	// The service's address; the system property points it elsewhere (e.g. a stand-in)
	private static final String SERVER_PROPERTY = "studiobuddy.twitter.server";
	private static final String SERVER_DEFAULT = "https://api.twitter.com";

	private static final String BOUNDARY = "StudioBuddyTwitterBoundary";

	private static TwitterHelper instance = null;

	private final SharedPreferences mPrefs;
	private final String mServer;
	private final OAuthConsumer mConsumer;
	private final OAuthProvider mProvider;

	public static synchronized TwitterHelper getInstance(Context context) {
		if (instance == null) {
			instance = new TwitterHelper(context.getApplicationContext());
		}
		return instance;
	}

	private TwitterHelper(Context context) {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		mServer = System.getProperty(SERVER_PROPERTY, SERVER_DEFAULT);
		mConsumer = new DefaultOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
		mProvider = new DefaultOAuthProvider(mServer + "/oauth/request_token",
				mServer + "/oauth/access_token", mServer + "/oauth/authorize");
	}

	public OAuthConsumer getOAuthConsumer() {
		return mConsumer;
	}

	/** Gets a request token and returns the sign-in page, which calls back with a verifier. */
	public String getAuthUrl() throws Exception {
		return mProvider.retrieveRequestToken(mConsumer, AuthActivity.CALLBACK_URL);
	}

	/** Swaps the verifier from the sign-in page for the access token; throws on failure. */
	public void retrieveAccessToken(String verifier) throws Exception {
		mProvider.retrieveAccessToken(mConsumer, verifier);
	}

	/** True when a token is stored and Twitter accepts it; the consumer then signs with it. */
	public boolean isTokenValid() {
		String token = mPrefs.getString("PrefTwitterToken", null);
		if (token == null) {
			return false;
		}
		mConsumer.setTokenWithSecret(token, mPrefs.getString("PrefTwitterTokenSecret", null));
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(mServer + "/1.1/account/verify_credentials.json").openConnection();
			mConsumer.sign(conn);
			int code = conn.getResponseCode();
			conn.disconnect();
			return code == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			Log.e(TAG, "Could not verify the token: " + e.getMessage());
			return false;
		}
	}

	/** Posts the image with the text; returns null on success, else the error message. */
	public String uploadFile(String path, String description) {
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"status\"\r\n"
					+ "Content-Type: text/plain; charset=UTF-8\r\n\r\n").getBytes("UTF-8"));
			body.write(description.getBytes("UTF-8"));
			body.write(("\r\n--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"media[]\"; filename=\""
					+ new File(path).getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
			body.write(readAll(new FileInputStream(path)));
			body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));

			HttpURLConnection conn = (HttpURLConnection) new URL(mServer + "/1.1/statuses/update_with_media.json").openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			// the multipart body is not part of the OAuth signature
			mConsumer.sign(conn);
			OutputStream out = conn.getOutputStream();
			out.write(body.toByteArray());
			out.close();
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return null;
			}
			String message = code + " " + conn.getResponseMessage();
			String answer = new String(readAll(conn.getErrorStream()), "UTF-8");
			conn.disconnect();
			try {
				// Twitter's errors: {"errors":[{"code":..,"message":".."}]}
				return new JSONObject(answer).getJSONArray("errors").getJSONObject(0).getString("message");
			} catch (Exception e) {
				return message;
			}
		} catch (Exception e) {
			Log.e(TAG, "Upload failed: " + e.getMessage());
			return e.getMessage();
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
		}
		return out.toByteArray();
	}
}
