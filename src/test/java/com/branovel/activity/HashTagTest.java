/*
 * Drives the post-grid activity under Robolectric against the stub server with a signed-in
 * account. It opens the grid through intent extras for a tag, a bookmark collection, the popular
 * feed, a place, and a user's tagged posts. Each test builds the activity with open, then reads
 * the loaded post ids in list order through posts and the loading text through status. Together
 * these check titles, order, duplicates after a refresh, the download dialog, and the empty and
 * failure messages. Tests that stop the stub server restart it in a finally block, and the failing
 * service is held in try-with-resources, so an assertion failure still closes it.
 */
package com.branovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.branovel.FailingService;
import com.branovel.R;
import com.branovel.SignedInServerTest;
import com.branovel.data.DownloadItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

public class HashTagTest extends SignedInServerTest {

    /**
     * setup() runs create, start, post-create, resume and visible in one call, so the activity is
     * fully started when it is returned.
     */
    private static HashTagImagesProgram open(Intent intent) {
        return Robolectric.buildActivity(HashTagImagesProgram.class, intent).setup().get();
    }

    /**
     * Ids are taken from the activity's items list in list order, so comparisons check order too,
     * and a post held twice appears twice.
     */
    private static List<String> posts(HashTagImagesProgram grid) {
        List<String> ids = new ArrayList<>();
        for (DownloadItem item : grid.items) ids.add(item.id);
        return ids;
    }

    /**
     * tvLoading is where the grid shows its empty and error messages; tests match it exactly or by
     * prefix.
     */
    private static String status(HashTagImagesProgram grid) {
        return ((TextView) grid.findViewById(R.id.tvLoading)).getText().toString();
    }

    @Test
    public void showsTheTagsPostsPageAfterPage() throws Exception {
        signIn("alice", "alice-pass");
        HashTagImagesProgram tag = open(new Intent(app(), HashTagImagesProgram.class).putExtra("tagName", "travel"));
        // The title is the tagName extra with a leading hash: "travel" gives "#travel".
        assertEquals("#travel", tag.getSupportActionBar().getTitle());
        await(() -> posts(tag).size() == 6);
        // The expected order comes from the stub data, not from sorting by id: 3011 comes before
        // 3003 and 3012.
        assertEquals(Arrays.asList("3011", "3003", "3012", "3007", "3002", "3001"), posts(tag));
        // The adapter count must equal the items list, so the view shows exactly what items holds.
        assertEquals(6, tag.recyclerView.getAdapter().getItemCount());
        assertNull(tag.nextMaxId);
        assertEquals(View.VISIBLE, tag.findViewById(R.id.btn_download).getVisibility());
    }

    @Test
    public void aPullToRefreshShowsEachPostOnceOnATagAndOnABookmarkCollection() throws Exception {
        signIn("alice", "alice-pass");
        HashTagImagesProgram tag = open(new Intent(app(), HashTagImagesProgram.class).putExtra("tagName", "travel"));
        await(() -> posts(tag).size() == 6);
        List<String> shown = posts(tag);
        pullToRefresh(tag.swipeRefresh);
        // Waiting for the spinner alone could compare too early, so the condition also requires no
        // pending load-more and a null nextMaxId before the lists are compared.
        await(() -> !tag.swipeRefresh.isRefreshing() && !tag.isLoadingMore && tag.nextMaxId == null);
        // The same ids in the same order mean the refresh replaced the list rather than appending
        // a second copy.
        assertEquals(shown, posts(tag));

        // A bookmark collection is chosen with isBookmarks, collectionId and collectionName
        // instead of tagName, and the stub collection holds two posts.
        HashTagImagesProgram trips = open(new Intent(app(), HashTagImagesProgram.class).putExtra("isBookmarks", true)
                .putExtra("collectionId", "17800001").putExtra("collectionName", "Trips"));
        await(() -> posts(trips).size() == 2);
        List<String> saved = posts(trips);
        pullToRefresh(trips.swipeRefresh);
        await(() -> !trips.swipeRefresh.isRefreshing());
        assertEquals(saved, posts(trips));
    }

    @Test
    public void popularShowsPublicPostsWithoutTheViewersArchivedOnes() throws Exception {
        signIn("alice", "alice-pass");
        HashTagImagesProgram popular = open(new Intent(app(), HashTagImagesProgram.class).putExtra("popular", true));
        assertEquals("Popular", popular.getSupportActionBar().getTitle());
        await(() -> posts(popular).size() > 0);
        assertTrue(posts(popular).contains("3001"));
        assertFalse(posts(popular).contains("3006"));   // alice's archived post
    }

