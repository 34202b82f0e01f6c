/*
 * Shows coupons in a RecyclerView. Each row's spinner offers counts from 0 up to maxCounts at that
 * position, and choosing a count writes it to the coupon and calls back.
 * recalculateCouponSpinners, given the coupon that changed, raises or lowers the other rows'
 * limits so their combined discount fits PaymentFragment.totalAmount, and rebinds only the rows
 * whose limit changed. Spinners are collected in couponSpinnersHolders as rows are created.
 * Discount text and currency come from PaymentFragment's static state.
 */
package com.mitevel.intensify.fragments.payment;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.fragments.base.RootFragment;
import com.mitevel.intensify.model.hall.Coupon;
import com.mitevel.intensify.model.hall.CouponSpinnersHolder;
import com.mitevel.intensify.utils.LogUtil;
import com.mitevel.intensify.utils.Utility;

import java.util.ArrayList;
import java.util.List;

import butterknife.BindView;
import butterknife.ButterKnife;

/**
 * The user's coupons on the payment screen: name, discount and a spinner with how many to use,
 * from 0 up to the number held. The chosen count is kept on the coupon as its selected spinner
 * value, and each change is reported through onClickCallback.
 */
public class CouponsListAdapter extends RecyclerView.Adapter<CouponsListAdapter.ViewHolder> {

    public static final String TAG = "CouponsListAdapter";

    public interface onClickCallback {
        void onSelectSpinner(Coupon selectedCoupon);
    }

    private final List<Coupon> coupons;
    private final Activity context;
    private final onClickCallback callback;
    // Highest count each coupon's spinner offers, by position.
    private final int[] maxCounts;
    /**
     * One holder is added per view holder created, not per coupon, so its size follows how many
     * rows RecyclerView inflated.
     */
    private final List<CouponSpinnersHolder> couponSpinnersHolders = new ArrayList<>();

    public CouponsListAdapter(List<Coupon> coupons, Activity context, onClickCallback callback) {
        this.coupons = coupons;
        this.context = context;
        this.callback = callback;
        // Starts at each coupon's full amount, so before any recalculation a coupon can use
        // everything held.
        maxCounts = new int[coupons.size()];
        for (int i = 0; i < coupons.size(); i++) {
            maxCounts[i] = coupons.get(i).getAmount();
        }
    }

    public List<CouponSpinnersHolder> getCouponSpinnersHolders() {
        return couponSpinnersHolders;
    }

    /**
     * After selectedCoupon changed, every other coupon offers at most as many as still fit into
     * the amount to pay (PaymentFragment.totalAmount) next to the coupons chosen so far, and never
     * fewer than it has chosen.
     */
    public void recalculateCouponSpinners(Coupon selectedCoupon) {
        try {
            // Total discount of all chosen coupons; for example 2 × "5.00" plus 1 × "3.00" gives
            // 13. A discount that is not a number throws, which ends the recalculation with only a
            // log.
            float discountChosen = 0;
            for (Coupon coupon : coupons) {
                discountChosen += coupon.getSelectedSpinnerValue() * Float.parseFloat(coupon.getDiscount());
            }
            for (int i = 0; i < coupons.size(); i++) {
                Coupon coupon = coupons.get(i);
                float discount = Float.parseFloat(coupon.getDiscount());
                // The changed coupon keeps its limit; a coupon whose discount is 0 or less is
                // skipped, which also keeps the division below from dividing by zero.
                if (coupon == selectedCoupon || discount <= 0) {
                    continue;
                }
                // What this coupon may still cover: the total minus every chosen discount, with
                // this coupon's own chosen discount added back. For example, total 20 and 13
                // chosen, of which this coupon's 1 × 3, gives 20 − 13 + 3 = 10.
                float left = PaymentFragment.totalAmount - discountChosen + coupon.getSelectedSpinnerValue() * discount;
                // Continuing the example: 10 / 3 truncates to 3, is capped by the amount held (2
                // held gives 2), and never drops below the current choice, so the chosen position
                // stays in the list.
                int max = Math.max(coupon.getSelectedSpinnerValue(), Math.min(coupon.getAmount(), (int) (left / discount)));
                if (max != maxCounts[i]) {
                    maxCounts[i] = max;
                    // Rebinding rebuilds that row's spinner list from the new limit.
                    notifyItemChanged(i);
                }
            }
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "recalculateCouponSpinners ", e);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_coupon, parent, false));
        couponSpinnersHolders.add(new CouponSpinnersHolder(holder.couponSpinner));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Coupon coupon = coupons.get(position);
        holder.couponName.setText(coupon.getName());
        try {
            // The currency PaymentFragment shows: the order's for separated concessions, else the hall's.
            String currency = RootFragment.isSeparatedConcessions ? PaymentFragment.bookedDataLocal.getCurrency() : PaymentFragment.bookedDataLocal.getSelectedHall().getCurrency();
            // Shown negated in formatted currency; if the booking data or its hall is null, or the
            // discount does not parse, the raw discount text is shown instead.
            holder.couponDiscount.setText("-" + Utility.formatCurrency(currency, Float.parseFloat(coupon.getDiscount())));
        } catch (Exception e) {
            holder.couponDiscount.setText(coupon.getDiscount());
        }

        List<Integer> counts = new ArrayList<>();
        // Inclusive bound, so a limit of 3 gives 0, 1, 2, 3.
        for (int i = 0; i <= maxCounts[position]; i++) {
            counts.add(i);
        }
        ArrayAdapter<Integer> countsAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, counts);
        countsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The old listener is removed before the new adapter and selection are set, so setting
        // them during a rebind is not reported as a user change.
        holder.couponSpinner.setOnItemSelectedListener(null);
        holder.couponSpinner.setAdapter(countsAdapter);
        // A chosen count above the limit is shown at the limit; false means the selection is not
        // animated.
        holder.couponSpinner.setSelection(Math.min(coupon.getSelectedSpinnerValue(), maxCounts[position]), false);
        holder.couponSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The spinner also reports its first layout; only a changed count is passed on.
                if (i != coupon.getSelectedSpinnerValue()) {
                    // The position equals the count, because the list starts at 0.
                    coupon.setSelectedSpinnerValue(i);
                    callback.onSelectSpinner(coupon);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    @Override
    public int getItemCount() {
        return coupons.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.couponName) TextView couponName;
        @BindView(R.id.couponDiscount) TextView couponDiscount;
        @BindView(R.id.couponSpinner) Spinner couponSpinner;

        ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
