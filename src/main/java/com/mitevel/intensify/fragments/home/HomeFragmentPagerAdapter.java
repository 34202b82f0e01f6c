/*
 * Supplies the home pager's fragments and tab titles by fixed position, and lets a tab be hidden
 * or restored without building a new adapter. instantiateItem stores each page's fragment in pages
 * and marks it pending until finishUpdate commits the adapter's transaction. getItemPosition
 * checks the pager's objects against the pages stored at positions in removedPages. getCount reads
 * only PAGE_COUNT, so PAGE_COUNT and removedPages have to be changed together before
 * notifyDataSetChanged.
 */
package com.mitevel.intensify.fragments.home;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.view.ViewGroup;

import androidx.legacy.app.FragmentPagerAdapter;

import com.mitevel.intensify.R;
import com.mitevel.intensify.fragments.concessions.ConcessionsFragment;
import com.mitevel.intensify.fragments.repertoire.RepertoireFragment;
import com.mitevel.intensify.fragments.soon.SoonFragment;
import com.mitevel.intensify.utils.Utility;

import java.util.HashSet;
import java.util.Set;

/**
 * The pages of HomeFragmentContainer: 0 now showing, 1 coming soon, 2 food and drink (only where
 * the selected location has active concessions). HomeFragmentContainer sets PAGE_COUNT itself
 * after addTabPage/removeTabPage, then calls notifyDataSetChanged.
 */
public class HomeFragmentPagerAdapter extends FragmentPagerAdapter {

    /**
     * Public and mutable, and getCount returns it unchanged, so it must never exceed 3, the size
     * of pages, or instantiateItem indexes out of range.
     */
    public int PAGE_COUNT;

    private final Activity activity;

    /**
     * The last fragment seen at each position, indexed by page position; entries stay set after a
     * page is removed so getItemPosition can still recognise it.
     */
    private final Fragment[] pages = new Fragment[3];

    /**
     * Positions hidden by removeTabPage; being a set, removing a position twice or adding one
     * never removed changes nothing.
     */
    private final Set<Integer> removedPages = new HashSet<>();

    /**
     * HomeFragmentContainer takes pages with instantiateItem before the pager's first update. The
     * add of such a page waits in the adapter's transaction until finishUpdate, so the pager's own
     * instantiateItem gets the same instance instead of a second add.
     */
    private final Set<Fragment> pendingPages = new HashSet<>();

    public HomeFragmentPagerAdapter(FragmentManager fm, Activity activity) {
        super(fm);
        this.activity = activity;
        // The concessions page is counted only when the location has active concessions, for
        // example 2 pages when it has none.
        PAGE_COUNT = Utility.hasActiveConcessionsFromAppParamsByLocation() ? 3 : 2;
    }

    @Override
    public Fragment getItem(int position) {
        // The base adapter calls this only when no fragment exists yet for the position; every
        // position from 2 up maps to concessions.
        switch (position) {
            case 0:
                return RepertoireFragment.newInstance();
            case 1:
                return SoonFragment.newInstance();
            default:
                return ConcessionsFragment.newInstance(null);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A second request for the same page before finishUpdate returns the stored instance and
        // does not reach the base adapter.
        if (pages[position] != null && pendingPages.contains(pages[position])) {
            return pages[position];
        }
        // The base adapter reuses an existing fragment found by its tag, or creates one through
        // getItem.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        pages[position] = fragment;
        pendingPages.add(fragment);
        return fragment;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
        // After super has committed the transaction the pending adds are done, so later requests
        // go through the base adapter again.
        pendingPages.clear();
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    /**
     * A removed page is dropped by the pager (detached); an added one comes back on its next update.
     */
    @Override
    public int getItemPosition(Object object) {
        // Linear scan over at most three positions, comparing by identity because the pager hands
        // back the object that instantiateItem returned.
        for (int position : removedPages) {
            if (pages[position] == object) {
                return POSITION_NONE;
            }
        }
        return POSITION_UNCHANGED;
    }

    public void removeTabPage(int position) {
        removedPages.add(position);
    }

    public void addTabPage(int position) {
        // Set.remove takes an Object, so the int is boxed and matched by value, not used as an
        // index.
        removedPages.remove(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles follow the same order as getItem; the default covers position 2.
        switch (position) {
            case 0:
                return activity.getString(R.string.now_showing);
            case 1:
                return activity.getString(R.string.coming_soon);
            default:
                return activity.getString(R.string.food_and_drink);
        }
    }
}
