package com.mitevel.intensify.fragments.payment;

import android.content.res.ColorStateList;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.fragments.base.RootFragment;
import com.mitevel.intensify.fragments.concessions.ConcessionsConfirmationAdapter;
import com.mitevel.intensify.interfaces.IOnBackPressed;
import com.mitevel.intensify.managers.DialogManager;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.booking.BookedData;
import com.mitevel.intensify.model.booking.SelectedCoupon;
import com.mitevel.intensify.model.concessions.Concession;
import com.mitevel.intensify.model.concessions.ConcessionItem;
import com.mitevel.intensify.model.hall.Coupon;
import com.mitevel.intensify.model.login.User;
import com.mitevel.intensify.utils.LogUtil;
import com.mitevel.intensify.utils.Utility;
import java.util.ArrayList;
import java.util.List;

/**
 * Payment screen fragment. The public static fields are shared by every instance and by other
 * classes, so values set on one screen are still there when the next one opens.
 */
public class PaymentFragment extends RootFragment implements PaymentFragmentPresenter.View, IOnBackPressed {
    public static final String TAG = PaymentFragment.class.getSimpleName();

    @BindView(R.id.foodDrinkList) RecyclerView foodDrinkList;
    @BindView(R.id.rtMercuryName) EditText rtMercuryName;
    @BindView(R.id.rtMercuryEmail) EditText rtMercuryEmail;
    @BindView(R.id.totAmt) TextView totAmt;
    @BindView(R.id.tvTotalDue) TextView tvTotalDue;

    @BindView(R.id.etNcgCashValue) EditText etNcgCashValue; // ncg value showed and entered by user

    @BindView(R.id.imgInfoCoupons) ImageView imgInfoCoupons;
    @BindView(R.id.vouchersLayout) LinearLayout vouchersLayout;
    @BindView(R.id.seatSpecification) TableLayout seatSpecification;
    @BindView(R.id.foodDrinkLinear) LinearLayout foodDrinkLinear;
    @BindView(R.id.ticketsFooterLinear) LinearLayout ticketsFooterLinear;
    @BindView(R.id.mercuryDetailsLinear) LinearLayout mercuryDetailsLinear;
    @BindView(R.id.arrowCouponsImg) ImageView arrowCouponsImg;

    TextView txtTaxTotal;

    @BindView(R.id.couponsList) RecyclerView couponsList;
    @BindView(R.id.foodDrinkTotalTxt) TextView foodDrinkTotalTxt;

    @BindView(R.id.tvRewards) TextView tvRewards;

    private String currency;

    public static float totalAmount;
    public static float totalDue;
    public static AppData.PAYMETHOD selectedPayMethod;
    /**
     * Must be non-null before a coupon spinner fires, because the coupon callback calls isEmpty()
     * on it without checking. It holds at most one entry per coupon id, as long as only that
     * callback adds to it.
     */
    public static List<SelectedCoupon> selectedCouponList;
    private boolean areCouponsActive = false;

    /**
     * All amounts start at zero, so with no coupons or concessions the total due equals
     * totalAmount.
     */
    float totalPointsAmount = 0.00f;
    float totalTax = 0.00f;
    float rewardsAmount = 0.00f;
    float priceConcessionsTotal = 0.00f;

    private LinearLayoutManager concessionsConfirmLayoutManager;
    private ConcessionsConfirmationAdapter concessionsConfirmationAdapter;

    private LinearLayoutManager couponsLayoutManager;
    private CouponsListAdapter couponsListAdapter;

    public static BookedData bookedDataLocal;

