/*
 * Central store of constants shared across the app: server endpoint paths, broadcast action keys,
 * format patterns, validation limits, request codes and enums that map constants to the strings
 * the server or storage uses. Nearly every member is a compile-time literal, and other classes
 * read them directly. The exception is the URL root, read from string resources when the class
 * initializes, along with the two absolute URLs built from it. The enums pair each constant with a
 * wire string returned by value(), so callers send lowercase strings such as "grid" instead of
 * relying on name().
 */
package com.mitevel.intensify.constants;

import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;

/**
 * Holds only static members, so the class is used without being instantiated. Reading a constant
 * variable is inlined by the compiler and does not initialize the class, but reading a
 * non-constant field such as URL_ROOT does. That runs the resource lookup below, which needs the
 * application instance and its context to exist already.
 */
public class AppData {
    // LOGGING
    public static final boolean LOGGING = true;

    // TIMER
    public static final long COUNTING_TIME = 360000;//six minutes in ms
    /**
     * Derived as 24 * 60 * 60 * 1000 = 86,400,000.
     */
    public static final long ONE_DAY = 86400000;//one day in ms

    /**
     * An ISO two-letter country code, so comparisons against it must use the same uppercase form.
     */
    public static final String AUSTRALIAN_COUNTRY_CODE = "AU";

    // URL SERVICES
    public static final String URL_ROOT = IntensifyApp.getInstance().getContextLocal().getString(R.string.url_root);

    /**
     * Not a constant expression, because URL_ROOT comes from resources at runtime. Static fields
     * initialize in textual order, so URL_ROOT must stay declared above these two lines, or they
     * would concatenate a null root into "nullembed/...".
     */
    public static final String URL_MERCURY_RETURN_URL = AppData.URL_ROOT + "embed/payment_confirm_mobile";
    public static final String URL_MSU_START_PAYMENT = AppData.URL_ROOT + "pos/bookingRest/webViewPayment";

    /**
     * From here on most paths are relative and carry no host. Only the two fields above prepend
     * URL_ROOT themselves, so callers must supply the root for the rest.
     */
    public static final String URL_REGISTER = "appUser/appUserRest/registerUser";
    public static final String URL_LOGIN = "appUser/appUserRest/loginUser";
    public static final String URL_LOGOUT = "/appUser/appUserPrivateRest/logoutUser";
    public static final String URL_APP_PARAMETERS = "appParam/appParamRest/getAppParams";
    public static final String URL_PROFILE = "appUser/appUserPrivateRest/getAppUserProfile";
    public static final String URL_SETTINGS = "appUser/appUserPrivateRest/getUserSettings";
    public static final String URL_USER_ACTION = "appUser/appUserPrivateRest/performUserAction";
    public static final String URL_ALL_EVENTS_DATES = "rest/repertoirerest/getAllEventsDates";
    public static final String URL_FORGOT_PASSWORD = "appUser/appUserRest/forgotPassword";
    public static final String URL_ROOT_IMAGES = "img/repertoire/";
    public static final String TAB_VALUE_PROFILE = "profile";
    public static final String MINUS = "-";
    public static final String ENCODING = "UTF-8";
    public static final String URL_NOTIF_REDIRECT = "beacon/beaconRest/getNotificationRedirection";

    public static final String URL_PROMOTIONS = "promotion/promotionRest/getPromotionList";
    public static final String URL_PROMOTION_IMAGES = "img/promotion/";
    public static final String URL_REPERTOIRE_DETAILS = "rest/repertoirerest/getRepertoireDetails";
    public static final String URL_REPERTOIRE_COLLECTION = "rest/repertoirerest/getRepertoireList";
    public static final String URL_POS_ROOT = "pos/posUserRest/";
    /**
     * Built from two literals, so this is still a compile-time constant, giving
     * "pos/posUserRest/connectUserWithPos". The same holds for every other ROOT + suffix pair that
     * does not involve URL_ROOT.
     */
    public static final String URL_POS_CONNECT_USER = URL_POS_ROOT + "connectUserWithPos";
    public static final String URL_BEACON_ROOT = "beacon/beaconRest/";
    public static final String URL_LOCATION_DETAILS = "appParam/appParamRest/getLocationDetails";
    public static final String URL_WIN_GIFTS_ROOT = "winGifts/winGiftsRest/";


