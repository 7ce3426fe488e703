/*
 * Drives the camera screen and the video pages through Robolectric, with the camera shadowed so a
 * picture request hands back real JPEG bytes and with video frames served by the metadata
 * retriever shadow. The first three tests build NewCameraActivity with a request code, tap its
 * screen to shoot or record, tap the preview to confirm, and read the file name and rotation from
 * the result intent. The rest go through MainActivity, where a three-byte file named like a clip
 * plus frames registered for it give pages and pause points frame pictures whose centre colour can
 * be checked after a restart. Static shadow state, such as the JPEG bytes and the camera infos, is
 * set at the start of each test before any activity is built.
 */
package valvotix.apps.easyvsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * NATIVE graphics let Bitmap compress and decode work on real pixels, so centreColor reads the
 * colour actually written to disk; the Config installs JpegCamera for every Camera in these tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraAndVideoTest.JpegCamera.class)
public class CameraAndVideoTest {

    /** The device's camera: hands the picture callback real JPEG bytes. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Static because Robolectric creates the shadow, not the test; a test must set it before
         * the activity takes a picture.
         */
        static byte[] jpeg;
        /**
         * The Camera being shadowed, passed back to the callback as the camera that took the
         * picture.
         */
        @RealObject
        private Camera camera;

        /**
         * The shutter and raw callbacks are skipped and only the JPEG callback fires,
         * synchronously, so the picture is handled before performClick returns.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback picture) {
            picture.onPictureTaken(jpeg, camera);
        }
    }

    /**
     * Decodes a saved image from disk and samples its middle pixel; a file that cannot be decoded
     * gives a null bitmap, which throws here and fails the test.
     */
    private static int centreColor(String file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file);
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /**
     * JPEG is lossy, so colours are compared per channel with a tolerance: red, green and blue
     * must each differ by less than 20. For example BLUE (0, 0, 255) against (10, 5, 240) passes
     * with differences 10, 5 and 15.
     */
    private static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 20 && Math.abs(Color.green(expected) - Color.green(actual)) < 20
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 20;
    }

    @Test
    public void aTapTakesThePictureAndASecondTapConfirmsIt() throws Exception {
        // A 64x48 all-blue scene compressed at quality 95 gives the bytes the shadow camera
        // returns, so the saved file should decode close to blue.
        Bitmap scene = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        scene.eraseColor(Color.BLUE);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        scene.compress(Bitmap.CompressFormat.JPEG, 95, bytes);
        JpegCamera.jpeg = bytes.toByteArray();
        // Camera 0 is registered as front-facing at 90 degrees before the activity is built, so it
        // is in place when the screen sets up.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 90;
        ShadowCamera.addCameraInfo(0, front);

        // Request code 301 yields a .jpg result; the video tests below pass 400 and get an .mp4
        // back.
        NewCameraActivity camera = Robolectric.buildActivity(NewCameraActivity.class, new Intent().putExtra("requestCode", 301)).setup().get();
        // The first tap only takes the picture; the activity stays open until the preview is
        // tapped.
        camera.findViewById(R.id.camera_screen).performClick();
        assertFalse(camera.isFinishing());
        camera.findViewById(R.id.image_view).performClick();

        // Confirming finishes with RESULT_OK and puts the saved path in the FILENAME extra.
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        String taken = shadowOf(camera).getResultIntent().getStringExtra("FILENAME");
        assertTrue(taken.endsWith(".jpg"));
        assertTrue(near(Color.BLUE, centreColor(taken)));
        // the front camera's own facing and orientation give the angle
        assertEquals(180, shadowOf(camera).getResultIntent().getIntExtra("ROTATION_ANGLE", -1));
    }

    @Test
    public void eachClipIsTimedFromItsOwnStartAndLeavingEndsItsTiming() {
        // A default CameraInfo, facing back, is enough here; the profile supplies what recording
        // needs for camera 0 at QUALITY_HIGH.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // The profile's fields: a 5 s duration, MPEG-4 with H.264 at 64x48 and 30 fps, and mono
        // AAC at 8000 Hz; each wait below idles 6 s, longer than that duration.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(5, CamcorderProfile.QUALITY_HIGH,
                MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 1000, 30, 64, 48, MediaRecorder.AudioEncoder.AAC, 1000, 8000, 1));
        ActivityController<NewCameraActivity> controller = Robolectric.buildActivity(NewCameraActivity.class, new Intent().putExtra("requestCode", 400)).setup();
        NewCameraActivity camera = controller.get();
        View screen = camera.findViewById(R.id.camera_screen);
        // Recording starts, then the activity is paused at once; after 6 s the title is still the
        // starting prompt, so leaving ended the clip's timing instead of letting it run on to the
        // confirm prompt.
        screen.performClick();
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
        assertEquals("Shake to rotate camera", camera.getTitle().toString());

        controller.resume();
        // A fresh clip after resuming is timed from its own start and reaches the confirm prompt
        // within the 6 s.
        screen.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
        assertEquals("Touch screen to confirm, Shake to retake", camera.getTitle().toString());
        // A pause and resume between clips must not leave an earlier timer running into the next
        // one; the third clip still ends normally and confirming returns an .mp4 path.
        controller.pause().resume();
        screen.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
        camera.findViewById(R.id.image_view).performClick();
        assertTrue(camera.isFinishing());
        assertTrue(shadowOf(camera).getResultIntent().getStringExtra("FILENAME").endsWith(".mp4"));
    }

    @Test
    public void aVideoCameraLeftWithoutRecordingClosesCleanly() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // The video camera is opened but never records; pausing, stopping and destroying must
        // finish without throwing.
        ActivityController<NewCameraActivity> camera = Robolectric.buildActivity(NewCameraActivity.class, new Intent().putExtra("requestCode", 400)).setup();
        camera.pause().stop().destroy();
        assertTrue(camera.get().isDestroyed());
    }

    /**
     * Writes a three-byte file with the given name under Movies/PlayTalk; its bytes are never
     * decoded, because the transform maps any file descriptor the retriever is given to the key
     * "the video", where frame() registers pictures.
     */
    private static File video(String name) throws Exception {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "PlayTalk");
        folder.mkdirs();
        File video = new File(folder, name);
        Files.write(video.toPath(), new byte[] { 1, 2, 3 });
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "the video");
        return video;
    }

    /**
     * Registers a flat 32x24 frame of one colour for "the video"; the time is given to the
     * retriever in microseconds, so 1500 ms becomes 1500000.
     */
    private static void frame(int millis, int color) {
        Bitmap frame = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        frame.eraseColor(color);
        ShadowMediaMetadataRetriever.addFrame("the video", millis * 1000L, frame);
    }

    @Test
    public void capturedPagesGoToTheCurrentOrANewGroupAndACancelChangesNothing() throws Exception {
        // The clip and its frame at 0 ms give the video page its picture.
        File clip = video("VID_swing.mp4");
        frame(0, Color.MAGENTA);
        ActivityController<MainActivity> controller = Scenes.start();
        MainActivity main = controller.get();
        // video_page and photo_page add pages to the current group while photo_group starts a new
        // one, so the first group ends with two pages and the second with one.
        Scenes.capture(main, R.id.video_page, clip);
        Scenes.capture(main, R.id.photo_page, Scenes.picture("IMG_one.jpg", Color.RED));
        Scenes.capture(main, R.id.photo_group, Scenes.picture("IMG_two.jpg", Color.GREEN));
        // Asking for another photo page and getting RESULT_CANCELED back must add neither a page
        // nor a group.
        shadowOf(main).clickMenuItem(R.id.photo_page);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        // The restart shows that the pages were saved, not only held in memory.
        main = Scenes.restart(controller).get();
        assertEquals(2, main.currentUser.groupCount());
        ActivityGroup first = main.currentUser.getGroups().get(0);
        assertEquals(2, first.pageCount());
        assertEquals(1, main.currentUser.getCurrentGroup().pageCount());
        // View 100 selects the first group, whose current page is the video page.
        main.findViewById(100).performClick();
        ActivityPage videoPage = main.currentUser.getCurrentPage();
        assertEquals(clip.getPath(), videoPage.getVideoLocation());
        // The frame picture is named from the video, VID_swing becoming IMG_swing with the frame
        // time 0, and stored under Pictures/PlayTalk; its centre shows the magenta frame.
        assertTrue(videoPage.getPhotoLocation().endsWith("Pictures/PlayTalk/IMG_swing_0.jpg"));
        assertTrue(near(Color.MAGENTA, centreColor(videoPage.getPhotoLocation())));
    }

    @Test
    public void pauseButtonsSelectPausePointsPlayMovesOnAndAddedAndRemovedPausesAreSaved() throws Exception {
        // Frames at 0, 1500 and 3000 ms give each pause point a distinct picture to check after
        // the restart.
        File clip = video("VID_slide.mp4");
        frame(0, Color.MAGENTA);
        frame(1500, Color.CYAN);
        frame(3000, Color.YELLOW);
        ActivityController<MainActivity> controller = Scenes.start();
        MainActivity main = controller.get();
        Scenes.capture(main, R.id.video_page, clip);
        VideoView video = (VideoView) main.findViewById(R.id.page_video);
        // Seeking to 1500 and choosing add_pause makes a second pause point at that time, with
        // button 301 next to button 300 for the first.
        video.seekTo(1500);
        shadowOf(main).clickMenuItem(R.id.add_pause);
        ActivityPage page = main.currentUser.getCurrentPage();
        assertEquals(2, page.pauseCount());
        assertNotNull(main.findViewById(301));

        // Button 300 selects pause index 0, the start of the clip.
        main.findViewById(300).performClick();
        assertEquals(0, page.getCurrentPausePointIndex());
        int width = main.hotspotView.getWidth(), height = main.hotspotView.getHeight();
        // A tap low in the middle of the picture, 60% across and 80% down, plays the video from
        // the selected pause; after 1500 ms of looper time it stops at the next pause, index 1.
        Scenes.tap(main, width * 0.6f, height * 0.8f);
        assertEquals(clip.getPath(), shadowOf(video).getVideoPath());
        assertTrue(video.isPlaying());
        assertTrue(main.hotspotView.videoPlaying);
        shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS);
        assertFalse(main.hotspotView.videoPlaying);
        assertEquals(1, page.getCurrentPausePointIndex());

        // A tap at the lower left steps back to index 0 and one at the lower right steps on to
        // index 1.
        Scenes.tap(main, width * 0.2f, height * 0.8f);
        assertEquals(0, page.getCurrentPausePointIndex());
        Scenes.tap(main, width * 0.8f, height * 0.8f);
        assertEquals(1, page.getCurrentPausePointIndex());

        // A third pause at 3000 ms is added, then button 301 selects the one at 1500 and
        // remove_pause deletes it, leaving two.
        video.seekTo(3000);
        shadowOf(main).clickMenuItem(R.id.add_pause);
        main.findViewById(301).performClick();
        shadowOf(main).clickMenuItem(R.id.remove_pause);
        assertEquals(2, page.pauseCount());

        // After the restart index 1 holds the 3000 ms pause, and its picture is the yellow frame
        // taken at that time.
        main = Scenes.restart(controller).get();
        page = main.currentUser.getCurrentPage();
        assertEquals(2, page.pauseCount());
        assertEquals(3000, page.getPausePointAtLocation(1).getPauseTime());
        assertTrue(near(Color.YELLOW, centreColor(page.getPausePointAtLocation(1).getPhotoFilename())));
    }

    /**
     * Adds a pause point built with id 300, the given time and width and height of -1, passing
     * null for the other arguments, and returns whatever addPausePoint returns: the index used or
     * an error value.
     */
    private static int add(ActivityPage page, int millis) {
        return page.addPausePoint(null, RuntimeEnvironment.getApplication(), new PausePoint(RuntimeEnvironment.getApplication(), 300, millis, -1, -1), null, null, false);
    }

    @Test
    public void pausePointsKeepTimeOrderAndReplaceOneWithinTheirWindow() {
        // The page starts with one pause point of its own at time 0; the assertions below fit 200
        // as a window in ms within which a new pause replaces an old one.
        ActivityPage page = new ActivityPage(RuntimeEnvironment.getApplication(), "/sd/VID_clip.mp4", null, 200, null, null, false);
        // 3000 goes in at index 1, after the page's own first point.
        assertEquals(1, add(page, 3000));
        // 1000 sorts before 3000, so it also lands at index 1 and 3000 moves to index 2.
        assertEquals(1, add(page, 1000));
        // 1100 is 100 ms from 1000, inside the window, so it takes that point's place at index 1
        // and the count stays at 3.
        assertEquals(1, add(page, 1100));
        assertEquals(3, page.pauseCount());
        assertEquals(1100, page.getPausePointAtLocation(1).getPauseTime());
        // 1300 is exactly 200 ms from 1100, which is not inside the window, so it is inserted at
        // index 2 and the count becomes 4.
        assertEquals(2, add(page, 1300));
        // A negative time is refused with -10 and nothing is added.
        assertEquals(-10, add(page, -5));
        assertEquals(4, page.pauseCount());
        // The point at index 2, added at 1300 ms, carries id 302 although each point was built
        // with id 300.
        assertEquals(302, page.getPausePointAtLocation(2).getId());
    }

    @Test
    public void aPausePointLeftWithoutDrawingOrHotspotsStillAnswersAndTakesAnImage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A pause point for a 400x300 picture; deleting a drawing and hotspots it never had must
        // not throw.
        PausePoint pausePoint = new PausePoint(context, 300, 0, 400, 300);
        pausePoint.deleteDrawing();
        pausePoint.deleteAllHotspots();
        // With no drawing and no hotspots the point is not a keeper.
        assertFalse(pausePoint.isaKeeper());
        // The play control takes the picture size as an int pair and is then the only hotspot.
        pausePoint.addVideoControlHotspot(Hotspot.HotspotAction.VIDEO_PLAY, new int[] { 400, 300 });
        assertEquals(1, pausePoint.getHotspotCount());
        File picture = Scenes.picture("IMG_pause.jpg", Color.CYAN);
        // Setting the image from a file path keeps that path as the photo file name.
        pausePoint.setImage(context, picture.getPath(), null, null, false);
        assertEquals(picture.getPath(), pausePoint.getPhotoFilename());
        // a page whose file is in neither place is simply not loaded
        assertFalse(new ActivityPage(context, "PlayTalk", "ActPgGone.xml", null).didLoad);
    }

    @Test
    public void nextAndPreviousSkipPausesWithinTheWindowAndStopAtTheEnds() {
        // The points end up at 0, 1000 and 3000; each select returns the time of the point it
        // chooses.
        ActivityPage page = new ActivityPage(RuntimeEnvironment.getApplication(), "/sd/VID_clip.mp4", null, 200, null, null, false);
        add(page, 1000);
        add(page, 3000);
        // From 0 the next point is 1000.
        assertEquals(1000, page.selectNextPausePoint(0));
        // From 900 the 1000 point is within the 200 ms window, so it is skipped and 3000 is
        // chosen.
        assertEquals(3000, page.selectNextPausePoint(900));
        // Past the last point, next stays on the last one, 3000 at index 2.
        assertEquals(3000, page.selectNextPausePoint(5000));
        assertEquals(2, page.getCurrentPausePointIndex());
        // From 3000 the previous point is 1000; from 1100 the 1000 point is inside the window and
        // is skipped to the start at 0; from 0 it stays at 0.
        assertEquals(1000, page.selectPreviousPausePoint(3000));
        assertEquals(0, page.selectPreviousPausePoint(1100));
        assertEquals(0, page.selectPreviousPausePoint(0));
    }

    @Test
    public void frameNamesComeFromTheVideoName() {
        // Frame pictures go in Pictures/PlayTalk: a VID_ prefix becomes IMG_, a name without it
        // gets IMG_ in front, and an underscore and the frame time in ms follow.
        String pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PlayTalk").getPath();
        assertEquals(pictures + "/IMG_clip_1500.jpg", new ActivityPage(RuntimeEnvironment.getApplication(), "/sd/VID_clip.mp4", null, 200, null, null, false).getFilename(1500));
        assertEquals(pictures + "/IMG_movie_0.jpg", new ActivityPage(RuntimeEnvironment.getApplication(), "/sd/movie.mp4", null, 200, null, null, false).getFilename(0));
    }
}
