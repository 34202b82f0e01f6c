/*
 * Mutable holder filled in step by step as a purchase moves from the event choice through tickets,
 * seats and concessions to the chosen payment method. Getters hand back the stored objects
 * themselves, not copies, so every holder of one instance sees the others' changes. Fields stay
 * null, or 0 for the ints, until their step sets them.
 */
package com.mitevel.intensify.model.booking;

import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.model.concessions.Concession;
import com.mitevel.intensify.model.concessions.ConcessionDetailsData;
import com.mitevel.intensify.model.concessions.ConcessionSelected;
import com.mitevel.intensify.model.concessions.ConcessionsOrderData;
import com.mitevel.intensify.model.hall.Hall;
import com.mitevel.intensify.model.hall.POSseat;
import com.mitevel.intensify.model.hall.TicketCollection;
import com.mitevel.intensify.model.repertoire.Event;
import com.mitevel.intensify.model.repertoire.Repertoire;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a purchase carries from booking through concessions to payment (app state, never sent as is).
 */
public class BookedData {
    private Repertoire selectedRepertoire;
    /**
     * Set separately from eventClicked and never derived from it, so the caller has to keep the
     * two in step.
     */
    private int eventId;
    private Event eventClicked;
    /**
     * The only field created up front and the only one without a setter: callers add to the
     * returned map, which is never null and keeps tickets in insertion order.
     */
    private Map<String, TicketCollection> selectedTickets = new LinkedHashMap<>();
    private Hall selectedHall;
    /**
     * Null until set, and kept as a string, unlike the int eventId.
     */
    private String bookingId;
    /**
     * Keyed by Long and null until setSelectedSeats is called; it is a HashMap, so iterating it
     * gives no fixed seat order.
     */
    private HashMap<Long, POSseat> selectedSeats;
    /**
     * An int like eventId, so it reads 0 before setTicketNum is called.
     */
    private int ticketNum;
    private String pictureEvent;
    /**
     * concessionList, concessionsData, concessionSelectedList and concessionDetailsData are four
     * separate fields, each replaced whole by its own setter.
     */
    private List<Concession> concessionList;
    private ConcessionsOrderData concessionsData;
    private List<ConcessionSelected> concessionSelectedList;
    /**
     * Kept as a plain string; its format is whatever the setter's caller passes.
     */
    private String concessionDateTimeSelected;
    private String currency;
    private ConcessionDetailsData concessionDetailsData;
    /**
     * One of the AppData.PAYMETHOD values, or null before a payment type is chosen.
     */
    private AppData.PAYMETHOD selectedPaymentType;

    public Repertoire getSelectedRepertoire() { return selectedRepertoire; }
    public void setSelectedRepertoire(Repertoire selectedRepertoire) { this.selectedRepertoire = selectedRepertoire; }
    public int getEventId() { return eventId; }
    public void setEventId(int eventId) { this.eventId = eventId; }
    public Event getEventClicked() { return eventClicked; }
    public void setEventClicked(Event eventClicked) { this.eventClicked = eventClicked; }
    public Map<String, TicketCollection> getSelectedTickets() { return selectedTickets; }
    public Hall getSelectedHall() { return selectedHall; }
    public void setSelectedHall(Hall selectedHall) { this.selectedHall = selectedHall; }
    public String getBookingId() { return bookingId; }
    public void setBookingId(String bookingId) { this.bookingId = bookingId; }
    public HashMap<Long, POSseat> getSelectedSeats() { return selectedSeats; }
    public void setSelectedSeats(HashMap<Long, POSseat> selectedSeats) { this.selectedSeats = selectedSeats; }
    public int getTicketNum() { return ticketNum; }
    public void setTicketNum(int ticketNum) { this.ticketNum = ticketNum; }
    public String getPictureEvent() { return pictureEvent; }
    public void setPictureEvent(String pictureEvent) { this.pictureEvent = pictureEvent; }
    public List<Concession> getConcessionList() { return concessionList; }
    public void setConcessionList(List<Concession> concessionList) { this.concessionList = concessionList; }
    public ConcessionsOrderData getConcessionsData() { return concessionsData; }
    public void setConcessionsData(ConcessionsOrderData concessionsData) { this.concessionsData = concessionsData; }
    public List<ConcessionSelected> getConcessionSelectedList() { return concessionSelectedList; }
    public void setConcessionSelectedList(List<ConcessionSelected> concessionSelectedList) { this.concessionSelectedList = concessionSelectedList; }
    public String getConcessionDateTimeSelected() { return concessionDateTimeSelected; }
    public void setConcessionDateTimeSelected(String concessionDateTimeSelected) { this.concessionDateTimeSelected = concessionDateTimeSelected; }
    public String getCurrency() { return currency; }
    public void setCurrency(String currency) { this.currency = currency; }
    public ConcessionDetailsData getConcessionDetailsData() { return concessionDetailsData; }
    public void setConcessionDetailsData(ConcessionDetailsData concessionDetailsData) { this.concessionDetailsData = concessionDetailsData; }
    public AppData.PAYMETHOD getSelectedPaymentType() { return selectedPaymentType; }
    public void setSelectedPaymentType(AppData.PAYMETHOD selectedPaymentType) { this.selectedPaymentType = selectedPaymentType; }
}
