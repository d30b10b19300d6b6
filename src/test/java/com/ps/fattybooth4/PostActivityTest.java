/*
 * Tests posting the morphed picture from the viewer. setUp clears the recorded posts, starts a
 * local PostServer and builds ViewMorphActivity from PickFeaturePointsActivityTest.fattenFace().
 * The post helper then clicks a share button, follows the started intent into a PostActivity,
 * types a message and presses post. The tests don't assume the post is done when the click
 * returns: they poll with PickPictureActivityTest.waitFor until the screen finishes or a toast
 * appears. On success, returnResult passes the poster's result back so the viewer's toast can be
 * checked.
 */
package com.ps.fattybooth4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.ps.fattybooth4.standin.PostServer;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PostActivityTest {
    ViewMorphActivity mViewer;
    HttpServer mServer;

    @Before
    public void setUp() throws Exception {
        // POSTS is static and outlives each test, so it is emptied first; otherwise POSTS.get(0)
        // could return a post made by an earlier test.
        PostServer.POSTS.clear();
        // The server binds the fixed PostServer.PORT, so tearDown must stop it; otherwise the next
        // setUp's bind to the same port would fail.
        mServer = PostServer.start();
        mViewer = Robolectric.buildActivity(ViewMorphActivity.class, PickFeaturePointsActivityTest.fattenFace())
                .setup().get();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    /**
     * Opens the posting screen from the viewer's button and posts the message.
     */
    PostActivity post(int button, String message) throws Exception {
        mViewer.findViewById(button).performClick();
        // The class to build is read from the started intent's component rather than named here,
        // so the cast below fails if the button opens some other screen.
        Intent intent = shadowOf(mViewer).getNextStartedActivity();
        PostActivity poster = (PostActivity) Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        ((EditText) poster.findViewById(R.id.post_message)).setText(message);
        poster.findViewById(R.id.btn_post).performClick();
        return poster;
    }

    /**
     * Hands the posting screen's result back to the viewer, as the system does when it finishes.
     */
    void returnResult(PostActivity poster) {
        ShadowActivity shadow = shadowOf(poster);
        // Robolectric finds the request code by this intent, so it must be the intent the viewer
        // started; the code and data come from what the poster set.
        shadowOf(mViewer).receiveResult(poster.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }

    @Test
    public void facebookPostDeliversPictureAndMessage() throws Exception {
        PostActivity poster = post(R.id.btn_facebook, "so fat");
        // A successful post is expected to finish the posting screen, so finishing marks that the
        // upload is done.
        PickPictureActivityTest.waitFor(poster::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(poster).getResultCode());

        PostServer.Post post = PostServer.POSTS.get(0);
        assertEquals("/facebook", post.path);
        assertEquals("so fat", post.message);
        InputStream picture = mViewer.openFileInput(PickFeaturePointsActivity.AFTER_IMAGE);
        // The uploaded bytes must equal the AFTER_IMAGE file byte for byte, so the picture is
        // expected to be sent exactly as stored.
        assertArrayEquals(picture.readAllBytes(), post.picture);
        returnResult(poster);
        // The success toast is checked on the viewer only after the result has been handed back.
        assertEquals(mViewer.getString(R.string.post_fb_sucess), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void twitterPostReachesTwitterPath() throws Exception {
        PostActivity poster = post(R.id.btn_twitter, "fatter");
        PickPictureActivityTest.waitFor(poster::isFinishing);
        assertEquals("/twitter", PostServer.POSTS.get(0).path);
        returnResult(poster);
        assertEquals(mViewer.getString(R.string.post_twitter_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void postWithoutServerToastsFailureAndStays() throws Exception {
        // With the server stopped, connections to the port are refused, and the post is expected
        // to fail.
        mServer.stop(0);
        PostActivity poster = post(R.id.btn_facebook, "nobody home");
        String failed = poster.getString(R.string.post_failed);
        // The test waits for the failure toast rather than for finishing, because a failed post
        // must leave the screen open with the post button enabled and the default RESULT_CANCELED.
        PickPictureActivityTest.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(poster.isFinishing());
        assertTrue(poster.findViewById(R.id.btn_post).isEnabled());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(poster).getResultCode());
    }
}
