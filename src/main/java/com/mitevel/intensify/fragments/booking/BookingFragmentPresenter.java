/*
 * Runs the booking screen's network calls. Each request builds its model, shows the loader, sends
 * it through ApiController with the login auth data from StorageManager, and routes the answer to
 * the View interface. An answer counts as success only when it is non-null and its result is 1.
 * Otherwise the failure method gets the response's message, or null when there is no response or
 * the transport failed. The two hall calls drop their answer once the fragment's view is gone,
 * while the booking call always reports back. An exception while building or sending a request is
 * logged, and no callback follows.
 */
package com.mitevel.intensify.fragments.booking;

import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.interfaces.BaseView;
import com.mitevel.intensify.interfaces.OnResponseCallback;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.booking.POSserviceRequest;
import com.mitevel.intensify.model.booking.POSserviceResponse;
import com.mitevel.intensify.model.hall.HallDetailsResponse;
import com.mitevel.intensify.model.hall.HallLayoutResponse;
import com.mitevel.intensify.model.hall.HallRequest;
import com.mitevel.intensify.model.hall.POSseat;
import com.mitevel.intensify.server.controllers.ApiController;
import com.mitevel.intensify.server.controllers.RequestGenerator;
import com.mitevel.intensify.utils.LogUtil;

/**
 * <p>
 * <b>Loads the halls and the seat layout of an event and sends its booking</b>
 * </p>
 * Every call shows the inline loader and hides it before the view is called back: BookingFragment
 * hides it itself only for a non-numbered hall.
 */
public class BookingFragmentPresenter {

    public static final String TAG = "BookingFragmentPresenter";

    /**
     * The screen that receives every callback, set once in the constructor.
     */
    private View view;

    public BookingFragmentPresenter(View v) {
        this.view = v;
    }

    /**
     * Makes no request; it only forwards to the view's setLayoutData.
     */
    public void setLayout() {
        view.setLayoutData();
    }

    /**
     * Asks for the event's halls, identified by the event id alone.
     */
    public void getHallDetails(int eventId) {
        try {
            HallRequest hallRequest = new HallRequest();
            hallRequest.setEvent_id(eventId);
            view.showProgressDialog(null);
            ApiController.getInstance().getHallDetails(RequestGenerator.createRequest(hallRequest, StorageManager.getInstance().prepareLoginAuthData(), true), new OnResponseCallback() {
                @Override
                public void onSuccess(Object object) {
                    HallDetailsResponse hallDetailsResponse = (HallDetailsResponse) object;
                    // When the view is gone, the loader is not hidden either; the whole answer is
                    // dropped.
                    if (isLeft()) {
                        return;
                    }
                    // The loader is always hidden before the success or failure callback, keeping
                    // the order the class doc describes.
                    view.hideProgressDialog();
                    if (null != hallDetailsResponse && hallDetailsResponse.getResult() == 1) {
                        view.getHallDetailsSuccess(hallDetailsResponse);
                    } else {
                        view.getHallDetailsFailure(hallDetailsResponse != null ? hallDetailsResponse.getMsg() : null);
                    }
                }

                @Override
                public void onFailure() {
                    if (isLeft()) {
                        return;
                    }
                    view.hideProgressDialog();
                    // A transport failure carries no message, so the view gets null.
                    view.getHallDetailsFailure(null);
                }
            });
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "getHallDetails ", e);
        }
    }

    /**
     * Same flow as getHallDetails, but the request also carries the section group whose seat
     * layout is wanted.
     */
    public void getHallLayout(int eventId, int sectionGroupId) {
        try {
            HallRequest hallRequest = new HallRequest();
            hallRequest.setEvent_id(eventId);
            hallRequest.setSection_group_id(sectionGroupId);
            view.showProgressDialog(null);
            ApiController.getInstance().getHallLayout(RequestGenerator.createRequest(hallRequest, StorageManager.getInstance().prepareLoginAuthData(), true), new OnResponseCallback() {
                @Override
                public void onSuccess(Object object) {
                    HallLayoutResponse hallLayoutResponse = (HallLayoutResponse) object;
                    if (isLeft()) {
                        return;
                    }
                    view.hideProgressDialog();
                    if (null != hallLayoutResponse && hallLayoutResponse.getResult() == 1) {
                        view.getHallLayoutSuccess(hallLayoutResponse);
                    } else {
                        view.getHallLayoutFailure(hallLayoutResponse != null ? hallLayoutResponse.getMsg() : null);
                    }
                }

                @Override
                public void onFailure() {
                    if (isLeft()) {
                        return;
                    }
                    view.hideProgressDialog();
                    view.getHallLayoutFailure(null);
                }
            });
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "getHallLayout ", e);
        }
    }

    public void createBookingEventCall(POSserviceRequest posServiceRequest) {
        try {
            // A request without seats is sent as it is.
            if (posServiceRequest.getSeats() != null) {
                // Each seat is changed in place, so the caller's seat objects also hold the label
                // in seat_row afterwards.
                for (POSseat posSeat : posServiceRequest.getSeats()) {
                    // As in PaymentFragmentPresenter: the server takes the row label as seat_row.
                    posSeat.setSeat_row(posSeat.getSeat_row_label());
                }
            }
            // The loader is shown only after the seats are rewritten, just before the request is
            // sent.
            view.showProgressDialog(null);
            ApiController.getInstance().createBookingEvent(RequestGenerator.createRequest(posServiceRequest, StorageManager.getInstance().prepareLoginAuthData(), true), new OnResponseCallback() {
                @Override
                public void onSuccess(Object object) {
                    POSserviceResponse posServiceResponse = (POSserviceResponse) object;
                    view.hideProgressDialog();
                    if (null != posServiceResponse && posServiceResponse.getResult() == 1) {
                        // On success the view receives the booking id and the response's data
                        // string as its remain argument.
                        view.createBookingEventSuccess(posServiceResponse.getBooking_id(), posServiceResponse.getData());
                    } else {
                        view.createBookingEventFailure(posServiceResponse != null ? posServiceResponse.getMsg() : null);
                    }
                }

                @Override
                public void onFailure() {
                    view.hideProgressDialog();
                    view.createBookingEventFailure(null);
                }
            });
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "createBookingEventCall ", e);
        }
    }

    /**
     * True when the user left the hall (Back, a tab, another screen) before the answer came: its
     * views are gone, so the answer is dropped.
     */
    private boolean isLeft() {
        // A View that is not an android.app.Fragment is never seen as left.
        return view instanceof android.app.Fragment && ((android.app.Fragment) view).getView() == null;
    }

    /**
     * Implemented by the screen; BaseView supplies the showProgressDialog and hideProgressDialog
     * that every request uses.
     */
    public interface View extends BaseView {
        void createBookingEventSuccess(String bookingId, String remain);

        void createBookingEventFailure(String message);

        void getHallDetailsSuccess(HallDetailsResponse hallDetailsResponse);

        void getHallDetailsFailure(String message);

        void getHallLayoutSuccess(HallLayoutResponse hallLayoutResponse);

        void getHallLayoutFailure(String message);
    }
}
