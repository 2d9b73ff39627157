/*
 * StudioItem is one placeable item on a canvas, drawn as a bitmap centred on (xPos, yPos), with
 * rotation, scale, a lock, selection, an optional power-ratio label and note text. Setters that
 * change appearance only set the dirty flag fPurgeBitmap, and draw rebuilds the cached bitmap
 * lazily before painting. While the item is selected and unlocked, draw records the resize and
 * rotate handle rectangles, and hitTest later reads them to enter a transform mode. So the handles
 * respond only after at least one draw while selected. saveToBundle and loadFromBundle round-trip
 * the persistent attributes under prefixed keys.
 */
package com.mivavik.studiobuddy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;

import com.mivavik.studiobuddy.StudioItemConstants.ItemTypes;

/**
 * Items compare by zOrder alone, so an ascending sort puts lower zOrder first; two items with
 * equal zOrder compare as 0 even if every other field differs.
 */
public class StudioItem implements Comparable<StudioItem>
{

	// standard UI sizes for components
	// these are in DIP so they are relatively conssitent regardless of
	// device
	private static final int DefaultDragSquareSize = 40;
	public static final int RotateButtonSize = 40;
	private static final float DEFAULT_TEXT_SIZE_DIP = 16.0f;
	/**
	 * These bounds are enforced only by adjustSize; setScale and loadFromBundle accept any scale
	 * as given.
	 */
	private static final float SCALE_MAX = 2.5f;
	private static final float SCALE_MIN = 0.5f;
	
	/**
	 * Base side of the handle squares, before the screen-size multipliers in the draw helpers;
	 * setUIScale replaces it.
	 */
	private int DragSquareSize = DefaultDragSquareSize;

	// device screen density scale
	// need to convert from DIP to device-specific pixel scale
	private float dipScale;
	
	/**
	 * The hdpi multiplier applies when the canvas exceeds 800 in either dimension but neither
	 * exceeds 1200; the xhdpi multiplier applies beyond that.
	 */
	private float hdpiDragButtonMultiplier = 1.5f;
	private float xhdpiDragButtonMultiplier = 2.0f;

	// object members
	private StudioItemConstants.ItemTypes itemType = null;
	private int zOrder = 0;
	private long dbid = 0;
	private float rotation = 0;
	private float scale = 1.0f;
	private int powerratio = 0;
	private String customratio = null;
	/**
	 * Cached rendered image, rebuilt by updateScaledBitmap whenever fPurgeBitmap is set at draw
	 * time.
	 */
	private Bitmap adjustedBitmap = null;
	private int imageWidth = 0;
	private int imageHeight = 0;
	/**
	 * Starts true so the first draw builds the bitmap; cleared only at the end of
	 * updateScaledBitmap.
	 */
	private boolean fPurgeBitmap = true;
	private boolean fLocked = false;
	private boolean fSelected = false;
	private boolean fRotating = false;
	private boolean fResizing = false;
	private int itemColor = 0;
	private String itemNotes = null;
	private int xPos = 0;
	private int yPos = 0;
	/**
	 * Half the rendered image size, because xPos/yPos mark the centre; stays 0 until the first
	 * draw.
	 */
	private int xOffset = 0;
	private int yOffset = 0;
	private int origWidth = 0;
	private int origHeight = 0;
	private Context mContext = null;

	/**
	 * Set only by the handle-drawing helpers and read by hitTest; null until the item has been
	 * drawn selected and unlocked.
	 */
	private Rect resizeDragRect = null;
	private Rect rotateDragRect = null;

	int defaultTextSize = 0;

	// constructor
	StudioItem(ItemTypes type, Context ctx)
	{
		itemType = type;
		mContext = ctx;
		initDefaultText(ctx);
	}