    public static final String URL_WIN_GIFTS_HISTORY = URL_WIN_GIFTS_ROOT + "getAppUserItemsList";
    public static final String URL_WIN_GIFTS_PRIZE_LIST = URL_WIN_GIFTS_ROOT + "getItemsList";
    public static final String URL_WIN_GIFTS_CLAIM_ITEM = URL_WIN_GIFTS_ROOT + "claimItem";
    public static final String URL_SPEC_OFFER_ROOT = "winGifts/specOfferRest/";
    public static final String URL_SPEC_OFFER_LIST = URL_SPEC_OFFER_ROOT + "getSpecialOfferList";
    public static final String URL_SPEC_OFFER_DETAILS = URL_SPEC_OFFER_ROOT + "getSpecialOfferDetails";
    public static final String URL_SPEC_OFFER_IMAGES = "img/item-list/";
    public static final String URL_GIFT_CARD_ROOT = "loyalityCard/giftCardRest/";
    public static final String URL_GIFT_CARD_TRANSFER_VALUE = URL_GIFT_CARD_ROOT + "transferGiftCardValue";
    public static final String URL_GIFT_CARD_INFO = URL_GIFT_CARD_ROOT + "getGiftCardValue";
    public static final String URL_SAVE_DETAILS = "appUser/appUserPrivateRest/saveUserProfile";
    public static final String URL_CHANGE_PASS = "appUser/appUserPrivateRest/changeUserPassword";
    public static final String URL_NEED_A_RIDE_ROOT = "needARide/needARideRest/";
    public static final String URL_NEED_A_RIDE = URL_NEED_A_RIDE_ROOT + "needARide";
    public static final String URL_NEED_A_RIDE_SEARCH = URL_NEED_A_RIDE_ROOT + "needARideSearch";
    public static final String URL_NEED_A_RIDE_PUBLISH = URL_NEED_A_RIDE_ROOT + "needARidePublish";
    public static final String URL_NEED_A_RIDE_REACH = URL_NEED_A_RIDE_ROOT + "needARideReach";

    public static final String DEVICE_MANUFACTURER_HUAWEI = "Huawei";

    /**
     * Broadcast action strings are matched exactly, so senders and receivers must both use these
     * constants rather than retyping the literals.
     */
    public static final String BROADCAST_KEY_REFRESH_POINTS_LISTENER = "com.retrieversoftware.orionrefreshPointsListenerInFrag";
    public static final String BROADCAST_KEY_LOCATION_CHANGED_LISTENER = "com.retrieversoftware.orionlocationChangedListenerInFrag";
    public static final String BROADCAST_KEY_NETWORK_STATE_LISTENER = "com.retrieversoftware.orionnetworkStateListenerInFrag";
    public static final String BROADCAST_KEY_NO_INTERNET_NETWORK_LISTENER = "com.retrieversoftware.orionNoInternetNetListenerInFrag";

    public static final String BROADCAST_LOGOUT_USER_RECEIVER = "broadcastLogoutUserReceiver";
    public static final String BROADCAST_CANCELLATION_PAYMENT_PURCHASE_RECEIVER = "broadcastCancellationPaymentPurchase";
    public static final String BROADCAST_IN_APP_REVIEW_RECEIVER = "broadcastInAppReviewReceiver";
    public static final String BROADCAST_NOTIFICATION_RECEIVED = "broadcastNotReceived";

    /**
     * The trailing space is part of the prefix, so DOLLAR + "12.50" yields "$ 12.50".
     */
    public static final String DOLLAR = "$ ";
    public static final String LOGIN_FROM_APP = "loginFromApp";

