/*
 * Loads the withdrawal list one page at a time. onCreate asks for page 1. Reaching the list bottom
 * asks for the next page while the page manager reports more data. A pull-to-refresh resets the
 * shared page counter to 1 and asks again. Every request ends in onRequestFinished, on error as
 * well, which clears the refresh state and picks the empty or content view.
 */
package com.fennotro.module.withdraw;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;

import com.android.volley.VolleyError;
import com.fennotro.R;
import com.fennotro.login.AccountLoginActivity;
import com.fennotro.module.FennotroRequest;
import com.fennotro.module.SimpleListFragment;

/**
 * Lists the user's withdrawals page by page. Paging state lives in
 * FennotroRequest.WithdrawListPageManager, rows are added to mAdapter, and this activity is told
 * when each request ends.
 */
public class WithdrawListActivity extends SimpleBaseListActivity implements
		FennotroRequest.RequestFinishListener {
	/**
	 * Holds the list that mAdapter is built on in initViews.
	 */
	private AccountWithdraws accountWithdraws;
	private WithdrawBucketAdapter mAdapter;
	/**
	 * Only pull-to-refresh sets this flag, and onRequestFinished clears it, so a second swipe
	 * during a refresh sends no duplicate request. Bottom-of-list loads neither check nor set it.
	 */
	private boolean isLoadingData = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		toolbar_title.setText(R.string.withdraw_list);
		// initViews must come first because it creates mAdapter, which the first request below
		// receives.
		initViews();
		setUseRefresh(true);
		setSwipeRefreshLayout();
		// Always start from the first page
		FennotroRequest.requestWithdrawList(AccountLoginActivity.sUid,
				AccountLoginActivity.sToken,
				1, mAdapter, this);
	}

	private void initViews() {
		accountWithdraws = new AccountWithdraws();
		View mViewHeader = LayoutInflater.from(this).inflate(
				R.layout.listitem_withdraw_head, null);
		mListView.addHeaderView(mViewHeader);
		mAdapter = new WithdrawBucketAdapter(this,
				accountWithdraws.getAccountWithdraws());
		mListView.setAdapter(mAdapter);
		// Asks for the current page plus one, so if page 2 is loaded this asks for page 3. When
		// hasMoreData is false it does nothing.
		mListView.setOnBottomListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (FennotroRequest.WithdrawListPageManager.hasMoreData()) {
					FennotroRequest.requestWithdrawList(AccountLoginActivity.sUid,
							AccountLoginActivity.sToken,
							FennotroRequest.WithdrawListPageManager.getCurrentPage() + 1,
							mAdapter, WithdrawListActivity.this);
				}
			}
		});
	}

	private void setSwipeRefreshLayout() {
		swipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						if (!isLoadingData) {
							// Resets the shared counter, so after a refresh the next bottom load
							// asks for page 2.
							FennotroRequest.WithdrawListPageManager.setCurrentPage(1);
							FennotroRequest.requestWithdrawList(AccountLoginActivity.sUid,
									AccountLoginActivity.sToken,
									1,
									mAdapter, WithdrawListActivity.this);
							isLoadingData = true;
						}
					}
				});
	}

	@Override
	public void onErrorResponse(VolleyError arg0) {
		// Errors take the same path as success, so the spinner stops and the loading flag is
		// cleared.
		onRequestFinished();

	}

	@Override
	public void onRequestFinished() {
		isLoadingData = false;
		swipeRefreshLayout.setRefreshing(false);
		// The header view is not part of mAdapter, so a count of 0 means no withdrawal rows.
		if (mAdapter.getCount() == 0) {
			mListView.setEmptyView(mEmptyView);
			mLoadingDataViewManager.setViewState(SimpleListFragment.LoadingDataViewManager.EMPTY);
		} else {
			mLoadingDataViewManager.setViewState(SimpleListFragment.LoadingDataViewManager.CONTENT);
		}

		try{
			// Ends the bottom-load state and sets the bottom style from hasMoreData: true while
			// more pages remain, false after the last one.
			mListView.onBottomComplete();
			if(FennotroRequest.WithdrawListPageManager.hasMoreData()){
				mListView.setOnBottomStyle(true);
			}else{
				mListView.setOnBottomStyle(false);
			}
		}catch(Exception e){

		}
	}

}
