/*
 * Robolectric tests drive the diagram list activity through its start-up dialogs, its options menu
 * and the preference screen it opens. Before each test a static reminder flag is reset by
 * reflection, so every test behaves like a fresh process, and the default shared preferences
 * decide which dialog appears first. If no help version is stored, help is shown; if one is
 * stored, the upgrade reminder is shown instead. Helpers start the activity fully set up, find
 * menu entries by their visible title, and idle the main looper after each dialog click so posted
 * work is done before any assert.
 */
package com.mivavik.studiobuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(StudioBuddyTestRunner.class)
public class DiagramListTest {
	/**
	 * Expected data of the store intent; both the reminder's negative button and the upgrade menu
	 * entry must open exactly this.
	 */
	private static final String PRO_PAGE = "market://details?id=com.mivavik.studiobuddypro";

	private SharedPreferences prefs;

	@Before
	public void newProcess() throws Exception {
		// The reminder flag lives for the process; each test plays a new one.
		java.lang.reflect.Field shown = DiagramList.class.getDeclaredField("mLiteReminderShown");
		shown.setAccessible(true);
		// A null target works only because the field is static; without this reset, a reminder
		// shown in one test would hide it in every later test.
		shown.setBoolean(null, false);
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private DiagramList start() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() runs the whole lifecycle up to resume, so any dialog the activity shows on start
		// already exists when this returns.
		return Robolectric.buildActivity(DiagramList.class, launch).setup().get();
	}

	private String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * A fresh menu is built on each call, so items from earlier calls are never reused; the first
	 * entry whose title matches wins, and no match fails the test.
	 */
	private MenuItem menuItem(DiagramList list, int titleId) {
		RoboMenu menu = new RoboMenu(list);
		list.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (text(titleId).equals(menu.getItem(i).getTitle().toString())) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("no menu entry " + text(titleId));
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling lets the dialog's dismissal and any started work run before the caller checks
		// isShowing or started intents.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firstStartShowsHelpAndStoresItsVersion() {
		start();
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(help.isShowing());
		assertTrue(shadowOf(help).getMessage().toString().contains(text(R.string.help_main)));
		assertEquals("1.9.12", prefs.getString(text(R.string.pref_help_version), null));

		click(help, AlertDialog.BUTTON_POSITIVE);
		assertFalse(help.isShowing());
	}

	@Test
	public void laterStartRemindsOnceAndBuyOpensTheProPage() {
		// Storing the current help version skips help, so the latest dialog is the reminder.
		prefs.edit().putString(text(R.string.pref_help_version), "1.9.12").commit();
		DiagramList list = start();
		AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.reminder_lite), shadowOf(reminder).getMessage().toString());

		click(reminder, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(reminder.isShowing());
		Intent store = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(PRO_PAGE, store.getDataString());

		// Once per process: a second list shows no reminder
		start();
		// The same dialog object still being the latest proves the second start created no dialog
		// at all.
		assertSame(reminder, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void dismissClosesTheReminderAndOpensNothing() {
		prefs.edit().putString(text(R.string.pref_help_version), "1.9.12").commit();
		DiagramList list = start();
		AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
		click(reminder, AlertDialog.BUTTON_POSITIVE);
		assertFalse(reminder.isShowing());
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void optionsMenuOffersInsertHelpPreferencesUpgradeAndSortOrder() {
		DiagramList list = start();
		// No help version is stored, so help opens first and must be dismissed before the menu is
		// used.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);

		list.onOptionsItemSelected(menuItem(list, R.string.menu_help));
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(help.isShowing());
		assertTrue(shadowOf(help).getMessage().toString().contains(text(R.string.help_known_issues)));
		click(help, AlertDialog.BUTTON_POSITIVE);

		list.onOptionsItemSelected(menuItem(list, R.string.menu_upgradepro));
		assertEquals(PRO_PAGE, shadowOf(list).getNextStartedActivity().getDataString());

		list.onOptionsItemSelected(menuItem(list, R.string.menu_insert));
		Intent insert = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals(DBConstants.Diagram.CONTENT_URI, insert.getData());

		list.onOptionsItemSelected(menuItem(list, R.string.menu_sortorder));
		assertEquals(text(R.string.resolve_selectsortorder),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		list.onOptionsItemSelected(menuItem(list, R.string.menu_preferences));
		// Preferences are started for a result, so the intent sits in the for-result queue, not
		// the one read by getNextStartedActivity.
		Intent preferences = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(PreferenceEdit.class.getName(), preferences.getComponent().getClassName());
	}

	@Test
	public void preferencesLeaveOutTheFooterText() {
		PreferenceEdit edit = Robolectric.buildActivity(PreferenceEdit.class).setup().get();
		// The footer text key must be absent while the diagram category and every listed key are
		// present.
		assertNull(edit.getPreferenceScreen().findPreference(text(R.string.pref_footer_text)));
		assertNotNull(edit.getPreferenceScreen().findPreference(text(R.string.pref_diagram_category)));
		for (int key : new int[] {R.string.pref_grid_enable, R.string.pref_grid_size, R.string.pref_email_subject,
				R.string.pref_email_body, R.string.pref_share_includeBTSPhoto, R.string.pref_share_includeResultPhoto,
				R.string.pref_default_facebook_album}) {
			assertNotNull(text(key), edit.getPreferenceScreen().findPreference(text(key)));
		}
	}
}
