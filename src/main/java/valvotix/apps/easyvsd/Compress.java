package valvotix.apps.easyvsd;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Handles the compression of an activity group, page,
 * or set of user data/settings
 */
public class Compress {
    /** Status listener */
    public interface CompressStatusListener {
        /** Processing of one of the files compressed has been completed
         * @param sMsg Message reporting on the current file.
         */
        void statusUpdate(String sMsg);

        /** Processing of the compression has been completed or terminated
         * @param bSuccess TRUE if all files have been processed or processing
         * terminated without encountering an error; FALSE otherwise.
         * @param name Name of the compressed item
         */
        void compressComplete(boolean bSuccess, String name);
    }
    /**
     * Listeners are called in the order they were added, on the thread that runs zip().
     */
    ArrayList<CompressStatusListener> listeners = new ArrayList<>();

    private Context _context;
    private List<String> _files;
    private String _zipFile;

	/**
	 * Chunk size for both the read buffer and the BufferedInputStream wrapping each source file.
	 */
	public static final int BUFFER = 2048;
	private String toCompress;
	private String returnName;

    /**
     * Compress the specified activity group
     * @param cxt Current context
     * @param activityGroup Group to compress
     */
    public Compress(Context cxt, ActivityGroup activityGroup) {
        // An empty XML file name leaves _zipFile and returnName null and the file list empty, and
        // zip() then reports failure.
        _context = cxt;
        _files = new ArrayList<>();
		toCompress = activityGroup.getXMLFilename();
		if (TextUtils.isEmpty(toCompress)) return;
		
		// Only the last extension is swapped: "g1.page.xml" becomes "g1.page.acgp".
		if(toCompress.lastIndexOf(".")>=0)
			_zipFile = toCompress.substring(0,toCompress.lastIndexOf("."))+".acgp";
		else
			_zipFile = toCompress+".acgp";
		returnName = activityGroup.getDescription(true);
		getFileNames(toCompress);
	}

    /**
     * Compress the specified activity page
     * @param cxt Current context
     * @param activityPage Page to compress
     */
    public Compress(Context cxt, ActivityPage activityPage) {
        _context = cxt;
        _files = new ArrayList<>();
		toCompress = activityPage.getXMLFilename();
		if (TextUtils.isEmpty(toCompress)) return;

		if(toCompress.lastIndexOf(".")>=0)
			_zipFile = toCompress.substring(0,toCompress.lastIndexOf("."))+".acpg";
		else
			_zipFile = toCompress+".acpg";
        returnName = activityPage.getDescription(true);

        getFileNames(toCompress);
	}

    /**
     * Compress the specified user (settings) file
     * @param cxt Current context
     * @param user User to compress
     */
    public Compress(Context cxt, User user) {
        _context = cxt;
        _files = new ArrayList<>();

		toCompress = user.getXMLFilename();
		if (TextUtils.isEmpty(toCompress)) return;
		
		if(toCompress.lastIndexOf(".")>=0)
			_zipFile = toCompress.substring(0,toCompress.lastIndexOf("."))+".ptus";
		else
			_zipFile = toCompress+".ptus";
        returnName = user.getUsername();
        getFileNames(user.getXMLFilename());
	}

    /** Compress all users
     * @param cxt Current context
     * @param collection user colleciton to compress
     * @param xmlFilename File name of the XML file
     */
    public Compress(Context cxt, UserCollection collection, String xmlFilename) {
        _context = cxt;
        _files = new ArrayList<>();

        toCompress = xmlFilename;
        if (TextUtils.isEmpty(toCompress)) return;

        if(toCompress.lastIndexOf(".")>=0)
            _zipFile = toCompress.substring(0,toCompress.lastIndexOf("."))+".ptuc";
        else
            _zipFile = toCompress+".ptuc";
        returnName = "allUsers";

        // collect the names of all the files
        getFileNames(xmlFilename);
    }

    /**
     * Set up with an explicit list of files and zip file name
     * @param cxt Current context
     * @param fileNames List of the files
     * @param zipFile File name of the zip file
     */
    public Compress(Context cxt, List<String> fileNames, String zipFile) {
        // The list is kept as given, not copied, so later changes by the caller are seen by zip().
        _context = cxt;
        _files = fileNames;
        _zipFile = zipFile;
	}

    /** Add a listener for this compression job
     * @param listener Listener to execute
     */
    public void addCompressStatusListener(CompressStatusListener listener) {
        listeners.add(listener);
    }

