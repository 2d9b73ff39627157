package com.mivavik.studiobuddy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import java.util.Date;

/**
 * Lists diagrams from the content provider, either opening one for editing or returning it to a
 * PICK or GET_CONTENT caller. Also hosts the help, lite reminder, sort order and license dialogs.
 */
public class DiagramList extends ListActivity {

	// For compiling debug trace output
	private static final String TAG = "DiagramList";

	// Menu
	private static final int MENU_ITEM_DELETE = 1;
	private static final int MENU_ITEM_INSERT = 2;
	private static final int MENU_ITEM_HELP = 3;
	private static final int MENU_ITEM_EDITPREFS = 6;
	private static final int MENU_ITEM_UPGRADEPRO = 7;
	private static final int MENU_ITEM_SORTORDER = 8;
	private static final int MENU_ITEM_USEASTEMPLATE = 9;

	// Dialogs
	private static final int DIALOG_HELP_ID = 0;
	private static final int DIALOG_LITEREMINDER_ID = 1;
	private static final int DIALOG_SORTORDER_ID = 2;
	private static final int DIALOG_BL_ID = 3;

	// Activity request codes
	private static final int ACTIVITY_PREFERENCES = 1;

	// Cached query columns (id is always included)
	private static final String[] PROJECTION = new String[] {
			"_id",
			"title",
			"project",
			"modified"
	};
	
	// Database query sort orders
	private static final String[] SortOrders = new String[] {
			"modified DESC",
			"title ASC",
			"project ASC"
	};

	// Column index for the title column
	private static final int COLUMN_INDEX_TITLE = 1;

	// License check
	private LicenseChecker mChecker;
	private LicenseCheckerCallback mLicenseCheckerCallback;
	// Whether Lite reminder was shown
	private static boolean mLiteReminderShown = false;
	
