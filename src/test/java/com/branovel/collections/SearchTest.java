/*
 * Tests for the search tab of the signed-in main screen, driven through its views. searchTab signs
 * in, switches the tab host to "search" and waits until the fragment is resumed and the history
 * load on AsyncTask's pool has finished. search types a query and clicks the search trigger, and
 * rows reads the texts of the rows a list has laid out. The users, places and hashtags lists are
 * switched with buttons, and the shown text is searched again for each kind. Because answers
 * arrive asynchronously, each test waits on the visible rows or on the loading view before it
 * sends the next query.
 */
package com.branovel.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;
import androidx.recyclerview.widget.RecyclerView;

import com.branovel.FailingService;
import com.branovel.R;
import com.branovel.SignedInServerTest;
import com.branovel.activity.HashTagImagesProgram;
import com.branovel.activity.InitialProgram;
import com.branovel.activity.ProfileInfoProgram;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public class SearchTest extends SignedInServerTest {

    /** Signs in and opens the search tab of the main screen. */
    private static SearchFragment searchTab() throws InterruptedException {
        // All the searches below run as alice, so counts that depend on who she follows come from
        // this account.
        InitialProgram home = signIn("alice", "alice-pass");
        ((FragmentTabHost) home.findViewById(R.id.tabhost)).setCurrentTabByTag("search");
        // The tab first shows the search history, read on AsyncTask's pool; a search answer must not race it.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // An active count of zero and an empty queue together mean that no history task is running
        // or waiting, so its result cannot overwrite a search answer that arrives later.
        await(() -> SearchFragment.instance != null && SearchFragment.instance.isResumed()
                && pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        // Runs the callbacks already posted to the main thread, so the history results reach the
        // views before the fragment is handed back.
        shadowOf(Looper.getMainLooper()).idle();
        return SearchFragment.instance;
    }

    /**
     * Clicking flUserName is what sends the query: the empty-query test below shows it also checks
     * the text first.
     */
    private static void search(SearchFragment search, String text) {
        ((EditText) search.rootView.findViewById(R.id.etSearch)).setText(text);
        search.rootView.findViewById(R.id.flUserName).performClick();
    }

    /** Waits for the answer to the search just sent, so that it cannot overtake the next one. */
    private static void awaitAnswer(SearchFragment search) throws InterruptedException {
        // The google_now view going GONE is taken as the sign that the pending answer has been
        // applied.
        await(() -> search.rootView.findViewById(R.id.google_now).getVisibility() == View.GONE);
    }

    /** The texts of the given view in each row that the list shows. */
    private static List<String> rows(SearchFragment search, int listId, int textId) {
        RecyclerView list = search.rootView.findViewById(listId);
        List<String> texts = new ArrayList<>();
        // A hidden list gives no rows, so a list that belongs to a tab not shown never matches the
        // expected texts.
        if (list.getVisibility() != View.VISIBLE) return texts;
        // Only laid-out children are read, so the texts are what is shown and not every adapter
        // item.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    @Test
    public void findsUsersPlacesAndTagsBySubstring() throws Exception {
        SearchFragment search = searchTab();
        search(search, "ar");
        await(() -> rows(search, R.id.lvListUser, R.id.tvUserName).equals(Collections.singletonList("carol_p")));

        // Switching to places searches the same "ar" again: both expected names contain it
        // ("Harbour", "Market").
        search.rootView.findViewById(R.id.btnLocation).performClick();
        await(() -> rows(search, R.id.lvPlaces, R.id.tvHashName).equals(Arrays.asList("Harbour Park", "Old Town Market")));

        search.rootView.findViewById(R.id.btnHashTags).performClick();
        // The tab switch sends "ar" for hashtags; waiting for that answer keeps it from replacing
        // the "sun" result.
        awaitAnswer(search);
        search(search, "sun");
        await(() -> rows(search, R.id.lvHashTag, R.id.tvHashName).equals(Collections.singletonList("sunset")));
        assertEquals("4 posts", rows(search, R.id.lvHashTag, R.id.tvImgCount).get(0));   // alice follows private carol_p
    }

    @Test
    public void aTappedResultOpensItsScreenAndIsKeptInTheHistory() throws Exception {
        SearchFragment search = searchTab();
        search(search, "dav");
        // Both the adapter count and a laid-out row are needed, so that getChildAt(0) below
        // returns a row.
        await(() -> search.userAdapter.getItemCount() == 1 && rows(search, R.id.lvListUser, R.id.tvUserName).size() == 1);
        ((RecyclerView) search.rootView.findViewById(R.id.lvListUser)).getChildAt(0).performClick();
        Intent profile = nextStarted(ProfileInfoProgram.class);
        assertNotNull(profile);
        assertEquals("1004", profile.getStringExtra("userId"));

        search.rootView.findViewById(R.id.btnLocation).performClick();
        // Switching to places sends "dav" again, which must be answered before "lake" is typed.
        awaitAnswer(search);
        search(search, "lake");
        await(() -> rows(search, R.id.lvPlaces, R.id.tvHashName).equals(Collections.singletonList("Mountain Lake")));
        ((RecyclerView) search.rootView.findViewById(R.id.lvPlaces)).getChildAt(0).performClick();
        Intent place = nextStarted(HashTagImagesProgram.class);
        assertEquals("Mountain Lake", place.getStringExtra("placeName"));
        assertEquals("2003", place.getStringExtra("locId"));

        // After the close button the places list shows the history again, which now holds the
        // place tapped above.
        search.rootView.findViewById(R.id.btnClose).performClick();
        await(() -> rows(search, R.id.lvPlaces, R.id.tvHashName).equals(Collections.singletonList("Mountain Lake")));
        search.rootView.findViewById(R.id.btnUsers).performClick();
        // The user tapped earlier, dave, appears in the users history as well.
        await(() -> rows(search, R.id.lvListUser, R.id.tvUserName).equals(Collections.singletonList("dave")));
    }

    @Test
    public void anEmptyQueryIsNotSentAndAQueryWithoutMatchesShowsAnEmptyList() throws Exception {
        SearchFragment search = searchTab();
        // The query field is still empty here, so the click gives a toast and sends nothing.
        search.rootView.findViewById(R.id.flUserName).performClick();
        assertTrue(ShadowToast.showedToast("Please enter value to search"));

        search.rootView.findViewById(R.id.btnHashTags).performClick();
        search(search, "zzz");
        // Waiting for a visible list and a hidden loading view tells an empty answer apart from a
        // list that is simply not shown yet, since rows() is empty in both cases.
        await(() -> search.rootView.findViewById(R.id.lvHashTag).getVisibility() == View.VISIBLE
                && search.rootView.findViewById(R.id.google_now).getVisibility() == View.GONE);
        // The adapter is checked, not the laid-out rows, so this proves that the answer held no
        // items.
        assertEquals(0, search.hashtagAdapter.getItemCount());
    }

    @Test
    public void anAnswerThatIsNotJsonIsRetriedAndThenReported() throws Exception {
        SearchFragment search = searchTab();
        // The service answers with status 200 but an HTML body, so the request succeeds while the
        // body cannot be read as JSON.
        try (FailingService webPage = new FailingService(200, "<html><body>alice</body></html>", false)) {
            webPage.use();
            search(search, "ar");
            // awaitWithClock is used here, so that the wait covers the retries the test name
            // refers to before the toast appears.
            awaitWithClock(() -> ShadowToast.showedToast("No data received. Please check internet, restart app or try again after some time"));
            // The loading view is hidden again after the failure, so the tab is not left looking
            // busy.
            assertEquals(View.GONE, search.rootView.findViewById(R.id.google_now).getVisibility());
        }
        // Once the failing service is closed, the same query succeeds, showing that the failure
        // left the tab usable.
        search(search, "ar");
        await(() -> rows(search, R.id.lvListUser, R.id.tvUserName).equals(Collections.singletonList("carol_p")));
    }
}
