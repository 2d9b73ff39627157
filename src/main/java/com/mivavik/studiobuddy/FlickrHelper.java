package com.mivavik.studiobuddy;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

/**
 * Flickr's signed calls for the upload: a frob and its sign-in page, the token for a signed-in
 * frob, the token check, and the photo upload with the token stored under PrefFlickrToken.
 */
public class FlickrHelper {
	private static final String TAG = "FlickrHelper";

	private String mToken;

	public FlickrHelper(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		mToken = prefs.getString("PrefFlickrToken", null);
	}

	public boolean isTokenValid() {
		if (mToken == null)
			return false;
		Map<String, String> params = Flickr.newParams("flickr.auth.checkToken");
		params.put("auth_token", mToken);
		try {
			Flickr.call(sign(params));
			return true;
		} catch (IOException e) {
			Log.d(TAG, "Token not valid: " + e.getMessage());
			return false;
		}
	}

	/** Returns the token for a frob the user has signed in with, or null. */
	public String convertFrobToToken(String frob) {
		Map<String, String> params = Flickr.newParams("flickr.auth.getToken");
		params.put("frob", frob);
		try {
			return Flickr.call(sign(params)).getElementsByTagName("token").item(0).getTextContent();
		} catch (IOException e) {
			Log.e(TAG, "No token for the frob: " + e.getMessage());
			return null;
		}
	}

	/** Returns null on success, else the error message. */
	public String uploadFile(String path, String title, String description, boolean isPrivate) {
		Map<String, String> params = new TreeMap<String, String>();
		params.put("api_key", Flickr.API_KEY);
		params.put("auth_token", mToken);
		params.put("title", title);
		params.put("description", description);
		// Private: seen by no one else, not even friends and family
		params.put("is_public", isPrivate ? "0" : "1");
		params.put("is_friend", "0");
		params.put("is_family", "0");
		sign(params);

		MultipartEntityBuilder entity = MultipartEntityBuilder.create();
		for (Map.Entry<String, String> param : params.entrySet()) {
			entity.addTextBody(param.getKey(), param.getValue(), ContentType.create("text/plain", "UTF-8"));
		}
		File photo = new File(path);
		entity.addBinaryBody("photo", photo, ContentType.create("image/jpeg"), photo.getName());
		HttpPost post = new HttpPost(Flickr.serviceUrl(Flickr.UPLOAD_HOST, "/services/upload/"));
		post.setEntity(entity.build());
		try {
			Flickr.execute(post);
			return null;
		} catch (IOException e) {
			return e.getMessage();
		}
	}

	/** Gets a frob and returns the sign-in page that approves it for writing. */
	public String getAuthUrl() throws Exception {
		String frob = Flickr.call(sign(Flickr.newParams("flickr.auth.getFrob")))
				.getElementsByTagName("frob").item(0).getTextContent();
		Map<String, String> params = new TreeMap<String, String>();
		params.put("api_key", Flickr.API_KEY);
		params.put("perms", "write");
		params.put("frob", frob);
		return Flickr.serviceUrl(Flickr.AUTH_HOST, "/services/auth/") + "?" + Flickr.encode(sign(params));
	}

	/** Adds api_sig: the MD5 of the shared secret followed by every name and value, sorted by name. */
	static Map<String, String> sign(Map<String, String> params) {
		StringBuilder base = new StringBuilder(Flickr.SHARED_SECRET);
		for (Map.Entry<String, String> param : params.entrySet()) {
			base.append(param.getKey()).append(param.getValue());
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(base.toString().getBytes("UTF-8"));
			params.put("api_sig", String.format("%032x", new BigInteger(1, digest)));
		} catch (Exception e) {
			// MD5 and UTF-8 are always there
			throw new RuntimeException(e);
		}
		return params;
	}
}
