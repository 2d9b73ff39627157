/*
 * Runs FacebookUpload end to end under Robolectric against a local FacebookService server whose
 * base URL reaches the app through the studiobuddy.facebook.server system property. Each test
 * opens the form with the extras DiagramEdit sends and clicks its buttons. It plays the sign-in
 * through TestSupport, then checks the albums the server holds, the toast shown and what stays in
 * the form. setUp writes the small image file that the Path extra names, and tearDown clears the
 * property and stops the server. Only one FacebookUpload is open at a time, and the shown field
 * follows it.
 */
package com.mivavik.studiobuddy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import stubs.FacebookService;
import stubs.StubHttp;

@RunWith(StudioBuddyTestRunner.class)
public class FacebookUploadTest {
	/**
	 * Written as the diagram file and expected byte for byte as the uploaded photo's image.
	 */
	private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 'J', 'F', 'I', 'F', (byte) 0xFF, (byte) 0xD9};
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private File diagram;
	/**
	 * Controller from the latest open(); turnDuring rotates it, and after that shown.get() returns
	 * the recreated activity, not the one open() returned.
	 */
	private ActivityController<FacebookUpload> shown;

	@Before
	public void setUp() throws Exception {
		server = FacebookService.start(0);
		// Set before any activity is built, so the activity's requests go to the local server.
		System.setProperty("studiobuddy.facebook.server", StubHttp.baseUrl(server));
		diagram = new File(app.getCacheDir(), "diagram.jpg");
		Files.write(diagram.toPath(), JPEG);
	}

	@After
	public void tearDown() {
		// Cleared so a stopped server's address does not carry into other test classes run in the
		// same JVM.
		System.clearProperty("studiobuddy.facebook.server");
		server.stop(0);
	}

	/** FacebookUpload as DiagramEdit starts it from Share > Facebook. */
	private FacebookUpload open() {
		// Title prefills the description field, as the first test checks, and Path names the file
		// whose bytes are uploaded.
		Intent i = new Intent(app, FacebookUpload.class).putExtra("Title", "Rembrandt").putExtra("Path", diagram.getPath());
		// setup() takes the activity through create, start and resume, so its views exist before
		// findViewById.
		shown = Robolectric.buildActivity(FacebookUpload.class, i).setup();
		return shown.get();
	}

	/** Clicks Upload and waits for the sign-in the app asks for. */
	private IntentForResult uploadAskingSignIn(FacebookUpload upload) {
		upload.findViewById(R.id.UploadButton).performClick();
		// Waits, with a 20 s limit, until the click has made the activity start a sign-in for
		// result.
		IntentForResult started = TestSupport.signInRequest(upload);
		assertEquals("FACEBOOK", started.intent.getStringExtra("AuthWith"));
		return started;
	}

	/** Plays the browser on AuthActivity's sign-in page and hands its result back. */
	private void signIn(FacebookUpload upload) throws Exception {
		TestSupport.signIn(upload, uploadAskingSignIn(upload));
	}

	@Test
	public void firstUploadSignsInCreatesAlbumAndUploads() throws Exception {
		// commit() writes at once, so the default album name is stored before open() fills the
		// album field from it.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.pref_default_facebook_album), "Portraits").commit();
		FacebookUpload upload = open();
		assertEquals("Rembrandt", ((EditText) upload.findViewById(R.id.DescriptionText)).getText().toString());
		assertEquals("Portraits", ((EditText) upload.findViewById(R.id.AlbumText)).getText().toString());
		((EditText) upload.findViewById(R.id.DescriptionText)).setText("Clamshell light");
		signIn(upload);
		// The activity finishes only once the upload is done; idleUntil keeps running the main
		// looper while the background work completes.
		TestSupport.idleUntil(upload::isFinishing);
		// The album is keyed by the name from the album field, so its presence shows this upload
		// created it.
		List<FacebookService.Photo> photos = FacebookService.albums().get("Portraits");
		assertEquals(1, photos.size());
		assertArrayEquals(JPEG, photos.get(0).image);
		assertEquals("Clamshell light", photos.get(0).message);
	}

	@Test
	public void secondUploadNeedsNoSignInNorNewAlbum() throws Exception {
		// The first upload signs in and creates the default album; the second must reuse both.
		FacebookUpload first = open();
		signIn(first);
		TestSupport.idleUntil(first::isFinishing);
		FacebookUpload second = open();
		// turned while it uploads, the form that shows closes when the upload is done
		TestSupport.turnDuring(shown, () -> second.findViewById(R.id.UploadButton).performClick());
		// Also stops on a sign-in request, so an unwanted one fails the assertNull below instead
		// of timing out.
		TestSupport.idleUntil(() -> shown.get().isFinishing() || shadowOf(second).peekNextStartedActivityForResult() != null);
		assertNull(shadowOf(second).getNextStartedActivityForResult());
		assertEquals(1, FacebookService.albums().size());
		// With no album preference both photos land in StudioBuddy, and a single album shows the
		// second upload created none.
		assertEquals(2, FacebookService.albums().get("StudioBuddy").size());
	}

	@Test
	public void cancelledSignInOrRefusedUploadKeepsForm() {
		FacebookUpload upload = open();
		IntentForResult started = uploadAskingSignIn(upload);
		// A cancelled sign-in with no data must close nothing and show no toast.
		shadowOf(upload).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getLatestToast());
		started = uploadAskingSignIn(upload);
		// A token the server refuses; the expected toast is error_upload followed by
		// error_album_create, so the refusal came at album creation.
		shadowOf(upload).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("token", "revoked"));
		TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.error_upload) + app.getString(R.string.error_album_create),
				ShadowToast.getTextOfLatestToast());
		// The form stays open with its text, and no album exists.
		assertFalse(upload.isFinishing());
		assertEquals("Rembrandt", ((EditText) upload.findViewById(R.id.DescriptionText)).getText().toString());
		assertTrue(FacebookService.albums().isEmpty());
	}

	@Test
	public void cancelCloses() {
		FacebookUpload upload = open();
		// The click alone finishes the activity, with no looper idling needed.
		upload.findViewById(R.id.CancelButton).performClick();
		assertTrue(upload.isFinishing());
	}
}
