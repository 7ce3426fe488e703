/*
 * Drives the app through the Scenes helpers as a user would and checks what results: taps on group
 * and page buttons, menu items, the settings screen and archives opened through ImportActivity.
 * Each test acts on a MainActivity and then asserts on its currentUser and its views. Several
 * tests then start a new MainActivity, by restart or by building a fresh one, to check that the
 * state was saved rather than only held in memory.
 */
package valvotix.apps.easyvsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartAndNavigateTest {

    /**
     * Each bar is a container whose first child holds the buttons, so the count is that child's
     * child count; a bar with no child counts as 0, which is what a first start with no groups
     * shows.
     */
    private static int buttons(MainActivity main, int bar) {
        ViewGroup scroll = (ViewGroup) main.findViewById(bar);
        return scroll.getChildCount() == 0 ? 0 : ((ViewGroup) scroll.getChildAt(0)).getChildCount();
    }

    @Test
    public void firstStartShowsDefaultWithEmptyBarsAndRestartShowsTheSavedPage() throws Exception {
        ActivityController<MainActivity> controller = Scenes.start();
        MainActivity main = controller.get();
        assertEquals("Default", main.currentUser.getUsername());
        assertEquals(0, buttons(main, R.id.group_bar));
        assertEquals(0, buttons(main, R.id.page_bar));

        File picture = Scenes.picture("IMG_one.jpg", Color.RED);
        // A photo page with no group in place yields one group holding one page, which the later
        // asserts of 1 and 1 rely on.
        Scenes.capture(main, R.id.photo_page, picture);

        // the private copies are read when the cache folder has been cleared
        controller.pause().stop().destroy();
        // The cache folder is taken as the files path with "files" replaced by "cache"; emptying
        // it forces the next start to read the private copies, which is what this test checks.
        for (File cached : new File((main.getCacheDir() + File.separator).replace("files", "cache")).listFiles()) {
            cached.delete();
        }
        main = Scenes.start().get();
        // a group read with renames that lack its photo keeps the photo it names
        ActivityGroup group = new ActivityGroup(main, "PlayTalk", main.currentUser.getCurrentGroup().getXMLFilename(), Collections.singletonMap("IMG_other.jpg", "IMG_new.jpg"), null, null);
        assertNotNull(group.getTopView(main, main, "PlayTalk", main, main));
        assertEquals(1, buttons(main, R.id.group_bar));
        assertEquals(1, buttons(main, R.id.page_bar));
        assertEquals(picture.getPath(), main.currentUser.getCurrentPage().getPhotoLocation());
        // Ids 100 and 200 are the first group and first page buttons; the next test clicks 100 for
        // group index 0 and 201 for page index 1.
        assertNotNull(main.findViewById(100));
        assertNotNull(main.findViewById(200));
        assertNotNull(((android.widget.ImageView) main.findViewById(R.id.page_image)).getDrawable());
    }

    @Test
    public void tappingGroupAndPageButtonsChangesAndSavesTheCurrentOnesAndTheirCounts() throws Exception {
        ActivityController<MainActivity> controller = Scenes.start();
        MainActivity main = controller.get();
        Scenes.twoPages(main);
        // A photo group adds a second group holding IMG_c and makes it current, so the group index
        // moves from 0 to 1.
        Scenes.capture(main, R.id.photo_group, Scenes.picture("IMG_c.jpg", Color.BLUE));
        assertEquals(1, main.currentUser.getCurrentGroupIndex());

        main.findViewById(100).performClick();
        assertEquals(0, main.currentUser.getCurrentGroupIndex());
        // One tap on the group button raises its activation count from 0 to 1; the page tap below
        // does the same for the page.
        assertEquals(1, main.currentUser.getCurrentGroup().getActivationCount());
        main.findViewById(201).performClick();
        assertEquals(1, main.currentUser.getCurrentPageIndex());
        assertEquals(1, main.currentUser.getCurrentPage().getActivationCount());
        // The page bar now shows the first group's two pages, not the single page of the group
        // just left.
        assertEquals(2, buttons(main, R.id.page_bar));

        // After a full pause, stop and destroy, the indices, both counts and the chosen page must
        // come back from storage.
        main = Scenes.restart(controller).get();
        assertEquals(0, main.currentUser.getCurrentGroupIndex());
        assertEquals(1, main.currentUser.getCurrentPageIndex());
        assertEquals(1, main.currentUser.getCurrentGroup().getActivationCount());
        assertEquals(1, main.currentUser.getCurrentPage().getActivationCount());
        assertTrue(main.currentUser.getCurrentPage().getPhotoLocation().endsWith("IMG_b.jpg"));
    }

    @Test
    public void dynamicOrderingMovesTheMostUsedPageFirst() throws Exception {
        MainActivity main = Scenes.start().get();
        Scenes.twoPages(main);
        // With dynamic ordering on, one tap gives IMG_b a count of 1 against 0 for IMG_a, so IMG_b
        // moves from index 1 to index 0.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("dynamic_ordering", true).commit();

        main.findViewById(201).performClick();
        assertEquals(0, main.currentUser.getCurrentPageIndex());
        assertTrue(main.currentUser.getCurrentPage().getPhotoLocation().endsWith("IMG_b.jpg"));
    }

    @Test
    public void aSettingChangedOnTheSettingsScreenReachesTheHotspotView() throws Exception {
        // A one-entry word list is placed where the decoding dictionary is looked for; even with
        // decoding enabled before the start, "cat" is expected to be absent until a preference
        // changes on the settings screen.
        File decoding = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Decoding");
        decoding.mkdirs();
        Files.write(new File(decoding, "decoding_word_list.csv").toPath(), "cat,c a t,k a t\n".getBytes(StandardCharsets.UTF_8));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("decoding_enabled", true).commit();
        MainActivity main = Scenes.start().get();
        assertFalse(main.hotspotView.isWordInDecodingDictionary("cat"));

        shadowOf(main).clickMenuItem(R.id.settings);
        Intent started = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        ListView list = settings.getListView();
        // The adapter is searched for the preference keyed allow_hotspot_text, and that row is
        // clicked; the assert below checks that the already running hotspot view sees the change
        // without a restart.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof android.preference.Preference && "allow_hotspot_text".equals(((android.preference.Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        assertTrue(main.hotspotView.isWordInDecodingDictionary("cat"));
    }

    @Test
    public void anOpenedGroupArchiveIsImportedAndShownEvenUnderAnotherExtension() throws Exception {
        File archive = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "shared.zip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive));
        // The same absolute-looking path is used in the XML and as the zip entry name, so the
        // importer must match the two.
        String picture = "/exported/IMG_in.jpg";
        // a page the group lists but the archive lacks is left out
        entry(zip, "ActGrpT.xml", "<n0:PlayTalk xmlns:n0=\"PlayTalk\"><n0:activitygroup n0:grpid=\"100\" n0:description=\"Park\""
                + " n0:photoFilename=\"" + picture + "\"><n0:activitypage n0:xmlfilelocation=\"ActPgT.xml\" />"
                + "<n0:activitypage n0:xmlfilelocation=\"ActPgGone.xml\" /></n0:activitygroup></n0:PlayTalk>");
        // The hotspot's bounding path has four corner points and names an audio entry that is
        // present in the archive, so both text and audio can be checked after the import.
        entry(zip, "ActPgT.xml", "<n0:PlayTalk xmlns:n0=\"PlayTalk\"><n0:activitypage n0:pgid=\"200\" n0:width=\"320\" n0:height=\"400\""
                + " n0:photofilename=\"" + picture + "\"><n0:pausepoint n0:pausetime=\"0\" n0:imageFilename=\"empty\" n0:drawingpath=\"empty\">"
                + "<n0:hotspot n0:boundingpath=\"[-0.1,-0.1], [-0.5,-0.1], [-0.5,-0.5], [-0.1,-0.5], \" n0:audiopath=\"/exported/hotspot1.3gp\""
                + " n0:hotspotText=\"swing\" n0:videoaction=\"NOT_VIDEO\" /></n0:pausepoint></n0:activitypage></n0:PlayTalk>");
        zip.putNextEntry(new ZipEntry(picture));
        zip.write(Files.readAllBytes(Scenes.picture("source.jpg", Color.YELLOW).toPath()));
        entry(zip, "/exported/hotspot1.3gp", "sound");
        // This entry is not named by the group XML; the later check of a single group shows it is
        // not read as one.
        entry(zip, "notesxml", "not part of the group");
        zip.close();

        // The import runs on the calling thread, and the intent returned is what ImportActivity
        // starts to go back to the main screen.
        Intent back = Scenes.open(Uri.fromFile(archive));
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        Scenes.idle();
        assertEquals(1, main.currentUser.groupCount());
        assertEquals("Park", main.currentUser.getCurrentGroup().getDescription(false));
        assertNotNull(main.findViewById(100));
        ActivityPage page = main.currentUser.getCurrentPage();
        String extracted = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PlayTalk"), "IMG_in.jpg").getPath();
        // The photo is expected under its base name in Pictures/PlayTalk, while the audio below is
        // expected at the root of external storage.
        assertEquals(extracted, page.getPhotoLocation());
        assertEquals("swing", page.getCurrentPausePoint().getHotspot(0).getText());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "hotspot1.3gp").getPath(), page.getCurrentPausePoint().getHotspot(0).getAudioPath());
        // A MainActivity built without the import intent must still find the group with one page,
        // so the import was saved and the missing ActPgGone page was left out.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(1, main.currentUser.groupCount());
        assertEquals(1, main.currentUser.getCurrentGroup().pageCount());
    }

    @Test
    public void anOpenedPageArchiveJoinsTheCurrentGroupAfterItsPages() throws Exception {
        ActivityController<MainActivity> controller = Scenes.start();
        MainActivity main = controller.get();
        Scenes.twoPages(main);
        // The export offers the current page, IMG_b, as an archive; the activity is only paused
        // and stopped, not destroyed, before the import.
        Uri page = Scenes.export(main, R.id.export_page);
        controller.pause().stop();

        main = Robolectric.buildActivity(MainActivity.class, Scenes.open(page)).setup().get();
        Scenes.idle();
        assertEquals(3, main.currentUser.getCurrentGroup().pageCount());
        assertTrue(main.currentUser.getCurrentGroup().pages.get(0).getPhotoLocation().endsWith("IMG_a.jpg"));
        // The imported page comes after the group's two pages, and its photo is expected as
        // IMG_bA.jpg, not the IMG_b.jpg the second page already uses.
        assertTrue(main.currentUser.getCurrentGroup().pages.get(2).getPhotoLocation().endsWith("IMG_bA.jpg"));
    }

    /**
     * Each call starts a new entry, which closes the previous one; the last entry is closed when
     * the stream is closed.
     */
    private static void entry(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
