/*
 * Tests for HistoryDatabase, which stores searched users, hashtags and places. Each kind is kept
 * once per key, in the order of its first insert, and is cleared by its own delete method, which
 * returns the number of rows removed. Places are stored and returned as Hashtag objects that carry
 * a HistoryLocation, and the place helper builds one.
 */
package com.branovel.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The search history: searched users, hashtags and places, each kept once and cleared per kind. */
@RunWith(RobolectricTestRunner.class)
public class HistoryDatabaseTest {

    /**
     * JUnit makes a new test instance for each test method, so each test opens this database anew.
     */
    private final HistoryDatabase db = new HistoryDatabase(RuntimeEnvironment.getApplication());

    @Test
    public void keepsEachSearchedUserOnceInTheOrderSearchedUntilCleared() {
        HistoryUser alice = new HistoryUser("alice", "http://pics/alice.png", "Alice Moreau", "1001");
        // The verified flag is stored and comes back from getUsers.
        alice.setVerified(true);
        db.insertUser(alice);
        db.insertUser(new HistoryUser("bob.k", "http://pics/bob.png", "Bob Keller", "1002"));
        // A second insert of alice adds no row and does not move her behind bob.k.
        db.insertUser(new HistoryUser("alice", "http://pics/alice.png", "Alice Moreau", "1001"));
        // This hashtag is there to show that clearing users leaves the other kinds alone.
        db.insertHashtag(new HashTagItem("sunset", 1200));

        List<HistoryUser> users = db.getUsers();
        assertEquals(2, users.size());
        HistoryUser first = users.get(0);
        assertEquals(Arrays.asList("alice", "Alice Moreau", "http://pics/alice.png", "1001"),
                Arrays.asList(first.getUsername(), first.getFullName(), first.getProfilePicUrl(), first.getPk()));
        assertTrue(first.isVerified());
        assertEquals("bob.k", users.get(1).getUsername());
        assertFalse(users.get(1).isVerified());

        // deleteUsers returns the number of rows it removed, here two.
        assertEquals(2, db.deleteUsers());
        assertTrue(db.getUsers().isEmpty());
        assertEquals("other kinds stay", 1, db.getHashtags().size());
    }

    @Test
    public void keepsHashtagsAndPlacesApartEachOnceAndClearsThemSeparately() {
        db.insertHashtag(new HashTagItem("sunset", 1200));
        db.insertHashtag(new HashTagItem("beach", 5));
        // The repeated sunset keeps its first count: the list below shows 1200 and not 1300.
        db.insertHashtag(new HashTagItem("sunset", 1300));
        db.insertPlace(place("2001", "Old Town", "Old Town, Riga"));
        db.insertPlace(place("2002", "Harbour", "Harbour, Tallinn"));
        // A place with an id already stored is not added again.
        db.insertPlace(place("2001", "Old Town", "Old Town, Riga"));

        List<String> tags = new ArrayList<>();
        for (HashTagItem tag : db.getHashtags()) tags.add(tag.getName() + ":" + tag.getMediaCount());
        assertEquals(Arrays.asList("sunset:1200", "beach:5"), tags);

        List<String> places = new ArrayList<>();
        // The id is read through the place's location, and getName gives the value set with
        // setPlaceName.
        for (Hashtag p : db.getPlaces()) places.add(p.getLocation().getId() + "|" + p.getName() + "|" + p.getPlaceFullName());
        assertEquals(Arrays.asList("2001|Old Town|Old Town, Riga", "2002|Harbour|Harbour, Tallinn"), places);
        assertTrue(db.getUsers().isEmpty());

        assertEquals(2, db.deleteHashtags());
        assertTrue(db.getHashtags().isEmpty());
        // Clearing hashtags left both places in place.
        assertEquals(2, db.getPlaces().size());
        assertEquals(2, db.deletePlaces());
        assertTrue(db.getPlaces().isEmpty());
    }

    private static Hashtag place(String id, String name, String fullName) {
        // A place needs a location object to carry its id.
        HistoryLocation location = new HistoryLocation();
        location.setId(id);
        Hashtag place = new Hashtag();
        place.setLocation(location);
        place.setPlaceName(name);
        place.setPlaceFullName(fullName);
        return place;
    }
}
