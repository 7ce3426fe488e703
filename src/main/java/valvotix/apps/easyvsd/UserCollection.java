/*
 * Keeps the in-memory list of User accounts and a master password, and decides which account gets
 * loaded at sign-in. logIn is the core. It scans allUsers and purges unnamed entries along with
 * their saved XML. On a match it rebuilds the User from its XML file, looking first at a
 * cache-side path and then in app file storage, and swaps the rebuilt object into the list.
 * forceLogin and the public deleteUser both go through logIn, and deleteUser falls back to the
 * account named Default. After Dispose nulls the list, size reports 1.
 */
package valvotix.apps.easyvsd;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UserCollection {

    /**
     * Fallback master password. Both constructors replace it with their argument unless that
     * argument is null or empty.
     */
    String masterPassword = "PlayTalk";
    /**
     * Handed to every User this class constructs. Every assignment here sets it to null.
     */
    Map<String, String> fileRenames;
    List<User> allUsers;

    public UserCollection(String masterPassword)
    {
        // TextUtils.isEmpty treats null and "" alike, so either one gets the built-in default.
        this.masterPassword = (!TextUtils.isEmpty(masterPassword) ? masterPassword : "PlayTalk");
        allUsers = new ArrayList<User>();
        fileRenames = null;
    }
    public UserCollection(String masterPassword, List<User> users)
    {
        this.masterPassword = (!TextUtils.isEmpty(masterPassword) ? masterPassword : "PlayTalk");
        // Stores the caller's list reference itself, so later adds and removals here also appear
        // in the caller's list.
        allUsers = users;
        fileRenames = null;
    }
    public void addUser(User user)
    {
        allUsers.add(user);
        fileRenames = null;
    }
    /**
     * Clears the user's data, then the private overload drops the entry and deletes its XML. It
     * then hands off to forceLogin with the name Default and returns whatever that yields.
     */
    public User deleteUser(MainActivity main, Context appContext, User toDelete, View.OnClickListener pageClickListener, View.OnLongClickListener pageLongClickListener, String appNamespace)
    {
        toDelete.clearUser(appContext);
        deleteUser(toDelete, appContext);
        return forceLogin(main, "Default", appContext, pageClickListener, pageLongClickListener, appNamespace);
    }
    public int size()
    {
        // allUsers is null only after Dispose, and in that state this returns 1, not 0.
        if(allUsers != null)
            return allUsers.size();
        else
            return 1;
    }
    /**
     * Returns the matched User, reloaded from XML when its file is found. Otherwise it returns
     * null when no entry named default exists, null when an entry with the typed name failed its
     * password check, the default user when invalidString_onFailure is true, and null in every
     * other case.
     */
    public User logIn(MainActivity main, String username, String passWord, boolean invalidString_onFailure, Context appContext, View.OnClickListener pageClickListener, View.OnLongClickListener pageLongClickListener, String appNamespace)
    {
        Log.i("PlayTalk", "UserCollection.logIn: username=[" + username + "]");
        int defaultUserIndex = -1;
        boolean log_in_failed_password_not_correct = false;

        //see if trying to login to a user that's already been loaded
        for(int i = 0;i < allUsers.size();++i)
        {
            User user = allUsers.get(i);
			// Entries with an empty username are disposed, removed, and have their XML deleted
			// from both storage locations. The i-- keeps the index on the element that slid into
			// the freed slot.
			if (TextUtils.isEmpty(user.getUsername()))
			{
            	user.Dispose();
            	allUsers.remove(i--);
            	// replace rewrites every occurrence of "files" in the cache directory path to
            	// "cache" before the XML file name is appended.
            	String oldPath = (appContext.getCacheDir() + File.separator).replace("files", "cache") + user.getXMLFilename();
            	File old = new File(oldPath);
            	old.delete();
            	old = appContext.getFileStreamPath(user.getXMLFilename());
            	old.delete();
				continue;
			}
            Log.i("PlayTalk", "UserCollection.logIn: checking username=[" + user.getUsername() + "]");
            // A match is either checkPassword accepting the name and password, or both names being
            // default in any letter case. In the second case the password is ignored entirely.
            if(user.checkPassword(username, passWord) || (user.getUsername().equalsIgnoreCase("default") && username.equalsIgnoreCase("default")))
            {
                // When no XML name is set, or no file exists in either place, the existing list
                // object is returned unchanged.
                if(!TextUtils.isEmpty(user.getXMLFilename()))
                {
                    // The cache-side path is tried first, then getFileStreamPath. The User
                    // constructor receives only the file name, and the new object replaces the old
                    // one at index i.
                    String oldPath = (appContext.getCacheDir() + File.separator).replace("files", "cache") + user.getXMLFilename();
                    File old = new File(oldPath);
                    if(old.exists())
                    {
                        Log.i("PlayTalk", "loading " + user.getUsername() + " with filename " + user.getXMLFilename());
                        User ret = new User(main, appContext, appNamespace, user.getXMLFilename(), fileRenames, pageClickListener, pageLongClickListener);
                        allUsers.set(i, ret);
                        user = ret;
                    }
                    else
                    {
                        old = appContext.getFileStreamPath(user.getXMLFilename());
                        if(old != null && old.exists())
                        {
                            Log.i("PlayTalk", "loading " + user.getUsername() + " with filename " + user.getXMLFilename());
                            User ret = new User(main, appContext, appNamespace, user.getXMLFilename(), fileRenames, pageClickListener, pageLongClickListener);
                            allUsers.set(i, ret);
                            user = ret;
                        }
                        else if(old == null)
                        {
                            Log.i("PlayTalk", user.getXMLFilename() + " fileStream equals null");
                        }
                        else if(!old.exists())
                        {
                            Log.i("PlayTalk", user.getXMLFilename() + " doesn't exist");
                        }
                    }
                }
                return user;
            }
            else
            {
                // A failed check on the default entry records its index, and a later default entry
                // overwrites that index. A failed check on an entry whose name equals the typed
                // one, ignoring case, marks a wrong password.
                if(user.getUsername().equalsIgnoreCase("default"))
                    defaultUserIndex = i;
                else if(user.getUsername().equalsIgnoreCase(username))
                    log_in_failed_password_not_correct = true;
            }
        }
        // With the list [default, Ann], typing Ann with a bad password sets both the index and the
        // flag, so the result is null. Typing an unknown name with invalidString_onFailure true
        // loads and returns default.
        if(defaultUserIndex < 0)
        {
            Log.i("PlayTalk", "UserCollection.logIn: no users, need to load data for first time");
            return null;
        }
        else
        {
            if(log_in_failed_password_not_correct)
            {
                Log.i("PlayTalk", "UserCollection.logIn: log in failed, password not correct");
                return null;
            }
            else if(invalidString_onFailure)
            {
                User toRet = allUsers.get(defaultUserIndex);
                Log.e("PlayTalk", "UserCollection.logIn: last entered user doesn't exist, log in to default");
                if(!TextUtils.isEmpty(toRet.getXMLFilename()))
                {
                    // Unlike the matched-user path above, this cache path is built without the
                    // files-to-cache replacement.
                    String oldPath = appContext.getCacheDir() + File.separator + toRet.getXMLFilename();
                    File old = new File(oldPath);
                    if(old.exists())
                    {
                        Log.i("PlayTalk", "loading " + toRet.getUsername() + " with filename " + toRet.getXMLFilename());
                        User ret = new User(main, appContext, appNamespace, toRet.getXMLFilename(), fileRenames, pageClickListener, pageLongClickListener);
                        allUsers.set(defaultUserIndex, ret);
                        toRet = ret;
                    }
                    else
                    {
                        old = appContext.getFileStreamPath(toRet.getXMLFilename());
                        if(old != null && old.exists())
                        {
                            Log.i("PlayTalk", "loading " + toRet.getUsername() + " with filename " + toRet.getXMLFilename());
                            User ret = new User(main, appContext, appNamespace, toRet.getXMLFilename(), fileRenames, pageClickListener, pageLongClickListener);
                            allUsers.set(defaultUserIndex, ret);
                            toRet = ret;
                        }
                        else if(old == null)
                        {
                            Log.i("PlayTalk", toRet.getXMLFilename() + " fileStream equals null");
                        }
                        else if(!old.exists())
                        {
                            Log.i("PlayTalk", toRet.getXMLFilename() + " doesn't exist");
                        }
                    }
                }
                return toRet;
            }
            else
            {
                Log.i("PlayTalk", "UserCollection.logIn: log in failed, was checking if new user existed already");
                return null;
            }
        }
    }

    /**
     * Disposes the passed object and stores it back in the slot whose username matches ignoring
     * case, so the list holds that disposed instance from then on. A null argument or no match
     * leaves everything untouched, including the argument.
     */
    public void logOut(User toConfig) {
        if(toConfig == null)
            return;
        for(int i = 0;i < allUsers.size();++i)
        {
            User test = allUsers.get(i);
            if(test.getUsername().equalsIgnoreCase(toConfig.getUsername()) )
            {
                toConfig.Dispose();
                allUsers.set(i, toConfig);
                return;
            }
        }
    }
    /**
     * Targets the first entry that is unnamed or shares toDelete's name. It disposes toDelete, and
     * removes the found entry unless toDelete is named Default. It then deletes the found entry's
     * XML from both locations.
     */
    private void deleteUser(User toDelete, Context appContext)
    {
        if(toDelete == null)
            return;
        for(int i = 0;i < allUsers.size();++i)
        {
            User test = allUsers.get(i);
            if(   (   TextUtils.isEmpty(test.getUsername())
                   || test.getUsername().equalsIgnoreCase(toDelete.getUsername())  )
                )
            {
                toDelete.Dispose();
				if(TextUtils.isEmpty(toDelete.getUsername()) || !toDelete.getUsername().equalsIgnoreCase("Default"))
                	allUsers.remove(i);
                String toDel = test.getXMLFilename();
                if(!TextUtils.isEmpty(toDel))
                {
                    String oldPath = (appContext.getCacheDir() + File.separator).replace("files", "cache") + toDel;
                    File old = new File(oldPath);
                    old.delete();

                    old = appContext.getFileStreamPath(toDel);
                    if(old.exists())
                        appContext.getFileStreamPath(toDel).delete();
                }
                break;
            }
        }
    }

    /**
     * The old password is compared ignoring case, and newPass is stored as given without the empty
     * check the constructors apply.
     */
    public boolean changeMasterPassword(String oldPass, String newPass) {
        boolean ret = false;
        if(masterPassword.equalsIgnoreCase(oldPass))
        {
            masterPassword = newPass;
            ret = true;
        }
        return ret;
    }

    /**
     * Builds one "name,password" line per user, each ending in a newline, only when masterPass
     * matches ignoring case. Otherwise it returns an empty string.
     */
    public String printUsersAndPasswords(String masterPass)
    {
        String ret = "";
        if(masterPassword.equalsIgnoreCase(masterPass))
        {
            for(User user: allUsers)
            {
                ret += (user.getUsername() + "," + user.getPassword() + "\n");
            }
        }
        return ret;
    }
    public String getMasterPassword()
    {
        return masterPassword;
    }
    public String[] getUsernames()
    {
        ArrayList<String> userList = new ArrayList<>();
        for(User user: allUsers)
        {
            // Names come out in list order, including any empty ones not yet purged by logIn.
            userList.add(user.getUsername());
        }
        return userList.toArray(new String[userList.size()]);
    }

    public void Dispose() {
        Log.i("Disposing", "userCollection.dispose()");
        // Each user is disposed before the list is cleared and nulled, so no list-based method
        // other than size can run afterwards.
        if(allUsers != null)
        {
            for(User user: allUsers)
            {
                user.Dispose();
            }
            allUsers.clear();
            allUsers = null;
        }
    }

    public boolean contains(String string) {
        boolean ret = false;
        // Stops at the first case-insensitive name match. string must be non-null because
        // equalsIgnoreCase is called on it.
        for(User user: allUsers)
        {
            Log.i("PlayTalk", "UserColl.contains: comparing usernames, [" + user.getUsername() + "] vs [" + string + "]");
            ret = string.equalsIgnoreCase(user.getUsername());
            if(ret)
                break;
        }
        Log.i("PlayTalk", "UserColl.contains: returning " + ret);
        return ret;
    }

    public User forceLogin(MainActivity main, Context appContext, View.OnClickListener pageClickListener, View.OnLongClickListener pageLongClickListener, String appNamespace) {
        // Logs in as the first list entry using its own stored name and password, with
        // invalidString_onFailure false. An empty list throws IndexOutOfBoundsException.
        User toLoadInto = allUsers.get(0);
        return logIn(main,
                toLoadInto.getUsername(), toLoadInto.getPassword(),
                false, appContext, pageClickListener, pageLongClickListener, appNamespace);
    }
    public User forceLogin(MainActivity main, String userName, Context appContext, View.OnClickListener pageClickListener, View.OnLongClickListener pageLongClickListener, String appNamespace) {
        User toLoadInto = null;
        // If no entry matches, the loop leaves toLoadInto at the last entry checked, and that
        // unloaded entry is returned. An empty list gives null. On a match the result is logIn's,
        // which can itself be null.
        for (int i = 0; i < allUsers.size(); ++i) {
            toLoadInto = allUsers.get(i);
            if(toLoadInto != null && userName.equalsIgnoreCase(toLoadInto.getUsername()))
            {
                toLoadInto = logIn(main,
                        userName, toLoadInto.getPassword(),
                        false, appContext, pageClickListener, pageLongClickListener, appNamespace);
                break;
            }
        }
        return toLoadInto;
    }
}
