package com.lannevel.union.sdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * Vertical ScrollView that, while paging is on, settles on a page after every drag: a fling moves
 * one page in its direction, a slow release returns to the page nearest the viewport. Pages are
 * given by a {@link PageResolver}; without one, or with paging off, it scrolls freely.
 */
public class FeedPagerScrollView extends ScrollView {

    /** Tells the view where its pages are. */
    public interface PageResolver {
        int getPageCount();

        /** Scroll offset of the page's top edge. */
        int getPageTop(int i);

        /** Page the viewport shows now. */
        int getCurrentPage();
    }

    private PageResolver pageResolver;
    private boolean pagingEnabled;
    private boolean flung;

    public FeedPagerScrollView(Context context) {
        super(context);
    }

    public FeedPagerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedPagerScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPageResolver(PageResolver resolver) {
        this.pageResolver = resolver;
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    private boolean isPaging() {
        return pagingEnabled && pageResolver != null && pageResolver.getPageCount() > 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        boolean release = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        if (release) {
            flung = false;
        }
        boolean handled = super.onTouchEvent(ev);
        // A release that did not fling settles on the nearest page.
        if (release && !flung && isPaging()) {
            scrollToPage(pageResolver.getCurrentPage());
        }
        return handled;
    }

    @Override
    public void fling(int velocityY) {
        if (!isPaging()) {
            super.fling(velocityY);
            return;
        }
        flung = true;
        int current = pageResolver.getCurrentPage();
        scrollToPage(velocityY > 0 ? current + 1 : current - 1);
    }

    private void scrollToPage(int page) {
        int count = pageResolver.getPageCount();
        int target = Math.max(0, Math.min(count - 1, page));
        smoothScrollTo(0, pageResolver.getPageTop(target));
    }
}
