/*
 * Runs the checkout screen for a ticket booking or for a concessions order made on its own.
 * onCreateView takes the booking from the static fields, or from the arguments Bundle when they
 * are empty, and registers the broadcast receivers. setLayoutData then fills the order summary and
 * adds the seat or ticket prices into the running totals, which the payment buttons, coupons and
 * app cash field keep rewriting into totalAmount, rewardsAmount and totalDue. Pressing confirm
 * sends a booking or concessions order request through the presenter. The success callback then
 * routes by selectedPayMethod: it confirms at once, opens the card form, or opens a web view
 * screen. Every charge and every release of a held booking goes through bookEventConfirmation with
 * approved "1" or "0", and a CountDownTimer limits how long the booking stays held.
 */
package com.mitevel.intensify.fragments.payment;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.eway.payment.sdk.android.RapidAPI;
import com.eway.payment.sdk.android.RapidConfigurationException;
import com.eway.payment.sdk.android.beans.NVPair;
import com.eway.payment.sdk.android.entities.EncryptItemsResponse;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.activity.main.MainActivity;
import com.mitevel.intensify.cache.LocalCacheData;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.fragments.base.RootFragment;
import com.mitevel.intensify.fragments.concessions.ConcessionsConfirmationAdapter;
import com.mitevel.intensify.fragments.handler.FragmentSetter;
import com.mitevel.intensify.fragments.payment.creditCards.CreditCardsListAdapter;
import com.mitevel.intensify.heartland.HLCard;
import com.mitevel.intensify.heartland.HLToken;
import com.mitevel.intensify.interfaces.IOnBackPressed;
import com.mitevel.intensify.managers.ActionBarManager;
import com.mitevel.intensify.managers.CommonActionsManager;
import com.mitevel.intensify.managers.DialogManager;
import com.mitevel.intensify.managers.PhoneManager;
import com.mitevel.intensify.managers.ProgressBarManager;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.booking.BookEventConfirmationRequest;
import com.mitevel.intensify.model.booking.BookEventConfirmationResponse;
import com.mitevel.intensify.model.booking.BookedData;
import com.mitevel.intensify.model.booking.Booking;
import com.mitevel.intensify.model.booking.CustomPOSData;
import com.mitevel.intensify.model.booking.POSserviceRequest;
import com.mitevel.intensify.model.booking.SelectedCoupon;
import com.mitevel.intensify.model.concessions.Concession;
import com.mitevel.intensify.model.concessions.ConcessionItem;
import com.mitevel.intensify.model.concessions.ConcessionOrderRequest;
import com.mitevel.intensify.model.concessions.ConcessionsOrderResponse;
import com.mitevel.intensify.model.creditCards.GetUserCreditCardsData;
import com.mitevel.intensify.model.creditCards.GetUserCreditCardsRequest;
import com.mitevel.intensify.model.eWay.EWayPayment;
import com.mitevel.intensify.model.eWay.EncryptedData;
import com.mitevel.intensify.model.hall.Coupon;
import com.mitevel.intensify.model.hall.CouponSpinnersHolder;
import com.mitevel.intensify.model.hall.POSseat;
import com.mitevel.intensify.model.hall.PayMethodFee;
import com.mitevel.intensify.model.hall.TicketCollection;
import com.mitevel.intensify.model.login.User;
import com.mitevel.intensify.model.paysafe.PaysafePayment;
import com.mitevel.intensify.model.repertoire.Event;
import com.mitevel.intensify.model.repertoire.RepertoireLang;
import com.mitevel.intensify.utils.FieldsValidators;
import com.mitevel.intensify.utils.LogUtil;
import com.mitevel.intensify.utils.MonthYearPickerDialog;
import com.mitevel.intensify.utils.Utility;
import com.rw.keyboardlistener.KeyboardUtils;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import jp.wasabeef.blurry.Blurry;
import org.json.JSONObject;

// Payment screen: validates the payment-method fields, keeps running totals for seats and
// tickets, and builds the ticket lists for numbered and non-numbered halls.
/**
 * Payment screen for a booking or a separate concession order. It lays out the order summary and
 * builds the request that the presenter sends when the confirm button is pressed.
 *
 * Payment screen fragment. The public static fields are shared by every instance and by other
 * classes, so values set on one screen are still there when the next one opens.
 *
 * Payment screen that works out fees, rewards and app cash redemption. Pay method, total due and
 * booking data are static fields shared by every instance.
 *
 * Payment step of a booking. It builds one button per cached payment option, keeps the chosen
 * method and totals, and handles session expiry when the app returns from the background.
 *
 * Payment screen for a booking and its concessions. It receives the presenter's callbacks for
 * booking creation, booking confirmation, the Heartland token, the concessions order and the
 * stored cards, and chooses the next screen from the selected pay method.
 *
 * Payment screen for a booking. It offers saved Heartland cards or a new card form, and charges
 * the card through Heartland, eWAY or Paysafe using keys read from the hall's custom data. A hold
 * timer runs while the user pays.
 */
