/*
 * A list fragment base that inflates a layout holding a list, an empty view, a loading view and a
 * swipe-to-refresh container. It starts in the loading state, and a pull calls the subclass's
 * onRefreshStarted with the refresh layout. The subclass switches the state through
 * mLoadingDataViewManager once data arrives, and ends the spinner through setRefreshComplete.
 */
package com.fennotro.module;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennotro.R;

/**
 * A list fragment (layout sns_simple_list_fragment: a DropDownListView as android.R.id.list, its
 * empty view and a loading view) with pull to refresh, which calls onRefreshStarted.
 */
public abstract class SimpleListFragment extends ListFragment {
    protected LoadingDataViewManager mLoadingDataViewManager;
    protected PullToRefreshLayout mPullToRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sns_simple_list_fragment, container, false);
        mLoadingDataViewManager = new LoadingDataViewManager(v);
        // The fragment shows only the loading view until a subclass sets CONTENT or EMPTY.
        mLoadingDataViewManager.setViewState(LoadingDataViewManager.LOADING);
        mPullToRefreshLayout = (PullToRefreshLayout) v.findViewById(R.id.pull_to_refresh);
        mPullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh layout itself is passed, so the subclass can call setRefreshComplete
                // on it when done.
                onRefreshStarted(mPullToRefreshLayout);
            }
        });
        return v;
    }

    /**
     * Called on each pull; the spinner stays until setRefreshing(false) is called.
     */
    public abstract void onRefreshStarted(View view);

    /** Shows the loading view (1), the list (2) or the empty view (3). */
    public static class LoadingDataViewManager {
        public static final int LOADING = 1;
        public static final int CONTENT = 2;
        public static final int EMPTY = 3;
        private final View mLoading;
        private final View mList;
        private final View mEmpty;

        /**
         * Looks the three views up by id under root, so any root containing ids loading, list and
         * empty works; SimpleBaseListActivity passes a window's decor view.
         */
        public LoadingDataViewManager(View root) {
            mLoading = root.findViewById(R.id.loading);
            mList = root.findViewById(android.R.id.list);
            mEmpty = root.findViewById(android.R.id.empty);
        }

        /**
         * Exactly one view ends up visible for 1, 2 or 3. Any other value hides all three.
         */
        public void setViewState(int state) {
            mLoading.setVisibility(state == LOADING ? View.VISIBLE : View.GONE);
            mList.setVisibility(state == CONTENT ? View.VISIBLE : View.GONE);
            mEmpty.setVisibility(state == EMPTY ? View.VISIBLE : View.GONE);
        }
    }

    public static class PullToRefreshLayout extends SwipeRefreshLayout {
        public PullToRefreshLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * Stops the spinner that a pull started.
         */
        public void setRefreshComplete() {
            setRefreshing(false);
        }
    }
}