	// constructor
	StudioItem(ItemTypes type, Context ctx, int x, int y)
	{
		itemType = type;
		mContext = ctx;
		xPos = x;
		yPos = y;
		initDefaultText(ctx);
	}
	private void initDefaultText(Context ctx)
	{
		// initialize values from display density
		dipScale = ctx.getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel: density 1.5 gives 24.0 + 0.5, so 24; density 1.33 gives
		// 21.28 + 0.5, so 21.
		defaultTextSize = (int)((DEFAULT_TEXT_SIZE_DIP * dipScale) + 0.5f);
		
	}

	//
	// used to reset the context, like when the activity is re-created
	//
	public void setContext(Context ctx)
	{
		mContext = ctx;
	}

	@Override
	public int compareTo(StudioItem comparewith) 
	{
		
		return (zOrder < comparewith.zOrder) ? -1 : (zOrder > comparewith.zOrder) ? 1 : 0;
		
	}
	
	private void updateScaledBitmap()
	{

		Bitmap origBitmap;
		// A note has no resource image; its bitmap is rendered from the note text.
		if (itemType == ItemTypes.MISC_NOTE)
		{
			origBitmap = createNoteBitmap();
		}
		else {

			// tell engine it can purge bitmap if necessary
			BitmapFactory.Options opts = new BitmapFactory.Options();

			try 
			{
				// Sets inPurgeable by reflection so the call still works when the field is absent;
				// any exception is swallowed and decoding goes on without it.
				BitmapFactory.Options.class.getField("inPurgeable").set(opts, true);
			} catch (Exception e) { }

			int resID = StudioItemConstants.getResourceID(itemType);
			origBitmap = BitmapFactory.decodeResource(mContext.getResources(), resID, opts);
		}
		origWidth = origBitmap.getWidth();
		origHeight = origBitmap.getHeight();
		// A note skips the matrix because its scale is already applied through the text size in
		// drawNote.
		if ((scale == 1.0f && rotation == 0) || itemType == ItemTypes.MISC_NOTE)
		{
			// no scale or rotation, so just use the bitmap we got
			adjustedBitmap = origBitmap;
		}
		else {

			// perform rotation and scale
			Matrix rotateMatrix = new Matrix();
			// Rotation is applied first, then scale; createBitmap sizes the result to the
			// transformed bounds, so a 100x50 image at 90 degrees and scale 2 becomes 100 wide by
			// 200 tall.
			rotateMatrix.postRotate(rotation);
			rotateMatrix.postScale(scale, scale);

			adjustedBitmap = Bitmap.createBitmap(origBitmap, 0, 0, origWidth, origHeight, rotateMatrix, false);
		}

		imageWidth = adjustedBitmap.getWidth();
		imageHeight = adjustedBitmap.getHeight();
		// Integer halves: a 101-pixel-wide image gives an xOffset of 50.
		xOffset = (imageWidth / 2);
		yOffset = (imageHeight / 2);

		fPurgeBitmap = false;
	}

	private Bitmap createNoteBitmap()
	{
		// Writes the default text into itemNotes itself, so getNotes returns it after the first
		// draw.
		if (itemNotes == null) itemNotes = "Note:";

		return drawNote(null, 0, 0, null, true, 0xfffafad2, 0xff000000);
	}

