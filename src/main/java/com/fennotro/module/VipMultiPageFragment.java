/*
 * Hosts two tabs, the basic and the advanced plan lists, in a view pager set up by
 * DestinationMultiContainerFragment, and opens on the tab chosen by the viplevel argument.
 */
package com.fennotro.module;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennotro.R;

public final class VipMultiPageFragment extends DestinationMultiContainerFragment {
    private static final String TAG = VipMultiPageFragment.class.getSimpleName();

    /**
     * Array order sets the indices used by setCurrentTab: 0 is VipListFragment, 1 is
     * AdvancedVipListFragment.
     */
    private static final MainFragmentPagerAdapter.TabSpec[] TAB_SPECS = {
        new MainFragmentPagerAdapter.TabSpec(VipListFragment.class, R.string.vip_title),
        new MainFragmentPagerAdapter.TabSpec(AdvancedVipListFragment.class, R.string.advanced_vip_title)
    };
    private static final DestinationMultiContainerFragment.TabConfig TAB_CONFIG =
            new DestinationMultiContainerFragment.TabConfig(TAB_SPECS, 0, false);

    public VipMultiPageFragment() {
        super(TAB_CONFIG, "dabout_pref", R.layout.sns_standard_viewpager);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        final Bundle args = getArguments();
        // getArguments must be non-null. A viplevel of 1 selects the second tab, and any other
        // value, including the default 0, selects the first.
        final int level = args.getInt("viplevel", 0);
        setCurrentTab(level == 1 ? 1 : 0);
        return view;
    }
}
