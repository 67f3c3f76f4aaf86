/*
 * Opens the image, video and album detail screens through TestApp.openPost with a signed-in
 * session. It checks that like, save and follow reach the stub server by reading the server's
 * state back with the app's own cookie client. A screen is chosen by the owner's id and a grid
 * position: 0 gives the image screen, 3 the video and 2 the album, as the casts in these tests
 * show. Other cases cover the profile photo dialog, a refresh answered with an HTML page, the
 * video progress timer ending with the screen, and the action labels fitting on one line on a
 * phone-sized screen.
 */
package com.branovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import com.branovel.FailingService;
import com.branovel.R;
import com.branovel.ServerTest;
import com.branovel.data.InstagramApi;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Set;

import okhttp3.Request;

/** Job: like / save / follow / refresh / the profile photo / playing the video from a detail screen, signed in as alice; the server's state is read back. */
public class DetailsActionsTest extends ServerTest {

    @Before
    public void signIn() throws Exception {
        // Each test starts from TestApp.prepare and then signs in, so the server reads below run
        // with the session's cookies.
        TestApp.prepare();
        TestApp.signIn("alice", "alice-pass");
    }

    @Test
    public void likeUnlikeAndSaveFromTheImageScreenReachTheServer() throws Exception {
        Activity details = TestApp.openPost("1001", 0);   // Ex5Pic: no likes yet, not saved
        CheckBox like = details.findViewById(R.id.btn_liked);
        TextView likes = details.findViewById(R.id.tvLikes);
        assertFalse(like.isChecked());
        assertEquals("0 likes", likes.getText().toString());

        // The like count changes at once on click, before the server answers; await then polls the
        // server until it has the like.
        like.performClick();
        assertEquals("1 likes", likes.getText().toString());
        await(() -> post("3005").optBoolean("has_liked"));
        assertEquals(1, post("3005").optInt("like_count"));

        like.performClick();
        assertEquals("0 likes", likes.getText().toString());
        await(() -> !post("3005").optBoolean("has_liked"));

        // The save is checked only on the server side.
        details.findViewById(R.id.btn_bookmark).performClick();
        await(() -> post("3005").optBoolean("has_viewer_saved"));
    }

    @Test
    public void theVideoAndAlbumScreensLikeAndSaveThroughTheirOwnBoxes() throws Exception {
        // The video (position 3) and album (position 2) screens use the same view ids for like and
        // save, so one helper covers both.
        likeAndSave(TestApp.openPost("1001", 3), "3002");
        likeAndSave(TestApp.openPost("1001", 2), "3003");
    }

    @Test
    public void followingIsUndoneOnlyAfterConfirmingAndCanBeFollowedAgain() throws Exception {
        Activity details = TestApp.openPost("1002", 2);   // bob's Gx7Pic; alice follows bob
        TextView follow = details.findViewById(R.id.tvFollow);
        assertEquals("Following", follow.getText().toString());

        // The first tap only opens a confirm dialog, and cancelling it leaves the label at
        // Following.
        follow.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Unfollow user 'Bob Keller'?", ((TextView) confirm.findViewById(R.id.tvTitle)).getText().toString());
        TestApp.tapRipple(confirm.findViewById(R.id.flCancel));
        assertFalse(confirm.isShowing());
        assertEquals("Following", follow.getText().toString());

        follow.performClick();
        // The confirm button in this dialog has the id flLogout; after it the label flips at once
        // and the server then reports that the user is no longer followed.
        TestApp.tapRipple(ShadowDialog.getLatestDialog().findViewById(R.id.flLogout));
        assertEquals("Follow", follow.getText().toString());
        // The default of true makes a missing key keep the wait going instead of passing it.
        await(() -> !user("1002").optBoolean("following", true));

        follow.performClick();
        assertEquals("Following", follow.getText().toString());
        await(() -> user("1002").optBoolean("following"));
    }

