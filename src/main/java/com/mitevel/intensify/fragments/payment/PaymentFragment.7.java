package com.mitevel.intensify.fragments.payment;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import com.google.gson.Gson;
import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.activity.main.MainActivity;
import com.mitevel.intensify.cache.LocalCacheData;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.fragments.base.RootFragment;
import com.mitevel.intensify.fragments.handler.FragmentSetter;
import com.mitevel.intensify.fragments.payment.creditCards.CreditCardsListAdapter;
import com.mitevel.intensify.heartland.HLToken;
import com.mitevel.intensify.interfaces.IOnBackPressed;
import com.mitevel.intensify.managers.CommonActionsManager;
import com.mitevel.intensify.managers.DialogManager;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.booking.BookEventConfirmationRequest;
import com.mitevel.intensify.model.booking.BookEventConfirmationResponse;
import com.mitevel.intensify.model.booking.BookedData;
import com.mitevel.intensify.model.booking.Booking;
import com.mitevel.intensify.model.concessions.ConcessionsOrderResponse;
import com.mitevel.intensify.model.creditCards.GetUserCreditCardsData;
import com.mitevel.intensify.model.login.User;
import com.mitevel.intensify.utils.Utility;
import java.util.HashMap;
import java.util.List;

/**
 * Payment screen for a booking and its concessions. It receives the presenter's callbacks for
 * booking creation, booking confirmation, the Heartland token, the concessions order and the
 * stored cards, and chooses the next screen from the selected pay method.
 */
public class PaymentFragment extends RootFragment implements PaymentFragmentPresenter.View, IOnBackPressed {

    // ---------------------------------- Butter knife binding ----------------------------------------//

    @BindView(R.id.arrowCloseOpenImg)
    ImageView arrowCloseOpenImg;
    @BindView(R.id.arrowStoredCardLayout)
    RelativeLayout arrowStoredCardLayout;
    @BindView(R.id.storedCreditCardsCardViewLayout)
    CardView storedCreditCardsCardViewLayout;
    @BindView(R.id.creditCardsList)
    RecyclerView creditCardsList;
    @BindView(R.id.creditCardsListLinear)
    LinearLayout creditCardsListLinear;
    @BindView(R.id.arrowNewCloseOpenImg)
    ImageView arrowNewCloseOpenImg;
    @BindView(R.id.arrowNewCardTitleLayout)
    RelativeLayout arrowNewCardTitleLayout;
    @BindView(R.id.rtName)
    EditText rtName;
    @BindView(R.id.rtEmail)
    EditText rtEmail;
    @BindView(R.id.rtCardNumber)
    EditText rtCardNumber;
    @BindView(R.id.rtZip)
    EditText rtZip;
    @BindView(R.id.newCreditCardDetailsLinear)
    LinearLayout newCreditCardDetailsLinear;
    @BindView(R.id.emailTxt)
    EditText emailTxt;
    @BindView(R.id.chkSave)
    CheckBox chkSave;
    @BindView(R.id.newCreditCardFormLinear)
    LinearLayout newCreditCardFormLinear;
    @BindView(R.id.saveCardHolder)
    LinearLayout saveCardHolder;

    // ---------------------------------- Private variables ----------------------------------------//

    private PaymentFragmentPresenter paymentFragmentPresenter;

    private String bookingIdLocal;

    private LinearLayoutManager creditCardsLayoutManager;
    private CreditCardsListAdapter creditCardsListAdapter;

    private List<GetUserCreditCardsData> listCreditCards;

    private String transactionID;

    /**
     * Expiry and card type are sent only when a logged-in user saves the card. Until they are set
     * they stay at 0, 0 and null.
     */
    private int expiresMonth = 0;
    private int expiresYear = 0;
    private String cardType = null;

    private GetUserCreditCardsData creditCardSelected = null;

