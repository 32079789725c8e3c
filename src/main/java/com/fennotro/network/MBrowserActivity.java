/*
 * Hosts a tabbed browser in which each tab is an MWebViewPager holding MWebView pages. The tabs
 * live in mWebViewPagerList, and mCurrentPage indexes the one shown in mPagerContainer. onCreate
 * reads intent extras for orientation, sidebar, toolbars and the homepage URI, and may first cover
 * the window with an ad WebView; the ad's countdown Timer or skip button removes it and then opens
 * the homepage in the current tab. Toolbar clicks go through onButtonClick to navigation, URL
 * entry, or one of two bottom popups (the tab list and the util page); hidePopupMenu, touch
 * interception and the Back key close those popups. changePager swaps the visible tab and moves
 * the listener that enables Back and Forward, updatePageCount redraws the tab-count badge after
 * tabs are added or removed, and a weakly bound Handler animates showing and hiding the toolbars.
 */
package com.fennotro.network;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fennotro.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.qtproject.qt5.android.bindings.Fennotro;

public class MBrowserActivity extends Activity
{
	private static final String TAG = MBrowserActivity.class.getSimpleName();
	
	private RelativeLayout mMainLayout;
	private LinearLayout mTopToolBar;
	private LinearLayout mBottomToolBar;
	private LinearLayout mPagerContainer;
	/**
	 * Made visible in onCreate only when the show_sidebar extra is true; otherwise it keeps its
	 * layout visibility.
	 */
	private ViewGroup mSidebar = null;
	private EditText mUrlEdit;
	private Button mSearchOrOpenBtn;
	private ImageButton mBackBtn;
	private ImageButton mForwardBtn;
	private ImageButton mPageManageBtn;
	private ImageButton mHomepageBtn;
	private ImageButton mUtilBtn;
	/**
	 * Its touch interceptor closes whichever popup is showing and consumes that touch, so the page
	 * underneath does not receive it.
	 */
	private MInterceptLinearLayout mInterceptLayout = null;
	private ListView mPageListView;
	/**
	 * Null until the first tab-manager click inflates it and adds it to mContentLayout; after that
	 * it is hidden and shown, never rebuilt.
	 */
	private FrameLayout mPageManageView = null;
	/**
	 * Created lazily on the first util-button click, in the same way as mPageManageView.
	 */
	private MWebUtilPage mUtilView = null;
	/**
	 * Request code matched in onActivityResult; a RESULT_OK answer refreshes the util page's
	 * tools.
	 */
	public static final int REQUEST_PICK_ACTIVITY = 0;
	
	/**
	 * Non-null only while the ad overlay is attached to mWindowContentLayout; the skip listener
	 * clears it and mAdWebView together.
	 */
	private RelativeLayout mAdLayout = null;
	private WebView mAdWebView;
	private Button mSkipAdBtn;
	private TextView mCountDownView;
	/**
	 * Seconds left in the ad countdown. UI-thread runnables decrement it as they show it, and once
	 * it reaches 0 the next timer tick skips the ad.
	 */
	private int mCountDownTime = 5;
	private Timer mAdTimer;
	/**
	 * True from the moment the ad overlay is added until it is skipped; while it is set,
	 * onCreateOptionsMenu does not toggle the toolbars.
	 */
	private boolean mAdIsLoading = false;
	
	/**
	 * Never emptied: the delete listener removes a tab only when more than one remains.
	 */
	private ArrayList<MWebViewPager> mWebViewPagerList;
	/**
	 * Index into mWebViewPagerList of the tab on screen; changePager and the delete listener keep
	 * it in range.
	 */
	private int mCurrentPage = 0;
	private PageListAdapter mPageListAdapter;
	private FrameLayout mContentLayout = null;
	/**
	 * The window's android.R.id.content frame. The ad overlay is added here, after the main
	 * layout, so it covers the browser.
	 */
	private FrameLayout mWindowContentLayout = null;
	
	private static final String EXTRA_ORIENTATION = "orientation";
	
	private static final String EXTRA_SHOW_TOOLBAR = "show_toolbar";
	private static final String EXTRA_SHOW_SIDEBAR = "show_sidebar";
	
	/**
	 * Message codes handled by BrowserHandler; the menu key and single taps send them.
	 */
	public static final int SHOW_TOOLBAR_MSG = 0;
	public static final int HIDE_TOOLBAR_MSG = 1;
	
	private BrowserHandler mBrowserHandler = null;
	
	/**
	 * Last known configuration, compared in onConfigurationChanged to detect orientation changes;
	 * copies are stored rather than the passed object.
	 */
	private Configuration mBackConfig = null;
	
