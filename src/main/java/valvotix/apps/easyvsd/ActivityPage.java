/*
 * Models one page: a photo or video, a time-sorted list of pause points that each carry a drawing
 * and hotspots, an optional square navigation button and a LinearLayout holding one button per
 * pause point. The XML-reading constructors parse a page file from the app's files directory or
 * its cache directory, gather pause points and hotspots as their tags open and close, and pass
 * each finished pause point to addPausePoint; savePage writes the same tags back to the cache path
 * and passes that path to MainActivity.copyData. addPausePoint keeps pauses ordered, treats times
 * within pauseTimeWindow of each other as one pause, renumbers ids to 300 plus the list index and
 * moves pauseIndex, the shared cursor that the select methods, the previous-pause getters and
 * loadHotspots read. loadPauseImages and unloadPauseImages are counted pairs that build and tear
 * down the pause-point buttons, and Dispose releases the views and pause points, after which
 * pauses may be null.
 */
package valvotix.apps.easyvsd;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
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

import valvotix.apps.easyvsd.BackgroundHighlightButton.State;
import valvotix.apps.easyvsd.Hotspot.HotspotAction;

public class ActivityPage {
	
	/**
	 * Child i is meant to be the button for pauses[i]; addPausePoint and removePausePointAtTime
	 * insert and remove views at the same index as the list, and child ids are renumbered to 300
	 * plus the index alongside the pause points.
	 */
	private LinearLayout pausePointLayout;
	private BackgroundHighlightButton button;
	
	/**
	 * Index into pauses of the current pause point, set by addPausePoint and the select methods;
	 * removals do not move it, so getCurrentPausePoint and the previous-pause getters check it
	 * against the list bounds before use.
	 */
	private int pauseIndex;
	private List<PausePoint> pauses; 		//sorted from least to greatest
	private final int videoFrameTime = 34; 	//approximately 34ms between video frames. Actually 33.333
	/**
	 * Two times closer than this, 136 ms (four steps of 34), count as the same pause: 1000 and
	 * 1100 differ by 100 and match, 1000 and 1200 do not. removePausePointAtTime also matches a
	 * gap of exactly 136, the other lookups do not.
	 */
	private final int pauseTimeWindow = videoFrameTime * 4;
	
	private String pageDescription;
	
	/**
	 * Side of the navigation button in pixels, computed in setImage only when a button is created;
	 * it stays 0 otherwise, and getThumbnail sizes its decode request from it.
	 */
	private int buttonSize;
	/**
	 * Page id; the first-page constructor takes it as an argument, the full XML constructor reads
	 * it from pgid, and the import constructor leaves it at 0.
	 */
	private int id;
	/**
	 * Page size: read from the XML, overwritten by getDimensions whenever an image is fetched with
	 * canScale false, and changed by requiresResize; savePage writes it when useCurrentSize is
	 * true.
	 */
	private int width;
	private int height;
	
	//file information
	private String xmlFilename; //persistent, does not change unless page is saved to a new location
	public static final String playTalkSettingsFile = "PlayTalkPrefs";
	private String photoFilename; //can be the original location, or temporary
	private String videoFilename;
	/**
	 * Only setMuteVideoAudio and the XML constructors change this; setMuteVideoAudio forces it to
	 * false while there is no video.
	 */
	private boolean muteVideoAudio = false;
	private List<String> photoFilenameExtensions;
	private List<String> videoFilenameExtensions;
	private List<String> audioFilenameExtensions;
	
	//sorting and usage information
	private int activationCount = 0;
	/**
	 * Wall-clock milliseconds of the last incrementActivations; -1 means never, and setImage and
	 * isHidden treat any value at or below 0 as never activated.
	 */
	public long lastActivation = -1;
	
	//lazy loading
	public boolean didLoad = false; //true if the class finished loading
	/**
	 * Nesting count for loadPauseImages and unloadPauseImages: only the call that raises it to 1
	 * builds buttons and only the call that lowers it to 0 clears them. The full XML constructor
	 * sets it to 1 because its parse already builds the buttons, and Dispose resets it to 0.
	 */
	private int loadPauseImagesEntries = 0;
	
