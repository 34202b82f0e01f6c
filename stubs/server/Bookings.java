/*
 * Stand-in for the app's backend, which is not here. Bookings: a hold on seats or tickets of a
 * show (and food and drink), priced from the seed, paid or released by the confirmation or the
 * hosted payment page, expiring after AppData.COUNTING_TIME unpaid; refunds and cancelled
 * reservations free the seats and move points, app cash and vouchers back. Payment services move
 * no money: a booking is recorded as paid by the method the app named.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;

class Bookings {

    static void register(Map<String, StandInServer.Handler> api) {
        api.put("pos/bookingRest/bookEvent", Bookings::bookEvent);
        api.put("pos/bookingRest/bookEventConfirmation", Bookings::confirmation);
        api.put("pos/bookingRest/orderConcessions", Bookings::orderConcessions);
        api.put("pos/bookingRest/getBookingDetails", c -> withBooking(c.state, own(c), null));
        api.put("pos/bookingRest/getUserBookings", Bookings::userBookings);
        api.put("pos/bookingRest/refundBooking", Bookings::refund);
        api.put("pos/bookingRest/cancelReservation", Bookings::cancelReservation);
    }

    /** What a booking costs, in cents (points for a points payment). */
    static class Totals {
        long tickets, tax, fee, food, foodTax, rewards, total, due;
        int count, points;
    }

    static Totals totals(State s, State.Booking b) {
        Totals t = new Totals();
        b.seats.values().forEach(code -> addTicket(s, t, code, 1));
        b.tickets.forEach((code, amount) -> addTicket(s, t, code, amount));
        JsonObject food = s.seed.getAsJsonObject("concessions").getAsJsonObject(b.locationId);
        for (Map.Entry<String, Integer> item : b.concessions.entrySet()) {
            t.food += State.cents(concessionItem(food, item.getKey()).get("price").getAsString()) * item.getValue();
        }
        if (food != null) {
            t.foodTax = Math.round(t.food * food.get("tax_percent").getAsDouble() / 100);
        }
        if (b.payMethod != null) {
            // A fee per ticket for a show, once per order for food and drink alone.
            String fees = b.eventId > 0 ? "ticket_fees" : "concession_fees";
            for (JsonElement f : s.seed.getAsJsonArray(fees)) {
                if (f.getAsJsonObject().get("pay_method").getAsString().equals(b.payMethod)) {
                    t.fee = State.cents(f.getAsJsonObject().get("ticket_fee").getAsString()) * (b.eventId > 0 ? t.count : 1);
                }
            }
        }
        for (Map.Entry<String, Integer> c : b.coupons.entrySet()) {
            t.rewards += State.cents(s.coupon(c.getKey()).get("discount").getAsString()) * c.getValue();
        }
        t.total = t.tickets + t.tax + t.fee + t.food + t.foodTax;
        t.due = Math.max(0, t.total - t.rewards - b.money);
        // Food and drink cost in points what they cost in money, rounded, as the app shows it.
        t.points += (int) Math.round((t.food + t.foodTax) / 100.0);
        return t;
    }

    private static void addTicket(State s, Totals t, String code, int amount) {
        JsonObject ticket = s.tickets.get(code);
        t.tickets += State.cents(ticket.get("price").getAsString()) * amount;
        t.tax += State.cents(ticket.get("tax").getAsString()) * amount;
        t.points += Integer.parseInt(ticket.get("points").getAsString()) * amount;
        t.count += amount * Integer.parseInt(ticket.get("qty").getAsString());
    }

    private static JsonObject concessionItem(JsonObject food, String id) {
        if (food != null) {
            for (JsonElement category : food.getAsJsonArray("categories")) {
                for (JsonElement item : category.getAsJsonObject().getAsJsonArray("items")) {
                    if (item.getAsJsonObject().get("concession_id").getAsString().equals(id)) {
                        return item.getAsJsonObject();
                    }
                }
            }
        }
        throw new State.Refusal("This item is not on the menu.");
    }

    /** The asked booking, if the caller may see it: a user's own, or a guest booking. */
    static State.Booking own(StandInServer.Call c) {
        State.User user = c.user();
        State.Booking b = c.state.bookings.get(c.integer("booking_id", -1));
        if (b == null || (b.userId > 0 && (user == null || user.id != b.userId))) {
            throw new State.Refusal("Booking not found.");
        }
        return b;
    }

    /** The booking still held by the caller; the error code (confirmation only) "1000" ends the payment flow. */
    private static State.Booking held(StandInServer.Call c, String errorCode) {
        State.Booking b = own(c);
        if (!b.status.equals("held")) {
            throw new State.Refusal("The time to pay for this booking ran out. Please book again.", errorCode);
        }
        return b;
    }

    /**
     * Holds seats (numbered) or tickets (non-numbered) of a show. With a booking_id it updates
     * that hold for the payment step: seats, pay method, app cash and vouchers, checked against
     * the user's balances.
     */
    private static JsonObject bookEvent(StandInServer.Call c) {
        State s = c.state;
        State.User user = c.user();
        State.Ev ev = Catalog.event(c);
        State.Group group = s.groups.get(c.integer("section_group_id", -1));
        if (group == null || group.venue != ev.venue) {
            throw new State.Refusal("This part of the hall is not available for the show.");
        }
        State.Booking b = c.integer("booking_id", 0) > 0 ? held(c, null) : new State.Booking();
        State.Booking next = new State.Booking();
        if (group.numbered == 1) {
            Map<Integer, String> taken = s.seatStatus(ev.id, b.id);
            for (JsonElement e : array(c.data, "seats")) {
                JsonObject posSeat = e.getAsJsonObject();
                State.Seat seat = group.seats.get(posSeat.get("seat_id").getAsInt());
                if (seat == null || seat.clickable == 0 || "booked".equals(taken.get(seat.id)) || "sold".equals(taken.get(seat.id))) {
                    throw new State.Refusal("Seat is unavailable.");
                }
                if (taken.containsKey(seat.id)) {
                    throw new State.Refusal("Seat has already been selected.");
                }
                String code = State.str(posSeat, "ticket_code", null);
                if (!inSet(s, seat.ticketSet, code)) {
                    throw new State.Refusal("Please choose a ticket type for seat " + seat.rowLabel + seat.num + ".");
                }
                next.seats.put(seat.id, code);
            }
        } else {
            int places = 0;
            for (JsonElement e : array(c.data, "tickets")) {
                JsonObject ticket = e.getAsJsonObject();
                String code = State.str(ticket, "code", null);
                int amount = ticket.has("amount") ? ticket.get("amount").getAsInt() : 0;
                if (!inSet(s, group.ticketSet, code)) {
                    throw new State.Refusal("Unknown ticket type.");
                }
                if (amount > 0) {
                    next.tickets.merge(code, amount, Integer::sum);
                    places += amount * Integer.parseInt(s.tickets.get(code).get("qty").getAsString());
                }
            }
            int left = group.capacity - s.placesTaken(ev.id, group.id, b.id);
            if (places > left) {
                throw new State.Refusal("Only " + left + " places are left in " + group.label + ".");
            }
        }
        int count = next.seats.size() + next.tickets.values().stream().mapToInt(Integer::intValue).sum();
        if (count == 0) {
            throw new State.Refusal("Please choose your seats or tickets.");
        }
        if (count > group.ticketLimit) {
            throw new State.Refusal("You can book at most " + group.ticketLimit + " tickets at once.");
        }
        if (b.id == 0) {
            b.userId = user != null ? user.id : -1;
            b.eventId = ev.id;
            b.groupId = group.id;
            b.locationId = ev.venue.locationId;
            b.expiresAt = System.currentTimeMillis() + State.HOLD_MS;
        } else if (b.eventId != ev.id) {
            throw new State.Refusal("Booking not found.");
        }
        b.seats.clear();
        b.seats.putAll(next.seats);
        b.tickets.clear();
        b.tickets.putAll(next.tickets);
        paymentStep(c, b, user);
        if (b.id == 0) {
            b.id = s.nextBookingId++;
            s.bookings.put(b.id, b);
        }
        JsonObject reply = StandInServer.ok(null);
        reply.addProperty("booking_id", String.valueOf(b.id));
        reply.addProperty("data", b.payMethod != null ? payPageUrl(s, b) : String.valueOf(b.expiresAt - System.currentTimeMillis()));
        return reply;
    }

    /** Takes the pay method, app cash, vouchers and return URL of the payment step, when the request names a method. */
    private static void paymentStep(StandInServer.Call c, State.Booking b, State.User user) {
        String method = c.str("pay_method");
        if (method == null || method.isEmpty()) {
            return;
        }
        b.payMethod = method;
        // The payment screen starts its own six minutes: the hold runs from here again.
        b.expiresAt = System.currentTimeMillis() + State.HOLD_MS;
        b.coupons.clear();
        b.money = 0;
        if (!method.equals("reservation")) {
            b.money = State.cents(c.str("money"));
            for (JsonElement e : array(c.data, "coupons")) {
                JsonObject coupon = e.getAsJsonObject();
                int amount = Integer.parseInt(State.str(coupon, "amount", "0"));
                if (c.state.coupon(State.str(coupon, "coupon_id", "")) == null) {
                    throw new State.Refusal("Unknown voucher.");
                }
                if (amount > 0) {
                    b.coupons.merge(coupon.get("coupon_id").getAsString(), amount, Integer::sum);
                }
            }
        }
        JsonObject custom = c.data.has("custom") ? c.data.getAsJsonObject("custom") : null;
        b.returnUrl = State.str(custom, "return_url", null);
        checkBalances(c.state, b, user);
    }

    /** Refuses a payment the user's points, app cash or vouchers do not cover. */
    static void checkBalances(State s, State.Booking b, State.User user) {
        Totals t = totals(s, b);
        boolean usesBalance = b.money > 0 || !b.coupons.isEmpty() || "points".equals(b.payMethod) || "app_currency".equals(b.payMethod);
        if (usesBalance && user == null) {
            throw new State.Refusal("Please log in to pay with points, app cash or vouchers.");
        }
        if (b.money > 0 && b.money > user.money) {
            throw new State.Refusal("You have only " + State.money(user.money) + " " + s.currency + " of app cash.");
        }
        for (Map.Entry<String, Integer> c : b.coupons.entrySet()) {
            if (user.coupons.getOrDefault(c.getKey(), 0) < c.getValue()) {
                throw new State.Refusal("You do not have " + c.getValue() + " of " + s.coupon(c.getKey()).get("name").getAsString() + ".");
            }
        }
        if ("points".equals(b.payMethod) && user.points < t.points) {
            throw new State.Refusal("You need " + t.points + " points; you have " + user.points + ".");
        }
        if ("app_currency".equals(b.payMethod) && t.due > 0) {
            throw new State.Refusal("Your app cash does not cover the total.");
        }
    }

    /**
     * Sells a held booking: checks the balances again, takes the points (and nothing else) of a
     * points payment, or else the vouchers, then the app cash, only as far as they go toward the
     * total, and adds the points that what was paid earns. What was taken stays on the booking for a
     * refund. A reservation keeps the seats unpaid instead. Returns the message for the user.
     */
    static String settle(State s, State.Booking b) {
        State.User user = b.userId > 0 ? s.users.get(b.userId) : null;
        try {
            checkBalances(s, b, user);
        } catch (State.Refusal r) {
            throw new State.Refusal(r.getMessage(), "1000");
        }
        if (b.payMethod.equals("reservation")) {
            b.status = "reservation";
            return "Your seats are reserved. Please pay at the box office before the show.";
        }
        if (b.payMethod.equals("points")) {
            b.money = 0;
            b.coupons.clear();
        }
        long left = totals(s, b).total;
        for (Map.Entry<String, Integer> c : b.coupons.entrySet()) {
            long each = State.cents(s.coupon(c.getKey()).get("discount").getAsString());
            c.setValue((int) Math.min(c.getValue(), each > 0 ? (left + each - 1) / each : 0));
            left = Math.max(0, left - each * c.getValue());
        }
        b.coupons.values().removeIf(amount -> amount == 0);
        b.money = Math.min(b.money, left);
        Totals t = totals(s, b);
        if (user != null) {
            user.money -= b.money;
            b.coupons.forEach((id, amount) -> user.coupons.merge(id, -amount, Integer::sum));
            if (b.payMethod.equals("points")) {
                b.pointsSpent = t.points;
                user.points -= t.points;
            } else {
                b.pointsEarned = (int) ((t.due + b.money) / 100 * s.seed.get("points_per_paid_unit").getAsInt());
                user.points += b.pointsEarned;
            }
        }
        b.status = "paid";
        return "Thank you, your payment is complete." + (b.pointsEarned > 0 ? " You earned " + b.pointsEarned + " points." : "");
    }

    /** approved "1" pays the held booking by its method (card data checked), "0" releases its seats. */
    private static JsonObject confirmation(StandInServer.Call c) {
        State.Booking b = own(c);
        if (!"1".equals(c.str("approved"))) {
            if (b.status.equals("paid") || b.status.equals("reservation")) {
                throw new State.Refusal("This booking is already confirmed.");
            }
            if (b.status.equals("held")) {
                b.status = "released";
            }
            return StandInServer.ok(null);
        }
        if (b.status.equals("paid") || b.status.equals("reservation")) {
            return withBooking(c.state, b, null);
        }
        held(c, "1000");
        if (b.payMethod == null) {
            throw new State.Refusal("Please choose how to pay.", "1000");
        }
        JsonObject posData = c.data.has("pos_data") && c.data.get("pos_data").isJsonObject() ? c.data.getAsJsonObject("pos_data") : new JsonObject();
        // This stub charges no card: retriever checks its token against those the stub issued,
        // eway and paysafe only check that their card data is present, mercury and msu are refused
        // here, and settle then records the booking as paid, where a real card payment takes the
        // money from the card.
        switch (b.payMethod) {
            case "retriever":
                cardPayment(c.state, b, posData);
                break;
            case "eway":
                JsonObject encrypted = parse(State.str(posData, "encrypted_data", null));
                if (encrypted == null || State.str(encrypted, "card", "").isEmpty() || State.str(encrypted, "CVN", "").isEmpty()) {
                    throw new State.Refusal("The card details could not be read.", "1001");
                }
                break;
            case "paysafe":
                if (State.str(posData, "card", "").isEmpty()) {
                    throw new State.Refusal("The card details could not be read.", "1001");
                }
                break;
            case "mercury":
            case "msu":
                throw new State.Refusal("Please finish the payment on the payment page.", "1001");
            default:
                break;
        }
        return withBooking(c.state, b, settle(c.state, b));
    }

    /** A new card's single-use token from the token service (saved for the user when asked), or a saved card's token. */
    private static void cardPayment(State s, State.Booking b, JsonObject posData) {
        State.User user = b.userId > 0 ? s.users.get(b.userId) : null;
        String saved = State.str(posData, "payment_token_id", null);
        if (saved != null) {
            if (user == null || user.cards.stream().noneMatch(card -> card.get("payment_token_id").getAsString().equals(saved))) {
                throw new State.Refusal("This saved card is not available.", "1001");
            }
            return;
        }
        JsonObject token = parse(State.str(posData, "token", null));
        if (token == null) {
            throw new State.Refusal("The card details are missing.", "1001");
        }
        if (token.has("error")) {
            throw new State.Refusal(State.str(token.getAsJsonObject("error"), "message", "The card was declined."), "1001");
        }
        JsonObject card = s.cardTokens.remove(State.str(token, "token_value", ""));
        if (card == null) {
            throw new State.Refusal("The card token is not valid. Please enter the card again.", "1001");
        }
        if (user != null && "true".equals(State.str(posData, "returnMultiUseToken", null))) {
            JsonObject savedCard = card.deepCopy();
            savedCard.addProperty("payment_token_id", "mut_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16));
            user.cards.add(savedCard);
        }
    }

    /**
     * Food and drink: with a booking_id it adds them to that held booking (and takes the payment
     * step when a method is named); without one it holds a new order for a pick-up time.
     */
    private static JsonObject orderConcessions(StandInServer.Call c) {
        State s = c.state;
        State.User user = c.user();
        String locationId = c.str("location_id");
        JsonObject food = s.seed.getAsJsonObject("concessions").getAsJsonObject(locationId);
        if (food == null) {
            throw new State.Refusal("This cinema has no food and drink to order.");
        }
        State.Booking b = c.integer("booking_id", 0) > 0 ? held(c, null) : new State.Booking();
        if (b.id == 0) {
            checkPickup(s, food, c.str("pickup_datetime"));
            b.userId = user != null ? user.id : -1;
            b.locationId = locationId;
            b.pickup = c.str("pickup_datetime");
            b.expiresAt = System.currentTimeMillis() + State.HOLD_MS;
        }
        int count = 0;
        b.concessions.clear();
        for (JsonElement e : array(c.data, "concessions")) {
            String id = e.getAsJsonObject().get("concession_id").getAsString();
            int amount = e.getAsJsonObject().get("amount").getAsInt();
            concessionItem(food, id);
            if (amount > 0) {
                b.concessions.merge(id, amount, Integer::sum);
                count += amount;
            }
        }
        if (count == 0 && b.eventId == 0) {
            throw new State.Refusal("Please choose something to order.");
        }
        if (count > food.get("concession_limit").getAsInt()) {
            throw new State.Refusal("You can order at most " + food.get("concession_limit").getAsInt() + " items at once.");
        }
        paymentStep(c, b, user);
        if (b.id == 0) {
            b.id = s.nextBookingId++;
            s.bookings.put(b.id, b);
        }
        Totals t = totals(s, b);
        JsonObject data = new JsonObject();
        data.addProperty("concessions_subtotal", t.food / 100f);
        data.addProperty("concessions_tax", t.foodTax / 100f);
        data.addProperty("concessions_fee", b.eventId > 0 ? 0 : t.fee / 100f);
        if (b.payMethod != null) {
            data.addProperty("transaction_url", payPageUrl(s, b));
        }
        JsonObject reply = StandInServer.ok(null);
        reply.add("data", data);
        reply.addProperty("booking_id", String.valueOf(b.id));
        return reply;
    }

    /** A pick-up time ("yyyy-MM-dd HH:mm", seconds allowed) still to come and within the opening hours of a day the menu covers. */
    static void checkPickup(State s, JsonObject food, String datetime) {
        LocalDateTime pickup;
        try {
            pickup = LocalDateTime.parse(datetime.length() == 16 ? datetime + ":00" : datetime, State.DATETIME);
        } catch (Exception e) {
            throw new State.Refusal("Please choose a pick-up date and time.");
        }
        LocalTime time = pickup.toLocalTime();
        if (pickup.isBefore(LocalDateTime.now()) || pickup.toLocalDate().isAfter(s.today.plusDays(food.get("days_ahead").getAsInt() - 1))
                || time.isBefore(LocalTime.parse(food.get("open").getAsString())) || time.isAfter(LocalTime.parse(food.get("close").getAsString()))) {
            throw new State.Refusal("Food and drink cannot be picked up at that time.");
        }
    }

    /** The hosted page of a web payment, or "" for the other methods. */
    private static String payPageUrl(State s, State.Booking b) {
        if (!b.payMethod.equals("mercury") && !b.payMethod.equals("msu")) {
            return "";
        }
        String url = s.root + (b.payMethod.equals("msu") ? "pos/bookingRest/webViewPayment" : "pay/mercury") + "?booking_id=" + b.id;
        return b.returnUrl != null ? url + "&return_url=" + URLEncoder.encode(b.returnUrl, StandardCharsets.UTF_8) : url;
    }

    private static JsonObject userBookings(StandInServer.Call c) {
        State.User user = c.requireUser();
        List<State.Booking> mine = new ArrayList<>();
        for (State.Booking b : c.state.bookings.values()) {
            if (b.userId == user.id && !b.status.equals("held") && !b.status.equals("released") && !b.status.equals("expired")) {
                mine.add(0, b);
            }
        }
        JsonArray data = new JsonArray();
        mine.forEach(b -> data.add(json(c.state, b)));
        JsonObject reply = StandInServer.ok(null);
        reply.add("data", data);
        return reply;
    }

    private static LocalDateTime startOf(State s, State.Booking b) {
        return b.eventId > 0 ? s.events.get(b.eventId).start : LocalDateTime.parse(b.pickup.length() == 16 ? b.pickup + ":00" : b.pickup, State.DATETIME);
    }

    /** Cancels a paid booking before its show: the seats are free again and points, app cash and vouchers go back. */
    private static JsonObject refund(StandInServer.Call c) {
        State.User user = c.requireUser();
        State.Booking b = own(c);
        if (!b.status.equals("paid")) {
            throw new State.Refusal("Only a paid booking can be cancelled.");
        }
        if (!startOf(c.state, b).isAfter(LocalDateTime.now())) {
            throw new State.Refusal("The show has already started.");
        }
        if (user.points + b.pointsSpent - b.pointsEarned < 0) {
            throw new State.Refusal("The points this booking earned are already spent.");
        }
        user.points += b.pointsSpent - b.pointsEarned;
        user.money += b.money;
        b.coupons.forEach((id, amount) -> user.coupons.merge(id, amount, Integer::sum));
        b.status = "refunded";
        // The reply speaks of a card refund, but this stub pays nothing back to any card; it only
        // returns points, app cash and vouchers, where a real card refund returns the amount to
        // the card.
        boolean card = !b.payMethod.equals("points") && !b.payMethod.equals("app_currency");
        return withBooking(c.state, b, "Your booking is cancelled." + (card ? " The card payment is refunded." : ""));
    }

    private static JsonObject cancelReservation(StandInServer.Call c) {
        c.requireUser();
        State.Booking b = own(c);
        if (!b.status.equals("reservation")) {
            throw new State.Refusal("Only a reservation can be cancelled.");
        }
        b.status = "cancelled";
        return StandInServer.ok("Your reservation is cancelled.");
    }

    static JsonObject withBooking(State s, State.Booking b, String msg) {
        JsonObject reply = StandInServer.ok(msg);
        reply.add("booking", json(s, b));
        return reply;
    }

    /** A booking as the app shows it. */
    static JsonObject json(State s, State.Booking b) {
        StringJoiner what = new StringJoiner("; ");
        String title;
        String venue;
        if (b.eventId > 0) {
            State.Ev ev = s.events.get(b.eventId);
            State.Group group = s.groups.get(b.groupId);
            title = ev.film.info.getAsJsonArray("repertoire_lang_collection").get(0).getAsJsonObject().get("event_title").getAsString();
            venue = ev.venue.name;
            StringJoiner seats = new StringJoiner(", ", group.label + ": ", "");
            b.seats.keySet().forEach(id -> seats.add(group.seats.get(id).rowLabel + group.seats.get(id).num));
            b.tickets.forEach((code, amount) -> seats.add(amount + " x " + s.tickets.get(code).get("name").getAsString()));
            what.add(seats.toString());
        } else {
            title = "Food and drink";
            venue = s.location(b.locationId).get("location_name").getAsString();
        }
        JsonObject food = s.seed.getAsJsonObject("concessions").getAsJsonObject(b.locationId);
        b.concessions.forEach((id, amount) -> what.add(amount + " x " + concessionItem(food, id).get("name").getAsString()));
        LocalDateTime start = startOf(s, b);
        Totals t = totals(s, b);
        boolean points = "points".equals(b.payMethod);
        JsonObject j = new JsonObject();
        j.addProperty("booking_id", String.valueOf(b.id));
        j.addProperty("event_title", title);
        j.addProperty("event_date", start.toLocalDate().toString());
        j.addProperty("event_time", start.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm")));
        j.addProperty("venue_name", venue);
        j.addProperty("seats", what.toString());
        j.addProperty("total", points ? String.valueOf(t.points) : State.money(t.total));
        j.addProperty("currency", points ? "points" : s.currency);
        j.addProperty("status", b.status);
        return j;
    }

    private static JsonArray array(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static boolean inSet(State s, String set, String code) {
        for (JsonElement t : s.seed.getAsJsonObject("ticket_types").getAsJsonArray(set)) {
            if (t.getAsJsonObject().get("code").getAsString().equals(code)) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject parse(String json) {
        try {
            return json == null ? null : JsonParser.parseString(json).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }
}
