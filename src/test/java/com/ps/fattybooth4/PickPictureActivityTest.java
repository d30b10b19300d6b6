/*
 * Robolectric tests that drive PickPictureActivity as a user would. setUp reaches it through the
 * start button, browse answers its gallery request with a file Uri, and the camera test answers
 * its capture request after writing a picture where the request asked. Because the work finishes
 * on other threads, waitFor collects each outcome by alternately idling the main looper and
 * sleeping. face and browseFace are also used by PickFeaturePointsActivityTest, whose setUp starts
 * from the intent browseFace returns.
 */
package com.ps.fattybooth4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PickPictureActivityTest {
    PickPictureActivity mActivity;

    @Before
    public void setUp() {
        MainScreenActivity main = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        main.findViewById(R.id.btn_start).performClick();
        Intent start = shadowOf(main).getNextStartedActivity();
        // Checks the real start path, then builds the activity from that same intent.
        assertEquals(PickPictureActivity.class.getName(), start.getComponent().getClassName());
        mActivity = Robolectric.buildActivity(PickPictureActivity.class, start).setup().get();
    }

    /**
     * Runs the main looper until the value is there: detection and posting run on threads.
     */
    static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        // At most 400 rounds with a 50 ms sleep each, about 20 seconds, before it gives up.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            // Both null and Boolean false mean not yet, so a Supplier of Boolean can be waited on
            // as well as one of an object.
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    static Bitmap face() {
        return BitmapFactory.decodeStream(PickPictureActivityTest.class.getResourceAsStream("/face.jpg"));
    }

    static void writeJpeg(Bitmap bmp, File file) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
    }

    /**
     * Picks the picture as the gallery would.
     */
    static ShadowActivity browse(PickPictureActivity activity, File picture) {
        activity.findViewById(R.id.btn_browse).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // The click records a GET_CONTENT request, and receiveResult then delivers the file Uri as
        // if the gallery had returned it.
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        return shadow;
    }

    /**
     * Browses face.jpg; returns what detection starts.
     */
    static Intent browseFace(PickPictureActivity activity) throws Exception {
        // Copied out of the classpath resources into the cache directory, because browse needs a
        // real file for its Uri.
        File picture = new File(activity.getCacheDir(), "face.jpg");
        Files.copy(PickPictureActivityTest.class.getResourceAsStream("/face.jpg"), picture.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // The method reference reads the next started activity on each round, so the wait ends
        // once detection starts the next screen.
        return waitFor(browse(activity, picture)::getNextStartedActivity);
    }

    @Test
    public void browsedFaceReachesFeaturePointsWithFaceRect() throws Exception {
        Intent next = browseFace(mActivity);

        assertEquals(PickFeaturePointsActivity.class.getName(), next.getComponent().getClassName());
        Bitmap shown = Utils.readImage(mActivity, next.getStringExtra("com.example.fattybooth.BEFORE_BITMAP"));
        int[] r = next.getIntArrayExtra("com.example.fattybooth.FACE_RECT");
        Rect faceRect = new Rect(r[0], r[1], r[2], r[3]);
        // The crop is made around the face: the rect lies inside it, at the wanted face size.
        assertTrue(faceRect.toString(), new Rect(0, 0, shown.getWidth(), shown.getHeight()).contains(faceRect));
        // Allows 2 pixels either way of IDEAL_RECT_WIDTH.
        assertEquals(PickPictureActivity.IDEAL_RECT_WIDTH, faceRect.width(), 2);
    }

    @Test
    public void noFaceAsksAndYesContinuesWithoutFaceRect() throws Exception {
        File picture = new File(mActivity.getCacheDir(), "wall.jpg");
        // 1001 wide decodes at sample size 2 to 501 pixels, not to 500.
        Bitmap wall = Bitmap.createBitmap(1001, 1001, Bitmap.Config.ARGB_8888);
        // A flat mid-grey picture gives detection nothing face-like to find.
        wall.eraseColor(0xff808080);
        writeJpeg(wall, picture);
        ShadowActivity shadow = browse(mActivity, picture);

        // Waits for the question: the latest dialog counts only once it is an AlertDialog, and
        // until then null keeps waitFor going.
        AlertDialog ask = waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = waitFor(shadow::getNextStartedActivity);
        assertEquals(PickFeaturePointsActivity.class.getName(), next.getComponent().getClassName());
        // With no FACE_RECT, PickFeaturePointsActivity places its points from a centred box.
        assertNull(next.getIntArrayExtra("com.example.fattybooth.FACE_RECT"));
        // The wall covers the whole crop, its far corner included.
        Bitmap shown = Utils.readImage(mActivity, next.getStringExtra("com.example.fattybooth.BEFORE_BITMAP"));
        // Red 0x80 within 8, because JPEG keeps the grey only approximately.
        assertEquals(0x80, Color.red(shown.getPixel(shown.getWidth() - 1, shown.getHeight() - 1)), 8);
    }

    @Test
    public void unreadablePictureEndsInErrorToast() throws Exception {
        File picture = new File(mActivity.getCacheDir(), "broken.jpg");
        Files.write(picture.toPath(), "not a picture".getBytes());
        ShadowActivity shadow = browse(mActivity, picture);

        // The error toast is matched by its opening word, and no next screen may have been
        // started.
        assertTrue(waitFor(ShadowToast::getTextOfLatestToast).startsWith("Oops!"));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void cameraWithoutExternalStorageToasts() {
        mActivity.findViewById(R.id.btn_camera).performClick();
        // This test sets no external storage state, unlike the next one, which sets MEDIA_MOUNTED
        // before pressing the camera button.
        assertEquals("Can't start camera without SD Card", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    @Test
    public void cameraPictureTurnedByExifBeforeDetection() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // From here on, MediaStore calls made by the camera flow reach MediaProviderStandIn.
        MediaProviderStandIn.register();
        mActivity.findViewById(R.id.btn_camera).performClick();
        ShadowActivity shadow = shadowOf(mActivity);
        Intent capture = shadow.getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera stores the face lying on its side and says so in EXIF.
        String path = ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        // Written to the EXTRA_OUTPUT path, turned 270 and tagged ROTATE_90. ExifWrapper.getAngle
        // maps that tag to 90, and 270 + 90 = 360 brings the face upright again.
        writeJpeg(Utils.rotate(face(), 270), new File(path));
        ExifInterface exif = new ExifInterface(path);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // A null data intent leaves the EXTRA_OUTPUT file as the only place the picture can be
        // found.
        shadow.receiveResult(capture, Activity.RESULT_OK, null);

        Intent next = waitFor(shadow::getNextStartedActivity);
        // A face rect shows that detection found the face, which the test takes as proof that the
        // EXIF turn was applied first.
        assertNotNull(next.getIntArrayExtra("com.example.fattybooth.FACE_RECT"));
    }
}