	//constructor for importing filename lists
	public ActivityPage(Context context, String namespace, String xmlFilename, Map<String, String> renamedFiles)
	{
		// Import constructor: it reads the mute flag, activation data, pause points and hotspots,
		// but no id, description or size. videoFilename stays null here, so addPausePoint creates
		// no pause-point buttons, and null parent and listeners are passed to it.
		getSettings(context);

		this.fileRenames = renamedFiles;

		//reset variables
		pausePointLayout = new LinearLayout(context);
		pauses = new ArrayList<PausePoint>();

		PausePoint tempPausePoint = null;
		List<Hotspot> tempHotspotList = null;
		Hotspot tempHotspot = null;
		
   		// With a rename map, the stored file name is looked up first; a missing or empty mapping
   		// falls back to the name as given.
   		if (fileRenames != null)
   		{
	       	setXMLfilename(fileRenames.get(xmlFilename));
	       	if (TextUtils.isEmpty(this.xmlFilename))
	       		setXMLfilename(xmlFilename);
   		}
   		else
   			setXMLfilename(xmlFilename);
       	setFilenameExtensions();

		FileInputStream file = null;
		
		try
		{
			// The cache path replaces any "files" in the cache directory path with "cache" before
			// appending the page name; savePage builds the path the same way, so this reads back
			// what it wrote.
			String tempFileName = context.getCacheDir() + File.separator;
			tempFileName = tempFileName.replace("files","cache") + this.xmlFilename;
			File defaultFile = context.getFileStreamPath(this.xmlFilename);
			File cacheFile = new File(tempFileName);

			// Picks which copy to read: the files-directory copy when it exists and the cache copy
			// is missing, shorter, or newer by lastModified; otherwise the cache copy. Example:
			// with equal lengths and a files copy modified later than the cache copy, the cache
			// copy is read.
			if (defaultFile.exists() && (!cacheFile.exists() || cacheFile.length() < defaultFile.length() || defaultFile.lastModified() < cacheFile.lastModified()))
			{
				file = context.openFileInput(this.xmlFilename);
			}
			else if (cacheFile.exists())
			{
				file = new FileInputStream(cacheFile);
			}
			else
			{
				// Returning here leaves didLoad false and pauses empty.
				Log.i("PlayTalk", "ActivityPage.C4 load failed - File does not exist");
				return;
			}
			
			XmlPullParser myParser = Xml.newPullParser();
			myParser.setInput(file, "UTF-8");

			int event = myParser.getEventType();
			
				String foundString ="";
			
			//load the information
				while (event != XmlPullParser.END_DOCUMENT) {
					switch (event) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						foundString = myParser.getName();
						
						// Each activitypage start resets pauses and the leftover list; hotspots
						// met while no pause point is open gather in tempHotspotList until the
						// page closes.
						if (foundString.equalsIgnoreCase("activitypage"))
						{						
							//import muteVideoAudio
							String muteValue = myParser.getAttributeValue(namespace, "muteVideoAudio");
							// A missing or empty muteVideoAudio means false; any other text goes
							// through Boolean.parseBoolean, so only a case-insensitive "true"
							// mutes.
							if (TextUtils.isEmpty(muteValue))
							{
								this.muteVideoAudio = false;
							}
							else
							{
								this.muteVideoAudio = Boolean.parseBoolean(muteValue);
							}
							
							//reset variables
							pauses = new ArrayList<PausePoint>();
							tempHotspotList = new ArrayList<Hotspot>();
							
							String tempAttribute;
							
							//import activationCount
							tempAttribute = myParser.getAttributeValue(namespace, "activationCount");
							// A missing count keeps the field's current value, 0 for a new object,
							// and a missing lastActivation keeps -1.
							if (!TextUtils.isEmpty(tempAttribute))
								activationCount = Integer.parseInt(tempAttribute);
							
							//import lastActivation
							tempAttribute = myParser.getAttributeValue(namespace, "lastActivation");
							if (!TextUtils.isEmpty(tempAttribute))
								lastActivation = Long.parseLong(tempAttribute);
							
							String imageFile = myParser.getAttributeValue(namespace, "photofilename");
							String movieFile = myParser.getAttributeValue(namespace, "videofilename");
							
							// Page files may name the picture photofilename or imagefilename;
							// photofilename wins when present.
							if (imageFile == null)
								imageFile = myParser.getAttributeValue(namespace, "imagefilename");
							
							if (fileRenames != null)
							{
								imageFile = fileRenames.get(imageFile);
								if (!TextUtils.isEmpty(movieFile))
								{
									movieFile = fileRenames.get(movieFile);
								}
							}
						    
						}
						else if (foundString.equalsIgnoreCase("pausepoint"))
						{
							// Every pause point starts with id 300; addPausePoint renumbers ids to
							// 300 plus the index anyway.
							tempPausePoint = new PausePoint(context, 300, 0, -1, -1);
							// pausetime is required: Integer.parseInt throws NumberFormatException
							// on a missing or non-numeric value, and that exception is not among
							// those caught below.
							tempPausePoint.setPauseTime(Integer.parseInt(myParser.getAttributeValue(namespace, "pausetime")));
							
							//import transition start, end, and next pause variables
							String tempAttribute;
							int sPoint = 0, ePoint = 0, nPoint = 0;
							
							tempAttribute = myParser.getAttributeValue(namespace, "transitionStart");
							if (!TextUtils.isEmpty(tempAttribute))
							    sPoint = Integer.parseInt(tempAttribute);
							// Transition times earlier than the pause time become
							// Integer.MIN_VALUE, the value the previous-pause getters also return
							// for none. A pause at 2000 with no transitionStart: 0 < 2000, so
							// MIN_VALUE; at pause time 0 a missing value stays 0.
							if (sPoint < tempPausePoint.getPauseTime())
							    sPoint = Integer.MIN_VALUE;
							
							tempAttribute = myParser.getAttributeValue(namespace, "transitionEnd");
							if (!TextUtils.isEmpty(tempAttribute))
							    ePoint = Integer.parseInt(tempAttribute);
							if (ePoint < tempPausePoint.getPauseTime())
							    ePoint = Integer.MIN_VALUE;
							
							// nextPause is kept as read, 0 when absent, with no comparison to the
							// pause time.
							tempAttribute = myParser.getAttributeValue(namespace, "nextPause");
							if (!TextUtils.isEmpty(tempAttribute))
							    nPoint = Integer.parseInt(tempAttribute);
							
							tempPausePoint.setTransitionVariables(sPoint, ePoint, nPoint);
							
							//get image file
							tempPausePoint.setPhotoFilename(myParser.getAttributeValue(namespace, "imageFilename"));
							
							//get drawing path
							String potentialDrawingPath = myParser.getAttributeValue(namespace,"drawingpath");
						    // "empty" is the marker savePage writes for a pause point without a
						    // drawing; it and a missing value both get a blank Drawing built from
						    // resources with -1 sizes.
						    if (!TextUtils.isEmpty(potentialDrawingPath) && !potentialDrawingPath.equalsIgnoreCase("empty"))
						    {
						    	tempPausePoint.setDrawing(new Drawing(potentialDrawingPath));
						    }
						    else
						    {
						    	tempPausePoint.setDrawing(new Drawing(context.getResources(), -1, -1));
						    }
						}
						else if (foundString.equalsIgnoreCase("hotspot"))
						{
							//get the bounding path
							String potentialPath = myParser.getAttributeValue(namespace,"boundingpath");
							// A hotspot tag without boundingpath creates nothing, so tempHotspot
							// stays null and its end tag only logs.
							if (!TextUtils.isEmpty(potentialPath))
							{
								//get audio path if it exists
								String audioPath;
								audioPath = myParser.getAttributeValue(namespace, "audiopath");
								// With a rename map the audio path is mapped, and the original
								// attribute value is restored when the mapped path is empty or
								// names no existing file.
								if (fileRenames != null)
								{
									audioPath = fileRenames.get(audioPath);
									if (!TextUtils.isEmpty(audioPath) && new File(audioPath).exists())
									{
									}
									else
									{
										audioPath = myParser.getAttributeValue(namespace, "audiopath");
									}
								}

								//is their text to be spoken?
								String hotspotText = myParser.getAttributeValue(namespace,"hotspotText");

								if (TextUtils.isEmpty(hotspotText))
									tempHotspot = new Hotspot(potentialPath, audioPath, -1, -1);
								else
									tempHotspot = new Hotspot(potentialPath, audioPath, hotspotText, -1, -1);
								
								//get video action
								String actionString = myParser.getAttributeValue(namespace,"videoaction");
								// HotspotAction.valueOf needs the exact constant name and throws
								// IllegalArgumentException for anything else; a missing value
								// becomes NOT_VIDEO.
								if (!TextUtils.isEmpty(actionString))
									tempHotspot.setAction(HotspotAction.valueOf(actionString));
								else
									tempHotspot.setAction(HotspotAction.NOT_VIDEO);
							}
						}
						break;

					case XmlPullParser.END_TAG:
						foundString = myParser.getName();
						if (foundString.equalsIgnoreCase("activitypage"))
						{

							setXMLfilename(this.xmlFilename);
					    	
							//if there are any leftover hotspots, throw them in this pausepoint
					    	if (tempHotspotList.size() > 0)
							{
								// Leftover hotspots are those closed while no pause point was
								// open, before the first pausepoint tag or after the last one
								// closed. As each pausepoint end tag nulls tempPausePoint, they
								// usually land in a new pause point at time 0 with a blank
								// drawing.
								if (tempPausePoint == null)
								{
									tempPausePoint = new PausePoint(context, 300, 0, -1, -1);
									tempPausePoint.setDrawing(new Drawing(context.getResources(), -1, -1));
								}
								// Walks the leftover list from its last entry to its first,
								// removing each as it is added.
								for (int i = tempHotspotList.size() - 1; i >= 0; i--)
								{
									tempPausePoint.addHotspot(tempHotspotList.get(i));
									tempHotspotList.remove(i);
								}
								tempHotspotList = null;
							}
							
					    	if (tempPausePoint != null)
							{
								// addPausePoint replaces any stored pause point within 136 ms of
								// this one, so a new time-0 pause point takes the place of one
								// already at 0.
								this.addPausePoint(null, context, tempPausePoint, null, null, false);
								tempPausePoint = null;
							}
						}
						else if (foundString.equalsIgnoreCase("pausepoint"))
						{
							if (tempPausePoint != null)
							{
								
								// Every pause point gets a drawing before addPausePoint, whose
								// entry log calls getDrawing().
								if (!tempPausePoint.drawingExists())
								{
									tempPausePoint.setDrawing(new Drawing(context.getResources(), -1, -1));
								}
								this.addPausePoint(null, context, tempPausePoint, null, null, false);
								tempPausePoint = null;
							}
							else
								Log.i("PlayTalk", "ActivityPage.C4: Error - pausepoint endTag without startTag");
						}
						else if (foundString.equalsIgnoreCase("hotspot"))
						{
							// Hotspots attach to the open pause point, or wait in the leftover
							// list when none is open.
							if (tempHotspot != null)
							{
								if (tempPausePoint == null)
									tempHotspotList.add(tempHotspot);
								else
									tempPausePoint.addHotspot(tempHotspot);
								tempHotspot = null;
							}
							else
								Log.i("PlayTalk", "ActivityPage.C4: Error - hotspot endTag without startTag");
						}
						
						break;
					default:
						break;
					}
					event = myParser.next();
				}
			
			// didLoad becomes true only after the whole document parses; a caught exception leaves
			// it false.
			didLoad = true;
			
			file.close();
			file = null;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	//constructor for first page
	public ActivityPage(Context context, String movieLocation, String imageLocation, int newID, OnClickListener listener,
									OnLongClickListener longClick, boolean createButton)
	{
		// First-page constructor: one pause point at time 0 with id 300 and a blank drawing goes
		// straight into pauses, bypassing addPausePoint, so no pause-point button exists yet;
		// loadPauseImages or setOrientation later build it because the layout then has fewer
		// children than pauses.
		this.id = newID;
		
		pausePointLayout = new LinearLayout(context);

		pauses = new ArrayList<PausePoint>();
		PausePoint tempPausePoint = new PausePoint(context, 300, 0, -1, -1);
		tempPausePoint.setDrawing(new Drawing(context.getResources(), -1, -1));
		pauses.add(tempPausePoint);
		pauseIndex = 0;
		
		fileRenames = null;
		getSettings(context);
		
		// setImage resolves the photo and video paths and, when createButton is true, builds the
		// navigation button; the id must be set first because the button takes it.
		setImage(context, movieLocation, imageLocation, listener, longClick, createButton);
		didLoad = true;
	}

	//create a page object with an image based on a screenshot
	public ActivityPage(MainActivity parent, Context context, String namespace, String xmlfilename, Map<String, String> renamedFiles, 
		OnClickListener listener, OnLongClickListener longClick,boolean createButton)
	{
		
		// Full constructor: like the import constructor, but it also reads id, description and
		// size, builds buttons through setImage and addPausePoint, and can grab a video frame
		// through parent for pause points whose picture is missing.
		getSettings(context);
		
		this.fileRenames = renamedFiles;

		//reset variables
		pausePointLayout = new LinearLayout(context);
		pauses = new ArrayList<PausePoint>();
		PausePoint tempPausePoint = null;
		List<Hotspot> tempHotspotList = null;
		Hotspot tempHotspot = null;
		
    	if (fileRenames != null)
   		{
	       	setXMLfilename(fileRenames.get(xmlfilename));
	       	if (TextUtils.isEmpty(this.xmlFilename))
	       		setXMLfilename(xmlfilename);
   		}
   		else
   			setXMLfilename(xmlfilename);
    	
    	setFilenameExtensions();
		
		FileInputStream file = null;
			
		try {

			String tempFileName = context.getCacheDir() + File.separator;
			tempFileName = tempFileName.replace("files","cache") + xmlFilename;
			File defaultFile = context.getFileStreamPath(this.xmlFilename);
			File cacheFile = new File(tempFileName);
			
			// There is no missing-file branch here: when neither copy qualifies, opening the cache
			// file throws FileNotFoundException, an IOException caught below, and didLoad stays
			// false.
			if (defaultFile.exists() && (!cacheFile.exists() || cacheFile.length() < defaultFile.length() || defaultFile.lastModified() < cacheFile.lastModified()))
			{
				file = context.openFileInput(this.xmlFilename);
			}
			else
				file = new FileInputStream(cacheFile);
			
			XmlPullParser myParser = Xml.newPullParser();
			myParser.setInput(file, "UTF-8");

			int event = myParser.getEventType();
			
			String foundString ="";
			

			String tempString;
			String pageDrawingPath = null;
			
			//load the information
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					foundString = myParser.getName();
					
					if (foundString.equalsIgnoreCase("activitypage"))
					{
						
						//extract ID
						this.id = Integer.parseInt(myParser.getAttributeValue(namespace, "pgid"));
						
						//extract description
					    this.pageDescription = myParser.getAttributeValue(namespace,"description");
					    
					    this.height = Integer.parseInt(myParser.getAttributeValue(namespace, "height"));
					    this.width = Integer.parseInt(myParser.getAttributeValue(namespace, "width"));
					    
					    //extract page drawing path
					    pageDrawingPath = myParser.getAttributeValue(namespace,"drawingpath");
					    
					    //import muteVideoAudio
						String muteValue = myParser.getAttributeValue(namespace, "muteVideoAudio");
						if (TextUtils.isEmpty(muteValue))
						{
							this.muteVideoAudio = false;
						}
						else
						{
							this.muteVideoAudio = Boolean.parseBoolean(muteValue);
						}
						
						//import activationCount
						tempString = myParser.getAttributeValue(namespace, "activationCount");
						// Missing usage data falls back to a count of 0 and a lastActivation of
						// -1.
						if (TextUtils.isEmpty(tempString))
							this.activationCount = 0;
						else
							activationCount = Integer.parseInt(tempString);
						
						//import lastActivationTime
						tempString = myParser.getAttributeValue(namespace, "lastActivation");
						if (TextUtils.isEmpty(tempString))
							this.lastActivation = -1;
						else
							this.lastActivation = Long.parseLong(tempString);
						
				    	//reset variables
				    	pauses = new ArrayList<PausePoint>();
						tempHotspotList = new ArrayList<Hotspot>();

						String imageLocation = myParser.getAttributeValue(namespace, "photofilename");
						String movieLocation = myParser.getAttributeValue(namespace, "videofilename");
						if (TextUtils.isEmpty(imageLocation))
							imageLocation = myParser.getAttributeValue(namespace, "imagefilename");
						if (fileRenames != null)
						{
							imageLocation = fileRenames.get(imageLocation);
							if (!TextUtils.isEmpty(movieLocation))
							{
								movieLocation = fileRenames.get(movieLocation);
							}
						}
						
						// setImage has to run at the page start tag, before any pausepoint tag,
						// because the pausepoint branch reads videoFilename to decide on a frame
						// grab and addPausePoint needs it to build buttons.
						this.setImage(context, movieLocation, imageLocation, listener, longClick, createButton);

					    
						
					}
					else if (foundString.equalsIgnoreCase("pausepoint"))
					{
						tempString = myParser.getAttributeValue(namespace, "ppid");
						// A missing ppid gives 300; addPausePoint renumbers ids to 300 plus the
						// index either way.
						int idNum = TextUtils.isEmpty(tempString) ? 300 : Integer.parseInt(tempString);
						tempPausePoint = new PausePoint(context, idNum, 0, -1, -1);
						tempPausePoint.setPauseTime(Integer.parseInt(myParser.getAttributeValue(namespace, "pausetime")));
						
						//import transition start, end, and next pause variables
						int sPoint = 0, ePoint = 0, nPoint = 0;
						
						tempString = myParser.getAttributeValue(namespace, "transitionStart");
						if (!TextUtils.isEmpty(tempString))
						    sPoint = Integer.parseInt(tempString);
						// Same clamping as the import constructor: transition times before the
						// pause time become Integer.MIN_VALUE.
						if (sPoint < tempPausePoint.getPauseTime())
						    sPoint = Integer.MIN_VALUE;
						
						tempString = myParser.getAttributeValue(namespace, "transitionEnd");
						if (!TextUtils.isEmpty(tempString))
						    ePoint = Integer.parseInt(tempString);
						if (ePoint < tempPausePoint.getPauseTime())
						    ePoint = Integer.MIN_VALUE;
						
						tempString = myParser.getAttributeValue(namespace, "nextPause");
						if (!TextUtils.isEmpty(tempString))
						    nPoint = Integer.parseInt(tempString);
						
						//set variables
						tempPausePoint.setTransitionVariables(sPoint, ePoint, nPoint);
						
						//load image
						String tempImageLocation = myParser.getAttributeValue(namespace, "imageFilename");
						// A frame is grabbed only when the picture is missing, "empty" or names no
						// existing file, and the page video exists; otherwise the stored name is
						// kept even if that file is gone.
						if ((TextUtils.isEmpty(tempImageLocation) || tempImageLocation.equalsIgnoreCase("empty") || !new File(tempImageLocation).exists()) && !TextUtils.isEmpty(videoFilename) && new File(videoFilename).exists())
						{
							Log.d("VideoTest", "ActivityPage Constructor: 439");
							// The returned name replaces the stored one; with a null parent this
							// call throws NullPointerException, which the last catch clause logs.
							tempImageLocation = parent.grabVideoFrame(videoFilename, tempPausePoint.getPauseTime(), false);
						}

						//set image
						tempPausePoint.setPhotoFilename(tempImageLocation);

						//get drawing path
						String potentialDrawingPath = myParser.getAttributeValue(namespace,"drawingpath");
						if (!TextUtils.isEmpty(potentialDrawingPath) && !potentialDrawingPath.equalsIgnoreCase("empty"))
					    {
					    	tempPausePoint.setDrawing(new Drawing(potentialDrawingPath));
					    }
					    else
					    {
					    	tempPausePoint.setDrawing(new Drawing(context.getResources(), -1, -1));
					    }
					}
					else if (foundString.equalsIgnoreCase("hotspot"))
					{
						//get the bounding path
						String potentialPath = myParser.getAttributeValue(namespace,"boundingpath");
						if (!TextUtils.isEmpty(potentialPath))
						{
							//get audio path if it exists
							String audioPath;
							audioPath = myParser.getAttributeValue(namespace, "audiopath");
							if (fileRenames != null)
							{
								audioPath = fileRenames.get(audioPath);
								if (!TextUtils.isEmpty(audioPath) && new File(audioPath).exists())
								{
								}
								else
								{
									audioPath = myParser.getAttributeValue(namespace, "audiopath");
								}
							}

							//is their text to be spoken?
							String hotspotText = myParser.getAttributeValue(namespace,"hotspotText");
							
							if (TextUtils.isEmpty(hotspotText))
								tempHotspot = new Hotspot(potentialPath, audioPath, -1, -1);
							else
								tempHotspot = new Hotspot(potentialPath, audioPath, hotspotText, -1, -1);
							
							//get video action
							String actionString = myParser.getAttributeValue(namespace,"videoaction");
							if (!TextUtils.isEmpty(actionString))
								tempHotspot.setAction(HotspotAction.valueOf(actionString));
							else
								tempHotspot.setAction(HotspotAction.NOT_VIDEO);
							
							//check if activation count exists
							String activations = myParser.getAttributeValue(namespace, "activations");
							// activations is applied only when it is all digits; an all-digit
							// value too large for an int still makes parseInt throw.
							if (!TextUtils.isEmpty(activations) && TextUtils.isDigitsOnly(activations))
								tempHotspot.setActivationCount(Integer.parseInt(activations));
							
							Log.i("PlayTalk", "ActivityPage.C5: hotspot action=" + tempHotspot.getAction().toString());
						}
					}
					
					break;

				case XmlPullParser.END_TAG:
					foundString = myParser.getName();
					if (foundString.equalsIgnoreCase("activitypage"))
					{
						// The page-level drawingpath, "empty" meaning none, is applied at the page
						// end tag: to the open pause point if any, else to a new pause point at
						// time 0 that addPausePoint then puts in place of any stored pause within
						// 136 ms of 0.
						setXMLfilename(this.xmlFilename);
						
						//apply the page level drawing to the pausepoint
						if (!TextUtils.isEmpty(pageDrawingPath) && !pageDrawingPath.equalsIgnoreCase("empty"))
						{
							if (tempPausePoint == null)
							{
								tempPausePoint = new PausePoint(context, 300, 0, -1, -1);
							}
							tempPausePoint.setDrawing(new Drawing(pageDrawingPath));
							pageDrawingPath = null;
						}
						
						//if there are any leftover hotspots, throw them in this pausepoint
						if (tempHotspotList.size() > 0)
						{
							// Leftover hotspots go into the same pending pause point as the page
							// drawing, or into a new time-0 one with a blank drawing.
							if (tempPausePoint == null)
							{
								tempPausePoint = new PausePoint(context, 300, 0, -1, -1);
								tempPausePoint.setDrawing(new Drawing(context.getResources(), -1, -1));
							}
							for (int i = tempHotspotList.size() - 1; i >= 0; i--)
							{
								tempPausePoint.addHotspot(tempHotspotList.get(i));
								tempHotspotList.remove(i);
							}
							tempHotspotList = null;
						}
						
						if (tempPausePoint != null)
						{
							this.addPausePoint(parent, context, tempPausePoint, listener, longClick, createButton);
							tempPausePoint = null;
						}
				    	// Counts the buttons built during parsing as one loadPauseImages entry, so
				    	// a later loadPauseImages call raises the count to 2 and reuses them
				    	// instead of rebuilding.
				    	this.loadPauseImagesEntries = 1;
						Log.w("pauseImages", "ActivityPage.C5: loadPauseImagesEntries=" + this.loadPauseImagesEntries);
					}
					else if (foundString.equalsIgnoreCase("pausepoint"))
					{
						if (tempPausePoint != null)
						{
							
							if (!tempPausePoint.drawingExists())
							{
								tempPausePoint.setDrawing(new Drawing(context.getResources(), -1, -1));
							}
							this.addPausePoint(parent, context, tempPausePoint, listener, longClick, createButton);
							tempPausePoint = null;
						}
					}
					else if (foundString.equalsIgnoreCase("hotspot"))
					{
						if (tempHotspot != null)
						{
							if (tempPausePoint == null)
								tempHotspotList.add(tempHotspot);
							else
								tempPausePoint.addHotspot(tempHotspot);
							tempHotspot = null;
						}
						
					}
					
					break;
				default:
					break;
				}
				event = myParser.next();
			}
			
			didLoad = true;
			
			file.close();
			file = null;
		} catch (XmlPullParserException e) {
			Log.i("PlayTalk", "ActivityPage.C5 XML: " + e.getMessage());
			Log.i("PlayTalk", "ActivityPage.C5 XML: " + e.toString());
			e.printStackTrace();
		} catch (IOException e) {
			Log.i("PlayTalk", "ActivityPage.C5 I/O: " + e.getMessage());
			Log.i("PlayTalk", "ActivityPage.C5 I/O: " + e.toString());
			e.printStackTrace();
		}
		catch (NullPointerException e)
		{
			// Catches, for one, a null parent reaching grabVideoFrame or a hotspot tag before the
			// page tag, when tempHotspotList is still null.
			Log.i("PlayTalk", "ActivityPage.C5 NPE: " + e.getMessage());
			Log.i("PlayTalk", "ActivityPage.C5 NPE: " + e.toString());
			e.printStackTrace();
		}
	}

	public int getPauseIndex()
	{
		return pauseIndex;
	}

	//Activity Page specific methods
	public ActivityPage setImage(Context context, String newMovieLocation, String newImageLocation, OnClickListener listener, OnLongClickListener longClick, boolean createButton)
	{
		
		Log.i("PlayTalk", "ActivityPage.setImage1: , movieFilename=" + newMovieLocation + ", imageFilename=" + newImageLocation);
		// When the photo file is missing, tries in turn the same path with "Pictures/Screenshots/"
		// replaced by "Pictures/PlayTalk/", then the name appended to that folder under the public
		// Pictures directory, and keeps the original when neither exists. A bare "a.png" resolves
		// through the second step; "default" stays as is unless such a file exists.
		photoFilename = newImageLocation;
		
		if (!TextUtils.isEmpty(photoFilename) && !new File(photoFilename).exists())
		{
			String alternateNewLocation = photoFilename.replace("Pictures/Screenshots/", "Pictures/PlayTalk/");
			if (!new File(alternateNewLocation).exists())
			{
				alternateNewLocation = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PlayTalk").getPath() + File.separator + photoFilename;
				if (!new File(alternateNewLocation).exists())
					alternateNewLocation = photoFilename;
			}
			photoFilename = alternateNewLocation;
		}
		
		Log.i("PlayTalk", "ActivityPage.setImage2: , movieFilename=" + newMovieLocation + ", imageFilename=" + newImageLocation);
		videoFilename = newMovieLocation;
		// A missing video is re-rooted under the Movies subfolder by its last path segment:
		// "/old/dir/clip.mp4" becomes that folder plus "/clip.mp4". The new path is not checked
		// for existence.
		if (!TextUtils.isEmpty(videoFilename) && !new File(videoFilename).exists())
		{
			String alternateNewLocation = videoFilename.substring(videoFilename.lastIndexOf(File.separator));
			videoFilename = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "PlayTalk").getPath() + alternateNewLocation;
		}

		
		// Without createButton, button stays as it was, null for a new page, and buttonSize stays
		// 0.
		if (createButton)
		{
			button = new BackgroundHighlightButton(context);
			button.setId(id);
			
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			
			// nav_button_size is stored as text, default "250", and scaled by the longer screen
			// side over 2560: 250 on a 1920x1080 screen gives 250*1920/2560 = 187.5, rounded to
			// 188.
			buttonSize = Integer.parseInt(settings.getString("nav_button_size", "250"));
			buttonSize = Math.round(buttonSize * Math.max(metrics.widthPixels, metrics.heightPixels) / 2560f);
			Log.d("ActivityPage", "buttonSize=[" + buttonSize + "]");
			
			//assign layout height and width
			int margin = Math.round(buttonSize / 25f);
			
			button.setOnClickListener(listener);
			button.setOnLongClickListener(longClick);

			LinearLayout.LayoutParams buttonParameters = new LinearLayout.LayoutParams(buttonSize, buttonSize);
			// The margin is a 25th of the side, rounded: 188/25 = 7.52 gives 8 pixels on each
			// edge.
			buttonParameters.setMargins(margin, margin, margin, margin);
            buttonParameters.width = buttonSize;
            buttonParameters.height = buttonSize;
            button.setLayoutParams(buttonParameters);
            button.setMinimumHeight(buttonSize);
            button.setMinimumWidth(buttonSize);
            button.setMaxHeight(buttonSize);
            button.setMaxWidth(buttonSize);
			// getThumbnail reads buttonSize, so this must follow the size calculation; the flag
			// passed alongside is true when the page has a video.
			button.setForegroundBitmap(getThumbnail(context),	!TextUtils.isEmpty(getVideoLocation()));
            
            // The default is Long.MAX_VALUE, so with no setting a page never hides.
            String timeHiddenSetting = settings.getString("max_time_since_activation", String.valueOf(Long.MAX_VALUE));
            long maxTimeSinceSelection = Long.MAX_VALUE;
            try {
            	maxTimeSinceSelection = Long.parseLong(timeHiddenSetting);
            } catch (NumberFormatException e)
            {
		        try {
		            // Text Long.parseLong rejects is read as a decimal: "1e3" gives 1000 exactly,
		            // while "2.5" fails longValueExact and is truncated to 2 by longValue. Text
		            // BigDecimal cannot parse throws NumberFormatException out of setImage.
		            maxTimeSinceSelection = new BigDecimal(timeHiddenSetting).longValueExact();
		        } catch (ArithmeticException ex) {
			        maxTimeSinceSelection = new BigDecimal(timeHiddenSetting).longValue();
		        }
            }
            // Hides the button when the page was activated at least once and more than the limit
            // has passed since; the button stays visible otherwise.
            setHidden(lastActivation > 0 && System.currentTimeMillis() - lastActivation > maxTimeSinceSelection);
		}
		
		return this;
	}

	public Bitmap getImage(Context context)
	{
		// canScale false makes getDimensions copy the decoded bitmap's size into width and height.
		return getImage(context, 600, 360, false);
	}

	//returns the bitmap of the background image
	public Bitmap getImage(Context context, int reqWidth, int reqHeight, boolean canScale)
	{
		// photo_quality divides the requested size, default 2: a 600x360 request decodes toward
		// 300x180. A photo named "default" uses the lost_page drawable at the full request
		// instead.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		int imageScaleFactor = Integer.parseInt(settings.getString("photo_quality", "2"));
		

		Bitmap theImage;
		if (TextUtils.equals(photoFilename, "default"))
		{
			theImage = decodeBitmapFromResource(context.getResources(), R.drawable.lost_page, reqWidth, reqHeight);
		}
		else
		{
			theImage = decodeBitmapFromFile(context.getResources(), Math.round(reqWidth/imageScaleFactor), Math.round(reqHeight/imageScaleFactor));
		}
	
		return getDimensions(context, theImage, canScale);
	}
	
	/**
	 * Substitutes the lost_page drawable, decoded at the stored page size, when decoding gave
	 * null, and, unless canScale is true, records the bitmap's size as the page size, so plain
	 * getImage calls resize the page while getThumbnail leaves it alone.
	 */
	private Bitmap getDimensions(Context context, Bitmap theImage, boolean canScale)
	{

		if (theImage == null)
		{
			theImage = decodeBitmapFromResource(context.getResources(), R.drawable.lost_page, width, height);
		}
		
		if (!canScale)
		{
			width = theImage.getWidth();
			height = theImage.getHeight();
		}
		
		return theImage;
	}

	public int getWidth()
	{
		return width;
	}
	
	public int getHeight()
	{
		return height;
	}

	//returns the filename of the current image
	public String getPhotoLocation()
	{
		Log.i("PlayTalk", "ActivityPage.getPhotoLocation=[" + photoFilename + "]");
		return photoFilename;
	}

	//returns the filename of the current video
	public String getVideoLocation()
	{
		Log.i("PlayTalk", "ActivityPage.getVideoLocation=[" + videoFilename + "]");
		return videoFilename;
	}
	
	//returns true if the audio is set to mute for this page
	public boolean getMuteVideoAudio()
	{
		return this.muteVideoAudio;
	}
	
	//set the audio to mute or not for this specific page
	public void setMuteVideoAudio(boolean mute)
	{
		// With no video, muting is always turned off, whatever is asked.
		if (TextUtils.isEmpty(videoFilename))
			muteVideoAudio = false;
		else
			muteVideoAudio = mute;
	}

	//return the button
	public BackgroundHighlightButton getButton()
	{
		// Returns null when no button was ever created or after Dispose.
		Log.i("getButton", "Button=null:" + (button == null));
		return button;
	}

	//return the button after recreating it
	public BackgroundHighlightButton getButton(Context context, OnClickListener listener, OnLongClickListener longClick)
	{
		// Builds a new button on every call, with setImage also re-running its path fallbacks on
		// the current names; the arguments go in setImage's order, video first.
		setImage(context, videoFilename, photoFilename, listener, longClick, true);
		//return the button
		Log.i("getButton", "Button=null:" + (button == null));
		return button;
	}

	//returns the bitmap of the thumbnail image
	public Bitmap getThumbnail(Context context)
	{
		//remove 20% from the sides of the thumbnail
		return getImage(context, buttonSize - buttonSize/5, buttonSize - buttonSize/5, true);
	}

	//returns the id of the page or 0 if it has not one set yet
	public int getId()
	{
		return id;
	}

	//sets the id of the page and returns true if it changed
	public boolean setId(int newId)
	{
		// Reports whether the id changed; the button's id follows when a button exists.
		boolean changed = id != newId;
		
		id = newId;
		// With no button, button.setId throws NullPointerException, which the empty catch absorbs.
		try
		{
			button.setId(id);			
		} catch (Exception e) {}
		
		return changed;
	}

	//returns the page's description, or a default when none is set
	public String getDescription(boolean showDefault)
	{
		if (TextUtils.isEmpty(pageDescription))
		{
			if (showDefault)
				return "Page";
			else
				return "";
		}
		else
			return pageDescription;
	}

	//sets the page's description
	public void setDescription(String pageDescription)
	{
		this.pageDescription = pageDescription;
	}

	//returns the number of pausepoints that the current page has.
	public int pauseCount()
	{
		return pauses.size();
	}
	
	public LinearLayout setOrientation(Context context, OnClickListener listener, OnLongClickListener longClick, int orientation)
	{
		// Rebuilds the buttons only when the layout has fewer children than there are pause
		// points; getFilename needs a non-null videoFilename, and getButton is called twice per
		// pause point, once to test for null and once to add.
		if (pausePointLayout == null)
			pausePointLayout = new LinearLayout(context);
		
		boolean reload = pausePointLayout.getChildCount() < pauses.size();
		
		if (reload)
		{
			pausePointLayout.removeAllViews();
			
			for (PausePoint pp : pauses)
			{
				if (pp.getButton(context, getFilename(pp.getPauseTime()), listener, longClick) != null)
				{
					pausePointLayout.addView(pp.getButton(context, getFilename(pp.getPauseTime()), listener, longClick));
				}
			}
		}
		pausePointLayout.setOrientation(orientation);
		return pausePointLayout;
	}

	public String getFilename(int currentMillis)
	{
		// Derives the still-picture path for a video time: "VID_abc.mp4" at 1500 ms drops the
		// leading "VID" to "_abc", and "clip.mp4" is prefixed to "_clip"; both then become "IMG"
		// plus that plus "_1500.jpg", giving "IMG_abc_1500.jpg" and "IMG_clip_1500.jpg".
		String currentVideoFilename = videoFilename.substring(videoFilename.lastIndexOf("/") + 1);
		
		String currentPictureFilename = null;
		// The name must have at least three characters and contain a dot, or the substring calls
		// throw StringIndexOutOfBoundsException.
		if (currentVideoFilename.substring(0,3).equalsIgnoreCase("VID"))
			currentPictureFilename = currentVideoFilename.substring(3);
		else
			currentPictureFilename = "_" + currentVideoFilename;
		
		int stopIndex = currentPictureFilename.lastIndexOf(".");
		currentPictureFilename = "IMG" + currentPictureFilename.substring(0,stopIndex) + "_" + currentMillis + ".jpg";
		// The picture always goes in the app's subfolder of the public Pictures directory,
		// whatever folder the video is in.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PlayTalk").getPath() + File.separator + currentPictureFilename;
	}

	//reset activation information for all pauses and hotspots
	public void resetActivations()
	{
		//reset page information
		setActivationCount(0);
		//reset each pause point
		for (PausePoint pp : pauses) {
			// The page's own lastActivation is left as it is; only its count goes to 0.
			pp.resetActivations();
		}
	}

	//sets the activation count of the page
	public void setActivationCount(int newActivationCount)
	{
		activationCount = newActivationCount;
	}
	
	public void incrementActivations()
	{
		activationCount++;
    	// This timestamp is what setImage and isHidden compare against the hiding limit.
    	lastActivation = System.currentTimeMillis();
	}
	
	public int getActivationCount()
	{
		return activationCount;
	}
	
	public void setHidden(boolean val)
	{
		Log.d("hiding", "ActivityPage.setHidden: hidden=" + val);
		// Hiding uses GONE, so a hidden button takes no space in its layout.
		if (button != null)
			button.setVisibility(val ? View.GONE : View.VISIBLE);
	}
	
	public boolean isHidden(long maxTimeSinceSelection)
	{
		boolean eleapsedTimeGreater = false;
		// Unlike setImage, a limit of 0 or less never counts as elapsed here.
		if (lastActivation > 0 && System.currentTimeMillis() - lastActivation > maxTimeSinceSelection && maxTimeSinceSelection > 0)
			eleapsedTimeGreater = true;
		
		// Both conditions must hold: a page whose button is visible, or that has no button,
		// reports false even when the time limit has passed.
		boolean buttonLvisibilityGone = button != null && button.getVisibility() != View.VISIBLE;
		
		Log.d("hiding", "ActivityPage.isHidden: " + (eleapsedTimeGreater && buttonLvisibilityGone));
		return eleapsedTimeGreater && buttonLvisibilityGone;
	}
	
	public boolean requiresResize(int newWidth, int newHeight)
	{
		// Resizes only when both sides differ: going from 1080x1920 to 1080x1800 returns false and
		// stores nothing.
		if (width != newWidth && height != newHeight)
		{
			width = newWidth;
			height = newHeight;
			return true;
		}
		return false;
	}
	//**********End of Activity Page specific methods**********
	
	
	//**********Pause specific methods**********
	public int getCurrentPausePointIndex()
	{
		return this.pauseIndex;
	}
	
	public PausePoint getCurrentPausePoint()
	{
		// Returns null for an empty list, after Dispose, or when pauseIndex is out of range.
		if (pauses != null)
			if (pauseIndex >= 0 && pauseIndex < pauses.size())
				return pauses.get(pauseIndex);
		
		return null;
	}
	
	//Returns the transition start value of the previous pause
	public int getTransitionStart()
	{
		// Looks at the pause before the current one; when the current one is first, or the index
		// is out of range, MIN_VALUE is returned, the same marker the loaders use for no
		// transition.
		if (pauses != null)
			if (pauseIndex-1 >= 0 && pauseIndex-1 < pauses.size())
				return pauses.get(pauseIndex-1).getTransitionStart();
		
		return Integer.MIN_VALUE;
	}
	
	//Returns the transition end value of the previous pause
	public int getTransitionEnd()
	{
		if (pauses != null)
			if (pauseIndex-1 >= 0 && pauseIndex-1 < pauses.size())
				return pauses.get(pauseIndex-1).getTransitionEnd();
			
		return Integer.MIN_VALUE;
	}
	
	//Returns the pause time of the previous pause
	public int getPreviousPauseTime()
	{
		if (pauses != null)
			if (pauseIndex-1 >= 0 && pauseIndex-1 < pauses.size())
				return pauses.get(pauseIndex-1).getPauseTime();
		
		return Integer.MIN_VALUE;
	}

	//inserts a new PausePoint into the list sorted by time, replacing one at nearly the same time
	//returns the new PausePoint index
	public int addPausePoint(MainActivity parent, Context context, PausePoint newPausePoint, OnClickListener listener, OnLongClickListener longClick, boolean createButton)
	{
		// The log line calls getDrawing(), and each call inside this class sets a drawing first.
		Log.i("PlayTalk","ActivityPage.addPausePoint: entry, PauseTime=" + Integer.toString(newPausePoint.getPauseTime()) + ", PausePoint.Filename=" + newPausePoint.getPhotoFilename() + ", Drawing is " + (newPausePoint.getDrawing().isaKeeper() ? "custom" : "default") + ", Hotspot count=" + Integer.toString(newPausePoint.getHotspotCount()));
		
		int ret =-1;
		// A negative pause time adds nothing and returns -10, leaving pauseIndex unchanged.
		if (newPausePoint.getPauseTime() < 0)
		{
			ret = -10;
		}
		else if (pauses.size() == 0)
		{
			// Buttons are made only when the page has a video, because getFilename derives the
			// picture name from it.
			pauses.add(newPausePoint);
			ret = 0;
			if (!TextUtils.isEmpty(videoFilename))
			{
				BackgroundHighlightButton tempButton = newPausePoint.getButton(context, getFilename(newPausePoint.getPauseTime()), listener, longClick);
				if (tempButton != null)
				{
					pausePointLayout.addView(tempButton);
				}
			}
		}
		else if (newPausePoint.getPauseTime() >= pauses.get(pauses.size()-1).getPauseTime() + this.pauseTimeWindow)
		{
			// Appends when the time is at least one window past the last pause: after a last pause
			// at 5000, 5136 is appended and 5100 goes to the loop below.
			pauses.add(newPausePoint);
			ret = pauses.size()-1;
			if (!TextUtils.isEmpty(videoFilename))
			{
				BackgroundHighlightButton tempButton = newPausePoint.getButton(context, getFilename(newPausePoint.getPauseTime()), listener, longClick);
				if (tempButton != null)
				{
					pausePointLayout.addView(tempButton);
				}
			}
		}
		else
		{
			// Takes the first index that is either within the window, replacing that pause point,
			// or later in time, inserting before it. With pauses at 0, 2000 and 5000, 2100
			// replaces index 1 and 3000 is inserted at index 2; any time reaching this loop meets
			// one of the two cases, so ret is always set here.
			int thisPauseTime = newPausePoint.getPauseTime();
			for (int i=0; i<pauses.size(); i++)
			{
				if (Math.abs(pauses.get(i).getPauseTime() - thisPauseTime) < this.pauseTimeWindow)
				{
					Log.i("PlayTalk", "ActivityPage.addPausePoint, replacing PausePoint at " + Integer.toString(pauses.get(i).getPauseTime()) + " with a new one at " + Integer.toString(thisPauseTime));
					pauses.remove(i);
					// The view is removed only if the layout has a child at that index, as pause
					// points added without a video have no button.
					if (pausePointLayout != null && i < pausePointLayout.getChildCount() && i >= 0)
					{
						pausePointLayout.removeViewAt(i);
					}
					pauses.add(i, newPausePoint);
					if (!TextUtils.isEmpty(videoFilename))
					{
						BackgroundHighlightButton tempButton = newPausePoint.getButton(context, getFilename(newPausePoint.getPauseTime()), listener, longClick);
						if (tempButton != null)
						{
							pausePointLayout.addView(tempButton, i);
						}
					}
					ret = i;
					break;
				}
				else if (pauses.get(i).getPauseTime() > thisPauseTime)
				{
					Log.i("PlayTalk", "ActivityPage.addPausePoint, inserting new PausePoint at index " + Integer.toString(i));
					pauses.add(i, newPausePoint);
					if (!TextUtils.isEmpty(videoFilename))
					{
						BackgroundHighlightButton tempButton = newPausePoint.getButton(context, getFilename(newPausePoint.getPauseTime()), listener, longClick);
						
						if (tempButton != null)
						{							
							pausePointLayout.addView(tempButton, i);
						}
					}
					ret = i;
					break;
				}
			}
		}
		
		// Ids are renumbered after every change so that pauses[i] and child view i both carry 300
		// plus i.
		for (int i=0; i<pauses.size(); i++)
		{
			pauses.get(i).setId(300+i);
			if (pausePointLayout != null && i < pausePointLayout.getChildCount())
			{
				pausePointLayout.getChildAt(i).setId(300+i);
			}
		}
		
		//set current pause point
		if (ret >= 0) {
			// The new or replacing pause point becomes the current one.
			this.pauseIndex = ret;
			Log.i("PlayTalk", "ActivityPage.addPausePoint exit: new PausePoint added in position " + Integer.toString(ret));
			this.logPausePointSummary();
		}
		else {
			Log.i("PlayTalk", "ActivityPage.addPausePoint exit: unable to add new PausePoint, ret=" + Integer.toString(ret));
			this.logPausePointSummary();
			}
		
		return ret;
	}


	//update the video duration to a new value and return true if it changed
	public boolean updateVideoDuration(int newDuration)
	{	
		boolean didChange = false;
		
		// With a single pause point, such as the time-0 one of a new page, nothing moves;
		// otherwise the last pause point's time becomes the duration, and the return value is
		// whatever setPauseTime reports.
		if (pauses.size() > 1)
			didChange = pauses.get(pauses.size() - 1).setPauseTime(newDuration);
		
		return didChange;
	}


	//update the imageFilename of the PauseSpot with an updated time stamp
	public void updatePausePointImage(int newVideoFrameSecondTime, Context context, String newImageFilename, OnClickListener listener, OnLongClickListener longClick, boolean createButton)
	{
		for (int i=0; i<pauses.size(); i++)
		{
	    	// Only the first pause point within the window gets the new image; clearing the layout
	    	// makes the next setOrientation call, whose child count is then 0, rebuild every
	    	// button.
	    	if (Math.abs(pauses.get(i).getPauseTime() - newVideoFrameSecondTime) < this.pauseTimeWindow)
	    	{
	    		pauses.get(i).setImage(context, newImageFilename, listener, longClick, createButton);
	    		pausePointLayout.removeAllViews();
	    		break;
	    	}
		}	
	}


	//attempt to remove the current PausePoint and return true if successful
	public boolean removeCurrentPausePoint()
	{
		// A pauseIndex past the end makes getPausePointAtLocation throw IndexOutOfBoundsException;
		// pauseIndex is not moved after removal.
		if (pauseIndex < 0)
		{
			return false;
		}
		PausePoint pp = getPausePointAtLocation(pauseIndex);
		return removePausePointAtTime(pp.getPauseTime());
	}

	//attempt to remove a PausePoint near this time stamp and return true if successful
	public boolean removePausePointAtTime(int videoFrameSecondTime)
	{
		boolean didRemove = false;
		//remove old pausepoint at the same/similar time
		for (int i=0; i<pauses.size(); i++)
		{
	    	// Removes only the first pause point whose time is within 136 ms inclusive, together
	    	// with the view at the same index.
	    	if (Math.abs(pauses.get(i).getPauseTime() - videoFrameSecondTime) > this.pauseTimeWindow)
	    		continue;
    		if (pausePointLayout != null && i < pausePointLayout.getChildCount())
    		{
    			pausePointLayout.removeViewAt(i);
    		}
    		pauses.remove(i);
    		Log.i("VideoTest", "ActivityPage.removePausePoint exit: removing PausePoint[" + Integer.toString(i) + "], pauseTime=" + Integer.toString(videoFrameSecondTime) + "ms");
    		didRemove = true;
    		break;
		}
		
		// Same renumbering as addPausePoint, so ids close the gap left by the removal.
		for (int i=0; i<pauses.size(); i++)
		{
			pauses.get(i).setId(300+i);
			if (pausePointLayout != null && i < pausePointLayout.getChildCount())
			{
				pausePointLayout.getChildAt(i).setId(300+i);
			}
		}
		
		Log.i("PlayTalk", "ActivityPage.removePausePointAtTime: exit");
		return didRemove;
	}

	//returns true if a PausePoint exists around this time otherwise false
	public boolean pausePointExistsAtTime(int videoFrameSecondTime)
	{
		boolean exists = false;
		
		for (int i=0; i<pauses.size(); i++)
		{
	    	// The loop has no break, but the result is the same: true if any pause point is within
	    	// the window.
	    	if (Math.abs(pauses.get(i).getPauseTime() - videoFrameSecondTime) < this.pauseTimeWindow)
	    		exists = true;
		}
		return exists;
	}

	//returns the PausePoint at a time or null
	public PausePoint getPausePointAtTime(int videoFrameSecondTime)
	{
		PausePoint ppRet = null;
		
		for (int i=0; i<pauses.size(); i++)
		{
	    	// Without a break, the last match in list order wins when two pause points fall within
	    	// the window.
	    	if (Math.abs(pauses.get(i).getPauseTime() - videoFrameSecondTime) < this.pauseTimeWindow)
	    		ppRet = pauses.get(i);
		}
		
		if (ppRet != null) ppRet.toLog();
		
		return ppRet;
	}

	//returns the PausePoint at a location
	public PausePoint getPausePointAtLocation(int location)
	{
		// No bounds check: an index outside the list throws IndexOutOfBoundsException.
		return pauses.get(location);
	}

	//returns true if the current PausePoint being examined is the first or last PausePoint
	public boolean currentIsFirstOrLastPause()
	{
		return currentIsFirstPause() || currentIsLastPause();
	}
	//returns true if the current PausePoint being examined is the first
	public boolean currentIsFirstPause()
	{
		// True for index 0 even when the list is empty.
		return pauseIndex == 0;
	}
	//returns true if the current PausePoint being examined is the last
	public boolean currentIsLastPause()
	{
		// A list with one pause point has no last pause, so that point counts only as first.
		return pauses != null && pauses.size() > 1 && pauseIndex == pauses.size()-1;
	}

	//returns true if the current PausePoint has a unique drawing or is the first or last in the list
	public boolean currentIsaKeeper()
	{
		// When the current pause is kept, nextPause links are refreshed: with pauses at 0, 2000
		// and 5000 and index 1, pause 0 gets nextPause 2000 and pause 1 gets 5000; the last pause
		// gets Integer.MIN_VALUE. getCurrentPausePoint must be non-null when the current pause is
		// neither first nor last.
		boolean keeper = currentIsFirstOrLastPause() || getCurrentPausePoint().isaKeeper();
		if (keeper)
		{
			if (pauseIndex-1 >= 0)
				pauses.get(pauseIndex-1).setNextPause(getCurrentPausePoint().getPauseTime());
			int nextPauseTime;
			if (pauseIndex+1 < pauses.size())
				nextPauseTime = pauses.get(pauseIndex+1).getPauseTime();
			else
				nextPauseTime = Integer.MIN_VALUE;
			getCurrentPausePoint().setNextPause(nextPauseTime);
		}
		return keeper;
	}

	//marks a position in the list as and current and returns the time of that PausePoint
	public int selectPausePointAtLocation(int newPauseTime)
	{
		Log.i("PlayTalk", "ActivityPage.selectPausePointAtLocation: entered, pauseTime=" + Integer.toString(newPauseTime));
		//White out all the pauseSpots
		for (int i=0; i<pausePointLayout.getChildCount(); i++) {
			// Any child that is not a BackgroundHighlightButton fails the cast, and the exception
			// is printed and skipped.
			try
			{
				BackgroundHighlightButton temp = (BackgroundHighlightButton)pausePointLayout.getChildAt(i);
				temp.setState(State.NORMAL);
			} catch (Exception e) { e.printStackTrace(); }
		}
		// The argument is used as a list index; an out-of-range value selects index 0, and an
		// empty list then makes pauses.get throw.
		if (newPauseTime < 0 || newPauseTime >= pauses.size())
			newPauseTime = 0;
		pauseIndex = newPauseTime;

		try{
			// The highlighted button is the child at the same index as the pause point, relying on
			// the layout and the list lining up.
			BackgroundHighlightButton newButton = (BackgroundHighlightButton)pausePointLayout.getChildAt(newPauseTime);
			newButton.setState(State.SELECTED_PAUSEPOINT);
		} catch (Exception e) { e.printStackTrace(); }
		
		return pauses.get(pauseIndex).getPauseTime();
	}

	//marks a position with a time index as and current and returns the time of that PausePoint
	public int selectPausePointAtTime(int pauseTime)
	{
		Log.i("PlayTalk", "ActivityPage.selectPausePointAtTime: entered, pauseTime=" + Integer.toString(pauseTime));
		//White out all the pauseSpots
		for (int i=0; i<pausePointLayout.getChildCount(); i++) {
			try
			{
				BackgroundHighlightButton temp = (BackgroundHighlightButton)pausePointLayout.getChildAt(i);
				temp.setState(State.NORMAL);
			} catch (Exception e) { e.printStackTrace(); }
		}
		// With no match, index 0 is selected; with several, the last in list order wins. With
		// pauses at 0, 2000 and 5000, 2100 selects index 1 and 3000 selects index 0.
		pauseIndex = 0;
		for (int i=0; i<pauses.size(); i++)
		{
			if (Math.abs(pauses.get(i).getPauseTime() - pauseTime) < this.pauseTimeWindow)
			{
				pauseIndex = i;
			}
		}
		//Select the current pausePoint button
		if (pauseIndex >= 0 && pauseIndex < pauseCount())
		{
			try{
				BackgroundHighlightButton newButton = (BackgroundHighlightButton)pausePointLayout.getChildAt(pauseIndex);
				newButton.setState(State.SELECTED_PAUSEPOINT);
			} catch (Exception e) { e.printStackTrace(); }
			return pauses.get(pauseIndex).getPauseTime();
		}
		else
		{
			// Reached only when the list is empty.
			return 0;
		}
	}

	//marks the PausePoint after the current PausePoint as current and returns that time of that PausePoint
	public int selectNextPausePoint(int currentVideoTime)
	{
		Log.i("PlayTalk", "ActivityPage.selectNextPausePoint: entered, currentTime=" + Integer.toString(currentVideoTime));
		// Picks the first pause more than one window after the current time, or the last pause
		// when none is: with pauses at 0, 2000 and 5000, a time of 1900 skips 2000 (not above
		// 2036) and returns 5000, while 1800 returns 2000. Button highlighting is not touched.
		pauseIndex = pauses.size()-1;
		for (int i=0; i<pauses.size(); i++)
		{
			if (pauses.get(i).getPauseTime() > currentVideoTime+pauseTimeWindow)
			{
				pauseIndex = i;
				break;
			}
		}
		return pauses.get(pauseIndex).getPauseTime();
	}

	//marks the PausePoint before the current PausePoint as current and returns that time of that PausePoint
	public int selectPreviousPausePoint(int currentVideoTime)
	{
		Log.i("PlayTalk", "ActivityPage.selectPreviousPausePoint: entered, currentTime=" + Integer.toString(currentVideoTime));
		// Mirror of selectNextPausePoint, scanning backwards for a time more than one window
		// earlier, with index 0 when none is: from 2100, 2000 is not below 1964, so 0 is returned.
		pauseIndex = 0;
		for (int i=pauses.size()-1; i>=0; i--)
		{
			if (pauses.get(i).getPauseTime() < currentVideoTime-pauseTimeWindow)
			{
				pauseIndex = i;
				break;
			}
		}
		return pauses.get(pauseIndex).getPauseTime();
	}
	
	public ActivityPage loadHotspots(Context context, int surfaceWidth, int surfaceHeight)
	{
		// Needs a current pause point; each of its hotspots is loaded for the given surface size.
		List<Hotspot> hotspots = getCurrentPausePoint().getHotspots();

		for (Hotspot hs : hotspots)
		{
			hs.loadHotspot(surfaceWidth, surfaceHeight);
		}
		return this;
	}

	public ActivityPage reloadHotspots(Context context, int surfaceWidth, int surfaceHeight)
	{
		// Unloads every hotspot of the current pause point, then loads them again at the new
		// surface size.
		List<Hotspot> hotspots = getCurrentPausePoint().getHotspots();

		for (Hotspot hs : hotspots)
		{
			hs.unloadHotspot();
		}
		Log.d("reloadHotspots", "width=[" + surfaceWidth + "] height=[" + surfaceHeight + "]");
		return loadHotspots(context, surfaceWidth, surfaceHeight);
	}

	//**********End of Pause specific methods**********

	public boolean deletePage()
	{
		// Both File objects are built before Dispose, which nulls photoFilename.
		boolean success = false;
		try
		{
			File theImage = new File(photoFilename);
			File theXML = new File(xmlFilename);
			Dispose();
			// The image delete runs into a variable first so it is attempted even when the XML
			// delete fails; success needs both. Any exception, such as a null photo name in new
			// File, returns false.
			boolean imageDeleted = theImage.delete();
			success = theXML.delete() && imageDeleted;
		} catch (Exception e) {	}
		return success;
	}

	//sets the filename of the xml
	public void setXMLfilename(String newFilename)
	{
		xmlFilename = newFilename;
	}

	public String getXMLFilename()
	{
		return xmlFilename;
	}

	public void Dispose()
	{
		Log.i("Disposing", "page.dispose()");
		// Nulling photoFilename makes later image decodes fall back to the lost_page drawable.
		if (photoFilename != null)
			photoFilename = null;
		
		if (pausePointLayout != null)
		{
			// Every child is cast to BackgroundHighlightButton; each is detached from its listener
			// and bitmaps before the views are removed.
			for (int i=0; i<pausePointLayout.getChildCount(); i++)
			{
				BackgroundHighlightButton temp = (BackgroundHighlightButton)pausePointLayout.getChildAt(i);
				temp.setOnClickListener(null);
				temp.setForegroundBitmap(null, false);
				temp.setBackgroundBitmap(null);
			}
			pausePointLayout.removeAllViews();
			pausePointLayout = null;
		}
		
		if (button != null)
		{
			button.setOnClickListener(null);
			button.setForegroundBitmap(null, false);
			button.setBackgroundBitmap(null);
			button = null;
		}
		// pauses is nulled only when it held entries; savePage returns early on a null list, while
		// most pause methods would throw.
		if (pauses != null && pauses.size() > 0)
		{
			for (PausePoint pp : pauses)
				pp.Dispose();
			pauses.clear();
			loadPauseImagesEntries = 0;
			Log.w("pauseImages", "ActivityPage.Dispose: loadPauseImagesEntries=" + loadPauseImagesEntries);
			pauses = null;
		}
	}

	public LinearLayout loadPauseImages(Context context, OnClickListener listener, OnLongClickListener longClick)
	{
		loadPauseImagesEntries++;
		Log.w("pauseImages", "loadPauseImages: enter - loadPauseImagesEntries=" + loadPauseImagesEntries);
		// Only the first nested entry builds buttons, and only when the layout has fewer children
		// than pause points; deeper entries return the existing layout.
		if (loadPauseImagesEntries == 1)
		{
			if (pausePointLayout == null)
				pausePointLayout = new LinearLayout(context);
			
			boolean reload = pausePointLayout.getChildCount() < pauses.size();
			
			if (reload)
			{
				pausePointLayout.removeAllViews();
				
				for (PausePoint pp : pauses)
				{
					if (pp.getButton(context, getFilename(pp.getPauseTime()), listener, longClick) != null)
					{
						pausePointLayout.addView(pp.getButton(context, getFilename(pp.getPauseTime()), listener, longClick));
					}
				}
			}
		}
		return pausePointLayout;
	}
	
	public void unloadPauseImages()
	{
		loadPauseImagesEntries--;
		Log.w("pauseImages", "unloadPauseImages: enter - loadPauseImagesEntries=" + loadPauseImagesEntries);
		// Teardown happens only when the count returns to 0: views are removed and each pause
		// point's image is released, but the layout object is kept for reuse.
		if (loadPauseImagesEntries == 0)
		{
			boolean reload = pausePointLayout != null && pausePointLayout.getChildCount() > 0;
			
			if (reload)
			{
				pausePointLayout.removeAllViews();
				
				for (PausePoint pp : pauses)
				{
					pp.disposeImage();
				}
			}
		}
	}
	
	/*********Image reading/writing methods*/
	
	public Bitmap decodeBitmapFromFile(Resources res, int reqWidth, int reqHeight)
	{
		// Decodes the page photo named by photoFilename, not a parameter, in two passes, applies
		// the EXIF rotation, and falls back to the lost_page drawable on any exception or null
		// result.
		Bitmap temp = null;
		Bitmap original = null;
		try
		{
			System.gc();
	    
	        // First decode with inJustDecodeBounds=true to check dimensions
	        final BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	        // With inJustDecodeBounds set the decoder only fills outWidth and outHeight, so
	        // original is normally null; the finally block recycles it only if a bitmap came back.
	        original = BitmapFactory.decodeFile(photoFilename, options);
	        // The decoder uses a final value rounded down to a power of two, so a computed 13
	        // becomes 8.
	        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
	        
	        options.inPurgeable = true;
	        options.inInputShareable = true;
	        options.inJustDecodeBounds = false;
	        
	        temp = BitmapFactory.decodeFile(photoFilename, options);
	        
	        // Rotation reads the file's EXIF data separately; a 90 or 270 degree turn swaps the
	        // bitmap's width and height.
	        int orientation = getRotationForImage(photoFilename);

	        if (orientation != 0)
	        {
	        	Matrix matrix = new Matrix();
	    		matrix.postRotate(orientation);
	    		
	    		// createBitmap returns a new rotated bitmap with filtering on; the unrotated one
	    		// is not recycled here.
	    		temp = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), temp.getHeight(), matrix, true);
	        }
		}
		catch (Exception e)
		{
			temp = decodeBitmapFromResource(res, R.drawable.lost_page, reqWidth, reqHeight);
		}
        finally
        {
        	if (original != null)
        	{ original.recycle(); original = null; }
        }
        
        // Covers a file the decoder could not read without throwing.
        if (temp == null)
    		temp = decodeBitmapFromResource(res, R.drawable.lost_page, reqWidth, reqHeight);
        
        return temp;
	}
	
	/**
	 * Maps the EXIF orientation tag to degrees: the three rotate values give 90, 180 and 270,
	 * while a missing tag, the normal value, mirrored values and a read failure all give 0.
	 */
	static private int getRotationForImage(String imageFilename)
	{
		int orientation = 0;
		
        try {
            ExifInterface exif = new ExifInterface(imageFilename);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                orientation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                orientation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                orientation = 270;
                break;
            default:
            	orientation = 0;
            	break;
            }
        } catch (IOException e) {
            e.printStackTrace();
            orientation = 0;
        }
        
        return orientation;
	}
	
	/**
	 * Same two-pass decode as decodeBitmapFromFile, but for a drawable resource and with no
	 * rotation; any exception yields null, which getDimensions and the file decoder answer with
	 * their own fallbacks.
	 */
	public Bitmap decodeBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight)
	{
		Bitmap temp = null;
		Bitmap original = null;
		try
		{
	    	System.gc();
	    	
	
	        // First decode with inJustDecodeBounds=true to check dimensions
	        final BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	        original = BitmapFactory.decodeResource(res, resId, options);
	        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
	        
	        options.inPurgeable = true;
	        options.inInputShareable = true;
	        options.inJustDecodeBounds = false;
	        temp = BitmapFactory.decodeResource(res, resId, options);
			
		}
		catch (Exception e)
		{
			// decoding failed, nothing is returned
		}
        finally
        {
        	if (original != null)
	        { original.recycle(); original = null; }
        }

        return temp;
	}

	/**
	 * Calculate sample size
	 * @param options The decoding options
	 * @param reqWidth The desired width
	 * @param reqHeight The desired height
	 * @return The correct inSampleSize for the given options
	 */
	private int calculateInSampleSize(
	            BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	
	    // Portrait images are measured against the request turned on its side. A 3000x4000
	    // portrait photo against 300x180: width ratio round(3000/180) = 17, height ratio
	    // round(4000/300) = 13, so 13 is chosen. A square image takes the landscape branch.
	    if (height > width)
	    {
	    	// portrait images are compared against the swapped requested size
	    	if (width > reqHeight || height > reqWidth)
	    	{
	            // Calculate ratios of height and width to requested height and width
	            final int widthRatio = Math.round((float) width / (float) reqHeight);
	            final int heightRatio = Math.round((float) height / (float) reqWidth);
	
	            // Choose the smallest ratio as inSampleSize value, this will guarantee
	            // a final image with both dimensions larger than or equal to the
	            // requested height and width.
	            inSampleSize = widthRatio < heightRatio ? widthRatio : heightRatio;
	        }
	    }
	    else
	    {
	    	// A 4000x3000 landscape photo against 300x180: round(3000/180) = 17 and
	    	// round(4000/300) = 13, so 13 again; an image already within the request keeps 1.
	    	if (height > reqHeight || width > reqWidth)
	    	{
	            // Calculate ratios of height and width to requested height and width
	            final int heightRatio = Math.round((float) height / (float) reqHeight);
	            final int widthRatio = Math.round((float) width / (float) reqWidth);
	
	            // Choose the smallest ratio as inSampleSize value, this will guarantee
	            // a final image with both dimensions larger than or equal to the
	            // requested height and width.
	            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
	        }
	    }

	    return inSampleSize;
	}

	/*********End of image reading/writing methods*/

	/*********Save/Load the page*/

    public void savePage(Context context, String namespace, int[] currentSurfaceSize, boolean useCurrentSize)
	{
		// After Dispose has cleared the pause points there is nothing to save.
		if (pauses == null)
			return;

		try
		{
			// Same cache path the constructors read, so a saved page is found on the next load.
			String storedLocation = context.getCacheDir() + File.separator;
    		storedLocation = storedLocation.replace("files", "cache") + getXMLFilename();
    		Log.i("PlayTalk", "ActivityPage.savePage: location=[" + storedLocation + "]");
    		
    		File newFile = new File(storedLocation);
    		
    		OutputStream out = new BufferedOutputStream(new FileOutputStream(newFile));
    		XmlSerializer serializer = Xml.newSerializer();

			// useCurrentSize writes the stored page size; otherwise the surface size from the
			// array, index 0 width and 1 height, is written and also passed to each drawing and
			// hotspot save.
			int width = useCurrentSize ? getWidth() : currentSurfaceSize[0];
			int height = useCurrentSize ? getHeight() : currentSurfaceSize[1];

	    	serializer.setOutput(out, "UTF-8");
	    	// The indent feature is set after startDocument and before the first tag.
	    	serializer.startDocument(null, true);
	    	serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
	    	
	    	// The root element is named by the namespace string itself and wraps the activitypage
	    	// element; endDocument closes it, as XmlSerializer closes every open start tag there.
	    	serializer.startTag(namespace, namespace); //activity
	        serializer.startTag(namespace, "activitypage"); //pagetype
	        
	        serializer.attribute(namespace, "pgid", Integer.toString(getId())); //page ID
	        serializer.attribute(namespace, "description", getDescription(false)); //page description
	        serializer.attribute(namespace, "width", Integer.toString(width));
	    	serializer.attribute(namespace, "height", Integer.toString(height));
	    	serializer.attribute(namespace, "muteVideoAudio", Boolean.toString(muteVideoAudio));
	        serializer.attribute(namespace, "activationCount", Integer.toString(activationCount));
	        serializer.attribute(namespace, "lastActivation", Long.toString(lastActivation));
	        
	        //page image settings
	        if (TextUtils.isEmpty(getPhotoLocation()))
	        	serializer.attribute(namespace, "photofilename", "default");
	        else
	        	serializer.attribute(namespace, "photofilename", getPhotoLocation());
	        // An empty photo name is written as "default", the value getImage treats as the
	        // lost-page placeholder; videofilename is written only when a video is set, so loaders
	        // get null for it otherwise.
	        if (!TextUtils.isEmpty(getVideoLocation()))
	        	serializer.attribute(namespace, "videofilename", getVideoLocation());
 
	        for (int i=0; i<pauses.size(); i++)
	        {
	            serializer.startTag(namespace, "pausepoint");
	            serializer.attribute(namespace, "pausetime", Integer.toString(pauses.get(i).getPauseTime()));
	            serializer.attribute(namespace, "ppid", Integer.toString(pauses.get(i).getId()));
	            
	            // Integer.MIN_VALUE is written as is; on reload it is again below any non-negative
	            // pause time and is kept as MIN_VALUE.
	            serializer.attribute(namespace, "transitionStart", Integer.toString(pauses.get(i).getTransitionStart()));
	            serializer.attribute(namespace, "transitionEnd", Integer.toString(pauses.get(i).getTransitionEnd()));
	            serializer.attribute(namespace, "nextPause", Integer.toString(pauses.get(i).getNextPause()));
	            
	            serializer.attribute(namespace, "activationCount", Integer.toString(pauses.get(i).getActivationCount()));
	            serializer.attribute(namespace, "lastActivation", Long.toString(pauses.get(i).getLastActivation()));
	            
		        serializer.attribute(namespace, "imageFilename", pauses.get(i).getPhotoFilename());
		        
		        // saveDrawing's return value is stored as the path; pause points without a drawing
		        // get the "empty" marker the loaders recognise.
		        if (pauses.get(i).drawingExists())
		        	serializer.attribute(namespace, "drawingpath", pauses.get(i).getDrawing().saveDrawing(width, height, useCurrentSize));
		        else
		        {
		        	serializer.attribute(namespace, "drawingpath", "empty");
		        }
		        
		        //now add the hotspot info into the file
	            for (int j=0; j<pauses.get(i).getHotspotCount(); j++)
	            {
	            	Hotspot hs = pauses.get(i).getHotspot(j);
	                // Each hotspot is nested in its pause point, which is what lets the loaders
	                // attach it on its end tag.
	                serializer.startTag(namespace, "hotspot"); //pagetype
	                serializer.attribute(namespace, "width", Integer.toString(width));
	                serializer.attribute(namespace, "height", Integer.toString(height));
			        serializer.attribute(namespace, "boundingpath", hs.saveHotspot(width, height, useCurrentSize));
			        serializer.attribute(namespace, "activations", Integer.toString(hs.getActivationCount()));
			        serializer.attribute(namespace, "audiopath", hs.getAudioPath());
			        serializer.attribute(namespace, "hotspotText", hs.getText());
			        // The loaders read this back with HotspotAction.valueOf, so the written text
			        // must be a constant name.
			        serializer.attribute(namespace, "videoaction", hs.getAction().toString());
	                
	                serializer.endTag(namespace, "hotspot");
	            }
	        	serializer.endTag(namespace, "pausepoint");
	        }
	        
	        serializer.endTag(namespace, "activitypage");
	        
	        serializer.endDocument();
	        serializer.flush();
	        out.close();
    		
    		// The page is always written to the cache copy first; the cache path and the page's
    		// file name are then handed to MainActivity.copyData.
    		MainActivity.copyData(context, storedLocation, getXMLFilename());
    		Log.i("PlayTalk", "ActivityPage: saving complete");
		}
		catch (Exception e)
		{
			// Any failure is printed and swallowed, so callers get no signal that the page was not
			// saved.
			e.printStackTrace();
		}
	}

    /**
     * Maps names found in a page file to the names to use instead, or null when no renaming
     * applies; set by the XML constructors and cleared by the first-page constructor.
     */
    private Map<String, String> fileRenames;

    public void getSettings(Context context)
	{
	}
	
    /**
     * Called only by the XML constructors; a page made by the first-page constructor keeps these
     * lists null.
     */
    private void setFilenameExtensions()
	{
		photoFilenameExtensions = new ArrayList<String>();
		photoFilenameExtensions.add("jpg");
		photoFilenameExtensions.add("png");
		
		videoFilenameExtensions = new ArrayList<String>();
		videoFilenameExtensions.add("mp4");
		
		audioFilenameExtensions = new ArrayList<String>();
		audioFilenameExtensions.add("3gp");
		audioFilenameExtensions.add("wav");
	}
	
	public void logPausePointSummary()
	{
		Log.i("PlayTalk", "ActivityPage.logPausePointSummary");
		
		String result;
		// Logs each pause point's time, hotspot count and hotspot actions, as in "[NOT_VIDEO,]",
		// with a trailing comma after every action.
		for (int ppIdx = 0; ppIdx < pauses.size(); ppIdx++)
		{
			result = "[";
			for (Hotspot hs :pauses.get(ppIdx).getHotspots())
			{
				result += hs.getAction().toString() + ",";
			}
			result += "]";
			Log.i("PlayTalk", ".. PausePoint[" + Integer.toString(ppIdx) + "], time=" + Integer.toString(pauses.get(ppIdx).getPauseTime()) + ", hotspots(" + Integer.toString(pauses.get(ppIdx).getHotspotCount()) + ")=" + result);
		}
	}
}
