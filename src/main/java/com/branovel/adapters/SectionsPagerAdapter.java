/*
 * Supplies a view pager with its pages: position 0 builds a new SavedImagesFragment and every
 * other position a new SavedVideosFragment. The page count and tab titles are handed in by the
 * caller.
 */
package com.branovel.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.branovel.collections.SavedImagesFragment;
import com.branovel.collections.SavedVideosFragment;

/**
 * Pages of SavedProgram: the saved pictures, then the saved videos.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    private final CharSequence[] titles;
    /**
     * This is returned as given by getCount. Any position from 1 up gets a SavedVideosFragment.
     */
    private final int count;

    public SectionsPagerAdapter(FragmentManager fm, CharSequence[] titles, int count) {
        // With this behaviour only the page on screen reaches the resumed state.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.titles = titles;
        this.count = count;
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? new SavedImagesFragment() : new SavedVideosFragment();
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
