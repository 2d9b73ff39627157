/*
 * Tests how diagrams are saved, listed, sorted, reopened, copied, deleted and picked. Diagrams are
 * saved through the editor's info dialog followed by Back, listed by DiagramList, and their items
 * read and written directly with DiagramProvider. Before each test the help version is stored so
 * no help dialog covers the list. The editor loads items on a drawing thread, so openItems creates
 * a surface and idles until the expected count appears, and closeItems destroys it again. The URI
 * returned by a save feeds the later steps that reopen, copy, delete, pick or count stored items.
 */
package com.mivavik.studiobuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mivavik.studiobuddy.StudioItemConstants.ItemTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Diagrams saved, listed, sorted, reopened, copied as template, deleted and picked. */
@RunWith(StudioBuddyTestRunner.class)
public class DiagramStorageTest {
	// DiagramList's context menu ids
	private static final int LIST_DELETE = 1;
	/**
	 * LIST_SORTORDER is passed to clickMenuItem as an options menu id; the other two go into
	 * contextItem for onContextItemSelected.
	 */
	private static final int LIST_USEASTEMPLATE = 9;
	private static final int LIST_SORTORDER = 8;

	/**
	 * One application context serves strings, the content resolver and direct provider reads.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void skipHelp() {
		// commit() is synchronous, so the stored version is visible before any activity starts.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putString(ctx.getString(R.string.pref_help_version), "1.9.12").commit();
	}

	private static DiagramList startList(Intent intent) {
		return Robolectric.buildActivity(DiagramList.class, intent).setup().get();
	}

	private static DiagramList launchList() {
		return startList(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/** The text of a view in a row of the list, as the user sees it. */
	private static String rowText(DiagramList list, int row, int viewId) {
		// A null convertView builds a fresh row; row counts adapter positions, which do not
		// include the Insert header that ListView positions count.
		View v = list.getListAdapter().getView(row, null, list.getListView());
		return ((TextView) v.findViewById(viewId)).getText().toString();
	}

