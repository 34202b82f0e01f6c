package com.mitevel.intensify.fragments.payment;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.model.hall.POSseat;
import com.mitevel.intensify.utils.LogUtil;
import com.mitevel.intensify.utils.Utility;

import java.util.List;

import butterknife.BindView;
import butterknife.ButterKnife;

/**
 * The order summary of a numbered hall: one row per chosen seat with its price, or its points
 * when paying with points.
 */
public class NumeredListTicketsConfirmationAdapter extends RecyclerView.Adapter<NumeredListTicketsConfirmationAdapter.ViewHolder> {

    public static final String TAG = "NumeredListTicketsConfirmationAdapter";

    private final List<POSseat> seats;
    private final Activity context;
    private final AppData.PAYMETHOD selectedPayMethod;
    private final String currency;

    public NumeredListTicketsConfirmationAdapter(List<POSseat> seats, Activity context, AppData.PAYMETHOD selectedPayMethod, String currency) {
        this.seats = seats;
        this.context = context;
        this.selectedPayMethod = selectedPayMethod;
        this.currency = currency;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_ticket_confirmation, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        POSseat seat = seats.get(position);
        holder.ticketName.setText(context.getString(R.string.payment_seat_row, seat.getSeat_row_label(), seat.getSeat_num()));
        try {
            if (selectedPayMethod == AppData.PAYMETHOD.POINTS) {
                holder.ticketPrice.setText(String.format("%.0f", Float.parseFloat(seat.getPoints())));
            } else {
                holder.ticketPrice.setText(Utility.formatCurrency(currency, Float.parseFloat(seat.getSeat_price())));
            }
        } catch (Exception e) {
            holder.ticketPrice.setText("");
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "onBindViewHolder ", e);
        }
    }

    @Override
    public int getItemCount() {
        return seats.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.ticketName) TextView ticketName;
        @BindView(R.id.ticketPrice) TextView ticketPrice;

        ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
