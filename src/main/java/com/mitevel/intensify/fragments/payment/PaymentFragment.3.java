package com.mitevel.intensify.fragments.payment;

import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.fragments.base.RootFragment;
import com.mitevel.intensify.interfaces.IOnBackPressed;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.booking.BookedData;
import com.mitevel.intensify.model.booking.CustomPOSData;
import com.mitevel.intensify.model.booking.POSserviceRequest;
import com.mitevel.intensify.model.booking.SelectedCoupon;
import com.mitevel.intensify.model.concessions.ConcessionOrderRequest;
import com.mitevel.intensify.model.hall.POSseat;
import com.mitevel.intensify.model.hall.TicketCollection;
import com.mitevel.intensify.utils.FieldsValidators;
import com.mitevel.intensify.utils.LogUtil;
import com.mitevel.intensify.utils.Utility;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

// Payment screen: validates the payment-method fields, keeps running totals for seats and
// tickets, and builds the ticket lists for numbered and non-numbered halls.
public class PaymentFragment extends RootFragment implements PaymentFragmentPresenter.View, IOnBackPressed {

    public static final String TAG;

    /**
     * Static, so these values outlive the fragment instance and are shared by everything that
     * reads them; the ticket setup methods reset the running totals themselves.
     */
    public static BookedData bookedDataLocal;
    public static AppData.PAYMETHOD selectedPayMethod;
    public static HashMap<Long, POSseat> selectedSeats;
    public static float totalAmount;
    public static float totalDue;
    public static List<SelectedCoupon> selectedCouponList;
    @BindView(R.id.tvTotalDue) TextView tvTotalDue;
    @BindView(R.id.totAmt) TextView totAmt;
    TextView txtTaxTotal;

    @BindView(R.id.priceTxt) TextView priceTxt;
    @BindView(R.id.priceNonNumberedTxt) TextView priceNonNumberedTxt;


    @BindView(R.id.ticketsList) RecyclerView ticketsList;
    @BindView(R.id.nonNumberedTicketsList) RecyclerView nonNumberedTicketsList;

    private NumeredListTicketsConfirmationAdapter numeredListTicketsConfirmationAdapter;
    private NonNumberedListTicketsConfirmationAdapter nonNumberedListTicketsConfirmationAdapter;

    @BindView(R.id.etNcgCashValue) EditText etNcgCashValue;
    @BindView(R.id.chkConfirm) CheckBox chkConfirm;
    @BindView(R.id.btnConfirm) TextView btnConfirm;
    @BindView(R.id.txtConfirm) TextView txtConfirm;

    @BindView(R.id.imgInfoCoupons)      ImageView imgInfoCoupons;
    @BindView(R.id.imgInfoAppCash)      ImageView imgInfoAppCash;
    @BindView(R.id.arrowCouponsImg)     ImageView arrowCouponsImg;
    @BindView(R.id.arrowAppCashImg)     ImageView arrowAppCashImg;

    @BindView(R.id.ticketLabelTv) TextView ticketLabelTv;
    @BindView(R.id.ticketTotalTxt) TextView ticketTotalTxt;

    @BindView(R.id.rtMercuryName) EditText rtMercuryName;
    @BindView(R.id.rtMercuryEmail) EditText rtMercuryEmail;
    @BindView(R.id.rtMercuryEmailConfirm) EditText rtMercuryEmailConfirm;
    @BindView(R.id.rtMercuryZip) EditText rtMercuryZip;



    private String currency;

    private LinearLayoutManager numberedListTicketsLayoutManager;
    private LinearLayoutManager nonNumberedListTicketsLayoutManager;

    private POSserviceRequest createBookingRequest;

    private ConcessionOrderRequest concessionOrderRequest;


    private List<POSseat> posSeatListSelectedOriginal = null;

