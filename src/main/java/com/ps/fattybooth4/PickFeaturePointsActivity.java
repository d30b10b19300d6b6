package com.ps.fattybooth4;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

/**
 * Shows the picture with the left eye, right eye and mouth over it, lets the user drag them onto
 * the face, then fattens the face around them and opens the result in ViewMorphActivity.
 */
public class PickFeaturePointsActivity extends BaseActivity {
    public static final String AFTER_IMAGE = "after_image.png";

    /**
     * A press within this many pixels of a point picks it up.
     */
    public static final float TOUCH_RADIUS = 40;
    public static final float POINT_RADIUS = 8;

    /**
     * At the bulge's centre, pixels are taken from this much nearer the centre than they are.
     */
    public static final float BULGE_STRENGTH = 0.5f;

    String mBmpBeforePath;
    Bitmap mBmpBefore;
    FeaturePointsView mPointsView;
    FattenClickListener mFattenClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.makeFullScreen(this);
        setContentView(R.layout.pick_feature_points);

        Intent intent = getIntent();
        mBmpBeforePath = intent.getStringExtra("com.example.fattybooth.BEFORE_BITMAP");
        mBmpBefore = Utils.readImage(this, mBmpBeforePath);
        int[] faceRect = intent.getIntArrayExtra("com.example.fattybooth.FACE_RECT");

        mPointsView = (FeaturePointsView) findViewById(R.id.feature_points_view);
        mPointsView.setImage(mBmpBefore, placePoints(faceRect, mBmpBefore.getWidth(), mBmpBefore.getHeight()));

        mFattenClickListener = new FattenClickListener();
        findViewById(R.id.btn_fatten).setOnClickListener(mFattenClickListener);
    }

    /**
     * First places of the left eye, right eye and mouth, from the face {left, top, right, bottom};
     * without a face, from a centred box half the picture's width.
     */
    static PointF[] placePoints(int[] face, int width, int height) {
        if (face == null) {
            int size = width / 2;
            face = new int[] {width / 4, (height - size) / 2, width / 4 + size, (height + size) / 2};
        }
        float w = face[2] - face[0];
        float h = face[3] - face[1];
        return new PointF[] {
                new PointF(face[0] + w * 0.3f, face[1] + h * 0.4f),
                new PointF(face[0] + w * 0.7f, face[1] + h * 0.4f),
                new PointF(face[0] + w * 0.5f, face[1] + h * 0.75f)};
    }

    /**
     * Swells the picture in a circle centred between the eyes' midpoint and the mouth, with a
     * radius of twice the eyes' distance: strongest at the centre, nothing at the rim and beyond.
     */
    static Bitmap fatten(Bitmap before, PointF[] points) {
        float centerX = ((points[0].x + points[1].x) / 2 + points[2].x) / 2;
        float centerY = ((points[0].y + points[1].y) / 2 + points[2].y) / 2;
        float radius = 2 * PointF.length(points[1].x - points[0].x, points[1].y - points[0].y);

        int width = before.getWidth();
        int height = before.getHeight();
        int[] source = new int[width * height];
        before.getPixels(source, 0, width, 0, 0, width, height);
        int[] result = source.clone();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float dx = x - centerX;
                float dy = y - centerY;
                float dist = PointF.length(dx, dy);
                if (dist < radius) {
                    float fade = 1 - dist / radius;
                    float scale = 1 - BULGE_STRENGTH * fade * fade;
                    int sx = Math.min(width - 1, Math.max(0, Math.round(centerX + dx * scale)));
                    int sy = Math.min(height - 1, Math.max(0, Math.round(centerY + dy * scale)));
                    result[y * width + x] = source[sy * width + sx];
                }
            }
        }
        return Bitmap.createBitmap(result, width, height, Bitmap.Config.ARGB_8888);
    }

    class FattenClickListener implements View.OnClickListener {

        public void onClick(View v) {
            Bitmap after;
            try {
                after = fatten(mBmpBefore, mPointsView.mPoints);
            } catch (OutOfMemoryError memErr) {
                Toast.makeText(PickFeaturePointsActivity.this, R.string.memory_error, Toast.LENGTH_LONG).show();
                return;
            }
            Utils.writeImage(PickFeaturePointsActivity.this, AFTER_IMAGE, after);
            after.recycle();
            Intent i = new Intent(PickFeaturePointsActivity.this, ViewMorphActivity.class);
            i.putExtra("com.example.fattybooth.BEFORE_BITMAP", mBmpBeforePath);
            i.putExtra("com.example.fattybooth.AFTER_BITMAP", AFTER_IMAGE);
            startActivity(i);
        }
    }

    /**
     * Draws the picture at its own size with the feature points over it; a press near a point
     * picks it up, a move drags it and lifting drops it.
     */
    public static class FeaturePointsView extends View {
        Bitmap mBitmap;
        PointF[] mPoints;
        PointF mDragging;
        Paint mPointPaint;

        public FeaturePointsView(Context context, AttributeSet attrs) {
            super(context, attrs);
            mPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPointPaint.setColor(Color.GREEN);
            mPointPaint.setStyle(Paint.Style.STROKE);
            mPointPaint.setStrokeWidth(3);
        }

        void setImage(Bitmap bmp, PointF[] points) {
            mBitmap = bmp;
            mPoints = points;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(mBitmap, 0, 0, null);
            for (PointF p : mPoints) {
                canvas.drawCircle(p.x, p.y, POINT_RADIUS, mPointPaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mDragging = null;
                    float nearest = TOUCH_RADIUS;
                    for (PointF p : mPoints) {
                        float dist = PointF.length(p.x - event.getX(), p.y - event.getY());
                        if (dist <= nearest) {
                            nearest = dist;
                            mDragging = p;
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mDragging != null) {
                        mDragging.set(event.getX(), event.getY());
                        invalidate();
                    }
                    break;
                default:
                    mDragging = null;
            }
            return true;
        }
    }
}
