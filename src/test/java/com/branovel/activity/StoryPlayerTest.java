/*
 * Opens StoryPlayerActivity three ways: from the feed's story tray, from a profile's story button,
 * or from a tray intent built by hand. The tests drive it with main-looper time, synthetic touches
 * and FailingService answers. zone finds a story page by the tag of its progress bar, touch sends
 * a down and up pair with a chosen hold and drag, and the checks read the pager's current item,
 * toasts and started activities. Tests that set the static AppUtils.savedStories list put it back
 * to null afterwards.
 */
package com.branovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.branovel.CustomProcessBar.SegmentedProgressBar;
import com.branovel.FailingService;
import com.branovel.R;
import com.branovel.SignedInServerTest;
import com.branovel.data.AppUtils;
import com.branovel.data.StoriesResponse;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

public class StoryPlayerTest extends SignedInServerTest {

    private static StoryPlayerActivity play(Intent intent) {
        return Robolectric.buildActivity(StoryPlayerActivity.class, intent).setup().get();
    }

    /** The tap zone (R.id.next or R.id.previous) of the story page at position. */
    private static View zone(StoryPlayerActivity player, int position, int id) {
        // Pages the pager holds are searched for the progress bar tagged with that position,
        // because a page's child index need not equal its position.
        for (int i = 0; i < player.storyPager.getChildCount(); i++) {
            View page = player.storyPager.getChildAt(i);
            if (page.findViewWithTag("segmentedProgressBar" + position) != null) return page.findViewById(id);
        }
        // Only pages the pager currently holds can be found; any other position throws.
        throw new AssertionError("no page " + position);
    }

