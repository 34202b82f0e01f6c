/*
 * Stand-in for the app's backend, which is not here. Everything the stand-in server holds in
 * memory: the seed read from seed.json at start (locations, app params, texts, films, halls,
 * concessions, prizes, gift cards, users), the show dates computed from today, and what the app
 * changes (users, logins, bookings and the seats they hold, balances, saved cards).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Builds everything once in the constructor from the seed. Ticket types are keyed by code, and
 * numbered groups are laid out seat by seat with ids from group id × 1000 + 1. Each film's shows
 * are expanded into events numbered from 1, dated by day offset from today. Users and gift cards
 * are loaded last, and nothing is written back to the file. Seat and place counts come from
 * bookings through seatStatus and placesTaken, which count only held, reservation and paid
 * bookings, so sweep must run first for lapsed holds to drop out. Amounts are kept as whole cents,
 * and authUser accepts only a user's latest token.
 */
class State {

    static final String ACCOUNT_DATA_ERROR = "Error getting user details.";
    /** AppData.COUNTING_TIME: how long a booking holds its seats unpaid. */
    static final long HOLD_MS = 360000;
    static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** A call refused with a message (result 0), and for payments an error_code. */
    static class Refusal extends RuntimeException {
        final String errorCode;

        Refusal(String msg) {
            this(msg, null);
        }

        Refusal(String msg, String errorCode) {
            super(msg);
            this.errorCode = errorCode;
        }
    }

    static class User {
        int id;
        String username, email, password, firstName, surname, birthday, phone, gender, language, barcode;
        String token, facebookId, googleId, androidId;
        long money;
        int points, posIdentity;
        final Map<String, String> settings = new LinkedHashMap<>();
        final Map<String, Integer> coupons = new LinkedHashMap<>();
        final List<JsonObject> cards = new ArrayList<>();
        final List<JsonObject> winnings = new ArrayList<>();
        final Set<String> actions = new HashSet<>();

        JsonObject json() {
            JsonObject u = new JsonObject();
            u.addProperty("app_user_id", id);
            u.addProperty("email", email);
            u.addProperty("firstName", firstName);
            u.addProperty("surname", surname);
            u.addProperty("birthday", birthday);
            u.addProperty("phone", phone);
            u.addProperty("gender", gender);
            u.addProperty("language_code", language);
            u.addProperty("barcode", barcode);
            u.addProperty("money", money(money));
            u.addProperty("points", String.valueOf(points));
            u.addProperty("pos_identity", posIdentity);
            u.addProperty("auth_token", token);
            return u;
        }
    }

    static class Film {
        JsonObject info;
        String restrictions;
        boolean soon;
        final List<Ev> events = new ArrayList<>();
    }

    static class Venue {
        int id;
        String name, locationId;
        final List<Group> groups = new ArrayList<>();
    }

    /** A section group of a venue: the app's Hall. */
    static class Group {
        int id, numbered, ticketLimit, capacity;
        String label, stage, ticketSet;
        float seatWidth, seatHeight;
        Venue venue;
        JsonArray sections = new JsonArray();
        final Map<Integer, Seat> seats = new LinkedHashMap<>();
    }

    static class Seat {
        int id, num, clickable = 1;
        String section, rowLabel, type, ticketSet;
        JsonObject json;
    }

    /** One show: a film in a venue at a date and time. */
    static class Ev {
        int id;
        Film film;
        Venue venue;
        String group, details;
        LocalDateTime start;

        JsonObject json() {
            JsonObject e = new JsonObject();
            e.addProperty("event_id", id);
            e.addProperty("event_date", start.toLocalDate().toString());
            e.addProperty("event_time", start.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
            e.addProperty("venue_name", venue.name);
            e.addProperty("details", details != null ? details : "");
            e.addProperty("restrictions", film.restrictions);
            e.addProperty("event_timetable", start.format(DATETIME));
            return e;
        }
    }

