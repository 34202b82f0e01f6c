/*
 * Opens the event's booking page in a WebView with JavaScript enabled and shows a progress bar
 * while each page loads. The event is handed over in a static field set by newInstance, so
 * onCreateView reads whatever event the latest newInstance call stored. The toolbar's location and
 * search items are hidden. Losing the connection shows the no-internet dialog, and resuming puts
 * the action bar in its home state.
 */
package com.mitevel.intensify.fragments.booking;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.mitevel.intensify.R;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.fragments.base.RootFragment;
import com.mitevel.intensify.managers.ActionBarManager;
import com.mitevel.intensify.managers.DialogManager;
import com.mitevel.intensify.model.repertoire.Event;

/**
 * Books an event on the backend's web booking page, opened in a WebView, when the use_web_payment
 * setting is "true". Neither Event nor AppData names that page: it is taken to be
 * URL_ROOT + WEB_BOOKING_PATH + the event id.
 */
public class WebBookingFragment extends RootFragment {

    public static final String TAG = "WebBookingFragment";
    /**
     * Placed between AppData.URL_ROOT and the event id; event 42 gives URL_ROOT +
     * "embed/booking?event_id=42".
     */
    private static final String WEB_BOOKING_PATH = "embed/booking?event_id=";
    /**
     * Static and not in the arguments bundle, so every instance reads the event of the latest
     * newInstance call.
     */
    private static Event eventClickedLocal;
    private Unbinder unbinder;
    @BindView(R.id.webviewLayout)
    WebView webviewLayout;
    @BindView(R.id.loader_bar)
    ProgressBar loader_bar;

    public static WebBookingFragment newInstance(Event event) {
        WebBookingFragment fragment = new WebBookingFragment();
        WebBookingFragment.eventClickedLocal = event;
        // The bundle stays empty; the event travels only in the static field.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_web_booking, container, false);
        unbinder = ButterKnife.bind(this, rootView);
        setHasOptionsMenu(true);

        webviewLayout.getSettings().setJavaScriptEnabled(true);
        webviewLayout.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The page can still report after the view is gone.
                if (loader_bar != null)
                    loader_bar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (loader_bar != null)
                    loader_bar.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }
        });
        // The URL is built and loaded each time the view is created, so coming back to the
        // fragment loads the page again.
        webviewLayout.loadUrl(AppData.URL_ROOT + WEB_BOOKING_PATH + eventClickedLocal.getEvent_id());
        return rootView;
    }

    @Override
    protected void manageToolbarMenu(Menu menu) {
        if (menu != null) {
            MenuItem locationMenu = menu.findItem(R.id.location_menu);
            MenuItem searchMenu = menu.findItem(R.id.search_menu);
            searchMenu.setVisible(false);
            locationMenu.setVisible(false);
        }
    }

    @Override
    protected void onNetworkStateChanged(boolean isConnected) {
        if (!isConnected) {
            // Only the loss of the connection is handled; regaining it does nothing here.
            DialogManager.getInstance(getActivity()).noInternetDialog();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBarManager.getInstance(getActivity()).setHome();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // ButterKnife's unbind clears the bound fields, which is why the page callbacks check
        // loader_bar for null.
        unbinder.unbind();
    }
}
