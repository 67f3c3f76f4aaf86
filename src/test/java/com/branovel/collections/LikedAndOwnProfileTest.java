/*
 * Tests the main screen's Liked and Profile tabs. It covers paging through liked posts, the user's
 * own counts, posts and stories, and a user with no likes and no stories. It also checks that
 * pull-to-refresh does not duplicate posts, and that pages answered as HTML are retried, reported,
 * and loaded by a later refresh. LikedFragment.items and ProfileFragment.posts are static lists
 * and the instance fields are static too, so they outlive a single test; signInAndOpenTab clears
 * the lists before signing in. After that, each test switches tabs through the FragmentTabHost and
 * polls the static state with await or awaitWithClock.
 */
package com.branovel.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import com.branovel.FailingService;
import com.branovel.R;
import com.branovel.SignedInServerTest;
import com.branovel.activity.InitialProgram;
import com.branovel.activity.ProfileInfoProgram;
import com.branovel.activity.StoryPlayerActivity;
import com.branovel.data.DownloadItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LikedAndOwnProfileTest extends SignedInServerTest {

    /**
     * The lists are cleared before signIn so that the counts only include what the tab loads in
     * this test.
     */
    private static InitialProgram signInAndOpenTab(String name, String password, String tab) throws InterruptedException {
        // The tabs' lists are static: empty them of what earlier tests in this process left.
        LikedFragment.items.clear();
        ProfileFragment.posts.clear();
        InitialProgram home = signIn(name, password);
        ((FragmentTabHost) home.findViewById(R.id.tabhost)).setCurrentTabByTag(tab);
        return home;
    }

    private static List<String> ids(List<DownloadItem> items) {
        List<String> ids = new ArrayList<>();
        for (DownloadItem item : items) ids.add(item.id);
        return ids;
    }

    private static String text(ProfileFragment profile, int id) {
        return ((TextView) profile.rootView.findViewById(id)).getText().toString();
    }

    /**
     * A null root gives null, so an await can poll before the fragment's view exists.
     */
    private static String loadingText(View root) {
        return root == null ? null : ((TextView) root.findViewById(R.id.tvLoading)).getText().toString();
    }

    @Test
    public void theLikedTabShowsThePostsTheUserLikedPageAfterPage() throws Exception {
        InitialProgram home = signInAndOpenTab("alice", "alice-pass", "liked");
        // The six liked posts arrive over more than one page; nextMaxId is null once the last page
        // is in.
        await(() -> LikedFragment.items.size() == 6);
        assertEquals(Arrays.asList("3013", "3008", "3012", "3007", "3010", "3014"), ids(LikedFragment.items));
        assertEquals("Liked", home.getSupportActionBar().getTitle());
        assertNull(LikedFragment.instance.nextMaxId);
    }

    @Test
    public void theProfileTabShowsTheUsersOwnCountsAndPostsAndPlaysTheirStories() throws Exception {
        InitialProgram home = signInAndOpenTab("alice", "alice-pass", "profile");
        // The wait is on the post list, and the counts are read after it; the title shows the full
        // name, not the username.
        await(() -> ProfileFragment.posts.size() == 5);
        ProfileFragment profile = ProfileFragment.instance;
        assertEquals("Alice Moreau", home.getSupportActionBar().getTitle());
        assertEquals("5", text(profile, R.id.tvPostCount));
        assertEquals("3", text(profile, R.id.tvFollowersCount));
        assertEquals("3", text(profile, R.id.tvFollowsCount));
        assertEquals(Arrays.asList("3005", "3004", "3003", "3002", "3001"), ids(ProfileFragment.posts));

        profile.rootView.findViewById(R.id.btnStories).performClick();
        // A one-element array holds the intent because the lambda can only capture effectively
        // final variables; once an intent is found it is kept, so later polls do not take another
        // one from the queue.
        Intent[] player = new Intent[1];
        await(() -> player[0] != null || (player[0] = nextStarted(StoryPlayerActivity.class)) != null);
        // The story player gets position -1 and reads the stories from the static
        // ProfileInfoProgram.currentStories, which must hold alice's two stories.
        assertEquals(-1, player[0].getIntExtra("position", 0));
        assertEquals("alice", ProfileInfoProgram.currentStories.getUser().getUsername());
        assertEquals(2, ProfileInfoProgram.currentStories.getStories().size());
    }

    @Test
    public void aUserWhoLikedNothingAndHasNoStoriesIsToldSo() throws Exception {
        InitialProgram home = signInAndOpenTab("appteam", "team-pass", "liked");
        // LikedFragment.instance is static, so the wait also checks that it belongs to this test's
        // home before trusting its text.
        await(() -> LikedFragment.instance != null && LikedFragment.instance.getActivity() == home
                && "No Items".equals(((TextView) LikedFragment.instance.rootView.findViewById(R.id.tvLoading)).getText().toString()));
        assertTrue(LikedFragment.items.isEmpty());

        ((FragmentTabHost) home.findViewById(R.id.tabhost)).setCurrentTabByTag("profile");
        await(() -> ProfileFragment.posts.size() == 1);
        ProfileFragment.instance.rootView.findViewById(R.id.btnStories).performClick();
        // With no stories there is only a toast, and no player screen may start.
        await(() -> ShadowToast.showedToast("You have no stories"));
        assertNull(nextStarted(StoryPlayerActivity.class));
    }

    @Test
    public void aPullToRefreshShowsTheLikedAndTheOwnPostsOnce() throws Exception {
        InitialProgram home = signInAndOpenTab("alice", "alice-pass", "liked");
        await(() -> LikedFragment.items.size() == 6);
        List<String> liked = ids(LikedFragment.items);
        LikedFragment likes = LikedFragment.instance;
        pullToRefresh(likes.rootView.findViewById(R.id.swiperefresh));
        await(() -> likes.rootView.findViewById(R.id.google_now).getVisibility() == View.GONE
                && likes.nextMaxId == null && !likes.isLoadingMore);   // the first page, and the next one on layout
        // Same ids in the same order, so the refresh replaced the list instead of appending to it.
        assertEquals(liked, ids(LikedFragment.items));

        ((FragmentTabHost) home.findViewById(R.id.tabhost)).setCurrentTabByTag("profile");
        await(() -> ProfileFragment.posts.size() == 5);
        ProfileFragment profile = ProfileFragment.instance;
        pullToRefresh(profile.rootView.findViewById(R.id.swiperefresh));
        // For the profile, the wait ends when google_now is hidden, maxId is null and no further
        // page is loading.
        await(() -> profile.rootView.findViewById(R.id.google_now).getVisibility() == View.GONE
                && profile.maxId == null && !profile.loadingMore);
        assertEquals(Arrays.asList("3005", "3004", "3003", "3002", "3001"), ids(ProfileFragment.posts));
    }

    @Test
    public void pagesThatAreNotJsonAreRetriedThenReportedAndARefreshLoadsThem() throws Exception {
        InitialProgram home = signIn("alice", "alice-pass");
        FragmentTabHost tabs = home.findViewById(R.id.tabhost);
        // This text is the failure message both tabs must end on.
        String failed = "No data retrieved. Please check internet, restart app or try again after some time";
        // While the HTML answer is in use, both tabs must end on the failure message with empty
        // lists; awaitWithClock lets any delayed retries run.
        try (FailingService webPage = new FailingService(200, "<html><body>alice</body></html>", false)) {
            webPage.use();
            tabs.setCurrentTabByTag("liked");
            awaitWithClock(() -> LikedFragment.instance != null && failed.equals(loadingText(LikedFragment.instance.rootView)));
            tabs.setCurrentTabByTag("profile");
            awaitWithClock(() -> ProfileFragment.instance != null && failed.equals(loadingText(ProfileFragment.instance.rootView)));
            assertTrue(LikedFragment.items.isEmpty() && ProfileFragment.posts.isEmpty());
        }
        // With the service closed, requests reach the normal server again, so a pull-to-refresh on
        // the Liked tab loads all six posts.
        tabs.setCurrentTabByTag("liked");
        pullToRefresh(LikedFragment.instance.rootView.findViewById(R.id.swiperefresh));
        await(() -> LikedFragment.items.size() == 6);
    }
}
