package com.mitevel.intensify.fragments.payment;

import android.app.DatePickerDialog;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;

import butterknife.BindView;
import com.eway.payment.sdk.android.RapidAPI;
import com.eway.payment.sdk.android.RapidConfigurationException;
import com.eway.payment.sdk.android.beans.NVPair;
import com.eway.payment.sdk.android.entities.EncryptItemsResponse;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.activity.main.MainActivity;
import com.mitevel.intensify.cache.LocalCacheData;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.fragments.base.RootFragment;
import com.mitevel.intensify.heartland.HLCard;
import com.mitevel.intensify.interfaces.IOnBackPressed;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.booking.BookEventConfirmationRequest;
import com.mitevel.intensify.model.booking.BookedData;
import com.mitevel.intensify.model.creditCards.GetUserCreditCardsData;
import com.mitevel.intensify.model.eWay.EWayPayment;
import com.mitevel.intensify.model.eWay.EncryptedData;
import com.mitevel.intensify.model.login.User;
import com.mitevel.intensify.model.paysafe.PaysafePayment;
import com.mitevel.intensify.utils.FieldsValidators;
import com.mitevel.intensify.utils.LogUtil;
import com.mitevel.intensify.utils.MonthYearPickerDialog;
import com.mitevel.intensify.utils.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Payment screen for a booking. It offers saved Heartland cards or a new card form, and charges
 * the card through Heartland, eWAY or Paysafe using keys read from the hall's custom data. A hold
 * timer runs while the user pays.
 */
public class PaymentFragment extends RootFragment implements PaymentFragmentPresenter.View, IOnBackPressed {

    // UI Widgets
    @BindView(R.id.retConfirmButtonAndTotalLinear)
    LinearLayout retConfirmButtonAndTotalLinear;
    @BindView(R.id.btnPurchaseTickets)
    TextView btnPurchaseTickets;
    @BindView(R.id.chkConfirm)
    CheckBox chkConfirm;
    @BindView(R.id.txtConfirm)
    TextView txtConfirm;
    @BindView(R.id.btnConfirm)
    TextView btnConfirm;
    @BindView(R.id.etNcgCashValue)
    EditText etNcgCashValue;
    @BindView(R.id.emailTxt)
    EditText emailTxt;

    @BindView(R.id.imgInfoCoupons)
    ImageView imgInfoCoupons;
    @BindView(R.id.imgInfoAppCash)
    ImageView imgInfoAppCash;
    @BindView(R.id.arrowCouponsImg)
    ImageView arrowCouponsImg;
    @BindView(R.id.arrowAppCashImg)
    ImageView arrowAppCashImg;
    @BindView(R.id.rtName)
    EditText rtName;
    @BindView(R.id.rtEmail)
    EditText rtEmail;
    @BindView(R.id.rtEmailConfirm)
    EditText rtEmailConfirm;
    @BindView(R.id.rtCardNumber)
    EditText rtCardNumber;
    @BindView(R.id.rtExpires)
    TextView rtExpires;
    @BindView(R.id.rtCvv)
    EditText rtCvv;
    @BindView(R.id.rtZip)
    EditText rtZip;
    @BindView(R.id.paymentConfirmationLinear)
    LinearLayout paymentConfirmationLinear;
    @BindView(R.id.rtTotal)
    TextView rtTotal;
    @BindView(R.id.txtPaymentCounter)
    TextView txtPaymentCounter;
    @BindView(R.id.scroll_main)
    NestedScrollView scroll_main;
    @BindView(R.id.rtMercuryName)
    EditText rtMercuryName;
    @BindView(R.id.rtMercuryEmail)
    EditText rtMercuryEmail;
    @BindView(R.id.rtMercuryEmailConfirm)
    EditText rtMercuryEmailConfirm;
    @BindView(R.id.rtMercuryZip)
    EditText rtMercuryZip;
    @BindView(R.id.newCreditCardFormLinear)
    LinearLayout newCreditCardFormLinear;
    @BindView(R.id.creditCardDetailsLinear)
    LinearLayout creditCardDetailsLinear;
    @BindView(R.id.arrowNewCardTitleLayout)
    RelativeLayout arrowNewCardTitleLayout;

