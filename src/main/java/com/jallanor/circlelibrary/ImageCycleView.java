/*
 * Wraps a ViewPager and a row of dot images inflated from ad_cycle_view. setImageResources builds
 * one dot and one page per id, and a page listener moves the focused dot as pages change.
 * startImageCycle starts a runnable that reposts itself on this view's message queue and advances
 * the pager.
 */
package com.jallanor.circlelibrary;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * A banner of pictures that turns to the next one every few seconds, with a dot per picture; the
 * listener draws each picture and hears taps on it.
 */
public class ImageCycleView extends FrameLayout {
    /**
     * Delay between automatic page turns, in milliseconds.
     */
    private static final long CYCLE_DELAY_MS = 3000;
    private final ViewPager mPager;
    private final ViewGroup mDots;

    private final Runnable mCycle = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = mPager.getAdapter();
            if (adapter != null && adapter.getCount() > 0) {
                // The index wraps with modulo: with 3 pages, page 2 goes to (2 + 1) % 3 = 0.
                mPager.setCurrentItem((mPager.getCurrentItem() + 1) % adapter.getCount());
                // Reposting only inside the check stops the cycle once the pager has no adapter or
                // no pages.
                postDelayed(this, CYCLE_DELAY_MS);
            }
        }
    };

    public ImageCycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.ad_cycle_view, this);
        mPager = (ViewPager) findViewById(R.id.adv_pager);
        mDots = (ViewGroup) findViewById(R.id.viewGroup2);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Dot i matches page i; every dot but the selected one is reset to the normal
                // image.
                for (int i = 0; i < mDots.getChildCount(); i++) {
                    ((ImageView) mDots.getChildAt(i)).setImageResource(
                            i == position ? R.drawable.banner_dot_focus : R.drawable.banner_dot_normal);
                }
            }
        });
    }

    /** One page per id in idList; imageDescList may be null. */
    public void setImageResources(ArrayList<String> imageDescList, final ArrayList<Integer> idList,
            final ImageCycleViewListener listener) {
        // Old dots are removed first, so a second call leaves one dot per new id rather than both
        // sets.
        mDots.removeAllViews();
        for (int i = 0; i < idList.size(); i++) {
            ImageView dot = new ImageView(getContext());
            // The first dot starts focused to match the first page.
            dot.setImageResource(i == 0 ? R.drawable.banner_dot_focus : R.drawable.banner_dot_normal);
            dot.setPadding(4, 0, 4, 0);
            mDots.addView(dot);
        }
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return idList.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as its key, so identity is the
                // match.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                ImageView image = new ImageView(getContext());
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The listener draws the page, receiving the id at this position and the new
                // ImageView.
                listener.displayImage(idList.get(position), image);
                image.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is the page index, captured when the page view is made.
                        listener.onImageClick(position, v);
                    }
                });
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }

    public void startImageCycle() {
        // Any pending turn is removed first, so calling this again restarts the delay instead of
        // running two cycles at once.
        removeCallbacks(mCycle);
        postDelayed(mCycle, CYCLE_DELAY_MS);
    }

    public interface ImageCycleViewListener {
        void displayImage(int drawableId, ImageView imageView);

        void onImageClick(int position, View imageView);
    }
}
