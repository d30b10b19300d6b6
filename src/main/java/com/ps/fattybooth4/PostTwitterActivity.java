package com.ps.fattybooth4;

/**
 * Posts the picture to Twitter.
 */
public class PostTwitterActivity extends PostActivity {

    public PostTwitterActivity() {
        super(R.string.twitter_upload_url);
    }
}
