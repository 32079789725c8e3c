/*
 * A ListView that asks its owner for more rows through a footer text view. setOnBottomStyle(true)
 * shows the footer and allows loading. A tap on the footer, or the scroll coming to rest at the
 * end, runs loadMore, which marks a load as running, shows the loading text and calls the bottom
 * listener with the footer as its view. Further triggers are ignored until onBottomComplete clears
 * the flag and restores the "more" text.
 */
package com.fennotro.module;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennotro.R;

/**
 * A list with a footer that loads more: while setOnBottomStyle(true) holds, scrolling to the
 * bottom (or tapping the footer) calls the bottom listener once, until onBottomComplete.
 */
public class DropDownListView extends ListView implements AbsListView.OnScrollListener {
    private final TextView mFooter;
    private View.OnClickListener mOnBottomListener;
    private boolean mHasMore;
    /**
     * True from the listener call until onBottomComplete, so only one load runs at a time.
     */
    private boolean mLoading;

    public DropDownListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFooter = (TextView) View.inflate(context, R.layout.drop_down_list_footer, null);
        mFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMore();
            }
        });
        // Added as not selectable, so the list does not treat the footer as an item; its own click
        // listener still runs.
        addFooterView(mFooter, null, false);
        setOnScrollListener(this);
        // The footer starts hidden and loading starts off until the owner reports more.
        setOnBottomStyle(false);
    }

    public void setOnBottomListener(View.OnClickListener listener) {
        mOnBottomListener = listener;
    }

    /** Shows the footer while there is more to load. */
    public void setOnBottomStyle(boolean hasMore) {
        mHasMore = hasMore;
        mFooter.setVisibility(hasMore ? View.VISIBLE : View.GONE);
    }

    public void onBottomComplete() {
        mLoading = false;
        mFooter.setText(R.string.drop_down_list_more);
    }

    private void loadMore() {
        if (mHasMore && !mLoading && mOnBottomListener != null) {
            mLoading = true;
            mFooter.setText(R.string.drop_down_list_loading);
            mOnBottomListener.onClick(mFooter);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // getCount counts the footer too. With 10 rows it is 11, so position 10, the footer, must
        // be in view; the check only runs once scrolling stops.
        if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
            loadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
