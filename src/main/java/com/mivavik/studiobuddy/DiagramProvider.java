package com.mivavik.studiobuddy;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.mivavik.studiobuddy.DBConstants.Diagram;
import com.mivavik.studiobuddy.DBConstants.Item;

import java.util.List;

/**
 * Stores diagrams and their studio items in a SQLite database. Diagrams are served through the
 * content provider interface; the items of one diagram are read and written directly by
 * DiagramView through readItems and updateItems.
 */
public class DiagramProvider extends ContentProvider {

	// For compiling debug trace output
	private static final String TAG = "DiagramProvider";

	// URI matcher codes
	private static final int DIAGRAMS = 1;
	private static final int DIAGRAM_ID = 2;

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI(DBConstants.AUTHORITY, Diagram.TABLE_NAME, DIAGRAMS);
		sUriMatcher.addURI(DBConstants.AUTHORITY, Diagram.TABLE_NAME + "/#", DIAGRAM_ID);
	}

	// Item columns in the order DiagramView reads them (indexes 0 to 12)
	private static final String[] ITEM_COLUMNS = new String[] {
			Item._ID,
			Item.DIAGRAM_ID,
			Item.TYPE,
			Item.XPOS,
			Item.YPOS,
			Item.ROTATION,
			Item.SCALE,
			Item.ZORDER,
			Item.COLOR,
			Item.NOTES,
			Item.POWER_RATIO,
			Item.LOCKED,
			Item.CUSTOM_RATIO
	};

	/** Creates the diagrams and items tables. */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DBConstants.DATABASE_NAME, null, DBConstants.DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + Diagram.TABLE_NAME + " ("
					+ Diagram._ID + " INTEGER PRIMARY KEY,"
					+ Diagram.TITLE + " TEXT,"
					+ Diagram.PROJECT + " TEXT,"
					+ Diagram.BTSPHOTO + " TEXT,"
					+ Diagram.SHOOTPHOTO + " TEXT,"
					+ Diagram.MODIFIED + " INTEGER"
					+ ");");
			db.execSQL("CREATE TABLE " + Item.TABLE_NAME + " ("
					+ Item._ID + " INTEGER PRIMARY KEY,"
					+ Item.DIAGRAM_ID + " INTEGER,"
					+ Item.TYPE + " TEXT,"
					+ Item.XPOS + " REAL,"
					+ Item.YPOS + " REAL,"
					+ Item.ROTATION + " REAL,"
					+ Item.SCALE + " REAL,"
					+ Item.ZORDER + " INTEGER,"
					+ Item.COLOR + " INTEGER,"
					+ Item.NOTES + " TEXT,"
					+ Item.POWER_RATIO + " INTEGER,"
					+ Item.LOCKED + " INTEGER,"
					+ Item.CUSTOM_RATIO + " TEXT"
					+ ");");
			// Deleting a diagram deletes its items
			db.execSQL("CREATE TRIGGER diagram_delete_items DELETE ON " + Diagram.TABLE_NAME
					+ " BEGIN DELETE FROM " + Item.TABLE_NAME + " WHERE " + Item.DIAGRAM_ID
					+ " = old." + Diagram._ID + "; END;");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
					+ ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + Item.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + Diagram.TABLE_NAME);
			onCreate(db);
		}
	}

	// Database of the attached provider
	private DatabaseHelper mOpenHelper;
	// Database opened by readItems, closed by closeDirectDB
	private DatabaseHelper mDirectHelper;


	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		selection = rowSelection(uri, selection);
		selectionArgs = rowSelectionArgs(uri, selectionArgs);
		if (TextUtils.isEmpty(sortOrder)) {
			sortOrder = Diagram.DEFAULT_SORT_ORDER;
		}

		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor c = db.query(Diagram.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
		// Tell the cursor what uri to watch, so it knows when its source data changes
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}


	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case DIAGRAMS:
			return Diagram.CONTENT_TYPE;
		case DIAGRAM_ID:
			return Diagram.CONTENT_ITEM_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}


	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (sUriMatcher.match(uri) != DIAGRAMS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long rowId = db.insert(Diagram.TABLE_NAME, Diagram.TITLE, values);
		if (rowId < 0) {
			// The caller takes null for a failed insert
			return null;
		}
		Uri diagramUri = ContentUris.withAppendedId(Diagram.CONTENT_URI, rowId);
		getContext().getContentResolver().notifyChange(diagramUri, null);
		return diagramUri;
	}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		selection = rowSelection(uri, selection);
		selectionArgs = rowSelectionArgs(uri, selectionArgs);

		// The delete trigger removes the items of each deleted diagram
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = db.delete(Diagram.TABLE_NAME, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}


	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		selection = rowSelection(uri, selection);
		selectionArgs = rowSelectionArgs(uri, selectionArgs);

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = db.update(Diagram.TABLE_NAME, values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}


	/**
	 * Limits the caller's selection to the diagram row of a row URI; the collection's URI keeps it
	 * as it is, and any other URI is refused.
	 */
	private static String rowSelection(Uri uri, String selection) {
		switch (sUriMatcher.match(uri)) {
		case DIAGRAMS:
			return selection;
		case DIAGRAM_ID:
			return DatabaseUtils.concatenateWhere(Diagram._ID + "=?", selection);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}


	/** Puts the row id of a row URI (its second path segment) before the caller's arguments. */
	private static String[] rowSelectionArgs(Uri uri, String[] selectionArgs) {
		if (sUriMatcher.match(uri) != DIAGRAM_ID) {
			return selectionArgs;
		}
		String[] args = new String[] {uri.getPathSegments().get(1)};
		if (selectionArgs != null) {
			args = DatabaseUtils.appendSelectionArgs(args, selectionArgs);
		}
		return args;
	}


	/**
	 * Reads the items of a diagram, lowest z-order first, with the columns of ITEM_COLUMNS. The
	 * database stays open for the cursor until closeDirectDB is called.
	 */
	public Cursor readItems(Context context, int diagramId) {
		mDirectHelper = new DatabaseHelper(context);
		SQLiteDatabase db = mDirectHelper.getReadableDatabase();
		return db.query(Item.TABLE_NAME, ITEM_COLUMNS, Item.DIAGRAM_ID + "=?",
				new String[] {String.valueOf(diagramId)}, null, null, Item.ZORDER + " ASC");
	}


	/** Closes the database opened by readItems. */
	public void closeDirectDB() {
		if (mDirectHelper != null) {
			mDirectHelper.close();
			mDirectHelper = null;
		}
	}


	/**
	 * Stores the items of a diagram as they now stand: the stored items are replaced by the list,
	 * whose order is the z-order, and each item gets the id of its new row.
	 */
	public void updateItems(Context context, int diagramId, List<StudioItem> items) {
		DatabaseHelper helper = new DatabaseHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		String[] whereArgs = new String[] {String.valueOf(diagramId)};
		db.beginTransaction();
		try {
			db.delete(Item.TABLE_NAME, Item.DIAGRAM_ID + "=?", whereArgs);
			synchronized (items) {
				for (int i = 0; i < items.size(); ++i) {
					StudioItem item = items.get(i);
					ContentValues values = new ContentValues();
					values.put(Item.DIAGRAM_ID, diagramId);
					values.put(Item.TYPE, item.getItemTypeName());
					values.put(Item.XPOS, item.getXPos());
					values.put(Item.YPOS, item.getYPos());
					values.put(Item.ROTATION, item.getRotation());
					values.put(Item.SCALE, item.getScale());
					values.put(Item.ZORDER, i);
					values.put(Item.COLOR, item.getColor());
					values.put(Item.NOTES, item.getNotes());
					values.put(Item.POWER_RATIO, item.getPowerRatio());
					values.put(Item.LOCKED, item.isLocked() ? 1 : 0);
					values.put(Item.CUSTOM_RATIO, item.getCustomRatio());
					item.setDBID(db.insert(Item.TABLE_NAME, null, values));
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			helper.close();
		}
	}
}
