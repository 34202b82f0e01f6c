/*
 * Runs the food-and-drink ordering screen in two modes, chosen by the static
 * isSeparatedConcessions flag set in newInstance. In booking mode the concessions for the booked
 * event's time load at once, and a countdown limits how long the user can stay. In separated mode
 * the location's work hours are fetched first; the user then picks a date and a 15-minute time
 * slot, and only then is the list requested. Proceed builds one ConcessionOrderRequest, sends it
 * through the presenter and moves on to the payment fragment. Results come back through the
 * presenter View callbacks, and the static bookedDataLocal carries the choices forward.
 */
package com.mitevel.intensify.fragments.concessions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.activity.main.MainActivity;
import com.mitevel.intensify.cache.LocalCacheData;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.fragments.base.RootFragment;
import com.mitevel.intensify.fragments.handler.FragmentSetter;
import com.mitevel.intensify.interfaces.IOnBackPressed;
import com.mitevel.intensify.managers.CommonActionsManager;
import com.mitevel.intensify.managers.DialogManager;
import com.mitevel.intensify.managers.PhoneManager;
import com.mitevel.intensify.managers.ProgressBarManager;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.booking.BookEventConfirmationRequest;
import com.mitevel.intensify.model.booking.BookEventConfirmationResponse;
import com.mitevel.intensify.model.booking.BookedData;
import com.mitevel.intensify.model.booking.Booking;
import com.mitevel.intensify.model.concessions.Concession;
import com.mitevel.intensify.model.concessions.ConcessionDetailsData;
import com.mitevel.intensify.model.concessions.ConcessionDetailsRequest;
import com.mitevel.intensify.model.concessions.ConcessionDetailsResponse;
import com.mitevel.intensify.model.concessions.ConcessionItem;
import com.mitevel.intensify.model.concessions.ConcessionOrderRequest;
import com.mitevel.intensify.model.concessions.ConcessionRequest;
import com.mitevel.intensify.model.concessions.ConcessionSelected;
import com.mitevel.intensify.model.concessions.ConcessionsOrderResponse;
import com.mitevel.intensify.model.concessions.ConcessionsResponse;
import com.mitevel.intensify.model.concessions.ConcessionsWorkhour;
import com.mitevel.intensify.model.repertoire.Event;
import com.mitevel.intensify.model.repertoire.Repertoire;
import com.mitevel.intensify.utils.LogUtil;
import com.mitevel.intensify.utils.Utility;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import jp.wasabeef.blurry.Blurry;

/**
 * Carries out the presenter's View callbacks, so every server result enters through the success
 * and failure methods below, and it also takes back presses through IOnBackPressed. The two
 * broadcast receivers are registered in onCreateView and unregistered in onDestroyView. Any new
 * registration needs the same pairing.
 */
public class ConcessionsFragment extends RootFragment implements ConcessionsFragmentPresenter.View, IOnBackPressed {
    public static final String TAG = "ConcessionsFragment";
    /**
     * Static, so it outlives this instance and is read by the next fragment. newInstance sets it
     * from the caller, which may pass null in separated mode. getConcessionPurchaseDetailsSuccess
     * later replaces it with a new BookedData when the location details first arrive.
     */
    public static BookedData bookedDataLocal;
    private static Repertoire repertoireLocal;
    private static Event eventClickedLocal;
    private static int repertoireId;

    @BindView(R.id.spnDate) Spinner spnDate;
    @BindView(R.id.spnTime) Spinner spnTime;
    @BindView(R.id.venueName) TextView venueName;
    @BindView(R.id.proceedBtn) TextView proceedBtn;
    @BindView(R.id.concessions_list) RecyclerView concessions_list;
    @BindView(R.id.loader_bar) ProgressBar loader_bar;
    @BindView(R.id.txtConcessionsCounter) TextView txtConcessionsCounter;
    @BindView(R.id.eventDetails) LinearLayout eventDetails;
    @BindView(R.id.timeDatePickerLinear) LinearLayout timeDatePickerLinear;
    @BindView(R.id.tvEventTitle) TextView tvEventTitle;
    @BindView(R.id.tvEventDetails) TextView tvEventDetails;
    @BindView(R.id.tvEventRestrictions) TextView tvEventRestrictions;
    @BindView(R.id.eventImage) ImageView eventImage;
    @BindView(R.id.date) TextView date;
    @BindView(R.id.time) TextView time;
    @BindView(R.id.header) LinearLayout headerTitleConcessions;
    @BindView(R.id.imgInfoConcessions) ImageView imgInfoConcessions;
    @BindView(R.id.errorTitle) TextView errorTitle;
    @BindView(R.id.drinkFoodLabel) TextView drinkFoodLabel;

    /**
     * One request object is reused for every order attempt. The proceed click fills it before
     * calling loadConcessionDetails(true). That order matters, because in separated mode the
     * object is only sent later, from getConcessionPurchaseDetailsSuccess, and it is sent as it
     * stood at that moment.
     */
    private final ConcessionOrderRequest concessionOrderRequest = new ConcessionOrderRequest();
    private LocationChangedReceiver locationChangedReceiver;
    private ConcessionsAdapter concessionsAdapter;
    private LinearLayoutManager linearLayoutManager;
    private ProgressBarManager mConnectionProgressDialog;
    private ConcessionsFragmentPresenter concessionsFragmentPresenter;
    /**
     * The booking-mode countdown. Its tick stores the remaining milliseconds in timeCounterLeft,
     * which is passed to LocalCacheData just before opening payment. In separated mode runCounter
     * is never called, so the value handed on stays 0.
     */
    private CountDownTimer countDownTimer;
    private long timeCounterLeft;
    private Unbinder unbinder;
    /**
     * Fires once the chosen same-day pickup slot has been reached, so a slot that has passed
     * cannot be kept. Each new selection cancels and replaces it.
     */
    private CountDownTimer countDownTimerForSelectedTime;
    /**
     * Index 0 always holds the "select time" placeholder. The slot strings follow in phone time
     * format, which is why listeners treat position 0 as no choice.
     */
    private LinkedList<String> timesFromTo;
    /**
     * Set when the countdown ends while its view is still bound and the app is in the background.
     * onResume then shows the expiry alert once.
     */
    private boolean wasExpiredSession = false;
    private boolean appWasInBackground = false;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat serverDateFormat;
    /**
     * Holds the date as displayed, in the phone's date format rather than the server's.
     * fillTimePickerSpinnerAndLoadConcessions finds the work-hour entry by comparing formatted
     * strings.
     */
    private String dateSelected;
    /**
     * Default per-item limit. It is replaced by the hall's limit in booking mode, or by the
     * location details' limit in separated mode, before any adapter is built.
     */
    private int limitConcessions = 10;
    private CancellationPaymentPurchaseReceiver cancellationPaymentPurchaseReceiver;
    /**
     * The work-hour entry matching the chosen date, or null. isDatePassed reads it when proceed is
     * pressed.
     */
    private ConcessionsWorkhour foundProperDateObject;
    /**
     * The server pickup value: the selected ISO date, a space, then HH:mm. For example, a date of
     * 2030-01-05 and a 18:45 slot give "2030-01-05 18:45". It is used as the separated-mode pickup
     * time.
     */
    private String dateTimeMerged;
    private String currency;
    private String transactionID;
    private ConcessionDetailsData concessionDetailsDataLocal;
    private LocalDateTime startWorkingDayTime;

