/*
 * Robolectric tests of the feature-point screen. setUp feeds it the intent that
 * PickPictureActivityTest.browseFace gets from browsing face.jpg. Each test presses the fatten
 * button, takes the ViewMorphActivity intent that it starts and compares the before and after
 * files it names pixel by pixel. drag sends the points view a down, a move and an up so that a
 * point can be moved first. fattenFace builds such a result without a face rect, from face.png
 * written to the private files.
 */
package com.ps.fattybooth4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PickFeaturePointsActivityTest {
    static final String BEFORE = "com.example.fattybooth.BEFORE_BITMAP";
    static final String AFTER = "com.example.fattybooth.AFTER_BITMAP";

    PickFeaturePointsActivity mActivity;

    @Before
    public void setUp() throws Exception {
        PickPictureActivity pick = Robolectric.buildActivity(PickPictureActivity.class).setup().get();
        mActivity = Robolectric.buildActivity(PickFeaturePointsActivity.class,
                PickPictureActivityTest.browseFace(pick)).setup().get();
    }

    static Intent fatten(Activity activity) {
        activity.findViewById(R.id.btn_fatten).performClick();
        // performClick runs fatten and writes the file synchronously, so the started intent is
        // already recorded.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * How ViewMorphActivity is started for face.jpg, when no face was found in it.
     */
    static Intent fattenFace() {
        Utils.writeImage(RuntimeEnvironment.getApplication(), "face.png", PickPictureActivityTest.face());
        return fatten(Robolectric.buildActivity(PickFeaturePointsActivity.class,
                new Intent().putExtra(BEFORE, "face.png")).setup().get());
    }

    /**
     * The bounds of the pixels that fattening changed.
     */
    Rect changedArea(Intent result) {
        Bitmap before = Utils.readImage(mActivity, result.getStringExtra(BEFORE));
        Bitmap after = Utils.readImage(mActivity, result.getStringExtra(AFTER));
        Rect area = new Rect();
        for (int y = 0; y < before.getHeight(); y++) {
            for (int x = 0; x < before.getWidth(); x++) {
                if (before.getPixel(x, y) != after.getPixel(x, y)) {
                    // Uniting with a one-pixel box grows area to cover every changed pixel; while
                    // area is still empty, the first box simply replaces it.
                    area.union(x, y, x + 1, y + 1);
                }
            }
        }
        return area;
    }

    void drag(float fromX, float fromY, float toX, float toY) {
        // The times 0, 10 and 20 only put the events in order; the view reads just the action and
        // the position.
        mActivity.mPointsView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        mActivity.mPointsView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        mActivity.mPointsView.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void fattenChangesOnlyInsideCircleAndOpensResult() {
        PointF[] p = mActivity.mPointsView.mPoints;
        // Recomputes fatten's centre and radius from the live points before the click, so the
        // bounds match what fatten uses.
        float centerX = ((p[0].x + p[1].x) / 2 + p[2].x) / 2;
        float centerY = ((p[0].y + p[1].y) / 2 + p[2].y) / 2;
        float radius = 2 * PointF.length(p[1].x - p[0].x, p[1].y - p[0].y);
        Intent next = fatten(mActivity);

        assertEquals(ViewMorphActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(PickPictureActivity.FEATURE_SELECTION_IMAGE, next.getStringExtra(BEFORE));
        Bitmap before = Utils.readImage(mActivity, next.getStringExtra(BEFORE));
        Bitmap after = Utils.readImage(mActivity, next.getStringExtra(AFTER));
        int changed = 0;
        for (int y = 0; y < before.getHeight(); y++) {
            for (int x = 0; x < before.getWidth(); x++) {
                if (before.getPixel(x, y) != after.getPixel(x, y)) {
                    changed++;
                    // fatten rewrites only pixels with dist < radius, so every differing pixel
                    // must lie strictly inside the circle.
                    assertTrue(PointF.length(x - centerX, y - centerY) < radius);
                }
            }
        }
        // The circle holds about 3.14 times radius squared pixels, so more than radius squared
        // changed means a good share of it really moved.
        assertTrue(changed > radius * radius);
    }

    @Test
    public void draggedMouthMovesBulge() {
        Rect still = changedArea(fatten(mActivity));
        PointF mouth = mActivity.mPointsView.mPoints[2];
        // The press, 5 pixels right and 5 down from the mouth, is about 7 pixels away and within
        // the 40-pixel reach, so the mouth is picked up and moved 60 pixels down.
        drag(mouth.x + 5, mouth.y + 5, mouth.x, mouth.y + 60);
        Rect moved = changedArea(fatten(mActivity));
        // The bulge's centre lies halfway between the eyes and the mouth.
        assertEquals(still.centerY() + 30, moved.centerY(), 8);
        // The horizontal centre stays put, since the mouth moved only vertically and the eyes, and
        // therefore the radius, did not move.
        assertEquals(still.centerX(), moved.centerX(), 8);
    }

    @Test
    public void pressFarFromPointsMovesNone() {
        PointF[] points = mActivity.mPointsView.mPoints;
        PointF[] placed = {new PointF(points[0].x, points[0].y), new PointF(points[1].x, points[1].y),
                new PointF(points[2].x, points[2].y)};
        // The press at 2,2 is expected to be more than 40 pixels from every placed point, so
        // nothing is picked up and the move to 160,300 is ignored.
        drag(2, 2, 160, 300);
        // PointF equality compares coordinates, checked here against copies taken before the drag.
        assertArrayEquals(placed, points);
    }
}
