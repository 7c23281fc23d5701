/*
 * Stacks a header loading view, a list or grid built by the subclass, and a footer loading view in
 * one vertical column, and turns vertical drags at either end of the list into refresh requests.
 * onInterceptTouchEvent and onTouchEvent share mInitialY and mDragged. startDrag picks header or
 * footer once a move passes the touch slop at an allowed end. Further moves size that view by the
 * pull distance, and a release past mThreshold calls refresh, which notifies the listener.
 * mRefreshing blocks new drags until the owner calls onRefreshComplete.
 */
package fr.elnobex.naturapass.pulltorefresh;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A vertical container holding a scrollable list and the "loading" views shown when the list is
 * pulled down at its top or up at its end, according to the {@link Mode}.
 */
public abstract class PullToRefreshBase<T extends AbsListView> extends LinearLayout {

    /**
     * Which ends accept a pull; DISABLED also makes onTouchEvent refuse the down event.
     */
    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean allowsStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean allowsEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    /**
     * One callback for both ends; refresh calls it for header and footer alike.
     */
    public interface OnRefreshListener<V extends AbsListView> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * One callback per end. Setting either listener kind clears the other, so at most one is
     * called.
     */
    public interface OnRefreshListener2<V extends AbsListView> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * The pull height is the finger distance divided by this: a 200 px drag shows a 100 px loading
     * view.
     */
    private static final float FRICTION = 2f;

