/*
 * Holds process-wide state in a lazily created singleton. This is the AppParamsCollection, set
 * after the backend answers and searched by the lookups below, plus the picks passed from screen
 * to screen. Parameter lookups go through getAppParamByCode, which prefers a row for the location
 * stored in StorageManager over an app-wide row with the same code; checkPaymentOptions and
 * isGuestMode build on it. The three purchase-flow flags are static, so they exist apart from the
 * instance. Before the collection is set, the lookups return null, an empty list, "" or false
 * instead of throwing.
 */
package com.mitevel.intensify.cache;

import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.appParameters.AppParams;
import com.mitevel.intensify.model.appParameters.AppParamsCollection;
import com.mitevel.intensify.model.appParameters.Location;
import com.mitevel.intensify.model.repertoire.Event;
import com.mitevel.intensify.model.repertoire.RepertoireLang;
import com.mitevel.intensify.model.repertoire.SearchParams;

import java.util.ArrayList;
import java.util.List;

/**
 * What the app holds in memory while it runs: the app parameters from the backend, the repertoire
 * search, the event and date last picked, and the state of the purchase flow.
 */
public class LocalCacheData {

    private static LocalCacheData instance;

    private static boolean flowPaymentActive;
    private static boolean flowConcessionsActive;
    private static boolean cancellationPurchase;

    private AppParamsCollection appParamsCollection;
    /**
     * The field is final and created once, so screens share and change the same SearchParams
     * object instead of replacing it.
     */
    private final SearchParams searchParams = new SearchParams();
    private Event clickedEvent;
    private String clickedPreviewDate;
    private boolean languageChanged;
    private long remainCounterValue;
    private boolean bookingConfirmed;

    public static LocalCacheData getInstance() {
        if (instance == null) {
            instance = new LocalCacheData();
        }
        return instance;
    }

    public AppParamsCollection getAppParamsCollection() {
        return appParamsCollection;
    }

    public void setAppParamsCollection(AppParamsCollection appParamsCollection) {
        this.appParamsCollection = appParamsCollection;
    }

    /**
     * The parameter with this code. With appWide true only an app-wide parameter counts; with
     * false the selected location's own parameter comes first, then the app-wide one. Null when
     * there is none.
     */
    public AppParams getAppParamByCode(String code, boolean appWide) {
        // Until the backend answer is set, every lookup yields null.
        if (appParamsCollection == null || appParamsCollection.getApp_params() == null) {
            return null;
        }
        // With appWide true, locationId stays null, so the location branch below can never match
        // and only an app-wide row can be returned.
        String locationId = appWide ? null : StorageManager.getInstance().getLocationId();
        AppParams general = null;
        // Example: row A has code x and location "0", and row B has code x and location "5". With
        // location 5 selected, A is kept as general and B returns at once. With location 7
        // selected, the loop ends and A is returned. The first matching app-wide row wins, and a
        // location row returns as soon as it is met.
        for (AppParams param : appParamsCollection.getApp_params()) {
            // code must not be null, because it is the receiver of equals.
            if (!code.equals(param.getParam_code())) {
                continue;
            }
            if (isAppWide(param)) {
                if (general == null) {
                    general = param;
                }
            } else if (locationId != null && locationId.equals(param.getLocation_id())) {
                return param;
            }
        }
        return general;
    }

    private static boolean isAppWide(AppParams param) {
        // A null, empty or "0" location id all mean app-wide.
        return param.getLocation_id() == null || param.getLocation_id().isEmpty() || param.getLocation_id().equals("0");
    }

    /** The value of the parameter with this code for the selected location, or null. */
    public String getAppParamValueByCode(String code) {
        AppParams param = getAppParamByCode(code, false);
        return param != null ? param.getParam_value() : null;
    }

    /** The app text with this key (e.g. skip_text), or "" when there is none. */
    public String getTexts(String key) {
        String text = null;
        if (appParamsCollection != null && appParamsCollection.getTexts() != null) {
            // A key missing from the map gives null, which becomes "" below, so callers never get
            // null.
            text = appParamsCollection.getTexts().get(key);
        }
        return text != null ? text : "";
    }

