/*
 * Follows hotspots from drawing to playback: a square drawn on a photo page becomes a hotspot with
 * text and a recorded-sound path, is kept over restarts, and a tap inside it plays that sound and
 * writes a statistics line. The media player shadow records every source played, so the order of
 * sounds, including a decoding pack's letter and word sounds, can be compared with what is
 * expected. Other tests work on the classes directly: unzipping with and without overwrite, a
 * hotspot string reloaded at twice the size, dictionary lookups that ignore case, and which of two
 * overlapping hotspots a point picks.
 */
package valvotix.apps.easyvsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class HotspotTest {

    /**
     * Each DataSource given to a media player after recordPlayedSounds, in order; JUnit builds a
     * fresh test instance per test, so the list starts empty each time.
     */
    private final List<DataSource> played = new ArrayList<>();

    /**
     * Every source set on a player is logged and reported as 300 ms long with no preparation
     * delay.
     */
    private void recordPlayedSounds() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
    }

    /**
     * Builds a page with one hotspot: a photo page, draw mode on, a square from (40,40) to
     * (140,140), the text typed into the dialog, draw mode off; the controller is returned so
     * callers can restart.
     */
    private static ActivityController<MainActivity> pageWithHotspot(String text) throws Exception {
        ActivityController<MainActivity> controller = Scenes.start();
        MainActivity main = controller.get();
        Scenes.capture(main, R.id.photo_page, Scenes.picture("IMG_park.jpg", Color.GREEN));
        shadowOf(main).clickMenuItem(R.id.draw_hotspots);
        Scenes.drawSquare(main, 40, 40, 140, 140);
        Scenes.answer(text);
        shadowOf(main).clickMenuItem(R.id.draw_hotspots);
        return controller;
    }

    @Test
    public void aDrawnHotspotKeepsItsTextAndPlaceAfterARestartAndUndoRemovesIt() throws Exception {
        ActivityController<MainActivity> controller = pageWithHotspot("ball");
        MainActivity main = controller.get();
        Hotspot drawn = main.currentUser.getMostRecentHotspot(main);
        // The recorded-sound path is a numbered hotspot file ending in .3gp.
        assertTrue(drawn.getAudioPath().matches(".*/hotspot\\d+\\.3gp"));

        // Keeping the new controller makes the later restart start from this activity.
        main = (controller = Scenes.restart(controller)).get();
        PausePoint pausePoint = main.currentUser.getCurrentPage().getCurrentPausePoint();
        assertEquals(1, pausePoint.getHotspotCount());
        assertEquals("ball", pausePoint.getHotspot(0).getText());
        // (90,90) is the middle of the drawn square; (200,200) lies outside it.
        assertTrue(pausePoint.getHotspot(0).containsPoint(new Point(90, 90)));
        assertFalse(pausePoint.getHotspot(0).containsPoint(new Point(200, 200)));

        // Undo removes the last hotspot, and the restart shows the removal was saved.
        shadowOf(main).clickMenuItem(R.id.undo_hotspot);
        main = Scenes.restart(controller).get();
        assertEquals(0, main.currentUser.getCurrentPage().getCurrentPausePoint().getHotspotCount());
    }

    @Test
    public void aDotDrawnInDrawModeMakesNoHotspot() throws Exception {
        MainActivity main = Scenes.start().get();
        Scenes.capture(main, R.id.photo_page, Scenes.picture("IMG_park.jpg", Color.GREEN));
        shadowOf(main).clickMenuItem(R.id.draw_hotspots);
        // A tap draws no area, so no text dialog opens and no hotspot is made.
        Scenes.tap(main, 60, 60);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, main.currentUser.getCurrentPage().getCurrentPausePoint().getHotspotCount());
    }

    @Test
    public void aTapInsideAHotspotPlaysItsSoundAndWritesAStatsLineAndOutsideDoesNothing() throws Exception {
        // Restarting first shows the hotspot works from saved data; sounds are logged only from
        // here, so the drawing steps add nothing to played.
        MainActivity main = Scenes.restart(pageWithHotspot("ball")).get();
        recordPlayedSounds();
        Hotspot hotspot = main.currentUser.getCurrentPage().getCurrentPausePoint().getHotspot(0);
        // Statistics go to DCIM/EasyVSD/Default.txt.
        File stats = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "EasyVSD"), "Default.txt");

        // The tap plays exactly the hotspot's sound, leaves the player playing, counts one
        // activation and writes one line naming the text in brackets.
        Scenes.tap(main, 90, 90);
        assertEquals(Arrays.asList(DataSource.toDataSource(hotspot.getAudioPath())), played);
        assertTrue(main.player.isPlaying());
        assertEquals(1, hotspot.getActivationCount());
        List<String> lines = Files.readAllLines(stats.toPath());
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).contains("[ball]"));

        // A tap at (250,250), outside the square, plays nothing and adds no line.
        Scenes.tap(main, 250, 250);
        assertEquals(1, played.size());
        assertEquals(1, Files.readAllLines(stats.toPath()).size());
    }

    /**
     * Writes DCIM/Decoding.zip: a word list with one line for cat, its letters and its sounds k a
     * t, and four mp3 entries whose bytes are just their own names, enough for the files to exist
     * once unpacked.
     */
    private static File decodingPack() throws Exception {
        File pack = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Decoding.zip");
        pack.getParentFile().mkdirs();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack));
        for (String name : new String[] { "decoding_word_list.csv", "Letter/k.mp3", "Letter/a.mp3", "Letter/t.mp3", "Normal/cat.mp3" }) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write((name.endsWith(".csv") ? "cat,c a t,k a t\n" : name).getBytes(StandardCharsets.UTF_8));
        }
        zip.close();
        return pack;
    }

    @Test
    public void anInstalledDecodingPackSoundsOutATappedWordThenSaysIt() throws Exception {
        decodingPack();
        // Hotspot text and decoding are turned on in the default preferences, the ones
        // SettingsActivity edits, before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("allow_hotspot_text", true).putBoolean("decoding_enabled", true).commit();
        MainActivity main = pageWithHotspot("cat").get();
        shadowOf(main).clickMenuItem(R.id.install_decoding);
        // Installing unzips on unzipThread; joining waits for the unpacking and idling then lets
        // the main looper show the toast.
        main.unzipThread.join();
        Scenes.idle();
        assertEquals("Decoding pack installed", ShadowToast.getTextOfLatestToast());
        // The hotspot view now finds cat in the installed word list.
        assertTrue(main.hotspotView.isWordInDecodingDictionary("cat"));

        recordPlayedSounds();
        Scenes.tap(main, 90, 90);
        // The view times the sounding out with System.nanoTime, the real clock: about 7 s.
        long end = System.currentTimeMillis() + 20000;
        // Each pass sleeps 25 ms of real time and runs 25 ms of looper time, until five sounds
        // have played or 20 s have passed.
        while (played.size() < 5 && System.currentTimeMillis() < end) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(25, TimeUnit.MILLISECONDS);
        }
        String decoding = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Decoding").getPath();
        // Expected order: the hotspot's own recording, then k, a and t from Letter, then the whole
        // word from Normal, all under DCIM/Decoding.
        List<DataSource> expected = new ArrayList<>();
        expected.add(DataSource.toDataSource(main.currentUser.getMostRecentHotspot(main).getAudioPath()));
        for (String sound : new String[] { "Letter/k.mp3", "Letter/a.mp3", "Letter/t.mp3", "Normal/cat.mp3" }) {
            expected.add(DataSource.toDataSource(decoding + "/" + sound));
        }
        assertEquals(expected, played);
    }

    @Test
    public void aMissingOrBrokenDecodingPackIsReported() throws Exception {
        MainActivity main = Scenes.start().get();
        // With no pack in DCIM the install fails and says so; then a file of plain text under the
        // pack's name fails the same way.
        shadowOf(main).clickMenuItem(R.id.install_decoding);
        main.unzipThread.join();
        Scenes.idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not install"));

        Files.write(decodingPack().toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        shadowOf(main).clickMenuItem(R.id.install_decoding);
        main.unzipThread.join();
        Scenes.idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not install"));
    }

    @Test
    public void unzipKeepsAnExistingFileUnlessToldToOverwrite() throws Exception {
        File target = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Decoding");
        File list = new File(target, "decoding_word_list.csv");
        target.mkdirs();
        // The target already holds a word list for dog before anything is unpacked.
        Files.write(list.toPath(), "dog,d o g\n".getBytes(StandardCharsets.UTF_8));
        ZipHelper helper = new ZipHelper();
        // The updater gets progress and completion calls; here they are ignored.
        helper.updater = new ZipHelper.unzipProgressUpdate() {
            public void progressUpdate(int pct, int total) { }
            public void exportComplete(String path) { }
        };
        // With overwrite false the existing list is kept while absent files such as Letter/k.mp3
        // are still written; with true the list from the zip replaces it.
        helper.unzip(decodingPack().getPath(), target, false);
        assertEquals("dog,d o g\n", new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(target, "Letter/k.mp3").exists());
        helper.unzip(decodingPack().getPath(), target, true);
        assertEquals("cat,c a t,k a t\n", new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8));
        assertFalse(helper.isZipError());
    }

    @Test
    public void aHotspotStringSavedAtOneSizeLoadsScaledAtAnother() {
        // An 80x60 rectangle from (40,30) to (120,90), drawn on a 400x300 picture.
        SerializablePath square = new SerializablePath(Arrays.asList(new float[] { 40, 30 }, new float[] { 120, 30 }, new float[] { 120, 90 }, new float[] { 40, 90 }));
        Hotspot drawn = new Hotspot(square, "sound.3gp", 400, 300);
        String saved = drawn.saveHotspot(400, 300, false);

        // Built from the string with size -1; loadHotspot then fits it to 800x600, doubling every
        // coordinate, so (160,120), the old (80,60), is inside while (60,45), inside at the old
        // size, is now left of the shape, which starts at x 80.
        Hotspot loaded = new Hotspot(saved, "sound.3gp", -1, -1);
        loaded.loadHotspot(800, 600);
        assertTrue(loaded.containsPoint(new Point(160, 120)));
        assertFalse(loaded.containsPoint(new Point(60, 45)));
        // Saving at 800x600 gives the same string as saving at 400x300, so the string does not
        // depend on the picture size.
        assertEquals(saved, loaded.saveHotspot(800, 600, false));

        // a copied path keeps its own points
        new SerializablePath(square).addPathPoint(new float[] { 10, 10 });
        assertEquals(4, square.pointCount());
    }

    @Test
    public void theDictionaryFindsWordsAndSoundsIgnoringCaseAndStopsAtABlankLine() throws Exception {
        File list = new File(RuntimeEnvironment.getApplication().getCacheDir(), "words.csv");
        // Columns are word, letters and sounds; the blank line ends reading, so dog after it is
        // never loaded, and map has no sound column.
        Files.write(list.toPath(), "cat,c a t,k a t\nship,sh i p,sh ih p\nmap,m a p\n\ndog,d o g,d ao g\n".getBytes(StandardCharsets.UTF_8));
        DecodingDictionary dictionary = new DecodingDictionary(list.getPath());
        // CAT finds cat and Ship finds ship, whose second sound is ih.
        assertTrue(dictionary.containsWord("CAT"));
        assertEquals("ih", dictionary.getDecodeItem("Ship").getPhonemeSound(1));
        assertFalse(dictionary.containsWord("dog"));
        // Sounds are matched ignoring case and surrounding spaces, so " IH " gives Letter/i.mp3;
        // sh has no file and gives null.
        assertEquals("Letter/i.mp3", dictionary.getPathForSound(" IH ").filename);
        assertNull(dictionary.getPathForSound("sh"));
        // a word listed without sounds has none to play
        assertNull(dictionary.getPathForSound(dictionary.getDecodeItem("map").getPhonemeSound(0)));
        // A list file that does not exist leaves the dictionary with no words rather than
        // throwing.
        assertFalse(new DecodingDictionary("/no/such/list.csv").containsWord("cat"));
    }

    @Test
    public void getHotspotContainingPicksByActionAndOrder() {
        // Hotspots here are drawn on a 400x300 picture, the size square() also uses.
        PausePoint pausePoint = new PausePoint(RuntimeEnvironment.getApplication(), 300, 0, 400, 300);
        Hotspot first = square(0, 0, 200, 200);
        Hotspot second = square(50, 50, 250, 250);
        pausePoint.addHotspot(first);
        pausePoint.addHotspot(second);
        Point both = new Point(100, 100);
        // (100,100) lies in both squares and the one added later is returned; (20,20) is only in
        // the first; (300,280) is in neither and gives null.
        assertSame(second, pausePoint.getHotspotContaining(both, false));
        assertSame(first, pausePoint.getHotspotContaining(new Point(20, 20), false));
        assertNull(pausePoint.getHotspotContaining(new Point(300, 280), false));

        // A play control is added; with false the lookup at (240,240) still returns the drawn
        // square, with true it returns the play control, whose area covers that point.
        pausePoint.addVideoControlHotspot(Hotspot.HotspotAction.VIDEO_PLAY, new int[] { 400, 300 });
        Point play = new Point(240, 240);
        assertSame(second, pausePoint.getHotspotContaining(play, false));
        assertSame(Hotspot.HotspotAction.VIDEO_PLAY, pausePoint.getHotspotContaining(play, true).getAction());
    }

    private static Hotspot square(float left, float top, float right, float bottom) {
        // A closed four-corner path from (left, top) round to (left, bottom), with a fixed sound
        // name, on a 400x300 picture.
        return new Hotspot(new SerializablePath(Arrays.asList(new float[] { left, top }, new float[] { right, top }, new float[] { right, bottom }, new float[] { left, bottom })), "a.3gp", 400, 300);
    }
}
