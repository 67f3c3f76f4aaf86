/*
 * Drives a three-tab search screen for users, hashtags and places. Typing shows a "search for ..."
 * button, and tapping it or pressing the keyboard's search key sends an HTTP GET through the
 * shared OkHttp client. The callback parses the JSON with Gson on the network thread, then moves
 * to the UI thread to replace the matching list and show its recycler. With no query, each tab
 * shows its saved history instead, read from HistoryDatabase on a background thread and shown
 * newest first. The isHashtagMode and isPlaceMode flags choose which list, adapter and request
 * each action uses, and tapping a result saves it to history and opens a detail activity.
 */
package com.branovel.collections;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.branovel.R;
import com.branovel.activity.HashTagImagesProgram;
import com.branovel.activity.InitialProgram;
import com.branovel.activity.MyApplication;
import com.branovel.activity.ProfileInfoProgram;
import com.branovel.adapters.AdapterListeners;
import com.branovel.adapters.HashtagAdapter;
import com.branovel.adapters.HashtagsAdapter;
import com.branovel.adapters.UserSearchAdapter;
import com.branovel.data.AppUtils;
import com.branovel.data.HashTagItem;
import com.branovel.data.HashTagResponse;
import com.branovel.data.Hashtag;
import com.branovel.data.HistoryDatabase;
import com.branovel.data.HistoryUser;
import com.branovel.data.InstagramApi;
import com.branovel.data.PlaceResponse;
import com.branovel.data.UserResponse;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class SearchFragment extends Fragment implements TextWatcher, View.OnClickListener, AdapterListeners.OnItemClickListener {
    /**
     * Set in onCreate, so it refers to the fragment instance created most recently.
     */
    public static SearchFragment instance;
    /**
     * Static, so it is shared by every instance of this fragment. The user adapter and onItemClick
     * index whatever list this field currently references, so a reassignment must be followed by
     * setUsers.
     */
    public static ArrayList<HistoryUser> userList = new ArrayList<>();
    /**
     * Counts hashtag responses in a row whose body could not be read or parsed. Each successful
     * parse resets it to 0, and ParseRetry stops retrying on the fourth failure in a row.
     */
    int hashtagParseRetries;
    RecyclerView userRecycler;
    FrameLayout searchButtonLayout;
    TextView searchLabel;
    UserSearchAdapter userAdapter;
    HashtagsAdapter hashtagAdapter;
    HashtagAdapter placeAdapter;
    EditText searchEdit;
    ImageButton closeButton;
    Button usersTab;
    Button hashtagsTab;
    Button locationTab;
    /**
     * Together with isPlaceMode this selects the active tab. Each tab handler in onClick sets
     * exactly one of the two flags true, or both false for the user tab. Both start false, so the
     * user tab is the default.
     */
    boolean isHashtagMode;
    boolean hasMore;
    boolean isPlaceMode;
    /**
     * Created once in onCreateView. The history tasks read from it on background threads, while
     * the click listeners and ClearHistoryListener write to it on the UI thread.
     */
    HistoryDatabase historyDatabase;
    /**
     * Made visible when a request starts. It is hidden when a show method displays results or when
     * a retry chain gives up.
     */
    SmoothProgressBar progressBar;
    String nextCursor;
    int userParseRetries;
    int placeParseRetries;
    /**
     * The failure counters track network failures in a row for each kind. Any response that
     * arrives resets the matching counter to 0. A chain that gives up after its fourth failure
     * also resets it.
     */
    int userFailureRetries;
    int hashtagFailureRetries;
    int placeFailureRetries;
    /**
     * Holds the latest non-empty text typed into the search field. It is null until the user
     * types, and the close button sets it to "". Every search and every retry sends the current
     * value, so a delayed retry uses whatever the field held last, not the text of the failed
     * request.
     */
    String query;
    /**
     * Application context captured in onCreate. It is used for the layout managers, toasts,
     * intents and HistoryDatabase.
     */
    private Context appContext;
    RecyclerView hashtagRecycler;
    RecyclerView placeRecycler;
    /**
     * Kept across onCreateView calls. The views, adapters and database are built only the first
     * time, and later calls return the same tree with its lists and state intact.
     */
    View rootView;
    /**
     * This list is replaced, not changed in place, by showHashtags and HashtagHistoryTask. Each
     * new list is passed to the adapter through setHashtags, and HashtagClickListener indexes
     * whatever list this field holds at click time.
     */
    ArrayList<HashTagItem> hashtagList = new ArrayList<>();
    ArrayList<Hashtag> placeList = new ArrayList<>();

    /**
     * Needs an attached activity.
     */
    public static void hideKeyboard(Activity activity, View view) {
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }

    /**
     * The URL comes from InstagramApi.instance.userSearchUrl, and withHeaders adds the headers
     * before the call is queued. The call is asynchronous, so this returns at once and the result
     * arrives in UserSearchCallback.
     */
    private void searchUsers(String text) {
        progressBar.setVisibility(View.VISIBLE);
        MyApplication.getInstance().getHttpClient()
                .newCall(InstagramApi.instance.withHeaders(new Request.Builder().url(InstagramApi.instance.userSearchUrl(text)).get().build()))
                .enqueue(new UserSearchCallback());
    }

    /**
     * Copies the results into a new list and points the static userList at it. Handing that same
     * reference to the adapter keeps onItemClick's positions in step with the rows on screen. It
     * also hides the search button and the other two recyclers.
     */
    private void showUsers(List<HistoryUser> list) {
        userList = new ArrayList<>(list);
        searchButtonLayout.setVisibility(View.GONE);
        userAdapter.setUsers(userList);
        userAdapter.notifyDataSetChanged();
        hashtagRecycler.setVisibility(View.GONE);
        placeRecycler.setVisibility(View.GONE);
        userRecycler.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Runs on AsyncTask's shared thread pool rather than the serial default executor, so history
     * loads can overlap. Each task writes its result into the fields in onPostExecute on the UI
     * thread.
     */
    private void loadUserHistory() {
        new UserHistoryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same request pattern as searchUsers, using placesSearchUrl, with the result handled by
     * PlaceSearchCallback.
     */
    private void searchPlaces(String text) {
        progressBar.setVisibility(View.VISIBLE);
        MyApplication.getInstance().getHttpClient()
                .newCall(InstagramApi.instance.withHeaders(new Request.Builder().url(InstagramApi.instance.placesSearchUrl(text)).get().build()))
                .enqueue(new PlaceSearchCallback());
    }

    /**
     * Same steps as showUsers for hashtags. It copies the list, gives the adapter the new
     * reference, and shows only the hashtag recycler.
     */
    private void showHashtags(List<HashTagItem> list) {
        searchButtonLayout.setVisibility(View.GONE);
        hashtagList = new ArrayList<>(list);
        hashtagAdapter.setHashtags(hashtagList);
        hashtagAdapter.notifyDataSetChanged();
        hashtagRecycler.setVisibility(View.VISIBLE);
        userRecycler.setVisibility(View.GONE);
        placeRecycler.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    private void loadPlaceHistory() {
        new PlaceHistoryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same request pattern as searchUsers, using tagSearchUrl, with the result handled by
     * HashtagSearchCallback.
     */
    private void searchHashtags(String text) {
        progressBar.setVisibility(View.VISIBLE);
        MyApplication.getInstance().getHttpClient()
                .newCall(InstagramApi.instance.withHeaders(new Request.Builder().url(InstagramApi.instance.tagSearchUrl(text)).get().build()))
                .enqueue(new HashtagSearchCallback());
    }

    /**
     * Same steps as showUsers for places. placeList gets the new copy, and PlaceClickListener
     * indexes this list.
     */
    private void showPlaces(List<Hashtag> list) {
        searchButtonLayout.setVisibility(View.GONE);
        placeList = new ArrayList<>(list);
        placeAdapter.setPlaces(placeList);
        placeAdapter.notifyDataSetChanged();
        placeRecycler.setVisibility(View.VISIBLE);
        hashtagRecycler.setVisibility(View.GONE);
        userRecycler.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    private void loadHashtagHistory() {
        new HashtagHistoryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Left empty because TextWatcher requires it. All the text handling is in onTextChanged.
     */
    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    /**
     * The dialog names the active tab: isPlaceMode is checked first, then isHashtagMode, and
     * otherwise Users. With no attached activity no dialog can be built, so a toast on the
     * application context is shown instead. Nothing happens if that context is also null.
     */
    public void showClearHistoryDialog() {
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(new StringBuilder().append("Are you sure want to clear ")
                    .append(isPlaceMode ? "Places" : isHashtagMode ? "Hashtags" : "Users").append(" history data?").toString());
            // ClearHistoryListener reads the mode flags when Clear is pressed, not when the dialog
            // is built.
            builder.setPositiveButton("Clear", new ClearHistoryListener());
            builder.setNegativeButton("Cancel", new CancelListener());
            builder.create().show();
        } else if (appContext != null) {
            Toast.makeText(appContext, "Something went wrong, Restart App!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called by userAdapter, which registers this fragment as its item click listener in
     * onCreateView.
     */
    @Override
    public void onItemClick(View view, int position) {
        // position indexes userList as it is at click time. The user is saved to history before the
        // profile opens.
        HistoryUser user = userList.get(position);
        historyDatabase.insertUser(user);
        // The id is turned into a String by concatenation, so ProfileInfoProgram always gets the
        // "userId" extra as text, whatever the type of user.id.
        Intent intent = new Intent(appContext, ProfileInfoProgram.class);
        intent.putExtra("userId", "" + user.id);
        intent.putExtra("fromSearch", true);
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the view id: the close button, the three tabs and the search button
        // layout. SearchActionListener also calls this with searchButtonLayout, so the keyboard's
        // search key follows the same path as the button.
        switch (view.getId()) {
            case R.id.btnClose:
                hideKeyboard(getActivity(), view);
                // The reset has to be explicit. setText("") fires onTextChanged with empty text,
                // and that path only toggles views and leaves query unchanged. Without this line,
                // a later tab switch would search the old text again.
                query = "";
                searchEdit.setText("");
                searchEdit.clearFocus();
                hashtagRecycler.setVisibility(View.GONE);
                userRecycler.setVisibility(View.GONE);
                placeRecycler.setVisibility(View.GONE);
                closeButton.setVisibility(View.GONE);
                // After clearing, the active tab shows its history again, loaded fresh from the
                // database.
                if (isHashtagMode) {
                    loadHashtagHistory();
                    return;
                } else if (isPlaceMode) {
                    loadPlaceHistory();
                    return;
                } else {
                    loadUserHistory();
                    return;
                }
            // Switching tabs reruns the current query in the new mode, or loads that tab's history
            // when there is no query. Only the tapped tab gets the search_tab_bottom background,
            // and the other two are cleared.
            case R.id.btnHashTags:
                searchEdit.setHint("Search for Tags");
                view.setBackgroundResource(R.drawable.search_tab_bottom);
                usersTab.setBackgroundDrawable(null);
                locationTab.setBackgroundDrawable(null);
                isHashtagMode = true;
                isPlaceMode = false;
                hashtagRecycler.setVisibility(View.VISIBLE);
                userRecycler.setVisibility(View.GONE);
                placeRecycler.setVisibility(View.GONE);
                if (query == null || query.length() <= 0) {
                    loadHashtagHistory();
                    return;
                } else {
                    searchHashtags(query);
                    return;
                }
            // Same as the hashtag tab, but sets place mode. Both flags are written, so the
            // previous mode never stays set.
            case R.id.btnLocation:
                searchEdit.setHint("Search for Places");
                view.setBackgroundResource(R.drawable.search_tab_bottom);
                hashtagsTab.setBackgroundDrawable(null);
                usersTab.setBackgroundDrawable(null);
                isHashtagMode = false;
                isPlaceMode = true;
                hashtagRecycler.setVisibility(View.GONE);
                userRecycler.setVisibility(View.GONE);
                placeRecycler.setVisibility(View.VISIBLE);
                if (query == null || query.length() <= 0) {
                    loadPlaceHistory();
                    return;
                } else {
                    searchPlaces(query);
                    return;
                }
            // Both flags false selects the user tab, the same state the fragment starts in.
            case R.id.btnUsers:
                searchEdit.setHint("Search for Users");
                view.setBackgroundResource(R.drawable.search_tab_bottom);
                hashtagsTab.setBackgroundDrawable(null);
                locationTab.setBackgroundDrawable(null);
                isHashtagMode = false;
                isPlaceMode = false;
                hashtagRecycler.setVisibility(View.GONE);
                placeRecycler.setVisibility(View.GONE);
                userRecycler.setVisibility(View.VISIBLE);
                if (query == null || query.length() <= 0) {
                    loadUserHistory();
                    return;
                } else {
                    searchUsers(query);
                    return;
                }
            // Handles both the button and the keyboard search action. The button is hidden
            // whatever the outcome. A null or empty query only shows a toast and sends no request.
            case R.id.flUserName:
                hideKeyboard(getActivity(), view);
                searchButtonLayout.setVisibility(View.GONE);
                if (query == null || query.length() <= 0) {
                    Toast.makeText(appContext, "Please enter value to search", Toast.LENGTH_SHORT).show();
                    return;
                } else if (isHashtagMode) {
                    searchHashtags(query);
                    return;
                } else if (isPlaceMode) {
                    searchPlaces(query);
                    return;
                } else {
                    searchUsers(query);
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // getActivity() is called before super.onCreate and used without a null check, so an
        // activity must be attached here.
        instance = this;
        appContext = getActivity().getApplicationContext();
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Everything below runs once per fragment instance. Later calls skip it and return the
        // cached rootView.
        if (rootView == null) {
            rootView = layoutInflater.inflate(R.layout.frag_search, viewGroup, false);
            progressBar = rootView.findViewById(R.id.google_now);
            searchEdit = rootView.findViewById(R.id.etSearch);
            searchEdit.setTypeface(AppUtils.typeface);
            // This fragment is the TextWatcher, so each edit in the field runs onTextChanged.
            searchEdit.addTextChangedListener(this);
            searchButtonLayout = rootView.findViewById(R.id.flUserName);
            searchButtonLayout.setOnClickListener(this);
            searchEdit.setOnEditorActionListener(new SearchActionListener());
            closeButton = rootView.findViewById(R.id.btnClose);
            closeButton.setOnClickListener(this);
            hashtagsTab = rootView.findViewById(R.id.btnHashTags);
            usersTab = rootView.findViewById(R.id.btnUsers);
            locationTab = rootView.findViewById(R.id.btnLocation);
            hashtagsTab.setOnClickListener(this);
            usersTab.setOnClickListener(this);
            locationTab.setOnClickListener(this);
            usersTab.setTypeface(AppUtils.typeface);
            hashtagsTab.setTypeface(AppUtils.typeface);
            locationTab.setTypeface(AppUtils.typeface);
            userRecycler = rootView.findViewById(R.id.lvListUser);
            userRecycler.setLayoutManager(new LinearLayoutManager(appContext));
            // Given the static userList as it is now. Later replacements of that field reach the
            // adapter only through setUsers.
            userAdapter = new UserSearchAdapter(getActivity(), userList);
            userAdapter.setItemClickListener(this);
            userRecycler.setAdapter(userAdapter);
            hashtagRecycler = rootView.findViewById(R.id.lvHashTag);
            hashtagRecycler.setLayoutManager(new LinearLayoutManager(appContext));
            hashtagAdapter = new HashtagsAdapter(getActivity(), hashtagList);
            hashtagAdapter.setClickListener(new HashtagClickListener());
            hashtagRecycler.setAdapter(hashtagAdapter);
            placeRecycler = rootView.findViewById(R.id.lvPlaces);
            placeRecycler.setLayoutManager(new LinearLayoutManager(appContext));
            placeAdapter = new HashtagAdapter(getActivity(), placeList);
            placeAdapter.setItemClickListener(new PlaceClickListener());
            placeRecycler.setAdapter(placeAdapter);
            searchLabel = rootView.findViewById(R.id.tvUserName);
            searchLabel.setTypeface(AppUtils.typeface);
            // Created before loadUserHistory, whose background step reads from it straight away.
            // The first history load is for the user tab, matching the default where both mode
            // flags are false.
            historyDatabase = new HistoryDatabase(appContext);
            loadUserHistory();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        // Sets up the host activity through its static instance. It sets the title, removes the
        // action bar elevation, hides select-all and the download button, and shows the
        // clear-history menu item. Any exception, such as a null action bar, is caught and
        // discarded, and super.onResume still runs.
        try {
            if (InitialProgram.instance != null) {
                InitialProgram.instance.setActionBarTitle("Search");
                InitialProgram.instance.getSupportActionBar().setElevation(0.0f);
                InitialProgram.instance.setSelectAllVisible(false);
                if (InitialProgram.instance.optionsMenu != null) {
                    InitialProgram.instance.optionsMenu.findItem(R.id.action_clear_history).setVisible(true);
                }
                InitialProgram.instance.setDownloadButtonVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        // Reverses the menu item and download button changes made in onResume. A null
        // InitialProgram.instance or optionsMenu throws here, and the catch discards it.
        try {
            InitialProgram.instance.optionsMenu.findItem(R.id.action_clear_history).setVisible(false);
            InitialProgram.instance.setDownloadButtonVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
        super.onStop();
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Non-empty text hides all three lists and shows the search button with a label for the
        // active mode. For example, typing "cat" on the hashtag tab shows "search for #cat". No
        // request is sent until the button or the search key is used.
        if (charSequence.length() > 0) {
            hashtagRecycler.setVisibility(View.GONE);
            userRecycler.setVisibility(View.GONE);
            placeRecycler.setVisibility(View.GONE);
            searchButtonLayout.setVisibility(View.VISIBLE);
            query = charSequence.toString();
            if (query.length() > 0) {
                searchButtonLayout.setVisibility(View.VISIBLE);
            } else {
                searchButtonLayout.setVisibility(View.GONE);
            }
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(isPlaceMode ? "search for " : !isHashtagMode ? "search for user " : "search for #");
            stringBuilder.append(query);
            searchLabel.setText(stringBuilder.toString());
            searchLabel.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
            return;
        }
        // Empty text leaves query at its last non-empty value. It only hides the close button and
        // label and brings back the active tab's list, so that list still holds its previous
        // contents.
        closeButton.setVisibility(View.GONE);
        if (isHashtagMode) {
            hashtagRecycler.setVisibility(View.VISIBLE);
            userRecycler.setVisibility(View.GONE);
            placeRecycler.setVisibility(View.GONE);
        } else if (isPlaceMode) {
            hashtagRecycler.setVisibility(View.GONE);
            userRecycler.setVisibility(View.GONE);
            placeRecycler.setVisibility(View.VISIBLE);
        } else {
            hashtagRecycler.setVisibility(View.GONE);
            userRecycler.setVisibility(View.VISIBLE);
            placeRecycler.setVisibility(View.GONE);
        }
        searchLabel.setVisibility(View.GONE);
    }

    // Retries up to three more times, one second apart, after a failed or unreadable response
    class HashtagSearchCallback implements Callback {
        @Override
        public void onFailure(Call call, IOException e) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new FailureRetry());
            }
        }

        @Override
        public void onResponse(Call call, Response response) {
            // Any response that arrives ends the network-failure chain, even if its body then
            // fails to parse.
            hashtagFailureRetries = 0;
            try {
                // If the body can't be read or isn't valid JSON for HashTagResponse, the catch
                // starts the parse retry chain. A null result, which Gson returns for an empty
                // body, is ignored and gets no retry.
                HashTagResponse hashTagResponse = new Gson().fromJson(response.body().string(), HashTagResponse.class);
                hashtagParseRetries = 0;
                if (hashTagResponse != null && getActivity() != null) {
                    // Parsing stays on the callback thread, and only the list swap in ShowResult
                    // runs on the UI thread, where views and adapters must be touched.
                    getActivity().runOnUiThread(new ShowResult(hashTagResponse));
                }
            } catch (IOException | JsonParseException e) {
                e.printStackTrace();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new ParseRetry());
                }
            }
        }

        /**
         * Carries one parsed response to the UI thread and hands its hashtags to showHashtags.
         */
        class ShowResult implements Runnable {
            final HashTagResponse hashTagResponse;

            ShowResult(HashTagResponse hashTagResponse) {
                this.hashTagResponse = hashTagResponse;
            }

            @Override
            public void run() {
                showHashtags(hashTagResponse.getHashtags());
            }
        }

        class ParseRetry implements Runnable {
            @Override
            public void run() {
                // Waits one second on the UI thread before Attempt decides whether to search
                // again.
                new Handler().postDelayed(new Attempt(), 1000L);
            }

            class Attempt implements Runnable {
                @Override
                public void run() {
                    // The counter is raised before the check. Starting from 0, the first three
                    // failures raise it to 1, 2 and 3 and each starts a new search. The fourth
                    // failure in a row raises it to 4 and shows the toast, so there are three
                    // retries in all.
                    hashtagParseRetries++;
                    if (hashtagParseRetries < 4) {
                        searchHashtags(query);
                        return;
                    }
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    if (appContext != null) {
                        Toast.makeText(appContext,
                                "No data received. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
        }

        /**
         * Same one-second delayed pattern as ParseRetry, but counted with hashtagFailureRetries.
         */
        class FailureRetry implements Runnable {
            @Override
            public void run() {
                new Handler().postDelayed(new Attempt(), 1000L);
            }

            class Attempt implements Runnable {
                @Override
                public void run() {
                    // For example, three network failures in a row trigger three retries and leave
                    // the counter at 3. A fourth failure raises it to 4, so the chain gives up,
                    // shows the toast and resets the counter.
                    hashtagFailureRetries++;
                    if (hashtagFailureRetries < 4) {
                        searchHashtags(query);
                        return;
                    }
                    // The chain gives up; the next search starts a new one.
                    hashtagFailureRetries = 0;
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    if (appContext != null) {
                        Toast.makeText(appContext,
                                "No data received. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
        }
    }

    /**
     * Same flow as HashtagSearchCallback, but it parses a PlaceResponse, uses the place counters
     * and ends in showPlaces.
     */
    class PlaceSearchCallback implements Callback {
        @Override
        public void onFailure(Call call, IOException e) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new FailureRetry());
            }
        }

        @Override
        public void onResponse(Call call, Response response) {
            // Any arriving response ends the place network-failure chain.
            placeFailureRetries = 0;
            try {
                // A read or JSON error goes to ParseRetry. A null parse result is ignored without
                // a retry.
                PlaceResponse placeResponse = new Gson().fromJson(response.body().string(), PlaceResponse.class);
                placeParseRetries = 0;
                if (placeResponse != null && getActivity() != null) {
                    getActivity().runOnUiThread(new ShowResult(placeResponse));
                }
            } catch (IOException | JsonParseException e) {
                e.printStackTrace();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new ParseRetry());
                }
            }
        }

        class ShowResult implements Runnable {
            final PlaceResponse placeResponse;

            ShowResult(PlaceResponse placeResponse) {
                this.placeResponse = placeResponse;
            }

            @Override
            public void run() {
                showPlaces(placeResponse.getPlaces());
            }
        }

        /**
         * Delays one second on the UI thread, then Attempt either searches the current query again
         * or gives up.
         */
        class ParseRetry implements Runnable {
            @Override
            public void run() {
                new Handler().postDelayed(new Attempt(), 1000L);
            }

            class Attempt implements Runnable {
                @Override
                public void run() {
                    // Gives up on the fourth parse failure in a row, after three retries. The
                    // counter resets only when a later response parses.
                    placeParseRetries++;
                    if (placeParseRetries < 4) {
                        searchPlaces(query);
                        return;
                    }
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    if (appContext != null) {
                        Toast.makeText(appContext,
                                "No data received. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
        }

        class FailureRetry implements Runnable {
            @Override
            public void run() {
                new Handler().postDelayed(new Attempt(), 1000L);
            }

            class Attempt implements Runnable {
                @Override
                public void run() {
                    // Counts network failures in a row for places. The fourth one stops the chain
                    // and resets the counter below.
                    placeFailureRetries++;
                    if (placeFailureRetries < 4) {
                        searchPlaces(query);
                        return;
                    }
                    // The chain gives up; the next search starts a new one.
                    placeFailureRetries = 0;
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    if (appContext != null) {
                        Toast.makeText(appContext,
                                "No data received. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
        }
    }

    /**
     * Same flow again for users. It also records the next cursor and the has-more flag from each
     * parsed response before handing the users to showUsers.
     */
    class UserSearchCallback implements Callback {
        @Override
        public void onFailure(Call call, IOException e) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new FailureRetry());
            }
        }

        @Override
        public void onResponse(Call call, Response response) {
            // Any arriving response ends the user network-failure chain.
            userFailureRetries = 0;
            try {
                UserResponse userResponse = new Gson().fromJson(response.body().string(), UserResponse.class);
                userParseRetries = 0;
                if (userResponse != null && getActivity() != null) {
                    // Written on the OkHttp thread before the hop to the UI thread.
                    nextCursor = userResponse.getNextCursor();
                    hasMore = userResponse.hasMore();
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new ShowResult(userResponse));
                    }
                }
            } catch (IOException | JsonParseException e) {
                e.printStackTrace();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new ParseRetry());
                }
            }
        }

        class ShowResult implements Runnable {
            final UserResponse userResponse;

            ShowResult(UserResponse userResponse) {
                this.userResponse = userResponse;
            }

            @Override
            public void run() {
                showUsers(userResponse.getUsers());
            }
        }

        class ParseRetry implements Runnable {
            @Override
            public void run() {
                new Handler().postDelayed(new Attempt(), 1000L);
            }

            class Attempt implements Runnable {
                @Override
                public void run() {
                    // The counter is raised before the check, so the fourth parse failure in a row
                    // gives up after three retries.
                    userParseRetries++;
                    if (userParseRetries < 4) {
                        searchUsers(query);
                        return;
                    }
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    if (appContext != null) {
                        Toast.makeText(appContext,
                                "No data received. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
        }

        class FailureRetry implements Runnable {
            @Override
            public void run() {
                new Handler().postDelayed(new Attempt(), 1000L);
            }

            class Attempt implements Runnable {
                @Override
                public void run() {
                    // The fourth user network failure in a row ends the chain. A response arriving
                    // before that resets the counter in onResponse.
                    userFailureRetries++;
                    if (userFailureRetries < 4) {
                        searchUsers(query);
                        return;
                    }
                    // The chain gives up; the next search starts a new one.
                    userFailureRetries = 0;
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    if (appContext != null) {
                        Toast.makeText(appContext,
                                "No data retrieved. Please check internet, restart app or try again after some time", Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
        }
    }

    /**
     * Only dismisses the dialog, leaving all history untouched.
     */
    class CancelListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            dialogInterface.dismiss();
        }
    }

    /**
     * Deletes the active tab's saved history. The on-screen list is emptied only when query is
     * null or empty; otherwise the shown list is left as it is.
     */
    class ClearHistoryListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            dialogInterface.dismiss();
            if (isHashtagMode) {
                historyDatabase.deleteHashtags();
                if (query == null || query.length() < 1) {
                    // Cleared in place, so the adapter, which holds this same list reference, sees
                    // it empty after the notify.
                    hashtagList.clear();
                    hashtagAdapter.notifyDataSetChanged();
                }
            } else if (isPlaceMode) {
                historyDatabase.deletePlaces();
                if (query == null || query.length() < 1) {
                    placeList.clear();
                    placeAdapter.notifyDataSetChanged();
                }
            } else {
                historyDatabase.deleteUsers();
                if (query == null || query.length() < 1) {
                    // userList is static, so clearing it empties the one list shared by every
                    // instance of this fragment.
                    userList.clear();
                    userAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Loads saved hashtags newest first and makes them the shown hashtag list, replacing any
     * search results.
     */
    class HashtagHistoryTask extends AsyncTask<Void, Void, Void> {
        ArrayList<HashTagItem> history;

        @Override
        protected Void doInBackground(Void... voids) {
            // Reads into this task's own list off the main thread, so overlapping loads do not
            // reverse the same list twice. onPostExecute makes it the shown list.
            history = historyDatabase.getHashtags();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            hashtagList = history;
            // Most recent entries first
            if (hashtagList.size() > 1) {
                Collections.reverse(hashtagList);
            }
            // The adapter must get the new list reference, since hashtagList was just replaced.
            hashtagAdapter.setHashtags(hashtagList);
            hashtagAdapter.notifyDataSetChanged();
            hashtagRecycler.setVisibility(View.VISIBLE);
            super.onPostExecute(result);
        }
    }

    /**
     * Same as HashtagHistoryTask for places. It reads into its own list off the main thread,
     * reverses lists with more than one entry, then makes the result placeList and gives it to
     * placeAdapter.
     */
    class PlaceHistoryTask extends AsyncTask<Void, Void, Void> {
        ArrayList<Hashtag> history;

        @Override
        protected Void doInBackground(Void... voids) {
            history = historyDatabase.getPlaces();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            placeList = history;
            // For example, stored entries [a, b, c] are shown as [c, b, a]. A list with zero or
            // one entry needs no reversing.
            if (placeList.size() > 1) {
                Collections.reverse(placeList);
            }
            placeAdapter.setPlaces(placeList);
            placeAdapter.notifyDataSetChanged();
            placeRecycler.setVisibility(View.VISIBLE);
            super.onPostExecute(result);
        }
    }

    /**
     * Same as the other history tasks, for users. Because userList is static, the reversed history
     * is also the list onItemClick indexes.
     */
    class UserHistoryTask extends AsyncTask<Void, Void, Void> {
        ArrayList<HistoryUser> history;

        @Override
        protected Void doInBackground(Void... voids) {
            history = historyDatabase.getUsers();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Replaces the static field's reference, so setUsers below is needed for the adapter
            // to show the new list.
            userList = history;
            if (userList.size() > 1) {
                Collections.reverse(userList);
            }
            userAdapter.setUsers(userList);
            userAdapter.notifyDataSetChanged();
            userRecycler.setVisibility(View.VISIBLE);
            super.onPostExecute(result);
        }
    }

    /**
     * Reads the clicked place from placeList, the list placeAdapter was last given. It passes the
     * name, latitude, longitude and location id as extras, and saves the place to history before
     * the activity starts.
     */
    class PlaceClickListener implements AdapterListeners.OnItemClickListener {
        @Override
        public void onItemClick(View view, int position) {
            Intent intent = new Intent(appContext, HashTagImagesProgram.class);
            intent.putExtra("placeName", placeList.get(position).getName());
            intent.putExtra("lat", placeList.get(position).getLocation().getLat());
            intent.putExtra("lng", placeList.get(position).getLocation().getLng());
            intent.putExtra("locId", placeList.get(position).getLocation().getId());
            historyDatabase.insertPlace(placeList.get(position));
            startActivity(intent);
        }
    }

    /**
     * Same as PlaceClickListener for hashtags, but only the tag name goes into the intent.
     */
    class HashtagClickListener implements AdapterListeners.OnItemClickListener {
        @Override
        public void onItemClick(View view, int position) {
            Intent intent = new Intent(appContext, HashTagImagesProgram.class);
            intent.putExtra("tagName", hashtagList.get(position).getName());
            historyDatabase.insertHashtag(hashtagList.get(position));
            startActivity(intent);
        }
    }

    /**
     * Returning true for the search action marks it as handled, so the keyboard's default action
     * is skipped. Any other action returns false and is left to the default behavior.
     */
    class SearchActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                return false;
            }
            onClick(searchButtonLayout);
            return true;
        }
    }
}
