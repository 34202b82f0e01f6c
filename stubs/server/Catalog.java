/*
 * Stand-in for the app's backend, which is not here. What the app reads to show: app params,
 * texts and languages, locations, the repertoire with its show dates and times, promotions,
 * special offers, the halls of a show with their seats as they stand now, food and drink, and the
 * notification of a beacon.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Maps each request path to a handler that builds its reply from the seeded JSON and the shared
 * State carried by the call: app params and texts, locations, films with their shows, promotions,
 * offers, hall seat maps, food-and-drink settings and beacon notifications. Show listings keep
 * only shows starting after the current clock and file each show under a cinema day that begins at
 * day_start, so two calls can list different shows. Each handler starts its reply from
 * StandInServer.ok(null) and adds its fields. Several handlers answer an unknown location, film,
 * offer, show, seat group or beacon with a State.Refusal carrying a message for the user.
 */
class Catalog {

    static void register(Map<String, StandInServer.Handler> api) {
        api.put("appParam/appParamRest/getAppParams", Catalog::appParams);
        api.put("appParam/appParamRest/getLocationDetails", Catalog::locationDetails);
        api.put("rest/repertoirerest/getRepertoireList", Catalog::repertoireList);
        api.put("rest/repertoirerest/getAllEventsDates", Catalog::eventsDates);
        api.put("rest/repertoirerest/getRepertoireDetails", Catalog::repertoireDetails);
        api.put("promotion/promotionRest/getPromotionList", Catalog::promotions);
        api.put("winGifts/specOfferRest/getSpecialOfferList", Catalog::specialOffers);
        api.put("winGifts/specOfferRest/getSpecialOfferDetails", Catalog::specialOfferDetails);
        api.put("pos/bookingRest/getEventHallDetails", Catalog::hallDetails);
        api.put("pos/bookingRest/getHallLayout", Catalog::hallLayout);
        api.put("concession/concessionRest/getConcessionPurchaseDetails", Catalog::concessionDetails);
        api.put("concession/concessionRest/getConcessions", Catalog::concessions);
        api.put("beacon/beaconRest/getNotificationRedirection", Catalog::beaconNotification);
    }

    /** Locations, every app param (app-wide ones with location_id "0"), the texts of the asked location over the app-wide ones, languages. */
    private static JsonObject appParams(StandInServer.Call c) {
        JsonObject seed = c.state.seed;
        JsonArray params = new JsonArray();
        for (Map.Entry<String, JsonElement> location : seed.getAsJsonObject("app_params").entrySet()) {
            for (Map.Entry<String, JsonElement> p : location.getValue().getAsJsonObject().entrySet()) {
                JsonObject param = new JsonObject();
                param.addProperty("param_code", p.getKey());
                param.addProperty("param_value", p.getValue().getAsString());
                param.addProperty("location_id", location.getKey());
                params.add(param);
            }
        }
        JsonObject texts = seed.getAsJsonObject("texts").getAsJsonObject("0").deepCopy();
        String locationId = c.str("location_id");
        if (locationId != null && seed.getAsJsonObject("texts").has(locationId)) {
            seed.getAsJsonObject("texts").getAsJsonObject(locationId).entrySet().forEach(t -> texts.add(t.getKey(), t.getValue()));
        }
        JsonArray locations = new JsonArray();
        c.state.locations.forEach(locations::add);
        JsonObject reply = StandInServer.ok(null);
        reply.add("locations", locations);
        reply.add("app_params", params);
        reply.add("texts", texts);
        reply.add("languages", seed.getAsJsonArray("languages"));
        return reply;
    }

    private static JsonObject locationDetails(StandInServer.Call c) {
        JsonObject location = c.state.location(c.str("location_id"));
        if (location == null) {
            throw new State.Refusal("Please choose a cinema.");
        }
        JsonObject reply = StandInServer.ok(null);
        reply.add("data", location);
        return reply;
    }

    /** The cinema day of a show: a show before day_start belongs to the day before. */
    private static LocalDate cinemaDay(State state, State.Ev ev) {
        return ev.start.toLocalTime().isBefore(state.dayStart) ? ev.start.toLocalDate().minusDays(1) : ev.start.toLocalDate();
    }

