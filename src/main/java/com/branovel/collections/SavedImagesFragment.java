/*
 * Shows a folder of saved pictures as a three-column grid, where the user can open, share, repost,
 * delete, set a wallpaper or select several pictures. A background task lists the .jpg, .png and
 * .gif files in the pictures path and sorts them by name or by modification time. It then fills
 * the static savedImages list and builds the adapter on the main thread; reloadImages does the
 * same listing synchronously after a sort change. The delete, wallpaper and share paths index
 * savedImages by adapter position, so the list order and the grid order must match. Edit mode is
 * kept in inEditMode together with two menu groups, and each way out of edit mode resets both.
 */
package com.branovel.collections;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.branovel.activity.ViewImageProgram;
import com.branovel.adapters.AdapterListeners;
import com.branovel.adapters.SpacingItemDecoration;
import com.branovel.adapters.NpaGridLayoutManager;
import com.branovel.data.TaggedValue;
import com.branovel.data.SourceType;
import com.branovel.data.AppUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class SavedImagesFragment extends Fragment implements AdapterListeners.OnItemClickListener, AdapterListeners.ItemMenuListener {
	/**
	 * Action of the implicit intent used by the move-or-copy dialog; if nothing resolves it, the
	 * exception from startActivityForResult is caught and ignored.
	 */
	private static final String ACTION_INSTA_SHARE_ACTIVITY = "ACTION_INSTA_SHARE_ACTIVITY";
	/**
	 * Request code checked in onActivityResult to recognise the result of that share activity.
	 */
	private final static int INSTA_SHARE_RESULT = 215;
	/**
	 * Set in onCreateView to the most recently created fragment.
	 */
	public static SavedImagesFragment instance;
	private RecyclerView recyclerView;
	private String picturesPath;
	Menu menu;
	/**
	 * Static list that backs the grid. It is cleared in onCreateView and in reloadImages, and
	 * deletes remove entries from it. Views such as ViewImageProgram get only a position, so a
	 * position means something only against this list's current order.
	 */
	public static ArrayList<TaggedValue> savedImages = new ArrayList<TaggedValue>();
	private AdapterListeners adapter;
	/**
	 * Result of the last folder listing; it is null when the pictures path cannot be listed.
	 */
	File[] files;
	/**
	 * Derived from the "sortByPosition" preference: 0 gives false (newest first), any other value
	 * gives true (names A to Z).
	 */
	boolean sortByName;
	TextView emptyText;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	/**
	 * True while multi-select is active; it decides which menu group onCreateOptionsMenu shows and
	 * whether the back key is consumed.
	 */
	private boolean inEditMode;
	/**
	 * Set when MOVE is chosen, so onActivityResult drops the shared pictures from the list.
	 */
	private boolean deleteAfterShare;
    /**
     * Row chosen in the action dialog; the wallpaper task and the single-item branch of
     * onActivityResult read it.
     */
    private int selectedPosition;
	Context context;

	/**
	 * Lists and sorts the folder off the main thread, then sets up the grid once the list is
	 * ready.
	 */
	private class LoadImagesTask extends AsyncTask<Void, Void, Void> {
		SavedImagesFragment fragment;

		LoadImagesTask(SavedImagesFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return this.loadFiles(params);
		}

		protected Void loadFiles(Void... params) {
			return scanFiles(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			finishLoading(result);
		}

		protected void finishLoading(Void result) {
			showLoadedImages(result);
		}

		/**
		 * Runs on a worker thread and only appends to savedImages, which is why onCreateView
		 * clears the list before it starts this task.
		 */
		protected Void scanFiles(Void... params) {
			// listFiles returns null when the path is not a readable directory; the list then
			// stays empty and the empty text is shown.
			files = new File(fragment.picturesPath).listFiles(new ImageFileFilter());
			if (files != null)
				Arrays.sort(files, new FileSortComparator());
			if (files != null) {
				for (File file : files) {
					savedImages.add(new TaggedValue(file.getAbsolutePath()));
				}
			}
			return null;
		}

		protected void showLoadedImages(Void result) {
			// Stops if the fragment is detached or has no view by the time the scan finishes, so
			// no adapter is built for a view that is gone.
			if(fragment.getActivity() == null || SavedImagesFragment.savedImages == null || fragment.recyclerView == null)
				return;
			if (!SavedImagesFragment.savedImages.isEmpty()) {
				// The comparator always sorts ascending. When sortByName is false it sorts by
				// lastModified, and this reverse puts the most recent first: times 100, 300, 200
				// sort to 100, 200, 300 and show as 300, 200, 100. When true, names stay A to Z.
				if (!sortByName)
					Collections.reverse(SavedImagesFragment.savedImages);
				// The tip appears once: after the first load that finds pictures, the flag is
				// stored as false.
				if (SavedProgram.instance.defaultPrefs.getBoolean("hintDownload",true)) {
					RepostDialogs.showQuickTipDialog(fragment.getActivity(), SourceType.TYPE_DOWNLOADS);
					SavedProgram.instance.defaultEditor.putBoolean("hintDownload", false);
					SavedProgram.instance.defaultEditor.commit();
				}
			}
			// A new adapter is created on each load and handed the shared list, so the grid rows
			// line up with savedImages indexes.
			adapter = new AdapterListeners(getActivity(), SavedImagesFragment.savedImages);
			recyclerView.setLayoutManager(new NpaGridLayoutManager(context, 3));
			recyclerView.setHasFixedSize(true);
			recyclerView.setAdapter(adapter);
			adapter.setOnItemClickListener(fragment);
			adapter.setItemMenuListener(fragment);
			// Runs after the adapter is set, so the empty message matches the final list size.
			updateEmptyView();
			super.onPostExecute(result);
		}

		/**
		 * The extension match is case-sensitive: "a.jpg" is accepted, while "a.JPG" and "a.jpeg"
		 * are skipped.
		 */
		class ImageFileFilter implements FileFilter {
			@Override
			public boolean accept(File pathname) {
				String name = pathname.getName();
				return name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".gif");
			}
		}

		class FileSortComparator implements Comparator<File> {
			public int compare(File first, File last) {
				return compareByNameOrDate(first, last);
			}

			public int compareByNameOrDate(File first, File last) {
				// Names use String.compareTo, which is case-sensitive ("B" sorts before "a");
				// times compare the lastModified longs.
				return (sortByName) ? first.getName().compareTo(last.getName()) : ((Long) first.lastModified()).compareTo(last.lastModified());
			}
		}
	}

	/**
	 * Shows the empty message only when savedImages has no entries; otherwise it hides it.
	 */
	private void updateEmptyView() {
		if (savedImages.size() > 0) {
			emptyText.setVisibility(View.GONE);
		} else {
			emptyText.setText("You don't have any saved pictures");
			emptyText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Deletes a snapshot of the selected pictures on a worker thread and shows a horizontal dialog
	 * that counts the files handled.
	 */
	class DeleteSelectedTask extends AsyncTask<Void, Integer, Void> {
		ProgressDialog progressDialog;
		ArrayList<TaggedValue> files;

		public DeleteSelectedTask(ArrayList<TaggedValue> files) {
			this.files = files;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return this.runDelete(params);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			reportProgress(values);
		}

		protected void reportProgress(Integer... values) {
			onProgress(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			finishDelete(result);
		}

		protected void finishDelete(Void result) {
			onDeleteDone(result);
			super.onPostExecute(result);
		}

		protected Void runDelete(Void... params) {
			return deleteFiles(params);
		}

		@Override
		protected void onPreExecute() {
			// The dialog is tied to the SavedProgram activity instance rather than to
			// getActivity().
			progressDialog = new ProgressDialog(SavedProgram.instance);
			progressDialog.setTitle("Deleting");
			progressDialog.setMessage("Deleting files...");
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.show();
			// The max equals the number of selected files, so the progress runs from 1 to that
			// count.
			progressDialog.setMax(files.size());
			super.onPreExecute();
		}

		protected void onProgress(Integer... values) {
			// values[0] is the running count passed to publishProgress by deleteFiles.
			progressDialog.setProgress(values[0]);
			super.onProgressUpdate(values);
		}

		/**
		 * Back on the main thread, this leaves edit mode and restores the default menu; any
		 * exception is caught, which skips the remaining UI steps.
		 */
		protected void onDeleteDone(Void result) {
			try {
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				inEditMode = false;
				updateEmptyView();
				// The adapter drops the same snapshot that was deleted, whether or not each file
				// deletion succeeded.
				adapter.removeItems(files);
				adapter.exitEditMode();
				menu.setGroupVisible(R.id.defaultMenu, true);
				menu.setGroupVisible(R.id.editedMenu, false);
			} catch (Exception e) {
			}
			super.onPostExecute(result);
		}

		protected Void deleteFiles(Void... params) {
			int done = 0;
			for (TaggedValue taggedFile : this.files) {
				File file = new File(taggedFile.path);
				// Only files that were actually deleted are removed from savedImages and
				// rescanned. For example, with 3 selected and one failing, savedImages loses 2
				// entries while the progress still reaches 3.
				if (file.delete()) {
					savedImages.remove(taggedFile);
					AppUtils.scanMediaFile(SavedImagesFragment.this.context, file,"image/*");
				}
				// Progress advances once per file, including failed ones, so the dialog always
				// reaches its max.
				publishProgress(++done);
			}
			return null;
		}
	}

	/**
	 * Deletes the one picture at a grid position, chosen through the action dialog.
	 */
	class DeleteImageTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog progressDialog;
		int position;

		public DeleteImageTask(int position) {
			this.position = position;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return this.runDelete(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			finishDelete(result);
		}

		protected void onDeleteDone(Void result) {
			try {
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				if (adapter != null)
					adapter.removeAt(position);
				updateEmptyView();
			} catch (Exception e) {
			}
			super.onPostExecute(result);
		}

		protected Void runDelete(Void... params) {
			return deleteFile(params);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage("deleting..");
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.show();
			// A single file, so the max is 1.
			progressDialog.setMax(1);
			super.onPreExecute();
		}

		protected Void deleteFile(Void... params) {
			// position indexes savedImages at run time, so the list must not be reordered between
			// the confirm and this point.
			TaggedValue taggedFile = savedImages.get(position);
			File file = new File(taggedFile.path);
			if (file.delete())
				AppUtils.scanMediaFile(getActivity(),file,"image/*");
			return null;
		}

		protected void finishDelete(Void result) {
			onDeleteDone(result);
		}
	}

	/**
	 * Sends one file to a fixed package through a FileProvider URI with read permission granted;
	 * startActivity throws when that package is not installed, and the repost caller catches that
	 * and shows a toast.
	 */
	private void shareToInstagram(String type, String path) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType(type);
		Uri photoURI = FileProvider.getUriForFile(getActivity(), "com.branovel.fileprovider", new File(path));
		share.setPackage("com.instagram.android");
		share.putExtra(Intent.EXTRA_STREAM, photoURI);
		share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(share);
	}

	/**
	 * Decodes the picture at selectedPosition on a worker thread and sets it as the system
	 * wallpaper, with toasts before and after.
	 */
	private class SetWallpaperTask extends AsyncTask<Void,Void,Void>{
		protected Void runInBackground(Void... params) {
			return setWallpaper(params);
		}

		protected void onSetDone(Void result) {
			showWallpaperSet(result);
		}

		@Override
		protected Void doInBackground(Void... params) {
			return runInBackground(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onSetDone(result);
		}

		protected void showWallpaperSet(Void result) {
			Toast.makeText(getActivity(), "Wallpaper Set", Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onPreExecute() {
			Toast.makeText(getActivity(), "Applying...", Toast.LENGTH_SHORT).show();
		}

		protected Void setWallpaper(Void... params) {
			// decodeFile returns null when the file cannot be decoded, and that value is passed
			// straight to setBitmap.
			Bitmap bm = BitmapFactory.decodeFile(savedImages.get(selectedPosition).path);
			WallpaperManager wManager = WallpaperManager.getInstance(getActivity());
			try {
				wManager.setBitmap(bm);
				// Hints the wallpaper size to the screen size held in AppUtils.
				wManager.suggestDesiredDimensions(AppUtils.screenWidth, AppUtils.screenHeight);
			} catch (IOException e) {
				// A failed set is only logged; the "Wallpaper Set" toast still appears.
				e.printStackTrace();
			}
			return null;
		}

	}

	/**
	 * Reuses the delete dialog layout with relabeled buttons. MOVE starts the share activity with
	 * doCut true and marks deleteAfterShare; KEEP A COPY sends doCut false. Both buttons dismiss
	 * the dialog even if the launch fails.
	 */
	private void showMoveOrCopyDialog(final ArrayList<String> paths) {
		final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialogTheme);
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_delete, null);
		((TextView) view.findViewById(R.id.textView1)).setText("HIDE OPTIONS");
		TextView tvDialogText = view.findViewById(R.id.tv_dialogText);
		tvDialogText.setTypeface(AppUtils.typeface);
		tvDialogText.setText("choose option for your selected picture(s)");

		dialog.setContentView(view);
		((TextView) view.findViewById(R.id.tvDelete)).setText("MOVE");
		((TextView) view.findViewById(R.id.tvCancel)).setText("KEEP A COPY");

		view.findViewById(R.id.rlDelete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteAfterShare = true;

				Intent intent = new Intent(ACTION_INSTA_SHARE_ACTIVITY);
				intent.putExtra("doCut", true);
				intent.putExtra("type", "insta_pics");
				intent.putStringArrayListExtra(Intent.EXTRA_STREAM, paths);
				try {
					startActivityForResult(intent, INSTA_SHARE_RESULT);
				}catch (Exception e){}

				dialog.dismiss();
			}
		});

		view.findViewById(R.id.rlCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(ACTION_INSTA_SHARE_ACTIVITY);
				intent.putExtra("doCut", false);
				intent.putExtra("type", "insta_pics");
				intent.putStringArrayListExtra(Intent.EXTRA_STREAM, paths);
				try {
					startActivityForResult(intent, INSTA_SHARE_RESULT);
				}catch (Exception e){}

				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Lists the folder again and re-sorts it, so deleted pictures stay out and new ones come in. The
	 * flag lets a caller keep the reload from spreading to the videos tab, which is called with false.
	 */
	public void reloadImages(boolean reloadVideos) {
		// Clearing first keeps repeated reloads from duplicating entries.
		savedImages.clear();
		// Builds a LoadImagesTask only to reuse its extension filter; the listing runs on the
		// calling thread.
		files = new File(picturesPath).listFiles(new LoadImagesTask(this).new ImageFileFilter());
		if (files != null)
			Arrays.sort(files, new SortComparator());
		if (files != null) {
			for (File file : files) {
				savedImages.add(new TaggedValue(file.getAbsolutePath()));
			}
		}
		// Same ordering rule as the initial load: ascending by name, or newest first by time.
		if (!sortByName)
			Collections.reverse(savedImages);
		// Needs the adapter built by the initial load; called earlier, adapter is still null.
		adapter.setItems(savedImages);
		if (SavedVideosFragment.instance != null && reloadVideos) {
			SavedVideosFragment.instance.sortByName = sortByName;
			// Passes false so the videos tab does not trigger a reload back into this fragment.
			SavedVideosFragment.instance.reloadVideos(false);
		}
	}

	/**
	 * Same ordering as FileSortComparator, for use on the synchronous reload path.
	 */
	class SortComparator implements Comparator<File> {
		public int compare(File first, File last) {
			return compareByNameOrDate(first, last);
		}

		public int compareByNameOrDate(File first, File last) {
			return (sortByName) ? first.getName().compareTo(last.getName()) : ((Long) first.lastModified()).compareTo(last.lastModified());
		}
	}

	/**
	 * Removes only the grid row and refreshes the empty text; the file itself is not touched here.
	 */
	public void removeImageAt(int position) {
		adapter.removeAt(position);
		updateEmptyView();
	}

	@Override
	public void onItemClick(View view, int position) {
		Intent intent = new Intent(context, ViewImageProgram.class);
		// The viewer gets only the index, which refers to the current savedImages order.
		intent.putExtra("position", position);
		startActivity(intent);
	}

	@Override
	public void showActionDialog(final int position) {
		// Stored in a field so that the wallpaper task and onActivityResult can use the row after
		// the dialog closes.
		this.selectedPosition = position;
		final CharSequence[] items = {"Share", "Repost", "Delete", "Set as wallpaper", "Select Multiple"};
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Take Action");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("image/*");
					Uri photoURI = FileProvider.getUriForFile(getActivity(), "com.branovel.fileprovider", new File(savedImages.get(position).path));
					share.putExtra(Intent.EXTRA_STREAM, photoURI);
					// every third share carries the promo text
					int sharedCount = prefs.getInt("randomThree", 2);
					if (sharedCount % 3 == 0)
						share.putExtra(Intent.EXTRA_TEXT, "Picture shared from Instagram by BranoVel app." + "\napp-link.example/get");
					prefsEditor.putInt("randomThree", ++sharedCount);
					prefsEditor.commit();
					share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(Intent.createChooser(share, "Share Picture Via.."));
					break;
				case 1:
					try {
						shareToInstagram("image/*", savedImages.get(position).path);
					} catch (Exception e) {
						Toast.makeText(getActivity(), "Instagram is not installed on your phone to perform repost", Toast.LENGTH_SHORT).show();
					}
					break;
				case 2:
					// Deleting asks for confirmation first; the callback below starts the task
					// only when the user confirms.
					RepostDialogs.showDeleteDialog(SavedProgram.instance, new ConfirmDeleteCallback());
					break;
				case 3:
					// The task reads selectedPosition, which was set above when the dialog opened.
					new SetWallpaperTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					break;
				case 4:
					menu.setGroupVisible(R.id.defaultMenu, false);
					menu.setGroupVisible(R.id.editedMenu, true);
					inEditMode = true;
					// Enters edit mode with this row already selected; the edit menu item passes
					// -1 instead of a row.
					adapter.selectItem(position, View.VISIBLE);
					break;

				default:
					break;
				}
			}

			// Declared inside the click listener so it can capture the final position of the
			// long-pressed row.
			class ConfirmDeleteCallback implements RepostDialogs.ConfirmListener {

				@Override
				public void onConfirm() {
					new DeleteImageTask(position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				}

			}
		});
		builder.show();
	}

	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data){
		// Only a successful share result is handled here; a cancel leaves edit mode and the list
		// unchanged.
		if (requestCode == INSTA_SHARE_RESULT && resultCode == Activity.RESULT_OK) {
			if (deleteAfterShare) {
				// With a multi-selection, every selected entry is removed by equality; with none,
				// only the entry at selectedPosition is removed.
				Collection<TaggedValue> tagged = adapter.getSelectedItems();
				if(tagged.size() > 0){
					savedImages.removeAll(tagged);
				}else
					savedImages.remove(selectedPosition);
			}
			inEditMode = false;
			menu.setGroupVisible(R.id.defaultMenu, true);
			menu.setGroupVisible(R.id.editedMenu, false);
			adapter.exitEditMode();
			updateEmptyView();
		}
		super.onActivityResult(requestCode,resultCode,data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		// Uses the application context, so toasts and preference access do not hold a reference to
		// the activity.
		context = getActivity().getApplicationContext();
		// The preferences must exist before onCreateView, which reads "sortByPosition".
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefsEditor = prefs.edit();
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The activity's inflater is used and the menu is kept in a field, so that task callbacks
		// and the back key can switch its groups later.
		getActivity().getMenuInflater().inflate(R.menu.frag_toolbar, menu);
		this.menu = menu;
		// A rebuilt menu shows the group that matches inEditMode, so edit mode survives menu
		// invalidation.
		if (inEditMode) {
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
		View view = inflater.inflate(R.layout.tab_myimages, container, false);
		instance = this;
		// The list is emptied before the load task starts, because the task only appends.
		savedImages.clear();
		sortByName = prefs.getInt("sortByPosition", 0) != 0;
		emptyText = view.findViewById(R.id.tvLoading);
		// The folder comes from a static in InitialProgram and must be set before this view is
		// created.
		picturesPath = InitialProgram.strPic;
		emptyText.setTypeface(AppUtils.typeface);
		recyclerView = view.findViewById(R.id.recycler_view);
		int spacingInPixels = 5;
		recyclerView.addItemDecoration(new SpacingItemDecoration(spacingInPixels));
		// Runs on the thread pool, so the scan does not wait behind other AsyncTasks.
		new LoadImagesTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Branches that only show a toast return true at once; the others break and fall through
		// to super.
		switch (item.getItemId()) {
		case R.id.item_share:
			// Collects the paths currently selected in the adapter and converts each one to a
			// FileProvider URI so receivers can read it.
			final ArrayList<String> paths = adapter.getSelectedPaths();
			if (paths.size() >= 1) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND_MULTIPLE);
				intent.putExtra(Intent.EXTRA_SUBJECT, "BranoVel pictures share");
				intent.setType("image/jpeg");
					final ArrayList<Uri> files = new ArrayList<Uri>();
					for(String path : paths) {
						Uri fileUri = FileProvider.getUriForFile(getActivity(), "com.branovel.fileprovider", new File(path));
						files.add(fileUri);
					}
				// These locals use the same default preferences as the fields, so the single-share
				// and multi-share paths share one counter.
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor prefsEditor = prefs.edit();
				// every third share carries the promo text
				int sharedCount = prefs.getInt("randomThree", 2);
				if (sharedCount % 3 == 0)
					intent.putExtra(Intent.EXTRA_TEXT, "Pictured shared from Instagram by BranoVel app." + "\napp-link.example/get");
				prefsEditor.putInt("randomThree", ++sharedCount);
				prefsEditor.commit();
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// The chooser title carries the count: for example, 4 selected gives "Share 4
				// pictures using..".
				startActivity(Intent.createChooser(intent, "Share " + files.size() + " pictures using.."));
			} else {
				Toast.makeText(context, "Select atLeast one item to share", Toast.LENGTH_SHORT).show();
				return true;
			}
			break;
		case R.id.item_play:
			// With at least one picture, opens the viewer in play mode; otherwise a toast says
			// there is nothing to play.
			if (savedImages.size() >= 1) {
				Intent intent = new Intent(context, ViewImageProgram.class);
				intent.putExtra("play", true);
				getActivity().startActivity(intent);
				break;
			} else {
				Toast.makeText(context, "There is no items to play", Toast.LENGTH_SHORT).show();
				return true;
			}
		case R.id.item_sort:
			// The current choice is captured, so the listener can tell whether the user picked a
			// different one.
			final int position = prefs.getInt("sortByPosition", 0);
			FragmentManager fm = getActivity().getFragmentManager();
			SortDialogFragment sortDialog = new SortDialogFragment();
			Bundle bundle = new Bundle();
			bundle.putInt("position", position);
			sortDialog.setArguments(bundle);
			sortDialog.setListener(new SortDialogFragment.Listener() {
				@Override
				public void onSortSelected(int selected) {
					// Reloads only when the choice changed. A value other than 0 or 1 is stored
					// but leaves sortByName as it was.
					if (selected != position) {
						prefsEditor.putInt("sortByPosition", selected);
						prefsEditor.commit();
						switch (selected) {
						case 0:
							sortByName = false;
							break;
						case 1:
							sortByName = true;
							break;
						}
						// Passes true so the videos tab is re-sorted the same way.
						reloadImages(true);
					}
				}
			});
			sortDialog.show(fm, "alert_dialog_radio");
			break;
		case R.id.item_edit:
			// Edit mode is entered only when there is at least one picture to select.
			if (savedImages.size() >= 1) {
				menu.setGroupVisible(R.id.defaultMenu, false);
				menu.setGroupVisible(R.id.editedMenu, true);
				inEditMode = true;
				adapter.selectItem(-1, View.VISIBLE);
				break;
			}else {
				Toast.makeText(getActivity(), "There is no items to edit", Toast.LENGTH_SHORT).show();
				return true;
			}
		case R.id.item_delete:
			// The selection is captured when the item is tapped; the delete task receives that
			// list after confirmation.
			final ArrayList<TaggedValue> selected = adapter.getSelectedItems();
			if (selected.size() >= 1) {
				RepostDialogs.showDeleteDialog(SavedProgram.instance, new RepostDialogs.ConfirmListener() {

					@Override
					public void onConfirm() {
						new DeleteSelectedTask(selected).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				});
			} else {
				Toast.makeText(context, "No items selected to delete", Toast.LENGTH_SHORT).show();
				return true;
			}
			break;
		case R.id.item_cancel:
			// Leaves edit mode the same way as the back key and a finished delete.
			inEditMode = false;
			menu.setGroupVisible(R.id.defaultMenu, true);
			menu.setGroupVisible(R.id.editedMenu, false);
			adapter.exitEditMode();
			break;
		case R.id.item_selectall:
			adapter.selectAll();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		// The view must be focusable and focused to receive key events; the listener is attached
		// again on each resume.
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener(new BackKeyListener(this));
		super.onResume();
	}

	/**
	 * Handles the back key while the fragment's view has focus.
	 */
	class BackKeyListener implements View.OnKeyListener {
		final SavedImagesFragment fragment;

		BackKeyListener(SavedImagesFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// back leaves edit mode instead of closing the screen
			if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK) && fragment.inEditMode) {
				fragment.inEditMode = false;
				fragment.menu.setGroupVisible(R.id.defaultMenu, true);
				fragment.menu.setGroupVisible(R.id.editedMenu, false);
				fragment.adapter.exitEditMode();
				return true;
			}
			// Other keys, and back outside edit mode, are not consumed, so the activity handles
			// them.
			return false;
		}
	}
}
