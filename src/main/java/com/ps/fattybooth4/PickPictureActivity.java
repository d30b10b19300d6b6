/*
 * Lets the user take or pick a photo, looks for a single face in it, and passes a screen-sized
 * crop to PickFeaturePointsActivity. A camera or gallery result reaches onActivityResult, which
 * may first rewrite a camera shot rotated by its EXIF angle, then stores the URI in
 * mSourceImageUri and runs doDetection on a new thread. doDetection decodes a small copy, runs the
 * native Haar detector on its pixels, and then, on the UI thread, crops the full image around the
 * face. The scale factors and the crop origin live in fields between these steps, so
 * cropForDetection must run before cropForFeatureSelection. When no face is found, a dialog asks
 * whether to go on with a centred crop.
 */
package com.ps.fattybooth4;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import org.acra.ErrorReporter;
import org.siprop.opencv.OpenCV;

public class PickPictureActivity extends BaseActivity {
   private static final String LOG_TAG = PickPictureActivity.class.getSimpleName();

   /**
    * Target width in pixels of the detected face after scaling for feature selection.
    */
   public static final int IDEAL_RECT_WIDTH = 200;

   /**
    * Request codes for startActivityForResult, matched again in onActivityResult.
    */
   public static final int BROWSE_PICTURE = 1;
   public static final int CAMERA_PICTURE = 2;
   /**
    * Dialog ids for showDialog and onCreateDialog; these are separate from the request codes even
    * where the numbers match.
    */
   public static final int DIALOG_FACE_DETECTION=1;

   public static final int DIALOG_FACE_NOT_FOUND=2;
   
   public static final String FEATURE_SELECTION_IMAGE = "feature_selection_image.png";
   public static final String CAMERA_TEMP_IMAGE = "fattybooth_cam_temp.jpg";
   
   /**
    * Target longest side of the detection bitmap; for example, a 1000x750 source gives a sample
    * size of 4 and a 250x188 result.
    */
   public static final int LARGEST_DETECTOR_DIM = 250;
   
   Bitmap mCurrentDebugBitmap;
   
   /**
    * Source size from the bounds pass in cropForDetection, later read by cropForFeatureSelection.
    */
   int mSourceBmpWidth;
   int mSourceBmpHeight;
   
   /**
    * Screen size, captured once in onCreate; the feature-selection bitmap is exactly this size.
    */
   int mDisplayWidth;
   int mDisplayHeight;
   
   CameraClickListener mCameraClickListener;
   BrowseClickListener mBrowseClickListener;
   
   RunFaceDetect mFaceDetector;
   
   Thread mFaceDetectorThread;
   
   /**
    * mRatioForDetection is the detection width over the source width, so dividing detection
    * coordinates by it gives source pixels; mRatioForSelection is the source-to-crop scale.
    */
   float mRatioForDetection;
   float mRatioForSelection;
   /**
    * Top-left corner of the feature-selection crop in the scaled image.
    */
   int mSampleLeft;
   int mSampleTop;
   
   OpenCV mOpenCV;
   Rect mFaceRect;
   
   Uri mSourceImageUri;

   /**
    * Set once when the class loads. Any Throwable from checkAvailable, including an Error when
    * ExifWrapper cannot load, leaves it false, and rotation is then skipped.
    */
   static boolean HAS_EXIF;
   
   static {
	   try {
		   ExifWrapper.checkAvailable(); 
		   HAS_EXIF = true;
	   }
	   catch (Throwable e) {
		   HAS_EXIF = false;
	   }
   }
   
   /**
    * Cascade file passed to initFaceDetection; if it fails to load, detection ends with no face.
    */
   private static final String CASCADE_PATH = "/data/data/com.ps.fattybooth4/lib/libhaar.so";
   
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Utils.makeFullScreen (this);
      setContentView(R.layout.pick_picture);
      
      mCameraClickListener = new CameraClickListener ();
      mBrowseClickListener = new BrowseClickListener ();
      
      Button btnCamera = (Button)findViewById(R.id.btn_camera);
      btnCamera.setOnClickListener(mCameraClickListener);
      
      Button btnBrowse = (Button)findViewById(R.id.btn_browse);
      btnBrowse.setOnClickListener(mBrowseClickListener);
      
      Display disp = this.getWindowManager ().getDefaultDisplay ();
      
