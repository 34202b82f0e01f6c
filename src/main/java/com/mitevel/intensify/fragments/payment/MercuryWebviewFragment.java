/*
 * Shows a payment page in a WebView and turns the result the page reports into navigation and
 * booking requests. newInstance stores the booking id, page address, concessions flag and hall in
 * static fields, and all but the hall also in the arguments. onCreateView reloads those three from
 * the arguments, builds the presenter, calls its setLayout and registers two receivers.
 * setLayoutData is the View callback that configures and loads the page; its client reads the
 * status and msg query parameters of a marker image request. Back presses, the error alert and the
 * cancellation broadcast send an unapproved booking confirmation whose success runs handleBack,
 * and onDestroyView unregisters both receivers.
 */
package com.mitevel.intensify.fragments.payment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.activity.main.MainActivity;
import com.mitevel.intensify.cache.LocalCacheData;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.fragments.base.RootFragment;
import com.mitevel.intensify.fragments.handler.FragmentSetter;
import com.mitevel.intensify.interfaces.IOnBackPressed;
import com.mitevel.intensify.managers.ActionBarManager;
import com.mitevel.intensify.managers.CommonActionsManager;
import com.mitevel.intensify.managers.DialogManager;
import com.mitevel.intensify.managers.ProgressBarManager;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.booking.BookEventConfirmationRequest;
import com.mitevel.intensify.model.booking.BookEventConfirmationResponse;
import com.mitevel.intensify.model.booking.Booking;
import com.mitevel.intensify.model.booking.BookingDetailsResponse;
import com.mitevel.intensify.model.hall.Hall;
import com.mitevel.intensify.utils.LogUtil;
import com.mitevel.intensify.utils.Utility;

/**
 * Implements the presenter's View callbacks and IOnBackPressed. The state fields below are static,
 * so every instance shares them and a later newInstance call overwrites the values an existing
 * instance reads.
 */
public class MercuryWebviewFragment extends RootFragment implements MercuryWebviewFragmentPresenter.View, IOnBackPressed {
    public static final String TAG = "MercuryWebviewFragment";
    private Unbinder unbinder;
    @BindView(R.id.webviewLayout)
    WebView webviewLayout;
    /**
     * hallSelected is written only in newInstance and never restored from the arguments, so after
     * recreation it keeps whatever static value is left in the class.
     */
    private static String displayUrl;
    private static String bookingId;
    private static boolean isCalledFromConcessions;
    private static Hall hallSelected;
    private MercuryWebviewFragmentPresenter mercuryWebviewFragmentPresenter;
    private ProgressBarManager mConnectionProgressDialog;
    private CancellationPaymentPurchaseReceiver cancellationPaymentPurchaseReceiver;
    @BindView(R.id.loader_bar)
    ProgressBar loader_bar;

    /**
     * Writes the values both to the static fields and to the bundle; the Hall is not put in the
     * bundle and exists only in the static field.
     */
    public static MercuryWebviewFragment newInstance(String bookingId, String displayUrl, boolean isCalledFromCincessions, Hall hall) {
        MercuryWebviewFragment fragment = new MercuryWebviewFragment();
        MercuryWebviewFragment.displayUrl = displayUrl;
        MercuryWebviewFragment.bookingId = bookingId;
        MercuryWebviewFragment.isCalledFromConcessions = isCalledFromCincessions;
        MercuryWebviewFragment.hallSelected = hall;
        Bundle bundle = new Bundle();
        // The page and the booking also go into the arguments, which outlive the process.
        bundle.putString("displayUrl", displayUrl);
        bundle.putString("bookingId", bookingId);
        bundle.putBoolean("isCalledFromConcessions", isCalledFromCincessions);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.webview_layout, container, false);
        unbinder = ButterKnife.bind(this, rootView);
        // Reading back from the arguments replaces the static values with this instance's own, so
        // a fragment recreated by the system gets its page and booking again.
        displayUrl = getArguments().getString("displayUrl");
        bookingId = getArguments().getString("bookingId");
        isCalledFromConcessions = getArguments().getBoolean("isCalledFromConcessions");
        mConnectionProgressDialog = new ProgressBarManager(getActivity());
        mercuryWebviewFragmentPresenter = new MercuryWebviewFragmentPresenter(this);
        // setLayout is called only after the presenter exists and mConnectionProgressDialog is
        // set, because the View callbacks use both.
        mercuryWebviewFragmentPresenter.setLayout();
        setHasOptionsMenu(true);
        connectivityReceiver = new ConnectivityReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // Registered on the activity, and onDestroyView unregisters it on the same activity;
        // onNetworkStateChanged is empty, so network changes cause no action here.
        intentFilter.addAction("com.retrieversoftware.orionnetworkStateListenerInFrag");
        getActivity().registerReceiver(connectivityReceiver, intentFilter);

