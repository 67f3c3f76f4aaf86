/*
 * Feeds a ViewPager with one page per CarouselItem: a video item gets an inflated layout whose
 * thumbnail, loading and video views are tagged by position, and an image item gets a plain
 * ImageView that loads a thumbnail and then the full image through Picasso. instantiateItem
 * returns the page view itself as the key object, which isViewFromObject matches by identity and
 * destroyItem removes with a cast chosen by the same isVideo flag. Every page forwards touches to
 * one shared GestureDetector, whose listener reports double taps to the DoubleTapListener given to
 * setDoubleTapListener, so that listener has to be set before any page is double-tapped.
 */
package com.branovel.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.branovel.R;
import com.branovel.data.CarouselItem;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CarouselAdapter extends PagerAdapter {

    //layout used for video pages
    private int[] layoutIds = {R.layout.raw_item_carousel};

    private Context context;

    //items shown in the carousel
    private ArrayList<CarouselItem> items;

    //constructor. put parameters in corresponding private fields
    public CarouselAdapter(Context context, ArrayList<CarouselItem> items) {
        this.context = context;
        this.items = items;
        // The listener reads doubleTapListener only when a double tap happens, so it may be set
        // after construction.
        this.gestureDetector = new GestureDetector(context, new GestureListener());
    }

    //get size of items array
    @Override
    public int getCount() {
        return items.size();//size of items to send to carousel
    }

    //remove the page view from the pager
    @Override
    public void destroyItem(@NonNull View container, int position, @NonNull Object object) {
        // The cast has to match what instantiateItem returned for this position: a ViewGroup for
        // video items, a bare ImageView otherwise.
        if (items.get(position).isVideo){
            ((ViewPager) container).removeView((ViewGroup) object);
        } else {
            ((ViewPager) container).removeView((ImageView) object);
        }
    }

    //compare if view and object are equal to one another to correctly render pagers
    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem hands back the page view itself as the key, so identity is the match.
        return view == object;
    }

    //builds a video page or an image page
    @Override
    @NonNull
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {
        final CarouselItem item = items.get(position);

        if (item.isVideo){
            // attachToRoot is false because the page is added to the container explicitly below;
            // with true, inflate would return the container instead of the page.
            ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(layoutIds[0], container, false);

            //get pager views
            ImageView image = view.findViewById(R.id.iv_thumb);
            ImageView loading = view.findViewById(R.id.loading);
            VideoView video = view.findViewById(R.id.videoView);
            // Places the video surface above its window so other pager content does not cover it.
            video.setZOrderOnTop(true);

            //tag views by position
            video.setTag("video" + position);
            // Together with the video tag above, each tag is a kind prefix plus the position, e.g.
            // position 3 gives "video3", "image3" and "loading3", so views differ by page and by
            // kind.
            image.setTag("image" + position);
            loading.setTag("loading" + position);

            container.addView(view);
            view.setOnTouchListener(new VideoTouchListener());
            return view;
        } else {
            // Image pages need no layout: this ImageView is both the page and its key object.
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            //load the thumbnail first, then the full image
            Picasso.with(context)
                    .load(item.thumbnailUrl)
                    .noPlaceholder()
                    .into(imageView, new Callback() {
                        // The full image is requested only after the thumbnail loads;
                        // noPlaceholder keeps the thumbnail on screen until the full image
                        // replaces it.
                        @Override
                        public void onSuccess() {
                            Picasso.with(context)
                                    .load(item.imageUrl)
                                    .noPlaceholder()
                                    .into(imageView);
                        }

                        // A failed thumbnail leaves the view empty and the full image is never
                        // requested.
                        @Override
                        public void onError() {

                        }
                    });
            // Same position-based tags as video pages, e.g. "image0" for the first page.
            imageView.setTag("image" + position);
            container.addView(imageView);
            imageView.setOnTouchListener(new ImageTouchListener());
            return imageView;
        }
    }

    /**
     * Reports a double tap on any page; no position is passed.
     */
    public interface DoubleTapListener{
        void onDoubleTap();
    }

    public void setDoubleTapListener(DoubleTapListener doubleTapListener) {
        this.doubleTapListener = doubleTapListener;
    }

    class ImageTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning the detector's result consumes the touch once onDown has claimed it, so
            // the view keeps getting the gesture.
            return gestureDetector.onTouchEvent(event);
        }
    }

    class VideoTouchListener implements View.OnTouchListener{

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming every down event makes the detector return true at ACTION_DOWN, so the rest
            // of the gesture arrives and a second tap can be recognized.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // No null check: setDoubleTapListener must have been called before a page is
            // double-tapped.
            doubleTapListener.onDoubleTap();
            return true;
        }
    }

    DoubleTapListener doubleTapListener;
    /**
     * Assigned once in the constructor and shared by both touch listener kinds on every page.
     */
    final GestureDetector gestureDetector;

    @Nullable
    @Override
    public Parcelable saveState() {
        // Only defers to PagerAdapter; this adapter adds no state of its own.
        return super.saveState();
    }
}
