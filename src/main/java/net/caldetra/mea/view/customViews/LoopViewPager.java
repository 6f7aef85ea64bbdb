package net.caldetra.mea.view.customViews;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

/**
 * A ViewPager whose pages repeat without end: swiping past the last page shows the first again.
 * The listener makes the pages and hears of the selected page, by its position among pageCount.
 */
public class LoopViewPager extends ViewPager {

    /** Rounds of pages on either side of the start. */
    private static final int ROUNDS = 1000;

    private final int mPageCount;

    public LoopViewPager(Context context, int pageCount, final LoopViewPagerListener listener) {
        super(context);
        mPageCount = pageCount;
        setId(View.generateViewId());
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mPageCount * ROUNDS * 2;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = listener.OnInstantiateItem(position % mPageCount);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                listener.onPageScroll(position % mPageCount, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                listener.onPageSelected(position % mPageCount);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                listener.onPageScrollChanged(state);
            }
        });
        setCurrentItem(mPageCount * ROUNDS, false);
    }

    /** The position among the pages (0 .. pageCount-1) of the page shown. */
    public int getCurrentPosition() {
        return getCurrentItem() % mPageCount;
    }

    /** Shows the page at position (0 .. pageCount-1), moving forward to it. */
    public void setCurrentPosition(int position) {
        int current = getCurrentItem();
        int step = (position - current % mPageCount + mPageCount) % mPageCount;
        setCurrentItem(current + step, true);
    }

    public interface LoopViewPagerListener {
        View OnInstantiateItem(int position);

        void onPageSelected(int position);

        void onPageScroll(int position, float positionOffset, int positionOffsetPixels);

        void onPageScrollChanged(int state);
    }
}
