package com.branovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.branovel.R;
import com.branovel.SignedInServerTest;
import com.branovel.data.DownloadItem;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

public class HashTagTest extends SignedInServerTest {

    private static HashTagImagesProgram open(Intent intent) {
        return Robolectric.buildActivity(HashTagImagesProgram.class, intent).setup().get();
    }

    private static List<String> posts(HashTagImagesProgram grid) {
        List<String> ids = new ArrayList<>();
        for (DownloadItem item : grid.items) ids.add(item.ownerId);
        return ids;
    }

    private static String status(HashTagImagesProgram grid) {
        return ((TextView) grid.findViewById(R.id.tvLoading)).getText().toString();
    }

    @Test
    public void showsTheTagsPostsPageAfterPage() throws Exception {
        signIn("alice", "alice-pass");
        HashTagImagesProgram tag = open(new Intent(app(), HashTagImagesProgram.class).putExtra("tagName", "travel"));
        assertEquals("#travel", tag.getSupportActionBar().getTitle());
        await(() -> posts(tag).size() == 6);
        assertEquals(Arrays.asList("3011", "3003", "3012", "3007", "3002", "3001"), posts(tag));
        assertEquals(6, tag.recyclerView.getAdapter().getItemCount());
        assertNull(tag.nextMaxId);
        assertEquals(View.VISIBLE, tag.findViewById(R.id.btn_download).getVisibility());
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
        await(() -> "bob.k".equals(profile.username));
        profile.findViewById(R.id.btnTagged).performClick();
        Intent taggedIntent = nextStarted(HashTagImagesProgram.class);
        assertNotNull(taggedIntent);
        HashTagImagesProgram tagged = open(taggedIntent);
        assertEquals("Photos of bob.k", tagged.getSupportActionBar().getTitle());
        await(() -> posts(tagged).size() == 1);
        assertEquals("3001", posts(tagged).get(0));
    }

    @Test
    public void saysNoItemsForATagWithoutPostsAndGivesUpWhenTheServerCannotBeReached() throws Exception {
        signIn("alice", "alice-pass");
        HashTagImagesProgram empty = open(new Intent(app(), HashTagImagesProgram.class).putExtra("tagName", "nosuchtag"));
        await(() -> "No Items".equals(status(empty)));
        assertEquals(View.GONE, empty.findViewById(R.id.btn_download).getVisibility());

        StubServer.stop();
        try {
            HashTagImagesProgram offline = open(new Intent(app(), HashTagImagesProgram.class).putExtra("tagName", "food"));
            awaitWithClock(() -> status(offline).startsWith("No data retrieved"));
            assertEquals(0, posts(offline).size());
        } finally {
            StubServer.start(StubServer.port());
        }
    }
}
