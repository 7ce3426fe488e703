/*
 * Imports an archive opened through an intent into the app's stored users, groups and pages.
 * onCreate turns the intent URI into a file name and starts initAsync. In the background,
 * initAsync loads the saved user collection (or builds a default one), extracts the archive with
 * Decompress, and picks an import kind from the file extension or from the names of the XML files
 * inside. On the UI thread, finishUp adds one page to the current group, adds one group to the
 * current user, or passes user files one at a time through importUser's dialogs. The paths end in
 * closeImporter, which writes the collection with saveData and starts MainActivity, while choices
 * are kept in shared preferences between steps.
 */
package valvotix.apps.easyvsd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ImportActivity extends Activity {
	
	private static final String TAG = "PlayTalk";
	/**
	 * Name of the collection index file, used both in the private files area and in the cache
	 * directory.
	 */
	public static final String playTalkFile = "PlaytalkData.xml";
	/**
	 * Namespace given to every tag and attribute that saveData writes and loadData reads back, so
	 * the two must stay equal.
	 */
	public static final String playTalkNamespace = "PlayTalk";
	/**
	 * Preferences file holding previousUser, previousPassword, currentGroup and currentPage.
	 */
	public static final String playTalkSettingsFile = "PlayTalkPrefs";
	
	/**
	 * Built in the background by loadData, or by loadCollection when loading fails; saveData
	 * refuses to write while it is null.
	 */
	UserCollection allUsers;
	/**
	 * currentUser is the user that imports are added to; newUser is the user read from the archive
	 * in importUser.
	 */
	User currentUser, newUser;
	ActivityGroup newGroup;
	ActivityPage newPage;
	/**
	 * Set in onCreate and cleared by closeImporter, so a null value marks an importer that has
	 * already closed.
	 */
	initAsync initThread;
	/**
	 * Assigned only in finishUp, so setCurrentUser, setCurrentGroup and setCurrentPage must not
	 * run before it.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	/**
	 * Entry names listed by Decompress before extraction; finishUp and the extension guess search
	 * them by name prefix.
	 */
	String[] zippedFiles;
	AlertDialog importOptionsDialog, chooseUserDialog;
	/**
	 * importUserOption is the row picked in the first dialog (0 Merge, 1 Replace, 2 Add). It
	 * starts at 0 and is set to -1 only by the Cancel buttons. selectedUser indexes allUsernames.
	 */
	int importUserOption, selectedUser;
	String[] allUsernames;
	boolean easyPictureMode = false;
	private TextView statusText;
	/**
	 * Passed to every saveData call, where any negative entry makes it write nothing.
	 */
	int[] imageSize = { 1, 1 };
	/**
	 * Base ids for imported groups and pages, read by getSettings with defaults of 100 and 200.
	 */
	private int minimumPageId, minimumGroupId;
	/**
	 * Map taken from Decompress and passed to each User, group and page built from the archive's
	 * files.
	 */
	private Map<String, String> fileRenames;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_import);
		statusText = (TextView)findViewById(R.id.importStatusText);
		// Reads the minimum ids before any group or page id is assigned from them.
		getSettings(this);

		// keep the current orientation while importing
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

		// check for acpg or acgp or ptuc files
		Uri intentData = getIntent().getData();
		// Without intent data nothing is imported; closeImporter then calls saveData while
		// allUsers is still null, so nothing is written.
		if (intentData != null) {
			try {
				String filename;
				// The content provider is asked for a display name; a null cursor means no
				// provider answered, so the URI's own path is used.
				Cursor cursor = getContentResolver().query(intentData, null,
						null, null, null);
				if (cursor == null) {
					filename = intentData.getPath();
				} else {
					int idx = cursor
							.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
					cursor.moveToFirst();
					filename = cursor.getString(idx);
					cursor.close();
				}

				// A display name is usually a bare name that does not exist as a file, and in that
				// case the URI path is passed on instead.
				if (!new File(filename).exists())
					filename = intentData.getPath();

				Log.i(TAG, "Import.onCreate: filename=" + filename);

				initThread = new initAsync(ImportActivity.this, filename);
				initThread.execute();
			} catch (Exception ex) {
				Log.i(TAG, "Import.onCreate: Error\n" + ex.toString());
				ex.printStackTrace();

				closeImporter(ImportActivity.this);
			}
		}

		else
			closeImporter(ImportActivity.this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// allow rotation again
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	// Import one user; asks how to import it and then moves on to the next
	// entry of fullPaths
	private User importUser(final ImportActivity activity,
			final ArrayList<String> fullPaths, final int index) {
		// The last path segment is the user's XML file name, which User resolves together with
		// fileRenames.
		String filePath = fullPaths.get(index);
		String justFilename = filePath.substring(filePath.lastIndexOf("/") + 1);
		Log.i(TAG, "Import.importUser: Loading imported User: " + filePath);
		Log.i(TAG, "Import.importUser: xmlFilename=" + justFilename);

		newUser = new User(null, activity, "PlayTalk", justFilename,
				fileRenames, null, null);

		Log.i(TAG, "Import.importUser: newUser.Username = "
				+ newUser.getUsername());

		AlertDialog.Builder importAlertBuilder = new AlertDialog.Builder(
				activity);
		importAlertBuilder.setTitle("How to Import User "
				+ newUser.getUsername());
		int singleOption = R.array.import_user_options;
		if (allUsers.contains(newUser.getUsername())) // User exists so do not
														// offer Add
			singleOption = R.array.import_user_options_no_add;
		// -1 preselects no row; each tap stores the row index in importUserOption.
		importAlertBuilder.setSingleChoiceItems(
				singleOption, -1, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (importUserOption != which)
							importUserOption = which;
					}
				});
		// OK dispatches on importUserOption: 0 and 1 open a second dialog to choose the target
		// user, 2 adds the import as a new user, and any other value skips this user.
		importAlertBuilder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only entries 0 and 1 are used as titles, because only those options
						// reach this dialog.
						String[] optionMessages = { "Which User to Merge with?",
								"Which User to Replace?", "Error" };

						switch (importUserOption) {
						case 0:
						case 1: // Merge or Replace
						{
							// Reset so that OK with no row picked leaves the target unset and
							// skips the merge or replace step.
							selectedUser = -1;
							AlertDialog.Builder chooseUserAlertBuilder = new AlertDialog.Builder(
									initThread.getImportActivity());
							// The name list is captured here, so selectedUser always indexes the
							// names shown in this dialog.
							allUsernames = allUsers.getUsernames();
							chooseUserAlertBuilder
									.setTitle(optionMessages[importUserOption]);
							chooseUserAlertBuilder
									.setSingleChoiceItems(
											allUsernames,
											-1,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													selectedUser = which;
												}
											});
							chooseUserAlertBuilder
									.setPositiveButton(
											"OK",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													switch (importUserOption) {
													case 0: // Merge: add the
															// imported groups
													{
														// When the chosen user is not the current one,
														// logOutAndIn switches currentUser to it before the
														// groups are added.
														if (selectedUser >= 0) {
															if (!currentUser
																	.getUsername()
																	.equalsIgnoreCase(
																			allUsernames[selectedUser]))
																logOutAndIn(allUsernames[selectedUser]);

															// After merging, prefs point at the target user, its
															// last group and page 0. Example: a target with 2
															// groups merged with 3 imported groups ends with 5
															// groups and currentGroup 4.
															loadGroups(
																	currentUser,
																	newUser);
															setCurrentUser(
																	currentUser
																			.getUsername(),
																	currentUser
																			.getPassword());
															setCurrentGroup(currentUser
																	.groupCount() - 1);
															setCurrentPage(0);
														}
													}
														break;
													case 1: // Replace
													{
														if (selectedUser >= 0) {
															if (!currentUser
																	.getUsername()
																	.equalsIgnoreCase(
																			allUsernames[selectedUser]))
																logOutAndIn(allUsernames[selectedUser]);

															// remove old
															// groups from
															// current user
															for (int j = currentUser
																	.groupCount() - 1; j >= 0; j--)
																currentUser
																		.removeGroup(
																				initThread
																						.getImportActivity(),
																				"PlayTalk",
																				j,
																				true);

															// add new groups to
															// current user
															loadGroups(
																	currentUser,
																	newUser);

															// Same preference update as Merge, but the group
															// count now equals the imported groups only.
															setCurrentUser(
																	currentUser
																			.getUsername(),
																	currentUser
																			.getPassword());
															setCurrentGroup(currentUser
																	.groupCount() - 1);
															setCurrentPage(0);

														}
													}
														break;
													}
													Log.i(TAG,
															"importUser: index=["
																	+ index
																	+ "] fullPaths.size()=["
																	+ fullPaths
																			.size()
																	+ "]");
													// More files remain, so the collection is saved
													// before the next user's dialog opens; for the last
													// file closeImporter saves instead. Example: with 3
													// paths, index 2 closes.
													if (index < fullPaths
															.size() - 1) {
														saveData(
																initThread
																		.getImportActivity(),
																imageSize,
																true, null,
																null);
														importUser(
																initThread
																		.getImportActivity(),
																fullPaths,
																index + 1);
													} else
														closeImporter(ImportActivity.this);

													dialog.dismiss();
												}
											});
							chooseUserAlertBuilder
									.setNegativeButton(
											"Cancel",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// Cancelling the target choice skips this user but
													// still saves and moves to the next file.
													importUserOption = -1;
													selectedUser = -1;

													if (index < fullPaths
															.size() - 1) {
														saveData(
																initThread
																		.getImportActivity(),
																imageSize,
																true, null,
																null);
														importUser(
																initThread
																		.getImportActivity(),
																fullPaths,
																index + 1);
													} else
														closeImporter(ImportActivity.this);

													dialog.dismiss();
												}
											});
							chooseUserDialog = chooseUserAlertBuilder.create();
							chooseUserDialog.show();
							// The first dialog is closed only once the second one is showing.
							importOptionsDialog.dismiss();
						}
							break;
						case 2: { // Add. Error if the user exists
							// A name clash only shows a toast; the loop still moves on, so this
							// user is skipped.
							if (allUsers.contains(newUser.getUsername())) {
								Toast.makeText(
										ImportActivity.this,
										"There is already a User named "
												+ newUser.getUsername()
												+ "\nChoose the Merge or Replace option.",
										Toast.LENGTH_LONG).show();
							} else {
								allUsers.addUser(newUser);
								Log.i(TAG,
										"Import.importUser: added new user "
												+ newUser.getUsername());
								// Logging in with the new user's own credentials makes it current
								// for later page and group imports.
								currentUser = allUsers.logIn(null, newUser
										.getUsername(), newUser.getPassword(),
										true, initThread.getImportActivity(),
										null, null, "PlayTalk");

								// Each group's pages are loaded with the archive's renames and
								// then unloaded again.
								for (int i = 0; i < currentUser.groupCount(); i++) {
									currentUser.groups.get(i).loadPages(null,
											initThread.getImportActivity(),
											"PlayTalk",
											initThread.getImportActivity().fileRenames, 
											null, null, false);
									currentUser.groups.get(i).unloadPages();
								}

								Log.i(TAG, "Import.importUser: logged in as user "
										+ currentUser.getUsername());
							}

							Log.i(TAG, "importUser: index=[" + index
									+ "] fullPaths.size()=[" + fullPaths.size()
									+ "]");
							if (index < fullPaths.size() - 1) {
								saveData(initThread.getImportActivity(),
										imageSize, true, null, null);
								importUser(initThread.getImportActivity(),
										fullPaths, index + 1);
							} else
								closeImporter(ImportActivity.this);

							dialog.dismiss();
						}
							break;
						// Reached for -1 after a Cancel, or for any row index above 2; the user is
						// skipped.
						default: {
							Log.i(TAG, "Import.importUser: Error, importUserOption="
									+ importUserOption);
							Log.i(TAG, "importUser: index=[" + index
									+ "] fullPaths.size()=[" + fullPaths.size()
									+ "]");
							if (index < fullPaths.size() - 1) {
								saveData(initThread.getImportActivity(),
										imageSize, true, null, null);
								importUser(initThread.getImportActivity(),
										fullPaths, index + 1);
							} else
								closeImporter(ImportActivity.this);

							dialog.dismiss();
						}
							break;
						}
					}
				});
		// Unlike the other branches, this Cancel moves on without saving; the final closeImporter
		// still writes everything.
		importAlertBuilder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						importUserOption = -1;
						selectedUser = -1;

						Log.i(TAG, "importUser: index=[" + index
								+ "] fullPaths.size()=[" + fullPaths.size()
								+ "]");
						if (index < fullPaths.size() - 1)
							importUser(initThread.getImportActivity(),
									fullPaths, index + 1);
						else
							closeImporter(ImportActivity.this);

						dialog.dismiss();
					}
				});
		importOptionsDialog = importAlertBuilder.create();
		importOptionsDialog.show();

		logAllUsers();

		// Returns as soon as the dialog is shown, before the user has chosen anything, so the
		// merge or add has not happened yet.
		return newUser;
	}

	/**
	 * Switches the current user without a password check and records the new user as previousUser,
	 * so the switch outlasts the import.
	 */
	private void logOutAndIn(String username) {
		allUsers.logOut(currentUser);
		currentUser = allUsers.forceLogin(null, username,
				ImportActivity.this, null, null, "PlayTalk");
		setCurrentUser(currentUser.getUsername(), currentUser.getPassword());
	}

	/**
	 * Fallback when no saved collection loads: a collection with no master password and one
	 * default user, who becomes current.
	 */
	private void loadCollection() {
		allUsers = new UserCollection(null);

		currentUser = new User(this, "Default", "PlayTalk");
		allUsers.addUser(currentUser);
	}

	/**
	 * Returns true only when the parse ends with a logged-in user; XML or I/O errors return false.
	 */
	private boolean loadData(final ImportActivity activity) {
		try {
			boolean isLoaded = false;

			// The cache path has "files" replaced by "cache", the same rewrite saveData uses, so
			// both name the same file.
			String activeFileToLoad = activity.getCacheDir() + File.separator;
			activeFileToLoad = activeFileToLoad.replace("files", "cache") + playTalkFile;

			File cacheFile = new File(activeFileToLoad);
			File privateFile = activity.getFileStreamPath(playTalkFile);

			FileInputStream inputStream;

			// The private copy is read when it exists and the cache copy is missing, shorter than
			// it, or modified later than it. Otherwise the cache copy is opened, and when that is
			// missing too, the resulting IOException returns false.
			if (privateFile.exists()
					&& (!cacheFile.exists()
							|| cacheFile.length() < privateFile.length() || privateFile
							.lastModified() < cacheFile.lastModified())) {
				Log.i(TAG, "Import.loadData: load private [" + playTalkFile + "]");
				inputStream = activity.openFileInput(playTalkFile);
			} else {
				Log.i(TAG, "Import.loadData: load public [" + activeFileToLoad + "]");
				inputStream = new FileInputStream(cacheFile);
			}

			XmlPullParser myParser = Xml.newPullParser();
			// This local newUser shadows the field; it holds the user whose tag is still open.
			User newUser = null;
			myParser.setInput(inputStream, "UTF-8");
			int event = myParser.getEventType();

			while (event != XmlPullParser.END_DOCUMENT) {
				String name;
				switch (event) {
				case XmlPullParser.START_TAG:
					name = myParser.getName();
					// Each usercollection start tag replaces allUsers, so users read earlier are
					// dropped.
					if (name.equalsIgnoreCase("usercollection")) {
						String masterPassword = myParser.getAttributeValue(
								playTalkNamespace, "masterpassword");
						allUsers = new UserCollection(masterPassword);
					} else if (name.equalsIgnoreCase("user")) {
						String username = myParser.getAttributeValue(
								playTalkNamespace, "username");
						String password = myParser.getAttributeValue(
								playTalkNamespace, "password");
						String xmlfilelocation = myParser.getAttributeValue(
								playTalkNamespace, "xmlfilelocation");
						newUser = new User(activity, username, password,
								xmlfilelocation);
					}
					break;

				case XmlPullParser.END_TAG:
					name = myParser.getName();
					if (name.equalsIgnoreCase("usercollection")) {
						// At the collection's end the saved previous user is logged in, with the
						// default credentials used when none are stored.
						SharedPreferences settings = getSharedPreferences(playTalkSettingsFile,
								Context.MODE_PRIVATE);
						// get previous user

						String previousUser = settings.getString("previousUser",
								"Default");
						String previousPassword = settings.getString(
								"previousPassword", "PlayTalk");

						// log in previous user
						currentUser = allUsers.logIn(null, previousUser,
								previousPassword, true, activity, null, null, "PlayTalk");

					} else if (name.equalsIgnoreCase("user") && newUser != null)
					{
						allUsers.addUser(newUser);
					}
					break;
				}
				event = myParser.next();
			}

			inputStream.close();

			if (currentUser != null)
				isLoaded = true;

			return isLoaded;
		} catch (XmlPullParserException e) {
			Log.i(TAG, "Import.loadData: XML; " + e.getMessage());
			return false;
		} catch (IOException e) {
			Log.i(TAG, "Import.loadData: I/O; " + e.getMessage());
			return false;
		}
	}

	/**
	 * Writes the index of all users, then each loaded user's own file. It returns false, writing
	 * nothing, for negative sizes or a missing collection, and also returns false on any
	 * IOException.
	 */
	private boolean saveData(final ImportActivity activity, int[] imageSize,
			boolean easyPictureMode, View.OnClickListener cellPressHandler,
			View.OnLongClickListener cellLongPressHandler) {
		// Negative image sizes, or no collection loaded yet, are refused and nothing is written.
		if ((imageSize[0] < 0) || (imageSize[1] < 0) || (allUsers == null))
			return false;

		try {
			String fileString = activity.getCacheDir() + File.separator;
			fileString = fileString.replace("files", "cache")
					+ playTalkFile;
			Log.i(TAG, "Import.saveData: location=[" + fileString + "]");

			File publicFile = new File(fileString);
			OutputStream outputStream = new BufferedOutputStream(
					new FileOutputStream(publicFile));

			XmlSerializer xmlSerializer = Xml.newSerializer();
			xmlSerializer.setOutput(outputStream, "UTF-8");
			xmlSerializer.startDocument(null, true);
			xmlSerializer
					.setFeature(
							"http://xmlpull.org/v1/doc/features.html#indent-output",
							true);

			// The root element uses the namespace constant as both namespace and tag name.
			xmlSerializer.startTag(playTalkNamespace, playTalkNamespace);
			if (allUsers != null) {
				if (allUsers.allUsers != null) {
					xmlSerializer.startTag(playTalkNamespace, "usercollection");
					xmlSerializer.attribute(playTalkNamespace, "masterpassword", allUsers.getMasterPassword());

					for (User currentUser : allUsers.allUsers) {
						xmlSerializer.startTag(playTalkNamespace, "user");
						xmlSerializer.attribute(playTalkNamespace, "username",
								currentUser.getUsername());
						xmlSerializer.attribute(playTalkNamespace, "password",
								currentUser.getPassword());
						// Users with no file name get one from the clock before it is written,
						// e.g. 12345 gives "PtUser12345.xml", and keep it from then on.
						if (TextUtils.isEmpty(currentUser.getXMLFilename()))
							currentUser.setXMLFilename("PtUser"
									+ String.valueOf(System.currentTimeMillis())
									+ ".xml");
						xmlSerializer.attribute(playTalkNamespace,
								"xmlfilelocation",
								currentUser.getXMLFilename());
						xmlSerializer.endTag(playTalkNamespace, "user");
					}

					xmlSerializer.endTag(playTalkNamespace, "usercollection");
				}
			}

			xmlSerializer.endDocument();
			xmlSerializer.flush();

			outputStream.close();

			// Save all users as separate objects
			for (User currentUser : allUsers.allUsers) {
				if (currentUser.isLoaded()) // only save users who have been
											// loaded
				{
					currentUser.saveUser(null, activity, "PlayTalk", imageSize, true, easyPictureMode,
							cellPressHandler, cellLongPressHandler);
				}
			}

			Log.i(TAG, "Import.saveData: exit");
			// The written index path is handed to MainActivity.copyData once every user file has
			// been saved.
			MainActivity.copyData(activity, fileString, playTalkFile);
			return true;
		} catch (IOException e) {
			Log.i(TAG, "Import.saveData: I/O Error");
			Log.i(TAG, "Import.saveData: " + e.getMessage());
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Stored values are what loadData logs in with on the next run; commit writes them before
	 * returning.
	 */
	private void setCurrentUser(String username, String password) {
		editor = prefs.edit();
		editor.putString("previousUser", username);
		editor.putString("previousPassword", password);
		editor.commit();
		editor = null;
	}

	/**
	 * finishUp reads this key back to restore the selected group, defaulting to -1.
	 */
	private void setCurrentGroup(int groupIndex) {
		editor = prefs.edit();
		editor.putInt("currentGroup", groupIndex);
		editor.commit();
		editor = null;
	}

	private void setCurrentPage(int pageIndex) {
		editor = prefs.edit();
		editor.putInt("currentPage", pageIndex);
		editor.commit();
		editor = null;
	}

	/**
	 * Reads from the default preferences, not from playTalkSettingsFile, and falls back to 200 for
	 * pages and 100 for groups.
	 */
	public void getSettings(final Context activity) {
		SharedPreferences defaultPrefs = PreferenceManager
				.getDefaultSharedPreferences(activity);
		minimumPageId = defaultPrefs.getInt("minimumPageId", 200);
		minimumGroupId = defaultPrefs.getInt("minimumGroupId", 100);
	}

	// Save, then return to the main activity
	private void closeImporter(ImportActivity activity) {
		// Saves with easyPictureMode false; if no collection was loaded, this writes nothing.
		saveData(activity, imageSize, false, null, null);
		// The intent this activity holds no longer carries the imported URI.
		this.getIntent().setData(null);

		Intent goBack = new Intent(activity, MainActivity.class);
		// Marks the importer as closed; finishUp checks this before closing a second time.
		initThread = null;

		// With CLEAR_TOP, activities above an existing MainActivity in the task are finished,
		// including this one when it sits there.
		goBack.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(goBack);

	}

	private void logAllUsers() {
	}

	/**
	 * Copies each imported group into existingUser by re-reading the group file with fileRenames
	 * and loading its pages. Ids follow the existing count, e.g. 100 plus 3 existing groups gives
	 * 103, then 104.
	 */
	private void loadGroups(User existingUser, User importedUser) {
		Log.i(TAG, "Import.loadGroups: adding newUser's groups to User:"
						+ existingUser.getUsername());
		Log.i(TAG, "Import.loadGroups: zippedFiles contains "
				+ zippedFiles.length + " entries");

		for (int j = 0; j < importedUser.groupCount(); j++) {
			String groupIDFilename = importedUser.getGroups().get(j).getXMLFilename();
			// The group is built anew from its file name rather than reused from importedUser.
			newGroup = new ActivityGroup(initThread.getImportActivity(), "PlayTalk", groupIDFilename, 
						fileRenames, null, null);
			newGroup.loadPages(null, initThread.getImportActivity(), "PlayTalk", 
						fileRenames, null, null, false);
					
			newGroup.setId(minimumGroupId + existingUser.groupCount());
					
			existingUser
						.addGroup(null, initThread.getImportActivity(), "PlayTalk",
								newGroup, null, null);
			
			Log.i(TAG, "Import.loadGroups: group added to user:"
					+ existingUser.getUsername());
		}

		Log.i(TAG, "Import.loadGroups: User:"
						+ existingUser.getUsername() + " now has "
						+ existingUser.groupCount() + " groups");
	}

	/**
	 * doInBackground loads the stored data, extracts the archive and settles on extension;
	 * onPostExecute then runs finishUp on the UI thread, where views and dialogs can be touched.
	 */
	private class initAsync extends AsyncTask<Void, Void, Void> {

		Decompress unzipper;
		private String fileToImport;
		private ImportActivity importActivity;
		/**
		 * Import kind: acpg page, acgp group, ptus single user, ptuc user collection; any other
		 * value imports nothing.
		 */
		private String extension;

		public initAsync(ImportActivity importActivity,
				String filename) {
			this.importActivity = importActivity;
			this.fileToImport = filename;
		}

		private ImportActivity getImportActivity() {
			return importActivity;
		}

		@Override
		protected Void doInBackground(Void... params) {

			// fall back to a default collection if no saved data can be loaded
			if (!loadData(importActivity)) {
				loadCollection();
			}
			
			// Text after the last dot; without a dot, lastIndexOf gives -1 and the whole name is
			// kept. Example: "pack.acgp" gives "acgp".
			extension = fileToImport
					.substring(fileToImport.lastIndexOf(".") + 1);

			unzipper = new Decompress(importActivity, fileToImport);

			// Status updates arrive on the background thread, so the text is set through
			// runOnUiThread.
			unzipper.addDecompressStatusListener(new Decompress.DecompressStatusListener() {

				@Override
				public void statusUpdate(final String finalStatus) {

					ImportActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Log.i("importStatus", finalStatus);
							importActivity.statusText.setText(finalStatus);
						}
					});

				}
			});
			// Names and renames are read before extraction and kept on the activity for finishUp
			// and importUser.
			importActivity.zippedFiles = unzipper.getFilenames();
			importActivity.fileRenames = unzipper.getFileRenames();
			unzipper.extractFiles();

			// A user collection wins over a single user, which wins over a group, then a page,
			// whatever the file order. Example: ActPg1.xml and ActGrp2.xml give acgp in either
			// order; with no matching names the extension is left unchanged.
			if (!extension.equalsIgnoreCase("acpg")
					&& !extension.equalsIgnoreCase("acgp")
					&& !extension.equalsIgnoreCase("ptus")
					&& !extension.equalsIgnoreCase("ptuc")) {
				// guess the type from the xml files inside the archive
				for (String filePath : zippedFiles) {
					Log.d("importActivity", "zipfile:" + filePath);
					if (filePath.toLowerCase().endsWith(".xml")) {
						if (filePath.startsWith("PlayTalkData")) {
							extension = "ptuc";
						} else if (filePath.startsWith("PtUser")
								&& !extension.equalsIgnoreCase("ptuc")) {
							extension = "ptus";
						} else if (filePath.startsWith("ActGrp")
								&& !extension.equalsIgnoreCase("ptuc")
								&& !extension.equalsIgnoreCase("ptus")) {
							extension = "acgp";
						} else if (filePath.startsWith("ActPg")
								&& !extension.equalsIgnoreCase("ptuc")
								&& !extension.equalsIgnoreCase("ptus")
								&& !extension.equalsIgnoreCase("acgp")) {
							extension = "acpg";
						}
					}
				}

			}

			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onCancelled(Void result) {
			super.onCancelled(result);
		}

		private void finishUp() {
			// Stays false unless a matching file is found; a false value shows a toast and closes
			// the importer.
			boolean foundFile = false;

			String filePath, justFilename;

			try {
				// prefs is assigned here, before any setCurrent* call made by this method or by
				// importUser's dialogs.
				prefs = getSharedPreferences(playTalkSettingsFile,
						Context.MODE_PRIVATE);

				// restore the previously selected group
				int groupIndex = prefs.getInt("currentGroup", -1);

				// The stored group index, possibly -1, is applied before the current group is
				// checked.
				currentUser.setCurrentGroup(null, importActivity, "PlayTalk", groupIndex, false, null, null);

				// Only the first ActPg XML file is imported; its name is mapped through the
				// extractor's renames first.
				if (extension.equalsIgnoreCase("acpg")) {
					((TextView) ImportActivity.this
							.findViewById(R.id.importStatusText))
							.setText("Importing a page");

					// find a page file in zippedFiles and add it to the
					// current group
					for (int i = 0; i < zippedFiles.length; i++) {
						filePath = zippedFiles[i];
						justFilename = filePath.substring(filePath
								.lastIndexOf("/") + 1);

						if (justFilename.startsWith("ActPg")
								&& justFilename.endsWith(".xml")) {
							foundFile = true;

							Log.i(TAG, "Import.onCreate: filePath=" + filePath);
							justFilename = unzipper.getNewFilename(justFilename);

							Log.i(TAG, "Import.onCreate: justFilename=" + justFilename);

							newPage = new ActivityPage(null, importActivity,
									"PlayTalk", justFilename, fileRenames,
									null, null, false);

							Log.i(TAG, "Import.onCreate: newPage.id = "
									+ newPage.getId());

							// A missing current user falls back to logging in the default user.
							if (currentUser == null) {
								currentUser = allUsers.logIn(null, "Default", "PlayTalk", true, importActivity, null, null, "PlayTalk");
							}

							if (currentUser.groupCount() > 0) {// Add to the current group
								if(currentUser.getCurrentGroupIndex() >= 0) {
									// The group's pages are loaded first, so the page goes in
									// after them rather than in their place
									currentUser.getCurrentGroup().loadPages(null, importActivity, "PlayTalk", null, null, null, false);
									int existingPageCount = currentUser
											.getCurrentGroup().pageCount();
									// The new id follows the page count, e.g. 200 plus 4 pages
									// gives 204, and the page is inserted at position 4, the end.
									newPage.setId(minimumPageId + existingPageCount);
									currentUser.getCurrentGroup().addPage(null,
											importActivity, existingPageCount, newPage);
								} else {
									// no group selected, use the first one
									currentUser.setCurrentGroup(null, importActivity, "PlayTalk", 0, false, null, null);
									currentUser.getCurrentGroup().loadPages(null, importActivity, "PlayTalk", null, null, null, false);
									int existingPageCount = currentUser
											.getCurrentGroup().pageCount();
									newPage.setId(minimumPageId + existingPageCount);

									currentUser.getCurrentGroup().addPage(null,
											importActivity, "PlayTalk", newPage, null,
											null, false, false);
								}

							} else { // Add a new group, then add the page
								// A user with no groups gets a new group with the minimum group
								// id, holding the page with the minimum page id, at index 0.
								newGroup = new ActivityGroup(importActivity, minimumGroupId + 0);
								newPage.setId(minimumPageId + 0);
								newGroup.addPage(null, importActivity, "PlayTalk", newPage, null, null, false, false);
								currentUser.addGroup(null, importActivity, "PlayTalk", 0, newGroup, null, null, false); 
							}

							saveData(importActivity, imageSize, true, null, null);
							break;
						}
					}

					// Closing happens whether or not a page file was found; initThread is then
					// null, so the check at the end does not close again.
					closeImporter(importActivity);
				} else if (extension.equalsIgnoreCase("acgp")) {
					((TextView) ImportActivity.this
							.findViewById(R.id.importStatusText))
							.setText("Importing a group");

					// find a group file in zippedFiles and add it to the
					// current user
					for (int i = 0; i < zippedFiles.length; i++) {
						filePath = zippedFiles[i];
						justFilename = filePath.substring(filePath
								.lastIndexOf("/") + 1);

						Log.i(TAG, "Import.onCreate: filePath = " + filePath);
						Log.i(TAG, "Import.onCreate: justFilename="
								+ justFilename);
						// Only the first ActGrp XML file is imported.
						if (justFilename.startsWith("ActGrp")
								&& justFilename.endsWith(".xml")) {
							foundFile = true;

							newGroup = new ActivityGroup(importActivity, "PlayTalk", justFilename,
									fileRenames, null, null);
							// The pages take the archive's renames too, as loadGroups gives them
							newGroup.loadPages(null, importActivity, "PlayTalk", fileRenames, null, null, false);
							Log.i(TAG, "Import.onCreate: newGroup.id = "
									+ newGroup.getId());

							if (currentUser == null) {
								currentUser = allUsers.logIn(null, "Default", "PlayTalk", true,
										importActivity, null, null, "PlayTalk");
							}

							if (currentUser != null) {
								currentUser.addGroup(null, importActivity, "PlayTalk", newGroup,
										null, null);

								// Stores whatever index the user reports as current after the
								// group is added, and page 0.
								setCurrentGroup(currentUser.getCurrentGroupIndex());
								setCurrentPage(0);
							} else
								Toast.makeText(
										importActivity,
										"Could not import a new Group. There are no users.",
										Toast.LENGTH_LONG).show();
							saveData(importActivity, imageSize, true, null, null);
							break;
						}
					}

					closeImporter(importActivity);
				} else if (extension.equalsIgnoreCase("ptus")) {
					((TextView) ImportActivity.this
							.findViewById(R.id.importStatusText))
							.setText("Importing a user");

					// Only the first PtUser file is queued, so a single user is imported;
					// importUser's dialogs close the importer.
					ArrayList<String> fullPaths = new ArrayList<String>();

					for (int i = 0; i < zippedFiles.length; i++) {
						filePath = zippedFiles[i];
						justFilename = filePath.substring(filePath
								.lastIndexOf("/") + 1);
						Log.i("importActivity", "zippedFiles[" + i + "] = [" + justFilename
								+ "]");
						if (justFilename.startsWith("PtUser")
								&& justFilename.endsWith(".xml")) {

							foundFile = true;
							
							fullPaths.add(filePath);

							newUser = importUser(importActivity, fullPaths, 0);
							break;
						}
					}
				} else if (extension.equalsIgnoreCase("ptuc")) {
					((TextView) ImportActivity.this
							.findViewById(R.id.importStatusText))
							.setText("Importing a user collection");

					// Every PtUser file is queued, and importUser walks them by index, one dialog
					// pair per user.
					ArrayList<String> fullPaths = new ArrayList<String>();

					for (int i = 0; i < zippedFiles.length; i++) {
						filePath = zippedFiles[i];

						justFilename = filePath.substring(filePath
								.lastIndexOf("/") + 1);
						if (justFilename.startsWith("PtUser")
								&& justFilename.endsWith(".xml")) {

							fullPaths.add(filePath);

						}
					}

					if (fullPaths.size() > 0)
						foundFile = true;

					if (foundFile) {
						importUser(importActivity, fullPaths, 0);
					} else
						closeImporter(importActivity);
				}
			} catch (Exception e) {
				Log.i("ImportActivity", "Import.onCreate: Error\n"
						+ e.toString());
				e.printStackTrace();
				closeImporter(importActivity);
			}

			if (!foundFile) {
				Toast.makeText(getApplicationContext(),
						"No file with a correct extension was found",
						Toast.LENGTH_LONG).show();
				// closeImporter clears initThread, so an importer already closed is not closed again
				if (initThread != null)
					closeImporter(importActivity);
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// finishUp shows toasts and dialogs, so it runs here on the UI thread rather than in
			// doInBackground.
			finishUp();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

	}
}
