/*
 * Schedules the one-off deletion of a file and carries it out. setAlarm registers a wall-clock
 * alarm whose broadcast returns to this receiver with the file path as an extra. onReceive reads
 * that path and deletes the file if it exists, logging every outcome and showing toasts when
 * showToast is set.
 */
package valvotix.apps.easyvsd;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

public class DeleteFileReceiver extends BroadcastReceiver {

    /**
     * The extra key that links setAlarm to onReceive; a broadcast without it is logged as having
     * an empty filename.
     */
    private static final String EXTRA_FILENAME = "valvotix.apps.playtalk.filename";
    boolean showToast = true;

    public DeleteFileReceiver() {

    }

    public void setAlarm(Context context, long delay, String filename) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, DeleteFileReceiver.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // The file Uri is part of intent matching, so alarms for different files get separate
        // PendingIntents even with request code 0, while a second alarm for the same file replaces
        // the first.
        intent.setData(Uri.fromFile(new File(filename)));
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        // RTC counts wall-clock time and does not wake the device; a delay of 90000 ms schedules
        // deletion 90 seconds from now.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + delay, pendingIntent);
        // Converts milliseconds to minutes with one decimal in US format: 90000 becomes "1.5".
        String minutes = String.format(Locale.US, "%.1f", delay / 60000d);

        if (showToast) {
            Toast.makeText(context, "File [" + filename + "] will be deleted in " + minutes + " minutes.", Toast.LENGTH_LONG).show();
        }
        Log.e("PlayTalk", "DeleteFileReciever: File [" + filename + "] will be deleted in " + minutes + " minutes.");
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Handles each missing piece in turn (no extras, empty name, file not found, delete
        // failure) with only a log line and no exception.
        Bundle extras = intent.getExtras();

        if (extras != null) {
            String filename = extras.getString(EXTRA_FILENAME);
            if (!TextUtils.isEmpty(filename)) {
                File file = new File(filename);
                if (file.exists()) {
                    boolean deleted = file.delete();
                    if (deleted) {
                        if (showToast) {
                            Toast.makeText(context, "File [" + filename + "] has been deleted.", Toast.LENGTH_LONG).show();
                        }
                        Log.e("PlayTalk", "DeleteFileReciever: File [" + filename + "] has been deleted");
                    } else {
                        Log.e("PlayTalk", "DeleteFileReciever: File [" + filename + "] was not deleted");
                    }
                } else {
                    Log.e("PlayTalk", "DeleteFileReciever: File [" + filename + "] does not exist");
                }
            } else {
                Log.e("PlayTalk", "DeleteFileReciever: filename is empty");
            }
        } else {
            Log.e("PlayTalk", "DeleteFileReciever: extras = null");
        }
    }
}
