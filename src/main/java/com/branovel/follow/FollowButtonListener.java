/*
 * Handles taps on a follow button whose label doubles as its state. A tap on "Follow" updates the
 * shared FriendshipStatus and the label at once, to "Requested" for private accounts or
 * "Following" otherwise, then sends a follow call. A tap on either of those labels asks for
 * confirmation first, then clears both flags, resets the label and sends an unfollow call. The
 * network callbacks only close the response.
 */
package com.branovel.follow;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.branovel.activity.RepostDialogs;
import com.branovel.data.FriendshipStatus;
import com.branovel.data.InstagramApi;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class FollowButtonListener implements View.OnClickListener {

    FriendshipStatus friendship;
    String userId;
    String username;
    Activity activity;

    public FollowButtonListener(Activity activity, FriendshipStatus friendship, String username, String userId) {
        this.activity = activity;
        this.friendship = friendship;
        this.username = username;
        this.userId = userId;
    }

    class FollowCallback implements Callback {

        final FollowButtonListener listener;

        FollowCallback(FollowButtonListener listener) {
            this.listener = listener;
        }

        @Override
        public void onFailure(Call call, IOException e) {

        }

        @Override
        public void onResponse(Call call, Response response) {
            // The body is not read; closing releases the connection.
            response.close();
        }

    }

    @Override
    public void onClick(View view) {
        TextView button = (TextView) view;
        // Concatenation turns the label's CharSequence into a String for the equals checks below;
        // any other label makes a tap do nothing.
        final String text = "" + button.getText();
        if (text.equals("Follow")) {
            // Private accounts only get a follow request until it is accepted
            if (friendship.isPrivate()) {
                button.setText("Requested");
                friendship.setOutgoingRequest(true);
            } else {
                button.setText("Following");
                friendship.setFollowing(true);
            }
            InstagramApi.instance.follow(userId, new FollowCallback(this));
        } else if (text.equals("Requested") || text.equals("Following")) {

            // The prompt depends on the label: unfollow for "Following", cancel request for
            // "Requested".
            RepostDialogs.showLogoutDialog(activity, text.equals("Following") ? "Unfollow user '" + username + "'?" : "Cancel follow request?", new RepostDialogs.ConfirmListener() {
                @Override
                public void onConfirm() {
                    // Both flags are cleared since this one path undoes either an accepted follow
                    // or a pending request.
                    friendship.setFollowing(false);
                    friendship.setOutgoingRequest(false);
                    button.setText("Follow");
                    InstagramApi.instance.unfollow(userId, new UnfollowCallback());
                }

                class UnfollowCallback implements Callback {
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        response.close();
                    }

                }

            });

        }
    }

}