    /**
     * Fills the food and drink list only when booked data and its concession list exist. The
     * section is only ever made visible here, so with no selected items it keeps whatever
     * visibility it had.
     */
    private void setConcessionsAdapter() {
        try {
            if (bookedDataLocal != null && bookedDataLocal.getConcessionList() != null) {

                concessionsConfirmLayoutManager = new LinearLayoutManager(getActivity());
                foodDrinkList.setLayoutManager(concessionsConfirmLayoutManager);
                foodDrinkList.setHasFixedSize(false);

                List<ConcessionItem> concessionItemList = new ArrayList<>();

                // calculate total price for concessions
                priceConcessionsTotal =
                    bookedDataLocal.getConcessionsData().getConcessions_subtotal()
                        + bookedDataLocal.getConcessionsData().getConcessions_tax()
                        + bookedDataLocal.getConcessionsData().getConcessions_fee();

                for (Concession concession : bookedDataLocal.getConcessionList()) {
                    List<ConcessionItem> concessionItems = concession.getItems();

                    if (concessionItems != null) {
                        for (ConcessionItem concessionItem : concessionItems) {
                            // Only items with a selected amount above zero are listed. Unselected
                            // menu entries are skipped.
                            if (concessionItem.getSelectedAmount() > 0) {
                                concessionItemList.add(concessionItem);
                            }
                        }
                    }
                }

                if (!concessionItemList.isEmpty()) {
                    concessionsConfirmationAdapter =
                        new ConcessionsConfirmationAdapter(concessionItemList, getActivity(), currency);
                    foodDrinkList.setAdapter(concessionsConfirmationAdapter);

                    foodDrinkLinear.setVisibility(View.VISIBLE);
                    ticketsFooterLinear.setVisibility(View.VISIBLE);
                    // The footer shows the subtotal only. priceConcessionsTotal adds tax and fee,
                    // so 10.00 + 1.50 + 0.50 gives 12.00.
                    foodDrinkTotalTxt.setText(Utility.formatCurrency(currency,
                        bookedDataLocal.getConcessionsData().getConcessions_subtotal()));
                }
            }
        } catch (Exception ex) {
            LogUtil.getInstance(IntensifyApp.getInstance()
                .getApplicationContext()).add(2, TAG, "setConcessionsAdapter ", ex);
        }
    }

