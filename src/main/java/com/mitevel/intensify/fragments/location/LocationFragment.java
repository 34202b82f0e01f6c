/*
 * Shows the details of the currently selected location, with a map marker at its coordinates.
 * onCreateView binds the views and creates the presenter, which reports back through the View
 * interface. It then adds a child MapFragment, registers a receiver for location-change broadcasts
 * and asks the presenter to load. loadLocationSuccess passes the result to populateData, which
 * fills the text fields and hides empty phone or website rows. When coordinates are missing,
 * populateData geocodes the address on a worker thread and then runs again with the result;
 * otherwise it parses a "latitude,longitude" string and places a marker. Each matching broadcast
 * triggers a fresh load.
 */
package com.mitevel.intensify.fragments.location;

import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.activity.main.MainActivity;
import com.mitevel.intensify.fragments.base.RootFragment;
import com.mitevel.intensify.managers.ActionBarManager;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.appParameters.Location;
import com.mitevel.intensify.utils.LogUtil;

import java.util.Arrays;
import java.util.List;

/*
 *
 * Activity: MainActivity
 *
 */
public class LocationFragment extends RootFragment implements LocationFragmentPresenter.View {
    public static final String TAG = "LocationFragment";

    private Unbinder unbinder;

    private LocationFragmentPresenter locationFragmentPresenter;

    @BindView(R.id.pbLoading)
    ProgressBar pbLoading;

    @BindView(R.id.lc_name)
    TextView lc_name;

    @BindView(R.id.lc_city)
    TextView lc_city;

    @BindView(R.id.lc_address)
    TextView lc_address;

    @BindView(R.id.lc_state)
    TextView lc_state;

    @BindView(R.id.lc_phone)
    TextView lc_phone;

    @BindView(R.id.lc_website)
    TextView lc_website;

    @BindView(R.id.map_holder_relative)
    RelativeLayout map_holder_relative;

    private MapFragment mapFragment;

    private LocationChangedReceiver locationChangedReceiver;

    //======================================================================================================