    /** A booking: seats or tickets of one show and/or food and drink, held, then paid or released. */
    static class Booking {
        int id, userId, eventId, groupId;
        String locationId, status = "held", payMethod, pickup, returnUrl;
        long expiresAt, money;
        int pointsSpent, pointsEarned;
        /** Seat id to the code of its ticket type. */
        final Map<Integer, String> seats = new LinkedHashMap<>();
        final Map<String, Integer> tickets = new LinkedHashMap<>();
        final Map<String, Integer> concessions = new LinkedHashMap<>();
        final Map<String, Integer> coupons = new LinkedHashMap<>();

        boolean active() {
            return status.equals("held") || status.equals("reservation") || status.equals("paid");
        }
    }

    final String root;
    final JsonObject seed;
    final LocalDate today = LocalDate.now();
    final LocalTime dayStart;
    final String currency;
    final List<JsonObject> locations = new ArrayList<>();
    final Map<String, JsonObject> tickets = new HashMap<>();
    final Map<Integer, Venue> venues = new LinkedHashMap<>();
    final Map<Integer, Group> groups = new LinkedHashMap<>();
    final List<Film> films = new ArrayList<>();
    final Map<Integer, Ev> events = new LinkedHashMap<>();
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Booking> bookings = new LinkedHashMap<>();
    final Map<String, JsonObject> giftCards = new LinkedHashMap<>();
    /** Card tokens the token service issued and no payment has used yet. */
    final Map<String, JsonObject> cardTokens = new HashMap<>();
    int nextBookingId = 1001;

    private State(JsonObject seed, String root) {
        this.seed = seed;
        this.root = root;
        this.currency = seed.get("currency").getAsString();
        this.dayStart = LocalTime.parse(seed.getAsJsonObject("app_params").getAsJsonObject("0").get("day_start").getAsString());
        for (JsonElement l : seed.getAsJsonArray("locations")) {
            locations.add(l.getAsJsonObject());
        }
        for (Map.Entry<String, JsonElement> set : seed.getAsJsonObject("ticket_types").entrySet()) {
            for (JsonElement t : set.getValue().getAsJsonArray()) {
                tickets.put(t.getAsJsonObject().get("code").getAsString(), t.getAsJsonObject());
            }
        }
        for (JsonElement v : seed.getAsJsonArray("venues")) {
            loadVenue(v.getAsJsonObject());
        }
        int eventId = 1;
        for (JsonElement f : seed.getAsJsonArray("repertoire")) {
            Film film = new Film();
            film.info = f.getAsJsonObject().deepCopy();
            film.restrictions = str(film.info, "restrictions", "");
            film.info.remove("shows");
            film.info.remove("restrictions");
            film.soon = film.info.has("soon") && film.info.remove("soon").getAsBoolean();
            for (JsonElement s : f.getAsJsonObject().getAsJsonArray("shows")) {
                JsonObject show = s.getAsJsonObject();
                for (JsonElement day : show.getAsJsonArray("days")) {
                    for (JsonElement time : show.getAsJsonArray("times")) {
                        LocalTime t = LocalTime.parse(time.getAsString());
                        // A show before day_start belongs to the cinema day before its calendar date.
                        LocalDate date = today.plusDays(day.getAsInt() + (t.isBefore(dayStart) ? 1 : 0));
                        Ev ev = new Ev();
                        ev.id = eventId++;
                        ev.film = film;
                        ev.venue = venues.get(show.get("venue_id").getAsInt());
                        ev.group = show.get("group_name").getAsString();
                        ev.details = str(show, "details", "");
                        ev.start = LocalDateTime.of(date, t);
                        film.events.add(ev);
                        events.put(ev.id, ev);
                    }
                }
            }
            film.events.sort((a, b) -> a.start.compareTo(b.start));
            films.add(film);
        }
        for (JsonElement u : seed.getAsJsonArray("users")) {
            loadUser(u.getAsJsonObject());
        }
        for (JsonElement g : seed.getAsJsonArray("gift_cards")) {
            JsonObject card = g.getAsJsonObject().deepCopy();
            card.addProperty("cents", cents(card.get("value").getAsString()));
            giftCards.put(card.get("serial").getAsString(), card);
        }
    }

