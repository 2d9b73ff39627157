package com.mivavik.studiobuddy;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * A small client of Flickr's REST API (format=rest): finds a user by name, pages through the
 * user's public photos and downloads a photo. The Java system property studiobuddy.flickr.server
 * (e.g. "http://127.0.0.1:8089") replaces every Flickr host; unset, Flickr itself is used.
 */
public class Flickr {
	private static final String TAG = "Flickr";

	// Put the key and shared secret of a registered Flickr application here
	static final String API_KEY = "YOUR_FLICKR_API_KEY";
	static final String SHARED_SECRET = "YOUR_FLICKR_SHARED_SECRET";

	static final String SERVER_PROPERTY = "studiobuddy.flickr.server";
	static final String REST_HOST = "https://api.flickr.com";
	static final String AUTH_HOST = "https://www.flickr.com";
	static final String UPLOAD_HOST = "https://up.flickr.com";

	public enum PhotoSize {
		THUMBNAIL("url_t"), MEDIUM("url_m");

		private final String extra;

		PhotoSize(String extra) {
			this.extra = extra;
		}
	}

	public static Flickr get() {
		return new Flickr();
	}

	/** Returns null when Flickr knows no such user or can't be reached. */
	public User findByUserName(String name) {
		Map<String, String> params = newParams("flickr.people.findByUsername");
		params.put("username", name);
		try {
			Element user = (Element) call(params).getElementsByTagName("user").item(0);
			return new User(user.getAttribute("nsid"));
		} catch (IOException e) {
			Log.w(TAG, "User " + name + " not found: " + e.getMessage());
			return null;
		}
	}

	/** One page of the user's public photos; its getPhotos() is null when nothing came back. */
	public PhotoList getPublicPhotos(User user, int perPage, int page) {
		Map<String, String> params = newParams("flickr.people.getPublicPhotos");
		params.put("user_id", user.getId());
		params.put("extras", "description,url_t,url_m");
		params.put("per_page", String.valueOf(perPage));
		params.put("page", String.valueOf(page));
		PhotoList list = new PhotoList();
		try {
			NodeList photos = call(params).getElementsByTagName("photo");
			list.photos = new ArrayList<Photo>();
			for (int i = 0; i < photos.getLength(); i++) {
				list.photos.add(new Photo((Element) photos.item(i)));
			}
		} catch (IOException e) {
			Log.w(TAG, "Could not list photos: " + e.getMessage());
		}
		return list;
	}

	public void downloadPhoto(String url, OutputStream out) throws IOException {
		CloseableHttpClient client = HttpClients.createDefault();
		try {
			HttpResponse response = client.execute(new HttpGet(url));
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new ClientProtocolException(response.getStatusLine().toString());
			}
			response.getEntity().writeTo(out);
		} finally {
			client.close();
		}
	}

	/** The address of a Flickr service path, on the host set by studiobuddy.flickr.server if any. */
	static String serviceUrl(String realHost, String path) {
		String server = System.getProperty(SERVER_PROPERTY);
		return (server == null ? realHost : server) + path;
	}

	/** Parameters of a REST call, kept sorted by name as signing needs. */
	static Map<String, String> newParams(String method) {
		Map<String, String> params = new TreeMap<String, String>();
		params.put("method", method);
		params.put("api_key", API_KEY);
		return params;
	}

	static String encode(Map<String, String> params) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> param : params.entrySet()) {
			pairs.add(new BasicNameValuePair(param.getKey(), param.getValue()));
		}
		return URLEncodedUtils.format(pairs, "UTF-8");
	}

	static Element call(Map<String, String> params) throws IOException {
		return execute(new HttpGet(serviceUrl(REST_HOST, "/services/rest/") + "?" + encode(params)));
	}

	/**
	 * Sends the request and returns the root of Flickr's &lt;rsp stat="ok"&gt; answer; a failure
	 * answer throws an IOException carrying Flickr's error message.
	 */
	static Element execute(HttpUriRequest request) throws IOException {
		CloseableHttpClient client = HttpClients.createDefault();
		try {
			HttpResponse response = client.execute(request);
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(response.getEntity().getContent());
			Element rsp = doc.getDocumentElement();
			if (!"ok".equals(rsp.getAttribute("stat"))) {
				Element err = (Element) rsp.getElementsByTagName("err").item(0);
				throw new IOException(err == null ? response.getStatusLine().toString() : err.getAttribute("msg"));
			}
			return rsp;
		} catch (SAXException e) {
			// An answer that isn't Flickr's XML
			throw new IOException(e.getMessage());
		} catch (ParserConfigurationException e) {
			throw new IOException(e.getMessage());
		} finally {
			client.close();
		}
	}

	/** A Flickr user, known by id (NSID). */
	public static class User implements Parcelable {
		private final String id;

		private User(String id) {
			this.id = id;
		}

		public static User fromId(String id) {
			return new User(id);
		}

		public String getId() {
			return id;
		}

		public int describeContents() {
			return 0;
		}

		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(id);
		}

		public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
			public User createFromParcel(Parcel in) {
				return new User(in.readString());
			}

			public User[] newArray(int size) {
				return new User[size];
			}
		};
	}

	/** A photo with its title, description and the URLs of the sizes Flickr gave. */
	public static class Photo {
		private final String title;
		private final String description;
		private final Map<PhotoSize, String> urls = new HashMap<PhotoSize, String>();

		Photo(Element photo) {
			title = photo.getAttribute("title");
			NodeList desc = photo.getElementsByTagName("description");
			description = desc.getLength() > 0 ? desc.item(0).getTextContent() : "";
			for (PhotoSize size : PhotoSize.values()) {
				if (photo.hasAttribute(size.extra)) {
					urls.put(size, photo.getAttribute(size.extra));
				}
			}
		}

		public String getTitle() {
			return title;
		}

		public String getDescription() {
			return description;
		}

		public String getUrl(PhotoSize size) {
			return urls.get(size);
		}
	}

	public static class PhotoList {
		private ArrayList<Photo> photos;

		public ArrayList<Photo> getPhotos() {
			return photos;
		}
	}
}