    /**
     * Builds the tax row in code and appends it to seatSpecification. Each call adds one more row.
     */
    private void addTax(boolean isVisible) {
        try {
            RelativeLayout taxRelativeLayout = new RelativeLayout(getActivity());
            RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            taxRelativeLayout.setLayoutParams(layoutParams);
            TextView txtTaxText = new TextView(getActivity());
            txtTaxText.setPadding(10, 0, 10, 0);
            txtTaxText.setText(getResources().getString(R.string.total_tax));
            txtTaxText.setTextColor(getResources().getColor(R.color.alternative_text));
            RelativeLayout.LayoutParams taxTextLayoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            taxTextLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            txtTaxText.setLayoutParams(taxTextLayoutParams);
            taxRelativeLayout.addView(txtTaxText);

            txtTaxTotal = new TextView(getActivity());
            txtTaxTotal.setPadding(10, 0, 10, 0);

            RelativeLayout.LayoutParams taxTotalLayoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            taxTotalLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            txtTaxTotal.setLayoutParams(taxTotalLayoutParams);

            String totalTaxText;
            // With concessions the row shows seat tax plus concessions tax, so 2.00 + 1.50 shows
            // 3.50.
            if (areConcessionsIncluded()) {
               totalTaxText = Utility.formatCurrency(currency,
                   this.totalTax + bookedDataLocal.getConcessionsData().getConcessions_tax());
            } else {
                totalTaxText = Utility.formatCurrency(currency, this.totalTax);
            }

            txtTaxTotal.setText(totalTaxText);
            taxRelativeLayout.addView(txtTaxTotal);
            seatSpecification.addView(taxRelativeLayout);

            if (!areConcessionsIncluded() && bookedDataLocal.getSelectedHall().getNumbered() == 1) {
                taxRelativeLayout.setPadding(0, 15, 0, 5);
            }

            // When areConcessionsIncluded() is true, the row is always visible, whatever isVisible
            // says. Otherwise it is hidden when isVisible is false or when paying with points. In
            // any other case it keeps the default visibility.
            if (areConcessionsIncluded()) {
                taxRelativeLayout.setVisibility(View.VISIBLE);
            } else if (!isVisible || selectedPayMethod == AppData.PAYMETHOD.POINTS) {
                taxRelativeLayout.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            LogUtil.getInstance(IntensifyApp.getInstance()
                .getApplicationContext()).add(2, TAG, "addTax ", ex);
        }
    }

    /**
     * Name and email are prefilled for a logged-in user even when the section is hidden. The name
     * is first name and surname joined by one space.
     */
    private void setMercuryPayment(boolean isVisible) {
        try {
            if (isVisible) {
                mercuryDetailsLinear.setVisibility(View.VISIBLE);
            } else {
                mercuryDetailsLinear.setVisibility(View.GONE);
            }

            if (StorageManager.getInstance().isLoggedIn()) {
                User currentUser = StorageManager.getInstance().getUserData();
                rtMercuryName.setText(currentUser.getFirstName() + " " + currentUser.getSurname());
                rtMercuryEmail.setText(currentUser.getEmail());
            }
        } catch (Exception ex) {
            LogUtil.getInstance(IntensifyApp.getInstance()
                .getApplicationContext()).add(2, TAG, "setMercuryPayment ", ex);
        }
    }

    /**
     * Total due is totalAmount minus rewardsAmount minus the cash typed into etNcgCashValue. For
     * example 50.00 - 9 - 5.00 gives 36.00.
     */
    private void calculateTotalAndTotalDue() {
        try {
            if (selectedPayMethod == null) {
                totAmt.setText(Utility.formatCurrency(currency, totalAmount));

                // Text that is not a number makes Float.parseFloat throw. The catch below then
                // leaves tvTotalDue and totalDue at their earlier values, although totAmt has
                // already been updated.
                if (!etNcgCashValue.getText().toString().isEmpty()) {
                    tvTotalDue.setText(Utility.formatCurrency(currency,
                        totalAmount - rewardsAmount
                            - Float.parseFloat(etNcgCashValue.getText().toString())));
                    totalDue = totalAmount - rewardsAmount
                        - Float.parseFloat(etNcgCashValue.getText().toString());
                } else {
                    tvTotalDue.setText(Utility.formatCurrency(currency, totalAmount - rewardsAmount));
                    totalDue = totalAmount - rewardsAmount;
                }
            } else {
                switch (selectedPayMethod) {
                    // With points, totalDue holds a points count rather than money, and neither
                    // rewards nor cash are subtracted.
                    case POINTS:

                        // "%.0f" drops decimals and rounds, so 120.4 points shows as "120". It
                        // uses the default locale.
                        totAmt.setText( String.format("%.0f", totalPointsAmount));

                        tvTotalDue.setText( String.format("%.0f", totalPointsAmount));
                        totalDue = totalPointsAmount;
                        break;

                    default:

                        totAmt.setText(Utility.formatCurrency(currency, totalAmount));

                        if (!etNcgCashValue.getText().toString().isEmpty()) {
                            tvTotalDue.setText(Utility.formatCurrency(currency,
                                totalAmount - rewardsAmount
                                    - Float.parseFloat(etNcgCashValue.getText().toString())));
                            totalDue = totalAmount - rewardsAmount
                                - Float.parseFloat(etNcgCashValue.getText().toString());
                        } else {
                            tvTotalDue.setText(Utility.formatCurrency(currency,
                                totalAmount - rewardsAmount));
                            totalDue = totalAmount - rewardsAmount;
                        }
                        // Setting the text, even to the same value, notifies any TextWatcher on
                        // the field.
                        etNcgCashValue.setText(etNcgCashValue.getText().toString());

                        break;
                }
            }
        } catch (Exception ex) {
            LogUtil.getInstance(IntensifyApp.getInstance()
                .getApplicationContext()).add(2, TAG, "calculateTotalAndTotalDue ", ex);
        }
    }

    /**
     * Shows vouchers only to logged-in users with coupons enabled. The coupons come from the
     * concession details when isSeparatedConcessions is set, otherwise from the selected hall. A
     * null or empty list hides the section.
     */
    private void addCouponsPartLayout() {
        try {
            areCouponsActive = Utility.isCouponsEnabled();
            if (StorageManager.getInstance().isLoggedIn() && areCouponsActive) {
                List<Coupon> couponList;
                if (isSeparatedConcessions) {
                    couponList = bookedDataLocal.getConcessionDetailsData().getCoupons();
                } else {
                    couponList = bookedDataLocal.getSelectedHall().getCoupons();
                }

                if (couponList != null && !couponList.isEmpty()) {
                    vouchersLayout.setVisibility(View.VISIBLE);

                    // when click arrow image, show or hide the list
                    arrowCouponsImg.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View view) {
                            if (couponsList.getVisibility() == View.VISIBLE) {
                                couponsList.setVisibility(View.GONE);
                                arrowCouponsImg.setImageResource(R.drawable.arrow_down);

                                ImageViewCompat.setImageTintList(arrowCouponsImg,
                                    ColorStateList.valueOf(ContextCompat.getColor(getActivity(),
                                        R.color.main_color))); // manipulate image view colour
                            } else {
                                couponsList.setVisibility(View.VISIBLE);
                                arrowCouponsImg.setImageResource(R.drawable.arrow_up);

                                ImageViewCompat.setImageTintList(arrowCouponsImg,
                                    ColorStateList.valueOf(ContextCompat.getColor(getActivity(),
                                        R.color.main_color))); // manipulate image view colour
                            }
                        }
                    });

                    // on tap, show a dialog with information about coupons
                    imgInfoCoupons.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View view) {
                            // Skips the tap while another alert is showing, so dialogs never
                            // stack.
                            if (!DialogManager.getInstance(getActivity()).isDialogAlertVisible()) {
                                DialogManager.getInstance(getActivity()).alertDialog(
                                    Utility.getAppParamsText(
                                        AppData.APP_PARAM_NAMES.COUPONS_INFO.value()), null);
                            }
                        }
                    });

                    couponsLayoutManager = new LinearLayoutManager(getActivity());
                    couponsList.setHasFixedSize(true);
                    couponsList.setLayoutManager(couponsLayoutManager);
                    couponsListAdapter = null;
                    couponsListAdapter = new CouponsListAdapter(couponList, getActivity(),
                        new CouponsListAdapter.onClickCallback() {
                            // Updates the quantity of a coupon that is already selected, matching
                            // ids without regard to case. Otherwise it adds a new entry. A
                            // quantity of zero is kept as an entry, not removed.
                            @Override public void onSelectSpinner(final Coupon selectedCoupon) {
                                boolean isFound = false;

                                if (!selectedCouponList.isEmpty()) {
                                    for (SelectedCoupon coupon : selectedCouponList) {
                                        if (selectedCoupon.getCoupon_id()
                                            .equalsIgnoreCase(coupon.getCoupon_id())) {
                                            coupon.setAmount(String.valueOf(
                                                selectedCoupon.getSelectedSpinnerValue()));
                                            isFound = true;
                                            break;
                                        }
                                    }
                                }

                                if (!isFound) {
                                    SelectedCoupon newSelectedCoupon = new SelectedCoupon();
                                    newSelectedCoupon.setCoupon_id(selectedCoupon.getCoupon_id());
                                    newSelectedCoupon.setAmount(
                                        String.valueOf(selectedCoupon.getSelectedSpinnerValue()));
                                    newSelectedCoupon.setDiscount(selectedCoupon.getDiscount());

                                    selectedCouponList.add(newSelectedCoupon);
                                }

                                // += on an int narrows each partial sum to a whole number. So 2 ×
                                // 3.50 and then 1 × 2.25 gives 7 and then 9, not 9.25, and
                                // rewardsAmount is always whole.
                                int amountCouponsTotal = 0;
                                for (SelectedCoupon coupon : selectedCouponList) {
                                    // Amounts are stored as strings and must parse as integers.
                                    // Discounts must parse as floats, or the exception ends the
                                    // callback early.
                                    amountCouponsTotal += Integer.parseInt(coupon.getAmount())
                                        * Float.parseFloat(coupon.getDiscount());
                                }

                                // Only the rewards label is updated here. tvTotalDue is not
                                // recomputed in this method.
                                rewardsAmount = amountCouponsTotal;

                                tvRewards.setText("-" + Utility.formatCurrency(currency,
                                    rewardsAmount));

                                // Lets the adapter adjust the other spinners to the selection that
                                // just changed.
                                couponsListAdapter.recalculateCouponSpinners(selectedCoupon);

                                // after a short delay, warn if the coupons exceed the total amount
                                new Handler().postDelayed(new Runnable() {
                                    @Override public void run() {
                                        int amountCouponsFinal = 0;
                                        for (SelectedCoupon coupon : selectedCouponList) {
                                            amountCouponsFinal += Integer.parseInt(
                                                coupon.getAmount()) * Float.parseFloat(
                                                coupon.getDiscount());
                                        }

                                        if (amountCouponsFinal > totalAmount
                                            && !DialogManager.getInstance(getActivity())
                                            .isDialogAlertVisible()) {
                                            DialogManager.getInstance(getActivity())
                                                .alertDialog(IntensifyApp.getInstance()
                                                    .getContextLocal()
                                                    .getString(R.string.overbudget_coupons_value),
                                                    null);
                                        }
                                    }
                                }, 1000);

                                // Re-assigning the cash field notifies its text listeners after
                                // the rewards change. A null text leaves the field empty.
                                if (etNcgCashValue.getText().toString().isEmpty()) {
                                    etNcgCashValue.setText(null);
                                } else {
                                    etNcgCashValue.setText(etNcgCashValue.getText().toString());
                                }
                            }
                        });

                    couponsList.setAdapter(couponsListAdapter);
                } else {
                    vouchersLayout.setVisibility(View.GONE);
                }
            } else {
                vouchersLayout.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            LogUtil.getInstance(IntensifyApp.getInstance()
                .getApplicationContext()).add(2, TAG, "addCouponsPartLayout ", ex);
        }
    }

}
