/*
 * Shows DownloadItems in a RecyclerView as square cells holding a Picasso-loaded image and the
 * file name, and reports cell taps with their position to an OnItemClickListener. The constructor
 * computes one FrameLayout.LayoutParams from the screen width; every holder applies it to its
 * flParent frame and onBindViewHolder reuses its size as the image resize target. setItems swaps
 * the whole list and rebinds everything, and the click listener has to be set before a cell is
 * tapped.
 */
package com.branovel.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.branovel.R;
import com.branovel.data.DownloadItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CollectionAdapter extends RecyclerView.Adapter<CollectionAdapter.CollectionViewHolder>  {

    Context context;
    ArrayList<DownloadItem> items;
    AdapterListeners.OnItemClickListener itemClickListener;
    LayoutInflater inflater;
    FrameLayout.LayoutParams layoutParams;

    public CollectionAdapter(Context context, ArrayList<DownloadItem> items) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(this.context);

        // two square cells per row
        int cellSize = (context.getResources().getDisplayMetrics().widthPixels / 2) - 10;
        layoutParams = new FrameLayout.LayoutParams(cellSize, cellSize);
        // This single params object is shared by all holders, so a change to it reaches every
        // cell.
        layoutParams.gravity = Gravity.CENTER;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }


    class CollectionViewHolder extends RecyclerView.ViewHolder{

        ImageView image;
        TextView title;

        public CollectionViewHolder(View itemView) {
            super(itemView);

            FrameLayout parent = itemView.findViewById(R.id.flParent);
            parent.setLayoutParams(layoutParams);
            image = itemView.findViewById(R.id.ivImage);
            title = itemView.findViewById(R.id.tvTitle);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getPosition is negative while the holder has no laid-out position; the
                    // position stored as the view's tag in onBindViewHolder is used instead.
                    int currentPosition = getPosition();
                    if (currentPosition < 0){
                        currentPosition = (int) v.getTag();
                    }
                    // No null check: setItemClickListener must be called before the first tap.
                    itemClickListener.onItemClick(v, currentPosition);
                }
            });
        }
    }

    public void setItemClickListener(AdapterListeners.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setItems(ArrayList<DownloadItem> items) {
        this.items = items;
        // The whole list is replaced, so every visible item is rebound.
        notifyDataSetChanged();
    }

    public CollectionAdapter.CollectionViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the XML root's layout params are dropped; the holder
        // constructor then sizes flParent from the shared square params.
        return new CollectionAdapter.CollectionViewHolder(inflater.inflate(R.layout.raw_item_collection, null));
    }

    @Override
    @NonNull
    public CollectionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public long getItemIdFor(int position) {
        // Maps a position to the same number, e.g. 4 to 4; this is not the RecyclerView getItemId
        // override.
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull CollectionViewHolder holder, int position) {

        DownloadItem item = items.get(position);
        // Decodes to the cell size with 5 extra pixels of width before center-cropping, e.g. 535
        // by 530 for a 530-pixel cell.
        Picasso.with(context).load(item.imageUrl).resize(layoutParams.width + 5, layoutParams.height).centerCrop().into(holder.image);

        // Concatenation turns a null fileName into the text "null" rather than failing.
        holder.title.setText(""+item.fileName);
        // Stored for the click fallback in the holder.
        holder.itemView.setTag(position);
    }
}
