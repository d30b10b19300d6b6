/*
 * Tests the screen that shows the morphed face. setUp adds a shadow accelerometer, notes the
 * uptime, and builds ViewMorphActivity from the fattened-face intent. The tests then check the
 * shown bitmap and the saved result files, and the timing of the shake prompt. They also check
 * shake-to-swap, tap-to-toggle of the bars, saving to the media store, back navigation and the
 * email and MMS send intents. The timing checks are measured from mStarted through idleUntil.
 * Shakes are sent as accelerometer events to whatever listeners the activity registered.
 */
package com.ps.fattybooth4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ViewMorphActivityTest {
    ActivityController<ViewMorphActivity> mController;
    ViewMorphActivity mActivity;
    Sensor mAccelerometer;
    /**
     * Uptime taken just before the activity is set up; idleUntil and the prompt checks count from
     * it.
     */
    long mStarted;

    @Before
    public void setUp() {
        // The sensor is added before the activity is built, so it already exists whenever the
        // activity asks the SensorManager for an accelerometer.
        mAccelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
                .addSensor(mAccelerometer);
        Intent start = PickFeaturePointsActivityTest.fattenFace();
        // Taken before setup, so any delay the activity schedules during setup starts no earlier
        // than this.
        mStarted = SystemClock.uptimeMillis();
        mController = Robolectric.buildActivity(ViewMorphActivity.class, start).setup();
        mActivity = mController.get();
    }

    Bitmap shown() {
        // Expects the image view to hold a BitmapDrawable; any other drawable throws
        // ClassCastException here.
        return ((BitmapDrawable) mActivity.mImageView.getDrawable()).getBitmap();
    }

    long savedFiles() {
        // Counts the app-private files whose names start with "result_".
        return Arrays.stream(mActivity.fileList()).filter(name -> name.startsWith("result_")).count();
    }

    void shake(float z) {
        // x and y are 0, so the whole acceleration is on z; for example, GRAVITY_EARTH * 2 gives
        // about 19.61 m/s².
        shadowOf((SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(mAccelerometer, new float[] {0, 0, z}).build());
    }

    /**
     * Runs the main looper until this long after the activity started.
     */
    void idleUntil(long millis) {
        // idleFor takes a span from now, so the time already passed is subtracted. If uptime is
        // mStarted + 4900 and millis is 5100, it idles 200 ms. Calls must therefore come in rising
        // order of millis.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(mStarted + millis - SystemClock.uptimeMillis()));
    }

    @Test
    public void showsAfterAndSavesPairOnce() {
        assertTrue(shown().sameAs(Utils.readImage(mActivity, PickFeaturePointsActivity.AFTER_IMAGE)));
        // Setup is expected to save exactly two result files, and a second initializeImages must
        // not add more.
        assertEquals(2, savedFiles());
        mActivity.initializeImages();
        assertEquals(2, savedFiles());
    }

    @Test
    public void promptsToShakeThenShakeSwapsAtMostOncePerSecond() throws InterruptedException {
        // Robolectric plays a view animation to its end at once, so the prompt is seen by when
        // its wobble started: at 5 s, then 7.5 s later.
        idleUntil(4900);
        // A start time of -1 means the wobble animation has not started yet.
        assertEquals(-1, mActivity.mShakeAnimation.getStartTime());
        idleUntil(5100);
        // The 100 ms tolerance matches the windows: 4900 to 5100 brackets the first wobble at 5 s,
        // and 12400 to 12600 brackets the second at 12.5 s.
        assertEquals(mStarted + 5000, mActivity.mShakeAnimation.getStartTime(), 100);
        idleUntil(12400);
        assertEquals(mStarted + 5000, mActivity.mShakeAnimation.getStartTime(), 100);
        idleUntil(12600);
        assertEquals(mStarted + 12500, mActivity.mShakeAnimation.getStartTime(), 100);

        Bitmap after = shown();
        // A 1.5 g shake is expected to leave the picture alone, while the 2 g shake below swaps it
        // to the before image.
        shake(SensorManager.GRAVITY_EARTH * 1.5f);
        assertSame(after, shown());
        shake(SensorManager.GRAVITY_EARTH * 2);
        assertSame(mActivity.mBmpBefore, shown());
        // A second strong shake right away must not swap back, since swaps are limited to one per
        // second.
        shake(SensorManager.GRAVITY_EARTH * 2);
        assertSame(mActivity.mBmpBefore, shown());
        // The test sleeps 1.1 s of real time, longer than the one-second limit, instead of idling
        // the looper.
        Thread.sleep(1100);
        // Shakes still swap after the user comes back from another screen.
        mController.pause().stop().restart().start().resume();
        shake(SensorManager.GRAVITY_EARTH * 2);
        assertSame(after, shown());
    }

    @Test
    public void tapHidesThenShowsBars() {
        // The first touch down is expected to slide the top bar up and the bottom bar down, hiding
        // them; after a touch up, the next down reverses both.
        mActivity.mImageView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        assertSame(mActivity.mTopSlideUp, mActivity.mTopBar.getAnimation());
        assertSame(mActivity.mBottomSlideDown, mActivity.mBottomBar.getAnimation());
        mActivity.mImageView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
        mActivity.mImageView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        assertSame(mActivity.mTopSlideDown, mActivity.mTopBar.getAnimation());
        assertSame(mActivity.mBottomSlideUp, mActivity.mBottomBar.getAnimation());
    }

    @Test
    public void saveStoresAfterPictureInMediaStore() throws Exception {
        MediaProviderStandIn.register();
        mActivity.findViewById(R.id.btn_save).performClick();
        String saved = mActivity.getString(R.string.save_success);
        // Saving is expected to show a "saving" toast first and the success toast when done; the
        // test polls for the latter.
        PickPictureActivityTest.waitFor(() -> saved.equals(ShadowToast.getTextOfLatestToast()));

        assertTrue(ShadowToast.showedToast(mActivity.getString(R.string.saving_picture)));
        Bitmap stored = BitmapFactory.decodeFile(MediaProviderStandIn.sImage.getPath());
        // The stored file is compared by width only, against the after bitmap.
        assertEquals(mActivity.mBmpAfter.getWidth(), stored.getWidth());
    }

    @Test
    public void backOpensMainScreenClearingTop() {
        mActivity.findViewById(R.id.btn_back).performClick();
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(MainScreenActivity.class.getName(), next.getComponent().getClassName());
        // The back intent must carry FLAG_ACTIVITY_CLEAR_TOP, tested here as a bit in the flags.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void emailAndMmsSendShownPicture() {
        // Storage is marked mounted here; emailAndMmsNeedExternalStorage runs without this and
        // expects a toast with nothing started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaProviderStandIn.register();
        String path = Utils.externalTempPath(ViewMorphActivity.EMAIl_TEMP_IMAGE);

        mActivity.findViewById(R.id.btn_gmail).performClick();
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        // Email goes through a chooser that wraps an ACTION_SEND, while MMS below starts an
        // ACTION_SEND directly. Both attach the same temp file path.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(path, ((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The attached file must decode to the shown picture's width, so the shown bitmap is what
        // gets written out.
        assertEquals(shown().getWidth(), BitmapFactory.decodeFile(path).getWidth());

        mActivity.findViewById(R.id.btn_mms).performClick();
        Intent mms = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mms.getAction());
        assertEquals(path, ((Uri) mms.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    @Test
    public void emailAndMmsNeedExternalStorage() {
        for (int button : new int[] {R.id.btn_gmail, R.id.btn_mms}) {
            // Toasts are reset for each button so the latest toast belongs to that click.
            ShadowToast.reset();
            mActivity.findViewById(button).performClick();
            assertEquals(mActivity.getString(R.string.need_sd_send_email), ShadowToast.getTextOfLatestToast());
            // Null means the click started no activity.
            assertNull(shadowOf(mActivity).getNextStartedActivity());
        }
    }
}