	/**
	 * Zip files in the _files list
	 * @return true if successful, false otherwise
     */
	public boolean zip() {
        if (TextUtils.isEmpty(_zipFile)) {
            // no archive name: report failure to the listeners
            for (CompressStatusListener l : listeners) { l.compressComplete(false, returnName); }
            return false;
        }
		try{
            int count = 0;
            int total = _files.size();
            String folderName = _context.getCacheDir() + File.separator;
            // replace() rewrites every "files" in the path string, not only the final folder name.
            folderName = folderName.replace("files", "cache");
            String sZip = folderName + _zipFile;

			FileOutputStream dest = new FileOutputStream(sZip);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
			byte data[] = new byte[BUFFER];
			// The archive and every entry are written to the cache folder path built above; XML
			// and non-XML names are looked up in different places.
			for (String fileName : _files) {
                // XML files may be in the public cache folder or in private storage
                if (fileName.endsWith(".xml")) {
                    // get the input and output streams
                    InputStream input = null;
                    String internalPath = folderName + fileName;
                    File internalXml = _context.getFileStreamPath(fileName);
                    File externalXml = new File(internalPath);
                    // The cache copy wins when it is at least as long as the private copy.
                    // File.length() is 0 for a missing file, so a missing private copy always
                    // yields to an existing cache copy.
                    if (externalXml.exists() && (externalXml.length() >= internalXml.length())) {
                        if (externalXml.exists()) {
                            Log.i("PlayTalk", "ActivityPage.C5 load public ["+internalPath+"]");
                            input = new FileInputStream(externalXml);
                        } else {
                            continue;
                        }
                    } else {
                        Log.i("PlayTalk", "ActivityPage.C5 load private ["+fileName+"]");
                        input = _context.openFileInput(fileName);
                    }
                    // count only advances for files actually added. With 3 files and one skipped,
                    // the last update reads "2/3".
                    count++;
                    for (CompressStatusListener l : listeners) {
                        l.statusUpdate("Compressing file " + count + "/" + total +
                        " (" + fileName + ")");
                    }

                    // copy the input file into the zip file
                    Log.i("PlayTalk", "Compressing xml: " + fileName);
                    BufferedInputStream origin = new BufferedInputStream(input, BUFFER);
                    // The entry name is the list string exactly as stored, so a non-XML path keeps
                    // its folders inside the archive.
                    out.putNextEntry(new ZipEntry(fileName));
                    int cnt;
                    while ((cnt = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, cnt);
                    }

                    origin.close();
                } else {
                    // since this isnt' xml, need to make sure the file exists first.
                    File fileObject = new File(fileName);
                    // Missing or zero-length non-XML files are skipped with no entry and no status
                    // update. A missing XML file instead throws and aborts the whole archive.
                    if (!fileObject.exists() || (fileObject.length() <= 0)) {
                        Log.i("PlayTalk", "File "+fileName+" does not exist or is empty");
                        continue;
                    }

                    // regular file, zip it whole hog
                    FileInputStream fi = new FileInputStream(fileName);
                    count++;
                    for (CompressStatusListener l : listeners) {
                        l.statusUpdate("Compressing file " + count + "/" + total +
                                " (" + fileName + ")");
                    }
                    Log.i("PlayTalk", "Compressing data: " + fileName);
                    BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
                    out.putNextEntry(new ZipEntry(fileName));
                    int cnt;
                    while ((cnt = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, cnt);
                    }
                    origin.close();
                }
			}
			// Closing the zip stream writes the central directory. Without it the archive cannot
			// be read.
			out.close();
            Log.i("PlayTalk", "Compression complete, zipfile="+_zipFile);


            // Success is reported only after the archive is closed, so listeners may open the file
            // at once.
            for (CompressStatusListener l : listeners) { l.compressComplete(true, returnName); }
			return true;
		}
		catch(Exception e) {
			e.printStackTrace();
            for (CompressStatusListener l : listeners) {
                l.statusUpdate(e.getMessage());
                l.compressComplete(false, returnName);
            }
		}
		return false;
	}
	

	/**
	 * File name only, without the cache folder prefix.
	 */
	public String zipFile() { return _zipFile; }
	/**
	 * Size in bytes of the written archive. It is 0 when the archive has not been written yet,
	 * because File.length() is 0 for a missing file.
	 */
	public float size() {
        if (TextUtils.isEmpty(_zipFile)) return 0.0f;

        // get root name
        String folderName = _context.getCacheDir() + File.separator;
        folderName = folderName.replace("files", "cache");
        String sZip = folderName + _zipFile;
        // end root name code

        File file = new File(sZip);
        float ret = file.length();
            Log.i("PlayTalk", "Compress.size(): ret=[" + ret + "]");
            return (ret);
    }

