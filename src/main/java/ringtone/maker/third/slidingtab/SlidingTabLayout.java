/*
 * Keeps a row of tab views inside a horizontal scroll view in step with a ViewPager. setViewPager
 * installs an internal page-change listener on the pager, fills the TabStrip from the pager's
 * adapter and marks the current tab. From then on the internal listener passes each scroll
 * position and offset to the TabStrip, which redraws its indicator, and forwards every event to
 * the caller's listener. setTabViewLayout and setDistributeEvenly must be called before
 * setViewPager, because the tabs are inflated and sized only then. The colour setters can be
 * called at any time; they restyle the existing tabs or redraw the strip.
 */
package ringtone.maker.third.slidingtab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ringtone.maker.modules.main.MainPagerAdapter;

/**
 * Tab strip for a ViewPager: one tab per page, inflated from the tab layout, with the page title
 * and the icon MainPagerAdapter.getPageIcon gives. A tap selects the page; the selected tab takes
 * the selected title colour and an indicator line is drawn under it.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    /**
     * The scroll view's only child. It holds the tab views and the indicator state that the pager
     * listener updates.
     */
    private final TabStrip tabStrip;
    private ViewPager viewPager;
    /**
     * The caller's listener, which receives every pager event after the strip has handled it; it
     * may be null.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * These three ids stay 0 until setTabViewLayout is called. Both populateTabStrip and
     * updateTabs inflate or look up views with them.
     */
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private int tabViewImageViewId;
    /**
     * This is read only while the tabs are built, so changing it later has no effect on the
     * existing tabs.
     */
    private boolean distributeEvenly;
    private int titleColor = Color.GRAY;
    private int selectedTitleColor = Color.BLACK;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Lets the strip stretch to the full width, so evenly distributed tabs fill it.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * updateTabs recolours only the tabs that already exist. Before a pager is set there are none,
     * and the colour is applied when the tabs are built.
     */
    public void setSelectedTitleColor(int color) {
        selectedTitleColor = color;
        updateTabs();
    }

    public void setTitleColor(int color) {
        titleColor = color;
        updateTabs();
    }

    /**
     * The indicator under tab i uses colors[i % colors.length], so a single colour applies to
     * every tab.
     */
    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.indicatorColors = colors;
        tabStrip.invalidate();
    }

    /**
     * The divider after tab i uses colors[i % colors.length], so the colours repeat across the
     * row.
     */
    public void setDividerColors(int... colors) {
        tabStrip.dividerColors = colors;
        tabStrip.invalidate();
    }

    public void setTabViewLayout(int layoutResId, int textViewId, int imageViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
        tabViewImageViewId = imageViewId;
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * The listener gets the pager's events through this strip, which replaces any listener set on
     * the pager with setOnPageChangeListener.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    /**
     * The old tabs are removed first, so calling this again rebuilds the row rather than adding to
     * it. A null pager leaves the strip empty.
     */
    public void setViewPager(ViewPager viewPager) {
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            // This listener replaces whatever listener the pager had. The caller's listener is
            // reached only through the forwarding in InternalViewPagerListener.
            viewPager.setOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        }
    }

    /**
     * Requires a non-null viewPager with an adapter, and the tab layout ids set by
     * setTabViewLayout.
     */
    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        // One listener is shared by all tabs. It finds the tapped tab's page by its index among
        // the strip's children, which matches the page index because the tabs are added in page
        // order.
        OnClickListener tabClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < tabStrip.getChildCount(); i++) {
                    if (v == tabStrip.getChildAt(i)) {
                        viewPager.setCurrentItem(i);
                        return;
                    }
                }
            }
        };
        for (int i = 0; i < adapter.getCount(); i++) {
            // Inflating against tabStrip without attaching gives the view
            // LinearLayout.LayoutParams built from the layout's attributes, which the cast below
            // relies on.
            View tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
            TextView titleView = tabView.findViewById(tabViewTextViewId);
            ImageView iconView = tabView.findViewById(tabViewImageViewId);
            titleView.setText(adapter.getPageTitle(i));
            // Only a MainPagerAdapter supplies icons; with any other adapter the image view keeps
            // whatever the layout gives it.
            if (adapter instanceof MainPagerAdapter) {
                iconView.setImageResource(((MainPagerAdapter) adapter).getPageIcon(i));
            }
            // Width 0 with weight 1 gives every tab an equal share of the strip. setFillViewport
            // makes the strip as wide as this view, so the tabs fill it.
            if (distributeEvenly) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                lp.width = 0;
                lp.weight = 1;
            }
            tabView.setOnClickListener(tabClickListener);
            tabStrip.addView(tabView);
        }
        // Places the indicator on the current page, so it shows before any scroll event arrives.
        tabStrip.position = viewPager.getCurrentItem();
        updateTabs();
    }

    private void updateTabs() {
        // The pager is the source of truth for the selection; without a pager, tab 0 is treated as
        // selected.
        int selected = viewPager != null ? viewPager.getCurrentItem() : 0;
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            View tabView = tabStrip.getChildAt(i);
            tabView.setSelected(i == selected);
            TextView titleView = tabView.findViewById(tabViewTextViewId);
            titleView.setTextColor(i == selected ? selectedTitleColor : titleColor);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the page at the left and positionOffset runs from 0 to 1 toward the next
            // page. Halfway from page 1 to page 2 gives position 1 and offset 0.5, and the
            // indicator is drawn halfway between the two tabs.
            tabStrip.position = position;
            tabStrip.positionOffset = positionOffset;
            tabStrip.invalidate();
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            tabStrip.position = position;
            tabStrip.positionOffset = 0f;
            tabStrip.invalidate();
            // getChildAt returns null for an index with no tab. Otherwise the scroll brings the
            // selected tab's left edge to the start of the visible area.
            View tabView = tabStrip.getChildAt(position);
            if (tabView != null) {
                smoothScrollTo(tabView.getLeft(), 0);
            }
            // Restyles the tabs from the pager's current item, which has already changed when this
            // callback runs.
            updateTabs();
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    /**
     * Row of tab views that draws the dividers between them and the indicator line under the
     * selected one, moving it along while the pager scrolls.
     */
    private static class TabStrip extends LinearLayout {
        /**
         * One paint is shared by the dividers and the indicator, so its colour and stroke are set
         * before each use.
         */
        private final Paint paint = new Paint();
        private final float density;
        int[] indicatorColors = {Color.BLACK};
        int[] dividerColors = {Color.LTGRAY};
        int position;
        float positionOffset;

        TabStrip(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            // A LinearLayout without a background skips onDraw; this call makes sure the dividers
            // and indicator are drawn.
            setWillNotDraw(false);
            density = context.getResources().getDisplayMetrics().density;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int count = getChildCount();
            int height = getHeight();
            // Sets a stroke 1dp wide.
            paint.setStrokeWidth(density);
            // Draws a divider at the right edge of every tab except the last, across the middle
            // half of the height.
            for (int i = 0; i < count - 1; i++) {
                View child = getChildAt(i);
                paint.setColor(dividerColors[i % dividerColors.length]);
                canvas.drawLine(child.getRight(), height / 4f, child.getRight(), height * 3 / 4f, paint);
            }
            // Draws no indicator when there are no tabs or the position has no tab.
            if (position < 0 || position >= count) {
                return;
            }
            View selected = getChildAt(position);
            float left = selected.getLeft();
            float right = selected.getRight();
            // Example: tab 0 spans 0 to 100 and tab 1 spans 100 to 250. At offset 0.4, left
            // becomes 0 + 0.4 × 100 = 40 and right becomes 100 + 0.4 × 150 = 160, so the indicator
            // stretches as it moves.
            if (positionOffset > 0f && position < count - 1) {
                View next = getChildAt(position + 1);
                left += positionOffset * (next.getLeft() - left);
                right += positionOffset * (next.getRight() - right);
            }
            paint.setColor(indicatorColors[position % indicatorColors.length]);
            // The indicator is 3dp tall and sits against the bottom edge.
            canvas.drawRect(left, height - 3 * density, right, height, paint);
        }
    }
}
