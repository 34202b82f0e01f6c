/*
 * Stand-in for the app's backend, which is not here, and for the billing services it uses. The
 * plain hosted payment pages the Mercury and MSU webviews open (Pay or Cancel, then back to the
 * return URL with a status the app reads from the marker image img/intensify_1x1.png), the card
 * token service HeartlandToken calls, the web booking page of a show, and the information pages the
 * app links to. No money moves.
 */
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.UUID;

class Payments {

    /** Answers the paths of this class; false for any other path. */
    static boolean serve(StandInServer server, HttpExchange exchange, String path) throws IOException {
        switch (path) {
            case "pay/mercury":
                payPage(server.state, exchange, "mercury");
                return true;
            case "pos/bookingRest/webViewPayment":
                payPage(server.state, exchange, "msu");
                return true;
            case "embed/payment_confirm_mobile":
                returnPage(exchange);
                return true;
            case "heartland/token":
                token(server.state, exchange);
                return true;
            case "embed/booking":
                bookingPage(server.state, exchange);
                return true;
            default:
                if (path.startsWith("page/") && server.state.seed.getAsJsonObject("pages").has(path.substring(5))) {
                    JsonObject page = server.state.seed.getAsJsonObject("pages").getAsJsonObject(path.substring(5));
                    StandInServer.send(exchange, 200, "text/html; charset=utf-8", html(page.get("title").getAsString(), "<p>" + escape(page.get("text").getAsString()) + "</p>"));
                    return true;
                }
                return false;
        }
    }