    static State load(Path seedFile, String root) throws IOException {
        String text = Files.readString(seedFile).replace("{root}", root);
        return new State(JsonParser.parseString(text).getAsJsonObject(), root);
    }

    private void loadVenue(JsonObject v) {
        Venue venue = new Venue();
        venue.id = v.get("venue_id").getAsInt();
        venue.name = v.get("name").getAsString();
        venue.locationId = v.get("location_id").getAsString();
        for (JsonElement g : v.getAsJsonArray("groups")) {
            JsonObject spec = g.getAsJsonObject();
            Group group = new Group();
            group.id = spec.get("section_group_id").getAsInt();
            group.label = spec.get("label").getAsString();
            group.numbered = spec.get("numbered").getAsInt();
            group.ticketLimit = spec.get("ticket_limit").getAsInt();
            group.capacity = spec.has("capacity") ? spec.get("capacity").getAsInt() : 0;
            group.ticketSet = spec.get("tickets").getAsString();
            group.stage = str(spec, "stage", null);
            group.venue = venue;
            if (group.numbered == 1) {
                buildSeats(group, spec);
            }
            venue.groups.add(group);
            groups.put(group.id, group);
        }
        venues.put(venue.id, venue);
    }

    /**
     * Lays out the seats of a numbered group from its compact spec: per section the row letters,
     * seats per row, and the special seats by "row+number" (types, love-seat pairs, blocked).
     */
    private void buildSeats(Group group, JsonObject spec) {
        group.seatWidth = spec.get("seat_width").getAsFloat();
        group.seatHeight = spec.get("seat_height").getAsFloat();
        float stepX = group.seatWidth + 4, stepY = group.seatHeight + 4;
        int seatId = group.id * 1000;
        JsonObject disclaimers = seed.getAsJsonObject("disclaimers");
        for (JsonElement s : spec.getAsJsonArray("sections")) {
            JsonObject sec = s.getAsJsonObject();
            String rows = sec.get("rows").getAsString();
            int perRow = sec.get("seats").getAsInt();
            JsonObject types = sec.has("types") ? sec.getAsJsonObject("types") : new JsonObject();
            Set<String> blocked = new HashSet<>();
            if (sec.has("blocked")) {
                sec.getAsJsonArray("blocked").forEach(b -> blocked.add(b.getAsString()));
            }
            JsonObject section = new JsonObject();
            section.addProperty("position_x", sec.get("x").getAsFloat());
            section.addProperty("position_y", sec.get("y").getAsFloat());
            section.addProperty("width", perRow * stepX);
            section.addProperty("height", rows.length() * stepY);
            section.addProperty("rotation", sec.has("rotation") ? sec.get("rotation").getAsFloat() : 0);
            section.addProperty("show_label", 1);
            section.addProperty("show_row_label", 1);
            section.addProperty("x_map_row", sec.has("x_map_row") ? sec.get("x_map_row").getAsInt() : 0);
            section.addProperty("code", sec.get("code").getAsString());
            JsonArray rowArray = new JsonArray();
            for (int r = 0; r < rows.length(); r++) {
                String rowLabel = String.valueOf(rows.charAt(r));
                JsonObject row = new JsonObject();
                row.addProperty("row_num", r + 1);
                row.addProperty("row_label", rowLabel);
                JsonArray seatArray = new JsonArray();
                for (int n = 1; n <= perRow; n++) {
                    Seat seat = new Seat();
                    seat.id = ++seatId;
                    seat.num = n;
                    seat.section = sec.get("code").getAsString();
                    seat.rowLabel = rowLabel;
                    seat.type = str(types, rowLabel + n, "normal");
                    seat.clickable = blocked.contains(rowLabel + n) ? 0 : 1;
                    seat.ticketSet = seat.type.equals("vip") ? "vip" : seat.type.endsWith("loveseat") ? "loveseat" : group.ticketSet;
                    JsonObject first = seed.getAsJsonObject("ticket_types").getAsJsonArray(seat.ticketSet).get(0).getAsJsonObject();
                    JsonObject j = new JsonObject();
                    j.addProperty("seat_id", seat.id);
                    j.addProperty("seat_num", n);
                    j.addProperty("position_x", (n - 1) * stepX);
                    j.addProperty("position_y", r * stepY);
                    j.addProperty("is_clickable", seat.clickable);
                    j.addProperty("internet", seat.clickable);
                    j.addProperty("seat_type", seat.type);
                    if (disclaimers.has(seat.type)) {
                        j.addProperty("disclaimer", disclaimers.get(seat.type).getAsString());
                    }
                    j.addProperty("ticket_code", first.get("code").getAsString());
                    j.add("tickets", seed.getAsJsonObject("ticket_types").getAsJsonArray(seat.ticketSet));
                    j.addProperty("price", first.get("price").getAsString());
                    j.addProperty("tax", first.get("tax").getAsString());
                    j.addProperty("points", Float.parseFloat(first.get("points").getAsString()));
                    j.addProperty("group", 0);
                    // A love seat is sold with its partner: left seat n pairs with n + 1.
                    if (seat.type.equals("leftloveseat") || seat.type.equals("rightloveseat")) {
                        JsonArray related = new JsonArray();
                        related.add(seat.type.equals("leftloveseat") ? seat.id + 1 : seat.id - 1);
                        j.add("related_seats", related);
                    }
                    seat.json = j;
                    group.seats.put(seat.id, seat);
                    seatArray.add(j);
                }
                row.add("seats", seatArray);
                rowArray.add(row);
            }
            section.add("rows", rowArray);
            group.sections.add(section);
        }
    }