        cancellationPaymentPurchaseReceiver = new CancellationPaymentPurchaseReceiver();
        IntentFilter cancellationPaymentPurchaseIntentFilter = new IntentFilter();
        cancellationPaymentPurchaseIntentFilter.addAction("broadcastCancellationPaymentPurchase");
        // This receiver is unregistered in onDestroyView. It only acts on intents that carry an
        // extra keyed by TAG.
        getActivity().registerReceiver(cancellationPaymentPurchaseReceiver, cancellationPaymentPurchaseIntentFilter);
        return rootView;
    }

    @Override
    protected void manageToolbarMenu(Menu menu) {
        // Both items are assumed to exist whenever a menu is given; they are hidden so the toolbar
        // shows no location or search action over the payment page.
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.location_menu);
            MenuItem menuSearch = menu.findItem(R.id.search_menu);
            menuSearch.setVisible(false);
            item.setVisible(false);
        }
    }

    @Override
    public void setLayoutData() {
        // JavaScript is enabled and the cache is cleared, including disk files, before the page is
        // loaded, so the page is fetched fresh rather than served from a previous session.
        webviewLayout.getSettings().setJavaScriptEnabled(true);
        webviewLayout.clearCache(true);
        webviewLayout.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // With a null message showProgressDialog shows only the inline loader bar, not the
                // dialog.
                showProgressDialog(null);
                super.onPageStarted(view, url, favicon);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides both the loader bar and any progress dialog, so a dialog opened elsewhere
                // also closes when a page finishes.
                hideProgressDialog();
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning the base result lets every link load inside this WebView instead of an
                // outside browser.
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                // The payment result is read from the query of this marker image request
                if (url.contains("/img/intensify_1x1.png")) {
                    Uri uri = Uri.parse(url);
                    String paymentStatusResponse = uri.getQueryParameter("status");
                    // A missing status becomes an empty string, so the equalsIgnoreCase checks
                    // below cannot throw and an absent status falls into the final branch.
                    if (paymentStatusResponse == null) {
                        paymentStatusResponse = "";
                    }
                    String reason = uri.getQueryParameter("msg");
                    if (paymentStatusResponse.equalsIgnoreCase("Cancelled")) {
                        // In the separated concessions flow the whole stack is cleared and the
                        // concessions fragment is opened with a null argument instead of popping
                        // entries.
                        if (isSeparatedConcessions) {
                            LocalCacheData.setFlowConcessionsActive(false);
                            FragmentSetter.clearStack();
                            FragmentSetter.getInstance(getActivity()).setConcessionsFragment(null);
                        } else {
                            LocalCacheData.setFlowPaymentActive(false);
                            if (getFragmentManager() != null) {
                                // Two entries are popped, and a third when concessions are enabled
                                // and the selected hall has active ones, so with concessions on
                                // the stack unwinds three levels instead of two.
                                getFragmentManager().popBackStack();
                                getFragmentManager().popBackStack();
                                if (Utility.isConcessionsEnabled() && Utility.hasActiveConcessions(hallSelected)) {
                                    getFragmentManager().popBackStack();
                                }
                            }
                        }
                        Utility.showToast(IntensifyApp.getInstance().getContextLocal().getString(R.string.payment_canceled));
                    } else if (paymentStatusResponse.equalsIgnoreCase("Complete")) {
                        // Guests skip the profile refresh; for both, msg is passed on as the
                        // reason shown in the booking details dialog.
                        if (StorageManager.getInstance().isLoggedIn()) {
                            CommonActionsManager.getInstance().refreshUserProfileData(getActivity());
                        }
                        mercuryWebviewFragmentPresenter.getBookingDetails(bookingId, reason);
                    } else if (paymentStatusResponse.equalsIgnoreCase("Error")) {
                        // Confirming the alert runs onBackPressed, which sends an unapproved
                        // confirmation and returns through handleBack on success.
                        DialogManager.getInstance(getActivity()).alertDialog(reason, new DialogManager.baseButtonsCallback() {
                            @Override
                            public void positiveClick() {
                                onBackPressed();
                            }

                            @Override
                            public void negativeClick() {

                            }
                        });
                    } else {
                        // Any other status is logged at level 1 and unwinds the same way as
                        // Cancelled, but it neither clears the flow flags nor shows a toast.
                        LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(1, TAG, "Strange payment status detected: " + paymentStatusResponse, null);
                        if (isSeparatedConcessions) {
                            FragmentSetter.clearStack();
                            FragmentSetter.getInstance(getActivity()).setConcessionsFragment(null);
                        } else {
                            if (getFragmentManager() != null) {
                                getFragmentManager().popBackStack();
                                getFragmentManager().popBackStack();
                                if (Utility.isConcessionsEnabled() && Utility.hasActiveConcessions(hallSelected)) {
                                    getFragmentManager().popBackStack();
                                }
                            }
                        }
                    }
                }
                // The base method runs for every resource, including the marker request.
                super.onLoadResource(view, url);
            }
        });
        webviewLayout.loadUrl(displayUrl);
    }

    @Override
    public void getBookingDetailsSuccess(BookingDetailsResponse response, String reason) {
        // Shows the purchase details; only onClose does anything, so closing the dialog is the one
        // way back to the home screen from a completed payment.
        DialogManager.getInstance(getActivity()).showBookingDetailsDialog(AppData.BOOKING_DETAILS.PURCHASE, response.getBooking(), reason, new DialogManager.orderDetailsDialogButtons() {
            @Override
            public void onClose() {
                if (isSeparatedConcessions) {
                    LocalCacheData.setFlowConcessionsActive(false);
                } else {
                    // The in-app review broadcast is sent only in the regular payment flow, and
                    // only when checkPaymentStatus returns true.
                    if (StorageManager.getInstance().checkPaymentStatus()) {
                        Intent broadcastIntent = new Intent().setAction("broadcastInAppReviewReceiver");
                        IntensifyApp.getInstance().sendBroadcast(broadcastIntent);
                    }
                    LocalCacheData.setFlowPaymentActive(false);
                }
                FragmentSetter.clearStack();
                // The stack is cleared first, then the home container is opened with the separated
                // concessions flag.
                FragmentSetter.getInstance(getActivity()).setHomeFragmentContainer(isSeparatedConcessions);

            }

            @Override
            public void onCancelReservation() {

            }

            @Override
            public void onCancelOrder(Booking booking) {

            }
        });
    }

    @Override
    public void getBookingDetailsFailure(String msg) {
        if (msg != null && !msg.isEmpty()) {
            Utility.showToast(msg);
            // Only this exact message, compared without case, triggers a local logout; any other
            // non-empty message just shows a toast.
            if (msg.equalsIgnoreCase("Error getting user details.")) {
                logoutLocally();
            }
        }
    }

    @Override
    public void BookEventConfirmationSuccess(BookEventConfirmationResponse bookEventConfirmationResponse) {
        // handleBack runs only after the server accepts the unapproved confirmation; on failure
        // the user stays on the page.
        handleBack();
    }

    @Override
    public void BookEventConfirmationFailure(String msg) {
        if (msg != null && !msg.isEmpty()) {
            Utility.showToast(msg);
            if (msg.equalsIgnoreCase("Error getting user details.")) {
                logoutLocally();
            }
        }
    }

    @Override
    public void showProgressDialog(String message) {
        // A non-empty message goes to the progress dialog, while null or empty shows only the
        // loader bar.
        if (message != null && !message.isEmpty()) {
            if (mConnectionProgressDialog != null) {
                mConnectionProgressDialog.displayProgressDialogMessage(message);
            }
        } else {
            loader_bar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideProgressDialog() {
        if (loader_bar != null) loader_bar.setVisibility(View.GONE);
        if (mConnectionProgressDialog != null) {
            mConnectionProgressDialog.dismissProgressDialog();
        }
    }

    @Override
    public boolean onBackPressed() {
        // The booking is reported with approved set to "0", and the user id is "-1" when no one is
        // logged in. Returning true marks the back press as handled, and navigation waits for
        // BookEventConfirmationSuccess.
        BookEventConfirmationRequest bookEventConfirmationRequest = new BookEventConfirmationRequest();
        if (StorageManager.getInstance().isLoggedIn()) {
            bookEventConfirmationRequest.setApp_user_id(String.valueOf(StorageManager.getInstance().getUserData().getApp_user_id()));
        } else {
            bookEventConfirmationRequest.setApp_user_id("-1");
        }
        bookEventConfirmationRequest.setBooking_id(bookingId);
        bookEventConfirmationRequest.setApproved("0");
        mercuryWebviewFragmentPresenter.bookEventConfirmation(bookEventConfirmationRequest);
        if (mConnectionProgressDialog != null) {
            // The dialog is shown with a null message while the confirmation request is pending.
            mConnectionProgressDialog.displayProgressDialogMessage(null);
        }
        return true;
    }

    /**
     * Ends the active flow flag and picks where to go. Separated concessions returns home, and a
     * cancellation purchase is handed to FragmentSetter. Otherwise a call not from concessions
     * pops one entry. A call from concessions pops two or three entries, as in onLoadResource, and
     * selects the home bottom menu button. Every path ends with the payment canceled toast.
     */
    private void handleBack() {
        if (isSeparatedConcessions) {
            LocalCacheData.setFlowConcessionsActive(false);
            FragmentSetter.clearStackLoop();
            FragmentSetter.getInstance(getActivity()).setHomeFragmentContainer(true);
        } else {
            LocalCacheData.setFlowPaymentActive(false);
            if (!isCalledFromConcessions) {
                if (LocalCacheData.isCancellationPurchase()) {
                    FragmentSetter.getInstance(getActivity()).handlePaymentCancellation();
                } else {
                    getFragmentManager().popBackStack();
                }
            } else {
                if (LocalCacheData.isCancellationPurchase()) {
                    FragmentSetter.getInstance(getActivity()).handlePaymentCancellation();
                } else {
                    if (getFragmentManager() != null) {
                        getFragmentManager().popBackStack();
                        getFragmentManager().popBackStack();
                        if (Utility.isConcessionsEnabled() && Utility.hasActiveConcessions(hallSelected)) {
                            getFragmentManager().popBackStack();
                        }
                    }
                    ((MainActivity) getActivity()).setBottomMenuButtons(MainActivity.BOTTOM_MENU.HOME);
                }
            }
        }
        Utility.showToast(IntensifyApp.getInstance().getContextLocal().getString(R.string.payment_canceled));
    }

    @Override
    protected void onNetworkStateChanged(boolean isConnected) {

    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBarManager.getInstance(getActivity()).setHome();
        // The second toolbar color argument is false in the separated concessions flow and true
        // otherwise.
        if (isSeparatedConcessions) {
            ((MainActivity) getActivity()).setToolbarColor(false, false);
        } else {
            ((MainActivity) getActivity()).setToolbarColor(false, true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The ButterKnife binding is released first, and both receivers are then unregistered on
        // the activity that registered them in onCreateView.
        unbinder.unbind();
        if (connectivityReceiver != null)
            getActivity().unregisterReceiver(connectivityReceiver);
        if (cancellationPaymentPurchaseReceiver != null) {
            getActivity().unregisterReceiver(cancellationPaymentPurchaseReceiver);
        }
    }

    private class CancellationPaymentPurchaseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With the Billet API no confirmation request is sent and handleBack runs directly.
            // Otherwise the same unapproved confirmation as in onBackPressed is sent, but without
            // showing the progress dialog.
            if (intent.hasExtra(TAG) && intent.getAction() != null) {
                if (intent.getAction().equals("broadcastCancellationPaymentPurchase")) {
                    if (!Utility.isBilletApi()) {
                        BookEventConfirmationRequest bookEventConfirmationRequest = new BookEventConfirmationRequest();
                        if (StorageManager.getInstance().isLoggedIn()) {
                            bookEventConfirmationRequest.setApp_user_id(String.valueOf(StorageManager.getInstance().getUserData().getApp_user_id()));
                        } else {
                            bookEventConfirmationRequest.setApp_user_id("-1");
                        }
                        bookEventConfirmationRequest.setBooking_id(bookingId);
                        bookEventConfirmationRequest.setApproved("0");
                        mercuryWebviewFragmentPresenter.bookEventConfirmation(bookEventConfirmationRequest);
                    } else {
                        handleBack();
                    }
                }
            }
        }
    }
}