    /**
     * NATIVE graphics mode measures text for real, and the fixed 360dp-wide screen makes the line
     * count stable.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void downloadsTheSelectedPostsWithAProgressDialogWideEnoughForItsTexts() throws Exception {
        signIn("alice", "alice-pass");
        TestApp.prepare();
        HashTagImagesProgram tag = open(new Intent(app(), HashTagImagesProgram.class).putExtra("tagName", "travel"));
        await(() -> posts(tag).size() == 6);
        // Select-all marks every loaded post before the download button is pressed.
        tag.onOptionsItemSelected(new RoboMenuItem(R.id.action_selectall));
        tag.findViewById(R.id.btn_download).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Idling the main looper lets the dialog lay out, so getLineCount reflects measured text.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((TextView) dialog.findViewById(R.id.btnBackground)).getLineCount());

        // Both the picture and the video must end up non-empty in the app's picture and video
        // folders.
        awaitWithClock(() -> dialog.findViewById(R.id.llFinished).getVisibility() == View.VISIBLE);
        assertTrue(new File(InitialProgram.strPic, "alice_Ax1Pic.jpg").length() > 0);
        assertTrue(new File(InitialProgram.strVideo, "alice_Bx2Vid.mp4").length() > 0);
    }

    @Test
    public void showsThePostsOfAPlaceFoundBySearchAndOfAUsersTagsFromTheirProfile() throws Exception {
        signIn("alice", "alice-pass");
        HashTagImagesProgram place = open(new Intent(app(), HashTagImagesProgram.class).putExtra("placeName", "Harbour Park")
                .putExtra("lat", "43.2961").putExtra("lng", "5.3699").putExtra("locId", "2001"));
        assertEquals("Harbour Park", place.getSupportActionBar().getTitle());
        await(() -> posts(place).size() == 2);
        assertEquals(Arrays.asList("3012", "3001"), posts(place));

        ProfileInfoProgram profile = Robolectric.buildActivity(ProfileInfoProgram.class,
                new Intent(app(), ProfileInfoProgram.class).putExtra("userId", "1002")).setup().get();
        // The profile's username is set only after the profile has loaded, so the tagged button is
        // pressed on a loaded profile.
        await(() -> "bob.k".equals(profile.username));
        profile.findViewById(R.id.btnTagged).performClick();
        // The tagged button starts the grid. nextStarted captures that intent, so the grid is
        // built with exactly the extras the profile sent.
        Intent taggedIntent = nextStarted(HashTagImagesProgram.class);
        assertNotNull(taggedIntent);
        HashTagImagesProgram tagged = open(taggedIntent);
        // The title is "Photos of " followed by the username.
        assertEquals("Photos of bob.k", tagged.getSupportActionBar().getTitle());
        await(() -> posts(tagged).size() == 1);
        assertEquals("3001", posts(tagged).get(0));
    }

    @Test
    public void saysNoItemsForATagWithoutPostsAndGivesUpWhenTheServerCannotBeReached() throws Exception {
        signIn("alice", "alice-pass");
        HashTagImagesProgram empty = open(new Intent(app(), HashTagImagesProgram.class).putExtra("tagName", "nosuchtag"));
        await(() -> "No Items".equals(status(empty)));
        // With nothing to select, the download button is hidden.
        assertEquals(View.GONE, empty.findViewById(R.id.btn_download).getVisibility());

        // Stopping the stub server makes every request fail. The finally block restarts it on the
        // same port for the tests that follow.
        StubServer.stop();
        try {
            HashTagImagesProgram offline = open(new Intent(app(), HashTagImagesProgram.class).putExtra("tagName", "food"));
            awaitWithClock(() -> status(offline).startsWith("No data retrieved"));
            assertEquals(0, posts(offline).size());
        } finally {
            StubServer.start(StubServer.port());
        }
    }

    @Test
    public void anAnswerThatIsNotJsonIsRetriedAndThenReportedAsNoData() throws Exception {
        signIn("alice", "alice-pass");
        // The service answers with status 200 and an HTML body, which is not JSON.
        try (FailingService webPage = new FailingService(200, "<html><body>alice</body></html>", false)) {
            webPage.use();
            HashTagImagesProgram page = open(new Intent(app(), HashTagImagesProgram.class).putExtra("tagName", "Ex5Pic"));
            awaitWithClock(() -> status(page).startsWith("No data retrieved"));
            // The grid ends on the no-data message with an empty list instead of keeping partial
            // data.
            assertEquals(0, posts(page).size());
        }
    }
}
