/*
 * Stand-in for Twitter (not part of the app; see README): OAuth 1.0a sign-in (request token, a
 * sign-in page that approves at once, access token), the credentials check and the image post,
 * on 127.0.0.1. Each request must carry an OAuth Authorization header signed (HMAC-SHA1) with
 * the app's placeholder consumer key and secret and, past the request token, a token this
 * stand-in issued. Posts are kept in memory for tests; one stand-in per process (start() resets
 * its state).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class TwitterService {
	// the same placeholders as the app's TwitterHelper
	static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

	/** One image post as received. */
	public static final class Post {
		public final String status;
		public final byte[] media;

		Post(String status, byte[] media) {
			this.status = status;
			this.media = media;
		}
	}

	// token -> secret
	private static final Map<String, String> requestTokens = new HashMap<>();
	private static final Map<String, String> accessTokens = new HashMap<>();
	// request token -> callback, verifier
	private static final Map<String, String> callbacks = new HashMap<>();
	private static final Map<String, String> verifiers = new HashMap<>();
	private static final List<Post> posts = new ArrayList<>();

	private TwitterService() {
	}

	public static synchronized HttpServer start(int port) throws IOException {
		requestTokens.clear();
		accessTokens.clear();
		callbacks.clear();
		verifiers.clear();
		posts.clear();
		HttpServer server = StubHttp.create(port);
		server.createContext("/", TwitterService::handle);
		server.start();
		return server;
	}

	/** The posts received so far, oldest first. */
	public static synchronized List<Post> posts() {
		return new ArrayList<>(posts);
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		System.out.println("Twitter stand-in at " + StubHttp.baseUrl(server));
	}

	private static synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/oauth/authorize")) {
				String token = StubHttp.parseQuery(ex.getRequestURI().getRawQuery()).get("oauth_token");
				if (!requestTokens.containsKey(token)) {
					error(ex, 401, 89, "Invalid or expired token.");
					return;
				}
				String verifier = UUID.randomUUID().toString();
				verifiers.put(token, verifier);
				StubHttp.redirect(ex, callbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
				return;
			}
			StubHttp.Form form = StubHttp.form(ex);
			Map<String, String> oauth = authorization(ex);
			if (oauth == null) {
				error(ex, 401, 32, "Could not authenticate you.");
				return;
			}
			String token = oauth.get("oauth_token");
			switch (path) {
			case "/oauth/request_token":
				if (!signed(ex, oauth, form, "") || oauth.get("oauth_callback") == null) {
					error(ex, 401, 32, "Could not authenticate you.");
					return;
				}
				String request = issue(requestTokens);
				callbacks.put(request, oauth.get("oauth_callback"));
				StubHttp.send(ex, 200, "text/plain", "oauth_token=" + request + "&oauth_token_secret="
						+ requestTokens.get(request) + "&oauth_callback_confirmed=true");
				return;
			case "/oauth/access_token":
				if (!requestTokens.containsKey(token)) {
					error(ex, 401, 89, "Invalid or expired token.");
				} else if (!signed(ex, oauth, form, requestTokens.get(token))
						|| !verifiers.containsKey(token) || !verifiers.get(token).equals(oauth.get("oauth_verifier"))) {
					error(ex, 401, 32, "Could not authenticate you.");
				} else {
					requestTokens.remove(token);
					String access = issue(accessTokens);
					StubHttp.send(ex, 200, "text/plain", "oauth_token=" + access + "&oauth_token_secret="
							+ accessTokens.get(access) + "&user_id=1&screen_name=studiobuddy");
				}
				return;
			}
			if (!accessTokens.containsKey(token)) {
				error(ex, 401, 89, "Invalid or expired token.");
				return;
			}
			if (!signed(ex, oauth, form, accessTokens.get(token))) {
				error(ex, 401, 32, "Could not authenticate you.");
				return;
			}
			switch (path) {
			case "/1.1/account/verify_credentials.json":
				StubHttp.send(ex, 200, "application/json", "{\"id\":1,\"screen_name\":\"studiobuddy\"}");
				return;
			case "/1.1/statuses/update_with_media.json":
				String status = form.fields.get("status");
				byte[] media = form.files.get("media[]");
				if (media == null || media.length == 0) {
					error(ex, 403, 195, "Missing or invalid url parameter.");
				} else if (status == null || status.codePointCount(0, status.length()) > 140) {
					error(ex, 403, 186, "Status is over 140 characters.");
				} else {
					posts.add(new Post(status, media));
					StubHttp.send(ex, 200, "application/json", "{\"id\":" + posts.size() + ",\"text\":\"\"}");
				}
				return;
			}
			error(ex, 404, 34, "Sorry, that page does not exist.");
		} catch (RuntimeException e) {
			error(ex, 500, 131, "Internal error.");
		}
	}

	private static String issue(Map<String, String> tokens) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, UUID.randomUUID().toString().replace("-", ""));
		return token;
	}

	/** The oauth_* parameters of the Authorization header; null when missing or unsigned. */
	private static Map<String, String> authorization(HttpExchange ex) {
		String header = ex.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("OAuth ")) {
			return null;
		}
		Map<String, String> oauth = new HashMap<>();
		for (String pair : header.substring(6).split(",")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				String value = pair.substring(eq + 1).trim().replace("\"", "");
				oauth.put(pair.substring(0, eq).trim(), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		if (!CONSUMER_KEY.equals(oauth.get("oauth_consumer_key")) || oauth.get("oauth_signature") == null) {
			return null;
		}
		return oauth;
	}

	/** Checks the HMAC-SHA1 signature over method, URL, OAuth and form parameters (RFC 5849). */
	private static boolean signed(HttpExchange ex, Map<String, String> oauth, StubHttp.Form form, String tokenSecret) {
		TreeMap<String, String> params = new TreeMap<>();
		Map<String, String> all = new HashMap<>(oauth);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		// a multipart body is not signed, only the query string
		all.putAll(type != null && type.startsWith("multipart/")
				? StubHttp.parseQuery(ex.getRequestURI().getRawQuery()) : form.fields);
		for (Map.Entry<String, String> e : all.entrySet()) {
			if (!e.getKey().equals("oauth_signature") && !e.getKey().equals("realm")) {
				params.put(encode(e.getKey()), encode(e.getValue()));
			}
		}
		StringBuilder normalized = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			normalized.append(normalized.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
		}
		String url = "http://" + ex.getRequestHeaders().getFirst("Host").toLowerCase() + ex.getRequestURI().getRawPath();
		String base = ex.getRequestMethod() + "&" + encode(url) + "&" + encode(normalized.toString());
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			String key = encode(CONSUMER_SECRET) + "&" + encode(tokenSecret);
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
			return expected.equals(oauth.get("oauth_signature"));
		} catch (Exception e) {
			return false;
		}
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	private static void error(HttpExchange ex, int code, int twitterCode, String message) throws IOException {
		StubHttp.send(ex, code, "application/json",
				"{\"errors\":[{\"code\":" + twitterCode + ",\"message\":\"" + message + "\"}]}");
	}
}
