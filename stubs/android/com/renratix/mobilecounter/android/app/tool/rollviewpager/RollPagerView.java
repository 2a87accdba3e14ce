// Stand-in for RollViewPager (com.jude.rollviewpager, not served by any registry; the app keeps it in its own package): a ViewPager
// that shows its adapter's pages, rolls to the next page on a timer, reports taps on a page and
// shows a row of dots (the HintView) at the bottom.
package com.renratix.mobilecounter.android.app.tool.rollviewpager;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.renratix.mobilecounter.android.app.tool.rollviewpager.hint.ColorPointHintView;

public class RollPagerView extends RelativeLayout {
    private ViewPager mViewPager;
    private PagerAdapter mAdapter;
    private OnItemClickListener mOnItemClickListener;
    private View mHintView;
    private HintViewDelegate mHintViewDelegate = new HintViewDelegate() {
        @Override
        public void setCurrentPosition(int position, HintView hintView) {
            if (hintView != null) {
                hintView.setCurrent(position);
            }
        }

        @Override
        public void initView(int length, int gravity, HintView hintView) {
            if (hintView != null) {
                hintView.initView(length, gravity);
            }
        }
    };
    /**
     * The roll delay is fixed at 3000 ms here, with no setPlayDelay method, unlike the
     * RollViewPager library, where the delay can be set in code or in XML.
     */
    private int mDelay = 3000;
    private int mGravity = Gravity.CENTER;
    private boolean mPlaying = false;
    private long mDownTime;
    private float mDownX;
    private float mDownY;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mRollTask = new Runnable() {
        @Override
        public void run() {
            if (!mPlaying || mAdapter == null || mAdapter.getCount() <= 1) {
                return;
            }
            int next = (mViewPager.getCurrentItem() + 1) % mAdapter.getCount();
            mViewPager.setCurrentItem(next);
            mHandler.postDelayed(this, mDelay);
        }
    };

    /** How the adapter tells the hint view about the pages (LoopPagerAdapter maps positions). */
    public interface HintViewDelegate {
        void setCurrentPosition(int position, HintView hintView);

        void initView(int length, int gravity, HintView hintView);
    }

    public RollPagerView(Context context) {
        this(context, null);
    }

    public RollPagerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The attributes are never read, so XML settings such as play delay, hint gravity or hint
     * colour have no effect here; the RollViewPager library reads them from its styleable
     * attributes.
     */
    public RollPagerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mViewPager = new ViewPager(getContext());
        mViewPager.setId(View.generateViewId());
        mViewPager.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mViewPager);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mHintViewDelegate.setCurrentPosition(position, (HintView) mHintView);
            }
        });
        setHintView(new ColorPointHintView(getContext(), Color.parseColor("#E3AC42"), Color.parseColor("#88ffffff")));
    }

    public ViewPager getViewPager() {
        return mViewPager;
    }

    public void setHintViewDelegate(HintViewDelegate delegate) {
        this.mHintViewDelegate = delegate;
    }

    /** Replaces the page indicator (null removes it). */
    public void setHintView(HintView hintView) {
        if (mHintView != null) {
            removeView(mHintView);
        }
        if (!(hintView instanceof View)) {
            mHintView = null;
            return;
        }
        mHintView = (View) hintView;
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        mHintView.setPadding(padding, padding, padding, padding);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_BOTTOM);
        addView(mHintView, lp);
        initHint();
    }

    private void initHint() {
        if (mHintView != null && mAdapter != null) {
            mHintViewDelegate.initView(mAdapter.getCount(), mGravity, (HintView) mHintView);
            mHintViewDelegate.setCurrentPosition(mViewPager.getCurrentItem(), (HintView) mHintView);
        }
    }

    /** Shows the adapter's pages and starts rolling when there is more than one. */
    public void setAdapter(PagerAdapter adapter) {
        mAdapter = adapter;
        mViewPager.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    initHint();
                    startPlay();
                }
            });
        }
        initHint();
        startPlay();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public void resume() {
        startPlay();
    }

    private void startPlay() {
        mHandler.removeCallbacks(mRollTask);
        mPlaying = mDelay > 0 && mAdapter != null && mAdapter.getCount() > 1;
        if (mPlaying) {
            mHandler.postDelayed(mRollTask, mDelay);
        }
    }

    /** A short touch that hardly moves is a tap on the current page; touching pauses rolling. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownTime = SystemClock.uptimeMillis();
                mDownX = ev.getX();
                mDownY = ev.getY();
                mHandler.removeCallbacks(mRollTask);
                break;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                boolean tap = SystemClock.uptimeMillis() - mDownTime < 500
                        && Math.abs(ev.getX() - mDownX) < slop && Math.abs(ev.getY() - mDownY) < slop;
                if (tap && mOnItemClickListener != null && mAdapter != null && mAdapter.getCount() > 0) {
                    // A LoopPagerAdapter reports a very large count; taps name its real item.
                    int count = mAdapter instanceof LoopPagerAdapter ? ((LoopPagerAdapter) mAdapter).getRealCount() : mAdapter.getCount();
                    mOnItemClickListener.onItemClick(mViewPager.getCurrentItem() % count);
                }
                startPlay();
                break;
            case MotionEvent.ACTION_CANCEL:
                startPlay();
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        mHandler.removeCallbacks(mRollTask);
        super.onDetachedFromWindow();
    }
}
