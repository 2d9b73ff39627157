/*
 * Lets the user pick one photo from a Flickr user's public photos and returns its medium-size URL
 * to the caller under the "url" extra. The user id comes from default shared preferences. When no
 * id is stored, a dialog asks for a user name, and CheckFlickrUserTask resolves it, stores it and
 * reloads the list. The first page is fetched on a plain thread, which posts
 * finishedLoadingListTask back through the main-thread handler to install the adapter and the
 * footer row. Later pages come from LoadMoreFlickrImagesAsyncTask, started by scrolling to the end
 * or tapping the footer, and imagesLoaded appends them. mIsLoading gates the scroll and footer
 * triggers, and mCurrentPage, mIsLoading and flickrUser survive recreation through the saved
 * bundle.
 */
package com.mivavik.studiobuddy;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.mivavik.studiobuddy.Flickr.Photo;
import com.mivavik.studiobuddy.Flickr.PhotoList;
import com.mivavik.studiobuddy.Flickr.PhotoSize;
import com.mivavik.studiobuddy.LoadMoreFlickrImagesAsyncTask.LoadMoreImagesResponder;

import java.util.ArrayList;

public class FlickrImagePick extends ListActivity
	implements LoadMoreImagesResponder, OnScrollListener {
	private static final String TAG = "FlickrImagePick";

	/**
	 * Used with showDialog, onCreateDialog, onPrepareDialog and dismissDialog, so the activity
	 * builds the user dialog once and reuses it.
	 */
	private static final int DIALOG_GETUSER_ID = 1;
	
	private static final int MENU_GETUSER_ID = Menu.FIRST;
	
	/**
	 * Key of the extra that carries the picked photo's URL in the result intent.
	 */
	public static final String PhotoUrlResult = "url";
	private FlickrImageListAdapter	adapter;
	protected ProgressDialog progressDialog;
	
	// -------  scroll stuff ----------
	private LinearLayout headerView;
	private LinearLayout footerView;
	/**
	 * Page number last requested from Flickr, counted from 1; a new user resets it to 1, and
	 * loadNewerItems never lets it go below 1.
	 */
	private int mCurrentPage = 1;
	/**
	 * The same page size goes to the first load and to every later page load.
	 */
	private int imagesPerPage = 10;
	private static final String BUNDLE_FLICKR_USER = "flickrUser";
	private static final String BUNDLE_KEY_CURRENT_PAGE="curPage";
	private static final String BUNDLE_KEY_IS_LOADING="isLoading";
	
	/**
	 * Stays null until it is set from preferences, the saved bundle or a successful lookup; while
	 * it is null, onResume loads nothing.
	 */
	private Flickr.User flickrUser = null;
	/**
	 * Cached from onScroll, because onScrollStateChanged does not receive the item count; the
	 * footer row is included in it.
	 */
	private int mTotalItemCount = 0;
	/**
	 * Set when a page load starts, and cleared by imagesLoaded or by a full reload in
	 * finishedLoadingList.
	 */
	private boolean mIsLoading = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before any content is set; it enables the title-bar spinner that
		// loadingMoreImages and imagesLoaded switch.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		// Only the page, the flag and the user are restored. The new instance has no adapter, so
		// onResume refetches page mCurrentPage from scratch.
		if ( savedInstanceState != null ) {
			mCurrentPage = savedInstanceState.getInt(BUNDLE_KEY_CURRENT_PAGE, 1);
			mIsLoading = savedInstanceState.getBoolean(BUNDLE_KEY_IS_LOADING, false);
			flickrUser = savedInstanceState.getParcelable(BUNDLE_FLICKR_USER);
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		
		Resources res = getResources();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		
		// When an id is stored, it replaces any flickrUser restored from the bundle on every
		// resume.
		String flickrID = prefs.getString((String)res.getText(R.string.pref_flickr_pick_userid), null);
		// With no stored id the dialog opens, but a flickrUser restored from the bundle still lets
		// the list load below.
		if ( flickrID == null ) {
        	showDialog(DIALOG_GETUSER_ID);
		}

		else {
			flickrUser = Flickr.User.fromId(flickrID);
		}
		
		// Without force, a list only loads when no adapter is set yet, so coming back to the
		// activity does not refetch.
		if ( flickrUser != null )
			loadListIfNotLoaded(false);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Header and footer rows arrive here like any photo row, so the clicked view is compared
		// first to tell them apart.
		if ( v.equals(headerView)) {
			// load more items at the top
			loadNewerItems();
		} else if ( v.equals(footerView)) {
			// load more items at the end, unless a page is on its way
			if ( !mIsLoading ) {
				footerView.setVisibility(View.VISIBLE);
				loadOlderItems();
			}
		} else {
			// Asking the ListView rather than the adapter keeps the position right even with
			// header rows in front.
			Photo photo = (Photo) getListView().getItemAtPosition(position);
			
			Intent resultIntent = new Intent();
			resultIntent.putExtra(PhotoUrlResult, photo.getUrl(PhotoSize.MEDIUM));
			setResult(RESULT_OK, resultIntent);
			
			finish();
		}
	}
	
	// stuff for loading the list of art from flickr stream
	private final Handler handler = new Handler();
	
	/**
	 * force is true after a user change, so the list reloads even when an adapter exists. The
	 * blocking progress dialog shown here is dismissed in finishedLoadingList, or in onDestroy if
	 * the activity goes first.
	 */
	private void loadListIfNotLoaded(boolean force) {

		if ( force==true || getListAdapter()==null ) {
			progressDialog = ProgressDialog.show(this, 
					getResources()
						.getString(R.string.label_loading_images_title), 
					getResources()
						.getString(R.string.label_loading_images_description));
	
			// The network fetch runs off the main thread; the adapter it builds is installed only
			// on the main thread, through the handler.
			Thread loadListItemsThread = new Thread(){
				@Override
				public void run(){
					loadListItems();
					// The line below will, when the list is fetched from the web site, queue an action on the main thread(UI)
					handler.post(finishedLoadingListTask);
				}
	
			};
			loadListItemsThread.start();
		}
	}


	/**
	 * Posted by the loader thread once loadListItems returns.
	 */
	private Runnable finishedLoadingListTask = new Runnable(){
		public void run(){
			finishedLoadingList();
		}
	};
	
	
	/**
	 * Runs on the worker thread and fetches page mCurrentPage. When getPhotos returns null, only a
	 * warning is logged and adapter keeps its earlier value, so finishedLoadingList installs that
	 * earlier list (null on the very first load).
	 */
	private void loadListItems() {
		
		Flickr flickr = Flickr.get();
		PhotoList photos = flickr.getPublicPhotos(flickrUser, imagesPerPage, mCurrentPage);
		// Get an ArrayList of flickr photos
		ArrayList<Photo> images = photos.getPhotos();
		
		if(images == null) {
			Log.w(TAG, "Couldn't find any photos!");
	    } else {

	    	// Create our list adapter
	    	adapter = new FlickrImageListAdapter(this, images);
	    }
	}
	
	protected void finishedLoadingList(){
		ListView pickrView = getListView();
		if ( pickrView != null ) {
			if ( footerView == null ) setLoadMoreViews();	// a reload after a user change keeps the one footer
			setListAdapter(adapter);
			pickrView.setSelection(1);	// to set listview to starting position
			// The list is loaded anew, so no older page is on its way to this activity, even when
			// one was before a rotation
			mIsLoading = false;
			
			// Closes the dialog opened in loadListIfNotLoaded.
			progressDialog.dismiss();
		}
	}
	

	/**
	 * A list load still running shows its progress dialog; it goes with the activity.
	 */
	@Override
	protected void onDestroy() {
		if ( progressDialog != null ) progressDialog.dismiss();
		super.onDestroy();
	}
	

	@Override
	public void loadingMoreImages() {
		// Called on the main thread by the page task's onPreExecute.
		setProgressBarIndeterminateVisibility(true);
	}
	
	@Override
	public void imagesLoaded(LoadMoreFlickrImagesAsyncTask.LoadMoreImagesResult result) {
		// Called on the main thread from the page task's onPostExecute. Every page is appended
		// through appendOlder, including one that loadNewerItems started.
		setProgressBarIndeterminateVisibility(false);
		footerView.setVisibility(View.INVISIBLE);
		adapter.appendOlder(result.images);
		mIsLoading = false;
	}
	
	/**
	 * Steps one page back. With mCurrentPage at 3, page 2 is requested; at 1 it drops to 0, is
	 * clamped back to 1, the header is hidden and nothing is requested.
	 */
	private void loadNewerItems() {
		mCurrentPage--;
		if ( mCurrentPage < 1 ) {
			mCurrentPage = 1;
			headerView.setVisibility(View.INVISIBLE);
		}
		else 
		{
			mIsLoading = true;
			new LoadMoreFlickrImagesAsyncTask(this, flickrUser, imagesPerPage, mCurrentPage).execute();
		}
	}
	
	/**
	 * Shows the footer as a loading row and requests the next page. From page 1 with 10 per page
	 * this asks for page 2, photos 11 to 20.
	 */
	private void loadOlderItems() {
		footerView.setVisibility(View.VISIBLE);
		mIsLoading = true;
		mCurrentPage++;

		new LoadMoreFlickrImagesAsyncTask(this, flickrUser, imagesPerPage, mCurrentPage).execute();
	}
	
	/**
	 * Called from finishedLoadingList before setListAdapter, because older ListView versions only
	 * accept footers added before the adapter.
	 */
	private void setLoadMoreViews() {
		final ListView pickrView = getListView(); 
		
		// Footer view
		footerView = new LinearLayout(getApplicationContext());
		footerView.setClickable(false);
		if ( pickrView != null ) {
			pickrView.addFooterView(footerView);
			View tv = LayoutInflater.from(getApplicationContext())
					.inflate(R.layout.item_loading, null);
			footerView.addView(tv, new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			// INVISIBLE keeps the row and its space in the list, so the footer is still the last
			// position that scroll detection looks for.
			footerView.setVisibility(View.INVISIBLE);
			// The scroll listener is registered only once the footer exists, so
			// onScrollStateChanged never meets a missing footer.
			pickrView.setOnScrollListener(this);
		}
	}


	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		mTotalItemCount = totalItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if ( !mIsLoading )
		{
            switch (scrollState) {
            case OnScrollListener.SCROLL_STATE_IDLE:
                // The end counts as reached when the last visible position is the final row. For
                // example, 10 photos plus the footer give a total of 11, and last position 10
                // triggers a load. The check for a count above 0 keeps an empty list from
                // matching.
                if (view.getLastVisiblePosition() >= mTotalItemCount - 1 && mTotalItemCount > 0) {
                	// Loads only after the footer is attached, which happens with the first list
                	// install.
                	if ( getListView().getFooterViewsCount() == 1 ) {
                		if ( !mIsLoading ) 
                			loadOlderItems();
                	}
                }
            }
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The photos themselves are not saved, only what is needed to refetch the same page.
		outState.putInt(BUNDLE_KEY_CURRENT_PAGE, mCurrentPage);
		outState.putBoolean(BUNDLE_KEY_IS_LOADING, mIsLoading);
		outState.putParcelable(BUNDLE_FLICKR_USER, flickrUser);
		
		super.onSaveInstanceState(outState);
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Unknown ids return null, so no dialog is shown for them.
		Dialog dialog=null;
		
		switch ( id ) {
		case DIALOG_GETUSER_ID:
			dialog = showGetUserDialog();
			break;
		}
		return dialog;
	}
	
	
	/**
	 * Only builds the dialog; the activity caches it from onCreateDialog and shows it through
	 * showDialog.
	 */
	private Dialog showGetUserDialog() {
		Dialog dialog = new Dialog(this);
		
		dialog.setContentView(R.layout.get_flickr_username);
		dialog.setTitle(R.string.resolve_set_flickr_streamname);
        
        Button btnOk = (Button)dialog.findViewById(R.id.OkButton);
          
        btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button's root view is the dialog's view tree, which holds the user name
				// field.
				EditText userName = (EditText)v.getRootView().findViewById(R.id.UsernameText);
				String flickrUsername = userName.getText().toString();
	            
				// The lookup runs off the main thread, and the dialog stays open until a user is
				// found.
				new CheckFlickrUserTask().execute(flickrUsername);
			}
        });
        
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch ( id ) {
		case DIALOG_GETUSER_ID:
			EditText text = (EditText)dialog.findViewById(R.id.UsernameText);
			// The cached dialog is reused, so the field is cleared each time it opens.
			text.setText("");
			break;
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		menu.add(0, MENU_GETUSER_ID, 0, R.string.menu_flickruser).setIcon(R.drawable.ic_menu_flickr);

		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning false for other items leaves them to the default handling.
		boolean handled = true;
		int menuid = item.getItemId();
		
		switch ( menuid ) {
		case MENU_GETUSER_ID:
			showDialog(DIALOG_GETUSER_ID);
			break;
		default:
			handled=false;
			break;
		}
		
		return handled;
	}
	
	
	/**
	 * flickrUser changes only when the lookup finds the user; a failed one shows the toast and
	 * keeps the user whose list is shown.
	 */
	class CheckFlickrUserTask extends AsyncTask<String,Void,Flickr.User> {
		@Override
		protected Flickr.User doInBackground(String... username) {
			Flickr flickr = Flickr.get();
			
			// Only the first argument is looked up.
			return flickr.findByUserName(username[0]);
		}
		
		@Override
		protected void onPostExecute(Flickr.User user) {
			
			if ( user == null ) {
				final int duration = Toast.LENGTH_LONG;

				Toast toast = Toast.makeText(getApplicationContext(), R.string.error_invalid_flickruser, duration);
				toast.show();
			}
			else 
			{
				flickrUser = user;
		    	Resources res = getResources();
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getBaseContext());
				Editor editPrefs = prefs.edit();
				// Storing the id makes the next onResume use this user instead of asking again.
				editPrefs.putString((String)res.getText(R.string.pref_flickr_pick_userid), flickrUser.getId());
				editPrefs.commit();
				
				// No data is attached here; picking a photo later calls setResult again with the
				// URL.
				setResult(RESULT_OK);
				
				// as this task can be possibly completed after the dialog was detached from the activity
				// we don't care if dismissDialog bombs, but at least don't crash the activity
				try {dismissDialog(DIALOG_GETUSER_ID);} catch (Exception dialogNotThereException) {}

				// need to refresh the view
				mCurrentPage = 1;
				// Page 1 of the new user is fetched even though an adapter already exists.
				loadListIfNotLoaded(true);
			}
		}
	}

}
