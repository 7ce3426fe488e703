/*
 * Unpacks a zip archive, given as a file path or a content Uri, in two passes. The constructor
 * runs extractFilenames, which reads every entry, sorts it by extension into an xml, image, video
 * or audio directory, and records in _fileRenames a target name that clashes with no file already
 * on disk. extractFiles then reopens the archive, maps each entry's base name through that table
 * and writes its bytes to the matching directory. Both passes send progress text to listeners, but
 * the first runs inside the constructor, so only listeners added later hear from extractFiles.
 */
package valvotix.apps.easyvsd;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

public class Decompress {

    private Context _context;
    private String _zipFile;
    private Uri _zipUri;
    private List<String> photoFilenameExtensions;
    private List<String> videoFilenameExtensions;
    private List<String> audioFilenameExtensions;

    private Map<String, String> _fileRenames; // map of filenames... key=zipFilename, value=newFilename

    /**
     * Holds the archive stream for the current pass; each pass reopens it from _zipFile or _zipUri
     * and closes it at the end.
     */
    private InputStream is;

    /**
     * Counts non-directory entries found by extractFilenames and serves as the "of N" total in the
     * extractFiles progress messages.
     */
    private int totalFiles;

    private String xmlFilePath; // xml file location (cache/)
    private String imageFilePath; // image file location (pictures/)
    private String videoFilePath; // video file location (movies/)
    private String audioFilePath; // audio file location (external_storage/)
    private String cacheFilePath;

    ArrayList<DecompressStatusListener> listeners = new ArrayList<DecompressStatusListener>();
    /**
     * Size in bytes of the read buffer and of the BufferedOutputStream used when writing each
     * entry.
     */
    public static final int  BUFFER = 2048;

    public interface DecompressStatusListener {
        public void statusUpdate(String msg);
    }

    public void addDecompressStatusListener(DecompressStatusListener l) {
        listeners.add(l);
    }

    public Decompress(Context context, Uri zipUri) {
        _context = context;
        _zipUri = zipUri;
        _zipFile = null;
        _fileRenames = null;
        extractFilenames();
    }

    public Decompress(Context context, String zipFile) {
        _context = context;
        _zipFile = zipFile;
        _zipUri = null;
        _fileRenames = null;
        extractFilenames();
    }

    /**
     * Takes a zip entry name, which is a base name or, for media entries inside a folder, the full
     * entry path. Returns the planned name; when there is no entry or it is empty, the argument
     * comes back unchanged.
     */
    public String getNewFilename(String filename) {

        if (_fileRenames != null) {
            String newFilename = _fileRenames.get(filename);
            Log.i("PlayTalk", "getNewFilename: _fileRenames.size=[" + String.valueOf(_fileRenames.size()) + "] oldFilename=[" + filename + "] newFilename=[" + newFilename + "]");
            if (!TextUtils.isEmpty(newFilename)) {
                filename = newFilename;
            }
        }
        return(filename);
    }

    /**
     * Returns the new names under base-name keys only; keys holding a separator are the full-path
     * duplicates of media entries. Example: entry "pics/dog.jpg" adds "dog.jpg" and
     * "pics/dog.jpg", and only the value for "dog.jpg" is returned. Relies on the map the
     * constructor built.
     */
    public String[] getFilenames() {
        String[] list = null;

        Set<String> keys = _fileRenames.keySet();
        List<String> result = new ArrayList<String>();

        if (_fileRenames != null && !_fileRenames.isEmpty()) {
            for (String key : keys) {
                if (!key.contains(File.separator)) {
                    result.add(_fileRenames.get(key));
                }
            }
        }

        list = result.toArray(new String[0]);
        return(list);
    }

    /**
     * Hands back the map itself, so changes made by the caller also affect getNewFilename and
     * extractFiles.
     */
    public Map<String, String> getFileRenames() {
        return(_fileRenames);
    }
    public void logFileRenames() {

        Log.i("PlayTalk", "Decompress:logFilenames (" + _fileRenames.size() + ") ...");

        Set<String> keys = _fileRenames.keySet();
        for (String key : keys) {
            Log.i("PlayTalk", "... " + key + " -> " + _fileRenames.get(key));
        }
    }

