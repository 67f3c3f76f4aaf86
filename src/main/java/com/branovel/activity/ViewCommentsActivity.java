/*
 * Shows the comments of one media item in a sheet the user can drag away, and lets the user post
 * new comments. loadComments fetches pages over HTTP, and its callbacks move the results to the
 * main thread, where they fill the comments list that the adapter displays. A scroll listener
 * appends a null loading row and asks for the next page with the saved cursor. onTouch moves and
 * resizes the SwipeRefreshLayout as the finger drags, and past a quarter of its height it starts a
 * slide animation that ends in finish(), which returns the number of server-accepted comments to
 * the caller.
 */
package com.branovel.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.branovel.R;
import com.branovel.adapters.CommentsAdapter;
import com.branovel.follow.IndexListener;
import com.branovel.follow.SelectionListener;
import com.branovel.data.CommentResponse;
import com.branovel.data.Comment;
import com.branovel.data.CommentsPage;
import com.branovel.data.InstagramApi;
import com.branovel.data.SessionPreferences;
import com.branovel.data.HistoryUser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Implements OnTouchListener so that onCreate can register the activity itself as the drag handler
 * of the sheet layout.
 */
public class ViewCommentsActivity extends AppCompatActivity implements View.OnTouchListener 
{

    EditText commentInput;
    Button submitButton;
    /**
     * mediaId comes from the "imgId" intent extra. nextCursor holds the next max id from the last
     * page handled and is sent as max_id on a load-more request.
     */
    String mediaId,  nextCursor;
    /**
     * The same list instance is handed to CommentsAdapter, so every change here must be followed
     * by an adapter notify call. While a page is loading it ends with one null entry that stands
     * for the loading row.
     */
    ArrayList<Comment> comments;
    RecyclerView recyclerView;
    CommentsAdapter adapter;
    protected  Handler handler;
    LinearLayoutManager layoutManager;
    SwipeRefreshLayout swipeRefreshLayout;
    SmoothProgressBar progressBar;
    /**
     * Counts only comments the server accepted. A comment shown locally after the response body
     * failed to read is not counted.
     */
    int addedCommentCount;

    /**
     * isLoadingMore blocks a second load-more until a page has been handled. hasMoreComments is
     * copied from the last page and stops paging once it is false.
     */
    private boolean isLoadingMore;
    private boolean hasMoreComments;
    private int last_visible_item, first_visible_item;
    /**
     * Added to the last visible position in the scroll listener's load-more test.
     */
    private int prefetchCount = 5;


    // Height of the layout when the touch started, the last touch position and the layout's Y when the touch started
    private int originalLayoutHeight;
    /**
     * Raw screen Y of the previous touch event. Each MOVE measures its step against this value and
     * then updates it.
     */
    private int lastTouchY = 0;
    private int initialLayoutY = 0;

    // Boolean variable to check if dismissal is in progress
    private boolean isDismissInProgress = false;

    // Boolean variables to track the previous movement direction
    private boolean isDraggingUp = false;
    /**
     * Set on the first move in each direction and read on ACTION_UP to pick the restore step. Both
     * can be true after a gesture that reversed direction.
     */
    private boolean isDraggingDown = false;

