/*
 * Tests FlickrUpload against a local FlickrService server rooted at a temporary folder, with the
 * server's address passed through the studiobuddy.flickr.server system property. Each test fills
 * title, description and the private box, clicks Upload and completes the sign-in through
 * TestSupport. It then checks the preferences stored and the uploads the server recorded. The
 * first test also recomputes the sign-in page's api_sig and shows a later upload skipping sign-in
 * through the stored token. The others cover a file the service refuses, a stored token it rejects
 * and cancel.
 */
package com.mivavik.studiobuddy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.FlickrService;
import stubs.StubHttp;

@RunWith(StudioBuddyTestRunner.class)
public class FlickrUploadTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private HttpServer server;
	private SharedPreferences prefs;
	/**
	 * Controller from the latest open(); after turnDuring, shown.get() is the recreated activity.
	 */
	private ActivityController<FlickrUpload> shown;

	@Before
	public void setUp() throws Exception {
		server = FlickrService.start(0, folder.getRoot());
		System.setProperty("studiobuddy.flickr.server", StubHttp.baseUrl(server));
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		System.clearProperty("studiobuddy.flickr.server");
		FlickrService.stop(server);
	}

	private FlickrUpload open(Intent intent) {
		shown = Robolectric.buildActivity(FlickrUpload.class, intent).setup();
		return shown.get();
	}

	/**
	 * Fields are set before the click so the upload reads the values given here.
	 */
	private static void upload(FlickrUpload upload, String title, String description, boolean isPrivate) {
		((EditText) upload.findViewById(R.id.TitleText)).setText(title);
		((EditText) upload.findViewById(R.id.DescriptionText)).setText(description);
		((CheckBox) upload.findViewById(R.id.Private)).setChecked(isPrivate);
		upload.findViewById(R.id.UploadButton).performClick();
	}

	/** Plays the browser on AuthActivity's sign-in page, hands its result back and returns the page's URL. */
	private static Uri signIn(FlickrUpload upload) throws Exception {
		// Returns the sign-in page URL so the caller can read frob and api_sig from its query.
		return TestSupport.signIn(upload, TestSupport.signInRequest(upload));
	}

	@Test
	public void shareFromTheEditorSignsInUploadsAndALaterUploadUsesTheStoredToken() throws Exception {
		ContentValues values = new ContentValues();
		values.put(DBConstants.Diagram.TITLE, "Clamshell");
		// A stored diagram row, so the editor opens an existing diagram with this title.
		Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(DBConstants.Diagram.CONTENT_URI, values);
		DiagramEdit edit = Robolectric.buildActivity(DiagramEdit.class, new Intent(Intent.ACTION_EDIT, uri)).setup().get();
		DiagramView view = edit.findViewById(R.id.diagram);
		// The surface and its drawing thread exist while the Flickr menu item runs, and
		// destroySurface stops that thread afterwards.
		TestSupport.createSurface(view, 320, 400);
		shadowOf(edit).clickMenuItem(DiagramEdit.MENU_FLICKR);
		TestSupport.destroySurface(view);
		// The upload form is started plainly, not for a result.
		Intent intent = shadowOf(edit).getNextStartedActivity();
		FlickrUpload upload = open(intent);
		assertEquals("Clamshell", ((EditText) upload.findViewById(R.id.TitleText)).getText().toString());

		// Private checked is expected to reach the server as isPublic false.
		upload(upload, "Clamshell v2", "Two softboxes", true);
		Uri signInPage = signIn(upload);
		TestSupport.idleUntil(upload::isFinishing);
		// Flickr's rule: api_sig = md5(secret + every name and value, sorted by name)
		String base = Flickr.SHARED_SECRET + "api_key" + Flickr.API_KEY + "frob" + signInPage.getQueryParameter("frob")
				+ "permswrite";
		byte[] md5 = MessageDigest.getInstance("MD5").digest(base.getBytes("UTF-8"));
		// BigInteger with signum 1 reads the digest as positive, and %032x pads any leading zeros
		// back to 32 hex digits.
		assertEquals(String.format("%032x", new BigInteger(1, md5)), signInPage.getQueryParameter("api_sig"));
		// The frob from the sign-in page is the one stored under PrefFlickrFrob.
		assertEquals(signInPage.getQueryParameter("frob"), prefs.getString("PrefFlickrFrob", null));
		assertNotNull(prefs.getString("PrefFlickrToken", null));
		FlickrService.Upload kept = FlickrService.uploads(server).get(0);
		assertEquals("Clamshell v2", kept.title);
		assertEquals("Two softboxes", kept.description);
		assertFalse(kept.isPublic);
		// The Path extra the editor sent names the file whose bytes must match the uploaded photo.
		assertArrayEquals(Files.readAllBytes(new File(intent.getStringExtra("Path")).toPath()), kept.photo);

		FlickrUpload again = open(intent);
		// Clears intents recorded so far, so the assertNull below only sees what this upload
		// starts.
		shadowOf(again).clearNextStartedActivities();
		// turned while it uploads, the form that shows closes when the upload is done
		TestSupport.turnDuring(shown, () -> upload(again, "Public one", "", false));
		TestSupport.idleUntil(shown.get()::isFinishing);
		// No new sign-in: the stored token was used.
		assertNull(shadowOf(again).getNextStartedActivity());
		// Private unchecked gives a public photo.
		assertTrue(FlickrService.uploads(server).get(1).isPublic);
	}

	private FlickrUpload openWith(byte[] file) throws Exception {
		// newFile fails if the file already exists, so openWith can run only once per test.
		File path = folder.newFile("diagram.jpg");
		Files.write(path.toPath(), file);
		return open(new Intent().putExtra("Title", "Butterfly").putExtra("Path", path.getPath()));
	}

	@Test
	public void refusedUploadShowsTheErrorAndKeepsTheForm() throws Exception {
		// Bytes that are no image; the server refuses them with its own message.
		FlickrUpload upload = openWith("not a picture".getBytes());
		upload(upload, "Butterfly", "", false);
		signIn(upload);
		TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);
		// The toast is error_upload followed by the server's message.
		assertEquals(upload.getText(R.string.error_upload) + "Filetype was not recognised",
				ShadowToast.getTextOfLatestToast());
		assertFalse(upload.isFinishing());
		assertTrue(FlickrService.uploads(server).isEmpty());
	}

	@Test
	public void storedTokenTheServiceRefusesSignsInAgain() throws Exception {
		// A stored token the server rejects.
		prefs.edit().putString("PrefFlickrToken", "revoked").commit();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A real 8 x 8 JPEG, so the upload after the new sign-in is accepted.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		FlickrUpload upload = openWith(jpeg.toByteArray());
		upload(upload, "Butterfly", "", false);
		signIn(upload);
		TestSupport.idleUntil(upload::isFinishing);
		// The rejected token was replaced by the new one.
		assertNotEquals("revoked", prefs.getString("PrefFlickrToken", null));
		assertEquals("Butterfly", FlickrService.uploads(server).get(0).title);
	}

	@Test
	public void cancelCloses() throws Exception {
		// An empty file is enough, since nothing is uploaded.
		FlickrUpload upload = openWith(new byte[0]);
		upload.findViewById(R.id.CancelButton).performClick();
		assertTrue(upload.isFinishing());
	}
}