    @BindView(R.id.storedCreditCardsCardViewLayout)
    CardView storedCreditCardsCardViewLayout;
    @BindView(R.id.creditCardsListLinear)
    LinearLayout creditCardsListLinear;

    // Fields
    public static final String TAG;
    /**
     * These are static, so every instance shares them, and a new instance sees the values last
     * written.
     */
    public static AppData.PAYMETHOD selectedPayMethod;
    public static BookedData bookedDataLocal;
    public static float totalAmount;
    public static float totalDue;
    float rewardsAmount = 0;
    private String bookingIdLocal;
    private String transactionID;
    private String currency;
    private long timeCounterLeft;
    CountDownTimer countDownTimer;
    private PaymentFragmentPresenter paymentFragmentPresenter;

    // Payment provider keys
    String ewayPublicKey;
    String heartlandPublicKey;
    String paysafePublicKey;

    // Heartland
    private int expiresMonth = 0;
    private int expiresYear = 0;
    private String cardType = null;
    private GetUserCreditCardsData creditCardSelected = null;
    private List<GetUserCreditCardsData> listCreditCards;

    /**
     * Prepares the card-entry ("retriever") payment view: reads provider keys, fills user details,
     * shows the total, disables the other payment controls, wires purchase and expiry handling,
     * and starts the hold timer.
     */
    private void setPayRetrieverView() {
        try {
            String ewayEncryptionKey;
            retConfirmButtonAndTotalLinear.setVisibility(View.VISIBLE);
            // Shows the saved credit card(s) linear.
            if (StorageManager.getInstance().isLoggedIn() && Utility.isSaveCreditCardAllowed() && listCreditCards != null && !listCreditCards.isEmpty()) {
                creditCardDetailsLinear.setVisibility(View.VISIBLE);
                storedCreditCardsCardViewLayout.setVisibility(View.VISIBLE);
            } else {
                creditCardDetailsLinear.setVisibility(View.GONE);
                storedCreditCardsCardViewLayout.setVisibility(View.GONE);
            }
            rtEmailConfirm.setVisibility(StorageManager.getInstance().isLoggedIn() ? View.GONE : View.VISIBLE); // Hide email confirmation while logged in
            // The Heartland key starts empty, so a hall with no heartland entry leaves it empty.
            heartlandPublicKey = ""; // Clear...
            // Provider keys come from the concession details' custom list when concessions are
            // booked separately, and from the selected hall's custom list otherwise.
            List<Object> customHall = isSeparatedConcessions ? bookedDataLocal.getConcessionDetailsData().getCustom() : bookedDataLocal.getSelectedHall().getCustom();
            if (customHall != null && customHall.size() > 0) {
                // Each custom entry is checked for heartland, then eway, then paysafe, so an entry
                // holding more than one key only yields the first match. A later entry overwrites
                // the key taken from an earlier one.
                for (Object cust : customHall) {
                    if (((LinkedTreeMap<String, Object>) cust).get("heartland") != null) {
                        heartlandPublicKey = ((LinkedTreeMap<String, Object>) cust).get("heartland").toString().trim();
                    } else if (((LinkedTreeMap<String, Object>) cust).get("eway") != null) {
                        ewayEncryptionKey = ((LinkedTreeMap<String, Object>) cust).get("eway").toString();
                        ewayPublicKey = ewayEncryptionKey;
                    } else if (((LinkedTreeMap<String, Object>) cust).get("paysafe") != null) {
                        paysafePublicKey = ((LinkedTreeMap<String, Object>) cust).get("paysafe").toString();
                        // Paysafe keys are cut to their first 32 characters; a 40-character value
                        // keeps characters 0 to 31, and a shorter one is used unchanged.
                        if (paysafePublicKey != null && paysafePublicKey.length() > 32) {
                            paysafePublicKey = paysafePublicKey.substring(0, 32);
                        }
                    }
                }
            }
            if (StorageManager.getInstance().isLoggedIn()) {
                User loggedUser = StorageManager.getInstance().getUserData();
                this.rtName.setText(loggedUser.getFirstName() + " " + loggedUser.getSurname());
                this.rtEmail.setText(loggedUser.getEmail());
            }
            // Totals
            if (etNcgCashValue.getVisibility() == View.VISIBLE) {
                // With the cash field visible, the total comes from totalDue. Otherwise rewards
                // are subtracted from the full amount, e.g. 20.00 - 5.00 shows 15.00.
                rtTotal.setText(Utility.formatCurrency(currency, totalDue));
            } else {
                rtTotal.setText(Utility.formatCurrency(currency, totalAmount - rewardsAmount));
            }
            // Confirmation & NCG cash value
            paymentConfirmationLinear.setAlpha(0.5f);
            chkConfirm.setEnabled(false);
            txtConfirm.setEnabled(false);
            btnConfirm.setClickable(false);
            btnConfirm.setEnabled(false);
            etNcgCashValue.setClickable(false);
            etNcgCashValue.setEnabled(false);
            etNcgCashValue.clearFocus();
            // NCG Cash Info.
            imgInfoCoupons.setClickable(false);
            imgInfoCoupons.setEnabled(false);
            imgInfoAppCash.setClickable(false);
            imgInfoAppCash.setEnabled(false);
            // NCG Cash Arrow
            arrowCouponsImg.setClickable(false);
            arrowCouponsImg.setEnabled(false);
            arrowAppCashImg.setClickable(false);
            arrowAppCashImg.setEnabled(false);
            // Button States
            this.enableDisablePaymentButtons(false);
            enableDisableSpinners(false);
            // Disable mercury.
            this.rtMercuryName.setEnabled(false);
            this.rtMercuryName.setClickable(false);
            this.rtMercuryEmail.setEnabled(false);
            this.rtMercuryEmail.setClickable(false);
            this.rtMercuryEmailConfirm.setEnabled(false);
            this.rtMercuryEmailConfirm.setClickable(false);
            this.rtMercuryZip.setEnabled(false);
            this.rtMercuryZip.setClickable(false);
            // Purchase tickets.
            btnPurchaseTickets.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!Utility.isSaveCreditCardAllowed()) {
                        purchase();
                    } else {
                        // With no saved cards, the new-card form is the only path, so validation
                        // goes straight to purchase().
                        if (listCreditCards == null || listCreditCards.isEmpty()) {
                            purchase();
                        } else {
                            // The saved-card list is open: a card must be chosen and a valid email
                            // given. The payment is then confirmed with the stored token instead
                            // of card details.
                            if (storedCreditCardsCardViewLayout.getVisibility() == View.VISIBLE && creditCardsListLinear.getVisibility() == View.VISIBLE) {
                                if (creditCardSelected == null) {
                                    Utility.showToast(getString(R.string.require_select_card));
                                    return;
                                } else if (emailTxt.getText().toString().isEmpty()) {
                                    Utility.showToast(getString(R.string.required_email));
                                    return;
                                } else if (!FieldsValidators.isEmailValid(emailTxt.getText().toString())) {
                                    Utility.showToast(getString(R.string.invalid_email));
                                    return;
                                }
                                HashMap<String, String> pos_data = new HashMap<>();
                                pos_data.put("email", emailTxt.getText().toString());
                                pos_data.put("payment_token_id", creditCardSelected.getPayment_token_id());
                                pos_data.put("provider", "heartland");
                                BookEventConfirmationRequest bookConfirmation = new BookEventConfirmationRequest();
                                if (StorageManager.getInstance().isLoggedIn()) {
                                    bookConfirmation.setApp_user_id(String.valueOf(StorageManager.getInstance().getUserData().getApp_user_id()));
                                } else {
                                    // Guests are sent with app user id -1.
                                    bookConfirmation.setApp_user_id(String.valueOf(-1));
                                }
                                bookConfirmation.setBooking_id(bookingIdLocal);
                                bookConfirmation.setApproved("1");
                                bookConfirmation.setTransaction_id(transactionID);
                                bookConfirmation.setPos_data(pos_data);
                                paymentFragmentPresenter.bookEventConfirmation(bookConfirmation);
                                ((MainActivity) getActivity()).enableDisableScreenTouch(false);
                                // The hold timer stops as soon as payment is submitted.
                                if (countDownTimer != null) {
                                    countDownTimer.cancel();
                                }
                            } else if (arrowNewCardTitleLayout.getVisibility() == View.VISIBLE && newCreditCardFormLinear.getVisibility() == View.VISIBLE) {
                                purchase();
                            } else if (storedCreditCardsCardViewLayout.getVisibility() == View.VISIBLE && creditCardsListLinear.getVisibility() == View.GONE && arrowNewCardTitleLayout.getVisibility() == View.VISIBLE && newCreditCardFormLinear.getVisibility() == View.GONE) {
                                Utility.showToast(getString(R.string.require_select_card_or_enter));
                            } else {
                                purchase();
                            }
                        }
                    }
                }
            });
            // Expiry
            txtPaymentCounter.setVisibility(View.VISIBLE);
            final MonthYearPickerDialog pd = new MonthYearPickerDialog();
            pd.setListener(new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // The picker's month is stored and shown unchanged, so the text can be parsed
                    // back into the same values when the field is tapped again.
                    pd.setMonth(monthOfYear);
                    pd.setYear(year);
                    rtExpires.setText(monthOfYear + "/" + year);
                }
            });
            rtExpires.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Re-open the picker on the previously chosen month and year when the field
                    // already holds "month/year".
                    String[] expiresSplit = ((TextView) v).getText().toString().split("/");
                    if (expiresSplit.length == 2) {
                        int expiresM = Integer.valueOf(expiresSplit[0]);
                        int expiresY = Integer.valueOf(expiresSplit[1]);
                        pd.setMonth(expiresM);
                        pd.setYear(expiresY);
                    }
                    pd.show(getFragmentManager(), "MonthYearPickerDialog");
                }
            });
            // Stored Credit Card Details Linear Show
            creditCardDetailsLinear.setVisibility(View.VISIBLE);
            txtPaymentCounter.setVisibility(View.GONE);
            // Separately booked concessions resume from the remaining counter value that
            // purchase() cached before the timer was cancelled. 360000 is the starting value when
            // nothing is cached or for a fresh booking.
            if (!isSeparatedConcessions) {
                runCounter(360000);
            } else {
                if (LocalCacheData.getInstance().getRemainCounterValue() > 0) {
                    runCounter(LocalCacheData.getInstance().getRemainCounterValue());
                } else {
                    runCounter(360000);
                }
            }
            // Posted so the scroll runs after layout, when the content height includes the
            // sections just made visible.
            scroll_main.post(new Runnable() {
                @Override
                public void run() {
                    scroll_main.fullScroll(View.FOCUS_DOWN);
                }
            });
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "setPayRetrieverView error:  ", e);
        }
    }

    /**
     * Validates the card form and, if every check passes, stops the timer and sends the payment
     * for the selected method. Each failed check shows a toast and disables the payment buttons.
     */
    private void purchase() {
        try {
            String name = rtName.getText().toString();
            String email = rtEmail.getText().toString();
            String emailConfirm = rtEmailConfirm.getText().toString();
            String cardNumber = rtCardNumber.getText().toString();
            String expires = rtExpires.getText().toString();
            String cvv = rtCvv.getText().toString();
            String zip = rtZip.getText().toString();
            // Split the expiry
            String[] expiresSplit = expires.split("/");
            if (expiresSplit.length == 2) {
                expiresMonth = Integer.valueOf(expiresSplit[0]);
                expiresYear = Integer.valueOf(expiresSplit[1]);
            }
            if (name.length() == 0 || cardNumber.length() == 0 || expires.length() == 0 || cvv.length() == 0 || zip.length() == 0) {
                Utility.showToast(getString(R.string.all_mandatory));
                enableDisablePaymentButtons(false);
            } else if (!FieldsValidators.isEmailValid(email)) {
                Utility.showToast(getString(R.string.invalid_email));
                enableDisablePaymentButtons(false);
            } else if (!StorageManager.getInstance().isLoggedIn() && !FieldsValidators.areEmailsSame(email, emailConfirm)) {
                Utility.showToast(getString(R.string.emails_dont_match));
                enableDisablePaymentButtons(false);
            } else if (expires.length() < 6 || expiresMonth == 0 || expiresYear == 0) {
                Utility.showToast(getString(R.string.invalid_credit_card_expire));
                enableDisablePaymentButtons(false);
            } else if (cardNumber.length() < 13 || cardNumber.length() > 19) {
                Utility.showToast(getString(R.string.invalid_credit_card));
                enableDisablePaymentButtons(false);
            } else if (cvv.length() < 3 || cvv.length() > 3 && cvv.length() != 4) {
                Utility.showToast(getString(R.string.invalid_ccv));
                enableDisablePaymentButtons(false);
            } else if (zip.length() > 9) {
                Utility.showToast(getString(R.string.invalid_zip));
                enableDisablePaymentButtons(false);
            } else {
                // Cache the time left before cancelling the timer, so a later separated-concession
                // payment screen can resume from it.
                LocalCacheData.getInstance().setRemainCounterValue(timeCounterLeft);
                if (countDownTimer != null)
                    countDownTimer.cancel();
                // Each provider builds its own request type, but all of them send the booking id,
                // approved "1" and the app user id, which is -1 for guests.
                if (selectedPayMethod == AppData.PAYMETHOD.RETRIEVER) {
                    HLCard card = new HLCard();
                    card.setNumber(cardNumber);
                    card.setExpMonth(expiresMonth);
                    card.setExpYear(expiresYear);
                    card.setCvv(cvv);
                    // The card type is read from the card before it is handed to the presenter.
                    cardType = card.getCardType();
                    paymentFragmentPresenter.purchaseTicketsClick(selectedPayMethod, heartlandPublicKey, card);
                    ((MainActivity) getActivity()).enableDisableScreenTouch(false);
                } else if (selectedPayMethod == AppData.PAYMETHOD.EWAY) {
                    try {
                        EncryptedData encryptedData = new EncryptedData();
                        EWayPayment ePayment = new EWayPayment();
                        HashMap<String, Object> encryptRequest = new HashMap<>();
                        HashMap<String, String> pos_data = new HashMap<>();
                        ArrayList<NVPair> itemsList = new ArrayList<>();
                        // Only the card number and CVN are encrypted through the eWAY SDK. The
                        // expiry, name, email and zip are sent as plain values.
                        itemsList.add(new NVPair("Card", cardNumber));
                        itemsList.add(new NVPair("CVN", cvv));
                        // Get encrypted card details
                        try {
                            RapidAPI.PublicAPIKey = ewayPublicKey;
                            RapidAPI.RapidEndpoint = "https://api.sandbox.ewaypayments.com/";
                            // RapidAPI.encryptValues makes a network call on the calling thread.
                            // This policy lets it run without StrictMode stopping it.
                            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                            StrictMode.setThreadPolicy(policy);
                            EncryptItemsResponse encryptFetch = RapidAPI.encryptValues(itemsList);
                            if (encryptFetch.getErrors() == null) {
                                // Encrypted values are keyed by item name, "Card" and "CVN", and
                                // read back under those names below.
                                for (NVPair nvPair : encryptFetch.getItems()) {
                                    encryptRequest.put(nvPair.getName(), nvPair.getValue());
                                }
                            } else {
                                Utility.showToast("EWay payment provider unavailable at the moment.");
                                LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).addRequestInfo(2, TAG, "EWayAsycTask error:  ", this.errorHandler(RapidAPI.userMessage(Locale.getDefault().getLanguage(), encryptFetch.getErrors()).getErrorMessages()));
                            }
                        } catch (IOException | RapidConfigurationException e) {
                            e.printStackTrace();
                            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "EWayAsycTask error:  ", e);
                        }
                        encryptedData.setCard((String) encryptRequest.get("Card"));
                        encryptedData.setCVN((String) encryptRequest.get("CVN"));
                        encryptedData.setExpiry_month(String.valueOf(expiresMonth));
                        encryptedData.setExpiry_year(String.valueOf(expiresYear));
                        pos_data.put("encrypted_data", new Gson().toJson(encryptedData));
                        pos_data.put("zip", rtZip.getText().toString());
                        pos_data.put("email", rtEmail.getText().toString());
                        pos_data.put("name", rtName.getText().toString());
                        if (StorageManager.getInstance().isLoggedIn()) {
                            ePayment.setApp_user_id(String.valueOf(StorageManager.getInstance().getUserData().getApp_user_id()));
                        } else {
                            ePayment.setApp_user_id(String.valueOf(-1));
                        }
                        ePayment.setBooking_id(bookingIdLocal);
                        ePayment.setApproved("1");
                        ePayment.setPos_data(pos_data);
                        paymentFragmentPresenter.bookEventConfirmation(ePayment);
                        ((MainActivity) getActivity()).enableDisableScreenTouch(false);
                    } catch (Exception ex) {
                        LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "EWayAsycTask error:  ", ex);
                    }
                } else if (selectedPayMethod == AppData.PAYMETHOD.PAYSAFE) {
                    PaysafePayment pPayment = new PaysafePayment();
                    HashMap<String, String> posData = new HashMap<>();
                    String cardDetails = null;
                    // Holder name, number and expiry are put into one JSON object, encrypted with
                    // the Paysafe key, and sent Base64-encoded as the "card" value.
                    JSONObject cardDetailsJson = new JSONObject();
                    cardDetailsJson.put("holderName", name);
                    cardDetailsJson.put("cardNum", cardNumber);
                    JSONObject cardExpiry = new JSONObject();
                    cardExpiry.put("month", String.valueOf(expiresMonth));
                    cardExpiry.put("year", String.valueOf(expiresYear));
                    cardDetailsJson.put("cardExpiry", cardExpiry);
                    if (Utility.encrypt(String.valueOf(cardDetailsJson), paysafePublicKey) != null)
                        cardDetails = Base64.encodeToString(Utility.encrypt(String.valueOf(cardDetailsJson), paysafePublicKey), Base64.DEFAULT);
                    // When encryption returns null, no request is sent and the user is told the
                    // data is invalid.
                    if (cardDetails != null && !cardDetails.isEmpty()) {
                        posData.put("card", cardDetails);
                        posData.put("email", rtEmail.getText().toString());
                        posData.put("name", rtName.getText().toString());
                        posData.put("zip", rtZip.getText().toString());
                        if (StorageManager.getInstance().isLoggedIn()) {
                            pPayment.setApp_user_id(String.valueOf(StorageManager.getInstance().getUserData().getApp_user_id()));
                        } else {
                            pPayment.setApp_user_id(String.valueOf(-1));
                        }
                        pPayment.setBooking_id(bookingIdLocal);
                        pPayment.setApproved("1");
                        pPayment.setPos_data(posData);
                        paymentFragmentPresenter.bookEventConfirmation(pPayment);
                        ((MainActivity) getActivity()).enableDisableScreenTouch(false);
                    } else {
                        Utility.showToast("Invalid data.");
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "purchase error:  ", e);
        }
    }
}