    /** The shows of a film still to come at a location (all locations for none or "0"), on a cinema day when one is given. */
    private static List<State.Ev> shows(State state, State.Film film, String locationId, String onDate) {
        List<State.Ev> list = new ArrayList<>();
        LocalDateTime now = LocalDateTime.now();
        for (State.Ev ev : film.events) {
            if (ev.start.isAfter(now) && (locationId == null || locationId.isEmpty() || locationId.equals("0") || locationId.equals(ev.venue.locationId))
                    && (onDate == null || onDate.isEmpty() || cinemaDay(state, ev).toString().equals(onDate))) {
                list.add(ev);
            }
        }
        return list;
    }

    /** A film as the app reads it, with its shows grouped by group name. */
    private static JsonObject repertoire(State.Film film, List<State.Ev> shows) {
        JsonObject r = film.info.deepCopy();
        Map<String, JsonArray> groups = new java.util.LinkedHashMap<>();
        for (State.Ev ev : shows) {
            groups.computeIfAbsent(ev.group, g -> new JsonArray()).add(ev.json());
        }
        JsonArray eventGroup = new JsonArray();
        for (Map.Entry<String, JsonArray> g : groups.entrySet()) {
            JsonObject group = new JsonObject();
            group.addProperty("group_name", g.getKey());
            group.add("eventsCollection", g.getValue());
            eventGroup.add(group);
        }
        r.add("eventGroup", eventGroup);
        return r;
    }