    /**
     * Hands the data over through the static field, not the arguments Bundle, which stays empty.
     * It also resets the saved countdown remainder to 0. The mode flag changes only when a
     * location is selected and concessions are enabled for it. Otherwise it keeps whatever value
     * the last call left.
     */
    public static ConcessionsFragment newInstance(BookedData bookedData) {
        ConcessionsFragment fragment = new ConcessionsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        bookedDataLocal = bookedData;
        LocalCacheData.getInstance().setRemainCounterValue(0);

        //concessions opened without a booking are handled as separated concessions
        if (StorageManager.getInstance().getSelectedLocation() != null && Utility.hasActiveConcessionsFromAppParamsByLocation())
            isSeparatedConcessions = bookedData == null;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_concessions, container, false);
        unbinder = ButterKnife.bind(this, rootView);
        concessionsFragmentPresenter = new ConcessionsFragmentPresenter(this);
        // Puts the loader above the list and spinners that are drawn later in the layout, so it
        // stays visible while data loads.
        loader_bar.bringToFront();

        // Two converters are used throughout. dateFormat renders in the phone's date pattern, and
        // serverDateFormat reads the server's yyyy-MM-dd. Every date shown in the spinner is a
        // server date passed through both.
        dateFormat = new SimpleDateFormat(PhoneManager.getPhoneDateFormat(getActivity()));
        serverDateFormat = new SimpleDateFormat("yyyy-MM-dd", Utility.getCurrentLocale());

        boolean hasConcessionFlow = Utility.hasActiveConcessionsFromAppParamsByLocation();
        // Booking mode asks for the list straight away, using the event's own time, and marks the
        // payment flow active. Separated mode must first learn the location's work hours. When
        // concessions are switched off for the location, neither request is made.
        if (hasConcessionFlow) {
            if (!isSeparatedConcessions) {
                setHasOptionsMenu(true);
                loadConcessionsList();
                LocalCacheData.setFlowPaymentActive(true);
            } else {
                loadConcessionDetails(false);
            }
        }

        concessionsFragmentPresenter.setLayout();

        // The action string must match the sender's exactly. The receiver reloads location details
        // when the user switches location while this screen is open.
        locationChangedReceiver = new LocationChangedReceiver();
        IntentFilter locationChangedFilter = new IntentFilter();
        locationChangedFilter.addAction("com.retrieversoftware.orionlocationChangedListenerInFrag");
        getActivity().registerReceiver(locationChangedReceiver, locationChangedFilter);

        // Only intents that also carry an extra keyed by TAG are acted on; see
        // CancellationPaymentPurchaseReceiver.
        cancellationPaymentPurchaseReceiver = new CancellationPaymentPurchaseReceiver();
        IntentFilter cancellationFilter = new IntentFilter();
        cancellationFilter.addAction("broadcastCancellationPaymentPurchase");
        getActivity().registerReceiver(cancellationPaymentPurchaseReceiver, cancellationFilter);

