/*
 * Feeds a ViewPager from a list of BaseFragment pages: the count, the fragment and the tab title
 * for each position all come from the list in its current order.
 */
package ringtone.maker.modules.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.LinkedList;

import ringtone.maker.modules.BaseFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {
    LinkedList<BaseFragment> pages = null;

    public MainPagerAdapter(FragmentManager fm, LinkedList<BaseFragment> pages) {
        super(fm);

        // A null list becomes a new empty one. Otherwise the caller's list is kept by reference,
        // so items the caller adds later change the count.
        if (pages == null)
            this.pages = new LinkedList<BaseFragment>();
        else
            this.pages = pages;

    }

    public BaseFragment getPage(int index) {
        return pages.get(index);
    }

    public int getPageIcon(int index) {
        return pages.get(index).getIconResId();
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Fragment getItem(int index) {
        return this.getPage(index);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pages.get(position).getTitle();
    }

}
