/*
 * Supplies a view pager with its pages: position 0 builds a new SavedPostsFragment and every other
 * position a new CollectionsFragment. The page count and tab titles come from the caller.
 */
package com.branovel.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.branovel.collections.CollectionsFragment;
import com.branovel.collections.SavedPostsFragment;

/**
 * Pages of CollectionsProgram: all saved posts, then the collections.
 */
public class CollectionsPagerAdapter extends FragmentPagerAdapter {

    private final CharSequence[] titles;
    /**
     * This is returned as given by getCount. Positions 1 up to count minus one all map to
     * CollectionsFragment.
     */
    private final int count;

    public CollectionsPagerAdapter(FragmentManager fm, CharSequence[] titles, int count) {
        // With this behaviour only the page on screen reaches the resumed state.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.titles = titles;
        this.count = count;
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? new SavedPostsFragment() : new CollectionsFragment();
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are looked up by page position, so the array needs at least count entries.
        return titles[position];
    }
}