	// Cursor backed list adapter
	SimpleCursorAdapter cursorAdapter = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keys typed in the list fire the menu shortcuts set in onCreateOptionsMenu and
		// onPrepareOptionsMenu.
		setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);

		// If no data was given in the intent (because we were started
		// as a MAIN activity), then use our default content provider.
		Intent intent = getIntent();
		// After this, getIntent().getData() is never null anywhere in the activity. Every query
		// and row URI is built from it.
		if (intent.getData() == null) {
			intent.setData(DBConstants.Diagram.CONTENT_URI);
		}
		getListView().setOnCreateContextMenuListener(this);
		
		// Insert button
		Button addbutton = new Button(getApplicationContext());
		addbutton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
		addbutton.setText(R.string.menu_insert);
		addbutton.setCompoundDrawablePadding(3);
		addbutton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_add, 0, 0, 0);
		addbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Uri intenturi = getIntent().getData();
				Intent intent = new Intent(Intent.ACTION_INSERT, intenturi);
				startActivity(intent);
			}
		});
		// The header and footer are added before changeSortDiagrams sets the list adapter. Older
		// ListView versions reject addHeaderView after setAdapter.
		getListView().addHeaderView(addbutton);

		// AdMob banner
		View footer = getLayoutInflater().inflate(R.layout.admob_footer, getListView(), false);
		getListView().addFooterView(footer);

		// Get prefs
		Resources res = getResources();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		// Query diagram table
		changeSortDiagrams(res, prefs);

		// If help version is not set or help was never shown
		String help_version = prefs.getString((String) res.getText(R.string.pref_help_version), null);
		// Only a missing value triggers first-run help. Any stored string, whatever version it
		// names, suppresses it on later starts.
		if ((help_version == null)) {
			// first time: show help
			showDialog(DIALOG_HELP_ID);
			// Update the help version pref to mark it as shown
			SharedPreferences.Editor prefsedit = prefs.edit();
			prefsedit.putString((String) getResources().getText(R.string.pref_help_version),
					"1.9.12");
			prefsedit.commit();
		}
		else if (mLiteReminderShown == false) {
			// Not first time: show lite version reminder 
			showDialog(DIALOG_LITEREMINDER_ID);
			// The flag is static, so the reminder is shown once per process rather than once per
			// activity instance. A rotation that recreates the activity does not show it again.
			mLiteReminderShown = true;
		}
	}
	
	
	void checkValidLicense() {
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mChecker != null) {
			mChecker.onDestroy();
		}
	}
	
	
	/**
	 * Re-queries the diagram table using the saved sort preference and binds the result to the
	 * list.
	 */
	private void changeSortDiagrams(Resources res, SharedPreferences prefs) {
		// The stored value indexes SortOrders directly, so it must stay within 0..2. A larger or
		// negative value throws ArrayIndexOutOfBoundsException.
		int sortPref = prefs.getInt((String) res.getText(R.string.pref_diagrams_sort), 0);	
		// get the data
		Cursor cursor = managedQuery(getIntent().getData(), PROJECTION, null, null, SortOrders[sortPref]);

		// The first call creates the adapter and sets it on the list. Later calls only swap in the
		// newly sorted cursor, so the header, footer and view binder stay in place.
		if (cursorAdapter == null) {
			// Used to map diagrams entries from the database to views
			cursorAdapter = new SimpleCursorAdapter(this, R.layout.diagramlist_item, cursor,
					new String[] {"title",
							"project",
							"modified"},
					new int[] {R.id.title, R.id.subtitle, R.id.date});

			// binder to convert time to date
			SimpleCursorAdapter.ViewBinder viewbinder = new SimpleCursorAdapter.ViewBinder() {
				public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
					boolean bDone = false;
					int nDateIndex = cursor.getColumnIndex(
							"modified");
					// Only the modified column is bound here; returning false lets
					// SimpleCursorAdapter bind title and project as plain text. The column holds
					// epoch milliseconds, which are shown in the user's locale date format.
					if (columnIndex == nDateIndex) {
						TextView textview = (TextView) view;
						java.text.DateFormat df = DateFormat.getDateFormat(getBaseContext());
						textview.setText(df.format(new Date(cursor.getLong(columnIndex))));
						bDone = true;
					}
					return bDone;
				}
			};
			cursorAdapter.setViewBinder(viewbinder);
			setListAdapter(cursorAdapter);
		}
		else {
			// changeCursor closes the old cursor, so the activity stops managing it first
			stopManagingCursor(cursorAdapter.getCursor());
			cursorAdapter.changeCursor(cursor);
		}		
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, MENU_ITEM_INSERT, Menu.NONE, R.string.menu_insert).
				setShortcut('3', 'a').
				setIcon(android.R.drawable.ic_menu_add);
		menu.add(Menu.NONE, MENU_ITEM_HELP, Menu.NONE, R.string.menu_help).
				setShortcut('9', 'h').
				setIcon(android.R.drawable.ic_menu_help);
		menu.add(Menu.NONE, MENU_ITEM_EDITPREFS, Menu.NONE, R.string.menu_preferences).
				setShortcut('1', 'p').
				setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(Menu.NONE, MENU_ITEM_UPGRADEPRO, Menu.NONE, R.string.menu_upgradepro);
		menu.add(Menu.NONE, MENU_ITEM_SORTORDER, Menu.NONE, R.string.menu_sortorder);

		// Generate any additional actions that can be performed on the overall diagram list.
		Intent intent = new Intent(null, getIntent().getData());
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		// Passing this activity as the caller keeps DiagramList itself out of the alternative
		// actions offered for the list.
		menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(this, DiagramList.class),
				null, intent, 0, null);

		return true;
	}
	

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The count covers diagram rows only; the insert header and footer are not included.
		final boolean haveItems = getListAdapter().getCount() > 0;

		// If there are any notes in the list (which implies that one of them is selected),
		// then we need to generate the actions that can be performed on the current selection.
		// This will be a combination of our own specific actions along with any extensions
		// this can be performed on the selected diagram.
		if (haveItems) {
			Uri uri = ContentUris.withAppendedId(getIntent().getData(), getSelectedItemId());

			// Build menu...  always starts with the EDIT action...
			Intent[] specifics = new Intent[1];
			specifics[0] = new Intent(Intent.ACTION_EDIT, uri);
			MenuItem[] items = new MenuItem[1];

			// ... add any addition context defined actions
			Intent intent = new Intent(null, uri);
			intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
			// specifics puts the EDIT intent first. items receives the menu item created for it,
			// or null if no activity handles it.
			menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, null, specifics, intent, 0, items);

			// Give a shortcut to the edit action.
			if (items[0] != null) {
				items[0].setShortcut('1', 'e');
			}
		} else {
			// If the list is empty, then just remove all actions from the menu
			// that don't apply. Do this by removing all actions for the group.
			menu.removeGroup(Menu.CATEGORY_ALTERNATIVE);
		}

		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;
		Intent intent;	
		switch (item.getItemId()) {
		// Insert a diagram
		case MENU_ITEM_INSERT:
			Uri uri = getIntent().getData();
			intent = new Intent(Intent.ACTION_INSERT, uri);
			startActivity(intent);
			break;
		// Open help dialog
		case MENU_ITEM_HELP:
			showDialog(DIALOG_HELP_ID);
			break;
		// Upgrade to Pro version
		case MENU_ITEM_UPGRADEPRO:
			launchProBuyScreen();
			break;
		// Display a menu to select the sorting, then let the default handling run as well
		case MENU_ITEM_SORTORDER:
			showDialog(DIALOG_SORTORDER_ID);
			processed = super.onOptionsItemSelected(item);
			break;
		// Display preferences edit intent
		case MENU_ITEM_EDITPREFS:
			// Launch preference activity
			intent = new Intent(getBaseContext(), PreferenceEdit.class);  
			startActivityForResult(intent, ACTIVITY_PREFERENCES);
			break;
		default:
			processed = super.onOptionsItemSelected(item);
			break;
		}
		return processed;
	}
	
	
	private void launchProBuyScreen() {
		// Show market page for the Pro version
		Uri upgradeuri = Uri.parse("market://details?id=com.mivavik.studiobuddypro");
		startActivity(new Intent(Intent.ACTION_VIEW, upgradeuri));
	}
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			Log.e(TAG, "bad menuInfo", e);
			return;
		}

		int listindex = info.position;
		// Offset position for insert header
		listindex -= 1;
		// info.position counts the insert button header at list position 0, so the adapter row is
		// position minus one. getListAdapter() returns the cursor adapter itself, without the
		// header and footer, so a press on the header gives index -1 here and one on the footer
		// the row count.
		Cursor cursor = (Cursor) getListAdapter().getItem(listindex);
		if (cursor == null || cursor.isBeforeFirst() || cursor.isAfterLast()) {
			// The header, the footer or an item that isn't available: do nothing
			return;
		}

		// Setup the menu header
		menu.setHeaderTitle(cursor.getString(COLUMN_INDEX_TITLE));

		// Add menu items to delete the diagram, use it as template and change sorting
		menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete);
		menu.add(0, MENU_ITEM_USEASTEMPLATE, 0, R.string.menu_astemplate);
		menu.add(0, MENU_ITEM_SORTORDER, 0, R.string.menu_sortorder);
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			Log.e(TAG, "bad menuInfo", e);
			return false;
		}

		// info.id is the row _id from the cursor, so unlike position it needs no header offset.
		Uri diagramUri = ContentUris.withAppendedId(getIntent().getData(), info.id);

		switch (item.getItemId()) {
		case MENU_ITEM_DELETE:
			// Delete the diagram that the context menu is for
			getContentResolver().delete(diagramUri, null, null);
			return true;
		case MENU_ITEM_USEASTEMPLATE:
			// Start diagram activity
			Intent i = new Intent(Intent.ACTION_EDIT, diagramUri);
			// The extra key must match the one the receiving edit activity reads.
			i.putExtra("TEMPLATE", true);
			startActivity(i);
			return true;
		case MENU_ITEM_SORTORDER:
			showDialog(DIALOG_SORTORDER_ID);
			return true;			
		}
		return false;
	}
	
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Uri uri = ContentUris.withAppendedId(getIntent().getData(), id);

		String action = getIntent().getAction();
		if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {
			// The caller is waiting for us to return a note selected by
			// the user.  The have clicked on one, so return it now.
			setResult(RESULT_OK, new Intent().setData(uri));
			finish();
		} else {
			// Launch diagram edit intent using that thing that the user clicked on,
			// and their default action will be used (to view it or edit it).
			startActivity(new Intent(Intent.ACTION_EDIT, uri));
		}
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_HELP_ID:
				// Help
				dialog = createDlgHelp();
				break;
			case DIALOG_LITEREMINDER_ID:
				// Lite reminder
				dialog = createDlgLiteReminder();
				break;			
			case DIALOG_BL_ID:
				dialog = createDlgBadLicense();
				break;
			case DIALOG_SORTORDER_ID:
				dialog = createDlgSortOrder();
				break;
		}
		return dialog;
	}
	
	
	private Dialog createDlgHelp() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Resources res = getResources();
		String helpmsg = res.getText(R.string.app_name) + " 1.9.12" +
				res.getText(R.string.label_copyright);
		helpmsg += res.getText(R.string.help_lite) + "\n\n";
		helpmsg += res.getText(R.string.help_main) + "\n\n";
		helpmsg += res.getText(R.string.help_known_issues);
		builder.setMessage(helpmsg)
				.setCancelable(false)
				.setPositiveButton(R.string.button_ok,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							// dismissDialog throws if the dialog was not shown through showDialog.
							// That exception is swallowed so the button press never crashes the
							// activity.
							dismissDialog(DIALOG_HELP_ID);
						} catch (Exception e) {
						}
					}
		});
		AlertDialog alert = builder.create();
		return alert;
	}
	
	
	private Dialog createDlgLiteReminder() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String msg = (String) getResources().getText(R.string.reminder_lite);
		builder.setMessage(msg).setCancelable(false).setPositiveButton(R.string.button_dismiss,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				try {
					dismissDialog(DIALOG_LITEREMINDER_ID);
				} catch (Exception e) {
				}
			}
		}).setNegativeButton(R.string.button_buy,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				try {
					dismissDialog(DIALOG_LITEREMINDER_ID);
				} catch (Exception e) {
				}
				launchProBuyScreen();
			}
		});
		AlertDialog alert = builder.create();
		return alert;
	}
	

	private Dialog createDlgBadLicense() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String msg = (String) getResources().getText(R.string.error_bl);
		builder.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(R.string.button_ok,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							dismissDialog(DIALOG_BL_ID);
							finish();
						} catch (Exception e) {
						}
					}
		});
		AlertDialog alert = builder.create();
		return alert;
	}


	private Dialog createDlgSortOrder() {
		
		Resources res = getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Order must match SortOrders: index 0 is modified, 1 is title, 2 is project.
		final CharSequence[] items = {res.getText(R.string.menu_sortorder_modified),
				res.getText(R.string.menu_sortorder_title), res.getText(R.string.menu_sortorder_project)};

		builder.setTitle(R.string.resolve_selectsortorder);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Save the order on setting so it's restored later and update query
				Resources res = getResources();
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor editprefs = prefs.edit();
				// The tapped row index is saved as the sort preference, so the items array above
				// must list its labels in the same order as SortOrders (modified, title, project).
				editprefs.putInt((String) res.getText(R.string.pref_diagrams_sort), item);
				editprefs.commit();
				
				// Query diagram table
				changeSortDiagrams(res, prefs);
			}
		});
		AlertDialog alert = builder.create();
		return alert;
	}
	

	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
		public void allow(int reason) {
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
		}
	
		public void dontAllow(int reason) {
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			showDialog(DIALOG_BL_ID);
		}
	
		public void applicationError(int errorCode) {
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			// Log the error and treat it as a failed license check
			Log.e(TAG, "Lerror: " + errorCode);
			// Any licensing error leads to the same bad-license dialog as a denial.
			dontAllow(errorCode);
		}
	}
}
