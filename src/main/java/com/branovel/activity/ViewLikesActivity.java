/*
 * Shows a list of users fetched from one of three endpoints chosen by intent extras (followers,
 * following, or likers of the media in "imgId"), inside a swipe-refresh layout that can be dragged
 * up or down to dismiss the screen. onCreate reads the extras, starts the request and binds an
 * adapter to the shared likers list; LikersCallback parses the JSON with Gson on the network
 * thread and hands every UI change to runOnUiThread, which refills that same list. Touches on the
 * layout move and resize it by raw Y, and once a drag passes a quarter of its height a slide-out
 * animation runs whose listener finishes the activity. Row taps open ProfileInfoProgram, and the
 * follow button flips the row's state at once and then sends a follow or, after confirmation, an
 * unfollow request.
 */
package com.branovel.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.branovel.R;
import com.branovel.adapters.FollowItem;
import com.branovel.adapters.FollowersAdapter;
import com.branovel.data.HistoryUser;
import com.branovel.data.InstagramApi;
import com.branovel.data.SessionPreferences;
import com.branovel.data.UserResponse;
import com.branovel.follow.IndexListener;
import com.branovel.follow.SelectionListener;
import com.google.gson.Gson;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class ViewLikesActivity extends AppCompatActivity implements View.OnTouchListener {


    /**
     * Set only in followers or following mode; the likers URL uses the "imgId" extra instead.
     */
    private String userId;
    private String myUserId;
    private boolean fromFollowing;
    /**
     * True only in following mode when the shown user is the stored session user; copied into
     * every FollowItem.
     */
    private boolean isSelf;
    private boolean fromFollowers;

    /**
     * The adapter holds this same list object, so loads clear and refill it in place rather than
     * replacing it.
     */
    ArrayList<FollowItem> likers;
    FollowersAdapter adapter;
    RecyclerView recyclerView;

    LinearLayoutManager layoutManager;

    SwipeRefreshLayout swipeLayout;

    protected Handler handler;

    SmoothProgressBar progressBar;
    /**
     * Entrance offset: the layout starts one full screen height below its place.
     */
    private int screenHeight;
    /**
     * Layout y and height captured at ACTION_DOWN; a quarter of initialHeight is the distance that
     * triggers dismissal.
     */
    private int startTop = 0;
    private int initialHeight;
    /**
     * Set when a slide-out starts and never cleared, so all later moves are ignored while the
     * activity finishes.
     */
    private boolean animating = false;

    private boolean draggingUp = false;
    private boolean draggingDown = false;
    private int lastRawY = 0;

    /**
     * Uses isDestroyed on API 17 and above and falls back to isFinishing below; lets responses
     * arriving after the screen is gone be dropped.
     */
    private boolean isActivityGone() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return isDestroyed();
        } else {
            return isFinishing();
        }
    }



    /**
     * The URL check tests fromFollowing before fromFollowers, so with both flags set the following
     * list loads while onCreate titles the screen "Followers". The request is sent asynchronously
     * through the app's cookie client, and the progress bar shown here is hidden only on a
     * successful load.
     */
    void loadLikers() {
        progressBar.setVisibility(View.VISIBLE);

        MyApplication.getSharedInstance().getCookieHttpClient()
                .newCall(
                        InstagramApi.instance.withHeaders(new Request.Builder()
                                .url(fromFollowing ? InstagramApi.instance.followingUrl(userId) : fromFollowers
                                        ? InstagramApi.instance.followersUrl(userId)
                                        : InstagramApi.instance.mediaLikersUrl(getIntent().getStringExtra("imgId")))
                                .get()
                                .build())
                ).enqueue(new LikersCallback());
    }

    /**
     * Moves the layout from its current y to minus its own height, fully above the screen, over
     * 300 ms; e.g. height 1600 from y -410 ends at -1600, then the listener finishes the activity.
     */
    public void slideOutTop (int startY){
        animating = true;
        ObjectAnimator animation = ObjectAnimator.ofFloat(swipeLayout,
                "y",
                startY,
                -swipeLayout.getHeight());
        animation.setDuration(300);
        animation.addListener(new SlideTopListener(this));
        animation.start();
    }

    /**
     * Targets the display height plus the layout height so the layout ends entirely below the
     * screen before the activity finishes.
     */
    public void slideOutBottom (int startY){
        animating = true;
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int y = size.y;
        ObjectAnimator animation = ObjectAnimator.ofFloat(swipeLayout,
                "y",
                startY,
                y + swipeLayout.getHeight());
        animation.setDuration(300);
        animation.addListener(new SlideBottomListener(this));
        animation.start();
    }

    /**
     * Scale is reset to 1 about a top-left pivot while the layout rises from one screen height
     * below to its place over 570 ms, overshooting a little; a ViewPropertyAnimator starts on its
     * own.
     */
    public void animateEntrance() {
        swipeLayout.setPivotX(0.0f);
        swipeLayout.setPivotY(0.0f);
        swipeLayout.setTranslationX(0.0f);
        swipeLayout.setTranslationY(screenHeight);
        swipeLayout.animate()
                .setDuration(570)
                .scaleX(1.0f)
                .scaleY(1.0f)
                .translationX(0.0f)
                .translationY(0.0f)
                .setInterpolator(new OvershootInterpolator(1.5f));
    }

    @Override
    public void onBackPressed() {
        // The background is cleared before finishing.
        swipeLayout.setBackgroundColor(Color.TRANSPARENT);
        finish();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        setContentView(R.layout.activity_view_likes);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;

        progressBar = findViewById(R.id.google_now);

        recyclerView = findViewById(R.id.recycleView);

        swipeLayout = findViewById(R.id.main_layout);

        swipeLayout.setOnTouchListener(this);

        swipeLayout.setOnRefreshListener(new RefreshListener(this));

        // The entrance runs only on a fresh start, not after a restore, and waits for the first
        // pre-draw so the layout is measured.
        if (savedInstanceState == null) {
            swipeLayout.getViewTreeObserver().addOnPreDrawListener(new PreDrawListener(this));
        }
        fromFollowers  = getIntent().getBooleanExtra("fromFollowers", false);

        fromFollowing = getIntent().getBooleanExtra("fromFollowing", false);


        // Title and user id are set only for the two list modes; in likers mode the layout's title
        // is left as it is.
        if(fromFollowers){
            userId = getIntent().getStringExtra("userId");
            ((TextView) findViewById(R.id.tvTitle)).setText("Followers");

        }else if(fromFollowing){
            userId = getIntent().getStringExtra("userId");
            myUserId = new SessionPreferences(getApplicationContext()).getId();
            isSelf = userId.equals(myUserId);
            ((TextView) findViewById(R.id.tvTitle)).setText("Following");

        }

        handler = new Handler();
        likers = new ArrayList<>();

        // The response reaches the UI only through runOnUiThread, which runs after onCreate
        // returns, so the adapter set below is in place when showLikers uses it.
        loadLikers();

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(layoutManager);

        adapter = new FollowersAdapter(this, likers);
        adapter.setUserClickListener(new LikerTapHandler());
        adapter.setFollowClickListener(new LikerActionHandler());
        recyclerView.setAdapter(adapter);

    }

    /**
     * Finishes the activity when the upward slide ends; a cancelled animation does not finish it.
     */
    class SlideTopListener implements Animator.AnimatorListener{
        final ViewLikesActivity activity;
        SlideTopListener(ViewLikesActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            activity.finish();
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }
    /**
     * Same as SlideTopListener, for the downward slide.
     */
    class SlideBottomListener implements Animator.AnimatorListener{
        final ViewLikesActivity activity;
        SlideBottomListener(ViewLikesActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            activity.finish();
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }
    /**
     * Returns true for every event, so the layout consumes the whole gesture, including the
     * ACTION_DOWN that starts it.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        int rawY = (int)event.getRawY();

        switch (event.getAction() & MotionEvent.ACTION_MASK){
            case MotionEvent.ACTION_DOWN:
                initialHeight = swipeLayout.getHeight();
                lastRawY = rawY;
                startTop = (int) swipeLayout.getY();
                // Transparent while dragging, so what lies behind shows through the moved layout.
                swipeLayout.setBackgroundColor(Color.TRANSPARENT);
                break;

            // Both drag flags can be set in one gesture. Release snaps y back to 0 and restores the
            // captured height. After a downward move it also restores the black background.
            case MotionEvent.ACTION_UP:
                if(draggingUp){
                    swipeLayout.setY(0);
                    swipeLayout.getLayoutParams().height = initialHeight;
                    swipeLayout.requestLayout();
                    draggingUp = false;
                }
                if(draggingDown){
                    swipeLayout.setY(0);
                    swipeLayout.setBackgroundColor(Color.BLACK);
                    swipeLayout.getLayoutParams().height = initialHeight;
                    swipeLayout.requestLayout();
                    draggingDown = false;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if(!animating){
                    int currentY = (int) swipeLayout.getY();
                    // Raw Y falling means the finger moved up. The delta rawY - lastRawY is then
                    // negative, so height grows and y falls by the same amount, keeping the bottom
                    // edge fixed.
                    if (lastRawY > rawY) {
                        // going up

                        if(!draggingUp)draggingUp= true;

                        // Example: initialHeight 1600, startTop 0; the drag follows the finger
                        // until y passes -400, then the layout slides out upward.
                        if(swipeLayout.getHeight() < initialHeight || startTop - currentY <= (initialHeight/4)){
                            swipeLayout.getLayoutParams().height = swipeLayout.getHeight() - (rawY - lastRawY);
                            swipeLayout.requestLayout();
                            swipeLayout.setY(swipeLayout.getY() + (rawY - lastRawY));
                        }else{
                            slideOutTop(currentY);
                            // Leaving here skips the lastRawY update; animating is already true,
                            // so later moves are ignored anyway.
                            break;
                        }
                    } else {
                        // going down
                        if(!draggingDown) draggingDown = true;

                        // Moving down raises y and shrinks height by the same delta, so the bottom
                        // edge stays put; e.g. with initialHeight 1600, a move past 400 pixels
                        // from startTop in either direction starts the downward slide.
                        if(Math.abs(startTop - currentY) <= (initialHeight/4)) {
                            swipeLayout.setY(swipeLayout.getY() + (rawY - lastRawY));
                            swipeLayout.getLayoutParams().height = swipeLayout.getHeight() - (rawY - lastRawY);
                            swipeLayout.requestLayout();
                        }else{
                            slideOutBottom(currentY);
                            break;
                        }
                    }
                    // Each move is measured from the previous event, not from ACTION_DOWN.
                    lastRawY = rawY;
                }
                break;
        }
        return true;

    }

    class LikersCallback implements Callback {

        /**
         * A null response closes the screen with a toast; otherwise the list is rebuilt, and a
         * null user list leaves it empty. The refresh spinner is stopped in both cases.
         */
        private void showLikers(final UserResponse userResponse) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    swipeLayout.setRefreshing(false);
                    if (userResponse == null) {
                        Toast.makeText(getApplicationContext(), "No likers", Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }

                    likers.clear();

                    if (userResponse.getUsers() != null) {
                        for (HistoryUser user : userResponse.getUsers()) {
                            FollowItem followItem = new FollowItem(user.getProfilePicUrl(), user.getUsername(), user.getFullName(), isSelf, user.id);
                            likers.add(followItem);
                        }
                    }
                    adapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);

                }
            });
        }

        class ShowConnectionErrorRunnable implements Runnable {
            @Override
            public void run() {
                // Used for network failures: shows a toast and closes the screen, leaving the
                // refresh spinner as it is.
                Toast.makeText(getApplicationContext(), "Check your connection and Try again", Toast.LENGTH_SHORT).show();
                finish();
            }
        }

        class ShowFailureRunnable implements Runnable {
            @Override
            public void run() {
                // Used when reading or parsing the body throws; it stops the spinner before
                // closing.
                swipeLayout.setRefreshing(false);
                Toast.makeText(ViewLikesActivity.this,"Failed to get likers, Try again",Toast.LENGTH_SHORT).show();
                finish();
            }
        }

        @Override
        public void onFailure(Call call, IOException e) {
            runOnUiThread(new ShowConnectionErrorRunnable());
        }

        @Override
        public void onResponse(Call call, Response response) {
            // Responses for a destroyed or finishing activity are dropped before any parsing.
            if (isActivityGone()) return;

            // Any exception from reading or parsing the body, not only a JSON error, ends in the
            // failure toast.
            try {
                Gson gson = new Gson();
                UserResponse userResponse = gson.fromJson(response.body().string(), UserResponse.class);
                showLikers(userResponse);
            } catch (Exception e) {
                runOnUiThread(new ShowFailureRunnable());
            }
        }
    }

    /**
     * Pull-to-refresh reissues the same request; the current rows stay until the new response
     * clears them.
     */
    class RefreshListener implements SwipeRefreshLayout.OnRefreshListener{
        final ViewLikesActivity activity;
        RefreshListener(ViewLikesActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onRefresh() {
            activity.loadLikers();
        }
    }

    /**
     * Removes itself so the entrance runs once; returning true lets the frame draw.
     */
    class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
        final ViewLikesActivity activity;
        PreDrawListener(ViewLikesActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onPreDraw() {
            activity.swipeLayout.getViewTreeObserver().removeOnPreDrawListener(this);
            activity.animateEntrance();
            return true;
        }
    }


    /**
     * onPositionSelected looks the id up in likers at the given index, and onUserIdSelected takes
     * it as given; both open the same profile screen.
     */
    class LikerTapHandler implements SelectionListener {
        @Override
        public void onPositionSelected(int position) {
            String userId = likers.get(position).getUserId();
            Intent intent = new Intent(getApplicationContext(), ProfileInfoProgram.class);
            intent.putExtra("userId", userId);
            intent.putExtra("fromDetails", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        @Override
        public void onUserIdSelected(String userId) {
            Intent intent = new Intent(getApplicationContext(), ProfileInfoProgram.class);
            intent.putExtra("userId", userId);
            intent.putExtra("fromDetails", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    class CancelDialogListener implements DialogInterface.OnClickListener{
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    class LikerActionHandler implements IndexListener {

        /**
         * The response is closed only to release it; failures and status codes are ignored.
         */
        class FollowCallback implements Callback {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        }

        @Override
        public void onSelected(final int position) {
            final String userId = likers.get(position).getUserId();
            // Follow state flips and redraws before the request. Both callbacks only close the
            // answer, so the row keeps the new state whatever the server replies.
            if (!likers.get(position).isFollowing()) {
                likers.get(position).setFollowing(true);
                 adapter.notifyDataSetChanged();
                InstagramApi.instance.follow(userId, new FollowCallback());
            } else {
                // Unfollowing asks first; the row changes only if the positive button is pressed.
                AlertDialog.Builder builder = new AlertDialog.Builder(ViewLikesActivity.this,R.style.CustomAlertDialogTheme);

                final String userName = likers.get(position).getUserName();
                builder.setTitle("Confirm");
                builder.setMessage("Unfollow @" + userName + "?");

                builder.setPositiveButton("Unfollow", new DialogInterface.OnClickListener() {

                    class UnfollowCallback implements Callback {
                        @Override
                        public void onFailure(Call call, IOException e) {
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            response.close();
                        }
                    }

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // position was captured when the button was tapped and is read again only
                        // when Unfollow is pressed.
                        likers.get(position).setFollowing(false);
                        adapter.notifyDataSetChanged();

                        InstagramApi.instance.unfollow(userId, new UnfollowCallback());
                    }
                });
                builder.setNegativeButton("Cancel", new CancelDialogListener());

                builder.create().show();

            }
        }
    }

}
