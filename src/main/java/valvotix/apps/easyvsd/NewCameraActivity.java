/*
 * Runs a full-screen camera that captures either a still JPEG or a video clip of capped length,
 * then returns the file path and a rotation angle to the calling activity. onResume opens a
 * camera, and surfaceChanged runs initPreview. initPreview configures sizes, orientation and focus
 * once per camera and registers the accelerometer, and startPreview runs only after that
 * configuration. Taps go through performClick, which shoots, starts or stops recording, or
 * confirms a shown result. Accelerometer events in onSensorChanged switch cameras or retake on a
 * shake, and when touch capture is off they take a photo once the device has held still. A result
 * is returned only after the picture or recording code has built finishIntent.
 */
package valvotix.apps.easyvsd;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaActionSound;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own accelerometer listener; the sensor is registered in initPreview or onResume and
 * dropped on pause, camera switch, retake and confirm.
 */
public class NewCameraActivity extends Activity implements SensorEventListener {

    //for image taking

	private static String TAG = "Camera";
	private SurfaceView preview = null;
	private SurfaceHolder previewHolder = null;
	private ImageView imageView = null;
    /**
     * Created fresh for each clip by initRecorder; null until the first clip is started.
     */
    private MediaRecorder videoRecorder = null;
	private Camera camera = null;
    /**
     * Set by startPreview and cleared only on pause and camera switch; it gates the stopPreview
     * calls.
     */
    private boolean inPreview = false;
	/**
	 * Guards initPreview so sizes, orientation, focus and sensor registration are applied once per
	 * opened camera; switchCamera and restartPreview clear it to force a redo.
	 */
	private boolean cameraConfigured = false;

    /**
     * True while an autoFocus callback is pending; steady counting waits until this is false and
     * focused is true.
     */
    private boolean focusing=false;
    /**
     * Holds the last autofocus result, or true at once for focus modes that need no autofocus.
     */
    private boolean focused=false;

    /**
     * VIDEO comes from the request code. With TOUCH_TO_CAPTURE off, stills are taken automatically
     * once the device is steady. RECORDING_VIDEO is true between starting and stopping the
     * recorder.
     */
    private boolean TOUCH_TO_CAPTURE = false, VIDEO = false, RECORDING_VIDEO = false;

    /**
     * Paired with the preview size by getPreviewAndPictureSize and set in initPreview.
     */
    private Camera.Size pictureSize;

    private String videoFilepath;

    /**
     * Set when opening the requested camera throws and the fallback to camera 0 works; it then
     * blocks switching and selects the fixed rotation table and mirroring for saved photos.
     */
    private boolean onlyFrontFacing = false;

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    /**
     * Per-axis change below which two readings count as steady; the preference gives it in tenths.
     */
    private float NOISE=0.5f;
    /**
     * -101 is a sentinel meaning no previous reading; the checks compare against -100.
     */
    private float prevX=-101,prevY=-101,prevZ=-101;
    /**
     * Number of consecutive steady readings needed before an automatic capture.
     */
    private int STEADY_THRESHOLD;
    private int steadyCount=0;
    private long startTime=0;
    /**
     * Milliseconds after which two steady readings are enough; derived in onCreate.
     */
    private int STEADY_TIME_THRESHOLD;
    private boolean hasMoved=false;
    /**
     * Preferred width/height ratio when choosing sizes; 0 means no preference, since no size ratio
     * equals 0.
     */
    private float REQUESTED_ASPECT_RATIO;
    /**
     * Compared with the shake speed computed in onSensorChanged.
     */
    private int SHAKE_THRESHOLD;
    private float lastShakeX=-101,lastShakeY=-101,lastShakeZ=-101;
    /**
     * 0 or 1; toggled by switchCamera and possibly changed by getCameraInstance.
     */
    private int currentCameraId=-1;
    /**
     * True only when the device reports both a camera and a front camera feature.
     */
    private boolean canSwitch=true;
    /**
     * -1 until the first event starts the shake window.
     */
    private long lastShakeCheck=-1;
    /**
     * Set once a photo or clip is being captured or shown; taps then confirm, and shakes retake
     * instead of switching cameras.
     */
    private boolean pictureTaken=false;
    RelativeLayout wholeScreen;
    /**
     * In this mode the result returns at once, without the confirm screen.
     */
    private boolean iSnapMode=false;
    private boolean confirmImage=false;
    /**
     * Holds the FILENAME and ROTATION_ANGLE extras; finishActivity does nothing while it is null.
     */
    private Intent finishIntent=null;

    private Handler checkDuration = new Handler();
    /**
     * Counts poll steps, not clock time: 5000 / 100 gives 50 posts before the clip is stopped.
     */
    private int durationMilliseconds = 0;
    private int maxLength = 5000;
    private int interval = 100;
    /**
     * Set when recording stops, so a pending poll ends its chain without reposting.
     */
    private boolean cancelCheckDuration = false;

