/*
 * Tests TwitterUpload against a local TwitterService server whose base URL goes through the
 * studiobuddy.twitter.server system property. The app keeps a shared TwitterHelper in a static
 * field. setUp and the first test clear that field by reflection to act like a fresh start of the
 * app, so a second open has only the stored preferences to go on. Each test writes the fixed bytes
 * to a cache file and opens the form with its path. It then posts a status, completes the sign-in
 * through TestSupport and checks the stored token pair and the posts the server recorded.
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

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.StubHttp;
import stubs.TwitterService;

@RunWith(StudioBuddyTestRunner.class)
public class TwitterUploadTest {
	/**
	 * Written as the diagram file and expected byte for byte as the posted media.
	 */
	private static final byte[] JPEG = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0,
			(byte) 0xFF, (byte) 0xD9 };
	private HttpServer server;
	private String path;
	private SharedPreferences prefs;
	private ActivityController<TwitterUpload> shown;

	@Before
	public void setUp() throws Exception {
		server = TwitterService.start(0);
		System.setProperty("studiobuddy.twitter.server", StubHttp.baseUrl(server));
		// Cleared before the activity opens so no helper from an earlier test is reused.
		newProcess();
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "StudioBuddyDiagram.jpg");
		Files.write(file.toPath(), JPEG);
		path = file.getPath();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		System.clearProperty("studiobuddy.twitter.server");
		server.stop(0);
	}

	/** Drops the shared TwitterHelper, as a new start of the app would. */
	private static void newProcess() throws Exception {
		// Reads the private static field named "instance"; if it is renamed, this throws
		// NoSuchFieldException and every test fails in setUp.
		Field instance = TwitterHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// A null receiver is used because the field is static.
		instance.set(null, null);
	}

	/** Share > Twitter from the editor, for a diagram titled "Rembrandt light". */
	private TwitterUpload open() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), TwitterUpload.class);
		i.putExtra("Title", "Rembrandt light");
		i.putExtra("Path", path);
		shown = Robolectric.buildActivity(TwitterUpload.class, i).setup();
		return shown.get();
	}

	private static void upload(TwitterUpload upload, String text) {
		((EditText) upload.findViewById(R.id.DescriptionText)).setText(text);
		upload.findViewById(R.id.UploadButton).performClick();
	}

	/** Plays the browser on AuthActivity's sign-in page and hands its result back. */
	private static void signIn(TwitterUpload upload) throws Exception {
		TestSupport.signIn(upload, TestSupport.signInRequest(upload));
	}

	@Test
	public void firstPostSignsInAndALaterStartPostsWithoutSignIn() throws Exception {
		TwitterUpload upload = open();
		// The Title extra prefills the status text.
		assertEquals("Rembrandt light", ((EditText) upload.findViewById(R.id.DescriptionText)).getText().toString());
		upload(upload, "One softbox, camera left");
		signIn(upload);
		TestSupport.idleUntil(upload::isFinishing);
		// Sign-in must store both the token and its secret.
		assertNotNull(prefs.getString("PrefTwitterToken", null));
		assertNotNull(prefs.getString("PrefTwitterTokenSecret", null));
		assertEquals(1, TwitterService.posts().size());
		assertEquals("One softbox, camera left", TwitterService.posts().get(0).status);
		assertArrayEquals(JPEG, TwitterService.posts().get(0).media);

		// Dropping the helper means the second post can only succeed from the stored token pair.
		newProcess();
		TwitterUpload again = open();
		// turned while it posts, the form that shows closes when the post is done
		TestSupport.turnDuring(shown, () -> upload(again, "Second shot"));
		TestSupport.idleUntil(shown.get()::isFinishing);
		// No sign-in was requested for the second post.
		assertNull(shadowOf(again).getNextStartedActivityForResult());
		assertEquals("Second shot", TwitterService.posts().get(1).status);
	}

	@Test
	public void refusedPostShowsTheErrorAndKeepsTheForm() throws Exception {
		TwitterUpload upload = open();
		// 141 characters, one over the limit the server's message names.
		upload(upload, "x".repeat(141));
		signIn(upload);
		TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);
		// The toast is error_upload followed by the server's message.
		assertEquals(upload.getText(R.string.error_upload) + "Status is over 140 characters.",
				ShadowToast.getTextOfLatestToast());
		assertFalse(upload.isFinishing());
		assertTrue(TwitterService.posts().isEmpty());
	}

	@Test
	public void cancelCloses() {
		TwitterUpload upload = open();
		upload.findViewById(R.id.CancelButton).performClick();
		assertTrue(upload.isFinishing());
	}

	@Test
	public void storedTokenTheServiceRefusesSignsInAgain() throws Exception {
		// A token pair the server rejects; both keys are set so the app finds a full pair.
		prefs.edit().putString("PrefTwitterToken", "revoked").putString("PrefTwitterTokenSecret", "secret").commit();
		TwitterUpload upload = open();
		upload(upload, "After revoking");
		signIn(upload);
		TestSupport.idleUntil(upload::isFinishing);
		assertEquals("After revoking", TwitterService.posts().get(0).status);
		// Signing in again replaced the rejected token.
		assertNotEquals("revoked", prefs.getString("PrefTwitterToken", null));
	}
}