    private void extractFilenames() {

        String zipFilename = null;
        String shortZipFilename = null;
        String newFilename = null;

        // A new map on each call, so a read failure leaves an empty or partial map rather than
        // null.
        _fileRenames = new HashMap<String, String>();

        for (DecompressStatusListener l : listeners) {
            l.statusUpdate("Collecting filenames to decompress : " + totalFiles);
        }

        // Set up structures for building list of filename changes
        setFilePaths();
        // Both calls must come before the scan: the existence checks build paths from these
        // directory fields, and the branches test these extension lists.
        setFilenameExtensions();

        try {
            ZipEntry entry;

            if (_zipFile != null) {
                is = new FileInputStream(_zipFile);
            } else if (_zipUri != null) {
                is = _context.getContentResolver().openInputStream(_zipUri);
            }

            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
            // Each entry has its own try, so a ZipException on one entry is logged and the loop
            // moves on to the next entry.
            while((entry = zis.getNextEntry()) != null) {
                try {
                    Log.i("PlayTalk", "Decompress.extractFilenames: Zip Entry = " + entry.getName());
                    if (!entry.isDirectory()) {
                        totalFiles++;
                        for (DecompressStatusListener l : listeners) {
                            l.statusUpdate("Collecting filenames to decompress : " + totalFiles);
                        }

                        zipFilename = entry.getName();
                        if (zipFilename.contains(File.separator)) {
                            // Keeps only the text after the last separator: "pics/dog.jpg" becomes
                            // "dog.jpg".
                            shortZipFilename = zipFilename.substring(zipFilename.lastIndexOf(File.separator) + 1);
                        } else {
                            shortZipFilename = zipFilename;
                        }
                        // Text after the last dot; a name with no dot yields the whole name, which
                        // matches no extension list.
                        String extension = shortZipFilename.substring(shortZipFilename.lastIndexOf(".") + 1);

                        // Matches any name ending in "xml", with or without a dot; extractFiles
                        // later routes a name to the xml directory only if it ends in ".xml".
                        if (shortZipFilename.endsWith("xml")) {
                            newFilename = shortZipFilename;
                            // Ensure xml file name unique
                            if (shortZipFilename.contains("PlaytalkData.xml")) {
                                // Any incoming name containing PlaytalkData.xml is stored as
                                // PlaytalkData1.xml, or as PlaytalkData1A.xml, PlaytalkData1B.xml
                                // and so on if those already exist.
                                newFilename = "PlaytalkData1.xml";
                            }
                            // Uniqueness is checked only against files on disk in the target
                            // directory, by calling renameFile repeatedly until no file with that
                            // name exists.
                            while ((new File(xmlFilePath + newFilename)).exists()) {
                                newFilename = renameFile(newFilename);
                            }
                            Log.i("PlayTalk", "Decompress.extractFilenames: rename xml=" + shortZipFilename + " to=" + newFilename);
                            // Stash name change in map
                            _fileRenames.put(shortZipFilename, newFilename);

                        } else if (photoFilenameExtensions.contains(extension)) {

                            newFilename = shortZipFilename;
                            // Ensure photo filename unique
                            while ((new File(imageFilePath + newFilename)).exists()) {
                                newFilename = renameFile(newFilename);
                            }
                            // Stash name change in map
                            _fileRenames.put(shortZipFilename, newFilename);
                            // and include full path, when the entry has one
                            if (!zipFilename.equals(shortZipFilename)) _fileRenames.put(zipFilename, imageFilePath + newFilename);

                        } else if (videoFilenameExtensions.contains(extension)) {

                            newFilename = shortZipFilename;
                            // Ensure video filename unique
                            while ((new File(videoFilePath + newFilename)).exists()) {
                                newFilename = renameFile(newFilename);
                            }
                            // Stash name change in map
                            _fileRenames.put(shortZipFilename, newFilename);
                            // and include full path, when the entry has one
                            if (!zipFilename.equals(shortZipFilename)) _fileRenames.put(zipFilename, videoFilePath + newFilename);

                        } else if (audioFilenameExtensions.contains(extension)) {

                            newFilename = shortZipFilename;
                            // Ensure audio filename unique
                            while ((new File(audioFilePath + newFilename)).exists()) {
                                newFilename = renameFile(newFilename);
                            }
                            // Stash name change in map
                            _fileRenames.put(shortZipFilename, newFilename);
                            // and include full path, when the entry has one
                            if (!zipFilename.equals(shortZipFilename)) _fileRenames.put(zipFilename, audioFilePath + newFilename);

                        } else {

                            // Other types get no map entry; extractFiles logs and skips them as
                            // well.
                            Log.i("PlayTalk", "Decompress.extractFilenames: Unexpected file type = " + zipFilename);

                        }
                    }

                    zis.closeEntry();

                } catch (ZipException e) {
                    Log.i("PlayTalk", "Decompress.extractFilenames (zip): " + e.getMessage());
                    e.printStackTrace();
                }
            }
            zis.close();
            is.close();
        } catch (IOException e) {
            Log.i("PlayTalk", "Decompress.extractFilenames (io): " + e.getMessage());
            e.printStackTrace();
        }

        logFileRenames();
    }

