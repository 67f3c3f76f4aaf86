/*
 * Lists Comment objects in a RecyclerView, where a null entry becomes a loading row and any other
 * entry a comment row. onBindViewHolder fills in author name, text, like count, a relative time
 * from getRelativeTime and a circular avatar, and stores the position as a tag on the clickable
 * views. Taps on the avatar or name send the author's pk to the SelectionListener; a tap on the
 * like box sends the position to the IndexListener and then adjusts the comment's stored like
 * count and its label. Both listeners have to be set before the first tap.
 */
package com.branovel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.branovel.R;
import com.branovel.follow.IndexListener;
import com.branovel.follow.SelectionListener;
import com.branovel.transform.CircleTransform;
import com.branovel.data.Comment;
import com.squareup.picasso.Picasso;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.List;

public class CommentsAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<Comment> comments;
    /**
     * onCreateViewHolder compares against this value; any other type, in practice 0, inflates the
     * loading row.
     */
    private final int viewTypeItem = 1;
    private String tag = "likeposts";
    IndexListener likeClickListener;
    SelectionListener userClickListener;

    @Override
    public int getItemCount() {
        return comments.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry stands for the loading row, e.g. appended at the end while more comments
        // load.
        return comments.get(position) != null ? viewTypeItem : 0;
    }

    public CommentsAdapter(Context context, List<Comment> comments){
        this.comments = comments;
        this.context = context;
    }

    public String getRelativeTime(long timestamp){
        // Values below 10^12 are taken as seconds, e.g. 1500000000 becomes 1500000000000 ms;
        // larger values are used as milliseconds unchanged.
        if(timestamp < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            timestamp *= 1000;
        }
        long now = System.currentTimeMillis();
        final long diff = now - timestamp;
        // Branches are checked in order, so each covers from the previous bound to its own: a
        // 75-minute diff skips the 50-minute branch and gives "an hour ago", a 30-hour diff gives
        // "yesterday", and a future timestamp gives a negative diff and "just now".
        if (diff < 1 * 60 * 1000) {
            return "just now";
        } else if (diff < 2 * 60 * 1000) {
            return "a minute ago";
        } else if (diff < 50 * 60 * 1000) {
            // Integer division truncates, e.g. 179 seconds gives 179000 / 60000 = 2, "2 minutes
            // ago".
            return diff / (60 * 1000) + " minutes ago";
        } else if (diff < 90 * 60 * 1000) {
            return "an hour ago";
        } else if (diff < 24 * 60 * 60 * 1000) {
            // Whole hours, truncated, e.g. a 5.5-hour diff gives "5 hours ago".
            return diff / (60 * 60 * 1000) + " hours ago";
        } else if (diff < 48 * 60 * 60 * 1000) {
            return "yesterday";
        } else {
            // From 48 hours on, whole days, e.g. 60 hours gives "2 days ago".
            return diff / (24 * 60 * 60 * 1000) + " days ago";
        }
    }

    public void setLikeClickListener(IndexListener likeClickListener) {
        this.likeClickListener = likeClickListener;
    }

    public void setUserClickListener(SelectionListener userClickListener) {
        this.userClickListener = userClickListener;
    }

    public void setComments(ArrayList<Comment> comments){
        this.comments = comments;
        // The list is replaced outright, so every row is rebound.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CommentViewHolder){
            final CommentViewHolder commentViewHolder = (CommentViewHolder) holder;
            final Comment comment = comments.get(position);

            commentViewHolder.userName.setText(comment.getUser().getUsername());
            commentViewHolder.comment.setText(comment.getText());
            commentViewHolder.likeCount.setText(comment.getCommentLikeCount()+" Likes");
            commentViewHolder.time.setText(""+getRelativeTime(comment.getCreatedAtTimestamp()));

            Picasso.with(context).load(comment.getUser().getProfilePicUrl()).transform(new CircleTransform()).into(commentViewHolder.profileImage);
            // Detaching the old listener before setChecked keeps a recycled row from firing the
            // previous comment's listener and overwriting its liked flag.
            commentViewHolder.likeCheckBox.setOnCheckedChangeListener(null);
            commentViewHolder.likeCheckBox.setChecked(comment.isHasLikedComment());
            commentViewHolder.likeCheckBox.setTag(position);
            commentViewHolder.likeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only the liked flag is stored here; the count is changed by the click
                    // listener in the holder.
                    comment.setHasLikedComment(isChecked);
                }
            });
            // These tags feed the click fallback when getPosition is negative.
            commentViewHolder.itemView.setTag(position);
            commentViewHolder.userName.setTag(position);
            commentViewHolder.profileImage.setTag(position);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 1 inflates a comment row; every other type gets the loading row.
        return viewType == viewTypeItem ? (new CommentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.raw_comments_layout, parent, false))) :
                (new CommentsLoadingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_more_likes_item, parent, false)));
    }

    class CommentViewHolder extends RecyclerView.ViewHolder {
        TextView userName;
        TextView comment;
        TextView time;
        ImageView profileImage;
        CheckBox likeCheckBox;
        TextView likeCount;

        CommentViewHolder(View view){
            super(view);
            userName = view.findViewById(R.id.tvUserName);
            comment = view.findViewById(R.id.tvComment);
            likeCount = view.findViewById(R.id.tvLikeCount);
            time = view.findViewById(R.id.tvTime);
            profileImage = view.findViewById(R.id.ivProfile);

            profileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getPosition is negative while the holder has no laid-out position; the tag
                    // set in onBindViewHolder supplies the position then.
                    int currentPosition = getPosition();
                    if (currentPosition < 0){
                        currentPosition = (int) v.getTag();
                    }
                    // No null check: setUserClickListener must be called before the first tap.
                    userClickListener.onUserIdSelected(comments.get(currentPosition).getUser().getPk());
                }
            });
            userName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int currentPosition = getPosition();
                    if (currentPosition < 0){
                        currentPosition = (int) v.getTag();
                    }
                    userClickListener.onUserIdSelected(comments.get(currentPosition).getUser().getPk());
                }
            });
            likeCheckBox = view.findViewById(R.id.cbLike);
            likeCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int currentPosition = getPosition();
                    if (currentPosition < 0){
                        currentPosition = (int) v.getTag();
                    }
                    // The box has already toggled when onClick runs, so isChecked is the new state
                    // and onCheckedChanged has stored it; the count then moves one step that way,
                    // e.g. 12 becomes 13 on check and 11 on uncheck.
                    likeClickListener.onSelected(currentPosition);
                    Comment comment = comments.get(currentPosition);
                    long updCount = likeCheckBox.isChecked() ? comment.getCommentLikeCount()+1 : comment.getCommentLikeCount()-1;
                    comment.setCommentLikeCount(updCount);
                    // Only this row's label is refreshed; the adapter is not notified.
                    likeCount.setText(comment.getCommentLikeCount()+" Likes");
                }
            });
        }
    }

    /**
     * Row for null list entries; it only holds the progress indicator.
     */
    class CommentsLoadingViewHolder extends RecyclerView.ViewHolder{
        CircularProgressBar progressBar;

        CommentsLoadingViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.pbLoading);
        }
    }
}