	/**
	 * Has two modes: with a null canvas it creates a bitmap sized to the text, draws into it and
	 * returns it; with a canvas it draws at (xpos, ypos) there and returns null.
	 */
	private Bitmap drawNote(Paint annotationPaint, int xpos, int ypos, Canvas canvas, boolean fRoundRect, int colorRect, int colorText)
	{
		Paint annPaint = annotationPaint;
		if (annPaint == null)
		{
			annPaint = new Paint();
			annPaint.setTypeface(Typeface.DEFAULT_BOLD);
			annPaint.setColor(colorText);
			annPaint.setAntiAlias(true);
			// Truncated to int: 24 at scale 1.5 gives 36.
			int scaledTextSize = (int)(defaultTextSize * scale);
			annPaint.setTextSize(scaledTextSize);

		}

		// calculate size of text and flagbox
		int width = 0;
		int lineheight = 0;

		// String.split drops trailing empty strings; empty lines between text still add height but
		// are not drawn.
		String[] lines = itemNotes.split("\n");
		Rect textBounds;

		for(String line : lines)
		{
			if (line.length() > 0)
			{
				textBounds = new Rect();
				annPaint.getTextBounds(line, 0, line.length(), textBounds);
				// The widest right edge sets the box width; the tallest ascent (top is negative
				// above the baseline) sets a uniform line height.
				if (textBounds.right > width)
				{
					width = textBounds.right;
				}
				if (lineheight < Math.abs(textBounds.top))
				{
					lineheight = Math.abs(textBounds.top);
				}
			}
		}

		// Each line gets lineheight + 2, plus 4 padding: three lines at lineheight 17 give 57 + 4
		// = 61.
		int height = ((lineheight + 2) * lines.length);
		width += 4;
		height += 4;

		if (canvas == null)
		{
			// The 25-pixel minimum width applies only when a new bitmap is made.
			if (width < 25) width = 25;
		}

		// Keeps room for one line when lines is empty, as with notes made only of newlines.
		if (height < lineheight + 4) height = lineheight + 4;

		Bitmap annBitmap = null;
		Canvas drawCanvas = canvas;
		if (canvas == null)
		{
			// Bitmap requested, so create one
			annBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			drawCanvas = new Canvas(annBitmap);
		}

		// create rounded-rect to display note on
		Paint paintNote = new Paint();
		paintNote.setColor(colorRect);
		paintNote.setStyle(Paint.Style.FILL);

		if (fRoundRect)
		{			
			RectF rectBounds = new RectF();
			rectBounds.top = ypos;
			rectBounds.left = xpos;
			rectBounds.right = xpos+width;
			rectBounds.bottom = ypos+height;
			drawCanvas.drawRoundRect(rectBounds, 2f, 2f, paintNote);
		}
		else {
			drawCanvas.drawRect(xpos, ypos, width, height, paintNote);
		}

		for(int i = 0; i < lines.length; i++)
		{
			if (lines[i].length() > 0)
			{
				// Baseline of line i is ypos + (lineheight + 2) * i + lineheight + 2; at
				// lineheight 17 that is 19, 38, 57 below ypos.
				drawCanvas.drawText(lines[i], xpos + 2, (lineheight+2) * i + ypos + lineheight + 2, annPaint);
			}
		}
		return annBitmap;
	}

	public void setScale(float scaleRatio)
	{
		// set the scale, but don't resize the image yet
		scale = scaleRatio;
		// The image is rebuilt at the next draw, not here.
		fPurgeBitmap = true;

	}

	public void setUIScale(float scaleRatio)
	{
		// adjust for screen size
		DragSquareSize = (int) (DefaultDragSquareSize * scaleRatio);
	}

	public void setRotation(float rotAngle)
	{
		// set rotation but don't modify image yet
		rotation = rotAngle;
		fPurgeBitmap = true;
	}

	public void adjustRotation(int delta)
	{
		if (!fLocked)
		{
			rotation += delta;
			// Wrapping is not modular: 350 + 15 = 365 becomes 15, 5 - 15 = -10 becomes 345, and
			// exactly 360 stays 360.
			if (rotation > 360) rotation = 15;
			if (rotation < 0) rotation = 345;
			fPurgeBitmap = true;
		}

	}

	public void adjustSize(float delta)
	{
		if (!fLocked)
		{
			scale += delta;
			// Clamped rather than wrapped: 2.4 + 0.2 gives 2.5.
			if (scale > SCALE_MAX) scale = SCALE_MAX;
			if (scale < SCALE_MIN) scale = SCALE_MIN;
			fPurgeBitmap = true;
		}

	}

	public void setPosition(int x, int y)
	{
		if (!fLocked)
		{
			xPos = x;
			yPos = y;
		}
	}

	public void adjustX(int delta, int maxvalue)
	{
		if (!fLocked)
		{

			xPos += delta;
			// The clamp applies to the centre point, so up to half the image can still lie outside
			// the range.
			if (xPos < 0) xPos = 0;
			else if (xPos > maxvalue) xPos = maxvalue-1;

		}

	}