    //Public giveaways
    public static final String URL_CONTEST_ROOT = "contest/contestRest/";
    public static final String URL_CONTEST_PAGE = URL_CONTEST_ROOT + "contestPage";
    public static final String URL_CONTEST_IMAGES = "img/contest/";
    public static final String URL_CONTEST_APPLY = URL_CONTEST_ROOT +"applyForContest";
    public static final String URL_CONTEST_DETAILS = URL_CONTEST_ROOT + "getContestDetails";

    // contatant values
    public static final String RAPID_ENDPOINT = "https://api.sandbox.ewaypayments.com/";
    /**
     * Every booking, concession-order and credit-card path below is appended to this prefix, so
     * changing it moves all of them at once.
     */
    public static final String URL_BOOKING_ROOT = "pos/bookingRest/";

    public static final String URL_BOOK_EVENT = URL_BOOKING_ROOT + "bookEvent";
    public static final String URL_BOOK_EVENT_CONFIRMATION = URL_BOOKING_ROOT + "bookEventConfirmation";
    public static final String URL_HALL_LAYOUT = URL_BOOKING_ROOT + "getHallLayout";
    public static final String URL_BOOKING_HISTORY = URL_BOOKING_ROOT + "getUserBookings";
    public static final String URL_CANCEL_ORDER = URL_BOOKING_ROOT + "refundBooking";
    public static final String URL_CANCEL_RESERVATION = URL_BOOKING_ROOT + "cancelReservation";
    public static final String URL_BOOKING_HALL_DET = URL_BOOKING_ROOT + "getEventHallDetails";
    public static final String URL_POS_GET_BOOKING_DETAILS = URL_BOOKING_ROOT + "getBookingDetails";

    public static final String CONCESSION_IMAGES = "img/concession/";

    /**
     * Unlike most paths here, this root starts with a slash, so the two concession paths built
     * from it keep that leading slash.
     */
    public static final String CONCESSIONS_ROOT = "/concession/concessionRest/";
    public static final String GET_CONCESSIONS = CONCESSIONS_ROOT + "getConcessions";
    public static final String CONCESSION_DETAILS = CONCESSIONS_ROOT + "getConcessionPurchaseDetails";
    /**
     * Although it concerns concessions, this path is built on the booking prefix, not on
     * CONCESSIONS_ROOT.
     */
    public static final String ORDER_CONCESSIONS = URL_BOOKING_ROOT + "orderConcessions";

    public static final String REMOVE_CREDIT_CARD = URL_BOOKING_ROOT + "removeUserCreditCard";
    public static final String GET_CREDIT_CARDS = URL_BOOKING_ROOT + "getUserCreditCards";


    public static final String DEFAULT_LANG = "en";
    /**
     * These action names and the social network names below are plain lowercase strings, so the
     * server must receive the exact text, such as "share_contest" or "google+".
     */
    public static final String PUBLISH_USER_ACTION_ACTION_REFERRAL = "referral";
    public static final String PUBLISH_USER_ACTION_ACTION_SHARE = "share";
    public static final String PUBLISH_USER_ACTION_ACTION_CONTEST_SHARE = "share_contest";
    public static final String PUBLISH_USER_ACTION_ACTION_NOTIFICATION = "notification";
    public static final String PUBLISH_USER_ACTION_ACTION_SPECOFFER_SHARE = "share_spec_offer";
    public static final String PUBLISH_USER_ACTION_ACTION_ADS_WATCH = "ads_watch";
    public static final String PUBLISH_USER_ACTION_PROMOTION = "promotion";
    public static final String PUBLISH_USER_ACTION_BEACON = "ibeacon";
    public static final String PUBLISH_USER_ACTION_ACTION_WANNA_GO = "wanna_go";


