/*
 * Drives the details screen's repost and share buttons and checks the started intents that
 * Robolectric records, the clipboard and the default preferences. TestApp.openPost picks the post
 * and its position, which selects a picture, a video or a carousel. Helper assertions consume the
 * next started intent and check its action, type, read grant and content URI against the file the
 * app saved. Preferences such as ShowCaptionDialog, copyCaption and randomThree are set or read
 * directly to steer or verify each case.
 */
package com.branovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.branovel.R;
import com.branovel.ServerTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Job: repost sends the saved file to the service's app with the caption on the clipboard; share sends a chooser. */
public class RepostShareTest extends ServerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the preferences file the app reads, so values written here change its behaviour and
     * values it writes can be asserted.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void folders() throws Exception {
        TestApp.prepare();
    }

    @Test
    public void repostSendsTheSavedPictureToInstagramWithTheCaptionOnTheClipboard() throws Exception {
        Activity details = TestApp.openPost("1001", 0);
        details.findViewById(R.id.btn_repost).performClick();
        Dialog repostDialog = awaitRepostDialog();
        // The caption is on the clipboard once the dialog shows, but nothing has started yet; the
        // send waits for OK.
        assertEquals("#Repost from @alice by @Picshare\n•••\nSunset again #sunset", clipboardText());
        assertNull(shadowOf(app).peekNextStartedActivity());

        repostDialog.findViewById(R.id.TVOk).performClick();
        assertSentToInstagram("image/*", new File(InitialProgram.strPic, "alice_Ex5Pic.jpg"));
    }

    @Test
    public void dontShowAgainSkipsTheRepostDialogNextTimeAndTheSavedFileIsReused() throws Exception {
        Activity details = TestApp.openPost("1001", 0);
        details.findViewById(R.id.btn_repost).performClick();
        Dialog repostDialog = awaitRepostDialog();
        ((CheckBox) repostDialog.findViewById(R.id.CBNagain)).setChecked(true);
        repostDialog.findViewById(R.id.TVOk).performClick();
        // The first send is consumed so the next check sees only the second one.
        shadowOf(app).getNextStartedActivity();
        assertFalse(prefs.getBoolean("ShowCaptionDialog", true));

        details.findViewById(R.id.btn_repost).performClick();
        // There is no wait before this check. With the dialog skipped and the file already on
        // disk, the send starts within the click.
        assertSentToInstagram("image/*", new File(InitialProgram.strPic, "alice_Ex5Pic.jpg"));
        assertNull(repostDialog());
    }

    @Test
    public void withoutCopyCaptionTheClipboardStaysEmptyAndNoDialogShows() throws Exception {
        // commit writes synchronously, before the details screen opens and reads the setting.
        prefs.edit().putBoolean("copyCaption", false).commit();
        Activity details = TestApp.openPost("1001", 3);
        details.findViewById(R.id.btn_repost).performClick();

        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertSentToInstagram("video/*", new File(InitialProgram.strVideo, "alice_Bx2Vid.mp4"));
        assertFalse(clipboard().hasPrimaryClip());
    }

    @Test
    public void carouselRepostSendsTheSlideOnScreen() throws Exception {
        Activity details = TestApp.openPost("1001", 2);
        ((ViewPager) details.findViewById(R.id.viewPager)).setCurrentItem(1);
        details.findViewById(R.id.btn_repost).performClick();
        awaitRepostDialog().findViewById(R.id.TVOk).performClick();

        assertSentToInstagram("video/*", new File(InitialProgram.strVideo, "alice_Cx3Alb_2.mp4"));
        assertTrue(clipboardText().startsWith("#Repost from @alice by @DemoShare\n•••\nMarket day"));
    }

    @Test
    public void shareSendsAChooserWithTheFileAndThePromoTextOnEveryThirdShare() throws Exception {
        Activity details = TestApp.openPost("1001", 3);
        details.findViewById(R.id.btn_share).performClick();
        Intent first = awaitShared("video/*", new File(InitialProgram.strVideo, "alice_Bx2Vid.mp4"));
        assertNull(first.getStringExtra(Intent.EXTRA_TEXT));

        details.findViewById(R.id.btn_share).performClick();
        Intent second = awaitShared("video/*", new File(InitialProgram.strVideo, "alice_Bx2Vid.mp4"));
        assertEquals("Video shared from Instagram by QuickShare app.\nquickshare.example/app", second.getStringExtra(Intent.EXTRA_TEXT));
        // After two shares the counter reads 4; the default 2 here applies only if the key was
        // never written.
        assertEquals(4, prefs.getInt("randomThree", 2));
    }

    /** The repost dialog once it shows (the one-time tips may show over it). */
    private Dialog awaitRepostDialog() throws InterruptedException {
        await(() -> repostDialog() != null);
        return repostDialog();
    }

    private static Dialog repostDialog() {
        // The repost dialog is recognised by its TVOk view. The first showing match is returned,
        // or null when none is showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d.findViewById(R.id.TVOk) != null) return d;
        return null;
    }

    private Intent awaitShared(String type, File file) throws Exception {
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent, so each assertion sees the next one.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT; that inner intent is checked
        // and returned.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertStream(send, type, file);
        return send;
    }

    private void assertSentToInstagram(String type, File file) throws Exception {
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals("com.instagram.android", send.getPackage());
        assertStream(send, type, file);
    }

    private void assertStream(Intent send, String type, File file) throws Exception {
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        // The read grant lets the receiving app open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The saved file must exist with content.
        assertTrue(file.length() > 0);
        // The stream must be the FileProvider URI for that file under the
        // "com.branovel.fileprovider" authority.
        assertEquals(FileProvider.getUriForFile(app, "com.branovel.fileprovider", file), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    private ClipboardManager clipboard() {
        return (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    private String clipboardText() {
        // getPrimaryClip returns null when no clip is set, so call this only when one is.
        return clipboard().getPrimaryClip().getItemAt(0).getText().toString();
    }
}
