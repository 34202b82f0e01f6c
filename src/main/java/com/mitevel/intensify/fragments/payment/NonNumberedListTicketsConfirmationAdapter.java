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
import com.mitevel.intensify.model.hall.TicketCollection;
import com.mitevel.intensify.utils.LogUtil;
import com.mitevel.intensify.utils.Utility;

import java.util.List;

import butterknife.BindView;
import butterknife.ButterKnife;

/**
 * The order summary of a hall without seat numbers: one row per ticket type, its count and what
 * that count costs, in money or, when paying with points, in points.
 */
public class NonNumberedListTicketsConfirmationAdapter extends RecyclerView.Adapter<NonNumberedListTicketsConfirmationAdapter.ViewHolder> {

    public static final String TAG = "NonNumberedListTicketsConfirmationAdapter";

    private final List<TicketCollection> tickets;
    private final Activity context;
    private final AppData.PAYMETHOD selectedPayMethod;
    private final String currency;

    public NonNumberedListTicketsConfirmationAdapter(List<TicketCollection> tickets, Activity context, AppData.PAYMETHOD selectedPayMethod, String currency) {
        this.tickets = tickets;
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
        TicketCollection ticketCollection = tickets.get(position);
        holder.ticketName.setText(context.getString(R.string.payment_ticket_amount, ticketCollection.getAmount(), ticketCollection.getName()));
        try {
            if (selectedPayMethod == AppData.PAYMETHOD.POINTS) {
                holder.ticketPrice.setText(String.format("%.0f", ticketCollection.getAmount() * Float.parseFloat(ticketCollection.getPoints())));
            } else {
                holder.ticketPrice.setText(Utility.formatCurrency(currency, ticketCollection.getAmount() * Float.parseFloat(ticketCollection.getPrice())));
            }
        } catch (Exception e) {
            holder.ticketPrice.setText("");
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "onBindViewHolder ", e);
        }
    }

    @Override
    public int getItemCount() {
        return tickets.size();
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
