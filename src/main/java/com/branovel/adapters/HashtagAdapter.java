/*
 * Shows each Hashtag as a row with its name and media count, and passes row taps to an
 * AdapterListeners.OnItemClickListener. The owner supplies the list at construction or through
 * setPlaces. onCreateViewHolder builds rows from raw_search_hashtags, and onBindViewHolder fills
 * them and tags each row view with its position. The holder's click handler reads that tag when
 * RecyclerView has no position for the holder.
 */
package com.branovel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.branovel.R;
import com.branovel.data.Hashtag;
import com.branovel.data.AppUtils;

import java.util.ArrayList;

/**
 * List of places showing a name and a media count, with a fixed location icon on every row.
 */
public class HashtagAdapter extends RecyclerView.Adapter<HashtagAdapter.PlaceViewHolder> {

    AdapterListeners.OnItemClickListener clickListener;

    Context context;

    ArrayList<Hashtag> places;

    LayoutInflater inflater;

    public HashtagAdapter(Context context, ArrayList<Hashtag> places) {
        this.context = context;
        this.places = places;

        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return places.size();
    }

    public void setItemClickListener(AdapterListeners.OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Replaces the list without notifying RecyclerView. The caller must call notifyDataSetChanged
     * or a finer notify method afterwards, or rows keep showing the old data.
     */
    public void setPlaces(ArrayList<Hashtag> places) {
        this.places = places;
    }

    public PlaceViewHolder createPlaceViewHolder(ViewGroup parent, int viewType) {
        return new PlaceViewHolder(inflater.inflate(R.layout.raw_search_hashtags, null));
    }

    public long getPositionId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull PlaceViewHolder holder, int position) {

        Hashtag place = this.places.get(position);
        // Concatenating with an empty string turns both values into text, so a null name shows as
        // the word null.
        holder.nameText.setText("" + place.getName());
        holder.countText.setText(""+place.getMediaCount());
        // This tag is the fallback position that the click handler below reads.
        holder.itemView.setTag(position);

    }

    @Override
    @NonNull
    public PlaceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        return createPlaceViewHolder(parent, viewType);
    }


    class PlaceViewHolder extends RecyclerView.ViewHolder {

        TextView nameText, countText;

        public PlaceViewHolder(View itemView) {
            super(itemView);

            this.nameText = itemView.findViewById(R.id.tvHashName);
            this.countText = itemView.findViewById(R.id.tvImgCount);

            countText.setTypeface(AppUtils.typeface);
            nameText.setTypeface(AppUtils.typeface);

            ((ImageView) itemView.findViewById(R.id.ivImage)).setImageResource(R.drawable.ic_location);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getPosition returns -1 when the holder has no current position, for example
                    // between a data change and the next layout. In that case the tag set in
                    // onBindViewHolder supplies the last bound position. The listener is used
                    // without a null check, so setItemClickListener must be called before rows can
                    // be tapped.
                    int pos = PlaceViewHolder.this.getPosition();
                    if (pos < 0)
                        pos = (Integer)view.getTag();
                    clickListener.onItemClick(view, pos);
                }
            });

        }

    }

}