    /**
     * Returns false only when a Mercury field check fails, leaving the form editable. Every other
     * path disables the confirm controls, the app-cash field, the coupon and app-cash icons, the
     * payment buttons, the spinners and the Mercury fields, then returns true.
     */
    private boolean checkMercuryPayFields(){
        if(bookedDataLocal.getSelectedPaymentType() == AppData.PAYMETHOD.MERCURY){
            String sEmail = rtMercuryEmail.getText().toString();
            String sEmailConf = rtMercuryEmailConfirm.getText().toString();
            String sName = rtMercuryName.getText().toString();
            String sZip = rtMercuryZip.getText().toString();

            // The confirmation email is not among the required fields; it is checked only through
            // the match test for users who are not logged in.
            if(sEmail.length() == 0 || sName.length() == 0 || sZip.length() == 0){
                Utility.showToast(getString(R.string.all_mandatory));
                return false;
            }

            if(!FieldsValidators.isEmailValid(sEmail)){
                Utility.showToast(getString(R.string.invalid_email));
                return false;
            }

            // Logged-in users skip the comparison with the confirmation field.
            if(!StorageManager.getInstance().isLoggedIn()) {
                if (!FieldsValidators.areEmailsSame(sEmail, sEmailConf)) {
                    Utility.showToast(getString(R.string.emails_dont_match));
                    return false;
                }

                chkConfirm.setClickable(false);
                chkConfirm.setEnabled(false);

                txtConfirm.setClickable(false);
                txtConfirm.setEnabled(false);

                btnConfirm.setClickable(false);
                btnConfirm.setEnabled(false);


                etNcgCashValue.setClickable(false);
                etNcgCashValue.setEnabled(false);
                etNcgCashValue.clearFocus();

                imgInfoCoupons.setClickable(false);
                imgInfoCoupons.setEnabled(false);

                imgInfoAppCash.setClickable(false);
                imgInfoAppCash.setEnabled(false);

                arrowCouponsImg.setClickable(false);
                arrowCouponsImg.setEnabled(false);

                arrowAppCashImg.setClickable(false);
                arrowAppCashImg.setEnabled(false);

                enableDisablePaymentButtons(false);
                enableDisableSpinners(false);

                rtMercuryName.setEnabled(false);
                rtMercuryName.setClickable(false);

                rtMercuryEmail.setEnabled(false);
                rtMercuryEmail.setClickable(false);

                rtMercuryEmailConfirm.setEnabled(false);
                rtMercuryEmailConfirm.setClickable(false);

                rtMercuryZip.setEnabled(false);
                rtMercuryZip.setClickable(false);
            }
            else{
                chkConfirm.setClickable(false);
                chkConfirm.setEnabled(false);

                txtConfirm.setClickable(false);
                txtConfirm.setEnabled(false);

                btnConfirm.setClickable(false);
                btnConfirm.setEnabled(false);


                etNcgCashValue.setClickable(false);
                etNcgCashValue.setEnabled(false);
                etNcgCashValue.clearFocus();

                imgInfoCoupons.setClickable(false);
                imgInfoCoupons.setEnabled(false);

                imgInfoAppCash.setClickable(false);
                imgInfoAppCash.setEnabled(false);

                arrowCouponsImg.setClickable(false);
                arrowCouponsImg.setEnabled(false);

                arrowAppCashImg.setClickable(false);
                arrowAppCashImg.setEnabled(false);

                enableDisablePaymentButtons(false);
                enableDisableSpinners(false);

                rtMercuryName.setEnabled(false);
                rtMercuryName.setClickable(false);

                rtMercuryEmail.setEnabled(false);
                rtMercuryEmail.setClickable(false);

                rtMercuryEmailConfirm.setEnabled(false);
                rtMercuryEmailConfirm.setClickable(false);

                rtMercuryZip.setEnabled(false);
                rtMercuryZip.setClickable(false);
            }
            CustomPOSData customPOSData = new CustomPOSData();
            customPOSData.setEmail(sEmail);
            customPOSData.setName(sName);
            customPOSData.setZip(sZip);
            customPOSData.setReturn_url(AppData.URL_MERCURY_RETURN_URL);
            // The Mercury customer data goes into exactly one request: the concession order when
            // concessions are separate, otherwise the booking.
            if(isSeparatedConcessions){
                concessionOrderRequest.setCustom(customPOSData);
            }else {
                createBookingRequest.setCustom(customPOSData);
            }

        }else{

            chkConfirm.setClickable(false);
            chkConfirm.setEnabled(false);

            txtConfirm.setClickable(false);
            txtConfirm.setEnabled(false);

            btnConfirm.setClickable(false);
            btnConfirm.setEnabled(false);


            etNcgCashValue.setClickable(false);
            etNcgCashValue.setEnabled(false);
            etNcgCashValue.clearFocus();

            imgInfoCoupons.setClickable(false);
            imgInfoCoupons.setEnabled(false);

            imgInfoAppCash.setClickable(false);
            imgInfoAppCash.setEnabled(false);

            arrowCouponsImg.setClickable(false);
            arrowCouponsImg.setEnabled(false);

            arrowAppCashImg.setClickable(false);
            arrowAppCashImg.setEnabled(false);

            enableDisablePaymentButtons(false);
            enableDisableSpinners(false);

            rtMercuryName.setEnabled(false);
            rtMercuryName.setClickable(false);

            rtMercuryEmail.setEnabled(false);
            rtMercuryEmail.setClickable(false);

            rtMercuryEmailConfirm.setEnabled(false);
            rtMercuryEmailConfirm.setClickable(false);

            rtMercuryZip.setEnabled(false);
            rtMercuryZip.setClickable(false);
        }
        return true;
    }

