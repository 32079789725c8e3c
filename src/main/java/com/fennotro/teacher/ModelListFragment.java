/*
 * Keeps a pull-to-refresh, paged template list in step with FennotroRequest: requestModelList
 * fills the shared adapter and calls back onRequestFinished or onErrorResponse, which settle the
 * loading, empty and footer states. Paging state lives in FennotroRequest.TempletListPageManager,
 * so a refresh resets it to page 1 and the footer asks for the next page. A RESULT_OK from the
 * template screen closes the hosting activity with the same data.
 */
package com.fennotro.teacher;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.fennotro.module.Asserts;
import com.fennotro.module.DropDownListView;
import com.fennotro.module.FennotroRequest;
import com.fennotro.module.SimpleListFragment;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Lists templates page by page. Choosing one seeds the shared FennotroRequest state before opening
 * WebModelActivity.
 */
public class ModelListFragment extends SimpleListFragment implements
		FennotroRequest.RequestFinishListener {
	public static final int REQUEST_CODE_SELECT_MPK = 26;
	private ArrayList<Templet> TempletList = new ArrayList<Templet>();
	private ModelListAdapter mAdapter;
	private boolean isRefresh = false;
	private DropDownListView mListView;
	private TextView mEmptyView;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		mAdapter = new ModelListAdapter(getActivity(), TempletList);
		setListAdapter(mAdapter);
		// The first page loads as soon as the adapter is attached, and results come back through
		// this listener.
		FennotroRequest.requestModelList(1, mAdapter,this);
	}

	@Override
	public void onListItemClick(ListView listView, View v, int position, long id) {
		Templet item = (Templet) listView.getItemAtPosition(position);

		FennotroRequest.mTemplet = item;
		// A fresh JSON object for each selection discards URLs stored for a previously chosen
		// template; CropModelActivity later adds uploaded URLs to it.
		FennotroRequest.mTemplet_json = new JSONObject();
		try {
			String name = new String(FennotroRequest.mTemplet.title.getBytes(),"UTF-8");
			FennotroRequest.mTemplet_json.put("templet_source_path",
					FennotroRequest.mTemplet.source_path);
			FennotroRequest.mTemplet_json.put("templet_id",
					FennotroRequest.mTemplet.id);
			FennotroRequest.mTemplet_json.put("templet_title", name);
			// Clears any face URL carried over from an earlier template; an exception while
			// seeding is ignored and the activity still opens.
			FennotroRequest.templet_face_url = "";
		} catch (Exception e) {

		}
		Intent intent = new Intent(getActivity(), WebModelActivity.class);
		intent.putExtra("url", item.broadcast_url);
		startActivityForResult(intent, REQUEST_CODE_SELECT_MPK);

	}

	public void onRequestFinished() {
		Asserts.checkNotNull(mLoadingDataViewManager);
		// Shows the empty state when no templates are loaded, otherwise the list.
		if (mAdapter.getCount() == 0) {
			mLoadingDataViewManager.setViewState(LoadingDataViewManager.EMPTY);
		} else {
			mLoadingDataViewManager.setViewState(LoadingDataViewManager.CONTENT);
		}
		try {
			mPullToRefreshLayout.setRefreshComplete();
			mListView.onBottomComplete();
			// The load-more footer is shown only while the page manager reports more pages.
			if (FennotroRequest.TempletListPageManager.hasMoreData()) {
				mListView.setOnBottomStyle(true);
			} else {
				mListView.setOnBottomStyle(false);
			}
		} catch (Exception e) {

		}

	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Errors end loading the same way as success, so the spinners stop even when no data
		// arrived.
		onRequestFinished();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		mListView = (DropDownListView) v.findViewById(android.R.id.list);
		mEmptyView = (TextView) v.findViewById(android.R.id.empty);
		mListView.setEmptyView(mEmptyView);
		mListView.setOnBottomStyle(false);
		if (FennotroRequest.TempletListPageManager.hasMoreData()) {
			mListView.setOnBottomStyle(true);
		} else {
			mListView.setOnBottomStyle(false);
		}
		mListView.setOnBottomListener(new View.OnClickListener() {

			public void onClick(View v) {
				// 加在更多
				if (FennotroRequest.TempletListPageManager.hasMoreData()) {
					// Asks for the page after the current one.
					FennotroRequest.requestModelList(
							FennotroRequest.TempletListPageManager.getCurrentPage() + 1,
							mAdapter, ModelListFragment.this);
				}

			}
		});
		return v;
	}

	@Override
	public void onResume() {

		super.onResume();
	}

	@Override
	public void onRefreshStarted(View view) {
		// Resetting to page 1 restarts paging from the top.
		FennotroRequest.TempletListPageManager.setCurrentPage(1);
		FennotroRequest.requestModelList(1, mAdapter,this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any RESULT_OK, whatever the request code, is passed to the host activity with its data,
		// and that activity then closes.
		if (resultCode == getActivity().RESULT_OK) {
			getActivity().setResult(getActivity().RESULT_OK, data);
			getActivity().finish();
		}
	}

}
