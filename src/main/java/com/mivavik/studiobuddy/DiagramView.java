package com.mivavik.studiobuddy;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.mivavik.studiobuddy.StudioItemConstants.ItemTypes;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * View that displays the Studio Diagram
 */
public class DiagramView extends SurfaceView implements SurfaceHolder.Callback {
	
	class DiagramThread extends Thread implements SensorEventListener {
        
    	/**
    	 * Static State Constants
    	 */
        public static final int STATE_LOSE = 1;
        public static final int STATE_PAUSE = 2;
        public static final int STATE_READY = 3;
        public static final int STATE_RUNNING = 4;
        public static final int STATE_WIN = 5;
        
        /** Indicate whether the surface has been created & is ready to draw */
        private boolean mRun = false;

        /** Current state */
    	private int mMode;

		// TODO: could do something interactive with the sensor
    	float sensorx, sensory, sensorz;

        /** Message handler used by thread to notify the view that items are loaded */
        private Handler mHandler;

        /** The state of the keys */
        private boolean dDown;
        private boolean dLeft;
        private boolean dRight;
        private boolean dUp;
        private long mLastResizeTime;
        private long mLastRotationTime;

        /** Handle to the surface manager object we interact with */
        private SurfaceHolder mSurfaceHolder;

        /** Last time we updated the state */
    	private long mLastTime;

        public DiagramThread(SurfaceHolder surfaceHolder, Context context,
                Handler handler) {
            // get handles to some important objects
            mSurfaceHolder = surfaceHolder;
            mHandler = handler;
            mContext = context;
        }

        /**
         * Resets the update timers and sets the running state.
         */
        public void doStart() {
            synchronized (mSurfaceHolder) {
                mLastTime = System.currentTimeMillis() + 100;
                mLastRotationTime = mLastTime;
                setState(STATE_RUNNING);
            }
        }

        /**
         * Pauses the update & animation.
         */
        public void pause() {
            synchronized (mSurfaceHolder) {
                if (mMode == STATE_RUNNING) setState(STATE_PAUSE);
            }
        }

        @Override
        public void run() {
            while (mRun) {
                Canvas c = null;
                try {
                    // load any pending items on the drawing thread
                    if (mDiagramUri != null) {
                    	loadItemsFromDB(mDiagramUri);
                    	mDiagramUri = null;
                    }
                    if (mDiagramBundle != null) {
                    	loadItemsFromBundle(mDiagramBundle, mDiagramBundlePrefix, mDiagramNonConfItems);
                    	mDiagramBundle = null;
                    	mDiagramBundlePrefix = null;
                    	mDiagramNonConfItems = null;
                    }
                    
                    c = mSurfaceHolder.lockCanvas(null);
                    synchronized (mSurfaceHolder) {
                    	updateState();
                    	doDraw(c, true, true);
                    }
                } finally {
                    // do this in a finally so that if an exception is thrown
                    // during the above, we don't leave the surface in an
                    // inconsistent state
                    if (c != null) {
                        mSurfaceHolder.unlockCanvasAndPost(c);
                    }
                }
            }
        }

        /* Callback invoked when the sensor accuracy changes */
        @Override
        public void onAccuracyChanged(Sensor sensor,int accuracy){
        	
        }

        /* Callback invoked when the sensor values change */
        @Override
        public void onSensorChanged(SensorEvent event) {
        	sensorx = event.values[0];
        	sensory = event.values[1];
        	sensorz = event.values[2];
        }

        private void loadItemsFromDB(Uri uri) {
            String strDiagramId = uri.getPathSegments().get(1);
            int diagramId = Integer.parseInt(strDiagramId);
            DiagramProvider dp = new DiagramProvider();
        	Cursor cursor = dp.readItems(mContext, diagramId);
        	mItems.clear();
        	if (cursor != null) {
                if (cursor.moveToFirst()) {
		        	do {
		        		long id = cursor.getLong(0);
		        		String strItemType = cursor.getString(2);
		        		ItemTypes itemType = null;
		        	    try {
		        	    	itemType = ItemTypes.valueOf(strItemType);
		        	    } catch (IllegalArgumentException ex) {
		        	    	Log.d("loadItems", ex.getMessage());
		        	    }
		        		if (itemType != null) {
		        		    int xpos = (int) cursor.getFloat(3);
		        		    int ypos = (int) cursor.getFloat(4);
		        		    float rotation = cursor.getFloat(5);
		        		    float scale = cursor.getFloat(6);
		        		    int zorder = cursor.getInt(7);
		        		    int color = cursor.getInt(8);
		        		    String notes = cursor.getString(9);
		        		    int power = cursor.getInt(10);
		        		    int locked = cursor.getInt(11);
		        		    String custompower = cursor.getString(12);
		        		    StudioItem item = new StudioItem(itemType, mContext, xpos, ypos);
		        		    item.setRotation(rotation);
		            		item.setScale(scale);
		            		item.setDBID(id);
		        		    item.setZOrder(zorder);
		        		    item.setColor(color);
		        		    item.setNotes(notes);
		        		    item.setPowerRatio(power);
		        		    item.setCustomRatio(custompower);
		        		    item.setLockState(locked > 0);
		        		    mItems.add(item);
		        		}
		        	  } while (mRun && cursor.moveToNext());
		        	}
		            cursor.close();
        	}
    		dp.closeDirectDB();
    		sendDismissDlgMsg();
        }
        
