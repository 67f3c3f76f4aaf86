/*
 * Drives the bookmarks screen against the test server of the base class. It covers a user with
 * saved posts and collections, a user with neither, an unreachable server, a refused request, and
 * a request answered with an HTML page. bookmarks builds the screen the way the profile tab's
 * button does, tab finds a fragment by its class, and status reads a tab's tvLoading text. Loading
 * happens off the test thread, so every result is polled with await or awaitWithClock, which come
 * from the base class.
 */
package com.branovel.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.branovel.FailingService;
import com.branovel.R;
import com.branovel.SignedInServerTest;
import com.branovel.activity.CollectionsProgram;
import com.branovel.activity.HashTagImagesProgram;
import com.branovel.data.DownloadItem;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

public class CollectionsTest extends SignedInServerTest {

    /** Opens the bookmarks screen as the profile tab's bookmarks button does. */
    private static CollectionsProgram bookmarks() {
        // The isBookmarks extra set to true is how the profile tab's button opens this screen.
        Intent intent = new Intent(app(), CollectionsProgram.class).putExtra("isBookmarks", true);
        return Robolectric.buildActivity(CollectionsProgram.class, intent).setup().get();
    }

    private static <T extends Fragment> T tab(CollectionsProgram program, Class<T> type) {
        // Returns the first fragment of the requested class, so a missing tab fails the test with
        // that class's name instead of a null pointer.
        for (Fragment f : program.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static List<String> ids(List<DownloadItem> items) {
        List<String> ids = new ArrayList<>();
        for (DownloadItem item : items) ids.add(item.id);
        return ids;
    }

    /**
     * Reads the view only after it exists, so callers use it inside await polls and not before the
     * fragment has been created.
     */
    private static String status(Fragment tab) {
        return ((TextView) tab.getView().findViewById(R.id.tvLoading)).getText().toString();
    }

    @Test
    public void showsTheSavedPostsAndTheCollectionsAndOpensACollection() throws Exception {
        CollectionsFragment.collections.clear();   // a static list, left over from earlier tests in this process
        signIn("alice", "alice-pass");
        CollectionsProgram program = bookmarks();
        SavedPostsFragment all = tab(program, SavedPostsFragment.class);
        CollectionsFragment collections = tab(program, CollectionsFragment.class);
        // The two lists load on their own, so the test waits for both: three saved posts and two
        // collections.
        await(() -> all.items.size() == 3 && CollectionsFragment.collections.size() == 2);
        assertEquals(Arrays.asList("3007", "3010", "3012"), ids(all.items));

        RecyclerView grid = collections.getView().findViewById(R.id.recycler_view);
        // getChildCount counts rows that have been laid out, so this waits until both collection
        // rows are on screen.
        await(() -> grid.getChildCount() == 2);
        assertEquals("Trips", ((TextView) grid.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Food", ((TextView) grid.getChildAt(1).findViewById(R.id.tvTitle)).getText().toString());

        // A click on the first row, "Trips", must start HashTagImagesProgram with that collection
        // in the title, and the screen then loads the collection's two posts.
        grid.getChildAt(0).performClick();
        Intent open = nextStarted(HashTagImagesProgram.class);
        assertNotNull(open);
        HashTagImagesProgram trips = Robolectric.buildActivity(HashTagImagesProgram.class, open).setup().get();
        assertEquals("Bookmarks(Trips)", trips.getSupportActionBar().getTitle());
        RecyclerView tripPosts = trips.findViewById(R.id.recycler_view);
        await(() -> tripPosts.getAdapter().getItemCount() == 2);
    }

    @Test
    public void saysSoWhenNothingIsSavedAndWhenTheServerCannotBeReached() throws Exception {
        // The account dave has no saved posts and no collections, so each tab shows its empty-list
        // message.
        signIn("dave", "dave-pass");
        CollectionsProgram empty = bookmarks();
        await(() -> "You don't have any saved posts.".equals(status(tab(empty, SavedPostsFragment.class)))
                && "You don't have any collections.".equals(status(tab(empty, CollectionsFragment.class))));

        // While the server is stopped, both tabs must end on their "No data" and "No collections"
        // messages; awaitWithClock lets the clock run so that any retries on a delay can finish.
        StubServer.stop();
        try {
            CollectionsProgram offline = bookmarks();
            awaitWithClock(() -> status(tab(offline, SavedPostsFragment.class)).startsWith("No data retrieved")
                    && status(tab(offline, CollectionsFragment.class)).startsWith("No collections retrieved"));
        } finally {
            // The server is restarted on the same port in finally, so later tests in this process
            // can reach it even when the wait fails.
            StubServer.start(StubServer.port());
        }
    }

    @Test
    public void triesAgainAndSaysSoWhenTheServerRefusesTheList() throws Exception {
        CollectionsProgram program = bookmarks();   // no session: the stand-in answers 403 login_required
        awaitWithClock(() -> status(tab(program, CollectionsFragment.class)).startsWith("No collections retrieved"));
    }

    @Test
    public void triesAgainAndSaysSoWhenTheServerAnswersAPageThatIsNotJson() throws Exception {
        // While webPage is in use, requests get a 200 answer with an HTML body; try-with-resources
        // closes it when the block ends.
        try (FailingService webPage = new FailingService(200, "<html><body>alice</body></html>", false)) {
            webPage.use();
            CollectionsProgram program = bookmarks();
            awaitWithClock(() -> status(tab(program, CollectionsFragment.class)).startsWith("No collections retrieved"));
        }
    }
}
