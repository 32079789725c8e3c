/*
 * A subclass supplies the tab list, the preferences name and the layout. onCreateView inflates
 * that layout, fills its pager with one child fragment per TabSpec and selects the saved or
 * default tab. The pager's page listener then writes each newly selected index back to the
 * preferences when rememberTab is set.
 */
package com.fennotro.module;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennotro.R;

/**
 * Shows the tabs of a TabConfig in a pager (the layout holds a ViewPager with id pager). With
 * rememberTab the chosen tab is kept in the preferences prefName and opened next time.
 */
public abstract class DestinationMultiContainerFragment extends Fragment {
    private final TabConfig mTabConfig;
    private final String mPrefName;
    private final int mLayoutId;
    private ViewPager mViewPager;

    protected DestinationMultiContainerFragment(TabConfig tabConfig, String prefName, int layoutId) {
        mTabConfig = tabConfig;
        mPrefName = prefName;
        mLayoutId = layoutId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(mLayoutId, container, false);
        mViewPager = (ViewPager) view.findViewById(R.id.pager);
        // Child fragment manager, so the tab fragments belong to this fragment rather than to the
        // activity.
        mViewPager.setAdapter(new MainFragmentPagerAdapter(getActivity(), getChildFragmentManager(), mTabConfig.tabs));
        final SharedPreferences prefs = getActivity().getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
        // Chosen before the listener is added, so the opening selection is not written back;
        // ViewPager clamps an out-of-range saved index to the valid tabs.
        setCurrentTab(mTabConfig.rememberTab ? prefs.getInt("tab", mTabConfig.defaultTab) : mTabConfig.defaultTab);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (mTabConfig.rememberTab) {
                    prefs.edit().putInt("tab", position).apply();
                }
            }
        });
        return view;
    }

    /**
     * Only valid after onCreateView, since the pager is null before.
     */
    public void setCurrentTab(int index) {
        mViewPager.setCurrentItem(index);
    }

    public static class TabConfig {
        final MainFragmentPagerAdapter.TabSpec[] tabs;
        final int defaultTab;
        final boolean rememberTab;

        public TabConfig(MainFragmentPagerAdapter.TabSpec[] tabs, int defaultTab, boolean rememberTab) {
            this.tabs = tabs;
            this.defaultTab = defaultTab;
            this.rememberTab = rememberTab;
        }
    }
}