	public void adjustY(int delta, int maxvalue)
	{
		if (!fLocked)
		{
			yPos += delta;
			if (yPos < 0) yPos = 0;
			else if (yPos > maxvalue) yPos = maxvalue-1;

		}

	}

	public void setZOrder(int z)
	{
		zOrder = z;
	}

	public int getHeight()
	{
		// Reflects the last rendered bitmap; it is 0 before the first draw and lags any pending
		// scale or rotation change.
		return imageHeight;
	}

	public int getWidth()
	{
		return imageWidth;
	}

	public void draw(Canvas canvas, Paint paintCanvas, boolean fShowSelectedChevrons)
	{
		// Rebuilding first keeps xOffset/yOffset in step with the image drawn below.
		if (fPurgeBitmap)
		{
			// bitmap is out of date, so re-calc it here
			updateScaledBitmap();
		}

		int curXPos = xPos;
		int curYPos = yPos;
		int curXOffset = xOffset;
		int curYOffset = yOffset;

		// draw the image
		canvas.drawBitmap(adjustedBitmap, curXPos - curXOffset, curYPos - curYOffset, paintCanvas);

		// if selected, draw outline
		if (fSelected && fShowSelectedChevrons)
		{
			drawSelectionIndicators(canvas, curXPos, curYPos, curXOffset, curYOffset);
			if (!fLocked)
			{
				drawResizeIndicators(canvas, paintCanvas, curXPos, curYPos);
				drawRotationIndicators(canvas, paintCanvas, curXPos, curYPos);
			}
		}

		// draw power ratio
		if (powerratio > 0 || powerratio == -1)
		{
			drawPowerRatio(canvas, curXPos, curYPos);
		}

		// draw annotation text if exists
		if ((itemNotes != null && !itemNotes.equals("")) && itemType != ItemTypes.MISC_NOTE)
		{
			drawAnnotation(canvas, curXPos, curYPos);
		}
	}

	/**
	 * Draws 10-pixel corner brackets on the image bounds, yellow when locked and blue otherwise.
	 */
	private void drawSelectionIndicators(Canvas canvas, int curXPos, int curYPos, int curXOffset, int curYOffset)
	{
		// highlight selected items
		Paint selColor = new Paint();
		if (fLocked)
		{
			selColor.setColor(0xffffff00);
		}
		else
		{
			selColor.setColor(0xff0000ff);
		}

		selColor.setStyle(Paint.Style.STROKE);
		selColor.setStrokeWidth(2);

		int LeftX = curXPos - curXOffset;
		int TopY = curYPos - curYOffset;
		int RightX = curXPos + curXOffset;
		int BotY = curYPos + curYOffset;
		int bracketsize = 10;
		canvas.drawLine(LeftX, TopY, LeftX + bracketsize, TopY, selColor);
		canvas.drawLine(LeftX, TopY + bracketsize, LeftX, TopY, selColor);

		canvas.drawLine(RightX, TopY, RightX - bracketsize, TopY, selColor);
		canvas.drawLine(RightX, TopY, RightX, TopY + bracketsize, selColor);

		canvas.drawLine(LeftX, BotY, LeftX, BotY - bracketsize, selColor);
		canvas.drawLine(LeftX, BotY, LeftX + bracketsize, BotY, selColor);

		canvas.drawLine(RightX, BotY, RightX, BotY - bracketsize, selColor);
		canvas.drawLine(RightX, BotY, RightX - bracketsize, BotY, selColor);
	}

	private void drawAnnotation(Canvas canvas, int curXPos, int curYPos)
	{

		int xpos = curXPos - xOffset;
		// The caption's left edge aligns with the image's left edge, and it sits 20 pixels plus
		// one scaled text height below the centre.
		int ypos = curYPos + 20;

		drawNote(null, xpos, ypos + (int)(defaultTextSize * scale), canvas, true, 0xffeeeeee, 0xffcb0000);
	}