    public static final String PUBLISH_USER_ACTION_SOCNETTYPE_OTHER = "other";
    public static final String PUBLISH_USER_ACTION_SOCNETTYPE_FB = "facebook";
    public static final String PUBLISH_USER_ACTION_SOCNETTYPE_GP = "google+";
    public static final String PUBLISH_USER_ACTION_SOCNETTYPE_TWITTER = "twitter";
    public static final String TWITTER_APP_NAMESPACE = "com.twitter.android";
    public static final String NO_INTERNET = "no_internet";


    public static final int EXPIRE_PERIOD_STRING_LENGTH = 6;
    /**
     * Fixed English literals rather than string resources, so they are not localized and any
     * comparison against them must match character for character.
     */
    public static final String INVALID_PASSWORD = "Invalid password.";
    public static final String ACCOUNT_DATA_ERROR = "Error getting user details.";


    /**
     * The patterns use the SimpleDateFormat letter scheme, where MM is month and mm is minute, and
     * HH is the 24-hour hour. Swapping their case changes which field is parsed.
     */
    public static final String INPUT_DATE = "yyyy-MM-dd";
    public static final String INPUT_DATETIME = "yyyy-MM-dd HH:mm:ss";
    public static final String INPUT_TIME = "HH:mm:ss";
    public static final String INPUT_TIME_PICKER = "HH:mm";
    /**
     * Used with String.format, 3.456 becomes "3.46". The decimal separator follows the locale in
     * use.
     */
    public static final String DECIMAL_PATTERN = "%.2f";

    /**
     * An int request code. It must not collide with the REQUEST_CODE enum values or RC_SIGN_IN and
     * RC_GP_SHARE if they are handled by the same result callback.
     */
    public static final int SETTINGS_REQUEST_CODE = 111;


    public static final int TABLE_OFFSET = 5;
    /**
     * Both bounds are length counts. For passwords 6..50 characters and for card numbers 13..19
     * characters, checked against these limits wherever they are validated.
     */
    public static final int PASSWORD_LENGTH_MIN = 6;
    public static final int PASSWORD_LENGTH_MAX = 50;
    public static final int CARD_NUMBER_LENGTH_MIN = 13;
    public static final int CARD_NUMBER_LENGTH_MAX = 19;
    public static final int EVENTS_PER_PAGE = 20;
    /**
     * Equals 1, which differs from the platform Activity.RESULT_OK, so results compared against
     * one must not be compared against the other.
     */
    public static final int RESULT_OK = 1;

    /**
     * An int flag for a hall's numbering, where 1 means numbered and 0 means not numbered.
     */
    public static final int NUMERED_HALL = 1;
    public static final int NON_NUMERED_HALL = 0;

    /**
     * A width of 600 and height of 150 give the barcode bitmap a 4:1 aspect ratio.
     */
    public static final int BARCODE_IMAGE_WIDTH = 600;
    public static final int BARCODE_IMAGE_HEIGHT = 150;
    public static final int RC_SIGN_IN = 9000;
    public static final int RC_GP_SHARE = 9001;
    /**
     * Carries no wire strings, so only the constant names and ordinals identify each outcome.
     */
    public static enum RESPONSE {
        OK,
        ACTION_REQUIRED,
        ERROR
    }

    /**
     * Each enum of this shape keeps its wire string in mValue. For example, GRID.name() is "GRID"
     * while GRID.value() is "grid".
     */
    public enum DETAIL_VIEW_TYPES {
        LIST("list"),
        GRID("grid"),
        TABLE("table"),
        DATE("date");
        String mValue;

        DETAIL_VIEW_TYPES(String val) {
            mValue = val;
        }

        public String value() {
            return this.mValue;
        }
    }

    public enum INTENT_EXTRA {
        PUSH_NOTIF_DATA("push_notif_data"),
        PUSH_NOTIF_BEACON("push_notif_beacon"),
        BODY("body"),
        BEACON("beacon");
        String mValue;

        INTENT_EXTRA(String val) {
            mValue = val;
        }

        public String value() {
            return this.mValue;
        }
    }