    /**
     * Writes each recognised entry to its target directory and returns how many files were
     * written, or -1 if an IOException stops the pass; files already written stay on disk. Uses
     * the extension lists set up by the constructor.
     */
    public int extractFiles() {

        String zipFilename = null;
        String filenamePath = null;
        String newFilename;
        int count = 0;

        // Set up target paths
        setFilePaths();

        try {
            ZipEntry entry;
            if (_zipFile != null) {
                is = new FileInputStream(_zipFile);
            } else if (_zipUri != null) {
                is = _context.getContentResolver().openInputStream(_zipUri);
            }

            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
            byte[] buffer = new byte[BUFFER];

            while((entry = zis.getNextEntry()) != null) {

                if (!entry.isDirectory()) {

                    zipFilename = entry.getName();
                    // Lookup is by base name only, so the full-path keys stored for media entries
                    // are not used here.
                    int idx = zipFilename.lastIndexOf(File.separator);
                    if (idx >= 0) { // strip path
                        zipFilename = zipFilename.substring(zipFilename.lastIndexOf(File.separator) + 1);
                    }
                    newFilename = zipFilename;

                    // Check name lookup
                    if (_fileRenames.get(zipFilename) != null) {
                        newFilename = _fileRenames.get(zipFilename);
                    }

                    Log.i("PlayTalk", "Decompress.extractFiles: newFilename=" + newFilename);

                    // The category comes from the new name; renameFile keeps the suffix, so a
                    // renamed file lands in the same directory that extractFilenames checked.
                    String extension = newFilename.substring(newFilename.lastIndexOf(".") + 1);
                    if (newFilename.endsWith(".xml")) {
                        filenamePath = xmlFilePath + newFilename;
                    } else if (photoFilenameExtensions.contains(extension)) {
                        filenamePath = imageFilePath + newFilename;
                    } else if (videoFilenameExtensions.contains(extension)) {
                        filenamePath = videoFilePath + newFilename;
                    } else if (audioFilenameExtensions.contains(extension)) {
                        filenamePath = audioFilePath + newFilename;
                    } else {
                        Log.i("PlayTalk", "Decompress.extractFiles: Error - unexpected filename=" + newFilename);
                        zis.closeEntry();
                        continue;
                    }

                    File out = new File(filenamePath);
                    // The file stream below creates or truncates the file anyway; this call only
                    // ensures it exists first.
                    out.createNewFile();

                    int byteCount;
                    FileOutputStream fileOutput = new FileOutputStream(filenamePath);
                    BufferedOutputStream bufferOutput = new BufferedOutputStream(fileOutput, BUFFER);
                    for (DecompressStatusListener l : listeners) {
                        // count is the number already written, so the first message reads
                        // "Decompressing file 0/N".
                        l.statusUpdate("Decompressing file " + count + "/" + totalFiles + " (" + newFilename + ")");
                    }

                    // read returns -1 at the end of the current entry, not at the end of the
                    // archive.
                    while ((byteCount = zis.read(buffer)) != -1) {
                        bufferOutput.write(buffer, 0, byteCount);
                    }

                    count++;

                    File f = new File(filenamePath);
                    Log.i("PlayTalk", "Decompress.extractFiles: unzipped file: " + filenamePath + " exists? " + f.exists() + " readable? " + f.canRead() + " hidden? " + f.isHidden() + " isFile? " + f.isFile() + " length? " + f.length());

                    // Flushes buffered bytes before closing; the buffered stream and the file
                    // stream must both be closed, or handles stay open for every file.
                    bufferOutput.flush();
                    bufferOutput.close();
                    fileOutput.flush();
                    fileOutput.close();
                    zis.closeEntry();
                } else {
                    Log.i("PlayTalk", "Decompress.extractFiles: Ignoring folder: " + entry.getName());
                }
            }
            zis.close();
            is.close();

            for (DecompressStatusListener l : listeners) {
                l.statusUpdate("Decompressing complete");
            }

        } catch (IOException e) {
            Log.i("PlayTalk", "Decompress.extractFiles: " + e.getMessage());
            // Signals failure to the caller in place of a partial count.
            count = -1;
        }

        return(count);
    }