    /**
     * Static, so the value is shared by every instance of this fragment and outlives a single
     * screen.
     */
    private static boolean isCalledFromConcessions = false;
    private long timeCounterLeft;

    // ---------------------------------- Package public variable ----------------------------------------//

    public static AppData.PAYMETHOD selectedPayMethod = null;
    public static BookedData bookedDataLocal;
    CountDownTimer countDownTimer;


    // ---------------------------------- Private methods ----------------------------------------//

    // redirect to payment screen/dialog according to selected pay method

    private void redirectToBookingConfirmationAccordingPayMethod(String bookingId, String transactionUrl) {
        // With no booking id nothing is sent and the screen stays as it is. The caller has already
        // stored the id in bookingIdLocal.
        if (bookingId == null || bookingId.isEmpty()) {
            return;
        }

        BookEventConfirmationRequest bookingEventConfirmationRequest = new BookEventConfirmationRequest();

        // selectedPayMethod is a static field and must be set before a booking is created; a Java
        // switch on a null enum throws NullPointerException, not the default branch.
        switch (selectedPayMethod) {
            // Points and reservation need no card step, so the booking is confirmed straight away
            // with approved "1". A guest is sent as app user "-1".
            case POINTS:
            case RESERVATION:
                if (StorageManager.getInstance().isLoggedIn())
                    bookingEventConfirmationRequest.setApp_user_id(String.valueOf(StorageManager.getInstance().getUserData().getApp_user_id()));
                else
                    bookingEventConfirmationRequest.setApp_user_id("-1");

                bookingEventConfirmationRequest.setBooking_id(bookingId);
                bookingEventConfirmationRequest.setApproved("1");
                bookingEventConfirmationRequest.setTransaction_id(transactionID);

                // Touch stays disabled and the progress flag stays set until
                // BookEventConfirmationSuccess or BookEventConfirmationFailure clears them.
                paymentFragmentPresenter.bookEventConfirmation(bookingEventConfirmationRequest);
                ((MainActivity) getActivity()).enableDisableScreenTouch(false);

                //countDownTimer for cancels payments
                if (countDownTimer != null)
                    countDownTimer.cancel();
                break;

            case RETRIEVER:
                // No confirmation is sent on this path, so the progress flag and dialog are
                // cleared here or the screen would stay blocked.
                PaymentFragmentPresenter.isBookingEventConfirmationProgress = false;
                paymentFragmentPresenter.getView().hideProgressDialog();

                //set counter info in local cache data
                LocalCacheData.getInstance().setRemainCounterValue(timeCounterLeft);

                setPayRetrieverView();

                ((MainActivity) getActivity()).enableDisableScreenTouch(true);
                break;

            case EWAY:
            case PAYSAFE:
                PaymentFragmentPresenter.isBookingEventConfirmationProgress = false;
                paymentFragmentPresenter.getView().hideProgressDialog();

                // set counter info in local cache data
                LocalCacheData.getInstance().setRemainCounterValue(timeCounterLeft);

                setPayRetrieverView();

                // These methods take a new card only, so the stored-card list, the new-card toggle
                // and the save option are hidden and the form is forced open.
                saveCardHolder.setVisibility(View.GONE);
                storedCreditCardsCardViewLayout.setVisibility(View.GONE);
                arrowNewCardTitleLayout.setVisibility(View.GONE);
                newCreditCardDetailsLinear.setVisibility(View.VISIBLE);
                newCreditCardFormLinear.setVisibility(View.VISIBLE);

                ((MainActivity) getActivity()).enableDisableScreenTouch(true);
                break;

            case MERCURY:
                // Payment continues in a web view fragment, so the cancel countdown of this screen
                // is stopped.
                PaymentFragmentPresenter.isBookingEventConfirmationProgress = false;
                ((MainActivity) getActivity()).enableDisableScreenTouch(true);
                FragmentSetter.getInstance(getActivity()).setMercuryWebviewFragment(bookingId, transactionUrl, isCalledFromConcessions, bookedDataLocal.getSelectedHall());

                // to cancel timer for cancels payments
                if (countDownTimer != null)
                    countDownTimer.cancel();
                break;

            case MSU:
                PaymentFragmentPresenter.isBookingEventConfirmationProgress = false;
                ((MainActivity) getActivity()).enableDisableScreenTouch(true);
                FragmentSetter.getInstance(getActivity()).setMsuWebviewFragment(bookingId, isCalledFromConcessions);

                // to cancel timer for cancels payments
                if (countDownTimer != null)
                    countDownTimer.cancel();

                break;

            case APP_CURRENCY:
                // Only a logged-in user adds name and email as pos_data; a guest is sent with id
                // "-1" and no pos_data.
                if (StorageManager.getInstance().isLoggedIn()) {
                    bookingEventConfirmationRequest.setApp_user_id(String.valueOf(StorageManager.getInstance().getUserData().getApp_user_id()));

                    User localUser = StorageManager.getInstance().getUserData();
                    HashMap<String, String> pos_data = new HashMap<>();
                    pos_data.put("name", localUser.getFirstName() + " " + localUser.getSurname());
                    pos_data.put("email", localUser.getEmail());
                    bookingEventConfirmationRequest.setPos_data(pos_data);
                } else
                    bookingEventConfirmationRequest.setApp_user_id("-1");

                bookingEventConfirmationRequest.setBooking_id(bookingId);
                bookingEventConfirmationRequest.setApproved("1");
                bookingEventConfirmationRequest.setTransaction_id(transactionID);

                paymentFragmentPresenter.bookEventConfirmation(bookingEventConfirmationRequest);
                ((MainActivity) getActivity()).enableDisableScreenTouch(false);

                // to cancel timer for cancels payments
                if (countDownTimer != null)
                    countDownTimer.cancel();

                break;
            default:
                break;
        }
    }