    protected final T mRefreshableView;
    private final LoadingLayout mHeader;
    private final LoadingLayout mFooter;
    /**
     * Minimum finger travel, in px, before a move counts as a drag.
     */
    private final int mTouchSlop;
    /**
     * Pull height that arms a refresh: 64 dp, e.g. 128 px at density 2, so with FRICTION 2 the
     * finger must travel 256 px past the point where the drag started.
     */
    private final int mThreshold;
    private Mode mMode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> mListener;
    private OnRefreshListener2<T> mListener2;
    /**
     * True from refresh until onRefreshComplete; while set, startDrag does nothing and
     * onTouchEvent refuses down events.
     */
    private boolean mRefreshing;
    /**
     * The loading view being pulled, header for the top and footer for the end, or null when no
     * drag is under way.
     */
    private LoadingLayout mDragged;
    /**
     * Y of the down event, then moved to the point where the drag started, so the pull height
     * starts at 0.
     */
    private float mInitialY;
    /**
     * Last pull height in px, compared with mThreshold on release.
     */
    private int mPull;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // the list attributes of the layout (divider, columns, padding...) go to the inner view
        setPadding(0, 0, 0, 0);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mThreshold = (int) (64 * getResources().getDisplayMetrics().density);
        mHeader = new LoadingLayout(context, "Tirer pour actualiser");
        mFooter = new LoadingLayout(context, "Tirer pour charger plus");
        // Runs from this constructor, before any subclass field is set, so implementations must
        // rely only on their arguments.
        mRefreshableView = createRefreshableView(context, attrs);
        mRefreshableView.setId(android.R.id.list);
        mRefreshableView.setVisibility(VISIBLE);
        // Height 0 with weight 1 gives the list all the height the two loading views leave.
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        // Goes through addHeader so a subclass can place the header elsewhere; the base version
        // inserts it at index 0, above the list added just before.
        addHeader(mHeader);
        addView(mFooter, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Puts the header view above the refreshable view. */
    protected void addHeader(View header) {
        addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final void setMode(Mode mode) {
        mMode = mode;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        mListener = listener;
        mListener2 = null;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mListener2 = listener;
        mListener = null;
    }

    /**
     * The owner must call this when loading ends; it hides both loading views and allows new drags
     * again.
     */
    public final void onRefreshComplete() {
        mRefreshing = false;
        mHeader.reset();
        mFooter.reset();
    }

    /** No indicator is drawn by this view. */
    public void setShowIndicator(boolean show) {
    }

    /**
     * Each call returns a new proxy, but all proxies write to the same header and footer.
     */
    public LoadingLayoutProxy getLoadingLayoutProxy() {
        return new LoadingLayoutProxy();
    }

    public void setAdapter(ListAdapter adapter) {
        mRefreshableView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mRefreshableView.setOnItemClickListener(listener);
    }

    /**
     * The list gets the touches until startDrag picks a loading view; from then on the gesture
     * goes to onTouchEvent. A down clears the drag, so each gesture decides afresh.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mInitialY = ev.getY();
            mDragged = null;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mDragged == null) {
            startDrag(ev.getY());
        }
        return mDragged != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = ev.getY();
                mDragged = null;
                // Reached when no child took the down; returning true keeps the gesture here
                // unless pulls are off or a refresh is running.
                return mMode != Mode.DISABLED && !mRefreshing;
            case MotionEvent.ACTION_MOVE:
                // The first move only starts the drag; the height is set from the next move on.
                if (mDragged == null) {
                    startDrag(ev.getY());
                    return true;
                }
                // Distance counts positive in the pull direction, down for the header and up for
                // the footer; moving back past the start gives 0 through the max below.
                float dy = mDragged == mHeader ? ev.getY() - mInitialY : mInitialY - ev.getY();
                mPull = (int) Math.max(0, dy / FRICTION);
                // The second argument switches the label once the pull reaches mThreshold.
                mDragged.pull(mPull, mPull >= mThreshold);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragged == null) {
                    return false;
                }
                // mDragged is cleared before refresh so the next gesture starts fresh, and mPull
                // is read before it is zeroed.
                LoadingLayout pulled = mDragged;
                mDragged = null;
                // Example with mThreshold 128: a 300 px drag gives mPull 150 and refreshes, while
                // a 200 px drag gives 100 and the view just hides.
                if (mPull >= mThreshold) {
                    refresh(pulled == mHeader);
                } else {
                    pulled.reset();
                }
                mPull = 0;
                return true;
        }
        return false;
    }

    /**
     * Picks the end to pull from: the header when the finger moved down more than the slop with
     * the list at its top, the footer when it moved up that far with the list at its end. Down is
     * tested first, so one move picks at most one end.
     */
    private void startDrag(float y) {
        float dy = y - mInitialY;
        if (mRefreshing) {
            return;
        }
        if (dy > mTouchSlop && mMode.allowsStart() && isReadyForPullStart()) {
            mDragged = mHeader;
        } else if (-dy > mTouchSlop && mMode.allowsEnd() && isReadyForPullEnd()) {
            mDragged = mFooter;
        }
        // Restarting from the current y makes the pull height count from here, so the slop
        // distance is not shown.
        if (mDragged != null) {
            mInitialY = y;
            mPull = 0;
        }
    }

    /**
     * Shows the pulled view's spinner, then notifies; with an OnRefreshListener2 the pulled end
     * decides which method runs.
     */
    private void refresh(boolean fromStart) {
        mRefreshing = true;
        (fromStart ? mHeader : mFooter).refreshing();
        if (mListener != null) {
            mListener.onRefresh(this);
        } else if (mListener2 != null && fromStart) {
            mListener2.onPullDownToRefresh(this);
        } else if (mListener2 != null) {
            mListener2.onPullUpToRefresh(this);
        }
    }

    /**
     * True for an empty list, or when the first item is shown with its top at or below the top
     * padding.
     */
    private boolean isReadyForPullStart() {
        T v = mRefreshableView;
        return v.getChildCount() == 0
                || v.getFirstVisiblePosition() == 0 && v.getChildAt(0).getTop() >= v.getPaddingTop();
    }

    /**
     * True for an empty list, or when the last item is shown with its bottom within the bottom
     * padding.
     */
    private boolean isReadyForPullEnd() {
        T v = mRefreshableView;
        int n = v.getChildCount();
        return n == 0 || v.getLastVisiblePosition() == v.getCount() - 1
                && v.getChildAt(n - 1).getBottom() <= v.getHeight() - v.getPaddingBottom();
    }

    /** Sets the "last updated" line of both loading views. */
    public class LoadingLayoutProxy {
        public void setLastUpdatedLabel(CharSequence label) {
            mHeader.setLastUpdatedLabel(label);
            mFooter.setLastUpdatedLabel(label);
        }
    }

    /** A progress bar and texts, of no height until pulled or refreshing. */
    static class LoadingLayout extends FrameLayout {
        private final LinearLayout mContent;
        private final ProgressBar mProgress;
        private final TextView mLabel;
        private final TextView mSubLabel;
        private final String mPullLabel;

        LoadingLayout(Context context, String pullLabel) {
            super(context);
            mPullLabel = pullLabel;
            // 10 dp of padding around the content and between the spinner and the texts.
            int pad = (int) (10 * getResources().getDisplayMetrics().density);
            mContent = new LinearLayout(context);
            mContent.setGravity(Gravity.CENTER);
            mContent.setPadding(pad, pad, pad, pad);
            mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            mContent.addView(mProgress);
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(pad, 0, 0, 0);
            mLabel = new TextView(context);
            mSubLabel = new TextView(context);
            mSubLabel.setVisibility(GONE);
            texts.addView(mLabel);
            texts.addView(mSubLabel);
            mContent.addView(texts);
            addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            // Starts hidden until pull or refreshing shows it.
            reset();
        }

        /**
         * height is the pull height in px; the spinner stays hidden until refreshing.
         */
        void pull(int height, boolean ready) {
            mProgress.setVisibility(GONE);
            mLabel.setText(ready ? "Relâcher pour actualiser" : mPullLabel);
            show(height);
        }

        void refreshing() {
            mProgress.setVisibility(VISIBLE);
            mLabel.setText("Chargement...");
            // Refreshing drops the fixed pull height so the content takes its natural size.
            show(LayoutParams.WRAP_CONTENT);
        }

        void reset() {
            // With its only child gone, the wrapping frame takes no height; the stale height in
            // the params is replaced by the next show.
            mContent.setVisibility(GONE);
        }

        private void show(int height) {
            // Changes the existing params in place, so requestLayout is needed for the new height
            // to apply.
            mContent.getLayoutParams().height = height;
            mContent.setVisibility(VISIBLE);
            mContent.requestLayout();
        }

        void setLastUpdatedLabel(CharSequence label) {
            mSubLabel.setText(label);
            // An empty or null label hides the line, so it takes no room.
            mSubLabel.setVisibility(TextUtils.isEmpty(label) ? GONE : VISIBLE);
        }
    }
}
