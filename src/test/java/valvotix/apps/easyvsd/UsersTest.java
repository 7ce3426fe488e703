/*
 * Checks user accounts, both through menu dialogs on a running MainActivity and by calling
 * UserCollection directly: adding, switching, password checks, the master password, listing and
 * deleting users, what survives a restart, and that an import keeps the master password. Dialog
 * answers go through Scenes.answer, which fills fields in order, so the answer order must match
 * the dialog's field order.
 */
package valvotix.apps.easyvsd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UsersTest {

    /**
     * Opens the menu item's dialog and fills its fields in the given order before pressing OK.
     */
    private static void menu(MainActivity main, int item, String... answers) {
        shadowOf(main).clickMenuItem(item);
        Scenes.answer(answers);
    }

    @Test
    public void usersAreAddedSwitchedListedAndDeletedBehindTheirPasswords() throws Exception {
        ActivityController<MainActivity> controller = Scenes.start();
        MainActivity main = controller.get();
        menu(main, R.id.add_user, "Ann", "pw1");
        assertEquals("Ann", main.currentUser.getUsername());
        Scenes.capture(main, R.id.photo_page, Scenes.picture("IMG_ann.jpg", Color.RED));
        // The name check ignores case, so "ann" is refused because Ann exists.
        menu(main, R.id.add_user, "ann", "other");
        assertEquals("There is already a user named ann", ShadowToast.getTextOfLatestToast());

        // Default logs in with an empty password and has no groups, unlike Ann, who has one.
        menu(main, R.id.switch_user, "Default", "");
        assertEquals("Default", main.currentUser.getUsername());
        assertEquals(0, main.currentUser.groupCount());
        menu(main, R.id.switch_user, "Ann", "wrong");
        assertEquals("Wrong name or password", ShadowToast.getTextOfLatestToast());
        assertEquals("Default", main.currentUser.getUsername());
        menu(main, R.id.switch_user, "Ann", "pw1");
        assertEquals(1, main.currentUser.groupCount());

        menu(main, R.id.master_password, "nope", "Secret");
        assertEquals("The old master password is wrong", ShadowToast.getTextOfLatestToast());
        // The master password starts as "PlayTalk"; the wrong old value above is refused with a
        // toast.
        menu(main, R.id.master_password, "PlayTalk", "Secret");
        // The old master password no longer opens the list, so no list dialog is shown; the
        // lower-case "secret" below is accepted, and the list has one name,password line per user.
        menu(main, R.id.list_users, "PlayTalk");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        menu(main, R.id.list_users, "secret");
        assertEquals("Default,PlayTalk\nAnn,pw1\n", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        main = (controller = Scenes.restart(controller)).get();
        assertEquals("Ann", main.currentUser.getUsername());
        assertEquals("Secret", main.allUsers.getMasterPassword());
        assertTrue(main.currentUser.getCurrentPage().getPhotoLocation().endsWith("IMG_ann.jpg"));

        // Deleting takes no dialog: it removes the current user and switches to Default, and after
        // a restart Default is the only user left.
        shadowOf(main).clickMenuItem(R.id.delete_user);
        assertEquals("Default", main.currentUser.getUsername());
        main = Scenes.restart(controller).get();
        assertArrayEquals(new String[] { "Default" }, main.allUsers.getUsernames());
        assertEquals("Default", main.currentUser.getUsername());
    }

    @Test
    public void anImportKeepsTheMasterPasswordEvenWithoutTheCacheCopyOfTheIndex() throws Exception {
        ActivityController<MainActivity> controller = Scenes.start();
        MainActivity main = controller.get();
        Scenes.capture(main, R.id.photo_page, Scenes.picture("IMG_a.jpg", Color.RED));
        menu(main, R.id.master_password, "PlayTalk", "Secret");
        Uri archive = Scenes.export(main, R.id.export_group);
        controller.pause().stop();
        // the importer opened with nothing to import writes nothing
        Robolectric.buildActivity(ImportActivity.class).setup();
        new File((main.getCacheDir() + File.separator).replace("files", "cache") + ImportActivity.playTalkFile).delete();
        Scenes.open(archive);
        main = Scenes.start().get();
        // The exported group is added beside the existing one, giving two groups, and the master
        // password set before the export is still Secret.
        assertEquals(2, main.currentUser.groupCount());
        assertEquals("Secret", main.allUsers.getMasterPassword());
    }

    @Test
    public void logInFallsBackToDefaultOnlyForAnUnknownNameAndDeleteKeepsDefault() {
        Context context = RuntimeEnvironment.getApplication();
        UserCollection users = new UserCollection(null);
        User standard = new User(context, "Default", "PlayTalk");
        users.addUser(standard);
        users.addUser(new User(context, "Ann", "pw"));

        // With the fallback flag true, an unknown name gives Default; with it false it gives null,
        // and a wrong password for a known name gives null either way.
        assertEquals("Default", users.logIn(null, "Nobody", "x", true, context, null, null, "PlayTalk").getUsername());
        assertNull(users.logIn(null, "Nobody", "x", false, context, null, null, "PlayTalk"));
        assertNull(users.logIn(null, "Ann", "bad", true, context, null, null, "PlayTalk"));
        // Names and passwords are compared ignoring case, and the name "default" succeeds whatever
        // the password.
        assertEquals("Ann", users.logIn(null, "ANN", "PW", false, context, null, null, "PlayTalk").getUsername());
        assertEquals("Default", users.logIn(null, "default", "anything", false, context, null, null, "PlayTalk").getUsername());

        // Deleting Default returns Default and removes no one.
        assertEquals("Default", users.deleteUser(null, context, standard, null, null, "PlayTalk").getUsername());
        assertArrayEquals(new String[] { "Default", "Ann" }, users.getUsernames());
        users.deleteUser(null, context, users.logIn(null, "Ann", "pw", false, context, null, null, "PlayTalk"), null, null, "PlayTalk");
        assertArrayEquals(new String[] { "Default" }, users.getUsernames());
        assertFalse(users.changeMasterPassword("wrong", "new"));
        // The old master password is compared ignoring case; once it is "new", the list request
        // with "PlayTalk" returns an empty string.
        assertTrue(users.changeMasterPassword("playtalk", "new"));
        assertEquals("", users.printUsersAndPasswords("PlayTalk"));
    }
}
