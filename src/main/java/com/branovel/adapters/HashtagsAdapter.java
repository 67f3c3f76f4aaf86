/*
 * Lists HashTagItem entries in a RecyclerView as rows with the tag name and its media count shown
 * as "N posts", both in AppUtils.typeface, and reports row taps with their position to an
 * OnItemClickListener. Holders are inflated without a parent, and each bind stores the position as
 * a tag for the click fallback.
 */
package com.branovel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.branovel.R;
import com.branovel.data.AppUtils;
import com.branovel.data.HashTagItem;

import java.util.ArrayList;

public class HashtagsAdapter extends RecyclerView.Adapter<HashtagsAdapter.HashtagViewHolder> {

    Context context;
    ArrayList<HashTagItem> hashtags;
    AdapterListeners.OnItemClickListener clickListener;
    LayoutInflater inflater;

    public HashtagsAdapter(Context context, ArrayList<HashTagItem> hashtags) {
        this.context = context;
        this.hashtags = hashtags;
        inflater = LayoutInflater.from(this.context);
    }

    public HashtagsAdapter.HashtagViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the XML root's layout params are dropped.
        return new HashtagsAdapter.HashtagViewHolder(inflater.inflate(R.layout.raw_search_hashtags, null));
    }

    class HashtagViewHolder extends RecyclerView.ViewHolder{

        TextView hashName;
        TextView imgCount;

        public HashtagViewHolder(View itemView) {
            super(itemView);

            hashName = itemView.findViewById(R.id.tvHashName);
            imgCount = itemView.findViewById(R.id.tvImgCount);
            // The typeface is read when a holder is created, so a later change to
            // AppUtils.typeface reaches only new holders.
            imgCount.setTypeface(AppUtils.typeface);
            hashName.setTypeface(AppUtils.typeface);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getPosition is negative while the holder has no laid-out position; the tag
                    // set in onBindViewHolder supplies the position then.
                    int currentPosition = getPosition();
                    if (currentPosition < 0){
                        currentPosition = (int) v.getTag();
                    }
                    // No null check: setClickListener must be called before the first tap.
                    clickListener.onItemClick(v, currentPosition);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return hashtags.size();
    }

    public void setClickListener(AdapterListeners.OnItemClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    public void setHashtags(ArrayList<HashTagItem> hashtags) {
        // No notify call follows, so visible rows keep their old data until the adapter is
        // notified.
        this.hashtags = hashtags;
    }

    @NonNull
    @Override
    public HashtagsAdapter.HashtagViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public long getItemIdFor(int position) {
        // Maps a position to the same number; this is not the RecyclerView getItemId override.
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull HashtagViewHolder holder, int position) {

        HashTagItem item = hashtags.get(position);
        holder.hashName.setText(""+item.getName());
        // The count is followed by " posts", e.g. 42 shows "42 posts".
        holder.imgCount.setText(item.getMediaCount()+" posts");

        // Stored for the click fallback in the holder.
        holder.itemView.setTag(position);
    }

}