    /** The names of the locations, in the backend's order. */
    public List<String> getLocationsForAdapter() {
        List<String> names = new ArrayList<>();
        if (appParamsCollection != null && appParamsCollection.getLocations() != null) {
            for (Location location : appParamsCollection.getLocations()) {
                // Names are added as they are, null or repeated ones included, so index i of the
                // result matches index i of the locations list.
                names.add(location.getLocation_name());
            }
        }
        return names;
    }

    public Location findLocationByName(String name) {
        if (appParamsCollection != null && appParamsCollection.getLocations() != null) {
            for (Location location : appParamsCollection.getLocations()) {
                // A null location name is skipped. A null argument matches nothing, so it gives
                // null.
                if (location.getLocation_name() != null && location.getLocation_name().equals(name)) {
                    return location;
                }
            }
        }
        return null;
    }

    /**
     * The payment buttons to show: the AppData.PAYMENT_TYPES whose parameter is "1" for the
     * selected location, in the enum's order.
     */
    public List<String> checkPaymentOptions() {
        List<String> options = new ArrayList<>();
        for (AppData.PAYMENT_TYPES type : AppData.PAYMENT_TYPES.values()) {
            // Each type's value serves as the parameter code and also goes into the result. Any
            // value other than "1", such as "true", hides the option, unlike isGuestMode.
            AppParams param = getAppParamByCode(type.value(), false);
            if (param != null && "1".equals(param.getParam_value())) {
                options.add(type.value());
            }
        }
        return options;
    }

    /** Guests may book when the guest_actions parameter is "1" or "true". */
    public boolean isGuestMode() {
        String value = getAppParamValueByCode(AppData.APP_PARAM_NAMES.GUEST_ACTIONS.value());
        // "TRUE" also counts, since that comparison ignores case. A null value or any other value
        // gives false.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    /**
     * The entry of the list in the language lang; the first entry when none is, as
     * Repertoire.getRepertoireLang does; null for an empty list.
     */
    public RepertoireLang getRepertoireLang(List<RepertoireLang> langs, String lang) {
        if (langs == null || langs.isEmpty()) {
            return null;
        }
        for (RepertoireLang repertoireLang : langs) {
            // lang must not be null. The match ignores case, so "EN" finds an entry coded "en".
            if (lang.equalsIgnoreCase(repertoireLang.getLanguage_code())) {
                return repertoireLang;
            }
        }
        return langs.get(0);
    }

    public SearchParams getSearchParams() {
        return searchParams;
    }

    public Event getClickedEvent() {
        return clickedEvent;
    }

    public void setClickedEvent(Event clickedEvent) {
        this.clickedEvent = clickedEvent;
    }

    public String getClickedPreviewDate() {
        return clickedPreviewDate;
    }

    public void setClickedPreviewDate(String clickedPreviewDate) {
        this.clickedPreviewDate = clickedPreviewDate;
    }

    public boolean isLanguageChanged() {
        return languageChanged;
    }

    public void setLanguageChanged(boolean languageChanged) {
        this.languageChanged = languageChanged;
    }

    public long getRemainCounterValue() {
        return remainCounterValue;
    }

    public void setRemainCounterValue(long remainCounterValue) {
        this.remainCounterValue = remainCounterValue;
    }

    public void setBookingConfirmed(boolean bookingConfirmed) {
        this.bookingConfirmed = bookingConfirmed;
    }

    /**
     * The static flags are not tied to the instance, and reading or setting them never creates it.
     */
    public static boolean isFlowPaymentActive() {
        return flowPaymentActive;
    }

    public static void setFlowPaymentActive(boolean active) {
        flowPaymentActive = active;
    }

    public static boolean isFlowConcessionsActive() {
        return flowConcessionsActive;
    }

    public static void setFlowConcessionsActive(boolean active) {
        flowConcessionsActive = active;
    }

    public static boolean isCancellationPurchase() {
        return cancellationPurchase;
    }

    public static void setCancellationPurchase(boolean cancellation) {
        cancellationPurchase = cancellation;
    }
}
