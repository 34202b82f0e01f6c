package com.mitevel.intensify.fragments.payment;

import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import butterknife.BindView;
import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.cache.LocalCacheData;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.fragments.base.RootFragment;
import com.mitevel.intensify.interfaces.IOnBackPressed;
import com.mitevel.intensify.managers.DialogManager;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.booking.BookedData;
import com.mitevel.intensify.model.hall.PayMethodFee;
import com.mitevel.intensify.utils.LogUtil;
import com.mitevel.intensify.utils.Utility;
import com.rw.keyboardlistener.KeyboardUtils;
import java.text.DecimalFormat;
import java.util.List;

/**
 * Payment screen that works out fees, rewards and app cash redemption. Pay method, total due and
 * booking data are static fields shared by every instance.
 */
public class PaymentFragment extends RootFragment implements PaymentFragmentPresenter.View, IOnBackPressed {

    public static final String TAG;

    /**
     * Selected pay method
     */
    public static AppData.PAYMETHOD selectedPayMethod;

    public static float totalDue;

    private static DecimalFormat df;
    public static BookedData bookedDataLocal;
    @BindView(R.id.appCashLayout)
    LinearLayout appCashLayout;
    @BindView(R.id.appCashLayoutItem)
    CardView appCashLayoutItem;
    @BindView(R.id.arrowAppCashImg)
    ImageView arrowAppCashImg;
    @BindView(R.id.etNcgCashValue)
    EditText etNcgCashValue;
    @BindView(R.id.imgInfoAppCash)
    ImageView imgInfoAppCash;
    @BindView(R.id.payNcgCashTitle)
    TextView payNcgCashTitle;
    @BindView(R.id.ncgCashMainTitle)
    TextView ncgCashMainTitle;
    private boolean isAppCashActive = false;


    /**
     * Total amount to be paid by the users
     */
    public static float totalAmount;
    /**
     * Total amount in points
     */
    float totalPointsAmount = 0;
    /**
     * Tax value
     */
    float totalTax = 0;
    /**
     * Total amount to be paid by the users without taxes
     */
    float totalAmountInitValue = 0;

    /**
     * Initial total amount in points
     */
    float totalPointsAmountInitValue = 0;


    /**
     * Initial convenience fee
     */
    float totalFeeInitValue = 0;

    /**
     * Rewards amount deducted from the total
     */
    float rewardsAmount = 0;
    /**
     * Total Ticket <TIMES> Ticket Fee for the selected pay method
     */
    float totalFee = 0;
    /**
     * All tickets to be purchased
     */
    int ticketNum = 0;

    /**
     * Concession total price
     */
    float priceConcessionsTotal = 0;
    @BindView(R.id.tvRedemption)
    TextView tvRedemption;
    @BindView(R.id.tvTotalDue)
    TextView tvTotalDue;
    @BindView(R.id.seatSpecification)
    TableLayout seatSpecification;
    private TextView txtFeeValue;
    private String currency;
    private AppData.PAYMENT_TYPES selectedPayMethodLocal;
    private String moneyNam = null;
    private RelativeLayout relativeLayoutFee = null;
    private List<PayMethodFee> payMethodFeeList = null;