	private void drawPowerRatio(Canvas canvas, int curXPos, int curYPos)
	{
		// For example, powerratio 60 gives "1/60".
		String powerstring = "1/"+powerratio;
		if (powerratio == -1)
		{
			// powerratio of -1 means show custom power ratio
			// if we have one, display it, otherwise don't display anything
			if (customratio != null && customratio.length() != 0)
			{
				powerstring = customratio;
			}
			else
			{
				return;
			}
		}
		Paint powerColor = new Paint();
		powerColor.setTypeface(Typeface.DEFAULT_BOLD);
		powerColor.setAntiAlias(true);
		Rect textBounds = new Rect();
		// The bounds are relative to the baseline origin, so offsetting by the centre frames text
		// drawn with its baseline at the centre, padded by 2 pixels.
		powerColor.getTextBounds(powerstring, 0, powerstring.length(), textBounds);
		
		powerColor.setColor(0xffeeeeee);
		RectF rectBounds = new RectF();
		rectBounds.top = textBounds.top + curYPos - 2;
		rectBounds.left = textBounds.left + curXPos - 2;
		rectBounds.right = textBounds.right + curXPos + 2;
		rectBounds.bottom = textBounds.bottom + curYPos + 2;
		canvas.drawRoundRect(rectBounds, 2f, 2f, powerColor);

		// the ratio text itself
		powerColor.setColor(0xff009900);
		canvas.drawText(powerstring, curXPos, curYPos, powerColor);
	}

	private void drawResizeIndicators(Canvas canvas, Paint paintCanvas, int curXPos, int curYPos)
	{
		// draw transparent rectangles over the rotate and scale buttons
		Paint buttonColor = new Paint();
		buttonColor.setColor(0xee00ff00);
		buttonColor.setStyle(Paint.Style.STROKE);
		buttonColor.setStrokeWidth(1);
		// Puts the resize handle above the image: with DragSquareSize 40 and scale 1, its centre
		// is 20 + 20 = 40 pixels above the top edge.
		int buttonOffset = (DragSquareSize/2) + (int)(20.0f * scale);
		int centerX = curXPos;
		int centerY = curYPos - yOffset - buttonOffset;
		int buttonSize = DragSquareSize;

		// make the sizes larger for high-res displays
		// to make sure they're usable.
		if (canvas.getWidth() <= 800 && canvas.getHeight() <= 800)
		{
			// don't adjust sizes
			;
		}
		else if (canvas.getWidth() <= 1200 && canvas.getHeight() <= 1200)
		{
			// hdpi sized displays
			buttonSize *= hdpiDragButtonMultiplier;
		}
		else {
			// xhdpi sized displays
			buttonSize *= xhdpiDragButtonMultiplier;
		}

		// Stored for hitTest, in the same coordinates as the touch points.
		resizeDragRect = new Rect(centerX - buttonSize/2, centerY - buttonSize/2, centerX + buttonSize/2, centerY + buttonSize/2);
		canvas.drawRect(resizeDragRect, buttonColor);
		canvas.drawLine(curXPos, curYPos - yOffset, centerX, centerY + (buttonSize/2), buttonColor);

		// now draw a square that indicates current scale relative to resizable field
		int scaledButtonSize = (int)(((buttonSize/2) * (0.4f * scale)));
		if (scaledButtonSize >= buttonSize/2)
		{
			// don't let indicator overflow push out of transform button
			scaledButtonSize = (buttonSize/2) - 1;
		}
		else if (scaledButtonSize <= 0)
		{
			scaledButtonSize = 1;
		}
		Rect scaleRect = new Rect(centerX - scaledButtonSize, centerY - scaledButtonSize, centerX + scaledButtonSize, centerY + scaledButtonSize);
		if (fResizing)
		{
			// selected
			buttonColor.setColor(0xeeff0000);
		}
		canvas.drawRect(scaleRect, buttonColor);
	}