        private void loadItemsFromBundle(Bundle bundle, String prefix, StudioItem[] items) {
        	synchronized (mItems) {
	        	if (items == null) {
	            	mItems.clear();
	            	int count = bundle.getInt(prefix+"numItems");
	            	if (count == 0) {
	            		Log.d("DiagramView", "No Items to load in bundle!");
	            	}
	            	for (int i = 0; i < count; ++i) {
	            		StudioItem item = StudioItem.loadFromBundle(mContext, bundle, prefix+i);
	            		mItems.add(item);
	            		if (!mRun) break;
	            	}
	        	} else {
	        		Log.d("DiagramView", "Loading "+items.length+" items from NonConfigurationInstance!");
	        		mItems.clear();
	            	for (int i = 0; i < items.length; ++i) {
	            		mItems.add(items[i]);
	            	}
	        	}
	        	if (bundle.containsKey(prefix+"selX")) {
	        		int selx = bundle.getInt(prefix+"selX");
	        		int sely = bundle.getInt(prefix+"selY");
	        		for (int i = 0; i < mItems.size(); ++i) {
	        			StudioItem item = mItems.get(i);
	        			if (item.getXPos() == selx && item.getYPos() == sely) {
	        				mSelectedItem = item;
	        				item.setSelected(true);
	        				if (bundle.containsKey(prefix+"rotating")) {
	        					item.setRotationMode(true);
	        				}
	        			}
	            		if (!mRun) break;
	        		}
	        	}
        	}
    		sendDismissDlgMsg();
        }

		private void sendDismissDlgMsg() {
    		Message msg = mHandler.obtainMessage();
            msg.what = MSG_ITEMSLOADED;
            mHandler.sendMessage(msg);
		}

        /**
         * Sets whether the surface has been created.
         * 
         * @param b true if the surface has been created
         */
        public void setRunning(boolean b) {
            mRun = b;
        }

        /**
         * Sets the current mode.
         * 
         * @param i one of the STATE_* constants
         */
        public void setState(int i) {
            synchronized (mSurfaceHolder) {
                setState(i, null);
            }
        }
        
        /**
         * Sets the mode. That is, whether we are running, paused, etc.
         * 
         * @param mode one of the STATE_* constants
         * @param message unused
         */
        public void setState(int mode, CharSequence message) {
            synchronized (mSurfaceHolder) {
                mMode = mode;
            }
        }

        /* Callback invoked when the surface dimensions change. */
        public void setSurfaceSize(int width, int height) {
            // synchronized to make sure these all change atomically
            synchronized (mSurfaceHolder) {
                mCanvasWidth = width;
                mCanvasHeight = height;
            }
        }

        /**
         * Resumes from a pause.
         */
        public void unpause() {
            // Move the real time clock up to now
            synchronized (mSurfaceHolder) {
                mLastTime = System.currentTimeMillis() + 100;
            }
        	setState(STATE_RUNNING);
        }