    // ---------------------------------- Implemented methods -----------------------------------------------------//
    // ------------------------ Create booking event -------------------------------//

    @Override
    public void createBookingEventSuccess(String bookingId, String transactionUrl) {
        // Kept so that later failure callbacks can decline this booking, and so the Heartland
        // token path can confirm it.
        bookingIdLocal = bookingId;
        redirectToBookingConfirmationAccordingPayMethod(bookingId, transactionUrl);
    }

    @Override
    public void createBookingEventFailure(String errorMessage) {

        ((MainActivity) getActivity()).enableDisableScreenTouch(true);

        if (errorMessage != null && !errorMessage.isEmpty()) {

            // For these two seat messages the booking is marked confirmed and only one screen is
            // popped; the flow flags and booking are left alone.
            if (errorMessage.equalsIgnoreCase("Seat has already been selected") || errorMessage.equalsIgnoreCase("Seat is unavailable")) {
                LocalCacheData.getInstance().setBookingConfirmed(true);
                getFragmentManager().popBackStack();

            } else if (errorMessage.equalsIgnoreCase("Error getting user details.")) {
                // This exact message ends the session locally; the same check is repeated in the
                // other failure callbacks.
                logoutLocally();
            } else {
                Utility.showToast(errorMessage);
                // only clear the local flow on failure booking
                LocalCacheData.setFlowPaymentActive(false);
                LocalCacheData.setFlowConcessionsActive(false);

                // delete booking if exists
                if (bookingIdLocal != null && Integer.parseInt(bookingIdLocal) != 0) {
                    BookEventConfirmationRequest bookingEventConfirmationRequest = new BookEventConfirmationRequest();

                    if (StorageManager.getInstance().isLoggedIn())
                        bookingEventConfirmationRequest.setApp_user_id(String.valueOf(StorageManager.getInstance().getUserData().getApp_user_id()));
                    else
                        bookingEventConfirmationRequest.setApp_user_id("-1");

                    bookingEventConfirmationRequest.setBooking_id(bookingIdLocal);
                    // Approved "0" asks the server to drop the booking instead of confirming it.
                    bookingEventConfirmationRequest.setApproved("0");

                    paymentFragmentPresenter.bookEventConfirmation(bookingEventConfirmationRequest);
                }

                // The number of pops depends on the route in. A plain booking pops once, and so
                // does a separated concessions flow. The combined concessions flow pops twice so
                // the concessions screen is left too.
                if (!isCalledFromConcessions) {
                    getFragmentManager().popBackStack();
                } else {
                    if (!isSeparatedConcessions) {
                        getFragmentManager().popBackStack();
                        getFragmentManager().popBackStack();
                    } else
                        getFragmentManager().popBackStack();
                }
            }

        }
    }


