/*
 * Stand-in for the phone's native face-detection library, which can't be had here: the four
 * calls the app makes, handing the real work to OpenCV's CascadeClassifier (org.openpnp:opencv).
 */
package org.siprop.opencv;

import android.graphics.Rect;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

public class OpenCV {
    static {
        nu.pattern.OpenCV.loadLocally();
    }

    CascadeClassifier mClassifier;
    Mat mImage;

    /**
     * False when the cascade can't be loaded.
     */
    public boolean initFaceDetection(String cascadePath) {
        mClassifier = new CascadeClassifier();
        return mClassifier.load(cascadePath);
    }

    /**
     * Takes ARGB pixels, row by row, as a grey image.
     */
    public boolean setSourceImage(int[] pixels, int width, int height) {
        byte[] grey = new byte[width * height];
        for (int i = 0; i < grey.length; i++) {
            int p = pixels[i];
            grey[i] = (byte) ((((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000);
        }
        mImage = new Mat(height, width, CvType.CV_8UC1);
        mImage.put(0, 0, grey);
        Imgproc.equalizeHist(mImage, mImage);
        return true;
    }

    /**
     * The largest face in the source image, or null.
     */
    public Rect findSingleFace() {
        MatOfRect faces = new MatOfRect();
        mClassifier.detectMultiScale(mImage, faces);
        Rect largest = null;
        for (org.opencv.core.Rect r : faces.toArray()) {
            if (largest == null || r.area() > largest.width() * largest.height()) {
                largest = new Rect(r.x, r.y, r.x + r.width, r.y + r.height);
            }
        }
        return largest;
    }

    public void releaseFaceDetection() {
        if (mImage != null) {
            mImage.release();
        }
        mImage = null;
        mClassifier = null;
    }
}
