/*
 * Keeps one user's activity groups together with a row of group buttons, and tracks the current
 * group, the selected group and a running total of pages. The XML constructor reads a user index
 * file, from a private copy or a cache copy, and turns each activitygroup entry into an
 * ActivityGroup passed through addGroup; saveUser writes the same format back to the cache
 * directory and then saves the group files. When buttons are created they go into groupLayout at
 * their group's position, and after each add or remove every group is renumbered to its position
 * plus 100. setCurrentGroup switches groups by unloading the old group's pages, loading the new
 * one's, storing the index in shared preferences and opening the first visible page.
 * incrementGroup may reorder groups by activation count and hide stale ones.
 */
package valvotix.apps.easyvsd;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.LinearLayout;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class User {
	/**
	 * Name of the SharedPreferences file where setCurrentGroup stores the current group index
	 * under the key "currentGroup".
	 */
	public static final String playTalkSettingsFile = "PlayTalkPrefs";
	
	/**
	 * Group order here matches the order of buttons in groupLayout; dispose sets this to null, and
	 * groupCount and addGroup recreate it empty on demand.
	 */
	public List<ActivityGroup> groups;
	
	private String username, userpassword, xmlFilename;
	private LinearLayout groupLayout;
	/**
	 * -1 means no group for both indices; totalPages is a running sum that addGroup raises and
	 * removeGroup lowers by each group's pageCount, never recounted from scratch.
	 */
	private int currentGroup = -1, selectedGroup = -1, totalPages = 0;
	
	/**
	 * Maps group file names found in the XML to replacement names; null means names are used as
	 * read.
	 */
	private Map<String, String> fileRenames;
	
	/**
	 * Starts an empty user with a fresh layout and group list, for a user built in the app rather
	 * than loaded from XML.
	 */
	public User(Context context, String name, String password) {
		username = name;
		userpassword = password;
		groupLayout = new LinearLayout(context);
		groups = new ArrayList<ActivityGroup>();
		fileRenames = null;
		getSettings(context);
	}
	
	/**
	 * Unlike the other constructors this one creates neither the layout nor the list; groupCount,
	 * addGroup and setOrientation create them lazily when first needed.
	 */
	public User(Context context, String name, String password, String xmlfile) {
		username = name;
		userpassword = password;
		xmlFilename = xmlfile; 
		fileRenames = null;
		getSettings(context);
	}
	
	/**
	 * Each imported group goes through addGroup, so buttons, ids and the page total are built
	 * exactly as for loaded groups.
	 */
	public User(MainActivity main, Context context, String appNamespace, String name, String password, OnClickListener pageClickListener, OnLongClickListener pageLongClickListener, List<ActivityGroup> importGroups) { 
		username = name;
		userpassword = password;
		groupLayout = new LinearLayout(context);
		groups = new ArrayList<ActivityGroup>();
		fileRenames = null;
		
		getSettings(context);
		
		for (ActivityGroup group : importGroups) {
			addGroup(main, context, appNamespace, group, pageClickListener, pageLongClickListener);
		}
	}
	
	/**
	 * Loads a user from its XML index; username, password, layout and list are only assigned once
	 * a user element is parsed, and parse or IO errors are printed and leave the object partly
	 * filled.
	 */
	public User(MainActivity main, Context context, String appNamespace, String xmlfile, Map<String, String> fileRenames, OnClickListener pageClickListener, OnLongClickListener pageLongClickListener) {
		this.fileRenames = fileRenames;
		FileInputStream fis = null;
		File privateCopy, publicCopy;
		
		try {
			// The cache path gets every occurrence of "files" replaced by "cache", so a directory
			// such as /a/files/ becomes /a/cache/; saveUser builds its output path the same way.
			String publicPath = (context.getCacheDir() + File.separator).replace("files", "cache") + xmlfile;
			publicCopy = new File(publicPath);
			privateCopy = context.getFileStreamPath(xmlfile);
			
			Log.d("loadUser", "cacheFile.exists="+publicCopy.exists()+ " cacheFile.length="+publicCopy.length()+ " cacheFile.lastModified="+publicCopy.lastModified() +" privateFile.exists="+privateCopy.exists()+ " privateFile.length="+privateCopy.length()+ " privateFile.lastModified="+privateCopy.lastModified());
			
			// The private copy wins when it exists and the cache copy is missing, shorter, or
			// newer than it; for example a 2000-byte private file against a 1500-byte cache file
			// loads the private one, and any other case loads the cache file.
			if(privateCopy.exists() && (
				!publicCopy.exists() || 
				(publicCopy.length() < privateCopy.length()) ||
				(privateCopy.lastModified() < publicCopy.lastModified()) )) {
				Log.i("PlayTalk", "User; load private [" + xmlfile + "]");
				fis = context.openFileInput(xmlfile);
			} else {
				Log.i("PlayTalk", "User; load public [" + publicPath + "]");
				fis = new FileInputStream(publicCopy);
			}
	
			XmlPullParser parser = Xml.newPullParser();				
			parser.setInput(fis, "UTF-8");
			int eventType = parser.getEventType();						
			ActivityGroup group = null;
			 
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = null;
				switch(eventType) {
					case XmlPullParser.START_DOCUMENT: break;
					case XmlPullParser.START_TAG:
						name = parser.getName();						
						if (name.equalsIgnoreCase("user")) {
							// Attributes are looked up in appNamespace, matching how saveUser
							// writes them.
							username = parser.getAttributeValue(appNamespace, "username");
							userpassword = parser.getAttributeValue(appNamespace, "password");
							groupLayout = new LinearLayout(context);
							groups = new ArrayList<ActivityGroup>();
						}
						else if (name.equalsIgnoreCase("activitygroup")) {
							String fileName = parser.getAttributeValue(appNamespace, "xmlfilelocation");
							
							// A rename applies only when the map has a non-null entry for this
							// file name; otherwise the name is kept and logged.
							if (this.fileRenames == null || !this.fileRenames.containsKey(fileName) || this.fileRenames.get(fileName) == null) {
								Log.i("PlayTalk", "User.User: filename=" + fileName + ", rename=null");
							} else {
								fileName = this.fileRenames.get(fileName);
							}							
							
							// The group is only built here; it is added when its end tag, the user
							// end tag or the end of the document is reached.
							group = new ActivityGroup(context, appNamespace, fileName, this.fileRenames, pageClickListener, pageLongClickListener);
						}
						break;
					case XmlPullParser.END_TAG:
						name = parser.getName();
						if (name.equalsIgnoreCase("user")) {
							// The user end tag records which file this user came from, so saveUser
							// writes back to the same name.
							this.setXMLFilename(xmlfile);
							
							if (group != null) {
								addGroup(main, context, appNamespace, group, pageClickListener, pageLongClickListener);
							}
							group = null;
						}
						else if (name.equalsIgnoreCase("activitygroup")) {
							if (group != null) {
								addGroup(main, context, appNamespace, group, pageClickListener, pageLongClickListener);
							}
							group = null;
						}
						break;
				}
				eventType = parser.next();
			}
			
			// Adds a group whose end tag never arrived before the document ended.
			if (group != null) {
				addGroup(main, context, appNamespace, group, pageClickListener, pageLongClickListener);
			}
			
			fis.close();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Both name and password are compared ignoring case, so "Ann"/"abc" matches a stored
	 * "ann"/"ABC".
	 */
	public boolean checkPassword(String name, String password) {
		boolean checked = false;
		
		if (name.equalsIgnoreCase(username) && password.equalsIgnoreCase(userpassword)) {
			checked = true;
		}
		
		return checked;
	}
	
	/**
	 * Replaces the layout and list with empty ones and resets all indices and the page total; it
	 * returns true in every case.
	 */
	public boolean clearUser(Context context) {
		groupLayout = new LinearLayout(context);
		groups =  new ArrayList<ActivityGroup>();
		currentGroup = -1;
		selectedGroup = -1;
		totalPages = 0;
		
		return true;
	}
	
	/**
	 * Returns the existing current group without reloading when index is unchanged and forceLoad
	 * is false.
	 */
	public ActivityGroup setCurrentGroup(MainActivity main, Context context, String appNamespace, int index, boolean forceLoad, OnClickListener pageClickListener, OnLongClickListener pageLongClickListener) {
		if (index == currentGroup && !forceLoad) {
			return getCurrentGroup();
		}
		ActivityGroup newCurrent = null;
		
		// The outgoing group's button is reset, its current page cleared with index -1 and its
		// pages unloaded before the switch.
		if (getCurrentGroup() != null) {
			try {
				BackgroundHighlightButton old = (BackgroundHighlightButton) groupLayout.getChildAt(currentGroup);
				old.setState(BackgroundHighlightButton.State.NORMAL);
			} catch (Exception e) {}		
			
			if (getCurrentGroup() != null) {
				setCurrentPage(context, -1, pageClickListener, pageLongClickListener);
			}
			
			getCurrentGroup().unloadPages();
		}
		
		try {
			main.stats.writeDebugLog(getUsername(), "setCurrentGroup, index="+index+" groupCount="+groupCount()+"groupLayout.childCount="+groupLayout.getChildCount());
		} catch (Exception e) {}
		
		// An index past the end means no current group; a negative index is stored as given and
		// skips loading below.
		currentGroup = (index >= groupCount() ? -1 : index);
		
		// commit writes the preference synchronously so the stored index matches the in-memory one
		// before pages load.
		SharedPreferences settings = context.getSharedPreferences(User.playTalkSettingsFile, Context.MODE_PRIVATE);
		settings.edit().putInt("currentGroup", currentGroup).commit();
		
		if (currentGroup >= 0) {
			try {
				BackgroundHighlightButton newView = (BackgroundHighlightButton) groupLayout.getChildAt(currentGroup);
				newView.setState(BackgroundHighlightButton.State.SELECTED_ACTIVITY);
				
				newCurrent = groups.get(currentGroup);
				newCurrent.loadPages(main, context, appNamespace, null, pageClickListener, pageLongClickListener, true);
				
				SharedPreferences myPreferences = PreferenceManager.getDefaultSharedPreferences(context);
				// The maximum age defaults to Long.MAX_VALUE, so with no preference set no group
				// is treated as too old.
				String maxAge = myPreferences.getString("max_time_since_activation", Long.MAX_VALUE + "");
				long maxAgeMilli = 0;
			
				// Plain integers parse directly; other numeric text goes through BigDecimal, e.g.
				// "1.5E3" gives exactly 1500 and "2.7" fails longValueExact and becomes 2 via
				// longValue. Text BigDecimal cannot parse throws and lands in the catch below.
				try {
					maxAgeMilli = Long.parseLong(maxAge);
				} catch (NumberFormatException e) {
					try {
						maxAgeMilli = new BigDecimal(maxAge).longValueExact();
					} catch (java.lang.ArithmeticException exception) {
						maxAgeMilli = new BigDecimal(maxAge).longValue();
					}
				}				
				
				setCurrentPage(context, newCurrent.getFirstVisiblePage(main, context, appNamespace, maxAgeMilli, pageClickListener, pageLongClickListener, false), pageClickListener, pageLongClickListener);
			} catch (Exception e) { 
				e.printStackTrace();
				
				try {
					main.stats.writeDebugLog(getUsername(), "set current group exception: " + e.getMessage());
				} catch (Exception exception) {
					//do nothing
				}
				
				// A group that failed to load is removed and its files deleted, leaving no current
				// group; the removed group object is still what the method returns.
				if (newCurrent != null) {	
					removeGroup(main, appNamespace, currentGroup, true);					
					currentGroup = -1;
				}
			}
		}
		return newCurrent;
	}
	
	public int getCurrentGroupIndex() {
		return currentGroup;
	}
	
	/**
	 * After deleting the current group the same position is selected again, which now holds the
	 * next group, or the previous position if the last one was removed. For example, with four
	 * groups and group 3 current, group 2 becomes current.
	 */
	public ActivityGroup removeCurrentGroup(MainActivity main, Context context, String appNamespace, OnClickListener pageClickListener, OnLongClickListener pageLongClickListener) {
		ActivityGroup removed = null;
		
		if (currentGroup >= 0 && currentGroup < groups.size()) {
			int index = currentGroup;
			removed = removeGroup(context, appNamespace, index, true);
			// The removed group is gone, so there is no current group to unload
			currentGroup = -1;
			
			if (groups.size() > 0) {
				if (index < groups.size()) {
					setCurrentGroup(main, context, appNamespace, index, true, pageClickListener, pageLongClickListener);
				} else {
					setCurrentGroup(main, context, appNamespace, index - 1, true, pageClickListener, pageLongClickListener);
				}
			}
		}
		
		return removed;
	}
	
	/**
	 * Returns null and changes nothing for an out-of-range index. currentGroup is not adjusted
	 * here; callers do that themselves.
	 */
	public ActivityGroup removeGroup(Context context, String appNamespace, int index, boolean delete) {
		ActivityGroup group = null;
		
		if (index >= 0 && index < groups.size()) {			
			group = groups.remove(index);
			totalPages -= group.pageCount();
			
			// The button is only removed if one exists at that position, since groups added
			// without a click listener get no button.
			if (groupLayout != null && index < groupLayout.getChildCount()) {
				groupLayout.removeViewAt(index);
			}
			
			if (delete) {
				group.deleteGroup(context, appNamespace);
			}
			
			// Every remaining group and button is renumbered to its position plus 100; for
			// example, removing the middle one of three groups leaves ids 100 and 101.
			for (int i = 0; i < groupCount(); i++) {
				int id = i + 100;					
				
				groups.get(i).setId(id);
				
				try {
					BackgroundHighlightButton button = (BackgroundHighlightButton) groupLayout.getChildAt(i);
					button.setId(id);
				} catch (Exception e) {}
			}			
		}
		
		return group;
	}
	
	/**
	 * Delegates to the current group and returns null when there is none; a page being returned
	 * also re-marks the group's button as the selected activity.
	 */
	public ActivityPage setCurrentPage(Context context, int index, OnClickListener pageClickListener, OnLongClickListener pageLongClickListener) {
		ActivityPage newPage = null;
		
		if (currentGroup >= 0 && currentGroup < groups.size()) {
			newPage = groups.get(currentGroup).setCurrentPage(context, index, pageClickListener, pageLongClickListener);
		
			if (newPage != null) {
				try {				
					BackgroundHighlightButton groupButton = (BackgroundHighlightButton) groupLayout.getChildAt(currentGroup);
					groupButton.setState(BackgroundHighlightButton.State.SELECTED_ACTIVITY);
				} catch (Exception e) {}
			}
		}
		
		return newPage;
	}
	
	/**
	 * Requires a current group, since the index is used without a range check.
	 */
	public ActivityPage removeCurrentPage(Context context, OnClickListener pageClickListener, OnLongClickListener pageLongClickListener) {
		return groups.get(currentGroup).removeCurrentPage(context, pageClickListener, pageLongClickListener);
	}
	
	/**
	 * Requires a current group; when its last page is removed the whole group is deleted through
	 * removeGroup.
	 */
	public ActivityPage removePage(Context context, String appNamespace, int pageIndex) {
		ActivityPage page = getCurrentGroup().removePage(context, pageIndex, false);
		
		if (getCurrentGroup().pageCount() == 0) {
			// removeGroup keeps the page total and the group ids in step; no group is current after
			removeGroup(context, appNamespace, this.currentGroup, true);
			this.currentGroup = -1;
		}
		
		return page;
	}
	
	/**
	 * The first element is a group position and the second is passed on to the current group's
	 * setSelected. A negative first element clears group selection, a group with a negative second
	 * element is marked MOVING and kept selected, and both non-negative ends group selection.
	 * Unless locked, the previously selected button goes back to SELECTED_ACTIVITY if it is
	 * current and to NORMAL otherwise.
	 */
	public void setSelected(int[] id, boolean locked) {
		if (id[0] < 0) {
			if (!locked && selectedGroup > -1 && selectedGroup < groupCount()) {
				try {
					if (selectedGroup == currentGroup) {
						((BackgroundHighlightButton) groupLayout.getChildAt(selectedGroup)).setState(BackgroundHighlightButton.State.SELECTED_ACTIVITY);
					} else {
						((BackgroundHighlightButton) groupLayout.getChildAt(selectedGroup)).setState(BackgroundHighlightButton.State.NORMAL);
					}
				} catch (Exception e) {}
			}
			
			if (currentGroup > -1) {
				getCurrentGroup().setSelected(id[1], locked);
			}
			
			selectedGroup = id[0];
		} else {
			if (id[1] < 0) {
				// Marking a different group for moving restores the earlier one even when locked.
				if (selectedGroup != id[0] && selectedGroup > -1 && selectedGroup < groupCount()) {
					try {
						if (selectedGroup == currentGroup) {
							((BackgroundHighlightButton) groupLayout.getChildAt(selectedGroup)).setState(BackgroundHighlightButton.State.SELECTED_ACTIVITY);
						} else {
							((BackgroundHighlightButton) groupLayout.getChildAt(selectedGroup)).setState(BackgroundHighlightButton.State.NORMAL);
						}
					} catch (Exception e) {}
				}
				
				try {
					((BackgroundHighlightButton) groupLayout.getChildAt(id[0])).setState(BackgroundHighlightButton.State.MOVING);
				} catch (Exception e) {}					
				
				if (currentGroup > -1) {
					getCurrentGroup().setSelected(id[1], locked);
				}
				
				selectedGroup = id[0];
			} else {
				if (!locked && selectedGroup > -1 && selectedGroup < groupCount()) {
					try {
						if (selectedGroup == currentGroup) {
							((BackgroundHighlightButton) groupLayout.getChildAt(selectedGroup)).setState(BackgroundHighlightButton.State.SELECTED_ACTIVITY);
						} else {
							((BackgroundHighlightButton) groupLayout.getChildAt(selectedGroup)).setState(BackgroundHighlightButton.State.NORMAL);
						}
					} catch (Exception e) {}
				}
				
				if (currentGroup > -1) {
					getCurrentGroup().setSelected(id[1], locked);
				}
				
				selectedGroup = -1;
			}			
		}
	}
	
	/**
	 * Returns -1 when there is no valid current group.
	 */
	public int getCurrentPageIndex() {
		int index = -1;
		
		if (groups != null && currentGroup >= 0 && currentGroup < groups.size()) {
			index = groups.get(currentGroup).getCurrentPageIndex();
		}
		
		return index;
	}
	
	public Bitmap getCurrentImage(Context context) {
		return (currentGroup >= 0 ? groups.get(currentGroup).getCurrentImage(context) : null);
	}
	
	public Bitmap getCurrentImage(Context context, int width, int height) {
		return (currentGroup >= 0 && currentGroup < groups.size() ? groups.get(currentGroup).getCurrentImage(context, width, height) : null);
	}
	
	public BackgroundHighlightButton getCurrentView() {
		return (currentGroup >= 0 ? groups.get(currentGroup).getCurrentView() : null);
	}
	
	/**
	 * Always passes false to the group, whatever requiresAudio holds.
	 */
	public Hotspot getClickedHotspot(Context context, Point p, boolean requiresAudio) {
		return (currentGroup >= 0 ? groups.get(currentGroup).getClickedHotspot(context, p, false) : null);
	}
	
	public Hotspot getMostRecentHotspot(Context context) {
		return (currentGroup >= 0 ? groups.get(currentGroup).getMostRecentHotspot(context) : null);
	}
	
	/**
	 * Counts one activation of the group at index, optionally reorders groups by activation count,
	 * then re-evaluates which groups are hidden. It returns the group's index after any moves; an
	 * out-of-range index is returned unchanged with nothing done.
	 */
	public int incrementGroup(MainActivity main, Context context, String appNamespace, int index, OnClickListener pageClickListener, OnLongClickListener pageLongClickListener) {
		boolean isUpdateRequired = false;
		
		if (index >=0 && index < groupCount()) {
			groups.get(index).incrementActivations();
				
			SharedPreferences myPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			String maxAge = myPreferences.getString("max_time_since_activation", Long.MAX_VALUE + "");
			long maxAgeMilli = 0;
		
			try {
				maxAgeMilli = Long.parseLong(maxAge);
			} catch (NumberFormatException e) {
				try {
					maxAgeMilli = new BigDecimal(maxAge).longValueExact();
				} catch (java.lang.ArithmeticException exception) {
					maxAgeMilli = new BigDecimal(maxAge).longValue();
				}
			}
			
			boolean isDynamicOrderingEnabled = myPreferences.getBoolean("dynamic_ordering", false);
			long activeCnt = 0;

			// A single backward pass swaps each group with the one above it when it has more
			// activations, so a busy group can climb several places. For example, counts [1,2,5]
			// become [1,5,2] and then [5,1,2]; currentGroup and index are shifted with each swap.
			if (isDynamicOrderingEnabled) {
				try {
					for (int i = groups.size() - 1; i > 0; i--) {
						activeCnt = groups.get(i).getActivationCount();
						
						if (activeCnt > groups.get(i-1).getActivationCount()) {
							isUpdateRequired = true;
							moveGroup(main, context, appNamespace, i, i-1, pageClickListener, pageLongClickListener);
							
							if (this.currentGroup == i) {
								currentGroup--;
							} else if (this.currentGroup == i-1) {
								currentGroup++;
							}
						
							if (index == i) {
								index--;
							} else if (index == i-1) {
								index++;
							}
						}
					}
				} catch (Exception e) {
					Log.d("incrementGroup", "dynamic_ordering failure: " + e.getMessage());
					e.printStackTrace();
					// Any failure while reordering switches the dynamic ordering preference off,
					// so later calls skip it.
					myPreferences.edit().putBoolean("dynamic_ordering", false).commit();
				}
			}
		
			long lastActive = 0;

			for (int i = groups.size() - 1; i >= 0; i--) {
				lastActive = System.currentTimeMillis() - groups.get(i).lastActivation;
			
				// hidden when the last activation is older than the maximum age,
				// or when the group has no visible page
				boolean isHidden = 	( (groups.get(i).lastActivation > 0 && lastActive > maxAgeMilli && maxAgeMilli > 0) ||
									   !groups.get(i).hasVisiblePage(main, context, appNamespace, maxAgeMilli, pageClickListener, pageLongClickListener, false));
			
				Log.d("hiding", "User.incrementGroup: calling setHidden");
				groups.get(i).setHidden(isHidden);
				isUpdateRequired = isUpdateRequired || isHidden;
			}
						
			// updateRequired is set to true when any group moved or any group is hidden.
			myPreferences.edit().putBoolean("updateRequired", isUpdateRequired).commit();
		}
						
		return index;
	}
	
	/**
	 * Appends the group; when a click listener is given, its button is built too, and a group
	 * whose button throws or comes back null is removed again with its files deleted and its pages
	 * not counted.
	 */
	public LinearLayout addGroup(MainActivity main, Context context, String appNamespace, ActivityGroup group, OnClickListener pageClickListener, OnLongClickListener pageLongClickListener) {
		if (groups == null) {
			groups = new ArrayList<ActivityGroup>();
		}
		
		groups.add(group);
		
		if (pageClickListener != null) {
			if (groupLayout == null) {
				groupLayout = new LinearLayout(context);
			}
			
			groupLayout.setBackgroundResource(R.color.silver);
			
			BackgroundHighlightButton view = null;
			
			try {
				view = group.getTopView(main, context, appNamespace, pageClickListener, pageLongClickListener);
			} catch (Exception e) {
				removeGroup(context, appNamespace, groups.indexOf(group), true);
				return groupLayout;
			}
			
			if (view == null) {
				removeGroup(context, appNamespace, groups.indexOf(group), true);
				return groupLayout;
			}
			
			groupLayout.addView(view);
		}
		
		totalPages = totalPages + group.pageCount();				
		
		for (int i = 0; i < groups.size(); i++) {
			int id = i + 100;					
			
			groups.get(i).setId(id);
			
			try {
				BackgroundHighlightButton button = (BackgroundHighlightButton) groupLayout.getChildAt(i);
				button.setId(id);
			} catch (Exception e) {}
		}
		
		return groupLayout;
	}
	
	/**
	 * Inserts at index in both the list and, when addToLayout is set, the layout; exceptions from
	 * getTopView propagate to the caller here.
	 */
	public LinearLayout addGroup(MainActivity main, Context context, String appNamespace, int index, ActivityGroup group, OnClickListener pageClickListener, OnLongClickListener pageLongClickListener, boolean addToLayout) {
		if (groups == null) {
			groups = new ArrayList<ActivityGroup>();
		}
		
		groups.add(index, group);
		
		if (addToLayout) {			
			if (groupLayout == null) {
				groupLayout = new LinearLayout(context);
			}
			
			groupLayout.setBackgroundResource(R.color.silver);

			groupLayout.addView(group.getTopView(main, context, appNamespace, pageClickListener, pageLongClickListener), index);
		}
		
		totalPages = totalPages + group.pageCount();				
		
		for (int i = 0; i < groupCount(); i++) {
			int id = i + 100;					
			
			// A button's id is updated only when the group's setId returns true.
			if (groups.get(i).setId(id)) {
				try {
					BackgroundHighlightButton button = (BackgroundHighlightButton) groupLayout.getChildAt(i);
					button.setId(id);
				} catch (Exception e) {}
			}
		}		
		
		return groupLayout;
	}
	
	/**
	 * Returns null for -1 or any index past the end of the list.
	 */
	public ActivityGroup getCurrentGroup() {
		return (currentGroup >= 0 && currentGroup < groupCount() ? groups.get(currentGroup) : null);
	}
	
	public ActivityPage getCurrentPage() {
		return (getCurrentGroupIndex() >= 0 && getCurrentPageIndex() >= 0 && getCurrentGroup() != null ? getCurrentGroup().getCurrentPage() : null);
	}
	
	/**
	 * Removes without deleting files and reinserts at to, which counts positions in the already
	 * shortened list; moving 3 to 2 swaps two neighbours. currentGroup is not adjusted here.
	 */
	public LinearLayout moveGroup(MainActivity main, Context context, String appNamespace, int from, int to, OnClickListener pageClickListener, OnLongClickListener pageLongClickListener) {
		Log.d("reordering", "User.moveGroup: enter moving group ["+from+"] to ["+to+"] total groups=["+groups.size()+"]");
		addGroup(main, context, appNamespace, to, removeGroup(context, appNamespace, from, false), pageClickListener, pageLongClickListener, true);
		Log.d("reordering", "User.moveGroup: exit moved group ["+from+"] to ["+to+"] total groups=["+groups.size()+"]");
		
		return groupLayout;
	}
	
	/**
	 * The new page id is the group's current page count plus 200, e.g. 203 for a group holding 3
	 * pages. The target group becomes current first, so its pages are loaded before the page is
	 * added.
	 */
	public LinearLayout addPage(MainActivity main, Context context, String appNamespace, int group, ActivityPage page, OnClickListener pageClickListener, OnLongClickListener pageLongClickListener, boolean setVisible) {
		page.setId(groups.get(group).pageCount() + 200);
		
		if (group != getCurrentGroupIndex()) {
			if (getCurrentGroup() != null) {
				groups.get(currentGroup).unloadPages();
			}
			setCurrentGroup(main, context, appNamespace, group, false, pageClickListener, pageLongClickListener);
		}
		
		groups.get(group).addPage(main, context, appNamespace, page, pageClickListener, pageLongClickListener, setVisible, true);
		
		return groupLayout;
	}
	
	/**
	 * Creates an empty list when there is none, so callers get 0 instead of a null failure.
	 */
	public int groupCount() {
		if (groups == null) {
			groups = new ArrayList<ActivityGroup>();
		}
		return groups.size();
	}
	
	public int pageCount() {
		return totalPages;
	}
	
	public LinearLayout setOrientation(Context context, int orientation) {
		if (groupLayout == null) {
			groupLayout = new LinearLayout(context);
		}
		
		groupLayout.setOrientation(orientation);
		
		return groupLayout;
	}
	
	public List<ActivityGroup> getGroups() {
		return groups;
	}
	
	/**
	 * File names are compared ignoring case.
	 */
	public boolean containsGroup(String xmlFile) {
		boolean contains = false;
		
		for (ActivityGroup existingGroup : getGroups()) {
			if (existingGroup.getXMLFilename().equalsIgnoreCase(xmlFile)) {
				contains = true;
				break;
			}
		}
		
		return contains;
	}
	
	public boolean isLoaded() {
		boolean isLoaded = false;
		
		if (groups != null && groups.size() > 0) {
			isLoaded = true;
		}
		
		return isLoaded;
	}
	
	public void resetActivations(MainActivity main, Context context, String appNamespace, OnClickListener pageClickListener, OnLongClickListener pageLongClickListener) {
		for (ActivityGroup group : groups) {
			group.resetActivations(main, context, appNamespace, pageClickListener, pageLongClickListener);
		}
	}
	
	public String getUsername() {
		return username;
	}
	
	public String getPassword() {
		return userpassword;
	}
	
	public String getXMLFilename() {
		return xmlFilename;
	}
	
	public void setXMLFilename(String xmlFile) {
		xmlFilename = xmlFile;
	}
	
	/**
	 * Detaches listeners and bitmaps from each group button, disposes every group and nulls both
	 * the layout and the list. Later calls to groupCount, addGroup or setOrientation rebuild empty
	 * ones.
	 */
	public void Dispose() {
		Log.i("Disposing", "user.dispose()");
		
		if (groupLayout != null) {
			for (int j = 0; j < groupLayout.getChildCount(); j++) {
        		BackgroundHighlightButton button = (BackgroundHighlightButton) groupLayout.getChildAt(j);
        		button.setOnClickListener(null);
        		button.setForegroundBitmap(null, false);
        		button.setBackgroundBitmap(null);
        	}
			
			groupLayout.removeAllViews();
			groupLayout = null;
		}
		
		if (groups != null) {
			for (ActivityGroup group : groups) {
				group.Dispose();
			}
			
			currentGroup = -1;
			
			groups.clear();
			groups = null;
		}
	}
	
	/**
	 * Writes the user index to the cache directory, then saves group files, then hands the cache
	 * path and file name to MainActivity.copyData. Any exception is printed and stops the
	 * remaining steps.
	 */
	public void saveUser(MainActivity main, Context context, String appNamespace, int[] currentSurfaceSize, boolean saveAllPages, boolean overwrite, OnClickListener pageClickListener, OnLongClickListener pageLongClickListener)  {
		try {
			String serializePath = context.getCacheDir() + File.separator;	
			serializePath = serializePath.replace("files", "cache");
			serializePath += getXMLFilename();
			
			Log.i("PlayTalk", "User save: location=[" + serializePath +"]");
			
			File file = new File(serializePath);
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
			XmlSerializer serializer = Xml.newSerializer();
			
			serializer.setOutput(bos, "UTF-8");
			serializer.startDocument(null, true);
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			// The root element is named after the namespace itself; it is never closed explicitly,
			// and endDocument closes it along with any other open tag.
			serializer.startTag(appNamespace, appNamespace);
			serializer.startTag(appNamespace, "user");
			
			serializer.attribute(appNamespace, "username", getUsername());
			serializer.attribute(appNamespace, "password", getPassword());
			
			// Iterating a copied array keeps the loop fixed even if saving changes the list.
			ActivityGroup[] groupArray = getGroups().toArray(new ActivityGroup[groupCount()]);
			
			for (ActivityGroup group : groupArray) {		
				//if the group filename is empty, generate a new unique filename. 
				serializer.startTag(appNamespace, "activitygroup");
		
				// A group without a file name gets one built from the current time in
				// milliseconds, stored on the group so its own save uses the same name.
				if (TextUtils.isEmpty(group.getXMLFilename())) {
					String newFilename = "ActGrp" + String.valueOf(System.currentTimeMillis()) + ".xml";		
					group.setXMLFilename(newFilename);
					serializer.attribute(appNamespace, "xmlfilelocation", group.getXMLFilename());
				} else {
					serializer.attribute(appNamespace, "xmlfilelocation", group.getXMLFilename());
				}

				serializer.endTag(appNamespace, "activitygroup");
			}
			serializer.endTag(appNamespace, "user");
						
			serializer.endDocument();
			
			serializer.flush();
			bos.close();
			
			// When all pages are saved, each non-current group is unloaded afterwards so only the
			// current group keeps pages loaded.
			if (saveAllPages) { 			
				for (ActivityGroup group : groupArray) {
					group.saveGroup(main, context, appNamespace, currentSurfaceSize, saveAllPages, pageClickListener, pageLongClickListener);
					if (getCurrentGroup() != group ) {
						group.unloadPages();
					}					
				}
			} else if (getCurrentGroup() != null) {
				getCurrentGroup().saveGroup(main, context, appNamespace, currentSurfaceSize, saveAllPages, pageClickListener, pageLongClickListener);
			}
			
			// The XML constructor looks for this same file name in both private storage and the
			// cache directory.
			MainActivity.copyData(context, serializePath, getXMLFilename());
			
			Log.i("PlayTalk", "User: saving complete");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Has an empty body, so the calls made from the first three constructors leave the object
	 * unchanged.
	 */
	public void getSettings(Context context) {
	}
}