    @Test
    public void theVideoScreensProfilePhotoDialogShowsAndSavesTheLargePicture() throws Exception {
        VideoDetailsProgram details = (VideoDetailsProgram) TestApp.openPost("1001", 3);
        details.findViewById(R.id.ivDp).performClick();
        Dialog photo = ShadowDialog.getLatestDialog();
        // settle waits for hdPicLoaded, and the bitmap shown must then be 96 px wide.
        TestApp.settle(() -> details.hdPicLoaded);
        ImageView picture = photo.findViewById(R.id.ivHdProfilePic);
        assertEquals(96, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());   // not the 24-px one

        photo.findViewById(R.id.btnSave).performClick();
        File gallery = new File(InitialProgram.strPic);
        // Saving must put exactly one file into the picture folder, so the folder has to start
        // empty.
        TestApp.settle(() -> gallery.list() != null && gallery.list().length == 1);
    }

    @Test
    public void aRefreshAnsweredWithAWebPageEndsWithoutACrash() throws Exception {
        // Each of the three screen kinds gets a refresh whose answer is an HTML page with status
        // 200.
        for (int position : new int[] {0, 3, 2}) {
            Activity details = TestApp.openPost("1001", position);
            try (FailingService webPage = new FailingService(200, "<html><body>Ex5Pic</body></html>", false)) {
                webPage.use();
                SwipeRefreshLayout swipe = details.findViewById(R.id.swiperefresh);
                pullToRefresh(swipe);
                // The wait ends on a crash, or once refreshing has stopped and no call is running;
                // the assertion then prints any crash it found.
                await(() -> !webPage.crashes.isEmpty() || !swipe.isRefreshing() && runningCalls() == 0);
                assertTrue(webPage.crashes.toString(), webPage.crashes.isEmpty());
            }
        }
    }

    @Test
    public void theVideoScreensProgressTimerEndsWithTheScreen() throws Exception {
        VideoDetailsProgram details = (VideoDetailsProgram) TestApp.openPost("1001", 3);
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // The null view stands for a tap on the video, and the new thread named "Timer-" plus a
        // number is the one a java.util.Timer starts.
        details.singleTapListener.onClick(null);   // a tap on the video: the first play starts the timer
        Thread timer = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getName().startsWith("Timer-")).findFirst().get();
        // Destroying the activity must make that timer thread end.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(details);
        await(() -> !timer.isAlive());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theFiveActionLabelsOfEachPostScreenFitOnOneLine() throws Exception {
        // Native graphics and a 360x640 dp xhdpi screen make text wrap for real, so each of the
        // five action labels must report one line on each of the three screen kinds.
        for (int position : new int[] {0, 3, 2}) {
            Activity details = TestApp.openPost("1001", position);
            shadowOf(Looper.getMainLooper()).idle();
            for (int id : new int[] {R.id.btn_liked, R.id.btn_bookmark, R.id.btn_download, R.id.btn_repost, R.id.btn_share}) {
                assertEquals(details.getResources().getResourceEntryName(id), 1, ((TextView) details.findViewById(id)).getLineCount());
            }
        }
    }

    private void likeAndSave(Activity details, String mediaId) throws Exception {
        CheckBox like = details.findViewById(R.id.btn_liked);
        assertFalse(post(mediaId).optBoolean("has_liked"));
        like.performClick();
        await(() -> post(mediaId).optBoolean("has_liked"));
        details.findViewById(R.id.btn_bookmark).performClick();
        await(() -> post(mediaId).optBoolean("has_viewer_saved"));
    }

    /** The post as the server now gives it to the signed-in app (its media info). */
    private static JSONObject post(String mediaId) {
        // The first entry of the media info's items array holds the like count and the liked and
        // saved flags.
        return get(InstagramApi.instance.mediaInfoUrl(mediaId)).optJSONArray("items").optJSONObject(0);
    }

    /** The friendship with the user as the server now gives it to the signed-in app. */
    private static JSONObject user(String userId) {
        return get(InstagramApi.instance.friendshipShowUrl(userId));
    }

    private static JSONObject get(String url) {
        try {
            // Runs the request synchronously on the test thread with the app's cookie client and
            // headers, so it sees the server as the signed-in app does; any failure, including a
            // body that is not JSON, becomes an AssertionError.
            return new JSONObject(MyApplication.getSharedInstance().getCookieHttpClient()
                    .newCall(InstagramApi.instance.withHeaders(new Request.Builder().url(url).get().build()))
                    .execute().body().string());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
