/*
 * Tests the feed tab that the main screen opens after signIn. It covers the timeline and story
 * tray, paging until the last page, ad rows placed among the posts, and which detail screen a
 * tapped post opens. It also covers a switched account whose sign-in fails, which must be removed
 * and sent to the login screen. The feed is reached through the static FeedFragment.instance.
 * posts keeps only the items that have a fileName, and trayNames reads the names shown in the
 * story tray.
 */
package com.branovel.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.branovel.R;
import com.branovel.SignedInServerTest;
import com.branovel.activity.CarouselDetailsProgram;
import com.branovel.activity.ImageDetailsProgram;
import com.branovel.activity.InitialProgram;
import com.branovel.activity.LP;
import com.branovel.activity.VideoDetailsProgram;
import com.branovel.data.AccountStore;
import com.branovel.data.AppUtils;
import com.branovel.data.DownloadItem;
import com.store.billing.StoreBilling;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class FeedTest extends SignedInServerTest {

    /** The posts in the grid, by post id, leaving out the story header and ad rows. */
    private static List<String> posts(FeedFragment feed) {
        List<String> ids = new ArrayList<>();
        // An item counts as a post only when its fileName is not null.
        for (DownloadItem item : feed.items) if (item.fileName != null) ids.add(item.id);
        return ids;
    }

    private static List<String> trayNames(FeedFragment feed) {
        List<String> names = new ArrayList<>();
        // getStoriesView can be null before the header is bound; the loop guard then returns an
        // empty list, and the await keeps polling.
        RecyclerView tray = feed.adapter.getStoriesView();
        for (int i = 0; tray != null && i < tray.getChildCount(); i++) {
            names.add(((TextView) tray.getChildAt(i).findViewById(R.id.tvStoryName)).getText().toString());
        }
        return names;
    }

    @Test
    public void showsTheTimelineAndStoryTrayAndLoadsTheNextPageAtTheEnd() throws Exception {
        signIn("alice", "alice-pass");
        FeedFragment feed = FeedFragment.instance;
        await(() -> posts(feed).size() >= 4 && trayNames(feed).size() == 3);
        assertEquals(Arrays.asList("alice", "bob.k", "carol_p"), trayNames(feed));
        assertEquals(Arrays.asList("3005", "3009", "3004", "3013"), posts(feed).subList(0, 4));

        // Each poll scrolls to the last item so that reaching the end asks for the next page; the
        // wait ends when all 12 posts are loaded.
        await(() -> {
            feed.recyclerView.scrollToPosition(feed.adapter.getItemCount() - 1);
            return posts(feed).size() == 12;
        });
        // A set of 12 means no post repeats across pages.
        assertEquals(12, new HashSet<>(posts(feed)).size());
        assertEquals("3001", posts(feed).get(11));
        // After the last page nextMaxId is null, so there is nothing more to load.
        assertNull(feed.nextMaxId);
    }

    @Test
    public void putsAnAdRowAfterEveryNinePostsWhileAdsAreShown() throws Exception {
        StoreBilling.clearPurchasesForTest();   // not purchased: the billing check keeps ads shown
        // With hideAd false and no purchase recorded, ads stay on.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("hideAd", false).commit();
        signIn("alice", "alice-pass");
        FeedFragment feed = FeedFragment.instance;
        await(() -> {
            feed.recyclerView.scrollToPosition(feed.adapter.getItemCount() - 1);
            return posts(feed).size() == 12;
        });
        // 14 items are the story header at 0, nine posts at 1 to 9, the ad at 10 and three posts
        // at 11 to 13.
        assertEquals(14, feed.items.size());
        assertEquals("Ad", feed.items.get(10).imageUrl);
        // The adapter reports category 1 for the ad row and 2 for the post that follows it.
        assertEquals(1, feed.adapter.getItemCategory(10));
        assertEquals(2, feed.adapter.getItemCategory(11));
    }

    @Test
    public void aTappedPostOpensTheScreenForItsKind() throws Exception {
        signIn("alice", "alice-pass");
        FeedFragment feed = FeedFragment.instance;
        // Position 0 is the story header, so posts 1 to 4 are tapped and the wait needs a view
        // holder at position 4.
        await(() -> posts(feed).size() >= 4 && feed.recyclerView.findViewHolderForAdapterPosition(4) != null);

        // The expected screen for positions 1 to 4, in order: image, carousel, image, video.
        Class<?>[] screens = {ImageDetailsProgram.class, CarouselDetailsProgram.class, ImageDetailsProgram.class, VideoDetailsProgram.class};
        for (int position = 1; position <= 4; position++) {
            feed.recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
            assertNotNull("post " + position, nextStarted(screens[position - 1]));
            // The item passed on is the same object as the list entry, not a copy.
            assertSame(feed.items.get(position), AppUtils.currentItem);
        }
    }

    @Test
    public void aSwitchedAccountWhoseSignInFailsIsDroppedAndSentToTheLoginScreen() throws Exception {
        // The stored password is not alice's real one, so the feed tab's sign-in fails.
        new AccountStore(app()).saveAccount("alice", "old-password");
        Intent intent = new Intent(app(), InitialProgram.class).putExtra("switchAcc", true).putExtra("username", "alice");
        InitialProgram home = Robolectric.buildActivity(InitialProgram.class, intent).setup().get();
        FeedFragment feed = FeedFragment.instance;
        // The failed sign-in shows a dialog fragment tagged "dialog".
        await(() -> home.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        // The failed sign-in leaves the feed with "Login Failed" and no posts.
        assertEquals("Login Failed", ((TextView) feed.rootView.findViewById(R.id.tvLoading)).getText().toString());
        assertTrue(posts(feed).isEmpty());

        LoginExpiredDialog expired = (LoginExpiredDialog) home.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals("Login session expired for alice. Please login again", expired.getTitle());
        ((AlertDialog) expired.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the button's click take effect before the started screen and the stored
        // accounts are checked.
        shadowOf(Looper.getMainLooper()).idle();
        Intent login = nextStarted(LP.class);
        assertNotNull(login);
        // The login screen reads the name from the extra "userName", spelled differently from the
        // "username" extra given to InitialProgram.
        assertEquals("alice", login.getStringExtra("userName"));
        // The account whose sign-in failed is removed from the store, and the main screen
        // finishes.
        assertFalse(new AccountStore(app()).getAccountNames().contains("alice"));
        assertTrue(home.isFinishing());
    }
}