    /**
     * The *InitValue fields hold sums collected while the tickets are listed; the others are the
     * running totals that calculateSeatsAndPrice adjusts.
     */
    float totalPointsAmount = 0;
    float totalTax = 0;
    float totalAmountInitValue = 0;
    float totalPointsAmountInitValue = 0;
    float totalTaxInitValue = 0;
    float rewardsAmount = 0;
    float totalFee = 0;
    int ticketNum = 0;
    float priceConcessionsTotal = 0;

    private void calculateInitTotalValues( POSseat posSeat){
        // With concessions included, totalAmount takes the seat price only and tax reaches it
        // later as a whole through totalTax. Otherwise price and tax are added together per seat,
        // and only when both are present. Float.valueOf throws NumberFormatException on
        // non-numeric text, which the callers catch.
        if(areConcessionsIncluded()) {
            if (posSeat.getSeat_price() != null) {
                totalAmountInitValue += Float.valueOf(posSeat.getSeat_price());
                totalAmount += Float.valueOf(posSeat.getSeat_price());
            }
            if (posSeat.getSeat_tax() != null) {
                totalTaxInitValue += Float.valueOf(posSeat.getSeat_tax());
                totalTax += Float.valueOf(posSeat.getSeat_tax());
            }
            if (posSeat.getPoints() != null) {
                totalPointsAmountInitValue += Float.valueOf(posSeat.getPoints());
                totalPointsAmount += Float.valueOf(posSeat.getPoints());
            }
        }else{
            if(posSeat.getSeat_price() != null){
                totalAmountInitValue += Float.valueOf(posSeat.getSeat_price());
            }
            if(posSeat.getSeat_tax() != null){
                totalTaxInitValue  += Float.valueOf(posSeat.getSeat_tax());
                totalTax  += Float.valueOf(posSeat.getSeat_tax());
            }
            if(posSeat.getPoints() != null){
                totalPointsAmountInitValue += Float.valueOf(posSeat.getPoints());
                totalPointsAmount += Float.valueOf(posSeat.getPoints());
            }
            if(posSeat.getSeat_price() != null && posSeat.getSeat_tax() != null) {
                totalAmount += Float.valueOf(posSeat.getSeat_price()) + Float.valueOf(posSeat.getSeat_tax());
            }
        }
    }

