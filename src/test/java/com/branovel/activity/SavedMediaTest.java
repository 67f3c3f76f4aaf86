/*
 * Writes small files with chosen modification times into the app's picture and video folders,
 * opens SavedProgram, and waits until both tab grids show them before each test. Each test then
 * taps or long-presses grid rows, takes the intent SavedProgram started, builds the viewer or
 * player activity from it, and drives its menus and dialogs through Robolectric shadows. The grid,
 * count and tab helpers look fragments up again on every call, so they see the live adapters.
 * Deletes are checked both on disk and in the grids' item counts.
 */
package com.branovel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.VideoView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.branovel.AppTest;
import com.branovel.R;
import com.branovel.collections.SavedImagesFragment;
import com.branovel.collections.SavedVideosFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;

/** Job: the saved pictures and videos, one picture full screen, a video played, and their deletes. */
public class SavedMediaTest extends AppTest {
    /**
     * The two pictures differ in modification time, and that time fixes their order in the grid;
     * the text file written next to them is not kept in a field.
     */
    private File oldPicture, newPicture, video;
    private SavedProgram saved;

    @Before
    public void savedFilesAndScreen() throws Exception {
        TestApp.prepare();
        // At 1,000,000 ms and 2,000,000 ms the .png is newer than the .jpg. The .txt is newest of
        // all but is not a picture, so the picture grid should hold two rows, not three.
        oldPicture = write(InitialProgram.strPic, "alice_Ax1Pic.jpg", 1_000_000L);
        newPicture = write(InitialProgram.strPic, "bob.k_Gx7Pic.png", 2_000_000L);
        write(InitialProgram.strPic, "notes.txt", 3_000_000L);
        video = write(InitialProgram.strVideo, "alice_Bx2Vid.mp4", 1_000_000L);
        saved = Robolectric.buildActivity(SavedProgram.class).setup().get();
        // count gives -1 while a grid or its adapter is missing, so this waits until both tabs
        // have views and adapters as well as the right number of rows.
        TestApp.settle(() -> count(grid(SavedImagesFragment.class)) == 2 && count(grid(SavedVideosFragment.class)) == 1);
    }

    @Test
    public void savedScreenListsThePicturesNewestFirstAndTheVideos() {
        // Index 0 is the .png written at 2,000,000 ms and index 1 the older .jpg, which shows
        // newest-first order in the static savedImages list.
        assertEquals(newPicture.getAbsolutePath(), SavedImagesFragment.savedImages.get(0).path);
        assertEquals(oldPicture.getAbsolutePath(), SavedImagesFragment.savedImages.get(1).path);
    }

