/*
 * Pages through the list SavedImagesFragment.savedImages itself, so removals made through the grid
 * show up here. A ViewPager holds one ImageView per page, each loaded from its file with Picasso,
 * and the title shows the page out of the count and is refreshed on each page change. The
 * slideshow is a self-reposting runnable posted in onResume and removed in onPause. Delete goes
 * through a confirm dialog before the file and its entry go.
 */
package com.branovel.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.branovel.R;
import com.branovel.collections.SavedImagesFragment;
import com.branovel.data.AppUtils;
import com.branovel.data.TaggedValue;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows the saved pictures of SavedImagesFragment full screen, one page each, starting at the
 * "position" extra. With the "play" extra the pages turn by themselves (slideshow). Delete removes
 * the shown file and its grid entry through SavedImagesFragment.removeImageAt.
 */
public class ViewImageProgram extends AppCompatActivity {
    private static final int MENU_DELETE = 1;
    private static final long SLIDE_DELAY = 3000;
    /**
     * A reference to the grid's list, not a copy, so the adapter's getCount follows any change
     * made to it.
     */
    private final ArrayList<TaggedValue> images = SavedImagesFragment.savedImages;
    private final Handler handler = new Handler();
    private ViewPager pager;
    private boolean playing;

    private final Runnable nextSlide = new Runnable() {
        @Override
        public void run() {
            // Wraps to the first page after the last: with 4 images, page 3 goes to (3 + 1) % 4 =
            // 0. The size check avoids a modulo by zero once every image is gone.
            if (images.size() > 0) pager.setCurrentItem((pager.getCurrentItem() + 1) % images.size(), true);
            // Reposts itself, so the single post in onResume keeps the slideshow turning until
            // onPause removes it.
            handler.postDelayed(this, SLIDE_DELAY);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prog_view_image);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        pager = findViewById(R.id.vpSavedImage);
        pager.setAdapter(new ImagePagerAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTitle();
            }
        });
        // Jumps straight to the opening page with no animation; updateTitle is also called below,
        // so the title is right even if no page change is reported for that page.
        pager.setCurrentItem(getIntent().getIntExtra("position", 0), false);
        playing = getIntent().getBooleanExtra("play", false);
        updateTitle();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the removal in onPause, the slideshow stops while the screen is hidden and
        // turns again a full SLIDE_DELAY after it comes back.
        if (playing) handler.postDelayed(nextSlide, SLIDE_DELAY);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(nextSlide);
        super.onPause();
    }

    private void updateTitle() {
        // One-based: the first of 5 pictures reads 1 / 5.
        getSupportActionBar().setTitle((pager.getCurrentItem() + 1) + " / " + images.size());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.view_image_delete)
                .setIcon(android.R.drawable.ic_menu_delete)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        // The size check keeps the delete dialog from opening on an empty pager.
        if (item.getItemId() == MENU_DELETE && images.size() > 0) {
            RepostDialogs.showDeleteDialog(this, new RepostDialogs.ConfirmListener() {
                @Override
                public void onConfirm() {
                    deleteShown();
                }
            });
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Deletes the shown file; the entry leaves the grid (and images, the same list) either way, as in the grid's own delete. */
    private void deleteShown() {
        // The media scan runs only after a successful file delete, so the media store drops the
        // removed file.
        int position = pager.getCurrentItem();
        File file = new File(images.get(position).path);
        if (file.delete()) AppUtils.scanMediaFile(getApplicationContext(), file, "image/*");
        SavedImagesFragment.instance.removeImageAt(position);
        // Finishing when nothing is left avoids a pager with no pages and a 1 / 0 title.
        if (images.isEmpty()) {
            finish();
            return;
        }
        // With getItemPosition returning POSITION_NONE, this makes the pager rebuild its pages, so
        // the next picture moves into the deleted one's place.
        pager.getAdapter().notifyDataSetChanged();
        updateTitle();
    }

    class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * POSITION_NONE for every page drops and recreates all pages on each data change, which
         * costs reloading the images but needs no record of which page moved.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(ViewImageProgram.this);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // fit waits until the ImageView has been laid out at MATCH_PARENT; centerInside shows
            // the whole picture without cropping it.
            Picasso.with(ViewImageProgram.this).load(new File(images.get(position).path)).fit().centerInside().into(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page object is the ImageView itself, matching the identity check in
            // isViewFromObject.
            container.removeView((View) object);
        }
    }
}
