package com.branovel.copy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTabHost;

import com.branovel.R;
import com.branovel.ServerTest;
import com.branovel.activity.InitialProgram;
import com.branovel.activity.TestApp;
import com.branovel.activity.PasteLinkFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/** Job: download from a link pasted into the "copy" tab (DownloadfromUrl), from the stand-in's pages of each site. */
public class PasteLinkDownloadTest extends ServerTest {
    /**
     * Set anew before each test by openCopyTab.
     */
    private PasteLinkFragment tab;

    @Before
    public void openCopyTab() throws Exception {
        TestApp.prepare();
        InitialProgram main = TestApp.signIn("alice", "alice-pass");
        ((FragmentTabHost) main.findViewById(R.id.tabhost)).setCurrentTabByTag("copy");
        // The fragment and its view may not exist right after the tab switch, so the test waits
        // for both before it reads them.
        TestApp.settle(() -> main.getSupportFragmentManager().findFragmentByTag("copy") != null
                && main.getSupportFragmentManager().findFragmentByTag("copy").getView() != null);
        tab = (PasteLinkFragment) main.getSupportFragmentManager().findFragmentByTag("copy");
    }

    @Test
    public void aPastedInstagramPostLinkDownloadsItsPicture() throws Exception {
        String link = page("www.instagram.com/p/Ex5Pic/");
        clipboard().setPrimaryClip(ClipData.newPlainText("link", link));
        tab.getView().findViewById(R.id.btnpaste).performClick();
        EditText field = tab.getView().findViewById(R.id.edurl);
        // The paste button copies the clipboard text into the field unchanged.
        assertEquals(link, field.getText().toString());

        tab.getView().findViewById(R.id.btndownload).performClick();
        // The dialog appears only after the download finishes, so its presence marks the end of
        // the job.
        await(() -> result() != null);
        assertEquals("Image Download Completed.", message(result()));
        // A successful download empties the link field.
        assertEquals("", field.getText().toString());
        // The picture is named after the post's account, here alice followed by an underscore.
        assertSaved(InitialProgram.strPic, "alice_", ".jpg");
    }

    @Test
    public void instagramAlbumAndProfileLinksSaveEachPicture() throws Exception {
        // An album post saves each of its two pictures and also its video.
        download("www.instagram.com/p/Cx3Alb/");
        assertEquals(2, saved(InitialProgram.strPic, "alice_", ".jpg").size());
        assertSaved(InitialProgram.strVideo, "alice_", ".mp4");

        // A profile link saves a picture named after the profile, bob.k.
        assertEquals("Image Download Completed.", download("www.instagram.com/bob.k/"));
        assertSaved(InitialProgram.strPic, "bob.k_", ".jpg");
    }

    @Test
    public void facebookPinterestLikeAndMyspaceLinksEachTakeTheirSitesBranch() throws Exception {
        assertEquals("Image Download Completed.", download("www.facebook.com/alice/posts/Ex5Pic"));
        // Facebook files take the account's full name as the prefix rather than its user name.
        assertSaved(InitialProgram.strPic, "Alice Moreau_", ".jpg");
        // the video's page also carries its picture: the video is what is saved
        assertEquals("Video Download Completed.", download("www.facebook.com/alice/videos/Bx2Vid"));
        assertSaved(InitialProgram.strVideo, "Alice Moreau_", ".mp4");
        // Still exactly one picture: the video post added no second picture beside the one from
        // the first post.
        assertSaved(InitialProgram.strPic, "Alice Moreau_", ".jpg");

        download("www.pinterest.com/pin/Bx2Vid");
        assertSaved(InitialProgram.strVideo, "Pintrest_", ".mp4");
        download("like-video.com/v/Bx2Vid");
        assertSaved(InitialProgram.strVideo, "Like_", ".mp4");
        assertEquals("Video Download Completed.", download("myspace.com/alice/video/Bx2Vid"));
        assertSaved(InitialProgram.strVideo, "Myspace_", ".mp4");
    }

