/*
 * Extracts every entry of a zip file into a target directory and reports progress and completion
 * through the updater callback. unzip walks the entries in archive order and passes each to
 * unzipEntry. unzipEntry skips names that resolve outside the target, creates directories, and
 * copies file contents, relying on createDirectory for missing folders. Failures set zipError
 * instead of propagating, so callers read isZipError after unzip returns. updater must be set
 * before unzip, since both callbacks are invoked without a null check.
 */
package valvotix.apps.easyvsd;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

public class ZipHelper {
    public interface unzipProgressUpdate{
        /**
         * progressUpdate gets the number of entries handled so far and the archive's total entry
         * count, and exportComplete gets the zip path.
         */
        public void progressUpdate(int pct, int total);
        public void exportComplete(String path);
    }

    /**
     * Once set to true it stays true, because only setZipError changes it.
     */
    boolean zipError = false;
    public boolean isZipError() {
        return zipError;
    }
    public void setZipError(boolean zipError){
        this.zipError = zipError;
    }

    public unzipProgressUpdate updater;

    public void unzip(String zipFile, File targetDirectory, boolean overwrite) {
        ZipFile zip = null;
        try {
            Log.d("ZipHelper", "upzip() - File: " + zipFile);
            zip = new ZipFile(zipFile);
            // A 40-entry archive yields progressUpdate(1,40) through (40,40). An exception on any
            // entry ends the loop, flags the error and skips the remaining entries.
            int size = zip.size();
            int count = 0;

            Enumeration<? extends ZipEntry> zipFileEntries = zip.entries();
            while (zipFileEntries.hasMoreElements()) {
                count++;
                ZipEntry entry = zipFileEntries.nextElement();
                unzipEntry(zip, entry, targetDirectory, overwrite);
                updater.progressUpdate(count,size);
            }
        } catch (Exception e) {
            Log.d("ZipHelper", "unzip() - Error : " + e.getMessage());
            setZipError(true);
        }
        finally {
            try {
                if (zip != null) zip.close();
            } catch (IOException e) {
                Log.d("ZipHelper", "unzip() - Error closing: " + e.getMessage());
            }
            // Runs in finally, so the completion callback fires even when opening or extracting
            // failed.
            updater.exportComplete(zipFile);
        }
    }

    private void unzipEntry(ZipFile zipfile, ZipEntry entry, File targetDirectory, boolean overwrite) throws IOException {

        // Skip entries whose names would resolve outside the target directory
        File entryFile = new File(targetDirectory, entry.getName());
        // Canonical paths resolve ".." and links. Appending the separator stops a sibling such as
        // target2 from passing as inside target. An entry that names the target itself also fails
        // this test and is skipped.
        if (!entryFile.getCanonicalPath().startsWith(targetDirectory.getCanonicalPath() + File.separator)) {
            Log.d("ZipHelper", "unzipEntry() - Skipping entry outside target directory: " + entry);
            return;
        }

        if (entry.isDirectory()) {
            createDirectory(new File(targetDirectory, entry.getName()));
            return;
        }

        File outputFile = new File(targetDirectory, entry.getName());

        if (!outputFile.getParentFile().exists()) {
            createDirectory(outputFile.getParentFile());
        }
        // With overwrite false, an existing file is left untouched and the entry is skipped. With
        // overwrite true, the file is deleted and written again.
        if(overwrite && outputFile.exists())
            outputFile.delete();
        else if (outputFile.exists())
            return;

        Log.d("ZipHelper", "unzipEntry() - Extracting: " + entry);
        BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
        BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));

        try {
            // Copy errors are logged and flagged rather than thrown, so unzip moves on to the next
            // entry.
            IOUtils.copy(inputStream, outputStream);
        } catch (Exception e) {
            Log.d("ZipHelper", "unzipEntry() - Error: " + e );
            setZipError(true);
        } finally {
            outputStream.close();
            // Passing false for ownerOnly makes the extracted file readable by everyone, not only
            // its owner.
            outputFile.setReadable(true, false);
            inputStream.close();
        }
    }

    private void createDirectory(File directory) {
        Log.d("ZipHelper", "createDirectory() - " + directory.getName());
        if (!directory.exists()) {
            // A failed mkdirs throws RuntimeException, which unzip catches as an Exception, ending
            // the extraction.
            if (!directory.mkdirs())
                throw new RuntimeException("Can't create directory " + directory);
        }
        else
        {
            Log.d("ZipHelper", "createDirectory() - directory Exists - " + directory.getName());
        }
    }
}