    /**
     * The hosted payment page: without an action it shows the booking's total with Pay and Cancel
     * (booking_id in the query, or posted by the webview); the form's action pays or releases the
     * booking and sends the browser to the return URL with status Complete, Cancelled or Error.
     */
    private static void payPage(State state, HttpExchange exchange, String method) throws IOException {
        Map<String, String> params = StandInServer.params(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            params.putAll(StandInServer.params(StandInServer.readBody(exchange)));
        }
        String returnUrl = params.getOrDefault("return_url", state.root + "embed/payment_confirm_mobile");
        String action = params.get("action");
        String status;
        String msg;
        synchronized (state) {
            state.sweep();
            State.Booking b;
            try {
                b = state.bookings.get(Integer.parseInt(params.getOrDefault("booking_id", "")));
            } catch (NumberFormatException e) {
                b = null;
            }
            if (action == null && b != null && b.status.equals("held")) {
                Bookings.Totals t = Bookings.totals(state, b);
                JsonObject booking = Bookings.json(state, b);
                String body = "<p>" + escape(booking.get("event_title").getAsString() + ", " + booking.get("event_date").getAsString() + " "
                        + booking.get("event_time").getAsString()) + "<br>" + escape(booking.get("seats").getAsString()) + "</p>"
                        + "<p><b>To pay: " + State.money(t.due) + " " + state.currency + "</b></p>"
                        + "<form method='post' action='/" + (method.equals("msu") ? "pos/bookingRest/webViewPayment" : "pay/mercury") + "'>"
                        + "<input type='hidden' name='booking_id' value='" + b.id + "'>"
                        + "<input type='hidden' name='return_url' value='" + escape(returnUrl) + "'>"
                        + "<button name='action' value='pay'>Pay</button> <button name='action' value='cancel'>Cancel</button></form>";
                StandInServer.send(exchange, 200, "text/html; charset=utf-8", html(method.equals("msu") ? "MSU payment" : "Mercury payment", body));
                return;
            }
            if (b == null || !b.status.equals("held") || !method.equals(b.payMethod)) {
                status = "Error";
                msg = "This booking can no longer be paid. Please book again.";
            } else if ("pay".equals(action)) {
                try {
                    msg = Bookings.settle(state, b);
                    status = "Complete";
                } catch (State.Refusal refusal) {
                    b.status = "released";
                    status = "Error";
                    msg = refusal.getMessage();
                }
            } else {
                b.status = "released";
                status = "Cancelled";
                msg = "The payment was cancelled.";
            }
            System.out.println("PAY " + method + " booking " + params.get("booking_id") + " -> " + status);
        }
        String location = returnUrl + (returnUrl.contains("?") ? "&" : "?") + "booking_id=" + params.get("booking_id")
                + "&status=" + status + "&msg=" + URLEncoder.encode(msg, StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(303, -1);
    }

    /** The web booking page of a show (WebBookingFragment): the show and the places still free in each part of the hall. */
    private static void bookingPage(State state, HttpExchange exchange) throws IOException {
        StringBuilder body = new StringBuilder();
        synchronized (state) {
            state.sweep();
            State.Ev ev;
            try {
                ev = state.events.get(Integer.parseInt(StandInServer.params(exchange.getRequestURI().getRawQuery()).getOrDefault("event_id", "")));
            } catch (NumberFormatException e) {
                ev = null;
            }
            if (ev == null) {
                StandInServer.send(exchange, 404, "text/html; charset=utf-8", html("Booking", "<p>This show is not on sale.</p>"));
                return;
            }
            body.append("<p>").append(escape(ev.film.info.getAsJsonArray("repertoire_lang_collection").get(0).getAsJsonObject().get("event_title").getAsString()))
                    .append("<br>").append(ev.start.format(State.DATETIME)).append(", ").append(escape(ev.venue.name)).append("</p><ul>");
            java.util.Map<Integer, String> taken = state.seatStatus(ev.id, 0);
            for (State.Group g : ev.venue.groups) {
                long free = g.numbered == 1 ? g.seats.values().stream().filter(seat -> seat.clickable == 1 && !taken.containsKey(seat.id)).count()
                        : g.capacity - state.placesTaken(ev.id, g.id, 0);
                body.append("<li>").append(escape(g.label)).append(": ").append(free).append(" places free</li>");
            }
            body.append("</ul><p>Book your seats at the box office or in the app.</p>");
        }
        StandInServer.send(exchange, 200, "text/html; charset=utf-8", html("Booking", body.toString()));
    }

    /** The return page: the status in words, and the marker image whose query the app reads. */
    private static void returnPage(HttpExchange exchange) throws IOException {
        Map<String, String> params = StandInServer.params(exchange.getRequestURI().getRawQuery());
        String status = params.getOrDefault("status", "");
        String msg = params.getOrDefault("msg", "");
        String marker = "/img/intensify_1x1.png?status=" + URLEncoder.encode(status, StandardCharsets.UTF_8)
                + "&msg=" + URLEncoder.encode(msg, StandardCharsets.UTF_8);
        StandInServer.send(exchange, 200, "text/html; charset=utf-8",
                html("Payment " + escape(status), "<p>" + escape(msg) + "</p><img src='" + marker + "' width='1' height='1' alt=''>"));
    }

    /**
     * The card token service (the JSON HeartlandToken's Javadoc gives): a card that passes the
     * Luhn check, is not expired and has a 3-4 digit code gets a single-use token.
     */
    private static void token(State state, HttpExchange exchange) throws IOException {
        JsonObject card;
        String apiKey;
        try {
            JsonObject request = JsonParser.parseString(StandInServer.readBody(exchange)).getAsJsonObject();
            card = request.getAsJsonObject("card");
            apiKey = State.str(request, "api_key", "");
        } catch (Exception e) {
            tokenError(exchange, "1", "The request is not valid.", "card");
            return;
        }
        String number = State.str(card, "number", "").replaceAll("\\s", "");
        String cvc = State.str(card, "cvc", "");
        YearMonth expiry;
        try {
            int year = Integer.parseInt(State.str(card, "exp_year", ""));
            expiry = YearMonth.of(year < 100 ? 2000 + year : year, Integer.parseInt(State.str(card, "exp_month", "")));
        } catch (Exception e) {
            expiry = null;
        }
        // Any non-empty api_key passes here, because the key is never matched against an account;
        // a real token service refuses a key it does not know.
        if (apiKey.isEmpty()) {
            tokenError(exchange, "1", "No public key was given.", "api_key");
        } else if (!number.matches("\\d{13,19}") || !luhn(number)) {
            tokenError(exchange, "2", "The card number is not valid.", "card.number");
        } else if (expiry == null || expiry.isBefore(YearMonth.now())) {
            tokenError(exchange, "3", "The card has expired.", "card.exp_year");
        } else if (!cvc.matches("\\d{3,4}")) {
            tokenError(exchange, "4", "The card security code is not valid.", "card.cvc");
        } else {
            String value = "supt_" + UUID.randomUUID().toString().replace("-", "").substring(0, 24);
            JsonObject issued = new JsonObject();
            issued.addProperty("card_type", cardType(number));
            issued.addProperty("last_four", number.substring(number.length() - 4));
            issued.addProperty("exp_month", String.valueOf(expiry.getMonthValue()));
            issued.addProperty("exp_year", String.valueOf(expiry.getYear()));
            synchronized (state) {
                state.cardTokens.put(value, issued);
            }
            JsonObject masked = new JsonObject();
            masked.addProperty("number", number.substring(0, 6) + "******" + number.substring(number.length() - 4));
            JsonObject reply = new JsonObject();
            reply.addProperty("token_value", value);
            reply.addProperty("token_type", "supt");
            reply.addProperty("token_expire", Instant.now().plus(15, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS).toString());
            reply.add("card", masked);
            StandInServer.send(exchange, 200, "application/json; charset=utf-8", reply.toString());
        }
    }

    private static void tokenError(HttpExchange exchange, String code, String message, String param) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        error.addProperty("param", param);
        JsonObject reply = new JsonObject();
        reply.add("error", error);
        StandInServer.send(exchange, 400, "application/json; charset=utf-8", reply.toString());
    }

    static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }

    /** The scheme names HLCard.getCardType gives. */
    private static String cardType(String n) {
        int two = Integer.parseInt(n.substring(0, 2)), four = Integer.parseInt(n.substring(0, 4));
        if (n.startsWith("4")) return "visa";
        if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720)) return "mastercard";
        if (two == 34 || two == 37) return "amex";
        if (four == 6011 || two == 65) return "discover";
        if (four >= 3528 && four <= 3589) return "jcb";
        return "unknown";
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1'>"
                + "<title>" + title + "</title></head><body style='font-family:sans-serif;margin:24px'><h2>" + title + "</h2>" + body + "</body></html>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
    }
}
