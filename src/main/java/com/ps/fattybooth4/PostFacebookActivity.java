package com.ps.fattybooth4;

/**
 * Posts the picture to Facebook.
 */
public class PostFacebookActivity extends PostActivity {

    public PostFacebookActivity() {
        super(R.string.facebook_upload_url);
    }
}
