package com.mitevel.intensify.fragments.payment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.CountDownTimer;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.activity.main.MainActivity;
import com.mitevel.intensify.cache.LocalCacheData;
import com.mitevel.intensify.fragments.base.RootFragment;
import com.mitevel.intensify.fragments.handler.FragmentSetter;
import com.mitevel.intensify.fragments.payment.creditCards.CreditCardsListAdapter;
import com.mitevel.intensify.interfaces.IOnBackPressed;
import com.mitevel.intensify.managers.CommonActionsManager;
import com.mitevel.intensify.managers.DialogManager;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.booking.BookEventConfirmationRequest;
import com.mitevel.intensify.model.booking.BookedData;
import com.mitevel.intensify.model.creditCards.GetUserCreditCardsRequest;
import com.mitevel.intensify.model.hall.POSseat;
import com.mitevel.intensify.utils.LogUtil;
import com.mitevel.intensify.utils.Utility;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PaymentFragment extends RootFragment implements PaymentFragmentPresenter.View, IOnBackPressed {

    public static final String TAG;

    @BindView(R.id.btnPurchaseTickets)
    TextView btnPurchaseTickets;

    CountDownTimer countDownTimer;

    @BindView(R.id.arrowStoredCardLayout)
    RelativeLayout arrowStoredCardLayout;

    @BindView(R.id.arrowNewCardTitleLayout)
    RelativeLayout arrowNewCardTitleLayout;

    @BindView(R.id.arrowCloseOpenImg)
    ImageView arrowCloseOpenImg;

    @BindView(R.id.arrowNewCloseOpenImg)
    ImageView arrowNewCloseOpenImg;

    @BindView(R.id.creditCardsListLinear)
    LinearLayout creditCardsListLinear;

    @BindView(R.id.newCreditCardFormLinear)
    LinearLayout newCreditCardFormLinear;

    @BindView(R.id.newCreditCardDetailsLinear)
    LinearLayout newCreditCardDetailsLinear;

    @BindView(R.id.saveCardHolder)
    LinearLayout saveCardHolder;

    @BindView(R.id.creditCardsList)
    RecyclerView creditCardsList;

    @BindView(R.id.arrowAppCashImg)
    ImageView arrowAppCashImg;

    @BindView(R.id.arrowCouponsImg)
    ImageView arrowCouponsImg;

    @BindView(R.id.btnConfirm)
    TextView btnConfirm;

    @BindView(R.id.chkConfirm)
    CheckBox chkConfirm;

    @BindView(R.id.etNcgCashValue)
    EditText etNcgCashValue;

    @BindView(R.id.imgInfoAppCash)
    ImageView imgInfoAppCash;

    @BindView(R.id.imgInfoCoupons)
    ImageView imgInfoCoupons;

    @BindView(R.id.rtMercuryEmail)
    EditText rtMercuryEmail;

    @BindView(R.id.rtMercuryEmailConfirm)
    EditText rtMercuryEmailConfirm;

    @BindView(R.id.rtMercuryName)
    EditText rtMercuryName;

    @BindView(R.id.rtMercuryZip)
    EditText rtMercuryZip;

    @BindView(R.id.txtConfirm)
    TextView txtConfirm;

    private CreditCardsListAdapter creditCardsListAdapter;

    private PaymentFragmentPresenter paymentFragmentPresenter;
    /**
     * This field is static, so one value is shared by every instance of the fragment.
     */
    private static boolean isCalledFromConcessions = false;

    /**
     * This field is static and shared across instances. Concessions count as included only when it
     * and its concessions data are both non-null.
     */
    public static BookedData bookedDataLocal;
    private String bookingIdLocal;
    private String transactionID;
    private long timeCounterLeft;
    private boolean wasExpiredSession = false;
    private TextView labelCounterHolder = null;

    private class CancellationPaymentPurchaseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver acts only on the "broadcastCancellationPaymentPurchase" action when the
            // intent also carries the TAG extra.
            if(intent.hasExtra(TAG) && intent.getAction() != null && intent.getAction().equals("broadcastCancellationPaymentPurchase")) {
                // For the non-Billet API, cancelling reports the booking as not approved ("0"),
                // and guests are sent with app user id "-1".
                if(!Utility.isBilletApi()){
                    BookEventConfirmationRequest bookEventConfirmationRequest = new BookEventConfirmationRequest();
                    if (StorageManager.getInstance().isLoggedIn()) {
                        bookEventConfirmationRequest.setApp_user_id(String.valueOf(StorageManager.getInstance().getUserData().getApp_user_id()));
                    } else {
                        bookEventConfirmationRequest.setApp_user_id("-1");
                    }
                    bookEventConfirmationRequest.setBooking_id(bookingIdLocal);
                    bookEventConfirmationRequest.setApproved("0");
                    // A transaction id is attached only when one has been set and is not empty.
                    if (transactionID != null && !transactionID.isEmpty()) {
                        bookEventConfirmationRequest.setTransaction_id(transactionID);
                    }

                    paymentFragmentPresenter.bookEventConfirmation(bookEventConfirmationRequest);
                }
                else{
                    LocalCacheData.setFlowPaymentActive(false);
                    if(LocalCacheData.isCancellationPurchase()){
                        FragmentSetter.getInstance(getActivity()).handlePaymentCancellation();
                    }
                    else{
                        // Two back stack entries are popped here, returning past the screen that
                        // opened payment before the home tab is selected.
                        getFragmentManager().popBackStack();
                        getFragmentManager().popBackStack();
                        ((MainActivity) getActivity()).setBottomMenuButtons(MainActivity.BOTTOM_MENU.HOME);
                    }
                }
            }
        }
    }

    private void getUserCreditCards(){

        if(StorageManager.getInstance().isLoggedIn() && Utility.isSaveCreditCardAllowed()) {
            arrowNewCardTitleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Opening or closing the new-card form always collapses the stored-card list
                    // first, so only one section is expanded.
                    if(creditCardsListLinear.getVisibility() == View.VISIBLE){
                        creditCardsListLinear.setVisibility(View.GONE);
                        arrowCloseOpenImg.setImageResource(R.drawable.arrow_down);
                    }

                    if(newCreditCardFormLinear.getVisibility() == View.VISIBLE){
                        newCreditCardDetailsLinear.setVisibility(View.GONE);
                        newCreditCardFormLinear.setVisibility(View.GONE);
                        arrowNewCloseOpenImg.setImageResource(R.drawable.arrow_down);
                    }
                    else{
                        newCreditCardDetailsLinear.setVisibility(View.VISIBLE);
                        newCreditCardFormLinear.setVisibility(View.VISIBLE);
                        arrowNewCloseOpenImg.setImageResource(R.drawable.arrow_up);
                    }

                    ImageViewCompat.setImageTintList(arrowNewCloseOpenImg, ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.main_color)));
                }
            });

            // The card list request is made from a separate thread and not on the caller's thread.
            Thread workThread = new Thread() {
                @Override
                public void run() {

                    GetUserCreditCardsRequest getUserCreditCardsRequest = new GetUserCreditCardsRequest();
                    getUserCreditCardsRequest.setApp_user_id(StorageManager.getInstance().getUserData().getApp_user_id());
                    paymentFragmentPresenter.getCreditCardsList(getUserCreditCardsRequest);
                }
            };
            workThread.start();
        }
        else{
            // Guests, and users who may not save cards, get the new-card form expanded with no
            // toggle and no save-card option.
            arrowNewCardTitleLayout.setVisibility(View.GONE);
            newCreditCardDetailsLinear.setVisibility(View.VISIBLE);
            newCreditCardFormLinear.setVisibility(View.VISIBLE);
            saveCardHolder.setVisibility(View.GONE);
        }
    }

    public void runCounter(long millis) {
        try {
            countDownTimer = new CountDownTimer(millis, 1000) {
                long currentTime = 0;

                @Override
                public void onTick(long millisUntilFinished) {
                    // The remaining time is kept in timeCounterLeft on every one-second tick.
                    timeCounterLeft = millisUntilFinished;
                    currentTime = millisUntilFinished;
                    // The cast applies to millisUntilFinished before dividing. For 125000 ms left,
                    // seconds is 125 % 60 = 5 and minutes is 2, so the label shows "02:05".
                    int seconds = (int) millisUntilFinished / 1000 % 60;
                    int minutes = (int) millisUntilFinished / (1000 * 60) % 60;
                    if (labelCounterHolder != null) {
                        labelCounterHolder.setText(twoDigitString(minutes) + ":" + twoDigitString(seconds));
                    }
                }
                @Override
                public void onFinish() {

                    // The session is marked expired and the flow flags are cleared only when a
                    // counter label is attached.
                    if(labelCounterHolder != null){
                        labelCounterHolder.setText("00:00");
                        wasExpiredSession = true;
                        DialogManager.getInstance(getActivity()).dismissShowQuestionDialog();
                        LocalCacheData.setFlowPaymentActive(false);
                        if(RootFragment.isSeparatedConcessions){
                            LocalCacheData.setFlowConcessionsActive(false);
                        }
                    }
                    // The expiry dialog and the control lockout run only while the app is in the
                    // foreground.
                    if(!IntensifyApp.getInstance().isAppIsInBackground()){
                        DialogManager.getInstance(getActivity()).alertDialog(getString(R.string.time_expired_details), new DialogManager.baseButtonsCallback() {
                                    @Override
                                    public void positiveClick() {
                                        if(labelCounterHolder != null){
                                            labelCounterHolder.setVisibility(View.GONE);
                                        }
                                        if(!Utility.isBilletApi()){
                                            BookEventConfirmationRequest bookEventConfirmationRequest = new BookEventConfirmationRequest();
                                            if (StorageManager.getInstance().isLoggedIn()) {
                                                bookEventConfirmationRequest.setApp_user_id(String.valueOf(StorageManager.getInstance().getUserData().getApp_user_id()));
                                            } else {
                                                bookEventConfirmationRequest.setApp_user_id("-1");
                                            }

                                            bookEventConfirmationRequest.setBooking_id(bookingIdLocal);
                                            bookEventConfirmationRequest.setApproved("0");
                                            if (transactionID != null && !transactionID.isEmpty()) {
                                                bookEventConfirmationRequest.setTransaction_id(transactionID);
                                            }
                                            paymentFragmentPresenter.bookEventConfirmation(bookEventConfirmationRequest);
                                        }
                                        else{
                                            LocalCacheData.setFlowPaymentActive(false);
                                            if (StorageManager.getInstance().isLoggedIn()) {
                                                CommonActionsManager.getInstance().refreshUserProfileData(getActivity());
                                            }
                                            getFragmentManager().popBackStack();
                                        }
                                    }
                                    @Override
                                    public void negativeClick() {
                                    }
                                }
                        );


                        // After expiry the card sections, the card list and the purchase button
                        // are disabled, so no purchase can start on the dead session.
                        arrowStoredCardLayout.setEnabled(false);
                        arrowStoredCardLayout.setClickable(false);
                        arrowNewCardTitleLayout.setClickable(false);
                        arrowNewCardTitleLayout.setEnabled(false);
                        newCreditCardFormLinear.setClickable(false);
                        newCreditCardFormLinear.setEnabled(false);
                        creditCardsList.setClickable(false);
                        creditCardsList.setEnabled(false);
                        creditCardsList.setFocusable(false);

                        if(creditCardsListAdapter != null) {
                            creditCardsListAdapter.disableEnableListCards(false);
                        }

                        btnPurchaseTickets.setEnabled(false);
                        btnPurchaseTickets.setClickable(false);
                    }
                }
                // This returns currentTime, which holds the milliseconds remaining at the last
                // tick.
                public long getTimePassed() {
                    return currentTime;
                }
            }.start();
        } catch (Exception e) {
            // A failure to create or start the timer is logged and no countdown runs.
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext())
                    .add(2, TAG, "runCounter error:  ", e);
        }
    }

    /**
     * This pads single digits for the timer label: 0 gives "00", 7 gives "07" and 12 gives "12".
     */
    private String twoDigitString(long number) {
        if (number == 0) {
            return "00";
        }
        if (number / 10 == 0) {
            return "0" + number;
        }
        return String.valueOf(number);
    }

    /**
     * A null list gives a fixed message and an empty list gives an empty string. The list
     * ["a","b"] gives "Message 0 = a\nMessage 1 = b\n".
     */
    private String errorHandler(List<String> messages) {

        if(messages == null){
            return "Unexpected error.";
        }
        StringBuilder errorResponseText = new StringBuilder();
        int idx = 0;
        for (String message : messages) {
            errorResponseText.append("Message ").append(idx).append(" = ").append(message).append("\n");
            idx++;
        }
        return errorResponseText.toString();
    }

    @Override
    public boolean onBackPressed() {
        // Back is ignored while a booking confirmation is still in progress. The method returns
        // true on every path, so the event is always consumed.
        if(!PaymentFragmentPresenter.isBookingEventConfirmationProgress){
            // A null booking id or one that parses to 0 means no booking exists yet, so there is
            // nothing to release and the screen is only left.
            if(bookingIdLocal == null || Integer.parseInt(bookingIdLocal) == 0){
                if (isSeparatedConcessions) {
                    LocalCacheData.setFlowConcessionsActive(false);
                    FragmentSetter.clearStackLoop();
                    FragmentSetter.getInstance(getActivity()).setHomeFragmentContainer(true);
                    return true;
                }
                LocalCacheData.setFlowPaymentActive(false);
                if(!isCalledFromConcessions){
                    if(LocalCacheData.isCancellationPurchase()){
                        FragmentSetter.getInstance(getActivity()).handlePaymentCancellation();
                        return true;
                    }
                    getFragmentManager().popBackStack();
                }
                else{
                    if(LocalCacheData.isCancellationPurchase()){
                        FragmentSetter.getInstance(getActivity()).handlePaymentCancellation();
                        return true;
                    }
                    getFragmentManager().popBackStack();
                    getFragmentManager().popBackStack();
                    ((MainActivity) getActivity()).setBottomMenuButtons(MainActivity.BOTTOM_MENU.HOME);
                }

            }
            else{
                // A booking exists, so it is released by sending a confirmation with approved "0"
                // before the flow flags are cleared.
                BookEventConfirmationRequest bookEventConfirmationRequest = new BookEventConfirmationRequest();
                if (StorageManager.getInstance().isLoggedIn()) {
                    bookEventConfirmationRequest.setApp_user_id(String.valueOf(StorageManager.getInstance().getUserData().getApp_user_id()));
                } else {
                    bookEventConfirmationRequest.setApp_user_id("-1");
                }
                bookEventConfirmationRequest.setBooking_id(bookingIdLocal);
                bookEventConfirmationRequest.setApproved("0");
                paymentFragmentPresenter.bookEventConfirmation(bookEventConfirmationRequest);

                LocalCacheData.setFlowPaymentActive(false);
                if(isSeparatedConcessions){
                    LocalCacheData.setFlowConcessionsActive(false);
                }
            }
        }

        return true;
    }

    private void enableDisableButtons(boolean isEnabled){

        chkConfirm.setClickable(isEnabled);
        chkConfirm.setEnabled(isEnabled);
        // The confirm button is enabled only when the controls are being enabled and the checkbox
        // is already ticked.
        if(isEnabled && chkConfirm.isChecked()){
            btnConfirm.setClickable(true);
            btnConfirm.setEnabled(true);
        }
        else{
            btnConfirm.setClickable(false);
            btnConfirm.setEnabled(false);
        }
        txtConfirm.setClickable(isEnabled);
        txtConfirm.setEnabled(isEnabled);
        etNcgCashValue.setClickable(isEnabled);
        etNcgCashValue.setEnabled(isEnabled);
        // Focus is cleared so the cash field does not keep the cursor while the controls are
        // disabled.
        etNcgCashValue.clearFocus();
        imgInfoCoupons.setClickable(isEnabled);
        imgInfoCoupons.setEnabled(isEnabled);
        imgInfoAppCash.setClickable(isEnabled);
        imgInfoAppCash.setEnabled(isEnabled);
        arrowCouponsImg.setClickable(isEnabled);
        arrowCouponsImg.setEnabled(isEnabled);
        arrowAppCashImg.setClickable(isEnabled);
        arrowAppCashImg.setEnabled(isEnabled);

        enableDisablePaymentButtons(isEnabled);
        enableDisableSpinners(isEnabled);

        rtMercuryName.setEnabled(isEnabled);
        rtMercuryName.setClickable(isEnabled);

        rtMercuryEmail.setEnabled(isEnabled);
        rtMercuryEmail.setClickable(isEnabled);

        rtMercuryEmailConfirm.setEnabled(isEnabled);
        rtMercuryEmailConfirm.setClickable(isEnabled);

        rtMercuryZip.setEnabled(isEnabled);
        rtMercuryZip.setClickable(isEnabled);
    }

    private boolean areConcessionsIncluded(){
        return bookedDataLocal != null && bookedDataLocal.getConcessionsData() != null;
    }

    class DecimalDigitsInputFilter implements InputFilter {
        private Pattern mPattern;

        DecimalDigitsInputFilter(int digitsBeforeZero,int digitsAfterZero) {
            // For digitsBeforeZero 5 and digitsAfterZero 3 this compiles
            // "[0-9]{0,4}+((\.[0-9]{0,2})?)||(\.)?", which allows up to four integer digits and up
            // to two decimals.
            mPattern = Pattern.compile("[0-9]{0,"+(digitsBeforeZero-1)+"}+((\\.[0-9]{0,"+(digitsAfterZero-1)+"})?)||(\\.)?");
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // The pattern is tested against dest, the text already in the field. Returning null
            // keeps the typed characters and returning an empty string drops them.
            Matcher matcher=mPattern.matcher(dest);
            if(!matcher.matches())
                return "";
            return null;
        }

    }

    /**
     * Seats are ordered by row, then by seat number within the same row.
     */
    class selectedSeatsComparator implements Comparator<Object> {

        Map<Long, POSseat> map;
        public selectedSeatsComparator(Map<Long, POSseat> map){
            this.map=map;
        }

        @Override
        public int compare(Object o1, Object o2) {

            try{
                int seatRow1=(Integer) map.get(o1).getSeat_row();
                int seatRow2=(Integer) map.get(o2).getSeat_row();
                if(seatRow2!=seatRow1){
                    return seatRow1-seatRow2;
                }else{
                    seatRow1=map.get(o1).getSeat_num();
                    seatRow2=map.get(o2).getSeat_num();
                }
            }catch(Exception e){
                Log.d(TAG,"Compare failed "+o1.toString()+" - "+o2.toString());
                return 1;
            }
            return seatRow1-seatRow2;
        }
    }

}
