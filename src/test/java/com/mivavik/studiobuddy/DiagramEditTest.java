/*
 * Each test opens DiagramEdit through a Robolectric ActivityController and drives it as a user
 * would, through onTouchEvent, key and trackball dispatch, menu clicks and list or text dialogs.
 * It then checks the view's items, a drawn frame, the photo pages, the sent email intent or the
 * stored rows. Robolectric lends the view's surface no canvas, so the helpers create and destroy
 * the surface themselves and get a frame by calling the drawing thread's private doDraw on a
 * bitmap. The fields activity, view, menu and canvas are set by open, attach and drawFrame and
 * read by every other helper, so a test calls openNew or open first.
 */
package com.mivavik.studiobuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.internal.view.menu.MenuBuilder;
import com.mivavik.studiobuddy.StudioItemConstants.ItemTypes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

/** The diagram editor (jobs 8-17), driven through DiagramEdit's touch, key, menu and dialog paths. */
@RunWith(StudioBuddyTestRunner.class)
public class DiagramEditTest {
	/**
	 * The photoPages string when neither page holds a photo: the placeholder image and then each
	 * page's middle and right indicators. The btsView page has its middle indicator selected, the
	 * resultView page its right one.
	 */
	private static final String NO_PHOTOS = "ic_menu_view screen_empty_selected screen_empty ic_menu_view screen_empty screen_empty_selected ";
	private ActivityController<DiagramEdit> controller;
	private DiagramEdit activity;
	private DiagramView view;
	/**
	 * Built by preparedMenu for the current activity and reset to null by attach, since a
	 * recreated activity needs a menu of its own.
	 */
	private Menu menu;
	/**
	 * The canvas of the latest drawFrame; frame and the note's text-size check read its shadow's
	 * drawn texts and lines.
	 */
	private Canvas canvas;

	@After
	public void tearDown() {
		// Each open creates a surface when the diagram page shows, so the surface is destroyed
		// both before the next open and after the test.
		if (view != null) {
			TestSupport.destroySurface(view);
		}
	}

	@Test
	public void insertFromTheListShowsCameraAndModelAtTheirPlacesOnTheGrid() {
		// With a grid size of 60, the frame must hold a full-height grid line at x=60 and none at
		// x=40.
		prefs().putString(key(R.string.pref_grid_size), "60").commit();
		DiagramList list = Robolectric.buildActivity(DiagramList.class).setup().get();
		// Clicking the list's first row starts DiagramEdit; the started intent is then opened here
		// in the platform's place.
		list.getListView().getAdapter().getView(0, null, list.getListView()).performClick();
		open(shadowOf(list).getNextStartedActivity());
		String drawn = frame();
		int w = view.getWidth() / 2, h = view.getHeight();
		// A new diagram holds a camera at the horizontal centre three fifths down and a male model
		// one fifth down. Both have rotation 0, scale 1, power ratio 0, no lock and no notes. On a
		// 480x800 view, int division gives 240,480 and 240,160.
		assertEquals("CAMERA_DSLR@" + w + "," + h * 3 / 5 + " 0.0 1.0 0 false null\nMODEL_MALE_TOP@" + w + "," + h / 5
				+ " 0.0 1.0 0 false null\n", describe(items()));
		assertTrue(drawn.contains("drawable/camera_dslr at") && drawn.contains("drawable/model_male_top at"));
		assertTrue(drawn.contains("\nline 60,0 60," + h) && !drawn.contains("\nline 40,0"));
	}

	@Test
	public void gridOffInThePreferencesDrawsNoGrid() {
		prefs().putBoolean(key(R.string.pref_grid_enable), false).commit();
		openNew();
		assertFalse(frame().contains("\nline "));
	}