    public static LocationFragment newInstance() {

        LocationFragment fragment = new LocationFragment();

        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);
        return fragment;
    }

    //------------------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @androidx.annotation.Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_location, container, false);

        unbinder = ButterKnife.bind(this, rootView);

        // The presenter receives this fragment as its view, so its loads come back through
        // loadLocationSuccess, loadLocationFailure and the progress methods.
        locationFragmentPresenter = new LocationFragmentPresenter(this);
        locationFragmentPresenter.setLayout();

        mapFragment = MapFragment.newInstance();

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // replace leaves a single map fragment in the R.id.map container.
        fragmentTransaction.replace(R.id.map, mapFragment).commit();

        locationChangedReceiver = new LocationChangedReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.retrieversoftware.orionlocationChangedListenerInFrag");
        // Each broadcast with this exact action reloads the location through the presenter.
        getActivity().registerReceiver(locationChangedReceiver, intentFilter);

        // The load runs after mapFragment exists, because populateData calls getMapAsync on it.
        locationFragmentPresenter.loadLocation();

        // Lets manageToolbarMenu adjust the toolbar items for this screen.
        setHasOptionsMenu(true);

        return rootView;
    }

    //------------------------------------------------------------------------------------------------------

    private void populateData(Location _location) {
        try {
            //-- set values
            lc_name.setText(_location.getLocation_name());
            lc_address.setText(_location.getAddress());
            lc_city.setText(_location.getCity());
            lc_state.setText(_location.getCountry());

            // The phone row is hidden when the value is null or empty; the website row below
            // follows the same rule.
            if (_location.getPhone() != null && !_location.getPhone().isEmpty()) {
                lc_phone.setVisibility(View.VISIBLE);
                lc_phone.setText(_location.getPhone());
            } else
                lc_phone.setVisibility(View.GONE);


            if (_location.getWebsite_url() != null && !_location.getWebsite_url().isEmpty()) {
                lc_website.setVisibility(View.VISIBLE);
                lc_website.setText(_location.getWebsite_url());
            } else
                lc_website.setVisibility(View.GONE);

            // no stored coordinates: look them up from the address
            String coordinate = _location.getGps_location();
            if (coordinate == null ||
                    coordinate.isEmpty()) {

                // Built as "address, city, country"; a null part is joined as the text "null" by
                // string concatenation.
                String addressToSearch =
                        _location.getAddress() + ", " +
                        _location.getCity() + ", " +
                        _location.getCountry();

                // getFromLocationName blocks on the network, so it runs on its own thread, and the
                // location is shown again with the coordinate found. If it finds no match, get(0)
                // throws, the error is logged, and the map is hidden.
                Geocoder gc = new Geocoder(getActivity());
                // The view is captured in a local, and View.post moves both outcomes from the
                // worker thread back to the UI thread.
                View mapHolder = map_holder_relative;
                new Thread(() -> {
                    try {
                        List<Address> addresses= gc.getFromLocationName(addressToSearch, 1); // get the found Address Objects

                        // Stored in the same "lat,lon" form that the parse branch reads, so the
                        // second populateData pass, for example with "42.5,23.3", takes the map
                        // branch.
                        _location.setGps_location(addresses.get(0).getLatitude() + ","  + addresses.get(0).getLongitude());
                        mapHolder.post(() -> populateData(_location));
                    }
                    catch (Exception e) {
                        LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).
                                add(2, TAG, "populateData - Error fetching coordinates from address ", e);
                        mapHolder.post(() -> mapHolder.setVisibility(View.GONE));
                    }
                }).start();
                // Returning here leaves the map untouched until the posted second pass or the hide
                // on failure runs.
                return;
            }

            if (coordinate != null && !coordinate.isEmpty()) {

                // Fewer than two parts hides the map, and extra parts are ignored. A non-numeric
                // part makes Double.valueOf throw into the outer catch, which leaves the map
                // holder as it was.
                List<String> latlongList = Arrays.asList(coordinate.split(","));
                if (latlongList.size() >= 2) {

                    // For "42.5,23.3" the split gives ["42.5", "23.3"], so latitude 42.5 and
                    // longitude 23.3.
                    double MAP_LAT =  Double.valueOf(latlongList.get(0));
                    double MAP_LON = Double.valueOf(latlongList.get(1));
                    String MAP_TITLE = _location.getLocation_name();
                    // The holder is shown at once, while the marker appears only when the map is
                    // ready.
                    map_holder_relative.setVisibility(View.VISIBLE);

                    //---------------------------------------------------------------------------------------
                    //-- map
                    //-- add the marker and move the camera once the map is ready
                    //---------------------------------------------------------------------------------------
                    mapFragment.getMapAsync(map -> {
                        LatLng latLng = new LatLng(MAP_LAT, MAP_LON);
                        // Clearing first keeps repeated loads from stacking markers on the same
                        // map.
                        map.clear();
                        map.addMarker(new MarkerOptions()
                                .position(latLng)
                                .title(MAP_TITLE));
                        // Zoom level 15 centres the camera closely on the marker.
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
                    });

                }
                else
                    map_holder_relative.setVisibility(View.GONE);

            }
            else
                map_holder_relative.setVisibility(View.GONE);

        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "populateData ", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The toolbar is reset to its home state before the title is set.
        ActionBarManager.getInstance(getActivity()).setHome();
        if (getActivity() != null) {
            String locationName = StorageManager.getInstance().getSelectedLocation() != null ?
            StorageManager.getInstance().getSelectedLocation().getLocation_name() : getString(R.string.app_name);
            ((MainActivity) getActivity()).setTitleToolbar(locationName, true);
        }
    }

    //------------------------------------------------------------------------------------------------------

    @Override
    public void onDestroyView() {
        // View was ready for GC, clean any references to it.
        super.onDestroyView();
        unbinder.unbind();

        if (locationChangedReceiver != null) {
            getActivity().
            unregisterReceiver(locationChangedReceiver);
        }
    }

    //-----------------------------------------------------------------------------------------------------
    //  OVERRIDE
    //-----------------------------------------------------------------------------------------------------

    @Override
    public void showProgressDialog(String message) {

        // The message argument is not shown; only the progress bar's visibility changes.
        pbLoading.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressDialog() {
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public void loadLocationSuccess(Location location) {

        // A null result is ignored, leaving whatever was shown before.
        if (location != null)
            populateData(location);
    }

    @Override
    public void loadLocationFailure() {

    }

    @Override
    public void setLayoutData() {
    }

    @Override
    protected void manageToolbarMenu(Menu menu) {
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.location_menu);
            MenuItem searchMenuItem = menu.findItem(R.id.search_menu);
            // Both the search and location menu items are hidden on this screen.
            searchMenuItem.setVisible(false);
            item.setVisible(false);
        }
    }

    @Override
    protected void onNetworkStateChanged(boolean isConnected) {
    }

    //-----------------------------------------------------------------------------------------------------
    //  RECEIVERS
    //-----------------------------------------------------------------------------------------------------

    public class LocationChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts with no action are ignored; otherwise the action is compared, ignoring
            // case, with the one registered in onCreateView.
            if (intent.getAction() != null) {

                if (intent.getAction().equalsIgnoreCase("com.retrieversoftware.orionlocationChangedListenerInFrag"))
                    locationFragmentPresenter.loadLocation();
            }
        }
    }
}