    private void loadUser(JsonObject j) {
        User u = new User();
        u.id = j.get("app_user_id").getAsInt();
        u.username = str(j, "username", null);
        u.email = j.get("email").getAsString();
        u.password = str(j, "password", null);
        u.firstName = str(j, "firstName", "");
        u.surname = str(j, "surname", "");
        u.birthday = str(j, "birthday", null);
        u.phone = str(j, "phone", null);
        u.gender = str(j, "gender", "unspecified");
        u.language = str(j, "language_code", "en");
        u.money = cents(str(j, "money", "0"));
        u.points = Integer.parseInt(str(j, "points", "0"));
        u.facebookId = str(j, "facebook_id", null);
        u.googleId = str(j, "google_id", null);
        u.barcode = String.format(Locale.US, "20%011d", u.id);
        if (j.has("coupons")) {
            j.getAsJsonObject("coupons").entrySet().forEach(e -> u.coupons.put(e.getKey(), e.getValue().getAsInt()));
        }
        if (j.has("cards")) {
            j.getAsJsonArray("cards").forEach(c -> u.cards.add(c.getAsJsonObject()));
        }
        if (j.has("winnings")) {
            for (JsonElement w : j.getAsJsonArray("winnings")) {
                JsonObject prize = prize(w.getAsJsonObject().get("item_id").getAsInt()).deepCopy();
                prize.addProperty("date", today.minusDays(w.getAsJsonObject().get("days_ago").getAsInt()).atTime(18, 0).format(DATETIME));
                u.winnings.add(prize);
            }
        }
        for (JsonElement type : seed.getAsJsonArray("notification_types")) {
            u.settings.put(type.getAsJsonObject().get("msg_type_id").getAsString(), "1");
        }
        users.put(u.id, u);
    }

    User addUser(String email) {
        User u = new User();
        u.id = users.keySet().stream().max(Integer::compare).orElse(0) + 1;
        u.email = email;
        u.username = email;
        u.firstName = "";
        u.surname = "";
        u.gender = "unspecified";
        u.language = "en";
        u.barcode = String.format(Locale.US, "20%011d", u.id);
        for (JsonElement type : seed.getAsJsonArray("notification_types")) {
            u.settings.put(type.getAsJsonObject().get("msg_type_id").getAsString(), "1");
        }
        users.put(u.id, u);
        return u;
    }

    /** A new login token for the user; the one before it is stale from now on. */
    String newToken(User u) {
        u.token = UUID.randomUUID().toString().replace("-", "");
        return u.token;
    }

