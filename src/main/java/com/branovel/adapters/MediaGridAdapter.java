/*
 * Shows DownloadItem thumbnails as square cells, three to a row, with a multi-select mode on top
 * of them. A long press on a cell shows every checkbox and selects that cell, and a tap on a
 * checkbox flips one item. toggleSelectAll and clearSelection act on all items, and
 * getSelectedItems reads the result, expanding each carousel into its slides. Selection lives in
 * each item's selected flag plus the adapter's selectedCount and allSelected, and these paths
 * update all three together. Plain taps go to the click listener, and a long press on a checkbox
 * opens a details screen through the shared AppUtils.currentItem.
 */
package com.branovel.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.branovel.R;
import com.branovel.activity.CarouselDetailsProgram;
import com.branovel.activity.ImageDetailsProgram;
import com.branovel.activity.VideoDetailsProgram;
import com.branovel.follow.ToggleListener;
import com.branovel.data.DownloadItem;
import com.branovel.data.CarouselItem;
import com.branovel.data.AppUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MediaGridAdapter extends RecyclerView.Adapter<MediaGridAdapter.MediaGridViewHolder> {

    /**
     * Shared by every cell: onBindViewHolder applies it to each checkbox, so checkboxes are shown
     * or hidden for all rows at once.
     */
    public int checkBoxVisibility = View.GONE;

    AdapterListeners.OnItemClickListener clickListener;

    Context context;

    LinearLayout.LayoutParams itemLayoutParams;

    LayoutInflater inflater;

    ArrayList<DownloadItem> items;

    /**
     * setCheckBoxVisibility tells it through onStateChanged whether the checkboxes became visible.
     */
    ToggleListener selectionListener;

    /**
     * An item's selected flag marks it as selected. totalCount is refreshed only in getItemCount.
     */
    int selectedCount, totalCount;
    boolean allSelected;

    public MediaGridAdapter(Context context, ArrayList<DownloadItem> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(this.context);

        int deviceWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Each cell is one third of the screen width less 5 pixels, and the same value is used for
        // both sides. On a 1080-pixel-wide screen, each cell is 355 by 355.
        deviceWidth = (deviceWidth / 3) - 5;
        itemLayoutParams = new LinearLayout.LayoutParams(deviceWidth, deviceWidth);
        itemLayoutParams.gravity = Gravity.CENTER;
    }

    @Override
    public int getItemCount() {
        // Storing the size here is what keeps totalCount current. toggleSelectAll and the
        // selection handlers compare against it, so they rely on RecyclerView having called this
        // method since the list last changed.
        totalCount = this.items.size();
        return totalCount;
    }

    public void setItemClickListener(AdapterListeners.OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setSelectionListener(ToggleListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setItems(ArrayList<DownloadItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public MediaGridViewHolder createMediaViewHolder(ViewGroup parent, int viewType) {
        return new MediaGridViewHolder(inflater.inflate(R.layout.raw_item_media, null));
    }

    /**
     * A selected carousel item is expanded into one new DownloadItem per slide: type 1
     * with videoUrl for videos, 0 for images. The result is empty when nothing is selected.
     */
    public ArrayList<DownloadItem> getSelectedItems() {

        ArrayList<DownloadItem> selectedMediaItems = new ArrayList<>();

        for (DownloadItem downloadItem : this.items) {
            if (downloadItem.selected) {
                if (downloadItem.carousel) {
                    for (CarouselItem carouselItem : downloadItem.slides) {
                        DownloadItem slideItem;
                        if (carouselItem.isVideo) {
                            // The slide URL is passed as the first constructor argument and, for
                            // videos, also stored in videoUrl; the second argument is left empty.
                            slideItem = new DownloadItem(carouselItem.videoUrl, "", carouselItem.fileName, 1);
                            slideItem.videoUrl = carouselItem.videoUrl;
                        } else {
                            slideItem = new DownloadItem(carouselItem.imageUrl, "", carouselItem.fileName, 0);
                        }

                        selectedMediaItems.add(slideItem);
                    }
                } else {
                    // Non-carousel items are added as the same objects the adapter holds, not
                    // copies.
                    selectedMediaItems.add(downloadItem);
                }
            }
        }

        return selectedMediaItems;
    }

    /**
     * Unflags every item, then hides the checkboxes and tells the selection listener through
     * setCheckBoxVisibility. After that it zeroes the counters and redraws all rows.
     */
    public void clearSelection() {
        for (DownloadItem downloadItem : this.items) {
            downloadItem.selected = false;
        }

        setCheckBoxVisibility(View.GONE);
        this.selectedCount = 0;
        this.allSelected = false;
        notifyDataSetChanged();
    }

    /**
     * Uses allSelected as the current state and flips between selecting and unselecting
     * everything. For example, with 10 items and allSelected false, every item is flagged and
     * selectedCount becomes totalCount, 10. Checkbox visibility is set directly here, so the
     * selection listener is not told.
     */
    public void toggleSelectAll() {
        this.checkBoxVisibility = View.VISIBLE;
        this.allSelected = !this.allSelected;

        for (DownloadItem downloadItem : this.items) {
            downloadItem.selected = this.allSelected;
        }

        this.selectedCount = this.allSelected ? this.totalCount : 0;

        notifyDataSetChanged();
    }

    public void setCheckBoxVisibility(int visibility) {
        this.checkBoxVisibility = visibility;
        if (this.selectionListener != null) {
            this.selectionListener.onStateChanged(this.checkBoxVisibility == View.VISIBLE);
        }
    }

    /**
     * Clears only the flag; item flags and selectedCount stay as they are. The next
     * toggleSelectAll therefore selects everything again instead of clearing.
     */
    public void resetSelectAllFlag() {
        this.allSelected = false;
    }

    /**
     * Returns the position itself as an id; this is not an override of getItemId.
     */
    public long getPositionId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull MediaGridViewHolder holder, int position) {
        DownloadItem downloadItem = items.get(position);

        boolean isVideo = downloadItem.mediaType == 1;
        holder.videoIcon.setVisibility(isVideo ? View.VISIBLE : View.GONE);

        int carouselVisibility = downloadItem.carousel ? View.VISIBLE : View.GONE;
        holder.carouselIcon.setVisibility(carouselVisibility);

        // Picasso's centerCrop needs a target size, which resize supplies from the square cell
        // dimensions.
        Picasso.with(context).load(downloadItem.thumbnailUrl).resize(itemLayoutParams.width, itemLayoutParams.height)
                .centerCrop().into(holder.thumbnail);

        // setChecked does not fire the checkbox's OnClickListener, so rebinding never toggles an
        // item's selection.
        holder.checkBox.setChecked(downloadItem.selected);
        holder.checkBox.setVisibility(this.checkBoxVisibility);

        // Both tags hold the bound position, which the handlers below read back when getPosition
        // returns -1.
        holder.checkBox.setTag(position);
        holder.itemView.setTag(position);
    }

    @Override
    @NonNull
    public MediaGridViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createMediaViewHolder(parent, viewType);
    }

    class MediaGridViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;
        ImageView carouselIcon;
        ImageView videoIcon;

        CheckBox checkBox;

        public MediaGridViewHolder(View itemView) {
            super(itemView);

            FrameLayout parent = itemView.findViewById(R.id.flParent);
            // Gives every cell the square size computed in the constructor.
            parent.setLayoutParams(itemLayoutParams);

            thumbnail = itemView.findViewById(R.id.ivImage);
            carouselIcon = itemView.findViewById(R.id.iconCarousel);
            videoIcon = itemView.findViewById(R.id.iconVideo);
            checkBox = itemView.findViewById(R.id.checkBox1);

            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getPosition returns -1 when the holder has no current position, and the tag
                    // from the last bind then stands in.
                    int pos = MediaGridViewHolder.this.getPosition();
                    if (pos < 0) {
                        pos = (int) checkBox.getTag();
                    }

                    // Flips the item and moves selectedCount by one in the same direction. With 5
                    // items and 4 selected, checking the fifth gives 5, which equals totalCount,
                    // so allSelected turns true. No redraw is made because the checkbox already
                    // shows its new state.
                    items.get(pos).selected = !items.get(pos).selected;
                    selectedCount = items.get(pos).selected ? ++selectedCount : --selectedCount;
                    allSelected = (selectedCount == totalCount);
                }
            });

            checkBox.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    int pos = MediaGridViewHolder.this.getPosition();
                    if (pos < 0) {
                        pos = (int) checkBox.getTag();
                    }

                    // The chosen item reaches the details screen only through the shared
                    // AppUtils.currentItem, so it must be set before startActivity.
                    AppUtils.currentItem = items.get(pos);
                    Intent intent = new Intent();
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an
                    // Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // mediaType 8 opens CarouselDetailsProgram and 0 opens ImageDetailsProgram;
                    // any other value opens VideoDetailsProgram.
                    if (AppUtils.currentItem.mediaType == 8) {
                        intent.setClass(context, CarouselDetailsProgram.class);
                    } else {
                        if (AppUtils.currentItem.mediaType == 0) {
                            intent.setClass(context, ImageDetailsProgram.class);
                        } else {
                            intent.setClass(context, VideoDetailsProgram.class);
                        }
                    }

                    context.startActivity(intent);

                    return true;
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = MediaGridViewHolder.this.getPosition();
                    if (pos < 0) {
                        pos = (Integer) view.getTag();
                    }

                    // The listener is used without a null check, so setItemClickListener must be
                    // called before cells can be tapped.
                    clickListener.onItemClick(view, pos);
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Shows all checkboxes and notifies the listener, then marks this item and
                    // counts it unless it was already selected. The long press is consumed, so
                    // no click follows on release.
                    setCheckBoxVisibility(View.VISIBLE);

                    int pos = MediaGridViewHolder.this.getPosition();
                    if (pos < 0) {
                        pos = (Integer) view.getTag();
                    }

                    // The guard keeps an already-selected item from being counted twice.
                    if (!items.get(pos).selected) {
                        items.get(pos).selected = true;
                        selectedCount++;
                    }
                    allSelected = (selectedCount == totalCount);

                    // Redraws every row so that the newly shown checkboxes and this item's checked
                    // state appear.
                    notifyDataSetChanged();
                    return true;
                }
            });
        }
    }
}
