/*
 * Checks that the login screen, given a saved account, skips its form and starts the main screen,
 * and that it starts the five-page intro only the first time. The test saves an account and runs
 * LP through startLoginAndCollect, which drains the application's queue of started screens. It
 * then builds the intro from the second intent and reads each page's first text by asking the
 * pager's adapter to build that page. It moves the pager past the last page, expects the intro to
 * finish, and runs the login screen again to check that only the main screen starts. findPager and
 * firstText search view trees depth first.
 */
package com.branovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.branovel.AppTest;
import com.branovel.data.AccountStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The one-time intro that the login screen starts, here on its path for a saved account. */
public class WelcomeTest extends AppTest {

    /**
     * One Application is used both to save the account and to read the queue of started screens
     * through its shadow, so both steps see the same state.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theIntroShowsItsFivePagesOnceAndNotAgainAfterItWasSwipedAway() {
        // The saved account is what lets LP finish at once instead of showing its form; the check
        // at the start of startLoginAndCollect depends on it.
        new AccountStore(app).saveAccount("alice", "alice-pass");

        List<Intent> first = startLoginAndCollect();
        // The first run starts two screens: the main screen and the intro.
        assertEquals(2, first.size());
        Intent intro = first.get(1);
        assertEquals(MyWelcomeActivity.class.getName(), intro.getComponent().getClassName());
        MyWelcomeActivity welcome = Robolectric.buildActivity(MyWelcomeActivity.class, intro).setup().get();
        ViewPager pager = findPager(welcome.getWindow().getDecorView());

        List<String> titles = new ArrayList<>();
        // Each page is built fresh through the adapter, so the titles come from the adapter's own
        // pages and not from whatever the pager has laid out.
        for (int i = 0; i < 5; i++) titles.add(firstText(pageAt(pager, i)));
        assertEquals(Arrays.asList("Welcome to BranoVel", "Download", "Stories", "Profile pictures", "Let us start"), titles);

        // setCurrentItem with false skips the smooth scroll, so the page change is complete once
        // the main looper has idled; index 4 is the last of the five pages.
        pager.setCurrentItem(4, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("the last page is still shown", welcome.isFinishing());
        // Position 5 is one past the last page, and the intro must finish when it is reached.
        pager.setCurrentItem(5, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("swiped past the last page", welcome.isFinishing());

        // On the second run the intro has already been dismissed, so only the main screen may
        // start.
        List<Intent> next = startLoginAndCollect();
        assertEquals(1, next.size());
        assertEquals(InitialProgram.class.getName(), next.get(0).getComponent().getClassName());
    }

    /**
     * Starts the login screen as InitialProgram does for a signed-out user; returns the screens it
     * starts, the main screen first (Robolectric hands the last one started out first).
     */
    private List<Intent> startLoginAndCollect() {
        LP login = Robolectric.buildActivity(LP.class).create().get();
        assertTrue("a saved account skips the form", login.isFinishing());
        List<Intent> started = new ArrayList<>();
        // The loop takes intents until the queue returns null, which empties it, so the next call
        // sees only screens started after this one.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) started.add(i);
        // The main screen must come first; a second entry, if there is one, is the intro.
        Intent main = started.get(0);
        assertEquals(InitialProgram.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("switchAcc", false));
        assertEquals("alice", main.getStringExtra("username"));
        return started;
    }

    /**
     * Returns the first ViewPager in a depth-first walk, or null when the tree holds none.
     */
    private static ViewPager findPager(View v) {
        if (v instanceof ViewPager) return (ViewPager) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ViewPager found = findPager(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The page the pager's adapter builds for a position. */
    private static View pageAt(ViewPager pager, int position) {
        PagerAdapter adapter = pager.getAdapter();
        // The page is built into a throwaway FrameLayout and the returned object is cast to View,
        // so this works only for an adapter whose instantiateItem returns the page view itself.
        return (View) adapter.instantiateItem(new FrameLayout(pager.getContext()), position);
    }

    /**
     * Returns the text of the first TextView in a depth-first walk, or null if there is none; a
     * TextView with empty text returns "" and ends the search.
     */
    private static String firstText(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String text = firstText(((ViewGroup) v).getChildAt(i));
                if (text != null) return text;
            }
        }
        return null;
    }
}
