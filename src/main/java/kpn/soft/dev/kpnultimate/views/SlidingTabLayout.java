/*
 * Builds one TextView tab per adapter page inside a horizontal LinearLayout held by this scroll
 * view. setViewPager wires both directions: a tab click sets the pager's current item, and the
 * pager's page-selected callback calls markTab. markTab selects and fades the tabs, moves the
 * underline in TabStrip and scrolls the chosen tab toward the centre. The tabs exist only after
 * setViewPager, which has to run once the adapter holds all its pages.
 */
package kpn.soft.dev.kpnultimate.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import kpn.soft.dev.kpnultimate.views.v4n.view.ViewPager;

/**
 * A row of tabs for a ViewPager, one per page title. A tap shows that page; the current tab is
 * selected, fully opaque and underlined. The row fills the width and scrolls when the titles do
 * not fit.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private final TabStrip tabStrip;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Filling the viewport stretches the strip to at least the scroll view's width, so
        // weighted tabs spread out when the titles are short.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        // Clearing first makes a second setViewPager call rebuild the tabs instead of appending to
        // them.
        tabStrip.removeAllViews();
        TabPagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Copied to a final local so each click listener keeps its own index.
            final int position = i;
            TextView tab = createTabView(adapter.getPageTitle(i));
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Weighted, so a few tabs share the whole width
            tabStrip.addView(tab, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        }
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markTab(position);
            }
        });
        // Marks the page that is already current, so the row is right before any page change
        // happens.
        markTab(pager.getCurrentItem());
    }

    private TextView createTabView(CharSequence title) {
        TextView tab = new TextView(getContext());
        int horizontal = dp(16);
        int vertical = dp(12);
        tab.setPadding(horizontal, vertical, horizontal, vertical);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine(true);
        tab.setAllCaps(true);
        tab.setTypeface(Typeface.DEFAULT_BOLD);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tab.setText(title);
        return tab;
    }

    /**
     * Expects a valid tab index. An index outside the row leaves no tab selected and does not
     * scroll.
     */
    private void markTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            View tab = tabStrip.getChildAt(i);
            tab.setSelected(i == position);
            tab.setAlpha(i == position ? 1f : 0.6f);
        }
        tabStrip.setSelectedPosition(position);
        // Bring the current tab into view when the row scrolls
        View selected = tabStrip.getChildAt(position);
        if (selected != null)
            smoothScrollTo(selected.getLeft() - (getWidth() - selected.getWidth()) / 2, 0);
    }

    private int dp(int value) {
        // Converts dp to pixels by screen density, with rounding: at density 2, dp(16) is 32
        // pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * The tabs' row; draws a bar under the current tab in that tab's text colour, so it reads on
     * whatever background the theme gives.
     */
    private class TabStrip extends LinearLayout {
        private final Paint indicatorPaint = new Paint();
        private final int indicatorHeight = dp(3);
        private int selectedPosition = 0;

        TabStrip(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            // LinearLayout skips onDraw by default; without this line the underline would never be
            // drawn.
            setWillNotDraw(false);
        }

        void setSelectedPosition(int position) {
            selectedPosition = position;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View selected = getChildAt(selectedPosition);
            // The instanceof check also covers an empty strip, where getChildAt returns null.
            if (selected instanceof TextView) {
                indicatorPaint.setColor(((TextView) selected).getCurrentTextColor());
                canvas.drawRect(selected.getLeft(), getHeight() - indicatorHeight,
                        selected.getRight(), getHeight(), indicatorPaint);
            }
        }
    }
}