	@Test
	public void everyAddChooserAddsItsTypeAtTheCentreAndABackgroundAtTheBottom() {
		openNew();
		// The nine add menus; every entry of each one's list is added in turn.
		int[] menus = { DiagramEdit.MENU_ADDCAMERA, DiagramEdit.MENU_ADDMODEL, DiagramEdit.MENU_ADDSPEEDLIGHT,
				DiagramEdit.MENU_ADDSTROBE, DiagramEdit.MENU_ADDBG, DiagramEdit.MENU_ADDREFLECTOR,
				DiagramEdit.MENU_ADDUMBRELLA, DiagramEdit.MENU_ADDHOTLIGHT, DiagramEdit.MENU_ADDMISC };
		String centre = "@" + view.getWidth() / 2 + "," + view.getHeight() / 2 + " ";
		Set<String> added = new HashSet<String>(), pictures = new HashSet<String>();
		for (int id : menus) {
			click(id);
			// The entry count is read once, from the dialog that click opened. Each choose then
			// opens the same menu again and picks entry i, starting from the last entry.
			for (int i = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length - 1; i >= 0; i--) {
				choose(id, i);
				StudioItem[] items = items();
				// A background enters the item list at index 0 and any other type at the end, so
				// that is where the new item is looked up.
				String item = describe(items[id == DiagramEdit.MENU_ADDBG ? 0 : items.length - 1]);
				assertTrue(item, item.contains(centre));
				added.add(item);
			}
		}
		// The descriptions differ only in their type, so 46 distinct descriptions means the nine
		// choosers offer 46 distinct types between them.
		assertEquals(46, added.size());
		// each type but the note is drawn with a picture of its own
		Matcher drawn = Pattern.compile("drawable/(\\w+) at").matcher(frame());
		// One frame draws every item added so far, so a single frame yields every drawable name in
		// use.
		while (drawn.find()) {
			pictures.add(drawn.group(1));
		}
		assertEquals(45, pictures.size());
	}

	@Test
	public void oneLightSourceHidesStrobeAndSpeedlightAndShiftsTheLongPressChooser() {
		openNew();
		assertTrue(preparedMenu().findItem(DiagramEdit.MENU_ADDSTROBE).isVisible()
				&& menu.findItem(DiagramEdit.MENU_ADDSPEEDLIGHT).isVisible());
		// A long press on empty space at 20,20 opens the add chooser, which has nine groups while
		// no light is present.
		ShadowAlertDialog add = longPressMenu(20, 20);
		assertEquals(9, add.getItems().length);
		// Entry 6, the umbrellas, then list entry 3 add a shoot-through umbrella, third in the
		// item list after the camera and the model.
		add.clickOnItem(6);
		pick(3);
		assertEquals(ItemTypes.UMBRELLA_SHOOTTHRU, items()[2].getItemType());
		assertFalse(preparedMenu().findItem(DiagramEdit.MENU_ADDSTROBE).isVisible()
				|| menu.findItem(DiagramEdit.MENU_ADDSPEEDLIGHT).isVisible());
		add = longPressMenu(20, 20);
		// With a light present the strobe and speedlight groups are gone, so nine entries become
		// seven and the later ones move up two: backgrounds go from entry 4 to entry 2.
		assertEquals(7, add.getItems().length);
		add.clickOnItem(2);
		pick(1);
		// Backgrounds enter at the front of the item list, index 0.
		assertEquals(ItemTypes.BG_GREY_BACKDROP, items()[0].getItemType());
	}

	@Test
	public void tapSelectsAndDragDpadAndTrackballMove() {
		openNew();
		StudioItem camera = items()[0];
		// 20,20 hits no item of a new diagram, so the tap selects nothing.
		tap(20, 20);
		assertFalse(view.isItemSelected());
		tap(camera.getXPos(), camera.getYPos());
		assertSame(camera, view.getSelectedItem());
		// Dragging the selected item puts its centre exactly at the release point.
		drag(camera.getXPos(), camera.getYPos(), 100, 300);
		assertEquals("100,300", camera.getXPos() + "," + camera.getYPos());
		// While the D-pad key is held, the item keeps moving as the looper idles; the key-up stops
		// it.
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		TestSupport.idleUntil(() -> camera.getXPos() > 100);
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
		// Each D-pad step is 5 pixels, so however many steps ran, the distance from 100 is a
		// multiple of 5.
		assertEquals(0, (camera.getXPos() - 100) % 5);
		trackball(0, 1);
		// One trackball unit down moves the item 2 pixels, from 300 to 302.
		assertEquals(302, camera.getYPos());
	}

	@Test
	public void handlesRotateAndResizeTheSelectedItem() {
		openNew();
		StudioItem camera = items()[0];
		// The rotate handle sits 40 pixels right of the item's right edge, level with its centre.
		int x = camera.getXPos(), y = camera.getYPos(), handleX = x + camera.getWidth() / 2 + 40;
		tap(x, y);
		tap(handleX, y);
		assertTrue(view.isItemSelectedRotating());
		// Dragging the rotate handle 100 pixels straight down turns the item to 15 degrees.
		drag(handleX, y, handleX, y + 100);
		assertEquals(15f, camera.getRotation(), 0);
		trackball(-1, 0);
		trackball(-1, 0);
		// Two trackball steps left turn the item 15 degrees each, from 15 through 0 to 345. The
		// angle wraps within 0 to 360 rather than going negative.
		assertEquals(345f, camera.getRotation(), 0);
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		TestSupport.idleUntil(() -> camera.getRotation() != 345f);
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
		// D-pad turns also go in 15-degree steps, so any number of them leaves a multiple of 15.
		assertEquals(0, camera.getRotation() % 15, 0);
		drawFrame();
		// The resize handle sits 40 pixels above the item's top edge, centred on it.
		int handleY = y - camera.getHeight() / 2 - 40;
		tap(x, handleY);
		assertTrue(view.isItemSelectedResizing());
		drag(x, handleY, x, handleY - 100);
		// Dragging the handle 100 pixels up scales the item from 1 to 1.1 about its centre, which
		// stays put.
		assertEquals(1.1f, camera.getScale(), 0.001f);
		assertEquals(x + "," + y, camera.getXPos() + "," + camera.getYPos());
	}

