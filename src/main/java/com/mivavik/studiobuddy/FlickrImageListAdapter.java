package com.mivavik.studiobuddy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavik.studiobuddy.Flickr.Photo;
import com.mivavik.studiobuddy.Flickr.PhotoSize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows each Flickr photo as a flickrimage_list_item row: its thumbnail, fetched off the UI
 * thread, its title and its description.
 */
public class FlickrImageListAdapter extends ArrayAdapter<Photo> {
	private static final String TAG = "FlickrImageListAdapter";

	private final LayoutInflater mInflater;
	// Thumbnails already fetched, so rows scrolled back into view don't fetch again
	private final Map<Photo, Bitmap> mThumbnails = new HashMap<Photo, Bitmap>();

	public FlickrImageListAdapter(Context context, ArrayList<Photo> photos) {
		super(context, R.layout.flickrimage_list_item, photos);
		mInflater = LayoutInflater.from(context);
	}

	/** Adds an older page of photos at the end; a page that never came (null) adds nothing. */
	public void appendOlder(ArrayList<Photo> photos) {
		if (photos != null) {
			for (Photo photo : photos) {
				add(photo);
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = mInflater.inflate(R.layout.flickrimage_list_item, parent, false);
		}
		Photo photo = getItem(position);
		((TextView) row.findViewById(R.id.image_title)).setText(photo.getTitle());
		((TextView) row.findViewById(R.id.image_desc)).setText(photo.getDescription());

		ImageView image = (ImageView) row.findViewById(R.id.flickr_image);
		// The tag tells a recycled row's pending fetch that the row now shows another photo
		image.setTag(photo);
		Bitmap thumbnail = mThumbnails.get(photo);
		if (thumbnail != null) {
			image.setImageBitmap(thumbnail);
		} else {
			image.setImageResource(R.drawable.loading);
			new LoadThumbnailTask(image, photo).execute();
		}
		return row;
	}

	private class LoadThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
		private final ImageView mImage;
		private final Photo mPhoto;

		LoadThumbnailTask(ImageView image, Photo photo) {
			mImage = image;
			mPhoto = photo;
		}

		@Override
		protected Bitmap doInBackground(Void... args) {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				Flickr.get().downloadPhoto(mPhoto.getUrl(PhotoSize.THUMBNAIL), bytes);
				return BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size());
			} catch (IOException e) {
				Log.w(TAG, "Could not fetch thumbnail: " + e.getMessage());
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap thumbnail) {
			if (thumbnail != null) {
				mThumbnails.put(mPhoto, thumbnail);
				if (mImage.getTag() == mPhoto) {
					mImage.setImageBitmap(thumbnail);
				}
			}
		}
	}
}