    /**
     * Full display height in pixels, read in onCreate. The entrance animation uses it as its
     * starting offset.
     */
    private int screenHeight;
    /**
     * isDestroyed exists only from API 17. Older devices fall back to isFinishing. The HTTP
     * callbacks use this check to skip work once the activity is gone.
     */
    private boolean isDestroyedOrFinishing() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if(isDestroyed()){
                result = true;
            }
        } else {
            if(isFinishing()){
                result = true;
            }
        }
        return  result;
    }


    /**
     * With loadMore false it fetches the first page, shows the progress bar and replaces the list.
     * With true it fetches the page after nextCursor and appends it. The call runs asynchronously
     * on the shared cookie client, and the callbacks arrive on a background thread, so every view
     * change is wrapped in runOnUiThread.
     */
    void loadComments(final boolean loadMore)
    {
        if(!loadMore)progressBar.setVisibility(View.VISIBLE);
        // For example, with loadMore true the URL becomes mediaCommentsUrl(mediaId) followed by
        // "?max_id=" and the URL-encoded cursor. A first load uses the bare URL.
        String commentsEndpoint = InstagramApi.instance.mediaCommentsUrl(mediaId) +  (loadMore ?
                "?max_id=" + InstagramApi.instance.urlEncode(nextCursor) : "");
        Request request = InstagramApi.instance.withHeaders(new Request.Builder().url(commentsEndpoint).get().build());
        MyApplication.getSharedInstance().getCookieHttpClient()
                .newCall( request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {

                        // Any network failure shows a toast and closes the screen, even when only
                        // a later page failed.
                        ViewCommentsActivity.this.runOnUiThread(new ConnectionFailedRunnable());

                    }

                    @Override
                    public void onResponse(@NonNull Call call,@NonNull Response response) {
                        // Once the activity is gone, the body is not read and nothing is posted to
                        // the UI.
                        if (!isDestroyedOrFinishing()){
                            try {
                                // The response to this call contains a page of comments
                                String commentsJson = response.body().string();

                                // Gson returns null for an empty body. handleCommentsPage treats
                                // that null as "No Comments".
                                CommentsPage commentsPage = new Gson().fromJson(commentsJson, CommentsPage.class);
                                handleCommentsPage(commentsPage);
                            } catch (IOException | JsonSyntaxException e) {
                                e.printStackTrace();
                                // A read error or malformed JSON also ends the screen, through
                                // FetchFailedRunnable.
                                runOnUiThread(new FetchFailedRunnable());
                            }

                        }
                    }

                    private void handleCommentsPage(final CommentsPage commentsPage)
                    {
                        ViewCommentsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Stops the pull-to-refresh spinner on every outcome, including
                                // the null-page path that closes the screen.
                                swipeRefreshLayout.setRefreshing(false);
                                if(commentsPage == null)
                                {
                                    Toast.makeText(getApplicationContext(), "No Comments", Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                                else {
                                    if (loadMore) {
                                        // On a load-more the last element is the null loading row
                                        // that the scroll listener appends before calling
                                        // loadComments(true). A refresh that answered first has
                                        // replaced the list and its loading row, so this page
                                        // belongs to the old list and is dropped.
                                        if (comments.isEmpty() || comments.get(comments.size() - 1) != null) return;
                                        comments.remove(comments.size() - 1);
                                        adapter.notifyItemRemoved(comments.size());
                                    } else {
                                        // A refresh drops all old entries, including any loading
                                        // row that is still pending.
                                        comments.clear();
                                    }

                                    // The cursor and the more flag are replaced even when the page
                                    // carries no comment list, so paging state always follows the
                                    // latest page.
                                    nextCursor = commentsPage.getNextMaxId();
                                    hasMoreComments = commentsPage.isHasMoreComments();
                                    ArrayList<Comment> toAdd = new ArrayList<>();
                                    if(commentsPage.getComments() != null) {
                                        for (Comment comment : commentsPage.getComments()) {
                                            toAdd.add(comment);
                                        }
                                        // Each page is reversed before it is appended. A page the
                                        // server lists as a, b, c is shown as c, b, a after the
                                        // existing items.
                                        Collections.reverse(toAdd);
                                        comments.addAll(toAdd);
                                        // Gives the adapter the same list instance again after the
                                        // append.
                                        adapter.setComments(comments);
                                    }
                                    if(!loadMore)progressBar.setVisibility(View.GONE);
                                    // Clears the load-more guard so the next scroll can request
                                    // another page.
                                    isLoadingMore = false;
                                }
                            }
                        });

                    }
                    // Runs on the main thread after a network failure. It closes the activity,
                    // which still reports any comments added so far.
                    class ConnectionFailedRunnable implements Runnable
                    {

                        @Override
                        public void run() {
                            swipeRefreshLayout.setRefreshing(false);
                            Toast.makeText(getApplicationContext()
                                    , "Check your connection and Try again", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }

                    // Used when the body cannot be read or parsed. It toasts and closes like the
                    // connection failure.
                    class FetchFailedRunnable implements Runnable
                    {
                        @Override
                        public void run() {
                            swipeRefreshLayout.setRefreshing(false);
                            Toast.makeText(ViewCommentsActivity.this
                                    , "Failed to get comments, Try again", Toast.LENGTH_SHORT).show();
                            finish();

                        }
                    }
                });

    }


    /**
     * Every exit path goes through this override: back press, swipe dismiss and load failures.
     * setResult must run before super.finish so that the caller receives the "noOfCommentsAdded"
     * extra. With no added comments no result is set here.
     */
    @Override
    public void finish() {
        // Check if any comments were added
        if (addedCommentCount > 0) {
            // Set the result to RESULT_OK to indicate that comments were added
            Intent intent = new Intent();
            intent.putExtra("noOfCommentsAdded", addedCommentCount);
            setResult(Activity.RESULT_OK,intent);
        }

        super.finish();
    }

    public void animateSlideUpAndFinish(int originalY) {

        // Set before the animation starts, so MOVE events that arrive during the 300 ms do not
        // fight the animator.
        isDismissInProgress = true;
        // Animates from the current Y to minus the layout's height, which places its bottom edge
        // at the top of the screen.
        ObjectAnimator animator = ObjectAnimator.ofFloat(swipeRefreshLayout, "y", originalY, -swipeRefreshLayout.getHeight() );
        animator.setDuration(300); // Duration of the animation (in milliseconds)
        // Only onAnimationEnd acts. If the animation is cancelled, the activity stays open.
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Animation started
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Animation completed, finish the activity
                finish();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Animation canceled
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // Animation repeated
            }
        });
        animator.start();
    }

    public void animateSlideDownAndFinish(int originalY)
    {
        isDismissInProgress = true;

        // finish activity animation
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The end Y is the display height plus the view height, so the sheet ends fully below the
        // screen whatever its current size.
        int height = size.y;
        ObjectAnimator animator = ObjectAnimator.ofFloat(
                swipeRefreshLayout, "y",
                originalY, height + swipeRefreshLayout.getHeight());
        animator.setDuration(300);

        animator.addListener(new DismissAnimatorListener());

        animator.start();
    }

    /**
     * Finishes the activity once the slide-down ends. The other callbacks are empty.
     */
    class DismissAnimatorListener implements Animator.AnimatorListener
    {
        @Override
        public void onAnimationStart(Animator animator)
        {

        }

        @Override
        public void onAnimationEnd(Animator animator)
        {
            finish();
        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }

    }

    public void animateEntrance()
    {
        // The pivot is at the top-left. The scale factors are animated to 1 along with the
        // translation.
        swipeRefreshLayout.setPivotX(0);
        swipeRefreshLayout.setPivotY(0);
        swipeRefreshLayout.setTranslationX(0);
        // The sheet starts one screen height below its place and slides up over 570 ms. Overshoot
        // 1.5 carries it slightly past 0 before it settles.
        swipeRefreshLayout.setTranslationY(screenHeight);
        swipeRefreshLayout.animate().setDuration(570).scaleX(1).scaleY(1).translationX(0).translationY(0).setInterpolator(new OvershootInterpolator(1.5f));

    }


    @Override
    public void onBackPressed() {
        // Clears the sheet's background before finishing, the same change ACTION_DOWN makes at the
        // start of a drag.
        swipeRefreshLayout.setBackgroundColor(Color.TRANSPARENT);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen layout flag exists from API 16, so older devices keep the default layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // Set content view after setting the full screen layout flag
        setContentView(R.layout.activity_view_likes);

        // Get screen height
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Pixel height of the default display, stored for animateEntrance.
        screenHeight = displayMetrics.heightPixels;

        progressBar = findViewById(R.id.google_now);
        recyclerView = findViewById(R.id.recycleView);
        swipeRefreshLayout = findViewById(R.id.main_layout);
        swipeRefreshLayout.setOnRefreshListener(new RefreshListener());
        // The activity handles touch on the sheet. onTouch always returns true, so it consumes
        // every event it receives.
        swipeRefreshLayout.setOnTouchListener(this);
        submitButton = findViewById(R.id.bt_Comment);
        commentInput = findViewById(R.id.et_Comment);

        ((TextView)findViewById(R.id.tvTitle)).setText("Comments");
        // The entrance plays only on a fresh start. A screen recreated with saved state appears in
        // place.
        if(savedInstanceState==null)
        {
            // Play the entrance animation right before the layout is first drawn
            swipeRefreshLayout.getViewTreeObserver().addOnPreDrawListener(new EntranceDrawListener());


        }

        handler = new Handler();
        comments = new ArrayList<>();
        mediaId = getIntent().getStringExtra("imgId");
        // This runs before the adapter and layout manager exist. That works because results come
        // back on a background thread and are posted to the main thread, which runs them only
        // after onCreate returns.
        loadComments(false);


        layoutManager = new LinearLayoutManager(this);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter shares the comments list, which is why the callbacks notify it after each
        // change to the list.
        adapter = new CommentsAdapter(this, comments);
        adapter.setUserClickListener(new ProfileClickHandler());
        adapter.setLikeClickListener(new LikeClickHandler());

        recyclerView.setAdapter(adapter);
        // Installs the listener that appends a loading row and requests the next page.
        recyclerView.setOnScrollListener(new CommentsScrollListener());

        commentInput.addTextChangedListener(new CommentTextWatcher());
        submitButton.setOnClickListener(new SubmitClickListener());
        // Makes the comment input bar visible.
        findViewById(R.id.comment_layout).setVisibility(View.VISIBLE);
    }

    /**
     * Follows the raw screen Y of the finger. Each MOVE step changes the layout's Y and its height
     * by opposite amounts, so the top edge follows the finger while the bottom edge stays in
     * place.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int currentY = (int) event.getRawY();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Captured at touch start. The height is restored from this value when a drag is
                // released.
                originalLayoutHeight = swipeRefreshLayout.getHeight();
                lastTouchY = currentY;
                // Baseline for the dismiss distance that both MOVE branches check.
                initialLayoutY = (int) swipeRefreshLayout.getY();
                // The background stays transparent while dragging. ACTION_UP after a downward drag
                // sets it back to black.
                swipeRefreshLayout.setBackgroundColor(Color.TRANSPARENT);

                break;

            case MotionEvent.ACTION_UP:
                if (isDraggingUp) {
                    // If the view was dragged upwards, put it back, restore its original height and reset the flag
                    swipeRefreshLayout.setY(0);
                    swipeRefreshLayout.getLayoutParams().height = originalLayoutHeight;
                    swipeRefreshLayout.requestLayout();
                    isDraggingUp = false;
                }
                // If the view was dragged downwards, put it back and restore its original height
                if (isDraggingDown) {
                    swipeRefreshLayout.setY(0);
                    swipeRefreshLayout.setBackgroundColor(Color.BLACK);
                    swipeRefreshLayout.getLayoutParams().height = originalLayoutHeight;
                    swipeRefreshLayout.requestLayout();
                    isDraggingDown = false;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (!isDismissInProgress) {

                    int currentLayoutY = (int) swipeRefreshLayout.getY();
                    // Check if the current touch position is above the last touch position
                    if (lastTouchY > currentY) {
                        if (!isDraggingUp) {
                            // Remember that the view is being dragged upwards
                            isDraggingUp = true;
                        }
                        // An upward dismiss needs two things: the layout is at least as tall as at
                        // touch start, and its top has risen more than a quarter of the original
                        // height. With a height of 1600 and a start at Y 0, the slide-up begins
                        // once the layout's Y passes -400. The break skips the lastTouchY update.
                        if (swipeRefreshLayout.getHeight() >= originalLayoutHeight && (initialLayoutY - currentLayoutY) > originalLayoutHeight / 4) {
                            animateSlideUpAndFinish(currentLayoutY);
                            break;
                        }else {
                            // Calculate the height change based on the drag distance
                            int heightChange = currentY - lastTouchY;
                            // Resize the layout by the drag distance
                            swipeRefreshLayout.getLayoutParams().height = swipeRefreshLayout.getHeight() - heightChange;
                            swipeRefreshLayout.requestLayout();
                            // Update the 'y' position of the view
                            swipeRefreshLayout.setY(swipeRefreshLayout.getY() + heightChange);
                        }
                    } else {
                        // This branch also takes events with no movement, where the step is 0 and
                        // nothing changes.
                        if (!isDraggingDown) {
                            isDraggingDown = true;
                        }
                        // The distance is the layout's movement, not the finger's. With an
                        // original height of 1600, the sheet dismisses once its Y is more than 400
                        // from where it started.
                        if (Math.abs(initialLayoutY - currentLayoutY) > originalLayoutHeight / 4) {
                            animateSlideDownAndFinish(currentLayoutY);
                            break;
                        } else {
                            // Calculate the height change based on the drag distance
                            int heightChange = currentY - lastTouchY;
                            // Move the top edge of the view by the drag distance
                            swipeRefreshLayout.setY(swipeRefreshLayout.getY() + heightChange);
                            // Resize the layout by the drag distance
                            swipeRefreshLayout.getLayoutParams().height = swipeRefreshLayout.getHeight() - heightChange;
                            swipeRefreshLayout.requestLayout();
                        }
                    }
                    // Updated after each step so that the next MOVE measures only the new
                    // movement.
                    lastTouchY = currentY;
                }
                break;
        }
        return true;
    }

    class RefreshListener implements SwipeRefreshLayout.OnRefreshListener
    {
        @Override
        public void onRefresh()
        {
            // Shows the bar and reloads the first page, which clears the list when it arrives.
            progressBar.setVisibility(View.VISIBLE);
            loadComments(false);
        }
    }

    class EntranceDrawListener implements ViewTreeObserver.OnPreDrawListener
    {
        @Override
        public boolean onPreDraw()
        {
            // Removes itself so the entrance runs once. Returning true lets the frame draw.
            swipeRefreshLayout.getViewTreeObserver().removeOnPreDrawListener(this);
            animateEntrance();
            return true;
        }
    }


    class LikeClickHandler implements IndexListener
    {

        @Override
        public void onSelected(int position) {

            // The position indexes the shared list, which is the list the adapter shows.
            Comment comment = comments.get(position);
            String commentId = comment.getPk();
            boolean  hasLiked = comment.isHasLikedComment();
            comment.setHasLikedComment(hasLiked);
            // Sends the comment's current liked state, the media id and the comment's pk to
            // InstagramApi.setCommentLike with a LikeCallback.
            InstagramApi.instance.setCommentLike(hasLiked, mediaId, commentId, new LikeCallback());

        }
        class LikeCallback implements Callback
        {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) {

            }
        }
    }

    class ProfileClickHandler implements SelectionListener
    {
        @Override
        public void onPositionSelected(int position)
        {
            // The row position maps to the pk of the user who wrote that comment.
            String userId = comments.get(position).getUser().getPk();
            // Open ProfileInfoProgram activity
            Intent profileIntent = new Intent(getApplicationContext(), ProfileInfoProgram.class);
            profileIntent.putExtra("userId",userId);
            profileIntent.putExtra("fromDetails",true);
            // The profile screen gets the user id plus "fromDetails" set to true. CLEAR_TOP
            // removes any activities above an existing profile instance in the task.
            profileIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(profileIntent);
        }

        @Override
        public void onUserIdSelected(String userId)
        {
            // Open ProfileInfoProgram activity
            Intent profileIntent = new Intent(getApplicationContext(), ProfileInfoProgram.class);
            profileIntent.putExtra("userId",userId);
            profileIntent.putExtra("fromDetails",true);
            profileIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(profileIntent);
        }
    }



    class SubmitClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // Whitespace-only input is rejected, because the length is checked after trimming.
            if(commentInput.getText().toString().trim().length() <1)
            {
                Toast.makeText(ViewCommentsActivity.this, "Please enter comment text first", Toast.LENGTH_SHORT).show();
                return;
            }
            // The untrimmed text is posted. The callback keeps its own copy because the field is
            // cleared on the next line.
            InstagramApi.instance.postComment(mediaId, commentInput.getText().toString(), new PostCommentCallback(commentInput.getText().toString()));
            commentInput.setText("");
            commentInput.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the soft keyboard, using the comment bar's window token.
            imm.hideSoftInputFromWindow((findViewById(R.id.comment_layout).getWindowToken()), 0);


        }
        class PostCommentCallback implements Callback
        {
            // Text that was posted; the input field is cleared before the response arrives
            private final String commentText;

            PostCommentCallback(String commentText) {
                this.commentText = commentText;
            }

            @Override
            public void onFailure(Call call, final IOException e) {
                ViewCommentsActivity.this.runOnUiThread(new PostFailedRunnable());
            }



            @Override
            public void onResponse(Call call, final Response response) {

                // No list or adapter changes are made after the activity is gone.
                if (!isDestroyedOrFinishing()){
                    try {
                        // Returns without any message if the views or the list are not set up.
                        if(comments == null ||recyclerView ==null || adapter == null) return;

                        CommentResponse commentResponse = new Gson().fromJson(response.body().string(), CommentResponse.class);
                        // Any other status shows the server's feedback message, if there is one,
                        // and adds nothing. An empty body (null from Gson) counts as a failed post.
                        if (commentResponse == null) {
                            runOnUiThread(new PostFailedRunnable());
                        } else if (commentResponse.getStatus().equals("ok")) {
                            // If successful
                            Comment comment = commentResponse.getComment();
                            // The new comment starts with a like count of 0 before it is shown.
                            comment.setCommentLikeCount(0);
                            runOnUiThread(new NotifyPostedCommentRunnable(comment));



                        } else if(commentResponse.getFeedbackMessage() != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ViewCommentsActivity.this, "" + commentResponse.getFeedbackMessage(), Toast.LENGTH_LONG).show();

                                }
                            });
                        }
                    } catch (IOException e) {
                        e.printStackTrace();

                        // Show the comment locally only
                        Comment comment = new Comment();
                        SessionPreferences sp = new SessionPreferences(ViewCommentsActivity.this);
                        comment.setUser(new HistoryUser(sp.getUsername(), sp.getImageUrl(), sp.getName(), sp.getId()));
                        comment.setText(commentText);
                        comment.setCommentLikeCount(0);
                        runOnUiThread(new NotifyLocalCommentRunnable(comment));

                    } catch (JsonSyntaxException e) {
                        // A body that is not JSON, such as an error page, also reports a failed post.
                        runOnUiThread(new PostFailedRunnable());
                    }
                }
            }

            /** Adds the comment on the main thread, right before the adapter is told. */
            class NotifyPostedCommentRunnable implements Runnable {
                private final Comment comment;

                NotifyPostedCommentRunnable(Comment comment) {
                    this.comment = comment;
                }

                @Override
                public void run() {
                    // Index 0 puts the new comment at the top. Counting it here makes finish()
                    // report it to the caller.
                    comments.add(0, comment);
                    addedCommentCount++;
                    recyclerView.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
                    try
                    {
                        // If notifying a single insert throws, the adapter is fully refreshed
                        // instead.
                        adapter.notifyItemInserted(0);
                    }
                    catch (Exception err)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            class NotifyLocalCommentRunnable implements Runnable {
                private final Comment comment;

                NotifyLocalCommentRunnable(Comment comment) {
                    this.comment = comment;
                }

                @Override
                public void run() {
                    // Same insert as for a posted comment, but the local copy is not counted.
                    comments.add(0, comment);
                    recyclerView.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
                    try
                    {
                        adapter.notifyItemInserted(0);
                    }
                    catch (Exception err)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            class PostFailedRunnable implements Runnable {
                @Override
                public void run() {

                    // Only a toast. The input was already cleared, so the text is not restored.
                    Toast.makeText(ViewCommentsActivity.this, "Failed to post comment, Check internet connection"
                            , Toast.LENGTH_SHORT).show();
                }
            }

        }
    }

    class CommentsScrollListener extends RecyclerView.OnScrollListener
    {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
            super.onScrolled(recyclerView, dx, dy);

            // Positions are read on every scroll callback, before the load-more test.
            first_visible_item = layoutManager.findFirstVisibleItemPosition();
            last_visible_item = layoutManager.findLastVisibleItemPosition();


            //If not already loading more and there are more comments to load
            if(!isLoadingMore && first_visible_item <= last_visible_item + prefetchCount && hasMoreComments)
            {
                // Set before the request so that further scroll callbacks do not add a second
                // loading row.
                isLoadingMore = true;

                // Null item stands for the loading row at the end of the list
                comments.add(null);
                // Notifies the insert at the new last index, where the loading row sits.
                adapter.notifyItemInserted(comments.size() - 1);
                // handleCommentsPage removes this null row when the page arrives, or drops the
                // page if a refresh has already replaced the list.
                loadComments(true);
            }
        }
    }

    class CommentTextWatcher implements TextWatcher
    {
        @Override
        public void afterTextChanged(Editable editable) {

        }
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {
            // The submit button is hidden while the input is blank and shown as soon as it holds
            // any non-space text.
            submitButton.setVisibility(commentInput.getText().toString().trim().equals("") ? View.GONE : View.VISIBLE);
        }
    }
}
