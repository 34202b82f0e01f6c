package com.mitevel.intensify.fragments.payment;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.Unbinder;
import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.activity.main.MainActivity;
import com.mitevel.intensify.cache.LocalCacheData;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.fragments.base.RootFragment;
import com.mitevel.intensify.interfaces.IOnBackPressed;
import com.mitevel.intensify.managers.ActionBarManager;
import com.mitevel.intensify.managers.CommonActionsManager;
import com.mitevel.intensify.managers.DialogManager;
import com.mitevel.intensify.managers.ProgressBarManager;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.booking.BookEventConfirmationRequest;
import com.mitevel.intensify.model.booking.BookedData;
import com.mitevel.intensify.model.hall.CouponSpinnersHolder;
import com.mitevel.intensify.utils.LogUtil;
import com.mitevel.intensify.utils.Utility;
import java.util.ArrayList;
import java.util.List;

/**
 * Payment step of a booking. It builds one button per cached payment option, keeps the chosen
 * method and totals, and handles session expiry when the app returns from the background.
 */
public class PaymentFragment extends RootFragment implements
        PaymentFragmentPresenter.View, IOnBackPressed {

    public static final String TAG;

    @BindView(R.id.loader_bar)
    ProgressBar loader_bar;
    @BindView(R.id.saveCardHolder)
    LinearLayout saveCardHolder;
    @BindView(R.id.etNcgCashValue)
    EditText etNcgCashValue;
    @BindView(R.id.btnConfirm)
    TextView btnConfirm;
    @BindView(R.id.txtConfirm)
    TextView txtConfirm;
    @BindView(R.id.payment_options_buttons_holder)
    LinearLayout payment_options_buttons_holder;
    CountDownTimer countDownTimer;
    /**
     * These statics outlive any single fragment instance. resetCompleteFormWithTickets zeroes
     * totalAmount and totalDue, but it leaves bookedDataLocal and selectedPayMethod as they were.
     */
    public static BookedData bookedDataLocal;
    public static float totalAmount;
    float totalPointsAmount = 0.00f;
    float totalTax = 0.00f;
    float totalAmountInitValue = 0.00f;
    float totalPointsAmountInitValue = 0.00f;
    float totalTaxInitValue = 0.00f;
    float totalFeeInitValue = 0.00f;
    float rewardsAmount = 0.00f;
    float totalFee = 0.00f;
    public static float totalDue;
    public static AppData.PAYMETHOD selectedPayMethod;
    private PaymentFragmentPresenter paymentFragmentPresenter;
    private CouponsListAdapter couponsListAdapter;
    private ProgressBarManager mConnectionProgressDialog;
    private AppData.PAYMENT_TYPES selectedPayMethodLocal;
    private String bookingIdLocal;
    private String transactionID;
    private boolean wasExpiredSession = false;
    private boolean appWasInBackground = false;
    View clickedViewPayment = null;
    private List<ImageView> paymentButtonsList = null;
    private boolean firstPaymentButtonInitialized = false;
    private CancellationPaymentPurchaseReceiver cancellationPaymentPurchaseReceiver;
    private String termsUrl = null;
    private String moneyNam = null;
    private RelativeLayout relativeLayoutFee = null;
    private TextView labelCounterHolder = null;

    private Unbinder unbinder;
    private LayoutInflater layoutInflate;

    private boolean isAppCashActive = false;

    private void generatePaymentButtons() {
        try {
            // The holder and the button list are rebuilt from scratch on every call, so buttons
            // are never duplicated.
            payment_options_buttons_holder.removeAllViews();
            payment_options_buttons_holder.invalidate();
            paymentButtonsList = new ArrayList<>();
            List<String> paymentOptions = LocalCacheData.getInstance().checkPaymentOptions();
            // With no options, no buttons are added and the holder's visibility is left unchanged.
            if (!paymentOptions.isEmpty()) {
                for (String paymentType : paymentOptions) {
                    // The button is inflated without a parent and attached to the holder below.
                    View buttonView = layoutInflate.inflate(R.layout.payment_image_button, null);
                    ImageView paymentImage = (ImageView) buttonView.findViewById(R.id.paymentBtnImg);
                    if (AppData.PAYMENT_TYPES.PAY_EWAY.value().equalsIgnoreCase(paymentType)) {
                        paymentImage.setImageResource(R.drawable.eway_pay);
                    } else if (AppData.PAYMENT_TYPES.PAY_MERCURY.value().equalsIgnoreCase(paymentType)) {
                        paymentImage.setImageResource(R.drawable.vantiv_pay);
                    } else if (AppData.PAYMENT_TYPES.PAY_SAFE.value().equalsIgnoreCase(paymentType)) {
                        paymentImage.setImageResource(R.drawable.paysafe_pay);
                    } else if (AppData.PAYMENT_TYPES.PAY_RETRIEVER.value().equalsIgnoreCase(paymentType)) {
                        paymentImage.setImageResource(R.drawable.heartland_pay);
                    } else if (AppData.PAYMENT_TYPES.PAY_MSU.value().equalsIgnoreCase(paymentType)) {
                        paymentImage.setImageResource(R.drawable.msu_pay);
                    } else if (AppData.PAYMENT_TYPES.PAY_POINTS.value().equalsIgnoreCase(paymentType)) {
                        // PAY_POINTS shares the heartland_pay drawable with PAY_RETRIEVER.
                        paymentImage.setImageResource(R.drawable.heartland_pay);
                    } else if (AppData.PAYMENT_TYPES.RESERVATION_BTN.value().equalsIgnoreCase(paymentType)) {
                        paymentImage.setImageResource(R.drawable.reserve_pay);
                    }
                    // The tag holds the raw option string, which the click handler maps back to a
                    // payment type with a case-insensitive match. An unmatched string shows no
                    // image and selects nothing.
                    paymentImage.setTag(paymentType);
                    paymentImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clickedViewPayment) {
                            // The method is chosen before the convenience fee is added, so the fee
                            // is computed for the newly chosen method.
                            clickOnPaymentButton(clickedViewPayment.getTag().toString());
                            addConvenienceFee();
                            // The parameter shadows the field, so the field is reached through
                            // PaymentFragment.this. The previous selection is unpressed before the
                            // new one is marked.
                            if (PaymentFragment.this.clickedViewPayment == null) {
                                clickedViewPayment.setPressed(true);
                                clickedViewPayment.setSelected(true);
                                PaymentFragment.this.clickedViewPayment = clickedViewPayment;
                            } else {
                                PaymentFragment.this.clickedViewPayment.setPressed(false);
                                PaymentFragment.this.clickedViewPayment.setSelected(false);
                                clickedViewPayment.setPressed(true);
                                clickedViewPayment.setSelected(true);
                                PaymentFragment.this.clickedViewPayment = clickedViewPayment;
                            }
                        }
                    });
                    payment_options_buttons_holder.addView(buttonView);
                    paymentButtonsList.add(paymentImage);
                    // Only the first option is auto-clicked, so a payment method is always
                    // selected once any option exists. The flag is cleared in
                    // resetCompleteFormWithTickets, so the next rebuilt view auto-selects again.
                    if (!firstPaymentButtonInitialized) {
                        // This click runs clickOnPaymentButton, which writes to the static
                        // bookedDataLocal, so bookedDataLocal must be set before this method runs.
                        // If it is null, the exception is caught and logged, and the button loop
                        // stops at that point.
                        paymentImage.performClick();
                        firstPaymentButtonInitialized = true;
                    }
                }
                payment_options_buttons_holder.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2,
                    PaymentFragment.TAG, "checkPaymentOptions ", e);
        }
    }

    /**
     * The holder is toggled only when at least one button exists. Disabled buttons are dimmed to
     * half opacity.
     */
    private void enableDisablePaymentButtons(boolean isEnabled) {
        try {
            if (paymentButtonsList != null && !paymentButtonsList.isEmpty()) {
                for (ImageView view : paymentButtonsList) {
                    view.setEnabled(isEnabled);
                    view.setClickable(isEnabled);
                    view.setFocusable(isEnabled);
                    view.setAlpha(isEnabled ? 1.0f : 0.5f);
                    payment_options_buttons_holder.setClickable(isEnabled);
                    payment_options_buttons_holder.setEnabled(isEnabled);
                    payment_options_buttons_holder.setFocusable(isEnabled);
                    payment_options_buttons_holder.setAlpha(isEnabled ? 1.0f : 0.5f);
                }
            }
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2,
                    PaymentFragment.TAG, "enableDisablePaymentButtons ", e);
        }
    }

    private void changeTermsConditions(boolean isAppCash) {
        try {
            if (isAppCash) {
                btnConfirm.setText(IntensifyApp.getInstance().getContextLocal().getString(R.string.confirm_payment));
                // The app-cash terms text is replaced only when both moneyNam and termsUrl are
                // set. Otherwise the previous text stays, even though the button label changes.
                if (moneyNam != null && termsUrl != null) {
                    txtConfirm.setText(Html.fromHtml(String.format(getString(R.string.terms_conditions_app_cash),
                            termsUrl)));
                    txtConfirm.setMovementMethod(LinkMovementMethod.getInstance());
                }
            } else {
                btnConfirm.setText(IntensifyApp.getInstance().getContextLocal().getString(R.string.proceed_with_payment));
                txtConfirm.setText(Html.fromHtml(String.format(getString(R.string.terms_conditions), termsUrl)));
                txtConfirm.setMovementMethod(LinkMovementMethod.getInstance());
            }
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2,
                    PaymentFragment.TAG, "changeTermsConditions ", e);
        }
    }

    /**
     * Coupon spinners are toggled together with the payment buttons while a payment is in
     * progress.
     */
    private void enableDisableSpinners(boolean isEnable) {
        try {
            if (couponsListAdapter != null && couponsListAdapter.getCouponSpinnersHolders() != null) {
                for (CouponSpinnersHolder couponSpinnersHolder : couponsListAdapter.getCouponSpinnersHolders()) {
                    Spinner spinnerView = couponSpinnersHolder.getSpinner();
                    spinnerView.setEnabled(isEnable);
                    spinnerView.setClickable(isEnable);
                }
            }
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2,
                    PaymentFragment.TAG, "enableDisableSpinners ", e);
        }
    }

    /**
     * Each branch keeps the static selectedPayMethod, the local PAYMENT_TYPES value and
     * bookedDataLocal in step, then switches the form. A tag that matches no branch changes
     * nothing.
     */
    private void clickOnPaymentButton(String tagPaymentOption) {
        try {
            if (AppData.PAYMENT_TYPES.PAY_EWAY.value().equalsIgnoreCase(tagPaymentOption)) {
                selectedPayMethod = AppData.PAYMETHOD.EWAY;
                selectedPayMethodLocal = AppData.PAYMENT_TYPES.PAY_EWAY;
                bookedDataLocal.setSelectedPaymentType(selectedPayMethod);
                setPaymentForm(AppData.PAYMENT_TYPES.PAY_EWAY.value());
                // Only eWAY hides the save-card row. The other branches leave its visibility as it
                // was.
                saveCardHolder.setVisibility(View.GONE);
                // The card terms text replaces the app-cash text only while app cash is inactive.
                if (!isAppCashActive) {
                    changeTermsConditions(false);
                }
            } else if (AppData.PAYMENT_TYPES.PAY_RETRIEVER.value().equalsIgnoreCase(tagPaymentOption)) {
                selectedPayMethod = AppData.PAYMETHOD.RETRIEVER;
                selectedPayMethodLocal = AppData.PAYMENT_TYPES.PAY_RETRIEVER;
                bookedDataLocal.setSelectedPaymentType(selectedPayMethod);
                setPaymentForm(AppData.PAYMENT_TYPES.PAY_RETRIEVER.value());
                if (!isAppCashActive) {
                    changeTermsConditions(false);
                }
            } else if (AppData.PAYMENT_TYPES.PAY_MERCURY.value().equalsIgnoreCase(tagPaymentOption)) {
                selectedPayMethod = AppData.PAYMETHOD.MERCURY;
                selectedPayMethodLocal = AppData.PAYMENT_TYPES.PAY_MERCURY;
                bookedDataLocal.setSelectedPaymentType(selectedPayMethod);
                setPaymentForm(AppData.PAYMENT_TYPES.PAY_MERCURY.value());
                if (!isAppCashActive) {
                    changeTermsConditions(false);
                }
            } else if (AppData.PAYMENT_TYPES.PAY_MSU.value().equalsIgnoreCase(tagPaymentOption)) {
                selectedPayMethod = AppData.PAYMETHOD.MSU;
                selectedPayMethodLocal = AppData.PAYMENT_TYPES.PAY_MSU;
                bookedDataLocal.setSelectedPaymentType(AppData.PAYMETHOD.MSU);
                setPaymentForm(AppData.PAYMENT_TYPES.PAY_MSU.value());
                if (!isAppCashActive) {
                    changeTermsConditions(false);
                }
            } else if (AppData.PAYMENT_TYPES.PAY_SAFE.value().equalsIgnoreCase(tagPaymentOption)) {
                selectedPayMethod = AppData.PAYMETHOD.PAYSAFE;
                selectedPayMethodLocal = AppData.PAYMENT_TYPES.PAY_SAFE;
                bookedDataLocal.setSelectedPaymentType(AppData.PAYMETHOD.PAYSAFE);
                setPaymentForm(AppData.PAYMENT_TYPES.PAY_SAFE.value());
                if (!isAppCashActive) {
                    changeTermsConditions(false);
                }
            } else if (AppData.PAYMENT_TYPES.PAY_POINTS.value().equalsIgnoreCase(tagPaymentOption)) {
                selectedPayMethod = AppData.PAYMETHOD.POINTS;
                selectedPayMethodLocal = AppData.PAYMENT_TYPES.PAY_POINTS;
                bookedDataLocal.setSelectedPaymentType(selectedPayMethod);
                setPaymentForm(AppData.PAYMENT_TYPES.PAY_POINTS.value());
                if (!isAppCashActive) {
                    changeTermsConditions(false);
                }
            } else if (AppData.PAYMENT_TYPES.RESERVATION_BTN.value().equalsIgnoreCase(tagPaymentOption)) {
                selectedPayMethod = AppData.PAYMETHOD.RESERVATION;
                selectedPayMethodLocal = AppData.PAYMENT_TYPES.RESERVATION_BTN;
                bookedDataLocal.setSelectedPaymentType(selectedPayMethod);
                setPaymentForm(AppData.PAYMENT_TYPES.RESERVATION_BTN.value());
                // The reservation branch changes only the button text and leaves the terms text as
                // it was.
                btnConfirm.setText(IntensifyApp.getInstance().getContextLocal().getString(R.string.confirm));
            }
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2,
                    PaymentFragment.TAG,
                    "clickOnPaymentButton ", e);
        }
    }

    /**
     * Only PAY_MERCURY turns the Mercury form on. Every other known type turns it off, and an
     * unknown tag leaves it as it is.
     */
    private void setPaymentForm(String tagPaymentOption) {
        try {
            if (AppData.PAYMENT_TYPES.PAY_EWAY.value().equalsIgnoreCase(tagPaymentOption)) {
                setMercuryPayment(false);
            } else if (AppData.PAYMENT_TYPES.PAY_RETRIEVER.value().equalsIgnoreCase(tagPaymentOption)) {
                setMercuryPayment(false);
            } else if (AppData.PAYMENT_TYPES.PAY_MERCURY.value().equalsIgnoreCase(tagPaymentOption)) {
                setMercuryPayment(true);
            } else if (AppData.PAYMENT_TYPES.PAY_MSU.value().equalsIgnoreCase(tagPaymentOption)) {
                setMercuryPayment(false);
            } else if (AppData.PAYMENT_TYPES.PAY_SAFE.value().equalsIgnoreCase(tagPaymentOption)) {
                setMercuryPayment(false);
            } else if (AppData.PAYMENT_TYPES.PAY_POINTS.value().equalsIgnoreCase(tagPaymentOption)) {
                setMercuryPayment(false);
            } else if (AppData.PAYMENT_TYPES.RESERVATION_BTN.value().equalsIgnoreCase(tagPaymentOption)) {
                setMercuryPayment(false);
            }
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2,
                    PaymentFragment.TAG,
                    "setPaymentForm ", e);
        }
    }

    private void formatAppCashValue() {
        try {
            // Pads the entered value to two decimal places
            String etValue = etNcgCashValue != null ? etNcgCashValue.getText().toString() : "";
            if (!etValue.isEmpty()) {
                if (etValue.contains(".")) {
                    // String.split drops trailing empty strings, so "5." gives one part and
                    // becomes "5.00". ".5" gives ["", "5"] and becomes ".50". "5.5" becomes
                    // "5.50". "5.55" and "5.555" are left unchanged, because nothing is truncated.
                    String[] split = etValue.split("\\.");
                    if (split.length == 1) {
                        etNcgCashValue.setText(etValue + "00");
                    } else if (split.length == 2) {
                        if (split[1] != null && split[1].length() == 1) {
                            etNcgCashValue.setText(etValue + "0");
                        }
                    } else {
                        etNcgCashValue.setText(etValue + "00");
                    }
                } else {
                    // A value without a dot gets ".00" appended, so "5" becomes "5.00".
                    etNcgCashValue.setText(etValue + ".00");
                }
            } else {
                if (etNcgCashValue != null && !etValue.isEmpty()) {
                    etNcgCashValue.setText(null);
                }
            }
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2,
                    PaymentFragment.TAG,
                    "formatAppCashValue ", e);
        }
    }

    @Override
    public void showProgressDialog(String msg) {
        // A null or empty message shows the inline loader bar. Any other message goes to the
        // progress dialog, if one exists.
        if (msg == null || msg.isEmpty()) {
            if (loader_bar.getVisibility() == View.GONE || loader_bar.getVisibility() == View.INVISIBLE) {
                loader_bar.setVisibility(View.VISIBLE);
            }
        } else {
            if (mConnectionProgressDialog != null) {
                mConnectionProgressDialog.displayProgressDialogMessage(msg);
            }
        }
    }

    @Override
    public void hideProgressDialog() {
        // Both indicators are hidden, whichever of them was shown.
        loader_bar.setVisibility(View.GONE);
        if (mConnectionProgressDialog != null) {
            mConnectionProgressDialog.dismissProgressDialog();
        }
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The reset runs before unbind because it clears etNcgCashValue, and ButterKnife's unbind
        // sets the bound view fields back to null.
        super.onDestroyView();
        resetCompleteFormWithTickets();
        unbinder.unbind();

        // The timer and both receivers are released together with the view.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (connectivityReceiver != null) {
            getActivity().unregisterReceiver(connectivityReceiver);
        }
        if (cancellationPaymentPurchaseReceiver != null) {
            getActivity().unregisterReceiver(cancellationPaymentPurchaseReceiver);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // EditText restores its saved text at this point. Clearing it makes the cash field start
        // empty after recreation.
        etNcgCashValue.getText().clear();
    }

    /**
     * This zeroes every total, including the static ones, and clears the fee row reference and the
     * cash field. That way a later view starts from a blank form and auto-selects its first option
     * again.
     */
    private void resetCompleteFormWithTickets() {
        try {
            firstPaymentButtonInitialized = false;
            relativeLayoutFee = null;
            totalAmount = 0.00f;
            totalPointsAmount = 0.00f;
            totalTax = 0.00f;
            totalAmountInitValue = 0.00f;
            totalPointsAmountInitValue = 0.00f;
            totalTaxInitValue = 0.00f;
            totalFeeInitValue = 0.00f;
            rewardsAmount = 0.00f;
            totalFee = 0.00f;
            totalDue = 0.00f;
            etNcgCashValue.getText().clear();
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2,
                    PaymentFragment.TAG,
                    "resetCompleteFormWithTickets error:  ", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBarManager.getInstance(getActivity()).setHome();
        // The payment flow is marked active here only when concessions are disabled.
        if (Utility.isConcessionsEnabled()) {
            ((MainActivity) getActivity()).setToolbarColor(isSeparatedConcessions ? false : true, true);
        } else {
            ((MainActivity) getActivity()).setToolbarColor(true, true);
            LocalCacheData.setFlowPaymentActive(true);
        }

        if (getActivity() != null) {

            //set location name as toolbar title
            ((MainActivity) getActivity()).setTitleToolbar(StorageManager.getInstance().getSelectedLocation() != null
                    ? StorageManager.getInstance().getSelectedLocation().getLocation_name()
                    : getString(R.string.app_name), false);
        }


        // appWasInBackground is set only in onPause, so the expiry check is skipped on the first
        // resume and runs only after the fragment was paused.
        if (appWasInBackground) {
            if (wasExpiredSession) {
                // Any open question dialog is dismissed first. The expiry alert is skipped if
                // another alert is already visible, so alerts do not stack.
                DialogManager.getInstance(getActivity()).dismissShowQuestionDialog();
                LocalCacheData.setFlowPaymentActive(false);
                // The concessions flow is cleared only when concessions run as a separate flow.
                if (isSeparatedConcessions) {
                    LocalCacheData.setFlowConcessionsActive(false);
                }
                if (!DialogManager.getInstance(getActivity()).isDialogAlertVisible()) {
                    DialogManager.getInstance(
                            getActivity()).alertDialog(
                            getString(R.string.time_expired_details),
                            new DialogManager.baseButtonsCallback() {
                                @Override
                                public void positiveClick() {
                                    if (labelCounterHolder != null) {
                                        labelCounterHolder.setVisibility(View.GONE);
                                    }
                                    // For the non-billet API, the booking is reported back with
                                    // approved "0". Guests are sent app_user_id "-1". The
                                    // transaction id is sent only when it is non-empty.
                                    if (!Utility.isBilletApi()) {
                                        BookEventConfirmationRequest bookEventConfirmationRequest = new BookEventConfirmationRequest();
                                        if (StorageManager.getInstance().isLoggedIn()) {
                                            bookEventConfirmationRequest
                                                    .setApp_user_id(String.valueOf(StorageManager
                                                            .getInstance()
                                                            .getUserData()
                                                            .getApp_user_id()));
                                        } else {
                                            bookEventConfirmationRequest
                                                    .setApp_user_id("-1");
                                        }
                                        bookEventConfirmationRequest.setBooking_id(bookingIdLocal);
                                        bookEventConfirmationRequest.setApproved("0");
                                        if (transactionID != null && !transactionID.isEmpty()) {
                                            bookEventConfirmationRequest.setTransaction_id(transactionID);
                                        }
                                        paymentFragmentPresenter.bookEventConfirmation(bookEventConfirmationRequest);
                                    } else {
                                        // For the billet API no request is sent. The payment flow
                                        // is cleared, the profile is refreshed for logged-in
                                        // users, and the fragment leaves the back stack.
                                        LocalCacheData.setFlowPaymentActive(false);
                                        if (StorageManager.getInstance().isLoggedIn()) {
                                            CommonActionsManager.getInstance().refreshUserProfileData(getActivity());
                                        }

                                        getFragmentManager().popBackStack();
                                    }
                                }

                                // Dismissing the alert without the positive action leaves the
                                // booking untouched.
                                @Override
                                public void negativeClick() {
                                }
                            }
                    );
                }
            }
            // The flag is cleared whether or not the session expired, so each pause allows at most
            // one check.
            appWasInBackground = false;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        appWasInBackground = true;
    }


}