	private void drawRotationIndicators(Canvas canvas, Paint paintCanvas, int curXPos, int curYPos)
	{
		// draw transparent rectangles over the rotate and scale buttons
		Paint buttonColor = new Paint();
		buttonColor.setColor(0xee00ff00);
		buttonColor.setStyle(Paint.Style.STROKE);
		buttonColor.setStrokeWidth(1);
		
		// The rotate handle sits one DragSquareSize to the right of the image's right edge.
		int buttonOffset = (DragSquareSize);
		int centerX = curXPos + xOffset + buttonOffset;
		int centerY = curYPos;
		int buttonSize = DragSquareSize;

		// make the sizes larger for high-res displays
		// to make sure they're usable.
		if (canvas.getWidth() <= 800 && canvas.getHeight() <= 800)
		{
			// don't adjust sizes
			;
		}
		else if (canvas.getWidth() <= 1200 && canvas.getHeight() <= 1200)
		{
			// hdpi sized displays
			buttonSize *= hdpiDragButtonMultiplier;
			
		}
		else {
			// xhdpi sized displays
			buttonSize *= xhdpiDragButtonMultiplier;
		}

		rotateDragRect = new Rect(centerX - buttonSize/2, centerY - buttonSize/2, centerX + buttonSize/2, centerY + buttonSize/2);
		canvas.drawRect(rotateDragRect, buttonColor);
		canvas.drawLine((curXPos + xOffset), curYPos, centerX - (buttonSize/2), centerY, buttonColor);

		// draw circle for marking rotation position
		if (fRotating)
		{
			// selected
			buttonColor.setColor(0xeeff0000);
		}
		canvas.drawCircle(centerX, centerY, (buttonSize / 3), buttonColor);
		
		// Screen y grows downward, so positive angles turn the marker clockwise; 90 degrees points
		// straight down.
		int angleX = (int)(Math.cos(Math.toRadians(rotation)) * (buttonSize / 3));
		int angleY = (int)(Math.sin(Math.toRadians(rotation)) * (buttonSize / 3));
		canvas.drawLine(centerX, centerY, centerX + angleX, centerY + angleY, buttonColor);
		
	}

	/**
	 * Recomputes selection from the point, with edges excluded; a handle hit keeps the item
	 * selected even outside the body. If both handle rectangles contain the point, resize wins
	 * because it is checked last.
	 */
	public boolean hitTest(int x, int y)
	{
		// The handles show only on a selected item
		boolean fHandlesShown = fSelected;
		// Uses the offsets from the last render, so before the first draw no point hits the body.
		fSelected = (x > xPos - xOffset && x < xPos + xOffset && y > yPos - yOffset && y < yPos + yOffset);

		fRotating = false;
		// The drag rects come from the last draw while selected and unlocked; they stay null until
		// then and count only while the item is still selected.
		if (rotateDragRect != null && fHandlesShown)
		{
			if (x > rotateDragRect.left && x < rotateDragRect.right && y > rotateDragRect.top && y < rotateDragRect.bottom && !fLocked)
			{
				// rotation transform selected
				fRotating = true;
				fResizing = false;
				fSelected = true;
			}
		}

		fResizing = false;
		if (resizeDragRect != null && fHandlesShown)
		{
			if (x > resizeDragRect.left && x < resizeDragRect.right && y > resizeDragRect.top && y < resizeDragRect.bottom && !fLocked)
			{
				// resize transform selected
				fResizing = true;
				fRotating = false;
				fSelected = true;
			}
		}

		return fSelected;
	}

	public void setSelected(boolean flag)
	{
		fSelected = flag;
	}

	public boolean isRotationMode()
	{
		return fRotating;
	}

	public boolean isResizeMode()
	{
		return fResizing;
	}
	
	public boolean isTransformMode()
	{
		return fRotating || fResizing;
	}
	
	public void releaseItem()
	{
		// Ends any drag mode without changing selection.
		fRotating = false;
		fResizing = false;
	}

	//
	// Gets attribute values
	//
	public String getItemTypeName()
	{
		return itemType.name();
	}