	@Test
	public void longPressOnAnItemGivesNotesLockPushDownAndDelete() {
		openNew();
		StudioItem camera = items()[0], model = items()[1];
		int x = camera.getXPos(), y = camera.getYPos();
		tap(x, y);
		ShadowAlertDialog actions = longPressMenu(x, y);
		// On an item the chooser holds four entries, used below as 0 notes, 1 delete, 2 push down
		// and 3 lock or unlock.
		assertEquals(4, actions.getItems().length);
		actions.clickOnItem(0);
		fill(R.id.NotesText, "85mm f/8");
		assertTrue(frame().contains("\ntext 85mm f/8"));
		// at the item's scale of 1 the note's text is 16 dp
		assertEquals(16f, ((ShadowLegacyCanvas) Shadow.extract(canvas)).getDrawnTextEvent(0).paint.getTextSize(), 0);
		// Entry 3 locks the camera, so the drag that follows leaves it where it was.
		longPressMenu(x, y).clickOnItem(3);
		drag(x, y, 100, 300);
		assertEquals(x + "," + y, camera.getXPos() + "," + camera.getYPos());
		actions = longPressMenu(x, y);
		// Once the camera is locked, entry 3 reads unlock, and clicking it frees the camera to be
		// dragged.
		assertEquals(activity.getString(R.string.menu_unlockitem), actions.getItems()[3].toString());
		actions.clickOnItem(3);
		drag(x, y, 100, 300);
		assertEquals("100,300", camera.getXPos() + "," + camera.getYPos());
		tap(model.getXPos(), model.getYPos());
		longPressMenu(model.getXPos(), model.getYPos()).clickOnItem(2);
		// Push down sends the model to index 0, the front of the item list.
		assertSame(model, items()[0]);
		longPressMenu(model.getXPos(), model.getYPos()).clickOnItem(1);
		assertEquals(1, items().length);
		// Deleting the selected item also clears the selection.
		assertFalse(view.isItemSelected());
	}

	@Test
	public void powerRatioFromTheListOrCustomIsDrawnByTheLight() {
		openNew();
		choose(DiagramEdit.MENU_ADDSPEEDLIGHT, 0);
		int x = view.getWidth() / 2, y = view.getHeight() / 2;
		tap(x, y);
		// The power-ratio menu shows while a light is selected; with the camera selected it is
		// hidden, as the lock test checks.
		assertTrue(preparedMenu().findItem(DiagramEdit.MENU_POWERRATIO).isVisible());
		ShadowAlertDialog actions = longPressMenu(x, y);
		// A light's chooser gains a fifth entry, power ratio, at index 4.
		assertEquals(5, actions.getItems().length);
		actions.clickOnItem(4);
		pick(5);
		// Listed ratio 5 is drawn as the text 1/8.
		assertTrue(frame().contains("\ntext 1/8"));
		choose(DiagramEdit.MENU_POWERRATIO, 1);
		// Entry 1 of the power-ratio menu opens a custom text, which replaces the listed ratio in
		// the drawing.
		fill(R.id.PowerText, "f/11 +0.3");
		String drawn = frame();
		assertTrue(drawn.contains("\ntext f/11 +0.3") && !drawn.contains("\ntext 1/"));
		choose(DiagramEdit.MENU_POWERRATIO, 0);
		// Entry 0 takes the power text off the drawing.
		assertFalse(frame().contains("\ntext f/11"));
	}

	@Test
	public void lockEntryTitleFollowsTheSelectedItem() {
		openNew();
		StudioItem camera = items()[0];
		tap(camera.getXPos(), camera.getYPos());
		assertEquals(activity.getString(R.string.menu_lockitem), lockTitle());
		assertFalse(menu.findItem(DiagramEdit.MENU_POWERRATIO).isVisible());
		// Each click toggles the selected item's lock, and the entry's title follows on the next
		// prepare, so two clicks leave the camera unlocked.
		click(DiagramEdit.MENU_LOCKUNLOCK);
		assertEquals(activity.getString(R.string.menu_unlockitem), lockTitle());
		click(DiagramEdit.MENU_LOCKUNLOCK);
		assertEquals(activity.getString(R.string.menu_lockitem), lockTitle());
		assertFalse(camera.isLocked());
	}

