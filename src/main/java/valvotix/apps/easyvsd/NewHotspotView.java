package valvotix.apps.easyvsd;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;

/**
 * This is the view class for our hotspot code.
 */
public class NewHotspotView extends View {

    private Handler mHandler;
    boolean animateShowing;
    DecodingDictionary decodingDictionary;
    /**
     * Use this boolean to tell the View whether it will have to let non-video hotspots by so that the
     * hotspots underneath can be activated.
     */
    public boolean passNonVideo = false;
    /**
     * Use this to pass along whether the video is playing or not, so we can decide what to do with video-only
     * hotspots.
     */
    public boolean videoPlaying = false;

    /**
     * If this flag is set, all hotspot outlines are drawn and touches draw a new hotspot path.
     */
    public boolean showAllHS = false;
    private PointF circleCenterPoint;
    private float radius;
    private Paint circlePaint;
    private PointF textCenterPoint;
    private float strokeWidthMultiplier;
    private Paint textPaint;
    private int allShown = 0;
    private int currentAlpha = 0;
    private RectF box;
    private boolean tempShow = false;
    private Paint hotspotTextPaint;
    private Paint hotspotTextBoxPaint;
    private RectF startHotspotTextBox;
    private RectF returnHotspotTextBox;
    private RectF finalHotspotTextBox;
    private boolean hotspotTextFillScreen = false;
    private RectF currentHotspotTextBox;
    private boolean closing = false;
    private String hotspotText = "";
    private float startFontSize = 0;
    private float currentFontSize;
    private float startBorder = 0;
    private float currentBorder;
    private float finalFontSize = 96;
    private float finalFontSizePref = 96;
    private float finalBorder = 50;
    private long animationDuration = 500000000;

    /**
     * This var contains our registered listeners.
     */
    ArrayList<NewHotspotViewListener> listeners = new ArrayList<>();
    /**
     * The page whose current pause point hotspots are drawn.
     */
    private ActivityPage currentPage;
    private boolean showText = false;
    private boolean showVideoHotspots = false;

    /**
     * Decoding dictionary stuff.
     */
    private boolean decodingEnabled = false;


