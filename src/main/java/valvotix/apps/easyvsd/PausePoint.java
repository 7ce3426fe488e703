/*
 * Represents one pause point of a video page: its pause time, the next pause and transition
 * bounds, an optional drawing, a list of hotspots, activation statistics and an optional thumbnail
 * button. The constructors read the video_control_size preference and create a blank page-sized
 * Drawing when none is given. setImage and getButton build the button by decoding the photo
 * through getImage, decodeBitmapFromFile or decodeBitmapFromResource, and calculateInSampleSize,
 * with EXIF rotation, falling back to the lost_page drawable. Dispose and deleteAllHotspots set
 * the hotspot list to null; addHotspot and addVideoControlHotspot recreate it.
 */
package valvotix.apps.easyvsd;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PausePoint {
	private int activationCount;
	public long lastActivation;

	private int id;
	private Drawing drawing;
	private List<Hotspot> hotspots;
	private BackgroundHighlightButton button;
	/**
	 * The constructors use Integer.MIN_VALUE as the default for nextPause and both transition
	 * bounds; setNextPause resets the transition bounds to it.
	 */
	private int pauseTime, nextPause=Integer.MIN_VALUE;
	private int transitionStart, transitionEnd;
	private String photoFilename;
	/**
	 * Size of the last full, non-thumbnail image decoded by getImage; getDimensions also uses it
	 * as the size for the lost_page fallback, so it is 0 before any full decode.
	 */
	private int width, height;
	/**
	 * Computed only in setImage when the button is built; getThumbnail depends on it, so a
	 * thumbnail requested earlier is sized from 0.
	 */
	private int buttonSize;
	/**
	 * Percentage of the smaller page dimension used as the octagon radius in setHotspotPath, so
	 * the default "7" gives 7 percent.
	 */
	private float video_control_size;

	/**
	 * Starts with pause time 0 and a blank drawing sized to the page. A video_control_size value
	 * that is not a number makes parseFloat throw NumberFormatException.
	 */
	public PausePoint(Context context, int id, int page_width, int page_height) {
		this.nextPause = Integer.MIN_VALUE;
		this.activationCount=0;
		this.lastActivation=-1;
		this.id = id;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		video_control_size = Float.parseFloat(prefs.getString("video_control_size", "7"));
		this.pauseTime = 0;
		this.transitionStart = Integer.MIN_VALUE;
		this.transitionEnd = Integer.MIN_VALUE;
		this.drawing = new Drawing(context.getResources(), page_width, page_height);
		initHotspots();
	}

	public PausePoint (Context context, int id, int pauseTime, int page_width, int page_height) {
		this(context, id, pauseTime, Integer.MIN_VALUE, Integer.MIN_VALUE, null, null, page_width, page_height);
	 }

	/**
	 * The hotspot is added after the delegated constructor has created the list.
	 */
	public PausePoint (Context context, int id, int pauseTime, Hotspot hotspot, int page_width, int page_height) {
		this(context, id, pauseTime, Integer.MIN_VALUE, Integer.MIN_VALUE, null, null, page_width, page_height);
		addHotspot(hotspot);
	 }
	
	public PausePoint (Context context, int id, int pauseTime, Drawing drawing, int page_width, int page_height) {
		this(context, id, pauseTime, Integer.MIN_VALUE, Integer.MIN_VALUE, drawing, null, page_width, page_height);
	}
	
	/**
	 * nextPause is left at its field default. Hotspots are added one at a time to a list of this
	 * object's own, so later changes to the caller's list do not reach it.
	 */
	public PausePoint (Context context, int id, int pauseTime, int transitionStart, int transitionEnd, Drawing drawing, List<Hotspot> hotspots, int page_width, int page_height) {
		this.activationCount=0;
		this.lastActivation=-1;
		this.id = id;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		video_control_size = Float.parseFloat(prefs.getString("video_control_size", "7"));
		this.pauseTime = pauseTime;
		this.transitionStart = transitionStart;
		this.transitionEnd = transitionEnd;
		if(drawing != null) {
			this.drawing = drawing;
		}
		else {
			this.drawing = new Drawing(context.getResources(), page_width, page_height);
		}
		initHotspots();
		if(hotspots != null) {
			for(int i=0; i<hotspots.size(); i++) {
				addHotspot(hotspots.get(i));
			}
		}
	}

	/**
	 * Releases the drawing, then each hotspot from last to first, then the button's listener and
	 * bitmaps.
	 */
	public void Dispose() {
		Log.i("Disposing", "pausePoint.dispose()");
		if(drawing != null) {
			drawing.Dispose();
			drawing=null;
		}
		if(hotspots != null) {
			for(int i = hotspots.size()-1; i>=0; i--) {
				hotspots.get(i).Dispose();
			}
			hotspots = null;
		}
		
		disposeImage();
	}

	public void disposeImage() {
		if(button != null) {
			button.setOnClickListener(null);
			button.setForegroundBitmap(null, false);
			button.setBackgroundBitmap(null);
			button = null;
		}
	}

	/**
	 * True only for a non-negative pause time with either a drawing that reports itself a keeper
	 * or at least one NOT_VIDEO hotspot; video control hotspots alone do not count.
	 */
	public boolean isaKeeper() {
		boolean keeper = false;
		if(pauseTime >=0) {
			if(drawing != null && drawing.isaKeeper()) {
				keeper = true;
			}
			for(int i=0; hotspots != null && i<hotspots.size(); i++) {
				if(hotspots.get(i).getAction() == Hotspot.HotspotAction.NOT_VIDEO) {
					keeper = true;
				}
			}
		}		
		return(keeper);
	}

	/**
	 * When the named file is missing, the same path with Pictures/Screenshots/ replaced by
	 * Pictures/PlayTalk/ is tried. If neither exists it returns early without a button, and
	 * photoFilename keeps the missing path. An empty name skips the check and keeps the stored
	 * name.
	 */
	public PausePoint setImage(Context context, String photoFilename, OnClickListener listener, OnLongClickListener longClickListener, boolean drawHotspots) {
		if(!TextUtils.isEmpty(photoFilename)) {
			this.photoFilename = photoFilename;
			File image_file = new File(this.photoFilename);
			if(!image_file.exists()) {
				String altFilename = this.photoFilename.replace("Pictures/Screenshots/", "Pictures/PlayTalk/");
				image_file = new File(altFilename);
				if(!image_file.exists()) {
					return(this);
				}
				this.photoFilename = altFilename;
			}
		}

        Log.i("PlayTalk","PausePoint.setImage: , imageFilename="+photoFilename);

		if(drawHotspots) {
			button = new BackgroundHighlightButton(context);
			button.setId(this.id);
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			int screenWidth = dm.widthPixels;
			int screenHeight = dm.heightPixels;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			buttonSize = Integer.parseInt(prefs.getString("nav_button_size", "250"));
			// Scales the preference against a 2560-pixel long screen side, e.g. 250 on a 1920x1080
			// screen gives round(250*1920/2560) = round(187.5) = 188, and the margin below is
			// round(188/25) = 8.
			buttonSize = Math.round(buttonSize * Math.max(screenWidth, screenHeight) / 2560.0f);
			Log.d("ActivityPage", "buttonSize=["+Integer.toString(buttonSize)+"]");

			int margin = Math.round(buttonSize / 25.0f);
			button.setOnClickListener(listener);
			button.setOnLongClickListener(longClickListener);

			LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(buttonSize, buttonSize);
			buttonParams.setMargins(margin, margin, margin, margin);
			buttonParams.width = buttonSize;
			buttonParams.height = buttonSize;
			button.setLayoutParams(buttonParams);
			button.setMinimumHeight(buttonSize);
			button.setMinimumWidth(buttonSize);
			button.setMaxHeight(buttonSize);
			button.setMaxWidth(buttonSize);

			Bitmap thumbnail = getThumbnail(context);
			button.setForegroundBitmap(thumbnail, false);
		}
		
		return(this);
	}

	public Bitmap getThumbnail(Context context) {
		// One fifth of the button is left as border, e.g. 188 gives 188 - 37 = 151 pixels square.
		int thumbnailSize = buttonSize-(buttonSize/5);
		return(getImage(context, thumbnailSize, thumbnailSize, true));
	}

	/**
	 * The name "default" selects the lost_page drawable at the requested size. Otherwise the file
	 * is decoded at the size divided by photo_quality, using integer division before Math.round,
	 * e.g. 1000/3 = 333. A photo_quality of 0 makes that division throw ArithmeticException.
	 */
	public Bitmap getImage(Context context, int width, int height, boolean thumbnail) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		int photo_quality = Integer.parseInt(prefs.getString("photo_quality", "2"));
		Resources res = context.getResources();
		Bitmap bm = null;
		if(TextUtils.equals(photoFilename, "default")) {
			bm = decodeBitmapFromResource(res, R.drawable.lost_page, width, height);
		}
		else {
			bm = decodeBitmapFromFile(res, Math.round(width/photo_quality), Math.round(height/photo_quality));
		}

		// Replaces a null result with lost_page; only full-size decodes update the stored width
		// and height.
		bm = getDimensions(context, bm, thumbnail);

		return(bm);
	}

	private Bitmap getDimensions(Context context, Bitmap bm, boolean thumbnail) {
		Bitmap img;
		if(bm != null) {
			img = bm;
		}
		else {
			img = decodeBitmapFromResource(context.getResources(), R.drawable.lost_page, width, height);
		}

		if(!thumbnail) {
			this.width = img.getWidth();
			this.height = img.getHeight();
		}
		
		return(img);
	}
	
	/**
	 * Decodes in two passes: the first reads only the bounds, the second decodes at the sample
	 * size chosen from them, then the EXIF rotation is applied.
	 */
	public Bitmap decodeBitmapFromFile(Resources res, int reqWidth, int reqHeight) {
	    Bitmap bm = null;
		Bitmap img = null;
	    try {
	    	System.gc();
	        
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	        // With inJustDecodeBounds set, decodeFile fills options.outWidth and outHeight and
	        // returns null, so the recycle in the finally block only runs if a bitmap did come
	        // back.
	        bm = BitmapFactory.decodeFile(photoFilename, options);
	        
	        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
	        options.inPurgeable=true;
	        options.inInputShareable=true;
	        // Decode bitmap with inSampleSize set
	        options.inJustDecodeBounds = false;
	        img = BitmapFactory.decodeFile(photoFilename, options);
			int rotationAngle = getRotationForImage(photoFilename);
			if(rotationAngle != 0) {
				Matrix matrix = new Matrix();
		        matrix.postRotate(rotationAngle);
				// Rotating makes a new bitmap; the unrotated one is no longer referenced.
				img = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
			}
	    }
	    catch(Exception e) {
	    	// Any exception, e.g. a bad path, falls back to the lost_page drawable at the
	    	// requested size.
	    	img = decodeBitmapFromResource(res, R.drawable.lost_page, reqWidth, reqHeight);
	    }
	    finally {
	    	if(bm != null) {
	    		bm.recycle();
	    		bm = null;
	    	}
	    }

		// decodeFile can return null without throwing, e.g. for a file it cannot read, so the
		// fallback is needed here as well.
		if(img == null) {
			img = decodeBitmapFromResource(res, R.drawable.lost_page, reqWidth, reqHeight);
		}

	    return(img);
	}

	/**
	 * Maps the EXIF orientation to clockwise degrees. Normal, mirrored and unknown orientations
	 * give 0, as does an IOException while reading the file.
	 */
	private static int getRotationForImage(String file) {
		int rotate = 0;
		ExifInterface exif;
		try {
			exif = new ExifInterface(file);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotate = 270;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotate = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotate = 90;
					break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rotate;
	}

	/**
	 * Uses the same two-pass decode as decodeBitmapFromFile but returns null on any exception,
	 * leaving the fallback to the caller.
	 */
	public Bitmap decodeBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
	    // First decode with inJustDecodeBounds=true to check dimensions
	    Bitmap bm = null;
		Bitmap img = null;
	    try {
	    	System.gc();
	        
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	        bm = BitmapFactory.decodeResource(res, resId, options);
	        
	        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
	        options.inPurgeable=true;
	        options.inInputShareable=true;
	        // Decode bitmap with inSampleSize set
	        options.inJustDecodeBounds = false;
	        img = BitmapFactory.decodeResource(res, resId, options);
	    }
	    catch(Exception e) {
	    	img = null;
	    }
	    finally {
	    	if(bm != null) {
	    		bm.recycle();
	    		bm = null;
	    	}
	    }

	    return(img);
	}

	/**
	 * Picks the smaller of the two rounded size ratios. For portrait images the requested box is
	 * turned sideways, so width is compared with reqHeight and height with reqWidth. For example,
	 * a 1080x1920 image with reqWidth 400 and reqHeight 300 gives round(3.6) = 4 and round(4.8) =
	 * 5, so 4. A 4000x3000 image with 500x500 requested gives 6 and 8, so 6. An image already
	 * inside the box keeps 1.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
		int height = options.outHeight;
	    int width = options.outWidth;
	    int inSampleSize = 1;
	    
	    if (height > width) {
	        if (width > reqHeight || height > reqWidth) {
	            // Calculate ratios of height and width to requested height and width
	            final int widthRatio = Math.round((float) width / (float) reqHeight);
	            final int heightRatio = Math.round((float) height / (float) reqWidth);
	            
	            // Choose the smallest ratio as inSampleSize value, this will guarantee
	            // a final image with both dimensions larger than or equal to the
	            // requested height and width.
	            inSampleSize = widthRatio < heightRatio ? widthRatio : heightRatio;
	        }
	    }
	    else {
	    	if (height > reqHeight || width > reqWidth) {
	    		final int heightRatio = Math.round((float) height / (float) reqHeight);
	    		final int widthRatio = Math.round((float) width / (float) reqWidth);
	    		
	    		inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
	    	}
	    }
	    return inSampleSize;
	}

	/**
	 * Restores saved statistics; lastActivation is -1 for a pause point never activated.
	 */
	public void setActivationInfo(int activationCount, long lastActivation) {
		this.activationCount = activationCount;
		this.lastActivation = lastActivation;
	}
	
	/**
	 * Records the activation time in milliseconds since the epoch, which isHidden compares against
	 * its timeout.
	 */
	public void incrementActivations() {
		this.activationCount++;
		lastActivation = System.currentTimeMillis();
	}
	
	public int getActivationCount() {
		return(this.activationCount);
	}
	
	public long getLastActivation() {
		return(this.lastActivation);
	}
	
	/**
	 * A different next pause clears both transition bounds to Integer.MIN_VALUE; setting the same
	 * value keeps them.
	 */
	public void setNextPause(int nextPause) {
		if(this.nextPause != nextPause) {
			setTransitionVariables(Integer.MIN_VALUE, Integer.MIN_VALUE, nextPause);
		}
	}
	
	public int getNextPause() {
		return(this.nextPause);
	}
	
	public void setTransitionVariables(int transitionStart, int transitionEnd, int nextPause) {
		this.transitionStart = transitionStart;
		this.transitionEnd = transitionEnd;
		this.nextPause = nextPause;
	}

	public int getTransitionStart() {
		return(this.transitionStart);
	}
	
	public int getTransitionEnd() {
		return(this.transitionEnd);
	}

	/**
	 * Needs the button built by setImage or getButton first; GONE also frees the button's layout
	 * space.
	 */
	public void setHidden(boolean hidden) {
		Log.d("hiding", "PausePoint.setHidden: hidden="+Boolean.toString(hidden));
		button.setVisibility(hidden ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * True only when the point has been activated, more than timeoutMillis has passed since, and
	 * the button exists but is not VISIBLE. For example, lastActivation 10000, now 70000 and
	 * timeout 30000 give 60000 > 30000, so it is expired.
	 */
	public boolean isHidden(long timeoutMillis) {
		boolean timeExpired = false;
		boolean buttonHidden = false;
		long now = System.currentTimeMillis();
		//lastActivation is -1 until the first activation, so only check positive values.
		if(lastActivation > 0) {
			timeExpired = now-lastActivation > timeoutMillis;
		}

		if(button!=null && button.getVisibility() != View.VISIBLE) {
			buttonHidden = true;
		}
		
		Log.d("hiding", "PausePoint.isHidden: "+Boolean.toString(timeExpired && buttonHidden));
		return(timeExpired && buttonHidden);
	}
	
	/**
	 * Accepts 0 through 999999; other values are ignored and return false. Returns true only when
	 * the stored value actually changed.
	 */
	public boolean setPauseTime(int pauseTime) {
		boolean changed = false;
		if (pauseTime >= 0 && pauseTime < 1000000) {
			changed = this.pauseTime != pauseTime;
			this.pauseTime = pauseTime;
		}
		return(changed);
	}

	/**
	 * Only swaps the reference; unlike deleteDrawing, it does not call Dispose on the previous
	 * drawing.
	 */
	public void setDrawing(Drawing drawing) {
		this.drawing = drawing;
	}
	
	/**
	 * Recreates the list if it was cleared. Hotspots that are not keepers are logged, and
	 * duplicates are appended again.
	 */
	public void addHotspot(Hotspot hotspot) {
		if(hotspots == null) {
			initHotspots();
		}

		if(!hotspot.isaKeeper()) {
			hotspot.toLog();
		}

		hotspots.add(hotspot);
	}

	/**
	 * On an empty list the index is -1, which the bounds check in updateHotspot ignores.
	 */
	public void updateLastHotspot(String audioPath, String text) {
		updateHotspot(hotspots.size()-1, audioPath, text);
	}

	public void updateHotspot(Hotspot updatedHotspot, String audioPath, String text) {
		updateHotspot(indexOfHotspot(hotspots, updatedHotspot), audioPath, text);
	}

	/**
	 * Out-of-range indexes, including -1 from a failed lookup, leave every hotspot unchanged.
	 */
	private void updateHotspot(int hotspotIndex, String audioPath, String text) {
		Log.d("updateHotspot", "update Hotspot index="+hotspotIndex);
		if(hotspotIndex >= 0 && hotspotIndex < hotspots.size()) {
			hotspots.get(hotspotIndex).setAudioPath(audioPath);
			hotspots.get(hotspotIndex).setText(text);
		}
	}

	public void updateLastHotspotText(String text) {
		updateHotspotText(hotspots.size()-1, text);
	}

	public void updateHotspotText(Hotspot updatedHotspot, String text) {
		updateHotspotText(indexOfHotspot(hotspots, updatedHotspot), text);
	}

	private void updateHotspotText(int hotspotIndex, String text) {
		Log.d("updateHotspot", "update Hotspot Text index="+hotspotIndex);
		if(hotspotIndex >= 0 && hotspotIndex < hotspots.size()) {
			hotspots.get(hotspotIndex).setText(text);
		}
	}

	public void updateLastHotspotAudioLocation(String audioPath) {
		updateHotspotAudioLocation(hotspots.size()-1, audioPath);
	}

	public void updateHotspotAudioLocation(Hotspot updatedHotspot, String audioPath) {
		updateHotspotAudioLocation(indexOfHotspot(hotspots, updatedHotspot), audioPath);
	}

	private void updateHotspotAudioLocation(int hotspotIndex, String audioPath) {
		Log.d("updateHotspot", "update Hotspot Audio Location index="+hotspotIndex);
		if(hotspotIndex >= 0 && hotspotIndex < hotspots.size()) {
			hotspots.get(hotspotIndex).setAudioPath(audioPath);
		}
	}

	/**
	 * Tries equals-based List.indexOf first. Failing that, it returns the first hotspot whose
	 * string starts with the first 10 characters of the target's string and whose audio path
	 * matches regardless of case; an empty field on the target matches any hotspot.
	 */
	private static int indexOfHotspot(List<Hotspot> hotspots, Hotspot targetHotspot) {
		if(hotspots == null || hotspots.size() == 0) return(-1);
		if(targetHotspot == null) return(-1);

		int hotspotIndex = hotspots.indexOf(targetHotspot);
		if (hotspotIndex < 0) {
			//If it can't be found, try to match the first part of the hotspotString and
			//the audioPath if it's been set.
			for(int i=0; i<hotspots.size(); i++) {
				if (   (TextUtils.isEmpty(targetHotspot.getHotspotString()) || hotspots.get(i).getHotspotString().startsWith(targetHotspot.getHotspotString().substring(0, 10)))
					&& (TextUtils.isEmpty(targetHotspot.getAudioPath()) || hotspots.get(i).getAudioPath().equalsIgnoreCase(targetHotspot.getAudioPath()))) {
					hotspotIndex = i;
					break;
				}
			}
		}
		return(hotspotIndex);
	}

	public int getPauseTime() {
		return(pauseTime);
	}

	public int getId() {
		return(id);
	}

	public void setId(int id) { this.id = id; }

	/**
	 * Returns the literal "empty" instead of a null or empty name.
	 */
	public String getPhotoFilename() {
		return(TextUtils.isEmpty(photoFilename) ? "empty" : photoFilename);
	}

	/**
	 * Empty names are ignored so a stored name is not cleared.
	 */
	public void setPhotoFilename(String photoFilename) {
		if(!TextUtils.isEmpty(photoFilename)) {
			this.photoFilename = photoFilename;
		}
	}

	/**
	 * Builds the button once. The caller's filename is used only when none is stored, and the
	 * result is null when no filename is known or setImage finds no file.
	 */
	public BackgroundHighlightButton getButton(Context context, String photoFilename, OnClickListener listener, OnLongClickListener longClickListener) {
		if(button == null) {
			if(TextUtils.isEmpty(this.photoFilename)) {
				this.photoFilename = photoFilename;
			}
			if(!TextUtils.isEmpty(this.photoFilename)) {
				setImage(context, this.photoFilename, listener, longClickListener, true);
			}
		}
		
		return(button);
	}

	public Drawing getDrawing() { return(drawing); }

	public boolean drawingExists() { return(drawing != null); }

	public int getHotspotCount() {
		return(hotspots.size());
	}

	public List<Hotspot> getHotspots() {
		return(hotspots);
	}

	public Hotspot getHotspot(int hotspotIndex) {
		Hotspot hotspot = null;
		if(hotspots != null && hotspotIndex >= 0 && hotspots.size() > hotspotIndex) {
			hotspot = hotspots.get(hotspotIndex);
		}

		return(hotspot);
	}

	/**
	 * Returns the hotspot added last, or null when the list is empty.
	 */
	public Hotspot getMostRecentHotspot() {
		Hotspot hotspot = null;
		if(hotspots.size() > 0) {
			hotspot = hotspots.get(hotspots.size()-1);
		}

		return(hotspot);
	}

	/**
	 * Scans from the end of the list. With ignorePausePoint, the result is the earliest-listed
	 * containing hotspot that is not NOT_VIDEO, or else the last-listed containing NOT_VIDEO one.
	 * Without it, only NOT_VIDEO hotspots qualify and the last-listed containing one wins.
	 */
	public Hotspot getHotspotContaining(Point p, boolean ignorePausePoint) {
		Hotspot selectedHotspot = null;
		for(int i=hotspots.size()-1; i>=0; i--) {
			Hotspot thisHotspot = hotspots.get(i);
			if(thisHotspot.containsPoint(p)) {
				if(ignorePausePoint) {
					if(selectedHotspot == null || thisHotspot.getAction() != Hotspot.HotspotAction.NOT_VIDEO) {
						selectedHotspot = thisHotspot;
					}
				}
				else if(selectedHotspot == null && thisHotspot.getAction() == Hotspot.HotspotAction.NOT_VIDEO) {
					selectedHotspot = thisHotspot;
				}
			}
		}

		return(selectedHotspot);
	}

	/**
	 * Scans the whole list, so with several matches the last one listed is returned.
	 */
	public Hotspot getHotspotWithAction(Hotspot.HotspotAction action) {
		Hotspot returnedHotspot = null;
		for(Hotspot hotspot : hotspots) {
			if(action.equals(hotspot.getAction()))
				returnedHotspot = hotspot;
		}
		return(returnedHotspot);
	}

	/**
	 * Clears only the hotspots' counts; this pause point's own activationCount and lastActivation
	 * are unchanged.
	 */
	public void resetActivations() {
		for(Hotspot hotspot : hotspots) {
			hotspot.setActivationCount(0);
		}
	}

	public void deleteDrawing() {
		if(drawing != null) {
			drawing.Dispose();
			drawing = null;
		}
	}

	/**
	 * Calls deleteHotspot on the hotspot even when it was not in this list; the return value tells
	 * whether it was removed.
	 */
	public boolean deleteHotspot(Hotspot hotspot) {
		if(hotspot == null) return(false);
		
		boolean removed = hotspots.remove(hotspot);
		hotspot.deleteHotspot();

		return(removed);
	}

	/**
	 * Removes the entries without calling Dispose on them, then drops the list; later adds
	 * recreate it.
	 */
	public void deleteAllHotspots() {
		if(hotspots != null) {
			for(int i = hotspots.size()-1; i>=0; i--) {
				Hotspot hotspot = hotspots.get(i);
				hotspots.remove(hotspot);
			}
			hotspots = null;
		}
	}

	private void initHotspots() {
		if(hotspots == null) hotspots = new ArrayList<Hotspot>();
	}

	/**
	 * Keeps at most one hotspot per action: an existing one gets a new path for the current
	 * dimensions, otherwise one is created with a timestamped .3gp audio path in external storage.
	 * dimensions[0] is the width and dimensions[1] the height.
	 */
	public void addVideoControlHotspot(Hotspot.HotspotAction action, int[] dimensions) {
		initHotspots();
		Hotspot hotspot = getHotspotWithAction(action);
		if(hotspot == null) {
			hotspot = new Hotspot(setHotspotPath(dimensions, action), action);
			hotspot.setAudioPath(Environment.getExternalStorageDirectory().getAbsolutePath() + "/hotspot" + String.valueOf(System.currentTimeMillis()) + ".3gp" );
			hotspots.add(hotspot);
		}
		else {
			hotspot.updatePath(setHotspotPath(dimensions, action), dimensions[0], dimensions[1]);
		}
	}

	private SerializablePath setHotspotPath(int[] dimensions, Hotspot.HotspotAction action) {
		SerializablePath playButtonPath = new SerializablePath();
		// The radius is a percentage of the smaller side, e.g. a 1000x600 page with size 7 gives
		// 600*7/100 = 42; VIDEO_PLAY is then centred at (600, 480).
		double iconWidth = (double)(Math.min(dimensions[0], dimensions[1])) * video_control_size / 100d;
		double centerPointX = 0d;
		double centerPointY = dimensions[1]*0.8d;

		switch(action) {
			case VIDEO_RESTART:
				centerPointX = dimensions[0]*0.2d;
				break;
			case VIDEO_SKIPBACK:
				centerPointX = dimensions[0]*0.4d;
				break;
			case VIDEO_PLAY:
				centerPointX = dimensions[0]*0.6d;
				break;
			case VIDEO_SKIPFWD:
				centerPointX = dimensions[0]*0.8d;
				break;
			// Actions other than the four video controls are centred on the left edge.
			default:
				centerPointX = 0d;
				break;
		}

		// Closed octagon around the control's center, one point every 45 degrees
		for (int i=0; i<9; i++) {
			// i = 8 reaches 2π and repeats the first point, which closes the outline.
			double pointAngle = Math.PI / 4 * i;
			double pointY = centerPointY + iconWidth * Math.sin(pointAngle);
			double pointX = centerPointX + iconWidth * Math.cos(pointAngle);
			float[] currentPathPoint = new float[2];
			currentPathPoint[0] = (float)pointX;
			currentPathPoint[1] = (float)pointY;
			playButtonPath.addPathPoint(currentPathPoint);
		}

		return(playButtonPath);
	}

	public void toLog() {
		Log.i("PlayTalk", "PausePoint: pauseTime="+Integer.toString(pauseTime)+", id="+Long.toString(id));
		if(drawing != null) drawing.toLog();
		Log.i("PlayTalk", ".. hotspot count="+Integer.toString(hotspots.size()));
	}
}