	public ItemTypes getItemType()
	{
		return itemType;
	}


	public int getXPos()
	{
		return xPos;
	}

	public int getYPos()
	{
		return yPos;
	}

	public float getScale()
	{
		return scale;
	}
	public float getRotation()
	{
		return rotation;
	}

	//
	// Database stuff
	//
	public void setDBID(long id)
	{
		dbid = id;
	}

	public long getDBID()
	{
		return dbid;
	}

	public void setPowerRatio(int pwr)
	{
		powerratio = pwr;
	}

	public int getPowerRatio()
	{
		return powerratio;
	}

	public void setCustomRatio(String ratio)
	{
		customratio = ratio;
	}

	public String getCustomRatio()
	{
		return customratio;
	}

	public void setNotes(String notes)
	{
		itemNotes = notes;

		// if this is a note, need to recalc its size
		if (itemType == ItemTypes.MISC_NOTE)
		{
			fPurgeBitmap = true;
		}
	}

	public void setColor(int color)
	{
		itemColor = color;
	}

	public String getNotes()
	{
		return itemNotes;
	}

	public int getColor()
	{
		return itemColor;
	}

	public int getZOrder()
	{
		return zOrder;
	}

	/**
	 * The prefix lets several items share one Bundle; the lock is stored as 1 or 0.
	 */
	public void saveToBundle(Bundle bundle, String prefix)
	{
		bundle.putString(prefix+"type", this.getItemTypeName());
		bundle.putInt(prefix+"xpos", this.getXPos());
		bundle.putInt(prefix+"ypos", this.getYPos());
		bundle.putFloat(prefix+"rot", this.getRotation());
		bundle.putFloat(prefix+"scale", this.getScale());
		bundle.putInt(prefix+"power", this.getPowerRatio());
		bundle.putString(prefix+"custpower", this.getCustomRatio());
		bundle.putLong(prefix+"dbid", this.getDBID());
		bundle.putInt(prefix+"z", this.getZOrder());
		bundle.putInt(prefix+"color", this.getColor());
		bundle.putString(prefix+"notes", this.getNotes());
		bundle.putInt(prefix+"locked", this.isLocked() ? 1 : 0);
	}

	public static StudioItem loadFromBundle(Context context, Bundle bundle, String prefix)
	{
		String typename = bundle.getString(prefix + "type");
		// valueOf throws if the stored name matches no ItemTypes constant or is missing.
		ItemTypes itemType = ItemTypes.valueOf(typename);
		int xpos = bundle.getInt(prefix + "xpos");
		int ypos = bundle.getInt(prefix + "ypos");
		float rotation = bundle.getFloat(prefix + "rot");
		float scale = bundle.getFloat(prefix + "scale");
		long dbid = bundle.getLong(prefix + "dbid");
		int power = bundle.getInt(prefix + "power");
		String custompower = bundle.getString(prefix + "custpower");
		int z = bundle.getInt(prefix + "z");
		int color = bundle.getInt(prefix + "color");
		String notes = bundle.getString(prefix + "notes");
		boolean locked = bundle.getInt(prefix + "locked") > 0;

		// Restoring through the setters leaves fPurgeBitmap set, so the bitmap is built at the
		// first draw; keys absent from the Bundle read back as 0 or null.
		StudioItem item = new StudioItem(itemType, context, xpos, ypos);
		item.setRotation(rotation);
		item.setScale(scale);
		item.setDBID(dbid);
		item.setPowerRatio(power);
		item.setCustomRatio(custompower);
		item.setZOrder(z);
		item.setColor(color);
		item.setNotes(notes);
		item.setLockState(locked);

		return item;
	}

	public void setRotationMode(boolean flag)
	{
		fRotating = flag;
		// Turning rotation on clears resize mode; turning it off leaves fResizing unchanged.
		if (fRotating)
		{
			fResizing = false;
		}
	}
	
	public void setLockState(boolean locked)
	{
		fLocked = locked;
	}
	
	public boolean isLocked()
	{
		return fLocked;
	}
}
