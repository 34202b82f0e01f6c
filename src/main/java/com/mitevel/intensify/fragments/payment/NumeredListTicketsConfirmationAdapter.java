/*
 * Binds one row per item with a name and a value, showing points or formatted money depending on
 * selectedPayMethod. The values come from the overridable name, points and price methods, which
 * here read POSseat items. Subclasses change only those three methods and share the binding, error
 * handling and view holder. Items are typed List<?> and cast in each of those methods, so one
 * field can hold either item type.
 */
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
 * when paying with points. NonNumberedListTicketsConfirmationAdapter fills the same rows with ticket types.
 */
public class NumeredListTicketsConfirmationAdapter extends RecyclerView.Adapter<NumeredListTicketsConfirmationAdapter.ViewHolder> {

    public static final String TAG = "NumeredListTicketsConfirmationAdapter";

    /**
     * The element type must match the casts in name, points and price: POSseat here,
     * TicketCollection in the subclass.
     */
    protected final List<?> items;
    protected final Activity context;
    private final AppData.PAYMETHOD selectedPayMethod;
    /**
     * Passed to Utility.formatCurrency; not used when paying with points.
     */
    private final String currency;

    public NumeredListTicketsConfirmationAdapter(List<?> items, Activity context, AppData.PAYMETHOD selectedPayMethod, String currency) {
        this.items = items;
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
        holder.ticketName.setText(name(position));
        try {
            if (selectedPayMethod == AppData.PAYMETHOD.POINTS) {
                // %.0f rounds to whole points, for example 12.4 becomes "12".
                holder.ticketPrice.setText(String.format("%.0f", points(position)));
            } else {
                holder.ticketPrice.setText(Utility.formatCurrency(currency, price(position)));
            }
        } catch (Exception e) {
            // Any parse or format failure leaves this row's price blank and logs it at level 2,
            // and the remaining rows still bind.
            holder.ticketPrice.setText("");
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "onBindViewHolder ", e);
        }
    }

    /** The row's name: the seat's row and number. */
    protected String name(int position) {
        POSseat seat = (POSseat) items.get(position);
        // Puts the seat's row label and number into the string resource.
        return context.getString(R.string.payment_seat_row, seat.getSeat_row_label(), seat.getSeat_num());
    }

    protected float points(int position) {
        // The points text is parsed here; a value that is not a number throws, and the bind
        // catches it.
        return Float.parseFloat(((POSseat) items.get(position)).getPoints());
    }

    protected float price(int position) {
        return Float.parseFloat(((POSseat) items.get(position)).getSeat_price());
    }

    @Override
    public int getItemCount() {
        return items.size();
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