    // ------------------------ Book event confirmation -------------------------------//

    @Override
    public void BookEventConfirmationSuccess(BookEventConfirmationResponse bookEventConfirmationResponse) {
        // Cleared first, because every branch below may leave this screen.
        PaymentFragmentPresenter.isBookingEventConfirmationProgress = false;
        ((MainActivity) getActivity()).enableDisableScreenTouch(true);


        if (bookEventConfirmationResponse != null) {

            // only clear the local flow on success booking
            if (isSeparatedConcessions)
                LocalCacheData.setFlowConcessionsActive(false);
            else
                LocalCacheData.setFlowPaymentActive(false);

            //  Refresh user one more time
            if (StorageManager.getInstance().isLoggedIn())
                CommonActionsManager.getInstance().refreshUserProfileData(getActivity());

            // Three outcomes, in order: a booking gets the details dialog, a message alone gets an
            // alert, and anything else returns by navigation.
            if (bookEventConfirmationResponse.getBooking() != null) {

                DialogManager.getInstance(getActivity()).showBookingDetailsDialog(AppData.BOOKING_DETAILS.PURCHASE, bookEventConfirmationResponse.getBooking(), bookEventConfirmationResponse.getMsg(), new DialogManager.orderDetailsDialogButtons() {
                    @Override
                    public void onCancelOrder(Booking booking) {

                    }

                    @Override
                    public void onCancelReservation() {
                    }

                    @Override
                    public void onClose() {

                        // to check show show inAppReview is needed or not
                        if (StorageManager.getInstance().checkPaymentStatus()) {
                            Intent intent = new Intent().setAction("broadcastInAppReviewReceiver");
                            IntensifyApp.getInstance().sendBroadcast(intent);
                        }
                        // The whole back stack is cleared before home is set, so Back cannot
                        // return into a paid flow.
                        FragmentSetter.clearStackLoop();
                        FragmentSetter.getInstance(getActivity()).setHomeFragmentContainer(isSeparatedConcessions);
                    }
                });

            } else if (bookEventConfirmationResponse.getMsg() != null && !bookEventConfirmationResponse.getMsg().isEmpty()) {

                DialogManager.getInstance(getActivity()).alertDialog(bookEventConfirmationResponse.getMsg(), new DialogManager.baseButtonsCallback() {
                    @Override
                    public void positiveClick() {

                        PaymentFragmentPresenter.isBookingEventConfirmationProgress = false;

                        // to check show show inAppReview is needed or not
                        if (StorageManager.getInstance().checkPaymentStatus()) {
                            Intent intent = new Intent().setAction("broadcastInAppReviewReceiver");
                            IntensifyApp.getInstance().sendBroadcast(intent);
                        }

                        FragmentSetter.clearStackLoop();
                        FragmentSetter.getInstance(getActivity()).setHomeFragmentContainer(isSeparatedConcessions);
                    }

                    @Override
                    public void negativeClick() {

                    }
                });

            } else {
                if (isSeparatedConcessions) {
                    FragmentSetter.clearStackLoop();
                    FragmentSetter.getInstance(getActivity()).setHomeFragmentContainer(isSeparatedConcessions);
                } else {
                    if (!isCalledFromConcessions) {
                        // A cancellation purchase is handed to handlePaymentCancellation and does
                        // not pop here.
                        if (LocalCacheData.isCancellationPurchase())
                            FragmentSetter.getInstance(getActivity()).handlePaymentCancellation();
                        else
                            getFragmentManager().popBackStack();

                    } else {
                        if (LocalCacheData.isCancellationPurchase())
                            FragmentSetter.getInstance(getActivity()).handlePaymentCancellation();
                        else {
                            getFragmentManager().popBackStack();
                            getFragmentManager().popBackStack();
                            ((MainActivity) getActivity()).setBottomMenuButtons(MainActivity.BOTTOM_MENU.HOME);
                        }
                    }
                }
            }

        }
    }