    /**
     * Polls every interval ms while recording and stops the clip with stopRecorder true once the
     * counted time reaches maxLength; otherwise it reposts itself.
     */
    private Runnable checkDurationRunnable = new Runnable() {
        @Override
        public void run() {

            if (!cancelCheckDuration) {

                durationMilliseconds += interval;

                if (durationMilliseconds >= maxLength) {

                    // MediaActionSound needs API 16, so older devices use the silent variant.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        stopRecording(true);
                    } else {
                        stopRecordingPre16(true);
                    }
                } else {
                    checkDuration.postDelayed(this, interval);
                }
            }
        }
    };

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.modified_camera_view);

        Intent intent = getIntent();
        // A missing extra gives 301, which is neither video code, so the screen takes stills.
        int requestCode = intent.getIntExtra("requestCode", 301);
        iSnapMode = intent.getBooleanExtra("iSnapMode", false);

        VIDEO = requestCode == 401 ||
                requestCode == 400;

        setActionBarTitle("Shake to rotate camera");

        preview = (SurfaceView)findViewById(R.id.modified_camera_preview);
        previewHolder = preview.getHolder();
        // The callback's surfaceChanged is what first configures and starts the preview.
        previewHolder.addCallback(surfaceCallback);
        // All three views forward taps to performClick, so a tap anywhere shoots, toggles
        // recording or confirms.
        preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NewCameraActivity.this.performClick();
            }
        });

        imageView = (ImageView)findViewById(R.id.image_view);
        imageView.setVisibility(View.GONE);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NewCameraActivity.this.performClick();
            }
        });

        wholeScreen = (RelativeLayout) findViewById(R.id.camera_screen);
        wholeScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NewCameraActivity.this.performClick();
            }
        });

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // With the default "15", STEADY_THRESHOLD is 15 readings and STEADY_TIME_THRESHOLD is
        // 15*1000/15 = 1000 ms; integer division truncates, so "10" gives 666 ms.
        STEADY_THRESHOLD=Integer.parseInt(sharedPref.getString("still_time", "15"));
        STEADY_TIME_THRESHOLD=Math.round(STEADY_THRESHOLD*1000/15);
        SHAKE_THRESHOLD=Integer.parseInt(sharedPref.getString("shake_threshold", "750"));
        switch (Integer.parseInt(sharedPref.getString("aspect_ratio", "0"))) {
            default:
                REQUESTED_ASPECT_RATIO=0.0f;
                break;
            case 1:
                REQUESTED_ASPECT_RATIO=1.7777778f;
                break;
            case 2:
                REQUESTED_ASPECT_RATIO=1.3333334f;
                break;
        }
        try{
            // An integer string such as "5" is read as tenths and becomes 0.5; a decimal string
            // makes parseInt throw and is read as the float itself.
            NOISE=Integer.parseInt(sharedPref.getString("noise_level", "5"))/10.0f;
        } catch (Exception e) {
            NOISE=Float.parseFloat(sharedPref.getString("noise_level", "0.5"));
        }
        // Automatic capture only takes stills, so video always needs a tap.
        TOUCH_TO_CAPTURE = sharedPref.getBoolean("touch_capture", true) || (VIDEO);
        confirmImage = sharedPref.getBoolean("confirm_image", true);
	}

    /**
     * When a camera is open and nothing is captured yet, a tap toggles recording in video mode, or
     * otherwise marks pictureTaken and takes a picture handled by mPicture. Once something is
     * captured, a tap drops the sensor and finishes with the result. With touch capture off and
     * nothing captured, taps do nothing.
     */
    private void performClick() {

        Log.w(TAG, "performClick: enter");

        if (camera != null && !pictureTaken && TOUCH_TO_CAPTURE) {

            if (VIDEO) {
                if (RECORDING_VIDEO) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        stopRecording(true);
                    } else {
                        stopRecordingPre16(true);
                    }
                } else {

                    // The camera must be unlocked before initRecorder hands it to
                    // MediaRecorder.setCamera.
                    camera.unlock();
                    initRecorder();

                    if (!prepareRecorder()) {
                        // nothing can be recorded: the camera is taken back for another try
                        videoRecorder.release();
                        camera.lock();
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        startRecording();
                    } else {
                        startRecordingPre16();
                    }
                }
            } else {
                // Set before takePicture, so a second tap while the callback is pending cannot
                // start another capture; that tap finishes only if finishIntent already exists.
                pictureTaken = true;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    playShutterClick();
                }

                camera.takePicture(null, null, mPicture);
            }
        } else if (pictureTaken) {
            if (mSensorManager != null && mAccelerometer != null) {
                mSensorManager.unregisterListener(this, mAccelerometer);
                mAccelerometer = null;
                mSensorManager.unregisterListener(this);
                mSensorManager = null;
            }
            finishActivity();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void playShutterClick() {
        // Available from API 16, so callers check the version first.
        new MediaActionSound().play(MediaActionSound.SHUTTER_CLICK);
    }

    /**
     * Finishes only once a capture has built finishIntent; earlier calls are ignored.
     */
    private void finishActivity() {
        if (finishIntent != null) {
            setResult(Activity.RESULT_OK, finishIntent);
            finish();
        }
    }

    @SuppressWarnings("deprecation")
    private void setActionBarTitle(String title) {
        setTitle(title);
        // A transparent icon leaves only the title in the bar.
        getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        // Centering is skipped when no title view is found, as on devices since API 21, where the
        // id still exists. The title view is given the full screen width so its text centers.
        int resId = getResources().getIdentifier("action_bar_title", "id", "android");
        TextView titleView = resId > 0 ? (TextView) findViewById(resId) : null;
        if (titleView != null) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) titleView.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.width = metrics.widthPixels;
            titleView.setLayoutParams(layoutParams);
            titleView.setGravity(Gravity.CENTER);
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // Each resume starts from camera 0; getCameraInstance may move to 1.
        currentCameraId = 0;
        camera = getCameraInstance();
        // Resets steadiness tracking, so a new automatic capture needs a fresh steady period.
        hasMoved=false;
        prevX=prevY=prevZ=-101;
        pictureTaken = false;
        steadyCount=0;
        startTime = System.currentTimeMillis();
        // onPause lets the sensor go; a camera configured before then gets it back here, since
        // initPreview registers it only while configuring.
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (cameraConfigured)
            mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        // Without a configuration this does nothing, and surfaceChanged starts the preview later.
        startPreview();

        PackageManager pm = getPackageManager();
        // Switching needs both the camera and the front camera feature.
        canSwitch = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) && pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    @Override
    public void onPause() {

        if (inPreview) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
        }

        if (VIDEO) {
            if (RECORDING_VIDEO) {
                videoRecorder.stop();
                RECORDING_VIDEO = false;
                // the duration poll would otherwise stop the released recorder later
                checkDuration.removeCallbacks(checkDurationRunnable);
            }

            // The recorder is released even when not recording, so a new one is created for each
            // clip; there is none when no clip was started.
            if (videoRecorder != null)
                videoRecorder.release();
        }

        // Nulling both makes the null checks here and in performClick skip a second
        // unregistration.
        if (mSensorManager != null && mAccelerometer != null) {
            mSensorManager.unregisterListener(this, mAccelerometer);
            mAccelerometer = null;
            mSensorManager.unregisterListener(this);
            mSensorManager = null;
        }

        // Relocking takes the camera back from a recorder that unlocked it, before release.
        camera.lock();
        camera.release();
        // cameraConfigured is left as it is, which lets onResume re-register the sensor and start
        // the preview on the newly opened camera.
        camera = null;
        inPreview = false;
        super.onPause();
    }

    /**
     * Closes the current camera and opens the other id. It clears cameraConfigured so initPreview
     * picks sizes and orientation for the new camera and re-registers the sensor. Steadiness and
     * shake baselines go back to the -101 sentinel, so the first readings after the switch cannot
     * count as movement. It does nothing when only one camera is reported or the fallback camera
     * is in use.
     */
    public void switchCamera(){
        if (canSwitch && !onlyFrontFacing) {
            if (inPreview) {
                camera.stopPreview();
                camera.setPreviewCallback(null);
            }

            mSensorManager.unregisterListener(this, mAccelerometer);
            mSensorManager.unregisterListener(this);
            camera.lock();
            camera.release();
            camera = null;
            inPreview = false;
            cameraConfigured = false;

            currentCameraId = currentCameraId == 0 ? 1 : 0;
            camera = getCameraInstance();
            hasMoved=false;
            prevX=prevY=prevZ=lastShakeX=lastShakeY=lastShakeZ=-101;
            pictureTaken = false;
            steadyCount=0;
            startTime = System.currentTimeMillis();
            initPreview();
            startPreview();
        }
    }

    /**
     * Opens currentCameraId and, if that yields null, the other id. When opening throws, it tries
     * camera 0 and sets onlyFrontFacing; if that also throws, it returns null. currentCameraId may
     * change as a side effect.
     */
    public Camera getCameraInstance(){
        Camera c = null;
        try {
            c = Camera.open(currentCameraId); // attempt to get a Camera instance
            if (c==null) {
                currentCameraId = (currentCameraId==0) ? 1 : 0;
                c = Camera.open(currentCameraId); // attempt to get a Camera instance
            }
        }
        catch (Exception e){
            // Camera is not available (in use or does not exist)
            if (c==null) {
                try{
                    c = Camera.open(0);
                    onlyFrontFacing = true;
                }
                catch (Exception e2) {
                    // Camera is not available
                }
            }
        }
        return c; // returns null if camera is unavailable
    }

    /**
     * Returns {preview, picture} sizes whose float aspect ratios are exactly equal, or two nulls
     * when no pair matches. The largest preview with the requested ratio wins, and otherwise the
     * largest overall; with ratio 0 only area counts. For example, asking for 4:3 with previews
     * 1920x1080 and 1440x1080 both matched picks 1440x1080. For one preview size the first
     * matching picture size is kept, since an equal area never replaces it.
     */
    private Camera.Size[] getPreviewAndPictureSize(Camera.Parameters parameters) {
        Camera.Size[] size = new Camera.Size[2];
        for ( Camera.Size psize : parameters.getSupportedPreviewSizes() )
        {
            for ( Camera.Size pisize : parameters.getSupportedPictureSizes() )
            {
                float aspectRatio = (float) psize.width / psize.height;
                float pictureAspectRatio = (float) pisize.width / pisize.height;
                if ( aspectRatio == pictureAspectRatio )
                {
                    if (size[0]==null) {
                        size[0]=psize;
                        size[1]=pisize;
                    } else if (((float)size[0].width/size[0].height)!=REQUESTED_ASPECT_RATIO && aspectRatio==REQUESTED_ASPECT_RATIO) {
                        size[0]=psize;
                        size[1]=pisize;
                    } else if (psize.width*psize.height>size[0].width*size[0].height){
                        if (aspectRatio==REQUESTED_ASPECT_RATIO || ((float)size[0].width/size[0].height)!=REQUESTED_ASPECT_RATIO) {
                            size[0]=psize;
                            size[1]=pisize;
                        }
                    }
                }
            }
        }
        return size;
    }

    /**
     * Attaches the preview surface on every run. Sizes, orientation, picture settings, focus and
     * sensor registration happen only while cameraConfigured is false and a size pair exists; with
     * no pair the camera stays unconfigured and startPreview does nothing.
     */
    private void initPreview() {
        if (camera != null && previewHolder.getSurface() != null) {
            try {
                camera.setPreviewDisplay(previewHolder);
            } catch (Throwable t) {
                Log.e(TAG, "Exception in setPreviewDisplay()", t);
            }

            if (!cameraConfigured) {
                Camera.Parameters parameters=camera.getParameters();
                Camera.Size[] sizes = getPreviewAndPictureSize(parameters);
                Camera.Size previewSize = sizes[0];
                pictureSize = sizes[1];

                if (previewSize!=null && pictureSize!=null) {
                    Log.d("Camera", "initPreview: size=[" + previewSize.width + "," + previewSize.height + "]");
                    Log.d("Camera", "initPreview: pictureSize=[" + pictureSize.width + "," + pictureSize.height + "]");
                    boolean isLandscape = getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE;

                    parameters.setPreviewSize(previewSize.width, previewSize.height);

                    //set aspect ratio to preview view
                    ViewGroup.LayoutParams layoutParams = preview.getLayoutParams();
                    // Camera sizes are landscape, so in portrait the preview height is matched
                    // against the screen width. Taking the smaller ratio fits the whole preview
                    // inside wholeScreen: a portrait 1080x1920 screen with a 640x480 preview gives
                    // ratioW 2.25 and ratioH 3, hence a 1080x1440 view.
                    float ratioW = (float)wholeScreen.getWidth() / (isLandscape ? previewSize.width : previewSize.height);
                    float ratioH = (float)wholeScreen.getHeight() / (isLandscape ? previewSize.height : previewSize.width);
                    Log.d("Camera", "initPreview: ratioW=" + ratioW + " ratioH=" + ratioH);
                    float ratio = (ratioW<ratioH) ? ratioW : ratioH;
                    layoutParams.width = Math.round(ratio*(isLandscape ? previewSize.width : previewSize.height));
                    layoutParams.height = Math.round(ratio*(isLandscape ? previewSize.height : previewSize.width));
                    preview.setLayoutParams(layoutParams);

                    // put this code into a try and catch and display the error if need be
                    try {
                        // A missing method throws and lands in the catch, which leaves the display
                        // unrotated.
                        Method rotateMethod = camera.getClass().getMethod("setDisplayOrientation", Integer.TYPE);
                        if (rotateMethod != null) {
                            Camera.CameraInfo info = new Camera.CameraInfo();
                            Camera.getCameraInfo(currentCameraId, info);
                            // The model-name check is passed as portraitOnly and selects the fixed
                            // rotation table; allowAlternativeFixes is false for the on-screen
                            // preview, unlike the angles stored with results.
                            rotateMethod.invoke(camera, getCameraRotation(info, Build.MODEL.contains("Nexus 7"), false));
                        }
                    } catch (Exception ioe) {
                        ioe.printStackTrace();
                    }

                    parameters.setPictureSize(pictureSize.width, pictureSize.height);
                    // This is the JPEG quality asked of the camera; saved photos are re-encoded at
                    // 50 in mPicture.
                    parameters.set("jpeg-quality", 50);
                    parameters.setPictureFormat(PixelFormat.JPEG);
                    parameters.setZoom(1);

                    List<String> focusModes=parameters.getSupportedFocusModes();
                    for (String focusMode : focusModes) {
                        Log.i(TAG, "focusMode += [" + focusMode + "]");
                    }
                    // Order of preference: continuous video for clips, continuous picture for
                    // stills, then auto, fixed, infinity, and otherwise the first supported mode.
                    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) && VIDEO)
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) && !VIDEO)
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED))
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
                    else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY))
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                    else
                        parameters.setFocusMode(focusModes.get(0));
                    camera.setParameters(parameters);
                    // Reads back the mode the camera accepted; the focus checks below use that
                    // rather than the requested one.
                    String currentFocusMode=camera.getParameters().getFocusMode();
                    Log.i(TAG, "currentFocusMode=[" + currentFocusMode + "]");

                    //set up motion sensor here
                    mSensorManager.registerListener(this, mAccelerometer , SensorManager.SENSOR_DELAY_NORMAL);

                    // Modes other than auto and continuous picture count as focused at once. Those
                    // two start an autoFocus whose callback clears focusing and stores the outcome
                    // in focused.
                    if (!Camera.Parameters.FOCUS_MODE_AUTO.equals(camera.getParameters().getFocusMode()) && !Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(camera.getParameters().getFocusMode())) {
                        focused=true;
                        focusing=false;
                    } else {
                        try {
                            camera.autoFocus(new Camera.AutoFocusCallback() {
                                @Override
                                public void onAutoFocus(boolean b, Camera camera) {
                                    focused=b;
                                    focusing=false;
                                    Log.i(TAG, "onAutoFocus: success=[" + b + "]");
                                }
                            });
                            this.focusing=true;

                            Log.i(TAG,"autoFocus called");
                        } catch (Exception e) {
                            this.focusing=false;
                            Log.i(TAG, "autoFocus failed");
                            e.printStackTrace();
                        }
                    }

                    // Set last, so a run that finds no size pair retries on the next surface
                    // change.
                    cameraConfigured = true;
                }
            }
        }
    }

    /**
     * Needs both a configured and an open camera; otherwise the preview starts later from
     * surfaceChanged or switchCamera.
     */
    private void startPreview() {
        if (cameraConfigured && camera != null) {
            camera.startPreview();
            inPreview = true;
        }
    }

    /**
     * Runs on a shake after a capture. It drops the pending result so a tap cannot confirm it,
     * restores the live view, and reconfigures the same camera, which also re-registers the
     * sensor.
     */
    private void restartPreview() {
        mSensorManager.unregisterListener(this, mAccelerometer);
        mSensorManager.unregisterListener(this);
        cameraConfigured = false;
        finishIntent = null;
        setActionBarTitle("Shake to rotate camera");
        pictureTaken = false;
        imageView.setVisibility(View.GONE);
        preview.setVisibility(View.VISIBLE);
        initPreview();
        startPreview();
    }

    /**
     * Audio and video sources are set before setProfile and the output file after it, following
     * MediaRecorder's required call order; each call makes a new path from the current time.
     */
    private void initRecorder() {

        videoRecorder = new MediaRecorder();
        videoRecorder.setCamera(camera);

        videoRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        videoRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
        // QUALITY_HIGH selects the highest profile the device offers.
        CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        videoRecorder.setProfile(camcorderProfile);

        videoFilepath = getOutputMediaFile().getAbsolutePath();

        videoRecorder.setOutputFile(videoFilepath);
    }

    /**
     * With stopRecorder false, stop() is skipped and the recorder is only released. It then marks
     * pictureTaken, shows a frame on the confirm screen if confirmation is on, and builds the
     * result with the path and angle. It finishes at once in iSnap mode or without confirmation.
     */
    private void stopRecording(boolean stopRecorder) {
        RECORDING_VIDEO = false;
        // The duration poll ends at its next run.
        cancelCheckDuration = true;
        MediaActionSound sound = new MediaActionSound();
        sound.play(MediaActionSound.STOP_VIDEO_RECORDING);

        if (stopRecorder) {
            Log.w(TAG, "stopRecording: videoRecorder stop recording");
            videoRecorder.stop();
        }

        videoRecorder.release();
        pictureTaken = true;
        Camera.CameraInfo info=new Camera.CameraInfo();
        Camera.getCameraInfo(currentCameraId, info);

        if (!iSnapMode && confirmImage) {
            preview.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(grabVideoFrame(videoFilepath,0));
            setActionBarTitle("Touch screen to confirm, Shake to retake");
        }

        finishIntent = new Intent();
        finishIntent.putExtra("FILENAME", videoFilepath);
        finishIntent.putExtra("ROTATION_ANGLE", getCameraRotation(info, onlyFrontFacing, true));

        if (iSnapMode || !confirmImage)
            finishActivity();
    }

    /**
     * Same as stopRecording without the stop sound, which needs API 16.
     */
    private void stopRecordingPre16(boolean stopRecorder) {
        RECORDING_VIDEO = false;
        cancelCheckDuration = true;

        if (stopRecorder) {
            Log.w(TAG, "stopRecording: videoRecorder stop recording");
            videoRecorder.stop();
        }

        videoRecorder.release();
        pictureTaken = true;
        Camera.CameraInfo info=new Camera.CameraInfo();
        Camera.getCameraInfo(currentCameraId, info);

        if (!iSnapMode && confirmImage) {
            preview.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(grabVideoFrame(videoFilepath,0));
            setActionBarTitle("Touch screen to confirm, Shake to retake");
        }

        finishIntent = new Intent();
        finishIntent.putExtra("FILENAME", videoFilepath);
        finishIntent.putExtra("ROTATION_ANGLE", getCameraRotation(info, onlyFrontFacing, true));

        if (iSnapMode || !confirmImage)
            finishActivity();
    }

    /**
     * Stops the preview before start, since initRecorder and prepareRecorder already gave the
     * recorder the camera and surface. It then resets the counted duration and starts polling.
     */
    private void startRecording() {

        if (inPreview) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
        }

        RECORDING_VIDEO = true;
        MediaActionSound sound = new MediaActionSound();
        sound.play(MediaActionSound.START_VIDEO_RECORDING);
        Log.w(TAG, "startRecording: videoRecorder start recording");
        videoRecorder.start();
        // each clip is timed from its own start
        cancelCheckDuration = false;
        durationMilliseconds = 0;
        checkDuration.postDelayed(checkDurationRunnable, interval);
    }

    /**
     * Same as startRecording without the start sound.
     */
    private void startRecordingPre16() {

        if (inPreview) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
        }

        RECORDING_VIDEO = true;
        Log.w(TAG, "startRecording: videoRecorder start recording");
        videoRecorder.start();
        cancelCheckDuration = false;
        durationMilliseconds = 0;
        checkDuration.postDelayed(checkDurationRunnable, interval);
    }

    /**
     * Returns null on any failure, which leaves the confirm screen without an image. The time goes
     * to getFrameAtTime, which reads it in microseconds; callers pass 0.
     */
    private Bitmap grabVideoFrame(String videoFilepath, int msec) {
        try {

            FileInputStream inputStream = new FileInputStream(videoFilepath);
            Bitmap frame = getVideoFrame(inputStream.getFD(), msec);
            inputStream.close();

            return frame;
        } catch (FileNotFoundException e) {
            Log.i("VideoTest", "grabVideoFrame: Error1 - " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.i("VideoTest", "grabVideoFrame: Error2 - " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.i("VideoTest", "grabVideoFrame: Error3 - " + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the frame found by getFrameAtTime, or null when the source cannot be read; the
     * retriever is released in every case.
     */
    public static Bitmap getVideoFrame(FileDescriptor fileDescriptor, int timeus) {

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {

            retriever.setDataSource(fileDescriptor);
            return retriever.getFrameAtTime(timeus);
        } catch(IllegalArgumentException ex) {

            Log.i("VideoTest", "getVideoFrame: Error1 - " + ex.getMessage());
            ex.printStackTrace();
        } catch (RuntimeException ex) {

            Log.i("VideoTest", "getVideoFrame: Error2 - " + ex.getMessage());
            ex.printStackTrace();
        } finally {

            try {
                retriever.release();
            } catch (IOException | RuntimeException ex) {
                Log.i("VideoTest", "getVideoFrame: Error3 - " + ex.getMessage());
            }
        }

        return null;
    }

    private boolean prepareRecorder() {

        // The preview surface must be set before prepare. A failure in prepare is printed and
        // returns false.
        videoRecorder.setPreviewDisplay(previewHolder.getSurface());

        try {
            videoRecorder.prepare();
            Log.w(TAG, "prepareRecorder: videoRecorder prepare");
            return true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Only surfaceChanged acts; it fires after creation and on size changes, so initPreview first
     * runs once the surface has a size.
     */
    SurfaceHolder.Callback surfaceCallback=new SurfaceHolder.Callback() {
		public void surfaceCreated(SurfaceHolder holder) {
		}

		public void surfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
            Log.i(TAG, "surfaceChanged: entered");
			initPreview();
			startPreview();
            Log.i(TAG, "surfaceChanged: exit");
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
		}
	};

    /**
     * Computed on first use and kept for the activity's lifetime, so later rotations do not
     * recompute it.
     */
    Boolean savedLargeTablet=null;
    /**
     * With portraitOnly, a fixed table maps display rotation to degrees. Otherwise
     * savedLargeTablet marks a device whose natural orientation is landscape (rotation 0 or 180
     * while landscape, or 90 or 270 while portrait). That flag selects the degree table, which is
     * then combined with the camera's mounting orientation.
     */
    public int getCameraRotation(Camera.CameraInfo cameraInfo, boolean portraitOnly, boolean allowAlternativeFixes) {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();

        if (portraitOnly) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    return 90;
                case Surface.ROTATION_90:
                    return 0;
                case Surface.ROTATION_180:
                    return 270;
                case Surface.ROTATION_270:
                    return 180;
            }
        } else {
            if (savedLargeTablet==null)
                savedLargeTablet = ((rotation==Surface.ROTATION_0||rotation==Surface.ROTATION_180) && getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) || ((rotation==Surface.ROTATION_90||rotation==Surface.ROTATION_270) && getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT);
            // allowAlternativeFixes swaps 90 and 270 on landscape-natural devices.
            boolean isCameraToDeviceRotationFix = savedLargeTablet && allowAlternativeFixes;
            boolean isApiLevelGreaterThan19 = Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
            boolean isASamsungDeviceRunningKitKatOrBetter = Build.MANUFACTURER.equalsIgnoreCase("samsung") && isApiLevelGreaterThan19;
            // The reversed direction applies only for one manufacturer above API 19, on
            // portrait-natural devices, with alternative fixes off.
            boolean shouldReverseDirection = isASamsungDeviceRunningKitKatOrBetter && !savedLargeTablet && !allowAlternativeFixes;

            int degrees = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = savedLargeTablet ? 0 : (shouldReverseDirection ? 270 : 90);
                    break;
                case Surface.ROTATION_90:
                    degrees = savedLargeTablet ? (isCameraToDeviceRotationFix ? 270 : 90) : 0;
                    break;
                case Surface.ROTATION_180:
                    degrees = savedLargeTablet ? 180 : (shouldReverseDirection ? 90 : 270);
                    break;
                case Surface.ROTATION_270:
                    degrees = savedLargeTablet ? (isCameraToDeviceRotationFix ? 90 : 270) : 180;
                    break;
            }

            int result;
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // For example, orientation 270 at 90 degrees gives (270 + 90) % 360 = 0, and the
                // mirror step then keeps 0; a value of 90 would become 270.
                result = (cameraInfo.orientation + degrees) % 360;
                result = (360 - result) % 360;  // compensate the mirror
            } else {  // back-facing
                // Orientation 90 at 90 degrees gives (90 - 90 + 360) % 360 = 0; adding 360 keeps
                // the result non-negative when degrees exceed the orientation.
                result = (cameraInfo.orientation - degrees + 360) % 360;
            }
            return result;
        }

        // Reached only in portraitOnly mode with a rotation outside the four constants.
        return 0;
    }

    /**
     * Computes the diagonal in inches from pixel size over dots per inch; three model names use
     * fixed dpi values instead of the reported ones. For example, 1280x800 at 132 dpi gives 9.70
     * by 6.06 inches, a diagonal of about 11.44.
     */
    private double getScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        float x = width, y = height;
        if (Build.MODEL.equalsIgnoreCase("T10")) {
            // hardcoded xdpi
            x /= 132;
            y /= 132;
        } else if (Build.MODEL.equalsIgnoreCase("T15")) {
            // hardcoded xdpi
            x /= 110.3f;
            y /= 110.3f;
        } else if (Build.MODEL.equalsIgnoreCase("T7")) {
            // hardcoded xdpi
            x /= 322.54f;
            y /= 322.54f;
        } else {
            x /= metrics.xdpi;
            y /= metrics.ydpi;
        }
        double screenInches = Math.sqrt(x*x + y*y); // Screen size
        Log.i(TAG, "NewCameraActivity.getScreenSize: ret=[" + screenInches + "]");
        return screenInches;
    }

    /**
     * Uses the public Movies or Pictures folder with a subfolder that is created if needed; a
     * failed creation is only logged. Names carry the time to the second, so two files made in the
     * same second get the same path.
     */
    private File getOutputMediaFile() {

        File mediaStorageDir;
        String timeStamp;
        File mediaFile;

        if (VIDEO) {
            mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "PlayTalk");

            // Create the storage directory if it does not exist
            if (! mediaStorageDir.exists()){
                if (! mediaStorageDir.mkdirs()){
                    Log.d("PlayTalk", "failed to create directory");
                }
            }

            // Create a media file name
            timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_"+ timeStamp + ".mp4");
        } else {
            mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PlayTalk");
            // Create the storage directory if it does not exist
            if (! mediaStorageDir.exists()){
                if (! mediaStorageDir.mkdirs()){
                    Log.d(TAG, "failed to create directory");
                }
            }

            // Create a media file name
            timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
        }


        return mediaFile;
    }


    /**
     * Decodes the JPEG, rotates it back by the display angle, and mirrors it for front cameras. It
     * shows the image for confirmation if asked, re-encodes it at quality 50 into a new file, and
     * builds the result. The preview stays stopped until restartPreview or a resume.
     */
    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            File pictureFile = getOutputMediaFile();
            if (pictureFile == null) {
                Log.d(TAG, "Error creating media file, check storage permissions: ");
                return;
            }

            if (inPreview) {
                camera.stopPreview();
                camera.setPreviewCallback(null);
            }

            try {
                Camera.CameraInfo info=new Camera.CameraInfo();
                Camera.getCameraInfo(currentCameraId, info);
                Bitmap bmp=BitmapFactory.decodeByteArray(data, 0, data.length);
                Matrix matrix=new Matrix();
                // Rotating by 360 minus the angle reverses it: an angle of 90 gives a 270-degree
                // rotation.
                matrix.postRotate(360-getCameraRotation(info, onlyFrontFacing, true));

                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT || onlyFrontFacing) {
                    // Negating x flips the image left to right after the rotation.
                    float[] mirrorY = { -1, 0, 0, 0, 1, 0, 0, 0, 1};
                    Matrix matrix2 = new Matrix();
                    matrix2.setValues(mirrorY);
                    matrix.postConcat(matrix2);
                }
                Bitmap bitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

                if (!iSnapMode && confirmImage) {
                    preview.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(bitmap);
                    setActionBarTitle("Touch screen to confirm, Shake to retake");
                }

                FileOutputStream fos = new FileOutputStream(pictureFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
                fos.flush();
                fos.close();

                finishIntent = new Intent();
                finishIntent.putExtra("FILENAME", pictureFile.getAbsolutePath());
                finishIntent.putExtra("ROTATION_ANGLE", getCameraRotation(info, onlyFrontFacing, true));

                // The bitmap is recycled only when leaving at once; with the confirm screen it
                // stays shown in imageView.
                if (iSnapMode || !confirmImage) {
                    bitmap.recycle();
                    finishActivity();
                }

            } catch (FileNotFoundException e) {
                Log.d(TAG, "File not found: " + e.getMessage());
            } catch (IOException e) {
                Log.d(TAG, "Error accessing file: " + e.getMessage());
            }
        }
    };

    /**
     * Each event first checks for a shake at most every 100 ms, then tracks steadiness for focus
     * and automatic capture, and finally stores the reading as the previous one.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        float currentX = event.values[0], currentY = event.values[1], currentZ = event.values[2];
        long currentTime=System.currentTimeMillis();

        if (lastShakeCheck<0) {
            lastShakeCheck = currentTime;
        }

        // first check if we are in shake mode
        if (canSwitch && ((currentTime-lastShakeCheck)>100)){
            long previousShakeCheck = lastShakeCheck;
            lastShakeCheck = currentTime;
            // Speed is the change in the axis sum per elapsed millisecond times 10000: a change of
            // 10 over 125 ms gives 800, above the default 750.
            float speed = Math.abs(currentX+currentY+currentZ-lastShakeX-lastShakeY-lastShakeZ) / (currentTime-previousShakeCheck) * 10000;
            Log.i("Camera", "shake detect speed:" + speed + " lastShakeX:" + lastShakeX + " x:" + currentX);

            // lastShakeX above -100 means a baseline exists; a detected shake returns early, so
            // the previous reading is not updated.
            if (lastShakeX>-100 && speed > SHAKE_THRESHOLD) {
                Log.i("Camera", "shake detected");

                // After a capture a shake retakes; lastShakeCheck set to -1 restarts the window on
                // the next event.
                if (pictureTaken) {
                    lastShakeCheck = -1;
                    restartPreview();
                } else {
                    switchCamera();
                }
                return;
            } else {
                lastShakeX = currentX;
                lastShakeY = currentY;
                lastShakeZ = currentZ;
            }
        }

        // Resets the steady count and times when z exceeds 7 (gravity mostly along the screen's
        // normal) before any movement, when no previous reading exists, or while focus is missing
        // or pending. Restarting lastShakeCheck also delays the next shake test by 100 ms.
        if ((currentZ>7 && !hasMoved) || prevX<-100 || prevY<-100 || prevZ<-100 || focusing || !focused) {
            steadyCount=0;
            startTime = System.currentTimeMillis();
            lastShakeCheck = startTime;

            // Starts focusing again when the last attempt failed and none is running.
            if (!focused && !focusing) {
                if (!Camera.Parameters.FOCUS_MODE_AUTO.equals(camera.getParameters().getFocusMode()) && !Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(camera.getParameters().getFocusMode())) {
                    focused=true;
                    focusing=false;
                } else {
                    try {
                        camera.autoFocus(new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean b, Camera camera) {
                                focused=b;
                                focusing=false;
                                Log.i(TAG, "onAutoFocus: success=[" + b + "]");
                            }
                        });
                        this.focusing=true;

                        Log.i(TAG,"autoFocus called");
                    } catch (Exception e) {
                        this.focusing=false;
                        Log.i(TAG, "autoFocus failed");
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // Once set, a high z reading no longer resets the count.
            hasMoved=true;
            // Steady means every axis moved less than NOISE since the last reading.
            if (Math.abs(prevX-currentX)<NOISE && Math.abs(prevY-currentY)<NOISE && Math.abs(prevZ-currentZ)<NOISE) {
                // After at least two steady readings, enough time since startTime jumps to the
                // threshold: with the defaults, 15 readings or 1000 ms.
                if ((int)(currentTime - startTime) > STEADY_TIME_THRESHOLD && steadyCount<STEADY_THRESHOLD && steadyCount>1) {
                    steadyCount=STEADY_THRESHOLD;
                }
                if (steadyCount<STEADY_THRESHOLD) {
                    steadyCount++;
                } else if (!TOUCH_TO_CAPTURE) {
                    // Bumping past the threshold lets the capture fire once; later steady readings
                    // neither count nor shoot.
                    if (steadyCount==STEADY_THRESHOLD) {
                        steadyCount++;
                        pictureTaken = true;

                        // Dropping the sensor stops further events until the camera is
                        // reconfigured or the activity resumes.
                        mSensorManager.unregisterListener(this, mAccelerometer);
                        mAccelerometer = null;
                        mSensorManager.unregisterListener(this);
                        mSensorManager = null;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            playShutterClick();
                        }
                        camera.takePicture(null, null, mPicture);
                    }
                }
            } else {
                // Movement triggers a new autofocus in auto or continuous-picture mode, which
                // holds counting off until the callback runs.
                if (!Camera.Parameters.FOCUS_MODE_AUTO.equals(camera.getParameters().getFocusMode()) && !Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(camera.getParameters().getFocusMode())){
                    focused=true;
                    focusing=false;
                } else {
                    try {
                        camera.autoFocus(new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean b, Camera camera) {
                                focused=b;
                                focusing=false;
                                Log.i(TAG, "onAutoFocus: success=[" + b + "]");
                            }
                        });
                        this.focusing=true;

                        Log.i(TAG,"autoFocus called");
                    } catch (Exception e) {
                        this.focusing=false;
                        Log.i(TAG, "autoFocus failed");
                        e.printStackTrace();
                    }
                }
            }
        }

        prevX = currentX;
        prevY = currentY;
        prevZ = currentZ;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

}
