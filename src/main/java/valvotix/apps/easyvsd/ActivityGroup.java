package valvotix.apps.easyvsd;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.LinearLayout;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ActivityGroup
{
	private int id;
	private BackgroundHighlightButton button;
	private LinearLayout pageLayout;
	public List<ActivityPage> pages;
	private List<String> pageFilenames; // A list of the files containing the XML representation of each ActivityPage
	private Map<String,String> fileRenames; // Use a shared map of original -> new filename as needed for any libraries with duplicate names
	/**
	 * -1 means no current page.
	 */
	private int currentPage = -1;
	private int selectedPage = -1;
	private String photoFilename;
	private int activationCount = 0;
	/**
	 * -1 means the group has never been activated.
	 */
	public long lastActivation = -1;
	/**
	 * Nesting depth of loadPages calls not yet matched by unloadPages.
	 */
	private int loadPagesEntries = 0;
	private String xmlFilename; // The filename of the XML file containing the XML representation of this ActivityGroup
	private String groupDescription; // The description of this activity group
	/**
	 * Zero until getTopView or addPage computes it from the nav_button_size setting.
	 */
	private int buttonSize;
	private int minimumPageId;
	final static public String playTalkSettingsFile = "PlayTalkPrefs"; 

	public ActivityGroup (Context context, int id)
	{
		this.id = id;
		this.pageLayout = new LinearLayout(context);
		this.pages = new ArrayList<ActivityPage>();
		this.pageFilenames = new ArrayList<String>();
		this.fileRenames = null;
		getSettings(context);
	}
	
	public ActivityGroup (Context context, String prefix, String xmlFilename, Map<String,String> fileRenames, View.OnClickListener clickListener, View.OnLongClickListener longClickListener)
	{
		this.fileRenames = fileRenames;
		getSettings(context);
		// If 'fileRenames' contains 'xmlFilename', then replace the 'xmlFilename' with the new name
		if (this.fileRenames != null)
		{
			// The renamed name is used when the map has one; otherwise the name stays as passed.
			this.setXMLFilename(fileRenames.get(xmlFilename));
			if (TextUtils.isEmpty(this.xmlFilename))
				this.setXMLFilename(xmlFilename);
		}
		else
		{
			this.setXMLFilename(xmlFilename);
		}

		try
		{   
			FileInputStream instream = null;
			String cp = context.getCacheDir () + File.separator;
			// Every occurrence of "files" in the path is replaced, not only the last directory
			// name.
			cp = cp.replace("files", "cache");
			// Built from the xmlFilename argument as passed, not from the renamed
			// this.xmlFilename.
			cp += xmlFilename;
			File public_file = new File (cp);
			File private_file = context.getFileStreamPath (this.xmlFilename);
			// The private copy (this.xmlFilename, possibly renamed) is read when it exists and one
			// of these holds: the cache copy is missing, the cache copy is shorter, or the private
			// copy's modification time is earlier than the cache copy's. Otherwise the cache copy
			// is read.
			if (private_file.exists () && (! public_file.exists () || public_file.length () < private_file.length () || private_file.lastModified () < public_file.lastModified ()))
			{   Log.i("PlayTalk", "ActivityGroup.C1 load private ["+this.xmlFilename+"]");
				instream = context.openFileInput (this.xmlFilename);
			}   
			else
			{
				Log.i("PlayTalk", "ActivityGroup; load public ["+cp+"]");
				instream = new FileInputStream (public_file);
			}
			
	        XmlPullParser parser = Xml.newPullParser();
			parser.setInput (instream, "UTF-8");

	        int xmlEvent;
	        for (xmlEvent = parser.getEventType(); xmlEvent != XmlPullParser.END_DOCUMENT; xmlEvent = parser.next())
	        {
	        	switch (xmlEvent)
	        	{
		        	case XmlPullParser.START_TAG:
		        		String name = parser.getName ();
		        		
		        		if (name.equalsIgnoreCase("activitygroup"))
		        		{
		        			// grpid must be present and numeric. A parse failure is a
		        			// NumberFormatException, which the catches below do not handle, so it
		        			// leaves the constructor.
		        			this.id = Integer.parseInt(parser.getAttributeValue(prefix, "grpid"));
		        			this.groupDescription = parser.getAttributeValue(prefix, "description");
		        			String activationCountString = parser.getAttributeValue(prefix, "activationCount");
		        			if (!TextUtils.isEmpty(activationCountString))
		        				this.activationCount = Integer.parseInt(activationCountString);
		        			String lastActivationString = parser.getAttributeValue(prefix, "lastActivation");
		        			if (!TextUtils.isEmpty(lastActivationString))
		        				this.lastActivation = Long.parseLong(lastActivationString);
		        			this.photoFilename = parser.getAttributeValue(prefix, "photoFilename");
		        			if (TextUtils.isEmpty(this.photoFilename)) // for backwards compatibility
		        				this.photoFilename = parser.getAttributeValue(prefix, "imageFilename");
		        			
		        			// The lists are recreated at each activitygroup start tag. Any
		        			// activitypage entries read before that tag are dropped.
		        			this.pageLayout = new LinearLayout(context);
		        			this.pages = new ArrayList<ActivityPage>();
		        			this.pageFilenames = new ArrayList<String>();
		        			
		        			if (this.fileRenames != null && this.fileRenames.get(this.photoFilename) != null){
		        				// With a rename map, photoFilename becomes the mapped value, and keeps
		        				// its original value when the map has none for it, as page names do.
		        				this.photoFilename = this.fileRenames.get(this.photoFilename);
		        			}
		        		}
		        		else if (name.equalsIgnoreCase("activitypage"))
		        		{
		        			String newFile = parser.getAttributeValue(prefix, "xmlfilelocation");
		        			// A page file keeps its stored name unless the map renames it to a
		        			// non-null value.
		        			if (this.fileRenames != null && fileRenames.containsKey(newFile))
		        			{
		        				if (this.fileRenames.get(newFile) != null)
		        					newFile = this.fileRenames.get(newFile);
		        			}
		        			this.pageFilenames.add(newFile);
		        		}

		        		break;
		        	case XmlPullParser.END_TAG:
		        		if (parser.getName().equalsIgnoreCase("activitygroup"))
		        		{
		        			this.setXMLFilename(this.xmlFilename);
		        		}
		        		else if (parser.getName().equalsIgnoreCase("activitypage"))
		        		{

		        		}
		        		break;
	        	}
	        }
	        
	        instream.close ();
	        Log.i("PlayTalk", "ActivityGroup.ActivityGroup: Contents of pageFiles...");
	        if (this.pageFilenames != null)
		        for (String page : this.pageFilenames)
		        	Log.i("PlayTalk", "ActivityGroup.ActivityGroup: ... "+page);
	        else
		        Log.i("PlayTalk", "ActivityGroup.ActivityGroup: pageFiles is null");
		}
		catch (XmlPullParserException xmlpe)
		{
			xmlpe.printStackTrace();
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
	}
	
	/**
	 * The pages list is created by the first addPage call. activity must not be null, because
	 * addPage writes debug logs through it when updateView is true.
	 */
	public ActivityGroup (MainActivity activity, Context context, String prefix, View.OnClickListener clickListener, View.OnLongClickListener longClickListener, int id, List<ActivityPage> pages)
	{
		this.id = id;
		this.pageLayout = new LinearLayout(context);
		this.pageFilenames = new ArrayList<String>();
		this.fileRenames = null;
		getSettings(context);
		// Add each page so that the init is easier.
		for (ActivityPage curr : pages)
			addPage(activity, context, prefix, curr, clickListener, longClickListener, false, true);
	}
	
	public ActivityPage setCurrentPage (Context context, int index, View.OnClickListener clickListener, View.OnLongClickListener longClickListener)
	{
		// Clear the old selected page first
		
		if (index == this.currentPage && index >= 0)
		{
			try
			{
				((BackgroundHighlightButton)this.pageLayout.getChildAt(this.currentPage)).setState(BackgroundHighlightButton.State.SELECTED_PAGE);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return this.getCurrentPage();
		}
		else if (this.getCurrentPage() != null)
		{
			try
			{
				((BackgroundHighlightButton)this.pageLayout.getChildAt(this.currentPage)).setState(BackgroundHighlightButton.State.NORMAL);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			this.getCurrentPage().unloadPauseImages();
		}

		// Set the new current Id
		this.currentPage = index >= this.pages.size() ? -1 : index;

	    // Update the current page setting
	    context.getSharedPreferences(playTalkSettingsFile, Context.MODE_PRIVATE).edit().putInt("currentPage", this.currentPage).commit();

	    // Set the new selected page
		if (this.currentPage >= 0)
		{
			try
			{
				((BackgroundHighlightButton)this.pageLayout.getChildAt(this.currentPage)).setState(BackgroundHighlightButton.State.SELECTED_PAGE);

				ActivityPage curr = this.pages.get(this.currentPage);
				curr.loadPauseImages(context, clickListener, longClickListener);
				return curr;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return null; // No current pause point
	}
	
	public ActivityPage getCurrentPage ()
	{
		if (this.currentPage >= 0 && this.pages != null && this.currentPage < this.pages.size())
			return this.pages.get (this.currentPage);
		return null;
	}
	
	public ActivityPage removeCurrentPage (Context context, View.OnClickListener clickListener, View.OnLongClickListener longClickListener)
	{
	    ActivityPage removedPage = null;
		if (this.currentPage >= 0 && this.currentPage < this.pages.size())
		{
	        removedPage = removePage (context, this.currentPage, false);

			if (this.pages.size() > 0)
			{
				// After removal the same index refers to the next page. If the last page was
				// removed, selection moves back one.
				if (this.currentPage < this.pages.size())
					this.setCurrentPage(context, this.currentPage, clickListener, longClickListener);
				else
					this.setCurrentPage(context, this.currentPage - 1, clickListener, longClickListener);
			}
			else
			{
				// Set directly because setCurrentPage would persist and highlight.
				this.currentPage = -1;
			}
		}

	    return removedPage;
	}

	public ActivityPage removePage (Context context, int position, boolean updateCurrentId) // Removes the page from the internal list of pages, but does nothing else with that page 
	{
	    ActivityPage removedPage = null;
		if (position >= 0 && position < this.pages.size())
		{
			removedPage = this.pages.remove(position);
			
			// Remove the button.
			if (this.pageLayout != null && position < this.pageLayout.getChildCount())
		        this.pageLayout.removeViewAt (position);
		        
	        // Remove the filename from the list also if it's within its bounds.
	        if (position < this.pageFilenames.size())
	        	this.pageFilenames.remove (position);

	        // Change their id + update the pageLayout ids also
			for (int newId = 0; newId < this.pages.size(); newId++)
	        {
				// Ids are renumbered from 200 after every removal; removing index 1 of three pages
				// leaves ids 200 and 201.
				int id = newId + 200;
        		this.pages.get (newId).setId (id);
        		try
        		{
             		((BackgroundHighlightButton)this.pageLayout.getChildAt(newId)).setId (id);
        		}
        		catch (Exception e)
        		{
        			e.printStackTrace();
        		}
	        }
			
			// If the first was removed, then update the group photo
			if (position == 0 && this.pages.size() > 0)
			{
				if (updateCurrentId)
					this.currentPage = 0;
				this.photoFilename = this.pages.get(0).getPhotoLocation();
				// Requires the group button to exist when the first page is removed and pages
				// remain.
				this.button.setForegroundBitmap (this.getThumbnail(context), ! TextUtils.isEmpty(this.pages.get(0).getVideoLocation()));
			}
		}

	    return removedPage;
	}
	
	public int getCurrentPageIndex ()
	{
		return this.currentPage;

	}
	
	public String getDescription (boolean changeIfEmpty)
	{
		if (!TextUtils.isEmpty(this.groupDescription))
			return this.groupDescription;
		else if (changeIfEmpty)
			return "Activity";
		else
			return "";
	}
	
	public void setDescription (String description)
	{
		this.groupDescription = description;
	}
	
	public Bitmap getCurrentImage(Context context) // Gets the image of the currently selected activity page if it exists, else null
	{
		if (this.currentPage < 0)
			return null;
		return this.pages.get(this.currentPage).getImage(context);
	}
	
	public Bitmap getCurrentImage(Context context, int x, int y) // Gets the image of the currently selected activity page if it exists, else null
	{
		if (this.currentPage < 0)
			return null;
		return this.pages.get(this.currentPage).getImage(context, x, y, false);
	}
	
	public BackgroundHighlightButton getTopView (MainActivity activity, Context context, String prefix, View.OnClickListener clickListener, View.OnLongClickListener longClickListener) // Gets the image button for this group to show in the top-level view
	{
		if ((this.button == null) && !TextUtils.isEmpty(this.photoFilename))
		{
			File pictureFile = new File (this.photoFilename);
			// Pages are loaded only for this check and unloaded below, keeping loadPages and
			// unloadPages paired.
			boolean notInMemory = this.pages == null || this.pages.size() == 0;
			if (notInMemory)
				loadPages(activity, context, prefix, null, clickListener, longClickListener, false);
			// If there is not a picture with this filename, then choose the first page image
			if (!pictureFile.exists())
			{
				String newName = this.photoFilename.replace("Pictures/Screenshots/", "Pictures/PlayTalk/");
				if (new File (newName).exists())
					this.photoFilename = newName;
				else
					this.photoFilename = this.pages.get(0).getPhotoLocation();
			}
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	       	// Parsing of max_time_since_activation: a plain long first, then any decimal form. A
	       	// value with a fraction or outside the long range fails longValueExact, and longValue
	       	// then keeps the integer part (for example, "2.7" gives 2). A non-numeric string
	       	// throws NumberFormatException from BigDecimal. The default Long.MAX_VALUE means
	       	// nothing is hidden.
	       	String max_time = prefs.getString("max_time_since_activation",String.valueOf(Long.MAX_VALUE));
	       	long maxTimeSinceActivation = Long.MAX_VALUE;
	       	try {
	       		maxTimeSinceActivation = Long.parseLong(max_time);
	       	} catch (NumberFormatException nfe) {
				try { maxTimeSinceActivation = new BigDecimal(max_time).longValueExact(); } 
			  	catch (ArithmeticException ae) 
			  	{ maxTimeSinceActivation = new BigDecimal(max_time).longValue(); }
	       	}
	       	if (!this.hasVisiblePage(activity, context, prefix, maxTimeSinceActivation, clickListener, longClickListener, false))
	       		this.photoFilename = null;
    		// Read before unloadPages so page 0 is still in memory.
    		boolean isVideo = ! TextUtils.isEmpty(this.pages.get(0).getVideoLocation());
    		if (notInMemory)
    			unloadPages();
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	        this.buttonSize = Integer.parseInt(prefs.getString("nav_button_size", "250"));
	        // Scales the preferred size by the longer screen side relative to 2560. Example: 250
	        // on a screen whose longer side is 1920 gives 250*1920/2560 = 187.5, rounded to 188.
	        this.buttonSize = Math.round(this.buttonSize*Math.max(metrics.widthPixels, metrics.heightPixels)/2560.0f);
	        // One 25th of the button size; a 188 button gets an 8 pixel margin.
	        int margin = Math.round(this.buttonSize/25.0f); // Calculates the default margin when creating a new group
	        
	        Log.d ("ActivityGroup", "buttonSize=["+String.valueOf(this.buttonSize)+"]");

			this.button = new BackgroundHighlightButton (context);
			this.button.setId (this.id);
			this.button.setOnClickListener (clickListener);
			this.button.setOnLongClickListener (longClickListener);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams (this.buttonSize, this.buttonSize);
			params.setMargins (margin, margin, margin, margin);
			params.width = this.buttonSize;
			params.height = this.buttonSize;
			this.button.setLayoutParams (params);
			this.button.setMinimumHeight (this.buttonSize);
			this.button.setMinimumWidth (this.buttonSize);
			this.button.setMaxHeight (this.buttonSize);
			this.button.setMaxWidth (this.buttonSize);
			
			// Must follow the buttonSize calculation, because getThumbnail sizes the image from
			// it.
			this.button.setForegroundBitmap (getThumbnail(context), isVideo);
		}

		return this.button;
	}

	public BackgroundHighlightButton getCurrentView () // Returns the button of the current page
	{
		if (this.currentPage >= 0 && this.pageCount() >= 1)
			return this.pages.get(this.currentPage).getButton();
		return null;
	}

	public Hotspot getClickedHotspot (Context context, Point clickPoint, boolean dontAdd)
	// Returns the hotspot of the current pause point on the current page that contains the provided point.
	{
		if (this.currentPage < 0)
			return null;

		return this.pages.get(this.currentPage).getCurrentPausePoint().getHotspotContaining (clickPoint, dontAdd);
	}

	public Hotspot getMostRecentHotspot (Context context)
	// Gets the most recent hotspot of the current pause point on the current page.
	{
		if (this.currentPage < 0)
			return null;

		return this.pages.get(this.currentPage).getCurrentPausePoint().getMostRecentHotspot ();
	}

	public LinearLayout addPage (MainActivity activity, Context context, String prefix, ActivityPage toAdd, View.OnClickListener clickListener, View.OnLongClickListener longClickListener, boolean load, boolean updateView)
	// Adds a page that is passed to it to the associated LinearLayout.
	// The page is only added if there are fewer pages than page filenames, or if its filename is not already in the list of page filenames.
	// The ActivityPage is added to the group so that its position on the backing array list can be known (required for removal, etc).
	{
		if (this.pages == null)
			this.pages = new ArrayList<ActivityPage>();
		if (updateView)
			activity.stats.writeDebugLog("Default", "ActivityGroup.addPage() enter: size="+this.pageCount());
		// If load is true, make sure the pages are loaded before checking for a match.
		if (load)
		{
			if (this.pageFilenames.size() > 0 && this.pages.size() == 0)
				loadPages (activity, context, prefix, null, clickListener, longClickListener, updateView);
		}

    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
       	String max_time = prefs.getString("max_time_since_activation",String.valueOf(Long.MAX_VALUE));
       	long maxTimeSinceActivation = Long.MAX_VALUE;
       	try {
       		maxTimeSinceActivation = Long.parseLong(max_time);
       	} catch (NumberFormatException nfe) {
			try { maxTimeSinceActivation = new BigDecimal(max_time).longValueExact(); } 
		  	catch (ArithmeticException ae) 
		  	{ maxTimeSinceActivation = new BigDecimal(max_time).longValue(); }
       	}
		// The group button is rebuilt only when the new page is visible and is being appended
		// exactly at the first visible index.
		if (updateView && ! toAdd.isHidden(maxTimeSinceActivation)
				&& this.pageCount() == this.getFirstVisiblePage(activity, context, prefix, maxTimeSinceActivation, clickListener, longClickListener, false))
		{
	        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	        this.buttonSize = Integer.parseInt(prefs.getString("nav_button_size", "250"));
	        this.buttonSize = Math.round(this.buttonSize*Math.max(metrics.widthPixels, metrics.heightPixels)/2560.0f);
	        int margin = Math.round(this.buttonSize/25.0f); // Calculates the default margin when creating a new group
		
			this.button = new BackgroundHighlightButton (context);

			// Reset the photo filename, button id, and button
			this.photoFilename = toAdd.getPhotoLocation();
			this.button.setId (this.id);
			this.button.setOnClickListener (clickListener);
			this.button.setOnLongClickListener (longClickListener);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams (this.buttonSize, this.buttonSize);
			params.setMargins (margin, margin, margin, margin);
			params.width = this.buttonSize;
			params.height = this.buttonSize;
			this.button.setLayoutParams (params);
			this.button.setMinimumHeight (this.buttonSize);
			this.button.setMinimumWidth (this.buttonSize);
			this.button.setMaxHeight (this.buttonSize);
			this.button.setMaxWidth (this.buttonSize);

			// Add the thumbnail to the button, with video = true if there is a video
			this.button.setForegroundBitmap (this.getThumbnail(context), ! TextUtils.isEmpty(toAdd.getVideoLocation()));
        	long timeSinceActivation = System.currentTimeMillis() - this.lastActivation;
        	Log.d("hiding","ActivityGroup.addPage: calling setHidden");
			// The group is hidden only when it was activated before (lastActivation starts at -1),
			// that activation is older than the limit, and it has no visible page.
			this.setHidden(this.lastActivation > 0
					&& timeSinceActivation > maxTimeSinceActivation
					&& !hasVisiblePage(activity, context, prefix, maxTimeSinceActivation, clickListener, longClickListener, false));
		}

		// A page is appended while pages are still being rebuilt from pageFilenames, or when its
		// filename is not yet listed. Otherwise it is treated as a duplicate and skipped.
		boolean notEnoughPages = this.pages.size() < this.pageFilenames.size();
		boolean alreadyLoaded = containsString (this.pageFilenames, toAdd.getXMLFilename());
		Log.i("PlayTalk", "ActivityGroup.LoadPages: check adding Page "+toAdd.getXMLFilename()+" pagesLessThanPageFilenames=["+ notEnoughPages+"]"+" pageFilenamesContainsFile=["+alreadyLoaded+"]");
		if (updateView)
			activity.stats.writeDebugLog("Default", "ActivityGroup.LoadPages: check adding Page "+toAdd.getXMLFilename()+" pagesLessThanPageFilenames=["+ notEnoughPages+"]"+" pageFilenamesContainsFile=["+alreadyLoaded+"]");

		// If the pages array is smaller than pageFileNames OR the list of page filenames does not already include this page's filename, then continue
		if (notEnoughPages || !alreadyLoaded)
		{
			this.pages.add(toAdd); // Add the new activity page to the end of the list of pages. 
			if (updateView)
			{
				if (this.pageLayout == null)
					this.pageLayout = new LinearLayout(context);
				this.pageLayout.setBackgroundResource(R.color.silver);
				if (toAdd.getButton() != null)
					this.pageLayout.addView (toAdd.getButton());
				else
					this.pageLayout.addView (toAdd.getButton (context, clickListener, longClickListener));
			}
	        // Update the page ids
			for (int newId = 0; newId < this.pages.size(); newId++)
	        {
				int id = newId + 200;
				// The button id is updated only when setId on the page returns true and views are
				// being maintained.
				if (this.pages.get (newId).setId (id) && updateView)
             		((BackgroundHighlightButton)this.pageLayout.getChildAt(newId)).setId (id);
	        }
		}
		if (updateView)
			activity.stats.writeDebugLog("Default", "ActivityGroup.addPage() exit: size="+this.pageCount());
		
		return this.pageLayout;
	}
	
	private static boolean containsString (List<String> pageFileNames, String string)
	// Returns true if the list of strings (pageFileNames) contains the string (string), false otherwise
	{
		for (String currPageFileName : pageFileNames)
		{
			// Matching trims and ignores case. Null or empty names never match.
			if (!TextUtils.isEmpty(currPageFileName) && !TextUtils.isEmpty(string) && currPageFileName.trim().equalsIgnoreCase(string.trim()))
				return true;
		}
		return false;
	}

	public LinearLayout addPage (MainActivity activity, Context context, int position, ActivityPage toAdd) // Adds an ActivityPage at a given position.
	{
		if (toAdd != null)
		Log.i("PlayTalk","ActivityGroup: addPage, index="+position+", toAdd="+toAdd.getId());
		else
		Log.i("PlayTalk","ActivityGroup: addPage, index="+position+", toAdd=null");

		try
		{
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	       	String max_time = prefs.getString("max_time_since_activation",String.valueOf(Long.MAX_VALUE));
	       	long maxTimeSinceActivation = Long.MAX_VALUE;
	       	try {
	       		maxTimeSinceActivation = Long.parseLong(max_time);
	       	} catch (NumberFormatException nfe) {
				try { maxTimeSinceActivation = new BigDecimal(max_time).longValueExact(); } 
			  	catch (ArithmeticException ae) 
			  	{ maxTimeSinceActivation = new BigDecimal(max_time).longValue(); }
	       	}
			// The first visible index is taken before the insertion, so position is compared
			// against the old order.
			int firstVisible = this.getFirstVisiblePage(activity, context, "PlayTalk", maxTimeSinceActivation, null, null, false);
	       	// A null page or a missing group button throws here. The catch below only logs it, so
	       	// the insertion can be left half done.
	       	if (position == firstVisible && ! toAdd.isHidden(maxTimeSinceActivation))
	       	{
	       		this.photoFilename = toAdd.getPhotoLocation();
    			this.button.setForegroundBitmap (this.getThumbnail(context), ! TextUtils.isEmpty(toAdd.getVideoLocation()));
	       	}
			this.pages.add(position, toAdd); // Insert the new activity page at the given position.
			if (toAdd.getButton() != null)
				Log.i("PlayTalk","ActivityGroup: toAdd.getButton()="+toAdd.getButton().getId());
			else
				Log.i("PlayTalk","ActivityGroup: toAdd.getButton()=null");
			
			this.pageLayout.addView (toAdd.getButton(), position); // Add the new button to the LinearLayout
			
			Log.i("PlayTalk","ActivityGroup: pageCount="+this.pageCount());

	        // Update the page ids
			for (int i = 0; i < this.pageCount(); i++)
	        {
				// Ids restart from minimumPageId, while removePage and the other addPage renumber
				// from a fixed 200.
				int newId = minimumPageId+i;
				Log.i("PlayTalk","ActivityGroup: getting pages.get("+i+")");
				this.pages.get (i).setId (newId);
     			((BackgroundHighlightButton)this.pageLayout.getChildAt(i)).setId (newId);
	        }
		}
		catch (NullPointerException | IllegalArgumentException npe) // Newer Android refuses a null button with IllegalArgumentException
		{
			Log.i("PlayTalk","ActivityGroup NPE: "+npe.getMessage());
			npe.printStackTrace();
		}
		
		return this.pageLayout;
	}
	
	public Bitmap getThumbnail (Context context)
	{
        // The thumbnail is four fifths of the button; a 250 button gives a 200x200 request.
        int x = this.buttonSize - (this.buttonSize / 5);
        int y = this.buttonSize - (this.buttonSize / 5);

		return this.getImage (context, x, y); // Return the image for this ActivityGroup from the provided Context(context) with the provided width (x) and height (y)
	}

	/**
	 * Counts the larger of loaded pages and stored filenames, so it stays non-zero after
	 * unloadPages.
	 */
	public int pageCount ()
	{
		if (this.pageFilenames == null)
			return 0;
		else if (this.pages == null) // At this point, pageFilenames != null
			return this.pageFilenames.size();
		else // pages != null
			return Math.max(this.pages.size(), this.pageFilenames.size());
	}
	
	public LinearLayout setOrientation (Context context, int orientation)
	{
		if (this.pageLayout == null)
			this.pageLayout = new LinearLayout (context);
		this.pageLayout.setOrientation (orientation);
		return this.pageLayout;
	}
	
	public void resetActivations (MainActivity activity, Context context, String prefix, View.OnClickListener clickListener, View.OnLongClickListener longClickListener)
	{
		// Reset activations for the activity page objects backing the group and the activation count for the group itself
		this.setActivationCount(0);
		// Temporarily loads pages so their counts can be reset, then releases them again.
		boolean notInMemory = this.pages == null || this.pages.size() == 0;
		if (notInMemory)
			loadPages(activity, context, prefix, null, clickListener, longClickListener, false);
		for (ActivityPage page : this.pages)
			page.resetActivations();
		if (notInMemory)
			unloadPages();
		// TODO: update thumbnails if needed
	}

	public void setActivationCount (int count)
	{
		this.activationCount = count;
	}
	
	public void incrementActivations ()
	{
		this.activationCount++;
		this.lastActivation = System.currentTimeMillis();
	}
	
	public int getActivationCount ()
	{
		return this.activationCount;
	}
	
	public void setHidden (boolean hide)
	{
		Log.d("hiding","ActivityGroup.setHidden: "+hide);
		if (this.button != null)
			this.button.setVisibility (hide ?  View.GONE : View.VISIBLE);
	}

	public boolean hasVisiblePage (MainActivity activity, Context context, String prefix, long maxTimeSinceActivation, View.OnClickListener clickListener, View.OnLongClickListener longClickListener, boolean updateView)
	{
		boolean ret = false;
		
		// Any pages loaded here are released before returning.
		boolean needToLoad = this.pages == null || this.pages.size() == 0;
		if (needToLoad)
			this.loadPages(activity, context, prefix, null, clickListener, longClickListener, updateView);
		
		if (this.pages != null)
		{
			for (ActivityPage page : this.pages)
			{
				if (!page.isHidden(maxTimeSinceActivation))
				{
					ret = true;
					break;
				}
			}
		}

		if (needToLoad)
			this.unloadPages();
		
		Log.d("hiding","ActivityGroup.hasVisiblePage: ret="+ret);
		return ret;
	}

	public int getFirstVisiblePage (MainActivity activity, Context context, String prefix, long maxTimeSinceActivation, View.OnClickListener clickListener, View.OnLongClickListener longClickListener, boolean updateView)
	{
		int ret = 0;
		
		// Returns 0 when no page is visible, the same as when the first page is visible.
		boolean needToLoad = this.pages == null || this.pages.size() == 0;
		if (needToLoad)
			this.loadPages(activity, context, prefix, null, clickListener, longClickListener, updateView);
		
		for (int i = 0; i < this.pages.size(); i++)
		{
			if (!this.pages.get(i).isHidden(maxTimeSinceActivation))
			{
				ret = i;
				break;
			}
		}

		if (needToLoad)
			this.unloadPages();
		
		Log.d("hiding","ActivityGroup.getFirstVisiblePage: ret="+ret+" needToLoad="+needToLoad);
		return ret;
	}

	public int incrementPageActivations (MainActivity activity, Context context, int activationIndex)
	{
		if (activationIndex >= 0 && activationIndex < this.pages.size())
		{
			this.pages.get(activationIndex).incrementActivations();

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    	String max_time = prefs.getString("max_time_since_activation",String.valueOf(Long.MAX_VALUE));
	    	long maxTimeSinceActivation = Long.MAX_VALUE;
	    	try {
	    		maxTimeSinceActivation = Long.parseLong(max_time);
	    	} catch (NumberFormatException nfe) {
				try { maxTimeSinceActivation = new BigDecimal(max_time).longValueExact(); } 
				catch (ArithmeticException ae) 
				{ maxTimeSinceActivation = new BigDecimal(max_time).longValue(); }
			}

	    	boolean dynamicOrder = prefs.getBoolean("dynamic_ordering",false);
	    	boolean updateRequired = false;
	    	if (dynamicOrder)
	    	{
				// Single backward pass that swaps a page ahead of its neighbour when it has more
				// activations. A page can rise several places in one call; for example, counts
				// [1,1,5] become [5,1,1].
				for (int i = this.pages.size() - 1; i > 0; i--)
				{
					if (this.pages.get (i).getActivationCount() > this.pages.get(i-1).getActivationCount())
					{
						// The page is removed without touching currentPage and reinserted one slot
						// earlier. currentPage and activationIndex are then adjusted by hand to
						// follow the pages they referred to.
						this.addPage(activity, context, i-1, this.removePage(context, i, false));
						// Currently on page being moved?
						if (this.currentPage == i)
							this.currentPage--;
						else if (this.currentPage == i-1)
							this.currentPage++;
						// Page being activated been moved?
						if (activationIndex == i)
							activationIndex--;
						else if (activationIndex == i-1)
							activationIndex++;
						updateRequired = true;
					}
				}
	    	}
	    	int firstVisible = -1;
			// Runs from the end, so firstVisible ends at the lowest visible index. At index 0 the
			// group is hidden if no page is visible; otherwise the group photo comes from the
			// first visible page, but only when page 0 itself is hidden.
			for (int i = this.pages.size() - 1; i >= 0; i--)
			{
				long timeSinceActivation = System.currentTimeMillis() - this.pages.get(i).lastActivation;
				// Hiding needs three things: the page was activated at least once, it was
				// activated longer ago than the limit, and the limit is positive. A limit of zero
				// or less turns hiding off.
				boolean hideCurrent = this.pages.get(i).lastActivation > 0
        				&& timeSinceActivation > maxTimeSinceActivation
        				&& maxTimeSinceActivation > 0;
				this.pages.get(i).setHidden(hideCurrent);
				updateRequired = updateRequired || hideCurrent;
				if (!hideCurrent)
					firstVisible = i;
				else if (i == 0)
				{
					if (firstVisible < 0)
					{
						Log.d("hiding","ActivityGroup.incrementPages: calling setHidden");
						this.setHidden(true);
						this.currentPage = -1;
					}
					else
					{
						this.photoFilename = this.pages.get(firstVisible).getPhotoLocation();
		        		this.button.setForegroundBitmap (this.getThumbnail(context), ! TextUtils.isEmpty(this.pages.get(firstVisible).getVideoLocation()));
	        		}
				}
			}
			// Stored for other readers. It is true when any page moved or any page is hidden.
			prefs.edit().putBoolean("updateRequired", updateRequired).commit();
		}
		// Returned because the reordering may have moved the activated page.
		return activationIndex;
	}
	
	public int getId ()
	{
		return this.id;
	}

	public boolean setId (int id)
	{
		// Returns true only when the id actually changed.
		boolean ret = this.id != id;

		this.id = id;
		if (this.button != null)
			this.button.setId (id);

		return ret;
	}

	// Will load and return the loadPages object if it doesn't already exist
	public List<ActivityPage> getPages (MainActivity activity, Context context, String prefix, View.OnClickListener clickListener, View.OnLongClickListener longClickListener, boolean saving)
	{
		Log.i("PlayTalk", "getPages");
		return this.loadPages(activity, context, prefix, null, clickListener, longClickListener, saving);
	}
	
	// Will load and return the loadPages object if it doesn't already exist
	public List<ActivityPage> loadPages (MainActivity activity, Context context, String prefix, Map<String,String> fileRenames, View.OnClickListener clickListener, View.OnLongClickListener longClickListener, boolean updateView)
	{
		// Re-entry counter: only the outermost call builds pages from pageFilenames, and nested
		// calls just return the current list. Each loadPages call must be matched by an
		// unloadPages call, or the counter never returns to zero and pages are never released.
		if (++this.loadPagesEntries == 1)
		{
			if (this.pages == null) // Ensures that the pages will at least be initialized
				this.pages = new ArrayList<ActivityPage>();
			// Create a page for each filename in pageFilenames and add the ones that loaded
			if (this.pages.size() == 0 && this.pageCount() > 0)
			{
				Log.i("PlayTalk", "save, loadPages pageCount="+this.pageCount());
				for (String newPagePath : this.pageFilenames)
				{
					Log.i("PlayTalk", "ActivityGroup.loadPages: page file="+newPagePath);
					ActivityPage newPage = new ActivityPage (activity, context, prefix, newPagePath, fileRenames, clickListener, longClickListener, updateView);
					if (newPage.didLoad)
					{
						// Pause images are dropped right after loading. setCurrentPage loads them
						// for the page being shown.
						newPage.unloadPauseImages();
						// load is false so addPage does not call back into loadPages.
						this.addPage (activity, context, prefix, newPage, clickListener, longClickListener, false, updateView);
					}
				}
			}
		}
		return this.pages;
	}

	// XXX: loadPages and unloadPages are unreliable ways to add/modify/remove pages. 
	public void unloadPages()
	{
		// Pages are released only when the last matching unloadPages call brings the counter back
		// to zero. pageFilenames is first synced from the loaded pages so the group can be rebuilt
		// from it later.
		if (--this.loadPagesEntries == 0 && this.pages != null && this.pages.size() > 0)
		{
			// Set/clear the appropriate filenames
			for (int i = 0; i < this.pageCount(); i++)
			{
				if (i < this.pageFilenames.size() && i < this.pages.size())
					this.pageFilenames.set(i, this.pages.get(i).getXMLFilename());
				else if (i < this.pages.size())
					this.pageFilenames.add(this.pages.get(i).getXMLFilename());
				else
					this.pageFilenames.remove(i--);
			}
			// Runs from the end so the removals do not shift the indices still to be visited.
			for (int i = this.pageCount() - 1; i >= 0; i--)
			{
				if (i < this.pages.size())
				{
					this.pages.get(i).Dispose();
					this.pages.remove(i);
				}
				if (this.pageLayout != null && i < this.pageLayout.getChildCount())
			        this.pageLayout.removeViewAt (i);
			}
		}
	}
	
	public boolean deleteGroup (Context context, String prefix) // Delete this group
	{
		try
		{
			// Delete for each page associated with this group
			if (this.pages.size() == 0 && this.pageCount() > 0) // Load pages if they aren't loaded already
				for (String filename : this.pageFilenames)
				{
					ActivityPage page = new ActivityPage (context, prefix, filename, this.fileRenames);
					page.deletePage();
				}
			File file = new File (this.xmlFilename);
			this.Dispose();
			return file.delete();
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	public boolean deleteGroup ()
	{
		try
		{
			// Delete for each page associated with this group
			for (ActivityPage page : this.pages)
				page.deletePage();
			File file = new File (this.xmlFilename);
			this.Dispose();
			return file.delete();
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	public String getXMLFilename () // The filename of the xml description associated with this ActivityGroup
	{
		return this.xmlFilename;
	}

	public void setXMLFilename (String filename)
	{
		this.xmlFilename = filename;
	}
	public void Dispose() // Disposes this ActivityGroup from memory
	{   Log.i("Disposing", "group.dispose()");
	    if (this.pageLayout != null){

	        // Every child of pageLayout is cast to BackgroundHighlightButton, so the layout must
	        // hold only those.
	        for (int i = 0; i < this.pageLayout.getChildCount();i++)
	        {

	                BackgroundHighlightButton button = (BackgroundHighlightButton)this.pageLayout.getChildAt(i);
	                button.setOnClickListener(null);
	                button.setForegroundBitmap(null, false);
	        }
	        this.pageLayout.removeAllViews();
	        this.pageLayout = null;
	    }
		if (this.pages != null)
		{
		    for(ActivityPage page: this.pages){
		        page.Dispose();
            }
		    this.pages.clear();
		    this.pages = null;
		}
		if (this.button != null)
		{
			this.button.setOnClickListener(null);
			this.button.setForegroundBitmap(null, false);
			this.button.setBackgroundBitmap (null);
			this.button = null;
		}
	}
	
	/**
	 * A negative id clears the selection. The previously selected button goes back to
	 * SELECTED_PAGE if it is the current page, otherwise to NORMAL. A non-negative id restores the
	 * previous button the same way and marks the new one as MOVING.
	 */
	public void setSelected (int selectedId, boolean isGroup)
	{
		if (selectedId < 0)
		{
			if (this.selectedPage > -1 && this.selectedPage < this.pageCount())
			{
				if (this.selectedPage == this.currentPage)
				{
					try
					{
						((BackgroundHighlightButton)this.pageLayout.getChildAt(this.selectedPage)).setState(BackgroundHighlightButton.State.SELECTED_PAGE);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					try
					{
						((BackgroundHighlightButton)this.pageLayout.getChildAt(this.selectedPage)).setState(BackgroundHighlightButton.State.NORMAL);						
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			this.selectedPage = selectedId;
		}
		else
		{
			// Show the Id as the selected ID. This will be useful in only certain circumstances.
			if (this.selectedPage != selectedId && this.selectedPage > -1 && this.selectedPage < this.pageCount())
			{
				if (this.selectedPage == this.currentPage)
				{
					try
					{
						((BackgroundHighlightButton)this.pageLayout.getChildAt(this.selectedPage)).setState(BackgroundHighlightButton.State.SELECTED_PAGE);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else
				{
				((BackgroundHighlightButton)this.pageLayout.getChildAt(this.selectedPage)).setState(BackgroundHighlightButton.State.NORMAL);
				}
			}
			try
			{
				((BackgroundHighlightButton)this.pageLayout.getChildAt(selectedId)).setState(BackgroundHighlightButton.State.MOVING);
			}
			catch (Exception  e)
			{
				e.printStackTrace();
			}
			
			this.selectedPage = selectedId; // The current Id becomes the new selected Id
		}
	}
	
	private Bitmap getImage (Context context, int x, int y) // Get the image associated with this ActivityGroup (The default image for an ActivityGroup is the image associated with the main top-level)
	{
    	Log.i("PlayTalk", "ActivityGroup.getImage(): photoFilename=["+this.photoFilename+"]");
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    int photoQuality = Integer.parseInt(prefs.getString("photo_quality", "2"));
	    
	    // "default" selects the built-in lost_page image instead of a file.
	    if (TextUtils.equals(this.photoFilename, "default"))
	    { // The image location is generic, and not user specified
	        return this.decodeBitmapFromResource(context.getResources(), R.drawable.lost_page, x, y);
	    }
	    else
	    {
	    	// photo_quality divides the target size. This is integer division, so Math.round
	    	// receives a value already truncated; for example, 201/2 gives 100.
	    	return this.decodeBitmapFromFile(context.getResources(),  Math.round(x / photoQuality), Math.round(y / photoQuality));
	    }
	}

	public Bitmap decodeBitmapFromFile (Resources res, int reqWidth, int reqHeight)  
	{
		Bitmap result, discarded = null;
		try
		{
    		System.gc(); // System.gc() in this try catch that handles most OOM exceptions

    		// First decode with inJustDecodeBounds=true to check dimensions
    		final BitmapFactory.Options options = new BitmapFactory.Options();
    		options.inJustDecodeBounds = true;
    		// With inJustDecodeBounds set, the decoder returns no bitmap and only fills outWidth
    		// and outHeight for the ratio calculation.
    		discarded = BitmapFactory.decodeFile (this.photoFilename, options);

    		// Calculate inSampleSize
    		options.inSampleSize = this.calculateInSampleSize (options, reqWidth, reqHeight);
    		options.inPurgeable = true;
    		options.inInputShareable = true;

    		// Decode bitmap with inSampleSize set
    		options.inJustDecodeBounds = false;
    		result = BitmapFactory.decodeFile (this.photoFilename, options);

			//check if we need to rotate the image
			int rotationAngle = getRotationForImage (this.photoFilename);
			
			if (rotationAngle != 0){ //we need to rotate the bitmap
					//create a new matrix object
					Matrix matrix = new Matrix();
 
					//apply the rotation angle
					matrix.postRotate(rotationAngle);
 
					//create the new Bitmap object
					Bitmap rotatedBitmap = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true);
 
					result = rotatedBitmap;
			}


            if (discarded != null){
                discarded.recycle();
				discarded=null;
            }
		}
	    catch (Exception e)
		{
	    	// Any exception during decoding falls back to the built-in lost_page image at the same
	    	// requested size.
	    	result = this.decodeBitmapFromResource (res, R.drawable.lost_page, reqWidth, reqHeight);
		}
        finally
        {            if (discarded != null){
                discarded.recycle();

            }
        }

		if (result == null) // Fall back to the lost page image if nothing could be decoded
			result = this.decodeBitmapFromResource (res, R.drawable.lost_page, reqWidth, reqHeight);
        
		return result;
	}

	private static int getRotationForImage (String path) // Returns the rotation in degrees given by the EXIF orientation of the image
	{
		int rotation = 0;
		try
		{
			// Only the three plain rotations are mapped. Mirrored orientations, unknown values and
			// read failures all give 0.
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation)
			{
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotation = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotation = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotation = 270;
					break;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return rotation;
	}

	public Bitmap decodeBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) 
	{
	    Bitmap result, discarded = null;
	    try
	    {
	        System.gc(); // System.gc() in this try catch that handles most OOM exceptions

	    	// First decode with inJustDecodeBounds=true to check dimensions
	        final BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	        discarded = BitmapFactory.decodeResource (res, resId, options);

	        // Calculate inSampleSize
	        options.inSampleSize = this.calculateInSampleSize (options, reqWidth, reqHeight);
	        options.inPurgeable = true;
	        options.inInputShareable = true;

	        // Decode bitmap with inSampleSize set
	        options.inJustDecodeBounds = false;
	        result = BitmapFactory.decodeResource (res, resId, options);

	        if (discarded != null)
	        {
	        	discarded.recycle();
	            discarded = null;
	        }
	    }
	    catch (Exception e)
	    {
	    	result = null;
	    }
        finally
        {            
           	if (discarded != null)
           	{            		
               	discarded.recycle();
                discarded = null;
           	}
        }

	    return result;
	}

	private int calculateInSampleSize (BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    // For portrait sources the requested width and height are swapped, so the image is
	    // measured against the box turned sideways. Example: a 3000x4000 source with a 100x100
	    // request gives ratios 30 and 40, and 30 is used.
	    if (height > width)
	    {
	    	if (width > reqHeight || height > reqWidth)
	    	{
	    		int widthRatio = Math.round((float)width / (float)reqHeight);
	    		int heightRatio = Math.round((float)height / (float)reqWidth);
	    		
	    		// The smaller ratio is chosen so the decoded image is not smaller than requested
	    		// on either side. BitmapFactory rounds a non-power-of-two sample size down to a
	    		// power of two.
	    		inSampleSize = widthRatio < heightRatio ? widthRatio : heightRatio;
	    	}
	    }
	    else
	    {
	    	if (height > reqHeight || width > reqWidth)
	    	{
	    		int heightRatio = Math.round((float)height / (float)reqHeight);
	    		int widthRatio = Math.round((float)width / (float)reqWidth);
	    		
	    		inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
	    	}
	    }
	    
	    return inSampleSize;
	}

	// Saves this group (XML filename and its pages)
	public void saveGroup (MainActivity activity, Context context, String prefix, int[] currentSurfaceSize, boolean saveAll, View.OnClickListener clickListener, View.OnLongClickListener longClickListener)
	{
		try
		{
    		// The XML is written to the cache path first. That path and the filename are then
    		// passed to MainActivity.copyData.
    		String cp = context.getCacheDir () + File.separator;
    		cp = cp.replace("files", "cache");
    		cp += this.getXMLFilename();
        	Log.i("PlayTalk", "ActivityGroup save: location=["+cp+"]");
    		File cacheXmlFile = new File (cp);

			OutputStream out = new BufferedOutputStream (new FileOutputStream (cacheXmlFile));
	        XmlSerializer xs = Xml.newSerializer (); // Initialize a new serializer that will serialize this ActivityGroup in XML format.
	        xs.setOutput (out, "UTF-8"); // Initialize the serializer and use UTF-8 as its encoding
	        xs.startDocument (null, true); // Indicate the start of the document
	        xs.setFeature ("http://xmlpull.org/v1/doc/features.html#indent-output", true); // Indent the output in a more human-readable format
	        // The root tag is named by prefix. It is not ended explicitly; endDocument closes any
	        // open tags.
	        xs.startTag (prefix, prefix);
	
	        xs.startTag (prefix, "activitygroup");
	        xs.attribute (prefix, "grpid", Integer.toString (this.getId()));
	        xs.attribute (prefix, "description", this.getDescription(false));
	        xs.attribute (prefix, "activationCount", String.valueOf(this.activationCount));
	        xs.attribute (prefix, "lastActivation", String.valueOf(this.lastActivation));
	        if (TextUtils.isEmpty(this.photoFilename))
	        { // If there is no filename, and somehow we got here, then set the photoFilename to the first image on the first page.
	        	List<ActivityPage> pages = this.getPages(activity, context, prefix, clickListener, longClickListener, false);
	        	// With no photo and no pages, saving stops here.
	        	if (pages == null || pages.isEmpty())
	        		return;
	        	this.photoFilename = pages.get(0).getPhotoLocation();
	        	//TODO: camera/video (photoFilename on xml files). If the photo filename is empty for some reason, look for videoFilename!
	        	// This is potentially a problem point
	        }
	        Log.i("PlayTalk", "ActivityGroup.save:["+this.photoFilename+"]");
	        xs.attribute (prefix, "photoFilename", this.photoFilename);

	        // Sized by the loaded pages, so a page whose file failed to load leaves no empty slot.
	        ActivityPage[] pageArray = new ActivityPage[0];
	        pageArray = this.getPages(activity, context, prefix, clickListener, longClickListener, false).toArray(pageArray);
	        for (ActivityPage page : pageArray)
	        {
		        xs.startTag (prefix, "activitypage");
		        if (TextUtils.isEmpty(page.getXMLFilename()))
		        { // The filename is empty, so create a new one
		        	// A page without a file name gets one based on the current time before its
		        	// entry is written.
		        	page.setXMLfilename ("ActPg" + String.valueOf (System.currentTimeMillis()) + ".xml");
		        	xs.attribute (prefix, "xmlfilelocation", page.getXMLFilename());
		        }
		        else
		        {
			        xs.attribute (prefix, "xmlfilelocation", page.getXMLFilename());
		        }
		        xs.endTag (prefix, "activitypage");
	        }
	        
	        xs.endTag (prefix, "activitygroup");
	        xs.endDocument ();
	        xs.flush ();
	        
    		out.close ();
    		out = null;
	        
	        // saveAll saves every page; otherwise only the current page is saved.
	        if (saveAll)
	        {
				for (ActivityPage page : pageArray)
	        		page.savePage (context, prefix, currentSurfaceSize, saveAll);
	        }
	        else
	        {
	        	ActivityPage page = this.getCurrentPage();
	        	if (page != null)
	        		page.savePage (context, prefix, currentSurfaceSize, saveAll);
	        }
	        
			MainActivity.copyData(context, cp, this.getXMLFilename());
			Log.i("PlayTalk", "ActivityGroup: saving complete");
		}
		catch (Exception fnfe)
		{
			fnfe.printStackTrace ();
		}
	}
	
	// Get the settings.
	public void getSettings (Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences(playTalkSettingsFile, Context.MODE_PRIVATE);
		// Load the minimumPageId. Assign a value of 200 to pages by default -> that way, if pages are deleted, we can still load saved data.
		minimumPageId = preferences.getInt ("minimumPageId", 200); // Don't start at 0
	}
}
