/*
 * Hosts browser pages in a horizontally paged view, where each page is a MWebView shown through
 * its geometry layout and mWebViewList is the adapter's only data. openUrl clears that list and
 * adds one new web view, attaches the shared clients, loads the URL and installs an "exercise"
 * JavaScript bridge that forwards calls to Fennotro as intents. Page changes pause flash on the
 * page being left, resume it on the page shown, and notify the item listener. Every touch first
 * passes through a gesture detector, which reports wide horizontal flings to Fennotro. Both the
 * fling report and the bridge identify this pager by its tag, which must be an Integer.
 */
package com.fennotro.network;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.fennotro.R;
import com.fennotro.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.qtproject.qt5.android.bindings.Fennotro;

public class MWebViewPager extends ViewPager {
	private final static String TAG = ViewPager.class.getSimpleName();
	public static final String ACTION_CAPTURE_BROWSER = "fennotro.intent.action.CAPTURE_BROWSER";
	/**
	 * Action put on every intent built by the JavaScript bridge in openUrl.
	 */
	public static final String ACTION_EXCERCISE_RESULT = "fennotro.intent.action.EXCERCISE_RESULT";
    
	/**
	 * Only onPageSelected does work; mPreIndex holds the page that was selected before, so its web
	 * view can be paused.
	 */
	class MUseGuidePagerListener implements OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int pos) {
			// Flash state changes only when the selection really moves; going from page 0 to page
			// 2 pauses page 0 and resumes page 2.
			if(mPreIndex != pos) {
				MWebView webView= mWebViewList.get(mPreIndex);
				if (null != webView) {
					webView.pauseFlash();
				}
				webView = mWebViewList.get(pos);
				if (null != webView) {
					webView.resumeFlash();
				}
				mPreIndex = pos;
			}
			// The item listener is told about every selection, even one that repeats the current
			// page.
			if (null != mItemChangedListener) {
				mItemChangedListener.onItemChanged(pos);
			}
		}
	};
	
	public interface OnItemChangedListener {
		public void onItemChanged(int index);
	}

	public interface OnWebViewSingleTapListener {
		public void onSingleTap(WebView webView);
	}

	GestureDetector.SimpleOnGestureListener mSimpleGestureListener = new GestureDetector.SimpleOnGestureListener() {

	    
	    // Kept because onFling can receive a null first event, and the latest down event then
	    // stands in for it.
	    protected MotionEvent mLastOnDownEvent = null;

		@Override
	    public boolean onDown(MotionEvent e) {
			mLastOnDownEvent = e;
	        return super.onDown(e);
	    }

	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// With no tag there is no browser id to report, so the fling is passed on unreported.
			if(getTag() == null) {
				return super.onFling(e1, e2, velocityX, velocityY);
			}
			if (e1 == null) {
				e1 = mLastOnDownEvent;
	        }
	        float dis = e2.getX() - e1.getX();
			// The threshold uses integer division: on a 1080 px wide pager a fling must cover more
			// than 360 px. A drag of +400 reports true (rightward) and a drag of -400 reports
			// false.
			if (Math.abs(dis) > getWidth() / 3) {
				Fennotro.onBrowserFling(((Integer)getTag()) , dis > 0);
			}
	        return super.onFling(e1, e2, velocityX, velocityY);
	    }
	    
	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees every event before dispatch, so flings are seen even when a web view
		// consumes the touch.
		mGestureDetector.onTouchEvent(ev);
		boolean result = false;
		// Any exception thrown while dispatching is printed and the event is reported as not
		// consumed.
		try {
			result = super.dispatchTouchEvent(ev);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The pager never takes a gesture away from its children, so web views keep scroll and tap
		// handling.
		return false;
	}
	
	private Activity mActivity = null;
	private WindowManager mWindowManager;

    public MWebViewAdapter mAdapter = null;
    /**
     * Position in this list equals page position; the adapter, navigation and flash handling all
     * index into it.
     */
    public ArrayList<MWebView> mWebViewList = new ArrayList<MWebView>();
	private int mPreIndex = 0;
	public MWebClient mWebViewClient = null;
	public MWebChromeClient mWebChromeClient = null;
	private OnItemChangedListener mItemChangedListener = null;
	private MUseGuidePagerListener mPageSelectedListener = null;
	private OnWebViewSingleTapListener mSingleTapListener = null;
	private EditText mAddressEditText = null;
    /**
     * One-shot flag that the next openUrl passes to the shared web client and then clears.
     */
    private boolean mFirstPausedOnLoadFinished = false;
    private int mMinimumVelocity;
    private GestureDetector mGestureDetector = null;

	private RelativeLayout mLocateLayout = null;

	public MWebViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Leaves a 40 px gap between neighbouring pages.
		setPageMargin(40);
		final ViewConfiguration configuration = ViewConfiguration.get(getContext());
		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
		// The cast requires the context to be an Activity; any other context throws
		// ClassCastException here.
		mActivity = (Activity)context;
		mAdapter = new MWebViewAdapter();
		mWebViewClient = new MWebClient();
		mWebChromeClient = new MWebChromeClient();
		mWindowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		// The adapter starts with an empty list, so no page exists until openUrl is called.
		setAdapter(mAdapter);
		mPageSelectedListener = new MUseGuidePagerListener();
		setOnPageChangeListener(mPageSelectedListener);
		mGestureDetector = new GestureDetector(context, mSimpleGestureListener);
	}

	public MWebViewPager(Context context) {
		this(context, null);
	}

	public void setFirstPausedOnFinished(boolean paused) {
		mFirstPausedOnLoadFinished = paused;
	}

	public void setOnWebViewSingleTapListener(OnWebViewSingleTapListener l) {
		mSingleTapListener = l;
	}

	/**
	 * Leaves exactly one page: the list is cleared and a new web view is added, and
	 * notifyDataSetChanged rebuilds the pages because the adapter reports POSITION_NONE for every
	 * item.
	 */
	public void openUrl(String path) {
		if (mAddressEditText != null) {
			mAddressEditText.setText(path);
		}
		if (mWebViewList.size() > 0) {
			mWebViewList.clear();
		}
		MWebView webView=new MWebView(getContext());
		mWebViewList.add(webView);
		mAdapter.notifyDataSetChanged();
		// about:blank is loaded with no clients, so it sends no progress messages, records no
		// history and never gets the error page.
		if ("about:blank".equalsIgnoreCase(path)) {
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
		} else {
			webView.setWebChromeClient(mWebChromeClient);
			webView.setWebViewClient(mWebViewClient);
		}
		
		// The shared client is told to pause on finish only for this call; clearing the flag means
		// later calls are not affected.
		if (mFirstPausedOnLoadFinished) {
			mWebViewClient.setPauseOnFinished(true);
			mFirstPausedOnLoadFinished = false;
		}
		webView.setOnWebViewSingleTapListener(mSingleTapListener);
		boolean isHtml = false;
		String newDataTemplate = null;
		if (!isHtml) {
			webView.loadUrl(path);
		} else {
			webView.loadDataWithBaseURL(null, String.format(newDataTemplate, path), "text/html", "utf-8",null);
		}
		// Page scripts reach this object as exercise.call(method, ...). Each overload packs its
		// arguments into a String array of matching length, adds the method and this pager's tag
		// as "id", and hands the intent straight to Fennotro.onReceiveBroadcast. WebView runs
		// these methods on its own background thread, not the UI thread.
		webView.addJavascriptInterface(new ExcerciseInterface() {
			@Override
			@JavascriptInterface
			public void call(String method, String arg) {
				Intent it = new Intent(ACTION_EXCERCISE_RESULT);
				String[] args = new String[1];
				args[0] = arg;
				it.putExtra("method", method);
				it.putExtra("args", args);
				it.putExtra("id", ((Integer)getTag()).intValue());
				Fennotro.onReceiveBroadcast(it);
			}

			@Override
			@JavascriptInterface
			public void call(String method, String arg1, String arg2) {
				String[] args = new String[2];
				args[0] = arg1;
				args[1] = arg2;
				Intent it = new Intent(ACTION_EXCERCISE_RESULT);
				it.putExtra("method", method);
				it.putExtra("args", args);
				it.putExtra("id", ((Integer)getTag()).intValue());
				Fennotro.onReceiveBroadcast(it);
			}

			@Override
			@JavascriptInterface
			public void call(String method, String arg1, String arg2,
					String arg3) {
				String[] args = new String[3];
				args[0] = arg1;
				args[1] = arg2;
				args[2] = arg3;
				Intent it = new Intent(ACTION_EXCERCISE_RESULT);
				it.putExtra("method", method);
				it.putExtra("args", args);
				it.putExtra("id", ((Integer)getTag()).intValue());
				Fennotro.onReceiveBroadcast(it);
			}
		}, "exercise");
	}

	public interface ExcerciseInterface {
		@JavascriptInterface
		public void call(String method, String arg);
		@JavascriptInterface
		public void call(String method, String arg1, String arg2);
		@JavascriptInterface
		public void call(String method, String arg, String arg2, String arg3);
	}

	public void setAddressTextEdit(EditText editText) {
		mAddressEditText = editText;
	}

	/**
	 * Acts only on the page now shown; the only guard is that the list is not empty.
	 */
	public void goForward() {
		if (mWebViewList.size() > 0) {
			int index=getCurrentItem();
			mWebViewList.get(index).goForward();
		}
	}

	public void goBack() {
		if (mWebViewList.size() > 0) {
			int index=getCurrentItem();
			mWebViewList.get(index).goBack();
		}
	}

	/**
	 * The bounds check makes this a no-op when the current index has no web view, for example
	 * before the first openUrl.
	 */
	public void refreshCurrent() {
		int index=getCurrentItem();
		if (index < mWebViewList.size()) {
			mWebViewList.get(index).reload();
		}
	}

	/**
	 * Draws the pager as it now appears into a bitmap of its own size and saves it as PNG. Any
	 * exception gives false; before layout the width is 0, so createBitmap throws and nothing is
	 * written.
	 */
	public boolean capture(String path) {
		try {
			Bitmap backgroundBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(backgroundBitmap);
			draw(canvas);
			Utils.saveBitmap(backgroundBitmap, path,
					Bitmap.CompressFormat.PNG);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Pages are each web view's geometry layout, not the web view itself, so instantiateItem
	 * returns that layout and isViewFromObject compares by identity.
	 */
	public class MWebViewAdapter extends  PagerAdapter{
		@Override
		public int getCount() {
			return mWebViewList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes every notifyDataSetChanged remove and recreate all
			// pages from mWebViewList.
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			MWebView webView = mWebViewList.get(position);
			FrameLayout layout = webView.getGeometryLayout();
			// Adding a layout that already has a parent would throw IllegalStateException, so it
			// is attached only when it is detached.
			if (layout.getParent() == null) {
				((ViewPager) container).addView(layout);
			}
			if (layout.getParent() == null) {
				((ViewPager) container).addView(layout);
			}
			return layout;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved, and restoreState ignores what it receives, so pages are not
			// restored by the pager.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}
	}

	public void setOnItemChangedListener(OnItemChangedListener listener) {
		mItemChangedListener = listener;
	}
	
	/**
	 * Destroys each web view but leaves it in the list, so this pager should not be used for
	 * browsing afterwards.
	 */
	public void destroy() {
		for (MWebView view : mWebViewList) {
			view.destroy();
		}
	}
	
	public void exerciseSubmit() {
		int index = getCurrentItem();
		if (index < mWebViewList.size()) {
			// Runs the page's global submit() function in the current page through a javascript:
			// URL.
			mWebViewList.get(index).loadUrl("javascript:submit()");
		}
	}
	/**
	 * Shows fullscreen video by adding the page's custom view on top of the window's decor view
	 * and hides it again; mOrient holds the orientation to restore when the video closes.
	 */
	class MWebChromeClient extends WebChromeClient {
	    
	    private View m_customView = null;
	    private CustomViewCallback m_callback = null;
	    private View m_videoProgressView = null;
	    private int mOrient = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	    
	    /**
	     * Returns true when Back was used to leave fullscreen video, false when there was none to
	     * leave.
	     */
	    public boolean onKeyBack() {
	        if (m_customView == null) {
	            return false;
	        } else {
	            onHideCustomView();
	        }
	        return true;
	    }
	    
	    /*
	     * Called when the video leaves full screen: leaves full screen mode,
	     * removes the custom view from the decor view and restores the orientation.
	     */
	    @Override
	    public void onHideCustomView() {
	        Log.i(TAG, "onHideCustomView, m_customView is:" + m_customView);
	        // The order matters: fullscreen is turned off while m_customView is still set, so
	        // setFullscreen resets UI visibility on the video view. Only after that is the view
	        // removed, the reference cleared and the orientation restored.
	        if (m_customView != null) {
	            setFullscreen(false);
	            Log.i(TAG, "onHideCustomView, after set Fullscreen false");

	            Activity ct = (Activity) getContext();
	            FrameLayout layout = (FrameLayout) ct.getWindow().getDecorView();
	            
	            m_callback.onCustomViewHidden();
	            Log.i(TAG, "onHideCustomView, after onCustomViewHidden");
	            
	            layout.removeView(m_customView);
	            Log.i(TAG, "onHideCustomView, after removeView");
	            m_customView = null;
	            ct.setRequestedOrientation(mOrient);
	        }
	    }

	    @Override
	    public void onShowCustomView(View view,  final int requestedOrientation, final CustomViewCallback callback) {
	        Log.i(TAG, "show custom view, orientation is:" + requestedOrientation);
	        if (m_customView != null) {
	            // There may be more than one videoview!
	            Log.w(TAG, "more than one videoview");
	            callback.onCustomViewHidden();
	        }

	        // The newest view and callback replace any stored ones; only these are removed and
	        // notified on hide.
	        m_customView = view;
	        m_callback = callback;

	        Activity ct = (Activity) getContext();
	        FrameLayout layout = (FrameLayout) ct.getWindow().getDecorView();
	        layout.addView(view);
	        layout.bringChildToFront(view);
	        
	        setFullscreen(true);

	        // The activity's current orientation is saved before the video's is applied, so
	        // onHideCustomView can put it back.
	        mOrient = ct.getRequestedOrientation();
	        ct.setRequestedOrientation(requestedOrientation);
	    }

	    @Override
	    public void onShowCustomView(View view, CustomViewCallback callback) {
	        Log.i(TAG, "show custom view");
	        if (m_customView != null) {
	            // There may be more than one videoview!
	            Log.w(TAG, "more than one videoview");
	        }
	        
	        m_customView = view;
	        m_callback = callback;

	        Activity ct = (Activity) getContext();
	        FrameLayout layout = (FrameLayout) ct.getWindow().getDecorView();
	        layout.addView(view);
	        layout.bringChildToFront(view);
	        
	        setFullscreen(true);
	        // This overload records the orientation but does not change it, so hiding restores the
	        // value it already had.
	        mOrient = ct.getRequestedOrientation();
	    }

	    @Override
	    public void onProgressChanged(WebView view, int newProgress) {
			// The cast relies on every page being a MWebView, as created in openUrl.
			MWebView webView = (MWebView)view;
			String url = webView.getUrl();
			Log.i(TAG, "onProgressChanged, url is:" + url + ", progress is:" + newProgress);
			if (url == null || !url.startsWith("/") && !url.startsWith("file:") ) {
				webView.sendMessage(MWebView.MSG_PROGRESS, newProgress);
			}
	    }

	    // video will need to show progress bar while user click palying button
	    @Override
	    public View getVideoLoadingProgressView() {
	        Log.i(TAG, "getVideoLoadingProgressView");
	        // Inflated on first request and reused for each later video.
	        if (m_videoProgressView == null) {
	            Context ct = getContext();
	            LayoutInflater inflater = LayoutInflater.from(ct);
	            m_videoProgressView = inflater.inflate(R.layout.video_loading_progress, null);
	        }
	        
	        return m_videoProgressView;
	    }

	    /**
	     * Turns FLAG_FULLSCREEN on or off in the window attributes, which take effect only through
	     * setAttributes at the end. Turning it off also makes system UI visible again on API 11
	     * and later: on the video view if one is shown, otherwise on the content layout.
	     */
	    public void setFullscreen(boolean enabled) {
	        // set full screen of current Activity
	        Activity ct = (Activity) getContext();
	        FrameLayout layout = (FrameLayout) ct.findViewById(android.R.id.content);
	        Window win = ct.getWindow();
	        WindowManager.LayoutParams winParams = win.getAttributes();

	        if (enabled) {
	            winParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
	        } else {
				winParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
	            if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB) {
	                if (m_customView != null) {
                		m_customView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	            	} else {
	            		layout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	            	}
	            }
	        }
	        
	        win.setAttributes(winParams);
	    }
	};

	/**
	 * Menu action that copies the captured text with the pager's activity.
	 */
	private class Copy implements MenuItem.OnMenuItemClickListener {
        private CharSequence mText;

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            Utils.copy(mActivity, mText);
            return true;
        }

        public Copy(CharSequence toCopy) {
            mText = toCopy;
        }
    }
	
	/**
	 * Menu action for a link or image: data URIs are decoded and saved locally, and every other
	 * URL is passed to MWebDownloadHandler.
	 */
	private static class Download implements MenuItem.OnMenuItemClickListener {
        private boolean mPrivateBrowsing;
        private String mText;
        private Activity mActivity;

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (DataUri.isDataUri(mText)) {
                saveDataUri();
            } else {
                MWebDownloadHandler.onDownloadStartNoStream(mActivity, mText, null, null, null);
            }
            return true;
        }

        public Download(Activity activity, String toDownload) {
            mActivity = activity;
            mText = toDownload;
        }

        // Writes the data URI to a file and registers it as a completed download
        private void saveDataUri() {
            // Declared outside the try so finally can close the stream whatever happens after it
            // opens.
            FileOutputStream stream = null;
            try {
                DataUri uri = new DataUri(mText);
                File target = getTarget(uri);
                stream = new FileOutputStream(target);
                stream.write(uri.getData());
                DownloadManager manager =
                        (DownloadManager) mActivity.getSystemService(Activity.DOWNLOAD_SERVICE);
                // Registers the written file with DownloadManager: the file name as title, the
                // activity title as description, no media scanning, and the notification shown.
                manager.addCompletedDownload(target.getName(), mActivity.getTitle().toString(),
                        false, uri.getMimeType(), target.getAbsolutePath(),
                        uri.getData().length, true);
            } catch (IOException e) {
                Log.e(TAG, "Could not save data URL");
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        /**
         * Builds a unique file in the app's external downloads folder. The prefix is the current
         * time in IMAGE_BASE_FORMAT, and createTempFile adds random digits and the extension. A
         * MIME type of "image/png" gives ".png", while an unknown type gives ".dat".
         */
        private File getTarget(DataUri uri) throws IOException {
            // Create file in the external storage downloads folder in app specific directory
            File downloads = mActivity.getExternalFilesDir(
                    Environment.DIRECTORY_DOWNLOADS);
            DateFormat format = new SimpleDateFormat(IMAGE_BASE_FORMAT);
            String filenameBase = format.format(new Date());
            String mimeType = uri.getMimeType();
            MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();
            String extension = mimeTypes.getExtensionFromMimeType(mimeType);
            if (extension == null) {
                Log.w(TAG, "Unknown mime type in data URI" + mimeType);
                extension = FALLBACK_EXTENSION;
            }
            extension = "." + extension;
            return File.createTempFile(filenameBase, extension, downloads);
        }

        private static final String IMAGE_BASE_FORMAT = "yyyy-MM-dd-HH-mm-ss-";
        private static final String FALLBACK_EXTENSION = "dat";
    }

	/**
	 * Keeps web navigation inside the pager, sends progress 0 and 100 messages for remote pages,
	 * mirrors the URL or title into the address field, records history and shows a bundled page on
	 * load errors.
	 */
	class MWebClient extends WebViewClient {

		private boolean mPausedOnFinished = false;
		public void setPauseOnFinished(boolean paused) {
			mPausedOnFinished = paused;
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i(TAG,"shouldOverrideUrlLoading, url is:" + url);
			WebView.HitTestResult hit = view.getHitTestResult();
			// A known hit-test type means the navigation came from something the user touched,
			// such as a link. That URL is loaded in the same view with progress reset to 0, and
			// true stops the default handling. Other navigations, such as redirects, go to WebView
			// and their URL is shown in the address field.
			if (hit != null && hit.getType() > WebView.HitTestResult.UNKNOWN_TYPE) {
				view.loadUrl(url);
				if (!url.startsWith("/") && !url.startsWith("file:")) {
					((MWebView)view).sendMessage(MWebView.MSG_PROGRESS, 0);
				}
				return true;
			} else {
				if (mAddressEditText != null) {
					mAddressEditText.setText(url);
				}
				return false;
			}
		}

		@Override
		public void doUpdateVisitedHistory(WebView view, String url,
				boolean isReload) {
			// Every visited URL, including reloads, is recorded through MBrowser.
			MBrowser.updateVisitedHistory(view.getContext().getContentResolver(), url, true);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.i(TAG,"onPageFinished:" + url);
			if (!url.startsWith("/") && !url.startsWith("file:")) {
				((MWebView)view).sendMessage(MWebView.MSG_PROGRESS, 100);
			}
			String title = view.getTitle();
			// A non-empty page title replaces the URL shown in the address field.
			if (title != null && title.length() > 0
					&& mAddressEditText != null) {
				mAddressEditText.setText(title);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,String description, final String failingUrl) {
			Log.i(TAG, "error code:" + errorCode + "description:" + description);
			final MWebView v = (MWebView) view;
			// The failing load is stopped and the bundled error page is queued on the UI thread.
			// That page is a file: URL, so it sends no progress messages.
			v.stopLoading();
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					v.loadUrl("file:///android_asset/web_error_page/index.html");
				}
			});
		}
	}
}