	private static List<String> titles(DiagramList list) {
		// Idling first lets requeries and change notifications reach the adapter before its rows
		// are counted.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getListAdapter().getCount(); ++i) {
			titles.add(rowText(list, i, R.id.title));
		}
		return titles;
	}

	private static DiagramEdit startEdit(Intent intent) {
		return Robolectric.buildActivity(DiagramEdit.class, intent).setup().get();
	}

	/** Types title and project in the Edit info dialog and presses Back; returns the result URI. */
	private static Uri saveWithBack(DiagramEdit edit, String title, String project) {
		shadowOf(edit).clickMenuItem(DiagramEdit.MENU_EDITPROPS);
		Dialog info = ShadowDialog.getLatestDialog();
		((EditText) info.findViewById(R.id.TitleText)).setText(title);
		((EditText) info.findViewById(R.id.ProjectText)).setText(project);
		info.findViewById(R.id.SaveButton).performClick();
		// Back saves the diagram and finishes; the result intent carries the diagram URI as its
		// action string, which is parsed here.
		edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(edit.isFinishing());
		return Uri.parse(shadowOf(edit).getResultIntent().getAction());
	}

	private static Uri saveNewDiagram(String title) {
		return saveWithBack(startEdit(new Intent(Intent.ACTION_INSERT, DBConstants.Diagram.CONTENT_URI)), title, "");
	}

	/** Opens a diagram in the editor and waits until its drawing thread has loaded its items. */
	private static StudioItem[] openItems(DiagramEdit edit, int count) {
		final DiagramView view = (DiagramView) edit.findViewById(R.id.diagram);
		// A 480 by 800 surface lets the drawing thread start; idleUntil then polls the condition.
		TestSupport.createSurface(view, 480, 800);
		// Checking the count, not just non-null, keeps the test from reading the array before
		// loading has finished.
		TestSupport.idleUntil(() -> view.getNCItems() != null && view.getNCItems().length == count);
		return view.getNCItems();
	}

	private static void closeItems(DiagramEdit edit) {
		TestSupport.destroySurface((DiagramView) edit.findViewById(R.id.diagram));
	}

	private int storedItemCount(Uri diagram) {
		DiagramProvider dp = new DiagramProvider();
		// The id part of the diagram URI is narrowed to int for readItems; the cursor is closed
		// before the direct database.
		Cursor c = dp.readItems(ctx, (int) ContentUris.parseId(diagram));
		int count = c.getCount();
		c.close();
		dp.closeDirectDB();
		return count;
	}

	private static MenuItem contextItem(int id, long rowId) {
		// A plain RoboMenuItem has no menu info, so this subclass supplies the row id that
		// onContextItemSelected reads.
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, 1, rowId);
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	@Test
	public void newDiagramSavedWithBackIsListedWithTitleProjectAndDate() {
		DiagramList list = launchList();
		ListAdapter adapter = list.getListView().getAdapter();
		((HeaderViewListAdapter) adapter).getView(0, null, list.getListView()).performClick();
		Intent insert = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());

		saveWithBack(startEdit(insert), "Portrait", "Studio A");

		assertEquals(Arrays.asList("Portrait"), titles(list));
		assertEquals("Studio A", rowText(list, 0, R.id.subtitle));
		// The date row uses the list's locale date format for today, so the save and this check
		// must fall on the same day.
		assertEquals(android.text.format.DateFormat.getDateFormat(list).format(new Date()), rowText(list, 0, R.id.date));
	}

	@Test
	public void sortOrderDialogOrdersListAndKeepsChoice() {
		// Each row is title, project, modified. On launch the list sorts by modified, newest
		// first: b (3), a (2), c (1).
		String[][] rows = {{"b", "c", "3"}, {"c", "a", "1"}, {"a", "b", "2"}};
		for (String[] row : rows) {
			ContentValues values = new ContentValues();
			values.put("title", row[0]);
			values.put("project", row[1]);
			values.put("modified", Long.parseLong(row[2]));
			ctx.getContentResolver().insert(DBConstants.Diagram.CONTENT_URI, values);
		}
		DiagramList list = launchList();
		assertEquals(Arrays.asList("b", "a", "c"), titles(list));

		shadowOf(list).clickMenuItem(LIST_SORTORDER);
		// Choice 1 sorts by title, giving a, b, c. Choice 2 below sorts by project: a for c, b for
		// a, c for b, giving c, a, b.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(Arrays.asList("a", "b", "c"), titles(list));
		// coming back to the list requeries its managed cursors, so the closed one is no longer managed
		assertEquals(1, shadowOf(list).getManagedCursors().size());
		assertFalse(shadowOf(list).getManagedCursors().get(0).isClosed());
		// A newly launched list shows the same order, so the chosen sort order is stored, not only
		// applied.
		assertEquals(Arrays.asList("a", "b", "c"), titles(launchList()));

		shadowOf(list).clickMenuItem(LIST_SORTORDER);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(Arrays.asList("c", "a", "b"), titles(list));
	}

	@Test
	public void reopenedDiagramShowsItemsAsSaved() {
		DiagramEdit edit = startEdit(new Intent(Intent.ACTION_INSERT, DBConstants.Diagram.CONTENT_URI));
		DiagramView view = (DiagramView) edit.findViewById(R.id.diagram);
		// A new diagram starts with two items, a camera at index 0 and a model at index 1.
		StudioItem camera = view.getNCItems()[0];
		StudioItem model = view.getNCItems()[1];
		camera.setPosition(200, 300);
		model.setPosition(120, 80);
		model.setRotation(45);
		model.setScale(1.5f);
		model.setNotes("key light left");
		model.setPowerRatio(3);
		model.setCustomRatio("2:1");
		model.setLockState(true);
		// Lowering the model puts it before the camera, which is why the reopened model is
		// items[0].
		view.lowerItem(model);
		Uri uri = saveWithBack(edit, "Round trip", "");

		DiagramEdit reopened = startEdit(new Intent(Intent.ACTION_EDIT, uri));
		StudioItem[] items = openItems(reopened, 2);
		closeItems(reopened);
		StudioItem m = items[0];
		assertEquals(ItemTypes.MODEL_MALE_TOP, m.getItemType());
		// An equal DBID shows the reloaded item maps to the same stored row.
		assertEquals(model.getDBID(), m.getDBID());
		assertEquals(120, m.getXPos());
		assertEquals(80, m.getYPos());
		assertEquals(45f, m.getRotation(), 0.001f);
		assertEquals(1.5f, m.getScale(), 0.001f);
		assertEquals("key light left", m.getNotes());
		assertEquals(3, m.getPowerRatio());
		assertEquals("2:1", m.getCustomRatio());
		assertTrue(m.isLocked());
		assertEquals(ItemTypes.CAMERA_DSLR, items[1].getItemType());
		assertEquals(200, items[1].getXPos());
		assertEquals(300, items[1].getYPos());
		assertFalse(items[1].isLocked());
	}

	@Test
	public void resavedItemsReplaceTheStoredOnesInListOrder() {
		List<StudioItem> items = new ArrayList<StudioItem>();
		items.add(new StudioItem(ItemTypes.CAMERA_DSLR, ctx, 1, 1));
		items.add(new StudioItem(ItemTypes.MODEL_MALE_TOP, ctx, 2, 2));
		items.add(new StudioItem(ItemTypes.MISC_SUN, ctx, 3, 3));
		DiagramProvider dp = new DiagramProvider();
		dp.updateItems(ctx, 5, items);
		items.remove(0);
		// After remove(0) the list is [model, sun]; moving index 1 to the front gives [sun,
		// model]. The second update must leave exactly these two rows, in this order.
		items.add(0, items.remove(1));
		dp.updateItems(ctx, 5, items);

		Cursor c = dp.readItems(ctx, 5);
		assertEquals(2, c.getCount());
		for (int i = 0; c.moveToNext(); ++i) {
			// Column 0 holds the item's DBID and column 2 its type name.
			assertEquals(items.get(i).getDBID(), c.getLong(0));
			assertEquals(items.get(i).getItemTypeName(), c.getString(2));
		}
		c.close();
		dp.closeDirectDB();
	}

	@Test
	public void useAsTemplateSavesANewDiagramAndKeepsTheOriginal() {
		Uri original = saveNewDiagram("Original");
		DiagramList list = launchList();
		list.onContextItemSelected(contextItem(LIST_USEASTEMPLATE, ContentUris.parseId(original)));
		DiagramEdit edit = startEdit(shadowOf(list).getNextStartedActivity());
		// Waiting for both template items means the copy is saved after they are in the view.
		openItems(edit, 2);
		Uri copy = saveWithBack(edit, "Copy", "");
		closeItems(edit);

		// A different URI shows a new diagram row was inserted instead of overwriting the
		// original.
		assertNotEquals(original, copy);
		List<String> titles = titles(list);
		Collections.sort(titles);
		assertEquals(Arrays.asList("Copy", "Original"), titles);
		assertEquals(2, storedItemCount(original));
		assertEquals(2, storedItemCount(copy));
	}

	@Test
	public void deleteRemovesTheDiagramAndItsItems() {
		Uri uri = saveNewDiagram("Doomed");
		DiagramList list = launchList();
		// a long press on the diagram offers its menu, on the Insert button or the banner none
		ListView rows = list.getListView();
		// Child 0 is the Insert header, child 1 the diagram and child 2 the banner; resetting
		// before each press keeps an earlier menu from being counted.
		for (int row = 0; row < 3; row++) {
			ShadowDialog.reset();
			rows.getChildAt(row).performLongClick();
			Dialog menu = ShadowDialog.getLatestDialog();
			// Only the diagram row opens a menu, titled with the diagram's name.
			assertEquals(row == 1 ? "Doomed" : null, menu == null ? null : shadowOf(menu).getTitle().toString());
		}
		list.onContextItemSelected(contextItem(LIST_DELETE, ContentUris.parseId(uri)));
		assertEquals(0, titles(list).size());
		assertEquals(0, storedItemCount(uri));
	}

	@Test
	public void pickReturnsTheTappedDiagramsRowUri() {
		Uri uri = saveNewDiagram("Picked");
		DiagramList list = startList(new Intent(Intent.ACTION_PICK, DBConstants.Diagram.CONTENT_URI));
		// Position 1 is the saved diagram, because position 0 is the Insert header.
		shadowOf(list.getListView()).performItemClick(1);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		Intent result = shadowOf(list).getResultIntent();
		assertEquals(uri, result.getData());
		// resolveType asks the provider for the MIME type of the returned URI, which must be the
		// single-item type.
		assertEquals(DBConstants.Diagram.CONTENT_ITEM_TYPE, result.resolveType(ctx));
		assertTrue(list.isFinishing());
	}
}
