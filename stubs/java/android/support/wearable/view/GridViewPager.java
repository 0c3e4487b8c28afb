// Stand-in for android.support.wearable.view.GridViewPager (watch UI library): each page of its adapter fills
// the pager, laid out one under the other with the first on screen; there is no swiping.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class GridViewPager extends ViewGroup {

    private FragmentGridPagerAdapter mAdapter;

    // Runs once the pager is in the window, where the FragmentManager finds it by id.
    private final Runnable mPopulate = new Runnable() {
        @Override
        public void run() {
            if (mAdapter != null && isAttachedToWindow()) {
                mAdapter.populate();
            }
        }
    };

    public GridViewPager(Context context) {
        super(context);
    }

    public GridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(FragmentGridPagerAdapter adapter) {
        mAdapter = adapter;
        adapter.setPager(this);
        populateLater();
    }

    void populateLater() {
        removeCallbacks(mPopulate);
        post(mPopulate);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        for (int i = 0; i < getChildCount(); i++) {
            View page = getChildAt(i);
            page.layout(0, i * height, width, (i + 1) * height);
        }
    }
}