    @Test
    public void linksWithoutDownloadableMediaGiveTheCodesMessages() throws Exception {
        // The message comes back from the result dialog, so a dialog is still shown when nothing
        // can be saved.
        assertEquals("Private account Link \n We can't Download.", download("www.instagram.com/p/Ky1Vid/"));

        download("www.pinterest.com/pin/Ex5Pic");   // a picture post: the page has no video
        // The failure is reported as a toast as well, while download() still closes a result
        // dialog.
        assertEquals("Something Went Wrong!", ShadowToast.getTextOfLatestToast());

        clipboard().setPrimaryClip(ClipData.newPlainText("link", page("example.com/Ex5Pic")));
        tab.getView().findViewById(R.id.btnpaste).performClick();
        // paste() is not used here, because this link gives only a toast and no dialog, and
        // paste() would wait for one forever.
        tab.getView().findViewById(R.id.btndownload).performClick();
        assertEquals("Invalid link", ShadowToast.getTextOfLatestToast());
        assertNull(result());
        // An empty prefix and suffix match every name, so this checks that neither folder holds
        // any file.
        assertTrue(saved(InitialProgram.strPic, "", "").isEmpty() && saved(InitialProgram.strVideo, "", "").isEmpty());
    }

    @Test
    public void aLinkPastedWithoutItsSchemeEndsInTheErrorMessage() throws Exception {
        for (String link : new String[] {"facebook.com/alice/posts/Ex5Pic", "www.facebook.com/alice/posts/Ex5Pic",
                "instagram.com/p/Ex5Pic/", "pinterest.com/pin/Bx2Vid", "like-video.com/v/Bx2Vid",
                "myspace.com/alice/video/Bx2Vid", "twitter.com/alice/status/Bx2Vid"}) {
            // Clears the toasts of the previous link, so that an older error cannot make this link
            // pass.
            ShadowToast.reset();
            String message = paste(link);
            // The link is the assertion message, so a failure names the link; the error may show
            // either in the dialog or as a toast.
            assertTrue(link, "Something Went Wrong!".equals(message) || "Something Went Wrong!".equals(ShadowToast.getTextOfLatestToast()));
        }
        // None of the links without a scheme saved anything.
        assertTrue(saved(InitialProgram.strPic, "", "").isEmpty() && saved(InitialProgram.strVideo, "", "").isEmpty());
    }

    /** Pastes the page's link, downloads, closes the result dialog and gives its message. */
    private String download(String path) throws Exception {
        return paste(page(path));
    }

    /** Pastes the link as typed, downloads, closes the result dialog and gives its message. */
    private String paste(String link) throws Exception {
        clipboard().setPrimaryClip(ClipData.newPlainText("link", link));
        tab.getView().findViewById(R.id.btnpaste).performClick();
        tab.getView().findViewById(R.id.btndownload).performClick();
        await(() -> result() != null);
        AlertDialog dialog = result();
        String text = message(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> result() == null);
        return text;
    }

    private static String page(String path) {
        // The site's host goes first in the path, so the link still names the site while its page
        // comes from the local server.
        return "http://127.0.0.1:" + StubServer.port() + "/" + path;
    }

    /** The showing result dialog of DownloadfromUrl, if any. */
    private static AlertDialog result() {
        // getShownDialogs also returns dialogs already dismissed, so only one still showing counts
        // as the result.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing()) return (AlertDialog) d;
        return null;
    }

    private static String message(AlertDialog dialog) {
        TextView text = dialog.findViewById(android.R.id.message);
        // Gives null when the dialog has no message view.
        return text == null ? null : text.getText().toString();
    }

    private static List<String> saved(String folder, String prefix, String suffix) {
        // Only names that start with prefix and end with suffix are returned.
        String[] names = new File(folder).list((dir, name) -> name.startsWith(prefix) && name.endsWith(suffix));
        // File.list gives null when the folder does not exist, which counts here as no files.
        return names == null ? new ArrayList<>() : Arrays.asList(names);
    }

    private static void assertSaved(String folder, String prefix, String suffix) {
        List<String> names = saved(folder, prefix, suffix);
        // Exactly one matching file is required, and the names found are shown if that fails.
        assertEquals(names.toString(), 1, names.size());
        // The file must also have content, not merely exist.
        assertTrue(new File(folder, names.get(0)).length() > 0);
    }

    private static ClipboardManager clipboard() {
        return (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
    }
}
