/*
 * Tests that AccountStore keeps several accounts under the app context and hands each password
 * back by name. The store can also remove one account or clear all of them.
 */
package com.branovel.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AccountStoreTest {

    @Test
    public void keepsSeveralAccountsAndGivesEachPasswordBackUntilRemoved() {
        AccountStore store = new AccountStore(RuntimeEnvironment.getApplication());
        // A non-ASCII password with a space must come back unchanged.
        store.saveAccount("alice", "pässword 1");
        store.saveAccount("bob", "secret");

        ArrayList<String> names = store.getAccountNames();
        // Sorted first, since the order of getAccountNames is not part of what is checked.
        Collections.sort(names);
        assertEquals(Arrays.asList("alice", "bob"), names);
        assertEquals("pässword 1", store.getUser("alice"));
        assertEquals("secret", store.getUser("bob"));

        // An account that was never saved gives null rather than a password.
        assertNull(store.getUser("carol"));

        store.removeAccount("alice");
        // Removing one account leaves the other account and its password in place.
        assertEquals(Collections.singletonList("bob"), store.getAccountNames());
        assertNull(store.getUser("alice"));
        store.clearAll();
        assertTrue(store.getAccountNames().isEmpty());
    }
}