        /**
         * Handles a key-down event.
         * 
         * @param keyCode the key that was pressed
         * @param msg the original event object
         * @return true if the key was handled and consumed, or else false
         */
        boolean doKeyDown(int keyCode, KeyEvent msg) {
            boolean handled = false;
            synchronized (mSurfaceHolder) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    dRight = true;
                    handled = true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    dLeft = true;
                    handled = true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    dUp = true;
                    handled = true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    dDown = true;
                    handled = true;
                }
            }
            return handled;
        }

        /**
         * Handles a key-up event.
         * 
         * @param keyCode the key that was pressed
         * @param msg the original event object
         * @return true if the key was handled and consumed, or else false
         */
        boolean doKeyUp(int keyCode, KeyEvent msg) {
            boolean handled = false;
            synchronized (mSurfaceHolder) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    dRight = false;
                    handled = true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    dLeft = false;
                    handled = true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    dUp = false;
                    handled = true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    dDown = false;
                    handled = true;
                }
            }
            return handled;
        }
        
    	/**
    	 * Draws the app to the canvas.
    	 * @param canvas Platform drawing surface.
    	 */
        private void doDraw(Canvas canvas, boolean fShowUIChevrons, boolean fCheckRunState) {
        	if (canvas == null) return;
        	
        	mCanvasWidth = canvas.getWidth();
            mCanvasHeight = canvas.getHeight();

            if (fSetDefaultObjectPositions) {
    		    int middleX = mCanvasWidth / 2;
    		    int slrY = mCanvasHeight * 3/5;
    		    int modelY = mCanvasHeight * 1/5; 
            	for (StudioItem item : mItems) {
            		if (item.getItemType() == ItemTypes.CAMERA_DSLR) {
                        item.setPosition(middleX, slrY);
            		}
            		if (item.getItemType() == ItemTypes.MODEL_MALE_TOP) {
                        item.setPosition(middleX, modelY);
            		}
            	}
                // ok, don't keep doing this for all time..
            	fSetDefaultObjectPositions = false;
            }
            
            // Draw the background. Operations on the Canvas accumulate
            // so this is like clearing the screen.
            drawDiagramBackground(canvas);
            
            drawItems(canvas, fShowUIChevrons, fCheckRunState);

            // TODO: Draw the sensor info (show status of accelerometer?)
            drawSensorInfo(canvas);
            
            // draw promo footer text
            drawStudioBuddyFooter(canvas);
            
            // draw screen position indicators
            if (fShowUIChevrons) {
            	drawScreenIndicators(canvas);
            }
        }

		private void drawItems(Canvas canvas, boolean fShowUIChevrons, boolean fCheckRunState) {
			if (mItems != null) {
	            Paint paintCanvas = new Paint();
	            
	            StudioItem[] itemArray = mItems.toArray(new StudioItem[mItems.size()]);
                for (StudioItem item : itemArray) {
                	if (!mRun && fCheckRunState) {
                		Log.d(TAG, "drawItems aborting from thread shutdown request");
                		return;
                	}
                	item.draw(canvas, paintCanvas, fShowUIChevrons);
				}
			}
		}

		private void drawDiagramBackground(Canvas canvas) {
			canvas.drawARGB(255, 188,188,188);
            
            if (mGridSize > 0) {
	            Paint gridPaint = new Paint();
	            int gray = 0xFFA0A0A0;
	            gridPaint.setColor(gray);
	            gridPaint.setStyle(Paint.Style.STROKE);
	            DashPathEffect dashPath = new DashPathEffect(new float[]{2, 2}, 1);
	            gridPaint.setPathEffect(dashPath);
	            int i;
	            for (i = mGridSize; i < mCanvasWidth; i += mGridSize) {
	            	canvas.drawLine(i, 0, i, mCanvasHeight, gridPaint);
	            }
	            for (i = mGridSize; i < mCanvasHeight; i += mGridSize) {
	            	canvas.drawLine(0, i, mCanvasWidth, i, gridPaint);
	            }
            }
		}

		private void drawScreenIndicators(Canvas canvas) {
			Resources res = getResources();
            Drawable lefticon = res.getDrawable(R.drawable.screen_nonempty_selected);
            Drawable middleicon = res.getDrawable(hasBTSPhoto ? R.drawable.screen_nonempty : R.drawable.screen_empty);
            // TODO: what if more than two photos?  find something more clever to do w/ the rightmost position
            Drawable righticon =  res.getDrawable(!hasResultPhoto ? R.drawable.screen_empty : R.drawable.screen_nonempty);
            
            int width = lefticon.getIntrinsicWidth();
            int height = lefticon.getIntrinsicWidth();
            int centeradj = (mCanvasWidth - width) / 2;
            int yoffset = 0;
            lefticon.setBounds(centeradj-width-2, yoffset, centeradj-2, yoffset+height);
            lefticon.draw(canvas);
            middleicon.setBounds(centeradj,yoffset, centeradj+width,yoffset+height);
            middleicon.draw(canvas);
            righticon.setBounds(centeradj+width+2,yoffset, centeradj+width+2+width,yoffset+height);
            righticon.draw(canvas);
    	}
		
		/** 
		 * Draw footer text centered at the bottom of the workspace
		 */
		private void drawStudioBuddyFooter(Canvas canvas) {
			Paint txtColor = new Paint();
	        txtColor.setAntiAlias(true);

            // measure the footer text
			// TODO: read from resources
			String footer = "Created w/ StudioBuddy";
			if (customFooter != null && customFooter.length() > 0) {
				// TODO: append custom footer text
			}
			
            Rect bounds = new Rect();
            txtColor.getTextBounds(footer, 0, footer.length(), bounds);
            
            // draw it centered in the bottom margin
            int xoffset = (mCanvasWidth - bounds.right) / 2;
			canvas.drawText(footer, xoffset, mCanvasHeight-5, txtColor);
	         
		}
		
		private void drawSensorInfo(Canvas canvas) {
		}
		
	    /**
	     * Update state: moves or rotates the selected item according to
	     * the pressed direction keys.
	     */
	    private void updateState() {
	        long now = System.currentTimeMillis();

	        if (mLastTime > now - 100) return;
	        mLastTime = now;

	        if (mSelectedItem != null) {
				if (dUp || dDown || dLeft || dRight) {
					mDirty = true;
				}
				if (dUp) {
					mSelectedItem.adjustY(-5, mCanvasHeight);
				}
				if (dDown) {
					mSelectedItem.adjustY(5, mCanvasHeight);
				}
				if (dLeft) {
					if (mSelectedItem.isRotationMode()) {
						mSelectedItem.adjustRotation(-15);
					} else {
						mSelectedItem.adjustX(-5, mCanvasWidth);
					}
				}
				if (dRight) {
					if (mSelectedItem.isRotationMode()) {
						mSelectedItem.adjustRotation(15);
					} else {
						mSelectedItem.adjustX(5, mCanvasWidth);
					}
				}
	        }
	   }
	    
		public void rotateSelected(float deltax, float deltay) {
			long now = System.currentTimeMillis();
			if (mLastRotationTime > now - 100) return;

			mLastRotationTime = now;
			
			if (mSelectedItem != null) {
				if (mSelectedItem.isRotationMode()) {
					// TODO: make this configurable?  inverting/"glass mode"
					if (deltay < 0) {
						mSelectedItem.adjustRotation(-15);
					} else if (deltay > 0) {
						mSelectedItem.adjustRotation(15);
					}
					mDirty = true;
				}
			}
		}
		
		public void rotateSelected(int degrees) {
			if (mSelectedItem != null) {
				mSelectedItem.adjustRotation(degrees);
				mDirty = true;
			}
		}
		
		public void resizeSelected(float deltax, float deltay) {
			long now = System.currentTimeMillis();
			if (mLastResizeTime > now - 100) return;

			mLastResizeTime = now;
			
			if (mSelectedItem != null) {
				if (mSelectedItem.isResizeMode()) {
					// TODO: make this configurable?  inverting/"glass mode"
					if (deltay < 0) {
						mSelectedItem.adjustSize(0.1f);
					} else if (deltay > 0) {
						mSelectedItem.adjustSize(-0.1f);
					}
					mDirty = true;
				}
			}
		}
	
		public boolean moveSelected(float x, float y) {
			boolean fMoved = false;
			long now = System.currentTimeMillis();
			if (mLastRotationTime > now - 50) return fMoved;

			mLastRotationTime = now;
			
			if (mSelectedItem != null) {
				if (!mSelectedItem.isTransformMode()) {
					mSelectedItem.setPosition((int)x,(int)y);
					mDirty = true;
	 				fMoved = true;
	 			}
			}
			return fMoved;
		}
	
		public boolean onMinusButton(float x, float y) {
			
			return x < 40 && y < 40;
		}
		
		public boolean onPlusButton(float x, float y) {
			return x > mCanvasWidth-40 && y < 40;
		}


		public StudioItem addItem(ItemTypes itemtype) {
			// TODO: take a cue from drawing programs (e.g. paint.net/illustrator)
			// new items appear in the middle of the first screen (TBD)
			// then the user drags to move the item to the "right place".
			// in the interim, place the new item in the middle of the screen.
			// also, maybe it's better to use the one-shot touch listeners instead of "select"
			// and have the item center on the user's finger and have them slide into place *that* way?
	       	StudioItem item = new StudioItem(itemtype, mContext, mCanvasWidth/2, mCanvasHeight/2);
	       	synchronized (mItems) {
	       		mItems.add(item);
	       	}
	       	mDirty = true;
	   		return item;
		}

		/**
		 * send the given jpeg diagram as an email
		 * @param file
		 * @throws IOException 
		 */
		public void emailDiagram(final File file, String subject, String body) throws IOException {
			
			Uri uri = Uri.fromFile(file);
 
			Intent i = new Intent(Intent.ACTION_SEND);
			
			i.putExtra(Intent.EXTRA_SUBJECT, subject);
			i.putExtra(Intent.EXTRA_TEXT, body);
			
			i.setType("image/jpg"); 
			i.putExtra(Intent.EXTRA_STREAM, uri);
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

	        mContext.startActivity(Intent.createChooser(i, getResources().getString(R.string.resolve_send_email)));
		}
		
		/** 
		 * Write view to a filesystem & return a file handle
		 * Given the sizes of diagrams needed to be shareable,
		 * this should absolutely *NOT* be done in the UI thread.
		 * @param bmBTS 
		 * @param bmResult 
		 * @return File to jpeg
		 * @throws IOException 
		 * @throws FileNotFoundException 
		 */
		protected File saveDiagramFile(Bitmap bmBTS, Bitmap bmResult) throws FileNotFoundException, IOException {
			// calc bitmap size based on width
			int width = mCanvasWidth;
			int height = mCanvasHeight;
			if (bmBTS != null) width += bmBTS.getWidth();
			if (bmResult != null) width += bmResult.getWidth();

			int xoffset = mCanvasWidth;
			Bitmap bitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			doDraw(canvas, false, false);
			// doDraw took the width of the whole picture; the diagram keeps its own
			mCanvasWidth = xoffset;
			
			Paint paintBitmap = new Paint();
			Resources res = getResources();
			if (bmBTS != null) {
				int bmwidth = bmBTS.getWidth();
				int bmheight = bmBTS.getHeight();
				canvas.drawBitmap(bmBTS, xoffset, 0, paintBitmap);
				String footer = (String)res.getText(R.string.label_share_BTS);
				drawPhotoFooter(footer, canvas, xoffset, res, bmwidth, bmheight);
				// move to next
				xoffset += bmwidth;
			}
			if (bmResult != null) {
				int bmwidth = bmResult.getWidth();
				int bmheight = bmResult.getHeight();
				canvas.drawBitmap(bmResult, xoffset, 0, paintBitmap);
				String footer = (String)res.getText(R.string.label_share_Result);
				drawPhotoFooter(footer, canvas, xoffset, res, bmwidth, bmheight);
			}
			
			String tempfile = getDiagramFilepath();
			FileOutputStream os = new FileOutputStream(tempfile);
			File file = new File(tempfile);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
				os.flush();
			} finally {
				os.close();
			}
			return file;
		}

		/**
		 * Save a thumbnail to the file system
		 * @param diagramUri
		 * @return Thumbnail image file handle
		 * @throws IOException 
		 * @throws FileNotFoundException 
		 */
		public File saveDiagramThumbnail(String diagramUri) throws FileNotFoundException, IOException {
			Bitmap bitmap = Bitmap.createBitmap(mCanvasWidth,mCanvasHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			doDraw(canvas, false, false);
			Matrix rotateMatrix = new Matrix();
			final int THHEIGHT = 64;
			final int THWIDTH = 64;
			// use the smaller scale so the whole diagram fits the thumbnail
			float newscalex = (float) THWIDTH/mCanvasWidth;
			float newscaley = (float) THHEIGHT/mCanvasHeight;
			if (newscalex < newscaley) newscaley = newscalex;
			rotateMatrix.postScale(newscaley, newscaley);
			Bitmap thumbnailBitmap = Bitmap.createBitmap(bitmap, 0, 0, mCanvasWidth, mCanvasHeight, rotateMatrix, false);
			Uri uri = Uri.parse(diagramUri);
			String tempfile = getThumbnailFilepath(uri.getLastPathSegment());
			FileOutputStream os = new FileOutputStream(tempfile);
			File file = new File(tempfile);
			try {
				thumbnailBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
				os.flush();
			} finally {
				os.close();
			}
			return file;
		}

		private void drawPhotoFooter(String footer, Canvas canvas, int xoffset, Resources res, int bmwidth, int bmheight) {
			Paint txtColor = new Paint();
	        txtColor.setAntiAlias(true);

            // measure the footer text
            Rect bounds = new Rect();
            txtColor.getTextBounds(footer, 0, footer.length(), bounds);
            
            // draw it centered below the photo
            int txtxoffset = (bmwidth - bounds.right) / 2;
			canvas.drawText(footer, xoffset+txtxoffset, bmheight+10, txtColor);
		}

		protected String getDiagramFilepath() {
			File storageDir = getStorageDir();
			File dataDir = new File(storageDir+File.separator+"StudioBuddy"+File.separator+".Diagram"+File.separator);
			dataDir.mkdirs();
			String tempfile = dataDir+File.separator+"StudioBuddyDiagram.jpg";
			return tempfile;
		}
		
		protected File getWebCacheDir() {
			File storageDir = getStorageDir();
			File dataDir = new File(storageDir+File.separator+"StudioBuddy"+File.separator+".WebCache"+File.separator);
			dataDir.mkdirs();
			return dataDir;
		}
		
		protected File getPicasaCacheDir() {
			File storageDir = getStorageDir();
			File dataDir = new File(storageDir+File.separator+"StudioBuddy"+File.separator+".PicasaCache"+File.separator);
			dataDir.mkdirs();
			return dataDir;
		}
		
		protected String getThumbnailFilepath(String ID) {
			File storageDir = getStorageDir();
			File dataDir = new File(storageDir+File.separator+"StudioBuddy"+File.separator+".Thumbs"+File.separator);
			dataDir.mkdirs();
			String tempfile = dataDir+File.separator+ID+".png";
			return tempfile;
		}
		
		private File getStorageDir() {
			// store in the sdcard if possible but use the app dir if no sd card
			File datadir = Environment.getExternalStorageDirectory();
			if (!datadir.canWrite()) datadir = mContext.getFilesDir();
			return datadir;
		}

    }

	public static final String TAG = "DiagramView";

    /** Handle to the application context, used to e.g. fetch Drawables. */
    private Context mContext;

    /** The thread that actually draws the animation */
    private DiagramThread thread;

    private StudioItem mSelectedItem = null;

	float deltaX = 0;
	float deltaY = 0;

	private boolean fSetDefaultObjectPositions = false;
	
    private int mCanvasWidth;
    private int mCanvasHeight;
	private List<StudioItem> mItems = null;
	private int mGridSize = 0;

	private boolean mDirty = false;
	private static final int MSG_ITEMSLOADED = 1;

	private SurfaceHolder mHolder;

	private Dialog mLoadingDialog = null;

	private Bundle mDiagramBundle = null;
	
	private String mDiagramBundlePrefix = null;
	
	private StudioItem[] mDiagramNonConfItems = null;
	
	private Uri mDiagramUri = null;
	
	private String customFooter = null;
	
	private boolean hasBTSPhoto = false;
	private boolean hasResultPhoto = false;
	
	public DiagramView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // register our interest in hearing about changes to our surface
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        
    	// patch up some objects
    	mItems = Collections.synchronizedList(new ArrayList<StudioItem>());
        mContext = context;
        mHolder = holder;
       	createDrawingThread();
        
        // let android give us key events
        setFocusable(true); 

        //TODO: double-click == zoom to max for selected item!  default to F
        //TODO: remember things like selected items, lighting powers, etc.
    }
    
    public void createDrawingThread() {
        // the handler dismisses the loading dialog once items are loaded
        thread = new DiagramThread(mHolder, mContext, 
                new Handler() {
                    @Override
                    public void handleMessage(Message m) {
                    	switch (m.what) {
                    	case MSG_ITEMSLOADED: 
                    		dismissWaitDialog();
                    		break;
                    	default:
                    		break;
                    	}
                    }
                });
    }
    
    /**
     * Fetches the drawing thread corresponding to this view.
     * 
     * @return the drawing thread
     */
    public DiagramThread getThread() {
        return thread;
    }

    /**
     * Standard override to get key-press events.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        return thread.doKeyDown(keyCode, msg);
    }

    /**
     * Standard override to get key-up events.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        return thread.doKeyUp(keyCode, msg);
    }
    
    @Override
    public boolean onTrackballEvent(MotionEvent me) {
    	/* TODO: its not all good news with the trackball
    	 * if the button is lifted and a stray event is fired,
    	 * all of the selected items start moving around.
    	 */
    	boolean handled = true;
    	if (me.getAction() == MotionEvent.ACTION_MOVE &&
    		mSelectedItem != null) {
    		float deltax = me.getX();
    		float deltay = me.getY();
    		Log.d("TRACKBALL", "deltaX:" + deltax +" deltaY: "+deltay);
    		
    		if (mSelectedItem.isRotationMode()) {
    			if (deltax > 0.1f) {
    				mSelectedItem.adjustRotation(15);
    				mDirty = true;
    			} else if (deltax < -0.1f) {
    				mSelectedItem.adjustRotation(-15);
    				mDirty = true;
    			}
    		} else {
	    		if (deltax > 0.1f) {
	    			mSelectedItem.adjustX(2,  mCanvasWidth);
	    			mDirty = true;
	    		} else if (deltax < -0.1f) {
	    			mSelectedItem.adjustX(-2, mCanvasWidth);
	    			mDirty = true;
	    		}
	    		if (deltay > 0.1f) {
	    			mSelectedItem.adjustY(2, mCanvasHeight);
	    			mDirty = true;
	    		} else if (deltay < -0.1f) {
	    			mSelectedItem.adjustY(-2, mCanvasHeight);
	    			mDirty = true;
	    		}
    		}
        } else {
        	handled = super.onTrackballEvent(me);
        }
    	return handled;    
    }
    
    /* Callback invoked when the window gains or loses focus */
    @Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
    }

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
        thread.setSurfaceSize(width, height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		/*
		 * The thread itself is single-use, so when the surface is
		 * recreated after being destroyed a new thread is created.
		 */
		Thread.State threadstate = thread.getState();
		if (threadstate == Thread.State.TERMINATED) {
			// create a new drawing thread to just re-use the existing surface
			createDrawingThread();
		}

		// start the drawing thread
        thread.setRunning(true);
        thread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
        // tell the thread to shut down and wait for it to finish
    	boolean retry = true;
        thread.setRunning(false);
    	while (retry) {
            try {
                thread.join();
                retry = false;
            } catch (InterruptedException e) {
                Log.w(TAG, "Interrupted waiting for thread to finish!");
            }
    	}

    	dismissWaitDialog();
	}

	public void selectItemAt(float x, float y) {
		mSelectedItem = null;
		
		if (mItems != null) {
			StudioItem[] itemArray = mItems.toArray(new StudioItem[mItems.size()]);
			boolean fFound = false;
			int arrayend = itemArray.length-1;
			for (int i = arrayend; i >= 0; --i) {
				StudioItem item = itemArray[i];
				if (item.hitTest((int)x,(int)y)) {
					if (!fFound) {
						mSelectedItem = item;
						fFound = true;
					} else {
						item.setSelected(false);
					}
				}
			}
		}
	}

	public void releaseItem() {
		if (mSelectedItem != null) {
			mSelectedItem.releaseItem();
		}
	}

	public boolean isItemSelected() {
		return mSelectedItem != null;
	}

	public boolean isItemSelectedRotating() {
		return mSelectedItem != null &&
			   mSelectedItem.isRotationMode();
	}

	public boolean isItemSelectedResizing() {
		return mSelectedItem != null &&
			   mSelectedItem.isResizeMode();
	}


	public void enableRotateSelectedItem() {
		if (mSelectedItem != null) {
			mSelectedItem.setRotationMode(true);
		}
	}

	public void deleteSelected() {
		if (mSelectedItem != null) {
			synchronized (mItems) {
				mItems.remove(mSelectedItem);
				mSelectedItem = null;
			}
			mDirty = true;
		}
	}

	public void lowerSelected() {
		if (mSelectedItem != null) {
			lowerItem(mSelectedItem);
		}
	}

	public void lowerItem(StudioItem selectedItem) {
		synchronized (mItems) {
			mItems.remove(selectedItem);
			mItems.add(0,selectedItem);
		}
		mDirty = true;
	}
	
	public void saveItemsToDB(Uri uri) {
        String strDiagramId = uri.getPathSegments().get(1);
        int diagramId = Integer.parseInt(strDiagramId);
        DiagramProvider dp = new DiagramProvider();
        dp.updateItems(mContext, diagramId, mItems);
        mDirty = false;
	}
	
	/**
	 * Queue the diagram for loading; the drawing thread reads the items.
	 * @param uri
	 */
	public void loadItemsFromDB(Uri uri) {
		mDiagramUri = uri;
	}

	/**
	 * Queue bundle data for loading; the drawing thread reads the items.
	 * @param data
	 * @param prefix
	 * @param nciItems 
	 */
	public void loadItemsFromBundle(Bundle data, String prefix, StudioItem[] nciItems) {
		if (mDiagramBundle == null) {
			mDiagramBundle = data;
			mDiagramBundlePrefix = prefix;
			mDiagramNonConfItems = nciItems;
			// Share and Back draw and save the items before the thread runs, which a photo page delays
			if (nciItems != null) Collections.addAll(mItems, nciItems);
		}
	}

	/**
	 * Return the items as an array for the non-configuration instance
	 * @return the items, or null if there are none
	 */
	public StudioItem[] getNCItems() {
		StudioItem[] nciItems;
		if (mItems.size() == 0) {
			nciItems = null;
		} else {
			nciItems = new StudioItem[mItems.size()];
			for (int i = 0; i < mItems.size(); ++i) {
				nciItems[i] = mItems.get(i);
			}
		}
		return nciItems;
	}
    
    public void saveItemsToBundle(Bundle bundle, String prefix) {
		synchronized (mItems) {
			if (mItems.size() == 0) {
				Log.w(TAG, "Nothing to save in saveItemsToBundle.  #Items is zero!!!");
				if (mDiagramNonConfItems != null) {
					Log.w(TAG, "Resaving "+mDiagramNonConfItems.length+ " from NCI data!");
					for (int i = 0; i < mDiagramNonConfItems.length; ++i) {
						mItems.add(mDiagramNonConfItems[i]);
					}
				}
			}
			bundle.putInt(prefix+"numItems", mItems.size());
			for (int i = 0; i < mItems.size(); ++i) {
				StudioItem item = mItems.get(i);
				item.saveToBundle(bundle, prefix+i);
			}
			if (mSelectedItem != null) {
				bundle.putInt(prefix+"selX", mSelectedItem.getXPos());
				bundle.putInt(prefix+"selY", mSelectedItem.getYPos());
				if (mSelectedItem.isRotationMode()) {
					bundle.putBoolean(prefix+"rotating", true);
				}
			}
		}
	}
	
	/**
	 * Handle dialog dismissal: needs to acquire a synch lock on the Dialog instance
	 */
	private void dismissWaitDialog() {
		if (mLoadingDialog != null) {
			synchronized (mLoadingDialog) {
				if (mLoadingDialog.isShowing()) {
					mLoadingDialog.dismiss();
				}
				mLoadingDialog = null;
			}
		}
		
	}

	public void defaultItems() {
        fSetDefaultObjectPositions = true;

        mItems.clear();
    	StudioItem dslr = new StudioItem(StudioItemConstants.ItemTypes.CAMERA_DSLR, mContext);
    	mItems.add(dslr);
    	
    	StudioItem model = new StudioItem(StudioItemConstants.ItemTypes.MODEL_MALE_TOP, mContext);
    	mItems.add(model);

    	dismissWaitDialog();
	}

	public int getNumLightSources() {
		int count = 0;
		for (StudioItem item : mItems) {
			if (StudioItemConstants.isLightSource(item.getItemType())) {
				++count;
			}
		}
		return count;
	}

	public void setLoadingDialog(Dialog dlg) {
		mLoadingDialog = dlg;
	}

	public void setSelectedPowerRatio(int ratio, String customratio) {
		if (mSelectedItem != null) {
			mSelectedItem.setPowerRatio(ratio);
			mSelectedItem.setCustomRatio(customratio);
			mDirty = true;
		}
	}

	public boolean isItemSelectedLightSource() {
		return mSelectedItem!=null ? 
				StudioItemConstants.isLightSource(mSelectedItem.getItemType()) : 
					false;
	}

	public StudioItem getSelectedItem() {
		return mSelectedItem;
	}

	public void setGridSize(int size) {
		mGridSize = size;
	}

	public boolean hasChanged() {
		return mDirty;
	}

	public void setDirty(boolean b) {
		mDirty = b;
	}

	public void setCustomFooter(String footer) {
		customFooter = footer; 
	}

	public void toggleLockSelected() {
		if (mSelectedItem != null) {
			mSelectedItem.setLockState(!mSelectedItem.isLocked());
			mDirty = true;
		}
	}

	public void setHasBTSPhoto(boolean flag) {
		hasBTSPhoto = flag;
	}

	public void setHasResultPhoto(boolean flag) {
		hasResultPhoto = flag;
	}
}
