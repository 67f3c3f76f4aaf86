/*
 * Shows TaggedValue video entries as square grid cells, each with a video frame loaded through
 * Picasso, a centred play icon and a checkbox. Selection lives in each entry's selected flag.
 * checkBoxVisibility doubles as the edit-mode switch: VISIBLE turns taps into toggles and stops
 * long presses. Thumbnails come from one shared Picasso instance that sends videothumb: uris to
 * VideoThumbHandler, which reads a frame from the file path. The selection, removal and refresh
 * methods change the list the adapter holds and then notify the RecyclerView.
 */
package com.branovel.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.branovel.data.TaggedValue;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Grid of saved videos, each shown by a frame of the video. Entries are TaggedValues as in
 * AdapterListeners: path is the file path and selected marks a selected video. Outside edit mode a
 * tap plays the video and a long press asks for its actions; in edit mode a tap toggles it.
 */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoHolder> {

    public interface OnVideoClickListener {
        /**
         * Gets the adapter position of a tap made outside edit mode.
         */
        void onVideoClick(int position);
    }

    public interface OnVideoLongClickListener {
        /**
         * Gets the adapter position of a long press. It is not called while checkboxes are
         * VISIBLE.
         */
        void onVideoLongClick(int position);
    }

    /**
     * This uri scheme marks a thumbnail request for VideoThumbHandler. onBindViewHolder puts the
     * video's file path in as the uri path.
     */
    private static final String THUMB_SCHEME = "videothumb";
    /** Picasso cannot read videos itself; this one also takes video frames. */
    private static Picasso thumbLoader;

    Context context;
    /**
     * The caller's list is kept by reference, so the removals made here also change that list.
     */
    ArrayList<TaggedValue> videos;
    OnVideoClickListener clickListener;
    OnVideoLongClickListener longClickListener;
    /**
     * It starts as GONE, which means no edit mode. Only the value VISIBLE makes taps toggle
     * selection and blocks long presses.
     */
    int checkBoxVisibility = View.GONE;

    public VideoAdapter(Context context, ArrayList<TaggedValue> videos) {
        this.context = context;
        this.videos = videos;
        // The loader is built once and then shared by all adapters, so the first adapter's context
        // is the one given to the builder.
        if (thumbLoader == null) {
            thumbLoader = new Picasso.Builder(context).addRequestHandler(new VideoThumbHandler()).build();
        }
    }

    public void setOnVideoClickListener(OnVideoClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setOnVideoLongClickListener(OnVideoLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public void updateItems(ArrayList<TaggedValue> videos) {
        // Swaps in the new list reference and redraws every cell. Checkbox states come from the
        // new entries' selected flags.
        this.videos = videos;
        notifyDataSetChanged();
    }

    /** Called after the file at position was deleted or moved: a file that is gone leaves the grid. */
    public void refreshItem(int position) {
        // A position out of range, such as a stale one after earlier removals, is ignored.
        if (position < 0 || position >= videos.size()) return;
        // Existence is checked on disk, so an entry that still names the old path of a moved file
        // is also removed.
        if (!new File(videos.get(position).path).exists()) {
            videos.remove(position);
            notifyItemRemoved(position);
        } else {
            notifyItemChanged(position);
        }
    }

    /** Enters edit mode with the checkboxes shown as visibility; position -1 selects nothing. */
    public void enterEditMode(int position, int visibility) {
        // The visibility is stored before the full redraw so that every rebound cell shows or
        // hides its checkbox to match.
        this.checkBoxVisibility = visibility;
        // Example: enterEditMode(3, View.VISIBLE) on a five-entry list marks entry 3 and shows all
        // checkboxes. A position of 5 or more is ignored, just like -1.
        if (position >= 0 && position < videos.size()) {
            videos.get(position).selected = true;
        }
        notifyDataSetChanged();
    }

    public void selectAll() {
        // This marks every entry but leaves checkBoxVisibility alone, so on its own it does not
        // enter edit mode.
        for (TaggedValue video : videos) {
            video.selected = true;
        }
        notifyDataSetChanged();
    }

    /** Clears the selection and leaves edit mode. */
    public void clearSelection() {
        for (TaggedValue video : videos) {
            video.selected = false;
        }
        this.checkBoxVisibility = View.GONE;
        notifyDataSetChanged();
    }

    public ArrayList<TaggedValue> getSelectedItems() {
        // Returns the entry objects themselves, in grid order, or an empty list when nothing is
        // selected.
        ArrayList<TaggedValue> selected = new ArrayList<>();
        for (TaggedValue video : videos) {
            if (video.selected) selected.add(video);
        }
        return selected;
    }

    public ArrayList<String> getSelectedPaths() {
        // Paths come in the same order as getSelectedItems.
        ArrayList<String> paths = new ArrayList<>();
        for (TaggedValue video : getSelectedItems()) {
            paths.add(video.path);
        }
        return paths;
    }

    /** Drops the given entries, if still listed, and redraws the grid. */
    public void removeItems(ArrayList<TaggedValue> removed) {
        // removeAll matches by equals, so which entries go depends on how TaggedValue defines
        // equality. Entries that are not found are skipped.
        videos.removeAll(removed);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    @NonNull
    @Override
    public VideoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Views stack in the order they are added: the thumbnail fills the cell, the play icon
        // sits centred above it, and the checkbox from addCheckBox comes last, on top.
        AdapterListeners.SquareCell cell = new AdapterListeners.SquareCell(context);
        ImageView thumb = new ImageView(context);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cell.addView(thumb, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView playIcon = new ImageView(context);
        playIcon.setImageResource(android.R.drawable.ic_media_play);
        cell.addView(playIcon, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        CheckBox checkBox = cell.addCheckBox();
        return new VideoHolder(cell, thumb, checkBox);
    }

    @Override
    public void onBindViewHolder(@NonNull VideoHolder holder, int position) {
        TaggedValue video = videos.get(position);
        // The file path travels as the uri path, which VideoThumbHandler reads back with getPath.
        Uri thumbUri = new Uri.Builder().scheme(THUMB_SCHEME).path(video.path).build();
        // fit() waits until the ImageView has been measured. Loading into the same view again
        // replaces any earlier request for a recycled cell.
        thumbLoader.load(thumbUri).fit().centerCrop().into(holder.thumb);
        // Both values are set on every bind, because a recycled holder would otherwise keep
        // another entry's state.
        holder.checkBox.setVisibility(checkBoxVisibility);
        holder.checkBox.setChecked(video.selected);
    }

    class VideoHolder extends RecyclerView.ViewHolder {
        ImageView thumb;
        CheckBox checkBox;

        VideoHolder(View itemView, ImageView thumb, CheckBox checkBox) {
            super(itemView);
            this.thumb = thumb;
            this.checkBox = checkBox;

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time because entries can move or go after
                    // binding. NO_POSITION means the layout is still catching up.
                    int pos = getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    // In edit mode the tap flips the flag and redraws only this cell, and the
                    // listener is not told.
                    if (checkBoxVisibility == View.VISIBLE) {
                        videos.get(pos).selected = !videos.get(pos).selected;
                        notifyItemChanged(pos);
                    } else if (clickListener != null) {
                        clickListener.onVideoClick(pos);
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    int pos = getAdapterPosition();
                    // Returning false leaves the press unconsumed, so a normal click can still
                    // follow.
                    if (pos == RecyclerView.NO_POSITION || checkBoxVisibility == View.VISIBLE || longClickListener == null)
                        return false;
                    longClickListener.onVideoLongClick(pos);
                    return true;
                }
            });
        }
    }

    /** Gives Picasso a frame of the video file named by a videothumb: uri. */
    static class VideoThumbHandler extends RequestHandler {
        @Override
        public boolean canHandleRequest(Request data) {
            // Only videothumb: requests are handled here. Other uris go to Picasso's built-in
            // handlers.
            return THUMB_SCHEME.equals(data.uri.getScheme());
        }

        @Override
        public Result load(Request request, int networkPolicy) throws IOException {
            // MINI_KIND asks for a reduced-size frame. A null result means the file gave no frame;
            // it becomes an IOException so that Picasso reports a failed load.
            Bitmap frame = ThumbnailUtils.createVideoThumbnail(request.uri.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
            if (frame == null) throw new IOException("No frame in " + request.uri.getPath());
            // Reported as DISK because the frame is read from a local file.
            return new Result(frame, Picasso.LoadedFrom.DISK);
        }
    }
}
