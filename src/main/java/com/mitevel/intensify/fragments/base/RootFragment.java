/*
 * Gives every main screen the same toolbar behaviour and lifecycle cleanup, leaving the
 * screen-specific parts to manageToolbarMenu and onNetworkStateChanged. onCreateOptionsMenu
 * inflates the shared menu, wires the search field to searchRepertoire, shows the points item for
 * a logged-in user and then hands the menu to the subclass. The search reaches the home pager
 * through repertoirePage and soonPage, which must be set before a search can reload anything; when
 * they are not those fragment types, the search only stores the title. Subclasses share isLeft and
 * showFailure for their server callbacks, and showFailure can end the session through a broadcast.
 */
package com.mitevel.intensify.fragments.base;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.cache.LocalCacheData;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.fragments.handler.FragmentSetter;
import com.mitevel.intensify.fragments.repertoire.RepertoireFragment;
import com.mitevel.intensify.fragments.soon.SoonFragment;
import com.mitevel.intensify.managers.NetworkManager;
import com.mitevel.intensify.managers.PublishUserActionManager;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.repertoire.Repertoire;
import com.mitevel.intensify.utils.CustomViewPager;
import com.mitevel.intensify.utils.LogUtil;
import com.mitevel.intensify.utils.Utility;

/**
 * Base of every screen shown in MainActivity's main_fragment_container. It owns the toolbar menu
 * (search, location and the user's points), the receivers the screens register on the activity, the shared fields
 * of the home pager, the local logout and the share action.
 */
public abstract class RootFragment extends Fragment {

    public static final String TAG = "RootFragment";

    /**
     * Static: the concessions flow without a booking (the food and drink tab) is one state for the
     * whole app, set by HomeFragmentContainer, ConcessionsFragment and BookingFragment.
     */
    public static boolean isSeparatedConcessions = false;

    /**
     * The only share kind; socialShare records a share only for this one.
     */
    public enum SHARE_OPTIONS {EVENT_DETAILS}

    /**
     * Must be registered on the same activity that onDestroyView unregisters it from, or
     * unregisterReceiver throws.
     */
    protected RefreshPointsReceiver refreshPointsReceiver;
    /**
     * Not unregistered by this class; a subclass that registers one must unregister it itself.
     */
    protected ConnectivityReceiver connectivityReceiver;

    // Home pager state, set by HomeFragmentContainer and used by the search menu.
    protected CustomViewPager pagerLocal;
    /**
     * Typed as plain Fragment; searchRepertoire uses them only after an instanceof check, so a
     * null or other page is skipped.
     */
    protected Fragment repertoirePage;
    protected Fragment soonPage;
    /**
     * Overwritten with the cast page each time a search runs.
     */
    protected RepertoireFragment repFragment;
    protected SoonFragment soonFragment;
    /**
     * The last created search view, replaced whenever the menu is built again, e.g. after
     * RefreshPointsReceiver; handleToolbarOptions works on this one.
     */
    protected SearchView searchView;

    protected Repertoire repertoireLocal;

    /**
     * Shows or hides the toolbar's search and location items for this screen. Called each time
     * the menu is created.
     */
    protected abstract void manageToolbarMenu(Menu menu);

