/*
 * Hosts the editor for one lighting diagram: a flipper with three pages (the diagram canvas, a
 * behind-the-scenes photo and a result photo), set up from the intent's action either by loading
 * an existing row from the content provider or by starting from default items. Touch events
 * reaching the Activity go first to onTouchEvent, which drags the selected item, and then to a
 * GestureDetector whose callbacks select items, rotate or resize them, open context dialogs and
 * swipe between pages. Menus and dialogs use the Activity's managed showDialog/onCreateDialog
 * path, and each item-choice dialog ends by calling addItem on the diagram thread. Photo paths are
 * loaded off the UI thread by LoadImageTask, which copies web and cloud images into the thread's
 * web cache directory before decoding a downsampled bitmap. On save, title, project and photo
 * paths are written to the provider first, and the items are then written under the resulting URI.
 */
package com.mivavik.studiobuddy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.client.ClientProtocolException;

import com.mivavik.studiobuddy.StudioItemConstants.ItemTypes;

/**
 * Implements the gesture listener itself, so the GestureDetector created in onCreate calls back
 * into this instance's onDown, onFling, onLongPress, onScroll, onShowPress and onSingleTapUp.
 */
public class DiagramEdit extends Activity implements GestureDetector.OnGestureListener {
    /**
     * Static, so once set true on a device without a menu key it stays true for later instances in
     * the same process; it is decided in onCreate before setContentView.
     */
    private static boolean ShowTitleBar = false;
	private static final boolean ShowStatusBar = false;
	private static final String TAG = "DiagramEdit";

    /** Custom AsyncTask that loads either the BTS or Shoot photo */
    private class LoadImageTask extends AsyncTask<String, Integer, Boolean>
    {
    	/**
    	 * Decoded result, written on the background thread and read in onPostExecute, where null
    	 * means the load failed and the placeholder icon is shown.
    	 */
    	private Bitmap bm = null;
    	/**
    	 * Target view, chosen on the UI thread in onPreExecute and reused in onPostExecute.
    	 */
    	private ImageView imgview = null;
    	/**
    	 * "BTS" targets the behind-the-scenes page; any other value targets the result page.
    	 */
    	private String imagetype = null;
    	
    	public LoadImageTask(String imgtype) {
    		imagetype = imgtype;
    	}
    	
		/**
		 * Takes one path string; web URLs and gallery3d provider URIs are copied into the web
		 * cache first, other URIs are decoded directly. bitmapFromUriPath opens its URI twice
		 * (bounds, then pixels), which a local copy allows. The Boolean return is not consulted by
		 * onPostExecute, which only checks bm.
		 */
		@Override
		protected Boolean doInBackground(String... imagestr) {
			// Run in separate thread to make sure we don't stall the UI 
			String imagepath = imagestr[0];
			// The URI that is finally decoded; it is replaced by a file URI once a cached copy
			// exists, and the finally block below uses "still equal to the original path" as its
			// sign that the download did not complete.
			Uri imageuri = Uri.parse(imagepath);

			if (imagepath.startsWith("http")) {
				// Cache image locally
				File cacheDirectory = mDiagramThread.getWebCacheDir();
				// The cache file is named only by the URL's last path segment, so for example a
				// URL ending in /abc_o.jpg is stored as abc_o.jpg in the cache directory.
				String filename = imageuri.getLastPathSegment();
				File outputFile = new File(cacheDirectory, filename);
				// An existing cache file is reused as it is, without checking its size or age.
				if (!outputFile.exists()) {
					// Cached version doesn't exist, so download it
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(outputFile);            	    
						Flickr flickr = Flickr.get();
						// Streams the photo bytes straight into the cache file.
						flickr.downloadPhoto(imagepath, fos);
						fos.flush();
						fos.close();					
						// Read from cache instead of non-renewable InputStream
						imageuri = Uri.fromFile(outputFile);                	                	
					} catch (FileNotFoundException e) {
						Log.d(TAG, "Error writing to file: " + e.getMessage()); 
						// Only this failure returns early; protocol and I/O errors fall through
						// with imageuri still the http URL, and bitmapFromUriPath then gets that
						// URI.
						return false;
					} catch (ClientProtocolException e) {
						Log.d(TAG, "Error grabbing file: " + e.getMessage()); 
					} catch (IOException e) {
						Log.d(TAG, "Error downloading file: " + e.getMessage()); 
					} finally {
						// A failed download is closed and its partial file removed, so that it is
						// not taken for the cached photo later
						if (fos != null && imageuri.toString().equals(imagepath)) {
							try {
								fos.close();
							} catch (IOException e) {
								;	/* The file goes anyway */
							}
							outputFile.delete();
						}
					}
				} else {
					// Cached version available
					imageuri = Uri.fromFile(outputFile);
				}
			} else if (imagepath.indexOf("com.google.android.gallery3d.provider") > 0) {
				// Assume non-renewable cloud-stored photo, caching locally
				File cacheDirectory = mDiagramThread.getWebCacheDir();
				// Same last-segment naming and the same directory as the web cache above.
				String filename = imageuri.getLastPathSegment();
				File outputFile = new File(cacheDirectory, filename);
				if (!outputFile.exists()) {
					InputStream is;
					// Cached version doesn't exist, so read from content
					try {
						is = getContentResolver().openInputStream(imageuri);  
					} catch (Exception e) {
						Log.e(TAG, "Could not read from content stream: " + e.getMessage()); 
						// Nothing has been created yet at this point, so there is no file to
						// remove.
						return false;
					}
					OutputStream out = null;
					try {
						out = new BufferedOutputStream(new FileOutputStream(outputFile));
					    // Copies in 1 KB chunks until read reports the end of the stream.
					    byte[] buf = new byte[1024];
					    int len;
					    while ((len = is.read(buf)) > 0) {
					    	out.write(buf, 0, len);
					    }
					} catch (IOException ioe) {
						Log.e(TAG, "Could not cache file: " + ioe.getMessage());							
						// A partial copy is not kept for the cached photo
						outputFile.delete();
						return false;
					} finally {
						try {
							if (out != null) {
								out.flush();
								out.close();
							}
							// The input stream is closed here whether or not the copy succeeded.
							is.close();
						} catch (IOException ioe) {
							Log.e(TAG, "Could not write to cache file: " + ioe.getMessage());							
							return false;
						}
				    }
					// Decoding then reads from the local copy rather than the provider stream.
					imageuri = Uri.fromFile(outputFile);
				} else {
					// Cached version available
					imageuri = Uri.fromFile(outputFile);					
				}
			}
			// Downsampled by a power of two aiming at roughly 480 px; see bitmapFromUriPath.
			bm = bitmapFromUriPath(imageuri);			
			return true;			
		}

		/**
		 * Runs on the UI thread before doInBackground, so the loading drawable shows while the
		 * photo is fetched and decoded.
		 */
		@Override
		protected void onPreExecute() {
			// Set loading spinner
	        if (imagetype == "BTS") {
	        	imgview = mBTSImage;
		    } else {
	        	imgview = mResultImage;
		    }
	        imgview.setImageResource(R.drawable.loading);
		}
		
