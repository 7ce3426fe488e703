package valvotix.apps.easyvsd;

import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

// Class describes and characterizes the regions in the view in which the user can touch or activate to take
// action. Uses a Region to get an outline so that we can do intersections of point events to determine if a given
// touch event is inside or out of the region.
//
// A hotspot can be constructed from a path or from a hotspotString. When constructed from a hotspotString
// nothing is loaded into the hotspot structure: you MUST call loadHotspot() to build a valid path from the string.
// Unload waits while a save is happening.
//
// The hotspotString is a list of "[x,y], " pairs, relative to the image width and height and negated.
public class Hotspot {
// *****************************************************************************************************
// DATA
// *****************************************************************************************************

    private String text; 				// text to display when hotspot is hit
    private String audioPath;  		// path + filename of the audio file
    private HotspotAction videoAction;// video action of the hotspot
    private String hotspotString; 	// string describing the hotspot
    private SerializablePath path;
    private Region bounds; 			// bounding area of the points of the hotspot. initially empty
    private int activations = 0; 			// number of activations
    private int width = -1; 				// texture width we need to remember because hotspot doesn't say much
    private int height = -1;
    private boolean saving = false;

    public enum HotspotAction {
        VIDEO_RESTART,
        VIDEO_SKIPBACK, VIDEO_PLAY, VIDEO_SKIPFWD,
        NOT_VIDEO
    } // to hook individual hotspots to vid actions

// *****************************************************************************************************
// METHODS
// *****************************************************************************************************

    public Hotspot(SerializablePath points, HotspotAction link) {
        // construct a hotspot with path and action
        if (points != null) {
            path = points;
            path.close();
            bounds = new Region();
            RectF bound = new RectF();
            path.computeBounds(bound, true); // bounding rectangle of the path
            // Casting to int truncates the bounding box to whole pixels.
            Region clip = new Region((int) bound.left, (int) bound.top, (int) bound.right, (int) bound.bottom);
            this.bounds.setPath(points, clip);
        } else {
            path = null;
            // A null path leaves an empty region, so containsPoint is false for every point.
            bounds = new Region();
            Log.i("PlayTalk", "Hotspot.C0: Error - input path is null. ");
        }
        text = null; // graphic text we might display if we hit the hotspot
        audioPath = null; // file location for the sound
        videoAction = link;
    }


    // this constructor they give us a path and the dimensions of the image
    public Hotspot(SerializablePath points, String sound, int w, int h) {
        width = w;
        height = h;
        path = points;
        path.close();
        bounds = new Region();
        RectF bound = new RectF();
        path.computeBounds(bound, true); // bounding rectangle of the path
        Region clip = new Region((int) bound.left, (int) bound.top, (int) bound.right, (int) bound.bottom);
        this.bounds.setPath(points, clip);
        audioPath = sound; // audiofile we are supposed to play if we hit the hotspot
        videoAction = HotspotAction.NOT_VIDEO;
    }

    // this constructor they give us a string from which loadHotspot() builds the path, and the dimensions of the image
    public Hotspot(String hotspotPoints, String sound, int w, int h) {
        // Path and bounds stay null until loadHotspot is called.
        width = w; height = h;
        hotspotString = hotspotPoints;
        audioPath = sound;
        videoAction = HotspotAction.NOT_VIDEO;
    }

    public Hotspot(SerializablePath points, String sound, String txt, int w, int h) {
        this(points, sound, w, h);
        text = txt;
    }

    public Hotspot(String hotspotPoints, String sound, String txt, int w, int h) {
        this(hotspotPoints, sound, w, h);
        text = txt;
    }

    public void updatePath(SerializablePath newPath, int w, int h) {
        path = newPath;
        path.close();
        bounds = new Region();
        RectF bound = new RectF();
        path.computeBounds(bound, true);
        Region clip = new Region((int) bound.left, (int) bound.top, (int) bound.right, (int) bound.bottom);
        this.bounds.setPath(path, clip);
        // The string is rebuilt with w and h, but the stored width and height are not changed.
        hotspotString = HotspotToString(this, w, h, false);
    }

    public String saveHotspot(int w, int h, boolean keepSameString) {
        // Re-generate the Hotspot string based on the points in the graphicsPath,
        // unless keepSameString asks to keep the current string.
        // A width or height already set is kept.
        if (w != width && width != -1) {
            // Once a width or height has been set, it wins over the argument. A hotspot created at
            // 800 wide and saved with 1024 still uses 800.
            w = width;
        }
        if (h != height && height != -1) {
            h = height;
        }
        width = w;
        height = h;
        Log.d("reloadHotspot", "saveHotspot: width=[" + width + "] height=[" + height + "]");
        // While this flag is true, unloadHotspot waits instead of clearing the path being read.
        saving = true;
        hotspotString = HotspotToString(this, width, height, keepSameString);
        saving = false;
        return hotspotString;
    }

