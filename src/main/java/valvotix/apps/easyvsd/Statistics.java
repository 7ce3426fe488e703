/*
 * Appends timestamped lines to per-user text files kept in an EasyVSD folder under the public DCIM
 * directory. writeStat and writeDebugLog run the same steps and differ only in the file name
 * suffix. Each makes sure the DCIM folder and an older EasyVSD folder under Downloads exist. When
 * DCIM has no file for the user yet, each copies an existing file from the Downloads folder into
 * DCIM. Each then opens the DCIM file in append mode and writes one line. copy is the byte
 * transfer used for that carry-over.
 */
package valvotix.apps.easyvsd;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Statistics {

    /**
     * Writes to userName + ".txt", so a user named Ann gets DCIM/EasyVSD/Ann.txt. A failure to
     * create a directory is only logged, and any resulting failure to open the file is caught
     * further down.
     */
    public void writeStat(String userName, String text) {
        String file_name = userName + ".txt";
        File downloads_dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "EasyVSD");
        if (!downloads_dir.exists()) {
            if (!downloads_dir.mkdirs()) {
                Log.d("PlayTalk", "failed to create directory");
            }
        }
        File image_dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "EasyVSD");
        if (!image_dir.exists()) {
            if (!image_dir.mkdirs()) {
                Log.d("PlayTalk", "failed to create directory");
            }
        }
        File file = new File(image_dir.getPath() + File.separator + file_name);
        // file is where lines are written from now on, and prev_file is the same name in the
        // Downloads folder, checked only as a source to carry over.
        File prev_file = new File(downloads_dir.getPath() + File.separator + file_name);
        // See if the file exists in the new location
        if (!file.exists()) {
            // See if a file from the previous location exists and use that if it does
            if (prev_file.exists()) {
                // The copy runs only when DCIM lacks the file, so an existing DCIM file is never
                // replaced by the Downloads one. A failed copy is printed, and writing still goes
                // ahead.
                try {
                    copy(prev_file, file);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The pattern gives a 15-character stamp of year, month, day, underscore, hours, minutes
        // and seconds. Locale.US keeps the digits the same whatever the device locale is.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        FileOutputStream outputStream;
        OutputStreamWriter outputWriter;

        try {
            // Passing true opens the file in append mode, so earlier lines are kept and each call
            // adds exactly one line ending in CR LF. Closing the writer flushes its buffered text
            // before the stream is closed.
            outputStream = new FileOutputStream(file, true);
            outputWriter = new OutputStreamWriter(outputStream);
            String datetime_stamp = dateFormat.format(new Date());
            Log.d("stats", datetime_stamp + ": " + text);
            outputWriter.append(datetime_stamp + ": " + text + "\r\n");
            outputWriter.close();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the same steps as writeStat, but the file name is userName + "_debug.txt", so debug
     * lines land in a separate file beside the statistics file.
     */
    public void writeDebugLog(String userName, String text) {
        String file_name = userName + "_debug.txt";
        File downloads_dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "EasyVSD");
        if (!downloads_dir.exists()) {
            if (!downloads_dir.mkdirs()) {
                Log.d("PlayTalk", "failed to create directory");
            }
        }
        File image_dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "EasyVSD");
        if (!image_dir.exists()) {
            if (!image_dir.mkdirs()) {
                Log.d("PlayTalk", "failed to create directory");
            }
        }
        File file = new File(image_dir.getPath() + File.separator + file_name);
        File prev_file = new File(downloads_dir.getPath() + File.separator + file_name);
        // See if the file exists in the new location
        if (!file.exists()) {
            // See if a file from the previous location exists and use that if it does
            if (prev_file.exists()) {
                try {
                    copy(prev_file, file);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        FileOutputStream outputStream;
        OutputStreamWriter outputWriter;

        try {
            outputStream = new FileOutputStream(file, true);
            outputWriter = new OutputStreamWriter(outputStream);
            String datetime_stamp = dateFormat.format(new Date());
            Log.d("stats", datetime_stamp + ": " + text);
            outputWriter.append(datetime_stamp + ": " + text + "\r\n");
            outputWriter.close();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //copy files
    public static void copy(File src, File dst) throws IOException {
        // Copies src to dst through a 1 KB buffer, creating dst or truncating it if it exists. The
        // loop ends when read returns -1 at end of file, and each pass writes only the len bytes
        // actually read. Both streams are closed in finally even when a read or write fails, and
        // the IOException is rethrown to the caller.
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);
        // Transfer bytes from in to out
        try {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            throw e;
        } finally {
            in.close();
            out.close();
        }
    }

}
