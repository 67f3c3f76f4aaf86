/*
 * Shows FollowItem entries in a RecyclerView, where a null entry becomes a loading row and any
 * other a user row with name, time, circular avatar and a follow button labelled from isFollowing.
 * Taps on the name or avatar send the item's user id to the SelectionListener, and taps on the
 * follow button send the position to the IndexListener. The adapter never changes the following
 * flag or the button label after a tap, so the label only changes when the row is bound again.
 * Both listeners have to be set before the first tap.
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
import com.branovel.follow.IndexListener;
import com.branovel.follow.SelectionListener;
import com.branovel.transform.CircleTransform;
import com.squareup.picasso.Picasso;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.List;

public class FollowersAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<FollowItem> items;
    private final int viewTypeItem = 1;
    IndexListener followClickListener;
    SelectionListener userClickListener;

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry stands for the loading row, e.g. at the end while more users load.
        return items.get(position) != null ? viewTypeItem : 0;
    }

    public FollowersAdapter(Context context, List<FollowItem> items){
        this.items = items;
        this.context = context;
    }

    public void setFollowClickListener(IndexListener followClickListener) {
        this.followClickListener = followClickListener;
    }

    public void setUserClickListener(SelectionListener userClickListener) {
        this.userClickListener = userClickListener;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FollowersViewHolder){
            final FollowersViewHolder followersViewHolder = (FollowersViewHolder) holder;
            final FollowItem item = items.get(position);

            followersViewHolder.userName.setText(item.getUserName());
            followersViewHolder.time.setText(item.getTime());
            // The label follows the stored flag, e.g. true shows "Following" and false shows
            // "Follow".
            if (item.isFollowing()){
                followersViewHolder.followButton.setText("Following");
            } else {
                followersViewHolder.followButton.setText("Follow");
            }
            // Reads the same entry as item above.
            Picasso.with(context).load(items.get(position).getImageUrl()).transform(new CircleTransform()).into(followersViewHolder.profileImage);
            // Stored for the click fallback; the follow button reads its own tag.
            followersViewHolder.followButton.setTag(position);
            holder.itemView.setTag(position);
            followersViewHolder.userName.setTag(position);
            followersViewHolder.profileImage.setTag(position);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 1 inflates a user row; every other type gets the loading row.
        return viewType == viewTypeItem ? (new FollowersViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.raw_likes_layout, parent, false))) :
                (new FollowersLoadingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_more_likes_item, parent, false)));
    }

    class FollowersViewHolder extends RecyclerView.ViewHolder {
        TextView userName;
        TextView time;
        ImageView profileImage;
        TextView followButton;

        FollowersViewHolder(View view){
            super(view);
            userName = view.findViewById(R.id.user);
            time = view.findViewById(R.id.time);
            profileImage = view.findViewById(R.id.profile);
            followButton = view.findViewById(R.id.tvFollow);
            userName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getPosition is negative while the holder has no laid-out position; the tag
                    // set in onBindViewHolder supplies the position then.
                    int currentPosition = getPosition();
                    if (currentPosition < 0){
                        currentPosition = (int) v.getTag();
                    }
                    // No null check: setUserClickListener must be called before the first tap.
                    userClickListener.onUserIdSelected(items.get(currentPosition).getUserId());
                }
            });
            profileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int currentPosition = getPosition();
                    if (currentPosition < 0){
                        currentPosition = (int) v.getTag();
                    }
                    userClickListener.onUserIdSelected(items.get(currentPosition).getUserId());
                }
            });
            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int currentPosition = getPosition();
                    if (currentPosition < 0){
                        // Reads the captured followButton rather than v; here both are the same
                        // view.
                        currentPosition = (int) followButton.getTag();
                    }
                    // No null check: setFollowClickListener must be called before the first tap.
                    followClickListener.onSelected(currentPosition);
                }
            });
        }
    }

    class FollowersLoadingViewHolder extends RecyclerView.ViewHolder{
        CircularProgressBar progressBar;

        /**
         * Row for null list entries; it only holds the progress indicator.
         */
        FollowersLoadingViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.pbLoading);
        }
    }
}
