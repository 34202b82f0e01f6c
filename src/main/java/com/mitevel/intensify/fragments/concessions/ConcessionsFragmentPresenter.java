/*
 * Runs the food and drink screen's server calls for a view that implements the nested View
 * interface. Each public method shows the view's progress dialog, wraps its request with the login
 * auth data from StorageManager through RequestGenerator, sends it through ApiController and turns
 * the answer into a success or failure callback on the view. A response counts as success only
 * when it is non-null and its result equals 1. Any other answer passes its message, or null, to
 * the matching failure callback. An exception thrown while building or sending a request is caught
 * and logged and never reaches the caller.
 */
package com.mitevel.intensify.fragments.concessions;

import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.interfaces.BaseView;
import com.mitevel.intensify.interfaces.OnResponseCallback;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.booking.BookEventConfirmationRequest;
import com.mitevel.intensify.model.booking.BookEventConfirmationResponse;
import com.mitevel.intensify.model.concessions.ConcessionDetailsRequest;
import com.mitevel.intensify.model.concessions.ConcessionDetailsResponse;
import com.mitevel.intensify.model.concessions.ConcessionOrderRequest;
import com.mitevel.intensify.model.concessions.ConcessionRequest;
import com.mitevel.intensify.model.concessions.ConcessionsOrderResponse;
import com.mitevel.intensify.model.concessions.ConcessionsResponse;
import com.mitevel.intensify.server.controllers.ApiController;
import com.mitevel.intensify.server.controllers.RequestGenerator;
import com.mitevel.intensify.utils.LogUtil;

/**
 * <p>
 * <b>Requests of the food and drink screen: the location's concession settings and work hours,
 * the concessions list, the order, and the release of a booking</b>
 * </p>
 */
public class ConcessionsFragmentPresenter {

    /**
     * Log tag passed to LogUtil with every caught exception, together with the method name as a
     * prefix.
     */
    public static final String TAG = "ConcessionsFragmentPresenter";

    /**
     * The screen that receives every callback. It is set once in the constructor and is also what
     * isLeft inspects.
     */
    private View view;

    public ConcessionsFragmentPresenter(View v) {
        this.view = v;
    }

    public void setLayout() {
        // Only forwards to the view; the presenter keeps no layout state of its own.
        view.setLayoutData();
    }

