/*
 * Stand-in for the part of Flickr the app uses; not part of the app (see README). On 127.0.0.1 it
 * serves the REST methods flickr.people.findByUsername, flickr.people.getPublicPhotos,
 * flickr.auth.getFrob, flickr.auth.getToken and flickr.auth.checkToken (/services/rest/), a
 * sign-in page that approves at once by redirecting to the app's callback (/services/auth/), the
 * upload (/services/upload/) and the photos (/photos/). Users and photos come from a folder that
 * holds one folder per user name, each holding that user's image files. Uploads are kept in
 * memory. api_sig is required but not checked (the stand-in can't know the app's secret).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

public final class FlickrService {
	public static final String DEFAULT_CALLBACK = "studiobuddy://auth";
	private static final int THUMBNAIL_SIDE = 100;

	/** An uploaded photo as the stand-in keeps it. */
	public static final class Upload {
		public final String title;
		public final String description;
		public final boolean isPublic;
		public final byte[] photo;

		Upload(String title, String description, boolean isPublic, byte[] photo) {
			this.title = title;
			this.description = description;
			this.isPublic = isPublic;
			this.photo = photo;
		}
	}

	private static final Map<HttpServer, FlickrService> RUNNING = new ConcurrentHashMap<>();

	private final File root;
	private final String callbackUrl;
	private final String baseUrl;
	private final SecureRandom random = new SecureRandom();
	private final Set<String> frobs = ConcurrentHashMap.newKeySet();
	private final Set<String> approvedFrobs = ConcurrentHashMap.newKeySet();
	private final Map<String, String> tokensByFrob = new ConcurrentHashMap<>();
	private final List<Upload> uploads = Collections.synchronizedList(new ArrayList<>());

	private FlickrService(File root, String callbackUrl, String baseUrl) {
		this.root = root;
		this.callbackUrl = callbackUrl;
		this.baseUrl = baseUrl;
	}

	public static HttpServer start(int port, File photosRoot) throws IOException {
		return start(port, photosRoot, DEFAULT_CALLBACK);
	}

	public static HttpServer start(int port, File photosRoot, String callbackUrl) throws IOException {
		HttpServer server = StubHttp.create(port);
		FlickrService service = new FlickrService(photosRoot, callbackUrl, StubHttp.baseUrl(server));
		server.createContext("/services/rest/", service::rest);
		server.createContext("/services/auth/", service::signIn);
		server.createContext("/services/upload/", service::upload);
		server.createContext("/photos/", service::photo);
		RUNNING.put(server, service);
		server.start();
		return server;
	}

	public static void stop(HttpServer server) {
		RUNNING.remove(server);
		server.stop(0);
	}

	/** The photos uploaded to this server so far, oldest first. */
	public static List<Upload> uploads(HttpServer server) {
		return new ArrayList<>(RUNNING.get(server).uploads);
	}

	/** For a try by hand: FlickrService PORT PHOTOS_FOLDER [CALLBACK_URL] */
	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]),
				args.length > 2 ? args[2] : DEFAULT_CALLBACK);
		System.out.println("Flickr stand-in at " + StubHttp.baseUrl(server)
				+ " (run the app with -Dstudiobuddy.flickr.server=" + StubHttp.baseUrl(server) + ")");
	}

	// ---- REST ----

	private void rest(HttpExchange exchange) throws IOException {
		Map<String, String> p = StubHttp.form(exchange).fields;
		String method = String.valueOf(p.get("method"));
		String answer;
		if (!p.containsKey("api_key")) {
			answer = fail(100, "Invalid API Key (Key not found)");
		} else if (method.startsWith("flickr.auth.") && !p.containsKey("api_sig")) {
			answer = fail(97, "Missing signature");
		} else if (method.equals("flickr.people.findByUsername")) {
			answer = findByUsername(p.get("username"));
		} else if (method.equals("flickr.people.getPublicPhotos")) {
			answer = publicPhotos(p);
		} else if (method.equals("flickr.auth.getFrob")) {
			String frob = newKey();
			frobs.add(frob);
			answer = ok("<frob>" + frob + "</frob>");
		} else if (method.equals("flickr.auth.getToken")) {
			String frob = p.get("frob");
			answer = frob != null && approvedFrobs.contains(frob)
					? auth(tokensByFrob.computeIfAbsent(frob, f -> newKey()))
					: fail(108, "Invalid frob");
		} else if (method.equals("flickr.auth.checkToken")) {
			String token = p.get("auth_token");
			answer = tokensByFrob.containsValue(String.valueOf(token)) ? auth(token) : fail(98, "Invalid auth token");
		} else {
			answer = fail(112, "Method \"" + method + "\" not found");
		}
		StubHttp.send(exchange, 200, "text/xml", answer);
	}

	private String findByUsername(String name) {
		File dir = userDir(name);
		if (dir == null) {
			return fail(1, "User not found");
		}
		String nsid = nsid(name);
		return ok("<user id=\"" + nsid + "\" nsid=\"" + nsid + "\"><username>" + xml(name) + "</username></user>");
	}

	private String publicPhotos(Map<String, String> p) throws IOException {
		File dir = null;
		for (File d : userDirs()) {
			if (nsid(d.getName()).equals(p.get("user_id"))) {
				dir = d;
			}
		}
		if (dir == null) {
			return fail(1, "User not found");
		}
		List<String> extras = Arrays.asList(p.getOrDefault("extras", "").split(","));
		int perPage = Integer.parseInt(p.getOrDefault("per_page", "100"));
		int page = Math.max(1, Integer.parseInt(p.getOrDefault("page", "1")));
		File[] files = photoFiles(dir);
		int pages = (files.length + perPage - 1) / perPage;
		StringBuilder photos = new StringBuilder("<photos page=\"" + page + "\" pages=\"" + pages + "\" perpage=\""
				+ perPage + "\" total=\"" + files.length + "\">");
		for (int i = (page - 1) * perPage; i < Math.min(files.length, page * perPage); i++) {
			File file = files[i];
			String name = file.getName();
			photos.append("<photo id=\"").append(photoId(dir.getName(), name)).append("\" owner=\"")
					.append(nsid(dir.getName())).append("\" title=\"").append(xml(name.replaceFirst("\\.[^.]*$", "")))
					.append("\" ispublic=\"1\" isfriend=\"0\" isfamily=\"0\"");
			String url = baseUrl + "/photos/" + path(dir.getName()) + "/";
			if (extras.contains("url_t")) {
				photos.append(" url_t=\"").append(xml(url + "t/" + path(name))).append("\"");
			}
			if (extras.contains("url_m")) {
				photos.append(" url_m=\"").append(xml(url + "m/" + path(name))).append("\"");
			}
			photos.append(">");
			if (extras.contains("description")) {
				photos.append("<description>").append(xml(describe(file))).append("</description>");
			}
			photos.append("</photo>");
		}
		return ok(photos.append("</photos>").toString());
	}

	private static String describe(File file) throws IOException {
		BufferedImage image = ImageIO.read(file);
		String size = image == null ? "" : image.getWidth() + " x " + image.getHeight() + " pixels, ";
		return size + file.length() + " bytes";
	}

	private static String auth(String token) {
		return ok("<auth><token>" + token + "</token><perms>write</perms></auth>");
	}

	// ---- sign-in page ----

	private void signIn(HttpExchange exchange) throws IOException {
		Map<String, String> p = StubHttp.parseQuery(exchange.getRequestURI().getRawQuery());
		String frob = p.get("frob");
		if (p.containsKey("api_key") && p.containsKey("perms") && p.containsKey("api_sig")
				&& frob != null && frobs.contains(frob)) {
			approvedFrobs.add(frob);
			StubHttp.redirect(exchange, callbackUrl + "?frob=" + URLEncoder.encode(frob, StandardCharsets.UTF_8));
		} else {
			StubHttp.send(exchange, 400, "text/html", "<html><body>Invalid sign-in request</body></html>");
		}
	}

	// ---- upload ----

	private void upload(HttpExchange exchange) throws IOException {
		StubHttp.Form form = StubHttp.form(exchange);
		Map<String, String> p = form.fields;
		byte[] photo = form.files.get("photo");
		String answer;
		if (!p.containsKey("api_key")) {
			answer = fail(100, "Invalid API Key (Key not found)");
		} else if (!p.containsKey("api_sig")) {
			answer = fail(97, "Missing signature");
		} else if (!tokensByFrob.containsValue(String.valueOf(p.get("auth_token")))) {
			answer = fail(98, "Invalid auth token");
		} else if (photo == null) {
			answer = fail(2, "No photo specified");
		} else if (ImageIO.read(new ByteArrayInputStream(photo)) == null) {
			answer = fail(5, "Filetype was not recognised");
		} else {
			uploads.add(new Upload(p.getOrDefault("title", ""), p.getOrDefault("description", ""),
					!"0".equals(p.get("is_public")), photo));
			answer = ok("<photoid>" + uploads.size() + "</photoid>");
		}
		StubHttp.send(exchange, 200, "text/xml", answer);
	}

	// ---- photos: /photos/USER/SIZE/FILE, t is a thumbnail of at most 100 pixels a side ----

	private void photo(HttpExchange exchange) throws IOException {
		String[] parts = exchange.getRequestURI().getPath().split("/");
		File dir = parts.length == 5 ? userDir(parts[2]) : null;
		File file = null;
		if (dir != null) {
			for (File f : photoFiles(dir)) {
				if (f.getName().equals(parts[4])) {
					file = f;
				}
			}
		}
		if (file == null) {
			StubHttp.send(exchange, 404, "text/plain", "Not found");
			return;
		}
		String format = file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase();
		byte[] bytes = Files.readAllBytes(file.toPath());
		if (parts[3].equals("t")) {
			bytes = thumbnail(ImageIO.read(file), format);
		}
		StubHttp.send(exchange, 200, "image/" + (format.equals("jpg") ? "jpeg" : format), bytes);
	}

	private static byte[] thumbnail(BufferedImage image, String format) throws IOException {
		double scale = Math.min(1.0, (double) THUMBNAIL_SIDE / Math.max(image.getWidth(), image.getHeight()));
		int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
		int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
		BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = small.createGraphics();
		g.drawImage(image, 0, 0, w, h, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(small, format, out);
		return out.toByteArray();
	}

	// ---- users and files ----

	private List<File> userDirs() {
		File[] dirs = root.listFiles(File::isDirectory);
		return dirs == null ? Collections.emptyList() : Arrays.asList(dirs);
	}

	private File userDir(String name) {
		for (File dir : userDirs()) {
			if (dir.getName().equals(name)) {
				return dir;
			}
		}
		return null;
	}

	private static File[] photoFiles(File dir) {
		File[] files = dir.listFiles(f -> f.isFile() && f.getName().toLowerCase().matches(".*\\.(jpe?g|png|gif)"));
		Arrays.sort(files);
		return files;
	}

	/** A user's id: the name's UTF-8 bytes in hex, in the shape of a Flickr NSID. */
	private static String nsid(String name) {
		StringBuilder id = new StringBuilder();
		for (byte b : name.getBytes(StandardCharsets.UTF_8)) {
			id.append(String.format("%02x", b));
		}
		return id.append("@N00").toString();
	}

	private static long photoId(String user, String file) {
		CRC32 crc = new CRC32();
		crc.update((user + "/" + file).getBytes(StandardCharsets.UTF_8));
		return crc.getValue();
	}

	private String newKey() {
		return Long.toUnsignedString(random.nextLong(), 16) + "-" + Integer.toHexString(random.nextInt());
	}

	private static String path(String segment) {
		return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String ok(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<rsp stat=\"ok\">" + body + "</rsp>";
	}

	private static String fail(int code, String msg) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<rsp stat=\"fail\"><err code=\"" + code + "\" msg=\""
				+ xml(msg) + "\" /></rsp>";
	}
}