    /**
     * The wire strings are "pay_"-prefixed. PAY_SAFE maps to "pay_paysafe", the same text as
     * APP_PARAM_NAMES.PAYSAFE_ENABLED.
     */
    public enum PAYMENT_TYPES {
        PAY_PAYPAL("pay_paypal"),
        PAY_MERCURY("pay_mercury"),
        PAY_EWAY("pay_eway"),
        PAY_RETRIEVER("pay_retriever"),
        PAY_MSU("pay_msu"),
        PAY_SAFE("pay_paysafe"),
        PAY_APP_CASH("pay_app_cash"),
        PAY_POINTS("pay_points"),
        RESERVATION_BTN("reservation_btn");
        String mValue;

        PAYMENT_TYPES(String val) {
            mValue = val;
        }

        public String value() {
            return this.mValue;
        }
    }

    /**
     * A parallel set to PAYMENT_TYPES with unprefixed strings, such as EWAY giving "eway" where
     * PAY_EWAY gives "pay_eway", so the two enums are not interchangeable.
     */
    public enum PAYMETHOD {
        POINTS("points"),
        PAYPAL("paypal"),
        RESERVATION("reservation"),
        RETRIEVER("retriever"),
        EWAY("eway"),
        MERCURY("mercury"),
        APP_CURRENCY("app_currency"),
        MSU("msu"),
        PAYSAFE("paysafe");

        private final String mValue;

        PAYMETHOD(final String val) {
            mValue = val;
        }

        public String value() {
            return mValue;
        }
    }

    /**
     * value() returns the fixed lowercase string used in data, while toString() returns a
     * localized label, so the two must not be mixed up when saving a profile.
     */
    public enum GENDER {
        UNSPECIFIED("unspecified"),
        MALE("male"),
        FEMALE("female");

        private final String mValue;

        GENDER(final String val) {
            mValue = val;
        }

        public String value() {
            return mValue;
        }

        /**
         * Reads the genders string array from resources on every call. It depends on index 0 being
         * the unspecified label, 1 male and 2 female, so that array needs at least three entries
         * in that order.
         */
        @Override
        public String toString() {
            switch (this) {
                case MALE:
                    return IntensifyApp.getInstance().getContextLocal().getResources().getStringArray(R.array.genders)[1];

                case FEMALE:
                    return IntensifyApp.getInstance().getContextLocal().getResources().getStringArray(R.array.genders)[2];

                // Any constant without its own case, currently UNSPECIFIED, falls through to index
                // 0. A new constant added without a case would also show that label.
                default:
                    return IntensifyApp.getInstance().getContextLocal().getResources().getStringArray(R.array.genders)[0];
            }
        }
    }

    /**
     * Distinct int codes used to tell activity results apart. Adding a code equal to an existing
     * one would make their results indistinguishable.
     */
    public enum REQUEST_CODE {
        OPEN_NETWORK_SETTINGS(1001),
        GP_SHARE(1003),
        FB_SHARE(1005),
        TWITTER_SHARE(1007),
        SHARE(1017),
        ASK_ACCOUNT_PERMISSIONS(1018);


        private final int mValue;

        REQUEST_CODE(final int val) {
            mValue = val;
        }

        public int value() {
            return mValue;
        }
    }

    /**
     * Tells whether a tax figure is a fixed amount or a percentage, and is sent as "amount" or
     * "percent".
     */
    public enum TAX_TYPE{
        AMOUNT("amount"),
        PERCENT("percent");

        String mValue;

        TAX_TYPE(String val) {
            mValue = val;
        }

        public String value() {
            return this.mValue;
        }
    }

    /**
     * Key strings under which user and login values are stored. Renaming a value() string would
     * stop previously stored entries from being found under the new key.
     */
    public enum SP_KEY {
        USERNAME("username"),
        PASSWORD("password"),
        USER_ID("user_id"),
        FACEBOOK_ID("facebook_id"),
        GOOGLE_ID("google_id"),
        LOGIN_TYPE("login_type"),

        CODE_TYPE("code_type"),
        BARCODE("barcode");
        private final String mValue;