    private void calculateSeatsAndPrice(){
        ticketNum = selectedSeats.size();
        totalPointsAmount = 0;
        rewardsAmount = 0;

        // Coupons and rewards are cleared on every recalculation, so an earlier coupon selection
        // has to be applied again afterwards.
        selectedCouponList.clear();
        // Fee, tax and concessions are added on top of what totalAmount already holds, so
        // totalAmount must be reset and rebuilt before each call or these are counted twice.
        totalAmount += totalFee;

        totalPointsAmount += Float.valueOf(totalFee);
        totalAmount += (totalTax + priceConcessionsTotal);

        if(txtTaxTotal != null) {
            String formattedTax = Utility.formatCurrency(currency, totalTax);
            txtTaxTotal.setText(formattedTax);
        }

        //calculate amounts by pay method
        if(selectedPayMethod != null){
            switch (selectedPayMethod){
                case POINTS:
                    // Points show as whole numbers: "%.0f" rounds, so 12.6 points display as "13"
                    // while totalDue keeps 12.6.
                    totAmt.setText(String.format("%.0f", totalPointsAmount));
                    tvTotalDue.setText(String.format("%.0f", totalPointsAmount));
                    totalDue = totalPointsAmount;
                    break;
                default:
                    totAmt.setText(Utility.formatCurrency(currency, totalAmount));
                    // Due is total minus rewards minus app cash, e.g. total 30.00, rewards 0 and
                    // app cash 12.50 give 17.50. Float.parseFloat throws on text such as "." and
                    // that is not caught here.
                    if (!etNcgCashValue.getText().toString().isEmpty()){
                        tvTotalDue.setText(Utility.formatCurrency(currency, (totalAmount - rewardsAmount - Float.parseFloat(etNcgCashValue.getText().toString()))));
                        totalDue = totalAmount - rewardsAmount - Float.parseFloat(etNcgCashValue.getText().toString());
                    }else {
                        tvTotalDue.setText(Utility.formatCurrency(currency, (totalAmount - rewardsAmount)));
                        totalDue = totalAmount - rewardsAmount;
                    }
                    break;
            }
        } else {
            totAmt.setText(Utility.formatCurrency(currency, totalAmount));
            if (!etNcgCashValue.getText().toString().isEmpty()){
                tvTotalDue.setText(Utility.formatCurrency(currency, (totalAmount - rewardsAmount - Float.parseFloat(etNcgCashValue.getText().toString()))));
                totalDue = totalAmount - rewardsAmount - Float.parseFloat(etNcgCashValue.getText().toString());
            }else {
                tvTotalDue.setText(Utility.formatCurrency(currency, (totalAmount - rewardsAmount)));
                totalDue = totalAmount - rewardsAmount;
            }
        }

        // to prevent appcash from going over ticket price
        if(!etNcgCashValue.getText().toString().isEmpty()) {
            if ((Float.parseFloat(etNcgCashValue.getText().toString())) < totalAmount) {
                etNcgCashValue.setText(String.format("%.2f", Float.parseFloat(etNcgCashValue.getText().toString())));
            } else {
                etNcgCashValue.setText(String.format("%.2f",totalAmount));
            }
        }else{
            etNcgCashValue.setText(null);
        }
    }

