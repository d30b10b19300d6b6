/*
 * Lets the user add a message to a saved picture and upload both. onCreate reads the picture's
 * private file name from the intent and shows it. The post button's listener disables the button
 * and runs post on a new thread. The outcome returns on the UI thread, which either finishes the
 * screen with RESULT_OK or re-enables the button and shows a toast. The shown subclasses choose
 * the destination only by passing a string resource id for the URL to the constructor.
 */
package com.ps.fattybooth4;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows the picture named by POST_BITMAP with a message field, and posts both as one
 * multipart/form-data request to the upload URL that the subclass names.
 */
public class PostActivity extends BaseActivity {
    public static final String LOG_TAG = PostActivity.class.getSimpleName();
    public static final String BOUNDARY = "fattybooth-post-part";

    /**
     * String resource id of the upload URL, resolved with getString on every post.
     */
    final int mUploadUrlId;
    /**
     * Name in the app's private files; the same name is shown, read for upload and sent as the
     * picture part's filename.
     */
    String mBitmapName;
    EditText mMessage;
    Button mPostButton;

    PostActivity(int uploadUrlId) {
        mUploadUrlId = uploadUrlId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.makeFullScreen(this);
        setContentView(R.layout.post);

        mBitmapName = getIntent().getStringExtra("com.example.fattybooth.POST_BITMAP");
        ((ImageView) findViewById(R.id.post_image)).setImageBitmap(Utils.readImage(this, mBitmapName));
        mMessage = (EditText) findViewById(R.id.post_message);
        mPostButton = (Button) findViewById(R.id.btn_post);
        mPostButton.setOnClickListener(new PostClickListener());
    }

    /**
     * Runs off the main thread; true on a 2xx answer.
     */
    boolean post(String message) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(getString(mUploadUrlId)).openConnection();
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            OutputStream os = conn.getOutputStream();
            // Writes the whole message part, then only the picture part's headers; the picture
            // bytes, their closing CRLF and the final boundary follow below, so the order of these
            // writes makes up the body.
            os.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"message\"\r\n\r\n" + message
                    + "\r\n--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"picture\"; filename=\""
                    + mBitmapName + "\"\r\nContent-Type: image/png\r\n\r\n").getBytes("UTF-8"));
            InputStream is = openFileInput(mBitmapName);
            os.write(is.readAllBytes());
            is.close();
            os.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
            os.close();
            // Blocks until the server answers. For example, 201 gives 201 / 100 == 2, so true,
            // while 302 gives 3, so false.
            int status = conn.getResponseCode();
            conn.disconnect();
            return status / 100 == 2;
        } catch (IOException e) {
            Log.e(LOG_TAG, "post failed", e);
            return false;
        }
    }

    class PostClickListener implements View.OnClickListener {

        public void onClick(View v) {
            // Disabled first so that another tap can't start a second upload while this one runs;
            // it is re-enabled only on failure.
            mPostButton.setEnabled(false);
            // Read on the UI thread before the worker starts, because the worker thread must not
            // touch views.
            final String message = mMessage.getText().toString();
            new Thread(new Runnable() {
                public void run() {
                    final boolean posted = post(message);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (posted) {
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                mPostButton.setEnabled(true);
                                Toast.makeText(PostActivity.this, R.string.post_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }).start();
        }
    }
}
