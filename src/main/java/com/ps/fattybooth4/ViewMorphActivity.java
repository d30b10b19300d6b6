/*
 * Shows a before and after pair of pictures whose file paths arrive as intent extras, lets an
 * accelerometer shake swap between them, and offers saving to the gallery and sharing by Facebook,
 * Twitter, email or MMS. onCreate builds helpers, loads animations and wires views before
 * initializeImages decodes both bitmaps, saves them once through the FileManager and displays one.
 * onStart and onStop pair up to register the ShakeListener and to run or cancel a repeating prompt
 * that asks the user to shake, with a growing delay between prompts. The bitmap on screen, held by
 * reference, decides which file path is shared and which image a shake switches to.
 */
package com.ps.fattybooth4;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.CycleInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class ViewMorphActivity extends Activity {

    public static final String LOG_TAG = ViewMorphActivity.class.getSimpleName();
    /**
     * Milliseconds before the first shake prompt; each later prompt waits 1.5 times longer, capped
     * at MAX_PROMPT_SHAKE_DELAY, which comes to 30000 ms.
     */
    public static final int PROMPT_SHAKE_DELAY = 5000;
    public static final int MAX_PROMPT_SHAKE_DELAY = PROMPT_SHAKE_DELAY * 6;

    public static final int REQ_POST_FACEBOOK = 1;
    public static final int REQ_POST_TWITTER = 2;

    public static final String EMAIl_TEMP_IMAGE = "fattybooth_email.jpg";
    
    Bitmap mBmpBefore;
    Bitmap mBmpAfter;

    ShakeListener mShakeListener;
    Sensor mAccelerometer;

    String mBmpBeforePath;
    String mBmptAfterPath;
    Handler mShakePromptHandler;
    Runnable mShakePromptTask;
    /**
     * Delay for the next scheduled prompt; it only grows, even across stop and start, so prompts
     * after a restart come no more often than before.
     */
    long mCurrentShakePromptDelay;

    Animation mTopSlideDown;
    Animation mTopSlideUp;
    Animation mBottomSlideUp;
    Animation mBottomSlideDown;
    Animation mShakeAnimation;

    ImageView mImageView;
    View mTopBar;
    View mBottomBar;

    /**
     * Compared by reference against mBmpBefore and mBmpAfter to tell which image is on screen;
     * null until initializeImages shows one.
     */
    Bitmap mCurrentlyShowing;

    /**
     * Set by the first shake; after that onStart no longer starts the prompt timer.
     */
    boolean mHasShook;

    /**
     * Starts false, so setupViews' request to show the bars actually animates them in.
     */
    boolean mShowingControlBars;
    Button mSaveButton;
    Button mBackButton;
    ImageButton mFacebookButton;
    ImageButton mTwitterButton;
    
    ImageButton mMMSButton;
    ImageButton mEmailButton;

    TextView mShakePrompt;
    
    ImageSaver mSaver;

    /**
     * Sets to null the fields that initializeImages and showImage fill later; Java's defaults
     * would give the same values.
     */
    public ViewMorphActivity() {
        mBmpBefore = null;
        mBmpAfter = null;
        mBmpBeforePath = null;
        mBmptAfterPath = null;

        mCurrentlyShowing = null;
    }

    /**
     * setContentView must come before setupViews so findViewById finds the views, loadAnimations
     * must come before setupViews because it ends by starting the bar slide animations, and
     * mFileManager must exist before initializeImages saves the pair.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.makeFullScreen(this);

        mSaver = new ImageSaver(this);
        mCurrentShakePromptDelay = PROMPT_SHAKE_DELAY;
        mFileManager = new FileManager(this);
        mShakePromptHandler = new Handler();
        mShakePromptTask = new PromptShakeTask(this);

        mShakeListener = new ShakeListener(this);
        mHasShook = false;

        setContentView(R.layout.view_morph);
        loadAnimations();
        setupViews();

        initializeImages();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Once the user has shaken, the prompt timer is not started again on later starts; the
        // accelerometer is, since onStop unregisters it.
        if(!mHasShook) {
            startPromptShakeTimer();
        }
        // Registered on every start and unregistered in onStop, so shakes are sensed only while
        // the activity is visible.
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(mShakeListener, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
        
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Removes any pending prompt so it cannot fire while the activity is stopped; onStart
        // schedules it again only if no shake has happened.
        stopPromptShake();
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensorManager.unregisterListener(mShakeListener);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        // Only OK results from the two posting screens get a toast; an OK result for any other
        // request code leaves toastId at 0 and shows nothing, and non-OK results go to the
        // superclass.
        if(resultCode == Activity.RESULT_OK) { 
            int toastId = 0;
            switch(requestCode) {
                case REQ_POST_FACEBOOK:
                    toastId = R.string.post_fb_sucess;
                    break;
                case REQ_POST_TWITTER:
                    toastId = R.string.post_twitter_success;
                    break;
            }
            if(toastId != 0) {
                Toast.makeText(this, toastId, Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
        
    }

    void loadAnimations() {
        mTopSlideDown = AnimationUtils.loadAnimation(this, R.anim.top_slide_down);
        mTopSlideUp = AnimationUtils.loadAnimation(this, R.anim.top_slide_up);
        mBottomSlideUp = AnimationUtils.loadAnimation(this, R.anim.bottom_slide_up);
        mBottomSlideDown = AnimationUtils.loadAnimation(this, R.anim.bottom_slide_down);
        mShakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);

        // CycleInterpolator repeats a sine cycle the given number of times over the animation's
        // duration, so the prompt shakes back and forth.
        CycleInterpolator interpolator = new CycleInterpolator(250);
        mShakeAnimation.setInterpolator(interpolator);
        mShakeAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            // Hides the prompt when its shake ends, so it is visible only while shaking;
            // onPromptShake makes it visible again next time.
            @Override
            public void onAnimationEnd(Animation animation) {
                mShakePrompt.setVisibility(View.INVISIBLE);
            }
        });
    }

    void setupViews() {
        mImageView = (ImageView) findViewById(R.id.image_view);
        mTopBar = findViewById(R.id.viewer_top_bar);
        mBottomBar = findViewById(R.id.viewer_bottom_bar);

        mSaveButton = (Button) findViewById(R.id.btn_save);
        mBackButton = (Button) findViewById(R.id.btn_back);
        mFacebookButton = (ImageButton) findViewById(R.id.btn_facebook);
        mTwitterButton = (ImageButton) findViewById(R.id.btn_twitter);
        mMMSButton = (ImageButton) findViewById(R.id.btn_mms);
        mEmailButton = (ImageButton) findViewById(R.id.btn_gmail);

        mShakePrompt = (TextView) findViewById(R.id.txt_shake_prompt);

        mImageView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = false;
                // Only the press toggles the bars, so one tap flips them once; returning true for
                // ACTION_DOWN claims the gesture, and its other events return false.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setShowControlBars(!mShowingControlBars);
                    handled = true;
                }
                return handled;
            }
        });

        mSaveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onSave();
            }
        });

        mBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onGoBack();
            }
        });
        
        mFacebookButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The posting screens receive a file path, not a bitmap, chosen by
                // getCurentShowingFileName to match the image on screen.
                Intent intent = new Intent(ViewMorphActivity.this, PostFacebookActivity.class);
                intent.putExtra("com.example.fattybooth.POST_BITMAP", getCurentShowingFileName());
                startActivityForResult(intent, REQ_POST_FACEBOOK);
            }
        });
        
        mTwitterButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                String fileName = getCurentShowingFileName();
                Intent intent = new Intent(ViewMorphActivity.this, PostTwitterActivity.class);
                intent.putExtra("com.example.fattybooth.POST_BITMAP", fileName);
                startActivityForResult(intent, REQ_POST_TWITTER);
            }
        });
        
        mEmailButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Sharing needs a file that other apps can read, so without external storage a
                // toast is shown and nothing is sent.
                if(!Utils.checkExternalStorage()) {
                    Toast toast = Toast.makeText(ViewMorphActivity.this, R.string.need_sd_send_email, Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    // The email and MMS buttons write to the same temp file name, so each send
                    // overwrites the previous copy before handing out its Uri.
                    String filePath = Utils.externalTempPath(EMAIl_TEMP_IMAGE);
                    Utils.writeImagExternal(mCurrentlyShowing, filePath);
                    Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sendIntent.setType("image/jpeg");
                    sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Fatty fat fat");
                    sendIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
                    sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Enjoy the photo");
                    // The chooser lets the user pick which app handles the ACTION_SEND intent.
                    startActivity(Intent.createChooser(sendIntent, "Email:"));
                }
            }
        });
        
        mMMSButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if(!Utils.checkExternalStorage()) {
                    Toast toast = Toast.makeText(ViewMorphActivity.this, R.string.need_sd_send_email, Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    String filePath = Utils.externalTempPath(EMAIl_TEMP_IMAGE);
                    Utils.writeImagExternal(mCurrentlyShowing, filePath);
                    Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sendIntent.putExtra("sms_body", "some text");
                    sendIntent.putExtra(Intent.EXTRA_STREAM,  Uri.fromFile(new File(filePath)));
                    sendIntent.setType("image/jpeg");
                    startActivity(sendIntent);
                }
                
            }
        });

        // Because mShowingControlBars starts false, this call slides both bars into view when the
        // screen opens.
        setShowControlBars(true);
    }

    /**
     * Picks by reference: if the before bitmap is showing, its path, otherwise the after path;
     * with nothing shown, mCurrentlyShowing is null and the after path is returned unless
     * mBmpBefore is null too.
     */
    String getCurentShowingFileName() {
        return (mCurrentlyShowing == mBmpBefore) ? mBmpBeforePath : mBmptAfterPath; 
    }
    
    /**
     * Does nothing if the bars are already in the requested state; otherwise it clears any running
     * slide, so a quick second tap replaces a half-done animation instead of stacking on it.
     */
    void setShowControlBars(boolean show) {
        if (mShowingControlBars != show) {
            mShowingControlBars = show;
            mTopBar.clearAnimation();
            mBottomBar.clearAnimation();
            if (show) {
                mTopBar.startAnimation(mTopSlideDown);
                mBottomBar.startAnimation(mBottomSlideUp);
            } else {
                mTopBar.startAnimation(mTopSlideUp);
                mBottomBar.startAnimation(mBottomSlideDown);
            }
        }
    }

    /**
     * Reads both paths from the intent, decodes whichever are present, saves the pair once, then
     * shows the after image unless the VIEW_BITMAP extra names the before image.
     */
    void initializeImages() {
        Intent intent = getIntent();
        mBmpBeforePath = intent.getStringExtra("com.example.fattybooth.BEFORE_BITMAP");
        mBmptAfterPath = intent.getStringExtra("com.example.fattybooth.AFTER_BITMAP");
        
        // Asks for a garbage collection before decoding two full pictures, lowering the chance of
        // the OutOfMemoryError caught below.
        Runtime.getRuntime().gc();

        try {
            if (mBmpBeforePath != null) {
                // Recycles a bitmap left from an earlier decode before replacing it, freeing its
                // pixel memory.
                if (mBmpBefore != null) {
                    mBmpBefore.recycle();
                }
                mBmpBefore = Utils.readImage(this, mBmpBeforePath);
            }
            if (mBmptAfterPath != null) {
                if (mBmpAfter != null) {
                    mBmpAfter.recycle();
                }
                mBmpAfter = Utils.readImage(this, mBmptAfterPath);
                Log.d(LOG_TAG, "bmpAfter dimension is w: " + mBmpAfter.getWidth() + " h: " + mBmpAfter.getHeight());
            }
        } catch( OutOfMemoryError e) {
            // After the toast the method returns early: nothing is saved and no image is shown, so
            // mCurrentlyShowing stays null.
            Toast.makeText(this, "Ouch!! Your phone ran out of memory =( try close some other apps and restart fattybooth, don't worry, your fatty images were saved properly", Toast.LENGTH_LONG).show();
            return;
        }
        
        String viewWhich = intent.getStringExtra("com.example.fattybooth.VIEW_BITMAP");
        Bitmap viewBitmap = mBmpAfter;
        // Example: VIEW_BITMAP equal to "com.example.fattybooth.BEFORE_BITMAP" shows the before
        // image; null or any other value shows the after image.
        if(viewWhich != null && viewWhich.equals("com.example.fattybooth.BEFORE_BITMAP")) {
            viewBitmap = mBmpBefore;
        }
        
        // Setting the flag on the activity's own intent means a later read from getIntent() finds
        // it true and skips saving the pair again.
        boolean alreadySaved = intent.getBooleanExtra("com.example.fattybooth.BITMAP_ALREADY_SAVED", false);
        if(!alreadySaved) {
            mFileManager.saveResult(mBmpBefore, mBmpAfter);
            intent.putExtra("com.example.fattybooth.BITMAP_ALREADY_SAVED", true);
        }
        
        showImage(viewBitmap);
    }

    void showImage(Bitmap bmp) {
        mCurrentlyShowing = bmp;
        mImageView.setImageBitmap(bmp);
    }
    
    /**
     * Cancels any pending prompt first so only one is ever queued, posts the next one with the
     * current delay, then grows the delay. Trace from 5000: prompts wait 5000, 7500, 11250, 16875
     * and 25312 ms (the long drops the .5 of 25312.5), then 37968 is capped to 30000 and stays
     * there.
     */
    void startPromptShakeTimer() {
        stopPromptShake();
        mShakePromptHandler.postDelayed(mShakePromptTask, mCurrentShakePromptDelay);

        //naive exponential backoff
        mCurrentShakePromptDelay *= 1.5;
        mCurrentShakePromptDelay = Math.min(mCurrentShakePromptDelay, MAX_PROMPT_SHAKE_DELAY);
    }
    
    /**
     * Runs on the main thread, where onCreate created the Handler; by scheduling itself again it
     * keeps prompting until a shake or onStop cancels the task.
     */
    void onPromptShake() {
        mShakePrompt.setVisibility(View.VISIBLE);
        mShakePrompt.startAnimation(mShakeAnimation);
        
        startPromptShakeTimer();
    }
    
    void stopPromptShake() {
        mShakePromptHandler.removeCallbacks(mShakePromptTask);
    }

    /**
     * Called from the sensor callback; marking mHasShook and cancelling the prompt ends prompting
     * for this activity instance. Any state other than the after image on screen, nothing shown
     * included, switches to the after image.
     */
    void onShake() {
        mHasShook = true;
        stopPromptShake();
        if (mCurrentlyShowing == mBmpAfter) {
            showImage(mBmpBefore);
        } else {
            showImage(mBmpAfter);
        }
    }

    void onSave() {
        mSaver.saveImage(mBmpAfter);
    }
    
    /**
     * With FLAG_ACTIVITY_CLEAR_TOP, if MainScreenActivity is already in this task, the activities
     * above it, this one included, are closed instead of a new copy being stacked on top.
     */
    void onGoBack() {
        Intent intent = new Intent(this, MainScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
        startActivity(intent);
    }

    /**
     * Static, so it reaches the activity only through mActivity; onStart registers it and onStop
     * unregisters it.
     */
    public static class ShakeListener implements SensorEventListener {
        public static final String LOG_TAG = ShakeListener.class.getSimpleName();

        ViewMorphActivity mActivity;
        long mLastShake;

        public ShakeListener(ViewMorphActivity activity) {
            mActivity = activity;
            mLastShake = 0;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            long curTime = System.currentTimeMillis();
            // Example: at rest the magnitude is about 9.8 m/s², below the threshold of 1.7 × 9.81
            // ≈ 16.7 m/s², so only a strong jolt counts; the 1000 ms gap stops one shake from
            // toggling twice, and mLastShake starting at 0 lets the first shake through at once.
            if (curTime - mLastShake > 1000 && FloatMath.sqrt(x * x + y * y + z * z) > SensorManager.GRAVITY_EARTH * 1.7f) {
                mActivity.onShake();
                mLastShake = System.currentTimeMillis();
            }
        }
    }
    
    /**
     * One instance is kept in mShakePromptTask so removeCallbacks can find and cancel the posted
     * task.
     */
    public static class PromptShakeTask implements Runnable {
        ViewMorphActivity mActivity;
        
        public PromptShakeTask(ViewMorphActivity activity) {
            mActivity = activity;
        }
        
        @Override
        public void run() {
            mActivity.onPromptShake();
        }
    }

    /**
     * Inserts a bitmap into the gallery, then scans the returned path, toasting at start and on
     * completion or failure.
     */
    private class ImageSaver implements MediaScannerConnection.MediaScannerConnectionClient {

        /**
         * One connection reused across saves; it connects on demand and disconnects after each
         * scan completes.
         */
        MediaScannerConnection mConnection;
        Context mContext;
        /**
         * Carries the inserted picture's location from saveImage to scanPath, since the scan may
         * only run later, from onMediaScannerConnected.
         */
        private String pathToScan;

        public ImageSaver(Context context) {
            mContext = context;
            mConnection = new MediaScannerConnection(mContext, this);
        }

        public void saveImage(Bitmap img) {
            // runOnUiThread runs the toast at once on the UI thread or posts it there when called
            // from another thread.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast toast = Toast.makeText(mContext, R.string.saving_picture, Toast.LENGTH_SHORT);
                    toast.show();
                }
            });

            try {
                pathToScan = MediaStore.Images.Media.insertImage(mContext.getContentResolver(), img, "fatty.jpg", "fatty");
                // insertImage answers null when the gallery could not take the picture.
                if (pathToScan == null) {
                    throw new IllegalStateException("the picture was not inserted");
                }
                // Connecting is asynchronous, so when not connected the scan runs later from
                // onMediaScannerConnected; an open connection scans right away.
                if (!mConnection.isConnected()) {
                    mConnection.connect();
                } else {
                    scanPath();
                }
            } catch (Exception e) {
                // Any failure, the null result included, is logged and reported with a toast
                // instead of reaching the caller.
                Log.e(LOG_TAG, "could not save the picture", e);
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(mContext, R.string.save_failed, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

        @Override
        public void onMediaScannerConnected() {
            scanPath();
        }

        void scanPath() {
            mConnection.scanFile(pathToScan, null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            // Disconnecting here means the next saveImage finds no connection and connects again.
            mConnection.disconnect();
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast toast = Toast.makeText(mContext, R.string.save_success, Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
        }
    }
    
    /*FILE IO*/
    FileManager mFileManager;
    
}
