/*
 * Exercises the comments list (ViewCommentsActivity) and the people lists (ViewLikesActivity)
 * against the stub server while signed in. Screens are built with the extras their callers pass,
 * such as "imgId", "userId" and "fromFollowing". Tests poll with await until the server's answers
 * reach the activity's comments field or the RecyclerView's rows, which the texts and rows helpers
 * read back. Failures are staged by stopping and restarting StubServer or with FailingService,
 * whose crashes list must stay empty. One test drives the scroll and refresh listeners by hand to
 * check that overlapping page loads leave neither gaps nor doubles.
 */
package com.branovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.branovel.FailingService;
import com.branovel.R;
import com.branovel.SignedInServerTest;
import com.branovel.data.Comment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

public class CommentsTest extends SignedInServerTest {

    /** As a post's detail screen opens its comments. */
    private static ViewCommentsActivity comments(String mediaId) {
        return Robolectric.buildActivity(ViewCommentsActivity.class,
                new Intent(app(), ViewCommentsActivity.class).putExtra("imgId", mediaId)).setup().get();
    }

    private static ViewLikesActivity people(Intent intent) {
        return Robolectric.buildActivity(ViewLikesActivity.class, intent).setup().get();
    }

    private static List<String> texts(ViewCommentsActivity view) {
        List<String> texts = new ArrayList<>();
        // Null entries are skipped; the list can hold a null while a page is loading, which the
        // paging test waits to see gone.
        for (Comment c : view.comments) if (c != null) texts.add(c.getText());
        return texts;
    }

