/*
 * Runs the payment screen's remote operations for one View: creating a booking, confirming it,
 * tokenizing a card, ordering concessions and loading saved cards. Each network method builds its
 * request with RequestGenerator, attaching the stored login auth data, and sends it through
 * ApiController. The async result then goes to a matching success or failure method on the view. A
 * response counts as successful only when it is non-null and its result equals 1. Exceptions
 * thrown while starting a call are logged and swallowed, so the view then gets no callback.
 */
package com.mitevel.intensify.fragments.payment;

import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.heartland.HLCard;
import com.mitevel.intensify.heartland.HLToken;
import com.mitevel.intensify.heartland.HeartlandToken;
import com.mitevel.intensify.interfaces.BaseView;
import com.mitevel.intensify.interfaces.OnResponseCallback;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.booking.BookEventConfirmationResponse;
import com.mitevel.intensify.model.booking.POSserviceRequest;
import com.mitevel.intensify.model.booking.POSserviceResponse;
import com.mitevel.intensify.model.concessions.ConcessionOrderRequest;
import com.mitevel.intensify.model.concessions.ConcessionsOrderResponse;
import com.mitevel.intensify.model.creditCards.GetUserCreditCardsData;
import com.mitevel.intensify.model.creditCards.GetUserCreditCardsRequest;
import com.mitevel.intensify.model.creditCards.GetUserCreditCardsResponse;
import com.mitevel.intensify.model.hall.POSseat;
import com.mitevel.intensify.server.controllers.ApiController;
import com.mitevel.intensify.server.controllers.RequestGenerator;
import com.mitevel.intensify.utils.LogUtil;

import java.util.List;

/**
 * <p>
 * <b>THis presenter class is used to create payment operation</b>
 * </p>
 */
public class PaymentFragmentPresenter {

    public static final String TAG = "PaymentFragmentPresenter";
    public static boolean isBookingEventConfirmationProgress = false;

    /**
     * Set once in the constructor; every callback in this class reports to it, so it must stay
     * usable until responses arrive.
     */
    private View view;

    public PaymentFragmentPresenter(View v) {
        this.view = v;
    }

    public View getView() {
        return view;
    }

    public void setLayout() {
        view.setLayoutData();
    }

