/*
 * Lists the saved .mp4 and .mkv files from the app's video directory and lets the user play,
 * share, repost, delete, sort and batch-select them. onCreateView lists and sorts the directory on
 * a background thread, then builds the adapter on the main thread. Menu actions, long-press
 * dialogs and the delete tasks all read and change the shared videos list, selectedPosition and
 * editMode. Edit mode is shown by swapping the defaultMenu and editedMenu groups, and each place
 * that leaves it also clears the adapter's selection. The sort choice is kept in default
 * preferences and passed to the saved-images fragment by reloadVideos.
 */
package com.branovel.collections;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.branovel.R;
import com.branovel.activity.RepostDialogs;
import com.branovel.activity.InitialProgram;
import com.branovel.activity.SavedProgram;
import com.branovel.activity.VideoPlayerProgram;
import com.branovel.adapters.VideoAdapter;
import com.branovel.adapters.SpacingItemDecoration;
import com.branovel.adapters.NpaGridLayoutManager;
import com.branovel.data.TaggedValue;
import com.branovel.data.SourceType;
import com.branovel.data.AppUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class SavedVideosFragment extends Fragment implements VideoAdapter.OnVideoClickListener, VideoAdapter.OnVideoLongClickListener {

    /**
     * Result of the latest directory listing; null when listFiles fails, so each use checks for
     * null first.
     */
    File[] videoFiles;
    /**
     * Backing list for the adapter, in display order. The delete tasks and onActivityResult remove
     * entries from it, and reloadVideos refills it.
     */
    ArrayList<TaggedValue> videos = new ArrayList<>();
    Context context;

    /**
     * Default shared preferences. They hold "sortByPosition" and the "randomThree" share counter;
     * prefsEditor is created once and reused for every write.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * True when files are ordered by name, false when ordered newest first. It is derived from
     * "sortByPosition": 0 gives false and any other value gives true.
     */
    boolean sortByName;
    /**
     * Remembers which hide option was picked, so onActivityResult knows whether the files left
     * this list or were only copied.
     */
    private boolean moveOnDelete;

    /**
     * Index of the item last clicked, long-pressed or played. The single delete and the move
     * result act on this index rather than on a passed position.
     */
    int selectedPosition;

    /**
     * Mirrors which menu group is visible, so onCreateOptionsMenu can restore it when the menu is
     * rebuilt.
     */
    private boolean editMode;

    private RecyclerView recyclerView;
    private VideoAdapter videoAdapter;

    TextView emptyView;

    Menu menu;

    /**
     * Static handle to the latest created fragment, set in onCreate and replaced each time a new
     * one is created.
     */
    public static SavedVideosFragment instance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        instance = this;
        setHasOptionsMenu(true);
        // Uses the application context, so stored references such as toasts and media scans do not
        // hold on to the activity.
        context = getActivity().getApplicationContext();

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = prefs.edit();

        super.onCreate(savedInstanceState);
    }


    public void refreshSelectedItem() {
        if (videoAdapter != null)
            videoAdapter.refreshItem(selectedPosition);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(R.menu.frag_toolbar, menu);

        this.menu = menu;

        // The menu may be recreated while edit mode is active, so the group visibility is set
        // again from editMode instead of from the XML defaults.
        if (editMode) {
            menu.setGroupVisible(R.id.defaultMenu, false);
            menu.setGroupVisible(R.id.editedMenu, true);
        } else {
            menu.setGroupVisible(R.id.defaultMenu, true);
            menu.setGroupVisible(R.id.editedMenu, false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.tab_myvideos, container, false);

        emptyView = view.findViewById(R.id.tvLoading);
        emptyView.setTypeface(AppUtils.typeface);

        final String videoDirPath = InitialProgram.strVideo;

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.addItemDecoration(new SpacingItemDecoration(5));

        // 0 means newest first and any other value means by name. The list is cleared so the
        // background load does not append to entries left from an earlier view.
        int sortPosition = prefs.getInt("sortByPosition", 0);
        sortByName = sortPosition != 0;
        videos.clear();

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                // Runs off the main thread. It creates the directory if needed, lists matching
                // files, sorts them ascending by name or by modification time, and wraps each path
                // in a TaggedValue.
                File videosDirectory = new File(videoDirPath);

                if (!videosDirectory.exists())
                    videosDirectory.mkdirs();

                videoFiles = videosDirectory.listFiles(new VideoFileFilter());

                if (videoFiles != null)
                    Arrays.sort(videoFiles, new VideoFileOrderComparator());

                if (videoFiles != null)
                    for (File video : videoFiles)
                        videos.add(new TaggedValue(video.getAbsolutePath()));

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // The task can finish after the fragment is detached or its view is gone. In that
                // case it stops before touching the activity or the RecyclerView.
                if (getActivity() == null || videos == null || recyclerView == null)
                    return;

                if (!videos.isEmpty()) {

                    // The comparator always sorts ascending, so date mode is reversed to put the
                    // newest first. Example: a.mp4 at time 100 and b.mp4 at time 200 sort to [a,
                    // b] and are shown as [b, a].
                    if (!sortByName)
                        Collections.reverse(videos);

                    //show quick tip here
                    if (SavedProgram.instance.defaultPrefs.getBoolean("hintDownload", true)) {
                        RepostDialogs.showQuickTipDialog(getActivity(), SourceType.TYPE_DOWNLOADS);
                        SavedProgram.instance.defaultEditor.putBoolean("hintDownload", false);
                        SavedProgram.instance.defaultEditor.commit();
                    }
                }

                // The adapter is created only here, after the load finishes. Until then
                // videoAdapter is null, and menu actions that use it would fail.
                videoAdapter = new VideoAdapter(getActivity(), videos);
                recyclerView.setLayoutManager(new NpaGridLayoutManager(getActivity().getApplicationContext(), 2));
                recyclerView.setHasFixedSize(true);
                recyclerView.setAdapter(videoAdapter);

                videoAdapter.setOnVideoClickListener(SavedVideosFragment.this);
                videoAdapter.setOnVideoLongClickListener(SavedVideosFragment.this);

                updateEmptyView();

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        return view;
    }


    /**
     * Sends one file to a fixed target package through ACTION_SEND, with a FileProvider content
     * URI and temporary read permission. startActivity throws if that package is not installed,
     * and the caller catches this.
     */
    private void shareToInstagram(String fileType, String filePath) {

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(fileType);

        File media = new File(filePath);
        Uri uri = FileProvider.getUriForFile(getActivity(), "com.branovel.fileprovider", media);

        shareIntent.setPackage("com.instagram.android");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(shareIntent);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.item_selectall:
                videoAdapter.selectAll();
                break;
            case R.id.item_share:
                // Each selected path becomes a FileProvider content URI.
                // FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read them.
                final ArrayList<String> selected = videoAdapter.getSelectedPaths();

                if (selected.size() >= 1) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    intent.putExtra(Intent.EXTRA_SUBJECT, "BranoVel videos share");
                    intent.setType("video/*");
                    ArrayList<Uri> files = new ArrayList<>();
                    for (String path : selected) {
                        Uri uri = FileProvider.getUriForFile(getActivity(), "com.branovel.fileprovider", new File(path));
                        files.add(uri);
                    }
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    // The counter starts at 2 and is shared with single-video sharing, so the
                    // promotional text is added on every third share. Example: 2 gives no text and
                    // stores 3; the next share sees 3, adds the text and stores 4.
                    int sharedCount = prefs.getInt("randomThree", 2);
                    if (sharedCount % 3 == 0)
                        intent.putExtra(Intent.EXTRA_TEXT, "Videos shared from Instagram by BranoVel app." + "\n" + "link.example/app");

                    prefsEditor.putInt("randomThree", sharedCount + 1);
                    prefsEditor.commit();

                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(intent, "Share " + files.size() + " videos using.."));
                } else {
                    Toast.makeText(context, "Select atLeast one item to share", Toast.LENGTH_SHORT).show();
                    // Returning true consumes the click without calling super. Successful actions
                    // fall through to super at the end.
                    return true;
                }
                break;
            case R.id.item_sort:
                final int currentSort = prefs.getInt("sortByPosition", 0);

                FragmentManager fm = getActivity().getFragmentManager();

                final SortDialogFragment sortDialog = new SortDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("position", currentSort);

                sortDialog.setArguments(bundle);
                sortDialog.setListener(new SortDialogFragment.Listener() {
                    @Override
                    public void onSortSelected(int position) {
                        // Nothing happens if the same option is picked again. Values other than 0
                        // and 1 are stored but leave sortByName unchanged, and reloadVideos(true)
                        // also pushes the new order to the images fragment.
                        if (position != currentSort) {
                            prefsEditor.putInt("sortByPosition", position);
                            prefsEditor.commit();
                            switch (position) {
                                case 0:
                                    sortByName = false;
                                    break;
                                case 1:
                                    sortByName = true;
                                    break;
                                default:
                                    break;
                            }

                            reloadVideos(true);
                        }
                    }
                });

                sortDialog.show(fm, "alert_dialog_radio");
                break;
            case R.id.item_delete:
                final ArrayList<TaggedValue> selectedItems = videoAdapter.getSelectedItems();
                if (selectedItems.size() >= 1) {

                    // The selection is captured before the confirm dialog opens. Deletion runs
                    // only after the user confirms.
                    RepostDialogs.showDeleteDialog(SavedProgram.instance, new RepostDialogs.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            new BulkDeleteTask(selectedItems).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    });

                } else {
                    Toast.makeText(context, "No items selected to delete", Toast.LENGTH_SHORT).show();
                    return true;
                }
                break;
            case R.id.item_cancel:

                // Leaving edit mode swaps the menu groups back and drops the adapter's selection,
                // the same as the back key.
                editMode = false;
                menu.setGroupVisible(R.id.defaultMenu, true);
                menu.setGroupVisible(R.id.editedMenu, false);
                videoAdapter.clearSelection();

                break;
            case R.id.item_edit:
                if (videos.size() >= 1) {
                    menu.setGroupVisible(R.id.defaultMenu, false);
                    menu.setGroupVisible(R.id.editedMenu, true);
                    editMode = true;
                    // Passes -1 instead of a list position when entering edit mode from the menu.
                    videoAdapter.enterEditMode(-1, View.VISIBLE);
                } else {
                    Toast.makeText(getActivity(), "There is no items to edit", Toast.LENGTH_SHORT).show();
                    return true;
                }
                break;
            case R.id.item_play:
                if (videos.size() >= 1) {

                    // Plays the first item in the current display order. That is the newest file
                    // in date mode and the first name in name mode.
                    selectedPosition = 0;
                    String videoPath = videos.get(0).path;
                    Intent intent = new Intent(getActivity(), VideoPlayerProgram.class);
                    intent.putExtra("videoPath", videoPath);
                    intent.putExtra("index", 0);
                    startActivity(intent);

                } else {
                    Toast.makeText(context, "There is no items to play", Toast.LENGTH_SHORT).show();
                    return true;
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The "tvLoading" view serves as both the loading text and the empty-state text. It is hidden
     * as soon as at least one video is listed.
     */
    private void updateEmptyView() {
        if (videos.size() > 0)
            emptyView.setVisibility(View.GONE);
        else {
            emptyView.setText("You don't have any saved videos");
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {

        // The root view must be focusable and focused to receive key events, so BackKeyListener
        // can catch the back key while edit mode is on.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new BackKeyListener());

        super.onResume();
    }

    /**
     * Reuses the delete dialog layout with new labels. Both buttons send the same
     * "ACTION_INSTA_SHARE_ACTIVITY" intent with request code 216; "doCut" true moves the files and
     * false keeps a copy.
     */
    private void showHideOptions(final ArrayList<String> paths) {

        final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialogTheme);

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_delete, null);

        TextView titleText = view.findViewById(R.id.textView1);
        titleText.setTypeface(AppUtils.typeface);
        titleText.setText("HIDE OPTIONS");

        TextView textDesc = view.findViewById(R.id.tv_dialogText);
        textDesc.setTypeface(AppUtils.typeface);
        textDesc.setText("choose option for your selected video(s)");

        dialog.setContentView(view);

        TextView tvDelete = view.findViewById(R.id.tvDelete);
        tvDelete.setText("MOVE");

        TextView tvCancel = view.findViewById(R.id.tvCancel);
        tvCancel.setText("KEEP A COPY");

        View delete = view.findViewById(R.id.rlDelete);

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the launch, because the outcome is only handled later in
                // onActivityResult.
                moveOnDelete = true;
                Intent intent = new Intent("ACTION_INSTA_SHARE_ACTIVITY");
                intent.putExtra("doCut", true);
                intent.putExtra("type", "insta_vids");
                intent.putStringArrayListExtra(Intent.EXTRA_STREAM, paths);

                try {
                    // A failed launch, such as no activity handling the action, is swallowed, and
                    // the dialog still closes.
                    startActivityForResult(intent, 216);
                } catch (Exception e) {
                }
                dialog.dismiss();
            }
        });

        View cancel = view.findViewById(R.id.rlCancel);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveOnDelete = false;

                Intent intent = new Intent("ACTION_INSTA_SHARE_ACTIVITY");
                intent.putExtra("doCut", false);
                intent.putExtra("type", "insta_vids");
                intent.putStringArrayListExtra(Intent.EXTRA_STREAM, paths);

                try {
                    startActivityForResult(intent, 216);
                } catch (Exception e) {
                }
                dialog.dismiss();
            }
        });


        dialog.show();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request 216 is handled. A cancelled result leaves edit mode and
        // the selection as they were.
        if (requestCode == 216 && resultCode == Activity.RESULT_OK) {

            if (moveOnDelete) {
                // After a move, the selected items are removed. If nothing was selected, the
                // single item at selectedPosition is removed instead.
                Collection<TaggedValue> deleted = videoAdapter.getSelectedItems();

                if (deleted.size() > 0)
                    videos.removeAll(deleted);
                else
                    videos.remove(selectedPosition);
            }

            editMode = false;
            menu.setGroupVisible(R.id.defaultMenu, true);
            menu.setGroupVisible(R.id.editedMenu, false);
            videoAdapter.clearSelection();
            updateEmptyView();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    //show action dialog for our videos
    private void showActionDialog(final int position) {
        // The indices 0 to 3 in onClick follow the order of this array.
        CharSequence actions[] = new CharSequence[]{"Share", "Repost", "Delete", "Select Multiple"};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Take Action");
        builder.setItems(actions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        Uri videoUri = FileProvider.getUriForFile(getActivity(), "com.branovel.fileprovider", new File(videos.get(position).path));
                        shareIntent.setType("video/*");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri);

                        //also enable share random shout outs
                        int sharedCount = prefs.getInt("randomThree", 2);
                        if (sharedCount % 3 == 0)
                            shareIntent.putExtra(Intent.EXTRA_TEXT, "Video shared from Instagram by BranoVel app." + "\n" + "link.example/app");
                        prefsEditor.putInt("randomThree", sharedCount + 1);
                        prefsEditor.commit();

                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(shareIntent, "Share video using"));
                        break;
                    case 1:
                        try {
                            shareToInstagram("video/*", videos.get(position).path);
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), "Instagram is not installed on your phone to perform repost", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 2:
                        // The confirm listener deletes the item at selectedPosition, which
                        // onVideoLongClick set to this same position before the dialog opened.
                        RepostDialogs.showDeleteDialog(SavedProgram.instance, new ConfirmDeleteListener());
                        break;
                    case 3:
                        //enter edit mode
                        menu.setGroupVisible(R.id.defaultMenu, false);
                        menu.setGroupVisible(R.id.editedMenu, true);
                        editMode = true;
                        // Enters edit mode with the long-pressed item passed to the adapter,
                        // rather than -1 as in the menu action.
                        videoAdapter.enterEditMode(position, View.VISIBLE);
                        break;
                }
            }

            class ConfirmDeleteListener implements RepostDialogs.ConfirmListener {
                @Override
                public void onConfirm() {
                    new SingleDeleteTask(selectedPosition).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
        builder.show();
    }

    @Override
    public void onVideoClick(int position) {
        // Stored so refreshSelectedItem can later refresh the item that was opened.
        selectedPosition = position;
        String videoPath = videos.get(position).path;
        Intent intent = new Intent(getActivity(), VideoPlayerProgram.class);
        intent.putExtra("videoPath", videoPath);
        intent.putExtra("index", position);
        // Launched through the activity with request code 123, so the result goes to the
        // activity's onActivityResult and not to this fragment's.
        getActivity().startActivityForResult(intent, 123);
    }

    @Override
    public void onVideoLongClick(int position) {
        // Recorded before the dialog opens, because the delete confirmation reads selectedPosition
        // rather than the dialog's position.
        selectedPosition = position;
        showActionDialog(position);
    }

    /**
     * Lists the directory again and re-sorts it, so deleted videos stay out and new ones come in. It
     * needs the adapter, so it only works after the first load has finished.
     */
    public void reloadVideos(boolean reloadImages) {

        // Runs on the calling thread, and files are listed and sorted synchronously. The list is
        // cleared first so entries are not duplicated.
        videos.clear();

        videoFiles = new File(InitialProgram.strVideo).listFiles(new VideoFileFilter());

        if (videoFiles != null)
            Arrays.sort(videoFiles, new FileOrderComparator());

        if (videoFiles != null)
            for (File video : videoFiles)
                videos.add(new TaggedValue(video.getAbsolutePath()));

        // Same reversal as the first load: the ascending date sort becomes newest first, while
        // name order stays ascending.
        if (!sortByName)
            Collections.reverse(videos);

        videoAdapter.updateItems(videos);

        // The images fragment is reloaded with false so it does not call back into this method.
        // Its sortByName is set first so both tabs use the same order.
        if (SavedImagesFragment.instance != null && reloadImages) {
            SavedImagesFragment.instance.sortByName = sortByName;
            SavedImagesFragment.instance.reloadImages(false);
        }
    }

    class FileOrderComparator implements Comparator<File> {

        @Override
        public int compare(File f1, File f2) {
            return compareByOrder(f1, f2);
        }

        /**
         * Ascending order by String.compareTo, which is case-sensitive (so "B.mp4" comes before
         * "a.mp4"), or ascending by lastModified in milliseconds.
         */
        public int compareByOrder(File f1, File f2) {
            return sortByName ?
                    f1.getName().compareTo(f2.getName()) :
                    Long.valueOf(f1.lastModified()).compareTo(
                            f2.lastModified());
        }
    }


    class VideoFileFilter implements FileFilter {

        @Override
        public boolean accept(File pathname) {
            String fileName = pathname.getName();

            // endsWith is case-sensitive, so files ending in ".MP4" or ".MKV" are not listed.
            return fileName.endsWith(".mp4")
                    || fileName.endsWith(".mkv");
        }
    }

    class VideoFileOrderComparator implements Comparator<File> {

        @Override
        public int compare(File f1, File f2) {
            return compareByOrder(f1, f2);
        }

        public int compareByOrder(File f1, File f2) {

            // Same ordering as FileOrderComparator. Callers reverse the result for date mode.
            return sortByName ? f1.getName().compareTo(
                    f2.getName()) : Long.valueOf(
                    f1.lastModified()).compareTo(
                    f2.lastModified());
        }
    }


    /**
     * Deletes one file, given by its index in videos, behind a modal progress dialog whose maximum
     * is 1.
     */
    class SingleDeleteTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;
        int position;

        public SingleDeleteTask(int position) {
            this.position = position;
        }

        @Override
        protected void onPreExecute() {

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("deleting..");
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
            progressDialog.setMax(1);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Reads the entry at the saved index on the background thread. The media scan runs
            // only when the delete succeeds, so the system media index stays in step with the
            // disk.
            TaggedValue video = videos.get(position);

            File file = new File(video.path);
            if (file.delete()) {
                AppUtils.scanMediaFile(getActivity(), new File(video.path), "video/*");
            }

            return null;
        }


        /**
         * Everything here is wrapped in a try/catch so failures after the dialog closes are
         * silently ignored. Then the adapter item at the same index is refreshed and the empty
         * view is updated.
         */
        protected void onPostExecute(Void aVoid) {
            try {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                if (videoAdapter != null)
                    videoAdapter.refreshItem(position);

                updateEmptyView();
            } catch (Exception e) {

            }

            super.onPostExecute(aVoid);

        }

    }

    /**
     * Deletes a list of selected videos, reporting progress after each file. It then leaves edit
     * mode and returns the menu to its default group.
     */
    class BulkDeleteTask extends AsyncTask<Void, Integer, Void> {

        ProgressDialog progressDialog;

        ArrayList<TaggedValue> videosToDelete;


        public BulkDeleteTask(ArrayList<TaggedValue> videosToDelete) {
            this.videosToDelete = videosToDelete;
        }

        @Override
        protected void onPreExecute() {

            // Uses SavedProgram.instance rather than getActivity() as the dialog's context. The
            // maximum equals the number of files, so the bar fills as each one is processed.
            progressDialog = new ProgressDialog(SavedProgram.instance);
            progressDialog.setTitle("Deleting");
            progressDialog.setMessage("Deleting videos...");
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
            progressDialog.setMax(videosToDelete.size());
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            int done = 0;
            for (TaggedValue videoToDelete : videosToDelete) {

                File video = new File(videoToDelete.path);

                // Only files that were actually deleted are removed from videos and rescanned.
                // Files that fail stay in the backing list.
                if (video.delete()) {
                    videos.remove(videoToDelete);
                    AppUtils.scanMediaFile(context, video, "video/*");
                }

                // Progress is published for every file, whether or not its deletion succeeded, so
                // the final value always equals the maximum.
                publishProgress(++done);
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                editMode = false;

                // The empty view is updated from videos, which the background loop already
                // trimmed, before the adapter drops the same items.
                updateEmptyView();
                // removeItems is given the whole selection list, including any files whose
                // deletion failed.
                videoAdapter.removeItems(videosToDelete);
                videoAdapter.clearSelection();
                menu.setGroupVisible(R.id.defaultMenu, true);
                menu.setGroupVisible(R.id.editedMenu, false);
            } catch (Exception e) {
            }
            super.onPostExecute(aVoid);
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the running count from doInBackground, from 1 up to the number of
            // files.
            progressDialog.setProgress(values[0]);
            super.onProgressUpdate(values);
        }
    }


    class BackKeyListener implements View.OnKeyListener {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            // Only the key-up event is checked. Back while in edit mode leaves edit mode and
            // returns true to consume it; in every other case false lets normal back handling run.
            if (event.getAction() == KeyEvent.ACTION_UP) {

                if (keyCode == KeyEvent.KEYCODE_BACK && editMode) {
                    editMode = false;

                    menu.setGroupVisible(R.id.defaultMenu, true);
                    menu.setGroupVisible(R.id.editedMenu, false);
                    videoAdapter.clearSelection();

                    return true;
                }

            }
            return false;
        }
    }
}
