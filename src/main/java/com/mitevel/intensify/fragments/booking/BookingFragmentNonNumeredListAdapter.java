/*
 * Shows one row per ticket type of a non-numbered hall, each with a spinner that lists amounts
 * from 0 up to the largest count of that type the ticket limit allows. When the user picks an
 * amount, the code adds up the people that amount covers and the people already taken by every
 * other row's stored amount. If the sum passes the limit, a toast is shown and the spinner goes
 * back to the old amount. Otherwise the amount is written onto the shared TicketCollection and
 * passed to the callback, so getItems reads back all picks.
 */
package com.mitevel.intensify.fragments.booking;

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

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.model.hall.TicketCollection;
import com.mitevel.intensify.utils.LogUtil;
import com.mitevel.intensify.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * The ticket types of a non-numbered hall, each with a spinner of amounts. A ticket of qty n
 * admits n people, and the people of all rows together stay within the hall's ticket limit.
 */
public class BookingFragmentNonNumeredListAdapter extends RecyclerView.Adapter<BookingFragmentNonNumeredListAdapter.ViewHolder> {

    public static final String TAG = "BookingFragmentNonNumeredListAdapter";

    private final String currency;
    private final List<TicketCollection> items;
    private final int ticketLimit;
    private final Activity context;
    private final onClickCallback callback;
    /**
     * Every inflated row view, added in onCreateViewHolder; this class only ever appends to it, so
     * it holds one entry per holder RecyclerView has created.
     */
    private final List<View> rowViewsList = new ArrayList<>();

    public interface onClickCallback {
        void onAmountSelected(TicketCollection ticket);
    }

    public BookingFragmentNonNumeredListAdapter(String currency, List<TicketCollection> items, int ticketLimit, Activity context, onClickCallback callback) {
        this.currency = currency;
        this.items = items;
        this.ticketLimit = ticketLimit;
        this.context = context;
        this.callback = callback;
    }

    public List<TicketCollection> getItems() {
        return items;
    }

    public List<View> getRowViewsList() {
        return rowViewsList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.booking_non_numered_list_item, parent, false);
        rowViewsList.add(view);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        try {
            TicketCollection ticket = items.get(position);
            int qty = Integer.parseInt(ticket.getQty());
            holder.ticketName.setText(ticket.getName());
            holder.ticketPrice.setText(Utility.formatCurrency(currency, Float.parseFloat(ticket.getPrice())));

            // Amounts 0..n, where n tickets of this type alone reach the limit.
            List<Integer> amounts = new ArrayList<>();
            // Example: qty 2 and limit 5 give amounts 0, 1 and 2, because 3 tickets would admit 6
            // people.
            for (int amount = 0; amount * qty <= ticketLimit; amount++) {
                amounts.add(amount);
            }
            // The old listener is removed first, so setting the adapter and selection on a
            // recycled holder does not report a pick for the row it showed before.
            holder.spnAmount.setOnItemSelectedListener(null);
            holder.spnAmount.setAdapter(new ArrayAdapter<>(context, R.layout.spinner_item, amounts));
            // Clamped to the last entry so a stored amount beyond the current range still selects
            // a real item. For example, amount 4 with only 0..2 listed selects 2.
            holder.spnAmount.setSelection(Math.min(ticket.getAmount(), amounts.size() - 1), false);
            holder.spnAmount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // The spinner also reports the amount set above when it is laid out.
                    if (pos == ticket.getAmount()) {
                        return;
                    }
                    // Example: limit 5, this row qty 2 picked at 2 (4 people), another row qty 1
                    // at amount 1 gives 5, which is accepted. At amount 2 the other row would make
                    // it 6, so the pick is refused.
                    int people = pos * qty;
                    for (TicketCollection other : items) {
                        if (other != ticket) {
                            people += other.getAmount() * Integer.parseInt(other.getQty());
                        }
                    }
                    if (people > ticketLimit) {
                        Utility.showToast(context.getString(R.string.tickets_limit));
                        // Restoring the old amount triggers onItemSelected again with pos equal to
                        // the stored amount, which the early return above ignores.
                        holder.spnAmount.setSelection(ticket.getAmount());
                        return;
                    }
                    // The amount is stored before the callback, so the callback already sees
                    // totals that include this pick.
                    ticket.setAmount(pos);
                    callback.onAmountSelected(ticket);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } catch (Exception e) {
            // A qty or price that does not parse lands here, leaving the row partly bound; the
            // error is only logged.
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "onBindViewHolder ", e);
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.ticketName)
        TextView ticketName;
        @BindView(R.id.ticketPrice)
        TextView ticketPrice;
        @BindView(R.id.spnAmount)
        Spinner spnAmount;

        ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
