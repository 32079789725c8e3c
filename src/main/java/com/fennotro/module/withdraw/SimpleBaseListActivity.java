/*
 * A base screen with a toolbar, a load-more list, an empty view, a loading view and a
 * swipe-to-refresh container, all found by id in simple_base_list_activity. It starts in the
 * loading state with pull to refresh off. Subclasses fill the list and switch the view state
 * themselves.
 */
package com.fennotro.module.withdraw;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.fennotro.R;
import com.fennotro.module.DropDownListView;
import com.fennotro.module.SimpleListFragment;

/**
 * A screen with a toolbar over a list that loads more at its bottom, an empty view, a loading
 * view and pull to refresh (off until setUseRefresh(true)).
 */
public class SimpleBaseListActivity extends AppCompatActivity {
    protected TextView toolbar_title;
    protected DropDownListView mListView;
    protected View mEmptyView;
    protected SimpleListFragment.LoadingDataViewManager mLoadingDataViewManager;
    protected SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_base_list_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Shows the up arrow. The title goes into toolbar_title instead of the action bar's own
        // title, which is hidden next.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        // The layout must put a DropDownListView at android.R.id.list, or this cast fails.
        mListView = (DropDownListView) findViewById(android.R.id.list);
        mEmptyView = findViewById(android.R.id.empty);
        // The decor view is the root because the manager searches by id, so the activity's
        // loading, list and empty views are found anywhere in its content.
        mLoadingDataViewManager = new SimpleListFragment.LoadingDataViewManager(getWindow().getDecorView());
        mLoadingDataViewManager.setViewState(SimpleListFragment.LoadingDataViewManager.LOADING);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.pull_to_refresh);
        // Pull to refresh stays off until a subclass calls setUseRefresh(true).
        setUseRefresh(false);
    }

    public void setUseRefresh(boolean useRefresh) {
        swipeRefreshLayout.setEnabled(useRefresh);
    }
}
