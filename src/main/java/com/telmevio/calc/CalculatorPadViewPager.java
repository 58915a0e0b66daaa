/*
 * Turns a ViewPager into a pager over its own inflated child views rather than adapter-created
 * pages. The built-in adapter reports the current children as the pages and hands each child back
 * as its page object. The page-change listener enables only the views inside the selected page.
 * The transformer pins pages that scroll off to the left in place while they fade out. The
 * constructor installs all three, and onFinishInflate refreshes the adapter once the children
 * exist.
 */
package com.telmevio.calc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elritec.wheresmyandroid.sideload.R;

public class CalculatorPadViewPager extends ViewPager {

    private final ViewPager.PageTransformer pageTransformer = new ViewPager.PageTransformer() {
        @Override
        public void transformPage(View page, float position) {
            if (position < 0) {
                // A negative position means the page is moving left, and translating by width
                // times -position cancels that scroll so the page stays put. For example, at
                // position -0.5 it shifts half a width right and its alpha becomes 0.5.
                page.setTranslationX(getWidth() * -position);
                page.setAlpha(Math.max(1 + position, 0));
            } else {
                page.setTranslationX(0);
                page.setAlpha(1);
            }
        }
    };

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        private void setChildrenEnabled(View view, boolean enabled) {
            // Recurses through groups so that only leaf views have their enabled state set.
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    setChildrenEnabled(group.getChildAt(i), enabled);
                }
            } else {
                view.setEnabled(enabled);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Acts only while the built-in adapter is set, since that is when a page position
            // equals a child index.
            if (getAdapter() == pageAdapter) {
                for (int i = 0; i < getChildCount(); i++) {
                    setChildrenEnabled(getChildAt(i), i == position);
                }
            }
        }
    };

    private final PagerAdapter pageAdapter = new PagerAdapter() {
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            removeViewAt(position);
        }

        @Override
        public int getCount() {
            return getChildCount();
        }

        @Override
        public float getPageWidth(int position) {
            // Page 1 takes 0.7777778 of the pager width, and every other page takes the full
            // width.
            return position == 1 ? 0.7777778f : 1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // No view is created here. The page object is the existing child, which
            // isViewFromObject matches by identity.
            return getChildAt(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    };

    public CalculatorPadViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setAdapter(pageAdapter);
        setBackgroundColor(getResources().getColor(android.R.color.black));
        setOnPageChangeListener(pageChangeListener);
        setPageMargin(getResources().getDimensionPixelSize(R.dimen.pad_page_margin));
        setPageTransformer(false, pageTransformer);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        PagerAdapter adapter = getAdapter();
        if (adapter == pageAdapter) {
            // Children are attached only after inflation, so the count that getCount reports
            // changes here and the adapter must be told.
            adapter.notifyDataSetChanged();
        }
    }
}