      mDisplayWidth = disp.getWidth ();
      mDisplayHeight = disp.getHeight ();
      
      // The same runnable serves every detection thread and reads mSourceImageUri only when it
      // runs.
      mFaceDetector = new RunFaceDetect (this);
      mSourceImageUri = null;
      
      mOpenCV = new OpenCV ();
      mFaceRect = null;
   }
   
   // rotates a camera picture according to its EXIF angle and stores it in the temp file
   Uri droidCameraHack (Uri uri) {
	   // Stays 0 when EXIF support is missing, so the input URI comes back unchanged.
	   int rotate = 0;
	   if (HAS_EXIF) {
		   ExifWrapper wrapper;
		   try {
			   wrapper = new ExifWrapper (uri.getPath ());
		   }
		   catch (Throwable e) {
			   // If the EXIF data cannot be read, the picture is used as it is.
			   return uri;
		   }
		   rotate = wrapper.getAngle ();
	   }
	   try {
		   // Only a rotated picture is decoded again and rewritten.
		   if (rotate != 0) {
			   int sampleSize = 1;
			   // The first pass only reads the size into opts.outWidth and opts.outHeight.
			   BitmapFactory.Options opts = Utils.decodeBoundsOptions;
			   InputStream iis = getContentResolver ().openInputStream (uri);
			   BitmapFactory.decodeStream (iis, null, opts);
			   iis.close ();
			   // Halves large images before rotating; for example, 3264x2448 decodes to 1632x1224.
			   if (opts.outWidth > 2000 || opts.outHeight > 2000)
				   sampleSize = 2;
			   BitmapFactory.Options readOpts = new BitmapFactory.Options ();
			   readOpts.inSampleSize = sampleSize;
			   // RGB_565 takes two bytes per pixel, half of ARGB_8888.
			   readOpts.inPreferredConfig = Bitmap.Config.RGB_565;
			   readOpts.inScaled = false;
			   readOpts.inPurgeable = true;
			   // A new stream is opened because the first one was read and closed.
			   iis = getContentResolver ().openInputStream (uri);
			   Bitmap bmp = BitmapFactory.decodeStream (iis, null, readOpts);
			   iis.close ();
			   Bitmap outMap = Utils.rotate (bmp, rotate);
			   // When rotation yields no bitmap, the user is warned and the unrotated picture is
			   // used.
			   if (outMap == null) {
				   Toast.makeText (this, "You might have to rotate your camera to take this picture", Toast.LENGTH_LONG).show ();
				   return uri;
			   }
			   else {
				   // Writes the rotated image to the same temp path the camera was asked to use,
				   // and the returned URI points there.
				   Utils.writeImagExternal (outMap, Utils.externalTempPath (CAMERA_TEMP_IMAGE));
				   outMap.recycle ();
				   return Uri.fromFile (new File (Utils.externalTempPath (CAMERA_TEMP_IMAGE)));
			   }
		   }
	   }
	   catch (java.io.FileNotFoundException e) {
		   throw new CropImageNotFoundException ("crop image FileNotFoundException found exception uri was: "+uri.toString ());
	   }
	   catch (java.io.IOException e) {
		   throw new CropImageNotFoundException ("crop image IOException found exception uri was: "+uri.toString ());
	   }
	   return uri;
   }
   
   protected void onActivityResult (int req, int resultCode, Intent data) {
	   Uri bitmapUri = null;
	   switch (req) {
	   case BROWSE_PICTURE:
		   // A cancelled pick leaves bitmapUri null, so no detection starts.
		   if (resultCode == RESULT_OK) 
			   bitmapUri = data.getData ();
		   break;
	   case CAMERA_PICTURE:
		   if (resultCode == RESULT_OK) {
			   // Camera apps given EXTRA_OUTPUT may return null data; the resulting
			   // NullPointerException is swallowed and the temp file requested in
			   // CameraClickListener is used instead.
			   try {
				   bitmapUri = data.getData ();
			   }
			   catch (NullPointerException e)
			   {}
			   if (bitmapUri == null)
			   {
				   String filePath = Utils.externalTempPath (CAMERA_TEMP_IMAGE);
				   File f = new File (filePath);
				   bitmapUri = Uri.fromFile (f);
			   }
			   // Only camera shots get the EXIF rotation; browsed images are used as chosen.
			   bitmapUri = droidCameraHack (bitmapUri);
		   }
		   break;
	   default:
		   super.onActivityResult (req, resultCode, data);
	   }
	   if (bitmapUri != null) {
		   mSourceImageUri = bitmapUri;
		   // Decoding and detection run off the UI thread; doDetection posts all UI work back with
		   // runOnUiThread.
		   Thread t = new Thread (mFaceDetector);
		   t.start ();
	   }
   }
   
   
   /**
    * Progress dialog that cannot be cancelled, shown while detection runs and removed with
    * removeDialog.
    */
   static class FaceDetectDialog extends Dialog
   {
      public FaceDetectDialog (Context context) {
         super (context);
      }
      protected void onCreate (Bundle savedInstanceState) {
         super.onCreate (savedInstanceState);
         setContentView (R.layout.detection_dlg);
         setTitle ("Face Detection");
         setCancelable (false);
      }
   }
   
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog progressDlg;
      if (id == DIALOG_FACE_DETECTION)
      {
         // Shown from doDetection before decoding starts.
         progressDlg = new FaceDetectDialog (this);
      }
      else if (id == DIALOG_FACE_NOT_FOUND) {
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setMessage("No face was detected, are you sure you want to proceed?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                         // Yes goes on with a centred crop and no face rectangle.
                         onContinueNotFound (dialog);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                         dialog.cancel();
                         // No clears the chosen picture, so the user must pick again.
                         mSourceImageUri = null;
                    }
                });
         progressDlg = builder.create();
      }
      else
      {
         progressDlg = super.onCreateDialog (id);
      }
      return progressDlg;
   }
   
   /**
    * Holds the activity so the worker thread can call doDetection on it.
    */
   static class RunFaceDetect implements Runnable {
      final PickPictureActivity mActivity;
      public RunFaceDetect (PickPictureActivity activity) {
         mActivity = activity;
      }
      public void run () {
    	  mActivity.doDetection ();
      }
   }
   
   /**
    * Unchecked wrapper for image-reading failures; doDetection catches it and shows a toast.
    */
   static class CropImageNotFoundException extends RuntimeException {

      public CropImageNotFoundException (String msg) {
         super (msg);
      }
      
   }
   
   Bitmap cropForDetection (Uri sourceImageUri) {
      BitmapFactory.Options opts;

      try {
         InputStream iis = getContentResolver ().openInputStream (sourceImageUri);
         opts = Utils.decodeBoundsOptions;
         BitmapFactory.decodeStream (iis, null, opts);
         iis.close ();
         
         // Records the full source size before decoding, for later use in cropForFeatureSelection.
         mSourceBmpWidth = opts.outWidth;
         mSourceBmpHeight = opts.outHeight;
         
         Log.d (LOG_TAG, "crop for detection: original width: "+mSourceBmpWidth+" height: "+mSourceBmpHeight);
         
         int largestDim = Math.max (opts.outWidth, opts.outHeight);
         
         // The ceiling keeps the requested longest side at most LARGEST_DETECTOR_DIM; for example,
         // 1100 gives ceil(4.4) = 5 and about 220.
         int sampleSize = (int)Math.ceil ((float)largestDim/LARGEST_DETECTOR_DIM);
         
         Bitmap bmp = Utils.decodeBitmap (this, sourceImageUri, sampleSize, Bitmap.Config.ARGB_8888);
         
         // Taken from the width actually decoded rather than the sample size, so any rounding by
         // the decoder is included.
         mRatioForDetection = ((float)bmp.getWidth ()) / mSourceBmpWidth;
         
         return bmp;
      } catch (java.io.FileNotFoundException e) {
         e.printStackTrace();
         throw new CropImageNotFoundException ("crop image not found exception uri was: "+sourceImageUri.toString ());
      } catch (java.io.IOException e) {
         e.printStackTrace();
         throw new CropImageNotFoundException ("file IO Exception error was: "+sourceImageUri.toString ());
      } 
   }
   
   Bitmap cropForFeatureSelection (Uri originalUri, Rect detectionSpaceRect) {
	   // -1 marks that no usable face-based ratio was found.
	   float ratio = -1;
	   
	   if (detectionSpaceRect != null) {
		   // Example: a face 50 wide in detection space with mRatioForDetection 0.125 is 400
		   // source pixels, so ratio = 200/400 = 0.5.
		   ratio = IDEAL_RECT_WIDTH / (detectionSpaceRect.width ()/mRatioForDetection);
		   Log.i (LOG_TAG, "rectangle width relative to image is w: "+(detectionSpaceRect.width ()/mRatioForDetection)+" picked ratio is "+ratio);
		   // The face-based ratio is dropped if it would make the scaled image smaller than the
		   // screen in either direction.
		   if (mSourceBmpWidth*ratio < mDisplayWidth || mSourceBmpHeight*ratio < mDisplayHeight)
			   ratio = -1;
	   }
	   
	   if (ratio == -1) {
		   float ratioW = ((float)mDisplayWidth)/mSourceBmpWidth;
		   float ratioH = ((float)mDisplayHeight)/mSourceBmpHeight;
		   // Takes the larger ratio so the scaled image covers the screen both ways; for example,
		   // screen 480x800 and source 2000x1500 give 0.24 against 0.533, so the result is 0.533
		   // and about 1067x800.
		   if (ratioW > ratioH)
			   ratio = ratioW;
		   else
			   ratio = ratioH;
		   Log.i (LOG_TAG, "source width: "+mSourceBmpWidth+" height: "+mSourceBmpHeight+" final ratio is: "+ratio);
	   }
	   
	   // Adding 0.5 before truncating rounds to the nearest pixel.
	   int scaledWidth = (int)(mSourceBmpWidth*ratio+0.5f);
	   int scaledHeight = (int)(mSourceBmpHeight*ratio+0.5f);
	   Log.i (LOG_TAG, "scaled width: "+scaledWidth+" height: "+scaledHeight);
	   int sampleLeft;
	   int sampleTop;
	   if (detectionSpaceRect != null) {
		   // Converts the face centre from detection space to source pixels and then to scaled
		   // pixels.
		   int centerX = (int)(detectionSpaceRect.centerX ()/mRatioForDetection*ratio + 0.5f);
		   int centerY = (int)(detectionSpaceRect.centerY ()/mRatioForDetection*ratio + 0.5f);
		   Log.i (LOG_TAG, "detection rect center x: "+centerX+" y: "+centerY);
		   
		   // Centres a screen-sized window on the face, then shifts it inside the scaled image;
		   // for example, centreY 100 with an 800 high screen gives -300, which is clamped to 0.
		   sampleTop = centerY - mDisplayHeight/2;
		   sampleLeft = centerX - mDisplayWidth/2;
		   
		   if (sampleTop < 0) {
			   sampleTop = 0;
		   }
		   else if (sampleTop + mDisplayHeight > scaledHeight) {
			   sampleTop = scaledHeight - mDisplayHeight;
		   }
		   
		   if (sampleLeft < 0) {
			   sampleLeft = 0;
		   }
		   else if (sampleLeft + mDisplayWidth > scaledWidth) {
			   sampleLeft = scaledWidth - mDisplayWidth;
		   }
		   
		   Log.i (LOG_TAG, "sample top: "+sampleTop+" left: "+sampleLeft);
	   }
	   else {
		   // With no face, the window is centred in the scaled image.
		   sampleLeft = (scaledWidth - mDisplayWidth)/2;
		   sampleTop = (scaledHeight - mDisplayHeight)/2;
	   }
	   // Saved so doDetection can map the face rectangle into the crop.
	   mRatioForSelection = ratio;
	   mSampleLeft = sampleLeft;
	   mSampleTop = sampleTop;
	   float actualRatio = 1.0f/ratio;
	   // The floor makes the decoded image at least as large as the scaled size; for example,
	   // ratio 0.3 gives 3.33, so sample size 3 decodes 2000 wide to about 667.
	   int requestSampleSize = (int)FloatMath.floor (actualRatio);
	   // Attaches the decode parameters to any later crash report.
	   ErrorReporter.getInstance ().addCustomData ("decode source", "decode bmp source width "+mSourceBmpWidth+" height: "+mSourceBmpHeight+" sampleSize: "+requestSampleSize);
	   Bitmap bmp = Utils.decodeBitmap (this, originalUri, requestSampleSize);
	   // Reads back the sample size the decoder used, since the decoded bitmap may differ from the
	   // request. Rounded, as the decoder rounds a width that the sample size does not divide.
	   int actualSampleSize = Math.round (((float)mSourceBmpWidth)/bmp.getWidth ());
	   // Remaining scale from the decoded bitmap to scaled space; in the example, 0.3*3 = 0.9, and
	   // 667*0.9 ≈ 600.
	   float finalRatio = (ratio*actualSampleSize);
	   ErrorReporter.getInstance ().addCustomData ("create source", "create width: "+mDisplayWidth+" height: "+mDisplayHeight);
	   Bitmap finalBitmap = Bitmap.createBitmap (mDisplayWidth, mDisplayHeight, Bitmap.Config.RGB_565);
	   Log.i (LOG_TAG, "sample size is: "+requestSampleSize+" final ratio: "+finalRatio+" sampled width: "+bmp.getWidth ()+" height: "+bmp.getHeight ());
	   Matrix mat = new Matrix ();
	   // Scales the decoded bitmap into scaled space, then shifts it so the crop origin lands at
	   // (0,0); anything outside finalBitmap is clipped.
	   mat.setScale (finalRatio, finalRatio);
	   mat.postTranslate (-sampleLeft, -sampleTop);
	   Canvas canv = new Canvas (finalBitmap);
	   canv.drawBitmap (bmp, mat, Utils.filteringPaint);
	   // Only finalBitmap survives, and the caller owns it.
	   bmp.recycle ();
	   return finalBitmap;
   }
   
   //if user clicks yes from dialog when no face is found
   void onContinueNotFound (final DialogInterface dialog) {
	  // Called from a dialog button; the crop and the next activity run on the UI thread.
	  this.runOnUiThread (new Runnable () {
		  public void run  () {
			  dialog.dismiss ();
			  Bitmap bmp;
			  try {
				   bmp = cropForFeatureSelection (mSourceImageUri, null);
			   }
			   catch (OutOfMemoryError memErr) {
				   Toast.makeText (PickPictureActivity.this, R.string.memory_error, Toast.LENGTH_LONG).show ();
				   return;
			   }
			  startMorphing (bmp);
		  }
	  });
   }
   
   void doDetection () {
	 // The progress dialog must be shown on the UI thread, since this method runs on the worker
	 // thread.
	 this.runOnUiThread (new Runnable () {
		 public void run () {
			 showDialog (DIALOG_FACE_DETECTION);
		 }
	 });
      
      Rect resultRect = null;
      
      Bitmap bmp = null;
      
      try {
         bmp = cropForDetection (mSourceImageUri);
      }
      catch (CropImageNotFoundException e)
      {
    	  // When the image cannot be read, the dialog is removed, a toast is shown, and no face
    	  // search is made.
    	  this.runOnUiThread (new Runnable () {
    		  public void run () {
    			  removeDialog (DIALOG_FACE_DETECTION);
    			  Toast.makeText (PickPictureActivity.this, "Oops! Something went wrong with this operation due to a faulty Android system library on your phone. sent me an email: support@mail.example and I'll help you fix it", Toast.LENGTH_LONG).show ();
    		  }
    	  });
    	  return;
      }
      
      // If the cascade does not load, resultRect stays null and the not-found dialog follows.
      if (!mOpenCV.initFaceDetection (CASCADE_PATH)) {
    	  Log.e (LOG_TAG, "could not load libhaar.so");
      }
      else {
    	  int width = bmp.getWidth ();
    	  int height = bmp.getHeight ();
    	  // Copies the ARGB pixels row by row, with a stride of width, then frees the bitmap
    	  // before the native call.
    	  int [] pix = new int [width*height];
    	  bmp.getPixels (pix, 0, width, 0, 0, width, height);
    	  bmp.recycle ();
    	  
    	  if (!mOpenCV.setSourceImage (pix, width, height)) {
    		  Log.e (LOG_TAG, "could not set image");
    		  // The detector is released on both the failure and the success path.
    		  mOpenCV.releaseFaceDetection ();
    	  }
    	  else {
    		  resultRect = mOpenCV.findSingleFace ();
    		  mOpenCV.releaseFaceDetection ();
    	  }
      }
      
      // A final copy so the UI runnable can read the result.
      final Rect faceResultRect = resultRect;

      this.runOnUiThread(new Runnable() {
         public void run() {
        	 // removeDialog also drops the cached dialog instance, unlike dismiss.
        	 PickPictureActivity.this.removeDialog (DIALOG_FACE_DETECTION);
        	 if (faceResultRect != null) {
	            Bitmap bmp;
				try {
					bmp = cropForFeatureSelection (mSourceImageUri, faceResultRect);
				}
				catch (OutOfMemoryError memErr) {
					Toast.makeText (PickPictureActivity.this, R.string.memory_error, Toast.LENGTH_LONG).show ();
					return;
				}
	            // Maps the face from detection space to source pixels (divide by
	            // mRatioForDetection), then into feature-selection scale (multiply by
	            // mRatioForSelection), rounding each edge, then into the crop's own pixels.
	            mFaceRect = new Rect ((int) (faceResultRect.left/mRatioForDetection*mRatioForSelection+0.5f),
	            		 (int)( faceResultRect.top/mRatioForDetection*mRatioForSelection+0.5f), 
	            		 (int)(faceResultRect.right/mRatioForDetection*mRatioForSelection+0.5f), 
	            		 (int)(faceResultRect.bottom/mRatioForDetection*mRatioForSelection+0.5f));
	            // Example: left 40 in detection space at 0.125 is 320 source pixels, times 0.5
	            // gives 160, and minus mSampleLeft 100 gives 60.
	            mFaceRect.offset (-mSampleLeft, -mSampleTop);
	            Log.d (LOG_TAG, "rescaled face rect is: "+mFaceRect);
	            startMorphing (bmp);
        	 }
        	 else {
        		 // Cleared so a face from an earlier picture is not passed on.
        		 mFaceRect = null;
        		 
        		 showDialog (DIALOG_FACE_NOT_FOUND);
        	 }
         }
      });
   }
   
   class CameraClickListener implements View.OnClickListener {
      
      public void onClick (View v) {
    	  // The camera writes to a temp file on external storage, so capture is refused without
    	  // it.
    	  if (!Utils.checkExternalStorage ()) {
              Toast toast = Toast.makeText(PickPictureActivity.this, "Can't start camera without SD Card", 3);
              toast.show();
           }
           else {
	         Intent i = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
	         // Asks the camera to save the full image to the temp path that onActivityResult falls
	         // back to.
	         i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File (Utils.externalTempPath (CAMERA_TEMP_IMAGE))));
	         startActivityForResult(i, CAMERA_PICTURE);
           }
      }
   }
   
   class BrowseClickListener implements View.OnClickListener {
      
      public void onClick (View v) {
         // Lets any app that provides images return one, as a URI in the result data.
         Intent i = new Intent (Intent.ACTION_GET_CONTENT);
         i.setType ("image/*");
         startActivityForResult (i, BROWSE_PICTURE);
      }
   }

   public boolean hasImageCaptureBug() {

      // list of known devices that have the bug
      ArrayList<String> devices = new ArrayList<String>();
      devices.add("android-devphone1/dream_devphone/dream");
      devices.add("generic/sdk/generic");
      devices.add("vodafone/vfpioneer/sapphire");
      devices.add("tmobile/kila/dream");
      devices.add("verizon/voles/sholes");
      devices.add("google_ion/google_ion/sapphire");
      
      // True only for an exact match of BRAND/PRODUCT/DEVICE against the listed entries.
      return devices.contains(android.os.Build.BRAND + "/" + android.os.Build.PRODUCT + "/"
            + android.os.Build.DEVICE);

  }

   private void startMorphing (Bitmap bmp) {
	   // Saves the crop under FEATURE_SELECTION_IMAGE and recycles it, so callers must not touch
	   // bmp afterwards.
	   Utils.writeImage (this, FEATURE_SELECTION_IMAGE, bmp);
	   bmp.recycle ();
       Intent i = new Intent (this, PickFeaturePointsActivity.class);
       i.putExtra ("com.example.fattybooth.BEFORE_BITMAP", FEATURE_SELECTION_IMAGE);
       if (mFaceRect != null)
    	   i.putExtra ("com.example.fattybooth.FACE_RECT", new int [] {mFaceRect.left, mFaceRect.top, mFaceRect.right, mFaceRect.bottom});
       startActivity (i);
   }
}
