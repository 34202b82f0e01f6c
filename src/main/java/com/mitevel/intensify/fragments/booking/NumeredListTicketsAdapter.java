/*
 * Lists the chosen seats of a numbered hall, one row each with a section, row and seat caption and
 * a spinner of the seat's visible ticket types. Prices are shown in points or currency depending
 * on payMethod. A touch sets the static isSelectedByUser flag, so only a real user pick of a
 * different ticket is handled. On such a pick the adapter records the seat as clickedPos, stores
 * the ticket's index in the seat's full ticket list, sets or clears the group ticket by qty, and
 * calls onSelectSpinner. The fragment then adjusts rows through hideRowItem, showRowItem and
 * updateSpinnerTicketsTypes, each of which rebinds a single position.
 */
package com.mitevel.intensify.fragments.booking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.model.hall.POSseat;
import com.mitevel.intensify.model.hall.TicketCollection;
import com.mitevel.intensify.utils.LogUtil;
import com.mitevel.intensify.utils.Utility;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The ticket-type step of a numbered hall: one row per chosen seat, with a spinner of the seat's
 * visible ticket types. The spinner shows the ticket whose code the seat holds. A seat tied into
 * another seat's group ticket has its row hidden.
 */
public class NumeredListTicketsAdapter extends RecyclerView.Adapter<NumeredListTicketsAdapter.ViewHolder> {

    public static final String TAG = "NumeredListTicketsAdapter";

    /**
     * Set when the user touches a spinner, cleared once the pick is handled. BookingFragment clears
     * it before it refreshes the spinners, so the selections that causes are not taken as picks.
     */
    public static boolean isSelectedByUser = false;

    private final List<POSseat> items;
    private final Activity context;
    private final AppData.PAYMETHOD payMethod;
    private final onClickCallback callback;
    private final String currency;
    /**
     * Every inflated row view, only ever appended to, in onCreateViewHolder.
     */
    private final List<View> rowViewsList = new ArrayList<>();
    /**
     * Seat ids of rows drawn collapsed. Because it is keyed by id, hiding the same seat twice
     * keeps one entry, and showRowItem removes it whatever position is passed.
     */
    private final Set<Long> hiddenSeats = new HashSet<>();
    /**
     * Null until the first handled user pick.
     */
    private POSseat clickedPos;

    public interface onClickCallback {
        void onSelectSpinner(POSseat clickedListItemPos, TicketCollection selectedTicketCollection, int selectedTicketPos);
    }

    public NumeredListTicketsAdapter(List<POSseat> items, Activity context, AppData.PAYMETHOD payMethod, onClickCallback callback, String currency) {
        this.items = items;
        this.context = context;
        this.payMethod = payMethod;
        this.callback = callback;
        this.currency = currency;
    }

    /**
     * The seat of the row the user changed last.
     */
    public POSseat getClickedPos() {
        return clickedPos;
    }

    public List<View> getRowViewsList() {
        return rowViewsList;
    }

    /**
     * The position must be the seat's index in items so the right row is rebound; the hidden state
     * itself is decided by the seat id alone.
     */
    public void hideRowItem(POSseat posSeat, int position) {
        hiddenSeats.add(posSeat.getSeat_id());
        notifyItemChanged(position);
    }

    public void showRowItem(POSseat posSeat, int position) {
        hiddenSeats.remove(posSeat.getSeat_id());
        notifyItemChanged(position);
    }

    /**
     * Rebuilds the spinner of the row from the tickets whose isVisible() is true, keeping the
     * seat's ticket.
     */
    public void updateSpinnerTicketsTypes(int position, List<TicketCollection> tickets) {
        // The list is stored on the seat object itself, so the caller's items see it too, and the
        // rebind reads it.
        items.get(position).setTickets(tickets);
        notifyItemChanged(position);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.numered_list_tickets_item, parent, false);
        rowViewsList.add(view);
        return new ViewHolder(view);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        try {
            POSseat posSeat = items.get(position);
            boolean hidden = hiddenSeats.contains(posSeat.getSeat_id());
            // Hiding sets GONE and zero height together, and showing restores VISIBLE and
            // WRAP_CONTENT, so a recycled holder never keeps another row's state.
            holder.itemView.setVisibility(hidden ? View.GONE : View.VISIBLE);
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            params.height = hidden ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.itemView.setLayoutParams(params);

            holder.seatTxt.setText(context.getString(R.string.ticket_seat_row, posSeat.getSection(),
                    posSeat.getSeat_row_label(), posSeat.getSeat_num()));

            List<TicketCollection> visibleTickets = new ArrayList<>();
            List<String> labels = new ArrayList<>();
            // This is an index into visibleTickets and defaults to the first visible ticket when
            // none matches. Example: tickets A (hidden), B and C with the seat holding C give
            // labels [B, C] and selected 1.
            int selected = 0;
            for (TicketCollection ticket : posSeat.getTickets()) {
                if (ticket.isVisible()) {
                    // The match ignores case; a ticket with a null code is never selected here.
                    if (ticket.getCode() != null && ticket.getCode().equalsIgnoreCase(posSeat.getTicket_code())) {
                        selected = visibleTickets.size();
                    }
                    visibleTickets.add(ticket);
                    // The label is the ticket name, then either its points with the points word or
                    // its price formatted in the currency.
                    labels.add(ticket.getName() + " - " + (payMethod == AppData.PAYMETHOD.POINTS
                            ? ticket.getPoints() + " " + context.getString(R.string.points)
                            : Utility.formatCurrency(currency, Float.parseFloat(ticket.getPrice()))));
                }
            }

            // The listener is removed before the adapter and selection are set, so rebinding does
            // not report a pick.
            holder.ticketSpn.setOnItemSelectedListener(null);
            holder.ticketSpn.setAdapter(new ArrayAdapter<>(context, R.layout.spinner_item, labels));
            holder.ticketSpn.setSelection(selected, false);
            // Returning false leaves the touch unconsumed, so the spinner still opens its list.
            holder.ticketSpn.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    isSelectedByUser = true;
                }
                return false;
            });
            holder.ticketSpn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    try {
                        // pos indexes visibleTickets, the same list the labels were built from.
                        TicketCollection ticket = visibleTickets.get(pos);
                        // Only a user's pick of another ticket than the seat holds counts.
                        if (!isSelectedByUser || ticket.getCode().equalsIgnoreCase(posSeat.getTicket_code())) {
                            return;
                        }
                        // The flag is cleared only for a handled pick; picking the ticket the seat
                        // already holds returns early and leaves it set.
                        isSelectedByUser = false;
                        clickedPos = posSeat;
                        // The fragment reads the ticket back from the seat's full list.
                        int ticketPos = posSeat.getTickets().indexOf(ticket);
                        // Example: with A hidden and C picked, pos is 1 but ticketPos is 2.
                        posSeat.setSelectedSpinnerPosition(ticketPos);
                        // A ticket for more than one person becomes the seat's group ticket; a
                        // single-person ticket clears it.
                        posSeat.setSelectedTicketCollectionForGroup(Integer.parseInt(ticket.getQty()) > 1 ? ticket : null);
                        callback.onSelectSpinner(posSeat, ticket, ticketPos);
                    } catch (Exception e) {
                        // A null code or a qty that does not parse ends here, and nothing is
                        // reported to the callback.
                        LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "onItemSelected ", e);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "onBindViewHolder ", e);
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.seatTxt)
        TextView seatTxt;
        @BindView(R.id.ticketSpn)
        Spinner ticketSpn;

        ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
