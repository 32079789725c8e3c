/*
 * Turns a ViewPager into an image viewer where the pager handles every touch itself. It intercepts
 * all events and feeds them to a scale detector and a gesture detector, and it changes pages with
 * fake drags instead of ViewPager's own swipe handling. A pinch zooms the current MImageView, and
 * a double tap zooms in. A scroll drags the pager when the image fits inside it, and pans the
 * image otherwise. A single tap toggles a bottom popup menu through a Handler, which hides it 3.6
 * seconds after showing. The menu's trash button asks for confirmation, removes the current item
 * from the host activity's adapter, and broadcasts ACTION_IMAGE_CHANGED with that position.
 */
package com.fennotro.image;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.fennotro.R;

import java.lang.ref.WeakReference;

public class MImagePager extends ViewPager
{	
	/**
	 * Message codes for MHandler. Only the hide message is ever sent delayed.
	 */
	private static final int MESSAGE_HIDE_MENU = 0;
	private static final int MESSAGE_SHOW_MENU = 1;
	
	/**
	 * Sent as a local broadcast after a delete. MImageListActivity registers a receiver for it.
	 */
	public static final String ACTION_IMAGE_CHANGED = "com.fennotro.action.ACTION_IMAGE_CHANGED";
	
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;
	private PopupWindow mPopupMenu;
	private RelativeLayout mMenuContent; 
	private ImageView mTrashView;
    private Handler mHandler;

	public MImagePager(Context context)
	{
		this(context, null);
	}
	
	public MImagePager(Context context, AttributeSet attrs){
		super(context, attrs);
		mGestureDetector = new GestureDetector(context, new MyGestureListener(), null, true);
		
		mScaleDetector = new ScaleGestureDetector(context, new MyScaleListener());
		
		// The context must be an MImageBrowserActivity, or this cast throws ClassCastException.
		// The delete action reaches into its public mAdapter.
		final MImageBrowserActivity activity = (MImageBrowserActivity)context;
		mMenuContent = (RelativeLayout)activity.getLayoutInflater().inflate(R.layout.image_view_menu, null);
		
		mTrashView = (ImageView)mMenuContent.findViewById(R.id.trash);
		mTrashView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(activity)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.delete)
					.setMessage(R.string.delete_confirm)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// The index is captured before the adapter changes, so the broadcast
							// reports the position that was deleted.
							final int index = MImagePager.this.getCurrentItem();
							
							activity.mAdapter.removeItem(activity, MImagePager.this.getCurrentItem());
							activity.mAdapter.notifyDataSetChanged();
							