    public void loadHotspot(int w, int h) {
        // Load up a valid graphics path from string
        // with a width and height representing the dimensions of the image we're attempting
        // to place the Hotspot connected to this Hotspot instance
        if (TextUtils.isEmpty(hotspotString)) {
            // An empty string leaves path and bounds as they were. For a hotspot built from a
            // string, they stay null.
            return;
        }
        width = w;
        height = h;

        // Any previous path is replaced rather than added to.
        path = new SerializablePath();
        // We are given hotspotString, convert into a points array then into a path with rectangular bounds
        String currentZone = hotspotString;

        // Each pair is read from the first "[" to the first "]" after it. The loop stops once no
        // "]" remains, so text after the last pair is ignored.
        int openPos = currentZone.indexOf("[");
        int closePos = currentZone.indexOf("]");
        while (!TextUtils.isEmpty(currentZone) && closePos > -1) {
            String currentPoint = currentZone.substring(openPos + 1, closePos);
            float[] point = {0f, 0f};
            int commaPos = currentPoint.indexOf(",");
            try {
                // Example: with width 800 and height 600, the pair "[-0.250000,-0.500000]" becomes
                // the point (200, 300).
                double fx = Double.parseDouble(currentPoint.substring(0, commaPos));
                double fy = Double.parseDouble(currentPoint.substring(commaPos + 1));
                // convert currentPoint x and y into point array.
                // note that x and y have to be multiplied by -1 when we go from stringified point to a point
                point[0] = (float) (-1.0 * fx * width);
                point[1] = (float) (-1.0 * fy * height);
                path.addPathPoint(point); // append into a complete path
            } catch (NumberFormatException nfe) {
                // A pair whose numbers don't parse is logged and skipped. The rest of the string
                // is still read.
                Log.i("PlayTalk", "..." + nfe.getMessage());
                Log.i("PlayTalk", "Hotspot: loadHotspot, currentPoint=<" + currentPoint + ">");
                nfe.printStackTrace();
            }

            // Dropping everything up to and including this "]" lets the next indexOf calls find
            // the following pair.
            currentZone = currentZone.substring(closePos + 1); // reset to start after "]" of prev
            openPos = currentZone.indexOf("[");
            closePos = currentZone.indexOf("]");
        } //while there are point pairs in the hotspotString

        // wrap up drawing by connecting the ends of current bounding path
        path.close();
        // fill in the bounds region from the path, clipped to its bounding rectangle
        bounds = new Region(); // empty bounds area until we add in a path
        RectF bound = new RectF();
        path.computeBounds(bound, true); // bounding rectangle of the path
        // Casting to int truncates the bounding box to whole pixels. Region.setPath keeps only the
        // part of the path inside this clip.
        Region clip = new Region((int) bound.left, (int) bound.top, (int) bound.right, (int) bound.bottom);
        bounds.setPath(path, clip);
    }

    /**
     * Polls every 50 ms until no save is running. The hotspotString is kept so loadHotspot can
     * rebuild the path later.
     */
    public void unloadHotspot() {
        // Erase the path and bounds of the hotspot; the hotspotString is kept.

        // don't dispose until all saving is done!
        while (saving) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (path != null) {
            path.clear();
            path = null;
        }
        if (bounds != null) {
            bounds.setEmpty();
            bounds = null;
        }
    }

    public boolean deleteHotspot() {
        // disposes the hotspot and returns true if its audio file was deleted from disk,
        // false otherwise
        boolean rtnVal = false;
        try {
            // dispose the hotspot and delete its audio file
            File delFile = new File(audioPath);
            // The File is created before Dispose because Dispose clears audioPath. A null
            // audioPath throws here, so the method returns false and the hotspot is not disposed.
            Dispose();
            rtnVal = delFile.delete();
        } catch (Exception e) {
            rtnVal = false;
        }
        return rtnVal;
    }

    public void setAudioPath(String audioFileLoc) {
        // assignes the location and file name of the audio voice file recorded for the hotspot
        if (!TextUtils.isEmpty(this.audioPath)) {
            // if the audio file exists, first delete it
            File oldFile = new File(this.audioPath);
            if (oldFile.exists()) {
                // The previous recording is removed from disk before the new location is stored.
                oldFile.delete();
            }
        }
        audioPath = audioFileLoc;
    }

    public String getAudioPath() {
        // returns the location of the audio voice file
        return this.audioPath;
    }

    public void setActivationCount(int activ) {
        // the number of times the hotspot is hit
        activations = activ;
    }

    public void incrementActivations() {
        activations += 1;
    }

    public int getActivationCount() {
        return activations;
    }

    public void setText(String txt) {
        text = txt;
    }

    public String getText() {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        return text;
    }

    public String getHotspotString() {
        if (TextUtils.isEmpty(hotspotString)) {
            return "";
        }
        return hotspotString;
    }

    public void setAction(HotspotAction action) {
        // mark the hotspot with a video action
        videoAction = action;
    }

