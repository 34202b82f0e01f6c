/*
 * Fetches the selected location's details for a View, shows a progress dialog while the request
 * runs, and sends the reply to the success or failure callback. The view is held for the
 * presenter's whole lifetime. Replies that arrive after the fragment's views are gone are dropped
 * by isLeft before the dialog is hidden. setLayout only forwards to the view.
 */
package com.mitevel.intensify.fragments.location;

import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.interfaces.BaseView;
import com.mitevel.intensify.interfaces.OnResponseCallback;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.appParameters.Location;
import com.mitevel.intensify.model.appParameters.LocationDetailsResponse;
import com.mitevel.intensify.model.appParameters.LocationRequest;
import com.mitevel.intensify.server.controllers.ApiController;
import com.mitevel.intensify.server.controllers.RequestGenerator;
import com.mitevel.intensify.utils.LogUtil;

/**
 * <p>
 * <b>Loads the details of the selected location (cinema) for the location screen</b>
 * </p>
 */
public class LocationFragmentPresenter {

    public static final String TAG = "LocationFragmentPresenter";

    /**
     * Set once in the constructor; isLeft can judge whether it is gone only when it is an
     * android.app.Fragment.
     */
    private View view;

    public LocationFragmentPresenter(View v) {
        this.view = v;
    }

    public void setLayout() {
        view.setLayoutData();
    }

    /**
     * Asks for the details of the location selected now ("0" when none is); a reply with result 1
     * goes to loadLocationSuccess, anything else to loadLocationFailure.
     */
    public void loadLocation() {
        try {
            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setLocation_id(StorageManager.getInstance().getLocationId());
            // Shown before the call; each callback hides it again unless isLeft returns true.
            view.showProgressDialog(null);
            ApiController.getInstance().getLocationDetails(RequestGenerator.createRequest(locationRequest), new OnResponseCallback() {
                @Override
                public void onSuccess(Object object) {
                    LocationDetailsResponse locationDetailsResponse = (LocationDetailsResponse) object;
                    // Checked before the view is touched, because a detached fragment has no
                    // layout to update.
                    if (isLeft()) {
                        return;
                    }
                    view.hideProgressDialog();
                    if (locationDetailsResponse.getResult() == 1) {
                        view.loadLocationSuccess(locationDetailsResponse.getData());
                    } else {
                        view.loadLocationFailure();
                    }
                }

                @Override
                public void onFailure() {
                    if (isLeft()) {
                        return;
                    }
                    view.hideProgressDialog();
                    view.loadLocationFailure();
                }
            });
        } catch (Exception e) {
            // Exceptions while building or sending the request are only logged at level 2, and the
            // view gets no failure callback.
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "loadLocation ", e);
        }
    }

    /**
     * True when the user left the location screen before the answer came: its views are gone, so
     * the answer is dropped.
     */
    private boolean isLeft() {
        // A view that is not a Fragment is never treated as left.
        return view instanceof android.app.Fragment && ((android.app.Fragment) view).getView() == null;
    }

    /**
     * setLayoutData and the progress dialog calls used above come from BaseView; only the two
     * result callbacks are added here.
     */
    public interface View extends BaseView {
        void loadLocationSuccess(Location location);

        void loadLocationFailure();
    }
}
