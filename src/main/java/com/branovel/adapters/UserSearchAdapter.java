/*
 * Shows HistoryUser search results as rows with a round avatar, username, full name, verified
 * badge and follow button. Row taps go to an AdapterListeners.OnItemClickListener.
 * onBindViewHolder fills each row and tags both the row and the follow button with its position.
 * The holder's handlers fall back on those tags when RecyclerView has no position for the holder.
 * A follow-button tap builds a FollowButtonListener for that row's user and passes the tap on to
 * it.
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
import com.branovel.activity.InitialProgram;
import com.branovel.follow.FollowButtonListener;
import com.branovel.transform.CircleTransform;
import com.branovel.data.FriendshipStatus;
import com.branovel.data.HistoryUser;
import com.branovel.data.AppUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class UserSearchAdapter extends RecyclerView.Adapter<UserSearchAdapter.UserViewHolder> {

    AdapterListeners.OnItemClickListener clickListener;

    Context context;

    ArrayList<HistoryUser> users;

    LayoutInflater inflater;

    public UserSearchAdapter(Context context, ArrayList<HistoryUser> users) {
        this.context = context;
        this.users = users;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    public void setItemClickListener(AdapterListeners.OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Replaces the list without notifying RecyclerView, so the caller must trigger a notify call
     * afterwards or rows keep the old data.
     */
    public void setUsers(ArrayList<HistoryUser> users) {
        this.users = users;
    }

    public UserViewHolder createUserViewHolder(ViewGroup parent, int viewType) {
        return new UserViewHolder(inflater.inflate(R.layout.raw_search_users, null));
    }

    /**
     * Returns the position itself as an id; this is not an override of getItemId.
     */
    public long getPositionId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull UserViewHolder holder, int position) {

        HistoryUser user = this.users.get(position);
        // CircleTransform crops the avatar round, and fit scales it to the ImageView's measured
        // size.
        Picasso.with(this.context).load(user.profilePicUrl).transform(new CircleTransform()).fit().into(holder.avatar);

        // Concatenating with an empty string makes a null username or full name show as the word
        // null.
        holder.usernameText.setText("" + user.username);
        holder.fullNameText.setText("" + user.fullName);

        FriendshipStatus status = user.getFriendshipStatus();

        // When there is no FriendshipStatus, the button is hidden. Otherwise following shows
        // "Following", then an outgoing request shows "Requested", and anything else shows
        // "Follow". For example, a user not followed but with a pending request shows "Requested".
        if (status != null) {
            holder.followButton.setVisibility(View.VISIBLE);
            holder.followButton.setText(user.getFriendshipStatus().getFollowing()
                    ? "Following" : user.getFriendshipStatus().getOutgoingRequest()
                    ? "Requested" : "Follow");
        } else {
            holder.followButton.setVisibility(View.GONE);
        }

        holder.verifiedIcon.setVisibility(user.isVerified() ? View.VISIBLE : View.GONE);
        holder.itemView.setTag(position);
        // The follow button gets its own copy of the position so that its handler can fall back on
        // it.
        holder.followButton.setTag(position);

    }

    @Override
    @NonNull
    public UserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createUserViewHolder(parent, viewType);
    }

    class UserViewHolder extends RecyclerView.ViewHolder {

        ImageView avatar;
        ImageView verifiedIcon;
        TextView usernameText, fullNameText, followButton;

        public UserViewHolder(View itemView) {
            super(itemView);

            this.avatar = itemView.findViewById(R.id.ivUserIcon);
            this.verifiedIcon = itemView.findViewById(R.id.ivVerified);
            this.usernameText = itemView.findViewById(R.id.tvUserName);
            this.fullNameText = itemView.findViewById(R.id.tvFullName);
            this.followButton = itemView.findViewById(R.id.tvFollow);

            fullNameText.setTypeface(AppUtils.typeface);
            usernameText.setTypeface(AppUtils.typeface);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getPosition returns -1 when the holder has no current position, and the tag
                    // from the last bind stands in. The listener is used without a null check, so
                    // setItemClickListener must be called first.
                    int pos = UserViewHolder.this.getPosition();
                    if (pos < 0)
                        pos = (int) view.getTag();
                    clickListener.onItemClick(view, pos);
                }
            });

            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = UserViewHolder.this.getPosition();
                    if (pos < 0)
                        pos = (int) UserViewHolder.this.followButton.getTag();
                    HistoryUser user = UserSearchAdapter.this.users.get(pos);
                    // A new FollowButtonListener is built on every tap from the user's current
                    // FriendshipStatus, username and pk, with InitialProgram.instance as its first
                    // argument. The tap is then passed straight to its onClick.
                    FollowButtonListener listener = new FollowButtonListener(
                            InitialProgram.instance, user.getFriendshipStatus(), user.getUsername(), user.getPk());
                    listener.onClick(view);
                }
            });

        }

    }

}