    @Override
    public void BookEventConfirmationFailure(BookEventConfirmationResponse bookEventConfirmationResponse) {
        PaymentFragmentPresenter.isBookingEventConfirmationProgress = false;
        ((MainActivity) getActivity()).enableDisableScreenTouch(true);


        if (bookEventConfirmationResponse != null) {
            // Error code "1000" ends the flow: both flow flags are cleared, the booking is
            // declined and the screen is popped as in createBookingEventFailure.
            if (bookEventConfirmationResponse.getError_code() != null && bookEventConfirmationResponse.getError_code().equalsIgnoreCase(String.valueOf(1000))) {
                LocalCacheData.setFlowPaymentActive(false);
                LocalCacheData.setFlowConcessionsActive(false);

                Utility.showToast(bookEventConfirmationResponse.getMsg());

                // delete booking if exists
                if (bookingIdLocal != null && Integer.parseInt(bookingIdLocal) != 0) {
                    BookEventConfirmationRequest bookingEventConfirmationRequest = new BookEventConfirmationRequest();

                    if (StorageManager.getInstance().isLoggedIn())
                        bookingEventConfirmationRequest.setApp_user_id(String.valueOf(StorageManager.getInstance().getUserData().getApp_user_id()));
                    else
                        bookingEventConfirmationRequest.setApp_user_id("-1");

                    bookingEventConfirmationRequest.setBooking_id(bookingIdLocal);
                    bookingEventConfirmationRequest.setApproved("0");

                    paymentFragmentPresenter.bookEventConfirmation(bookingEventConfirmationRequest);
                }

                if (!isCalledFromConcessions) {
                    getFragmentManager().popBackStack();
                } else {
                    if (!isSeparatedConcessions) {
                        getFragmentManager().popBackStack();
                        getFragmentManager().popBackStack();
                    } else
                        getFragmentManager().popBackStack();
                }

            } else if (bookEventConfirmationResponse.getError_code() != null && bookEventConfirmationResponse.getError_code().equalsIgnoreCase(String.valueOf(1001))) {
                Utility.showToast(bookEventConfirmationResponse.getMsg());

                if (LocalCacheData.getInstance().getRemainCounterValue() > 0)
                    runCounter(LocalCacheData.getInstance().getRemainCounterValue());


            } else if (bookEventConfirmationResponse.getMsg() != null && !bookEventConfirmationResponse.getMsg().isEmpty()) {

                // Any other failure with a message pops the screen. The pop count follows the same
                // routes as in createBookingEventFailure.
                if (isSeparatedConcessions) {
                    getFragmentManager().popBackStack();
                } else {
                    if (!isCalledFromConcessions) {
                        getFragmentManager().popBackStack();
                    } else {
                        getFragmentManager().popBackStack();
                        getFragmentManager().popBackStack();
                    }
                }

                LocalCacheData.setFlowPaymentActive(false);
                LocalCacheData.setFlowConcessionsActive(false);

                Utility.showToast(bookEventConfirmationResponse.getMsg());

                // The user is logged out after the toast and the pops have run.
                if(bookEventConfirmationResponse.getMsg().equalsIgnoreCase("Error getting user details.")){
                    logoutLocally();
                }
            }
        }
    }

