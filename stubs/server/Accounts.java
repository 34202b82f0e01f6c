/*
 * Stand-in for the app's backend, which is not here. The account calls: register, login (own,
 * Facebook, Google), forgot password, profile, settings, password, logout, user actions, the POS
 * link, prizes and winning history, gift cards and saved cards.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.util.Map;

class Accounts {

    static void register(Map<String, StandInServer.Handler> api) {
        api.put("appUser/appUserRest/registerUser", Accounts::registerUser);
        api.put("appUser/appUserRest/loginUser", Accounts::login);
        api.put("appUser/appUserRest/forgotPassword", Accounts::forgotPassword);
        api.put("appUser/appUserPrivateRest/getAppUserProfile", Accounts::profile);
        api.put("appUser/appUserPrivateRest/getUserSettings", Accounts::settings);
        api.put("appUser/appUserPrivateRest/saveUserProfile", Accounts::saveProfile);
        api.put("appUser/appUserPrivateRest/changeUserPassword", Accounts::changePassword);
        api.put("appUser/appUserPrivateRest/logoutUser", Accounts::logout);
        api.put("appUser/appUserPrivateRest/performUserAction", Accounts::userAction);
        api.put("pos/posUserRest/connectUserWithPos", Accounts::connectPos);
        api.put("winGifts/winGiftsRest/getItemsList", Accounts::prizes);
        api.put("winGifts/winGiftsRest/claimItem", Accounts::claim);
        api.put("winGifts/winGiftsRest/getAppUserItemsList", Accounts::winnings);
        api.put("loyalityCard/giftCardRest/getGiftCardValue", c -> giftCard(c, false));
        api.put("loyalityCard/giftCardRest/transferGiftCardValue", c -> giftCard(c, true));
        api.put("pos/bookingRest/getUserCreditCards", Accounts::cards);
        api.put("pos/bookingRest/removeUserCreditCard", Accounts::removeCard);
    }

    /** The reply of login, register and profile calls: the user with its current token. */
    private static JsonObject withUser(State.User u, String msg) {
        JsonObject reply = StandInServer.ok(msg);
        reply.add("user_data", u.json());
        return reply;
    }

    private static State.User byEmail(State state, String email) {
        for (State.User u : state.users.values()) {
            if (email != null && email.trim().equalsIgnoreCase(u.email)) {
                return u;
            }
        }
        return null;
    }

    private static JsonObject registerUser(StandInServer.Call c) {
        String email = c.str("email"), password = c.str("password");
        if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new State.Refusal("Please enter a valid email address.");
        }
        if (password == null || password.length() < 6) {
            throw new State.Refusal("The password needs at least 6 characters.");
        }
        if (byEmail(c.state, email) != null) {
            throw new State.Refusal("This email is already registered.");
        }
        State.User u = c.state.addUser(email.trim());
        u.password = password;
        fillProfile(c, u);
        c.state.newToken(u);
        return withUser(u, "Welcome, your account is ready.");
    }

    /** Own login by username or email and password; Facebook and Google logins find or create the user by their id. */
    private static JsonObject login(StandInServer.Call c) {
        State state = c.state;
        JsonObject own = c.data.has("intensify") ? c.data.getAsJsonObject("intensify") : null;
        String socialKey = c.data.has("facebookLogin") ? "facebookLogin" : c.data.has("googleLogin") ? "googleLogin" : null;
        State.User found = null;
        if (own != null) {
            String name = State.str(own, "username", "").trim();
            for (State.User u : state.users.values()) {
                if (name.equalsIgnoreCase(u.email) || name.equalsIgnoreCase(u.username)) {
                    found = u;
                }
            }
            if (found == null) {
                throw new State.Refusal("No account with this username or email.");
            }
            if (found.password == null || !found.password.equals(State.str(own, "password", ""))) {
                throw new State.Refusal("Invalid password.");
            }
        } else if (socialKey != null) {
            boolean facebook = socialKey.equals("facebookLogin");
            String id = State.str(c.data.getAsJsonObject(socialKey), facebook ? "facebook_id" : "google_id", null);
            if (id == null || id.isEmpty()) {
                throw new State.Refusal("The sign-in did not give an account id.");
            }
            for (State.User u : state.users.values()) {
                if (id.equals(facebook ? u.facebookId : u.googleId)) {
                    found = u;
                }
            }
            if (found == null) {
                String email = c.str("email");
                found = email != null && !email.isEmpty() ? byEmail(state, email) : null;
                if (found == null) {
                    found = state.addUser(email != null && !email.isEmpty() ? email : id + (facebook ? "@facebook" : "@google"));
                    found.firstName = c.str("firstname") != null ? c.str("firstname") : "";
                    found.surname = c.str("surname") != null ? c.str("surname") : "";
                }
                if (facebook) {
                    found.facebookId = id;
                } else {
                    found.googleId = id;
                }
            }
        } else {
            throw new State.Refusal("Please enter your username and password.");
        }
        state.newToken(found);
        found.androidId = c.str("android_id"); // the device's push token: pushes to this user go there
        return withUser(found, "Welcome, " + found.firstName + ".");
    }

    private static JsonObject forgotPassword(StandInServer.Call c) {
        String email = c.str("email");
        if (byEmail(c.state, email) == null) {
            throw new State.Refusal("No account with this email.");
        }
        // This stub sends no mail: it only checks that the email is registered and answers as if
        // the reset steps had gone out, where a real reset sends them to that address.
        return StandInServer.ok("We sent the steps to reset your password to " + email.trim() + ".");
    }

    private static JsonObject profile(StandInServer.Call c) {
        return withUser(c.requireUser(), null);
    }

    /** Lists the notification switches; with save "1" sets one of them first. */
    private static JsonObject settings(StandInServer.Call c) {
        State.User u = c.requireUser();
        if ("1".equals(c.str("save"))) {
            String type = c.str("msg_type_id");
            if (!u.settings.containsKey(type)) {
                throw new State.Refusal("Unknown notification type.");
            }
            u.settings.put(type, "1".equals(c.str("is_active")) ? "1" : "0");
        }
        JsonArray list = new JsonArray();
        for (JsonElement t : c.state.seed.getAsJsonArray("notification_types")) {
            JsonObject n = t.getAsJsonObject().deepCopy();
            n.addProperty("is_active", u.settings.get(n.get("msg_type_id").getAsString()));
            list.add(n);
        }
        JsonObject data = new JsonObject();
        data.add("notificationList", list);
        JsonObject reply = StandInServer.ok("1".equals(c.str("save")) ? "Settings saved." : null);
        reply.add("settingsData", data);
        return reply;
    }

    private static void fillProfile(StandInServer.Call c, State.User u) {
        if (c.str("firstname") != null) u.firstName = c.str("firstname").trim();
        if (c.str("surname") != null) u.surname = c.str("surname").trim();
        if (c.str("gender") != null) u.gender = c.str("gender");
        if (c.str("birthday") != null) u.birthday = c.str("birthday");
        if (c.str("phone") != null) u.phone = c.str("phone");
        if (c.str("language_code") != null) u.language = c.str("language_code");
    }

    private static JsonObject saveProfile(StandInServer.Call c) {
        State.User u = c.requireUser();
        fillProfile(c, u);
        return withUser(u, "Your profile is saved.");
    }

    private static JsonObject changePassword(StandInServer.Call c) {
        State.User u = c.requireUser();
        if (u.password == null || !u.password.equals(c.str("old_password"))) {
            throw new State.Refusal("The current password is not right.");
        }
        String next = c.str("new_password");
        if (next == null || next.length() < 6) {
            throw new State.Refusal("The new password needs at least 6 characters.");
        }
        u.password = next;
        return StandInServer.ok("Your password is changed.");
    }

    private static JsonObject logout(StandInServer.Call c) {
        c.requireUser().token = null;
        return StandInServer.ok("You are logged out.");
    }

    /** Records a share, promotion view, notification open...; the first of each earns the points the seed sets for it. */
    private static JsonObject userAction(StandInServer.Call c) {
        State.User u = c.requireUser();
        String action = c.str("action");
        if (action == null || action.isEmpty()) {
            throw new State.Refusal("No action given.");
        }
        JsonObject rewards = c.state.seed.getAsJsonObject("action_points");
        if (u.actions.add(action + "/" + c.str("id")) && rewards.has(action)) {
            int points = rewards.get(action).getAsInt();
            u.points += points;
            return StandInServer.ok("You earned " + points + " points.");
        }
        return StandInServer.ok(null);
    }

    private static JsonObject connectPos(StandInServer.Call c) {
        c.requireUser().posIdentity = 1;
        return StandInServer.ok(null);
    }

    private static JsonObject prizes(StandInServer.Call c) {
        JsonObject reply = StandInServer.ok(null);
        reply.add("prizeList", c.state.seed.getAsJsonArray("prizes"));
        return reply;
    }

    private static JsonObject claim(StandInServer.Call c) {
        State.User u = c.requireUser();
        JsonObject prize = c.state.prize(c.integer("item_id", -1));
        if (prize == null) {
            throw new State.Refusal("This prize is no longer offered.");
        }
        int cost = prize.get("points").getAsInt();
        if (u.points < cost) {
            throw new State.Refusal("You need " + cost + " points for " + prize.get("name").getAsString() + "; you have " + u.points + ".");
        }
        u.points -= cost;
        JsonObject won = prize.deepCopy();
        won.addProperty("date", LocalDateTime.now().format(State.DATETIME));
        u.winnings.add(0, won);
        return StandInServer.ok(prize.get("name").getAsString() + " is yours. Show your card at the counter to collect it.");
    }

    private static JsonObject winnings(StandInServer.Call c) {
        JsonArray list = new JsonArray();
        c.requireUser().winnings.forEach(list::add);
        JsonObject reply = StandInServer.ok(null);
        reply.add("data", list);
        return reply;
    }

    /** The value of a gift card; with transfer the value moves onto the user's app cash. */
    private static JsonObject giftCard(StandInServer.Call c, boolean transfer) {
        State.User u = transfer ? c.requireUser() : c.user();
        String serial = c.str("serial") == null ? "" : c.str("serial").trim();
        JsonObject card = c.state.giftCards.get(serial);
        if (card == null) {
            throw new State.Refusal("No gift card with this number.");
        }
        if (!card.get("pin").getAsString().equals(c.str("pin") == null ? "" : c.str("pin").trim())) {
            throw new State.Refusal("The PIN does not match this gift card.");
        }
        long value = card.get("cents").getAsLong();
        JsonObject reply;
        if (transfer) {
            if (value <= 0) {
                throw new State.Refusal("This gift card is empty.");
            }
            u.money += value;
            card.addProperty("cents", 0);
            reply = StandInServer.ok(State.money(value) + " " + c.state.currency + " moved to your account.");
        } else {
            reply = StandInServer.ok(null);
        }
        reply.addProperty("amount", State.money(value));
        return reply;
    }

    private static JsonObject cards(StandInServer.Call c) {
        JsonArray list = new JsonArray();
        c.requireUser().cards.forEach(list::add);
        JsonObject reply = StandInServer.ok(null);
        reply.add("data", list);
        return reply;
    }

    private static JsonObject removeCard(StandInServer.Call c) {
        State.User u = c.requireUser();
        String id = c.str("payment_token_id");
        if (!u.cards.removeIf(card -> card.get("payment_token_id").getAsString().equals(id))) {
            throw new State.Refusal("This card is not saved.");
        }
        return StandInServer.ok("The card is removed.");
    }
}