    /**
     * Walks the XML references breadth-first from xmlFile and collects each XML file plus the
     * image, video and audio names it mentions. The result replaces _files, with the root file
     * first.
     */
    void getFileNames(String xmlFile) {
        // for each file, you have to extract all user references that may be
        // embedded inside, then we run through each file again
        Queue<String> toProcess = new LinkedList<>();
        List<String> filenames = new ArrayList<>();

        // need this to get public XML files
        String folderName = _context.getCacheDir() + File.separator;
        folderName = folderName.replace("files", "cache");

        // prep the queue
        toProcess.add(xmlFile);
        while (!(toProcess.isEmpty())) {
            String nextFile = toProcess.poll();
            // a file already walked is not walked again, so files that name each other end the walk
            if (filenames.contains(nextFile)) continue;
            // The name is recorded before opening, so a file that cannot be opened or parsed is
            // still listed. Its error is only logged, and the walk goes on with the next queued
            // file.
            filenames.add(nextFile);

            // open the file
            FileInputStream fis;
            try {
                // the following section allows you to compress public and private XML files.
                File toZip = new File(folderName + nextFile);
                // Here any cache copy takes precedence, whereas zip() also compares lengths before
                // choosing it.
                if (toZip.exists()) {
                    fis = new FileInputStream(toZip);
                } else {
                    // handles the case where you're compressing private XML files
                    fis = _context.openFileInput(nextFile);
                }

                // preps the XML document
                XmlPullParser xml = Xml.newPullParser();
                xml.setInput(fis, "UTF-8");

                int event = xml.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG) {
                        // check if we have pausepoint/page/group/hotspot user references
                        String element = xml.getAttributeValue("PlayTalk", "xmlfilelocation");
                        if (!TextUtils.isEmpty(element)) {
                            // there is an embedded reference of some sort, add it to the list
                            toProcess.add(element);
                        }

                        // check for image name
                        element = xml.getAttributeValue("PlayTalk", "photofilename");
                        // the image name may appear under several attribute names
                        if (TextUtils.isEmpty(element)) {
                            // Only one image name is taken per element: photofilename, then
                            // imagefilename, then imageFilename.
                            element = xml.getAttributeValue("PlayTalk", "imagefilename");
                        }
                        if (TextUtils.isEmpty(element)) {
                            element = xml.getAttributeValue("PlayTalk", "imageFilename");
                        }
                        if (!TextUtils.isEmpty(element)) { filenames.add(element); }

                        // check for video name
                        element = xml.getAttributeValue("PlayTalk", "videofilename");
                        if (!TextUtils.isEmpty(element)) { filenames.add(element); }

                        // check for audio name
                        element = xml.getAttributeValue("PlayTalk", "audiopath");
                        if (!TextUtils.isEmpty(element)) { filenames.add(element); }
                    }

                    // onto the next event
                    event = xml.next();
                }

                // close the file input stream
                fis.close();
            } catch (IOException e) {
                Log.i("PlayTalk", e.getMessage());
            } catch (XmlPullParserException e) {
                Log.i("PlayTalk", e.getMessage());
            }
        }

        // take out duplicates
        boolean change = true;
        while (change) {
            change = false;
            for (int cmpN=filenames.size()-1; cmpN>=0; cmpN--) {
                for (int inx=0; inx<cmpN; inx++) {
                    if (filenames.get(cmpN).equalsIgnoreCase(filenames.get(inx))) {
                        filenames.remove(cmpN);
                        change = true;
                        break;
                    }
                }
                if (change) { break; }
            }
        }

        // save off the list of file names
        _files = filenames;

        return;
    }

    /**
     * Copies data from an InputStream to File.
     * @param in the InputStream.
     * @param dst the File.
     * @throws IOException if any errors are encountered during the write process.
     */
    public static void copy(InputStream in, File dst) throws IOException {
        OutputStream out = new FileOutputStream(dst);
        try {
            byte[] buf = new byte[1024];
            int len;
            while((len = in.read(buf)) > 0){
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            throw e;
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Internal status indicator used when parsing XML documents
     */
    public enum ParsingState {
        ParsingNone,            // no element is being parsed now
        ParsingUser,            // processing a user element
        ParsingGroup,           // processing a group element
        ParsingPage,            // processing a page element
        ParsingPausePoint,      // processing a pause point element
        ParsingHotspot          // processing a hotspot element
        ;

        /** Convert a parsing state code to a readable name
         * @param mode Mode to obtain the name of
         * @return String describing the input mode
         */
        public static String getStateName(ParsingState mode) {
            // A null mode throws NullPointerException from the switch. default is reached by no
            // current constant.
            switch (mode) {
                case ParsingNone:
                    return ("None");
                case ParsingUser:
                    return ("User");
                case ParsingGroup:
                    return ("Group");
                case ParsingPage:
                    return ("Page");
                case ParsingPausePoint:
                    return ("PausePoint");
                case ParsingHotspot:
                    return ("Hotspot");
                default:
                    return ("Unknown");
            }
        }
    }
}