    // ------------------------ Heartland token -------------------------------//

    @Override
    public void getHeartlandTokenOnComplete(HLToken hlToken) {

        Gson gson = new Gson();
        String gsonString = gson.toJson(hlToken);

        if (hlToken == null) {

            // countDownTimer must be non-null here. start() runs the timer again from its full
            // length, not from timeCounterLeft.
            countDownTimer.start();

            Utility.showToast("Heartland communication error.");
            hideProgressDialog();
        } else {

            HashMap<String, String> pos_data = new HashMap<>();
            pos_data.put("name", rtName.getText().toString());
            pos_data.put("email", rtEmail.getText().toString());
            pos_data.put("zip", rtZip.getText().toString());

            // Only a logged-in user who ticked save sends card details. The token JSON then also
            // carries card type, expiry and last four digits, and a multi-use token is requested.
            if (StorageManager.getInstance().isLoggedIn() && chkSave.isChecked()) {
                hlToken.setCard_type(cardType);
                hlToken.setExp_month(String.valueOf(expiresMonth));
                hlToken.setExp_year(String.valueOf(expiresYear));
                // Takes the last four characters, e.g. "1234567812345678" gives "5678". A number
                // shorter than four characters throws StringIndexOutOfBoundsException.
                hlToken.setLast_four(rtCardNumber.getText().toString().substring(rtCardNumber.getText().toString().length() - 4));

                String heartlandToken = gson.toJson(hlToken);
                pos_data.put("token", heartlandToken);
                pos_data.put("returnMultiUseToken", String.valueOf(chkSave.isChecked()));
            } else {
                // The token is sent exactly as received, serialised before any card details are
                // added.
                pos_data.put("token", gsonString);
            }

            BookEventConfirmationRequest bookingEventConfirmationRequest = new BookEventConfirmationRequest();

            if (StorageManager.getInstance().isLoggedIn())
                bookingEventConfirmationRequest.setApp_user_id(String.valueOf(StorageManager.getInstance().getUserData().getApp_user_id()));
            else
                bookingEventConfirmationRequest.setApp_user_id(String.valueOf(-1));

            // Uses the id stored by createBookingEventSuccess, so that callback must have run
            // first.
            bookingEventConfirmationRequest.setBooking_id(bookingIdLocal);
            bookingEventConfirmationRequest.setApproved("1");
            bookingEventConfirmationRequest.setTransaction_id(transactionID);
            bookingEventConfirmationRequest.setPos_data(pos_data);

            paymentFragmentPresenter.bookEventConfirmation(bookingEventConfirmationRequest);
        }
    }

    @Override
    public void getHeartlandTokenFailure() {

        Utility.showToast("Heartland communication error.");
        hideProgressDialog();

        ((MainActivity) getActivity()).enableDisableScreenTouch(true);

    }

    // ------------------------ concessions order -------------------------------//

    @Override
    public void orderConcessionsSuccess(ConcessionsOrderResponse concessionsOrderResponse) {
        // The concessions data is attached to the shared booking before redirecting. The booking
        // id comes from bookedDataLocal, not bookingIdLocal.
        bookedDataLocal.setConcessionsData(concessionsOrderResponse.getData());

        if (countDownTimer != null)
            countDownTimer.cancel();

        redirectToBookingConfirmationAccordingPayMethod(bookedDataLocal.getBookingId(), concessionsOrderResponse.getData().getTransaction_url());
    }

    @Override
    public void orderConcessionsFailure(String errorMessage) {

        if (errorMessage != null && !errorMessage.isEmpty()) {
            Utility.showToast(errorMessage);

            if (errorMessage.equalsIgnoreCase("Error getting user details.")) {
                logoutLocally();
            }
        }
    }

    // ------------------------ get credit cards -------------------------------//