    /** The user of the request's auth; null without auth; refused when the token is not the user's current one. */
    User authUser(JsonObject auth) {
        if (auth == null || !auth.has("app_user_id")) {
            return null;
        }
        User u = users.get(auth.get("app_user_id").getAsInt());
        String token = auth.has("auth_token") && !auth.get("auth_token").isJsonNull() ? auth.get("auth_token").getAsString() : null;
        if (u == null || u.token == null || !u.token.equals(token)) {
            throw new Refusal(ACCOUNT_DATA_ERROR);
        }
        return u;
    }

    /** Releases the seats of every hold older than HOLD_MS. */
    void sweep() {
        long now = System.currentTimeMillis();
        for (Booking b : bookings.values()) {
            if (b.status.equals("held") && b.expiresAt < now) {
                b.status = "expired";
            }
        }
    }

    /** Seat id to status for a show: held seats are "reserved", reservations "booked", paid ones "sold". */
    Map<Integer, String> seatStatus(int eventId, int exceptBookingId) {
        Map<Integer, String> taken = new HashMap<>();
        for (Booking b : bookings.values()) {
            if (b.eventId == eventId && b.id != exceptBookingId && b.active()) {
                String status = b.status.equals("held") ? "reserved" : b.status.equals("reservation") ? "booked" : "sold";
                b.seats.keySet().forEach(s -> taken.put(s, status));
            }
        }
        return taken;
    }

    /** Places of a non-numbered group taken for a show by bookings other than one. */
    int placesTaken(int eventId, int groupId, int exceptBookingId) {
        int taken = 0;
        for (Booking b : bookings.values()) {
            if (b.eventId == eventId && b.groupId == groupId && b.id != exceptBookingId && b.active()) {
                for (Map.Entry<String, Integer> t : b.tickets.entrySet()) {
                    taken += t.getValue() * Integer.parseInt(tickets.get(t.getKey()).get("qty").getAsString());
                }
            }
        }
        return taken;
    }

    JsonObject location(String id) {
        for (JsonObject l : locations) {
            if (l.get("location_id").getAsString().equals(id)) {
                return l;
            }
        }
        return null;
    }

    /** An app param for a location, else the app-wide one; null when neither is set. */
    String param(String locationId, String code) {
        JsonObject params = seed.getAsJsonObject("app_params");
        if (locationId != null && params.has(locationId) && params.getAsJsonObject(locationId).has(code)) {
            return params.getAsJsonObject(locationId).get(code).getAsString();
        }
        return str(params.getAsJsonObject("0"), code, null);
    }

    JsonObject prize(int itemId) {
        for (JsonElement p : seed.getAsJsonArray("prizes")) {
            if (p.getAsJsonObject().get("item_id").getAsInt() == itemId) {
                return p.getAsJsonObject();
            }
        }
        return null;
    }

    /** The coupons the user holds, with the count held as amount (none for a guest). */
    JsonArray coupons(User u) {
        JsonArray list = new JsonArray();
        if (u == null) {
            return list;
        }
        for (JsonElement c : seed.getAsJsonArray("coupons")) {
            int held = u.coupons.getOrDefault(c.getAsJsonObject().get("coupon_id").getAsString(), 0);
            if (held > 0) {
                JsonObject coupon = c.getAsJsonObject().deepCopy();
                coupon.addProperty("amount", held);
                list.add(coupon);
            }
        }
        return list;
    }

    JsonObject coupon(String id) {
        for (JsonElement c : seed.getAsJsonArray("coupons")) {
            if (c.getAsJsonObject().get("coupon_id").getAsString().equals(id)) {
                return c.getAsJsonObject();
            }
        }
        return null;
    }

    static String str(JsonObject o, String key, String fallback) {
        JsonElement value = o == null ? null : o.get(key);
        return value == null || value.isJsonNull() ? fallback : value.getAsString();
    }

    static long cents(String amount) {
        if (amount == null || amount.trim().isEmpty()) {
            return 0;
        }
        return new BigDecimal(amount.trim().replace(',', '.')).movePointRight(2).setScale(0, java.math.RoundingMode.HALF_UP).longValueExact();
    }

    static String money(long cents) {
        return BigDecimal.valueOf(cents, 2).toPlainString();
    }
}