	/**
	 * Read from the disable_toolbar extra, which defaults to true. While it is true, both toolbars
	 * start hidden and the menu key never shows them.
	 */
	private boolean mDisableToolbar = false;
	private boolean mShowSidebar = false;
	
	/**
	 * Replaced by the intent's data string when one is given; it is opened either immediately or
	 * once the ad closes.
	 */
	private String mHomepage = "about:blank";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which happens further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Without a requested orientation the default applies.
		int orient = getIntent().getIntExtra(EXTRA_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        if (orient != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            setRequestedOrientation(orient);
        }
		
		// Baseline orientation for onConfigurationChanged's comparison.
		mBackConfig = new Configuration(getResources().getConfiguration());
		
		mMainLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.activity_mbrowser, null);
		mContentLayout = (FrameLayout) mMainLayout.findViewById(R.id.content_layout);
		mWindowContentLayout = (FrameLayout) findViewById(android.R.id.content);
		mInterceptLayout = (MInterceptLinearLayout) mMainLayout.findViewById(R.id.intercept_layout);
		// The tab list takes priority over the util page. Only one of them is hidden per
		// intercepted touch, and true is returned only when something was hidden.
		mInterceptLayout.setOnInterceptTouchListener(
				new MInterceptLinearLayout.OnInterceptTouchListener() {
			
			@Override
			public boolean onInterceptTouch(View v, MotionEvent ev) {
				boolean result = false;
				if (mPageManageView != null && mPageManageView.isShown()) {
					if (!result) {
						mPageManageView.startAnimation(AnimationUtils.loadAnimation(MBrowserActivity.this, R.anim.up_to_down_out));
						mPageManageView.setVisibility(View.GONE);
					}
					result = true;
				} else if (mUtilView != null && mUtilView.isShown()) {
					if (!result) {
						mUtilView.startAnimation(AnimationUtils.loadAnimation(MBrowserActivity.this, R.anim.up_to_down_out));
						mUtilView.setVisibility(View.GONE);
					}
					result = true;
				}
				return result;
			}
		});
		
		mTopToolBar = (LinearLayout) mMainLayout.findViewById(R.id.top_toolbar);
		mBottomToolBar = (LinearLayout) mMainLayout.findViewById(R.id.bottom_toolbar);
		mPagerContainer = (LinearLayout) mMainLayout.findViewById(R.id.webviewpagger_container);
		mSidebar = (ViewGroup) mMainLayout.findViewById(R.id.sidebar);
		
		mShowSidebar = getIntent().getBooleanExtra(EXTRA_SHOW_SIDEBAR, false);
		if (mShowSidebar) {
		    mSidebar.setVisibility(View.VISIBLE);
		}
		
		// Either a false show_toolbar or a true disable_toolbar hides both bars, so with no extras
		// at all the toolbars start hidden.
		mDisableToolbar = getIntent().getBooleanExtra("disable_toolbar", true);
		boolean showToolbar = getIntent().getBooleanExtra(EXTRA_SHOW_TOOLBAR, true);
		if (!showToolbar || mDisableToolbar) {
		    mTopToolBar.setVisibility(View.GONE);
            mBottomToolBar.setVisibility(View.GONE);
		}
		
		mSearchOrOpenBtn = (Button) mMainLayout.findViewById(R.id.search_or_open);
		mBackBtn = (ImageButton) mMainLayout.findViewById(R.id.backward_btn);
		mForwardBtn = (ImageButton) mMainLayout.findViewById(R.id.forward_btn);
		mPageManageBtn = (ImageButton) mMainLayout.findViewById(R.id.page_manage_btn);
		mHomepageBtn = (ImageButton) mMainLayout.findViewById(R.id.homepage_btn);
		mUtilBtn = (ImageButton) mMainLayout.findViewById(R.id.web_util_btn);
		
		mUrlEdit = (EditText) mMainLayout.findViewById(R.id.url_edit);
		
		// A data URI passed in the intent becomes the homepage in place of about:blank.
		String url = getIntent().getDataString();
		if (url != null)
		    mHomepage = url;
		
		// The first tab is built before the ad decision; it opens mHomepage only if no ad is
		// shown, otherwise the skip listener opens it later.
		final MWebViewPager webViewPager = new MWebViewPager(this);
		
	    setContentView(mMainLayout);
		// The handler is created on the main thread and so posts toolbar animations there.
		mBrowserHandler = new BrowserHandler(this);
		