    /**
     * isPlaceOrderClicked is handed back unchanged. The view hides the progress itself on
     * success; a failure hides it here.
     */
    public void getConcessionPurchaseDetails(ConcessionDetailsRequest concessionDetailsRequest, final boolean isPlaceOrderClicked) {
        try {
            // Shown before the request is built, so the view shows progress for the whole round
            // trip and not just the wait for the answer.
            view.showProgressDialog(null);
            ApiController.getInstance().getConcessionPurchaseDetails(RequestGenerator.createRequest(concessionDetailsRequest, StorageManager.getInstance().prepareLoginAuthData(), true), new OnResponseCallback() {
                @Override
                public void onSuccess(Object object) {
                    ConcessionDetailsResponse concessionDetailsResponse = (ConcessionDetailsResponse) object;
                    // Checked on success as well as on failure, so a page that is already gone
                    // gets neither callback.
                    if (isLeft()) {
                        return;
                    }
                    // Example: a response with result 1 goes to the success callback along with
                    // isPlaceOrderClicked; result 0 or a null response hides the dialog and passes
                    // getMsg() or null to the failure callback.
                    if (null != concessionDetailsResponse && concessionDetailsResponse.getResult() == 1) {
                        view.getConcessionPurchaseDetailsSuccess(concessionDetailsResponse, isPlaceOrderClicked);
                    } else {
                        view.hideProgressDialog();
                        view.getConcessionPurchaseDetailsFailure(concessionDetailsResponse != null ? concessionDetailsResponse.getMsg() : null);
                    }
                }

                @Override
                public void onFailure() {
                    if (isLeft()) {
                        return;
                    }
                    view.hideProgressDialog();
                    // A transport failure carries no server message, so the view always gets null
                    // here and must choose its own text.
                    view.getConcessionPurchaseDetailsFailure(null);
                }
            });
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "getConcessionPurchaseDetails ", e);
        }
    }

    /**
     * The view never hides the progress for this call, so both outcomes hide it here.
     */
    public void getConcessionsList(ConcessionRequest concessionRequest) {
        try {
            view.showProgressDialog(null);
            ApiController.getInstance().getConcessions(RequestGenerator.createRequest(concessionRequest, StorageManager.getInstance().prepareLoginAuthData(), true), new OnResponseCallback() {
                @Override
                public void onSuccess(Object object) {
                    // The left check comes before the cast and before the dialog is touched, so a
                    // late answer changes nothing on the view.
                    if (isLeft()) return;
                    ConcessionsResponse concessionsResponse = (ConcessionsResponse) object;
                    // Hidden before either callback runs, unlike the purchase details call, where
                    // a success leaves the dialog to the view.
                    view.hideProgressDialog();
                    if (null != concessionsResponse && concessionsResponse.getResult() == 1) {
                        view.getConcessionsSuccess(concessionsResponse);
                    } else {
                        // A null response and a response with a result other than 1 both end here;
                        // only the second can carry a message.
                        view.getConcessionsFailure(concessionsResponse != null ? concessionsResponse.getMsg() : null);
                    }
                }

                @Override
                public void onFailure() {
                    if (isLeft()) return;
                    view.hideProgressDialog();
                    view.getConcessionsFailure(null);
                }
            });
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "getConcessionsList ", e);
        }
    }

    public void orderConcessions(ConcessionOrderRequest concessionOrderRequest) {
        try {
            view.showProgressDialog(null);
            ApiController.getInstance().orderConcessions(RequestGenerator.createRequest(concessionOrderRequest, StorageManager.getInstance().prepareLoginAuthData(), true), new OnResponseCallback() {
                @Override
                public void onSuccess(Object object) {
                    ConcessionsOrderResponse concessionsOrderResponse = (ConcessionsOrderResponse) object;
                    // Only result 1 counts as a placed order; any other result or a null response
                    // goes to the failure branch.
                    if (null != concessionsOrderResponse && concessionsOrderResponse.getResult() == 1) {
                        // The progress stays up: the view moves on to the payment screen.
                        view.orderConcessionsSuccess(concessionsOrderResponse);
                    } else {
                        // In this branch the failure callback runs before the dialog is hidden,
                        // the opposite order from onFailure below.
                        view.orderConcessionsFailure(concessionsOrderResponse != null ? concessionsOrderResponse.getMsg() : null);
                        view.hideProgressDialog();
                    }
                }

                @Override
                public void onFailure() {
                    // No server message exists on a transport failure, so orderConcessionsFailure
                    // always gets null here.
                    view.hideProgressDialog();
                    view.orderConcessionsFailure(null);
                }
            });
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "orderConcessions ", e);
        }
    }

    /**
     * Here only a release (approved "0"). A failure hands the view the server's message.
     */
    public void bookEventConfirmation(BookEventConfirmationRequest bookEventConfirmationRequest) {
        try {
            view.showProgressDialog(null);
            ApiController.getInstance().bookEventConfirmation(RequestGenerator.createRequest(bookEventConfirmationRequest, StorageManager.getInstance().prepareLoginAuthData(), true), new OnResponseCallback() {
                @Override
                public void onSuccess(Object object) {
                    BookEventConfirmationResponse bookEventConfirmationResponse = (BookEventConfirmationResponse) object;
                    // Hidden before either callback, so the view never needs to hide the dialog
                    // itself for this request.
                    view.hideProgressDialog();
                    // Result 1 is success; for any other result the server's getMsg() text is
                    // passed on, which may be null.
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
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "bookEventConfirmation ", e);
        }
    }

    /**
     * True when the user left the food and drink page (another tab, another location) before the
     * answer came: its views are gone, so the answer is dropped.
     */
    private boolean isLeft() {
        // Only an android.app.Fragment view can count as left: its getView() is null once its view
        // hierarchy is destroyed. A view of any other type is never treated as left, so its
        // callbacks always run.
        return view instanceof android.app.Fragment && ((android.app.Fragment) view).getView() == null;
    }

    /**
     * Callbacks the presenter makes after each request. Failures may carry a null message.
     */
    public interface View extends BaseView {
        void BookEventConfirmationSuccess(BookEventConfirmationResponse bookEventConfirmationResponse);

        void BookEventConfirmationFailure(String errMsg);

        void getConcessionsSuccess(ConcessionsResponse concessionsResponse);

        void getConcessionsFailure(String errMsg);

        void orderConcessionsSuccess(ConcessionsOrderResponse concessionsOrderResponse);

        void orderConcessionsFailure(String errMsg);

        void getConcessionPurchaseDetailsSuccess(ConcessionDetailsResponse concessionDetailsResponse, boolean isPlaceOrderClicked);

        void getConcessionPurchaseDetailsFailure(String errMsg);
    }
}