public class PaymentFragment extends RootFragment
		implements PaymentFragmentPresenter.View, IOnBackPressed {

	/**
	 * The payment image tapped last. The click handler in generatePaymentButtons clears its
	 * pressed and selected state before marking the new one, so only one button appears chosen at
	 * a time.
	 */
	View clickedViewPayment = null;
	/**
	 * Filled by generatePaymentButtons in the order of the cached payment options.
	 * enableDisablePaymentButtons walks this list to dim or restore each button, and it does
	 * nothing while the list is null or empty.
	 */
	private List<ImageView> paymentButtonsList = null;
	/**
	 * Lets generatePaymentButtons click only the first button it builds.
	 * resetCompleteFormWithTickets sets it back to false in onDestroyView, so the next view picks
	 * its default method again.
	 */
	private boolean firstPaymentButtonInitialized = false;
	/**
	 * Read from the TERMS app parameter in setLayoutData. While it is null or empty, the terms
	 * checkbox stays hidden and the confirm button does not depend on it.
	 */
	private String termsUrl = null;
	/**
	 * Display name of the app currency, taken from the MONEY_NAME parameter and used in the app
	 * cash titles. changeTermsConditions switches to the app-cash terms text only while it is
	 * non-null.
	 */
	private String moneyName = null;
	/**
	 * Fee row in the seat table, built by addConvenienceFee. A new row is built and appended when
	 * this is null or hidden, so a row hidden for a method without a fee stays in the table beside
	 * the new one.
	 */
	private RelativeLayout relativeLayoutFee = null;
	/**
	 * Points at txtPaymentCouponsCounter. Each timer tick writes the remaining mm:ss here, and the
	 * expiry handlers hide it. While it is null, the label writes and the expiry bookkeeping in
	 * onFinish are skipped.
	 */
	private TextView labelCounterHolder = null;
	/**
	 * Fee entries for each pay method: from the selected hall for a ticket booking, or from the
	 * concession details for a separated concessions order. addConvenienceFee matches their
	 * pay_method against selectedPayMethod, ignoring case.
	 */
	private List<PayMethodFee> payMethodFeeList = null;
	/**
	 * Stored card picked in the cards list. While it is null, the purchase button refuses the
	 * stored-card path. Collapsing the list through its header sets it back to null.
	 */
	private GetUserCreditCardsData creditCardSelected = null;
	/**
	 * Also the extra that CancellationPaymentPurchaseReceiver requires on an incoming intent; a
	 * broadcast without it is ignored.
	 */
	public static final String TAG = "PaymentFragment";

	/**
	 * This always formats with exactly two decimals and a point, so 5 becomes "5.00" and 3.456
	 * becomes "3.46" in any language, and Float.parseFloat reads it back.
	 */
	private static DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));

	/**
	 * Static map of the seats in a numbered booking, keyed by seat id. The confirm handler sends
	 * its values as the request's seats, and calculateSeatsAndPrice takes its size as ticketNum.
	 */
	public static HashMap<Long, POSseat> selectedSeats = null;
    /**
     * Static, so these values outlive the fragment instance and are shared by everything that
     * reads them; the ticket setup methods reset the running totals themselves.
     *
     * These statics outlive any single fragment instance. resetCompleteFormWithTickets zeroes
     * totalAmount and totalDue, but it leaves bookedDataLocal and selectedPayMethod as they were.
     *
     * This field is static and shared across instances. Concessions count as included only when it
     * and its concessions data are both non-null.
     */
	public static BookedData bookedDataLocal;
	/**
	 * Booking id as this screen knows it. It starts from bookedDataLocal and is replaced in
	 * createBookingEventSuccess. Release and confirmation requests send it, and onBackPressed
	 * treats null or "0" as no booking yet; where it is parsed it must hold digits.
	 */
	private String bookingIdLocal;
    /**
     * Total amount to be paid by the users
     */
	public static float totalAmount = 0;
	/**
	 * Amount still to pay after rewards and app cash, or the points total under POINTS. When the
	 * app cash watcher brings it to zero or below, the method switches to APP_CURRENCY.
	 */
	public static float totalDue = 0;

	/**
	 * Coupons chosen in the spinners, with one entry per coupon_id. It is cleared in onCreateView
	 * and in calculateSeatsAndPrice, and it is sent with the booking or order request only when it
	 * is not empty.
	 */
	public static List<SelectedCoupon> selectedCouponList = new ArrayList<>();

    /**
     * Selected pay method
     *
     * These are static, so every instance shares them, and a new instance sees the values last
     * written.
     */
	public static AppData.PAYMETHOD selectedPayMethod;
	/**
	 * Button type of the last card or points method chosen. The app cash watcher clicks this type
	 * again when the amount due rises above zero after APP_CURRENCY had taken over.
	 */
	private AppData.PAYMENT_TYPES selectedPayMethodLocal;

	/**
	 * Built by addCouponsPartLayout only when coupons are shown. enableDisableSpinners reads its
	 * spinner holders and skips while it is null.
	 */
	private CouponsListAdapter couponsListAdapter;

    /**
     * Static, so the value is shared by every instance of this fragment and outlives a single
     * screen.
     *
     * This field is static, so one value is shared by every instance of the fragment.
     */
	private static boolean isCalledFromConcessions = false;
	/**
	 * Registered in onCreateView and unregistered in onDestroyView. It releases or abandons the
	 * held booking when the cancellation broadcast arrives.
	 */
	private CancellationPaymentPurchaseReceiver cancellationPaymentPurchaseReceiver;

	/**
	 * ButterKnife fills these view fields in onCreateView, and unbinder releases them in
	 * onDestroyView, so they hold views only between those two calls.
	 */
	@BindView(R.id.paymentConfirmationLinear)
	LinearLayout paymentConfirmationLinear;
	@BindView(R.id.mercuryDetailsLinear)
	LinearLayout mercuryDetailsLinear;
	@BindView(R.id.chkConfirmHolder)
	LinearLayout chkConfirmHolder;
	@BindView(R.id.newCreditCardFormLinear)
	LinearLayout newCreditCardFormLinear;
	@BindView(R.id.retConfirmButtonAndTotalLinear)
	LinearLayout retConfirmButtonAndTotalLinear;
	@BindView(R.id.foodDrinkLinear)
	LinearLayout foodDrinkLinear;
	@BindView(R.id.scroll_main)
	NestedScrollView scroll_main;
	@BindView(R.id.paymentConfirmation)
	LinearLayout paymentConfirmation;
	@BindView(R.id.creditCardsListLinear)
	LinearLayout creditCardsListLinear;
	@BindView(R.id.saveCardHolder)
	LinearLayout saveCardHolder;
	@BindView(R.id.eventImagePayment)
	ImageView eventImagePayment;
	@BindView(R.id.btnConfirm)
	TextView btnConfirm;
	@BindView(R.id.txtConfirm)
	TextView txtConfirm;
	@BindView(R.id.btnPurchaseTickets)
	TextView btnPurchaseTickets;
	@BindView(R.id.date)
	TextView date;
	@BindView(R.id.eventDesc)
	LinearLayout eventDesc;
	@BindView(R.id.time)
	TextView time;
	@BindView(R.id.tvEventDetails)
	TextView tvEventDetails;
	@BindView(R.id.tvEventRestrictions)
	TextView tvEventRestrictions;
	@BindView(R.id.tvEventTitle)
	TextView tvEventTitle;
	@BindView(R.id.venueName)
	TextView venueName;
	@BindView(R.id.chkConfirm)
	CheckBox chkConfirm;

	@BindView(R.id.creditCardsList)
	RecyclerView creditCardsList;
	@BindView(R.id.foodDrinkList)
	RecyclerView foodDrinkList;
	@BindView(R.id.foodDrinkTotalTxt)
	TextView foodDrinkTotalTxt;
	@BindView(R.id.loader_bar)
	ProgressBar loader_bar;
	private LinearLayoutManager concessionsConfirmLayoutManager;

    // ncg value showed and entered by user
	@BindView(R.id.etNcgCashValue)
	EditText etNcgCashValue;
	/**
	 * Email used when paying with a stored card. getCreditCardsSuccess fills it with the logged-in
	 * user's email, and the purchase button requires it to be present and valid.
	 */
	@BindView(R.id.emailTxt)
	EditText emailTxt;

	/**
	 * Only read for a logged-in user when the card token returns. If it is checked, card type,
	 * expiry, last four digits and returnMultiUseToken are added to the token data.
	 */
	@BindView(R.id.chkSave)
	CheckBox chkSave;
	@BindView(R.id.rtCardNumber)
	EditText rtCardNumber;
	/**
	 * Holds the expiry as "month/year" text written by the picker. purchase and the click handler
	 * split it on "/" and parse both parts as integers.
	 */
	@BindView(R.id.rtExpires)
	TextView rtExpires;
	@BindView(R.id.rtCvv)
	EditText rtCvv;
	@BindView(R.id.rtZip)
	EditText rtZip;

	@BindView(R.id.rtEmail)
	EditText rtEmail;
	@BindView(R.id.rtEmailConfirm)
	EditText rtEmailConfirm;
	@BindView(R.id.rtName)
	EditText rtName;
	/**
	 * Amount shown on the card form. setPayRetrieverView sets it from totalDue or from totalAmount
	 * minus rewards.
	 */
	@BindView(R.id.rtTotal)
	TextView rtTotal;
	//mercury
	@BindView(R.id.rtMercuryEmail)
	EditText rtMercuryEmail;
	@BindView(R.id.rtMercuryEmailConfirm)
	EditText rtMercuryEmailConfirm;
	@BindView(R.id.rtMercuryZip)
	EditText rtMercuryZip;
	@BindView(R.id.rtMercuryName)
	EditText rtMercuryName;

	/**
	 * Main total label. Under POINTS it shows a whole number of points; for every other method it
	 * shows the currency-formatted totalAmount.
	 */
	@BindView(R.id.totAmt)
	TextView totAmt;
	@BindView(R.id.paymentMethod)
	TextView paymentMethod;
	@BindView(R.id.txtPaymentCounter)
	TextView txtPaymentCounter;
	@BindView(R.id.txtPaymentCouponsCounter)
	TextView txtPaymentCouponsCounter;

	/**
	 * Created by addTax, not bound. In setLayoutData the numbered tickets are set up before addTax
	 * runs, so calculateSeatsAndPrice finds it null on that first pass and skips writing the tax.
	 */
	TextView txtTaxTotal;
	/**
	 * Value view of the fee row. It is created together with relativeLayoutFee and rewritten for
	 * each method that carries a fee.
	 */
	private TextView txtFeeValue;

	@BindView(R.id.vouchersLayout)
	LinearLayout vouchersLayout;

	@BindView(R.id.arrowCouponsImg)
	ImageView arrowCouponsImg;
	@BindView(R.id.arrowCloseOpenImg)
	ImageView arrowCloseOpenImg;
	@BindView(R.id.arrowAppCashImg)
	ImageView arrowAppCashImg;

	@BindView(R.id.couponsList)
	RecyclerView couponsList;
	private LinearLayoutManager couponsLayoutManager;

	private List<GetUserCreditCardsData> listCreditCards;
	private NonNumberedListTicketsConfirmationAdapter nonNumberedListTicketsConfirmationAdapter;
	private NumeredListTicketsConfirmationAdapter numeredListTicketsConfirmationAdapter;
	private CreditCardsListAdapter creditCardsListAdapter;
	private LinearLayoutManager creditCardsLayoutManager;
	private LinearLayoutManager nonNumberedListTicketsLayoutManager;
	private LinearLayoutManager numberedListTicketsLayoutManager;
	private ConcessionsConfirmationAdapter concessionsConfirmationAdapter;
	private RepertoireLang repertoireLang;
	/**
	 * Created in onCreateView before setLayout is called. Every server call in this class goes
	 * through it, and the results come back through the View callbacks implemented below.
	 */
	private PaymentFragmentPresenter paymentFragmentPresenter;
	private Unbinder unbinder;

	@BindView(R.id.priceNonNumberedTxt)
	TextView priceNonNumberedTxt;
	@BindView(R.id.priceTxt)
	TextView priceTxt;
	private LayoutInflater layoutInflate;
	@BindView(R.id.ncgCashMainTitle)
	TextView ncgCashMainTitle;
	@BindView(R.id.ticketsList)
	RecyclerView ticketsList;
	@BindView(R.id.nonNumberedTicketsList)
	RecyclerView nonNumberedTicketsList;
	@BindView(R.id.seatSpecification)
	TableLayout seatSpecification;

	@BindView(R.id.numberedTicketsLinear)
	LinearLayout numberedTicketsLinear;
	@BindView(R.id.nonNumberedTicketsLinear)
	LinearLayout nonNumberedTicketsLinear;
    // Payment provider keys
	String ewayPublicKey;
	/**
	 * Provider keys read from the custom data in setPayRetrieverView. heartlandPublicKey is reset
	 * to empty there first, while the eway and paysafe keys keep any earlier value when no entry
	 * supplies a new one.
	 */
	String heartlandPublicKey;
	String paysafePublicKey;
	/**
	 * Created in setLayoutData. showProgressDialog uses it only for a non-empty message and shows
	 * loader_bar for the rest.
	 */
	private ProgressBarManager mConnectionProgressDialog;
	@BindView(R.id.imgInfoCoupons)
	ImageView imgInfoCoupons;
	@BindView(R.id.imgInfoAppCash)
	ImageView imgInfoAppCash;
	/**
	 * List copy of the sorted seats, made when the numbered tickets adapter is built.
	 */
	private List<POSseat> posSeatListSelectedOriginal = null;
	/**
	 * Set from Utility.isCouponsEnabled in addCouponsPartLayout; the vouchers section needs it
	 * together with a logged-in user.
	 */
	private boolean areCouponsActive = false;
	/**
	 * Set in addAppCashPartLayout. While it is true, clickOnPaymentButton leaves the terms text
	 * and the button label to the app cash watcher. It is still false during the first automatic
	 * button click, because addAppCashPartLayout runs after generatePaymentButtons.
	 */
	private boolean isAppCashActive = false;
	@BindView(R.id.ticketTotalTxt)
	TextView ticketTotalTxt;
	@BindView(R.id.ticketsFooterLinear)
	LinearLayout ticketsFooterLinear;
	@BindView(R.id.ticketLabelTv)
	TextView ticketLabelTv;
	@BindView(R.id.selected_tickets_header)
	LinearLayout selected_tickets_header;
	@BindView(R.id.payNcgCashTitle)
	TextView payNcgCashTitle;
	@BindView(R.id.payment_options_buttons_holder)
	LinearLayout payment_options_buttons_holder;

	//points and discounts
	@BindView(R.id.tvTotalDue)
	TextView tvTotalDue;
	/**
	 * Shows the coupon discount, rewardsAmount, as a negative currency amount.
	 */
	@BindView(R.id.tvRewards)
	TextView tvRewards;
	/**
	 * Shows the app cash taken off the order as a negative currency amount, or zero when the field
	 * is empty.
	 */
	@BindView(R.id.tvRedemption)
	TextView tvRedemption;
	@BindView(R.id.rewardsLinearLabel)
	LinearLayout rewardsLinearLabel;

    /**
     * The *InitValue fields hold sums collected while the tickets are listed; the others are the
     * running totals that calculateSeatsAndPrice adjusts.
     *
     * All amounts start at zero, so with no coupons or concessions the total due equals
     * totalAmount.
     *
     * Total amount in points
     *
	 * The *InitValue fields keep the starting totals, so the running totals can be reset after
	 * coupons, rewards or fees change them.
	 */
	float totalPointsAmount = 0;
    /**
     * Tax value
     */
	float totalTax = 0;
    /**
     * Total amount to be paid by the users without taxes
     */
	float totalAmountInitValue = 0;
    /**
     * Initial total amount in points
     */
	float totalPointsAmountInitValue = 0;
	float totalTaxInitValue = 0;
    /**
     * Initial convenience fee
     */
	float totalFeeInitValue = 0;
    /**
     * Rewards amount deducted from the total
     */
	float rewardsAmount = 0;
    /**
     * Total Ticket <TIMES> Ticket Fee for the selected pay method
     */
	float totalFee = 0;
    /**
     * All tickets to be purchased
     */
	int ticketNum = 0;
    /**
     * Concession total price
     */
	float priceConcessionsTotal = 0;
	/**
	 * Set in setLayoutData from the hall's custom entries. The first entry with a show_tax key
	 * decides, and only the exact string "true" turns it on.
	 */
	boolean showTax = false;

	/**
	 * Timer last started by runCounter. It is cancelled when a payment request goes to the server,
	 * when the card form is submitted, and in onDestroyView.
	 */
	CountDownTimer countDownTimer;

	/**
	 * Milliseconds left, updated on each tick. It is cached into LocalCacheData before the card
	 * step, and the token error path resumes the timer from it.
	 */
	private long timeCounterLeft;

	//Card view Stored Credit Cards
	@BindView(R.id.arrowStoredCardLayout)
	RelativeLayout arrowStoredCardLayout;
	@BindView(R.id.creditCardDetailsLinear)
	LinearLayout creditCardDetailsLinear;

	//Card view New Credit card

	@BindView(R.id.arrowNewCardTitleLayout)
	RelativeLayout arrowNewCardTitleLayout;
	@BindView(R.id.newCreditCardDetailsLinear)
	LinearLayout newCreditCardDetailsLinear;
	@BindView(R.id.arrowNewCloseOpenImg)
	ImageView arrowNewCloseOpenImg;

	@BindView(R.id.tvTotalLabel)
	TextView tvTotalLabel;

	/**
	 * Set when the timer finishes. If the app was in the background at that moment, onResume sees
	 * this flag and shows the expiry dialog on return.
	 */
	private boolean wasExpiredSession = false;
	/**
	 * Set in each onPause and cleared in onResume after the expiry check, so that check runs once
	 * per resume.
	 */
	private boolean appWasInBackground = false;
    /**
     * Expiry and card type are sent only when a logged-in user saves the card. Until they are set
     * they stay at 0, 0 and null.
     */
    // Heartland
	private int expiresMonth = 0;
	private int expiresYear = 0;
	/**
	 * Filled from HLCard.getCardType right before the token request. It is added to the token only
	 * when a logged-in user saves the card.
	 */
	private String cardType = null;
	/**
	 * Currency code from the selected hall, or from bookedDataLocal for a separated concessions
	 * order. Every amount in this class is formatted with it and sent with the requests.
	 */
	private String currency;
	/**
	 * Sent as transaction_id. Approved confirmations send it as it is, while release requests add
	 * it only when it is non-null and non-empty.
	 */
	private String transactionID;

	@BindView(R.id.appCashLayout)
	LinearLayout appCashLayout;
	@BindView(R.id.storedCreditCardsCardViewLayout)
	CardView storedCreditCardsCardViewLayout;
	@BindView(R.id.appCashLayoutItem)
	CardView appCashLayoutItem;

	/**
	 * Built by the confirm handler for a separated concessions order. checkMercuryPayFields adds
	 * the MERCURY POS data to it, so it has to exist before that check runs.
	 */
	private ConcessionOrderRequest concessionOrderRequest;
	/**
	 * Built by the confirm handler for a ticket booking. checkMercuryPayFields writes the MERCURY
	 * POS data into it, so it has to be built first.
	 */
	private POSserviceRequest createBookingRequest;

	@BindView(R.id.dividerHeader)
	View dividerHeader;
	@BindView(R.id.dividerHeaderBottom)
	View dividerHeaderBottom;

	/**
	 * The booking data and the concessions flag go into static fields, so every instance shares
	 * them, and into the arguments Bundle (the booking as JSON), from which a fragment restored
	 * after the process was gone takes them back in onCreateView.
	 */
	public static PaymentFragment newInstance(BookedData bookedData, boolean calledFromConcession) {
		PaymentFragment fragment = new PaymentFragment();
		Bundle args = new Bundle();
		// The booking is kept as Gson JSON because a Bundle cannot hold the object itself. It is
		// read back only when the static copy is null.
		args.putString("bookedData", new Gson().toJson(bookedData));
		args.putBoolean("calledFromConcession", calledFromConcession);
		fragment.setArguments(args);
		bookedDataLocal = bookedData;
		isCalledFromConcessions = calledFromConcession;
		return fragment;
	}

	/**
	 * Inflates and binds the view, takes the booking from the arguments when the static copy is
	 * gone, and picks currency and fee list by booking type. It then starts the presenter's layout
	 * pass and registers three receivers; only the connectivity and cancellation receivers are
	 * unregistered in onDestroyView.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_payment, container, false);
		unbinder = ButterKnife.bind(this, rootView);
		if (bookedDataLocal == null) {
			bookedDataLocal = new Gson().fromJson(getArguments().getString("bookedData"), BookedData.class);
			isCalledFromConcessions = getArguments().getBoolean("calledFromConcession");
		}
		paymentFragmentPresenter = new PaymentFragmentPresenter(this);
		layoutInflate = (LayoutInflater) getActivity().getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		// isSeparatedConcessions comes from RootFragment and marks a concessions order made apart
		// from tickets. Such an order takes its currency from the booking and its fees from the
		// concession details instead of the hall.
		if (!isSeparatedConcessions) {
			setHasOptionsMenu(true);
			currency = bookedDataLocal.getSelectedHall().getCurrency();
			payMethodFeeList = bookedDataLocal.getSelectedHall().getPay_methods();
		} else {
			setHasOptionsMenu(true);
			currency = bookedDataLocal.getCurrency();
			payMethodFeeList = bookedDataLocal.getConcessionDetailsData().getPay_methods();
		}

		// The coupon list is static, so it is emptied here to keep choices from an earlier screen
		// out of this order.
		selectedCouponList.clear();
		bookingIdLocal = bookedDataLocal.getBookingId();
		paymentFragmentPresenter.setLayout();
		// With (7, 2), the app cash field accepts at most seven integer digits and two decimal
		// digits.
		etNcgCashValue.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, 2)});

		// Each receiver only gets broadcasts sent with exactly the action string added to its
		// filter.
		refreshPointsReceiver = new RootFragment.RefreshPointsReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.retrieversoftware.orionrefreshPointsListenerInFrag");

		getActivity().registerReceiver(refreshPointsReceiver, intentFilter);
		cancellationPaymentPurchaseReceiver = new CancellationPaymentPurchaseReceiver();
		IntentFilter intentFilterCancellationPaymentPurchaseReceiver = new IntentFilter();
		intentFilterCancellationPaymentPurchaseReceiver.addAction("broadcastCancellationPaymentPurchase");
		getActivity().registerReceiver(cancellationPaymentPurchaseReceiver, intentFilterCancellationPaymentPurchaseReceiver);
		connectivityReceiver = new RootFragment.ConnectivityReceiver();
		IntentFilter intentFilterNetworkStateListener = new IntentFilter();
		intentFilterNetworkStateListener.addAction("com.retrieversoftware.orionnetworkStateListenerInFrag");
		getActivity().registerReceiver(connectivityReceiver, intentFilterNetworkStateListener);
		// The demo values fill the card form before getUserCreditCards decides whether the
		// new-card form or the stored cards list is shown.
		checkIsNeedPopulateCreditCard();
		getUserCreditCards();
		return rootView;
	}

	/**
	 * Hides the location and search items of the toolbar menu; a null menu is left alone.
	 */
	@Override
	protected void manageToolbarMenu(Menu menu) {

		if (menu != null) {
			MenuItem locationMenu = menu.findItem(R.id.location_menu);
			MenuItem searchMenu = menu.findItem(R.id.search_menu);
			searchMenu.setVisible(false);
			locationMenu.setVisible(false);
		}
	}

	/**
	 * Locks or unlocks the payment inputs as connectivity changes. On reconnect, confirm comes
	 * back only if the terms box is checked as well.
	 */
	@Override
	protected void onNetworkStateChanged(boolean isConnected) {
		if (isConnected)
			enableDisableButtons(true);
		else
			enableDisableButtons(false);
	}

	// Prefills and locks the card form when demo card values are configured in resources.
	private void checkIsNeedPopulateCreditCard() {
		// Each demo value is applied and its field disabled on its own, so any subset of the four
		// strings can be set. An exception is logged and leaves the remaining fields as they were.
		try {
			if (getString(R.string.demo_credit_card_number) != null && !getString(R.string.demo_credit_card_number).isEmpty()) {
				this.rtCardNumber.setText(getString(R.string.demo_credit_card_number));
				this.rtCardNumber.setEnabled(false);
			}
			if (getString(R.string.demo_expire) != null && !getString(R.string.demo_expire).isEmpty()) {
				this.rtExpires.setText(getString(R.string.demo_expire));
				this.rtExpires.setEnabled(false);
			}
			if (getString(R.string.demo_cvc_number) != null && !getString(R.string.demo_cvc_number).isEmpty()) {
				this.rtCvv.setText(getString(R.string.demo_cvc_number));
				this.rtCvv.setEnabled(false);
			}
			if (getString(R.string.demo_zip) != null && !getString(R.string.demo_zip).isEmpty()) {
				this.rtZip.setText(getString(R.string.demo_zip));
				this.rtZip.setEnabled(false);
			}
		} catch (Exception exception) {
			LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(Log.VERBOSE, TAG, "checkIsNeedPopulateCreditCard  ", exception);
		}
	}

	/**
	 * Turns the seven card form inputs on or off together.
	 */
	private void enableDisablePaymentForm(boolean enable) {
		this.rtEmail.setEnabled(enable);
		this.rtEmailConfirm.setEnabled(enable);
		this.rtName.setEnabled(enable);
		this.rtCardNumber.setEnabled(enable);
		this.rtExpires.setEnabled(enable);
		this.rtCvv.setEnabled(enable);
		this.rtZip.setEnabled(enable);
	}

	/**
	 * Rejects any edit that would leave text outside the pattern, so the field can only hold a
	 * plain number within the given digit limits, such as 1234567.89 for (7, 2).
	 */
	class DecimalDigitsInputFilter implements InputFilter {

		private Pattern mPattern;

		DecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero) {
			// (7, 2) yields "[0-9]{0,7}+((\.[0-9]{0,2})?)||(\.)?". The "||" adds an empty
			// alternative, so empty text matches, and the last branch lets a lone "." match.
			mPattern = Pattern.compile("[0-9]{0," + digitsBeforeZero + "}+((\\.[0-9]{0," + digitsAfterZero + "})?)||(\\.)?");
		}

		/**
		 * With dest "12.3" and a typed "4" at the end, the candidate "12.34" matches and the key
		 * is kept. Typing "5" next gives "12.345", which fails, so the "5" is dropped.
		 */
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

			// The pattern is tested against the field's text as this edit would leave it.
			// Returning "" drops the inserted characters; returning null keeps them unchanged.
			Matcher matcher = mPattern.matcher(dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length()));
			if (!matcher.matches())
				return "";
			return null;
		}
	}

    /**
     * Fills the whole screen in one pass. It sets up the guest email field, starts the hold timer,
     * builds the event header and ticket lists for a ticket booking, and wires the terms box and
     * confirm button. It then adds the tax row, payment buttons, totals, coupons and app cash.
     * Ticket setup fills the totals before calculateTotalAndTotalDue reads them. Any exception is
     * logged and leaves the later parts unset.
     */
    @Override
    public void setLayoutData() {
        try {

            // Logged-in users are not asked to repeat their email, so the confirmation field is
            // removed from the layout.
            if (StorageManager.getInstance().isLoggedIn()) {
                rtMercuryEmailConfirm.setVisibility(View.GONE);
            } else {
                rtMercuryEmailConfirm.setVisibility(View.VISIBLE);
            }
            // Only the zip hints change for the AU country code; the zip check in purchase is the
            // same everywhere.
            if (IntensifyApp.getInstance().getContextLocal().getString(R.string.country_code).equals("AU")) {
                rtZip.setHint(IntensifyApp.getInstance().getContextLocal().getString(R.string.zip_au));
            }
            if (IntensifyApp.getInstance().getContextLocal().getString(R.string.country_code).equals("AU")) {
                rtMercuryZip.setHint(IntensifyApp.getInstance().getContextLocal().getString(R.string.zip_au));
            }

            mConnectionProgressDialog = new ProgressBarManager(getActivity());

            etNcgCashValue.setLongClickable(false);
            loader_bar.bringToFront();

            labelCounterHolder = txtPaymentCouponsCounter;

            // Reuses the time left from an earlier countdown when there is some. Otherwise it
            // starts a fresh AppData.COUNTING_TIME, which is six minutes.
            if (LocalCacheData.getInstance().getRemainCounterValue() > 0) {
                runCounter(LocalCacheData.getInstance().getRemainCounterValue());
            } else {
                runCounter(AppData.COUNTING_TIME);
            }

            // Block long press and text selection actions (copy / paste) on the cash field
            etNcgCashValue.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            // Returning false from onCreateActionMode keeps the copy and paste bar from opening.
            // Together with the long-click block, this keeps pasted text out of the app cash
            // field.
            etNcgCashValue.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

                @Override
                public boolean onActionItemClicked(ActionMode arg0, MenuItem arg1) {
                    return false;
                }

                @Override
                public boolean onCreateActionMode(ActionMode arg0, Menu arg1) {
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode arg0) {
                }

                @Override
                public boolean onPrepareActionMode(ActionMode arg0, Menu arg1) {
                    return false;
                }
            });

            paymentMethod.setText(IntensifyApp.getInstance().getContextLocal().getString(R.string.payment_process));

            // The label reads subtotal only when app cash is enabled and the user is logged in,
            // which is when the app cash section is shown and can lower the amount.
            if (Utility.isMoneyEnabled()) {
                if (StorageManager.getInstance().isLoggedIn())
                    tvTotalLabel.setText(IntensifyApp.getInstance().getContextLocal().getString(R.string.subtotal));
                else
                    tvTotalLabel.setText(IntensifyApp.getInstance().getContextLocal().getString(R.string.total));
            } else {
                tvTotalLabel.setText(IntensifyApp.getInstance().getContextLocal().getString(R.string.total));

            }

            moneyName = LocalCacheData.getInstance().getAppParamValueByCode(AppData.APP_PARAM_NAMES.MONEY_NAME.value());

            // A separated concessions order has no event, so the header is hidden. When concession
            // data exists, only the food and drink list remains.
            if (isSeparatedConcessions) {
                eventDesc.setVisibility(View.GONE);

                if (areConcessionsIncluded()) {
                    setConcessionsAdapter();

                    selected_tickets_header.setVisibility(View.GONE);
                    dividerHeader.setVisibility(View.GONE);
                    numberedTicketsLinear.setVisibility(View.GONE);
                    ticketsFooterLinear.setVisibility(View.GONE);
                }
            } else {

                ticketsFooterLinear.setVisibility(View.VISIBLE);
                // Event text always comes from the "en" language entry.
                repertoireLang = bookedDataLocal.getSelectedRepertoire().getRepertoireLang("en");

                Event clickedEvent = LocalCacheData.getInstance().getClickedEvent();
                // A numbered hall stores its ticket count. For other halls the count is the sum of
                // amount × qty over the ticket types, so 2 × "3" plus 1 × "1" gives 7. A qty that
                // is not a number throws and ends setLayoutData through its catch.
                if (bookedDataLocal.getSelectedHall().getNumbered() == AppData.NUMERED_HALL) {
                    ticketNum = bookedDataLocal.getTicketNum();
                } else {
                    for (Map.Entry<String, TicketCollection> entry : bookedDataLocal.getSelectedTickets().entrySet()) {
                        TicketCollection ticketCollection = entry.getValue();
                        ticketNum += ticketCollection.getAmount() * Integer.parseInt(ticketCollection.getQty());
                    }
                }

                // Event date and time arrive as ISO text and are shown in the phone's own formats;
                // isSNPClient switches to the short date format.
                SimpleDateFormat formatDateISO = new SimpleDateFormat("yyyy-MM-dd", Utility.getCurrentLocale());
                SimpleDateFormat formatDatePhone;
                if (Utility.isSNPClient()) {
                    formatDatePhone = new SimpleDateFormat(PhoneManager.getPhoneDateShortFormat(getActivity()), Utility.getCurrentLocale());
                } else {
                    formatDatePhone = new SimpleDateFormat(PhoneManager.getPhoneDateFormat(getActivity()), Utility.getCurrentLocale());
                }
                SimpleDateFormat formatTimeISO = new SimpleDateFormat("HH:mm:ss", Utility.getCurrentLocale());
                SimpleDateFormat formatTimePhone = new SimpleDateFormat(PhoneManager.getPhoneTimeFormat(getActivity()), Utility.getCurrentLocale());

                tvEventTitle.setText(repertoireLang.getEvent_title());
                if (clickedEvent != null) {
                    if (!clickedEvent.getDetails().isEmpty()) {
                        tvEventDetails.setText(clickedEvent.getDetails());
                        tvEventDetails.setVisibility(View.VISIBLE);
                    }

                    if (!clickedEvent.getRestrictions().isEmpty()) {
                        tvEventRestrictions.setText(clickedEvent.getRestrictions());
                        tvEventRestrictions.setVisibility(View.VISIBLE);
                    }

                    // If either value fails to parse, both labels are blanked instead of showing
                    // the raw server text.
                    try {
                        date.setText(formatDatePhone.format(formatDateISO.parse(clickedEvent.getEvent_date())));
                        time.setText(formatTimePhone.format(formatTimeISO.parse(clickedEvent.getEvent_time())));
                    } catch (ParseException e) {
                        date.setText("");
                        time.setText("");
                    }

                    venueName.setText(String.format("%s %s", getString(R.string.venue), clickedEvent.getVenue_name()));
                }

                // The event picture is loaded as a bitmap and shown blurred. Portrait images are
                // first scaled to 800 × 1000, landscape images are used as loaded, and a square
                // image keeps whatever scale type the layout had.
                Glide.with(getActivity().getApplicationContext())
                        .asBitmap()
                        .load(IntensifyApp.getInstance().getContextLocal().getString(R.string.url_root) + "img/repertoire/" + bookedDataLocal.getPictureEvent())
                        .placeholder(R.drawable.placeholder_horizontal)
                        .into(new SimpleTarget<Bitmap>() {

                            @Override
                            public void onResourceReady(final Bitmap resource, Transition<? super Bitmap> transition) {
                                Bitmap rtBitmap = resource;
                                int width = rtBitmap.getWidth();
                                int height = rtBitmap.getHeight();
                                if (width > height) {
                                    // The target can fire after ButterKnife has unbound the view
                                    // and set this field back to null, so every use checks it
                                    // first.
                                    if (eventImagePayment != null)
                                        eventImagePayment.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                } else if (height > width) {
                                    rtBitmap = Bitmap.createScaledBitmap(rtBitmap, 800, 1000, true);
                                    if (eventImagePayment != null)
                                        eventImagePayment.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                }

                                if (eventImagePayment != null)
                                    Blurry.with(getActivity()).sampling(3).from(rtBitmap).into(eventImagePayment);
                            }
                        });



                List<Object> custom = bookedDataLocal.getSelectedHall().getCustom();

                showTax = false;
                if (custom != null && custom.size() > 0) {
                    for (Object obj : custom) {
                        if (((LinkedTreeMap) obj).get("show_tax") != null) {
                            showTax = ((LinkedTreeMap) obj).get("show_tax").toString().equals("true");
                            break;
                        }
                    }
                }

                // The table is emptied first so that rows from an earlier pass do not pile up. The
                // divider, tax and fee rows are appended again later in setLayoutData and in the
                // fee step.
                seatSpecification.removeAllViews();
                selectedSeats = bookedDataLocal.getSelectedSeats();
                selectedSeats = new HashMap<>();
                // Each booked seat goes into the map through clone(). A seat whose clone throws is
                // left out, and only its stack trace is printed.
                for (Map.Entry<Long, POSseat> item : bookedDataLocal.getSelectedSeats().entrySet()) {

                    try {
                        selectedSeats.put(item.getKey(), item.getValue().clone());
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
                }

                // Only one of the two ticket lists is shown, chosen by whether the hall is
                // numbered.
                if (bookedDataLocal.getSelectedHall().getNumbered() == AppData.NUMERED_HALL) {
                    setTicketsForNumberedHall();
                    nonNumberedTicketsLinear.setVisibility(View.GONE);
                } else {
                    setTicketsForNonNumberedHall();
                    nonNumberedTicketsLinear.setVisibility(View.VISIBLE);
                    numberedTicketsLinear.setVisibility(View.GONE);
                }

                // Concessions reach the totals through priceConcessionsTotal, which
                // setConcessionsAdapter sets and the fee step adds in later.
                if (areConcessionsIncluded()) {
                    setConcessionsAdapter();
                    if (isSeparatedConcessions) {
                        selected_tickets_header.setVisibility(View.GONE);
                        dividerHeader.setVisibility(View.GONE);
                        numberedTicketsLinear.setVisibility(View.GONE);
                    }
                }
            }
            if (LocalCacheData.getInstance().getAppParamByCode(AppData.APP_PARAM_NAMES.TERMS.value(), true) != null) {
                termsUrl = LocalCacheData.getInstance().getAppParamByCode(AppData.APP_PARAM_NAMES.TERMS.value(), true).getParam_value();
            }
            // With a terms URL, confirm starts enabled or disabled to match the checkbox and
            // follows it afterwards. A checked box also makes the button clickable at full alpha,
            // and an unchecked one leaves it at half alpha.
            if (termsUrl != null && !termsUrl.isEmpty()) {
                chkConfirmHolder.setVisibility(View.VISIBLE);
                // The terms resource is HTML with a %s placeholder for the URL; LinkMovementMethod
                // makes the link in it tappable.
                txtConfirm.setText(Html.fromHtml(String.format(getString(R.string.terms_conditions), termsUrl)));
                txtConfirm.setMovementMethod(LinkMovementMethod.getInstance());

                btnConfirm.setEnabled(chkConfirm.isChecked());
                chkConfirm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        btnConfirm.setEnabled(isChecked);
                        btnConfirm.setClickable(isChecked);
                        if (isChecked) {
                            btnConfirm.setAlpha(1f);
                        } else {
                            btnConfirm.setAlpha(0.5f);
                        }
                    }
                });
            } else {
                btnConfirm.setAlpha(1f);
            }

            // Confirm builds one of two requests. A separated concessions order goes to
            // orderConcessions, and a ticket booking goes to createBookingEventCall. Either
            // request is sent only if checkMercuryPayFields passes, and sending it cancels the
            // hold timer.
            btnConfirm.setOnClickListener(view -> {
                if (isSeparatedConcessions) {
                    concessionOrderRequest = new ConcessionOrderRequest();
                    concessionOrderRequest.setPickup_datetime(bookedDataLocal.getConcessionDateTimeSelected());
                    concessionOrderRequest.setCurrency(currency);
                    // selectedPayMethod is the static value last set by clickOnPaymentButton, or
                    // APP_CURRENCY when the app cash watcher found nothing left to pay.
                    concessionOrderRequest.setPay_method(selectedPayMethod.value());
                    concessionOrderRequest.setBooking_id(Integer.parseInt(bookedDataLocal.getBookingId()));

                    // A guest is sent as user id -1, the same value every request built in this
                    // class uses for guests.
                    if (StorageManager.getInstance().isLoggedIn())
                        concessionOrderRequest.setApp_user_id(StorageManager.getInstance().getUserData().getApp_user_id());
                    else
                        concessionOrderRequest.setApp_user_id(-1);
                    // An empty app cash field is sent as "0.00". Otherwise the trimmed text goes
                    // as typed, already limited to two decimals by the input filter.
                    if (etNcgCashValue.getText().toString().trim().isEmpty()) {
                        concessionOrderRequest.setMoney("0.00");
                    } else {
                        concessionOrderRequest.setMoney(etNcgCashValue.getText().toString().trim());
                    }

                    if (selectedCouponList != null && !selectedCouponList.isEmpty()) {
                        concessionOrderRequest.setCoupons(selectedCouponList);
                    }

                    concessionOrderRequest.setConcessions(bookedDataLocal.getConcessionSelectedList());

                    concessionOrderRequest.setLocation_id(StorageManager.getInstance().getLocationId());

                    if (checkMercuryPayFields()) {
                        paymentFragmentPresenter.orderConcessions(concessionOrderRequest);
                        if (countDownTimer != null)
                            countDownTimer.cancel();
                    }
                } else {
                    // Set before validation so that onBackPressed ignores back presses while the
                    // booking call is in flight. It is cleared below if the MERCURY fields fail.
                    PaymentFragmentPresenter.isBookingEventConfirmationProgress = true;

                    createBookingRequest = new POSserviceRequest();
                    if (StorageManager.getInstance().isLoggedIn()) {
                        createBookingRequest.setApp_user_id(String.valueOf(StorageManager.getInstance().getUserData().getApp_user_id()));
                    } else {
                        createBookingRequest.setApp_user_id(String.valueOf(-1));
                    }

                    createBookingRequest.setEvent_id(String.valueOf(bookedDataLocal.getEventId()));
                    createBookingRequest.setBooking_id(bookedDataLocal.getBookingId());
                    createBookingRequest.setSection_group_id(String.valueOf(bookedDataLocal.getSelectedHall().getSection_group_id()));
                    // A numbered hall sends its stored ticket count. Other halls send ticketNum as
                    // summed in setLayoutData, which addConvenienceFee raises to 1 if it was 0.
                    if (bookedDataLocal.getSelectedHall().getNumbered() == AppData.NUMERED_HALL) {
                        createBookingRequest.setAmount(String.valueOf(bookedDataLocal.getTicketNum()));
                    } else {
                        createBookingRequest.setAmount(String.valueOf(ticketNum));
                    }
                    createBookingRequest.setPay_method(selectedPayMethod.value());
                    createBookingRequest.setCurrency(String.valueOf(currency));
                    if (etNcgCashValue.getText().toString().trim().isEmpty()) {
                        createBookingRequest.setMoney("0.00");
                    } else {
                        createBookingRequest.setMoney(etNcgCashValue.getText().toString().trim());
                    }

                    if (selectedCouponList != null && !selectedCouponList.isEmpty()) {
                        createBookingRequest.setCoupons(selectedCouponList);
                    }

                    // Seats are sent in the map's own iteration order, not in the row-and-number
                    // order used for display.
                    if (selectedSeats != null && !selectedSeats.isEmpty()) {
                        ArrayList<POSseat> posSeats = new ArrayList<>(selectedSeats.values());

                        // Seats that belong to a group but are not its main seat are sent with zero price
                        for (POSseat seat : posSeats) {
                            if ((seat.getRelationId() != 0) && !seat.isMainInGroup()) {
                                seat.setSeat_price("0");
                                seat.setTicket_code("0");
                                seat.setSeat_tax("0");
                            }
                        }
                        createBookingRequest.setSeats(posSeats);
                    }

                    // Zero-amount ticket types are removed from a new list through its iterator,
                    // which avoids ConcurrentModificationException. The map in bookedDataLocal
                    // still holds all of them.
                    if (bookedDataLocal.getSelectedTickets() != null && !bookedDataLocal.getSelectedTickets().isEmpty()) {
                        ArrayList<TicketCollection> ticketCollectionArr = new ArrayList<>(bookedDataLocal.getSelectedTickets().values());

                        Iterator<TicketCollection> iterator = ticketCollectionArr.iterator();

                        while (iterator.hasNext()) {
                            TicketCollection ticketCollection = iterator.next();

                            if (ticketCollection.getAmount() == 0) {
                                iterator.remove();
                            }
                        }
                        createBookingRequest.setTickets(ticketCollectionArr);
                    }

                    // The booking is flagged as confirmed in the cache as soon as the request is
                    // sent, before any answer arrives.
                    if (checkMercuryPayFields()) {
                        paymentFragmentPresenter.createBookingEventCall(createBookingRequest);
                        if (countDownTimer != null)
                            countDownTimer.cancel();

                        LocalCacheData.getInstance().setBookingConfirmed(true);
                    } else {
                        PaymentFragmentPresenter.isBookingEventConfirmationProgress = false;
                    }
                }
            });

            // A one-pixel divider at 20% alpha closes the seat rows before the tax and fee rows
            // are appended.
            TableRow dividerRow = new TableRow(getActivity());
            TableRow.LayoutParams dividerRowParams = new TableRow.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            dividerRow.setLayoutParams(dividerRowParams);
            View view = new View(getActivity());
            view.setBackgroundColor(getResources().getColor(R.color.default_text));
            view.setAlpha(0.2f);
            TableRow.LayoutParams viewParam = new TableRow.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1, 1.0f);
            view.setLayoutParams(viewParam);
            view.setPadding(0, 12, 0, 12);

            dividerRow.addView(view);

            TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            seatSpecification.addView(dividerRow, tableParams);

            // Order matters here. addTax creates txtTaxTotal, and generatePaymentButtons clicks
            // the first method, which runs addConvenienceFee and rebuilds totalAmount. Only after
            // that are the totals shown and coupons and app cash wired.
            addTax(showTax);

            generatePaymentButtons();

            // Under isBilletApi the total labels are left as the ticket setup and fee step wrote
            // them.
            if (!Utility.isBilletApi()) {
                calculateTotalAndTotalDue();
            }

            addCouponsPartLayout();

            addAppCashPartLayout();

        } catch (Exception ex) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "setLayoutData ", ex);
        }
    }

    /**
     * For the MERCURY method it checks name, email and zip. All three must be filled and the email
     * valid, and for a guest the confirmation must match. A failed check shows a toast and returns
     * false. Once the checks pass, it locks the inputs and attaches CustomPOSData with the return
     * URL to whichever request confirm just built. For any other method it locks the inputs and
     * returns true without checks.
     */
    private boolean checkMercuryPayFields(){
        if(bookedDataLocal.getSelectedPaymentType() == AppData.PAYMETHOD.MERCURY){
            String sEmail = rtMercuryEmail.getText().toString();
            String sEmailConf = rtMercuryEmailConfirm.getText().toString();
            String sName = rtMercuryName.getText().toString();
            String sZip = rtMercuryZip.getText().toString();

            // The email confirmation is not part of this emptiness check; for guests it only meets
            // the equality test below.
            if(sEmail.length() == 0 || sName.length() == 0 || sZip.length() == 0){
                Utility.showToast(getString(R.string.all_mandatory));
                return false;
            }

            if(!FieldsValidators.isEmailValid(sEmail)){
                Utility.showToast(getString(R.string.invalid_email));
                return false;
            }

            // Both branches lock the same controls. Guests must first pass the matching-emails
            // check.
            if(!StorageManager.getInstance().isLoggedIn()) {
                if (!FieldsValidators.areEmailsSame(sEmail, sEmailConf)) {
                    Utility.showToast(getString(R.string.emails_dont_match));
                    return false;
                }

                // From here on, the terms, confirm, app cash, coupon, payment and MERCURY controls
                // stay disabled. Nothing in this method turns them back on.
                chkConfirm.setClickable(false);
                chkConfirm.setEnabled(false);

                txtConfirm.setClickable(false);
                txtConfirm.setEnabled(false);

                btnConfirm.setClickable(false);
                btnConfirm.setEnabled(false);


                etNcgCashValue.setClickable(false);
                etNcgCashValue.setEnabled(false);
                etNcgCashValue.clearFocus();

                imgInfoCoupons.setClickable(false);
                imgInfoCoupons.setEnabled(false);

                imgInfoAppCash.setClickable(false);
                imgInfoAppCash.setEnabled(false);

                arrowCouponsImg.setClickable(false);
                arrowCouponsImg.setEnabled(false);

                arrowAppCashImg.setClickable(false);
                arrowAppCashImg.setEnabled(false);

                enableDisablePaymentButtons(false);
                enableDisableSpinners(false);

                rtMercuryName.setEnabled(false);
                rtMercuryName.setClickable(false);

                rtMercuryEmail.setEnabled(false);
                rtMercuryEmail.setClickable(false);

                rtMercuryEmailConfirm.setEnabled(false);
                rtMercuryEmailConfirm.setClickable(false);

                rtMercuryZip.setEnabled(false);
                rtMercuryZip.setClickable(false);
            }
            else{
                chkConfirm.setClickable(false);
                chkConfirm.setEnabled(false);

                txtConfirm.setClickable(false);
                txtConfirm.setEnabled(false);

                btnConfirm.setClickable(false);
                btnConfirm.setEnabled(false);


                etNcgCashValue.setClickable(false);
                etNcgCashValue.setEnabled(false);
                etNcgCashValue.clearFocus();

                imgInfoCoupons.setClickable(false);
                imgInfoCoupons.setEnabled(false);

                imgInfoAppCash.setClickable(false);
                imgInfoAppCash.setEnabled(false);

                arrowCouponsImg.setClickable(false);
                arrowCouponsImg.setEnabled(false);

                arrowAppCashImg.setClickable(false);
                arrowAppCashImg.setEnabled(false);

                enableDisablePaymentButtons(false);
                enableDisableSpinners(false);

                rtMercuryName.setEnabled(false);
                rtMercuryName.setClickable(false);

                rtMercuryEmail.setEnabled(false);
                rtMercuryEmail.setClickable(false);

                rtMercuryEmailConfirm.setEnabled(false);
                rtMercuryEmailConfirm.setClickable(false);

                rtMercuryZip.setEnabled(false);
                rtMercuryZip.setClickable(false);
            }
            // The POS data goes to concessionOrderRequest or to createBookingRequest by the
            // separated-concessions flag, matching the request the confirm handler built.
            CustomPOSData customPOSData = new CustomPOSData();
            customPOSData.setEmail(sEmail);
            customPOSData.setName(sName);
            customPOSData.setZip(sZip);
            customPOSData.setReturn_url(AppData.URL_MERCURY_RETURN_URL);
            if(isSeparatedConcessions){
                concessionOrderRequest.setCustom(customPOSData);
            }else {
                createBookingRequest.setCustom(customPOSData);
            }

        }else{

            // Every other method gets the same lock with no field checks and always passes.
            chkConfirm.setClickable(false);
            chkConfirm.setEnabled(false);

            txtConfirm.setClickable(false);
            txtConfirm.setEnabled(false);

            btnConfirm.setClickable(false);
            btnConfirm.setEnabled(false);


            etNcgCashValue.setClickable(false);
            etNcgCashValue.setEnabled(false);
            etNcgCashValue.clearFocus();

            imgInfoCoupons.setClickable(false);
            imgInfoCoupons.setEnabled(false);

            imgInfoAppCash.setClickable(false);
            imgInfoAppCash.setEnabled(false);

            arrowCouponsImg.setClickable(false);
            arrowCouponsImg.setEnabled(false);

            arrowAppCashImg.setClickable(false);
            arrowAppCashImg.setEnabled(false);

            enableDisablePaymentButtons(false);
            enableDisableSpinners(false);

            rtMercuryName.setEnabled(false);
            rtMercuryName.setClickable(false);

            rtMercuryEmail.setEnabled(false);
            rtMercuryEmail.setClickable(false);

            rtMercuryEmailConfirm.setEnabled(false);
            rtMercuryEmailConfirm.setClickable(false);

            rtMercuryZip.setEnabled(false);
            rtMercuryZip.setClickable(false);
        }
        return true;
    }

    /**
     * Adds one seat's price, tax and points into both the *InitValue sums and the running totals.
     * Without concessions, a seat priced "10.00" with tax "0.80" adds 10 to totalAmountInitValue
     * and totalAmount and 0.8 to both tax totals. A seat with a price but a null tax reaches
     * totalAmountInitValue only.
     */
    private void calculateInitTotalValues( POSseat posSeat){
        // totalAmount takes the seat price only and tax reaches it later as a whole through
        // totalTax. Without concessions the price counts only when price and tax are both
        // present. Float.valueOf throws NumberFormatException on
        // non-numeric text, which the callers catch.
        if(areConcessionsIncluded()) {
            if (posSeat.getSeat_price() != null) {
                totalAmountInitValue += Float.valueOf(posSeat.getSeat_price());
                totalAmount += Float.valueOf(posSeat.getSeat_price());
            }
            if (posSeat.getSeat_tax() != null) {
                totalTaxInitValue += Float.valueOf(posSeat.getSeat_tax());
                totalTax += Float.valueOf(posSeat.getSeat_tax());
            }
            if (posSeat.getPoints() != null) {
                totalPointsAmountInitValue += Float.valueOf(posSeat.getPoints());
                totalPointsAmount += Float.valueOf(posSeat.getPoints());
            }
        }else{
            if(posSeat.getSeat_price() != null){
                totalAmountInitValue += Float.valueOf(posSeat.getSeat_price());
            }
            if(posSeat.getSeat_tax() != null){
                totalTaxInitValue  += Float.valueOf(posSeat.getSeat_tax());
                totalTax  += Float.valueOf(posSeat.getSeat_tax());
            }
            if(posSeat.getPoints() != null){
                totalPointsAmountInitValue += Float.valueOf(posSeat.getPoints());
                totalPointsAmount += Float.valueOf(posSeat.getPoints());
            }
            if(posSeat.getSeat_price() != null && posSeat.getSeat_tax() != null) {
                totalAmount += Float.valueOf(posSeat.getSeat_price());
            }
        }
    }

    /**
     * Finishes the numbered-hall totals after the per-seat sums. It sets ticketNum from the seat
     * map, drops coupons and rewards, adds fee, tax and concessions, caps the app cash entry and
     * writes the totals for the method. For example, seat prices of 20.00 with 1.60 tax and no fee
     * give totalAmount 21.60, and with 5.00 app cash entered totalDue becomes 16.60.
     */
    private void calculateSeatsAndPrice(){
        ticketNum = selectedSeats.size();
        // The points start from the seats' points, summed into the initial value.
        totalPointsAmount = totalPointsAmountInitValue;
        rewardsAmount = 0;

        // Rebuilding the seat totals drops every chosen coupon, and rewardsAmount is zeroed with
        // it.
        selectedCouponList.clear();
        // At this point totalAmount holds only the seat prices from calculateInitTotalValues; fee,
        // tax and concessions are added on top of it once.
        totalAmount += totalFee;

        totalPointsAmount += totalFee;
        totalAmount += (totalTax + priceConcessionsTotal);

        if(txtTaxTotal != null) {
            String formattedTax = Utility.formatCurrency(currency, totalTax);
            txtTaxTotal.setText(formattedTax);
        }

        // to prevent appcash from going over ticket price
        if(!etNcgCashValue.getText().toString().isEmpty()) {
            // A value at or above the total is replaced by the total, so 30 typed against 21.60
            // becomes "21.60". A smaller value is rewritten with two decimals.
            if ((Float.parseFloat(etNcgCashValue.getText().toString())) < totalAmount) {
                etNcgCashValue.setText(String.format(Locale.US, "%.2f", Float.parseFloat(etNcgCashValue.getText().toString())));
            } else {
                etNcgCashValue.setText(String.format(Locale.US, "%.2f",totalAmount));
            }
        }else{
            etNcgCashValue.setText(null);
        }

        //calculate amounts by pay method
        if(selectedPayMethod != null){
            // POINTS shows whole points without currency and ignores app cash and rewards. Every
            // other method shows currency and subtracts both.
            switch (selectedPayMethod){
                case POINTS:
                    totAmt.setText(String.format("%.0f", totalPointsAmount));
                    tvTotalDue.setText(String.format("%.0f", totalPointsAmount));
                    totalDue = totalPointsAmount;
                    break;
                default:
                    totAmt.setText(Utility.formatCurrency(currency, totalAmount));
                    if (!etNcgCashValue.getText().toString().isEmpty()){
                        tvTotalDue.setText(Utility.formatCurrency(currency, (totalAmount - rewardsAmount - Float.parseFloat(etNcgCashValue.getText().toString()))));
                        totalDue = totalAmount - rewardsAmount - Float.parseFloat(etNcgCashValue.getText().toString());
                    }else {
                        tvTotalDue.setText(Utility.formatCurrency(currency, (totalAmount - rewardsAmount)));
                        totalDue = totalAmount - rewardsAmount;
                    }
                    break;
            }
        } else {
            totAmt.setText(Utility.formatCurrency(currency, totalAmount));
            if (!etNcgCashValue.getText().toString().isEmpty()){
                tvTotalDue.setText(Utility.formatCurrency(currency, (totalAmount - rewardsAmount - Float.parseFloat(etNcgCashValue.getText().toString()))));
                totalDue = totalAmount - rewardsAmount - Float.parseFloat(etNcgCashValue.getText().toString());
            }else {
                tvTotalDue.setText(Utility.formatCurrency(currency, (totalAmount - rewardsAmount)));
                totalDue = totalAmount - rewardsAmount;
            }
        }
    }

    /**
     * Sorts the selected seats by row and then by seat number, sums the seats that count and shows
     * them in the numbered list. Within a group, only the group's main seat is counted. A seat
     * counts when it has relation id 0 and is not a main seat, or when it is the main seat of a
     * group. Any exception, such as a bad price string, is logged and leaves the list unset.
     */
    private void setTicketsForNumberedHall(){
        try {
            if (bookedDataLocal.getSelectedHall().getNumbered() == AppData.NUMERED_HALL) {

                // The TreeMap orders seat ids through selectedSeatsComparator, which looks each id
                // up in selectedSeats. Two seats with the same row and number compare equal, so
                // only one of them is kept.
                Map<Long, POSseat> sortedSelections = new TreeMap<Long, POSseat>(new selectedSeatsComparator(selectedSeats));
                sortedSelections.putAll(selectedSeats);

                // Only the running totals are zeroed here. The *InitValue sums are zeroed by
                // resetCompleteFormWithTickets in onDestroyView.
                totalAmount = 0;
                totalPointsAmount = 0;
                totalFee = 0;
                totalTax = 0;
                // The price column reads points under POINTS and price for every other method.
                if (selectedPayMethod == AppData.PAYMETHOD.POINTS) {
                    priceTxt.setText(getResources().getString(R.string.points));
                } else {
                    priceTxt.setText(getResources().getString(R.string.price));
                }


                List<POSseat> posSeatList = new ArrayList<POSseat>();

                for (Map.Entry<Long, POSseat> entry : sortedSelections.entrySet()) {
                    posSeatList.add( entry.getValue()); //get seats values : POSseat obj
                    if (!entry.getValue().isMainInGroup() && entry.getValue().getRelationId() == 0 || (entry.getValue().isMainInGroup() && entry.getValue().getRelationId() != 0)) {
                    calculateInitTotalValues(entry.getValue());
                    }
                }

                calculateSeatsAndPrice();


                if (!sortedSelections.isEmpty()) {
                    // Under isBilletApi the ticket label is made INVISIBLE, so it keeps its space
                    // in the layout.
                    if(Utility.isBilletApi()) {
                        ticketLabelTv.setVisibility(View.INVISIBLE);
                    }
                    // Use a linear layout manager
                    numberedListTicketsLayoutManager = new LinearLayoutManager(getActivity(),
                            LinearLayoutManager.VERTICAL, false);
                    ticketsList.setLayoutManager(numberedListTicketsLayoutManager);
                    ticketsList.setHasFixedSize(false);
                    ((SimpleItemAnimator) ticketsList.getItemAnimator()).setSupportsChangeAnimations(false);

                    numeredListTicketsConfirmationAdapter = null;
                    posSeatListSelectedOriginal = new ArrayList<>(posSeatList);
                    numeredListTicketsConfirmationAdapter = new NumeredListTicketsConfirmationAdapter(posSeatList, getActivity(), selectedPayMethod, currency);
                    ticketsList.setAdapter(numeredListTicketsConfirmationAdapter);
                    // Both labels show the seat prices without tax, fee or concessions. totAmt is
                    // written again once the fee step runs.
                    ticketTotalTxt.setText(Utility.formatCurrency(currency, totalAmountInitValue));
                    totAmt.setText(Utility.formatCurrency(currency, totalAmountInitValue));

                }
            }
        }catch (Exception e){
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(Log.VERBOSE, TAG, "setTicketsForNumberedHall ", e);
        }
    }

    /**
     * Lists the ticket types with a positive amount and sums each as amount × unit value. Unlike
     * the numbered path, tax goes straight into totalAmount. Two tickets at price "8.00", tax
     * "0.50" and points "100" add 16 to totalAmountInitValue, 17 to totalAmount, 1 to both tax
     * totals and 200 to both points totals.
     */
    private void setTicketsForNonNumberedHall(){
        try {
            totalAmount = 0;
            totalPointsAmount = 0;
            totalFee = 0;
            totalTax = 0;
            // Pre-tax ticket sum for this pass only, shown as the tickets total.
            float totalAm = 0;
            if (bookedDataLocal.getSelectedTickets() != null && !bookedDataLocal.getSelectedTickets().isEmpty()) {
                List<TicketCollection> ticketList = new ArrayList<>();
                for (Map.Entry<String, TicketCollection> entry : bookedDataLocal.getSelectedTickets().entrySet()) {
                    TicketCollection ticketSelected = entry.getValue();
                    float price, points, tax;
                    int amount = ticketSelected.getAmount();
                    if (amount > 0) {
                        price = Float.parseFloat(ticketSelected.getPrice());
                        points = Float.parseFloat(ticketSelected.getPoints());
                        tax = Float.parseFloat(ticketSelected.getTax());
                        ticketList.add(ticketSelected);
                        totalAmountInitValue += (amount * price);
                        totalPointsAmountInitValue += (amount * points);
                        totalTaxInitValue += (amount * tax);
                        totalAmount += (amount * (price + tax)); //price and tax combined
                        totalPointsAmount += (amount * points);
                        totalTax += (amount * tax);
                        totalAm += (amount * price);
                    }
                }

                // If no type has a positive amount, the list gets no adapter and the labels stay
                // untouched.
                if (!ticketList.isEmpty()) {
                    nonNumberedListTicketsLayoutManager = new LinearLayoutManager(getActivity());
                    nonNumberedTicketsList.setLayoutManager(nonNumberedListTicketsLayoutManager);
                    nonNumberedTicketsList.setHasFixedSize(false);
                    nonNumberedListTicketsConfirmationAdapter = new NonNumberedListTicketsConfirmationAdapter(ticketList, getActivity(), selectedPayMethod, currency);
                    nonNumberedTicketsList.setAdapter(nonNumberedListTicketsConfirmationAdapter);
                    if (selectedPayMethod == AppData.PAYMETHOD.POINTS) {
                        priceNonNumberedTxt.setText(IntensifyApp.getInstance().getContextLocal().getString(R.string.points));
                    } else {
                        priceNonNumberedTxt.setText(IntensifyApp.getInstance().getContextLocal().getString(R.string.price));
                    }
                    // The tickets total and totAmt show the pre-tax sum, while the tax stays
                    // inside totalAmount for the amount due.
                    ticketTotalTxt.setText(Utility.formatCurrency(currency, totalAm));
                    totAmt.setText(Utility.formatCurrency(currency, totalAm));
                }
            }
        }
        catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(Log.VERBOSE, TAG, "setTicketsForNonNumberedHall ", e);
        }
    }

    /**
     * Sets priceConcessionsTotal to subtotal + tax + fee from the concessions data, so 12.00 +
     * 0.96 + 1.00 gives 13.96. It lists every item with a selected amount above zero. The food and
     * drink section shows only if at least one such item exists, and its total label shows the
     * subtotal alone. A null concessions data with a non-null list throws here, and the exception
     * is logged.
     */
    private void setConcessionsAdapter() {
        try {
            if (bookedDataLocal != null && bookedDataLocal.getConcessionList() != null) {

                concessionsConfirmLayoutManager = new LinearLayoutManager(getActivity());
                foodDrinkList.setLayoutManager(concessionsConfirmLayoutManager);
                foodDrinkList.setHasFixedSize(false);

                List<ConcessionItem> concessionItemList = new ArrayList<>();

                // calculate total price for concessions
                priceConcessionsTotal =
                    bookedDataLocal.getConcessionsData().getConcessions_subtotal()
                        + bookedDataLocal.getConcessionsData().getConcessions_tax()
                        + bookedDataLocal.getConcessionsData().getConcessions_fee();

                // Items are gathered from every concession group, and a group whose item list is
                // null is skipped.
                for (Concession concession : bookedDataLocal.getConcessionList()) {
                    List<ConcessionItem> concessionItems = concession.getItems();

                    if (concessionItems != null) {
                        for (ConcessionItem concessionItem : concessionItems) {
                            if (concessionItem.getSelectedAmount() > 0) {
                                concessionItemList.add(concessionItem);
                            }
                        }
                    }
                }

                if (!concessionItemList.isEmpty()) {
                    concessionsConfirmationAdapter =
                        new ConcessionsConfirmationAdapter(concessionItemList, getActivity(), currency);
                    foodDrinkList.setAdapter(concessionsConfirmationAdapter);

                    // For a separated order, setLayoutData hides the footer again right after this
                    // call returns.
                    foodDrinkLinear.setVisibility(View.VISIBLE);
                    ticketsFooterLinear.setVisibility(View.VISIBLE);
                    foodDrinkTotalTxt.setText(Utility.formatCurrency(currency,
                        bookedDataLocal.getConcessionsData().getConcessions_subtotal()));
                }
            }
        } catch (Exception ex) {
            LogUtil.getInstance(IntensifyApp.getInstance()
                .getApplicationContext()).add(2, TAG, "setConcessionsAdapter ", ex);
        }
    }

    /**
     * Appends a tax row to the seat table and keeps its value view in txtTaxTotal for
     * calculateSeatsAndPrice. With concessions it shows totalTax plus the concessions tax and is
     * always visible. Without concessions it is set GONE when show_tax is off or the method is
     * POINTS, and it gets extra top padding in a numbered hall.
     */
    private void addTax(boolean isVisible) {
        try {
            RelativeLayout taxRelativeLayout = new RelativeLayout(getActivity());
            RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            taxRelativeLayout.setLayoutParams(layoutParams);
            TextView txtTaxText = new TextView(getActivity());
            txtTaxText.setPadding(10, 0, 10, 0);
            txtTaxText.setText(getResources().getString(R.string.total_tax));
            txtTaxText.setTextColor(getResources().getColor(R.color.alternative_text));
            RelativeLayout.LayoutParams taxTextLayoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            taxTextLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            txtTaxText.setLayoutParams(taxTextLayoutParams);
            taxRelativeLayout.addView(txtTaxText);

            txtTaxTotal = new TextView(getActivity());
            txtTaxTotal.setPadding(10, 0, 10, 0);

            RelativeLayout.LayoutParams taxTotalLayoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            taxTotalLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            txtTaxTotal.setLayoutParams(taxTotalLayoutParams);

            String totalTaxText;
            if (areConcessionsIncluded()) {
               totalTaxText = Utility.formatCurrency(currency,
                   this.totalTax + bookedDataLocal.getConcessionsData().getConcessions_tax());
            } else {
                totalTaxText = Utility.formatCurrency(currency, this.totalTax);
            }

            txtTaxTotal.setText(totalTaxText);
            taxRelativeLayout.addView(txtTaxTotal);
            seatSpecification.addView(taxRelativeLayout);

            if (!areConcessionsIncluded() && bookedDataLocal.getSelectedHall().getNumbered() == AppData.NUMERED_HALL) {
                taxRelativeLayout.setPadding(0, 15, 0, 5);
            }

            if (areConcessionsIncluded()) {
                taxRelativeLayout.setVisibility(View.VISIBLE);
            } else if (!isVisible || selectedPayMethod == AppData.PAYMETHOD.POINTS) {
                taxRelativeLayout.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            LogUtil.getInstance(IntensifyApp.getInstance()
                .getApplicationContext()).add(2, TAG, "addTax ", ex);
        }
    }

    /**
     * Shows or hides the MERCURY detail fields. For a logged-in user it fills name and email from
     * the stored profile on every call, replacing whatever was typed.
     */
    private void setMercuryPayment(boolean isVisible) {
        try {
            if (isVisible) {
                mercuryDetailsLinear.setVisibility(View.VISIBLE);
            } else {
                mercuryDetailsLinear.setVisibility(View.GONE);
            }

            if (StorageManager.getInstance().isLoggedIn()) {
                User currentUser = StorageManager.getInstance().getUserData();
                rtMercuryName.setText(currentUser.getFirstName() + " " + currentUser.getSurname());
                rtMercuryEmail.setText(currentUser.getEmail());
            }
        } catch (Exception ex) {
            LogUtil.getInstance(IntensifyApp.getInstance()
                .getApplicationContext()).add(2, TAG, "setMercuryPayment ", ex);
        }
    }

    /**
     * Writes totAmt, tvTotalDue and the static totalDue from totalAmount, rewardsAmount and the
     * app cash text, with a points-only path under POINTS. For example, totalAmount 50, rewards 5
     * and "10.00" entered give a total due of 35. In the default path the app cash text is set
     * back to itself, which runs the app cash watcher again once it is attached.
     */
    private void calculateTotalAndTotalDue() {
        try {
            if (selectedPayMethod == null) {
                totAmt.setText(Utility.formatCurrency(currency, totalAmount));

                if (!etNcgCashValue.getText().toString().isEmpty()) {
                    tvTotalDue.setText(Utility.formatCurrency(currency,
                        totalAmount - rewardsAmount
                            - Float.parseFloat(etNcgCashValue.getText().toString())));
                    totalDue = totalAmount - rewardsAmount
                        - Float.parseFloat(etNcgCashValue.getText().toString());
                } else {
                    tvTotalDue.setText(Utility.formatCurrency(currency, totalAmount - rewardsAmount));
                    totalDue = totalAmount - rewardsAmount;
                }
            } else {
                switch (selectedPayMethod) {
                    case POINTS:

                        totAmt.setText( String.format("%.0f", totalPointsAmount));

                        tvTotalDue.setText( String.format("%.0f", totalPointsAmount));
                        totalDue = totalPointsAmount;
                        break;

                    default:

                        totAmt.setText(Utility.formatCurrency(currency, totalAmount));

                        if (!etNcgCashValue.getText().toString().isEmpty()) {
                            tvTotalDue.setText(Utility.formatCurrency(currency,
                                totalAmount - rewardsAmount
                                    - Float.parseFloat(etNcgCashValue.getText().toString())));
                            totalDue = totalAmount - rewardsAmount
                                - Float.parseFloat(etNcgCashValue.getText().toString());
                        } else {
                            tvTotalDue.setText(Utility.formatCurrency(currency,
                                totalAmount - rewardsAmount));
                            totalDue = totalAmount - rewardsAmount;
                        }
                        etNcgCashValue.setText(etNcgCashValue.getText().toString());

                        break;
                }
            }
        } catch (Exception ex) {
            LogUtil.getInstance(IntensifyApp.getInstance()
                .getApplicationContext()).add(2, TAG, "calculateTotalAndTotalDue ", ex);
        }
    }

    /**
     * Shows the vouchers section for a logged-in user with coupons enabled, when the hall (or the
     * concession details of a separated order) offers coupons. Choosing a spinner value updates or
     * adds that coupon in selectedCouponList and sums amount × discount into rewardsAmount.
     * Setting the app cash text again afterwards runs the app cash watcher, which recomputes
     * totalDue with the new rewards.
     */
    private void addCouponsPartLayout() {
        try {
            areCouponsActive = Utility.isCouponsEnabled();
            if (StorageManager.getInstance().isLoggedIn() && areCouponsActive) {
                List<Coupon> couponList;
                if (isSeparatedConcessions) {
                    couponList = bookedDataLocal.getConcessionDetailsData().getCoupons();
                } else {
                    couponList = bookedDataLocal.getSelectedHall().getCoupons();
                }

                if (couponList != null && !couponList.isEmpty()) {
                    vouchersLayout.setVisibility(View.VISIBLE);

                    // when click arrow image, show or hide the list
                    arrowCouponsImg.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View view) {
                            if (couponsList.getVisibility() == View.VISIBLE) {
                                couponsList.setVisibility(View.GONE);
                                // Tapping the arrow toggles the coupon list and swaps the arrow
                                // image. The tint is applied again to the new image each time.
                                arrowCouponsImg.setImageResource(R.drawable.arrow_down);

                                ImageViewCompat.setImageTintList(arrowCouponsImg,
                                    ColorStateList.valueOf(ContextCompat.getColor(getActivity(),
                                        R.color.main_color))); // manipulate image view colour
                            } else {
                                couponsList.setVisibility(View.VISIBLE);
                                arrowCouponsImg.setImageResource(R.drawable.arrow_up);

                                ImageViewCompat.setImageTintList(arrowCouponsImg,
                                    ColorStateList.valueOf(ContextCompat.getColor(getActivity(),
                                        R.color.main_color))); // manipulate image view colour
                            }
                        }
                    });

                    // on tap, show a dialog with information about coupons
                    imgInfoCoupons.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View view) {
                            // The info dialog opens only while no alert is showing, so repeated
                            // taps do not stack dialogs.
                            if (!DialogManager.getInstance(getActivity()).isDialogAlertVisible()) {
                                DialogManager.getInstance(getActivity()).alertDialog(
                                    Utility.getAppParamsText(
                                        AppData.APP_PARAM_NAMES.COUPONS_INFO.value()), null);
                            }
                        }
                    });

                    couponsLayoutManager = new LinearLayoutManager(getActivity());
                    couponsList.setHasFixedSize(true);
                    couponsList.setLayoutManager(couponsLayoutManager);
                    couponsListAdapter = null;
                    couponsListAdapter = new CouponsListAdapter(couponList, getActivity(),
                        new CouponsListAdapter.onClickCallback() {
                            @Override public void onSelectSpinner(final Coupon selectedCoupon) {
                                boolean isFound = false;

                                if (!selectedCouponList.isEmpty()) {
                                    // Coupons are matched by id, ignoring case, so each coupon has
                                    // one entry and a new spinner value replaces its old amount. A
                                    // spinner set back to zero keeps its entry with amount "0",
                                    // which adds nothing to the sum.
                                    for (SelectedCoupon coupon : selectedCouponList) {
                                        if (selectedCoupon.getCoupon_id()
                                            .equalsIgnoreCase(coupon.getCoupon_id())) {
                                            coupon.setAmount(String.valueOf(
                                                selectedCoupon.getSelectedSpinnerValue()));
                                            isFound = true;
                                            break;
                                        }
                                    }
                                }

                                if (!isFound) {
                                    SelectedCoupon newSelectedCoupon = new SelectedCoupon();
                                    newSelectedCoupon.setCoupon_id(selectedCoupon.getCoupon_id());
                                    newSelectedCoupon.setAmount(
                                        String.valueOf(selectedCoupon.getSelectedSpinnerValue()));
                                    newSelectedCoupon.setDiscount(selectedCoupon.getDiscount());

                                    selectedCouponList.add(newSelectedCoupon);
                                }

                                // Sum of amount × discount over the chosen coupons, e.g. 2 ×
                                // 3.50 and then 1 × 2.25 gives 9.25.
                                float amountCouponsTotal = 0;
                                for (SelectedCoupon coupon : selectedCouponList) {
                                    amountCouponsTotal += Integer.parseInt(coupon.getAmount())
                                        * Float.parseFloat(coupon.getDiscount());
                                }

                                rewardsAmount = amountCouponsTotal;

                                tvRewards.setText("-" + Utility.formatCurrency(currency,
                                    rewardsAmount));

                                couponsListAdapter.recalculateCouponSpinners(selectedCoupon);

                                // after a short delay, warn if the coupons exceed the total amount
                                new Handler().postDelayed(new Runnable() {
                                    @Override public void run() {
                                        float amountCouponsFinal = 0;
                                        for (SelectedCoupon coupon : selectedCouponList) {
                                            amountCouponsFinal += Integer.parseInt(
                                                coupon.getAmount()) * Float.parseFloat(
                                                coupon.getDiscount());
                                        }

                                        // The warning compares the coupon sum with totalAmount,
                                        // not with the amount left after app cash, and shows only
                                        // when no other alert is open.
                                        if (amountCouponsFinal > totalAmount
                                            && !DialogManager.getInstance(getActivity())
                                            .isDialogAlertVisible()) {
                                            DialogManager.getInstance(getActivity())
                                                .alertDialog(IntensifyApp.getInstance()
                                                    .getContextLocal()
                                                    .getString(R.string.overbudget_coupons_value),
                                                    null);
                                        }
                                    }
                                }, 1000);

                                // Setting null on an empty field, or the same text on a filled
                                // one, fires the app cash watcher so the amount due picks up the
                                // new rewards. The null case takes the watcher's empty-text
                                // branch.
                                if (etNcgCashValue.getText().toString().isEmpty()) {
                                    etNcgCashValue.setText(null);
                                } else {
                                    etNcgCashValue.setText(etNcgCashValue.getText().toString());
                                }
                            }
                        });

                    couponsList.setAdapter(couponsListAdapter);
                } else {
                    vouchersLayout.setVisibility(View.GONE);
                }
            } else {
                vouchersLayout.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            LogUtil.getInstance(IntensifyApp.getInstance()
                .getApplicationContext()).add(2, TAG, "addCouponsPartLayout ", ex);
        }
    }

    /**
     * For a logged-in user with app cash enabled, shows the section and wires its toggle, its info
     * dialog and formatting on IME next or when the keyboard closes. It also attaches the watcher
     * that caps the entry and recomputes the amount due. Otherwise the section is hidden and no
     * watcher is attached, so the field never changes the totals.
     */
    private void addAppCashPartLayout() {
        try {
            isAppCashActive = Utility.isMoneyEnabled();
            if (StorageManager.getInstance().isLoggedIn() && isAppCashActive) {
                appCashLayout.setVisibility(View.VISIBLE);

                arrowAppCashImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (appCashLayoutItem.getVisibility() == View.VISIBLE) {
                            appCashLayoutItem.setVisibility(View.GONE);
                            arrowAppCashImg.setImageResource(R.drawable.arrow_down);
                            ImageViewCompat.setImageTintList(arrowAppCashImg, ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.main_color)));
                        } else {
                            appCashLayoutItem.setVisibility(View.VISIBLE);
                            arrowAppCashImg.setImageResource(R.drawable.arrow_up);
                            ImageViewCompat.setImageTintList(arrowAppCashImg, ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.main_color)));
                        }

                    }
                });

                moneyName = LocalCacheData.getInstance()
                        .getAppParamValueByCode(AppData.APP_PARAM_NAMES.MONEY_NAME.value());
                payNcgCashTitle.setText(IntensifyApp.getInstance().getContextLocal().getString(R.string.pay_with_ncg, moneyName));

                ncgCashMainTitle.setText(IntensifyApp.getInstance().getContextLocal().getString(R.string.ncg_cash_title, moneyName));

                imgInfoAppCash.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!DialogManager.getInstance(getActivity()).isDialogAlertVisible()) {
                            DialogManager.getInstance(getActivity())
                                    .alertDialog(Utility.getAppParamsText(AppData.APP_PARAM_NAMES.APP_CASH_INFO.value()), null);
                        }
                    }
                });

                // Focus moves the cursor to the end of the text, so typed digits are appended.
                etNcgCashValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (hasFocus) {
                            etNcgCashValue.setSelection(etNcgCashValue.getText().length());
                        }
                    }
                });

                // IME next formats the value only while the field has focus. Returning false lets
                // the default action still move focus on.
                etNcgCashValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if ((actionId == EditorInfo.IME_ACTION_NEXT) && etNcgCashValue.hasFocus()) {
                            formatAppCashValue();
                        }
                        return false;
                    }
                });


                // When the soft keyboard closes, the value is padded to two decimals. That setText
                // fires the watcher again.
                KeyboardUtils.addKeyboardToggleListener(getActivity(), new KeyboardUtils.SoftKeyboardToggleListener() {
                    @Override
                    public void onToggleSoftKeyboard(boolean isVisible) {
                        if (!isVisible) {
                            formatAppCashValue();
                        }
                    }
                });

                // Keeps the entered app cash within the available balance and the amount due
                etNcgCashValue.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Empty text means no app cash. Redemption shows zero, totalAmount is
                        // rounded to cents through df, and totalDue becomes totalAmount minus
                        // rewards, with only the display clamped at zero. At zero or below the
                        // rewards cover everything: the method becomes APP_CURRENCY, the payment
                        // buttons are disabled and the app-cash terms are shown. Above zero, the
                        // last chosen method is clicked again.
                        if (s.toString().isEmpty()) {
                            tvRedemption.setText("-" + Utility.formatCurrency(currency, 0f));

                            totalAmount = Float.parseFloat(df.format(totalAmount));

                            tvTotalDue.setText(Utility.formatCurrency(currency, totalAmount - rewardsAmount >= 0 ?
                                    totalAmount - rewardsAmount : 0));
                            totalDue = totalAmount - rewardsAmount;

                            totalDue = Float.parseFloat(df.format(totalDue));

                            if (totalDue <= 0) {
                                selectedPayMethod = AppData.PAYMETHOD.APP_CURRENCY;
                                bookedDataLocal.setSelectedPaymentType(selectedPayMethod);
                                enableDisablePaymentButtons(false);
                                setMercuryPayment(false);
                                changeTermsConditions(true);
                            } else {
                                enableDisablePaymentButtons(true);
                                changeTermsConditions(false);
                                clickOnPaymentButton(selectedPayMethodLocal.value());
                            }
                        } else {
                            // A leading dot is cleared instead of being read as a number, and this
                            // setText runs the watcher again with empty text.
                            if (etNcgCashValue.getText().charAt(0) == '.') {
                                etNcgCashValue.setText(null);

                            } else {
                                // Leading zeros are trimmed while "0." is kept. "00" becomes "0"
                                // and "05" becomes "5", and each setText runs the watcher again on
                                // the shorter text, so "001" ends as "1".
                                if (s.toString().startsWith("00")) {
                                    etNcgCashValue.setText(s.toString().replaceFirst(String.valueOf(s.toString().charAt(1)), ""));
                                    Selection.setSelection(etNcgCashValue.getText(), etNcgCashValue.getText().length());
                                } else {
                                    if (s.toString().length() >= 2 && s.toString().charAt(0) == '0' && s.toString().charAt(1) != '.') {
                                        etNcgCashValue.setText(s.toString().replaceFirst(String.valueOf(s.toString().charAt(0)), ""));
                                        Selection.setSelection(etNcgCashValue.getText(), etNcgCashValue.getText().length());
                                    }
                                }

                                // The user's stored money is parsed as a double and rounded to
                                // cents through df, so the cap uses the same two-decimal form as
                                // the field.
                                float availableBalance = Float.parseFloat(df.format(Double.parseDouble(StorageManager.getInstance().getUserData().getMoney())));

                                // An entry above the balance is lowered to the smaller of the
                                // balance and the amount due. With balance 15.00, due 40.00 and 20
                                // typed, it becomes "15.00". With balance 50.00, due 40.00 and 60
                                // typed, it becomes "40.00". A negative amount due clears the
                                // field.
                                if (Float.parseFloat(s.toString()) > availableBalance) {
                                    if (availableBalance < Float.parseFloat(df.format(totalAmount - rewardsAmount))) {
                                        etNcgCashValue.setText(String.format(Locale.US, "%.2f", availableBalance >= 0 ? availableBalance : 0f));
                                    } else {
                                        if (Float.parseFloat(df.format(totalAmount - rewardsAmount)) >= 0) {
                                            etNcgCashValue.setText(String.format(Locale.US, "%.2f", (totalAmount - rewardsAmount)));
                                        } else {
                                            etNcgCashValue.setText(null);
                                        }
                                    }

                                } else {
                                    // Within the balance, an entry above the amount due is cut to
                                    // the due, so 45 against 40.00 becomes "40.00". Each setText
                                    // here runs the watcher again with the new text before the
                                    // lines below run.
                                    if (Float.parseFloat(s.toString()) > Float.parseFloat(df.format(totalAmount - rewardsAmount))) {

                                        if (Float.parseFloat(df.format(totalAmount - rewardsAmount)) >= 0) {
                                            etNcgCashValue.setText(String.format(Locale.US, "%.2f", (totalAmount - rewardsAmount)));
                                        } else {
                                            etNcgCashValue.setText(null);
                                        }

                                    }

                                    // Redemption and due read the field's current text, which can
                                    // differ from s after the corrections above. An empty field
                                    // counts as 0, and the shown due is clamped at zero.
                                    tvRedemption.setText("-" + Utility.formatCurrency(currency, Float.parseFloat(etNcgCashValue.getText().toString().isEmpty() ? "0" : etNcgCashValue.getText().toString())));
                                    float due = totalAmount - rewardsAmount - Float.parseFloat(etNcgCashValue.getText().toString().isEmpty() ? "0" : etNcgCashValue.getText().toString());
                                    tvTotalDue.setText(Utility.formatCurrency(currency, due >= 0 ? due : 0));
                                    totalDue = totalAmount - rewardsAmount - Float.parseFloat(etNcgCashValue.getText().toString().isEmpty() ? "0" : etNcgCashValue.getText().toString());

                                    totalDue = Float.parseFloat(df.format(totalDue));

                                    // The same switch as the empty branch. A due of zero or less
                                    // pays the order with APP_CURRENCY. Otherwise the buttons come
                                    // back, the MERCURY fields reappear if that method is chosen,
                                    // and the last chosen button is clicked again.
                                    if (totalDue <= 0) {
                                        selectedPayMethod = AppData.PAYMETHOD.APP_CURRENCY;
                                        bookedDataLocal.setSelectedPaymentType(selectedPayMethod);
                                        enableDisablePaymentButtons(false);
                                        setMercuryPayment(false);
                                        changeTermsConditions(true);
                                    } else {
                                        enableDisablePaymentButtons(true);
                                        changeTermsConditions(false);
                                        if (selectedPayMethod == AppData.PAYMETHOD.MERCURY) {
                                            setMercuryPayment(true);
                                        }
                                        clickOnPaymentButton(selectedPayMethodLocal.value());
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }

                });
            } else {
                appCashLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext())
                    .add(2, TAG, "addAppCashPartLayout ", e);
        }

    }

    /**
     * Used to add convenience fee
     */
    private void addConvenienceFee() {
        // Finds the fee entry whose pay_method equals the chosen method and rebuilds the totals
        // from the *InitValue sums. For a ticket booking, totalAmount = seat prices + ticketNum ×
        // ticket fee + concessions + tax, so 40.00 + 2 × 1.50 + 0 + 3.20 = 46.20. A separated
        // order adds only the concessions total. A method with no entry in the list leaves every
        // total as it was.
        try {
            if (payMethodFeeList != null && payMethodFeeList.size() > 0) {
                List<PayMethodFee> payMethodFeeListLocal = payMethodFeeList;
                // A count of zero is raised to one, so the fee is charged at least once. The same
                // field is what a non-numbered booking later sends as its amount.
                if (ticketNum == 0) {
                    ticketNum = 1;
                }
                float concessionsTotalFee = 0;
                if (areConcessionsIncluded()) {
                    concessionsTotalFee = bookedDataLocal.getConcessionsData().getConcessions_fee();
                }

                for (int i = 0; i < payMethodFeeListLocal.size(); i++) {
                    // The loop does not stop at a match, so if several entries share a method each
                    // one runs and the last one's totals stay.
                    if (payMethodFeeListLocal.get(i).getPay_method().equalsIgnoreCase(selectedPayMethod.value())) {
                        float ticketFee = Float.parseFloat(payMethodFeeListLocal.get(i).getTicket_fee());

                        // The fee row is shown when either the ticket fee or the concessions fee
                        // is above zero, and hidden when both are zero or less.
                        if (ticketFee > 0 || concessionsTotalFee > 0) {
                            if (relativeLayoutFee == null ||
                                    relativeLayoutFee.getVisibility() == View.GONE) {
                                relativeLayoutFee = new RelativeLayout(getActivity());
                                RelativeLayout.LayoutParams layoutparams =
                                        new RelativeLayout.LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT,
                                                ViewGroup.LayoutParams.WRAP_CONTENT);
                                relativeLayoutFee.setLayoutParams(layoutparams);

                                TextView txtFeeTxt = new TextView(getActivity());
                                txtFeeTxt.setPadding(10, 12, 10, 0);
                                txtFeeTxt.setText(getResources().getString(R.string.ticket_fee));
                                txtFeeTxt.setTextColor(getResources().getColor(R.color.alternative_text));
                                layoutparams = new RelativeLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                layoutparams.addRule(RelativeLayout.ALIGN_PARENT_START);
                                txtFeeTxt.setLayoutParams(layoutparams);

                                relativeLayoutFee.addView(txtFeeTxt);


                                txtFeeValue = new TextView(getActivity());
                                txtFeeValue.setPadding(10, 12, 10, 0);
                                layoutparams = new RelativeLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                layoutparams.addRule(RelativeLayout.ALIGN_PARENT_END);
                                txtFeeValue.setLayoutParams(layoutparams);

                                relativeLayoutFee.addView(txtFeeValue);
                                seatSpecification.addView(relativeLayoutFee);
                            }
                            String formattedFee;
                            if (isSeparatedConcessions) {
                                formattedFee =  Utility.formatCurrency(currency, concessionsTotalFee);
                                txtFeeValue.setText(formattedFee);
                            } else {
                                // Under POINTS the fee is printed as a plain float, so 2 × 1.5 + 0
                                // gives "3.0", with no currency.
                                if (selectedPayMethod ==
                                        AppData.PAYMETHOD.POINTS) {
                                    txtFeeValue.setText(String.valueOf((ticketNum * ticketFee) + concessionsTotalFee));
                                } else {

                                    formattedFee =  Utility.formatCurrency(currency, (ticketNum * ticketFee) + concessionsTotalFee);
                                    txtFeeValue.setText(formattedFee);
                                }
                            }
                        } else {
                            if (relativeLayoutFee != null) {
                                relativeLayoutFee.setVisibility(View.GONE);
                            }
                        }
                        // For a separated order the concessions fee is already inside
                        // priceConcessionsTotal, so only totalFee adds it. Ticket bookings add
                        // ticketNum × ticketFee to the points total as well.
                        if (isSeparatedConcessions) {
                            totalAmount = totalAmountInitValue + priceConcessionsTotal;
                            totalPointsAmount = totalPointsAmountInitValue + priceConcessionsTotal;
                            totalFee = totalFeeInitValue + concessionsTotalFee;
                        } else if (priceConcessionsTotal != 0f) {
                            if (bookedDataLocal.getSelectedHall().getNumbered() == AppData.NUMERED_HALL) {
                                totalAmount = totalAmountInitValue + (ticketNum * ticketFee) + priceConcessionsTotal+ totalTax;
                            } else {
                                totalAmount = totalAmountInitValue + (ticketNum * ticketFee)
                                        + priceConcessionsTotal + totalTax;
                            }
                        } else {
                            totalAmount = totalAmountInitValue + (ticketNum * ticketFee) + priceConcessionsTotal + totalTax;
                        }

                        if (!isSeparatedConcessions) {
                            totalPointsAmount = totalPointsAmountInitValue + (ticketNum * ticketFee) + priceConcessionsTotal;
                            totalFee = totalFeeInitValue + (ticketNum * ticketFee) + concessionsTotalFee;
                        }

                        calculateTotalAndTotalDue();
                    }
                }
            }

        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext())
                    .add(2, TAG, "addConvenienceFee ", e);
        }
    }

    /**
     * Rebuilds the payment row from the cached payment options, with one inflated image per
     * option, tagged with its type string and given a logo by type. A tap selects the method,
     * recomputes the fee and marks that button as the only pressed one. The first button is
     * clicked as it is built, once per view, which picks the default method. An unknown type gets
     * no logo, and tapping it leaves the method unchanged.
     */
    private void generatePaymentButtons() {
        try {
            payment_options_buttons_holder.removeAllViews();
            payment_options_buttons_holder.invalidate();
            paymentButtonsList = new ArrayList<>();
            // An empty option list adds no buttons and selects no method here.
            List<String> paymentOptions = LocalCacheData.getInstance().checkPaymentOptions();
            if (!paymentOptions.isEmpty()) {
                for (String paymentType : paymentOptions) {
                    View buttonView = layoutInflate.inflate(R.layout.payment_image_button, null);
                    ImageView paymentImage = buttonView.findViewById(R.id.paymentBtnImg);
                    if (AppData.PAYMENT_TYPES.PAY_EWAY.value().equalsIgnoreCase(paymentType)) {
                        paymentImage.setImageResource(R.drawable.eway_pay);
                    } else if (AppData.PAYMENT_TYPES.PAY_MERCURY.value().equalsIgnoreCase(paymentType)) {
                        paymentImage.setImageResource(R.drawable.vantiv_pay);
                    } else if (AppData.PAYMENT_TYPES.PAY_SAFE.value().equalsIgnoreCase(paymentType)) {
                        paymentImage.setImageResource(R.drawable.paysafe_pay);
                    } else if (AppData.PAYMENT_TYPES.PAY_RETRIEVER.value().equalsIgnoreCase(paymentType)) {
                        paymentImage.setImageResource(R.drawable.heartland_pay);
                    } else if (AppData.PAYMENT_TYPES.PAY_MSU.value().equalsIgnoreCase(paymentType)) {
                        paymentImage.setImageResource(R.drawable.msu_pay);
                    } else if (AppData.PAYMENT_TYPES.PAY_POINTS.value().equalsIgnoreCase(paymentType)) {
                        paymentImage.setImageResource(R.drawable.heartland_pay);
                    } else if (AppData.PAYMENT_TYPES.RESERVATION_BTN.value().equalsIgnoreCase(paymentType)) {
                        paymentImage.setImageResource(R.drawable.reserve_pay);
                    }
                    paymentImage.setTag(paymentType);
                    paymentImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clickedViewPayment) {
                            clickOnPaymentButton(clickedViewPayment.getTag().toString());
                            addConvenienceFee();
                            if (PaymentFragment.this.clickedViewPayment == null) {
                                clickedViewPayment.setPressed(true);
                                clickedViewPayment.setSelected(true);
                                PaymentFragment.this.clickedViewPayment = clickedViewPayment;
                            } else {
                                PaymentFragment.this.clickedViewPayment.setPressed(false);
                                PaymentFragment.this.clickedViewPayment.setSelected(false);
                                clickedViewPayment.setPressed(true);
                                clickedViewPayment.setSelected(true);
                                PaymentFragment.this.clickedViewPayment = clickedViewPayment;
                            }
                        }
                    });
                    payment_options_buttons_holder.addView(buttonView);
                    paymentButtonsList.add(paymentImage);
                    if (!firstPaymentButtonInitialized) {
                        paymentImage.performClick();
                        firstPaymentButtonInitialized = true;
                    }
                }
                payment_options_buttons_holder.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2,
                    PaymentFragment.TAG, "checkPaymentOptions ", e);
        }
    }

    /**
     * Disabled buttons and their holder drop to half alpha. The holder is set inside the loop, so
     * with no buttons it keeps its state.
     */
    private void enableDisablePaymentButtons(boolean isEnabled) {
        try {
            if (paymentButtonsList != null && !paymentButtonsList.isEmpty()) {
                for (ImageView view : paymentButtonsList) {
                    view.setEnabled(isEnabled);
                    view.setClickable(isEnabled);
                    view.setFocusable(isEnabled);
                    view.setAlpha(isEnabled ? 1.0f : 0.5f);
                    payment_options_buttons_holder.setClickable(isEnabled);
                    payment_options_buttons_holder.setEnabled(isEnabled);
                    payment_options_buttons_holder.setFocusable(isEnabled);
                    payment_options_buttons_holder.setAlpha(isEnabled ? 1.0f : 0.5f);
                }
            }
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2,
                    PaymentFragment.TAG, "enableDisablePaymentButtons ", e);
        }
    }

    /**
     * Switches the confirm label and terms line between paying fully with app cash (true) and
     * paying by another method (false).
     */
    private void changeTermsConditions(boolean isAppCash) {
        try {
            if (isAppCash) {
                btnConfirm.setText(IntensifyApp.getInstance().getContextLocal().getString(R.string.confirm_payment));
                // The app-cash terms text is replaced only when both moneyName and termsUrl are
                // set. Otherwise the previous text stays, even though the button label changes.
                if (moneyName != null && termsUrl != null) {
                    txtConfirm.setText(Html.fromHtml(String.format(getString(R.string.terms_conditions_app_cash),
                            termsUrl)));
                    txtConfirm.setMovementMethod(LinkMovementMethod.getInstance());
                }
            } else {
                btnConfirm.setText(IntensifyApp.getInstance().getContextLocal().getString(R.string.proceed_with_payment));
                txtConfirm.setText(Html.fromHtml(String.format(getString(R.string.terms_conditions), termsUrl)));
                txtConfirm.setMovementMethod(LinkMovementMethod.getInstance());
            }
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2,
                    PaymentFragment.TAG, "changeTermsConditions ", e);
        }
    }

    /**
     * Locks or unlocks every coupon spinner the adapter created. Before coupons are set up it does
     * nothing.
     */
    private void enableDisableSpinners(boolean isEnable) {
        try {
            if (couponsListAdapter != null && couponsListAdapter.getCouponSpinnersHolders() != null) {
                for (CouponSpinnersHolder couponSpinnersHolder : couponsListAdapter.getCouponSpinnersHolders()) {
                    Spinner spinnerView = couponSpinnersHolder.getSpinner();
                    spinnerView.setEnabled(isEnable);
                    spinnerView.setClickable(isEnable);
                }
            }
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2,
                    PaymentFragment.TAG, "enableDisableSpinners ", e);
        }
    }

    /**
     * Maps a button tag, compared ignoring case, to the PAYMETHOD kept in the static
     * selectedPayMethod and in the booking. It keeps the matching PAYMENT_TYPES for the app cash
     * watcher and shows or hides the MERCURY fields. An unknown tag changes nothing. RESERVATION
     * always relabels confirm, and the others reset the terms only while app cash is off. PAY_EWAY
     * also hides the save-card box.
     */
    private void clickOnPaymentButton(String tagPaymentOption) {
        try {
            if (AppData.PAYMENT_TYPES.PAY_EWAY.value().equalsIgnoreCase(tagPaymentOption)) {
                selectedPayMethod = AppData.PAYMETHOD.EWAY;
                selectedPayMethodLocal = AppData.PAYMENT_TYPES.PAY_EWAY;
                bookedDataLocal.setSelectedPaymentType(selectedPayMethod);
                setPaymentForm(AppData.PAYMENT_TYPES.PAY_EWAY.value());
                saveCardHolder.setVisibility(View.GONE);
                if (!isAppCashActive) {
                    changeTermsConditions(false);
                }
            } else if (AppData.PAYMENT_TYPES.PAY_RETRIEVER.value().equalsIgnoreCase(tagPaymentOption)) {
                selectedPayMethod = AppData.PAYMETHOD.RETRIEVER;
                selectedPayMethodLocal = AppData.PAYMENT_TYPES.PAY_RETRIEVER;
                bookedDataLocal.setSelectedPaymentType(selectedPayMethod);
                setPaymentForm(AppData.PAYMENT_TYPES.PAY_RETRIEVER.value());
                if (!isAppCashActive) {
                    changeTermsConditions(false);
                }
            } else if (AppData.PAYMENT_TYPES.PAY_MERCURY.value().equalsIgnoreCase(tagPaymentOption)) {
                selectedPayMethod = AppData.PAYMETHOD.MERCURY;
                selectedPayMethodLocal = AppData.PAYMENT_TYPES.PAY_MERCURY;
                bookedDataLocal.setSelectedPaymentType(selectedPayMethod);
                setPaymentForm(AppData.PAYMENT_TYPES.PAY_MERCURY.value());
                if (!isAppCashActive) {
                    changeTermsConditions(false);
                }
            } else if (AppData.PAYMENT_TYPES.PAY_MSU.value().equalsIgnoreCase(tagPaymentOption)) {
                selectedPayMethod = AppData.PAYMETHOD.MSU;
                selectedPayMethodLocal = AppData.PAYMENT_TYPES.PAY_MSU;
                bookedDataLocal.setSelectedPaymentType(AppData.PAYMETHOD.MSU);
                setPaymentForm(AppData.PAYMENT_TYPES.PAY_MSU.value());
                if (!isAppCashActive) {
                    changeTermsConditions(false);
                }
            } else if (AppData.PAYMENT_TYPES.PAY_SAFE.value().equalsIgnoreCase(tagPaymentOption)) {
                selectedPayMethod = AppData.PAYMETHOD.PAYSAFE;
                selectedPayMethodLocal = AppData.PAYMENT_TYPES.PAY_SAFE;
                bookedDataLocal.setSelectedPaymentType(AppData.PAYMETHOD.PAYSAFE);
                setPaymentForm(AppData.PAYMENT_TYPES.PAY_SAFE.value());
                if (!isAppCashActive) {
                    changeTermsConditions(false);
                }
            } else if (AppData.PAYMENT_TYPES.PAY_POINTS.value().equalsIgnoreCase(tagPaymentOption)) {
                selectedPayMethod = AppData.PAYMETHOD.POINTS;
                selectedPayMethodLocal = AppData.PAYMENT_TYPES.PAY_POINTS;
                bookedDataLocal.setSelectedPaymentType(selectedPayMethod);
                setPaymentForm(AppData.PAYMENT_TYPES.PAY_POINTS.value());
                if (!isAppCashActive) {
                    changeTermsConditions(false);
                }
            } else if (AppData.PAYMENT_TYPES.RESERVATION_BTN.value().equalsIgnoreCase(tagPaymentOption)) {
                selectedPayMethod = AppData.PAYMETHOD.RESERVATION;
                selectedPayMethodLocal = AppData.PAYMENT_TYPES.RESERVATION_BTN;
                bookedDataLocal.setSelectedPaymentType(selectedPayMethod);
                setPaymentForm(AppData.PAYMENT_TYPES.RESERVATION_BTN.value());
                btnConfirm.setText(IntensifyApp.getInstance().getContextLocal().getString(R.string.confirm));
            }
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2,
                    PaymentFragment.TAG,
                    "clickOnPaymentButton ", e);
        }
    }

    /**
     * Only the MERCURY tag shows the MERCURY detail fields. Every other known tag hides them, and
     * an unknown tag leaves them as they are.
     */
    private void setPaymentForm(String tagPaymentOption) {
        try {
            if (AppData.PAYMENT_TYPES.PAY_EWAY.value().equalsIgnoreCase(tagPaymentOption)) {
                setMercuryPayment(false);
            } else if (AppData.PAYMENT_TYPES.PAY_RETRIEVER.value().equalsIgnoreCase(tagPaymentOption)) {
                setMercuryPayment(false);
            } else if (AppData.PAYMENT_TYPES.PAY_MERCURY.value().equalsIgnoreCase(tagPaymentOption)) {
                setMercuryPayment(true);
            } else if (AppData.PAYMENT_TYPES.PAY_MSU.value().equalsIgnoreCase(tagPaymentOption)) {
                setMercuryPayment(false);
            } else if (AppData.PAYMENT_TYPES.PAY_SAFE.value().equalsIgnoreCase(tagPaymentOption)) {
                setMercuryPayment(false);
            } else if (AppData.PAYMENT_TYPES.PAY_POINTS.value().equalsIgnoreCase(tagPaymentOption)) {
                setMercuryPayment(false);
            } else if (AppData.PAYMENT_TYPES.RESERVATION_BTN.value().equalsIgnoreCase(tagPaymentOption)) {
                setMercuryPayment(false);
            }
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2,
                    PaymentFragment.TAG,
                    "setPaymentForm ", e);
        }
    }

    /**
     * Pads the app cash text to two decimals: "5" becomes "5.00", "5." becomes "5.00", "5.3"
     * becomes "5.30", and "5.30" stays as it is. Each change goes through setText, so the app cash
     * watcher runs again.
     */
    private void formatAppCashValue() {
        try {
            // Pads the entered value to two decimal places
            String etValue = etNcgCashValue != null ? etNcgCashValue.getText().toString() : "";
            if (!etValue.isEmpty()) {
                if (etValue.contains(".")) {
                    String[] split = etValue.split("\\.");
                    if (split.length == 1) {
                        etNcgCashValue.setText(etValue + "00");
                    } else if (split.length == 2) {
                        if (split[1] != null && split[1].length() == 1) {
                            etNcgCashValue.setText(etValue + "0");
                        }
                    } else {
                        etNcgCashValue.setText(etValue + "00");
                    }
                } else {
                    etNcgCashValue.setText(etValue + ".00");
                }
            } else {
                if (etNcgCashValue != null && !etValue.isEmpty()) {
                    etNcgCashValue.setText(null);
                }
            }
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2,
                    PaymentFragment.TAG,
                    "formatAppCashValue ", e);
        }
    }

    /**
     * A null or empty message shows the inline loader bar. Any other message goes to the progress
     * dialog, which exists only after setLayoutData.
     */
    @Override
    public void showProgressDialog(String msg) {
        if (msg == null || msg.isEmpty()) {
            if (loader_bar.getVisibility() == View.GONE || loader_bar.getVisibility() == View.INVISIBLE) {
                loader_bar.setVisibility(View.VISIBLE);
            }
        } else {
            if (mConnectionProgressDialog != null) {
                mConnectionProgressDialog.displayProgressDialogMessage(msg);
            }
        }
    }

    /**
     * Hides both indicators. Each is checked for null, so one not yet created or already unbound
     * is skipped.
     */
    @Override
    public void hideProgressDialog() {
        if (loader_bar != null) loader_bar.setVisibility(View.GONE);
        if (mConnectionProgressDialog != null) {
            mConnectionProgressDialog.dismissProgressDialog();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The totals are reset while the views are still bound, since resetCompleteFormWithTickets
     * also clears the app cash field. After that the views are unbound, the timer is stopped and
     * two receivers are unregistered.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        resetCompleteFormWithTickets();
        unbinder.unbind();

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (connectivityReceiver != null) {
            getActivity().unregisterReceiver(connectivityReceiver);
        }
        if (cancellationPaymentPurchaseReceiver != null) {
            getActivity().unregisterReceiver(cancellationPaymentPurchaseReceiver);
        }
    }

    /**
     * Text restored by the framework is cleared, so an earlier app cash entry does not come back
     * with the view.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        etNcgCashValue.getText().clear();
    }

    /**
     * Also clears the fee row reference and the first-button flag, so the next view builds both
     * again. The static selectedSeats and the static coupon list keep their values here.
     */
    private void resetCompleteFormWithTickets() {
        try {
            firstPaymentButtonInitialized = false;
            relativeLayoutFee = null;
            totalAmount = 0.00f;
            totalPointsAmount = 0.00f;
            totalTax = 0.00f;
            totalAmountInitValue = 0.00f;
            totalPointsAmountInitValue = 0.00f;
            totalTaxInitValue = 0.00f;
            totalFeeInitValue = 0.00f;
            rewardsAmount = 0.00f;
            totalFee = 0.00f;
            totalDue = 0.00f;
            etNcgCashValue.getText().clear();
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2,
                    PaymentFragment.TAG,
                    "resetCompleteFormWithTickets error:  ", e);
        }
    }

    /**
     * Sets the home action bar, toolbar colour and title, and marks the payment flow active. It
     * also handles a hold that expired while the app was away. The finished timer set
     * wasExpiredSession, so on return the expiry alert is shown here, and its OK releases the
     * booking with approved "0". Under isBilletApi the OK instead refreshes the profile and pops
     * one screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        ActionBarManager.getInstance(getActivity()).setHome();
        // The payment flow is marked active here unless the concessions run as a separate flow.
        if (Utility.isConcessionsEnabled()) {
            ((MainActivity) getActivity()).setToolbarColor(!isSeparatedConcessions, true);
            if (!isSeparatedConcessions) LocalCacheData.setFlowPaymentActive(true);
        } else {
            ((MainActivity) getActivity()).setToolbarColor(true, true);
            LocalCacheData.setFlowPaymentActive(true);
        }

        if (getActivity() != null) {

            //set location name as toolbar title
            ((MainActivity) getActivity()).setTitleToolbar(StorageManager.getInstance().getSelectedLocation() != null
                    ? StorageManager.getInstance().getSelectedLocation().getLocation_name()
                    : getString(R.string.app_name), false);
        }


        // Every onPause sets this flag, so the check runs after each resume, and the dialog
        // appears only when the timer has already finished.
        if (appWasInBackground) {
            if (wasExpiredSession) {
                // The pending question dialog is dismissed first, so only the expiry notice stays
                // on screen.
                DialogManager.getInstance(getActivity()).dismissShowQuestionDialog();
                LocalCacheData.setFlowPaymentActive(false);
                if (isSeparatedConcessions) {
                    LocalCacheData.setFlowConcessionsActive(false);
                }
                if (!DialogManager.getInstance(getActivity()).isDialogAlertVisible()) {
                    DialogManager.getInstance(
                            getActivity()).alertDialog(
                            getString(R.string.time_expired_details),
                            new DialogManager.baseButtonsCallback() {
                                @Override
                                public void positiveClick() {
                                    if (labelCounterHolder != null) {
                                        labelCounterHolder.setVisibility(View.GONE);
                                    }
                                    if (!Utility.isBilletApi()) {
                                        BookEventConfirmationRequest bookEventConfirmationRequest = new BookEventConfirmationRequest();
                                        if (StorageManager.getInstance().isLoggedIn()) {
                                            bookEventConfirmationRequest
                                                    .setApp_user_id(String.valueOf(StorageManager
                                                            .getInstance()
                                                            .getUserData()
                                                            .getApp_user_id()));
                                        } else {
                                            bookEventConfirmationRequest
                                                    .setApp_user_id("-1");
                                        }
                                        bookEventConfirmationRequest.setBooking_id(bookingIdLocal);
                                        bookEventConfirmationRequest.setApproved("0");
                                        if (transactionID != null && !transactionID.isEmpty()) {
                                            bookEventConfirmationRequest.setTransaction_id(transactionID);
                                        }
                                        paymentFragmentPresenter.bookEventConfirmation(bookEventConfirmationRequest);
                                    } else {
                                        LocalCacheData.setFlowPaymentActive(false);
                                        if (StorageManager.getInstance().isLoggedIn()) {
                                            CommonActionsManager.getInstance().refreshUserProfileData(getActivity());
                                        }

                                        getFragmentManager().popBackStack();
                                    }
                                }

                                @Override
                                public void negativeClick() {
                                }
                            }
                    );
                }
            }
            appWasInBackground = false;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        appWasInBackground = true;
    }

    // ---------------------------------- Private methods ----------------------------------------//

    // redirect to payment screen/dialog according to selected pay method

    private void redirectToBookingConfirmationAccordingPayMethod(String bookingId, String transactionUrl) {
        // Runs once the server has created the booking or the concessions order. POINTS,
        // RESERVATION and APP_CURRENCY confirm at once with approved "1". RETRIEVER, EWAY and
        // PAYSAFE open the card form, and MERCURY and MSU open their web view screens. An empty id
        // ends the method before any of this.
        if (bookingId == null || bookingId.isEmpty()) {
            return;
        }

        BookEventConfirmationRequest bookingEventConfirmationRequest = new BookEventConfirmationRequest();

        switch (selectedPayMethod) {
            case POINTS:
            case RESERVATION:
                if (StorageManager.getInstance().isLoggedIn())
                    bookingEventConfirmationRequest.setApp_user_id(String.valueOf(StorageManager.getInstance().getUserData().getApp_user_id()));
                else
                    bookingEventConfirmationRequest.setApp_user_id("-1");

                bookingEventConfirmationRequest.setBooking_id(bookingId);
                bookingEventConfirmationRequest.setApproved("1");
                // transactionID is sent as it is held, even when it is null.
                bookingEventConfirmationRequest.setTransaction_id(transactionID);

                paymentFragmentPresenter.bookEventConfirmation(bookingEventConfirmationRequest);
                ((MainActivity) getActivity()).enableDisableScreenTouch(false);

                //countDownTimer for cancels payments
                if (countDownTimer != null)
                    countDownTimer.cancel();
                break;

            // The card form takes over from here. The progress flag is cleared so back presses
            // work again, and touch is re-enabled so the user can type the card.
            case RETRIEVER:
                PaymentFragmentPresenter.isBookingEventConfirmationProgress = false;
                paymentFragmentPresenter.getView().hideProgressDialog();

                //set counter info in local cache data
                LocalCacheData.getInstance().setRemainCounterValue(timeCounterLeft);

                setPayRetrieverView();

                ((MainActivity) getActivity()).enableDisableScreenTouch(true);
                break;

            // EWAY and PAYSAFE always take a new card. The stored cards, save box and new-card
            // header are hidden, and the new-card form is forced open.
            case EWAY:
            case PAYSAFE:
                PaymentFragmentPresenter.isBookingEventConfirmationProgress = false;
                paymentFragmentPresenter.getView().hideProgressDialog();

                // set counter info in local cache data
                LocalCacheData.getInstance().setRemainCounterValue(timeCounterLeft);

                setPayRetrieverView();

                saveCardHolder.setVisibility(View.GONE);
                storedCreditCardsCardViewLayout.setVisibility(View.GONE);
                arrowNewCardTitleLayout.setVisibility(View.GONE);
                newCreditCardDetailsLinear.setVisibility(View.VISIBLE);
                newCreditCardFormLinear.setVisibility(View.VISIBLE);

                ((MainActivity) getActivity()).enableDisableScreenTouch(true);
                break;

            case MERCURY:
                PaymentFragmentPresenter.isBookingEventConfirmationProgress = false;
                ((MainActivity) getActivity()).enableDisableScreenTouch(true);
                // The web view screen receives the booking id, the transaction URL from the
                // server, the concessions flag and the hall.
                FragmentSetter.getInstance(getActivity()).setMercuryWebviewFragment(bookingId, transactionUrl, isCalledFromConcessions, bookedDataLocal.getSelectedHall());

                // to cancel timer for cancels payments
                if (countDownTimer != null)
                    countDownTimer.cancel();
                break;

            case MSU:
                PaymentFragmentPresenter.isBookingEventConfirmationProgress = false;
                ((MainActivity) getActivity()).enableDisableScreenTouch(true);
                FragmentSetter.getInstance(getActivity()).setMsuWebviewFragment(bookingId, isCalledFromConcessions);

                // to cancel timer for cancels payments
                if (countDownTimer != null)
                    countDownTimer.cancel();

                break;

            // App cash covers the whole amount due, so a logged-in user's name and email go as POS
            // data instead of card data. Guests send no POS data.
            case APP_CURRENCY:
                if (StorageManager.getInstance().isLoggedIn()) {
                    bookingEventConfirmationRequest.setApp_user_id(String.valueOf(StorageManager.getInstance().getUserData().getApp_user_id()));

                    User localUser = StorageManager.getInstance().getUserData();
                    HashMap<String, String> pos_data = new HashMap<>();
                    pos_data.put("name", localUser.getFirstName() + " " + localUser.getSurname());
                    pos_data.put("email", localUser.getEmail());
                    bookingEventConfirmationRequest.setPos_data(pos_data);
                } else
                    bookingEventConfirmationRequest.setApp_user_id("-1");

                bookingEventConfirmationRequest.setBooking_id(bookingId);
                bookingEventConfirmationRequest.setApproved("1");
                bookingEventConfirmationRequest.setTransaction_id(transactionID);

                paymentFragmentPresenter.bookEventConfirmation(bookingEventConfirmationRequest);
                ((MainActivity) getActivity()).enableDisableScreenTouch(false);

                // to cancel timer for cancels payments
                if (countDownTimer != null)
                    countDownTimer.cancel();

                break;
            default:
                break;
        }
    }

    // ---------------------------------- Implemented methods -----------------------------------------------------//
    // ------------------------ Create booking event -------------------------------//

    @Override
    public void createBookingEventSuccess(String bookingId, String transactionUrl) {
        // The id from the server replaces the one in the booked data, so later releases and card
        // payments target the booking just created.
        bookingIdLocal = bookingId;
        redirectToBookingConfirmationAccordingPayMethod(bookingId, transactionUrl);
    }

    /**
     * Handles a failed booking call by its message text. A taken or unavailable seat leaves the
     * screen with the booking flagged confirmed, and a user-details error logs out. Any other
     * message is shown, ends the flows, releases a booking with a non-zero id and pops one screen,
     * or two when reached from a concession screen that is not separated. A null or empty message
     * only gives touch back.
     */
    @Override
    public void createBookingEventFailure(String errorMessage) {

        ((MainActivity) getActivity()).enableDisableScreenTouch(true);

        if (errorMessage != null && !errorMessage.isEmpty()) {

            // Messages are matched by exact text, ignoring case; any other wording takes the
            // generic branch.
            if (errorMessage.equalsIgnoreCase("Seat has already been selected") || errorMessage.equalsIgnoreCase("Seat is unavailable")) {
                LocalCacheData.getInstance().setBookingConfirmed(true);
                getFragmentManager().popBackStack();

            } else if (errorMessage.equalsIgnoreCase("Error getting user details.")) {
                logoutLocally();
            } else {
                Utility.showToast(errorMessage);
                // only clear the local flow on failure booking
                LocalCacheData.setFlowPaymentActive(false);
                LocalCacheData.setFlowConcessionsActive(false);

                // delete booking if exists
                if (bookingIdLocal != null && Integer.parseInt(bookingIdLocal) != 0) {
                    // The release goes out only for an id that parses to non-zero, and it carries
                    // no transaction id.
                    BookEventConfirmationRequest bookingEventConfirmationRequest = new BookEventConfirmationRequest();

                    if (StorageManager.getInstance().isLoggedIn())
                        bookingEventConfirmationRequest.setApp_user_id(String.valueOf(StorageManager.getInstance().getUserData().getApp_user_id()));
                    else
                        bookingEventConfirmationRequest.setApp_user_id("-1");

                    bookingEventConfirmationRequest.setBooking_id(bookingIdLocal);
                    bookingEventConfirmationRequest.setApproved("0");

                    paymentFragmentPresenter.bookEventConfirmation(bookingEventConfirmationRequest);
                }

                if (!isCalledFromConcessions) {
                    getFragmentManager().popBackStack();
                } else {
                    if (!isSeparatedConcessions) {
                        getFragmentManager().popBackStack();
                        getFragmentManager().popBackStack();
                    } else
                        getFragmentManager().popBackStack();
                }
            }

        }
    }

    // ------------------------ Book event confirmation -------------------------------//

    @Override
    public void BookEventConfirmationSuccess(BookEventConfirmationResponse bookEventConfirmationResponse) {
        // Handles every approved or release confirmation. A response with a booking shows the
        // purchase details, and closing them may request an in-app review before going home. A
        // response with only a message shows it and then does the same. An empty response goes
        // home for a separated order, or hands over to handlePaymentCancellation during a
        // cancellation purchase, or pops back. A null response only resets the progress flag and
        // touch.
        PaymentFragmentPresenter.isBookingEventConfirmationProgress = false;
        // A release sent while leaving the screen (a refused payment) answers after it is gone.
        if (getActivity() == null) return;
        ((MainActivity) getActivity()).enableDisableScreenTouch(true);


        if (bookEventConfirmationResponse != null) {

            // only clear the local flow on success booking
            if (isSeparatedConcessions)
                LocalCacheData.setFlowConcessionsActive(false);
            else
                LocalCacheData.setFlowPaymentActive(false);

            //  Refresh user one more time
            if (StorageManager.getInstance().isLoggedIn())
                CommonActionsManager.getInstance().refreshUserProfileData(getActivity());

            if (bookEventConfirmationResponse.getBooking() != null) {

                DialogManager.getInstance(getActivity()).showBookingDetailsDialog(AppData.BOOKING_DETAILS.PURCHASE, bookEventConfirmationResponse.getBooking(), bookEventConfirmationResponse.getMsg(), new DialogManager.orderDetailsDialogButtons() {
                    @Override
                    public void onCancelOrder(Booking booking) {

                    }

                    @Override
                    public void onCancelReservation() {
                    }

                    @Override
                    public void onClose() {

                        // to check show show inAppReview is needed or not
                        if (StorageManager.getInstance().checkPaymentStatus()) {
                            // The review broadcast goes out only when checkPaymentStatus reports
                            // it is due. After that the stack is cleared and the home container is
                            // set.
                            Intent intent = new Intent().setAction("broadcastInAppReviewReceiver");
                            IntensifyApp.getInstance().sendBroadcast(intent);
                        }
                        FragmentSetter.clearStackLoop();
                        FragmentSetter.getInstance(getActivity()).setHomeFragmentContainer(isSeparatedConcessions);
                    }
                });

            } else if (bookEventConfirmationResponse.getMsg() != null && !bookEventConfirmationResponse.getMsg().isEmpty()) {

                DialogManager.getInstance(getActivity()).alertDialog(bookEventConfirmationResponse.getMsg(), new DialogManager.baseButtonsCallback() {
                    @Override
                    public void positiveClick() {

                        PaymentFragmentPresenter.isBookingEventConfirmationProgress = false;

                        // to check show show inAppReview is needed or not
                        if (StorageManager.getInstance().checkPaymentStatus()) {
                            Intent intent = new Intent().setAction("broadcastInAppReviewReceiver");
                            IntensifyApp.getInstance().sendBroadcast(intent);
                        }

                        FragmentSetter.clearStackLoop();
                        FragmentSetter.getInstance(getActivity()).setHomeFragmentContainer(isSeparatedConcessions);
                    }

                    @Override
                    public void negativeClick() {

                    }
                });

            } else {
                if (isSeparatedConcessions) {
                    FragmentSetter.clearStackLoop();
                    FragmentSetter.getInstance(getActivity()).setHomeFragmentContainer(isSeparatedConcessions);
                } else {
                    if (!isCalledFromConcessions) {
                        // During a cancellation purchase, navigation is handed to FragmentSetter
                        // instead of popping screens.
                        if (LocalCacheData.isCancellationPurchase())
                            FragmentSetter.getInstance(getActivity()).handlePaymentCancellation();
                        else
                            getFragmentManager().popBackStack();

                    } else {
                        if (LocalCacheData.isCancellationPurchase())
                            FragmentSetter.getInstance(getActivity()).handlePaymentCancellation();
                        else {
                            getFragmentManager().popBackStack();
                            getFragmentManager().popBackStack();
                            ((MainActivity) getActivity()).setBottomMenuButtons(MainActivity.BOTTOM_MENU.HOME);
                        }
                    }
                }
            }

        }
    }

    @Override
    public void BookEventConfirmationFailure(BookEventConfirmationResponse bookEventConfirmationResponse) {
        // Error code "1000" ends the flows, releases the booking and leaves the screen, the same
        // way a failed booking does. Code "1001" only shows the message and restarts the timer
        // from the cached remaining time, if any, so the user can try again. Any other message
        // leaves the screen first, then shows the message, and logs out on a user-details error.
        PaymentFragmentPresenter.isBookingEventConfirmationProgress = false;
        ((MainActivity) getActivity()).enableDisableScreenTouch(true);


        if (bookEventConfirmationResponse != null) {
            if (bookEventConfirmationResponse.getError_code() != null && bookEventConfirmationResponse.getError_code().equalsIgnoreCase(String.valueOf(1000))) {
                LocalCacheData.setFlowPaymentActive(false);
                LocalCacheData.setFlowConcessionsActive(false);

                Utility.showToast(bookEventConfirmationResponse.getMsg());

                // delete booking if exists
                if (bookingIdLocal != null && Integer.parseInt(bookingIdLocal) != 0) {
                    BookEventConfirmationRequest bookingEventConfirmationRequest = new BookEventConfirmationRequest();

                    if (StorageManager.getInstance().isLoggedIn())
                        bookingEventConfirmationRequest.setApp_user_id(String.valueOf(StorageManager.getInstance().getUserData().getApp_user_id()));
                    else
                        bookingEventConfirmationRequest.setApp_user_id("-1");

                    bookingEventConfirmationRequest.setBooking_id(bookingIdLocal);
                    bookingEventConfirmationRequest.setApproved("0");

                    paymentFragmentPresenter.bookEventConfirmation(bookingEventConfirmationRequest);
                }

                if (!isCalledFromConcessions) {
                    getFragmentManager().popBackStack();
                } else {
                    if (!isSeparatedConcessions) {
                        getFragmentManager().popBackStack();
                        getFragmentManager().popBackStack();
                    } else
                        getFragmentManager().popBackStack();
                }

            } else if (bookEventConfirmationResponse.getError_code() != null && bookEventConfirmationResponse.getError_code().equalsIgnoreCase(String.valueOf(1001))) {
                Utility.showToast(bookEventConfirmationResponse.getMsg());

                if (LocalCacheData.getInstance().getRemainCounterValue() > 0)
                    runCounter(LocalCacheData.getInstance().getRemainCounterValue());


            } else if (bookEventConfirmationResponse.getMsg() != null && !bookEventConfirmationResponse.getMsg().isEmpty()) {

                if (isSeparatedConcessions) {
                    getFragmentManager().popBackStack();
                } else {
                    if (!isCalledFromConcessions) {
                        getFragmentManager().popBackStack();
                    } else {
                        getFragmentManager().popBackStack();
                        getFragmentManager().popBackStack();
                    }
                }

                LocalCacheData.setFlowPaymentActive(false);
                LocalCacheData.setFlowConcessionsActive(false);

                Utility.showToast(bookEventConfirmationResponse.getMsg());

                if(bookEventConfirmationResponse.getMsg().equalsIgnoreCase("Error getting user details.")){
                    logoutLocally();
                }
            }
        }
    }

    // ------------------------ Heartland token -------------------------------//

    @Override
    public void getHeartlandTokenOnComplete(HLToken hlToken) {

        // Receives the card token from the presenter. A non-null token is sent as JSON in
        // pos_data, together with name, email and zip, in an approved confirmation for
        // bookingIdLocal.
        Gson gson = new Gson();
        String gsonString = gson.toJson(hlToken);

        if (hlToken == null) {

            // The hold timer goes on from the time it had left, timeCounterLeft.
            if (countDownTimer != null) {
                countDownTimer.cancel();
                runCounter(timeCounterLeft);
            }

            Utility.showToast("Heartland communication error.");
            hideProgressDialog();
        } else {

            HashMap<String, String> pos_data = new HashMap<>();
            pos_data.put("name", rtName.getText().toString());
            pos_data.put("email", rtEmail.getText().toString());
            pos_data.put("zip", rtZip.getText().toString());

            // Saving adds card type, expiry and the last four typed digits to the token before it
            // is serialized again, so "1234567812345678" gives "5678".
            if (StorageManager.getInstance().isLoggedIn() && chkSave.isChecked()) {
                hlToken.setCard_type(cardType);
                hlToken.setExp_month(String.valueOf(expiresMonth));
                hlToken.setExp_year(String.valueOf(expiresYear));
                hlToken.setLast_four(rtCardNumber.getText().toString().substring(rtCardNumber.getText().toString().length() - 4));

                String heartlandToken = gson.toJson(hlToken);
                pos_data.put("token", heartlandToken);
                // Sent as the text "true", since this branch is reached only with the box checked.
                pos_data.put("returnMultiUseToken", String.valueOf(chkSave.isChecked()));
            } else {
                pos_data.put("token", gsonString);
            }

            BookEventConfirmationRequest bookingEventConfirmationRequest = new BookEventConfirmationRequest();

            if (StorageManager.getInstance().isLoggedIn())
                bookingEventConfirmationRequest.setApp_user_id(String.valueOf(StorageManager.getInstance().getUserData().getApp_user_id()));
            else
                bookingEventConfirmationRequest.setApp_user_id(String.valueOf(-1));

            bookingEventConfirmationRequest.setBooking_id(bookingIdLocal);
            bookingEventConfirmationRequest.setApproved("1");
            bookingEventConfirmationRequest.setTransaction_id(transactionID);
            bookingEventConfirmationRequest.setPos_data(pos_data);

            paymentFragmentPresenter.bookEventConfirmation(bookingEventConfirmationRequest);
        }
    }

    @Override
    public void getHeartlandTokenFailure() {

        // Shows the error, hides the progress indicators and gives touch back. The hold timer
        // stays as purchase left it.
        Utility.showToast("Heartland communication error.");
        hideProgressDialog();

        ((MainActivity) getActivity()).enableDisableScreenTouch(true);

    }

    // ------------------------ concessions order -------------------------------//

    @Override
    public void orderConcessionsSuccess(ConcessionsOrderResponse concessionsOrderResponse) {
        // The order response's data replaces the concessions data, and its transaction URL feeds
        // the redirect together with the existing booking's id.
        bookedDataLocal.setConcessionsData(concessionsOrderResponse.getData());

        if (countDownTimer != null)
            countDownTimer.cancel();

        redirectToBookingConfirmationAccordingPayMethod(bookedDataLocal.getBookingId(), concessionsOrderResponse.getData().getTransaction_url());
    }

    @Override
    public void orderConcessionsFailure(String errorMessage) {

        // Only the message is shown, and a user-details error logs out; the screen stays open.
        if (errorMessage != null && !errorMessage.isEmpty()) {
            Utility.showToast(errorMessage);

            if (errorMessage.equalsIgnoreCase("Error getting user details.")) {
                logoutLocally();
            }
        }
    }

    // ------------------------ get credit cards -------------------------------//

    @Override
    public void getCreditCardsSuccess(List<GetUserCreditCardsData> listCreditCards) {

        // With stored cards, the list opens and the new-card form collapses behind its header. The
        // stored-card header toggles the list and collapses the new-card form, and collapsing the
        // list clears the chosen card. With no cards, only the new-card form shows. Both paths
        // show the save-card box.
        this.listCreditCards = listCreditCards;

        if (listCreditCards != null && !listCreditCards.isEmpty()) {

            arrowNewCardTitleLayout.setVisibility(View.VISIBLE);

            newCreditCardDetailsLinear.setVisibility(View.GONE);
            newCreditCardFormLinear.setVisibility(View.GONE);

            saveCardHolder.setVisibility(View.VISIBLE);

            // --------------------------------- recycler view load data -------------------------------------------//
            // layout manager
            creditCardsLayoutManager = new LinearLayoutManager(getActivity());
            creditCardsList.setHasFixedSize(true);
            creditCardsList.setLayoutManager(creditCardsLayoutManager);
            User localUser = StorageManager.getInstance().getUserData();
            if (localUser != null) {
                emailTxt.setText(localUser.getEmail());
            }

            // Picking a card only stores it in creditCardSelected, which the purchase button
            // reads. Removal taps do nothing on this screen.
            creditCardsListAdapter = new CreditCardsListAdapter(listCreditCards, getActivity(), new CreditCardsListAdapter.onClickCallback() {
                @Override
                public void onSelectCreditCard(GetUserCreditCardsData selectedCard) {
                    creditCardSelected = selectedCard;
                }

                @Override
                public void onTapToRemove(GetUserCreditCardsData selectedCard) {
                }
            }, false);

            creditCardsList.setAdapter(creditCardsListAdapter);

            // ------------------------------- show/hide credit cards list -------------------------------------------------//
            arrowStoredCardLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (newCreditCardFormLinear.getVisibility() == View.VISIBLE) {
                        newCreditCardDetailsLinear.setVisibility(View.GONE);
                        newCreditCardFormLinear.setVisibility(View.GONE);

                        arrowNewCloseOpenImg.setImageResource(R.drawable.arrow_down);
                    }

                    if (creditCardsListLinear.getVisibility() == View.VISIBLE) {
                        creditCardsListLinear.setVisibility(View.GONE);
                        arrowCloseOpenImg.setImageResource(R.drawable.arrow_down);

                        if (creditCardsListAdapter != null)
                            creditCardsListAdapter.deselectViews(-1);

                        creditCardSelected = null;
                    } else {
                        creditCardsListLinear.setVisibility(View.VISIBLE);
                        arrowCloseOpenImg.setImageResource(R.drawable.arrow_up);
                    }
                    ImageViewCompat.setImageTintList(arrowCloseOpenImg, ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.main_color)));
                }
            });

            // The list starts open, so a stored card can be picked right away.
            creditCardsListLinear.setVisibility(View.VISIBLE);
            arrowCloseOpenImg.setImageResource(R.drawable.arrow_up);
        } else {
            // if there is no cards show new credit card form only
            storedCreditCardsCardViewLayout.setVisibility(View.GONE);
            arrowNewCardTitleLayout.setVisibility(View.GONE);
            newCreditCardDetailsLinear.setVisibility(View.VISIBLE);
            newCreditCardFormLinear.setVisibility(View.VISIBLE);

            saveCardHolder.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void getCreditCardsFailure(String errorMessage) {

        if (errorMessage != null && !errorMessage.isEmpty()) {
            Utility.showToast(errorMessage);

            if(errorMessage.equalsIgnoreCase("Error getting user details.")){
                logoutLocally();
            }
        }

    }

    /**
     * Moves the screen to card entry. It shows the card section, reads the provider keys from the
     * custom data, fills name and email for a logged-in user, shows the amount to charge and locks
     * every earlier input. It then wires the purchase button and expiry picker, restarts the hold
     * timer and scrolls to the bottom.
     */
    private void setPayRetrieverView() {
        try {
            retConfirmButtonAndTotalLinear.setVisibility(View.VISIBLE);
            // Shows the saved credit card(s) linear.
            if (StorageManager.getInstance().isLoggedIn() && Utility.isSaveCreditCardAllowed() && listCreditCards != null && !listCreditCards.isEmpty()) {
                creditCardDetailsLinear.setVisibility(View.VISIBLE);
                storedCreditCardsCardViewLayout.setVisibility(View.VISIBLE);
            } else {
                creditCardDetailsLinear.setVisibility(View.GONE);
                storedCreditCardsCardViewLayout.setVisibility(View.GONE);
            }
            rtEmailConfirm.setVisibility(StorageManager.getInstance().isLoggedIn() ? View.GONE : View.VISIBLE); // Hide email confirmation while logged in
            heartlandPublicKey = ""; // Clear...
            // Each custom entry is a Gson map. Per entry, the first key found in the order
            // heartland, eway, paysafe is taken, and a later entry overwrites an earlier one. A
            // paysafe key longer than 32 characters is cut to its first 32.
            List<Object> customHall = isSeparatedConcessions ? bookedDataLocal.getConcessionDetailsData().getCustom() : bookedDataLocal.getSelectedHall().getCustom();
            if (customHall != null && customHall.size() > 0) {
                for (Object cust : customHall) {
                    if (((LinkedTreeMap<String, Object>) cust).get("heartland") != null) {
                        heartlandPublicKey = ((LinkedTreeMap<String, Object>) cust).get("heartland").toString().trim();
                    } else if (((LinkedTreeMap<String, Object>) cust).get("eway") != null) {
                        ewayPublicKey = ((LinkedTreeMap<String, Object>) cust).get("eway").toString();
                    } else if (((LinkedTreeMap<String, Object>) cust).get("paysafe") != null) {
                        paysafePublicKey = ((LinkedTreeMap<String, Object>) cust).get("paysafe").toString();
                        if (paysafePublicKey != null && paysafePublicKey.length() > 32) {
                            paysafePublicKey = paysafePublicKey.substring(0, 32);
                        }
                    }
                }
            }
            if (StorageManager.getInstance().isLoggedIn()) {
                User loggedUser = StorageManager.getInstance().getUserData();
                this.rtName.setText(loggedUser.getFirstName() + " " + loggedUser.getSurname());
                this.rtEmail.setText(loggedUser.getEmail());
            }
            // Totals
            if (etNcgCashValue.getVisibility() == View.VISIBLE) {
                rtTotal.setText(Utility.formatCurrency(currency, totalDue));
            } else {
                rtTotal.setText(Utility.formatCurrency(currency, totalAmount - rewardsAmount));
            }
            // Confirmation & NCG cash value
            paymentConfirmationLinear.setAlpha(0.5f);
            chkConfirm.setEnabled(false);
            txtConfirm.setEnabled(false);
            btnConfirm.setClickable(false);
            btnConfirm.setEnabled(false);
            etNcgCashValue.setClickable(false);
            etNcgCashValue.setEnabled(false);
            etNcgCashValue.clearFocus();
            // NCG Cash Info.
            imgInfoCoupons.setClickable(false);
            imgInfoCoupons.setEnabled(false);
            imgInfoAppCash.setClickable(false);
            imgInfoAppCash.setEnabled(false);
            // NCG Cash Arrow
            arrowCouponsImg.setClickable(false);
            arrowCouponsImg.setEnabled(false);
            arrowAppCashImg.setClickable(false);
            arrowAppCashImg.setEnabled(false);
            // Button States
            this.enableDisablePaymentButtons(false);
            enableDisableSpinners(false);
            // Disable mercury.
            this.rtMercuryName.setEnabled(false);
            this.rtMercuryName.setClickable(false);
            this.rtMercuryEmail.setEnabled(false);
            this.rtMercuryEmail.setClickable(false);
            this.rtMercuryEmailConfirm.setEnabled(false);
            this.rtMercuryEmailConfirm.setClickable(false);
            this.rtMercuryZip.setEnabled(false);
            this.rtMercuryZip.setClickable(false);
            // Purchase tickets.
            btnPurchaseTickets.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!Utility.isSaveCreditCardAllowed()) {
                        purchase();
                    } else {
                        if (listCreditCards == null || listCreditCards.isEmpty()) {
                            purchase();
                        } else {
                            // A stored card is used only when both its section and its list are
                            // open. An open new-card form goes to purchase(), and with both
                            // collapsed the user is asked to pick one. Any other state also falls
                            // back to purchase().
                            if (storedCreditCardsCardViewLayout.getVisibility() == View.VISIBLE && creditCardsListLinear.getVisibility() == View.VISIBLE) {
                                if (creditCardSelected == null) {
                                    Utility.showToast(getString(R.string.require_select_card));
                                    return;
                                } else if (emailTxt.getText().toString().isEmpty()) {
                                    Utility.showToast(getString(R.string.required_email));
                                    return;
                                } else if (!FieldsValidators.isEmailValid(emailTxt.getText().toString())) {
                                    Utility.showToast(getString(R.string.invalid_email));
                                    return;
                                }
                                HashMap<String, String> pos_data = new HashMap<>();
                                pos_data.put("email", emailTxt.getText().toString());
                                // The stored card is charged by its payment_token_id with provider
                                // "heartland", and no card details are sent.
                                pos_data.put("payment_token_id", creditCardSelected.getPayment_token_id());
                                pos_data.put("provider", "heartland");
                                BookEventConfirmationRequest bookConfirmation = new BookEventConfirmationRequest();
                                if (StorageManager.getInstance().isLoggedIn()) {
                                    bookConfirmation.setApp_user_id(String.valueOf(StorageManager.getInstance().getUserData().getApp_user_id()));
                                } else {
                                    bookConfirmation.setApp_user_id(String.valueOf(-1));
                                }
                                bookConfirmation.setBooking_id(bookingIdLocal);
                                bookConfirmation.setApproved("1");
                                bookConfirmation.setTransaction_id(transactionID);
                                bookConfirmation.setPos_data(pos_data);
                                paymentFragmentPresenter.bookEventConfirmation(bookConfirmation);
                                ((MainActivity) getActivity()).enableDisableScreenTouch(false);
                                if (countDownTimer != null) {
                                    countDownTimer.cancel();
                                }
                            } else if (arrowNewCardTitleLayout.getVisibility() == View.VISIBLE && newCreditCardFormLinear.getVisibility() == View.VISIBLE) {
                                purchase();
                            } else if (storedCreditCardsCardViewLayout.getVisibility() == View.VISIBLE && creditCardsListLinear.getVisibility() == View.GONE && arrowNewCardTitleLayout.getVisibility() == View.VISIBLE && newCreditCardFormLinear.getVisibility() == View.GONE) {
                                Utility.showToast(getString(R.string.require_select_card_or_enter));
                            } else {
                                purchase();
                            }
                        }
                    }
                }
            });
            // Expiry
            txtPaymentCounter.setVisibility(View.VISIBLE);
            // The picker keeps the last month and year, and tapping the field first seeds it from
            // a "month/year" value already in the text.
            final MonthYearPickerDialog pd = new MonthYearPickerDialog();
            pd.setListener(new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    pd.setMonth(monthOfYear);
                    pd.setYear(year);
                    rtExpires.setText(monthOfYear + "/" + year);
                }
            });
            rtExpires.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String[] expiresSplit = ((TextView) v).getText().toString().split("/");
                    if (expiresSplit.length == 2) {
                        int expiresM = Integer.valueOf(expiresSplit[0]);
                        int expiresY = Integer.valueOf(expiresSplit[1]);
                        pd.setMonth(expiresM);
                        pd.setYear(expiresY);
                    }
                    pd.show(getFragmentManager(), "MonthYearPickerDialog");
                }
            });
            // Stored Credit Card Details Linear Show
            creditCardDetailsLinear.setVisibility(View.VISIBLE);
            txtPaymentCounter.setVisibility(View.GONE);
            // Separately booked concessions resume from the remaining counter value that
            // purchase() cached before the timer was cancelled. AppData.COUNTING_TIME is the starting value when
            // nothing is cached or for a fresh booking.
            if (!isSeparatedConcessions) {
                runCounter(AppData.COUNTING_TIME);
            } else {
                if (LocalCacheData.getInstance().getRemainCounterValue() > 0) {
                    runCounter(LocalCacheData.getInstance().getRemainCounterValue());
                } else {
                    runCounter(AppData.COUNTING_TIME);
                }
            }
            // The scroll is posted, so it runs after the newly shown sections have been laid out,
            // and fullScroll(FOCUS_DOWN) brings the card form and purchase button into view.
            scroll_main.post(new Runnable() {
                @Override
                public void run() {
                    scroll_main.fullScroll(View.FOCUS_DOWN);
                }
            });
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "setPayRetrieverView error:  ", e);
        }
    }

    /**
     * Checks the typed card in order and stops at the first failure with a toast. Every field but
     * email must be filled, the email valid, and guest emails equal. The expiry must be long
     * enough with a non-zero month and year. The card length must lie in the configured range, the
     * CVV must be 3 or 4 characters and the zip at most 9. On success the remaining hold time is
     * cached, the timer stops, and payment goes through the chosen method.
     */
    private void purchase() {
        try {
            String name = rtName.getText().toString();
            String email = rtEmail.getText().toString();
            String emailConfirm = rtEmailConfirm.getText().toString();
            String cardNumber = rtCardNumber.getText().toString();
            String expires = rtExpires.getText().toString();
            String cvv = rtCvv.getText().toString();
            String zip = rtZip.getText().toString();
            // Split the expiry
            String[] expiresSplit = expires.split("/");
            // Only a value with exactly one "/" sets expiresMonth and expiresYear. A non-numeric
            // part throws, and the catch of purchase logs it.
            if (expiresSplit.length == 2) {
                expiresMonth = Integer.valueOf(expiresSplit[0]);
                expiresYear = Integer.valueOf(expiresSplit[1]);
            }
            if (name.length() == 0 || cardNumber.length() == 0 || expires.length() == 0 || cvv.length() == 0 || zip.length() == 0) {
                Utility.showToast(getString(R.string.all_mandatory));
                enableDisablePaymentButtons(false);
            } else if (!FieldsValidators.isEmailValid(email)) {
                Utility.showToast(getString(R.string.invalid_email));
                enableDisablePaymentButtons(false);
            } else if (!StorageManager.getInstance().isLoggedIn() && !FieldsValidators.areEmailsSame(email, emailConfirm)) {
                Utility.showToast(getString(R.string.emails_dont_match));
                enableDisablePaymentButtons(false);
            } else if (expires.length() < AppData.EXPIRE_PERIOD_STRING_LENGTH || expiresMonth == 0 || expiresYear == 0) {
                Utility.showToast(getString(R.string.invalid_credit_card_expire));
                enableDisablePaymentButtons(false);
            } else if (cardNumber.length() < AppData.CARD_NUMBER_LENGTH_MIN || cardNumber.length() > AppData.CARD_NUMBER_LENGTH_MAX) {
                Utility.showToast(getString(R.string.invalid_credit_card));
                enableDisablePaymentButtons(false);
            } else if (cvv.length() < 3 || cvv.length() > 3 && cvv.length() != 4) {
                Utility.showToast(getString(R.string.invalid_ccv));
                enableDisablePaymentButtons(false);
            } else if (zip.length() > 9) {
                Utility.showToast(getString(R.string.invalid_zip));
                enableDisablePaymentButtons(false);
            } else {
                LocalCacheData.getInstance().setRemainCounterValue(timeCounterLeft);
                if (countDownTimer != null)
                    countDownTimer.cancel();
                if (selectedPayMethod == AppData.PAYMETHOD.RETRIEVER) {
                    HLCard card = new HLCard();
                    card.setNumber(cardNumber);
                    card.setExpMonth(expiresMonth);
                    card.setExpYear(expiresYear);
                    card.setCvv(cvv);
                    // The card type is read from the typed number before the token call, so it is
                    // ready if the card is saved when the token returns.
                    cardType = card.getCardType();
                    paymentFragmentPresenter.purchaseTicketsClick(selectedPayMethod, heartlandPublicKey, card);
                    ((MainActivity) getActivity()).enableDisableScreenTouch(false);
                } else if (selectedPayMethod == AppData.PAYMETHOD.EWAY) {
                    // Card number and CVN are encrypted through the eWAY SDK with the hall's
                    // public key. Expiry, zip, email and name travel beside them in pos_data.
                    try {
                        EncryptedData encryptedData = new EncryptedData();
                        EWayPayment ePayment = new EWayPayment();
                        HashMap<String, Object> encryptRequest = new HashMap<>();
                        HashMap<String, String> pos_data = new HashMap<>();
                        ArrayList<NVPair> itemsList = new ArrayList<>();
                        itemsList.add(new NVPair("Card", cardNumber));
                        itemsList.add(new NVPair("CVN", cvv));
                        // Get encrypted card details
                        try {
                            RapidAPI.PublicAPIKey = ewayPublicKey;
                            RapidAPI.RapidEndpoint = "https://api.sandbox.ewaypayments.com/";
                            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                            StrictMode.setThreadPolicy(policy);
                            EncryptItemsResponse encryptFetch = RapidAPI.encryptValues(itemsList);
                            if (encryptFetch.getErrors() == null) {
                                for (NVPair nvPair : encryptFetch.getItems()) {
                                    encryptRequest.put(nvPair.getName(), nvPair.getValue());
                                }
                            } else {
                                Utility.showToast("EWay payment provider unavailable at the moment.");
                                // errorHandler turns the SDK's error messages into numbered lines
                                // for the log.
                                LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).addRequestInfo(2, TAG, "EWayAsycTask error:  ", this.errorHandler(RapidAPI.userMessage(Locale.getDefault().getLanguage(), encryptFetch.getErrors()).getErrorMessages()));
                            }
                        } catch (IOException | RapidConfigurationException e) {
                            e.printStackTrace();
                            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "EWayAsycTask error:  ", e);
                        }
                        encryptedData.setCard((String) encryptRequest.get("Card"));
                        encryptedData.setCVN((String) encryptRequest.get("CVN"));
                        encryptedData.setExpiry_month(String.valueOf(expiresMonth));
                        encryptedData.setExpiry_year(String.valueOf(expiresYear));
                        // The encrypted card fields and the expiry travel as one JSON string under
                        // encrypted_data.
                        pos_data.put("encrypted_data", new Gson().toJson(encryptedData));
                        pos_data.put("zip", rtZip.getText().toString());
                        pos_data.put("email", rtEmail.getText().toString());
                        pos_data.put("name", rtName.getText().toString());
                        if (StorageManager.getInstance().isLoggedIn()) {
                            ePayment.setApp_user_id(String.valueOf(StorageManager.getInstance().getUserData().getApp_user_id()));
                        } else {
                            ePayment.setApp_user_id(String.valueOf(-1));
                        }
                        ePayment.setBooking_id(bookingIdLocal);
                        ePayment.setApproved("1");
                        ePayment.setPos_data(pos_data);
                        paymentFragmentPresenter.bookEventConfirmation(ePayment);
                        ((MainActivity) getActivity()).enableDisableScreenTouch(false);
                    } catch (Exception ex) {
                        LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "EWayAsycTask error:  ", ex);
                    }
                } else if (selectedPayMethod == AppData.PAYMETHOD.PAYSAFE) {
                    // Holder name, card number and expiry are put in one JSON object, encrypted
                    // with paysafePublicKey through Utility.encrypt and Base64-encoded. If that
                    // yields nothing, only "Invalid data." is shown and no request is sent.
                    PaysafePayment pPayment = new PaysafePayment();
                    HashMap<String, String> posData = new HashMap<>();
                    String cardDetails = null;
                    JSONObject cardDetailsJson = new JSONObject();
                    cardDetailsJson.put("holderName", name);
                    cardDetailsJson.put("cardNum", cardNumber);
                    JSONObject cardExpiry = new JSONObject();
                    cardExpiry.put("month", String.valueOf(expiresMonth));
                    cardExpiry.put("year", String.valueOf(expiresYear));
                    cardDetailsJson.put("cardExpiry", cardExpiry);
                    if (Utility.encrypt(String.valueOf(cardDetailsJson), paysafePublicKey) != null)
                        cardDetails = Base64.encodeToString(Utility.encrypt(String.valueOf(cardDetailsJson), paysafePublicKey), Base64.DEFAULT);
                    if (cardDetails != null && !cardDetails.isEmpty()) {
                        posData.put("card", cardDetails);
                        posData.put("email", rtEmail.getText().toString());
                        posData.put("name", rtName.getText().toString());
                        posData.put("zip", rtZip.getText().toString());
                        if (StorageManager.getInstance().isLoggedIn()) {
                            pPayment.setApp_user_id(String.valueOf(StorageManager.getInstance().getUserData().getApp_user_id()));
                        } else {
                            pPayment.setApp_user_id(String.valueOf(-1));
                        }
                        pPayment.setBooking_id(bookingIdLocal);
                        pPayment.setApproved("1");
                        pPayment.setPos_data(posData);
                        paymentFragmentPresenter.bookEventConfirmation(pPayment);
                        ((MainActivity) getActivity()).enableDisableScreenTouch(false);
                    } else {
                        Utility.showToast("Invalid data.");
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "purchase error:  ", e);
        }
    }

    /**
     * Acts only on intents that carry the TAG extra. Outside isBilletApi it releases the booking
     * with approved "0" and leaves navigation to the confirmation callbacks. Under isBilletApi it
     * ends the flow and either hands over to cancellation handling or pops two screens back to
     * home.
     */
    private class CancellationPaymentPurchaseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.hasExtra(TAG) && intent.getAction() != null && intent.getAction().equals("broadcastCancellationPaymentPurchase")) {
                if(!Utility.isBilletApi()){
                    BookEventConfirmationRequest bookEventConfirmationRequest = new BookEventConfirmationRequest();
                    if (StorageManager.getInstance().isLoggedIn()) {
                        bookEventConfirmationRequest.setApp_user_id(String.valueOf(StorageManager.getInstance().getUserData().getApp_user_id()));
                    } else {
                        bookEventConfirmationRequest.setApp_user_id("-1");
                    }
                    bookEventConfirmationRequest.setBooking_id(bookingIdLocal);
                    bookEventConfirmationRequest.setApproved("0");
                    if (transactionID != null && !transactionID.isEmpty()) {
                        bookEventConfirmationRequest.setTransaction_id(transactionID);
                    }

                    paymentFragmentPresenter.bookEventConfirmation(bookEventConfirmationRequest);
                }
                else{
                    LocalCacheData.setFlowPaymentActive(false);
                    if(LocalCacheData.isCancellationPurchase()){
                        FragmentSetter.getInstance(getActivity()).handlePaymentCancellation();
                    }
                    else{
                        getFragmentManager().popBackStack();
                        getFragmentManager().popBackStack();
                        ((MainActivity) getActivity()).setBottomMenuButtons(MainActivity.BOTTOM_MENU.HOME);
                    }
                }
            }
        }
    }

    /**
     * For a logged-in user who may save cards, wires the new-card header toggle and asks for the
     * stored cards on a new thread. The answer arrives in getCreditCardsSuccess or
     * getCreditCardsFailure. Otherwise the new-card form is shown open, with no header and no save
     * box.
     */
    private void getUserCreditCards(){

        if(StorageManager.getInstance().isLoggedIn() && Utility.isSaveCreditCardAllowed()) {
            arrowNewCardTitleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Opening the new-card form collapses the stored list but keeps
                    // creditCardSelected, unlike the stored-card header, which clears it when the
                    // list collapses.
                    if(creditCardsListLinear.getVisibility() == View.VISIBLE){
                        creditCardsListLinear.setVisibility(View.GONE);
                        arrowCloseOpenImg.setImageResource(R.drawable.arrow_down);
                    }

                    if(newCreditCardFormLinear.getVisibility() == View.VISIBLE){
                        newCreditCardDetailsLinear.setVisibility(View.GONE);
                        newCreditCardFormLinear.setVisibility(View.GONE);
                        arrowNewCloseOpenImg.setImageResource(R.drawable.arrow_down);
                    }
                    else{
                        newCreditCardDetailsLinear.setVisibility(View.VISIBLE);
                        newCreditCardFormLinear.setVisibility(View.VISIBLE);
                        arrowNewCloseOpenImg.setImageResource(R.drawable.arrow_up);
                    }

                    ImageViewCompat.setImageTintList(arrowNewCloseOpenImg, ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.main_color)));
                }
            });

            Thread workThread = new Thread() {
                @Override
                public void run() {

                    GetUserCreditCardsRequest getUserCreditCardsRequest = new GetUserCreditCardsRequest();
                    getUserCreditCardsRequest.setApp_user_id(StorageManager.getInstance().getUserData().getApp_user_id());
                    paymentFragmentPresenter.getCreditCardsList(getUserCreditCardsRequest);
                }
            };
            workThread.start();
        }
        else{
            arrowNewCardTitleLayout.setVisibility(View.GONE);
            newCreditCardDetailsLinear.setVisibility(View.VISIBLE);
            newCreditCardFormLinear.setVisibility(View.VISIBLE);
            saveCardHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Starts a one-second CountDownTimer for the given milliseconds and stores it in
     * countDownTimer. Each tick records the time left and shows it as mm:ss, so 185000 ms shows
     * "03:05". On finish it marks the session expired and ends the flows. In the foreground it
     * also shows the expiry dialog and locks the card inputs; the dialog's OK releases the
     * booking, or pops one screen under isBilletApi.
     */
    public void runCounter(long millis) {
        try {
            countDownTimer = new CountDownTimer(millis, 1000) {
                long currentTime = 0;

                @Override
                public void onTick(long millisUntilFinished) {
                    timeCounterLeft = millisUntilFinished;
                    currentTime = millisUntilFinished;
                    int seconds = (int) millisUntilFinished / 1000 % 60;
                    int minutes = (int) millisUntilFinished / (1000 * 60) % 60;
                    if (labelCounterHolder != null) {
                        labelCounterHolder.setText(twoDigitString(minutes) + ":" + twoDigitString(seconds));
                    }
                }
                @Override
                public void onFinish() {

                    // Expiry state is recorded only while the counter label exists.
                    // wasExpiredSession is what onResume checks when the app was away as the timer
                    // ended.
                    if(labelCounterHolder != null){
                        labelCounterHolder.setText("00:00");
                        wasExpiredSession = true;
                        DialogManager.getInstance(getActivity()).dismissShowQuestionDialog();
                        LocalCacheData.setFlowPaymentActive(false);
                        if(RootFragment.isSeparatedConcessions){
                            LocalCacheData.setFlowConcessionsActive(false);
                        }
                    }
                    // In the background no dialog is shown here, and onResume shows it on return
                    // instead.
                    if(!IntensifyApp.getInstance().isAppIsInBackground()){
                        DialogManager.getInstance(getActivity()).alertDialog(getString(R.string.time_expired_details), new DialogManager.baseButtonsCallback() {
                                    @Override
                                    public void positiveClick() {
                                        if(labelCounterHolder != null){
                                            labelCounterHolder.setVisibility(View.GONE);
                                        }
                                        if(!Utility.isBilletApi()){
                                            BookEventConfirmationRequest bookEventConfirmationRequest = new BookEventConfirmationRequest();
                                            if (StorageManager.getInstance().isLoggedIn()) {
                                                bookEventConfirmationRequest.setApp_user_id(String.valueOf(StorageManager.getInstance().getUserData().getApp_user_id()));
                                            } else {
                                                bookEventConfirmationRequest.setApp_user_id("-1");
                                            }

                                            bookEventConfirmationRequest.setBooking_id(bookingIdLocal);
                                            bookEventConfirmationRequest.setApproved("0");
                                            if (transactionID != null && !transactionID.isEmpty()) {
                                                bookEventConfirmationRequest.setTransaction_id(transactionID);
                                            }
                                            paymentFragmentPresenter.bookEventConfirmation(bookEventConfirmationRequest);
                                        }
                                        else{
                                            LocalCacheData.setFlowPaymentActive(false);
                                            if (StorageManager.getInstance().isLoggedIn()) {
                                                CommonActionsManager.getInstance().refreshUserProfileData(getActivity());
                                            }
                                            getFragmentManager().popBackStack();
                                        }
                                    }
                                    @Override
                                    public void negativeClick() {
                                    }
                                }
                        );


                        // The stored-card and new-card controls and the purchase button are
                        // locked, so no payment can start after the hold has ended.
                        arrowStoredCardLayout.setEnabled(false);
                        arrowStoredCardLayout.setClickable(false);
                        arrowNewCardTitleLayout.setClickable(false);
                        arrowNewCardTitleLayout.setEnabled(false);
                        newCreditCardFormLinear.setClickable(false);
                        newCreditCardFormLinear.setEnabled(false);
                        creditCardsList.setClickable(false);
                        creditCardsList.setEnabled(false);
                        creditCardsList.setFocusable(false);

                        if(creditCardsListAdapter != null) {
                            creditCardsListAdapter.disableEnableListCards(false);
                        }

                        btnPurchaseTickets.setEnabled(false);
                        btnPurchaseTickets.setClickable(false);
                    }
                }
                public long getTimePassed() {
                    return currentTime;
                }
            }.start();
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext())
                    .add(2, TAG, "runCounter error:  ", e);
        }
    }

    /**
     * Pads to two digits: 0 gives "00", 7 gives "07" and 42 gives "42". Values of 100 or more keep
     * all their digits.
     */
    private String twoDigitString(long number) {
        if (number == 0) {
            return "00";
        }
        if (number / 10 == 0) {
            return "0" + number;
        }
        return String.valueOf(number);
    }

    /**
     * Numbers each message from 0, one per line, so two messages a and b give "Message 0 = a" and
     * "Message 1 = b". A null list gives a fixed text.
     */
    private String errorHandler(List<String> messages) {

        if(messages == null){
            return "Unexpected error.";
        }
        StringBuilder errorResponseText = new StringBuilder();
        int idx = 0;
        for (String message : messages) {
            errorResponseText.append("Message ").append(idx).append(" = ").append(message).append("\n");
            idx++;
        }
        return errorResponseText.toString();
    }

    /**
     * Always consumes the back press, and does nothing while a booking call is in progress. With
     * no booking yet (id null or "0") it ends the flow and goes back. A separated order goes home,
     * and a cancellation purchase goes to cancellation handling. Otherwise it pops one screen, or
     * two plus the home tab when reached from concessions. With a booking it only sends a release
     * with approved "0" and ends the flows, and navigation follows the confirmation callbacks.
     */
    @Override
    public boolean onBackPressed() {
        if(!PaymentFragmentPresenter.isBookingEventConfirmationProgress){
            if(bookingIdLocal == null || Integer.parseInt(bookingIdLocal) == 0){
                if (isSeparatedConcessions) {
                    LocalCacheData.setFlowConcessionsActive(false);
                    FragmentSetter.clearStackLoop();
                    FragmentSetter.getInstance(getActivity()).setHomeFragmentContainer(true);
                    return true;
                }
                LocalCacheData.setFlowPaymentActive(false);
                if(!isCalledFromConcessions){
                    if(LocalCacheData.isCancellationPurchase()){
                        FragmentSetter.getInstance(getActivity()).handlePaymentCancellation();
                        return true;
                    }
                    getFragmentManager().popBackStack();
                }
                else{
                    if(LocalCacheData.isCancellationPurchase()){
                        FragmentSetter.getInstance(getActivity()).handlePaymentCancellation();
                        return true;
                    }
                    getFragmentManager().popBackStack();
                    getFragmentManager().popBackStack();
                    ((MainActivity) getActivity()).setBottomMenuButtons(MainActivity.BOTTOM_MENU.HOME);
                }

            }
            else{
                BookEventConfirmationRequest bookEventConfirmationRequest = new BookEventConfirmationRequest();
                if (StorageManager.getInstance().isLoggedIn()) {
                    bookEventConfirmationRequest.setApp_user_id(String.valueOf(StorageManager.getInstance().getUserData().getApp_user_id()));
                } else {
                    bookEventConfirmationRequest.setApp_user_id("-1");
                }
                bookEventConfirmationRequest.setBooking_id(bookingIdLocal);
                bookEventConfirmationRequest.setApproved("0");
                paymentFragmentPresenter.bookEventConfirmation(bookEventConfirmationRequest);

                LocalCacheData.setFlowPaymentActive(false);
                if(isSeparatedConcessions){
                    LocalCacheData.setFlowConcessionsActive(false);
                }
            }
        }

        return true;
    }

    /**
     * Toggles every input of the payment step together. Confirm is enabled only when the terms box
     * is also checked.
     */
    private void enableDisableButtons(boolean isEnabled){

        chkConfirm.setClickable(isEnabled);
        chkConfirm.setEnabled(isEnabled);
        if(isEnabled && chkConfirm.isChecked()){
            btnConfirm.setClickable(true);
            btnConfirm.setEnabled(true);
        }
        else{
            btnConfirm.setClickable(false);
            btnConfirm.setEnabled(false);
        }
        txtConfirm.setClickable(isEnabled);
        txtConfirm.setEnabled(isEnabled);
        etNcgCashValue.setClickable(isEnabled);
        etNcgCashValue.setEnabled(isEnabled);
        etNcgCashValue.clearFocus();
        imgInfoCoupons.setClickable(isEnabled);
        imgInfoCoupons.setEnabled(isEnabled);
        imgInfoAppCash.setClickable(isEnabled);
        imgInfoAppCash.setEnabled(isEnabled);
        arrowCouponsImg.setClickable(isEnabled);
        arrowCouponsImg.setEnabled(isEnabled);
        arrowAppCashImg.setClickable(isEnabled);
        arrowAppCashImg.setEnabled(isEnabled);

        enableDisablePaymentButtons(isEnabled);
        enableDisableSpinners(isEnabled);

        rtMercuryName.setEnabled(isEnabled);
        rtMercuryName.setClickable(isEnabled);

        rtMercuryEmail.setEnabled(isEnabled);
        rtMercuryEmail.setClickable(isEnabled);

        rtMercuryEmailConfirm.setEnabled(isEnabled);
        rtMercuryEmailConfirm.setClickable(isEnabled);

        rtMercuryZip.setEnabled(isEnabled);
        rtMercuryZip.setClickable(isEnabled);
    }

    private boolean areConcessionsIncluded(){
        return bookedDataLocal != null && bookedDataLocal.getConcessionsData() != null;
    }

    /**
     * Orders seat ids by the row, then the seat number, of the seats they map to, so row 2 seat 5
     * comes before row 2 seat 7, which comes before row 3 seat 1. A failed lookup or cast is
     * logged and the comparison returns 1.
     */
    class selectedSeatsComparator implements Comparator<Object> {

        Map<Long, POSseat> map;
        public selectedSeatsComparator(Map<Long, POSseat> map){
            this.map=map;
        }

        @Override
        public int compare(Object o1, Object o2) {

            try{
                int seatRow1=(Integer) map.get(o1).getSeat_row();
                int seatRow2=(Integer) map.get(o2).getSeat_row();
                if(seatRow2!=seatRow1){
                    return seatRow1-seatRow2;
                }else{
                    seatRow1=map.get(o1).getSeat_num();
                    seatRow2=map.get(o2).getSeat_num();
                }
                return seatRow1-seatRow2;
            }catch(Exception e){
                Log.d(TAG,"Compare failed "+o1.toString()+" - "+o2.toString());
                return 1;
            }
        }
    }

}
