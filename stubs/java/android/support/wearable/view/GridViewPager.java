// Stand-in for android.support.wearable.view.GridViewPager (watch UI library): each page of its adapter fills
// the pager, laid out one under the other; a vertical drag or fling settles on the next or previous row.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Stacks every page vertically and pages only by row; the library's pager also moves sideways
 * between the columns of a row.
 */
public class GridViewPager extends ViewGroup {

    private FragmentGridPagerAdapter mAdapter;
    private int mRow;
    private float mDownY;
    private VelocityTracker mVelocity;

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
        mRow = Math.max(0, Math.min(mRow, lastRow()));
        scrollTo(0, mRow * height);
    }

    private int lastRow() {
        return mAdapter == null ? 0 : Math.max(0, mAdapter.getRowCount() - 1);
    }

    // Taps go to the pages; a vertical drag past the touch slop is the pager's.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = event.getY();
            if (mVelocity != null) {
                mVelocity.recycle();
            }
            mVelocity = VelocityTracker.obtain();
            mVelocity.addMovement(event);
        }
        return event.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(event.getY() - mDownY) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mVelocity == null) {
            return false; // no gesture began on the pager
        }
        mVelocity.addMovement(event);
        float dy = mDownY - event.getY();
        int height = getHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                scrollTo(0, (int) Math.max(0, Math.min(mRow * height + dy, lastRow() * height)));
                break;
            case MotionEvent.ACTION_UP:
                ViewConfiguration configuration = ViewConfiguration.get(getContext());
                mVelocity.computeCurrentVelocity(1000);
                if (Math.abs(dy) > height / 2 || (Math.abs(dy) > configuration.getScaledTouchSlop()
                        && Math.abs(mVelocity.getYVelocity()) > configuration.getScaledMinimumFlingVelocity())) {
                    mRow += dy > 0 ? 1 : -1;
                }
                // fall through: settle on the row
            case MotionEvent.ACTION_CANCEL:
                mRow = Math.max(0, Math.min(mRow, lastRow()));
                // Jumps straight to the row with scrollTo, where the library's pager animates the
                // settle.
                scrollTo(0, mRow * height);
                mVelocity.recycle();
                mVelocity = null;
                break;
        }
        return true;
    }
}