    /** The names in the rows the list shows, with the follow button's label after each. */
    private static List<String> rows(ViewLikesActivity view) {
        // Only the attached child views are read, so this gives the rows laid out on screen, not
        // every item the adapter holds.
        RecyclerView list = view.findViewById(R.id.recycleView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.user)).getText() + ":"
                    + ((TextView) list.getChildAt(i).findViewById(R.id.tvFollow)).getText());
        }
        return rows;
    }

    /** A finger put on a panel, moved up 20 px (less than a quarter of its height) and lifted. */
    private static void shortDragUp(View.OnTouchListener screen, View panel) {
        // The finger goes down at y=800, moves to 780 and lifts at 780, all at x=100 with one
        // timestamp, and each event is fed straight to the activity's touch listener instead of
        // going through the view tree.
        long now = SystemClock.uptimeMillis();
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 800}, {MotionEvent.ACTION_MOVE, 780}, {MotionEvent.ACTION_UP, 780}}) {
            MotionEvent event = MotionEvent.obtain(now, now, step[0], 100, step[1], 0);
            screen.onTouch(panel, event);
            event.recycle();
        }
    }

    @Test
    public void listsAPostsCommentsNewestFirstPageByPageAndKeepsAPostedOne() throws Exception {
        signIn("alice", "alice-pass");
        ViewCommentsActivity view = comments("3001");
        assertNull(view.getSupportActionBar());
        // Six comments arrive over two pages, as the first page holds four in the paging test, and
        // the expected order is newest first.
        await(() -> texts(view).size() == 6);
        assertEquals(Arrays.asList("Thanks!", "So calm", "Going there next week", "@dave Harbour Park", "Where is this?",
                "Lovely light!"), texts(view));
        // The adapter count also being six shows that no loading row is left in the list.
        assertEquals(6, ((RecyclerView) view.findViewById(R.id.recycleView)).getAdapter().getItemCount());

        ((EditText) view.findViewById(R.id.et_Comment)).setText("Wish I was there");
        view.findViewById(R.id.bt_Comment).performClick();
        answered();   // the server's answer is handled on OkHttp's thread; the main looper does not run
        assertEquals(6, view.comments.size());   // the list changes on the main thread, right before the adapter is told
        // The posted comment then appears at the top and the input is cleared.
        await(() -> texts(view).size() == 7);
        assertEquals("Wish I was there", texts(view).get(0));
        assertEquals("", ((EditText) view.findViewById(R.id.et_Comment)).getText().toString());
        view.finish();
        // On finish the result carries the number of comments added on this screen, here one.
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
        assertEquals(1, shadowOf(view).getResultIntent().getIntExtra("noOfCommentsAdded", 0));

        // A fresh screen loads the posted comment again, so it was stored by the server and not
        // only added to the list.
        ViewCommentsActivity again = comments("3001");
        await(() -> texts(again).size() == 7);
        assertEquals("Wish I was there", texts(again).get(0));
    }

    @Test
    public void listsAPostsLikersAndAUsersFollowersAndFollowing() throws Exception {
        signIn("alice", "alice-pass");
        ViewLikesActivity likers = people(new Intent(app(), ViewLikesActivity.class).putExtra("imgId", "3001"));
        assertNull(likers.getSupportActionBar());
        // Each row reads "username:label", and neither liker is followed yet.
        await(() -> rows(likers).equals(Arrays.asList("bob.k:Follow", "dave:Follow")));
        RecyclerView list = likers.findViewById(R.id.recycleView);
        // The second text view of a row holds the display name rather than the username.
        assertEquals("Bob Keller", ((TextView) list.getChildAt(0).findViewById(R.id.time)).getText().toString());
        // Tapping a username opens ProfileInfoProgram with that user's id, 1004 for the second
        // row.
        list.getChildAt(1).findViewById(R.id.user).performClick();
        assertEquals("1004", nextStarted(ProfileInfoProgram.class).getStringExtra("userId"));

        ProfileInfoProgram bob = Robolectric.buildActivity(ProfileInfoProgram.class,
                new Intent(app(), ProfileInfoProgram.class).putExtra("userId", "1002")).setup().get();
        // A profile's followers and following counters each open ViewLikesActivity, with the title
        // set to match.
        bob.findViewById(R.id.llFollowers).performClick();
        ViewLikesActivity followers = people(nextStarted(ViewLikesActivity.class));
        assertEquals("Followers", ((TextView) followers.findViewById(R.id.tvTitle)).getText().toString());
        await(() -> rows(followers).equals(Arrays.asList("alice:Follow", "dave:Follow")));
        bob.findViewById(R.id.llFollowing).performClick();
        ViewLikesActivity following = people(nextStarted(ViewLikesActivity.class));
        assertEquals("Following", ((TextView) following.findViewById(R.id.tvTitle)).getText().toString());
        await(() -> rows(following).equals(Arrays.asList("alice:Follow", "dave:Follow")));
    }

    @Test
    public void inTheUsersOwnFollowingListAnUnfollowIsAskedFirstAndKept() throws Exception {
        signIn("alice", "alice-pass");
        // With fromFollowing and the signed-in user's own id, every row shows Following, and
        // tapping one asks for confirmation before unfollowing.
        Intent mine = new Intent(app(), ViewLikesActivity.class).putExtra("fromFollowing", true).putExtra("userId", "1001");
        ViewLikesActivity following = people(mine);
        await(() -> rows(following).equals(Arrays.asList("bob.k:Following", "carol_p:Following", "dave:Following")));

        ((RecyclerView) following.findViewById(R.id.recycleView)).getChildAt(2).findViewById(R.id.tvFollow).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The wait also requires the shared OkHttp client to have no running calls, so the
        // unfollow request has finished before the list is loaded again.
        await(() -> rows(following).get(2).equals("dave:Follow")
                && MyApplication.getSharedInstance().getCookieHttpClient().dispatcher().runningCallsCount() == 0);

        ViewLikesActivity again = people(mine);
        // Reopening the list shows one row fewer, so the server kept the unfollow.
        await(() -> rows(again).equals(Arrays.asList("bob.k:Following", "carol_p:Following")));
    }

    @Test
    public void refusesABlankCommentAndClosesWhenTheServerCannotBeReached() throws Exception {
        signIn("alice", "alice-pass");
        ViewCommentsActivity view = comments("3007");
        await(() -> texts(view).size() == 1);
        EditText input = view.findViewById(R.id.et_Comment);
        input.setText("   ");
        // Text of only spaces keeps the send button hidden, and clicking it anyway still gives the
        // please-enter toast.
        assertEquals(View.GONE, view.findViewById(R.id.bt_Comment).getVisibility());
        view.findViewById(R.id.bt_Comment).performClick();
        assertTrue(ShadowToast.showedToast("Please enter comment text first"));

        // With the server down, both screens finish on their own after a connection toast; the
        // finally block restarts the server on the same port so later tests can reach it.
        StubServer.stop();
        try {
            ViewCommentsActivity offline = comments("3007");
            await(offline::isFinishing);
            ViewLikesActivity offlineLikers = people(new Intent(app(), ViewLikesActivity.class).putExtra("imgId", "3007"));
            await(offlineLikers::isFinishing);
            assertTrue(ShadowToast.showedToast("Check your connection and Try again"));
        } finally {
            StubServer.start(StubServer.port());
        }
    }

    @Test
    public void aPageAskedForWhileARefreshRunsGivesNoGapsOrDoubles() throws Exception {
        StubServer.start(StubServer.port());   // the post's comments as the data files have them, whatever other cases posted
        ActivityController<ViewCommentsActivity> opening = Robolectric.buildActivity(ViewCommentsActivity.class,
                new Intent(app(), ViewCommentsActivity.class).putExtra("imgId", "3001")).create();
        ViewCommentsActivity view = opening.get();
        // An inner-class instance bound to this activity, made before the activity resumes so that
        // its onScrolled can be called directly.
        ViewCommentsActivity.CommentsScrollListener scrolling = view.new CommentsScrollListener();
        view.recyclerView.setOnScrollListener(null);   // the list asks for more only when the test scrolls it
        opening.start().postCreate(null).resume().visible();
        List<String> firstPage = Arrays.asList("Thanks!", "So calm", "Going there next week", "@dave Harbour Park");
        await(() -> texts(view).equals(firstPage));

        // A refresh is started and its request answered, then the list is scrolled to the end
        // before the refreshed data is applied; the result must still be exactly the first page,
        // with nothing appended twice or skipped.
        view.new RefreshListener().onRefresh();
        answered();
        scrolling.onScrolled(view.recyclerView, 0, 40);   // scrolled to the end before the refresh is shown
        // A null in the list marks a page request still in flight.
        await(() -> !view.comments.contains(null));
        answered();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(firstPage, texts(view));

        // A later scroll loads the second page, giving all six comments in order.
        scrolling.onScrolled(view.recyclerView, 0, 40);
        await(() -> texts(view).size() == 6 && !view.comments.contains(null));
        assertEquals(Arrays.asList("Thanks!", "So calm", "Going there next week", "@dave Harbour Park", "Where is this?",
                "Lovely light!"), texts(view));
    }

    @Test
    public void anErrorPageClosesTheCommentsAndAnEmptyAnswerToAPostIsShownAsAFailure() throws Exception {
        // A 502 answer with an HTML body makes the comments screen finish with a failure toast,
        // and no crash is recorded.
        try (FailingService errorPage = new FailingService(502, "<html><body>Bad Gateway</body></html>", false)) {
            errorPage.use();
            ViewCommentsActivity view = comments("3001");
            await(view::isFinishing);
            assertTrue(ShadowToast.showedToast("Failed to get comments, Try again"));
            assertEquals(List.of(), errorPage.crashes);
        }
        ViewCommentsActivity view = comments("3001");
        await(() -> texts(view).size() == 6);
        // A 200 answer with an empty body to a posted comment gives the post-failure toast and
        // leaves the six comments unchanged.
        try (FailingService empty = new FailingService(200, "", false)) {
            empty.use();
            ((EditText) view.findViewById(R.id.et_Comment)).setText("Wish I was there");
            view.findViewById(R.id.bt_Comment).performClick();
            await(() -> ShadowToast.showedToast("Failed to post comment, Check internet connection"));
            assertEquals(6, view.comments.size());
            assertEquals(List.of(), empty.crashes);
        }
    }

    @Test
    public void aShortDragUpThatIsLetGoLeavesEitherPanelAtItsSize() throws Exception {
        ViewLikesActivity likers = people(new Intent(app(), ViewLikesActivity.class).putExtra("imgId", "3001"));
        View panel = likers.findViewById(R.id.main_layout);
        // A drag of 20 px is under a quarter of the panel's height, so after release the layout
        // height must equal the height measured before the drag.
        int height = panel.getHeight();
        shortDragUp(likers, panel);
        assertEquals(height, panel.getLayoutParams().height);

        ViewCommentsActivity comments = comments("3001");
        View commentsPanel = comments.findViewById(R.id.main_layout);
        int commentsHeight = commentsPanel.getHeight();
        shortDragUp(comments, commentsPanel);
        assertEquals(commentsHeight, commentsPanel.getLayoutParams().height);
    }
}
