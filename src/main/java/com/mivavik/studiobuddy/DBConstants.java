package com.mivavik.studiobuddy;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Names of the diagram database: the provider's authority, URIs and MIME types, and the tables
 * and columns of diagrams and their studio items.
 */
public final class DBConstants {
	public static final String AUTHORITY = "com.mivavik.studiobuddy.diagramprovider";

	public static final String DATABASE_NAME = "studiobuddy.db";
	public static final int DATABASE_VERSION = 1;

	private DBConstants() {
	}

	/** A diagram: title, project, photos and the time it was last modified. */
	public static final class Diagram implements BaseColumns {
		private Diagram() {
		}

		public static final String TABLE_NAME = "diagrams";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.mivavik.diagram";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.mivavik.diagram";
		public static final String DEFAULT_SORT_ORDER = "modified DESC";

		public static final String TITLE = "title";
		public static final String PROJECT = "project";
		public static final String BTSPHOTO = "btsphoto";
		public static final String SHOOTPHOTO = "shootphoto";
		// Epoch milliseconds
		public static final String MODIFIED = "modified";
	}

	/** A studio item placed on a diagram. */
	public static final class Item implements BaseColumns {
		private Item() {
		}

		public static final String TABLE_NAME = "items";

		public static final String DIAGRAM_ID = "diagram_id";
		// Name of the item's ItemTypes constant
		public static final String TYPE = "type";
		public static final String XPOS = "xpos";
		public static final String YPOS = "ypos";
		public static final String ROTATION = "rotation";
		public static final String SCALE = "scale";
		public static final String ZORDER = "zorder";
		public static final String COLOR = "color";
		public static final String NOTES = "notes";
		public static final String POWER_RATIO = "powerratio";
		public static final String LOCKED = "locked";
		public static final String CUSTOM_RATIO = "customratio";
	}
}