    /**
     * Changes the last character before the extension. A digit gets "A" appended ("Data1.xml" to
     * "Data1A.xml"). An uppercase letter moves to the next one ("dogA.jpg" to "dogB.jpg"). "Z" or
     * any other character, including lowercase, gets "A" appended ("dog.jpg" to "dogA.jpg",
     * "dogZ.jpg" to "dogZA.jpg"). Needs a dot with at least one character before it.
     */
    private String renameFile(String filename) {
        int idx = filename.lastIndexOf(".");
        String newname = filename.substring(0,idx);
        String suffix = filename.substring(idx);
        final String CHARLIST = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

        char c = newname.charAt(idx - 1);

        if (Character.isDigit(c)) {
            newname = newname + CHARLIST.charAt(0);
        } else {
            int letter;
            for (letter = 0; letter < 26; letter++) {
                if (c == CHARLIST.charAt(letter)) break;
            }
            // replace the last letter with the next one, or append 'A' after 'Z' / non-letters
            if (++letter < CHARLIST.length()) {
                newname = newname.substring(0, idx - 1) + CHARLIST.charAt(letter);
            } else {
                newname = newname + CHARLIST.charAt(0);
            }
        }

        newname += suffix;
        return(newname);
    }

    // set up all relevant filepaths for xml, image, video and audio
    private void setFilePaths() {

        // The cache directory plus a separator, with the first and every later "files" in the path
        // turned into "cache".
        cacheFilePath = _context.getCacheDir() + File.separator;
        cacheFilePath = cacheFilePath.replace("files", "cache");
        xmlFilePath = cacheFilePath;

        Log.i("PlayTalk", "xmlFilePath=[" + xmlFilePath + "]");

        // Pictures and movies go into a PlayTalk subfolder, created if missing, under the shared
        // public directories.
        File imagePath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PlayTalk");
        if (!imagePath.exists()) {
            imagePath.mkdirs();
        }
        imageFilePath = imagePath.getPath() + File.separator;

        File moviePath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),"PlayTalk");
        if(!moviePath.exists()){
            moviePath.mkdirs();
        }
        videoFilePath = moviePath.getPath() + File.separator;

        // Audio goes straight into the external storage root; no subfolder is created.
        File audioPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        audioFilePath = audioPath.getPath() + File.separator;
    }

    // initialize lists of filename extensions (jpg/png/jpeg, mp4, 3gp/wav)
    private void setFilenameExtensions() {
        // Matching is case-sensitive and the dot is not included, so "JPG" or "MP4" entries fall
        // through as unexpected types.
        photoFilenameExtensions = new ArrayList<String>();
        photoFilenameExtensions.add("jpg");
        photoFilenameExtensions.add("png");
        photoFilenameExtensions.add("jpeg");

        videoFilenameExtensions = new ArrayList<String>();
        videoFilenameExtensions.add("mp4");

        audioFilenameExtensions = new ArrayList<String>();
        audioFilenameExtensions.add("3gp");
        audioFilenameExtensions.add("wav");
    }
}