		// The ad is shown only for a non-empty ad_url that differs, ignoring case, from both fixed
		// addresses; any other value opens the homepage at once in the else branch.
		String adUrl = getIntent().getStringExtra("ad_url");
		if (adUrl != null && adUrl.length() > 0
				&& !adUrl.equalsIgnoreCase("http://www.partner.example/app") 
				&& !adUrl.equalsIgnoreCase("http://www.vendor.example")) {
			mAdLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.web_ad_view, null);
			mAdWebView = (WebView) mAdLayout.findViewById(R.id.web_ad_view);
			mSkipAdBtn = (Button) mAdLayout.findViewById(R.id.skip_ad_btn);
			mSkipAdBtn.setOnClickListener(mSkipBtnClickListener);
			mCountDownView = (TextView) mAdLayout.findViewById(R.id.count_down_view);
			
			WebSettings webSettings = mAdWebView.getSettings();
			webSettings.setBuiltInZoomControls(false);
			webSettings.setJavaScriptEnabled(true);
			webSettings.setPluginState(PluginState.ON);
			
			String htmlStr = null;
			// The suffix is taken after the last dot of the whole URL. For example, "…/a.JPG"
			// gives "JPG", which matches. A trailing dot gives no suffix because pos must be
			// before the last character, and "a.png?x=1" gives "png?x=1", which matches nothing,
			// so that URL is loaded directly.
			int pos = adUrl.lastIndexOf(".");
			if (-1 < pos && pos < adUrl.length()-1) {
				String suffix = adUrl.substring(pos+1);
				if (suffix.equalsIgnoreCase("jpg") || suffix.equalsIgnoreCase("jpeg")
						|| suffix.equalsIgnoreCase("png") || suffix.equalsIgnoreCase("bmp")) {
					// Image ads are wrapped in a full-screen page
					htmlStr = "<html><head></head>" +
							"<meta name=\"viewport\" content=\"width=device-width," +
							"minimum-scale=1.0,maximum-scale=1.0,initial-scale=1.0,user-scalable=no\"/> " +
							"<style type=\"text/css\"> " +
							"body{margin: 0;padding: 0;overflow: hidden;} " +
							"img,div{border: 0;} " +
							"</style><body><center><img src=\""
							+ TextUtils.htmlEncode(adUrl) + "\" width=\"100%\" height=\"100%\"></center></body></html>";
					// htmlEncode escapes quotes and angle brackets in the URL, so the src
					// attribute cannot be broken out of.
					mAdWebView.loadData(htmlStr, "text/html", "utf-8");
				}
			}
			
			// Non-image ads, and URLs without a usable suffix, load as ordinary pages.
			if (TextUtils.isEmpty(htmlStr)) {
				mAdWebView.loadUrl(adUrl);
			}
			
