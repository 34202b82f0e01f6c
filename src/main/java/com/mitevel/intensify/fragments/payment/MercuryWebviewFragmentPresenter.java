/*
 * Sends two authenticated requests for the hosted payment screens and reports each one to a View:
 * booking details for a booking id, and the booking confirmation. Each call shows a progress
 * dialog and hides it on any reply or transport failure. Only result 1 counts as success; any
 * other reply passes the server's message, if there is one, to the matching failure callback.
 * Unlike the location presenter, there is no check that the view is still attached, so callbacks
 * reach the view whenever the reply arrives.
 */
package com.mitevel.intensify.fragments.payment;

import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.interfaces.BaseView;
import com.mitevel.intensify.interfaces.OnResponseCallback;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.booking.BookEventConfirmationRequest;
import com.mitevel.intensify.model.booking.BookEventConfirmationResponse;
import com.mitevel.intensify.model.booking.BookingDetailsResponse;
import com.mitevel.intensify.model.booking.BookingRequest;
import com.mitevel.intensify.server.controllers.ApiController;
import com.mitevel.intensify.server.controllers.RequestGenerator;
import com.mitevel.intensify.utils.LogUtil;

/**
 * <p>
 * <b>Calls of the hosted payment pages (MercuryWebviewFragment, MsuWebviewFragment)</b>: the
 * details of a booking paid on the page, and the release of a booking the user left.
 * </p>
 */
public class MercuryWebviewFragmentPresenter {

    public static final String TAG = "MercuryWebviewFragmentPresenter";

    /**
     * Held for the presenter's lifetime and called from inside the request callbacks.
     */
    private View view;

    public MercuryWebviewFragmentPresenter(View v) {
        this.view = v;
    }

    public void setLayout() {
        view.setLayoutData();
    }

    /**
     * The reason (the page's message) is handed back unchanged with the details.
     */
    public void getBookingDetails(String bookingId, final String reason) {
        try {
            BookingRequest bookingRequest = new BookingRequest();
            bookingRequest.setBooking_id(bookingId);
            view.showProgressDialog(null);
            // Built with the stored login auth data, unlike the plain location request.
            ApiController.getInstance().getBookingDetails(RequestGenerator.createRequest(bookingRequest, StorageManager.getInstance().prepareLoginAuthData(), true), new OnResponseCallback() {
                @Override
                public void onSuccess(Object object) {
                    BookingDetailsResponse bookingDetailsResponse = (BookingDetailsResponse) object;
                    view.hideProgressDialog();
                    // A null response is handled like a result other than 1, with a null message.
                    if (null != bookingDetailsResponse && bookingDetailsResponse.getResult() == 1) {
                        view.getBookingDetailsSuccess(bookingDetailsResponse, reason);
                    } else {
                        // The message can be null here and in onFailure, so implementations of the
                        // failure callbacks must accept null.
                        view.getBookingDetailsFailure(bookingDetailsResponse != null ? bookingDetailsResponse.getMsg() : null);
                    }
                }

                @Override
                public void onFailure() {
                    view.hideProgressDialog();
                    // Transport failure: there is no server message to pass on.
                    view.getBookingDetailsFailure(null);
                }
            });
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "getBookingDetails ", e);
        }
    }

    /**
     * The caller prepares the request; on success the whole response object is handed to the view.
     */
    public void bookEventConfirmation(BookEventConfirmationRequest bookEventConfirmationRequest) {
        try {
            view.showProgressDialog(null);
            // Wrapped with the same auth data as getBookingDetails.
            ApiController.getInstance().bookEventConfirmation(RequestGenerator.createRequest(bookEventConfirmationRequest, StorageManager.getInstance().prepareLoginAuthData(), true), new OnResponseCallback() {
                @Override
                public void onSuccess(Object object) {
                    BookEventConfirmationResponse bookEventConfirmationResponse = (BookEventConfirmationResponse) object;
                    view.hideProgressDialog();
                    if (null != bookEventConfirmationResponse && bookEventConfirmationResponse.getResult() == 1) {
                        view.BookEventConfirmationSuccess(bookEventConfirmationResponse);
                    } else {
                        view.BookEventConfirmationFailure(bookEventConfirmationResponse != null ? bookEventConfirmationResponse.getMsg() : null);
                    }
                }

                @Override
                public void onFailure() {
                    view.hideProgressDialog();
                    view.BookEventConfirmationFailure(null);
                }
            });
        } catch (Exception e) {
            // Exceptions while building or sending are only logged at level 2, and the view gets
            // no callback.
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "bookEventConfirmation ", e);
        }
    }

    /**
     * Callbacks after each request. Failures carry the server's message, or null when it could
     * not be reached.
     */
    public interface View extends BaseView {
        void getBookingDetailsSuccess(BookingDetailsResponse response, String reason);

        void getBookingDetailsFailure(String msg);

        void BookEventConfirmationSuccess(BookEventConfirmationResponse bookEventConfirmationResponse);

        void BookEventConfirmationFailure(String msg);
    }
}