        SP_KEY(final String val) {
            mValue = val;
        }

        public String value() {
            return mValue;
        }
    }

    public enum BOOKING_DETAILS {
        MY_ORDERS("myOrders"),
        PURCHASE("purchase");

        String mValue;

        BOOKING_DETAILS(String val) {
            mValue = val;
        }

        public String value() {
            return this.mValue;
        }
    }

    /**
     * Holds only the two strings "once" and "daily".
     */
    public enum BEACON_FREQUENCY {
        ONCE("once"),
        DAILY("daily");

        String mValue;

        BEACON_FREQUENCY(String val) {
            mValue = val;
        }

        public String value() {
            return this.mValue;
        }
    }

    /**
     * The string forms are lowercase with no separators, such as "leftloveseat", so the matching
     * text must use the same spelling.
     */
    public enum SEAT_TYPES {
        LOVE_SEAT("loveseat"),
        LEFT_LOVE_SEAT("leftloveseat"),
        RIGHT_LOVE_SEAT("rightloveseat"),
        WHEELCHAIR("wheelchair"),
        COMPANION("companion"),
        PREMIUM("premium"),
        RECLINER("recliner"),
        VIP("vip"),
        ROCKER("rocker");

        String mValue;

        SEAT_TYPES(String val) {
            mValue = val;
        }

        public String value() {
            return this.mValue;
        }
    }

    /**
     * Names of parameters as strings. Some differ from their constant names, such as MONEY_ENABLED
     * mapping to "money" and COUPONS_ENABLED to "coupons", so lookups must go through value().
     */
    public enum APP_PARAM_NAMES {
        APPLICATION_CODE_TYPE("application_code_type"),
        SKIP_TEXT("skip_text"),
        PROFILE_TEXT("profile_text"),
        MONEY_NAME("money_name"),
        GUEST_ACTIONS("guest_actions"),
        GIVE_AWAYS("giveaways"),

        PURCHASE_HISTORY("purchase_history"),
        LOYALTY("loyalty"),
        DAY_START("day_start"),
        CONTEST_PUBLIC_URL("contest_public_url"),
        TERMS("terms"),
        PRIVACY_POLICY("privacy_policy"),
        DETAILS_EVENT("details_event"),

        DEFAULT_WEBSITE("default_website"),

        SMART_ABOUT("smart_about"),
        SMART_HELP("smart_help"),
        HELP_EARN_POINTS("help_earn_points"),
        HELP("help"),
        HELP_SPEND_POINTS("help_spend_points"),
        NOTIFICATIONS("notifications"),

        APP_PARAM_KEY_DETAIL_VIEW("detail_view"),
        BOOKING_ENABLED("booking_enabled"),
        WINNING_HISTORY_ENABLED("winning_history_enabled"),
        GIFT_CARD_ENABLED("gift_card_enabled"),
        MONEY_ENABLED("money"),
        PAYSAFE_ENABLED("pay_paysafe"),

        COUPONS_ENABLED("coupons"),
        COUPONS_INFO("coupons_info"),
        SALE_AS_TEXT("sale_as_text"),
        SALE_GA_TEXT("sale_ga_text"),
        GIFT_CARD_CHECK("gift_card_check"),
        GIFT_CARD_TRANSFER("gift_card_transfer"),
        APP_CASH_INFO("app_cash_info"),
        CANCEL_BOOKING("cancel_booking"),

        CONCESSIONS("concessions"),
        CONCESSIONS_INFO("concessions_info"),
        ORDER_CONFIRMATION("order_confirmation"),
        SAVE_CREDIT_CARD("save_credit_card"),
        /**
         * This parameter name "default_lang" matches the text of the top-level field DEFAULT_LANG,
         * whose value is "en", but the two are different members with different values.
         */
        DEFAULT_LANG("default_lang");
        private final String mValue;

        APP_PARAM_NAMES(final String val) {
            mValue = val;
        }

        public String value() {
            return mValue;
        }
    }
}
