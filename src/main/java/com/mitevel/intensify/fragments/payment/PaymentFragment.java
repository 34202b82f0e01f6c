package com.mitevel.intensify.fragments.payment;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;
import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.fragments.base.RootFragment;
import com.mitevel.intensify.fragments.concessions.ConcessionsConfirmationAdapter;
import com.mitevel.intensify.fragments.payment.creditCards.CreditCardsListAdapter;
import com.mitevel.intensify.interfaces.IOnBackPressed;
import com.mitevel.intensify.managers.ProgressBarManager;
import com.mitevel.intensify.model.booking.BookedData;
import com.mitevel.intensify.model.booking.POSserviceRequest;
import com.mitevel.intensify.model.booking.SelectedCoupon;
import com.mitevel.intensify.model.concessions.ConcessionOrderRequest;
import com.mitevel.intensify.model.creditCards.GetUserCreditCardsData;
import com.mitevel.intensify.model.hall.POSseat;
import com.mitevel.intensify.model.hall.PayMethodFee;
import com.mitevel.intensify.model.repertoire.RepertoireLang;
import com.mitevel.intensify.utils.LogUtil;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PaymentFragment extends RootFragment
		implements PaymentFragmentPresenter.View, IOnBackPressed {

	View clickedViewPayment = null;
	private List<ImageView> paymentButtonsList = null;
	private boolean firstPaymentButtonInitialized = false;
	private String termsUrl = null;
	private String moneyNam = null;
	private RelativeLayout relativeLayoutFee = null;
	private TextView labelCounterHolder = null;
	private List<PayMethodFee> payMethodFeeList = null;
	private GetUserCreditCardsData creditCardSelected = null;
	public static final String TAG = "PaymentFragment";

	/**
	 * This always formats with exactly two decimals, so 5 becomes "5.00" and 3.456 becomes "3.46".
	 */
	private static DecimalFormat df = new DecimalFormat("0.00");

	/**
	 * These statics are shared across all PaymentFragment instances and keep their values after
	 * the fragment is gone.
	 */
	public static HashMap<Long, POSseat> selectedSeats = null;
	public static BookedData bookedDataLocal;
	private String bookingIdLocal;
	public static float totalAmount = 0;
	public static float totalDue = 0;

	public static List<SelectedCoupon> selectedCouponList = new ArrayList<>();

	public static AppData.PAYMETHOD selectedPayMethod;
	private AppData.PAYMENT_TYPES selectedPayMethodLocal;

	private CouponsListAdapter couponsListAdapter;

	private static boolean isCalledFromConcessions = false;
	private CancellationPaymentPurchaseReceiver cancellationPaymentPurchaseReceiver;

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

	@BindView(R.id.etNcgCashValue)
	EditText etNcgCashValue;
	@BindView(R.id.emailTxt)
	EditText emailTxt;

	@BindView(R.id.chkSave)
	CheckBox chkSave;
	@BindView(R.id.rtCardNumber)
	EditText rtCardNumber;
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

	@BindView(R.id.totAmt)
	TextView totAmt;
	@BindView(R.id.paymentMethod)
	TextView paymentMethod;
	@BindView(R.id.txtPaymentCounter)
	TextView txtPaymentCounter;
	@BindView(R.id.txtPaymentCouponsCounter)
	TextView txtPaymentCouponsCounter;

	TextView txtTaxTotal;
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
	String ewayPublicKey;
	String heartlandPublicKey;
	String paysafePublicKey;
	private ProgressBarManager mConnectionProgressDialog;
	@BindView(R.id.imgInfoCoupons)
	ImageView imgInfoCoupons;
	@BindView(R.id.imgInfoAppCash)
	ImageView imgInfoAppCash;
	private List<POSseat> posSeatListSelectedOriginal = null;
	private boolean areCouponsActive = false;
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
	@BindView(R.id.tvRewards)
	TextView tvRewards;
	@BindView(R.id.tvRedemption)
	TextView tvRedemption;
	@BindView(R.id.rewardsLinearLabel)
	LinearLayout rewardsLinearLabel;

	/**
	 * The *InitValue fields keep the starting totals, so the running totals can be reset after
	 * coupons, rewards or fees change them.
	 */
	float totalPointsAmount = 0;
	float totalTax = 0;
	float totalAmountInitValue = 0;
	float totalPointsAmountInitValue = 0;
	float totalTaxInitValue = 0;
	float totalFeeInitValue = 0;
	float rewardsAmount = 0;
	float totalFee = 0;
	int ticketNum = 0;
	float priceConcessionsTotal = 0;
	boolean showTax = false;

	CountDownTimer countDownTimer;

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

	private boolean wasExpiredSession = false;
	private boolean appWasInBackground = false;
	private int expiresMonth = 0;
	private int expiresYear = 0;
	private String cardType = null;
	private String currency;
	private String transactionID;

	@BindView(R.id.appCashLayout)
	LinearLayout appCashLayout;
	@BindView(R.id.storedCreditCardsCardViewLayout)
	CardView storedCreditCardsCardViewLayout;
	@BindView(R.id.appCashLayoutItem)
	CardView appCashLayoutItem;

	private ConcessionOrderRequest concessionOrderRequest;
	private POSserviceRequest createBookingRequest;

	@BindView(R.id.dividerHeader)
	View dividerHeader;
	@BindView(R.id.dividerHeaderBottom)
	View dividerHeaderBottom;

	/**
	 * The booking data and the concessions flag go into static fields, not into the arguments
	 * Bundle, so every instance shares them. This must run before onCreateView, which dereferences
	 * bookedDataLocal right away.
	 */
	public static PaymentFragment newInstance(BookedData bookedData, boolean calledFromConcession) {
		PaymentFragment fragment = new PaymentFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		bookedDataLocal = bookedData;
		isCalledFromConcessions = calledFromConcession;
		return fragment;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_payment, container, false);
		unbinder = ButterKnife.bind(this, rootView);
		paymentFragmentPresenter = new PaymentFragmentPresenter(this);
		layoutInflate = (LayoutInflater) getActivity().getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		// Separated concessions take the currency and pay methods from the booking itself.
		// Otherwise they come from the selected hall. Both branches enable the options menu.
		if (!isSeparatedConcessions) {
			setHasOptionsMenu(true);
			currency = bookedDataLocal.getSelectedHall().getCurrency();
			payMethodFeeList = bookedDataLocal.getSelectedHall().getPay_methods();
		} else {
			setHasOptionsMenu(true);
			currency = bookedDataLocal.getCurrency();
			payMethodFeeList = bookedDataLocal.getConcessionDetailsData().getPay_methods();
		}

		// selectedCouponList is static and outlives any one fragment, so it is cleared here to
		// drop coupons picked on an earlier payment screen.
		selectedCouponList.clear();
		bookingIdLocal = bookedDataLocal.getBookingId();
		paymentFragmentPresenter.setLayout();
		// With (7, 2), the app cash field accepts at most six integer digits and one decimal
		// digit, as the pattern is checked against the text before each keystroke.
		etNcgCashValue.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, 2)});

		refreshPointsReceiver = new RootFragment.RefreshPointsReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.retrieversoftware.orionrefreshPointsListenerInFrag");

		// These receivers are registered on the hosting activity, not on the view, and each call
		// to onCreateView registers new instances. They must be unregistered against that same
		// activity.
		getActivity().registerReceiver(refreshPointsReceiver, intentFilter);
		cancellationPaymentPurchaseReceiver = new CancellationPaymentPurchaseReceiver();
		IntentFilter intentFilterCancellationPaymentPurchaseReceiver = new IntentFilter();
		intentFilterCancellationPaymentPurchaseReceiver.addAction("broadcastCancellationPaymentPurchase");
		getActivity().registerReceiver(cancellationPaymentPurchaseReceiver, intentFilterCancellationPaymentPurchaseReceiver);
		connectivityReceiver = new RootFragment.ConnectivityReceiver();
		IntentFilter intentFilterNetworkStateListener = new IntentFilter();
		intentFilterNetworkStateListener.addAction("com.retrieversoftware.orionnetworkStateListenerInFrag");
		getActivity().registerReceiver(connectivityReceiver, intentFilterNetworkStateListener);
		// This runs after ButterKnife.bind, because it writes to the bound card fields. Demo
		// values are filled in before the saved cards are requested.
		checkIsNeedPopulateCreditCard();
		getUserCreditCards();
		return rootView;
	}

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
	 * Action buttons stay disabled while the network is down and come back when it reconnects.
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
			// Any failure while prefilling is only logged, so view creation still goes on with the
			// fields left as they were.
			LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(Log.VERBOSE, TAG, "checkIsNeedPopulateCreditCard  ", exception);
		}
	}

	/**
	 * Passing true also re-enables any field that checkIsNeedPopulateCreditCard locked to a demo
	 * value.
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

	class DecimalDigitsInputFilter implements InputFilter {

		private Pattern mPattern;

		DecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero) {
			// Each limit is one below its argument, so (7, 2) yields
			// "[0-9]{0,6}+((\.[0-9]{0,1})?)||(\.)?". The "||" adds an empty alternative, so empty
			// text matches, and the last branch lets a lone "." match.
			mPattern = Pattern.compile("[0-9]{0," + (digitsBeforeZero - 1) + "}+((\\.[0-9]{0," + (digitsAfterZero - 1) + "})?)||(\\.)?");
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

			// The pattern is tested against dest, the field's text before this edit, and not
			// against the incoming source. Returning "" drops the inserted characters; returning
			// null keeps them unchanged.
			Matcher matcher = mPattern.matcher(dest);
			if (!matcher.matches())
				return "";
			return null;
		}
	}

}