    private void setTicketsForNumberedHall(){
        try {
            // Only halls whose numbered flag is exactly 1 take this path.
            if (bookedDataLocal.getSelectedHall().getNumbered() == 1) {

                // A TreeMap keeps one entry for keys its comparator ranks equal, so the comparator
                // must order every distinct seat id apart or putAll silently drops seats.
                Map<Long, POSseat> sortedSelections = new TreeMap<Long, POSseat>(new selectedSeatsComparator(selectedSeats));
                sortedSelections.putAll(selectedSeats);

                // Running totals start from zero here because calculateInitTotalValues and
                // calculateSeatsAndPrice only add to them.
                totalAmount = 0;
                totalPointsAmount = 0;
                totalFee = 0;
                totalTax = 0;
                if (selectedPayMethod == AppData.PAYMETHOD.POINTS) {
                    priceTxt.setText(getResources().getString(R.string.points));
                } else {
                    priceTxt.setText(getResources().getString(R.string.price));
                }


                List<POSseat> posSeatList = new ArrayList<POSseat>();

                // Every selected seat is shown in the list, but only those passing the group test
                // below add to the totals.
                for (Map.Entry<Long, POSseat> entry : sortedSelections.entrySet()) {
                    posSeatList.add( entry.getValue()); //get seats values : POSseat obj
                    // && binds tighter than ||, so a seat counts toward the totals when it is
                    // standalone (not main, relation id 0) or the main seat of a group (main,
                    // relation id non-zero). Other group members are still listed but add nothing
                    // to any total.
                    if (!entry.getValue().isMainInGroup() && entry.getValue().getRelationId() == 0 || (entry.getValue().isMainInGroup() && entry.getValue().getRelationId() != 0)) {
                    calculateInitTotalValues(entry.getValue());
                    }
                }

                calculateSeatsAndPrice();


                if (!sortedSelections.isEmpty()) {
                    if(Utility.isBilletApi()) {
                        ticketLabelTv.setVisibility(View.INVISIBLE);
                    }
                    // Use a linear layout manager
                    numberedListTicketsLayoutManager = new LinearLayoutManager(getActivity(),
                            LinearLayoutManager.VERTICAL, false);
                    ticketsList.setLayoutManager(numberedListTicketsLayoutManager);
                    ticketsList.setHasFixedSize(false);
                    ((SimpleItemAnimator) ticketsList.getItemAnimator()).setSupportsChangeAnimations(false);

                    numeredListTicketsConfirmationAdapter = null;
                    // A separate list, so adding or removing items in the adapter's list leaves
                    // this one unchanged; the seat objects themselves are shared.
                    posSeatListSelectedOriginal = new ArrayList<>(posSeatList);
                    numeredListTicketsConfirmationAdapter = new NumeredListTicketsConfirmationAdapter(posSeatList, getActivity(), selectedPayMethod, currency);
                    ticketsList.setAdapter(numeredListTicketsConfirmationAdapter);
                    // Runs after calculateSeatsAndPrice, so totAmt ends up showing the summed seat
                    // prices without tax or fee, replacing the total set there.
                    ticketTotalTxt.setText(Utility.formatCurrency(currency, totalAmountInitValue));
                    totAmt.setText(Utility.formatCurrency(currency, totalAmountInitValue));

                }
            }
        }catch (Exception e){
            // Any failure, including a malformed number string, is only logged, and the screen can
            // be left partly filled.
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(Log.VERBOSE, TAG, "setTicketsForNumberedHall ", e);
        }
    }
    private void setTicketsForNonNumberedHall(){
        try {
            totalAmount = 0;
            totalPointsAmount = 0;
            totalFee = 0;
            totalTax = 0;
            float totalAm = 0;
            if (bookedDataLocal.getSelectedTickets() != null && !bookedDataLocal.getSelectedTickets().isEmpty()) {
                List<TicketCollection> ticketList = new ArrayList<>();
                for (Map.Entry<String, TicketCollection> entry : bookedDataLocal.getSelectedTickets().entrySet()) {
                    TicketCollection ticketSelected = entry.getValue();
                    float price, points, tax;
                    int amount = ticketSelected.getAmount();
                    // Ticket types with an amount of zero or less are neither listed nor counted.
                    if (amount > 0) {
                        price = Float.parseFloat(ticketSelected.getPrice());
                        points = Float.parseFloat(ticketSelected.getPoints());
                        tax = Float.parseFloat(ticketSelected.getTax());
                        ticketList.add(ticketSelected);
                        // For amount 2, price "5.00" and tax "0.50": totalAmount grows by 11.00,
                        // totalTax by 1.00 and totalAm by 10.00. A price, points or tax string
                        // that does not parse throws after earlier entries were already added.
                        totalAmountInitValue += (amount * price);
                        totalPointsAmountInitValue += (amount * points);
                        totalTaxInitValue += (amount * tax);
                        totalAmount += (amount * (price + tax)); //price and tax combined
                        totalPointsAmount += (amount * points);
                        totalTax += (amount * tax);
                        totalAm += (amount * price);
                    }
                }

                if (!ticketList.isEmpty()) {
                    nonNumberedListTicketsLayoutManager = new LinearLayoutManager(getActivity());
                    nonNumberedTicketsList.setLayoutManager(nonNumberedListTicketsLayoutManager);
                    nonNumberedTicketsList.setHasFixedSize(false);
                    nonNumberedListTicketsConfirmationAdapter = new NonNumberedListTicketsConfirmationAdapter(ticketList, getActivity(), selectedPayMethod, currency);
                    nonNumberedTicketsList.setAdapter(nonNumberedListTicketsConfirmationAdapter);
                    if (selectedPayMethod == AppData.PAYMETHOD.POINTS) {
                        priceNonNumberedTxt.setText(IntensifyApp.getInstance().getContextLocal().getString(R.string.points));
                    } else {
                        priceNonNumberedTxt.setText(IntensifyApp.getInstance().getContextLocal().getString(R.string.price));
                    }
                    // Both labels show the pre-tax sum totalAm, not totalAmount.
                    ticketTotalTxt.setText(Utility.formatCurrency(currency, totalAm));
                    totAmt.setText(Utility.formatCurrency(currency, totalAm));
                }
            }
        }
        catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(Log.VERBOSE, TAG, "setTicketsForNonNumberedHall ", e);
        }
    }

}