        return rootView;
    }

    /**
     * Does nothing unless the stored location id parses to a positive int. A non-numeric id throws
     * NumberFormatException from parseInt. The flag is passed unchanged to
     * getConcessionPurchaseDetailsSuccess. With false, that method fills the date spinner; with
     * true, it sends the prepared order. The time spinner stays disabled until a date is picked.
     */
    private void loadConcessionDetails(boolean isPlaceOrderClicked) {
        if (Integer.parseInt(StorageManager.getInstance().getLocationId()) > 0) {
            ConcessionDetailsRequest concessionsRequest = new ConcessionDetailsRequest();
            concessionsRequest.setLocation_id(StorageManager.getInstance().getLocationId());
            concessionsFragmentPresenter.getConcessionPurchaseDetails(concessionsRequest, isPlaceOrderClicked);
            enableDisableTimePicker(false);
        }
    }

    /**
     * Needs bookedDataLocal to hold a selected hall and a clicked event. Currency and the per-item
     * limit come from the hall, and the list is requested for the event's timetable value, not for
     * a user-chosen time.
     */
    private void loadConcessionsList() {
        drinkFoodLabel.setVisibility(View.VISIBLE);
        imgInfoConcessions.setVisibility(View.VISIBLE);
        currency = bookedDataLocal.getSelectedHall().getCurrency();
        limitConcessions = bookedDataLocal.getSelectedHall().getConcession_limit();
        ConcessionRequest concessionsRequest = new ConcessionRequest();
        concessionsRequest.setLocation_id(StorageManager.getInstance().getLocationId());
        concessionsRequest.setDatetime(bookedDataLocal.getEventClicked().getEvent_timetable());
        concessionsFragmentPresenter.getConcessionsList(concessionsRequest);
    }

    @Override
    protected void manageToolbarMenu(Menu menu) {
        // Search and location switching are hidden only in booking mode. In separated mode the
        // user may change location, and LocationChangedReceiver handles that change.
        if (!isSeparatedConcessions) {
            if (menu != null) {
                MenuItem locationMenu = menu.findItem(R.id.location_menu);
                MenuItem searchMenuItem = menu.findItem(R.id.search_menu);

                searchMenuItem.setVisible(false);
                locationMenu.setVisible(false);
            }
        }
    }

    @Override
    protected void onNetworkStateChanged(boolean isInternetAvailable) {
        // Only a lost connection shows a dialog. Getting the connection back does nothing here.
        if (!isInternetAvailable)
            DialogManager.getInstance(getActivity()).noInternetDialog();
    }

    @Override
    public void setLayoutData() {
        mConnectionProgressDialog = new ProgressBarManager(getActivity());
        linearLayoutManager = new LinearLayoutManager(getActivity());
        concessions_list.setLayoutManager(linearLayoutManager);

        imgInfoConcessions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The visibility check stops repeated taps from stacking several info alerts.
                if (!DialogManager.getInstance(getActivity()).isDialogAlertVisible()) {
                    DialogManager.getInstance(getActivity()).alertDialog(Utility.getAppParamsText(AppData.APP_PARAM_NAMES.CONCESSIONS_INFO.value()), null);
                }
            }
        });

        // Separated mode shows the date and time pickers. Booking mode shows the event header
        // instead, since its time is fixed by the booking.
        if (isSeparatedConcessions) {
            eventDetails.setVisibility(View.GONE);
            timeDatePickerLinear.setVisibility(View.VISIBLE);
        } else {
            eventDetails.setVisibility(View.VISIBLE);
            timeDatePickerLinear.setVisibility(View.GONE);
            if (bookedDataLocal != null) {
                // The picture URL is the url_root string plus "img/repertoire/" plus the booked
                // picture name. The bitmap is blurred with a sampling factor of 3. The eventImage
                // null checks matter because the load may finish after onDestroyView has unbound
                // the views.
                Glide.with(getActivity().getApplicationContext())
                        .asBitmap()
                        .load(IntensifyApp.getInstance().getContextLocal().getString(R.string.url_root) + "img/repertoire/" + bookedDataLocal.getPictureEvent())
                        .placeholder(R.drawable.placeholder_horizontal)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                // Only landscape bitmaps, wider than they are tall, are switched
                                // to center-crop. Portrait and square images keep the layout's
                                // scale type.
                                if (resource.getWidth() > resource.getHeight() && eventImage != null) {
                                    eventImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                }
                                if (eventImage != null) {
                                    Blurry.with(getActivity())
                                            .sampling(3)
                                            .from(resource)
                                            .into(eventImage);
                                }
                            }
                        });
                // The title always comes from the "en" language entry of the repertoire, whatever
                // the phone's language.
                tvEventTitle.setText(bookedDataLocal.getSelectedRepertoire().getRepertoireLang("en").getEvent_title());
                SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd", Utility.getCurrentLocale());
                SimpleDateFormat phoneDateFormat = new SimpleDateFormat(PhoneManager.getPhoneDateFormat(getActivity()), Utility.getCurrentLocale());
                SimpleDateFormat serverTimeFormat = new SimpleDateFormat("HH:mm:ss", Utility.getCurrentLocale());
                SimpleDateFormat timeFormat = new SimpleDateFormat(PhoneManager.getPhoneTimeFormat(getActivity()), Utility.getCurrentLocale());
                if (bookedDataLocal.getEventClicked() != null) {
                    if (!bookedDataLocal.getEventClicked().getDetails().isEmpty()) {
                        tvEventDetails.setText(bookedDataLocal.getEventClicked().getDetails());
                        tvEventDetails.setVisibility(View.VISIBLE);
                    }
                    if (!bookedDataLocal.getEventClicked().getRestrictions().isEmpty()) {
                        tvEventRestrictions.setText(bookedDataLocal.getEventClicked().getRestrictions());
                        tvEventRestrictions.setVisibility(View.VISIBLE);
                    }

                    // Converts the server's yyyy-MM-dd date and HH:mm:ss time into the phone's
                    // date and time patterns. If either fails to parse, both fields are blanked
                    // together, so a time never appears without its date.
                    try {
                        date.setText(phoneDateFormat.format(serverDateFormat.parse(bookedDataLocal.getEventClicked().getEvent_date())));
                        time.setText(timeFormat.format(serverTimeFormat.parse(bookedDataLocal.getEventClicked().getEvent_time())));
                    } catch (ParseException e) {
                        date.setText("");
                        time.setText("");
                    }

                    venueName.setText(getString(R.string.venue) + " " + bookedDataLocal.getEventClicked().getVenue_name());
                }
                // The countdown starts only in booking mode with booking data present, and it
                // always starts from AppData.COUNTING_TIME.
                runCounter(AppData.COUNTING_TIME);
            }
        }

        proceedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSeparatedConcessions) {
                    // Position 0 is the date placeholder. For the time spinner, "<= 0" also
                    // catches -1, which Spinner returns when no adapter is set. This happens after
                    // an order failure or when a date has no slots.
                    if (spnDate.getSelectedItemPosition() == 0) {
                        Utility.showToast(IntensifyApp.getInstance().getContextLocal().getString(R.string.no_selected_datepicker));
                        return;
                    } else if (spnTime.getSelectedItemPosition() <= 0) {
                        Utility.showToast(IntensifyApp.getInstance().getContextLocal().getString(R.string.no_selected_datepicker));
                        return;
                    } else if (isDatePassed()) {
                        Utility.showToast(IntensifyApp.getInstance().getContextLocal().getString(R.string.no_selected_date_not_past));
                        return;
                    }
                }
                // An empty selection returns null when no adapter exists and an empty list when
                // every amount is 0. Both cases count as nothing chosen. In booking mode that is
                // allowed: the timer stops, the concession data is cleared and payment opens with
                // the time left.
                if ((prepareSelectedConcessionsRequest() == null || prepareSelectedConcessionsRequest().isEmpty())) {
                    ((MainActivity) getActivity()).enableDisableScreenTouch(true);
                    if (isSeparatedConcessions) {
                        Utility.showToast(IntensifyApp.getInstance().getContextLocal().getString(R.string.no_selected_concessions));
                        proceedBtn.setAlpha(1f);
                    } else {
                        if (countDownTimer != null) countDownTimer.cancel();
                        bookedDataLocal.setConcessionList(null);
                        bookedDataLocal.setConcessionsData(null);
                        FragmentSetter.getInstance(getActivity()).setPaymentFragment(bookedDataLocal, true);
                        LocalCacheData.getInstance().setRemainCounterValue(timeCounterLeft);
                        // no concessions selected, proceeding to payment
                    }
                } else {
                    // Booking mode ties the order to the existing booking id, the event time and
                    // the hall currency. Separated mode sets no booking id and uses the user's
                    // chosen pickup time and the location's currency instead.
                    if (bookedDataLocal != null && !isSeparatedConcessions) {
                        concessionOrderRequest.setBooking_id(Integer.parseInt(bookedDataLocal.getBookingId()));
                        concessionOrderRequest.setPickup_datetime(bookedDataLocal.getEventClicked().getEvent_timetable());
                        concessionOrderRequest.setCurrency(bookedDataLocal.getSelectedHall().getCurrency());
                    } else {
                        concessionOrderRequest.setPickup_datetime(dateTimeMerged);
                        concessionOrderRequest.setCurrency(currency);
                    }
                    // Guests are sent as app user id -1.
                    if (StorageManager.getInstance().isLoggedIn()) {
                        concessionOrderRequest.setApp_user_id(StorageManager.getInstance().getUserData().getApp_user_id());
                    } else {
                        concessionOrderRequest.setApp_user_id(-1);
                    }
                    concessionOrderRequest.setConcessions(prepareSelectedConcessionsRequest());
                    concessionOrderRequest.setLocation_id(StorageManager.getInstance().getLocationId());

                    // bookedDataLocal is kept in step with the request so that payment can show
                    // the same chosen items.
                    bookedDataLocal.setConcessionSelectedList(prepareSelectedConcessionsRequest());

                    // Separated mode fetches the location details again with true, so the order
                    // goes out only if concessions are still active there. Booking mode locks the
                    // screen and orders at once. orderConcessionsSuccess and
                    // orderConcessionsFailure unlock it again.
                    if (isSeparatedConcessions) {
                        loadConcessionDetails(true);
                    } else {
                        ((MainActivity) getActivity()).enableDisableScreenTouch(false);
                        concessionsFragmentPresenter.orderConcessions(concessionOrderRequest);
                    }
                }
            }
        });
    }

    @Override
    public void showProgressDialog(String mDialogText) {
        // An empty or null text shows the inline loader. Any other text goes to the modal progress
        // dialog, if that dialog has been created yet by setLayoutData.
        if (mDialogText == null || mDialogText.isEmpty()) {
            loader_bar.setVisibility(View.VISIBLE);
        } else {
            if (mConnectionProgressDialog != null) {
                mConnectionProgressDialog.displayProgressDialogMessage(mDialogText);
            }
        }
    }

    private void enableDisableSpinners(boolean enable) {
        try {
            if (concessionsAdapter != null) {
                concessionsAdapter.enableDisableHeaders(enable);
                for (ConcessionsListItemAdapter itemAdapter : concessionsAdapter.getConcessionsListItemAdapterList()) {
                    for (View v : itemAdapter.getRowViewsList()) {
                        Spinner qtySpinner = v.findViewById(R.id.qtySpinner);
                        if (qtySpinner != null) {
                            qtySpinner.setEnabled(enable);
                            qtySpinner.setClickable(enable);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "enableDisableSpinners ", e);
        }
    }

    /**
     * Moving the date spinner to its placeholder runs the date listener's position-0 branch when
     * the selection changes. That branch disables the time spinner, drops its adapter and hides
     * the list.
     */
    public void resetCompleteForm() {
        if (spnDate != null) {
            spnDate.setSelection(0);
        }
    }

    /**
     * Builds a new adapter on every call, using the current currency and limit, so those must be
     * set before the list arrives. A null or empty list hides both the list and its header.
     * Callers pass null to clear the screen.
     */
    private void setAdapterConcessions(List<Concession> concessionList) {
        try {
            if (concessionList != null && !concessionList.isEmpty()) {
                concessionsAdapter = new ConcessionsAdapter(concessionList, getActivity(), currency, limitConcessions, new ConcessionsAdapter.onClickCallback() {
                    @Override
                    public void onClickConcession(int posClicked) {
                        // The scroll to the tapped group is posted with a 350 ms delay instead of
                        // running inside the click.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                concessions_list.smoothScrollToPosition(posClicked);
                            }
                        }, 350);
                    }
                });
                concessions_list.setAdapter(concessionsAdapter);
                concessions_list.setVisibility(View.VISIBLE);
                headerTitleConcessions.setVisibility(View.VISIBLE);
            } else {
                concessions_list.setAdapter(null);
                concessions_list.setVisibility(View.GONE);
                headerTitleConcessions.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "setAdapterConcessions error:  ", e);
        }
    }

    /**
     * Returns null when no adapter exists. Otherwise it returns one entry for each item with a
     * positive amount. For example, items with amounts 2, 0 and 1 give two entries. It also copies
     * the full list onto bookedDataLocal and, in separated mode, marks the concessions flow
     * active, so every call has these side effects.
     */
    private List<ConcessionSelected> prepareSelectedConcessionsRequest() {
        List<ConcessionSelected> concessionRequestList = null;
        if (concessionsAdapter != null) {
            if (isSeparatedConcessions)
                LocalCacheData.setFlowConcessionsActive(true);
            concessionRequestList = new ArrayList<>();
            ConcessionSelected concessionRequest;
            bookedDataLocal.setConcessionList(concessionsAdapter.getItems());
            for (Concession concession : concessionsAdapter.getItems()) {
                if (concession.getItems() != null)
                    for (ConcessionItem concessionItem : concession.getItems()) {
                        if (concessionItem.getSelectedAmount() > 0) {
                            concessionRequest = new ConcessionSelected();
                            concessionRequest.setAmount(concessionItem.getSelectedAmount());
                            concessionRequest.setConcession_id(Integer.parseInt(concessionItem.getConcession_id()));
                            concessionRequestList.add(concessionRequest);
                        }
                    }
            }
        }
        return concessionRequestList;
    }

    /**
     * When disabled, the spinner is also dimmed to half alpha, so its state can be seen.
     */
    private void enableDisableTimePicker(boolean enable) {
        spnTime.setClickable(enable);
        spnTime.setEnabled(enable);
        spnTime.setAlpha(enable ? 1f : 0.5f);
    }

    /**
     * The list starts with the "select date" placeholder. A work-hour date that fails to parse is
     * only logged and skipped, so spinner positions need not match work-hour indices, and later
     * code finds entries by their formatted text. No adapter is set unless at least one date was
     * added.
     */
    private void fillDatePickerSpinner() {
        try {
            if (concessionDetailsDataLocal.getLocation_workhour() != null) {
                List<String> dateList = new ArrayList<>();
                dateList.add(IntensifyApp.getInstance().getContextLocal().getString(R.string.select_date));
                for (ConcessionsWorkhour concessionsWorkhour : concessionDetailsDataLocal.getLocation_workhour()) {
                    try {
                        dateList.add(dateFormat.format(serverDateFormat.parse(concessionsWorkhour.getDate())));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                if (dateList.size() > 1) {
                    ArrayAdapter spinnerArrayAdapter = new ArrayAdapter<>(IntensifyApp.getInstance().getApplicationContext(),
                            R.layout.spinner_item, dateList);
                    spnDate.setAdapter(spinnerArrayAdapter);
                    spnDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            // Picking a real date rebuilds the slots and clears any list shown for
                            // an earlier slot. Picking the placeholder disables the time spinner
                            // and clears both the slots and the list.
                            if (i != 0) {
                                dateSelected = (String) adapterView.getItemAtPosition(i);
                                fillTimePickerSpinnerAndLoadConcessions(dateSelected, false);
                                enableDisableTimePicker(true);
                                setAdapterConcessions(null);
                            } else {
                                enableDisableTimePicker(false);
                                if (timesFromTo != null)
                                    timesFromTo.clear();
                                spnTime.setAdapter(null);
                                setAdapterConcessions(null);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                        }
                    });
                }
            }
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "fillDatePickerSpinner error:  ", e);
        }
    }

    /**
     * The displayed date is matched back to its work-hour entry by formatting each server date the
     * same way, and the first match wins. When forceClearSpinner is true, the "no concessions"
     * toast is skipped; the expiry alert uses this when it rebuilds the slots.
     */
    private void fillTimePickerSpinnerAndLoadConcessions(String selectedDate, boolean forceClearSpinner) {
        try {
            if (selectedDate == null || selectedDate.isEmpty())
                return;
            foundProperDateObject = null;
            for (ConcessionsWorkhour concessionsWorkhour : concessionDetailsDataLocal.getLocation_workhour()) {
                if (dateFormat.format(serverDateFormat.parse(concessionsWorkhour.getDate())).equalsIgnoreCase(selectedDate)) {
                    foundProperDateObject = concessionsWorkhour;
                    break;
                }
            }

            // Slots are built only when the matched entry has both a start and an end time.
            if (foundProperDateObject != null && foundProperDateObject.getTime_from() != null && foundProperDateObject.getTime_to() != null) {
                LocalTime localTimeNow = LocalTime.parse(LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")));
                // Today's date, obtained by formatting and parsing back, to compare against the
                // selected work day.
                LocalDate todayAppDate = LocalDate.parse(LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
                LocalDate selectedAppDate = LocalDate.parse(foundProperDateObject.getDate());
                SimpleDateFormat timeFormatLong = new SimpleDateFormat("HH:mm", Utility.getCurrentLocale());
                SimpleDateFormat timeFormat = new SimpleDateFormat(PhoneManager.getPhoneTimeFormat(getActivity()), Utility.getCurrentLocale());
                LocalTime processingTimeFrom = LocalTime.parse(foundProperDateObject.getTime_from());
                LocalTime processingTimeTo = LocalTime.parse(foundProperDateObject.getTime_to());

                startWorkingDayTime = LocalDateTime.of(selectedAppDate.getYear(), selectedAppDate.getMonthValue(), selectedAppDate.getDayOfMonth(), processingTimeFrom.getHour(), processingTimeFrom.getMinute());
                // Start and end fall on the selected day, so an end earlier than the start gives
                // no slots. From 10:00 to 11:00, the loop yields 10:00, 10:15, 10:30, 10:45 and
                // 11:00, five slots, because the end time itself is included.
                LocalDateTime beginTime = LocalDateTime.of(selectedAppDate.getYear(), selectedAppDate.getMonthValue(), selectedAppDate.getDayOfMonth(), processingTimeFrom.getHour(), processingTimeFrom.getMinute());
                LocalDateTime endTime = LocalDateTime.of(selectedAppDate.getYear(), selectedAppDate.getMonthValue(), selectedAppDate.getDayOfMonth(), processingTimeTo.getHour(), processingTimeTo.getMinute());
                LocalDateTime currentTime = LocalDateTime.now();
                // This holds the selected workday's date, not today's date. It is compared with
                // todayAppDate to decide whether past slots must be filtered out.
                LocalDate selectedWorkdayDate = LocalDate.parse(foundProperDateObject.getDate());

                timesFromTo = new LinkedList<>();
                timesFromTo.add(IntensifyApp.getInstance().getContextLocal().getString(R.string.select_time));

                //predefined 15 minutes interval
                while (beginTime.equals(endTime) || beginTime.isBefore(endTime)) {
                    // On today's date only slots strictly after now are offered. With the time at
                    // 10:20, the first slot is 10:30. The contains check skips a slot whose
                    // displayed text is already in the list. Hour and minute are joined unpadded,
                    // so 9:00 becomes "9:0", and the HH:mm parser still reads it as 09:00 before
                    // it is reformatted.
                    if (todayAppDate.isEqual(selectedWorkdayDate)) {
                        if (beginTime.isAfter(currentTime)) {
                            if (!timesFromTo.contains(timeFormat.format(timeFormatLong.parse(beginTime.getHour() + ":" + beginTime.getMinute() + "")))) {
                                timesFromTo.add(timeFormat.format(timeFormatLong.parse(beginTime.getHour() + ":" + beginTime.getMinute() + "")));
                            }
                        }
                    } else {
                        // Any other day gets every slot, without filtering.
                        timesFromTo.add(timeFormat.format(timeFormatLong.parse(beginTime.getHour() + ":" + beginTime.getMinute() + "")));
                    }
                    beginTime = beginTime.plusMinutes(15);
                }

                // A size of 1 means only the placeholder is left, for example today after closing
                // time. The spinner is then emptied, and proceed's "<= 0" check rejects it.
                if (timesFromTo.size() > 1) {
                    ArrayAdapter spinnerArrayAdapter = new ArrayAdapter<>(IntensifyApp.getInstance().getApplicationContext(), R.layout.spinner_item, timesFromTo);
                    spnTime.setAdapter(spinnerArrayAdapter);
                    spnTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            // A real slot is turned back into HH:mm, and dateTimeMerged is built
                            // from the selected LocalDate's ISO text. The same value is stored on
                            // bookedDataLocal and sent as the list request time.
                            if (i > 0) {
                                ConcessionRequest concessionsRequest = new ConcessionRequest();
                                concessionsRequest.setLocation_id(StorageManager.getInstance().getLocationId());
                                SimpleDateFormat dateFormatTimeLong = new SimpleDateFormat(PhoneManager.getPhoneDateFormat(getActivity()), Utility.getCurrentLocale());
                                SimpleDateFormat serverDateFormatTimeLong = new SimpleDateFormat("yyyy-MM-dd", Utility.getCurrentLocale());
                                SimpleDateFormat timeFormat = new SimpleDateFormat(PhoneManager.getPhoneTimeFormat(getActivity()), Utility.getCurrentLocale());
                                SimpleDateFormat timeFormatLong = new SimpleDateFormat("HH:mm", Utility.getCurrentLocale());

                                String timeSelectedServer = null;
                                String dateSelectedServer = null;
                                try {
                                    timeSelectedServer = timeFormatLong.format(timeFormat.parse(String.valueOf(adapterView.getItemAtPosition(i))));
                                    dateSelectedServer = serverDateFormatTimeLong.format(dateFormatTimeLong.parse(selectedDate));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                dateTimeMerged = selectedAppDate + " " + timeSelectedServer;
                                concessionsRequest.setDatetime(dateTimeMerged);
                                bookedDataLocal.setConcessionDateTimeSelected(dateTimeMerged);
                                concessionsFragmentPresenter.getConcessionsList(concessionsRequest);
                                // Both pickers stay locked while the list request runs.
                                // getConcessionsSuccess and getConcessionsFailure unlock them, so
                                // a second request cannot start mid-load.
                                spnDate.setEnabled(false);
                                spnDate.setClickable(false);
                                spnTime.setEnabled(false);
                                spnTime.setClickable(false);

                                // A timer is set only for today's slots. A later day cannot reach
                                // its slot while this screen is open.
                                if (todayAppDate.equals(selectedAppDate))
                                    trackSelectedTime(dateSelectedServer, timeSelectedServer);
                            } else {
                                // Going back to the time placeholder hides the list and keeps the
                                // chosen date.
                                setAdapterConcessions(null);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                        }
                    });
                } else {
                    timesFromTo.clear();
                    spnTime.setAdapter(null);
                }
            } else {
                // The toast appears only when no matching entry was found or its times are
                // missing, and not during a forced rebuild. The stale slot list is cleared either
                // way.
                if (!forceClearSpinner)
                    Utility.showToast(IntensifyApp.getInstance().getContextLocal().getString(R.string.no_concessions));
                if (timesFromTo != null)
                    timesFromTo.clear();
            }
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "fillTimePickerSpinnerAndLoadConcessions error:  ", e);
        }
    }


    /**
     * The delay is measured from now, cut down to whole minutes, until the slot. With the time at
     * 14:07:40 and a 14:15 slot, that is 480000 ms, so the alert appears about 40 seconds after
     * 14:15 itself. Any earlier timer is cancelled first, so only the newest slot is watched.
     */
    private void trackSelectedTime(String selectedDate, String selectedTime) {
        try {
            LocalTime localTimeNow = LocalTime.parse(LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")));
            LocalTime localTimeSelected = LocalTime.parse(selectedTime);
            long millis = localTimeNow.until(localTimeSelected, ChronoUnit.MILLIS);
            if (countDownTimerForSelectedTime != null) countDownTimerForSelectedTime.cancel();
            countDownTimerForSelectedTime = new CountDownTimer(millis, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // Confirming the alert resets the date to its placeholder, clears the list and
                    // rebuilds the slots for the old date with the toast suppressed. Past slots
                    // therefore vanish from the list.
                    DialogManager.getInstance(getActivity()).alertDialog(IntensifyApp.getInstance().getContextLocal().getString(R.string.no_selected_datepicker_not_past), new DialogManager.baseButtonsCallback() {
                        @Override
                        public void positiveClick() {
                            resetCompleteForm();
                            setAdapterConcessions(null);
                            fillTimePickerSpinnerAndLoadConcessions(selectedDate, true);
                        }

                        @Override
                        public void negativeClick() {
                        }
                    });
                }
            }.start();
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "trackSelectedTime error:  ", e);
        }
    }

    /**
     * True only when the chosen work day is earlier than today. The same day counts as not passed;
     * past times on that day are handled by the slot filter and trackSelectedTime. With no matched
     * entry, or on any exception, it returns false.
     */
    private boolean isDatePassed() {
        try {
            LocalDate todayAppDate = LocalDate.parse(LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
            if (foundProperDateObject != null) {
                if (todayAppDate.isAfter(LocalDate.parse(foundProperDateObject.getDate())))
                    return true;
            }
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "isDatePassed error:  ", e);
        }
        return false;
    }

    @Override
    public void hideProgressDialog() {
        // Both indicators are hidden, whichever one showProgressDialog used. The null check covers
        // calls that arrive after unbinding.
        if (loader_bar != null) loader_bar.setVisibility(View.GONE);
        if (mConnectionProgressDialog != null) {
            mConnectionProgressDialog.dismissProgressDialog();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // unbind sets the bound views to null. That is why timer and Glide callbacks check them.
        // The timers and receivers are released here because onCreateView sets them up for each
        // view.
        super.onDestroyView();
        unbinder.unbind();
        if (countDownTimer != null) countDownTimer.cancel();
        if (countDownTimerForSelectedTime != null)
            countDownTimerForSelectedTime.cancel();
        if (locationChangedReceiver != null)
            getActivity().unregisterReceiver(locationChangedReceiver);

        if (cancellationPaymentPurchaseReceiver != null)
            getActivity().unregisterReceiver(cancellationPaymentPurchaseReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Booking mode and separated mode give different toolbar colours. When the location has no
        // concessions, the plain colour is used.
        boolean hasConcessionFlow = Utility.hasActiveConcessionsFromAppParamsByLocation();
        if (hasConcessionFlow)
            ((MainActivity) getActivity()).setToolbarColor(!isSeparatedConcessions, true);
        else
            ((MainActivity) getActivity()).setToolbarColor(false, false);
        // Runs only on the first resume after a pause. The flag is cleared at the end, so a resume
        // caused by a dialog or a configuration change does not repeat the check.
        if (appWasInBackground) {
            if (wasExpiredSession) {
                // Shown once: a later return to the app does not show it or release again.
                wasExpiredSession = false;
                DialogManager.getInstance(getActivity()).dismissShowQuestionDialog();
                LocalCacheData.setFlowPaymentActive(false);
                // Confirming hides the counter and sends a confirmation with approved "0" for the
                // current booking, adding the transaction id only if one is set. Cancelling the
                // alert sends nothing.
                DialogManager.getInstance(getActivity()).alertDialog(getString(R.string.time_expired_details), new DialogManager.baseButtonsCallback() {
                    @Override
                    public void positiveClick() {
                        if (txtConcessionsCounter != null) {
                            txtConcessionsCounter.setVisibility(View.GONE);
                        }
                        BookEventConfirmationRequest bookEventConfirmationRequest = new BookEventConfirmationRequest();
                        if (StorageManager.getInstance().isLoggedIn()) {
                            bookEventConfirmationRequest.setApp_user_id(String.valueOf(StorageManager.getInstance().getUserData().getApp_user_id()));
                        } else {
                            bookEventConfirmationRequest.setApp_user_id("-1");
                        }
                        bookEventConfirmationRequest.setBooking_id(bookedDataLocal.getBookingId());
                        bookEventConfirmationRequest.setApproved("0");
                        if (transactionID != null && !transactionID.isEmpty())
                            bookEventConfirmationRequest.setTransaction_id(transactionID);
                        concessionsFragmentPresenter.bookEventConfirmation(bookEventConfirmationRequest);
                    }

                    @Override
                    public void negativeClick() {
                    }
                });
            }
            appWasInBackground = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Read and cleared by onResume to tell a true return from the first display.
        appWasInBackground = true;
    }

    /**
     * Ticks once a second. Each tick stores the remaining time and shows it as mm:ss. Only the
     * booking branch of setLayoutData calls this method.
     */
    public void runCounter(long timeMillis) {
        try {
            countDownTimer = new CountDownTimer(timeMillis, 1000) {
                long currentTime = 0;

                public void onTick(long millisUntilFinished) {
                    timeCounterLeft = millisUntilFinished;
                    currentTime = millisUntilFinished;
                    // Minutes are taken modulo 60, so the display assumes a limit under an hour.
                    // With 305000 ms left, the display reads 305 s as minutes 5 and seconds 5,
                    // shown as "05:05".
                    int seconds = (int) ((millisUntilFinished / 1000) % 60);
                    int minutes = (int) ((millisUntilFinished / 1000 / 60) % 60);
                    if (txtConcessionsCounter != null)
                        txtConcessionsCounter.setText(twoDigitString(minutes) + ":" + twoDigitString(seconds));
                }

                public void onFinish() {
                    // The expiry flag is set only while the counter view is still bound, so after
                    // onDestroyView nothing is queued for onResume.
                    if (txtConcessionsCounter != null) {
                        txtConcessionsCounter.setText("00:00");
                        wasExpiredSession = true;
                        DialogManager.getInstance(getActivity()).dismissShowQuestionDialog();
                        LocalCacheData.setFlowPaymentActive(false);
                    }
                    // In the foreground, the alert appears at once and the flag is cleared. In the
                    // background, the flag stays set and onResume shows the alert on return.
                    if (!IntensifyApp.getInstance().isAppIsInBackground()) {
                        // Shown now, so onResume has no expired alert left to show.
                        wasExpiredSession = false;
                        DialogManager.getInstance(getActivity()).alertDialog(getString(R.string.time_expired_details), new DialogManager.baseButtonsCallback() {
                            @Override
                            public void positiveClick() {
                                if (txtConcessionsCounter != null) {
                                    txtConcessionsCounter.setVisibility(View.GONE);
                                }
                                BookEventConfirmationRequest bookEventConfirmationRequest = new BookEventConfirmationRequest();
                                // The time spinner is reset before the booking is released, so the
                                // old pickup slot does not remain selected.
                                spnTime.setSelection(0);
                                if (StorageManager.getInstance().isLoggedIn()) {
                                    bookEventConfirmationRequest.setApp_user_id(String.valueOf(StorageManager.getInstance().getUserData().getApp_user_id()));
                                } else {
                                    bookEventConfirmationRequest.setApp_user_id("-1");
                                }
                                bookEventConfirmationRequest.setBooking_id(bookedDataLocal.getBookingId());
                                bookEventConfirmationRequest.setApproved("0");
                                if (transactionID != null && !transactionID.isEmpty())
                                    bookEventConfirmationRequest.setTransaction_id(transactionID);
                                concessionsFragmentPresenter.bookEventConfirmation(bookEventConfirmationRequest);
                            }

                            @Override
                            public void negativeClick() {

                            }
                        });
                    }
                }

                public long getTimePassed() {
                    return currentTime;
                }
            }.start();
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "runCounter error:  ", e);
        }
    }

    /**
     * Pads to two digits: 0 gives "00", 7 gives "07" and 42 gives "42". The zero case also falls
     * under the second check.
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

    @Override
    public void BookEventConfirmationSuccess(BookEventConfirmationResponse bookEventConfirmationResponse) {
        // Nothing runs when the response is null or the fragment has no activity. Logged-in users
        // get their profile refreshed before any dialog is shown.
        if (bookEventConfirmationResponse != null && getActivity() != null) {
            if (StorageManager.getInstance().isLoggedIn()) {
                CommonActionsManager.getInstance().refreshUserProfileData(getActivity());
            }
            if (bookEventConfirmationResponse.getBooking() != null) {
                // When a booking comes back, its details dialog is shown, and closing it pops
                // three back-stack entries in a row.
                DialogManager.getInstance(getActivity()).showBookingDetailsDialog(AppData.BOOKING_DETAILS.PURCHASE, bookEventConfirmationResponse.getBooking(),
                        bookEventConfirmationResponse.getMsg(), new DialogManager.orderDetailsDialogButtons() {
                            @Override
                            public void onClose() {
                                getFragmentManager().popBackStack();
                                getFragmentManager().popBackStack();
                                getFragmentManager().popBackStack();
                            }

                            @Override
                            public void onCancelOrder(Booking booking) {

                            }

                            @Override
                            public void onCancelReservation() {

                            }
                        });
            } else if (bookEventConfirmationResponse.getMsg() != null && !bookEventConfirmationResponse.getMsg().isEmpty()) {

                // A response with only a message shows it, and confirming pops one entry.
                DialogManager.getInstance(getActivity()).alertDialog(bookEventConfirmationResponse.getMsg(), new DialogManager.baseButtonsCallback() {
                    @Override
                    public void positiveClick() {
                        getFragmentManager().popBackStack();
                    }

                    @Override
                    public void negativeClick() {
                    }
                });
            } else {
                // With neither a booking nor a message, a purchase cancellation that is in
                // progress is passed to FragmentSetter. Otherwise the screen pops and the home tab
                // is selected.
                if (LocalCacheData.isCancellationPurchase()) {
                    FragmentSetter.getInstance(getActivity()).handlePaymentCancellation();
                } else {
                    getFragmentManager().popBackStack();
                    ((MainActivity) getActivity()).setBottomMenuButtons(MainActivity.BOTTOM_MENU.HOME);
                }
            }
        }
    }

    @Override
    public void BookEventConfirmationFailure(String errMsg) {
        // This exact server text, ignoring case, means the session is no longer valid, so the user
        // is logged out locally. Any other message is only shown.
        if (errMsg != null && !errMsg.isEmpty()) {
            Utility.showToast(errMsg);
            if (errMsg.equalsIgnoreCase("Error getting user details.")) {
                logoutLocally();
            }
        }
    }

    @Override
    public void getConcessionsSuccess(ConcessionsResponse concessionsResponse) {
        // The pickers are unlocked even when the response or its data is null. Otherwise they
        // would stay locked after the list request made in the time listener.
        if (concessionsResponse != null && concessionsResponse.getData() != null) {
            drinkFoodLabel.setVisibility(View.VISIBLE);
            imgInfoConcessions.setVisibility(View.VISIBLE);
            errorTitle.setVisibility(View.GONE);
            setAdapterConcessions(concessionsResponse.getData());
        }
        spnDate.setEnabled(true);
        spnDate.setClickable(true);
        spnTime.setEnabled(true);
        spnTime.setClickable(true);
    }

    @Override
    public void getConcessionsFailure(String errMsg) {
        // Same unlocking as on success, so a failed list request can be retried by picking another
        // slot.
        if (errMsg != null && !errMsg.isEmpty()) {
            Utility.showToast(errMsg);
            if (errMsg.equalsIgnoreCase("Error getting user details.")) {
                logoutLocally();
            }
        }
        spnDate.setEnabled(true);
        spnDate.setClickable(true);
        spnTime.setEnabled(true);
        spnTime.setClickable(true);
    }

    @Override
    public void orderConcessionsSuccess(ConcessionsOrderResponse concessionsOrderResponse) {
        // The booking id returned by the server replaces any earlier one. onBackPressed and the
        // cancellation paths later release that id.
        bookedDataLocal.setConcessionsData(concessionsOrderResponse.getData());
        bookedDataLocal.setBookingId(concessionsOrderResponse.getBooking_id());

        // Stops the countdown and saves what was left before payment opens, so payment can
        // continue from the same remaining time.
        if (countDownTimer != null)
            countDownTimer.cancel();
        ((MainActivity) getActivity()).enableDisableScreenTouch(true);
        LocalCacheData.getInstance().setRemainCounterValue(timeCounterLeft);
        FragmentSetter.getInstance(getActivity()).setPaymentFragment(bookedDataLocal, true);
    }

    @Override
    public void orderConcessionsFailure(String errMsg) {
        // After a failure the slot spinner is emptied, so proceed is blocked until the user picks
        // the date again. The screen is unlocked and the button restored to full opacity.
        if (errMsg != null && !errMsg.isEmpty()) {
            Utility.showToast(errMsg);
            if (errMsg.equalsIgnoreCase("Error getting user details.")) {
                logoutLocally();
            }
        }
        ((MainActivity) getActivity()).enableDisableScreenTouch(true);
        if (timesFromTo != null)
            timesFromTo.clear();
        spnTime.setAdapter(null);
        proceedBtn.setAlpha(1f);
    }

    @Override
    public void getConcessionPurchaseDetailsSuccess(ConcessionDetailsResponse concessionDetailsResponse, boolean isPlaceOrderClicked) {
        if (concessionDetailsResponse != null && concessionDetailsResponse.getData() != null) {
            // Only the first load, made without a place-order click, creates a fresh BookedData
            // and reads currency, limit and work hours from the response. A later check with true
            // keeps the user's current choices.
            if (!isPlaceOrderClicked) {
                hideProgressDialog();
                bookedDataLocal = new BookedData();
                concessionDetailsDataLocal = concessionDetailsResponse.getData();
                currency = concessionDetailsDataLocal.getCurrency();
                bookedDataLocal.setCurrency(currency);
                bookedDataLocal.setConcessionDetailsData(concessionDetailsDataLocal);
                limitConcessions = concessionDetailsDataLocal.getConcession_limit();
                errorTitle.setVisibility(View.GONE);
                fillDatePickerSpinner();
            }

            // Active concessions let a pending order go out. Inactive ones hide the pickers,
            // button and header and show the error title, but only while the app parameters still
            // list concessions for the location. An order that was refused also clears the
            // concessions flow flag.
            if (Utility.hasActiveConcessionsSeparated(concessionDetailsResponse.getData().getHas_active_concessions())) {
                if (isPlaceOrderClicked) {
                    ((MainActivity) getActivity()).enableDisableScreenTouch(false);
                    concessionsFragmentPresenter.orderConcessions(concessionOrderRequest);
                }
            } else {
                hideProgressDialog();
                if (Utility.hasActiveConcessionsFromAppParamsByLocation()) {
                    errorTitle.setVisibility(View.VISIBLE);
                    timeDatePickerLinear.setVisibility(View.GONE);
                    proceedBtn.setVisibility(View.GONE);
                    headerTitleConcessions.setVisibility(View.GONE);

                    if(isPlaceOrderClicked)
                        LocalCacheData.setFlowConcessionsActive(false);
                }
            }
        }
    }

    @Override
    public void getConcessionPurchaseDetailsFailure(String errMsg) {
        // Same handling as the other failures. The pickers are not locked on this path, so nothing
        // has to be unlocked.
        if (errMsg != null && !errMsg.isEmpty()) {
            Utility.showToast(errMsg);
            if (errMsg.equalsIgnoreCase("Error getting user details.")) {
                logoutLocally();
            }
        }
    }

    /**
     * Does nothing when isLeft() reports true. Otherwise a location change reloads the work hours
     * for the new location and asks the presenter to lay the screen out again.
     */
    public class LocationChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (isLeft()) return;
            if (intent.getAction() != null && intent.getAction().equalsIgnoreCase(
                    "com.retrieversoftware.orionlocationChangedListenerInFrag")) {
                loadConcessionDetails(false);
                concessionsFragmentPresenter.setLayout();
            }
        }
    }


    /**
     * Acts only on its own action and only when the intent carries an extra keyed by TAG. When
     * Utility.isBilletApi() is false, the booking is released with approved "0" after resetting
     * the time spinner. When it is true, only the back stack is popped.
     */
    private class CancellationPaymentPurchaseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra(TAG) && intent.getAction() != null && intent.getAction().equals("broadcastCancellationPaymentPurchase"))
                if (!Utility.isBilletApi()) {
                    BookEventConfirmationRequest bookEventConfirmationRequest = new BookEventConfirmationRequest();
                    if(spnTime != null)
                        spnTime.setSelection(0);
                    if (StorageManager.getInstance().isLoggedIn()) {
                        bookEventConfirmationRequest.setApp_user_id(String.valueOf(StorageManager.getInstance().getUserData().getApp_user_id()));
                    } else {
                        bookEventConfirmationRequest.setApp_user_id("-1");
                    }
                    bookEventConfirmationRequest.setBooking_id(bookedDataLocal.getBookingId());
                    bookEventConfirmationRequest.setApproved("0");
                    if (transactionID != null && !transactionID.isEmpty())
                        bookEventConfirmationRequest.setTransaction_id(transactionID);
                    concessionsFragmentPresenter.bookEventConfirmation(bookEventConfirmationRequest);

                } else {
                    getFragmentManager().popBackStack();
                }

        }
    }

    /**
     * If a booking id exists, the booking is released with approved "0" and the payment flow is
     * marked inactive. With no id, nothing is sent. The screen is always popped, and true reports
     * the press as handled.
     */
    @Override
    public boolean onBackPressed() {
        if (bookedDataLocal != null && bookedDataLocal.getBookingId() != null) {
            BookEventConfirmationRequest bookEventConfirmationRequest = new BookEventConfirmationRequest();
            if (StorageManager.getInstance().isLoggedIn()) {
                bookEventConfirmationRequest.setApp_user_id(String.valueOf(StorageManager.getInstance().getUserData().getApp_user_id()));
            } else {
                bookEventConfirmationRequest.setApp_user_id("-1");
            }
            bookEventConfirmationRequest.setBooking_id(bookedDataLocal.getBookingId());
            bookEventConfirmationRequest.setApproved("0");
            concessionsFragmentPresenter.bookEventConfirmation(bookEventConfirmationRequest);
            LocalCacheData.setFlowPaymentActive(false);
        }
        // At once: a release answer handled before a queued pop would pop a second screen.
        getFragmentManager().popBackStackImmediate();
        return true;
    }
}
