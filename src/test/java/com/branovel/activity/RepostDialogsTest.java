/*
 * Opens post details and the saved screen through TestApp helpers, then inspects the dialogs that
 * Robolectric records as shown. Tips are recognised by their tvNote view. They are compared with
 * the string resource after the same conversion the app applies, so two tips shown together can be
 * told apart by text and picture. Each test reopens a screen to check that a dismissed tip, or the
 * rate prompt after rating, does not come back.
 */
package com.branovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.branovel.R;
import com.branovel.ServerTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** RepostDialogs rules the detail jobs rest on: the one-time quick tips and the rate prompt after a download. */
public class RepostDialogsTest extends ServerTest {
    /**
     * Its default preferences hold the isRated flag, and its shadow records started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void folders() throws Exception {
        TestApp.prepare();
    }

    @Test
    public void eachQuickTipShowsOnceWithItsOwnTextAndPicture() throws Exception {
        TestApp.openPost("1001", 0);
        // The first post opened shows two tips at once.
        TestApp.settle(() -> tips().size() == 2);
        assertTip(R.string.hint_dp, R.drawable.hint_dp);
        assertTip(R.string.hint_username, R.drawable.hint_username);
        for (Dialog tip : tips()) tip.findViewById(R.id.tvDone).performClick();

        ImageView nextAvatar = TestApp.openPost("1001", 1).findViewById(R.id.ivDp);
        // Waiting for the avatar to leave the placeholder gives the details time to load before
        // checking that no tip came back.
        TestApp.settle(() -> shadowOf(nextAvatar.getDrawable()).getCreatedFromResId() != R.drawable.user_blank);
        assertTrue(tips().isEmpty());
    }

    @Test
    public void theRatePromptFollowsAFinishedDownloadUntilTheAppIsRated() throws Exception {
        Activity details = TestApp.openPost("1001", 2);
        details.findViewById(R.id.btn_download).performClick();
        Dialog download = ShadowDialog.getLatestDialog();
        await(() -> download.findViewById(R.id.llFinished).getVisibility() == View.VISIBLE);

        download.findViewById(R.id.btnDone).performClick();
        Dialog rate = ShadowDialog.getLatestDialog();
        // Closing the finished download dialog brings up the rate prompt.
        assertTrue(rate.isShowing() && rate.findViewById(R.id.rlRate) != null);
        rate.findViewById(R.id.rlRate).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.branovel", store.getDataString());
        // Tapping rate starts a view intent for the store URI and stores isRated as true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isRated", false));

        download.findViewById(R.id.btnDone).performClick();
        // The latest dialog is still the old, closed prompt, so no new prompt was shown once
        // rated.
        assertTrue(ShadowDialog.getLatestDialog() == rate && !rate.isShowing());
        // getNextStartedActivity already removed the store intent, so null means nothing new
        // started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theDownloadsTipShowsOnTheFirstVisitToSavedOnly() {
        Robolectric.buildActivity(SavedProgram.class).setup();
        // Idling the main looper runs posted work, so the tip is showing before the count.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, tips().size());
        assertTip(R.string.hint_download, R.drawable.hint_download);
        tips().get(0).findViewById(R.id.tvDone).performClick();

        Robolectric.buildActivity(SavedProgram.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tips().isEmpty());
    }

    /** The quick tip dialogs now showing. */
    private static List<Dialog> tips() {
        List<Dialog> tips = new ArrayList<>();
        // Dismissed dialogs stay in getShownDialogs, so only those still showing with a tvNote
        // view count as tips.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d.findViewById(R.id.tvNote) != null) tips.add(d);
        return tips;
    }

    /** One of the showing tips has the text and the picture. */
    private void assertTip(int text, int picture) {
        // tvNote holds text passed through RepostDialogs.toSpanned, so the resource string gets
        // the same conversion and toString before comparing.
        String note = RepostDialogs.toSpanned(app.getString(text)).toString();
        for (Dialog tip : tips()) {
            if (note.equals(((TextView) tip.findViewById(R.id.tvNote)).getText().toString())) {
                assertEquals(picture, shadowOf(((ImageView) tip.findViewById(R.id.ivPic)).getDrawable()).getCreatedFromResId());
                return;
            }
        }
        // Reached only when no showing tip has that text.
        throw new AssertionError("no tip " + note);
    }
}
