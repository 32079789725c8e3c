/*
 * Supplies a ViewPager with one fragment and one title per TabSpec, in array order. Fragments are
 * created by class name and titles are read from string resources, both through the stored
 * context.
 */
package com.fennotro.module;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Pages of tab fragments, one per TabSpec, titled by the spec's string.
 */
public class MainFragmentPagerAdapter extends FragmentPagerAdapter {
    private final Context mContext;
    private final TabSpec[] mTabs;

    public MainFragmentPagerAdapter(Context context, FragmentManager fm, TabSpec[] tabs) {
        super(fm);
        mContext = context;
        mTabs = tabs;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when it has no fragment kept for the position. The
        // class is instantiated through its no-argument constructor, with no arguments bundle.
        return Fragment.instantiate(mContext, mTabs[position].fragmentClass.getName());
    }

    @Override
    public int getCount() {
        return mTabs.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // titleRes must be a string resource id, or getString throws.
        return mContext.getString(mTabs[position].titleRes);
    }

    /**
     * Pairs a fragment class with the string resource of its tab title; both are fixed at
     * construction.
     */
    public static class TabSpec {
        final Class<? extends Fragment> fragmentClass;
        final int titleRes;

        public TabSpec(Class<? extends Fragment> fragmentClass, int titleRes) {
            this.fragmentClass = fragmentClass;
            this.titleRes = titleRes;
        }
    }
}
