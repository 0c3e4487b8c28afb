// Stand-in for android.support.wearable.view.FragmentGridPagerAdapter (watch UI library): supplies the
// fragments of a GridViewPager and adds them to it through the FragmentManager.
package android.support.wearable.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

public abstract class FragmentGridPagerAdapter {

    private final FragmentManager mFragmentManager;
    private final List<Fragment> mShown = new ArrayList<Fragment>();
    private GridViewPager mPager;

    public FragmentGridPagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public abstract Fragment getFragment(int row, int column);

    public abstract int getRowCount();

    public abstract int getColumnCount(int row);

    public void notifyDataSetChanged() {
        if (mPager != null) {
            mPager.populateLater();
        }
    }

    void setPager(GridViewPager pager) {
        mPager = pager;
    }

    // Replaces the fragments shown in the pager by one per page, in row order.
    void populate() {
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        for (Fragment fragment : mShown) {
            transaction.remove(fragment);
        }
        mShown.clear();
        for (int row = 0; row < getRowCount(); row++) {
            for (int column = 0; column < getColumnCount(row); column++) {
                Fragment fragment = getFragment(row, column);
                transaction.add(mPager.getId(), fragment);
                mShown.add(fragment);
            }
        }
        transaction.commitAllowingStateLoss();
    }
}