    private static boolean titleMatches(State.Film film, String search) {
        if (search == null || search.trim().isEmpty()) {
            return true;
        }
        for (JsonElement lang : film.info.getAsJsonArray("repertoire_lang_collection")) {
            if (lang.getAsJsonObject().get("event_title").getAsString().toLowerCase().contains(search.trim().toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /** Films showing now (not the coming-soon ones) with shows to come, by location, title and day, a page at a time. */
    private static JsonObject repertoireList(StandInServer.Call c) {
        List<JsonObject> found = new ArrayList<>();
        for (State.Film film : c.state.films) {
            List<State.Ev> shows = shows(c.state, film, c.str("location_id"), c.str("on_date"));
            if (!film.soon && !shows.isEmpty() && titleMatches(film, c.str("event_title"))) {
                found.add(repertoire(film, shows));
            }
        }
        int perPage = c.integer("per_page", 20), page = Math.max(1, c.integer("page", 1));
        JsonArray data = new JsonArray();
        found.stream().skip((long) (page - 1) * perPage).limit(perPage).forEach(data::add);
        JsonObject reply = StandInServer.ok(null);
        reply.add("data", data);
        return reply;
    }

    /** The coming-soon films by the cinema day of their shows, for the location and title asked, a page of days at a time. */
    private static JsonObject eventsDates(StandInServer.Call c) {
        Map<LocalDate, JsonArray> days = new TreeMap<>();
        for (State.Film film : c.state.films) {
            if (!film.soon || !titleMatches(film, c.str("event_title"))) {
                continue;
            }
            Map<LocalDate, List<State.Ev>> byDay = new TreeMap<>();
            for (State.Ev ev : shows(c.state, film, c.str("location_id"), c.str("on_date"))) {
                byDay.computeIfAbsent(cinemaDay(c.state, ev), d -> new ArrayList<>()).add(ev);
            }
            byDay.forEach((day, shows) -> days.computeIfAbsent(day, d -> new JsonArray()).add(repertoire(film, shows)));
        }
        int perPage = c.integer("per_page", 20), page = Math.max(1, c.integer("page", 1));
        JsonArray data = new JsonArray();
        days.entrySet().stream().skip((long) (page - 1) * perPage).limit(perPage).forEach(day -> {
            JsonObject date = new JsonObject();
            date.addProperty("event_date", day.getKey().toString());
            date.add("repertoire_list", day.getValue());
            data.add(date);
        });
        JsonObject reply = StandInServer.ok(null);
        reply.add("data", data);
        return reply;
    }

    private static JsonObject repertoireDetails(StandInServer.Call c) {
        String id = c.str("idEvent");
        for (State.Film film : c.state.films) {
            if (film.info.get("repertoire_id").getAsString().equals(id)) {
                JsonObject reply = StandInServer.ok(null);
                reply.add("data", repertoire(film, shows(c.state, film, c.str("location_id"), null)));
                return reply;
            }
        }
        throw new State.Refusal("This film is no longer in the repertoire.");
    }

    private static JsonObject promotions(StandInServer.Call c) {
        JsonObject reply = StandInServer.ok(null);
        reply.add("promotions", c.state.seed.getAsJsonArray("promotions"));
        return reply;
    }

    /** The notification of the seeded beacon with this UUID, major and minor at the asked location; none for another. */
    private static JsonObject beaconNotification(StandInServer.Call c) {
        for (JsonElement seeded : c.state.seed.getAsJsonArray("beacons")) {
            JsonObject beacon = seeded.getAsJsonObject();
            if (beacon.get("proximity_uuid").getAsString().equalsIgnoreCase(c.str("proximity_uuid"))
                    && beacon.get("major").getAsInt() == c.integer("major", -1) && beacon.get("minor").getAsInt() == c.integer("minor", -1)
                    && beacon.get("location_id").getAsString().equals(c.str("location_id"))) {
                JsonObject data = new JsonObject();
                for (String key : new String[]{"notification_id", "message", "frequency"}) {
                    data.add(key, beacon.get(key));
                }
                JsonObject reply = StandInServer.ok(null);
                reply.add("data", data);
                return reply;
            }
        }
        throw new State.Refusal("No notification for this beacon.");
    }

    /** An offer as the app reads it: without the location it is limited to ("0" = every location). */
    private static JsonObject offer(JsonElement seeded) {
        JsonObject offer = seeded.getAsJsonObject().deepCopy();
        offer.remove("location_id");
        return offer;
    }

    /** The special offers of the asked location and those of every location. */
    private static JsonObject specialOffers(StandInServer.Call c) {
        String locationId = c.str("location_id");
        JsonArray data = new JsonArray();
        for (JsonElement offer : c.state.seed.getAsJsonArray("special_offers")) {
            String only = offer.getAsJsonObject().get("location_id").getAsString();
            if (only.equals("0") || only.equals(locationId)) {
                data.add(offer(offer));
            }
        }
        JsonObject reply = StandInServer.ok(null);
        reply.add("data", data);
        return reply;
    }

    private static JsonObject specialOfferDetails(StandInServer.Call c) {
        for (JsonElement offer : c.state.seed.getAsJsonArray("special_offers")) {
            if (offer.getAsJsonObject().get("offer_id").getAsInt() == c.integer("offer_id", -1)) {
                JsonObject reply = StandInServer.ok(null);
                reply.add("data", offer(offer));
                return reply;
            }
        }
        throw new State.Refusal("This offer has ended.");
    }

    static State.Ev event(StandInServer.Call c) {
        State.Ev ev = c.state.events.get(c.integer("event_id", -1));
        if (ev == null || !ev.start.isAfter(LocalDateTime.now())) {
            throw new State.Refusal("This show is no longer on sale.");
        }
        return ev;
    }

    /** The section groups of a show's venue, with the ticket types, limits, payment fees and the user's coupons. */
    private static JsonObject hallDetails(StandInServer.Call c) {
        State.Ev ev = event(c);
        State.User user = c.user();
        String locationId = ev.venue.locationId;
        JsonArray halls = new JsonArray();
        for (State.Group g : ev.venue.groups) {
            JsonObject hall = new JsonObject();
            hall.addProperty("numbered", g.numbered);
            hall.addProperty("section_group_id", g.id);
            hall.addProperty("section_group_label", g.label);
            if (g.numbered == 0) {
                hall.add("tickets", c.state.seed.getAsJsonObject("ticket_types").getAsJsonArray(g.ticketSet));
            }
            hall.addProperty("currency", c.state.currency);
            hall.addProperty("ticket_limit", g.ticketLimit);
            hall.addProperty("concession_limit", concessionLimit(c.state, locationId));
            hall.addProperty("has_active_concessions", c.state.location(locationId).get("has_active_concessions").getAsString());
            hall.add("custom", c.state.seed.getAsJsonArray("custom"));
            hall.add("coupons", c.state.coupons(user));
            hall.add("pay_methods", c.state.seed.getAsJsonArray("ticket_fees"));
            halls.add(hall);
        }
        JsonObject reply = StandInServer.ok(null);
        reply.add("hall", halls);
        return reply;
    }

    /** The seat map of a numbered group for a show, each seat with its status now. */
    private static JsonObject hallLayout(StandInServer.Call c) {
        State.Ev ev = event(c);
        State.Group g = c.state.groups.get(c.integer("section_group_id", -1));
        if (g == null || g.venue != ev.venue || g.numbered != 1) {
            throw new State.Refusal("This part of the hall has no seat map.");
        }
        Map<Integer, String> taken = c.state.seatStatus(ev.id, 0);
        JsonArray sections = g.sections.deepCopy();
        int available = 0;
        for (JsonElement section : sections) {
            for (JsonElement row : section.getAsJsonObject().getAsJsonArray("rows")) {
                for (JsonElement s : row.getAsJsonObject().getAsJsonArray("seats")) {
                    JsonObject seat = s.getAsJsonObject();
                    String status = taken.getOrDefault(seat.get("seat_id").getAsInt(), "free");
                    seat.addProperty("seat_status", status);
                    if (!status.equals("free")) {
                        // A taken seat cannot be tapped.
                        seat.addProperty("is_clickable", 0);
                        seat.addProperty("internet", 0);
                    } else if (seat.get("is_clickable").getAsInt() == 1) {
                        available++;
                    }
                }
            }
        }
        JsonObject stage = new JsonObject();
        stage.addProperty("is_stage_visible", g.stage != null ? 1 : 0);
        stage.addProperty("label", g.stage);
        JsonObject hall = new JsonObject();
        hall.addProperty("available_seats", available);
        hall.add("stage", stage);
        hall.addProperty("seat_width", g.seatWidth);
        hall.addProperty("seat_height", g.seatHeight);
        hall.add("sections", sections);
        JsonObject reply = StandInServer.ok(null);
        reply.add("hall", hall);
        return reply;
    }

    /** The most food-and-drink items one order may hold at a location (the seed's default where it sells none). */
    static int concessionLimit(State state, String locationId) {
        JsonObject spec = state.seed.getAsJsonObject("concessions").getAsJsonObject(locationId);
        return (spec != null ? spec : state.seed).get("concession_limit").getAsInt();
    }

    /** Food-and-drink settings of a location: pick-up hours for the coming days, limit, fees, the user's coupons. */
    private static JsonObject concessionDetails(StandInServer.Call c) {
        String locationId = c.str("location_id");
        JsonObject location = c.state.location(locationId);
        if (location == null) {
            throw new State.Refusal("Please choose a cinema.");
        }
        JsonObject spec = c.state.seed.getAsJsonObject("concessions").getAsJsonObject(locationId);
        JsonObject data = new JsonObject();
        JsonArray hours = new JsonArray();
        if (spec != null) {
            for (int day = 0; day < spec.get("days_ahead").getAsInt(); day++) {
                JsonObject workhour = new JsonObject();
                workhour.addProperty("date", c.state.today.plusDays(day).toString());
                workhour.addProperty("time_from", spec.get("open").getAsString());
                workhour.addProperty("time_to", spec.get("close").getAsString());
                hours.add(workhour);
            }
        }
        data.addProperty("concession_limit", concessionLimit(c.state, locationId));
        data.add("location_workhour", hours);
        data.addProperty("currency", c.state.currency);
        data.addProperty("has_active_concessions", location.get("has_active_concessions").getAsString());
        data.add("custom", c.state.seed.getAsJsonArray("custom"));
        data.add("coupons", c.state.coupons(c.user()));
        data.add("pay_methods", c.state.seed.getAsJsonArray("concession_fees"));
        JsonObject reply = StandInServer.ok(null);
        reply.add("data", data);
        return reply;
    }

    /** The menu of a location, by category (the same at every pick-up time). */
    private static JsonObject concessions(StandInServer.Call c) {
        JsonObject spec = c.state.seed.getAsJsonObject("concessions").getAsJsonObject(c.str("location_id"));
        if (spec == null) {
            throw new State.Refusal("This cinema has no food and drink to order.");
        }
        JsonObject reply = StandInServer.ok(null);
        reply.add("data", spec.getAsJsonArray("categories"));
        return reply;
    }
}