    @Override
    public void getCreditCardsSuccess(List<GetUserCreditCardsData> listCreditCards) {

        // Stored even when null or empty; the branch below then shows only the new-card form.
        this.listCreditCards = listCreditCards;

        if (listCreditCards != null && !listCreditCards.isEmpty()) {

            // With stored cards, the new-card form starts collapsed behind its toggle so the two
            // choices are not open together.
            arrowNewCardTitleLayout.setVisibility(View.VISIBLE);

            newCreditCardDetailsLinear.setVisibility(View.GONE);
            newCreditCardFormLinear.setVisibility(View.GONE);

            saveCardHolder.setVisibility(View.VISIBLE);

            // --------------------------------- recycler view load data -------------------------------------------//
            // layout manager
            creditCardsLayoutManager = new LinearLayoutManager(getActivity());
            creditCardsList.setHasFixedSize(true);
            creditCardsList.setLayoutManager(creditCardsLayoutManager);
            // The email field is filled only when user data exists; a guest leaves it unchanged.
            User localUser = StorageManager.getInstance().getUserData();
            if (localUser != null) {
                emailTxt.setText(localUser.getEmail());
            }

            creditCardsListAdapter = new CreditCardsListAdapter(listCreditCards, getActivity(), new CreditCardsListAdapter.onClickCallback() {
                @Override
                public void onSelectCreditCard(GetUserCreditCardsData selectedCard) {
                    // This is the only place a stored card becomes selected; hiding the list
                    // resets it to null.
                    creditCardSelected = selectedCard;
                }

                @Override
                public void onTapToRemove(GetUserCreditCardsData selectedCard) {
                }
            }, false);

            creditCardsList.setAdapter(creditCardsListAdapter);

            // ------------------------------- show/hide credit cards list -------------------------------------------------//
            arrowStoredCardLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Opening or closing the stored list always collapses the new-card form, so at
                    // most one way to pay is open.
                    if (newCreditCardFormLinear.getVisibility() == View.VISIBLE) {
                        newCreditCardDetailsLinear.setVisibility(View.GONE);
                        newCreditCardFormLinear.setVisibility(View.GONE);

                        arrowNewCloseOpenImg.setImageResource(R.drawable.arrow_down);
                    }

                    if (creditCardsListLinear.getVisibility() == View.VISIBLE) {
                        creditCardsListLinear.setVisibility(View.GONE);
                        arrowCloseOpenImg.setImageResource(R.drawable.arrow_down);

                        // Hiding the list also clears the selection in the adapter and here, so a
                        // card no longer visible cannot be used.
                        if (creditCardsListAdapter != null)
                            creditCardsListAdapter.deselectViews(-1);

                        creditCardSelected = null;
                    } else {
                        creditCardsListLinear.setVisibility(View.VISIBLE);
                        arrowCloseOpenImg.setImageResource(R.drawable.arrow_up);
                    }
                    ImageViewCompat.setImageTintList(arrowCloseOpenImg, ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.main_color)));
                }
            });

            creditCardsListLinear.setVisibility(View.VISIBLE);
            arrowCloseOpenImg.setImageResource(R.drawable.arrow_down);
        } else {
            // if there is no cards show new credit card form only
            storedCreditCardsCardViewLayout.setVisibility(View.GONE);
            // With no stored cards the new-card form is the only option, and the save checkbox
            // stays visible.
            arrowNewCardTitleLayout.setVisibility(View.GONE);
            newCreditCardDetailsLinear.setVisibility(View.VISIBLE);
            newCreditCardFormLinear.setVisibility(View.VISIBLE);

            saveCardHolder.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void getCreditCardsFailure(String errorMessage) {

        if (errorMessage != null && !errorMessage.isEmpty()) {
            Utility.showToast(errorMessage);

            // Same logout rule as the other failure callbacks: only this exact message, compared
            // ignoring case.
            if(errorMessage.equalsIgnoreCase("Error getting user details.")){
                logoutLocally();
            }
        }

    }

}
