/*
 * Hosts a home screen of tabbed pages: a repertoire list, an upcoming-events list, and an optional
 * concessions page at index 2. onCreateView binds the views and builds the pager and tabs through
 * setLayout. It then keeps the first two pages for reloading, registers broadcast receivers,
 * refreshes the user profile when logged in, and adds or removes the third tab through
 * manageWithFoodDrinkTab. The page listener hides search on page 2 and resets the concessions
 * form. A network reconnect reloads both list pages from the cached search parameters.
 */
package com.mitevel.intensify.fragments.home;

import android.app.Activity;
import android.app.Fragment;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.android.material.tabs.TabLayout;
import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.activity.main.MainActivity;
import com.mitevel.intensify.cache.LocalCacheData;
import com.mitevel.intensify.fragments.base.RootFragment;
import com.mitevel.intensify.fragments.concessions.ConcessionsFragment;
import com.mitevel.intensify.fragments.repertoire.RepertoireFragment;
import com.mitevel.intensify.fragments.soon.SoonFragment;
import com.mitevel.intensify.interfaces.OnClickMenuButtonCallback;
import com.mitevel.intensify.managers.ActionBarManager;
import com.mitevel.intensify.managers.CommonActionsManager;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.utils.CustomViewPager;
import com.mitevel.intensify.utils.LogUtil;
import com.mitevel.intensify.utils.Utility;

/*
 *
 * Activity: MainActivity
 *
 */
public class HomeFragmentContainer extends RootFragment {

    public static final String TAG = "HomeFragmentContainer";

    /**
     * Static, so every instance shares it: newInstance writes it, and setLayout reads it to decide
     * whether the pager opens on the concessions page.
     */
    private static boolean isSetConcessionsFragment = false;

    private Unbinder unbinder;

    @BindView(R.id.tablayout)
    TabLayout tablayout;

    @BindView(R.id.pager)
    CustomViewPager pager;

    private OnClickMenuButtonCallback onClickMenuButtonCallback;

    private HomeFragmentPagerAdapter adapter;

    private MenuItem searchMenuItem;

    private ConcessionsFragment concessionsFragment = null;

    /**
     * Holds the pager's current item as read during scroll callbacks, used to tell whether the
     * concessions page has been left.
     */
    private int oldPositionPager = 0;

    //======================================================================================================