    public void setAction(String action) {
        // Matching is case-insensitive. Locale.US keeps upper-casing independent of the device
        // language. An unknown name throws IllegalArgumentException.
        videoAction = HotspotAction.valueOf(action.toUpperCase(Locale.US));
    }

    public HotspotAction getAction() {
        return videoAction;
    }

    /**
     * Needs bounds to be present: after unloadHotspot, or before loadHotspot on a string-built
     * hotspot, this throws.
     */
    public Rect getBoundingBox() {
        return bounds.getBounds();
    }

    public boolean containsPoint(Point p) {
        // Determine if the hotspot's bounds contain indicated point
        boolean contains = false;
        // bounds is null after unloadHotspot, and then no point is inside.
        if (bounds != null) {
            contains = bounds.contains(p.x, p.y);
        }
        return contains;
    }

    public Path getPath() {
        return bounds.getBoundaryPath();
    }

    public SerializablePath getGraphicsPath() {
        return path;
    }

    /**
     * Not negated, unlike the hotspot string. Example: a box centred at (400, 300) with w 800 and
     * h 600 gives (0.5, 0.5). A w or h of 0 gives infinity or NaN rather than an exception.
     */
    public PointF getCenterPoint(int w, int h) {
        // returns the x and y coordinates of the center of the bounding box, relative to w and h
        return new PointF((float) this.bounds.getBounds().centerX() / (float) w, (float) this.bounds.getBounds().centerY() / (float) h);
    }

    public String getCenterPointString(int w, int h) {
        // returns the x and y coordinates of the center of the bounding box, relative to w and h
        PointF pnt = getCenterPoint(w, h);
        // Locale.US keeps "." as the decimal mark, so the "," in the result only separates x from
        // y.
        return String.format(Locale.US, "%.6f", pnt.x) + "," + String.format(Locale.US, "%.6f", pnt.y);
    }

    public void Dispose() {
        // get rid of all referenced heavy memory objects, Path, Region, etc.
        unloadHotspot();
        audioPath = null;
        hotspotString = null;
    }

    public static String HotspotToString(Hotspot hotspot, int w, int h, boolean keepSameHotspotString) {
        // convert the path of the supplied hotspot to its stringified form,
        // or keep the current hotspot string if asked to
        if (keepSameHotspotString) {
            // This returns the current string unchanged, which may be null.
            return hotspot.hotspotString;
        }
        try {
            StringBuilder hotString = new StringBuilder();
            int pntCnt = hotspot.path.pointCount();
            Log.i("PlayTalk", "Hotspot.HotspotToString: width=" + w + ", height=" + h + ", path=" + pntCnt + " points");
            ArrayList<float[]> pathPnts = hotspot.path.pathPoints;
            // Example: the point (200, 300) with w 800 and h 600 gives "[-0.250000,-0.500000], ".
            // Every pair, including the last, ends with ", ".
            for (int i = 0; i < pathPnts.size(); i++) {
                // values are made relative to w and h and multiplied by -1.0
                String valueX = String.format(Locale.US, "%.6f", ((double) pathPnts.get(i)[0] / w) * -1.0);
                // Locale.US keeps "." as the decimal mark. A locale comma would clash with the ","
                // that separates x from y when loadHotspot parses.
                String valueY = String.format(Locale.US, "%.6f", ((double) pathPnts.get(i)[1] / h) * -1.0);
                hotString.append("[" + valueX);
                hotString.append("," + valueY + "]" + ", ");
            }
            return hotString.toString();
        } catch (Exception e) {
            Log.i("PlayTalk", "Hotspot.HotspotToString: Error, " + e.getMessage());
            // If the path is missing or formatting fails, the previous string is kept.
            return hotspot.hotspotString;
        }
    }

    public boolean isaKeeper() {
        // A hotspot is valid if there is an audio file associated with it and a hotspot string to use after
        // the hotspot is saved
        boolean rtnval = true;
        // Both a recording and a hotspot string are required, so a hotspot never saved to a string
        // is not kept.
        if (TextUtils.isEmpty(this.audioPath) || TextUtils.isEmpty(hotspotString)) {
            rtnval = false;
        }
        return rtnval;

    }

    public void toLog() {
        Log.i("PlayTalk", "Hotspot: hotspot contents ...");
        Log.i("PlayTalk", ".. action=" + videoAction.toString());
        Log.i("PlayTalk", ".. path=" + (path == null ? "null" : Integer.toString(path.pointCount()) + " points"));
        Log.i("PlayTalk", ".. text=[" + this.text + "]");
        Log.i("PlayTalk", ".. audioPath=" + this.audioPath);
        if (hotspotString != null) {
            Log.i("PlayTalk", ".. hotspotString.length=" + Integer.toString(hotspotString.length()));
            // Only the first 100 characters are logged.
            Log.i("PlayTalk", ".. hotspotString=" + (hotspotString == null ? "null" : hotspotString.substring(0, Math.min(100, hotspotString.length())) + "  ..."));
        } else {
            Log.i("PlayTalk", ".. hotspotString=null");
        }
    }


} // end of class Hotspot