    private void addAppCashPartLayout() {
        try {
            isAppCashActive = Utility.isMoneyEnabled();
            // The app cash section is shown only to a logged-in user when the money feature is
            // enabled. Otherwise it stays hidden and no listeners are attached.
            if (StorageManager.getInstance().isLoggedIn() && isAppCashActive) {
                appCashLayout.setVisibility(View.VISIBLE);

                arrowAppCashImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Tapping the arrow toggles the app cash card between shown and hidden,
                        // and swaps the arrow icon to match.
                        if (appCashLayoutItem.getVisibility() == View.VISIBLE) {
                            appCashLayoutItem.setVisibility(View.GONE);
                            arrowAppCashImg.setImageResource(R.drawable.arrow_down);
                            ImageViewCompat.setImageTintList(arrowAppCashImg, ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.main_color)));
                        } else {
                            appCashLayoutItem.setVisibility(View.VISIBLE);
                            arrowAppCashImg.setImageResource(R.drawable.arrow_up);
                            ImageViewCompat.setImageTintList(arrowAppCashImg, ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.main_color)));
                        }

                    }
                });

                moneyNam = LocalCacheData.getInstance()
                        .getAppParamValueByCode(AppData.APP_PARAM_NAMES.MONEY_NAME.value());
                payNcgCashTitle.setText(IntensifyApp.getInstance().getContextLocal().getString(R.string.pay_with_ncg, moneyNam));

                ncgCashMainTitle.setText(IntensifyApp.getInstance().getContextLocal().getString(R.string.ncg_cash_title, moneyNam));

                imgInfoAppCash.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This skips opening a second info alert while one is already on screen.
                        if (!DialogManager.getInstance(getActivity()).isDialogAlertVisible()) {
                            DialogManager.getInstance(getActivity())
                                    .alertDialog(Utility.getAppParamsText(AppData.APP_PARAM_NAMES.APP_CASH_INFO.value()), null);
                        }
                    }
                });

                etNcgCashValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (hasFocus) {
                            // The caret is placed at the end of the text on focus, so typing
                            // appends to the existing amount.
                            etNcgCashValue.setSelection(etNcgCashValue.getText().length());
                        }
                    }
                });

                etNcgCashValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if ((actionId == EditorInfo.IME_ACTION_NEXT) && etNcgCashValue.hasFocus()) {
                            formatAppCashValue();
                        }
                        // Returning false lets the default IME handling, such as moving focus,
                        // still run after formatting.
                        return false;
                    }
                });


                // When the soft keyboard is hidden, the entered app cash is formatted, so a value
                // typed without pressing Next is still normalised.
                KeyboardUtils.addKeyboardToggleListener(getActivity(), new KeyboardUtils.SoftKeyboardToggleListener() {
                    @Override
                    public void onToggleSoftKeyboard(boolean isVisible) {
                        if (!isVisible) {
                            formatAppCashValue();
                        }
                    }
                });

                // Keeps the entered app cash within the available balance and the amount due
                etNcgCashValue.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (s.toString().isEmpty()) {
                            tvRedemption.setText("-" + Utility.formatCurrency(currency, 0f));

                            // Values pass through df and are parsed back, so the due amount is
                            // compared at the same precision df prints. This keeps a float
                            // remainder such as 0.0000001 from counting as an amount still due.
                            totalAmount = Float.parseFloat(df.format(totalAmount));

                            // The displayed total due never goes below zero, while totalDue itself
                            // can be negative or zero.
                            tvTotalDue.setText(Utility.formatCurrency(currency, totalAmount - rewardsAmount >= 0 ?
                                    totalAmount - rewardsAmount : 0));
                            totalDue = totalAmount - rewardsAmount;

                            totalDue = Float.parseFloat(df.format(totalDue));

                            // When rewards alone cover the total, the whole purchase is paid with
                            // the app currency. The other payment buttons are disabled and the
                            // terms text switches to the app-cash version.
                            if (totalDue <= 0) {
                                selectedPayMethod = AppData.PAYMETHOD.APP_CURRENCY;
                                bookedDataLocal.setSelectedPaymentType(selectedPayMethod);
                                enableDisablePaymentButtons(false);
                                setMercuryPayment(false);
                                changeTermsConditions(true);
                            } else {
                                enableDisablePaymentButtons(true);
                                changeTermsConditions(false);
                                clickOnPaymentButton(selectedPayMethodLocal.value());
                            }
                        } else {
                            // Calling setText from inside onTextChanged runs this watcher again
                            // with the new text, so every rewrite below is checked once more. A
                            // leading '.' clears the field, which then takes the empty-input
                            // branch.
                            if (etNcgCashValue.getText().charAt(0) == '.') {
                                etNcgCashValue.setText(null);

                            } else {
                                // Input starting "00" loses one zero, so "007" becomes "07". The
                                // next pass through the watcher then turns "07" into "7".
                                if (s.toString().startsWith("00")) {
                                    etNcgCashValue.setText(s.toString().replaceFirst(String.valueOf(s.toString().charAt(1)), ""));
                                    Selection.setSelection(etNcgCashValue.getText(), etNcgCashValue.getText().length());
                                } else {
                                    // A single leading zero is dropped when the next character is
                                    // not a decimal point: "05" becomes "5", but "0.5" stays.
                                    if (s.toString().length() >= 2 && s.toString().charAt(0) == '0' && s.toString().charAt(1) != '.') {
                                        etNcgCashValue.setText(s.toString().replaceFirst(String.valueOf(s.toString().charAt(0)), ""));
                                        Selection.setSelection(etNcgCashValue.getText(), etNcgCashValue.getText().length());
                                    }
                                }

                                // The balance is brought to the same decimals as the displayed
                                // amounts before it is compared with the entry.
                                float availableBalance = Float.parseFloat(Utility.formatValueWithDecimals(Double.parseDouble(StorageManager.getInstance().getUserData().getMoney())));

                                // The entry is capped at the smaller of the balance and the amount
                                // still due. With a balance of 10.00 and 25.50 due, typing 30
                                // gives "10.00". With a balance of 40.00, typing 30 gives "25.50".
                                // If nothing is due after rewards, the field is cleared.
                                if (Float.parseFloat(s.toString()) > availableBalance) {
                                    if (availableBalance < Float.parseFloat(df.format(totalAmount - rewardsAmount))) {
                                        etNcgCashValue.setText(String.format("%.2f", availableBalance >= 0 ? availableBalance : 0f));
                                    } else {
                                        if (Float.parseFloat(df.format(totalAmount - rewardsAmount)) >= 0) {
                                            etNcgCashValue.setText(String.format("%.2f", (totalAmount - rewardsAmount)));
                                        } else {
                                            etNcgCashValue.setText(null);
                                        }
                                    }

                                } else {
                                    if (Float.parseFloat(s.toString()) > Float.parseFloat(df.format(totalAmount - rewardsAmount))) {

                                        if (Float.parseFloat(df.format(totalAmount - rewardsAmount)) >= 0) {
                                            etNcgCashValue.setText(String.format("%.2f", (totalAmount - rewardsAmount)));
                                        } else {
                                            etNcgCashValue.setText(null);
                                        }

                                    }

                                    tvRedemption.setText("-" + Utility.formatCurrency(currency, Float.parseFloat(etNcgCashValue.getText().toString().isEmpty() ? "0" : etNcgCashValue.getText().toString())));
                                    // The due amount is the total minus rewards minus the app cash
                                    // now in the field. An empty field counts as 0.
                                    float due = totalAmount - rewardsAmount - Float.parseFloat(etNcgCashValue.getText().toString().isEmpty() ? "0" : etNcgCashValue.getText().toString());
                                    tvTotalDue.setText(Utility.formatCurrency(currency, due >= 0 ? due : 0));
                                    totalDue = totalAmount - rewardsAmount - Float.parseFloat(etNcgCashValue.getText().toString().isEmpty() ? "0" : etNcgCashValue.getText().toString());

                                    totalDue = Float.parseFloat(df.format(totalDue));

                                    if (totalDue <= 0) {
                                        selectedPayMethod = AppData.PAYMETHOD.APP_CURRENCY;
                                        bookedDataLocal.setSelectedPaymentType(selectedPayMethod);
                                        enableDisablePaymentButtons(false);
                                        setMercuryPayment(false);
                                        changeTermsConditions(true);
                                    } else {
                                        enableDisablePaymentButtons(true);
                                        changeTermsConditions(false);
                                        // Mercury payment was turned off when app cash covered
                                        // everything. It is turned back on only when Mercury is
                                        // the selected method.
                                        if (selectedPayMethod == AppData.PAYMETHOD.MERCURY) {
                                            setMercuryPayment(true);
                                        }
                                        clickOnPaymentButton(selectedPayMethodLocal.value());
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }

                });
            } else {
                appCashLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext())
                    .add(2, TAG, "addAppCashPartLayout ", e);
        }

    }

    /**
     * Used to add convenience fee
     */
    private void addConvenienceFee() {
        try {
            if (payMethodFeeList != null && payMethodFeeList.size() > 0) {
                List<PayMethodFee> payMethodFeeListLocal = payMethodFeeList;
                // With no ticket count, the per-ticket fee is still charged once.
                if (ticketNum == 0) {
                    ticketNum = 1;
                }
                float concessionsTotalFee = 0;
                if (areConcessionsIncluded()) {
                    concessionsTotalFee = bookedDataLocal.getConcessionsData().getConcessions_fee();
                }

                for (int i = 0; i < payMethodFeeListLocal.size(); i++) {
                    // Fees are matched to the selected pay method by name, ignoring case. Totals
                    // are recomputed only for a matching entry.
                    if (payMethodFeeListLocal.get(i).getPay_method().equalsIgnoreCase(selectedPayMethod.value())) {
                        float ticketFee = Float.parseFloat(payMethodFeeListLocal.get(i).getTicket_fee());

                        if (ticketFee > 0 || concessionsTotalFee > 0) {
                            // The fee row is built and added to the seat table only when none
                            // exists or the previous one was hidden. Otherwise the existing value
                            // view is updated in place.
                            if (relativeLayoutFee == null ||
                                    relativeLayoutFee.getVisibility() == View.GONE) {
                                relativeLayoutFee = new RelativeLayout(getActivity());
                                RelativeLayout.LayoutParams layoutparams =
                                        new RelativeLayout.LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT,
                                                ViewGroup.LayoutParams.WRAP_CONTENT);
                                relativeLayoutFee.setLayoutParams(layoutparams);

                                TextView txtFeeTxt = new TextView(getActivity());
                                txtFeeTxt.setPadding(10, 12, 10, 0);
                                txtFeeTxt.setText(getResources().getString(R.string.ticket_fee));
                                txtFeeTxt.setTextColor(getResources().getColor(R.color.alternative_text));
                                layoutparams = new RelativeLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                layoutparams.addRule(RelativeLayout.ALIGN_PARENT_START);
                                txtFeeTxt.setLayoutParams(layoutparams);

                                relativeLayoutFee.addView(txtFeeTxt);


                                txtFeeValue = new TextView(getActivity());
                                txtFeeValue.setPadding(10, 12, 10, 0);
                                layoutparams = new RelativeLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                layoutparams.addRule(RelativeLayout.ALIGN_PARENT_END);
                                txtFeeValue.setLayoutParams(layoutparams);

                                relativeLayoutFee.addView(txtFeeValue);
                                seatSpecification.addView(relativeLayoutFee);
                            }
                            String totalpurchase;
                            // For separated concessions only the concessions fee is shown. Ticket
                            // fees and tax are left out of the totals below.
                            if (isSeparatedConcessions) {
                                totalpurchase =  Utility.formatCurrency(currency, Float.valueOf(concessionsTotalFee));
                                txtFeeValue.setText(totalpurchase);
                            } else {
                                if (selectedPayMethod ==
                                        AppData.PAYMETHOD.POINTS) {
                                    txtFeeValue.setText(String.valueOf((ticketNum * ticketFee) + concessionsTotalFee));
                                } else {

                                    totalpurchase =  Utility.formatCurrency(currency, Float.valueOf((ticketNum * ticketFee) + concessionsTotalFee));
                                    txtFeeValue.setText(totalpurchase);
                                }
                            }
                        } else {
                            // With no ticket or concessions fee for this method, the fee row is
                            // hidden rather than removed.
                            if (relativeLayoutFee != null) {
                                relativeLayoutFee.setVisibility(View.GONE);
                            }
                        }
                        if (isSeparatedConcessions) {
                            // The totals are always rebuilt from the initial values, so switching
                            // pay method never adds fees twice. For example, 20 + 3 × 1.5 + 5
                            // concessions + 2 tax gives 31.5.
                            totalAmount = totalAmountInitValue + priceConcessionsTotal;
                            totalPointsAmount = totalPointsAmountInitValue + priceConcessionsTotal;
                            totalFee = totalFeeInitValue + concessionsTotalFee;
                        } else if (priceConcessionsTotal != 0f) {
                            if (bookedDataLocal.getSelectedHall().getNumbered() == 1) {
                                totalAmount = totalAmountInitValue + (ticketNum * ticketFee) + priceConcessionsTotal+ totalTax;
                            } else {
                                totalAmount = totalAmountInitValue + (ticketNum * ticketFee)
                                        + priceConcessionsTotal + totalTax;
                            }
                        } else {
                            totalAmount = totalAmountInitValue + (ticketNum * ticketFee) + priceConcessionsTotal + totalTax;
                        }

                        if (!isSeparatedConcessions) {
                            totalPointsAmount = totalPointsAmountInitValue + (ticketNum * ticketFee) + priceConcessionsTotal;
                            totalFee = totalFeeInitValue + (ticketNum * ticketFee) + concessionsTotalFee;
                        }

                        // This refreshes the displayed total and total due from the new amounts.
                        calculateTotalAndTotalDue();
                    }
                }
            }

        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext())
                    .add(2, TAG, "addConvenienceFee ", e);
        }
    }

}