    /**
     * SharedPreferences holds registered listeners only weakly, so this field keeps the listener
     * alive as long as the view.
     */
    SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if (key.equalsIgnoreCase("temp_show_hotspots")) {
                tempShow = prefs.getBoolean("temp_show_hotspots", false);
            } else if (key.equalsIgnoreCase("allow_hotspot_text")) {
                showText = prefs.getBoolean("allow_hotspot_text", false);
            } else if (key.equalsIgnoreCase("enableVideoControlHotspots")) {
                // Video control hotspots are always kept hidden.
                showVideoHotspots = false;
            } else if (key.equalsIgnoreCase("hotspot_text_animation_time")) {
                // The preference is a string of nanoseconds parsed as an int. It must be numeric
                // and at most Integer.MAX_VALUE, about 2.1 seconds; anything else throws
                // NumberFormatException.
                animationDuration = Integer.parseInt(prefs.getString("hotspot_text_animation_time", "500000000"));
            } else if (key.equalsIgnoreCase("hotspot_text_font_size")) {
                finalFontSizePref = Float.parseFloat(prefs.getString("hotspot_text_font_size", "96"));
            } else if (key.equalsIgnoreCase("hotspot_text_fill_screen")) {
                hotspotTextFillScreen = prefs.getBoolean("hotspot_text_fill_screen", false);
            } else if (key.equalsIgnoreCase("decoding_enabled")) {
                decodingEnabled = prefs.getBoolean("decoding_enabled", false);
            } else if (key.equalsIgnoreCase("background_color")) {
                backgroundColor = prefs.getInt("background_color", Color.BLACK);
            } else if (key.equalsIgnoreCase("foreground_color")) {
                foregroundColor = prefs.getInt("foreground_color", Color.YELLOW);
            }
        }
    };
    int backgroundColor = Color.BLACK;
    private int foregroundColor = Color.YELLOW;
    private Paint animNotCurrTextPaint;
    private Paint animCurrTextPaint;
    private Paint animPrevTextPaint;
    private DecodingItem currentWord = null;
    private float maxAlpha = 255;
    private float minAlpha = 65;
    private float maxFont = 144;
    private float minFont = 10;
    private float notCurrAlpha = 65;
    private float currAlpha = 65;
    private float prevAlpha = maxAlpha;
    private int animationState = 0;
    private int[] v5AnimationDurations = {0, 500, 1000, 500, 1000, 500, 1000, 1000, 1000, 250, 250, 250, 250, 250, 250, 1750, 1000, 1000};
    private long v5AnimationInterval = 25;
    private long nanoMultiplier = 1000000;
    private long animateElapsedTime = 0;
    private long animateStartTime = 0;
    private boolean stopUpdate = true;
    long startTime;
    long elapsedTime;
    private Runnable mUpdate = new Runnable() {
        @Override
        public void run() {
            Log.d("Decoding", "mUpdate: " + stopUpdate);
            // close() sets closing, so the next pending run disposes the view instead of
            // reposting.
            if (closing) {
                dispose();
            } else {
                if (!TextUtils.isEmpty(hotspotText) && currentHotspotTextBox != null) {
                    long endTime = System.nanoTime();
                    elapsedTime = endTime - startTime;
                    // Determine how far we are between the start and the end.
                    if (elapsedTime < animationDuration) {
                        if (animateShowing) {
                            // Linear interpolation from the start box to the final box. At
                            // 250,000,000 of 500,000,000 ns each edge is halfway, and the font has
                            // grown from startFontSize 0 to 48 for the default 96.
                            float left = startHotspotTextBox.left + (finalHotspotTextBox.left - startHotspotTextBox.left) * elapsedTime / animationDuration;
                            float right = startHotspotTextBox.right + (finalHotspotTextBox.right - startHotspotTextBox.right) * elapsedTime / animationDuration;
                            float top = startHotspotTextBox.top + (finalHotspotTextBox.top - startHotspotTextBox.top) * elapsedTime / animationDuration;
                            float bottom = startHotspotTextBox.bottom + (finalHotspotTextBox.bottom - startHotspotTextBox.bottom) * elapsedTime / animationDuration;
                            float fontSize = startFontSize + (finalFontSize - startFontSize) * elapsedTime / animationDuration;
                            float border = startBorder + (finalBorder - startBorder) * elapsedTime / animationDuration;
                            currentHotspotTextBox = new RectF(left, top, right, bottom);
                            currentFontSize = fontSize;
                            currentBorder = border;
                            hotspotTextPaint.setTextSize(currentFontSize);
                            animPrevTextPaint.setTextSize(currentFontSize);
                            animCurrTextPaint.setTextSize(currentFontSize);
                            animNotCurrTextPaint.setTextSize(currentFontSize);
                        } else {
                            // Closing runs the other way, from the final box towards the zero-size
                            // box at the return rectangle's center.
                            float left = finalHotspotTextBox.left + (returnHotspotTextBox.left - finalHotspotTextBox.left) * elapsedTime / animationDuration;
                            float right = finalHotspotTextBox.right + (returnHotspotTextBox.right - finalHotspotTextBox.right) * elapsedTime / animationDuration;
                            float top = finalHotspotTextBox.top + (returnHotspotTextBox.top - finalHotspotTextBox.top) * elapsedTime / animationDuration;
                            float bottom = finalHotspotTextBox.bottom + (returnHotspotTextBox.bottom - finalHotspotTextBox.bottom) * elapsedTime / animationDuration;
                            float fontSize = finalFontSize + (startFontSize - finalFontSize) * elapsedTime / animationDuration;
                            float border = finalBorder + (startBorder - finalBorder) * elapsedTime / animationDuration;
                            currentHotspotTextBox = new RectF(left, top, right, bottom);
                            currentFontSize = fontSize;
                            currentBorder = border;
                            hotspotTextPaint.setTextSize(currentFontSize);
                            animPrevTextPaint.setTextSize(currentFontSize);
                            animCurrTextPaint.setTextSize(currentFontSize);
                            animNotCurrTextPaint.setTextSize(currentFontSize);
                        }
                        invalidate();

                        if (!stopUpdate) {
                            // The runnable reposts itself every v5AnimationInterval ms (25) until
                            // stopUpdate is set. drawText, hideText and setHotspotInfo post it
                            // only while stopUpdate was true, so just one chain runs.
                            mHandler.postDelayed(this, v5AnimationInterval);
                        }
                    } else {
                        // A startTime of 0 marks the box animation as finished, and onDraw reads
                        // it to decide whether the update loop may stop. It also keeps later ticks
                        // in this branch, since the elapsed time stays huge.
                        startTime = 0;
                        if (animateShowing) {
                            currentHotspotTextBox = finalHotspotTextBox;
                            currentBorder = finalBorder;
                            currentFontSize = finalFontSize;
                            hotspotTextPaint.setTextSize(currentFontSize);
                            animPrevTextPaint.setTextSize(currentFontSize);
                            animCurrTextPaint.setTextSize(currentFontSize);
                            animNotCurrTextPaint.setTextSize(currentFontSize);
                        } else {
                            // Emptying hotspotText sends later ticks to the idle branch below and
                            // stops onDraw from calling drawV5.
                            hotspotText = "";
                            currentFontSize = startFontSize;
                            currentBorder = startBorder;
                            startHotspotTextBox = null;
                            currentHotspotTextBox = null;
                            finalHotspotTextBox = null;
                        }
                        // The sounding-out sequence advances only once the box has fully opened,
                        // and then on every tick.
                        animateV5();
                        invalidate();
                        if (!stopUpdate) {
                            mHandler.postDelayed(this, v5AnimationInterval);
                        }
                    }
                } else {
                    invalidate();
                    if (!stopUpdate) {
                        mHandler.postDelayed(this, v5AnimationInterval);
                    }
                }
            }
        }
    };

    public NewHotspotView(Context c, AttributeSet attrs) {
        super(c, attrs);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);

        tempShow = prefs.getBoolean("temp_show_hotspots", false);
        showText = prefs.getBoolean("allow_hotspot_text", false);
        // Video control hotspots are always kept hidden.
        showVideoHotspots = false;
        animationDuration = Integer.parseInt(prefs.getString("hotspot_text_animation_time", "500000000"));
        finalFontSizePref = Float.parseFloat(prefs.getString("hotspot_text_font_size", "96"));
        hotspotTextFillScreen = prefs.getBoolean("hotspot_text_fill_screen", false);
        decodingEnabled = prefs.getBoolean("decoding_enabled", false);
        backgroundColor = prefs.getInt("background_color", Color.BLACK);
        foregroundColor = prefs.getInt("foreground_color", Color.YELLOW);
        prefs.registerOnSharedPreferenceChangeListener(prefListener);

        // Calculate what the multiplier is for the stroke width, which is based on the screen size.
        DisplayMetrics metrics = c.getResources().getDisplayMetrics();
        int screenWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
        // Stroke widths scale with the longer screen side relative to 2560 px. A 1920 px side
        // gives 0.75, so the 10 px outline becomes 7.5 px.
        strokeWidthMultiplier = (float) screenWidth / 2560;

        // Get ready to read the decoding dictionary file.
        File path = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "Decoding");
        // The dictionary is read from Decoding/decoding_word_list.csv under the public DCIM
        // directory; refreshDecodingDictionary builds the same path.
        String dictFilePath = path.getPath() + File.separator + "decoding_word_list.csv";
        decodingDictionary = new DecodingDictionary(dictFilePath);
    }

    public void addHotspotViewListener(NewHotspotViewListener hsvl) {
        listeners.add(hsvl);
    }

    /**
     * Check if a word is in the decoding dictionary
     *
     * @param word the word to look up
     * @return true if hotspot text and decoding are enabled and the dictionary contains the word
     */
    public boolean isWordInDecodingDictionary(String word) {
        // Both the hotspot text and the decoding preferences must be on, and the dictionary must
        // hold the word.
        if (!TextUtils.isEmpty(word) && showText && decodingEnabled && decodingDictionary != null && decodingDictionary.containsWord(word)) {
            return true;
        }

        return false;
    }

    public boolean refreshDecodingDictionary() {
        File path = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "Decoding");
        String dictFilePath = path.getPath() + File.separator + "decoding_word_list.csv";
        decodingDictionary = new DecodingDictionary(dictFilePath);

        // The field was just given a new object, so this returns true.
        return decodingDictionary != null;
    }

    /**
     * Call this to set whether to show all hotspots or not
     *
     * @param set - boolean to determine if we show the hotspots or not.
     */
    public void setShowAllHotspots(boolean set) {
        Log.d("HotspotInfo", "showAllHotspots: " + set);
        showAllHS = set;
        // A loop already running is not started a second time.
        boolean wasStopped = stopUpdate;
        // The loop stops unless drawing mode is on, or temporary showing is on with the fade
        // counter below 100.
        if ((!showAllHS && (!tempShow || allShown >= 100))) {
            stopUpdate = true;
        } else {
            stopUpdate = false;
        }

        if (showAllHS && wasStopped) {
            if (mHandler == null) {
                mHandler = new Handler();
            }
            mHandler.post(mUpdate);
        }
        invalidate();
    }

    /**
     * Used to inform this view about the current page, so it can update itself and draw the
     * current set of hotspots.
     *
     * @param newPage      Input ActivityPage
     * @param forceRestart boolean to determine if we should reset the hotspot restart
     */
    public void setHotspotInfo(ActivityPage newPage, boolean forceRestart) {
        Log.d("HotspotInfo", "setHotspotInfo: " + (newPage == null ? "page = null" : newPage.getCurrentPausePoint().getHotspotCount() + " hotspots"));
        currentPage = newPage;
        // Make sure we don't continue drawing if the touchEvent set beingDrawn to something.
        beingDrawn = null;
        // Now reset the paints to make sure they match our preferences.
        InitializePaint();
        // forceRestart resets the outline fade to frame 0 and drops any text box without
        // animating.
        if (forceRestart) {
            allShown = 0;
            currentAlpha = 0;
            hideText(false);
            if (stopUpdate) {
                if (mHandler == null) {
                    mHandler = new Handler();
                }
                stopUpdate = false;
                mHandler.post(mUpdate);
            }
        }
        invalidate();
    }

    /**
     * The view disposes the page it was given and drops its listeners; afterwards mHandler is
     * null.
     */
    public void dispose() {
        if (currentPage != null) {
            currentPage.Dispose();
            currentPage = null;
        }
        if (beingDrawn != null) {
            beingDrawn.clear();
            beingDrawn = null;
        }
        paint = null;
        mHandler = null;

        listeners.clear();
    }

    public void close() {
        closing = true;
        dispose();
    }

    public void drawText(String text, Rect box, Rect returnBox) {
        // Get the text bounds
        Rect bounds = new Rect();

        // Zero-size rectangles at the centers of the hotspot and the return rectangle: the box
        // opens from the first and collapses into the second.
        startHotspotTextBox = new RectF(box.centerX(), box.centerY(), box.centerX(), box.centerY());
        returnHotspotTextBox = new RectF(returnBox.centerX(), returnBox.centerY(), returnBox.centerX(), returnBox.centerY());
        currentHotspotTextBox = startHotspotTextBox;
        finalFontSize = finalFontSizePref;
        hotspotTextPaint.setTextSize(finalFontSize);
        animPrevTextPaint.setAlpha((int) prevAlpha);
        animPrevTextPaint.setTextSize(finalFontSize);
        animCurrTextPaint.setAlpha((int) currAlpha);
        animCurrTextPaint.setTextSize(finalFontSize);
        animNotCurrTextPaint.setTextSize(finalFontSize);
        // Bounds are measured at the final font size because the final box is sized for the fully
        // grown text.
        hotspotTextPaint.getTextBounds(text, 0, text.length(), bounds);
        hotspotTextPaint.setTextAlign(Paint.Align.CENTER);
        if (hotspotTextFillScreen) {
            // Let's try "filling" the entire screen if we can.
            finalHotspotTextBox = new RectF(0, 0, getWidth(), getHeight());

            boolean fontTooBig = true;

            while (fontTooBig) {
                // Shrinks by 4 at a time until the text fits inside four borders of margin on each
                // axis; with the default 50 that is 200 px less than the view's width and height.
                if (bounds.width() >= (getWidth() - (finalBorder * 4)) || bounds.height() >= (getHeight() - (finalBorder * 4))) {
                    // Shrink the font until the text fits inside the borders.
                    finalFontSize -= 4;
                    hotspotTextPaint.setTextSize(finalFontSize);
                    animPrevTextPaint.setTextSize(finalFontSize);
                    animCurrTextPaint.setTextSize(finalFontSize);
                    animNotCurrTextPaint.setTextSize(finalFontSize);
                    hotspotTextPaint.getTextBounds(text, 0, text.length(), bounds);
                } else {
                    fontTooBig = false;
                }
            }
        } else {
            // See if the current hotspot will let us draw the text below it without running off the screen.
            int x = box.centerX() - (bounds.width() / 2), y = (int) (box.bottom + finalBorder);
            // Centers the text under the hotspot, then clamps it so the box with its border stays
            // on screen horizontally.
            if (x + bounds.width() + finalBorder > getWidth()) {
                // Move x so that the text box ends up inside the screen
                x = (int) (getWidth() - bounds.width() - finalBorder);
            } else if (x - finalBorder < 0) {
                x = (int) finalBorder;
            }
            // If the box would run off the bottom it moves above the hotspot, and if that runs off
            // the top it is pinned to the bottom edge.
            if (y + bounds.height() + finalBorder > getHeight()) {
                y = (int) (box.top - bounds.height() - finalBorder);
                if (y < 0) {
                    y = (int) (getHeight() - bounds.height() - finalBorder);
                }
            }

            // Now set up the rectangle we can use to draw on the screen.
            finalHotspotTextBox = new RectF(x - finalBorder, y - finalBorder, x + bounds.width() + finalBorder, y + bounds.height() + finalBorder);
        }
        // Text starts at startFontSize with no border, so it grows out of the hotspot's center
        // during the open animation.
        currentFontSize = startFontSize;
        currentBorder = startBorder;
        hotspotTextPaint.setTextSize(currentFontSize);
        animPrevTextPaint.setTextSize(currentFontSize);
        animCurrTextPaint.setTextSize(currentFontSize);
        animNotCurrTextPaint.setTextSize(currentFontSize);
        hotspotText = text;
        // Only words found while decoding is enabled are sounded out; other text is shown whole at
        // full alpha.
        if (isWordInDecodingDictionary(hotspotText)) {
            currentWord = decodingDictionary.getDecodeItem(hotspotText);
            currAlpha = minAlpha;
            animationState = 0;
        } else {
            currentWord = null;
            currAlpha = maxAlpha;
            animationState = 0;
        }

        // Restarts the open animation; the update loop is started only if it is not already
        // running.
        startTime = System.nanoTime();
        animateShowing = true;

        if (stopUpdate) {
            if (mHandler == null) {
                mHandler = new Handler();
            }
            stopUpdate = false;
            mHandler.post(mUpdate);
        }
    }

    public void hideText(boolean animate) {
        if (animate) {
            startTime = System.nanoTime();
            animateShowing = false;
            if (stopUpdate) {
                if (mHandler == null) {
                    mHandler = new Handler();
                }
                stopUpdate = false;
                mHandler.post(mUpdate);
            }
        } else {
            hotspotText = "";
            currentFontSize = startFontSize;
            currentBorder = startBorder;
            startHotspotTextBox = null;
            currentHotspotTextBox = null;
            finalHotspotTextBox = null;
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // If the view is not enabled, bypass the following code and let the base class handle the event.
        if (!super.isEnabled()) {
            return super.onTouchEvent(event);
        }

        // Should we pass this event on if it isn't on some part of the picture?
        float[] coords = {event.getX(), event.getY()};
        // While passNonVideo is set and no video plays, a touch outside every hotspot returns
        // false so the views underneath receive it.
        if (passNonVideo && !videoPlaying && currentPage != null && currentPage.getCurrentPausePoint() != null) {
            // Let's check to see if this touch is within the path of any hotspot.
            if (currentPage.getCurrentPausePoint().getHotspotContaining(new Point((int) coords[0], (int) coords[1]), true) == null) {
                // Let's pass this on to whatever is "beneath" it...
                return false;
            }
        }

        // getAction is not masked, so multi-touch pointer actions fall to the default case and
        // reach the base class.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // This will start a new path (hotspot) that can be
                // easily transferred to a different activity.
                if (showAllHS) {
                    beingDrawn = new SerializablePath();
                    beingDrawn.addPathPoint(coords);
                    Log.i("PlayTalk", "NewHotspotView.onTouchDown: beingDrawn has " + Integer.toString(beingDrawn.pointCount()) + " points.");
                } else {
                    // Report the touched point to the listeners.
                    for (NewHotspotViewListener l : listeners) {
                        // Outside drawing mode, listeners get the touched point together with
                        // beingDrawn as it stands, which is null after setHotspotInfo.
                        l.onHotspotEnded(beingDrawn, coords);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Add the point to the current path being drawn, unless there is no current
                // path... in which case, start one.
                if (showAllHS) {
                    // In drawing mode, a move without a preceding down starts a new path.
                    if (beingDrawn == null) {
                        beingDrawn = new SerializablePath();
                    }
                    beingDrawn.addPathPoint(coords);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Finish off the path being drawn w/ this last point, then send it to the activity
                // for the activity to decide what to do w/ it.
                if (showAllHS) {
                    if (beingDrawn == null) {
                        beingDrawn = new SerializablePath();
                    }
                    beingDrawn.addPathPoint(coords);
                    Log.i("PlayTalk", "NewHotspotView.onTouchUp: beingDrawn has " + Integer.toString(beingDrawn.pointCount()) + " points.");

                    // Get the first point, then update the path with that point so that the
                    // path will be closed.
                    float[] p = beingDrawn.getFirstPoint();
                    // Repeating the first point closes the path; listeners receive that first
                    // point, not the release point.
                    beingDrawn.addPathPoint(p);
                    // Then pass it along.
                    for (NewHotspotViewListener l : listeners) {
                        l.onHotspotEnded(beingDrawn, p);
                    }
                }
                break;
            default:
                return super.onTouchEvent(event);
        }

        // If we made it to here, we want to say the event was consumed.
        return true;
    }

    /**
     * Call this clear the path "beingDrawn" by clearing its path.
     * This should be called when we're ready to start on a new path after having used the current one.
     */
    public void clearCurrentPath() {
        if (beingDrawn != null) {
            beingDrawn.clear();
        }
    }

    private Paint paint;
    private SerializablePath beingDrawn;

    private void InitializePaint() {
        paint = new Paint();
        paint.setDither(true);
        paint.setColor(0xff00ffff);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(10 * strokeWidthMultiplier);

        // Setup hotspot text paints.
        hotspotTextPaint = new Paint();
        hotspotTextPaint.setDither(true);
        hotspotTextPaint.setColor(foregroundColor);
        hotspotTextPaint.setTextSize(96);

        hotspotTextBoxPaint = new Paint();
        hotspotTextBoxPaint.setDither(true);
        hotspotTextBoxPaint.setStyle(Paint.Style.FILL);
        hotspotTextBoxPaint.setColor(backgroundColor);

        box = new RectF();

        // Setup the paint for the circles.
        circlePaint = new Paint();
        circlePaint.setColor(0xffff00ff);
        circlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        circlePaint.setStrokeJoin(Paint.Join.ROUND);
        circlePaint.setStrokeCap(Paint.Cap.ROUND);
        circlePaint.setStrokeWidth(4);
        circleCenterPoint = new PointF(0, 0);
        radius = 35;

        // Setup the paint and point for the circles' text.
        textPaint = new Paint();
        textPaint.setDither(true);
        textPaint.setColor(0xff000000);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(45);
        textPaint.setStyle(Paint.Style.FILL);
        textCenterPoint = new PointF(0, 0);

        // Setup the notCurrentAlphabet paint.
        animNotCurrTextPaint = new Paint();
        animNotCurrTextPaint.setDither(true);
        // Letters that are not current use the foreground color at alpha 65 of 255, about a
        // quarter.
        animNotCurrTextPaint.setColor(Color.argb((int) notCurrAlpha, Color.red(foregroundColor), Color.green(foregroundColor), Color.blue(foregroundColor)));
        animNotCurrTextPaint.setTextSize(maxFont);

        // Setup the currentAlphabet paint.
        animCurrTextPaint = new Paint();
        animCurrTextPaint.setDither(true);
        animCurrTextPaint.setColor(Color.argb((int) currAlpha, Color.red(foregroundColor), Color.green(foregroundColor), Color.blue(foregroundColor)));
        animCurrTextPaint.setTextSize(maxFont);

        // Setup the previousAlphabet paint.
        animPrevTextPaint = new Paint();
        animPrevTextPaint.setDither(true);
        animPrevTextPaint.setColor(Color.argb((int) prevAlpha, Color.red(foregroundColor), Color.green(foregroundColor), Color.blue(foregroundColor)));
        animPrevTextPaint.setTextSize(maxFont);
    }

    @Override
    public void onDraw(Canvas canvas) {

        if (canvas == null) return;
        // A NullPointerException while drawing, such as from a page without a current pause point,
        // is logged and ends this frame early.
        try {
            // dispose clears paint, so the next draw rebuilds all paints from the current
            // preferences.
            if (paint == null) {
                InitializePaint();
            }
            SerializablePath hsPath;
            // Draw the hotspots of the current pause point, then the path being drawn on top of them.
            if (currentPage != null) {

                for (Hotspot h : currentPage.getCurrentPausePoint().getHotspots()) {
                    if (h != null) {
                        hsPath = h.getGraphicsPath();
                        if (hsPath != null) {
                            hsPath.computeBounds(box, true);
                            // Define the center for our circle, and where we should write those circles' body.
                            circleCenterPoint.set(box.centerX(), box.centerY());
                            // The baseline is lowered by a third of the current text size so the
                            // symbol sits roughly on the circle's center.
                            textCenterPoint.set(box.centerX(), (box.centerY() + (float) (textPaint.getTextSize() / 3.0)));
                            switch (h.getAction()) {
                                case VIDEO_PLAY:
                                    // showVideoHotspots is never set true, so video control
                                    // hotspots draw nothing.
                                    if (showVideoHotspots) {
                                        // Half the shorter side of the hotspot bounds, so the
                                        // circle fits inside them.
                                        radius = Math.min(box.width() / 2, box.height() / 2);
                                        textPaint.setTextSize(radius * 1.3f);

                                        // Draw the circles
                                        canvas.drawCircle(circleCenterPoint.x, circleCenterPoint.y, radius, circlePaint);
                                        // Draw the ">" symbol.
                                        canvas.drawText(">", textCenterPoint.x, textCenterPoint.y, textPaint);
                                    }
                                    break;

                                case VIDEO_RESTART:
                                    if (showVideoHotspots) {
                                        radius = Math.min(box.width() / 2, box.height() / 2);
                                        textPaint.setTextSize(radius * 1.3f);

                                        // Draw the circles
                                        canvas.drawCircle(circleCenterPoint.x, circleCenterPoint.y, radius, circlePaint);
                                        // Draw a "<<<" symbol.
                                        canvas.drawText("<<<", textCenterPoint.x, textCenterPoint.y, textPaint);
                                    }
                                    break;

                                case VIDEO_SKIPBACK:
                                    if (showVideoHotspots) {
                                        radius = Math.min(box.width() / 2, box.height() / 2);
                                        textPaint.setTextSize(radius * 1.3f);

                                        // Draw the circles
                                        canvas.drawCircle(circleCenterPoint.x, circleCenterPoint.y, radius, circlePaint);
                                        // Draw a "<<" symbol.
                                        canvas.drawText("<<", textCenterPoint.x, textCenterPoint.y, textPaint);
                                    }
                                    break;

                                case VIDEO_SKIPFWD:
                                    if (showVideoHotspots) {
                                        radius = Math.min(box.width() / 2, box.height() / 2);
                                        textPaint.setTextSize(radius * 1.3f);
                                        // Draw the circles
                                        canvas.drawCircle(circleCenterPoint.x, circleCenterPoint.y, radius, circlePaint);
                                        // Draw a ">>" symbol.
                                        canvas.drawText(">>", textCenterPoint.x, textCenterPoint.y, textPaint);
                                    }
                                    break;

                                case NOT_VIDEO:
                                    // Draw the hotspot regions.
                                    if (showAllHS || (tempShow && allShown < 100)) {

                                        if (showAllHS) {
                                            paint.setAlpha(255);
                                        } else {
                                            paint.setAlpha(currentAlpha);
                                        }
                                        canvas.drawPath(hsPath, paint);
                                    }
                                    break;
                            }

                        }
                    }
                }

                // allShown counts onDraw frames and stops at 41, so the fade below runs once per
                // restart and then leaves the outlines at alpha 0.
                if (allShown <= 40) {
                    allShown++;
                }
                // Fade the hotspot outlines in, hold them, then fade them out.
                if (allShown < 10) {
                    // At 25 per frame the alpha reaches 225 by frame 9, and frame 10 snaps it to
                    // 255. Frames 11 to 30 hold it, frames 31 to 39 lower it to 30, and frame 40
                    // sets 0. Each frame draws with the alpha left by the previous one, so the
                    // first frame draws at 0.
                    currentAlpha += 25;
                } else if (allShown == 10) {
                    currentAlpha = 255;
                } else if (allShown > 30 && allShown < 40) {
                    currentAlpha -= 25;
                } else if (allShown == 40) {
                    currentAlpha = 0;
                    // Once the fade ends, the update loop may stop only when nothing else needs
                    // frames: no drawing mode, no running box animation and no word being sounded
                    // out.
                    if (!showAllHS && startTime == 0 && currentWord == null) {
                        stopUpdate = true;
                    } else {
                        stopUpdate = false;
                    }
                }
                if (beingDrawn != null) {
                    paint.setAlpha(255);
                    canvas.drawPath(beingDrawn, paint);
                }

                if (showText && !TextUtils.isEmpty(hotspotText)) {
                    drawV5(canvas);
                } else {
                    // After the fade, with no text shown, the loop keeps running only for drawing
                    // mode or a decoding word.
                    if (allShown > 40 && startTime == 0) {
                        if (showAllHS || currentWord != null) {
                            stopUpdate = false;
                        } else {
                            stopUpdate = true;
                        }
                    }
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void drawV5(Canvas canvas) {
        // Draw the text box background.
        canvas.drawRect(currentHotspotTextBox, hotspotTextBoxPaint);
        Log.d("Decoding", "drawV5: currAlpha-" + currAlpha + ", prevAlpha-" + prevAlpha + ", animationState-" + animationState);
        // The letter drawing below reads phonemes 0 and 1 unconditionally, so a word with a
        // pronunciation must have at least two; a third is drawn only if present.
        if (currentWord != null && currentWord.hasPronounciation()) {
            animCurrTextPaint.setAlpha((int) currAlpha);
            animPrevTextPaint.setAlpha((int) prevAlpha);
            // Calculate a center point for the text we want to draw.
            float center = currentHotspotTextBox.right - (currentHotspotTextBox.width() / 2) - (animCurrTextPaint.measureText(currentWord.getWord()) / 2);
            // Baseline at the box's vertical center plus half the font size.
            float y = currentHotspotTextBox.bottom - (currentHotspotTextBox.height() / 2) + (currentFontSize / 2);

            // States 2, 3, 9 and 10 highlight the first letter; 4, 5, 11 and 12 the second, with
            // the first at previous alpha; 6, 7 and 13 to 15 the third. Other states show the
            // whole word.
            switch(animationState) {
                case 2: // First letter is the current one.
                case 3:
                case 9:
                case 10:
                    canvas.drawText(currentWord.getPhonemeLetters(0), center, y, animCurrTextPaint);
                    // Draw the second letter in nonCurrentAlpha (and possibly third letter if there is one)
                    canvas.drawText(currentWord.getPhonemeLetters(1), center + animCurrTextPaint.measureText(currentWord.getPhonemeLetters(0)), y, animNotCurrTextPaint);
                    if (currentWord.getPhonemeCount() > 2) {
                        canvas.drawText(currentWord.getPhonemeLetters(2), center + animCurrTextPaint.measureText(currentWord.getPhonemeLetters(0) + currentWord.getPhonemeLetters(1)), y, animNotCurrTextPaint);
                    }
                    break;

                case 4: // Second letter is the current one.
                case 5:
                    canvas.drawText(currentWord.getPhonemeLetters(0), center, y, animPrevTextPaint);
                    // Draw the second letter in currentAlpha (and possibly third letter in nonCurrentAlpha)
                    canvas.drawText(currentWord.getPhonemeLetters(1), center + animCurrTextPaint.measureText(currentWord.getPhonemeLetters(0)), y, animCurrTextPaint);
                    if (currentWord.getPhonemeCount() > 2) {
                        canvas.drawText(currentWord.getPhonemeLetters(2), center + animCurrTextPaint.measureText(currentWord.getPhonemeLetters(0) + currentWord.getPhonemeLetters(1)), y, animNotCurrTextPaint);
                    }
                    break;

                case 6: // Third letter is the current one.
                case 7:
                    canvas.drawText(currentWord.getPhonemeLetters(0), center, y, animPrevTextPaint);
                    // Draw the second letter in previousAlpha (and possibly third letter in currentAlpha)
                    canvas.drawText(currentWord.getPhonemeLetters(1), center + animCurrTextPaint.measureText(currentWord.getPhonemeLetters(0)), y, animPrevTextPaint);
                    if (currentWord.getPhonemeCount() > 2) {
                        canvas.drawText(currentWord.getPhonemeLetters(2), center + animCurrTextPaint.measureText(currentWord.getPhonemeLetters(0) + currentWord.getPhonemeLetters(1)), y, animCurrTextPaint);
                    }
                    break;

                case 11: // Second letter is the current one.
                case 12:
                    canvas.drawText(currentWord.getPhonemeLetters(0), center, y, animPrevTextPaint);
                    // Draw the second letter in currentAlpha (and possibly third letter in nonCurrentAlpha)
                    canvas.drawText(currentWord.getPhonemeLetters(1), center + animCurrTextPaint.measureText(currentWord.getPhonemeLetters(0)), y, animCurrTextPaint);
                    if (currentWord.getPhonemeCount() > 2) {
                        canvas.drawText(currentWord.getPhonemeLetters(2), center + animCurrTextPaint.measureText(currentWord.getPhonemeLetters(0) + currentWord.getPhonemeLetters(1)), y, animNotCurrTextPaint);
                    }
                    break;
                case 13: // Third letter is the current one.
                case 14:
                case 15:
                    canvas.drawText(currentWord.getPhonemeLetters(0), center, y, animPrevTextPaint);
                    // Draw the second letter in previousAlpha (and possibly third letter in currentAlpha)
                    canvas.drawText(currentWord.getPhonemeLetters(1), center + animCurrTextPaint.measureText(currentWord.getPhonemeLetters(0)), y, animPrevTextPaint);
                    if (currentWord.getPhonemeCount() > 2) {
                        canvas.drawText(currentWord.getPhonemeLetters(2), center + animCurrTextPaint.measureText(currentWord.getPhonemeLetters(0) + currentWord.getPhonemeLetters(1)), y, animCurrTextPaint);
                    }
                    break;

                case 0: // Drawing plain complete word.
                case 1:
                case 8:
                default:
                    canvas.drawText(currentWord.getWord(), center, y, animCurrTextPaint);
                    break;
            }
        } else {
            canvas.drawText(hotspotText, currentHotspotTextBox.right - (currentHotspotTextBox.width() / 2) - hotspotTextBoxPaint.measureText(hotspotText),
                    currentHotspotTextBox.bottom - (currentHotspotTextBox.height() / 2) + (currentFontSize / 2), hotspotTextPaint);
        }
    }

    /**
     * This method handles the progression through the screen as we read or sound out each word.
     */
    private void animateV5() {
        long currTimeNano = System.nanoTime();
        animateElapsedTime = currTimeNano - animateStartTime;
        Log.d("Decoding", "animateV5: animationState-" + animationState + ", animateElapsedTime-" + animateElapsedTime +
                ", animationDuration-" + (v5AnimationDurations[animationState] * nanoMultiplier) );
        // Animate through the word.
        if (currentWord != null && currentWord.hasPronounciation()) {

            // A negative state counts as zero duration and advances at once.
            int currentAnimationDuration = animationState < 0 ? 0 : v5AnimationDurations[animationState];

            // v5AnimationDurations holds milliseconds while animateElapsedTime is in nanoseconds,
            // so durations are scaled by nanoMultiplier; 500 ms compares against 500,000,000 ns.
            if (animationState >= 0 && animateElapsedTime < (currentAnimationDuration * nanoMultiplier)) {
                // Per-tick alpha step, sized so the fade covers minAlpha to maxAlpha over the
                // whole state when ticks arrive every v5AnimationInterval ms. For a 500 ms state
                // that is 190 * 25 / 500 = 9.5 per tick over 20 ticks; for a 250 ms state it is 19
                // per tick.
                double newAlpha = (maxAlpha - minAlpha) * ((float) v5AnimationInterval / currentAnimationDuration);
                switch(animationState) {
                    case 2:
                    case 4:
                    case 6:
                    case 9:
                    case 11:
                    case 13:
                        currAlpha += newAlpha; // Fading in.
                        break;
                    case 8:
                        currAlpha -= newAlpha; // Fading out.
                        break;
                    default:
                        break;
                }
            } else {
                // This animation has completed its run. Start the next one.
                animateStartTime = currTimeNano;
                elapsedTime = 0;
                // Duration in ms of the state about to start. It is handed to the audio listener
                // with the sound, and is 0 past the end of the table.
                int nextDuration = animationState + 1 < v5AnimationDurations.length ? v5AnimationDurations[animationState + 1] : 0;

                switch(animationState) {
                    // State 0 has zero duration, so it ends on the first tick and dims the word
                    // before the first phoneme.
                    case 0: // Plain complete word.
                        currAlpha = minAlpha;
                        break;
                    case 1: // Play the first phoneme sound.
                        for (NewHotspotViewListener l : listeners) {
                            // A phoneme's sound is played as its state ends, while the next state
                            // fades that letter in.
                            l.onPlayAudio(decodingDictionary.getPathForSound(currentWord.getPhonemeSound(0)), nextDuration);
                        }
                        currAlpha = minAlpha;
                        break;
                    case 2:
                    case 4:
                    case 6:
                    case 7:
                        // Fully fade in the current letters.
                        prevAlpha = currAlpha = maxAlpha; // Full Alpha.
                        break;
                    case 3: // Play the second phoneme sound.
                        for (NewHotspotViewListener l : listeners) {
                            l.onPlayAudio(decodingDictionary.getPathForSound(currentWord.getPhonemeSound(1)), nextDuration);
                        }
                        prevAlpha = maxAlpha;
                        currAlpha = minAlpha;
                        break;
                    case 5: // Play the third phoneme sound, if there is one.
                        prevAlpha = maxAlpha; // Full Alpha.

                        // With only two phonemes, setting 7 makes the increment below move
                        // straight to state 8, skipping the third-letter states 6 and 7.
                        if (currentWord.getPhonemeCount() == 2 && animationState == 5) {
                            animationState = 7; // Skip ahead, there is no third phoneme.
                            currAlpha = maxAlpha;
                        } else {
                            for (NewHotspotViewListener l : listeners) {
                                l.onPlayAudio(decodingDictionary.getPathForSound(currentWord.getPhonemeSound(2)), nextDuration);
                            }
                            currAlpha = minAlpha;
                        }

                        break;
                    case 8: // Play the whole word.
                        for (NewHotspotViewListener l : listeners) {
                            // Index animationState + 1 is 9 here, always inside the table.
                            l.onPlayAudio(currentWord.getWordAudio(), v5AnimationDurations[animationState + 1]);
                        }
                        currAlpha = minAlpha;
                        break;
                    case 9:
                    case 11:
                    case 13:
                    case 14:
                        currAlpha = maxAlpha; // Full Alpha
                        break;
                    case 10:
                    case 12:
                        prevAlpha = maxAlpha; // Full Alpha, for the previous letters.

                        // Same skip for the fast pass: 14 plus the increment gives state 15, which
                        // closes the text box.
                        if (currentWord.getPhonemeCount() == 2 && animationState == 12) {
                            animationState = 14;
                            currAlpha = maxAlpha;
                            break;
                        }
                        currAlpha = minAlpha;
                        break;
                    // State 15 starts the close animation; the update loop keeps running to play
                    // it.
                    case 15: // Last step, hide the text box.
                        currAlpha = maxAlpha;
                        startTime = 0;
                        hideText(true);
                        break;
                    default:
                        currAlpha = minAlpha;
                }

                // States wrap modulo the table length (18), so after the last state the sequence
                // restarts at 0. The jumps to 7 and 14 above land on 8 and 15 after this
                // increment.
                animationState = (animationState + 1) % v5AnimationDurations.length;
            }
        }
    }
    /**
     * These are the events our listeners will be listening for.
     */
    public interface NewHotspotViewListener {
        public void onHotspotEnded(SerializablePath path, float points[]);
        /**
         * duration is the length in ms of the animation state that accompanies the sound.
         */
        public void onPlayAudio(SoundItem sound, int duration);
    }

}
