/*
 * Reuses the numbered summary's row binding and redefines only name, points and price for
 * TicketCollection items, so the items must be TicketCollection objects. Each value multiplies the
 * per-ticket figure by the count; for example, 3 tickets at "7.50" give 22.5.
 */
package com.mitevel.intensify.fragments.payment;

import android.app.Activity;

import com.mitevel.intensify.R;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.model.hall.TicketCollection;

import java.util.List;

/**
 * The order summary of a hall without seat numbers: one row per ticket type, its count and what
 * that count costs, in money or, when paying with points, in points.
 */
public class NonNumberedListTicketsConfirmationAdapter extends NumeredListTicketsConfirmationAdapter {

    public NonNumberedListTicketsConfirmationAdapter(List<TicketCollection> tickets, Activity context, AppData.PAYMETHOD selectedPayMethod, String currency) {
        super(tickets, context, selectedPayMethod, currency);
    }

    @Override
    protected String name(int position) {
        TicketCollection ticketCollection = (TicketCollection) items.get(position);
        // Puts the ticket count and the type name into the string resource.
        return context.getString(R.string.payment_ticket_amount, ticketCollection.getAmount(), ticketCollection.getName());
    }

    @Override
    protected float points(int position) {
        TicketCollection ticketCollection = (TicketCollection) items.get(position);
        // Points per ticket are stored as text; a value that is not a number throws, and
        // onBindViewHolder catches it and leaves the price blank.
        return ticketCollection.getAmount() * Float.parseFloat(ticketCollection.getPoints());
    }

    @Override
    protected float price(int position) {
        TicketCollection ticketCollection = (TicketCollection) items.get(position);
        return ticketCollection.getAmount() * Float.parseFloat(ticketCollection.getPrice());
    }
}
