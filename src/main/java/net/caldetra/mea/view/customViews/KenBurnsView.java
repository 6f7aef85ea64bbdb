/*
 * Cross-fades between two stacked ImageViews. showImage() loads the next address into the hidden
 * view, fades it in while fading the other out, and zooms it between two random scales. A
 * self-reposting runnable on the handler advances the position every swapMs: loadStrings() starts
 * it, forceSelected() restarts its timer, and detaching stops it. Touches are copied to the
 * optional pager, and swipes are cancelled before they can count as clicks.
 */
package net.caldetra.mea.view.customViews;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.caldetra.mea.util.MeaGlide;

/**
 * A slideshow of images: every swapMs the next image fades in over fadeInOutMs and then slowly
 * zooms between the min and max scale factors until the next one comes. A LoopViewPager set with setPager() follows the
 * shown image and gets the view's swipes; a tap reaches the click listener.
 */
public class KenBurnsView extends FrameLayout {

    private final Handler mHandler = new Handler();
    private final Random mRandom = new Random();
    /**
     * The two views take turns; mActiveImageView is the index of the one most recently filled.
     */
    private final ImageView[] mImageViews = new ImageView[2];
    private int mActiveImageView = 0;

    private final List<String> mUrls = new ArrayList<>();
    /**
     * Stays -1 until the first image is shown.
     */
    private int mPosition = -1;

    private int mSwapMs = 10000;
    private int mFadeInOutMs = 400;
    private float mMaxScaleFactor = 1.5f;
    private float mMinScaleFactor = 1.2f;

    private LoopViewPager mPager;
    private float mDownX;
    private boolean mSwiping;

    private final Runnable mSwapImageRunnable = new Runnable() {
        @Override
        public void run() {
            // Wraps around: with three addresses, position 2 is followed by 0. The runnable is
            // only posted while the list is non-empty, so the modulo never divides by zero.
            showImage((mPosition + 1) % mUrls.size());
            if (mPager != null) {
                // Keeps the pager on the same image; the pager moves forward to reach it.
                mPager.setCurrentPosition(mPosition);
            }
            // Reposts itself, so a new value from setSwapMs() takes effect from the next swap on.
            mHandler.postDelayed(this, mSwapMs);
        }
    };

    public KenBurnsView(Context context) {
        this(context, null);
    }

    public KenBurnsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KenBurnsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        for (int i = 0; i < mImageViews.length; i++) {
            mImageViews[i] = new ImageView(context);
            addView(mImageViews[i], new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        // The second view starts transparent because the first showImage() flips to it, so the
        // first image fades in over nothing.
        mImageViews[1].setAlpha(0f);
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        for (ImageView imageView : mImageViews) {
            imageView.setScaleType(scaleType);
        }
    }

    public void setSwapMs(int swapMs) {
        mSwapMs = swapMs;
    }

    public void setFadeInOutMs(int fadeInOutMs) {
        mFadeInOutMs = fadeInOutMs;
    }

    public void setMaxScaleFactor(float maxScaleFactor) {
        mMaxScaleFactor = maxScaleFactor;
    }

    public void setMinScaleFactor(float minScaleFactor) {
        mMinScaleFactor = minScaleFactor;
    }

    public void setPager(LoopViewPager pager) {
        mPager = pager;
    }

    /** The images to show, by address; the show starts with the first. */
    public void loadStrings(List<String> urls) {
        mUrls.clear();
        mUrls.addAll(urls);
        mPosition = -1;
        // Cancels the pending swap so a reload does not keep the old timer.
        mHandler.removeCallbacks(mSwapImageRunnable);
        if (!mUrls.isEmpty()) {
            showImage(0);
            mHandler.postDelayed(mSwapImageRunnable, mSwapMs);
        }
    }

    /** Shows the image at position now; the next swap comes swapMs later. */
    public void forceSelected(int position) {
        // Reselecting the shown image, or asking for an out-of-range position, leaves the timer
        // running. An empty list rejects every position.
        if (position == mPosition || position < 0 || position >= mUrls.size()) {
            return;
        }
        mHandler.removeCallbacks(mSwapImageRunnable);
        showImage(position);
        mHandler.postDelayed(mSwapImageRunnable, mSwapMs);
    }

    /** The position of the image shown. */
    public int getPosition() {
        return mPosition;
    }

    private void showImage(int position) {
        mPosition = position;
        ImageView inactive = mImageViews[mActiveImageView];
        // Flips between 0 and 1.
        mActiveImageView = 1 - mActiveImageView;
        ImageView active = mImageViews[mActiveImageView];
        MeaGlide.with(getContext()).load(mUrls.get(position)).into(active);

        // Start and end scales are drawn independently in [min, max), so the zoom may go in or
        // out. With 1.2 and 1.5 and a random 0.5, the scale is 1.35.
        float fromScale = mMinScaleFactor + mRandom.nextFloat() * (mMaxScaleFactor - mMinScaleFactor);
        float toScale = mMinScaleFactor + mRandom.nextFloat() * (mMaxScaleFactor - mMinScaleFactor);
        active.setScaleX(fromScale);
        active.setScaleY(fromScale);
        active.animate().alpha(1f).setDuration(mFadeInOutMs).start();
        // The zoom lasts the rest of the swap interval: 10000 - 400 = 9600 ms. A fade longer than
        // the interval gives 0.
        active.animate().scaleX(toScale).scaleY(toScale).setDuration(Math.max(mSwapMs - mFadeInOutMs, 0)).start();
        inactive.animate().alpha(0f).setDuration(mFadeInOutMs).start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the cycle so no swap runs after the view leaves the window.
        mHandler.removeCallbacks(mSwapImageRunnable);
        super.onDetachedFromWindow();
    }

    /** Swipes go to the pager as well; a swipe is no tap. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mPager != null) {
            // The pager gets a copy made before the action change below, so it still sees the real
            // release.
            mPager.onTouchEvent(MotionEvent.obtain(event));
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mSwiping = false;
        } else if (Math.abs(event.getX() - mDownX) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            mSwiping = true;
        }
        if (mSwiping && event.getAction() == MotionEvent.ACTION_UP) {
            // Turning the release into a cancel keeps the FrameLayout's click handling from firing
            // after a swipe.
            event.setAction(MotionEvent.ACTION_CANCEL);
        }
        return super.onTouchEvent(event);
    }
}