    /**
     * Called by ConnectivityReceiver with the current network state.
     */
    protected abstract void onNetworkStateChanged(boolean isConnected);

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Each rebuild inflates a fresh menu, so the listener and points text below are set again
        // every time.
        inflater.inflate(R.menu.toolbar_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.search_menu);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Blank queries count as no filter: e.g. "  " trims to empty and passes null,
                // while " abc " searches for "abc".
                searchRepertoire(query.trim().isEmpty() ? null : query.trim());
                searchView.clearFocus();
                // true marks the submit as handled, so SearchView takes no default action.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Emptying the field (or its close button) drops the filter.
                if (newText.isEmpty()) {
                    searchRepertoire(null);
                }
                // false keeps SearchView's own handling of typing; typed text filters only on
                // submit.
                return false;
            }
        });

        // The logged-in user's points, as last stored, in the title's colour (white over a transparent
        // toolbar); RefreshPointsReceiver builds the menu again.
        MenuItem pointsItem = menu.findItem(R.id.points_menu);
        pointsItem.setVisible(StorageManager.getInstance().isLoggedIn());
        if (pointsItem.isVisible()) {
            TextView points = (TextView) pointsItem.getActionView();
            // getUserData is read only when logged in, as the visibility test above guards it.
            points.setText(getString(R.string.points_toolbar, StorageManager.getInstance().getUserData().getPoints()));
            points.setTextColor(((TextView) getActivity().findViewById(R.id.title)).getCurrentTextColor());
        }

        // Runs last so the subclass can hide any item, including the ones set up above.
        manageToolbarMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.location_menu) {
            FragmentSetter.getInstance(getActivity()).setLocationFragment();
            return true;
        }
        // Other items fall through to Fragment's default, which returns false.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the searched title in the shared search params and reloads the now-showing and
     * coming-soon pages of the home pager from page 1. A null title lists everything.
     */
    private void searchRepertoire(String eventTitle) {
        try {
            // Written first, so both reloads below read the new title from the same shared params.
            LocalCacheData.getInstance().getSearchParams().setEvent_title(eventTitle);

            if (repertoirePage instanceof RepertoireFragment) {
                repFragment = (RepertoireFragment) repertoirePage;
                // Page 1 is requested because the old paging no longer applies once the title
                // changes.
                repFragment.loadRepertoire(LocalCacheData.getInstance().getSearchParams(), 1, true);
            }

            if (soonPage instanceof SoonFragment) {
                soonFragment = (SoonFragment) soonPage;
                soonFragment.loadEvents(LocalCacheData.getInstance().getSearchParams(), 1, true);
            }
        } catch (Exception e) {
            // A failure is only logged; the title stays stored even if a reload throws.
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "searchRepertoire ", e);
        }
    }

    /**
     * With true, the search field is emptied and collapsed without reloading the lists (their
     * views are going away), so the next screen starts without a filter.
     */
    protected void handleToolbarOptions(boolean isClearSearch) {
        if (isClearSearch && searchView != null) {
            // Removed first, because setQuery with "" would otherwise fire onQueryTextChange with
            // empty text and reload both lists; the listener comes back only when the menu is
            // built again.
            searchView.setOnQueryTextListener(null);
            searchView.setQuery("", false);
            // Collapses the field back to its icon.
            searchView.setIconified(true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The screens register this receiver on the activity in onCreateView and leave the
        // unregistering to this class.
        if (refreshPointsReceiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(refreshPointsReceiver);
            // Cleared after unregistering so a second onDestroyView does not unregister it twice,
            // which would throw.
            refreshPointsReceiver = null;
        }
    }

    /**
     * True when the user left the screen before a server answer came: its views are gone, so the
     * answer is dropped.
     */
    protected boolean isLeft() {
        return getView() == null;
    }

    /** A refusal's message as a toast; the server's "Error getting user details." also logs out. */
    protected void showFailure(String message) {
        if (message != null && !message.isEmpty()) {
            Utility.showToast(message);
            // Matched case-insensitively; a null or empty message does nothing, not even a toast.
            if (message.equalsIgnoreCase(AppData.ACCOUNT_DATA_ERROR)) {
                logoutLocally();
            }
        }
    }

    /**
     * Asks MainActivity (its LogoutUserReceiver) to clear the session and restart at Splash.
     */
    protected void logoutLocally() {
        Intent logoutUser = new Intent().setAction(AppData.BROADCAST_LOGOUT_USER_RECEIVER);
        // Sent through the application, so it needs no activity and still goes out after the
        // fragment is detached.
        IntensifyApp.getInstance().sendBroadcast(logoutUser);
    }

    /**
     * Opens the system share sheet with the title and link, and records the share for a logged-in
     * user.
     */
    protected void socialShare(String subject, String title, String url, int id, SHARE_OPTIONS shareOption) {
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, subject);
            // Without a url the text is the title alone; e.g. title "Show" with url "u" gives
            // "Show", a line break, then "u".
            share.putExtra(Intent.EXTRA_TEXT, url != null ? title + "\n" + url : title);
            // The chooser is started before the share is recorded, so the share is recorded even
            // if the user backs out of the sheet.
            startActivity(Intent.createChooser(share, getString(R.string.share)));

            if (shareOption == SHARE_OPTIONS.EVENT_DETAILS && StorageManager.getInstance().isLoggedIn()) {
                PublishUserActionManager.getInstance().publishUserAction(AppData.PUBLISH_USER_ACTION_ACTION_SHARE,
                        String.valueOf(id), AppData.PUBLISH_USER_ACTION_SOCNETTYPE_OTHER, getActivity());
            }
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "socialShare ", e);
        }
    }

    /**
     * The user's profile (points, money) was stored again: the toolbar menu is built again, as
     * MainActivity does on every resume, so manageToolbarMenu runs for the updated user.
     */
    public class RefreshPointsReceiver extends BroadcastReceiver {
        public RefreshPointsReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // getActivity is checked because the broadcast can arrive after the fragment is
            // detached.
            if (intent.getAction() != null && intent.getAction().equals(AppData.BROADCAST_KEY_REFRESH_POINTS_LISTENER)
                    && getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    /**
     * Passes the state read from NetworkManager when the broadcast arrives, not a value carried by
     * the intent.
     */
    public class ConnectivityReceiver extends BroadcastReceiver {
        public ConnectivityReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals(AppData.BROADCAST_KEY_NETWORK_STATE_LISTENER)) {
                onNetworkStateChanged(NetworkManager.isNetworkAvailable());
            }
        }
    }
}