    @Test
    public void viewImageShowsOnePictureAndDeletesItOnlyAfterConfirming() {
        RecyclerView pictures = grid(SavedImagesFragment.class);
        // Position 1 is the older picture, so the viewer opens on it as 2 / 2; once it is deleted,
        // the remaining picture becomes 1 / 1.
        pictures.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent intent = shadowOf(saved).getNextStartedActivity();
        ViewImageProgram viewer = Robolectric.buildActivity(ViewImageProgram.class, intent).setup().get();
        assertEquals("2 / 2", viewer.getSupportActionBar().getTitle().toString());

        RoboMenuItem delete = new RoboMenuItem(1);   // the viewer's only menu item
        viewer.onOptionsItemSelected(delete);
        // The first delete is cancelled: the dialog must close and the file must still exist.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.rlCancel).performClick();
        assertFalse(confirm.isShowing());
        assertTrue(oldPicture.exists());

        // The second delete is confirmed: the file leaves the disk, and both the grid count and
        // the viewer's title drop by one.
        viewer.onOptionsItemSelected(delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.rlDelete).performClick();
        assertFalse(oldPicture.exists());
        assertEquals(1, count(pictures));
        assertEquals("1 / 1", viewer.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void videoPlayerPlaysASavedVideoAndDeletesItOnlyAfterConfirming() {
        RecyclerView videos = grid(SavedVideosFragment.class);
        videos.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent intent = shadowOf(saved).getNextStartedActivity();
        VideoPlayerProgram player = Robolectric.buildActivity(VideoPlayerProgram.class, intent).setup().get();
        assertEquals("alice_Bx2Vid.mp4", player.getSupportActionBar().getTitle().toString());

        VideoView screen = player.findViewById(R.id.vvScreen);
        assertEquals(video.getAbsolutePath(), shadowOf(screen).getVideoPath());
        // Play starts the VideoView and keeps it visible; a tap on the frame around it pauses it.
        player.findViewById(R.id.btnPlayVideo).performClick();
        assertEquals(ShadowVideoView.START, shadowOf(screen).getCurrentVideoState());
        assertEquals(View.VISIBLE, screen.getVisibility());
        player.findViewById(R.id.flVideoView).performClick();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(screen).getCurrentVideoState());

        RoboMenuItem delete = new RoboMenuItem(R.id.action_delete);
        player.onOptionsItemSelected(delete);
        // Rows of the player's dialog are tapped through tapRipple, while the viewer's dialog rows
        // above take a plain performClick.
        TestApp.tapRipple(ShadowDialog.getLatestDialog().findViewById(R.id.rlCancel));
        assertTrue(video.exists());
        // A cancelled delete leaves the player open; only a confirmed delete finishes it.
        assertFalse(player.isFinishing());

        player.onOptionsItemSelected(delete);
        TestApp.tapRipple(ShadowDialog.getLatestDialog().findViewById(R.id.rlDelete));
        assertFalse(video.exists());
        assertTrue(player.isFinishing());
        assertEquals(0, count(videos));
    }

    @Test
    public void aVideoSharedFromItsActionDialogGoesAsAContentUriTheReceiverMayRead() {
        longPressAndPick(grid(SavedVideosFragment.class), 0, 0);   // "Share"
        // The started intent wraps the real share intent, so the share intent is read out of
        // EXTRA_INTENT.
        Intent share = shadowOf(saved).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The video must go out as a content: URI with FLAG_GRANT_READ_URI_PERMISSION set, so the
        // receiving app is allowed to read it.
        assertEquals("content", stream.getScheme());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void deletedVideosAndPicturesStayGoneWhenTheSortOrderChanges() throws Exception {
        RecyclerView videos = grid(SavedVideosFragment.class), pictures = grid(SavedImagesFragment.class);
        // Each delete through the long-press dialog is confirmed, then settle waits until both the
        // file and its grid row are gone.
        longPressAndPick(videos, 0, 2);   // "Delete"
        ShadowDialog.getLatestDialog().findViewById(R.id.rlDelete).performClick();
        TestApp.settle(() -> !video.exists() && count(videos) == 0);
        longPressAndPick(pictures, 1, 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.rlDelete).performClick();
        TestApp.settle(() -> !oldPicture.exists() && count(pictures) == 1);

        // The sort menu is opened from the videos tab; idling the main looper lets the dialog
        // show, and later lets the chosen order take effect.
        tab(SavedVideosFragment.class).onOptionsItemSelected(new RoboMenuItem(R.id.item_sort));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        sort.getListView().setItemChecked(1, true);   // "Sort By Users"
        sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The choice is stored as list index 1 under sortByPosition, and the counts stay at 0
        // videos and 1 picture, so the sort does not bring the deleted files back.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(saved).getInt("sortByPosition", 0));
        assertEquals(0, count(videos));
        assertEquals(1, count(pictures));
    }

    @Test
    public void shareSendsTheVideoAsAContentUriWithAReadGrant() {
        VideoPlayerProgram player = openPlayer();
        player.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        Intent send = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The expected stream is built with the same FileProvider authority, so equality proves
        // the player shared that exact content URI.
        assertEquals(FileProvider.getUriForFile(player, "com.branovel.fileprovider", video), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void afterAPlaybackErrorAnotherPlayerGetsTheVideoAsAContentUriWithAReadGrant() {
        VideoPlayerProgram player = openPlayer();
        VideoView screen = player.findViewById(R.id.vvScreen);
        // Calling the VideoView's registered error listener directly brings up the player's error
        // dialog; its rlIntent row hands the video to another app.
        shadowOf(screen).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        TestApp.tapRipple(ShadowDialog.getLatestDialog().findViewById(R.id.rlIntent));
        Intent view = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(FileProvider.getUriForFile(player, "com.branovel.fileprovider", video), view.getData());
        // The ACTION_VIEW intent must carry the FileProvider URI, the video/mp4 type and the read
        // grant together.
        assertEquals("video/mp4", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /**
     * Long-presses a grid row and clicks item number action of the alert dialog that opens. The
     * tests pass 0 to share and 2 to delete.
     */
    private static void longPressAndPick(RecyclerView grid, int position, int action) {
        grid.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
    }

    /**
     * Returns the first fragment of that class in SavedProgram's fragment manager, or null when
     * none is attached.
     */
    private Fragment tab(Class<? extends Fragment> type) {
        for (Fragment f : saved.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return f;
        return null;
    }

    /** Plays the saved video as a tap on it in the videos tab does. */
    private VideoPlayerProgram openPlayer() {
        grid(SavedVideosFragment.class).findViewHolderForAdapterPosition(0).itemView.performClick();
        return Robolectric.buildActivity(VideoPlayerProgram.class, shadowOf(saved).getNextStartedActivity()).setup().get();
    }

    /**
     * A fragment whose view is not yet created is skipped, so null comes back until the tab's view
     * exists.
     */
    private RecyclerView grid(Class<? extends Fragment> tab) {
        for (Fragment f : saved.getSupportFragmentManager().getFragments())
            if (tab.isInstance(f) && f.getView() != null) return f.getView().findViewById(R.id.recycler_view);
        return null;
    }

    private static int count(RecyclerView grid) {
        // -1 marks a missing grid or adapter, so it can never be mistaken for a real count such as
        // 0.
        return grid == null || grid.getAdapter() == null ? -1 : grid.getAdapter().getItemCount();
    }

    /**
     * Writes four bytes, creating the folder first, then sets the modification time in ms since
     * the epoch. The assert stops the test if the time cannot be set, because the list order
     * depends on it.
     */
    private static File write(String folder, String name, long modified) throws Exception {
        File file = new File(folder, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3, 4});
        assertTrue(file.setLastModified(modified));
        return file;
    }
}
