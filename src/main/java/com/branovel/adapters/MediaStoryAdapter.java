/*
 * Shows a header row, ad rows and DownloadItem media cells in one list. getItemViewType chooses
 * the row kind for each position, and onCreateViewHolder builds the matching holder. Media cells
 * are squares sized to a third of the screen and share a multi-select mode. A long press shows
 * every checkbox and selects the cell, and checkbox taps flip single items. toggleSelectAll,
 * clearSelection and getSelectedItems work over the whole list. Selection state is each item's
 * selected flag plus selectedCount and allSelected, which those paths keep in step. The header
 * holder stores its inner RecyclerView so that the owner can fetch it with getStoriesView.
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

/**
 * Media grid whose row type depends on position: 0 is the header, every later "Ad" placeholder
 * item is adViewType, and all others are media cells with an optional selection checkbox.
 */
public class MediaStoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public int checkBoxVisibility = View.GONE;

    /**
     * These are view type codes; media rows use 2, the value neither field holds.
     */
    private int headerViewType = 0;

    private final int adViewType = 1;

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
     * An item's selected flag marks it as selected. selectedCount counts the flagged items, and
     * allSelected is true once that count equals totalCount.
     */
    int selectedCount;
    /**
     * Refreshed only in getItemCount. It counts every entry of items, including the header entry
     * at index 0 and "Ad" placeholders.
     */
    int totalCount;
    boolean allSelected;

    /**
     * Set when the header holder is created, so it is null until then. Each later header holder
     * replaces it.
     */
    private RecyclerView storiesView;

    public MediaStoryAdapter(Context context, ArrayList<DownloadItem> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(this.context);

        int deviceWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Each cell is one third of the screen width less 5 pixels, used for both sides. For
        // example, a 720-pixel-wide screen gives 235 by 235 cells.
        deviceWidth = (deviceWidth / 3) - 5;
        itemLayoutParams = new LinearLayout.LayoutParams(deviceWidth, deviceWidth);
        itemLayoutParams.gravity = Gravity.CENTER;
    }

    @Override
    public int getItemCount() {
        // Storing the size here keeps totalCount current for toggleSelectAll and the selection
        // handlers. They therefore rely on this method having run since the list last changed.
        totalCount = items.size();
        return totalCount;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift whenever rows are inserted or removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the header whatever the item at index 0 holds.
        if (position == 0) {
            return headerViewType;
        } else {
            // Rows whose item is an "Ad" placeholder get adViewType, and every other non-zero
            // position gets 2. Rows index straight into items, so the item at 0 is never drawn as
            // media.
            return items.get(position).imageUrl.equalsIgnoreCase("Ad") ? adViewType:2;
        }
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

    /**
     * Returns null until RecyclerView has created the header row.
     */
    public RecyclerView getStoriesView() {
        return this.storiesView;
    }

    /**
     * Returns selected items in list order, or an empty list when none are selected. A selected
     * carousel item is replaced by one new DownloadItem per slide: mediaType 1
     * with videoUrl set for videos, and 0 for images.
     */
    public ArrayList<DownloadItem> getSelectedItems() {

        ArrayList<DownloadItem> selectedMediaItems = new ArrayList<>();

        for (DownloadItem downloadItem : this.items) {
            if (downloadItem.selected) {
                if (downloadItem.carousel) {
                    for (CarouselItem carouselItem : downloadItem.slides) {
                        DownloadItem slideItem;
                        if (carouselItem.isVideo) {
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
     * Unflags every item and zeroes the counters before setCheckBoxVisibility hides the checkboxes
     * and tells the listener. It then redraws all rows.
     */
    public void clearSelection() {
        for (DownloadItem downloadItem : this.items) {
            downloadItem.selected = false;
        }

        this.selectedCount = 0;
        this.allSelected = false;
        setCheckBoxVisibility(View.GONE);

        notifyDataSetChanged();
    }

    public void setCheckBoxVisibility(int visibility) {
        this.checkBoxVisibility = visibility;
        if (this.selectionListener != null) {
            this.selectionListener.onStateChanged(this.checkBoxVisibility == View.VISIBLE);
        }
    }

    /**
     * Uses allSelected as the current state and flips it. Because it walks all of items, it flags
     * the index-0 entry and any "Ad" placeholders too. For example, a list of a header entry, two
     * media items and one "Ad" gives totalCount 4, and all four flagged leave selectedCount at 4.
     * Visibility is set directly, so the listener is not told.
     */
    public void toggleSelectAll() {
        this.checkBoxVisibility = View.VISIBLE;
        this.allSelected = !this.allSelected;

        for (DownloadItem downloadItem : this.items) {
            downloadItem.selected = this.allSelected;
        }

        this.selectedCount = allSelected ? totalCount : 0;

        notifyDataSetChanged();
    }

    // Row category for the given position: 0 for the header, 1 for an ad row, otherwise 2
    public int getItemCategory(int position) {
        // Goes through getItemViewType, so any position above 0 reads items, and it returns the
        // same numbers as the view types. For example, items [x, A, Ad, B] give 0, 2, 1, 2.
        if (getItemViewType(position) == headerViewType) {
            return 0;
        }
        if (getItemViewType(position) == adViewType) {
            return 1;
        }
        return 2;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The header row is not bound here; its content lives in storiesView, which is reached
        // through getStoriesView.
        if (getItemViewType(position) == headerViewType){

        }
        else if(getItemViewType(position) == adViewType){
            AdHolder adHolder = (AdHolder) holder;
            adHolder.itemView.setTag(position);
            // The empty listener makes the ad row take taps and do nothing with them.
            adHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                }
            });
        }
        else if (getItemViewType(position) == 2) {

            DownloadItem downloadItem = items.get(position);

            if (!downloadItem.imageUrl.equalsIgnoreCase("Ad")){
                // A NullPointerException anywhere in this binding is caught and dropped, and the
                // row keeps whatever it showed before.
                try {
                    boolean isVideo = downloadItem.mediaType == 1;
                    ((MediaStoryViewHolder) holder).videoIcon.setVisibility(isVideo ? View.VISIBLE : View.GONE);

                    int carouselVisibility = downloadItem.carousel ? View.VISIBLE : View.GONE;
                    ((MediaStoryViewHolder) holder).carouselIcon.setVisibility(carouselVisibility);

                    // Picasso's centerCrop needs a target size, which resize supplies from the
                    // square cell dimensions.
                    Picasso.with(context).load(downloadItem.thumbnailUrl).resize(itemLayoutParams.width, itemLayoutParams.height)
                            .centerCrop().into(((MediaStoryViewHolder) holder).thumbnail);

                    ((MediaStoryViewHolder) holder).checkBox.setChecked(downloadItem.selected);
                    ((MediaStoryViewHolder) holder).checkBox.setVisibility(this.checkBoxVisibility);

                    ((MediaStoryViewHolder) holder).checkBox.setTag(position);
                    ((MediaStoryViewHolder) holder).itemView.setTag(position);

                } catch (NullPointerException ignored) {

                }
            }

        }
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        // View type 0 builds the header from raw_story_header and 1 builds an AdHolder from
        // ads_lay. Any other value gets a media cell from raw_item_media.
        if (viewType == headerViewType)
            holder = new StoryHeaderViewHolder(inflater.inflate(R.layout.raw_story_header, null));
        else if (viewType == adViewType)
            holder = new AdHolder(inflater.inflate(R.layout.ads_lay, null));
        else
            holder = new MediaStoryViewHolder(inflater.inflate(R.layout.raw_item_media, null));

        return holder;
    }

    /**
     * Clears only the flag while item flags and selectedCount stay. The next toggleSelectAll then
     * selects everything again instead of clearing.
     */
    public void resetSelectAllFlag() {
        this.allSelected = false;
    }

    class MediaStoryViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;
        ImageView carouselIcon;
        ImageView videoIcon;

        CheckBox checkBox;

        public MediaStoryViewHolder(View itemView) {
            super(itemView);

            FrameLayout parent = itemView.findViewById(R.id.flParent);
            // Gives every media cell the square size computed in the constructor.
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
                    int pos = MediaStoryViewHolder.this.getPosition();
                    if (pos < 0) {
                        pos = (int) checkBox.getTag();
                    }

                    // Flips the item and moves selectedCount by one in the same direction. With
                    // totalCount 6 and 5 selected, checking one more gives 6, so allSelected turns
                    // true. No redraw is made because the checkbox already shows its new state.
                    items.get(pos).selected = !items.get(pos).selected;
                    selectedCount = items.get(pos).selected ? ++selectedCount : --selectedCount;
                    allSelected = (selectedCount == totalCount);
                }
            });

            checkBox.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    int pos = MediaStoryViewHolder.this.getPosition();
                    if (pos < 0) {
                        pos = (int) checkBox.getTag();
                    }

                    // The item reaches the details screen only through the shared
                    // AppUtils.currentItem. mediaType 8 opens CarouselDetailsProgram, 0 opens
                    // ImageDetailsProgram, and any other value opens VideoDetailsProgram.
                    AppUtils.currentItem = items.get(pos);
                    Intent intent = new Intent();
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an
                    // Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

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

                    // Consumes the long press, so the checkbox is not also toggled on release.
                    return true;
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = MediaStoryViewHolder.this.getPosition();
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
                    // A long press enters selection mode: it shows every checkbox, tells the
                    // selection listener, and adds this item to the selection. It is consumed, so
                    // no click follows on release.
                    setCheckBoxVisibility(View.VISIBLE);

                    int pos = MediaStoryViewHolder.this.getPosition();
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

    class StoryHeaderViewHolder extends RecyclerView.ViewHolder {

        public StoryHeaderViewHolder(View itemView) {
            super(itemView);
            // Stores the header's nested RecyclerView on the adapter so that getStoriesView can
            // return it.
            MediaStoryAdapter.this.storiesView = itemView.findViewById(R.id.recyclerViewStories);
        }

    }
}