			mAdWebView.setWebViewClient(new WebViewClient() {
				
				@Override
				public void onPageFinished(WebView view, String url) {
					// Logs both the finished URL and the view's current URL.
					Log.i(TAG, "onPageFinished, url is:" + url + " ;webview url is:" + view.getUrl());
					// Each call replaces the previous Timer, so one Timer counts down mCountDownTime.
					if (mAdTimer != null) {
						mAdTimer.cancel();
					}
					mAdTimer = new Timer();
					// The task runs immediately and then every 1000 ms on the Timer's own thread,
					// so view updates are posted with runOnUiThread. With a start value of 5, the
					// ticks display 5, 4, 3, 2 and 1 while the value counts down, and the first
					// tick that finds 0 cancels the task and skips the ad.
					mAdTimer.schedule(new TimerTask() {
						
						@Override
						public void run() {
							if (mCountDownTime > 0) {
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										mCountDownView.setText(String.valueOf(mCountDownTime--));
									}
								});
							} else {
								// cancel() here stops only this TimerTask; the skip listener then
								// cancels the Timer itself.
								cancel();
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										mSkipBtnClickListener.onClick(mSkipAdBtn);
									}
								});
							}
						}
					}, 0, 1000);
				}
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					boolean handled = false;
					HitTestResult result = view.getHitTestResult();
					Log.i(TAG, "shouldOverrideUrlLoading, url is:" + url + " , result is:" + result);
					if (null != result) {
						if (HitTestResult.UNKNOWN_TYPE != result.getType()) {
							// A failure to start an activity, for example when no app handles the
							// URI, is logged and the load still counts as handled.
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(url));
								startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
							handled = true;
						}
					}
					return handled;
				}

			});	
			
			// Added after setContentView, so the overlay sits above mMainLayout inside the window
			// content frame.
			mWindowContentLayout.addView(mAdLayout);
			
			mAdIsLoading = true;
		} else {
		    webViewPager.openUrl(mHomepage);
		}
		
		webViewPager.setAddressTextEdit(mUrlEdit);
		mWebViewPagerList = new ArrayList<MWebViewPager>();
		mWebViewPagerList.add(webViewPager);
		
		mPageListAdapter = new PageListAdapter();
		
		// Puts the first tab into mPagerContainer, sets the Back and Forward state, and attaches
		// mItemChangedListener; the adapter must exist first because changePager does not touch it
		// but later popup code does.
		changePager(0);
		
		// The badge shows 1 at this point.
		updatePageCount();
	}
	
	/**
	 * Attached only to the current tab by changePager. Back is enabled when the pager is past item
	 * 0, and Forward when it is before the last item; for example, with count 3, item 1 enables
	 * both and item 2 disables Forward.
	 */
	private MWebViewPager.OnItemChangedListener mItemChangedListener = new MWebViewPager.OnItemChangedListener() {
		
		@Override
		public void onItemChanged(int position) {
			MWebViewPager webViewPager = mWebViewPagerList.get(mCurrentPage);
			int currentId = webViewPager.getCurrentItem();
			int count = webViewPager.mAdapter.getCount();
			mBackBtn.setEnabled(currentId > 0 ? true : false);
			mForwardBtn.setEnabled(currentId < count-1 ? true : false);
		}
	};
	
	/**
	 * Shared by the skip button and the countdown's final tick. The null check on mAdWebView makes
	 * any second call, such as a tap after the timer fired, do nothing. Teardown runs in order:
	 * pause, destroy, cancel the timer, detach the overlay, clear the references, then open the
	 * homepage.
	 */
	private OnClickListener mSkipBtnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (mAdWebView != null) {
				mAdWebView.onPause();
				mAdWebView.pauseTimers();
				// The timers are those of every web view in the process: the pages go on with them.
				mAdWebView.resumeTimers();
				mAdWebView.destroy();
				if (mAdTimer != null) {
					mAdTimer.cancel();
				}
				mWindowContentLayout.removeView(mAdLayout);
				mAdWebView = null;
				mAdLayout = null;
				mAdIsLoading = false;
				mWebViewPagerList.get(mCurrentPage).openUrl(mHomepage);
			}
		}
	};
	
	/**
	 * Cancels any pending hide before queuing a show, so a tap always ends with both toolbars
	 * visible.
	 */
	private MWebViewPager.OnWebViewSingleTapListener mWebViewSingleTappedListener = new MWebViewPager.OnWebViewSingleTapListener() {
		
		@Override
		public void onSingleTap(WebView view) {
			mBrowserHandler.removeMessages(HIDE_TOOLBAR_MSG);
			mBrowserHandler.sendEmptyMessage(SHOW_TOOLBAR_MSG);
		}
	};
	
	/**
	 * Resumes plugin content in the visible page of the current tab; the size check avoids
	 * indexing an empty page list.
	 */
	@Override
    protected void onResume() {
        super.onResume();
        if (mWebViewPagerList != null) {
            MWebViewPager webViewPager = mWebViewPagerList.get(mCurrentPage);
            if (webViewPager != null 
                    && webViewPager.mWebViewList.size() > 0) {
                MWebView webView = webViewPager.mWebViewList.get(webViewPager.getCurrentItem());
                webView.resumeFlash();
            }
        }
    }
	
	/**
	 * Mirror of onResume: pauses plugin content in the visible page.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		if (mWebViewPagerList != null) {
            MWebViewPager webViewPager = mWebViewPagerList.get(mCurrentPage);
            if (webViewPager != null 
                    && webViewPager.mWebViewList.size() > 0) {
                MWebView webView = webViewPager.mWebViewList.get(webViewPager.getCurrentItem());
                webView.pauseFlash();
            }
        }
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	/**
	 * Destroys every tab that has pages, then the ad view and its timer, before calling super.
	 */
	@Override
	protected void onDestroy()
	{
		if (mWebViewPagerList != null) {
		    for (int i=0; i<mWebViewPagerList.size(); i++) {
		        MWebViewPager webViewPager = mWebViewPagerList.get(i);
		        if (webViewPager != null 
		                && webViewPager.mWebViewList.size() > 0) {
		            webViewPager.destroy();
		        }
		    }
		}
		if (mAdWebView != null) {
			mAdWebView.destroy();
		}
		if (mAdTimer != null) {
			mAdTimer.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Dispatches by comparing the clicked view with the stored toolbar buttons.
	 */
	public void onButtonClick(View view)
	{
		if (view == mBackBtn) {
			mWebViewPagerList.get(mCurrentPage).goBack();
			hidePopupMenu();
		} else if (view == mForwardBtn) {
			mWebViewPagerList.get(mCurrentPage).goForward();
			hidePopupMenu();
		} else if (view == mHomepageBtn) {
			// Home moves the current tab's pager back to its first page rather than reloading
			// mHomepage.
			mWebViewPagerList.get(mCurrentPage).setCurrentItem(0);
			hidePopupMenu();
		} else if (view == mSearchOrOpenBtn) {
			// WebAddress parses and normalizes the typed text; a RuntimeException from parsing or
			// opening shows a short toast and leaves the tab as it was.
			try {
                String url = mUrlEdit.getText().toString();
                WebAddress w = new WebAddress(url);
                url = w.toString();
			    mWebViewPagerList.get(mCurrentPage).openUrl(url);
			} catch (RuntimeException ex) {
			    Toast.makeText(this, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u05b7\ufffd\ufffd\ufffd\u03f7\ufffd\ufffd\ufffd", Toast.LENGTH_SHORT).show();
			}
			
		} else if (view == mPageManageBtn) {
			// Hides the util popup first so that only one popup is visible at a time.
			if (mUtilView != null && mUtilView.isShown()) {
				mUtilView.setVisibility(View.GONE);
			}
			if (mPageManageView == null) {
				mPageManageView = (FrameLayout) getLayoutInflater().inflate(R.layout.web_page_list, null);
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, 
						LayoutParams.WRAP_CONTENT,
						android.view.Gravity.BOTTOM);
				ImageView ivBottom = (ImageView) mPageManageView.findViewById(R.id.bubble_pointer);
				FrameLayout.LayoutParams ivLayoutParams = (FrameLayout.LayoutParams) ivBottom.getLayoutParams();
				// Positions the bubble pointer under the tab-manager button at 70% of the toolbar
				// width minus 20 px; a 480 px toolbar gives a margin of 316.
				ivLayoutParams.leftMargin = (int) (mBottomToolBar.getWidth() * 0.7) - 20;
				ivBottom.setLayoutParams(ivLayoutParams);
				mContentLayout.addView(mPageManageView, layoutParams);
				mPageListView = (ListView) mPageManageView.findViewById(R.id.web_page_lv);
				mPageListView.setAdapter(mPageListAdapter);
				
				// Choosing a row switches to that tab and closes the popup.
				mPageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		            
		            @Override
		            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		                Log.i("onItemClick", "pagelist on click, position is:" + position);
		                changePager(position);
		                mPageManageView.startAnimation(
                                AnimationUtils.loadAnimation(MBrowserActivity.this, R.anim.up_to_down_out));
                        mPageManageView.setVisibility(View.GONE);
		            }
		        });
				mPageListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
				mPageListView.setItemChecked(mCurrentPage, true);
				
				Button newPageBtn = (Button) mPageManageView.findViewById(R.id.new_page_btn);
				// A new tab opens about:blank, is appended to the list, becomes current, and
				// updates the badge; the zoom animation on the button marks the change.
				newPageBtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mPageManageView.startAnimation(
								AnimationUtils.loadAnimation(MBrowserActivity.this, R.anim.up_to_down_out));
						mPageManageView.setVisibility(View.GONE);
						MWebViewPager webViewPager = new MWebViewPager(MBrowserActivity.this);
						webViewPager.setAddressTextEdit(mUrlEdit);
						webViewPager.openUrl("about:blank");
						mWebViewPagerList.add(webViewPager);
						changePager(mWebViewPagerList.size()-1);
						updatePageCount();
						mPageManageBtn.startAnimation(AnimationUtils.loadAnimation(MBrowserActivity.this, R.anim.zoom_in));
						mPageManageView.setVisibility(View.GONE);
					}
				});
			} else if (mPageManageView.isShown()) {
				mPageManageView.startAnimation(
						AnimationUtils.loadAnimation(this, R.anim.up_to_down_out));
				mPageManageView.setVisibility(View.GONE);
				return;
	        }
			
			// Reached both after lazy creation and when the popup was hidden; slides it in.
			mPageManageView.startAnimation(
					AnimationUtils.loadAnimation(this, R.anim.down_to_up_in));
			mPageManageView.setVisibility(View.VISIBLE);
		} else if (view == mUtilBtn) {
            if (mPageManageView != null && mPageManageView.isShown()) {
                mPageManageView.setVisibility(View.GONE);
            }
            if (mUtilView == null) {
                mUtilView = new MWebUtilPage(this);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, 
                        LayoutParams.WRAP_CONTENT,
                        android.view.Gravity.BOTTOM);
                ImageView ivBottom = (ImageView) mUtilView.findViewById(R.id.bubble_pointer);
                FrameLayout.LayoutParams ivLayoutParams = (FrameLayout.LayoutParams) ivBottom.getLayoutParams();
                // The util pointer sits at 50% of the toolbar width minus 20 px, while the tab
                // list uses 70%.
                ivLayoutParams.leftMargin = (int) (mBottomToolBar.getWidth() * 0.5) - 20;
                ivBottom.setLayoutParams(ivLayoutParams);
                mContentLayout.addView(mUtilView, layoutParams);
            } else if (mUtilView.isShown()) {
                mUtilView.startAnimation(
                        AnimationUtils.loadAnimation(this, R.anim.up_to_down_out));
                mUtilView.setVisibility(View.GONE);
                return;
            }
            
            mUtilView.startAnimation(
                    AnimationUtils.loadAnimation(this, R.anim.down_to_up_in));
            mUtilView.setVisibility(View.VISIBLE);
        }
	}
	
	
	/**
	 * Used as a menu-key toggle for the toolbars. Returning false means no options menu is ever
	 * displayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		if (!mDisableToolbar && !mAdIsLoading) {
			if (mBottomToolBar.getVisibility() == View.VISIBLE) {
				mBrowserHandler.sendEmptyMessage(HIDE_TOOLBAR_MSG);
			} else {
				mBrowserHandler.sendEmptyMessage(SHOW_TOOLBAR_MSG);
			}
		}
		return false;
	}
	
	@Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        Log.d("TAG", "enter dispatchKeyEvent, keyCode is:" + event);
        // Back (on its key up) first closes an open popup and then offers the key to the current
        // page's chrome client. Only if neither consumes it does the default handling run.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (hidePopupMenu()) {
                return true;
            }
            
            // The chrome client gets Back after popups, so it can handle the key itself, for
            // example by navigating inside the page.
            boolean ret = mWebViewPagerList.get(mCurrentPage).mWebChromeClient.onKeyBack();
            if (ret) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Only logs the key; handling is left to the superclass.
		Log.d("TAG", "enter onKeyUp, keyCode is:" + keyCode);
		return super.onKeyUp(keyCode, event);
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only REQUEST_PICK_ACTIVITY is acted on, and only with RESULT_OK; other codes fall
        // through and are ignored.
        switch (requestCode) {
        case REQUEST_PICK_ACTIVITY:
            if (resultCode == RESULT_OK) {
                if (mUtilView != null) {
                    mUtilView.refreshTools();
                }
            }
            break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // On an orientation change, both pointers are re-placed using the display width, since the
        // toolbar width is not read here. An 800 px width gives 380 for the util pointer and 540
        // for the tab-list pointer.
        if (newConfig.orientation != mBackConfig.orientation) {
            DisplayMetrics dm = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(dm);
            if (mUtilView != null) {
                ImageView ivBottom = (ImageView) mUtilView.findViewById(R.id.bubble_pointer);
                FrameLayout.LayoutParams ivLayoutParams = (FrameLayout.LayoutParams) ivBottom.getLayoutParams();
                ivLayoutParams.leftMargin = (int) (dm.widthPixels * 0.5) - 20;
                ivBottom.setLayoutParams(ivLayoutParams);
            }
            if (mPageManageView != null) {
                ImageView ivBottom = (ImageView) mPageManageView.findViewById(R.id.bubble_pointer);
                FrameLayout.LayoutParams ivLayoutParams = (FrameLayout.LayoutParams) ivBottom.getLayoutParams();
                ivLayoutParams.leftMargin = (int) (dm.widthPixels * 0.7) - 20;
                ivBottom.setLayoutParams(ivLayoutParams);
            }
        }
        // The stored copy is always refreshed, even when the orientation did not change.
        mBackConfig = new Configuration(newConfig);
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Looks up one fixed package by name. If it is missing, starts MUpdateJumpActivity with a
     * json_url extra chosen by SDK level (above 13 or not) and returns false; if it is installed,
     * returns true.
     */
    boolean checkFlashPlugin() {
        boolean ret = false;
        PackageManager pm = getPackageManager();
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo("com.adobe.flashplayer", 0);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        if (info == null) {
            Intent intent = new Intent();
            intent.setClass(this, MUpdateJumpActivity.class);
            
            if (Build.VERSION.SDK_INT > 13) {
                intent.putExtra("json_url", "http://market.vendor.example/api/application/sysversion/1/1.0/19E17F945AC631C6CB7B637464A7C45A.json");
            } else {
                intent.putExtra("json_url", "http://market.vendor.example/api/application/sysversion/1/1.0/5B9DB8D1A8C6880894134BDB7AF9BAD0.json");
            }
            startActivity(intent);
         }
         
        return info != null ? true : ret;
    }
    
	/**
	 * Closes the tab list if it is showing, otherwise the util page, and returns whether anything
	 * was closed; Back handling and the navigation buttons rely on that result.
	 */
	public boolean hidePopupMenu()
	{
	    boolean ret = false;
	    if (mPageManageView != null && mPageManageView.isShown()) {
            mPageManageView.startAnimation(
                    AnimationUtils.loadAnimation(this, R.anim.up_to_down_out));
            mPageManageView.setVisibility(View.GONE);
            ret = true;
        } else if (mUtilView != null && mUtilView.isShown()) {
            mUtilView.startAnimation(
                    AnimationUtils.loadAnimation(this, R.anim.up_to_down_out));
            mUtilView.setVisibility(View.GONE);
            ret = true;
        }
	    return ret;
	}
    
	/**************************************************************
	 * Sidebar button clicks
	 *************************************************************/
	public void onSidebarClick(View v) {
	    switch (v.getId()) {
        case R.id.return_btn:
            onBackPressed();
            break;
        case R.id.backward:
            mWebViewPagerList.get(mCurrentPage).goBack();
            break;
        case R.id.forward:
            mWebViewPagerList.get(mCurrentPage).goForward();
            break;
        case R.id.refresh:
            mWebViewPagerList.get(mCurrentPage).refreshCurrent();
            break;

        default:
            break;
        }
	}
	
	/**
	 * Holds the activity through a WeakReference, so queued messages do not keep a finished
	 * activity strongly reachable.
	 */
	private static class BrowserHandler extends Handler {
	    private WeakReference<MBrowserActivity> mActivityRef;
	    
	    public BrowserHandler(MBrowserActivity activity) {
	        mActivityRef = new WeakReference<MBrowserActivity>(activity);
	    }
	    
	    @Override
	    public void handleMessage(Message msg) {
	        MBrowserActivity activity = mActivityRef.get();
	        
	        switch (msg.what) {
            // Each animation is started before the visibility change so the bars slide in or out
            // instead of simply appearing or vanishing.
            case SHOW_TOOLBAR_MSG:
                activity.mTopToolBar.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.up_to_down_in));
                activity.mBottomToolBar.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.down_to_up_in));
                activity.mTopToolBar.setVisibility(View.VISIBLE);
                activity.mBottomToolBar.setVisibility(View.VISIBLE);
                break;
            case HIDE_TOOLBAR_MSG:
                activity.mTopToolBar.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.down_to_up_out));
                activity.mBottomToolBar.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.up_to_down_out));
                activity.mTopToolBar.setVisibility(View.GONE);
                activity.mBottomToolBar.setVisibility(View.GONE);
                break;
            default:
                break;
            }
	    }
	}
	
	/**
	 * mPagerContainer holds at most one pager, because it is cleared before each add. When
	 * position names the tab already shown, its visible page is paused and then resumed, and
	 * nothing else changes.
	 */
	private void changePager(int position) {
	    MWebViewPager webViewPager = mWebViewPagerList.get(position);
	    
	    MWebViewPager lastWebViewPager = null;
	    if (mPagerContainer.getChildCount() > 0) {
	        lastWebViewPager = (MWebViewPager) mPagerContainer.getChildAt(0);
	    }
	    if (lastWebViewPager != null) {
	        // Plugin content is paused only on the outgoing tab's visible page, and resumed on the
	        // incoming one.
	        MWebView lastWebView = lastWebViewPager.mWebViewList.get(lastWebViewPager.getCurrentItem());
	        lastWebView.pauseFlash();
	        MWebView currentWebView = webViewPager.mWebViewList.get(webViewPager.getCurrentItem());
	        currentWebView.resumeFlash();
	    }
	    
	    if (lastWebViewPager == null || mPagerContainer.getChildAt(0) != mWebViewPagerList.get(position)) {
	        mPagerContainer.removeAllViews();
	        mPagerContainer.addView(webViewPager);
	        
	        int currentId = webViewPager.getCurrentItem();
            int count = webViewPager.mAdapter.getCount();
            mBackBtn.setEnabled(currentId > 0 ? true : false);
            mForwardBtn.setEnabled(currentId < count-1 ? true : false);
            
            // mCurrentPage is updated only when the shown pager actually changes.
            mCurrentPage = position;
            if (lastWebViewPager != null) {
                // The item listener moves with the visible tab, so pages turning in a hidden tab
                // never touch the Back and Forward buttons.
                lastWebViewPager.setOnItemChangedListener(null);
            }
            webViewPager.setOnItemChangedListener(mItemChangedListener);
	    }
	}
	
	/**
	 * Redraws the page-count badge. Decoded resource bitmaps are immutable, so a mutable ARGB_8888
	 * copy is made for the Canvas. Text size and offsets scale with Fennotro.s_density. At 2.0, the
	 * text is 22 px with its center at w/2+8 and its baseline at h/2+16.
	 */
	public void updatePageCount() {
	    Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.page_list).copy(Config.ARGB_8888, true);
	    Canvas canvas = new Canvas(bm);
	    Paint textPaint = new Paint();
	    textPaint.setColor(Color.WHITE);
	    textPaint.setTextSize(11 * Fennotro.s_density);
	    textPaint.setTypeface(Typeface.create(textPaint.getTypeface(), Typeface.BOLD));
	    textPaint.setTextAlign(Align.CENTER);
	    
	    Log.i(TAG, "bm is:" + bm + " , bm is mutable:" + bm.isMutable() + ", size is:" 
	                    + mWebViewPagerList.size() + "bm width:" + bm.getWidth());
	    
	    canvas.drawText(String.valueOf(mWebViewPagerList.size()),
	            bm.getWidth()/2+4*Fennotro.s_density, bm.getHeight()/2+8*Fennotro.s_density, textPaint);
	    // Called after each tab is added or removed, so the badge matches
	    // mWebViewPagerList.size().
	    mPageManageBtn.setImageBitmap(bm);
	}
	
	/**
	 * Reads the row position from the id of the delete button's parent, which getView sets to the
	 * position, so the button must sit directly inside the row root.
	 */
	private OnClickListener mDelePageListener = new OnClickListener() {
	    
	    @Override
	    public void onClick(View v) {
	        LinearLayout delLayout = (LinearLayout) v.getParent();
	        int position = delLayout.getId();
	        if (mWebViewPagerList.size() > 1) {
	            mWebViewPagerList.remove(position);
	            // With tabs A, B, C: if C is current (index 2) and A is deleted, the index becomes
	            // 1 and C stays shown. If C is current and deleted, size becomes 2, so the index
	            // drops to 1 and B is shown. If B is current (index 1) and deleted, the index
	            // stays 1 and C is shown.
	            if (position < mCurrentPage) {
	                mCurrentPage--;
                } else if (position == mCurrentPage) {
                    if (position >= mWebViewPagerList.size()) {
                        mCurrentPage--;
                    }
                    changePager(mCurrentPage);
                }
	            mPageListAdapter.notifyDataSetChanged();
	        } else {
	            MWebViewPager webViewPager = mWebViewPagerList.get(0);
	            int size = webViewPager.mWebViewList.size();
	            webViewPager.setCurrentItem(0);
	            for (int i=size-1; i>=1; i--) {
	                webViewPager.mWebViewList.remove(i);
                }
	            webViewPager.mAdapter.notifyDataSetChanged();
	        }
	        updatePageCount();
	    }
	};
    
	/**
	 * Caches each row's child views in its tag, so recycled rows skip findViewById.
	 */
	static class ViewHolder {
	    ImageView icon;
        TextView title;
        ImageView deleteBtn;
    }
	
    /**
     * Each row stands for one tab; both items and ids are simply the position.
     */
    class PageListAdapter extends BaseAdapter {
        
        @Override
        public int getCount() {
            return mWebViewPagerList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (null == convertView) {
                convertView = getLayoutInflater().inflate(R.layout.webpage_item, null);
                viewHolder = new ViewHolder();
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.page_icon);
                viewHolder.title = (TextView) convertView.findViewById(R.id.page_title);
                viewHolder.deleteBtn = (ImageView) convertView.findViewById(R.id.delete_page_btn);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            
            MWebViewPager webViewPager = mWebViewPagerList.get(position);
            int currentId = webViewPager.getCurrentItem();
            // The icon and title come from the tab's visible page, with a placeholder icon when
            // there is no favicon.
            Bitmap bm = webViewPager.mWebViewList.get(currentId).getFavicon();
            if (bm == null) {
                viewHolder.icon.setImageResource(R.drawable.new_page);
            } else {
                viewHolder.icon.setImageBitmap(bm);
            }
            
            String title = webViewPager.mWebViewList.get(currentId).getTitle();
            if (title == null || title.length() == 0) {
                viewHolder.title.setText("New Page");
            } else {
                // Titled pages are numbered from 1, for example "2. Title"; untitled ones show
                // "New Page" with no number.
                viewHolder.title.setText((position + 1) + ". " + title);
            }
            
            viewHolder.deleteBtn.setOnClickListener(mDelePageListener);
            
            // The position stored as the view id is what mDelePageListener reads back.
            convertView.setId(position);
            // The checked state is re-synced on each bind, so recycled rows never keep a stale
            // check mark.
            if (position == mCurrentPage) {
                mPageListView.setItemChecked(position, true);
            } else {
                mPageListView.setItemChecked(position, false);
            }
            
            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }
    }
}