		@Override
		protected void onPostExecute(Boolean b) {
			// Update views with final bitmap
			if (bm != null) {
	        	// The photo flag and indicators are set here as well as in loadImagesIntoViews,
	        	// because onActivityResult starts this task without touching them.
	        	imgview.setImageBitmap(bm);
	        		        	
	        	if (imagetype == "BTS") {
					// The middle indicator stands for the BTS page and the right one for the
					// result page; the _selected variant marks the page on which that indicator is
					// shown.
					mBTSScreenIndMiddle.setImageResource(R.drawable.screen_nonempty_selected);
					mResultScreenIndMiddle.setImageResource(R.drawable.screen_nonempty);
					mDiagramView.setHasBTSPhoto(true);
				} else {
					mBTSScreenIndRight.setImageResource(R.drawable.screen_nonempty);
					mResultScreenIndRight.setImageResource(R.drawable.screen_nonempty_selected);
					mDiagramView.setHasResultPhoto(true);
				}
	        }else{
				// A failed load shows the same placeholder the clear buttons use, but the stored
				// path and the has-photo flag keep the values they had.
				imgview.setImageResource(R.drawable.ic_menu_view);
			}			
		}
    }
    
    /**
     * Boolean intent extra; when true, onCreate turns the given item URI into its parent
     * collection URI so that saving inserts a copy.
     */
    protected static final String INTENT_TEMPLATE = "TEMPLATE";
    
    /**
     * Column order here fixes the COLUMN_INDEX_ values below; _id at position 0 is not read.
     */
    private static final String[] PROJECTION = new String[] {
        		"_id",
        		"title",
        		"project",
        		"btsphoto",
        		"shootphoto"
    	};
    
    /**
     * Positions within PROJECTION; they have to move with it.
     */
    private static final int COLUMN_INDEX_TITLE = 1;
    private static final int COLUMN_INDEX_PROJECTNAME = 2;
    private static final int COLUMN_INDEX_BTSPHOTO = 3;
    private static final int COLUMN_INDEX_SHOOTPHOTO = 4;
    
    /**
     * Ids for the Activity's managed dialogs; onCreateDialog builds each one the first time
     * showDialog is called with it and reuses it until removeDialog.
     */
    static final int DIALOG_DIAGRAMINFO_ID = 0;
    static final int DIALOG_ITEMINFO_ID = 1;
    static final int DIALOG_SELECTCAMERA_ID = 2;
    static final int DIALOG_SELECTMODEL_ID = 3;
    static final int DIALOG_SELECTPROP_ID = 4;
    static final int DIALOG_SELECTBG_ID = 5;
    static final int DIALOG_SELECTREFLECTOR_ID = 6;
    static final int DIALOG_SELECTSTROBE_ID = 7;
    static final int DIALOG_SELECTSPEEDLIGHT_ID = 8;
    static final int DIALOG_SELECTSOFTBOX_ID = 9;
    static final int DIALOG_SELECTUMBRELLA_ID = 10;
    static final int DIALOG_SELECTBD_ID = 11;
    static final int DIALOG_SELECTPANEL_ID = 12;
    static final int DIALOG_SELECTMISC_ID = 13;
    static final int DIALOG_ERRORMSG_ID = 14;
    static final int DIALOG_CONTEXTMENU_SELITEM_ID = 15;
    static final int DIALOG_CONTEXTMENU_POWERRATIO_ID = 16;
    static final int DIALOG_PLEASEWAIT_ID = 17;
    static final int DIALOG_REALLY_EXIT_ID = 18;
    static final int DIALOG_CONTEXTMENU_DIAGRAM_ID = 19;
    static final int DIALOG_CUSTOMRATIO_ID = 20;
    static final int DIALOG_SELECTHOTLIGHT_ID = 21;
    
    /**
     * Limits used by onFling: a page swipe needs more than 120 px of horizontal travel, more than
     * 200 px/s horizontal speed and no more than 250 px of vertical drift.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	/**
	 * Page-change animations, attached to the flipper just before showNext or showPrevious.
	 */
	private Animation slideLeftIn;
	private Animation slideLeftOut;
	private Animation slideRightIn;
	private Animation slideRightOut;
	private GestureDetector gestureScanner; 	
    
	/**
	 * STATE_EDIT updates the row at mUri on save; both insert states insert into mUri, which must
	 * then be a collection URI.
	 */
	private int mState;
	/**
	 * Item URI when editing, collection URI when inserting; replaced by the inserted row's URI
	 * after a successful insert.
	 */
	private Uri mUri;
    private DiagramView mDiagramView;
    private DiagramView.DiagramThread mDiagramThread;
    private String mDiagramTitle = "";
    private String mDiagramProjectName = "";
    /**
     * Photo paths as stored in the btsphoto/shootphoto columns: a content URI string, a web URL,
     * or null/empty for no photo.
     */
    private String mDiagramBTSImage = "";
    private String mDiagramResultImage = "";
    /**
     * Read by createDlgError when the error dialog is built.
     */
    private String mErrorMsg = null;
    /**
     * Only dismissed in onSaveInstanceState here.
     */
    ProgressDialog mWaitDialog = null;
    
	// Constants
    private static final int STATE_EDIT = 0;
    private static final int STATE_INSERT = 1;
    private static final int STATE_INSERTTEMPLATE = 2;

    // Saved instance state keys
    private static final String STATE_TITLE = "stateTitle";
    private static final String STATE_PROJECTNAME = "stateProjectName";
    private static final String STATE_BTSIMAGE = "stateBTSImage";
    private static final String STATE_RESULTIMAGE = "stateResultImage";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_FLIPPERVIEWINDEX = "stateFlipperViewIndex";
    private static final String STATE_STUDIOITEMS = "stateStudioItems";
    private static final String STATE_CHANGED = "stateChanged";
    
    /**
     * Options menu ids, also dispatched by handleMenuID; the add-item ids start at FIRST + 20,
     * apart from these.
     */
    protected static final int MENU_SAVE = Menu.FIRST;
    protected static final int MENU_DISCARD = Menu.FIRST + 1;
    protected static final int MENU_DELETE = Menu.FIRST + 2;
    protected static final int MENU_ROTATE = Menu.FIRST + 3;
    protected static final int MENU_EDITNOTE = Menu.FIRST + 4;
    protected static final int MENU_EDITPROPS = Menu.FIRST + 5;
    protected static final int MENU_ADDITEM = Menu.FIRST + 6;
    protected static final int MENU_PUSHDOWN = Menu.FIRST + 7;
    protected static final int MENU_PUSHUP = Menu.FIRST + 8;
    protected static final int MENU_EMAIL = Menu.FIRST + 9;
    protected static final int MENU_POWERRATIO = Menu.FIRST + 10;
    protected static final int MENU_LOCKUNLOCK = Menu.FIRST + 11;
    protected static final int MENU_FLICKR = Menu.FIRST + 12;
    protected static final int MENU_FACEBOOK = Menu.FIRST + 13;
    protected static final int MENU_TWEETPHOTO = Menu.FIRST + 14;
    protected static final int MENU_SHARE = Menu.FIRST + 15;

    // Add items
    protected static final int MENU_ADDBG = Menu.FIRST + 23;
    /**
     * Declared out of numeric order; the values only need to be distinct, and createContextDiagram
     * lists them in its own order.
     */
    protected static final int MENU_ADDCAMERA = Menu.FIRST + 20;
    protected static final int MENU_ADDMODEL = Menu.FIRST + 21;
    protected static final int MENU_ADDPROP = Menu.FIRST + 22;
    protected static final int MENU_ADDREFLECTOR = Menu.FIRST + 24;
    protected static final int MENU_ADDSOFTBOX = Menu.FIRST + 27;
    protected static final int MENU_ADDUMBRELLA = Menu.FIRST + 28;
    protected static final int MENU_ADDSTROBE = Menu.FIRST + 25;
    protected static final int MENU_ADDSPEEDLIGHT = Menu.FIRST + 26;
    protected static final int MENU_ADDBD = Menu.FIRST + 29;
    protected static final int MENU_ADDSUN = Menu.FIRST + 30;
    protected static final int MENU_ADDPANEL = Menu.FIRST + 31;
    protected static final int MENU_ADDHOTLIGHT = Menu.FIRST + 32;
    protected static final int MENU_ADDMISC = Menu.FIRST + 33;
    
    /**
     * Set up in initPhotoViews; both photo pages use the same layout ids, so each lookup is scoped
     * to its page's root view.
     */
    private ImageView mBTSImage;
    private ImageView mResultImage; 
    private ImageView mBTSScreenIndMiddle;
    private ImageView mBTSScreenIndRight;
    private ImageView mResultScreenIndMiddle;
    private ImageView mResultScreenIndRight;
    private DiagramViewFlipper mDiagramFlipper;
    
    /**
     * Request codes for startActivityForResult, matched in onActivityResult.
     */
    static final int ACTIVITY_SELECTBTSGALLERYIMAGE = 1;
    static final int ACTIVITY_TAKEBTSIMAGE = 2;
    static final int ACTIVITY_SELECTRESULTGALLERYIMAGE = 3;
    static final int ACTIVITY_SELECTRESULTFLICKRIMAGE = 4;
    static final int ACTIVITY_SELECTBTSFLICKRIMAGE = 5;

    /**
     * Child indexes of the flipper in layout order; SUBVIEW_LAST bounds forward swipes in onFling.
     */
    static final int SUBVIEW_DIAGRAM = 0;
    static final int SUBVIEW_BTSPHOTO = 1;
    static final int SUBVIEW_RESULTPHOTO = 2;
    static final int SUBVIEW_LAST = 2;
    

    
    /**
     * Order matters: the action decides mState and, for edit, reads the row; window features are
     * requested before setContentView; saved instance state then overrides the database values;
     * the template extra rewrites mUri after the items were loaded from the original item URI; the
     * thread is set ready and started only once everything is loaded.
     */
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        final Intent intent = getIntent(); 
        final String action = intent.getAction();
        mUri = getIntent().getData();
        
        // Initialize state variables based on activity action 
        if (Intent.ACTION_EDIT.equals(action)) {
            mState = STATE_EDIT;            
            // Pull original diagram data out of the content provider
    	    Cursor cursor = null;
            try {
	            cursor = getBaseContext().getContentResolver().query(
	            		mUri, // The URI of the diagram 
	            		PROJECTION,       // Return the ID, title, project and photo columns 
	                    null,             // No where clause, return all records 
	                    null,             // No where clause, use the conditional values 
	                    null              // Use the default sort order 
	            );
	            if (cursor != null) {
	            	cursor.moveToFirst();
	            	/* Save Title, Project and Image fields (columns 1-4) */
	                mDiagramTitle = cursor.getString(COLUMN_INDEX_TITLE);
	                mDiagramProjectName = cursor.getString(COLUMN_INDEX_PROJECTNAME);
	                mDiagramBTSImage = cursor.getString(COLUMN_INDEX_BTSPHOTO);
	                mDiagramResultImage = cursor.getString(COLUMN_INDEX_SHOOTPHOTO);
	            }
            } 
            finally {
            	if (cursor != null)
            		cursor.close();
            }            	
        } else if (Intent.ACTION_INSERT.equals(action)) {
            // Requested to insert: set that state.
        	// New diagram is created on 1st save
            mState = STATE_INSERT;
        } else {
            // Whoops, unknown action!  Bail.
            Log.e(TAG, "Unknown action, exiting");
            // finish() does not end onCreate, so the return is needed to skip the view setup.
            finish();
            return;
        }
		
    	// Decides ShowTitleBar from the platform: on Ice Cream Sandwich and later only when there
    	// is no hardware menu key, on Honeycomb always, otherwise it keeps its current value.
    	int androidVer = Build.VERSION.SDK_INT;
    	if (androidVer >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
    	    // Show title bar if device lacks physical menu button
    	    if (!ViewConfiguration.get(getApplicationContext()).hasPermanentMenuKey() ) {
    	    	ShowTitleBar = true;
    	    }
    	} else if (androidVer >= android.os.Build.VERSION_CODES.HONEYCOMB && androidVer <= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
    		// Always show title bar on Honeycomb
    		ShowTitleBar = true;
    	}
		
		// Hide title bar unless needed, and run fullscreen
		if (!ShowTitleBar) {
            // requestWindowFeature must be called before setContentView, which is why this block
            // comes first.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		if (!ShowStatusBar) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);			
		}
		
		setContentView(R.layout.diagram_edit_flipper);
        
        // Create view
        mDiagramView = (DiagramView) findViewById(R.id.diagram);
        // The thread comes from the view, so the layout has to be inflated before this.
        mDiagramThread = mDiagramView.getThread();

        // Initialize image views, hooks for flipper viewer
        initPhotoViews();

        // First check for saved state, otherwise load saved data
        if (savedInstanceState != null) {
            // Retrieve diagram title and projectname
        	mDiagramTitle = savedInstanceState.getString(STATE_TITLE);
        	mDiagramProjectName = savedInstanceState.getString(STATE_PROJECTNAME);
        	mDiagramBTSImage = savedInstanceState.getString(STATE_BTSIMAGE);
        	mDiagramResultImage = savedInstanceState.getString(STATE_RESULTIMAGE);
        	
        	// Set flipper viewer to last one viewed
            int flipperindex = savedInstanceState.getInt(STATE_FLIPPERVIEWINDEX);
            // Restores the page the user was on, for example 2 for the result photo.
            mDiagramFlipper.setDisplayedChild(flipperindex);

            // Items handed over by onRetainNonConfigurationInstance; this is null when the
            // activity was recreated without a configuration change.
            StudioItem[] nciItems = (StudioItem[]) getLastNonConfigurationInstance();
            mDiagramView.loadItemsFromBundle(savedInstanceState, STATE_STUDIOITEMS, nciItems);
            // The dirty flag survives rotation, so the back key still saves unsaved edits.
            if (savedInstanceState.getBoolean(STATE_CHANGED)) {
            	mDiagramView.setDirty(true);
            }
            // Photos are reloaded from their paths; web images already in the cache are read from
            // there rather than downloaded again.
            loadImagesIntoViews();
        } else {
        	// There wasn't saved instance state,
            // Retrieve diagram displayed for viewing or editing
            if (Intent.ACTION_EDIT.equals(action)) {
            	// Load view with DB data
            	mDiagramView.loadItemsFromDB(mUri);
            } else if (Intent.ACTION_INSERT.equals(action)) {
        		// New insert, load default items
            	mDiagramView.defaultItems();
            }
            loadImagesIntoViews();            
        }
        
        // Example: a URI ending in /diagrams/7 becomes one ending in /diagrams, and
        // STATE_INSERTTEMPLATE makes save insert a new row holding the template's items.
        if (intent.getBooleanExtra(INTENT_TEMPLATE, false)){
        	// We are to insert a template
        	String uri = mUri.toString();
        	String newUri = uri.substring(0, uri.lastIndexOf('/'));
        	mUri = Uri.parse(newUri);
        	mState = STATE_INSERTTEMPLATE;
        }
        
        Resources res = getResources();
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	if (prefs.getBoolean((String) res.getText(R.string.pref_grid_enable), true)) {
    		// The grid size is stored as a string preference and parsed here with 40 as the
    		// default; with the grid preference off, setGridSize is not called.
    		int gridsize = Integer.parseInt(prefs.getString((String) res.getText(R.string.pref_grid_size), "40"));
    		mDiagramView.setGridSize(gridsize);
    	}
    	// Set footer text from prefs
    	mDiagramView.setCustomFooter(prefs.getString((String) res.getText(R.string.pref_footer_text), null));
        
        // Set before doStart so the thread starts in the ready state.
        mDiagramThread.setState(DiagramView.DiagramThread.STATE_READY);
        // Receives the events passed on by onTouchEvent and calls back into this Activity.
        gestureScanner = new GestureDetector(this);

        mDiagramThread.doStart();    	
    }
    
    /**
     * Wires both photo pages: caches their views, loads the swipe animations, shows the diagram
     * page first and attaches the button listeners; it has to run after setContentView and before
     * anything touches the photo views.
     */
    private void initPhotoViews() {
        View btsview = findViewById(R.id.btsView);
        View resultview = findViewById(R.id.resultView);
        // Setup pointers to image views
        mBTSImage = (ImageView) btsview.findViewById(R.id.imageBTS);
        mResultImage = (ImageView) resultview.findViewById(R.id.imageResult);

        mBTSScreenIndMiddle = (ImageView) btsview.findViewById(R.id.screenind_middle);
        mBTSScreenIndRight = (ImageView) btsview.findViewById(R.id.screenind_right);
        mResultScreenIndMiddle = (ImageView) resultview.findViewById(R.id.screenind_middle);
        mResultScreenIndRight = (ImageView) resultview.findViewById(R.id.screenind_right);
        
        // Flipper lefthandside and righthand side animations, first
        // 	is for viewer going left, secondarily for viewer going right
        slideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
        slideLeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
        slideRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
        slideRightOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
        
        // Save reference to flipper viewer        
        mDiagramFlipper = (DiagramViewFlipper) findViewById(R.id.flipper);
        // Starts on the diagram page; onCreate may then switch to a saved index.
        mDiagramFlipper.setDisplayedChild(SUBVIEW_DIAGRAM);
        
        // Pick BTS photo from gallery button action 
        ImageButton btnGetBTS = (ImageButton) btsview.findViewById(R.id.galleryButton);
        btnGetBTS.setOnClickListener(new OnClickListener() {
            @Override
			public void onClick(View v) {
            	// Picks from the user's gallery, the external-storage image collection.
            	Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // The result comes back under ACTIVITY_SELECTBTSGALLERYIMAGE with the picked
                // content URI in the intent's data.
                startActivityForResult(i, ACTIVITY_SELECTBTSGALLERYIMAGE);
            }
        });
        // Load Flickr BTS photo button action 
        ImageButton btnFlickrBTS = (ImageButton) btsview.findViewById(R.id.flickrButton);
        btnFlickrBTS.setOnClickListener(new OnClickListener() {
            @Override
			public void onClick(View v) {
            	// The picker returns the chosen photo URL in the "url" extra, read in
            	// onActivityResult.
            	Intent i = new Intent(DiagramEdit.this, FlickrImagePick.class);
            	startActivityForResult(i, ACTIVITY_SELECTBTSFLICKRIMAGE);
            }
        });
        // Take BTS photo with camera button action
        ImageButton btnTakeBTS = (ImageButton) btsview.findViewById(R.id.cameraButton);
        btnTakeBTS.setOnClickListener(new OnClickListener() {
            @Override
			public void onClick(View v) {
                // Without EXTRA_OUTPUT the camera returns only a small bitmap in the "data" extra,
                // which onActivityResult then stores in MediaStore.
                Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
                try {
                    startActivityForResult(i, ACTIVITY_TAKEBTSIMAGE);
                } catch (Exception e) {
                	// startActivityForResult throws ActivityNotFoundException when no app handles
                	// the capture action; any exception here shows this toast instead.
                	Toast.makeText(getApplicationContext(), R.string.error_no_camera_found, Toast.LENGTH_LONG).show();
                }                	
            }
        });
        // Assign clear button action
        ImageButton btnClearBTS = (ImageButton) btsview.findViewById(R.id.clearButton);
        // Clearing only drops the reference; the photo itself is not deleted, unlike the result
        // clear, which deletes web-cache copies.
        btnClearBTS.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mBTSImage.setImageResource(R.drawable.ic_menu_view);               
                mDiagramBTSImage = null;
                mDiagramView.setHasBTSPhoto(false);                
				mBTSScreenIndMiddle.setImageResource(R.drawable.screen_empty_selected);
				mResultScreenIndMiddle.setImageResource(R.drawable.screen_empty);
				// Marks the diagram changed so the back key saves the now-empty BTS path.
				mDiagramView.setDirty(true);
            }
        });
        // Load shooting photo button action
        ImageButton btnGetResult = (ImageButton) resultview.findViewById(R.id.galleryButton);
        btnGetResult.setOnClickListener(new OnClickListener() {
        	@Override
			public void onClick(View v) {
        		Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        		startActivityForResult(i, ACTIVITY_SELECTRESULTGALLERYIMAGE);        	
        	}
        });
        // Assign clear button action
        ImageButton btnClearResult = (ImageButton) resultview.findViewById(R.id.clearButton);
        btnClearResult.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
               // Only paths inside a .WebCache directory are deleted; a gallery content URI does
               // not contain that segment and is left alone.
               if (mDiagramResultImage != null && mDiagramResultImage.contains(java.io.File.separator + ".WebCache" + java.io.File.separator)) {
                    // Make sure we are only deleting cached images, not photos from user's Android gallery 
                    try {
						// new File(URI) needs an absolute file: URI.
						URI fileURI = new URI(mDiagramResultImage);
						File cachefile = new File(fileURI);
						cachefile.delete();
					} catch (URISyntaxException e) {
						Log.e(TAG, "Could not delete " + mDiagramResultImage);
					}
               }
               mResultImage.setImageResource(R.drawable.ic_menu_view);
               mDiagramResultImage = null;
               mDiagramView.setHasResultPhoto(false);
   			   mBTSScreenIndRight.setImageResource(R.drawable.screen_empty);
   			   mResultScreenIndRight.setImageResource(R.drawable.screen_empty_selected);
   	  		   mDiagramView.setDirty(true);
            }
        });
        // Assign Flickr load button action
        ImageButton btnFlickrResult = (ImageButton) resultview.findViewById(R.id.flickrButton);
        btnFlickrResult.setOnClickListener(new OnClickListener() {
        	@Override
			public void onClick(View v) {
        		Intent i = new Intent(DiagramEdit.this, FlickrImagePick.class);
        		startActivityForResult(i, ACTIVITY_SELECTRESULTFLICKRIMAGE);
        	}
		});
    }
    
    /**
     * A null or empty path counts as no photo; otherwise the has-photo flag and indicators are set
     * at once, before the task finishes, and LoadImageTask fills in the bitmap later.
     */
    private void loadImagesIntoViews() {
	    // Setup paths/urls to image if a filepath or web url is stored
		if (mDiagramBTSImage != null && mDiagramBTSImage.length() > 0) {
			new LoadImageTask("BTS").execute(mDiagramBTSImage);
			mDiagramView.setHasBTSPhoto(true);				
			mBTSScreenIndMiddle.setImageResource(R.drawable.screen_nonempty_selected);
			mResultScreenIndMiddle.setImageResource(R.drawable.screen_nonempty);				
		} else {
			mBTSScreenIndMiddle.setImageResource(R.drawable.screen_empty_selected);
			mResultScreenIndMiddle.setImageResource(R.drawable.screen_empty);	
		}
		if (mDiagramResultImage != null && mDiagramResultImage.length() > 0) {
			new LoadImageTask("Result").execute(mDiagramResultImage);				
			mDiagramView.setHasResultPhoto(true);
			mBTSScreenIndRight.setImageResource(R.drawable.screen_nonempty);
			mResultScreenIndRight.setImageResource(R.drawable.screen_nonempty_selected);
		}else {
			mBTSScreenIndRight.setImageResource(R.drawable.screen_empty);
			mResultScreenIndRight.setImageResource(R.drawable.screen_empty_selected);
		}		
    }
    
    /**
     * Anything but RESULT_OK is ignored. The request code chooses how the path is obtained (camera
     * bitmap saved to MediaStore, gallery data URI, or picker "url" extra) and which field and
     * view receive it; imageType starts as "BTS" and switches to "Result" only for the two result
     * requests.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (resultCode == RESULT_OK) {
                    String imagePath = null;
                    String imageType = "BTS";
                    if (requestCode == ACTIVITY_TAKEBTSIMAGE) {
                            // Small capture bitmap returned by the camera in the extras.
                            Bitmap bm = (Bitmap) data.getExtras().get("data");
                            // insertImage returns the new MediaStore URI as a string, or null if
                            // the insert fails; the title is "BTS" followed by today's date in the
                            // default format.
                            imagePath = MediaStore.Images.Media.insertImage(getContentResolver(),bm,"BTS " + DateFormat.getDateInstance().format(new Date()),null);
                            // The bitmap is no longer needed once MediaStore holds a copy.
                            bm.recycle();
                    }
                    if (requestCode == ACTIVITY_SELECTBTSGALLERYIMAGE||requestCode == ACTIVITY_SELECTRESULTGALLERYIMAGE) {
                            Uri selectedImage = data.getData();
                            imagePath = selectedImage.toString();
                    }
                    
                    if (requestCode == ACTIVITY_TAKEBTSIMAGE || requestCode == ACTIVITY_SELECTBTSGALLERYIMAGE) {
                    	mDiagramBTSImage = imagePath;
                    } else if (requestCode == ACTIVITY_SELECTRESULTGALLERYIMAGE) {
                    	imageType = "Result";
                    	mDiagramResultImage = imagePath;
                    }
                    
                    // Load Flickr image if needed
                    if (requestCode == ACTIVITY_SELECTRESULTFLICKRIMAGE || requestCode == ACTIVITY_SELECTBTSFLICKRIMAGE) {
                        // A picker that returns OK without extras leaves both photo fields and the
                        // dirty flag untouched.
                        if (data == null || data.getExtras() == null)
                        	return;
                        imagePath = data.getExtras().getString("url");
                        if (requestCode == ACTIVITY_SELECTRESULTFLICKRIMAGE) {
                        	imageType = "Result";
                        	mDiagramResultImage = imagePath;
                        } else {
                        	mDiagramBTSImage = imagePath;
                        }
                    }
                    
		            // Each OK result that gets here starts a load and marks the diagram changed
		            // before the photo is decoded.
		            new LoadImageTask(imageType).execute(imagePath);
		            mDiagramView.setDirty(true);		            
            }
    }
    
    
    /**
     * Decodes in two passes over two streams: first bounds only, to pick a power-of-two
     * inSampleSize aiming at about 480 px, then the real decode. Returns null when the URI cannot
     * be found.
     */
    private Bitmap bitmapFromUriPath(Uri imageUri) {
    	Bitmap bm = null;
		try {
			InputStream is = getContentResolver().openInputStream(imageUri);
	        // First decode the dimension
	        BitmapFactory.Options opts = new BitmapFactory.Options();
	        opts.inJustDecodeBounds = true;
	        BitmapFactory.decodeStream(is, null, opts);
	
	        int targetSize = 480;
	        // The target is square, so whichever side is farther from 480 in absolute terms drives
	        // the scale.
	        int targetHeight = targetSize;
	        int targetWidth = targetHeight;

	        // Pick the dimension to scale by
	        boolean scaleByHeight = Math.abs(opts.outHeight - targetHeight)
	                 >= Math.abs(opts.outWidth - targetWidth);
	        
	        // Calculate inSampleSize from calculations
	        if (opts.outHeight * opts.outWidth * 2
	                 >= 16*1024) {
	            // Example: 1920x1080 gives |1080-480|=600 < |1920-480|=1440, so width is used:
	            // 1920/480=4, log2 4=2, sample 4, decoding to 480x270. 3000x2000 also uses width:
	            // 3000/480=6 by integer division, floor(log2 6)=2, sample 4. 200x200 ties and uses
	            // height: 200/480=0, log(0) is -infinity and pow gives 0, which BitmapFactory
	            // treats like 1. Below the threshold, e.g. 100x50 (10000 < 16384), no sample size
	            // is set.
	            opts.inSampleSize =
	                 (int)Math.pow(2.0d, Math.floor(
	                    Math.log((scaleByHeight
	                       ? opts.outHeight / targetHeight
	                       : opts.outWidth / targetWidth))/Math.log(2.0d)
	                 ));
	        }
	
	        // Decode bitmap with inSampleSize set from above calculations
	        if (opts.inSampleSize > 1) {
	                Log.w(TAG, "Original image size was " + opts.outWidth + "x" + opts.outHeight);
	                Log.w(TAG, "Saving memory by Bitmap sampling at " + opts.inSampleSize);
            }
	        
            // The bounds pass consumed the first stream, so a fresh one is opened for the pixel
            // decode.
            opts.inJustDecodeBounds = false;			
            try { is.close(); } catch (IOException eio) { }            
            is = getContentResolver().openInputStream(imageUri);
            bm = BitmapFactory.decodeStream(is, null, opts);
            try { is.close(); } catch (IOException eio) { }
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Could not find '" + imageUri.toString() + "' - Error: " + e.toString());
			e.printStackTrace();
		}
		// Null if the URI could not be found or BitmapFactory could not decode it.
		return bm;
    }
    
	/**
	 * Items are added once; onPrepareOptionsMenu hides or retitles them before each display.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
       super.onCreateOptionsMenu(menu);
       menu.add(0, MENU_DISCARD, 0, R.string.menu_discarddiagram).setIcon(R.drawable.ic_menu_close_clear_cancel);
       SubMenu shareMenu = menu.addSubMenu(0, MENU_SHARE, 0, R.string.menu_share).setIcon(R.drawable.ic_menu_share);
       shareMenu.add(0, MENU_FLICKR, 0, R.string.menu_flickr);
       shareMenu.add(0, MENU_FACEBOOK, 0, R.string.menu_facebook);
       shareMenu.add(0, MENU_TWEETPHOTO, 0, R.string.menu_twitpic);
       shareMenu.add(0, MENU_EMAIL, 0, R.string.menu_email).setIcon(R.drawable.ic_menu_send);
       menu.add(0, MENU_EDITPROPS, 0, R.string.menu_editinfo).setIcon(R.drawable.ic_menu_edit);

       SubMenu addMenu = menu.addSubMenu(0, MENU_ADDITEM, 0, R.string.menu_additem).setIcon(R.drawable.ic_menu_add);
       addMenu.add(0, MENU_ADDCAMERA, 0, R.string.menu_addcamera);
       addMenu.add(0, MENU_ADDMODEL, 0, R.string.menu_addmodel);
       addMenu.add(0, MENU_ADDSPEEDLIGHT, 0, R.string.menu_addspeedlight);
       addMenu.add(0, MENU_ADDSTROBE, 0, R.string.menu_addstrobe);
       addMenu.add(0, MENU_ADDBG, 0, R.string.menu_addbg);
       addMenu.add(0, MENU_ADDREFLECTOR, 0, R.string.menu_addreflector);
       addMenu.add(0, MENU_ADDUMBRELLA, 0, R.string.menu_addumbrella);
       addMenu.add(0, MENU_ADDHOTLIGHT, 0, R.string.menu_addhotlight);
       addMenu.add(0, MENU_ADDMISC, 0, R.string.menu_addmisc);

       menu.add(0, MENU_DELETE, 0, R.string.menu_delete).setIcon(R.drawable.ic_menu_delete);
       menu.add(0, MENU_PUSHDOWN, 0, R.string.menu_pushdown).setIcon(R.drawable.ic_menu_pushdown);
       menu.add(0, MENU_LOCKUNLOCK, 0, R.string.menu_lockitem);
       menu.add(0, MENU_POWERRATIO, 0, R.string.menu_powerratio);

       return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)   
    { 
        // Discard is offered only while there are unsaved changes.
        menu.findItem(MENU_DISCARD).setVisible(mDiagramView.hasChanged());    		

        boolean isItemSelected = mDiagramView.isItemSelected();

        menu.findItem(MENU_DELETE).setVisible(isItemSelected);
        menu.findItem(MENU_PUSHDOWN).setVisible(isItemSelected);
        // The power ratio entry needs a selected light source, not just any selection.
        menu.findItem(MENU_POWERRATIO).setVisible(mDiagramView.isItemSelectedLightSource());
        menu.findItem(MENU_LOCKUNLOCK).setVisible(isItemSelected);
        if (isItemSelected) {
        	// The title shows the action the toggle will perform: unlock for a locked item, else lock.
        	if (mDiagramView.getSelectedItem().isLocked())
        		menu.findItem(MENU_LOCKUNLOCK).setTitle(R.string.menu_unlockitem);        	
        	else
        		menu.findItem(MENU_LOCKUNLOCK).setTitle(R.string.menu_lockitem);
        }

        // Adding items is offered only on the diagram page.
        menu.findItem(MENU_ADDITEM).setVisible(mDiagramFlipper.getDisplayedChild() == SUBVIEW_DIAGRAM);
        
        // Limit to adding a single light source via menu
        int numsources = mDiagramView.getNumLightSources();
        // With one light source already present (numsources 1), the strobe and speedlight adders
        // are hidden; saving with two is refused in saveDiagramAndFinishActivity.
        boolean isAddLightsVisible = (numsources < 1);				
    	menu.findItem(MENU_ADDSTROBE).setVisible(isAddLightsVisible);
    	menu.findItem(MENU_ADDSPEEDLIGHT).setVisible(isAddLightsVisible);

        return super.onPrepareOptionsMenu(menu);
    } 
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The options menu and the diagram context dialog both route through handleMenuID.
    	int menuid = item.getItemId();
    	return handleMenuID(menuid);
    }
     
    /**
     * Maps a menu id to its action, mostly by opening the matching selection dialog; ids it does
     * not know return false, so onOptionsItemSelected reports the item as unhandled.
     */
    private boolean handleMenuID(int menuid) {
    	boolean isHandled = true;
    	Resources res = getResources();
        switch (menuid) {
        case MENU_SAVE:
        	// Saving also finishes the activity.
        	saveDiagramAndFinishActivity(res);
        	break;
        case MENU_DISCARD:
            // Discard diagram data, ask for confirmation
            showDialog(DIALOG_REALLY_EXIT_ID);
        	break;
        case MENU_DELETE:
        	// Delete currently selected item
            mDiagramView.deleteSelected();
            break;
        case MENU_PUSHDOWN:
        	// Send currently selected item to bottom
            mDiagramView.lowerSelected();
            break;
        case MENU_ROTATE:
        	mDiagramView.enableRotateSelectedItem();
        	Toast.makeText(getApplicationContext(), R.string.str_toast_dpad_rotate, Toast.LENGTH_SHORT).show();
        	break;
        case MENU_LOCKUNLOCK:
        	mDiagramView.toggleLockSelected();
        	break;
        case MENU_POWERRATIO:
            showDialog(DIALOG_CONTEXTMENU_POWERRATIO_ID);
            break;
        case MENU_EDITPROPS:
            // Edit properties  
            if (mDiagramView.isItemSelected()) {
            	// Edit properties applies to the selected item when there is one, otherwise to the
            	// diagram's title and project.
            	showDialog(DIALOG_ITEMINFO_ID);
            } else {
            	showDialog(DIALOG_DIAGRAMINFO_ID);
            }
            break;
        case MENU_ADDBG:
        	showDialog(DIALOG_SELECTBG_ID);
        	break;
        case MENU_ADDCAMERA:
        	showDialog(DIALOG_SELECTCAMERA_ID);
        	break;
        case MENU_ADDMODEL:
        	showDialog(DIALOG_SELECTMODEL_ID);
        	break;
        case MENU_ADDREFLECTOR:
        	showDialog(DIALOG_SELECTREFLECTOR_ID);
        	break;
        case MENU_ADDSPEEDLIGHT:
        	showDialog(DIALOG_SELECTSPEEDLIGHT_ID);
        	break;
        case MENU_ADDSTROBE:
        	showDialog(DIALOG_SELECTSTROBE_ID);
        	break;
        case MENU_ADDUMBRELLA:
        	showDialog(DIALOG_SELECTUMBRELLA_ID);
        	break;
        case MENU_ADDBD:
        	showDialog(DIALOG_SELECTBD_ID);
        	break;
        case MENU_ADDPANEL:
        	showDialog(DIALOG_SELECTPANEL_ID);
        	break;
        case MENU_ADDSUN:
        	// The sun has no variants, so it is added directly without a dialog.
        	mDiagramThread.addItem(ItemTypes.MISC_SUN);
        	break;
        case MENU_EMAIL:
        	emailDiagram(res);
        	break;
        case MENU_FLICKR: {
        	shareDiagram(res, MENU_FLICKR);
        	break;
        }
        case MENU_FACEBOOK: {
        	shareDiagram(res, MENU_FACEBOOK);
        	break;
        }
        case MENU_TWEETPHOTO:{
        	shareDiagram(res, MENU_TWEETPHOTO);
        	break;
        }
        case MENU_ADDMISC:{
    		showDialog(DIALOG_SELECTMISC_ID);
        	break;
        }
        case MENU_ADDSOFTBOX:
        	showDialog(DIALOG_SELECTSOFTBOX_ID);
        	break;
        case MENU_ADDHOTLIGHT:
			showDialog(DIALOG_SELECTHOTLIGHT_ID);
        	break;
        default:
        	isHandled = false;
        }
        
        return isHandled;
    }
    
    /**
     * Hands the upload screen the title and the path of the diagram image that shareDiagram has
     * just written.
     */
    private void launchFlickrUpload() {
		Intent i = new Intent(this, FlickrUpload.class);
		i.putExtra("Title", mDiagramTitle);
		i.putExtra("Path", mDiagramThread.getDiagramFilepath());
		startActivity(i);
    }

    /**
     * Same hand-off as launchFlickrUpload, to the Facebook upload screen.
     */
    private void launchFacebookUpload() {
    	Intent i = new Intent(this, FacebookUpload.class);
    	i.putExtra("Title", mDiagramTitle);
		i.putExtra("Path", mDiagramThread.getDiagramFilepath());
		startActivity(i);
    }

    /**
     * Same hand-off as launchFlickrUpload, to the Twitter upload screen.
     */
    private void launchTwitterUpload() {
    	Intent i = new Intent(this, TwitterUpload.class);
    	i.putExtra("Title", mDiagramTitle);
		i.putExtra("Path", mDiagramThread.getDiagramFilepath());
		startActivity(i);
    }

    /**
     * Renders the diagram, plus the photos the preferences ask for, to a file through the diagram
     * thread, then starts the upload screen for the chosen service; any other menuchoice, such as
     * -1 from emailDiagram, only saves. Save errors go to the error dialog and leave the returned
     * file null.
     */
    private File shareDiagram(Resources res, int menuchoice) {
       	File file = null;
           
        try {        	    			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    		boolean fIncludeBTSPhoto = prefs.getBoolean((String) res.getText(R.string.pref_share_includeBTSPhoto), false);
    		boolean fIncludeResultPhoto = prefs.getBoolean((String) res.getText(R.string.pref_share_includeResultPhoto), false);

			Bitmap bmBTS = null;            
			// A photo is included only when its preference is on, a path is set and its view has
			// been laid out (width above 0).
			if (fIncludeBTSPhoto
	            	&& mDiagramBTSImage != null && !mDiagramBTSImage.equals("") 
	            	&& mBTSImage.getWidth() > 0) {
            	// Copies what the ImageView currently shows, at the view's size, not the
            	// full-resolution photo.
            	bmBTS = Bitmap.createBitmap(mBTSImage.getWidth(), mBTSImage.getHeight(), Bitmap.Config.ARGB_8888);
            	Canvas canvas = new Canvas(bmBTS);
            	mBTSImage.draw(canvas);
			}
			Bitmap bmResult = null;
			if (fIncludeResultPhoto
	            	&& mDiagramResultImage != null && !mDiagramResultImage.equals("")
	            	&& mResultImage.getWidth() > 0) {
            	// Same capture as the BTS photo, from the result page's view.
            	bmResult = Bitmap.createBitmap(mResultImage.getWidth(), mResultImage.getHeight(), Bitmap.Config.ARGB_8888);
            	Canvas canvas = new Canvas(bmResult);
            	mResultImage.draw(canvas);
			}						
            // A rotation on a photo page leaves the diagram page unlaid and its surface unsized;
            // the diagram fills the flipper, so it takes the flipper's size
            if (mDiagramView.getWidth() == 0) {
            	mDiagramThread.setSurfaceSize(mDiagramFlipper.getWidth(), mDiagramFlipper.getHeight());
            }
            // Save and get the diagram image data as File
            file = mDiagramThread.saveDiagramFile(bmBTS, bmResult);
        } catch (FileNotFoundException e) {
        	mErrorMsg = e.getMessage();
        	showDialog(DIALOG_ERRORMSG_ID);
        } catch (IOException e) {
        	mErrorMsg = e.getMessage();
        	showDialog(DIALOG_ERRORMSG_ID);
        }
      
        // The upload screens read the file through getDiagramFilepath rather than the returned
        // File.
        switch (menuchoice) {
            case MENU_FLICKR:
            	launchFlickrUpload();
            	break;
            case MENU_FACEBOOK:
            	launchFacebookUpload();
            	break;
            case MENU_TWEETPHOTO:
            	launchTwitterUpload();
            	break;
        }
        
        return file;
    }
    
    /**
     * Saves through shareDiagram with -1 so no upload screen starts, then has the thread send the
     * file; subject and body come from preferences, defaulting to the diagram title and project
     * name.
     */
    private void emailDiagram(Resources res) {
        // Save the diagram file and email it
        try {
			// The file is null if the save failed; it is passed on unchanged.
			File file = shareDiagram(getResources(), -1);
			
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            mDiagramThread.emailDiagram(file,
            		prefs.getString((String) res.getText(R.string.pref_email_subject), mDiagramTitle),
                    prefs.getString((String) res.getText(R.string.pref_email_body), mDiagramProjectName));
        } catch (IOException e) {
        	// Catch errors and display the message
        	mErrorMsg = e.getMessage();
        	showDialog(DIALOG_ERRORMSG_ID);
        }    	    	
    }
    
 /** Create thumbnail and write to given data URI (Mediastore image) */
    private void saveDiagramThumbnail(String diagramUri) {
    	// Any failure is only printed, so callers never see it.
    	try {
            mDiagramThread.saveDiagramThumbnail(diagramUri);
            
        } catch (Exception e) {
			e.printStackTrace();
		}
    }

    /** Save diagram to DB and finish activity */
    private void saveDiagramAndFinishActivity(Resources res) {   
		// Check for more than one light source
		int numsources = mDiagramView.getNumLightSources();
		// More than one light source is rejected with a toast and RESULT_CANCELED, before anything is written.
		if (numsources > 1) {
			Toast.makeText(getApplicationContext(), getResources().getText(R.string.error_toomany_lights),Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
		}

    	// Give new diagram a title if user left it blank
        if ("".equals(mDiagramTitle)) {
        	// Only an exactly empty title is replaced, with the untitled label, a space and the
        	// current time formatted by the datestamp pattern from resources; a null title is
        	// kept.
        	Calendar cal = Calendar.getInstance(); 
        	SimpleDateFormat sdf = new SimpleDateFormat((String) res.getText(R.string.str_datestamp));
        	mDiagramTitle = res.getText(R.string.label_untitled) + " " + sdf.format(cal.getTime());
        }

    	// Persist all the metadata of the diagram to DB
        ContentValues diagramdata = new ContentValues();
        diagramdata.put("title", mDiagramTitle);
        diagramdata.put("project", mDiagramProjectName);
        diagramdata.put("btsphoto", mDiagramBTSImage); 
        diagramdata.put("shootphoto", mDiagramResultImage);
        // Stored as epoch milliseconds.
        diagramdata.put("modified", System.currentTimeMillis());
        // Update state variables and Uri with new data
	    if (mState == STATE_INSERT || mState == STATE_INSERTTEMPLATE) {
        	// insert returns the new row's URI, or null when the provider refuses, which the check
        	// below turns into a plain finish.
        	mUri = getContentResolver().insert(mUri, diagramdata);
	    } else {
            // update leaves mUri as it is.
            getContentResolver().update(mUri, diagramdata, null, null);	    	
	    }
        
        if (mUri == null) {
            Log.e(TAG, "Failed to insert new diagram into " + getIntent().getData());
            finish();        	
            return;
        } else {
        	// Items are saved under the row URI that now exists, so a new diagram's items go under
        	// the inserted row rather than the collection URI.
        	mDiagramView.saveItemsToDB(mUri);
        }

    	// The caller receives the diagram URI as the result intent's action string.
    	setResult(RESULT_OK, (new Intent()).setAction(mUri.toString()));       
    	
    	finish();
    }
    
    /**
     * Only forwards to the superclass; saving happens through the back key or the menu, not on
     * pause.
     */
    @Override
    protected void onPause() {
    	super.onPause();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    }

    /**
     * Writes everything onCreate reads back from the bundle; the item objects also travel through
     * onRetainNonConfigurationInstance.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save view state data that needs to persist or be transferred
		outState.putString(STATE_TITLE, mDiagramTitle);
		outState.putString(STATE_PROJECTNAME, mDiagramProjectName);
		outState.putString(STATE_BTSIMAGE, mDiagramBTSImage);
		outState.putString(STATE_RESULTIMAGE, mDiagramResultImage);
		outState.putInt(STATE_FLIPPERVIEWINDEX, mDiagramFlipper.getDisplayedChild());
		// Lets onCreate restore the dirty flag so unsaved edits survive rotation.
		outState.putBoolean(STATE_CHANGED, mDiagramView.hasChanged());
        mDiagramView.saveItemsToBundle(outState, STATE_STUDIOITEMS);

    	if (mWaitDialog != null && mWaitDialog.isShowing()) {
    		mWaitDialog.dismiss();
    	}
    	
    	try {
    		// dismissDialog throws IllegalArgumentException for an id never shown through
    		// showDialog, hence the catch.
    		dismissDialog(DIALOG_PLEASEWAIT_ID);
    	} catch (Exception e) {
    		;	/* Wasn't showing/didn't exist */
    	}
   }
    
    
    // Keep the diagram items across configuration changes
    @Override
    public Object onRetainNonConfigurationInstance() {
    	// Handed back to onCreate by getLastNonConfigurationInstance after a configuration change.
    	return mDiagramView.getNCItems();
    }

    
    /**
     * Back with repeat count 0, i.e. the first press rather than auto-repeat, saves and finishes
     * when there are changes; back without changes, and every other key, goes to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Check we're back-paging from root UI
    	if (keyCode == KeyEvent.KEYCODE_BACK
    			&& event.getRepeatCount() == 0 ) {
    		mDiagramView.setFocusable(false);	
    		if (mDiagramView.hasChanged()) {
    			Resources res = getResources();
    			// This saves without asking; discarding goes through the discard menu and its
    			// confirmation dialog instead.
    			saveDiagramAndFinishActivity(res);	    			
    			return true;
    		}
    	}

    	return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Drag tracking in content coordinates; -999 means no origin has been recorded yet.
     */
    private int moveOrigX = -999;
    private int moveOrigY = -999;
    private int moveLastX = -999;
    private int moveLastY = -999;
    /**
     * Set by the first successful move and not cleared again in this class.
     */
    private boolean fItemMoved = false;
    
   // Handle item moves before passing the event to the gesture detector
    @Override
    public boolean onTouchEvent(MotionEvent me) {    	
    	// Move the selected item
    	// 	Don't move if we're on other swipe screens
		if (mDiagramView.isItemSelected() && !mDiagramView.isItemSelectedRotating()
				&& !mDiagramView.isItemSelectedResizing()
				&& mDiagramFlipper.getDisplayedChild() == SUBVIEW_DIAGRAM) {
			// Check if item was moved
			if (me.getAction() == MotionEvent.ACTION_MOVE) {
				// Content-relative coordinates, the same ones the tap and press handlers pass to
				// selectItemAt.
				float[] relcoords = getRelativeCoords(this, me);
				// moveSelected reports whether the item actually moved; a false return leaves the
				// tracking untouched.
				if (mDiagramThread.moveSelected(relcoords[0], relcoords[1])) {
					// Only set if we really moved it
					fItemMoved = true;
					moveLastX = (int) relcoords[0];
					moveLastY = (int) relcoords[1];				
						
					// Both axes must exceed 10 px: from origin (100,100), (115,105) keeps long
					// press and (115,112) cancels it. Until a DOWN after a move has set the origin
					// it is -999, so the first real move passes at once.
					if (Math.abs(moveLastX - moveOrigX) > 10 && Math.abs(moveLastY - moveOrigY) > 10) {
						// We really moved it, lets disable long press, and upcast as only a move
						gestureScanner.setIsLongpressEnabled(false);
						// Rewritten as ACTION_CANCEL before the gesture detector sees it, which
						// drops the detector's pending long press and tap.
						me.setAction(MotionEvent.ACTION_CANCEL);
					} 
				}
			}

			if (fItemMoved && me.getAction() == MotionEvent.ACTION_UP) {
				// Re-enable long press
				gestureScanner.setIsLongpressEnabled(true);	
			}

			// Only after an earlier move; this DOWN re-selects under the finger and records that
			// item's position as the new origin.
			if (fItemMoved && me.getAction() == MotionEvent.ACTION_DOWN) {
				float[] relcoords = getRelativeCoords(this, me);
				// Re-select the darn item
				mDiagramView.selectItemAt(relcoords[0], relcoords[1]);
				// And remember its position
				if (mDiagramView.isItemSelected()) {
					StudioItem item = mDiagramView.getSelectedItem();
					// Both last and origin start at the item's position, so the 10 px test
					// measures from where the item was picked up.
					moveLastX = moveOrigX = item.getXPos();
					moveLastY = moveOrigY = item.getYPos();
				}								
			}
		}
			
		// Each event, including a rewritten one, still reaches the gesture detector.
		return gestureScanner.onTouchEvent(me);
    }

    /**
     * Returning true marks the down event as handled.
     */
    @Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	/**
	 * Horizontal flings move the flipper one page at a time, bounded by SUBVIEW_DIAGRAM and
	 * SUBVIEW_LAST. Example: from x=400 to x=250 at 600 px/s with 40 px of vertical drift moves
	 * forward one page; on page 2 it does nothing.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        try {
            // Vertical drift over 250 px is not taken as a page swipe.
            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;
            // right to left swipe
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
            		&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            	if (mDiagramFlipper.getDisplayedChild() < SUBVIEW_LAST) {            		
					mDiagramFlipper.setInAnimation(slideLeftIn);
	                mDiagramFlipper.setOutAnimation(slideLeftOut);
	            	mDiagramFlipper.showNext();
            	}                    
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
            		&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            	if (mDiagramFlipper.getDisplayedChild() > SUBVIEW_DIAGRAM) {
	                mDiagramFlipper.setInAnimation(slideRightIn);
	                mDiagramFlipper.setOutAnimation(slideRightOut);
	                mDiagramFlipper.showPrevious();
            	}
            } else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                // Vertical swipes are ignored
            } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                // Vertical swipes are ignored
            }
    	} catch (Exception e) {
    		// nothing
    	}           
    	// Reports handled in each case except the vertical-drift rejection, even when no page
    	// changed or an exception was swallowed.
    	return true;
    }
    
	/**
	 * Opens the item context menu for a selected item that is not being rotated or resized, or the
	 * add-item menu when nothing is selected; the photo pages ignore long presses.
	 */
	@Override
	 public void onLongPress(MotionEvent e) {
		if (mDiagramFlipper.getDisplayedChild() == SUBVIEW_DIAGRAM) {
			if (mDiagramView.isItemSelected() && !mDiagramView.isItemSelectedRotating()
					&& !mDiagramView.isItemSelectedResizing()) {
				try {
					// The dialog is removed first so onCreateDialog rebuilds it with the current
					// lock state and light-source test.
					removeDialog(DIALOG_CONTEXTMENU_SELITEM_ID);
				} catch (Exception ex) {
					//wasn't shown
				}
				showDialog(DIALOG_CONTEXTMENU_SELITEM_ID);
			} else if (!mDiagramView.isItemSelected()){
				try {
					// Rebuilt each time so its list matches the light-source count the click
					// handler uses to map positions.
					removeDialog(DIALOG_CONTEXTMENU_DIAGRAM_ID);
				} catch (Exception ex) {
					//wasn't shown
				}
				showDialog(DIALOG_CONTEXTMENU_DIAGRAM_ID);
			}
		}
    }
    	
    /**
     * distanceX/Y are the previous position minus the current one, so the negated values give the
     * finger's movement; rotating takes precedence over resizing, and a plain scroll only reports
     * true.
     */
    @Override
	 public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    	if (mDiagramFlipper.getDisplayedChild() != SUBVIEW_DIAGRAM) {
    		return false;
    	} else {
			// Process diagram item resize and rotate separately
    		if (mDiagramView.isItemSelectedRotating()) {
    			// Example: moving the finger 12 px to the right gives distanceX -12, passed on as
    			// +12.
    			mDiagramThread.rotateSelected(-distanceX, -distanceY);
              	} else
            if (mDiagramView.isItemSelectedResizing()) {
            	mDiagramThread.resizeSelected(-distanceX, -distanceY);
              	}
    		return true;
    	}
    }

	/**
	 * Selecting on press, before the tap or long press fires, lets onLongPress find the item under
	 * the finger already selected.
	 */
	@Override
	public void onShowPress(MotionEvent e) {
		// Select the viewport item that was clicked
		if (mDiagramFlipper.getDisplayedChild() == SUBVIEW_DIAGRAM) {
			float[] relcoords = getRelativeCoords(this, e);
			mDiagramView.selectItemAt(relcoords[0], relcoords[1]);					
		}			
	}

	/**
	 * Selects again on release; returning false on the photo pages leaves the tap unconsumed.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Select the viewport item that was clicked
		if (mDiagramFlipper.getDisplayedChild() == SUBVIEW_DIAGRAM) {
			float[] relcoords = getRelativeCoords(this, e);
			mDiagramView.selectItemAt(relcoords[0], relcoords[1]);
			return true;					
		}
		return false;
	}
    
    
	/**
	 * Translates the raw motion event coordinates to coordinates relative to the
	 * Activity contentview.
	 * 
	 * @param activity The Activity reference
	 * @param event The MotionEvent which to translate
	 * 
	 * @return A float[2] array where the values represent x and y translated
	 * coordinates respectively
	 */
	public static float[] getRelativeCoords(Activity activity, final MotionEvent event) {
	    final int statusBarHeight = 0;
	    final View contentView = activity.getWindow().findViewById(Window.ID_ANDROID_CONTENT);
	    // getLeft and getTop are offsets within the content view's parent, so the result matches
	    // content coordinates when that parent starts at the screen origin.
	    return new float[] { event.getRawX() - contentView.getLeft(), event.getRawY() - contentView.getTop() - statusBarHeight };
	}    
    
	/**
	 * Called once per id by showDialog; the returned dialog is reused on later shows until
	 * removeDialog, so lists built here reflect the state at creation, and onPrepareDialog
	 * refreshes text fields. Unknown ids give null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
    	Resources res = getResources();
    	Dialog dialog;
        switch(id) {
        case DIALOG_DIAGRAMINFO_ID:
            dialog = showDiagramInfoDialog();
            break;
        case DIALOG_ITEMINFO_ID:
            dialog = showItemInfoDialog();
            break;
        case DIALOG_CUSTOMRATIO_ID:
        	dialog = showCustomRatioDialog();
            break;
        case DIALOG_SELECTCAMERA_ID:
        	dialog = createDlgSelectCamera(res);
        	break;
        case DIALOG_SELECTMISC_ID:
        	dialog = createDlgSelectMisc(res);
        	break;
        case DIALOG_SELECTMODEL_ID:
        	dialog = createDlgSelectModel(res);
        	break;
        case DIALOG_SELECTBG_ID:
        	dialog = createDlgSelectBG(res);
        	break;
        case DIALOG_SELECTREFLECTOR_ID:
        	dialog = createDlgSelectReflector(res);
        	break;
        case DIALOG_SELECTSPEEDLIGHT_ID:
        	dialog = createDlgSelectSpeedlight(res);
        	break;
        case DIALOG_SELECTSOFTBOX_ID:
        	dialog = createDlgSelectSoftbox(res);
        	break;
        case DIALOG_SELECTBD_ID:
        	dialog = createDlgSelectBD(res);
        	break;
        case DIALOG_SELECTSTROBE_ID:
        	dialog = createDlgSelectStrobe(res);
        	break;
        case DIALOG_SELECTPANEL_ID:
        	dialog = createDlgSelectPanel(res);
        	break;
        case DIALOG_SELECTUMBRELLA_ID:
        	dialog = createDlgSelectUmbrella(res);
        	break;
        case DIALOG_SELECTHOTLIGHT_ID:
        	dialog = createDlgSelectHotlight(res);
        	break;
        case DIALOG_CONTEXTMENU_POWERRATIO_ID:
        	dialog = createContextMenuPowerRatio(res);
        	break;
        case DIALOG_CONTEXTMENU_SELITEM_ID:
        	dialog = createContextMenuSelItem(res);
        	break;
        case DIALOG_CONTEXTMENU_DIAGRAM_ID:
        	dialog = createContextDiagram(res);
        	break;
        case DIALOG_ERRORMSG_ID:
        	dialog = createDlgError();
        	break;
        case DIALOG_PLEASEWAIT_ID:
        	dialog = createDlgWait();
        	break;
        case DIALOG_REALLY_EXIT_ID:
        	dialog = createDlgConfirmExit();
        	break;
        default:
        	dialog = null;
        }
        return dialog;
    }
	
	/**
	 * Indeterminate spinner with the loading label; dismissed in onSaveInstanceState if showing.
	 */
	private Dialog createDlgWait() {
		ProgressDialog pdialog = new ProgressDialog(this);
		pdialog.setTitle("");
		pdialog.setIndeterminate(true);
		pdialog.setMessage(getResources().getText(R.string.label_loading));
		return pdialog;
	}

	/**
	 * Not cancelable, so back cannot dismiss it; OK ends the activity with RESULT_CANCELED and
	 * writes nothing to the provider.
	 */
	private Dialog createDlgConfirmExit() {
        Dialog dialog = new AlertDialog.Builder(this)
        .setTitle(getResources().getText(R.string.resolve_diagram_changed))
        .setMessage(getResources().getText(R.string.resolve_really_exit))
        .setCancelable(false)
        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int id) {
        	DiagramEdit.this.setResult(RESULT_CANCELED);
            // Finishes without calling saveDiagramAndFinishActivity, so the changes are dropped.
            DiagramEdit.this.finish();
		}
        })
        .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int id) {
        	// Dismissed rather than removed, so the same dialog is reused next time.
        	DiagramEdit.this.dismissDialog(DIALOG_REALLY_EXIT_ID);				
		}
        })
        .create();
		return dialog;
	}

	/**
	 * The message text is taken from mErrorMsg when the dialog is built.
	 */
	private Dialog createDlgError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Error: " + mErrorMsg)
		.setCancelable(false)
		.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
		   public void onClick(final DialogInterface dialog, final int id) {
		         // Wrapped in a try, as dismissDialog throws for an id it does not know.
		         try { DiagramEdit.this.dismissDialog(DIALOG_ERRORMSG_ID); } catch (Exception ex) { /* wasn't showing */ }
		   }
		});
		Dialog dialog = builder.create();
		return dialog;
	}
	
	/**
	 * Position maps to the ratio value: 0 clears it (0), 1 opens the custom text dialog, and from
	 * 2 on the value is 1<<(position-2), e.g. "1/1" at 2 gives 1, "1/8" at 5 gives 8 and "1/64" at
	 * 8 gives 64.
	 */
	private Dialog createContextMenuPowerRatio(Resources res) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		CharSequence[] items = { 
				res.getText(R.string.menu_noratio),
				res.getText(R.string.menu_customratio),
				"1/1", "1/2", "1/4", "1/8", "1/16", "1/32", "1/64"};
		builder.setTitle(R.string.resolve_select_powerratio);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(final DialogInterface dialog, final int item) {
		    	try { DiagramEdit.this.dismissDialog(DIALOG_CONTEXTMENU_POWERRATIO_ID); } catch (Exception ex) { /* wasn't showing */ }
		    	if (item == 1) {
		    		showDialog(DIALOG_CUSTOMRATIO_ID);
		    	} else if (item == 0) {
		    		mDiagramView.setSelectedPowerRatio(0, null);
		    	} else {
		    		mDiagramView.setSelectedPowerRatio(1<<(item-2), null);
		    	}
		    }
		});
		Dialog dialog = builder.create();
		return dialog;
	}

	/**
	 * Entries are added in the order the switch below expects, positions 0 to 3 always and 4 only
	 * for a light source; a null selection is shown as unlocked.
	 */
	private Dialog createContextMenuSelItem(Resources res) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		boolean isLocked = false; 
		StudioItem item = mDiagramView.getSelectedItem();
		if (item != null) {
			isLocked = item.isLocked();
		}
		ArrayList<Integer> additems = new ArrayList<Integer>();
		additems.add(R.string.menu_editinfo);
		additems.add(R.string.menu_delete);
		additems.add(R.string.menu_pushdown);
		// The label names the action the toggle will perform, matching the options menu.
		additems.add(isLocked ? R.string.menu_unlockitem : R.string.menu_lockitem);
		if (mDiagramView.isItemSelectedLightSource()) {
		   	additems.add(R.string.menu_powerratio);
		}
		CharSequence[] items = new CharSequence[additems.size()];
		for (int i=0;i<additems.size();i++) {
			items[i] = res.getText(additems.get(i));				
		}		
		builder.setTitle("");
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    @SuppressLint("NewApi")
		    public void onClick(DialogInterface dialog, int item) {
		    	switch (item) {
		    	case 0:
		    	   	showDialog(DIALOG_ITEMINFO_ID);
		    		break;
		    	case 1:
		            mDiagramView.deleteSelected();
		    		break;
		    	case 2:
		            mDiagramView.lowerSelected();
		    		break;
		    	case 3:
		        	mDiagramView.toggleLockSelected();
		    		break;
		    	case 4:
		            showDialog(DIALOG_CONTEXTMENU_POWERRATIO_ID);
		    		break;		            
		    	}
		    }
		});
		Dialog dialog = builder.create();
		return dialog;		
	}

	/**
	 * Builds the add list from the current light-source count, hiding speedlight and strobe when
	 * one exists, and translates the clicked position back into itemcategorylite so handleMenuID
	 * receives the right menu id.
	 */
	private Dialog createContextDiagram(Resources res) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		int itemcategorylite[] = { MENU_ADDCAMERA, // Only 9 or fewer items
				MENU_ADDMODEL, MENU_ADDSPEEDLIGHT, MENU_ADDSTROBE, MENU_ADDBG,
				MENU_ADDREFLECTOR, MENU_ADDUMBRELLA, MENU_ADDHOTLIGHT, MENU_ADDMISC };
		int itemcategory[] = { MENU_ADDCAMERA, // Full list of 12 items
				MENU_ADDMODEL, MENU_ADDSPEEDLIGHT, MENU_ADDSTROBE, MENU_ADDBG,
				MENU_ADDREFLECTOR, MENU_ADDUMBRELLA, MENU_ADDSOFTBOX, MENU_ADDBD,
				MENU_ADDPANEL, MENU_ADDHOTLIGHT, MENU_ADDMISC  };
		ArrayList<Integer> additems = new ArrayList<Integer>();
		
		additems.add(R.string.menu_addcamera);
		additems.add(R.string.menu_addmodel);
		
		int numsources = mDiagramView.getNumLightSources();
		// The same test is repeated in the click handler, which relies on the count not changing
		// between building the list and the click.
		boolean isAddLightsVisible = (numsources < 1);				
		if (isAddLightsVisible) {
			additems.add(R.string.menu_addspeedlight);
			additems.add(R.string.menu_addstrobe);
		}
		
		additems.add(R.string.menu_addbg);
		additems.add(R.string.menu_addreflector); 		
		additems.add(R.string.menu_addumbrella);
		additems.add(R.string.menu_addhotlight);
		additems.add(R.string.menu_addmisc);
		
		CharSequence[] items = new CharSequence[additems.size()];
		for (int i=0;i<additems.size();i++) {
			items[i] = res.getText(additems.get(i));				
		}		
		builder.setTitle("Add");
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    @SuppressLint("NewApi") public void onClick(DialogInterface dialog, int item) {
		    	// Skip the hidden light entries to match the full item list
		    	int realitemindex = item;
		    	int numsources = mDiagramView.getNumLightSources();
				boolean isAddLightsVisible = (numsources < 1);
		    	// Example with a light present: the list is camera, model, background, reflector,
		    	// umbrella, hot light, misc; position 2 (background) becomes 4,
		    	// itemcategorylite[4] = MENU_ADDBG, and position 6 (misc) becomes 8, MENU_ADDMISC.
		    	// Positions 0 and 1 need no shift.
		    	if (!isAddLightsVisible && realitemindex>1) {
		    		realitemindex+=2;
		    	}
		    	// Indexes the nine-entry lite array, whose order matches the full list built
		    	// above.
		    	handleMenuID(itemcategorylite[realitemindex]);		    	
		    }
		});
		Dialog dialog = builder.create();
		return dialog;
	}
    
	/**
	 * items and itemids are parallel arrays: the clicked position picks the item type at the same
	 * index, so both must keep the same order and length, as in each select dialog below.
	 */
	private Dialog createDlgSelectCamera(Resources res) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		CharSequence[] items = { 
				res.getText(R.string.mod_camera_dslr), 
				res.getText(R.string.mod_camera_mf)};
		StudioItemConstants.ItemTypes[] itemids = {
				ItemTypes.CAMERA_DSLR, 
				ItemTypes.CAMERA_MF };
		builder.setTitle(R.string.resolve_selectcamera);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	// The new item is placed through the diagram thread, not the view.
		    	mDiagramThread.addItem(itemids[item]);
		    }
		});
		Dialog dialog = builder.create();
		return dialog;
	}
	
	/**
	 * Six miscellaneous entries, including the sun that MENU_ADDSUN adds without this dialog.
	 */
	private Dialog createDlgSelectMisc(Resources res) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		CharSequence[] items = { 
				res.getText(R.string.mod_misc_note), 
				res.getText(R.string.mod_misc_gel), 
				res.getText(R.string.mod_misc_sun), 
				res.getText(R.string.mod_misc_cloud), 
				res.getText(R.string.mod_misc_window),
				res.getText(R.string.mod_misc_widewindow)};
		StudioItemConstants.ItemTypes[] itemids = {
				ItemTypes.MISC_NOTE, 
				ItemTypes.MISC_GEL,
				ItemTypes.MISC_SUN,
				ItemTypes.MISC_CLOUD,
				ItemTypes.MISC_WINDOW,
				ItemTypes.MISC_WIDEWINDOW};
		builder.setTitle(R.string.resolve_selectmisc);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	mDiagramThread.addItem(itemids[item]);
		    }
		});
		Dialog dialog = builder.create();
		return dialog;
	}		

	/**
	 * Six umbrella types, mapped one to one by position.
	 */
	private Dialog createDlgSelectUmbrella(Resources res) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		CharSequence[] items = { 
				res.getText(R.string.mod_umbrella_bounce_white), 
				res.getText(R.string.mod_umbrella_bounce_silver), 
				res.getText(R.string.mod_umbrella_bounce_gold), 
				res.getText(R.string.mod_umbrella_thru), 
				res.getText(R.string.mod_umbrella_softbox),
				res.getText(R.string.mod_umbrella_para)};
		StudioItemConstants.ItemTypes[] itemids = {
				ItemTypes.UMBRELLA_BOUNCE_WHITE, 
				ItemTypes.UMBRELLA_BOUNCE_SILVER, 
				ItemTypes.UMBRELLA_BOUNCE_GOLD, 
				ItemTypes.UMBRELLA_SHOOTTHRU, 
				ItemTypes.UMBRELLA_SOFTBOX,
				ItemTypes.UMBRELLA_PARA};
		builder.setTitle(R.string.resolve_selectumbrella);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	mDiagramThread.addItem(itemids[item]);
		    }
		});
		Dialog dialog = builder.create();
		return dialog;
	}

	/**
	 * Four speedlight types: three forward variants, then bounce.
	 */
	private Dialog createDlgSelectSpeedlight(Resources res) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		CharSequence[] items = { 
				res.getText(R.string.mod_speedlight_forward), 
				res.getText(R.string.mod_speedlight_forward_gridded), 
				res.getText(R.string.mod_speedlight_forward_snooted), 
				res.getText(R.string.mod_speedlight_bounce)};
		StudioItemConstants.ItemTypes[] itemids = {
				ItemTypes.SPEEDLIGHT_FORWARD, 
				ItemTypes.SPEEDLIGHT_FORWARD_GRIDDED, 
				ItemTypes.SPEEDLIGHT_FORWARD_SNOOTED, 
				ItemTypes.SPEEDLIGHT_BOUNCE};
		builder.setTitle(R.string.resolve_selectspeedlight);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	mDiagramThread.addItem(itemids[item]);
		    }
		});
		Dialog dialog = builder.create();
		return dialog;
	}

	/**
	 * Eleven softbox entries, each plain size followed by its gridded form where one exists.
	 */
	private Dialog createDlgSelectSoftbox(Resources res) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		CharSequence[] items = { 
				res.getText(R.string.mod_softbox_small),
				res.getText(R.string.mod_softbox_small_gridded),
				res.getText(R.string.mod_softbox_medium),
				res.getText(R.string.mod_softbox_medium_gridded),
				res.getText(R.string.mod_softbox_large),
				res.getText(R.string.mod_softbox_large_gridded),
				res.getText(R.string.mod_softbox_strip),
				res.getText(R.string.mod_softbox_strip_gridded),
				res.getText(R.string.mod_softbox_overhead),
				res.getText(R.string.mod_softbox_octabox),
				res.getText(R.string.mod_softbox_octabox_gridded)};
		StudioItemConstants.ItemTypes[] itemids = {
				ItemTypes.SOFTBOX_SMALL,
				ItemTypes.SOFTBOX_SMALL_GRIDDED,
				ItemTypes.SOFTBOX_MEDIUM,
				ItemTypes.SOFTBOX_MEDIUM_GRIDDED,
				ItemTypes.SOFTBOX_LARGE,
				ItemTypes.SOFTBOX_LARGE_GRIDDED,
				ItemTypes.SOFTBOX_STRIP,
				ItemTypes.SOFTBOX_STRIP_GRIDDED,
				ItemTypes.SOFTBOX_OVERHEAD,
				ItemTypes.SOFTBOX_OCTA,
				ItemTypes.SOFTBOX_OCTA_GRIDDED };
		builder.setTitle(R.string.resolve_selectsoftbox);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	mDiagramThread.addItem(itemids[item]);
		    }
		});
		Dialog dialog = builder.create();
		return dialog;
	}

	/**
	 * Ten reflectors: five round colours, then the same five horizontal, in matching order.
	 */
	private Dialog createDlgSelectReflector(Resources res) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		CharSequence[] items = { 
				res.getText(R.string.mod_reflector_round_white),
				res.getText(R.string.mod_reflector_round_black),
				res.getText(R.string.mod_reflector_round_silver),
				res.getText(R.string.mod_reflector_round_lightgold),
				res.getText(R.string.mod_reflector_round_gold),
				res.getText(R.string.mod_reflector_round_white_horiz),
				res.getText(R.string.mod_reflector_round_black_horiz),
				res.getText(R.string.mod_reflector_round_silver_horiz),
				res.getText(R.string.mod_reflector_round_lightgold_horiz),
				res.getText(R.string.mod_reflector_round_gold_horiz)};
		StudioItemConstants.ItemTypes[] itemids = {
				ItemTypes.REFLECTOR_ROUND_WHITE,
				ItemTypes.REFLECTOR_ROUND_BLACK,
				ItemTypes.REFLECTOR_ROUND_SILVER,
				ItemTypes.REFLECTOR_ROUND_LIGHTGOLD,
				ItemTypes.REFLECTOR_ROUND_GOLD,
				ItemTypes.REFLECTOR_ROUND_WHITE_HORIZ,
				ItemTypes.REFLECTOR_ROUND_BLACK_HORIZ,
				ItemTypes.REFLECTOR_ROUND_SILVER_HORIZ,
				ItemTypes.REFLECTOR_ROUND_LIGHTGOLD_HORIZ,
				ItemTypes.REFLECTOR_ROUND_GOLD_HORIZ};
		builder.setTitle(R.string.resolve_selectreflector);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	mDiagramThread.addItem(itemids[item]);
		    }
		});
		Dialog dialog = builder.create();
		return dialog;
	}

	/**
	 * Seven panels; positions 3 and 4 map to the VCARD_ types rather than PANEL_ ones.
	 */
	private Dialog createDlgSelectPanel(Resources res) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		CharSequence[] items = { 
				res.getText(R.string.mod_panel_white),
				res.getText(R.string.mod_panel_black),
				res.getText(R.string.mod_panel_diffusion),
				res.getText(R.string.mod_panel_whitev),
				res.getText(R.string.mod_panel_blackv),
				res.getText(R.string.mod_panel_tileboard),
				res.getText(R.string.mod_panel_plexi)};
		StudioItemConstants.ItemTypes[] itemids = {
				ItemTypes.PANEL_WHITE,
				ItemTypes.PANEL_BLACK,
				ItemTypes.PANEL_DIFFUSION,
				ItemTypes.VCARD_WHITE,
				ItemTypes.VCARD_BLACK,				
				ItemTypes.PANEL_TILEBOARD,
				ItemTypes.PANEL_PLEXI};
		builder.setTitle(R.string.resolve_selectpanel);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	mDiagramThread.addItem(itemids[item]);
		    }
		});
		Dialog dialog = builder.create();
		return dialog;
	}
	
	/**
	 * Four backdrop colours, mapped one to one by position.
	 */
	private Dialog createDlgSelectBG(Resources res) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		CharSequence[] items = { 
				res.getText(R.string.mod_backdrop_white),
				res.getText(R.string.mod_backdrop_grey),
				res.getText(R.string.mod_backdrop_black),
				res.getText(R.string.mod_backdrop_green)};
		StudioItemConstants.ItemTypes[] itemids = {
				ItemTypes.BG_WHITE_BACKDROP,
				ItemTypes.BG_GREY_BACKDROP,
				ItemTypes.BG_BLACK_BACKDROP,				
				ItemTypes.BG_GREEN_BACKDROP};
		builder.setTitle(R.string.resolve_selectbackground);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	StudioItem newItem = mDiagramThread.addItem(itemids[item]);
    			// Unlike the other item dialogs, the new item is lowered right after it is added.
    			mDiagramView.lowerItem(newItem);
		    }
		});
		Dialog dialog = builder.create();
		return dialog;
	}

	/**
	 * Five strobe modifiers, mapped one to one by position.
	 */
	private Dialog createDlgSelectStrobe(Resources res) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		CharSequence[] items = { 
				res.getText(R.string.mod_bare),
				res.getText(R.string.mod_grid),
				res.getText(R.string.mod_barndoor),
				res.getText(R.string.mod_snoot),
				res.getText(R.string.mod_ringflash)};
		StudioItemConstants.ItemTypes[] itemids = {
				StudioItemConstants.ItemTypes.STROBE_BARE,
				StudioItemConstants.ItemTypes.STROBE_GRIDDED,
				StudioItemConstants.ItemTypes.STROBE_BARNDOOR,				
				StudioItemConstants.ItemTypes.STROBE_SNOOTED,
				StudioItemConstants.ItemTypes.STROBE_RINGFLASH};
		builder.setTitle(R.string.resolve_selectstrobe);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	mDiagramThread.addItem(itemids[item]);
		    }
		});
		Dialog dialog = builder.create();
		return dialog;
	}
	
	/**
	 * Three BD variants, reusing the bare and grid labels of the strobe dialog.
	 */
	private Dialog createDlgSelectBD(Resources res) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		CharSequence[] items = { 
				res.getText(R.string.mod_bare),
				res.getText(R.string.mod_grid),
				res.getText(R.string.mod_sock)};
		StudioItemConstants.ItemTypes[] itemids = {
				StudioItemConstants.ItemTypes.BD,
				StudioItemConstants.ItemTypes.BD_GRIDDED,
				StudioItemConstants.ItemTypes.BD_SOCKED};
		builder.setTitle(R.string.resolve_selectbd);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	mDiagramThread.addItem(itemids[item]);
		    }
		});
		Dialog dialog = builder.create();
		return dialog;
	}
	
	/**
	 * Six subjects, mapped one to one by position.
	 */
	private Dialog createDlgSelectModel(Resources res) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		CharSequence[] items = { 
				res.getText(R.string.mod_model_male),
				res.getText(R.string.mod_model_female),
				res.getText(R.string.mod_model_flower),
				res.getText(R.string.mod_model_food),
				res.getText(R.string.mod_model_car),
				res.getText(R.string.mod_model_motorcycle)};
		StudioItemConstants.ItemTypes[] itemids = {
				StudioItemConstants.ItemTypes.MODEL_MALE_TOP,
				StudioItemConstants.ItemTypes.MODEL_FEMALE_TOP,
				StudioItemConstants.ItemTypes.MODEL_FLOWER,				
				StudioItemConstants.ItemTypes.MODEL_FOOD,
				StudioItemConstants.ItemTypes.MODEL_CAR,
				StudioItemConstants.ItemTypes.MODEL_MOTORCYCLE};
		builder.setTitle(R.string.resolve_selectmodel);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	mDiagramThread.addItem(itemids[item]);
		    }
		});
		Dialog dialog = builder.create();
		return dialog;
	}

	/**
	 * Three hot lights, mapped one to one by position.
	 */
	private Dialog createDlgSelectHotlight(Resources res) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		CharSequence[] items = { 				
				res.getText(R.string.mod_hot_tungbulb),
				res.getText(R.string.mod_hot_tungbulb_reflector),
				res.getText(R.string.mod_hot_worklamp)};
		StudioItemConstants.ItemTypes[] itemids = {
				ItemTypes.HOTLIGHT_TUNGSTEN_BULB,
				ItemTypes.HOTLIGHT_TUNGSTEN_BULB_REFLECTOR,
				ItemTypes.HOTLIGHT_WORKLAMP};
		builder.setTitle(R.string.resolve_selecthotlight);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	mDiagramThread.addItem(itemids[item]);
		    }
		});
		Dialog dialog = builder.create();
		return dialog;
	}

	
	/**
	 * Runs on each show of a managed dialog, so the notes and custom ratio fields are refilled
	 * from the currently selected item every time; null values become empty text, and with no
	 * selection the field keeps its previous text.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
    	StudioItem item = null;
    	
    	switch(id) {
    	case DIALOG_ITEMINFO_ID:
			EditText editNotes = (EditText) dialog.findViewById(R.id.NotesText);
			item = mDiagramView.getSelectedItem();
			if (item != null) {
				String notes = item.getNotes();
				if (notes == null) {
					notes = "";
				}
				editNotes.setText(notes);
			}
    		break;
    	case DIALOG_CUSTOMRATIO_ID:
			EditText editPower = (EditText) dialog.findViewById(R.id.PowerText);
			item = mDiagramView.getSelectedItem();
			if (item != null) {
				String power = item.getCustomRatio();
				if (power == null) {
					power = "";
				}
				editPower.setText(power);
			}
    		break;
    	}
	}

	/**
	 * Title and project fields are filled only here, when the dialog is first built, and
	 * onPrepareDialog does not refresh them, so a reopened dialog shows the text its fields last
	 * held.
	 */
	private Dialog showDiagramInfoDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.edit_diagram_info);
        dialog.setTitle(R.string.resolve_edit_diagraminfo);

        // Update title & content fields in view with last saved
		EditText editTitle = (EditText) dialog.findViewById(R.id.TitleText);
		editTitle.setText(mDiagramTitle);
		EditText editProject = (EditText) dialog.findViewById(R.id.ProjectText);
		editProject.setText(mDiagramProjectName);
       
        Button btnOk = (Button) dialog.findViewById(R.id.SaveButton);
        btnOk.setOnClickListener(new OnClickListener() {
            @SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
                // Set new text
        		EditText editTitle = (EditText) v.getRootView().findViewById(R.id.TitleText);
        		mDiagramTitle = editTitle.getText().toString();
        		EditText editProject = (EditText) v.getRootView().findViewById(R.id.ProjectText);
        		mDiagramProjectName = editProject.getText().toString();
        		// Only marks the diagram changed; the values reach the provider when the diagram
        		// is saved.
        		mDiagramView.setDirty(true);
        		// This sets the activity's pending result, which a later save or discard replaces.
        		DiagramEdit.this.setResult(RESULT_OK);
                try {
                     DiagramEdit.this.dismissDialog(DIALOG_DIAGRAMINFO_ID);
                } catch (Exception ex) {
                     // Nothing to do, just no dialog to close ...
                }					
            }        	
        });
        Button btnCancel = (Button) dialog.findViewById(R.id.DiscardButton);
        btnCancel.setOnClickListener(new OnClickListener() {
            @SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
        		// Cancel leaves the title and project unchanged.
        		DiagramEdit.this.setResult(RESULT_CANCELED);
        		try {
                     DiagramEdit.this.dismissDialog(DIALOG_DIAGRAMINFO_ID);
                } catch (Exception ex) {
                     // Nothing to do, just no dialog to close ...
                }					
            }        	
        });
        return dialog;
	}
	
	/**
	 * The notes field is filled by onPrepareDialog; OK writes it to whichever item is selected at
	 * the moment of the click.
	 */
	private Dialog showItemInfoDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.edit_item_info);
        dialog.setTitle(R.string.resolve_edit_iteminfo);
       
        Button btnOk = (Button) dialog.findViewById(R.id.SaveButton);
        btnOk.setOnClickListener(new OnClickListener() {
            @SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
        		EditText editNotes = (EditText) v.getRootView().findViewById(R.id.NotesText);
                if (editNotes != null) {              	
                	if (editNotes.getText() != null) {
                		// The item selected when OK is pressed receives the notes, and the diagram
                		// is marked changed.
                		mDiagramView.getSelectedItem().setNotes(editNotes.getText().toString());
                		mDiagramView.setDirty(true);
                	}
                }
                DiagramEdit.this.setResult(RESULT_OK);
                try {
                     DiagramEdit.this.dismissDialog(DIALOG_ITEMINFO_ID);
                } catch (Exception ex) {
                     // Nothing to do, just no dialog to close ...
                }					
            }        	
        });
        Button btnCancel = (Button) dialog.findViewById(R.id.DiscardButton);
        btnCancel.setOnClickListener(new OnClickListener() {
            @SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
        		DiagramEdit.this.setResult(RESULT_CANCELED);
                try {
                     DiagramEdit.this.dismissDialog(DIALOG_ITEMINFO_ID);
                } catch (Exception ex) {
                     // Nothing to do, just no dialog to close ...
                }					
            }        	
        });
        return dialog;
	}
	
	/**
	 * OK passes -1 with the typed text, the value used for a custom ratio, as opposed to the 0 and
	 * power-of-two values from the ratio list.
	 */
	private Dialog showCustomRatioDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.edit_item_customratio);
        dialog.setTitle(R.string.resolve_edit_customratio);
       
        Button btnOk = (Button) dialog.findViewById(R.id.SaveButton);
        btnOk.setOnClickListener(new OnClickListener() {
            @SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
        		EditText editNotes = (EditText) v.getRootView().findViewById(R.id.PowerText);
        		mDiagramView.setSelectedPowerRatio(-1, editNotes.getText().toString());
                DiagramEdit.this.setResult(RESULT_OK);
                try {
                     DiagramEdit.this.dismissDialog(DIALOG_CUSTOMRATIO_ID);
                } catch (Exception ex) {
                     // Nothing to do, just no dialog to close ...
                }					
            }        	
        });
        Button btnCancel = (Button) dialog.findViewById(R.id.DiscardButton);
        btnCancel.setOnClickListener(new OnClickListener() {
            @SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
        		DiagramEdit.this.setResult(RESULT_CANCELED);
                try {
                     DiagramEdit.this.dismissDialog(DIALOG_CUSTOMRATIO_ID);
                } catch (Exception ex) {
                     // Nothing to do, just no dialog to close ...
                }					
            }        	
        });
        return dialog;
	}
}
