/*
 * Fetches one page of a Flickr user's public photos on a background thread and reports back
 * through a LoadMoreImagesResponder. loadingMoreImages is called before the request and
 * imagesLoaded with the photos afterwards, both on the main thread. The user, page size and page
 * number are fixed at construction, so each page needs a new task instance, and an AsyncTask runs
 * only once.
 */
package com.mivavik.studiobuddy;

import android.os.AsyncTask;

import com.mivavik.studiobuddy.Flickr.Photo;
import com.mivavik.studiobuddy.Flickr.PhotoList;
import com.mivavik.studiobuddy.Flickr.User;

import java.util.ArrayList;

public class LoadMoreFlickrImagesAsyncTask 
	extends AsyncTask<Void, Void, LoadMoreFlickrImagesAsyncTask.LoadMoreImagesResult> {

	public interface LoadMoreImagesResponder {
		void loadingMoreImages();
		void imagesLoaded(LoadMoreImagesResult result);
	}
	
	/**
	 * Non-static inner class, so each result holds a reference to the task that built it.
	 */
	public class LoadMoreImagesResult {
		public ArrayList<Photo> images;
		
		public LoadMoreImagesResult(ArrayList<Photo> images) {
			this.images = images;
		}
	}
	
	private LoadMoreImagesResponder responder;
	
	private User user;
	private int imagesPerPage;
	private int pageNum;

	
	public LoadMoreFlickrImagesAsyncTask(LoadMoreImagesResponder responder, 
			User user, int imagesPerPage, int pageNum)
	{
		this.responder = responder;
		this.user = user;
		this.imagesPerPage = imagesPerPage;
		this.pageNum = pageNum;
	}

	@Override
	protected LoadMoreImagesResult doInBackground(Void... params) {
		
		Flickr flickr = Flickr.get();
		// Page size and number go to Flickr exactly as the caller gave them, with no clamping.
		PhotoList photos = flickr.getPublicPhotos(user, imagesPerPage, pageNum);
		// Get an ArrayList of flickr photos
		ArrayList<Photo> images = photos.getPhotos();
		
		return new LoadMoreImagesResult(images);
	}
	
	  public void onPreExecute() {	  
	      responder.loadingMoreImages();
	  }
	  
	  public void onPostExecute(LoadMoreImagesResult result) {
		  responder.imagesLoaded(result);
	  }
	  
}