    public static HomeFragmentContainer newInstance(boolean _isSeparatedConcessions) {

        HomeFragmentContainer fragment = new HomeFragmentContainer();
        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);
        // Both flags are class-level rather than stored in the arguments bundle, so the most
        // recent newInstance call decides them for all instances.
        isSeparatedConcessions = _isSeparatedConcessions;
        isSetConcessionsFragment = isSeparatedConcessions;
        return fragment;
    }

    //------------------------------------------------------------------------------------------------------

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the activity does not implement the callback, the cast throws, the error is
            // logged and the field stays null, which onCreateView checks before use.
            onClickMenuButtonCallback = (OnClickMenuButtonCallback) activity;
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "onAttach ", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home_container, container, false);

        unbinder = ButterKnife.bind(this, v);
        pagerLocal = pager;
        setHasOptionsMenu(true);
        // Must run before the adapter is read below, because setLayout is what installs the
        // adapter; without it getAdapter would return null.
        setLayout();

        if (onClickMenuButtonCallback != null)
            onClickMenuButtonCallback.setMenuButton(MainActivity.BOTTOM_MENU.HOME);

        adapter = (HomeFragmentPagerAdapter) pager.getAdapter();
        // instantiateItem hands back the fragment for positions 0 and 1 so they can be reloaded
        // later when the network returns.
        repertoirePage = (Fragment) adapter.instantiateItem(pager, 0);
        soonPage = (Fragment) adapter.instantiateItem(pager, 1);

        connectivityReceiver = new ConnectivityReceiver();
        IntentFilter intentFilterNetwork = new IntentFilter();
        intentFilterNetwork.addAction("com.retrieversoftware.orionnetworkStateListenerInFrag");
        // The receiver only fires for broadcasts sent with exactly this action string.
        getActivity().registerReceiver(connectivityReceiver, intentFilterNetwork);

        refreshPointsReceiver = new RefreshPointsReceiver();
        IntentFilter intentFilterPoints = new IntentFilter();
        intentFilterPoints.addAction("com.retrieversoftware.orionrefreshPointsListenerInFrag");
        getActivity().registerReceiver(refreshPointsReceiver, intentFilterPoints);

        if (StorageManager.getInstance().isLoggedIn()) {
            CommonActionsManager.getInstance().refreshUserProfileData(getActivity());
        }

        // Runs last because it needs the adapter field fetched above.
        manageWithFoodDrinkTab();

        return v;
    }

    /**
     * This function is used to manage with the business logic from the Concessions Tab
     */
    public void manageWithFoodDrinkTab() {

        // Without active concessions for the location, swiping is disabled, page 2 is removed, the
        // count drops from 3 to 2 and the pager returns to the first page; otherwise page 2 is
        // added back and swiping enabled.
        if (!Utility.hasActiveConcessionsFromAppParamsByLocation()) {

            if (tablayout != null) {
                pagerLocal.setCanScroll(false);
                adapter.removeTabPage(2);
                // PAGE_COUNT is written before notifyDataSetChanged so the pager sees the new
                // count when it refreshes.
                adapter.PAGE_COUNT = 2;
                adapter.notifyDataSetChanged();
                pagerLocal.setCurrentItem(0);
            }
        }
        else {

            if (tablayout != null) {
                pagerLocal.setCanScroll(true);
                adapter.addTabPage(2);
                adapter.PAGE_COUNT = 3;
                adapter.notifyDataSetChanged();
                // Set to true only in this branch; the branch above leaves it unchanged.
                isSeparatedConcessions = true;
            }
        }
    }

    private void accessAndLoadDataPagerFragments() {
        try {
            // The instanceof checks keep the casts from throwing if the pages are of another type;
            // both lists reload page 1 with the current cached search parameters.
            if (repertoirePage != null && repertoirePage instanceof RepertoireFragment) {
                repFragment = (RepertoireFragment) repertoirePage;

                repFragment.loadRepertoire(LocalCacheData.getInstance().
                        getSearchParams(), 1, true);
            }


            if (soonPage != null && soonPage instanceof SoonFragment) {
                soonFragment = (SoonFragment) soonPage;

                soonFragment.loadEvents(LocalCacheData.getInstance().getSearchParams(),
                        1,  true);
            }

        }catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "accessAndLoadDataPagerFragments ", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)getActivity()).setToolbarColor(false, false);
        if (getActivity() != null) {
            // Uses the selected location's name as the title, or the app name when none is
            // selected.
            String locationName = StorageManager.getInstance().getSelectedLocation() != null ?
            StorageManager.getInstance().getSelectedLocation().getLocation_name() : getString(R.string.app_name);
            ((MainActivity) getActivity()).setTitleToolbar(locationName, true);
        }
    }

    private void setLayout() {
        try{

            ActionBarManager.getInstance(getActivity()).hideTitle();

            //----------------------------
            // Set adapter to the ViewPager
            //----------------------------
            HomeFragmentPagerAdapter adapter =
            new HomeFragmentPagerAdapter(getChildFragmentManager(), getActivity());
            pager.setAdapter(adapter);
            // With a limit of 2 and at most three pages, ViewPager keeps every page created, so
            // the page references taken in onCreateView stay attached.
            pager.setOffscreenPageLimit(2);

            //----------------------------
            // Bind the tabs to the ViewPager
            //----------------------------
            tablayout.setupWithViewPager(pager);
            // The tab strip is the TabLayout's first child; each tab view gets a long-click
            // listener that returns true, consuming the long press.
            LinearLayout vg = ((LinearLayout) tablayout.getChildAt(0));

            // consume long clicks on the tabs
            for (int i = 0; i < vg.getChildCount(); i++) {
                View childView = vg.getChildAt(i);
                childView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return true;
                    }
                });
            }

            // The concessions fragment is fetched only when the adapter reports three pages, and
            // the cast assumes index 2 holds a ConcessionsFragment.
            if (pagerLocal.getAdapter() != null && pagerLocal.getAdapter().getCount() == 3) {

                concessionsFragment = (ConcessionsFragment) pagerLocal.getAdapter().instantiateItem(pagerLocal, 2);

                if (isSetConcessionsFragment) {
                    pagerLocal.setCurrentItem(2);
                }
            }

            pagerLocal.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                // Called repeatedly during a swipe; the search item is hidden on page 2 and an
                // expanded search view is collapsed there.
                @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    if (searchMenuItem != null)
                    searchMenuItem.setVisible(position != 2);
                    if (position == 2 && !searchView.isIconified() ) {
                        searchView.setIconified(true);
                    }

                    // reset the concessions form when leaving the concessions tab
                    oldPositionPager = pagerLocal.getCurrentItem();

                    // For example, swiping from page 2 to page 1 resets the form on every scroll
                    // callback once the current item has become 1.
                    if(oldPositionPager != 2 && concessionsFragment != null)
                    {
                        concessionsFragment.resetCompleteForm();
                    }
                }
                @Override public void onPageSelected(int position) {
                    if (searchMenuItem != null)
                    searchMenuItem.setVisible(position != 2);
                    if (position == 2 && !searchView.isIconified() ) {
                        searchView.setIconified(true);
                    }

                    // Selecting page 2 also resets the form, so the concessions page opens empty.
                    if(position == 2 && concessionsFragment != null)
                    {
                        concessionsFragment.resetCompleteForm();
                    }
                }
                @Override public void onPageScrollStateChanged(int state) {}
            });
        }catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "setLayout ", e);
        }
    }

    @Override
    public void onDestroyView() {
        // View was ready for GC, clean any references to it.
        super.onDestroyView();

        //----------------
        // Unbind the view
        //----------------
        unbinder.unbind();

        if (connectivityReceiver != null) {
            getActivity().
            unregisterReceiver(connectivityReceiver);
        }
        // Unbinding comes first, so references to the bound views are released before the toolbar
        // options are restored.
        handleToolbarOptions(true);

        // Clears the event title in the shared search parameters so later searches do not carry it
        // over.
        LocalCacheData.getInstance().getSearchParams().setEvent_title(null);
    }

    @Override
    protected void manageToolbarMenu(Menu menu) {
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.location_menu);
            searchMenuItem = menu.findItem(R.id.search_menu);
            // This screen shows both the search and location menu items.
            searchMenuItem.setVisible(true);
            item.setVisible(true);
        }
    }

    @Override
    protected void onNetworkStateChanged(boolean isConnected) {
        if (isConnected) {
            // Only a reconnect triggers a reload; losing the connection changes nothing here.
            accessAndLoadDataPagerFragments();
        }
    }
}