	@Test
	public void noteItemIsDrawnFromItsText() {
		openNew();
		choose(DiagramEdit.MENU_ADDMISC, 0);
		StudioItem note = items()[2];
		int height = note.getHeight();
		tap(note.getXPos(), note.getYPos());
		click(DiagramEdit.MENU_EDITPROPS);
		fill(R.id.NotesText, "Key light\nhigh\nfrom the left");
		// the note's picture is rebuilt from its three lines (legacy graphics measure no glyphs); no annotation below it
		String drawn = frame();
		// The bitmap description gives a picture's size ending in "x height)", so the note's new
		// height must appear there.
		assertTrue(note.getHeight() > height && drawn.contains("x " + note.getHeight() + ")"));
		assertFalse(drawn.contains("\ntext Key light"));
	}

	@Test
	public void editInfoWithNothingSelectedSetsTitleAndProject() {
		openNew();
		editInfo("Beauty dish test", "Spring portraits");
		// With nothing selected, the properties dialog edits the diagram itself; email then sends
		// its title as the subject and its project as the text.
		Intent send = email();
		assertEquals("Beauty dish test", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Spring portraits", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void backSavesAnUntitledDiagramAndReopeningShowsItsItems() {
		openNew();
		StudioItem camera = items()[0];
		tap(camera.getXPos(), camera.getYPos());
		drag(camera.getXPos(), camera.getYPos(), 100, 300);
		// Umbrella entry 2 lands at the centre, where the tap selects it; it then gets power ratio
		// entry 4 and is locked.
		choose(DiagramEdit.MENU_ADDUMBRELLA, 2);
		tap(view.getWidth() / 2, view.getHeight() / 2);
		choose(DiagramEdit.MENU_POWERRATIO, 4);
		click(DiagramEdit.MENU_LOCKUNLOCK);
		String saved = describe(items());
		back();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The result intent's action carries the saved row's content URI as a string.
		Uri row = Uri.parse(shadowOf(activity).getResultIntent().getAction());
		try (Cursor diagram = activity.getContentResolver().query(row, new String[] { "title" }, null, null, null)) {
			assertTrue(diagram.moveToFirst());
			assertTrue(diagram.getString(0).startsWith(activity.getString(R.string.label_untitled) + " 2"));
		}
		open(new Intent(Intent.ACTION_EDIT, row));
		// Items load after the activity has started, so the test waits for all three before
		// comparing.
		TestSupport.idleUntil(() -> items().length == 3);
		// Reopening restores the type, position, rotation, scale, power ratio, lock and notes of
		// every item.
		assertEquals(saved, describe(items()));
	}

	@Test
	public void backRefusesASecondLightSourceAndWritesNothing() {
		openNew();
		choose(DiagramEdit.MENU_ADDSPEEDLIGHT, 0);
		choose(DiagramEdit.MENU_ADDHOTLIGHT, 0);
		back();
		// Two light sources make Back show the too-many-lights toast and finish cancelled, with no
		// diagram row written.
		assertEquals(activity.getString(R.string.error_toomany_lights), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		try (Cursor rows = diagrams()) {
			assertEquals(0, rows.getCount());
		}
		// a saved diagram keeps its title and items
		openNew();
		editInfo("One light", "");
		choose(DiagramEdit.MENU_ADDSPEEDLIGHT, 0);
		back();
		Uri row = Uri.parse(shadowOf(activity).getResultIntent().getAction());
		open(new Intent(Intent.ACTION_EDIT, row));
		TestSupport.idleUntil(() -> items().length == 3);
		editInfo("Two lights", "");
		choose(DiagramEdit.MENU_ADDHOTLIGHT, 0);
		back();
		// Renaming the saved diagram and adding a second light is refused in the same way.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		DiagramProvider storage = new DiagramProvider();
		// The title and the item rows read back as they were first saved, so the refused Back
		// wrote neither.
		try (Cursor diagram = activity.getContentResolver().query(row, new String[] { "title" }, null, null, null);
				Cursor saved = storage.readItems(activity, Integer.parseInt(row.getLastPathSegment()))) {
			assertTrue(diagram.moveToFirst());
			assertEquals("One light", diagram.getString(0));
			assertEquals(3, saved.getCount());
		}
		// The provider was made by hand for readItems, so its direct database is closed here.
		storage.closeDirectDB();
	}

	@Test
	public void lockAndDpadAreChangesThatARotationKeepsForBack() {
		openNew();
		StudioItem camera = items()[0];
		tap(camera.getXPos(), camera.getYPos());
		click(DiagramEdit.MENU_LOCKUNLOCK);
		back();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent edit = new Intent(Intent.ACTION_EDIT, Uri.parse(shadowOf(activity).getResultIntent().getAction()));
		open(edit);
		TestSupport.idleUntil(() -> items().length == 2);
		assertTrue(items()[0].isLocked());
		// A saved diagram opened afresh offers no discard until something changes.
		assertFalse(preparedMenu().findItem(DiagramEdit.MENU_DISCARD).isVisible());
		StudioItem model = items()[1];
		int x = model.getXPos();
		tap(x, model.getYPos());
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		TestSupport.idleUntil(() -> model.getXPos() > x);
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
		// A D-pad move counts as a change, so discard now shows.
		assertTrue(preparedMenu().findItem(DiagramEdit.MENU_DISCARD).isVisible());
		String moved = describe(items());
		// The change survives recreation: discard stays visible, and Back saves the moved
		// position.
		rotate();
		TestSupport.idleUntil(() -> items().length == 2);
		assertTrue(preparedMenu().findItem(DiagramEdit.MENU_DISCARD).isVisible());
		back();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		open(edit);
		TestSupport.idleUntil(() -> items().length == 2);
		assertEquals(moved, describe(items()));
	}

	@Test
	public void discardAsksThenLeavesWithoutSaving() {
		openNew();
		assertFalse(preparedMenu().findItem(DiagramEdit.MENU_DISCARD).isVisible());
		choose(DiagramEdit.MENU_ADDCAMERA, 1);
		assertTrue(preparedMenu().findItem(DiagramEdit.MENU_DISCARD).isVisible());
		click(DiagramEdit.MENU_DISCARD);
		// MENU_DISCARD first asks; only the dialog's positive button finishes the activity.
		assertFalse(activity.isFinishing());
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// An AlertDialog button click reaches its listener through a posted message, so the looper
		// runs before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		try (Cursor rows = diagrams()) {
			assertEquals(0, rows.getCount());
		}
	}

	@Test
	public void rotationKeepsTitleProjectPhotosPageItemsAndSelection() {
		openNew();
		editInfo("Window light", "Portraits");
		// A swipe from x=300 to x=50 turns to the next page, the first photo page.
		swipe(300, 50);
		pickPhoto(R.id.btsView, R.id.galleryButton, galleryPhoto());
		String before = describe(items()), photos = photoPages();
		rotate();
		// The recreated activity keeps the flipper on page 1.
		assertEquals(1, ((DiagramViewFlipper) activity.findViewById(R.id.flipper)).getDisplayedChild());
		// Photos load again after recreation, so the test waits until both pages show what they
		// showed before.
		TestSupport.idleUntil(() -> photoPages().equals(photos));
		swipe(50, 300);
		// the diagram page shows again: the platform creates its surface
		TestSupport.createSurface(view, view.getWidth(), view.getHeight());
		TestSupport.idleUntil(() -> items().length == 2);
		assertEquals(before, describe(items()));
		Intent send = email();
		assertEquals("Window light", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Portraits", send.getStringExtra(Intent.EXTRA_TEXT));
		StudioItem model = items()[1];
		tap(model.getXPos(), model.getYPos());
		rotate();
		// A selection made before a rotation is restored after it; the selected item matches the
		// model in every described field.
		TestSupport.idleUntil(() -> view.isItemSelected());
		assertEquals(describe(model), describe(view.getSelectedItem()));
	}

	@Test
	public void shareAfterARotationOnAPhotoPageSendsTheDiagramAtItsPageSize() {
		prefs().putBoolean(key(R.string.pref_share_includeBTSPhoto), true).commit();
		openNew();
		int width = view.getWidth(), height = view.getHeight();
		String before = describe(items());
		swipe(300, 50);
		pickPhoto(R.id.btsView, R.id.galleryButton, galleryPhoto());
		rotate();
		// Waits for the btsView page's photo to load again in the recreated activity.
		TestSupport.idleUntil(() -> photoPages().startsWith("photo"));
		String jpeg = ((Uri) email().getParcelableExtra(Intent.EXTRA_STREAM)).getPath();
		BitmapFactory.Options sent = new BitmapFactory.Options();
		sent.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(jpeg, sent);
		int photoWidth = activity.findViewById(R.id.imageBTS).getWidth();
		// The photo is drawn beside the diagram: the width is the diagram's plus the shown
		// photo's, and the height is the diagram's. For example, 480 and 320 give an
		// 800-pixel-wide JPEG.
		assertEquals((width + photoWidth) + "x" + height, sent.outWidth + "x" + sent.outHeight);
		// the diagram drawn and saved on Back holds its items, though its page has not shown since the rotation
		assertEquals(before, describe(items()));
		back();
		open(new Intent(Intent.ACTION_EDIT, Uri.parse(shadowOf(activity).getResultIntent().getAction())));
		TestSupport.idleUntil(() -> items().length == 2);
		assertEquals(before, describe(items()));
	}

	@Test
	public void photoPagesShowGalleryAndCameraPhotosWithTheirIndicatorsAndClear() {
		openNew();
		DiagramViewFlipper pages = activity.findViewById(R.id.flipper);
		// A rightward swipe on page 0 stays there; a leftward one goes to page 1.
		swipe(50, 300);
		assertEquals(0, pages.getDisplayedChild());
		swipe(300, 50);
		assertEquals(1, pages.getDisplayedChild());
		// the platform's media store, where the camera's picture is put
		Uri media = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
		ByteArrayOutputStream stored = new ByteArrayOutputStream();
		ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
		// The shadow resolver keeps what is written to the media URI and serves it back on each
		// open, so the camera photo stored there can be read back.
		resolver.registerOutputStream(media, stored);
		resolver.registerInputStreamSupplier(media, () -> new ByteArrayInputStream(stored.toByteArray()));
		// The camera returns a 64x48 bitmap in its data extra.
		pickPhoto(R.id.btsView, R.id.cameraButton, new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
		// Both pages' indicators follow the photo: on the btsView page the middle one turns
		// screen_nonempty_selected, on the resultView page screen_nonempty.
		assertEquals("photo screen_nonempty_selected screen_empty ic_menu_view screen_nonempty screen_empty_selected ", photoPages());
		press(R.id.btsView, R.id.clearButton);
		assertEquals(NO_PHOTOS, photoPages());
		swipe(300, 50);
		swipe(300, 50);
		// Two more leftward swipes end on page 2, the resultView page.
		assertEquals(2, pages.getDisplayedChild());
		pickPhoto(R.id.resultView, R.id.galleryButton, galleryPhoto());
		assertEquals("ic_menu_view screen_empty_selected screen_nonempty photo screen_empty screen_nonempty_selected ", photoPages());
		press(R.id.resultView, R.id.clearButton);
		assertEquals(NO_PHOTOS, photoPages());
	}

	@Test
	@Config(qualifiers = "w320dp-h470dp-port")
	public void photoPageButtonsLieWhollyOnAPhoneScreen() {
		openNew();
		swipe(300, 50);
		pickPhoto(R.id.btsView, R.id.galleryButton, galleryPhoto());
		View clear = activity.findViewById(R.id.btsView).findViewById(R.id.clearButton);
		// With a photo shown, each button of the btsView page must lie wholly on screen.
		assertWhole(R.id.btsView, R.id.galleryButton, R.id.cameraButton, R.id.flickrButton, R.id.clearButton);
		int[] at = new int[2];
		clear.getLocationInWindow(at);
		float x = at[0] + clear.getWidth() / 2f, y = at[1] + clear.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// A real down and up at the clear button's centre go through the decor view, so hit
		// testing is checked along with the listener.
		activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(NO_PHOTOS, photoPages());
		swipe(300, 50);
		// The resultView page has no camera button to check.
		assertWhole(R.id.resultView, R.id.galleryButton, R.id.flickrButton, R.id.clearButton);
	}

	/**
	 * getGlobalVisibleRect gives false for a fully hidden view and a clipped rectangle for a
	 * partly hidden one, so equal sizes mean the button is whole.
	 */
	private void assertWhole(int page, int... buttons) {
		for (int button : buttons) {
			View shown = activity.findViewById(page).findViewById(button);
			Rect visible = new Rect();
			assertTrue(shown.getGlobalVisibleRect(visible));
			assertEquals(shown.getWidth() + "x" + shown.getHeight(), visible.width() + "x" + visible.height());
		}
	}

	@Test
	public void emailSendsTheDiagramAndPhotoAsOneJpegWithThePreferenceTexts() {
		prefs().putString(key(R.string.pref_email_subject), "Lighting").putString(key(R.string.pref_email_body), "Two lights")
				.putBoolean(key(R.string.pref_share_includeBTSPhoto), true).commit();
		openNew();
		swipe(300, 50);
		pickPhoto(R.id.btsView, R.id.galleryButton, galleryPhoto());
		Intent send = email();
		assertEquals("Lighting", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Two lights", send.getStringExtra(Intent.EXTRA_TEXT));
		String jpeg = ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath();
		assertTrue(jpeg.endsWith("/StudioBuddy/.Diagram/StudioBuddyDiagram.jpg"));
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(jpeg, size);
		int photoWidth = activity.findViewById(R.id.imageBTS).getWidth();
		// The shared JPEG is the diagram with the btsView photo beside it, sized as in the
		// rotation test.
		assertEquals((view.getWidth() + photoWidth) + "x" + view.getHeight(), size.outWidth + "x" + size.outHeight);
		// The photo is drawn beside the diagram, which keeps its own width: a new item lands at its centre
		choose(DiagramEdit.MENU_ADDCAMERA, 0);
		assertEquals(view.getWidth() / 2, items()[items().length - 1].getXPos());
	}

	private void openNew() {
		// ACTION_INSERT on the diagrams URI starts a new diagram, which comes with a camera and a
		// model.
		open(new Intent(Intent.ACTION_INSERT, DBConstants.Diagram.CONTENT_URI));
		drawFrame();
	}

	private void open(Intent intent) {
		// Destroys the previous view's surface before a second activity is built.
		tearDown();
		// setup brings the activity to resumed.
		controller = Robolectric.buildActivity(DiagramEdit.class, intent).setup();
		attach();
	}

	/** Takes the activity's diagram view and, if its page shows, creates its surface as the platform does. */
	private void attach() {
		activity = controller.get();
		// Idling runs what the activity posted while starting, so the view is laid out before its
		// size is read.
		shadowOf(Looper.getMainLooper()).idle();
		view = activity.findViewById(R.id.diagram);
		menu = null;
		// A diagram page that is not shown, as after a rotation onto a photo page, gets no
		// surface, as on the platform.
		if (view.isShown()) {
			TestSupport.createSurface(view, view.getWidth(), view.getHeight());
		}
	}

	private void rotate() {
		// The old view's surface goes first, as the platform destroys it with the old window;
		// attach then creates one for the new view when it shows.
		TestSupport.destroySurface(view);
		controller.recreate();
		attach();
	}

	/** Plays one frame of the drawing thread (Robolectric's surface lends it no canvas). */
	private Bitmap drawFrame() {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		try {
			// doDraw is private to DiagramThread, so reflection reaches it; both flags are passed
			// as true.
			Method doDraw = DiagramView.DiagramThread.class.getDeclaredMethod("doDraw", Canvas.class, boolean.class, boolean.class);
			doDraw.setAccessible(true);
			// The frame is drawn under the holder's monitor, so any code that synchronizes on the
			// holder waits until the frame is done.
			synchronized (view.getHolder()) {
				doDraw.invoke(view.getThread(), canvas, true, true);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		return bitmap;
	}

	/** What a frame shows: the pictures drawn and where, then the texts and lines. */
	private String frame() {
		// The bitmap shadow describes each picture drawn and where; the legacy canvas shadow adds
		// the texts and then the lines, in draw order.
		StringBuilder shown = new StringBuilder(shadowOf(drawFrame()).getDescription());
		ShadowLegacyCanvas drawn = Shadow.extract(canvas);
		for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
			shown.append("\ntext ").append(drawn.getDrawnTextEvent(i).text);
		}
		for (int i = 0; i < drawn.getLinePaintHistoryCount(); i++) {
			ShadowCanvas.LinePaintHistoryEvent line = drawn.getDrawnLine(i);
			shown.append(String.format("\nline %d,%d %d,%d", (int) line.startX, (int) line.startY, (int) line.stopX, (int) line.stopY));
		}
		return shown.toString();
	}

	private StudioItem[] items() {
		StudioItem[] items = view.getNCItems();
		// getNCItems may give null when there are no items; an empty array keeps length checks and
		// loops working.
		return items == null ? new StudioItem[0] : items;
	}

	/**
	 * One line per item, type@x,y followed by rotation, scale, power ratio, lock and notes, so
	 * whole states compare as strings.
	 */
	private static String describe(StudioItem... items) {
		StringBuilder s = new StringBuilder();
		for (StudioItem item : items) {
			s.append(item.getItemType()).append('@').append(item.getXPos()).append(',').append(item.getYPos()).append(' ')
					.append(item.getRotation()).append(' ').append(item.getScale()).append(' ').append(item.getPowerRatio())
					.append(' ').append(item.isLocked()).append(' ').append(item.getNotes()).append('\n');
		}
		return s.toString();
	}

	/** Draws a frame, as the platform keeps doing, then gives the activity a touch event. */
	private void touch(int action, float x, float y) {
		drawFrame();
		long now = SystemClock.uptimeMillis();
		// Touches go to the activity's onTouchEvent, not through the view's dispatch.
		activity.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	private void drag(float x, float y, float toX, float toY) {
		// the drawing thread takes a move or turn at most every 50-100 ms
		try {
			// 200 ms is twice the longest gap, so the drag's move is taken.
			Thread.sleep(200);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_MOVE, toX, toY);
		touch(MotionEvent.ACTION_UP, toX, toY);
	}

	private ShadowAlertDialog longPressMenu(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		// Idling one second while the finger is down lets the long-press timeout fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(MotionEvent.ACTION_UP, x, y);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
	}

	private void swipe(float fromX, float toX) {
		long now = SystemClock.uptimeMillis();
		// Three events at y=50 over 20 ms, with a move at the midpoint; going from a larger to a
		// smaller x turns to the next page.
		activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 50, 0));
		activity.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 50, 0));
		activity.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, toX, 50, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void trackball(float dx, float dy) {
		long now = SystemClock.uptimeMillis();
		// A trackball event carries relative motion, so dx and dy are steps, not a position.
		view.dispatchTrackballEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, dx, dy, 0));
	}

	private void back() {
		// Back is given straight to onKeyDown, where the activity saves the diagram or refuses it.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private void click(int menuId) {
		shadowOf(activity).clickMenuItem(menuId);
	}

	/** Picks an entry of the list dialog showing. */
	private static void pick(int index) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
	}

