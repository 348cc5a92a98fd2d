/*
 * Shows one page of a TabPagerAdapter at a time inside this FrameLayout and changes the page on a
 * horizontal swipe or a call to setCurrentItem. setAdapter must run after the view has an id,
 * because that id is passed to the adapter with every page to show. setCurrentItem is the one path
 * that changes currentItem, asks the adapter to show the page and tells the listener. The
 * intercept and touch callbacks share downX, downY, downTime and swiping: trackTouch records where
 * a gesture starts and decides when it becomes a swipe, and finishSwipe picks the neighbouring
 * page when the finger lifts. The current index is saved and restored through a Bundle.
 */
package kpn.soft.dev.kpnultimate.views.v4n.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import kpn.soft.dev.kpnultimate.views.TabPagerAdapter;

/**
 * A small pager built on the framework only: the pages' fragments live in this view (its id is
 * their container id, so it needs one), the current page is shown and the others hidden. A
 * horizontal swipe moves to the next or previous page; there is no scrolling animation.
 */
public class ViewPager extends FrameLayout {

    /**
     * Called after setCurrentItem changes the page, with the new index; the first page that
     * setAdapter shows does not trigger it.
     */
    public interface OnPageChangeListener {
        void onPageSelected(int position);
    }

    /**
     * A swipe needs this speed (dp per second) when it is shorter than a third of the width.
     */
    private static final int MIN_FLING_DP = 400;

    /**
     * Null until setAdapter runs; while it is null, setCurrentItem ignores every call.
     */
    private TabPagerAdapter adapter;
    private OnPageChangeListener pageChangeListener;
    /**
     * Index of the shown page. setAdapter resets it to 0, and setCurrentItem only ever sets it to
     * a value from 0 to count-1.
     */
    private int currentItem = 0;

    /**
     * Touch slop in pixels, taken from ViewConfiguration for this screen.
     */
    private final int touchSlop;
    /**
     * The fling threshold in pixels per second, derived from MIN_FLING_DP in the constructor.
     */
    private final float minFlingVelocity;
    private float downX;
    private float downY;
    private long downTime;
    /**
     * True once the current gesture counts as a horizontal swipe; it is cleared on every down, up
     * and cancel.
     */
    private boolean swiping = false;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Converts dp per second to px per second, so on a screen with density 3.0 the 400 becomes
        // 1200 px/s.
        minFlingVelocity = MIN_FLING_DP * context.getResources().getDisplayMetrics().density;
    }

    public void setAdapter(TabPagerAdapter adapter) {
        // The check runs before the adapter is stored, so a failing call leaves the previous
        // adapter and page in place.
        if (getId() == NO_ID)
            throw new IllegalStateException("ViewPager needs an id to host its pages");
        this.adapter = adapter;
        currentItem = 0;
        // An empty adapter shows nothing, and currentItem stays 0 anyway.
        if (adapter.getCount() > 0)
            adapter.showPage(getId(), currentItem);
    }

    public TabPagerAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Shows the page at item; a position outside the pages, or the current one, changes nothing.
     */
    public void setCurrentItem(int item) {
        if (adapter == null || item < 0 || item >= adapter.getCount() || item == currentItem)
            return;
        // The index is updated before the adapter and the listener run, so a listener that calls
        // getCurrentItem sees the new page.
        currentItem = item;
        adapter.showPage(getId(), item);
        if (pageChangeListener != null)
            pageChangeListener.onPageSelected(item);
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    /**
     * Takes the touch stream from the page once it moves sideways past the touch slop, more
     * sideways than up or down, so vertical scrolling and taps stay with the page.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        trackTouch(ev);
        // Returning true takes the rest of the gesture away from the child page, and further
        // events go straight to onTouchEvent.
        return swiping;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackTouch(ev);
        // Only a gesture that became a swipe changes the page on lift. A tap or a vertical drag
        // reaches this point with swiping still false.
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && swiping)
            finishSwipe(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL)
            swiping = false;
        // Keep the stream that no page took, so a swipe over an empty area works too
        return true;
    }

    private void trackTouch(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downTime = ev.getEventTime();
                swiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Distances are taken as absolute values here; the direction of the swipe is only
                // used in finishSwipe.
                float dx = Math.abs(ev.getX() - downX);
                float dy = Math.abs(ev.getY() - downY);
                // With a slop of 16, dx 20 and dy 8 start a swipe, since 20 > 16 and 20 > 16. With
                // dx 20 and dy 12 nothing starts, since 20 is not over 24.
                if (!swiping && dx > touchSlop && dx > 2 * dy)
                    swiping = true;
                break;
        }
    }

    /**
     * A swipe to the left shows the next page, to the right the previous one, when it went far
     * enough (a third of the width) or fast enough.
     */
    private void finishSwipe(MotionEvent ev) {
        float dx = ev.getX() - downX;
        // Clamped to at least 1 ms, so an up with the same timestamp as its down cannot divide by
        // zero.
        long dt = Math.max(1, ev.getEventTime() - downTime);
        // Pixels per second: a 300 px move in 250 ms gives 1200 px/s.
        float velocity = Math.abs(dx) * 1000f / dt;
        // On a 1080 px wide view, a 400 px move passes on distance alone because it is over 360. A
        // 200 px move passes only if it is faster than minFlingVelocity. A move past the first or
        // last page is dropped by setCurrentItem's range check.
        if (Math.abs(dx) > getWidth() / 3f || velocity > minFlingVelocity)
            setCurrentItem(dx < 0 ? currentItem + 1 : currentItem - 1);
    }

    /**
     * The current page is kept across recreation (the SSH settings recreate their activity when
     * the forward mode changes).
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        // The parent's state is nested under its own key, so onRestoreInstanceState can hand it
        // back unchanged.
        state.putParcelable("super", super.onSaveInstanceState());
        state.putInt("current", currentItem);
        return state;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onRestoreInstanceState(Parcelable state) {
        // A state that is not a Bundle was not written by onSaveInstanceState here, so it goes to
        // the parent as it is.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            super.onRestoreInstanceState(bundle.getParcelable("super"));
            // Goes through setCurrentItem, so a missing adapter, an out-of-range index or the page
            // already shown leaves the page unchanged; a real change also notifies the listener.
            setCurrentItem(bundle.getInt("current"));
        } else {
            super.onRestoreInstanceState(state);
        }
    }
}
