/*
 * Hosts a chat history list fragment and puts a ChatFragment into the detail container for the id
 * the list reports. On create it loads the nickname list into ChatFragment.sNickList and reads the
 * target user from the "userId" extra. The current instance is published in the static sInstance.
 */
package com.fennotro.teacher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;

import com.fennotro.R;
import com.fennotro.chat.db.NicknameDao;

import org.qtproject.qt5.android.bindings.QtActivity;

public class SessionListActivity extends ActionBarActivity
			implements ChatHistoryFragment.Callbacks			 {
	ChatFragment mChatFragment;
	String mToChatUserId;
	
	public static Activity sInstance = null;
	
	FragmentManager mFragmentManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set on create. onDestroy clears it only while it still points here, so an older instance
		// being destroyed does not wipe a newer one.
		sInstance = this;
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_session_list);

		NicknameDao nicknameDao = new NicknameDao(this);
		ChatFragment.sNickList = nicknameDao.getContactList();
		
		mFragmentManager = getSupportFragmentManager();
		
		// Found by id, so setContentView must already have run and the layout must declare this
		// fragment.
		ChatHistoryFragment chatHistoryFragment = (ChatHistoryFragment)mFragmentManager
				.findFragmentById(R.id.item_list);
		chatHistoryFragment.setActivateOnItemClick(true);
		
		mToChatUserId = this.getIntent().getStringExtra("userId");		
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (sInstance == this) {
			sInstance = null;
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	public void back(View view) {
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// Back goes to the chat fragment first. The activity handles it only when there is no
		// visible chat fragment or that fragment returns false.
		if (mChatFragment != null 
				&& mChatFragment.isVisible() 
				&& mChatFragment.onBackPressed()) {
			return;
		} else {				
			super.onBackPressed();
		}		
	}

	@Override
	protected void onNewIntent(Intent intent) {
		String toChatUserId = intent.getStringExtra("userId");
		// A new intent for the same user reuses this activity. An intent for another user finishes
		// it and starts a fresh one with the new intent.
		if (mToChatUserId.equals(toChatUserId)) {
			super.onNewIntent(intent);
		} else {
			finish();
			startActivity(intent);
		}
	}
	
	@Override
	public void onItemSelected(String id) {
		// Each selection builds a new ChatFragment with the user id and chat type as arguments and
		// replaces whatever was in the detail container.
		Bundle arguments = new Bundle();
		arguments.putString("userId", id);
		arguments.putInt("chatType", 1);
		ChatFragment fragment = new ChatFragment();
		fragment.setArguments(arguments);
		mChatFragment = fragment;
		
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.item_detail_container, fragment).commit();
	}


	@Override
	public void updateUnreadLabel() {
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up goes explicitly to QtActivity rather than to a parent declared elsewhere.
			NavUtils.navigateUpTo(this, new Intent(this, QtActivity.class));
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		
		return ret;
	}
}