	/** Opens a menu entry's list dialog and picks the entry at index. */
	private void choose(int menuId, int index) {
		click(menuId);
		pick(index);
	}

	/**
	 * Built once per activity and prepared on each call, so visibility and titles follow the
	 * current selection.
	 */
	private Menu preparedMenu() {
		if (menu == null) {
			menu = new MenuBuilder(activity);
			activity.onCreateOptionsMenu(menu);
		}
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	private String lockTitle() {
		return preparedMenu().findItem(DiagramEdit.MENU_LOCKUNLOCK).getTitle().toString();
	}

	/** Types into the text field of the dialog showing, then presses its Save button. */
	private static void fill(int field, String text) {
		// The latest dialog is the one the preceding click opened.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(field)).setText(text);
		dialog.findViewById(R.id.SaveButton).performClick();
	}

	private void editInfo(String title, String project) {
		click(DiagramEdit.MENU_EDITPROPS);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.ProjectText)).setText(project);
		fill(R.id.TitleText, title);
	}

	private Intent email() {
		click(DiagramEdit.MENU_EMAIL);
		// Email starts a chooser wrapping an ACTION_SEND; the inner intent carries the subject,
		// the text and the JPEG.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	private Cursor diagrams() {
		return activity.getContentResolver().query(DBConstants.Diagram.CONTENT_URI, new String[] { "_id" }, null, null, null);
	}

	/** Presses a photo page's button and returns the picked photo to the activity, which loads it. */
	private void pickPhoto(int page, int button, Intent picked) {
		press(page, button);
		Intent started = shadowOf(activity).getNextStartedActivity();
		// the gallery is the user's photos, on external storage
		assertTrue(button != R.id.galleryButton || MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(started.getData()));
		// The result goes to the activity as the reply to the intent it started; the page shows a
		// loading drawable until the photo is decoded.
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, picked);
		TestSupport.idleUntil(() -> !photoPages().contains("loading"));
	}

	private void press(int page, int button) {
		activity.findViewById(page).findViewById(button).performClick();
	}

	private Intent galleryPhoto() {
		// A 300x200 PNG in the app's files directory, returned as a file URI for the gallery's
		// answer.
		File file = new File(activity.getFilesDir(), "photo.png");
		try (OutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		return new Intent().setData(Uri.fromFile(file));
	}

	/** What each photo page shows: its photo (a drawable's name, or "photo") and its middle and right indicators. */
	private String photoPages() {
		StringBuilder shown = new StringBuilder();
		for (int page : new int[] { R.id.btsView, R.id.resultView }) {
			for (int image : new int[] { page == R.id.btsView ? R.id.imageBTS : R.id.imageResult, R.id.screenind_middle, R.id.screenind_right }) {
				ImageView imageView = activity.findViewById(page).findViewById(image);
				String picture = shadowOf(((BitmapDrawable) imageView.getDrawable()).getBitmap()).getDescription();
				// A drawable's bitmap description holds "drawable/" and then its name; 9 is the
				// length of "drawable/", so the name follows it. Any other bitmap is a loaded
				// photo.
				shown.append(picture.contains("drawable/") ? picture.substring(picture.indexOf("drawable/") + 9) : "photo").append(' ');
			}
		}
		return shown.toString();
	}

	private static SharedPreferences.Editor prefs() {
		// Preferences are written before the activity opens, so it sees them from the start.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}

	private static String key(int id) {
		// Preference keys are string resources, read from the application.
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
