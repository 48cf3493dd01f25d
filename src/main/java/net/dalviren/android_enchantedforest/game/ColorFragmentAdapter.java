/*
 * Serves the caller's list of palette page fragments to the pager, with position n showing the nth
 * fragment.
 */
package net.dalviren.android_enchantedforest.game;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * The palette pager's pages, one fragment a pallette.
 */
public class ColorFragmentAdapter extends FragmentPagerAdapter {
    private final List<ColorPageFragment> mFragments;

    public ColorFragmentAdapter(FragmentManager fm, List<ColorPageFragment> fragments) {
        super(fm);
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // The list is kept as given, so the page count follows its size whenever the pager asks.
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }
}