    /** A touch on a tap zone: down, held for holdMs, then up dy pixels lower. */
    private static void touch(View zone, long holdMs, float dy) {
        long now = SystemClock.uptimeMillis();
        // Both events share one down time, and the up is stamped holdMs later and moved dy lower.
        // So a hold of 0 and dy of 0 make a tap, a 300 ms hold makes a press, and a large dy makes
        // a downward swipe.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0);
        zone.dispatchTouchEvent(down);
        // The main looper is advanced by the hold, so callbacks posted after the down run before
        // the up arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        MotionEvent up = MotionEvent.obtain(now, now + holdMs, MotionEvent.ACTION_UP, 10, 10 + dy, 0);
        zone.dispatchTouchEvent(up);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the story player as a profile's story button does. */
    private static Intent storiesOfProfile(String userId) throws InterruptedException {
        Intent intent = new Intent(app(), ProfileInfoProgram.class).putExtra("userId", userId);
        ProfileInfoProgram profile = Robolectric.buildActivity(ProfileInfoProgram.class, intent).setup().get();
        // Waits until the profile has its id and a full name before the story button is used.
        await(() -> profile.userId != null && !"".equals(((TextView) profile.findViewById(R.id.tvFullName)).getText().toString()));
        profile.findViewById(R.id.btnStories).performClick();
        Intent[] started = new Intent[1];
        // The assignment inside the condition keeps the first StoryPlayerActivity start once one
        // is found, so later polls do not overwrite it.
        await(() -> started[0] != null || (started[0] = nextStarted(StoryPlayerActivity.class)) != null);
        return started[0];
    }

    @Test
    public void playsAUsersStoriesFromTheFeedTrayAndMovesOnWhenTheSegmentCompletes() throws Exception {
        InitialProgram home = signIn("alice", "alice-pass");
        // The tray must show three entries; the first one is opened, and its position 0 travels in
        // the intent.
        await(() -> home.findViewById(R.id.recyclerViewStories) != null
                && ((RecyclerView) home.findViewById(R.id.recyclerViewStories)).getChildCount() == 3);
        ((RecyclerView) home.findViewById(R.id.recyclerViewStories)).getChildAt(0).performClick();
        Intent intent = nextStarted(StoryPlayerActivity.class);
        assertEquals(0, intent.getIntExtra("position", -1));

        StoryPlayerActivity player = play(intent);
        assertEquals("alice", ((TextView) player.findViewById(R.id.tvUserName)).getText().toString());
        assertEquals(2, player.storyPager.getAdapter().getCount());
        assertEquals(0, player.storyPager.getCurrentItem());
        SegmentedProgressBar segment = player.storyPager.findViewWithTag("segmentedProgressBar0");
        // Waits until the first segment's progress is running.
        awaitWithClock(segment::isRunning);
        assertTrue(((TextView) player.findViewById(R.id.tvTime)).getText().toString().startsWith("Expires in"));

        // After 3500 ms the pager is still on story 0, and 1000 ms later it is on story 1, so the
        // segment ends between 3500 and 4500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(0, player.storyPager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, player.storyPager.getCurrentItem());

        // From the tray, a tap on the user name opens that user's profile with the user id.
        player.findViewById(R.id.tvUserName).performClick();
        Intent owner = nextStarted(ProfileInfoProgram.class);
        assertNotNull(owner);
        assertEquals("1001", owner.getStringExtra("userId"));
    }

    @Test
    public void fromAProfileTapsPageForwardAndBackAHeldTouchPausesAndASwipeCloses() throws Exception {
        signIn("alice", "alice-pass");
        Intent intent = storiesOfProfile("1001");
        // The profile path sends position -1, not a tray index.
        assertEquals(-1, intent.getIntExtra("position", 0));

        StoryPlayerActivity player = play(intent);
        assertEquals("alice", ((TextView) player.findViewById(R.id.tvUserName)).getText().toString());
        assertEquals(View.GONE, player.findViewById(R.id.google_now).getVisibility());   // no fetch on this path
        // Next on page 0 moves to 1; next on the last page (1 of 2) stays at 1; previous goes back
        // to 0; a 300 ms hold on next leaves the page where it is.
        touch(zone(player, 0, R.id.next), 0, 0);
        assertEquals(1, player.storyPager.getCurrentItem());
        touch(zone(player, 1, R.id.next), 0, 0);
        assertEquals(1, player.storyPager.getCurrentItem());
        touch(zone(player, 1, R.id.previous), 0, 0);
        assertEquals(0, player.storyPager.getCurrentItem());
        touch(zone(player, 0, R.id.next), 300, 0);
        assertEquals(0, player.storyPager.getCurrentItem());

        player.findViewById(R.id.tvUserName).performClick();
        // On the profile path, a tap on the user name opens nothing.
        assertNull(nextStarted(ProfileInfoProgram.class));

        // A 200 dp downward drag closes the player.
        touch(zone(player, 0, R.id.next), 0, AppUtils.dpToPx(200, player));
        awaitWithClock(player::isFinishing);
    }

    @Test
    public void aUserWithoutStoriesGetsAMessageAndAnEmptyTrayClosesThePlayer() throws Exception {
        signIn("alice", "alice-pass");
        Intent intent = new Intent(app(), ProfileInfoProgram.class).putExtra("userId", "1004");
        ProfileInfoProgram profile = Robolectric.buildActivity(ProfileInfoProgram.class, intent).setup().get();
        await(() -> profile.userId != null);
        profile.findViewById(R.id.btnStories).performClick();
        // A user with no stories gets a toast and no player, and the button stays clickable for
        // another try.
        await(() -> ShadowToast.showedToast("No Stories found from this user"));
        assertNull(nextStarted(StoryPlayerActivity.class));
        assertTrue(profile.findViewById(R.id.btnStories).isClickable());

        // With savedStories null, an intent that looks like a tray start has nothing to play, and
        // the player finishes during create.
        AppUtils.savedStories = null;
        Intent fromTray = new Intent(app(), StoryPlayerActivity.class).putExtra("ANIM.orientation", 1).putExtra("position", 0);
        assertTrue(Robolectric.buildActivity(StoryPlayerActivity.class, fromTray).create().get().isFinishing());
    }

    @Test
    public void aReelThatCannotBeReadOrIsNotJsonIsReportedOnScreen() throws Exception {
        // a tray entry that names the user but leaves the reel's items to be fetched
        StoriesResponse reel = new Gson().fromJson("{\"user\":{\"pk\":\"1001\",\"username\":\"alice\"}}", StoriesResponse.class);
        // ANIM.orientation and position 0 make this intent look like a tray start, so the player
        // takes the reel at index 0 of savedStories.
        Intent fromTray = new Intent(app(), StoryPlayerActivity.class).putExtra("ANIM.orientation", 1).putExtra("position", 0);
        // A 200 answer cut off inside the items array, then a 502 HTML page, must each end in the
        // retry toast while the crashes list stays empty.
        try (FailingService cutOff = new FailingService(200, "{\"items\": [", true)) {
            cutOff.use();
            AppUtils.savedStories = List.of(reel);
            play(fromTray);
            await(() -> ShadowToast.showedToast("Please try again or restart app."));
            assertEquals(List.of(), cutOff.crashes);
        }
        // The toast record is reset so that the second await cannot pass on the first toast.
        ShadowToast.reset();
        try (FailingService errorPage = new FailingService(502, "<html><body>Bad Gateway</body></html>", false)) {
            errorPage.use();
            play(fromTray);
            await(() -> ShadowToast.showedToast("Please try again or restart app."));
            assertEquals(List.of(), errorPage.crashes);
        }
        // savedStories is static, so it is cleared to keep this reel out of later tests.
        AppUtils.savedStories = null;
    }
}
