package valvotix.apps.easyvsd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Test helper: starts the app as a user does and makes what a device would hand it. */
class Scenes {

    static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    static ActivityController<MainActivity> restart(ActivityController<MainActivity> running) {
        running.pause().stop().destroy();
        return start();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A real JPEG of one colour in Pictures/PlayTalk. */
    static File picture(String name, int color) throws IOException {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PlayTalk");
        folder.mkdirs();
        File file = new File(folder, name);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream output = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
        output.close();
        return file;
    }

    /** Picks a camera menu item and hands back the file as NewCameraActivity's result. */
    static void capture(MainActivity main, int menuItem, File taken) {
        shadowOf(main).clickMenuItem(menuItem);
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("FILENAME", taken.getPath()));
        idle();
    }

    /** Two photo pages, IMG_a and IMG_b, in the current group (a new one if there is none). */
    static void twoPages(MainActivity main) throws IOException {
        capture(main, R.id.photo_page, picture("IMG_a.jpg", Color.RED));
        capture(main, R.id.photo_page, picture("IMG_b.jpg", Color.GREEN));
    }

    static void touch(MainActivity main, int action, float x, float y) {
        main.hotspotView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    static void tap(MainActivity main, float x, float y) {
        touch(main, MotionEvent.ACTION_DOWN, x, y);
        touch(main, MotionEvent.ACTION_UP, x, y);
    }

    /** Draws a square hotspot outline in draw mode. */
    static void drawSquare(MainActivity main, float left, float top, float right, float bottom) {
        touch(main, MotionEvent.ACTION_DOWN, left, top);
        touch(main, MotionEvent.ACTION_MOVE, right, top);
        touch(main, MotionEvent.ACTION_MOVE, right, bottom);
        touch(main, MotionEvent.ACTION_MOVE, left, bottom);
        touch(main, MotionEvent.ACTION_UP, left, bottom);
        idle();
    }

    /** Fills the fields of the dialog on top and presses OK. */
    static void answer(String... texts) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup fields = (ViewGroup) shadowOf(dialog).getView();
        for (int i = 0; i < texts.length; i++) {
            ((EditText) fields.getChildAt(i)).setText(texts[i]);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Opens an archive with the app, as a file manager does; returns the intent back to the main screen. */
    static Intent open(Uri archive) {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ImportActivity importer = Robolectric.buildActivity(ImportActivity.class, new Intent(Intent.ACTION_VIEW, archive)).setup().get();
        idle();
        return shadowOf(importer).getNextStartedActivity();
    }

    /** Picks an export menu item; returns the archive offered to the chooser. */
    static Uri export(MainActivity main, int menuItem) {
        shadowOf(main).clickMenuItem(menuItem);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }
}
