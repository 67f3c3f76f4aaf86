/*
 * Checks the profile activity against the stub server. It covers loading a user by id or by
 * username, following a public user, and requesting and then cancelling a follow of a private one.
 * It also covers closing when the server is unreachable or answers with an error page. Most tests
 * open the profile as the search list does, then read text views and the post list's adapter count
 * through small helpers. Follow state lives on the stub server, so a second activity opened for
 * the same user shows what the first one changed.
 */
package com.branovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.branovel.FailingService;
import com.branovel.R;
import com.branovel.SignedInServerTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.StubServer;

public class ProfileTest extends SignedInServerTest {

    /** As the search list opens a profile. */
    private static ProfileInfoProgram openProfile(String userId) {
        Intent intent = new Intent(app(), ProfileInfoProgram.class).putExtra("userId", userId).putExtra("fromSearch", true);
        return Robolectric.buildActivity(ProfileInfoProgram.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Counts the adapter items of recycler_view, so 0 means no posts were bound, not that they are
     * hidden.
     */
    private static int posts(Activity activity) {
        return ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter().getItemCount();
    }

    @Test
    public void showsAUsersProfileWithPostsAndFollowsThem() throws Exception {
        signIn("appteam", "team-pass");
        ProfileInfoProgram profile = openProfile("1002");
        // Three posts mean the profile has loaded; the header checks below rely on that.
        await(() -> posts(profile) == 3);
        assertEquals("bob.k", profile.getSupportActionBar().getTitle());
        assertEquals("Bob Keller", text(profile, R.id.tvFullName));
        assertEquals("Cook and cyclist", text(profile, R.id.tvBio));
        assertEquals("3", text(profile, R.id.tvPostCount));
        assertEquals("2", text(profile, R.id.tvFollowersCount));
        assertEquals("2", text(profile, R.id.tvFollowsCount));
        assertEquals("Follow", text(profile, R.id.btnFollow));

        profile.findViewById(R.id.btnFollow).performClick();
        // The follow is asynchronous, so the button turns to "Following" only after the server
        // answers.
        await(() -> "Following".equals(text(profile, R.id.btnFollow)));

        // A fresh activity reads the state back from the server: the button stays "Following" and
        // followers go from 2 to 3.
        ProfileInfoProgram again = openProfile("1002");
        await(() -> "Following".equals(text(again, R.id.btnFollow)));
        assertEquals("3", text(again, R.id.tvFollowersCount));
    }

    @Test
    public void aPrivateUserNotFollowedShowsNoPostsAndAFollowBecomesARequestThatCanBeCancelled() throws Exception {
        signIn("appteam", "team-pass");
        ProfileInfoProgram profile = openProfile("1003");
        // A private account that isn't followed shows the private message and binds no posts.
        await(() -> text(profile, R.id.tvLoading).startsWith("Private Profile"));
        assertEquals("Follow", text(profile, R.id.btnFollow));
        assertEquals(0, posts(profile));

        profile.findViewById(R.id.btnFollow).performClick();
        // For a private user, following becomes a pending request, and the button reads
        // "Requested".
        await(() -> "Requested".equals(text(profile, R.id.btnFollow)));
        assertTrue(text(profile, R.id.tvLoading).startsWith("Request has been sent!"));

        ProfileInfoProgram again = openProfile("1003");
        await(() -> "Requested".equals(text(again, R.id.btnFollow)));
        // Reopening keeps the request, and the text now says that posts show once it is accepted.
        assertEquals("Private Profile\nYou can see posts when they accept your request", text(again, R.id.tvLoading));
        assertEquals(0, posts(again));

        // Tapping "Requested" asks for confirmation instead of cancelling at once.
        again.findViewById(R.id.btnFollow).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Cancel follow request?", ((TextView) confirm.findViewById(R.id.tvTitle)).getText().toString());
        // The confirm row in this dialog is flLogout. The tap counts as done once the button is
        // back to "Follow".
        tapRipple(confirm.findViewById(R.id.flLogout), () -> "Follow".equals(text(again, R.id.btnFollow)));

        ProfileInfoProgram third = openProfile("1003");
        // After the cancel, a new activity shows the "You can follow" wording, not the request
        // wording.
        await(() -> text(third, R.id.tvLoading).startsWith("Private Profile\nYou can follow"));
        assertEquals("Follow", text(third, R.id.btnFollow));
    }

    @Test
    public void opensAProfileByUsernameAsAMentionDoesAndSaysWhenNoneMatches() throws Exception {
        signIn("alice", "alice-pass");
        // The user is chosen by the username extra instead of userId.
        Intent byName = new Intent(app(), ProfileInfoProgram.class).putExtra("username", "dave");
        ProfileInfoProgram profile = Robolectric.buildActivity(ProfileInfoProgram.class, byName).setup().get();
        await(() -> posts(profile) == 2);
        assertEquals("Dave Ortiz", text(profile, R.id.tvFullName));
        assertEquals(View.GONE, profile.findViewById(R.id.tvBio).getVisibility());
        // The signed-in account already follows this user in the stub data.
        assertEquals("Following", text(profile, R.id.btnFollow));

        Intent unknown = new Intent(app(), ProfileInfoProgram.class).putExtra("username", "nobody-here");
        // The activity is not kept; only the toast is checked.
        Robolectric.buildActivity(ProfileInfoProgram.class, unknown).setup();
        await(() -> ShadowToast.showedToast("No User found"));
    }

    @Test
    public void givesUpAndClosesWhenTheServerCannotBeReached() throws Exception {
        // No sign-in is done here. The server is stopped before the activity opens and restarted
        // in finally.
        StubServer.stop();
        try {
            ProfileInfoProgram profile = openProfile("1002");
            awaitWithClock(profile::isFinishing);
            assertTrue(ShadowToast.showedToast("No data retrieved. Please check internet connection and try again"));
        } finally {
            StubServer.start(StubServer.port());
        }
    }

    @Test
    public void anErrorPageForTheFriendshipLeavesTheProfileAsItIsAndForTheProfileIsRetriedThenGivenUp() throws Exception {
        String page = "<html><body>Bad Gateway</body></html>";
        // Only onCreate runs here; the remaining lifecycle steps run once the error service is in
        // place.
        ActivityController<ProfileInfoProgram> opening = Robolectric.buildActivity(ProfileInfoProgram.class,
                new Intent(app(), ProfileInfoProgram.class).putExtra("userId", "1002")).create();
        answered();   // the profile is answered; showing it asks for the friendship
        try (FailingService errorPage = new FailingService(502, page, false)) {
            errorPage.use();
            // These steps finish what setup() would do in one call; splitting them lets the later
            // request meet the 502 page.
            ProfileInfoProgram profile = opening.start().postCreate(null).resume().visible().get();
            // runningCalls() reaching 0 ensures the failed request has ended before the button is
            // checked.
            await(() -> "Bob Keller".equals(text(profile, R.id.tvFullName))
                    && runningCalls() == 0);
            // After the failed request the button keeps its default "Follow".
            assertEquals("Follow", text(profile, R.id.btnFollow));
            assertEquals(List.of(), errorPage.crashes);
        }
        try (FailingService errorPage = new FailingService(502, page, false)) {
            errorPage.use();
            ProfileInfoProgram profile = openProfile("1002");
            // A 502 on the profile request itself closes the activity with the same toast as when
            // offline.
            awaitWithClock(profile::isFinishing);
            assertTrue(ShadowToast.showedToast("No data retrieved. Please check internet connection and try again"));
            assertEquals(List.of(), errorPage.crashes);
        }
    }
}
