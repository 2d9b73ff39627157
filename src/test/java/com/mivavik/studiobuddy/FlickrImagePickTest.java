/*
 * Tests FlickrImagePick, the list that pages through a user's photos, and how a pick comes back
 * into DiagramEdit. A local FlickrService server serves PNGs from a temporary folder with one
 * directory per user. Each test opens the picker, from an editor page's Flickr button or with a
 * bare intent, and types a user into the name dialog. It then waits on the list's row count, which
 * is the photos loaded so far plus one loading row at the end. Pages hold ten photos: alice's 13
 * give 11 rows, then 14, and bob's single photo gives 2. A pick is handed back to the editor by
 * hand, and the editor's image and its copy in StudioBuddy/.WebCache are checked against the
 * source file.
 */
package com.mivavik.studiobuddy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.FlickrService;
import stubs.StubHttp;

@RunWith(StudioBuddyTestRunner.class)
public class FlickrImagePickTest {
	/**
	 * Each test gets a fresh folder; its root is the directory the server serves.
	 */
	@Rule
	public TemporaryFolder photos = new TemporaryFolder();
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		// alice has 13 photos (two pages), bob one
		for (int i = 1; i <= 13; i++) {
			// %02d gives photo01 to photo13, and the tests expect the list in this order, for
			// example row 2 titled photo03.
			photo("alice", String.format("photo%02d.png", i));
		}
		photo("bob", "harbour.png");
		server = FlickrService.start(0, photos.getRoot());
		System.setProperty("studiobuddy.flickr.server", StubHttp.baseUrl(server));
	}

	@After
	public void tearDown() {
		System.clearProperty("studiobuddy.flickr.server");
		FlickrService.stop(server);
	}

	private void photo(String user, String name) throws Exception {
		File dir = new File(photos.getRoot(), user);
		dir.mkdirs();
		// Every photo is 200 x 150, and the tests assert these sizes: row text, full width 200 and
		// thumbnail width 100.
		ImageIO.write(new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB), "png", new File(dir, name));
	}

	/** A new diagram in the editor, its Flickr button tapped on the given photo page. */
	private static ShadowActivity.IntentForResult tapFlickr(DiagramEdit edit, int page) {
		// The id picks one editor page, such as btsView or resultView, and the button is looked up
		// inside it because each page has its own flickrButton.
		edit.findViewById(page).findViewById(R.id.flickrButton).performClick();
		// Consumes the recorded request; its intent is later passed to receiveResult so the editor
		// matches the answer to it.
		return shadowOf(edit).getNextStartedActivityForResult();
	}

	private static DiagramEdit newDiagram() {
		// ACTION_INSERT on the diagram content URI opens the editor on a new diagram.
		return Robolectric.buildActivity(DiagramEdit.class,
				new Intent(Intent.ACTION_INSERT, DBConstants.Diagram.CONTENT_URI)).setup().get();
	}

	private static FlickrImagePick open(Intent intent) {
		return Robolectric.buildActivity(FlickrImagePick.class, intent).setup().get();
	}

	private static void enterUser(String name) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.UsernameText)).setText(name);
		dialog.findViewById(R.id.OkButton).performClick();
	}

	/** Rows of the list, the loading footer included. */
	private static int rows(FlickrImagePick pick) {
		// Before any user is accepted the adapter is null, so this returns 0 and waiting loops can
		// keep polling.
		return pick.getListView().getAdapter() == null ? 0 : pick.getListView().getAdapter().getCount();
	}

	/** Scrolls the list to its last row and lets it come to rest, as a fling would. */
	private static void scrollToEnd(FlickrImagePick pick) {
		ListView list = pick.getListView();
		// setSelection only requests the move; layout happens on the looper, hence the wait on the
		// last visible position.
		list.setSelection(rows(pick) - 1);
		TestSupport.idleUntil(() -> list.getLastVisiblePosition() == rows(pick) - 1);
		// The picker's scroll listener is called directly with the idle state, and with the last
		// row visible this starts the next page.
		pick.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Taps a photo, hands the result to the editor and checks the photo cached and on that page. */
	private void pickInto(DiagramEdit edit, ShadowActivity.IntentForResult started, FlickrImagePick pick,
			int position, int imageId, String file) throws Exception {
		ListView list = pick.getListView();
		list.setSelection(position);
		TestSupport.idleUntil(() -> list.getLastVisiblePosition() >= position);
		// getChildAt counts visible children only, so the index is position minus the first
		// visible position; for example, position 12 with row 3 first visible gives child 9.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
		assertTrue(pick.isFinishing());
		shadowOf(edit).receiveResult(started.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		ImageView image = edit.findViewById(imageId);
		// The editor shows the loading drawable until the download ends, either way.
		TestSupport.idleUntil(() -> shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.loading);
		// Width 200 shows the full photo arrived, not the 100 px thumbnail.
		assertEquals(200, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		// The cache name drops the user directory: "alice/photo13.png" is cached as "photo13.png".
		File cached = new File(Environment.getExternalStorageDirectory(),
				"StudioBuddy/.WebCache/" + file.substring(file.indexOf('/') + 1));
		assertArrayEquals(Files.readAllBytes(new File(photos.getRoot(), file).toPath()),
				Files.readAllBytes(cached.toPath()));
	}

	@Test
	public void btsPagePicksAPhotoFromAPagedStreamIntoTheWebCache() throws Exception {
		DiagramEdit edit = newDiagram();
		ShadowActivity.IntentForResult started = tapFlickr(edit, R.id.btsView);
		FlickrImagePick pick = open(started.intent);
		enterUser("alice");
		TestSupport.idleUntil(() -> rows(pick) == 11);
		// An accepted user closes the name dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		ListView list = pick.getListView();
		// Builds row 2 straight from the adapter, whatever the list has laid out.
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("photo03", ((TextView) row.findViewById(R.id.image_title)).getText().toString());
		// Built from the image size and the file's length on disk.
		assertEquals("200 x 150 pixels, " + new File(photos.getRoot(), "alice/photo03.png").length() + " bytes",
				((TextView) row.findViewById(R.id.image_desc)).getText().toString());
		ImageView thumbnail = row.findViewById(R.id.flickr_image);
		// The thumbnail loads in the background, at half the photo's width.
		TestSupport.idleUntil(() -> thumbnail.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() == 100);

		scrollToEnd(pick);
		// After the second page: 13 photos plus the loading row, with photo13 at position 12.
		TestSupport.idleUntil(() -> rows(pick) == 14);
		assertEquals("photo13", ((Flickr.Photo) list.getItemAtPosition(12)).getTitle());

		pickInto(edit, started, pick, 12, R.id.imageBTS, "alice/photo13.png");
	}

	@Test
	public void emptyOrUnknownUserShowsTheToastAndKeepsTheDialog() {
		// A bare intent, with no editor waiting for the result.
		FlickrImagePick pick = open(new Intent());
		// An empty name and a name with no folder on the server must give the same toast.
		for (String name : new String[] { "", "carol" }) {
			// Reset so the wait below sees this round's toast, not the last one.
			ShadowToast.reset();
			enterUser(name);
			TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);
			assertEquals(pick.getString(R.string.error_invalid_flickruser), ShadowToast.getTextOfLatestToast());
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
		}
		// No user was accepted, so no adapter was ever set.
		assertNull(pick.getListAdapter());
	}

	@Test
	public void menuSwitchesUserWhoIsRememberedAndResultPageShowsThePick() throws Exception {
		DiagramEdit edit = newDiagram();
		FlickrImagePick first = open(tapFlickr(edit, R.id.btsView).intent);
		enterUser("bob");
		TestSupport.idleUntil(() -> rows(first) == 2);
		// Menu.FIRST reopens the name dialog to switch users.
		shadowOf(first).clickMenuItem(Menu.FIRST);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		enterUser("alice");
		TestSupport.idleUntil(() -> rows(first) == 11);
		// an unknown name keeps alice's list, whose next page still comes after the switch
		shadowOf(first).clickMenuItem(Menu.FIRST);
		enterUser("carol");
		TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);
		ShadowDialog.getLatestDialog().cancel();
		scrollToEnd(first);
		TestSupport.idleUntil(() -> rows(first) == 14);
		// Ends this picker so the next one starts fresh and must find the user in what it
		// remembered.
		first.finish();

		// alice is remembered: the next pick lists her photos without asking
		ShadowDialog.reset();
		// The result page's button, so the pick must land in imageResult.
		ShadowActivity.IntentForResult started = tapFlickr(edit, R.id.resultView);
		FlickrImagePick pick = open(started.intent);
		TestSupport.idleUntil(() -> rows(pick) == 11);
		// Dialogs may show while loading, but none may be the name prompt.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertNull(dialog.findViewById(R.id.UsernameText));
		}
		pickInto(edit, started, pick, 0, R.id.imageResult, "alice/photo01.png");
	}

	@Test
	public void aFooterTapARotationOrLeavingDuringALoadKeepsOnePageComingAndNoDialog() throws Exception {
		// 25 photos make three pages, so a page still remains after the rotation.
		for (int i = 14; i <= 25; i++) {
			photo("alice", String.format("photo%02d.png", i));
		}
		FlickrImagePick pick = open(new Intent());
		enterUser("alice");
		TestSupport.idleUntil(() -> rows(pick) == 11);
		scrollToEnd(pick);
		// a tap on the loading row while page 2 comes starts no other page
		ListView list = pick.getListView();
		// Position 10 is the loading row while page 2 is on its way.
		list.performItemClick(list.getChildAt(10 - list.getFirstVisiblePosition()), 10, 0);
		Bundle rotation = new Bundle();
		// Called directly to capture what a rotation would save; curPage 2 shows the tap started
		// no third page.
		pick.onSaveInstanceState(rotation);
		assertEquals(2, rotation.getInt("curPage"));
		// after a rotation the new activity lists that page, and the next one comes on scrolling
		FlickrImagePick turned = Robolectric.buildActivity(FlickrImagePick.class, new Intent()).setup(rotation).get();
		// The restored picker lists page 2, photos 11 to 20, plus the loading row.
		TestSupport.idleUntil(() -> rows(turned) == 11);
		scrollToEnd(turned);
		// Page 3 adds photos 21 to 25: 10 + 5 + 1 = 16 rows.
		TestSupport.idleUntil(() -> rows(turned) == 16);

		// leaving while the list loads takes its progress dialog along
		ActivityController<FlickrImagePick> leaving = Robolectric.buildActivity(FlickrImagePick.class, new Intent())
				.create().start().postCreate(null).resume();
		assertTrue(leaving.get().progressDialog.isShowing());
		leaving.pause().stop().destroy();
		// Destroying the activity must close the dialog it showed.
		assertFalse(leaving.get().progressDialog.isShowing());
	}

	@Test
	public void aFailedDownloadIsNotCachedAndTheNextPickDownloadsAgain() throws Exception {
		DiagramEdit edit = newDiagram();
		ShadowActivity.IntentForResult started = tapFlickr(edit, R.id.btsView);
		FlickrImagePick pick = open(started.intent);
		enterUser("bob");
		TestSupport.idleUntil(() -> rows(pick) == 2);
		File photo = new File(photos.getRoot(), "bob/harbour.png");
		byte[] kept = Files.readAllBytes(photo.toPath());
		// Deleted after the list loaded, so only the download of the full photo fails.
		photo.delete();
		pick.getListView().performItemClick(pick.getListView().getChildAt(0), 0, 0);
		shadowOf(edit).receiveResult(started.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		ImageView image = edit.findViewById(R.id.imageBTS);
		TestSupport.idleUntil(() -> shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.loading);
		// A failed download leaves no cache file behind.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "StudioBuddy/.WebCache/harbour.png").exists());

		Files.write(photo.toPath(), kept);
		started = tapFlickr(edit, R.id.btsView);
		FlickrImagePick again = open(started.intent);
		// bob is remembered, so the list loads without asking.
		TestSupport.idleUntil(() -> rows(again) == 2);
		// With the file back, the second pick downloads it again and caches it.
		pickInto(edit, started, again, 0, R.id.imageBTS, "bob/harbour.png");
	}
}