							Intent intent = new Intent(ACTION_IMAGE_CHANGED);
							intent.putExtra("position", index);
							LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
						}
					}).setNegativeButton(android.R.string.cancel, null).create().show();
			}	
		});
		
		mPopupMenu = new PopupWindow(context);
		mPopupMenu.setContentView(mMenuContent);
		mPopupMenu.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		mPopupMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupMenu.setOutsideTouchable(true);
		
		// The handler holds the pager and menu only through weak references, so a pending delayed
		// hide does not keep them reachable.
		mHandler = new MHandler(this, mPopupMenu);
	}
	

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int index = getCurrentItem();
		// The page view is looked up by an id equal to the page index, so the adapter must give
		// each page view that id.
		final MImageView v = ((MImageView)findViewById(index));
		if(ev.getAction() == MotionEvent.ACTION_DOWN) {  
			// beginFakeDrag on down and endFakeDrag on up bracket each gesture. Between them,
			// onScroll's fakeDragBy moves the pages, and ending the drag lets the pager settle on
			// a page.
			beginFakeDrag();
        }else if(ev.getAction() == MotionEvent.ACTION_UP){
        	endFakeDrag();
        }
        
        // The scale detector sees each event before the gesture detector does.
        mScaleDetector.onTouchEvent(ev);
        mGestureDetector.onTouchEvent(ev);

        if ((ev.getAction() == MotionEvent.ACTION_MOVE && ev.getPointerCount() > 1) || !(v.getScale() > 1f)) {
        }
		// Returning true keeps the rest of the gesture coming to this view.
		return true;  
	}
	
	@Override  
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Intercepting every event means the page views never receive touches, so all handling
		// happens in onTouchEvent.
		return true;
	}
  
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
    	
        @Override  
        public boolean onDoubleTap(MotionEvent e) {
        	final MImageView v = ((MImageView)findViewById(getCurrentItem()));  
        	v.zoomIn();
        	return true;  
        }
          
        @Override  
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        	// A fling is consumed without action. The page change comes from ending the fake drag
        	// instead.
        	return true;
        }  
  
        @Override  
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        	
        	MImageView iv = ((MImageView)findViewById(getCurrentItem()));
        	Matrix matrix = iv.getImageViewMatrix();
        	// Mapping the bitmap's full rectangle through the view matrix gives its on-screen
        	// size. For example, an 800x600 bitmap at scale 2 maps to 1600x1200, which is wider
        	// than a 1080-wide pager, so the scroll pans the image.
        	RectF rect = new RectF(0,0,iv.mBitmapDisplayed.getBitmap().getWidth(),iv.mBitmapDisplayed.getBitmap().getHeight());
        	
        	matrix.mapRect(rect);
        	
        	Log.i("MImagePager", "rect.width is:"+rect.width() +" , rect.height is:" +rect.height()+" ,getWidth:"+getWidth()+" , getHeight:" + getHeight());
        	
            if ((int)rect.width() <= getWidth() && (int)rect.height() <= getHeight()) {
            	// GestureDetector reports distance as previous minus current position, so it is
            	// negated to follow the finger.
            	fakeDragBy(-distanceX);
            }else{
            	iv.panBy(-distanceX,-distanceY);
            }
        	
            return true;  
        }  
        
        public boolean onSingleTapUp(MotionEvent ev) {
        	Log.i("MyGestureListener", "onSingleTapUp!");
        	
        	if(mPopupMenu.isShowing()==true){
            	mHandler.obtainMessage(MESSAGE_HIDE_MENU).sendToTarget();
        	}else{
            	mHandler.obtainMessage(MESSAGE_SHOW_MENU).sendToTarget(); 
            	// Any pending hide is dropped before a new one is queued, so the menu stays up for
            	// 3600 ms after the latest tap that showed it.
            	mHandler.removeMessages(MESSAGE_HIDE_MENU);
            	Message message = mHandler.obtainMessage(MESSAGE_HIDE_MENU); 
            	mHandler.sendMessageDelayed(message, 3600); 
        	}
        	
            return true;
        }
     
    }
    private static class MHandler extends Handler {
		WeakReference<MImagePager> mPager;
		WeakReference<PopupWindow> mMenu;
		
		public MHandler(MImagePager pager, PopupWindow menu) {
			super();
			mPager = new WeakReference<MImagePager>(pager);
			mMenu = new WeakReference<PopupWindow>(menu);
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_HIDE_MENU: {
				// If the weak reference has been cleared, get returns null. The resulting
				// exception is caught and printed.
				try {
					if (mMenu != null) {
						mMenu.get().dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
				break;
			case MESSAGE_SHOW_MENU: {
				// Shows the menu across the bottom of the pager, centred horizontally.
				mMenu.get().showAtLocation(mPager.get(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
				break;
			}
			super.handleMessage(msg);
		}
    };
    
    private class MyScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		public boolean onScale(ScaleGestureDetector detector) {
			// getScaleFactor is the change since the previous scale event, so zoomIn receives
			// relative steps, such as 1.05 on each event of a widening pinch.
			float scaleFactor = detector.getScaleFactor();
			MImageView iv = ((MImageView)findViewById(getCurrentItem()));			
			iv.zoomIn(scaleFactor);
			return true;
		}
		
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			return true;
		}
		
		public void onScaleEnd(ScaleGestureDetector detector) {			
			
			final MImageView iv = ((MImageView)findViewById(getCurrentItem()));
			// Pinching below the original size springs back to scale 1 when the fingers lift.
			if(iv.getScale() < 1.0f)
				iv.zoomTo(1.0f);
		}
	}
    
}