    /**
     * Sends a new booking. On success the booking id and data go to the view and the progress
     * dialog stays open, so the view must close it. On failure the dialog is hidden and the server
     * message, or null, is passed on.
     */
    public void createBookingEventCall(POSserviceRequest posServiceRequest) {
        try {
            // A null seat list is sent as is; the row-copy step is skipped.
            if (posServiceRequest.getSeats() != null) {
                for (POSseat posSeat : posServiceRequest.getSeats()) {
                    // Overwrites each seat's row with its row label before sending, e.g. a seat
                    // labelled "B" goes out with seat_row "B".
                    posSeat.setSeat_row(posSeat.getSeat_row_label());
                }
            }
            view.showProgressDialog(null);
            ApiController.getInstance().createBookingEvent(RequestGenerator.createRequest(posServiceRequest, StorageManager.getInstance().prepareLoginAuthData(), true), new OnResponseCallback() {
                @Override
                public void onSuccess(Object object) {
                    POSserviceResponse posServiceResponse = (POSserviceResponse) object;
                    // A null response and any result code other than 1 both go to the failure
                    // branch.
                    if (null != posServiceResponse && posServiceResponse.getResult() == 1) {
                        view.createBookingEventSuccess(posServiceResponse.getBooking_id(), posServiceResponse.getData());
                    } else {
                        // Hands the failure to the view before hiding the dialog, while onFailure
                        // below hides it first.
                        view.createBookingEventFailure(posServiceResponse != null ? posServiceResponse.getMsg() : null);
                        view.hideProgressDialog();
                    }
                }

                @Override
                public void onFailure() {
                    view.hideProgressDialog();
                    view.createBookingEventFailure(null);
                }
            });
        } catch (Exception e) {
            // Reached only when building or sending the request throws; the dialog shown above is
            // not hidden here.
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "createBookingEventCall ", e);
        }

    }

    /**
     * Confirms a booking from request data of any type. The dialog is hidden in both branches
     * before the view is called. Failure passes the whole response, which may be null, instead of
     * a message string.
     */
    public void bookEventConfirmation(final Object requestData) {
        try {
            view.showProgressDialog(null);
            ApiController.getInstance().bookEventConfirmation(RequestGenerator.createRequest(requestData, StorageManager.getInstance().prepareLoginAuthData(), true), new OnResponseCallback() {
                @Override
                public void onSuccess(Object object) {
                    BookEventConfirmationResponse bookEventConfirmationResponse = (BookEventConfirmationResponse) object;
                    // Same success rule as the other calls: non-null response with result 1.
                    if (null != bookEventConfirmationResponse && bookEventConfirmationResponse.getResult() == 1) {
                        if (view != null) {
                            view.hideProgressDialog();
                            view.BookEventConfirmationSuccess(bookEventConfirmationResponse);
                        }
                    } else {
                        if (view != null) {
                            view.hideProgressDialog();
                            view.BookEventConfirmationFailure(bookEventConfirmationResponse);
                        }
                    }
                }

                // Transport-level failure reaches the view as a null response, the same value a
                // null server reply produces above.
                @Override
                public void onFailure() {
                    view.hideProgressDialog();
                    view.BookEventConfirmationFailure(null);
                }
            });
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "bookEventConfirmation ", e);
        }
    }

    /**
     * Only the RETRIEVER pay method starts tokenization; any other method, or a null one, does
     * nothing here.
     */
    public void purchaseTicketsClick(AppData.PAYMETHOD payMethod, String publicKey, HLCard hCard) {
        try {
            if (payMethod == AppData.PAYMETHOD.RETRIEVER) {
                getHeartlandToken(publicKey, hCard);
            }
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "purchaseTickets ", e);
        }
    }

    /**
     * Creates a fresh HeartlandToken for the given public key on each call and asks it to tokenize
     * the card. The resulting token is passed straight to the view, which must hide the progress
     * dialog itself.
     */
    private void getHeartlandToken(String publicKey, HLCard hCard) {
        try {
            view.showProgressDialog(null);
            HeartlandToken token = new HeartlandToken(publicKey);
            token.getToken(hCard, new HeartlandToken.TokenCallback() {
                @Override
                public void onComplete(HLToken hlToken) {
                    // Forwarded without checking, so the view decides whether this token is
                    // usable.
                    view.getHeartlandTokenOnComplete(hlToken);
                }
            });
        } catch (Exception e) {
            // Only synchronous exceptions reach this branch; an asynchronous token failure arrives
            // through onComplete instead.
            view.getHeartlandTokenFailure();
            view.hideProgressDialog();
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "getHeartlandToken ", e);
        }
    }

    /**
     * Places a concession order with the same flow as createBookingEventCall. On success the
     * dialog is left open for the view, and on failure it is hidden after the message is reported.
     */
    public void orderConcessions(ConcessionOrderRequest concessionOrderRequest) {
        try {
            view.showProgressDialog(null);
            ApiController.getInstance().orderConcessions(RequestGenerator.createRequest(concessionOrderRequest, StorageManager.getInstance().prepareLoginAuthData(), true), new OnResponseCallback() {
                @Override
                public void onSuccess(Object object) {
                    ConcessionsOrderResponse concessionsOrderResponse = (ConcessionsOrderResponse) object;
                    if (null != concessionsOrderResponse && concessionsOrderResponse.getResult() == 1) {
                        view.orderConcessionsSuccess(concessionsOrderResponse);
                    } else {
                        view.orderConcessionsFailure(concessionsOrderResponse != null ? concessionsOrderResponse.getMsg() : null);
                        view.hideProgressDialog();
                    }
                }

                @Override
                public void onFailure() {
                    view.hideProgressDialog();
                    view.orderConcessionsFailure(null);
                }
            });
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "orderConcessions ", e);
        }
    }

    /**
     * Loads the user's saved cards without showing or hiding a progress dialog, so it can run
     * alongside the other calls. Success passes the data list from the response.
     */
    public void getCreditCardsList(GetUserCreditCardsRequest getUserCreditCardsRequest) {
        try {
            ApiController.getInstance().getUserSavedCreditCards(RequestGenerator.createRequest(getUserCreditCardsRequest, StorageManager.getInstance().prepareLoginAuthData(), true), new OnResponseCallback() {
                @Override
                public void onSuccess(Object object) {
                    GetUserCreditCardsResponse getUserCreditCardsResponse = (GetUserCreditCardsResponse) object;
                    if (null != getUserCreditCardsResponse && getUserCreditCardsResponse.getResult() == 1) {
                        view.getCreditCardsSuccess(getUserCreditCardsResponse.getData());
                    } else {
                        view.getCreditCardsFailure(getUserCreditCardsResponse != null ? getUserCreditCardsResponse.getMsg() : null);
                    }
                }

                @Override
                public void onFailure() {
                    // Transport failure is reported with a null message, the same as a null
                    // response.
                    view.getCreditCardsFailure(null);
                }
            });
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "getCreditCardsList ", e);
        }
    }


    /**
     * Callbacks the presenter drives. Each success method has a matching failure method, and
     * tokenization reports through getHeartlandTokenOnComplete or getHeartlandTokenFailure.
     */
    public interface View extends BaseView {
        void createBookingEventSuccess(String bookingId, String data);

        void createBookingEventFailure(String msg);

        void BookEventConfirmationSuccess(BookEventConfirmationResponse bookEventConfirmationResponse);

        void BookEventConfirmationFailure(BookEventConfirmationResponse bookEventConfirmationResponse);

        void getHeartlandTokenOnComplete(HLToken hlToken);

        void getHeartlandTokenFailure();

        void orderConcessionsSuccess(ConcessionsOrderResponse concessionsOrderResponse);

        void orderConcessionsFailure(String message);

        void getCreditCardsSuccess(List<GetUserCreditCardsData> data);

        void getCreditCardsFailure(String message);
    }
}
