/*
 * Covers rearranging and exporting content: a long click on one button then a click on another
 * moves a group or page there, pages and groups are deleted and activation counts reset, and each
 * change is checked after a restart. Exports of a page, a group, a user and everything are opened
 * as zips and their entry names compared with folders dropped and digits masked, and a group
 * archive is imported back through an open intent. The last tests call Decompress and Compress
 * directly: how clashing names are renamed, that a cut-short archive gives -1, and that XML files
 * naming each other are each zipped once.
 */
package valvotix.apps.easyvsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrganiseAndExportTest {

    private static String photo(MainActivity main, int group, int page) {
        // Gives only the file name of the photo at a group and page index, so it can be compared
        // without the folder.
        String path = main.currentUser.getGroups().get(group).pages.get(page).getPhotoLocation();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @Test
    public void movesDeletesAndResetsAreSeenAfterARestart() throws Exception {
        ActivityController<MainActivity> controller = Scenes.start();
        MainActivity main = controller.get();
        Scenes.twoPages(main);
        Scenes.capture(main, R.id.photo_group, Scenes.picture("IMG_c.jpg", Color.BLUE));

        // A long click on the second group's button marks it red; the next click, on button 100,
        // moves it to the first place and makes it current at index 0.
        assertTrue(main.findViewById(101).performLongClick());
        assertEquals(Color.RED, ((ColorDrawable) main.findViewById(101).getBackground()).getColor());
        main.findViewById(100).performClick();
        assertEquals(0, main.currentUser.getCurrentGroupIndex());
        main = (controller = Scenes.restart(controller)).get();
        assertEquals("IMG_c.jpg", photo(main, 0, 0));

        // Within the other group, a long click on page button 201 and a click on 200 move IMG_b
        // ahead of IMG_a, leaving the current page index at 1.
        main.findViewById(101).performClick();
        main.findViewById(201).performLongClick();
        main.findViewById(200).performClick();
        assertEquals("IMG_b.jpg", photo(main, 1, 0));
        assertEquals(1, main.currentUser.getCurrentPageIndex());
        main = (controller = Scenes.restart(controller)).get();
        assertEquals("IMG_b.jpg", photo(main, 1, 0));
        assertEquals("IMG_a.jpg", photo(main, 1, 1));

        // The page for button 201, IMG_a, is activated once, then counts are reset and the current
        // page deleted; after the restart only IMG_b is left and both counts are 0.
        main.findViewById(201).performClick();
        assertEquals(1, main.currentUser.getCurrentPage().getActivationCount());
        shadowOf(main).clickMenuItem(R.id.reset_activations);
        shadowOf(main).clickMenuItem(R.id.delete_page);
        main = (controller = Scenes.restart(controller)).get();
        assertEquals(1, main.currentUser.getCurrentGroup().pageCount());
        assertEquals("IMG_b.jpg", photo(main, 1, 0));
        assertEquals(0, main.currentUser.getCurrentGroup().getActivationCount());
        assertEquals(0, main.currentUser.getCurrentPage().getActivationCount());

        // Selecting group 100 and restarting makes the IMG_c group current, so delete_group
        // removes it and the page shown next is IMG_b from the remaining group.
        main.findViewById(100).performClick();
        main = (controller = Scenes.restart(controller)).get();
        shadowOf(main).clickMenuItem(R.id.delete_group);
        assertTrue(main.currentUser.getCurrentPage().getPhotoLocation().endsWith("IMG_b.jpg"));
        main = Scenes.restart(controller).get();
        assertEquals(1, main.currentUser.groupCount());
        assertEquals("IMG_b.jpg", photo(main, 0, 0));
    }

    @Test
    public void removingAGroupsLastPageRemovesTheGroup() throws Exception {
        MainActivity main = Scenes.start().get();
        Scenes.capture(main, R.id.photo_page, Scenes.picture("IMG_a.jpg", Color.RED));
        Scenes.capture(main, R.id.photo_group, Scenes.picture("IMG_c.jpg", Color.BLUE));
        // Two groups of one page each, with group 100 selected.
        main.findViewById(100).performClick();
        // Removing the only page of group 0 takes the group with it: one group remains, no group
        // is current (-1) and the remaining group now has id 100.
        main.currentUser.removePage(main, "PlayTalk", 0);
        assertEquals(1, main.currentUser.groupCount());
        assertEquals(-1, main.currentUser.getCurrentGroupIndex());
        assertEquals(100, main.currentUser.getGroups().get(0).getId());
    }

    private static List<String> entries(File archive) throws Exception {
        List<String> names = new ArrayList<>();
        ZipFile zip = new ZipFile(archive);
        for (ZipEntry entry : Collections.list(zip.entries())) {
            // Folders are dropped and every run of digits becomes #, then the names are sorted, so
            // generated numbers and entry order do not matter; "x/ActPg1712.xml" gives
            // "ActPg#.xml" and "hotspot5.3gp" gives "hotspot#.#gp".
            names.add(entry.getName().replaceAll(".*/", "").replaceAll("\\d+", "#"));
        }
        zip.close();
        Collections.sort(names);
        return names;
    }

    private static File exported(MainActivity main, int item) {
        // Runs the export for the given menu item and returns the archive as a File.
        return new File(Scenes.export(main, item).getPath());
    }

    @Test
    public void everyKindOfExportHoldsItsFilesAndAGroupImportsBackWhole() throws Exception {
        MainActivity main = Scenes.start().get();
        // With nothing yet captured, an export shows a toast and starts no activity.
        shadowOf(main).clickMenuItem(R.id.export_page);
        assertEquals("There is nothing to export", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        Scenes.capture(main, R.id.photo_page, Scenes.picture("IMG_a.jpg", Color.RED));
        shadowOf(main).clickMenuItem(R.id.draw_hotspots);
        Scenes.drawSquare(main, 40, 40, 140, 140);
        Scenes.answer("slide");
        // Three bytes are written at the recorded-sound path so there is a file for the exports to
        // carry.
        Files.write(new File(main.currentUser.getMostRecentHotspot(main).getAudioPath()).toPath(), new byte[] { 1, 2, 3 });

        // A page export is an .acpg zip of the page XML, its photo and the hotspot sound.
        File page = exported(main, R.id.export_page);
        assertTrue(page.getName().endsWith(".acpg"));
        assertEquals(Arrays.asList("ActPg#.xml", "IMG_a.jpg", "hotspot#.#gp"), entries(page));
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        // The first export schedules one alarm; sending every scheduled alarm at the end deletes
        // the exported archives.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        // Each wider export adds its own XML: the group file, then the user file, then
        // PlaytalkData.xml for everything.
        File group = exported(main, R.id.export_group);
        assertEquals(Arrays.asList("ActGrp#.xml", "ActPg#.xml", "IMG_a.jpg", "hotspot#.#gp"), entries(group));
        assertEquals(Arrays.asList("ActGrp#.xml", "ActPg#.xml", "IMG_a.jpg", "PtUser#.xml", "hotspot#.#gp"), entries(exported(main, R.id.export_user)));
        assertEquals(Arrays.asList("ActGrp#.xml", "ActPg#.xml", "IMG_a.jpg", "PlaytalkData.xml", "PtUser#.xml", "hotspot#.#gp"), entries(exported(main, R.id.export_all)));

        shadowOf(main).clickMenuItem(R.id.delete_group);
        // After the group is deleted, opening its archive through an intent imports it back with
        // hotspot text, sound file and photo in place.
        main = Robolectric.buildActivity(MainActivity.class, Scenes.open(Uri.fromFile(group))).setup().get();
        Scenes.idle();
        assertEquals(1, main.currentUser.groupCount());
        Hotspot hotspot = main.currentUser.getCurrentPage().getCurrentPausePoint().getHotspot(0);
        assertEquals("slide", hotspot.getText());
        assertTrue(new File(hotspot.getAudioPath()).exists());
        assertTrue(new File(main.currentUser.getCurrentPage().getPhotoLocation()).exists());

        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            alarm.operation.send();
        }
        Scenes.idle();
        assertFalse(page.exists());
        assertFalse(group.exists());
    }

    @Test
    public void aPictureSharedByTwoPagesIsArchivedOnce() throws Exception {
        MainActivity main = Scenes.start().get();
        File picture = Scenes.picture("IMG_same.jpg", Color.RED);
        Scenes.capture(main, R.id.photo_page, picture);
        // The same picture file is captured for two pages of one group.
        Scenes.capture(main, R.id.photo_page, picture);
        // The group export holds both page XMLs but the picture only once.
        assertEquals(Arrays.asList("ActGrp#.xml", "ActPg#.xml", "ActPg#.xml", "IMG_same.jpg"), entries(exported(main, R.id.export_group)));
    }

    @Test
    public void decompressRenamesNamesThatAreTaken() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // IMG_9 and IMG_Z in Pictures/PlayTalk, and ActPgT and ActPgU in the cache folder, are
        // taken names before the archive is read.
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PlayTalk");
        pictures.mkdirs();
        new File(pictures, "IMG_9.jpg").createNewFile();
        new File(pictures, "IMG_Z.jpg").createNewFile();
        String cache = (context.getCacheDir() + File.separator).replace("files", "cache");
        new File(cache, "ActPgT.xml").createNewFile();
        new File(cache, "ActPgU.xml").createNewFile();

        File archive = new File(context.getCacheDir(), "in.acgp");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive));
        // Entries are a page XML, the data XML, three pictures under a folder and one without;
        // each holds a single byte.
        for (String name : new String[] { "ActPgT.xml", "PlaytalkData.xml", "/old/IMG_9.jpg", "/old/IMG_Z.jpg", "/old/IMG_new.jpg", "IMG_top.jpg" }) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(1);
        }
        zip.close();

        // getFileRenames maps each entry name, and the full path of each picture entry, to the
        // name it will be given.
        Map<String, String> renames = new Decompress(context, archive.getPath()).getFileRenames();
        // T and U are both taken, so ActPgT becomes ActPgV, the next letter on.
        assertEquals("ActPgV.xml", renames.get("ActPgT.xml"));
        assertEquals("PlaytalkData1.xml", renames.get("PlaytalkData.xml"));
        // Picture names taken in Pictures/PlayTalk get A added after a digit or a letter alike,
        // giving IMG_9A and IMG_ZA, and the full-path key maps to the new path in that folder;
        // IMG_new is free and keeps its name.
        assertEquals("IMG_9A.jpg", renames.get("IMG_9.jpg"));
        assertEquals(pictures.getPath() + "/IMG_9A.jpg", renames.get("/old/IMG_9.jpg"));
        assertEquals("IMG_ZA.jpg", renames.get("IMG_Z.jpg"));
        assertEquals("IMG_new.jpg", renames.get("IMG_new.jpg"));
        // Working out the renames writes no file.
        assertFalse(new File(pictures, "IMG_9A.jpg").exists());

        // an entry with no folder keeps its short name and is extracted
        assertEquals("IMG_top.jpg", renames.get("IMG_top.jpg"));
        // extractFiles returns 6, one for each entry written.
        assertEquals(6, new Decompress(context, archive.getPath()).extractFiles());
        assertTrue(new File(pictures, "IMG_top.jpg").exists());

        // an archive cut short is reported as a failure, not as the count done so far
        byte[] whole = Files.readAllBytes(Scenes.picture("IMG_cut.jpg", Color.RED).toPath());
        zip = new ZipOutputStream(new FileOutputStream(archive));
        zip.putNextEntry(new ZipEntry("IMG_cut.jpg"));
        zip.write(whole);
        zip.close();
        whole = Files.readAllBytes(archive.toPath());
        // Keeping only the first half of the archive's bytes cuts the picture entry part way
        // through.
        Files.write(archive.toPath(), Arrays.copyOf(whole, whole.length / 2));
        assertEquals(-1, new Decompress(context, archive.getPath()).extractFiles());
    }

    @Test
    public void compressZipsAGivenFileListAndFilesThatNameEachOther() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String cache = (context.getCacheDir() + File.separator).replace("files", "cache");
        File picture = Scenes.picture("IMG_list.jpg", Color.RED);
        final List<Boolean> completions = new ArrayList<>();
        // The listener records each completion flag so the single successful call can be checked.
        Compress.CompressStatusListener listener = new Compress.CompressStatusListener() {
            public void statusUpdate(String message) { }
            public void compressComplete(boolean success, String name) { completions.add(success); }
        };
        // A given file list is zipped into list.zip in the cache folder; size() equals that file's
        // length on disk.
        Compress list = new Compress(context, Arrays.asList(picture.getPath()), "list.zip");
        list.addCompressStatusListener(listener);
        assertTrue(list.zip());
        assertEquals(Arrays.asList(true), completions);
        assertEquals(new File(cache, "list.zip").length(), list.size(), 0);

        // The group file names the page file and the page file names the group back, so following
        // references must stop once each file is taken.
        Files.write(new File(cache, "ActGrpLoop.xml").toPath(), "<n0:PlayTalk xmlns:n0=\"PlayTalk\"><n0:activitypage n0:xmlfilelocation=\"ActPgLoop.xml\" /></n0:PlayTalk>".getBytes());
        Files.write(new File(cache, "ActPgLoop.xml").toPath(), "<n0:PlayTalk xmlns:n0=\"PlayTalk\"><n0:activitygroup n0:xmlfilelocation=\"ActGrpLoop.xml\" /></n0:PlayTalk>".getBytes());
        // With no UserCollection and a group XML name, the zip holds that file and the page it
        // refers to, each once.
        Compress loop = new Compress(context, (UserCollection) null, "ActGrpLoop.xml");
        assertTrue(loop.zip());
        assertEquals(Arrays.asList("ActGrpLoop.xml", "ActPgLoop.xml"), entries(new File(cache, loop.zipFile())));
    }
}
