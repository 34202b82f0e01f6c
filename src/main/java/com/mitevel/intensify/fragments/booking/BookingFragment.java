/*
 * Runs one event's booking screen: it loads the event's halls, lets the user pick ticket
 * quantities in a non-numbered hall or seats on a drawn numbered hall, and sends the choice as a
 * booking request. getHallDetailsSuccess opens the first hall; a numbered hall then asks for its
 * layout, which drawHall turns into seat checkboxes whose taps selectSeat records in selectedSeats
 * by seat id. When a chosen seat offers several ticket types, Next opens a per-seat ticket list
 * where group tickets tie seats together by relation id. clickProceedPayment builds the request,
 * and its success or failure callback moves on or resets and reloads.
 */
package com.mitevel.intensify.fragments.booking;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.flexbox.FlexboxLayout;
import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.activity.main.MainActivity;
import com.mitevel.intensify.cache.LocalCacheData;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.fragments.base.RootFragment;
import com.mitevel.intensify.fragments.handler.FragmentSetter;
import com.mitevel.intensify.fragments.payment.PaymentFragmentPresenter;
import com.mitevel.intensify.managers.ActionBarManager;
import com.mitevel.intensify.managers.CommonActionsManager;
import com.mitevel.intensify.managers.DialogManager;
import com.mitevel.intensify.managers.PhoneManager;
import com.mitevel.intensify.managers.ProgressBarManager;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.booking.BookedData;
import com.mitevel.intensify.model.booking.POSserviceRequest;
import com.mitevel.intensify.model.hall.Hall;
import com.mitevel.intensify.model.hall.HallDetailsResponse;
import com.mitevel.intensify.model.hall.HallLayoutResponse;
import com.mitevel.intensify.model.hall.POSseat;
import com.mitevel.intensify.model.hall.Row;
import com.mitevel.intensify.model.hall.Seat;
import com.mitevel.intensify.model.hall.Section;
import com.mitevel.intensify.model.hall.Stage;
import com.mitevel.intensify.model.hall.TicketCollection;
import com.mitevel.intensify.model.repertoire.Event;
import com.mitevel.intensify.model.repertoire.Repertoire;
import com.mitevel.intensify.model.repertoire.RepertoireLang;
import com.mitevel.intensify.utils.LogUtil;
import com.mitevel.intensify.utils.Utility;
import com.mitevel.intensify.utils.ZoomView;


import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

import jp.wasabeef.blurry.Blurry;

/**
 * Works as BookingFragmentPresenter.View: onCreateView builds the presenter with this fragment,
 * and the overridden success and failure methods are where hall, layout and booking results come
 * back. Selection state lives in instance fields, while the event, repertoire and totalAmount are
 * static.
 */
public class BookingFragment
        extends RootFragment
        implements BookingFragmentPresenter.View {

    public final static String TAG = BookingFragment.class.getSimpleName();
    /**
     * Filled by newInstance and read by setLayoutData, handleHalls and the payment path; being
     * static, they hold whatever the latest newInstance call stored, for every instance of this
     * fragment.
     */
    private static Event eventClickedLocal;
    private static int repertoireId;
    private static Repertoire repertoireLocal;
    /**
     * Running total of price plus tax over main-in-group and single seats, rebuilt from zero in
     * the ticket spinner callback each time a seat's ticket code changes; public and static, so
     * other classes can read it without a fragment reference.
     */
    public static float totalAmount;
    private final RelativeLayout relativeLayoutFee = null;
    /**
     * Non-numbered quantities keyed by ticket name; setNonNumeredTicketsListAdapter copies these
     * amounts back onto a hall's tickets with the same names, so a choice survives switching
     * sections. LinkedHashMap keeps insertion order.
     */
    private final LinkedHashMap<String, TicketCollection> selectedTickets = new LinkedHashMap<>();
    /**
     * Selected seats keyed by seat id as a Long; drawHall and selectSeat cast the int seat id to
     * long before lookups, because an Integer key never equals a stored Long key. The values are
     * the same POSseat objects the ticket list and bookedData later work on.
     */
    public HashMap<Long, POSseat> selectedSeats = new HashMap<>();
    /**
     * Carries the booking to the next fragment: hall, event, repertoire, the selected seats map,
     * ticket count, picture and, after success, the booking id. Its selected tickets map holds the
     * non-numbered quantities of the current section only.
     */
    public BookedData bookedData = new BookedData();
    /**
     * Totals of points, tax and fee next to totalAmount; the InitValue copies are zeroed and
     * summed alongside them in the spinner callback through calculateInitTotalValues.
     */
    float totalPointsAmount = 0;
    float totalTax = 0;
    float totalFee = 0;
    float totalAmountInitValue = 0;
    float totalPointsAmountInitValue = 0;
    float totalTaxInitValue = 0;
    float totalFeeInitValue = 0;
    /**
     * Views injected by ButterKnife.bind in onCreateView and released by unbinder in
     * onDestroyView; after unbinding the fields no longer point at views, which is why the image
     * callback checks eventImageBooking for null.
     */
    @BindView(R.id.non_numbered_list)
    RecyclerView non_numbered_list;
    @BindView(R.id.hallLayout)
    RelativeLayout hallLayout;
    @BindView(R.id.date)
    TextView date;
    @BindView(R.id.time)
    TextView time;
    @BindView(R.id.venueName)
    TextView venueName;
    @BindView(R.id.loader_bar)
    ProgressBar loader_bar;
    @BindView(R.id.hall_non_numered_layout)
    LinearLayout hall_non_numered_layout;
    @BindView(R.id.hall_numered_layout)
    LinearLayout hall_numered_layout;
    @BindView(R.id.unavailableSeatTxt)
    TextView unavailableSeatTxt;
    @BindView(R.id.quantityTitleLayout)
    RelativeLayout quantityTitleLayout;
    @BindView(R.id.tvQuantity)
    TextView tvQuantity;
    @BindView(R.id.tvAvailableSeats)
    TextView tvAvailableSeats;
    @BindView(R.id.screenTitleLayout)
    LinearLayout screenTitleLayout;
    @BindView(R.id.legendLinear)
    LinearLayout legendLinear;
    @BindView(R.id.screenTitleTxt)
    TextView screenTitleTxt;
    @BindView(R.id.tvEventTitle)
    TextView tvEventTitle;
    @BindView(R.id.tvEventDetails)
    TextView tvEventDetails;
    @BindView(R.id.tvEventRestrictions)
    TextView tvEventRestrictions;
    @BindView(R.id.section_layout)
    LinearLayout section_layout;
    @BindView(R.id.spSection)
    Spinner spSection;
    @BindView(R.id.btnCancel)
    TextView btnCancel;
    @BindView(R.id.btnNext)
    TextView btnNext;
    @BindView(R.id.btnProceedPayment)
    TextView btnProceedPayment;
    @BindView(R.id.eventImageBooking)
    ImageView eventImageBooking;
    @BindView(R.id.ticketSelectionLayout)
    LinearLayout ticketSelectionLayout;
    @BindView(R.id.cancelLinearLayout)
    LinearLayout cancelLinearLayout;
    @BindView(R.id.ticketsSelectList)
    RecyclerView ticketsSelectList;
    @BindView(R.id.scroll_main)
    ScrollView scroll_main;
    @BindView(R.id.legendRelative)
    RelativeLayout legendRelative;
    @BindView(R.id.eventDesc)
    LinearLayout eventDesc;
    @BindView(R.id.hallScroll)
    ZoomView hallScroll;
    @BindView(R.id.nonNumeredTvQuantity)
    TextView nonNumeredTvQuantity;
    @BindView(R.id.priceTxt)
    TextView priceTxt;
    @BindView(R.id.legendBtn)
    ImageButton legendBtn;
    @BindView(R.id.seatSelectSpecification)
    TableLayout seatSelectSpecification;
    @BindView(R.id.seatLegend)
    FlexboxLayout seatLegend;
    /**
     * Created in setLayoutData; until then it is null, which is why showProgressDialog and
     * hideProgressDialog check it.
     */
    private ProgressBarManager mConnectionProgressDialog;
    private LinearLayoutManager bookingFragmentNonNumeredLayout;
    private BookingFragmentNonNumeredListAdapter bookingFragmentNonNumeredListAdapter;
    private NumeredListTicketsAdapter numeredListTicketsAdapter;
    private LinearLayoutManager numeredListTicketsLayoutManager;
    private Unbinder unbinder;
    private BookingFragmentPresenter bookingFragmentPresenter;
    /**
     * Current ticket count, later sent as the request amount: for a non-numbered hall the sum of
     * amount times package qty over the ticket types, for a numbered hall the size of
     * selectedSeats.
     */
    private int ticketNum = 0;
    /**
     * Last hall list and hall layout from the presenter; hallDetails indexes into the first, while
     * drawHall and selectSeat read seats and availability from the second.
     */
    private HallDetailsResponse hallDetailsResponseLocal;
    private HallLayoutResponse hallLayoutResponseLocal;
    /**
     * Hall or section currently shown; its numbered flag decides which path Next, failure handling
     * and payment take, and its ticket_limit caps seat selection.
     */
    private Hall hallSelected;
    /**
     * System inflater used by drawHall to create one checkbox per seat.
     */
    private LayoutInflater layoutInflate;
    /**
     * Root view kept so selectSeat can find a related seat's checkbox by seat id, since drawHall
     * gives each checkbox its seat id as view id.
     */
    private View fragmentView;
    /**
     * Section labels in hall order, so a spinner position equals the index of that hall in the
     * list.
     */
    private List<String> sectionsList;
    private RepertoireLang repertoireLang;
    private TextView txtFeeValue;
    private AppData.PAYMETHOD selectedPayMethod;
    /**
     * Shared by the general-admission and assigned-seat notices, so whichever is shown first stops
     * both from showing again during this instance's life.
     */
    private boolean isSaleAsDialogAlreadyShown = false;
    /**
     * List behind the ticket selection screen, copied from the adapter's list; it holds the same
     * POSseat objects as selectedSeats, so relation and main flags set through either are seen by
     * both.
     */
    private List<POSseat> posSeatListSelectedOriginal = null;
    /**
     * Every seat checkbox drawn by drawHall, each tagged 1 when selectable and 0 otherwise; null
     * until the first draw.
     */
    private List<CheckBox> seatCheckBoxList = null;

    public BookingFragment() {

    }

    /**
     * Stores the event, repertoire id and repertoire in the static fields and returns a fragment
     * with an empty Bundle; no argument travels in the Bundle.
     */
    public static BookingFragment newInstance(Event eventClicked, int repId, Repertoire repertoire) {
        BookingFragment bookingFragment = new BookingFragment();
        bookingFragment.setArguments(new Bundle());
        eventClickedLocal = eventClicked;
        repertoireId = repId;
        repertoireLocal = repertoire;
        return bookingFragment;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_booking_event, container, false);
        // Binds the annotated views; the returned Unbinder is released in onDestroyView.
        unbinder = ButterKnife.bind(this, view);
        bookingFragmentPresenter = new BookingFragmentPresenter(this);
        // Inflater kept for drawHall, which inflates seat checkboxes long after onCreateView
        // returns.
        layoutInflate = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Zeroes the remain counter in LocalCacheData at the start of each booking screen.
        LocalCacheData.getInstance().setRemainCounterValue(0);
        
        // The selection maps are instance fields and outlive a destroyed view, so a rebuilt view
        // starts with no seats, tickets or checkboxes carried over.
        resetSelectedSeats();

        bookingFragmentPresenter.setLayout();
        // Raises the inline loader above the views sharing its parent so it stays visible while
        // halls load.
        loader_bar.bringToFront();
        setHasOptionsMenu(true);
        fragmentView = view;

        // A logged-in user whose pos_identity is still 0 triggers a connection through
        // MainActivity; guests and users with an identity skip it.
        if (StorageManager.getInstance().isLoggedIn()) {
            if (StorageManager.getInstance().getUserData().getPos_identity() == 0) {
                // connect to pos
                ((MainActivity) getActivity()).connectToPOS(true);
            }
        }
        // receiver
        refreshPointsReceiver = new RefreshPointsReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.retrieversoftware.orionrefreshPointsListenerInFrag");
        getActivity().registerReceiver(refreshPointsReceiver, intentFilter);

        // Profile data is refreshed for logged-in users only.
        if (StorageManager.getInstance().isLoggedIn()) {
            CommonActionsManager.getInstance().refreshUserProfileData(this.getActivity());
        }

        // actionbar
        ActionBarManager.getInstance(getActivity()).setHome();
        return view;
    }

    /**
     * Clears the count, seat map, ticket map and checkbox list; the null checks matter for
     * seatCheckBoxList, which stays null until drawHall first runs, and for the public
     * selectedSeats.
     */
    private void resetSelectedSeats() {

        ticketNum = 0;

        if (selectedSeats != null)
            selectedSeats.clear();
        if (selectedTickets != null)
            selectedTickets.clear();
        if (seatCheckBoxList != null)
            seatCheckBoxList.clear();
    }

    /**
     * Undoes the ticket list's choices on each selected seat: spinner back to 0, no group
     * collection, not main, no relation, and the ticket code restored to the default recorded in
     * selectSeat. Any exception is logged and swallowed.
     */
    private void resetSelectedTicketType() {

        try {

            if (selectedSeats != null) {
                for (Map.Entry<Long, POSseat> entry : selectedSeats.entrySet()) {

                    entry.getValue().setSelectedSpinnerPosition(0);
                    entry.getValue().setSelectedTicketCollectionForGroup(null);
                    entry.getValue().setMainInGroup(false);
                    entry.getValue().setRelationId(0);
                    entry.getValue().setTicket_code(entry.getValue().getDefaultOriginalTicketCode());
                }
            }

        } catch (Exception ex) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext())
                    .add(2, TAG, "resetSelectedTicketType ", ex);
        }
    }

    /**
     * Hides the location and search actions on this screen; a null menu is ignored.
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
     * Only the loss of connection reacts, with the no-internet dialog; regaining it does nothing
     * here.
     */
    @Override
    protected void onNetworkStateChanged(boolean isConnected) {

        if (!isConnected) {
            DialogManager.getInstance(getActivity()).noInternetDialog();
        }
    }

    /**
     * Fills the screen once views and presenter exist: sets up the non-numbered list, starts the
     * hall request, records event and repertoire in bookedData, shows title, details, localized
     * date and time, loads the blurred header image, and wires Next and the legend. Any exception
     * is logged and the rest of the setup is skipped.
     */
    @Override
    public void setLayoutData() {

        try {

            bookingFragmentNonNumeredLayout = new LinearLayoutManager(getActivity());
            non_numbered_list.setHasFixedSize(true);
            non_numbered_list.setLayoutManager(bookingFragmentNonNumeredLayout);
            // Starts the hall request; the result arrives in getHallDetailsSuccess or
            // getHallDetailsFailure, which choose the hall and the layout to show.
            handleHalls();

            bookedData.setSelectedRepertoire(repertoireLocal);
            bookedData.setEventId(eventClickedLocal.getEvent_id());
            bookedData.setEventClicked(eventClickedLocal);
            // The title always comes from the English entry of the repertoire.
            repertoireLang = repertoireLocal.getRepertoireLang("en");
            mConnectionProgressDialog = new ProgressBarManager(getActivity());

            // Server dates arrive as yyyy-MM-dd and times as HH:mm:ss; both are parsed with these
            // and reformatted in the phone's chosen format, with the short date format when
            // Utility.isSNPClient() is true.
            DateFormat dateSdf = new SimpleDateFormat("yyyy-MM-dd", Utility.getCurrentLocale());
            DateFormat showDateFormat = null;
            if (Utility.isSNPClient()) {
                // show the short date format
                showDateFormat = new SimpleDateFormat(PhoneManager.getPhoneDateShortFormat(getActivity()), Utility.getCurrentLocale());
            } else {
                showDateFormat = new SimpleDateFormat(PhoneManager.getPhoneDateFormat(getActivity()), Utility.getCurrentLocale());
            }
            DateFormat timeDf = new SimpleDateFormat("HH:mm:ss", Utility.getCurrentLocale());
            DateFormat showTimeFormat = new SimpleDateFormat(PhoneManager.getPhoneTimeFormat(getActivity()), Utility.getCurrentLocale());

            tvEventTitle.setText(repertoireLang.getEvent_title());
            Event event = eventClickedLocal;

            if (event != null) {
                // Details and restrictions become visible only when non-empty; otherwise they keep
                // the layout's visibility.
                if (!event.getDetails().isEmpty()) {

                    tvEventDetails.setText(event.getDetails());
                    tvEventDetails.setVisibility(View.VISIBLE);
                }
                if (!event.getRestrictions().isEmpty()) {

                    tvEventRestrictions.setText(event.getRestrictions());
                    tvEventRestrictions.setVisibility(View.VISIBLE);
                }
                // If either string fails to parse, both date and time are blanked so a half-filled
                // line never shows.
                try {
                    date.setText(showDateFormat.format(dateSdf.parse(event.getEvent_date())));
                    time.setText(showTimeFormat.format(timeDf.parse(event.getEvent_time())));
                } catch (ParseException ex) {

                    date.setText("");
                    time.setText("");
                }
                // The venue line is the localized label followed by the venue name.
                venueName.setText(getString(R.string.venue) + " " + event.getVenue_name());
            }
            // display image
             Glide.with(getActivity().getApplicationContext())
                    .asBitmap()
                    .load(IntensifyApp.getInstance().getContextLocal().getString(R.string.url_root) + "img/repertoire/" + repertoireLocal.getPicture_2())
                    .placeholder(R.drawable.placeholder_horizontal)
                     .into(new SimpleTarget<Bitmap>() {

                         @Override
                         public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                             Bitmap bitmap = resource;

                             double width = resource.getWidth();
                             double height = resource.getHeight();
                             if (width > height) {
                                 // landscape
                                 if (eventImageBooking != null)
                                     eventImageBooking.setScaleType(ImageView.ScaleType.CENTER_CROP);
                             } else if (height > width) {
                                 // portrait
                                 bitmap = Bitmap.createScaledBitmap(resource, 800, 1000, true);
                                 if (eventImageBooking != null)
                                     eventImageBooking.setScaleType(ImageView.ScaleType.CENTER_CROP);
                             }
                             // Blurry samples the bitmap down by a factor of 3 before blurring it
                             // into the header view.
                             if (eventImageBooking != null)
                                 Blurry.with(getActivity()).sampling(3).from(bitmap).into(eventImageBooking);
                         }
                     });


            // Next is dispatched by its current label: the proceed-with-payment label submits
            // directly; the proceed label sends numbered halls through clickNextButton and all
            // others straight to clickProceedPayment; any other label does nothing. drawHall,
            // clickNextButton and the check at the end of this method set the label.
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (btnNext.getText().toString().equals(getString(R.string.proceed_with_payment))) {
                        clickProceedPayment();
                    } else if (btnNext.getText().toString().equals(getString(R.string.proceed))) {
                        if (hallSelected.getNumbered() == AppData.NUMERED_HALL) {
                            clickNextButton();
                        } else {

                            clickProceedPayment();
                        }
                    }

                }
            });


            // The legend button shows only when Utility.isBilletApi() is false; otherwise it is
            // hidden and gets no listener.
            if (!Utility.isBilletApi()) {
                legendBtn.setVisibility(View.VISIBLE);
                // show a dialog with legend for available or disabled seats
                legendBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        showLegendDialog();
                    }
                });
            } else {
                legendBtn.setVisibility(View.GONE);
            }

            
            // Drops the tint so the unavailable-seat legend entry shows the plain seat drawable
            // below its text.
            unavailableSeatTxt.setBackgroundTintList(null);
            unavailableSeatTxt.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
                    getResources().getDrawable(R.drawable.seat));

            // With no hall chosen yet, Next reads proceed, so a tap after halls load takes the
            // proceed branch.
            if (hallSelected == null) {
                btnNext.setText(IntensifyApp.getInstance().getContextLocal().getString(R.string.proceed));
            }

        } catch (Exception ex) {

            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext())
                    .add(2, TAG, "setLayoutData ", ex);
        }
    }

    /**
     * Requests hall details for the clicked event id whether the user is a guest or logged in; the
     * answer comes back through the hall details callbacks.
     */
    private void handleHalls() {

        if (LocalCacheData.getInstance().isGuestMode()) {
            bookingFragmentPresenter.getHallDetails(eventClickedLocal.getEvent_id());
        } else {
            if (StorageManager.getInstance().getUserData().getPos_identity() == 0) {
                bookingFragmentPresenter.getHallDetails(eventClickedLocal.getEvent_id());
            } else {
                bookingFragmentPresenter.getHallDetails(eventClickedLocal.getEvent_id());
            }
        }
    }

    /**
     * A null or empty message means a quiet load and shows the inline bar; a text shows the
     * dialog, and only once setLayoutData has created it.
     */
    @Override
    public void showProgressDialog(String message) {

        if (message == null || message.isEmpty()) {

            loader_bar.setVisibility(View.VISIBLE);
        } else {

            if (mConnectionProgressDialog != null)
                mConnectionProgressDialog.displayProgressDialogMessage(message);
        }
    }

    /**
     * Hides both indicators, since either one may be showing.
     */
    @Override
    public void hideProgressDialog() {

        loader_bar.setVisibility(View.GONE);
        if (mConnectionProgressDialog != null)
            mConnectionProgressDialog.dismissProgressDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Releases the ButterKnife bindings; callbacks that run later, such as the image load, have to
     * cope with unbound views.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    /**
     * Restores the home action bar, toolbar colours and title each time the screen returns to the
     * front; the title is the selected location name, or the app name when none is stored.
     */
    @Override
    public void onResume() {
        super.onResume();
        // actionbar
        ActionBarManager.getInstance(getActivity()).setHome();
        ((MainActivity) getActivity()).setToolbarColor(true, true);
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setTitleToolbar(StorageManager.getInstance().getSelectedLocation() != null ?
                    StorageManager.getInstance().getSelectedLocation().getLocation_name() : getString(R.string.app_name), false);
        }
    }

    /**
     * Clears the in-progress flag raised in clickProceedPayment, re-enables Cancel and stores the
     * booking id before moving on. Concessions open only when they are enabled, the hall has
     * active ones, and the user is logged in or a guest; every other case goes to payment with
     * false as second argument.
     */
    @Override
    public void createBookingEventSuccess(String bookingId, String remain) {

        PaymentFragmentPresenter.isBookingEventConfirmationProgress = false;
        btnCancel.setClickable(true);
        btnCancel.setEnabled(true);
        bookedData.setBookingId(bookingId);

        if (Utility.isConcessionsEnabled() && Utility.hasActiveConcessions(hallSelected)) {
            isSeparatedConcessions = false;

            if (StorageManager.getInstance().isLoggedIn() || LocalCacheData.getInstance().isGuestMode()) {
                FragmentSetter.getInstance(getActivity()).setConcessionsFragment(bookedData);
            } else {
                FragmentSetter.getInstance(getActivity()).setPaymentFragment(bookedData, false);
            }
        } else {
            isSeparatedConcessions = false;
            FragmentSetter.getInstance(getActivity()).setPaymentFragment(bookedData, false);
        }
    }

    /**
     * Clears the in-progress flag first. The two seat-conflict texts, matched ignoring case, undo
     * the whole selection and reload the halls so taken seats appear with their new status; the
     * user-details error logs out; other texts only show a toast. A null or empty message skips
     * this part. The button, spinner and seat re-enabling below then runs for every failure.
     */
    @Override
    public void createBookingEventFailure(String message) {

        PaymentFragmentPresenter.isBookingEventConfirmationProgress = false;

        if (message != null && !message.isEmpty()) {

            if (message.equalsIgnoreCase("Seat has already been selected.") ||
                    message.equalsIgnoreCase("Seat is unavailable.")) {

                LocalCacheData.getInstance().setBookingConfirmed(true);
                
                // Dropping the adapter turns enableDisableSpinners into a no-op for the discarded
                // ticket list.
                numeredListTicketsAdapter = null;
                
                ticketSelectionLayout.setVisibility(View.GONE);
                cancelLinearLayout.setVisibility(View.GONE);

                hall_numered_layout.setEnabled(true);
                hall_numered_layout.setClickable(true);
                hall_numered_layout.setAlpha(1.0f);

                hallLayout.setEnabled(true);
                hallLayout.setClickable(true);
                hallLayout.setAlpha(1.0f);

                btnCancel.setClickable(true);
                btnCancel.setEnabled(true);

                btnNext.setClickable(true);
                btnNext.setEnabled(true);
                btnNext.setAlpha(1.0f);

                btnProceedPayment.setClickable(false);
                btnProceedPayment.setEnabled(false);
                btnProceedPayment.setAlpha(0.5f);

                resetSelectedSeats();

                Utility.showToast(message);

                // Fetches hall details again, which reopens the first hall through
                // getHallDetailsSuccess and hallDetails.
                handleHalls();
                
            } else if (message.equalsIgnoreCase("Error getting user details.")) {
                logoutLocally();
            } else {

                Utility.showToast(message);
            }
        }

        // Common tail: Cancel, payment, legend and Next become usable again, whatever branch ran
        // above.
        btnCancel.setClickable(true);
        btnCancel.setEnabled(true);

        btnProceedPayment.setClickable(true);
        btnProceedPayment.setEnabled(true);
        btnProceedPayment.setAlpha(1.0f);
        
        legendBtn.setClickable(true);
        legendBtn.setEnabled(true);

        btnNext.setClickable(true);
        btnNext.setEnabled(true);
        btnNext.setAlpha(1.0f);

        // Re-enables the ticket spinners of the numbered list or the amount spinners of the
        // non-numbered list; either call does nothing when its adapter is gone.
        if (hallSelected.getNumbered() == AppData.NUMERED_HALL) {
            enableDisableSpinners(true);
        } else {

            enableDisableSpinnersNonNumered(true);
        }

        // Seats tagged 1 become tappable again; the rest stay disabled.
        enableDisableSeatsHall(true);
    }

    /**
     * Ignores a null response or hall list. More than one hall shows the section spinner; the
     * first hall is opened either way.
     */
    @Override
    public void getHallDetailsSuccess(HallDetailsResponse hallDetailsResponse) {

        if (hallDetailsResponse != null) {
            if (hallDetailsResponse.getHall() != null) {
                hallDetailsResponseLocal = hallDetailsResponse;

                if (hallDetailsResponseLocal.getHall().size() > 1) {
                    section_layout.setVisibility(View.VISIBLE);
                    populateHallSectionSpinner(hallDetailsResponseLocal.getHall());
                } else {
                    section_layout.setVisibility(View.GONE);
                }
                hallDetails(0);
            }
        }
    }

    /**
     * Toasts the message, then logs out on the user-details error or leaves the screen by popping
     * the back stack otherwise; a null or empty message leaves the screen as it is.
     */
    @Override
    public void getHallDetailsFailure(String message) {

        if (message != null && !message.isEmpty()) {

            Utility.showToast(message);
            if (message.equalsIgnoreCase("Error getting user details.")) {
                logoutLocally();
            } else {
                getFragmentManager().popBackStack();
            }
        }
    }

    /**
     * Caches the layout, shows the available count, draws the seats, and shows the assigned-seat
     * notice when the app parameter has non-blank text and no notice was shown yet.
     */
    @Override
    public void getHallLayoutSuccess(HallLayoutResponse hallLayoutResponse) {

        if (hallLayoutResponse != null) {
            hallLayoutResponseLocal = hallLayoutResponse;
            handleAvailableSeatsShow(hallLayoutResponseLocal.getHall().getAvailable_seats());

            drawHall();

            String uiMessage = Utility.getAppParamsText(AppData.APP_PARAM_NAMES.SALE_AS_TEXT.value());
            if (uiMessage != null && !uiMessage.trim().isEmpty() && !isSaleAsDialogAlreadyShown) {
                DialogManager.getInstance(getActivity()).alertDialog(uiMessage, null);
                isSaleAsDialogAlreadyShown = true;
            }
        }
    }

    /**
     * Toasts the message and logs out on the user-details error; the previous layout, if any,
     * stays on screen.
     */
    @Override
    public void getHallLayoutFailure(String message) {

        if (message != null && !message.isEmpty()) {

            Utility.showToast(message);
            if (message.equalsIgnoreCase("Error getting user details.")) {
                logoutLocally();
            }
        }
    }

    /**
     * Negative counts leave the label unchanged and do not show it. Callers pass availability
     * minus the current selection, so 50 available with 3 selected shows 47.
     */
    private void handleAvailableSeatsShow(int availableSeats) {
        if (availableSeats >= 0) {
                tvAvailableSeats.setText(IntensifyApp.getInstance().getContextLocal().getString(R.string.available_seats) + " " + availableSeats);
                tvAvailableSeats.setVisibility(View.VISIBLE);
        }
    }
    
    
    /**
     * Opens the hall at pos. A non-numbered hall shows its quantity list at once and the
     * general-admission notice once; a numbered hall clears the non-numbered tickets and requests
     * its layout, which getHallLayoutSuccess draws later. An empty hall list does nothing.
     */
    private void hallDetails(int pos) {

        if (!hallDetailsResponseLocal.getHall().isEmpty()) {
            if (hallDetailsResponseLocal.getHall().get(pos).getNumbered() == AppData.NON_NUMERED_HALL) { //non numbered

                // The adapter is built before hallSelected changes, so it works only from the hall
                // passed in.
                setNonNumeredTicketsListAdapter(hallDetailsResponseLocal.getHall().get(pos));
                hallSelected = hallDetailsResponseLocal.getHall().get(pos);
                bookedData.setSelectedHall(hallSelected);

                tvQuantity.setVisibility(View.VISIBLE);
                hall_non_numered_layout.setVisibility(View.VISIBLE);
                hall_numered_layout.setVisibility(View.GONE);
                quantityTitleLayout.setVisibility(View.GONE);
                screenTitleLayout.setVisibility(View.GONE);
                legendLinear.setVisibility(View.GONE);
                btnNext.setVisibility(View.VISIBLE);
                hideProgressDialog();
                String uiMessage = Utility.getAppParamsText(AppData.APP_PARAM_NAMES.SALE_GA_TEXT.value());
                if (uiMessage != null && !uiMessage.trim().isEmpty() && !isSaleAsDialogAlreadyShown) {
                    DialogManager.getInstance(getActivity()).alertDialog(uiMessage, null);
                    isSaleAsDialogAlreadyShown = true;
                }

            } else {

                // Numbered: the tickets picked in a non-numbered section are not this section's.
                hall_non_numered_layout.setVisibility(View.GONE);
                bookedData.getSelectedTickets().clear();
                hallSelected = hallDetailsResponseLocal.getHall().get(pos);
                bookedData.setSelectedHall(hallSelected);
                // Requests the layout for this hall's section group id; drawing waits for
                // getHallLayoutSuccess.
                bookingFragmentPresenter
                        .getHallLayout(eventClickedLocal.getEvent_id(),
                                hallSelected.getSection_group_id());

                hall_numered_layout.setVisibility(View.VISIBLE);
                quantityTitleLayout.setVisibility(View.VISIBLE);
                screenTitleLayout.setVisibility(View.VISIBLE);
                legendLinear.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fills the section spinner with each hall's label in list order and opens a hall on
     * selection. setSelection(0, false) runs before the listener is attached.
     */
    private void populateHallSectionSpinner(List<Hall> halls) {

        try {

            if (!halls.isEmpty()) {

                sectionsList = new ArrayList<>();
                for (Hall hall : halls) {
                    sectionsList.add(hall.getSection_group_label());
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                        R.layout.spinner_item, sectionsList);

                spSection.setAdapter(adapter);
                spSection.setSelection(0, false);
                spSection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The label is matched ignoring case and the loop stops at the first hall
                        // with that label, but hallDetails then reopens by spinner position. With
                        // two halls labelled the same, picking the second sets hallSelected to the
                        // first and hallDetails replaces it with the second, so the position
                        // decides.
                        String selectedSection = (String) parent.getItemAtPosition(position);

                        for (Hall hall : halls) {

                            if (selectedSection.equalsIgnoreCase(hall.getSection_group_label())) {

                                hallSelected = hall;
                                hallDetails(position);
                                break;
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }
        } catch (Exception ex) {

            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext())
                    .add(2, TAG, "populateHallSectionSpinner ", ex);
        }
    }

    /**
     * Builds the quantity list for a non-numbered hall. bookedData's ticket map is emptied first,
     * then refilled with this hall's tickets whose names appear in selectedTickets, each taking
     * its remembered amount. Example: a remembered amount of 2 on a type with qty "4" adds 8 to
     * the total. A hall with no tickets gets no list and its counter label is left as it was.
     */
    private void setNonNumeredTicketsListAdapter(Hall hall) {

        try {
            
            bookedData.getSelectedTickets().clear();

            if (hall.getTickets() != null && !hall.getTickets().isEmpty()) {
                int totalTickets = 0;

                if (selectedTickets != null && !selectedTickets.isEmpty()) {
                    // fill tickets amount
                    for (TicketCollection eachCollection : hall.getTickets()) {
                        if (selectedTickets.containsKey(eachCollection.getName())) {
                            eachCollection.setAmount(selectedTickets.get(eachCollection.getName()).getAmount());
                            totalTickets += eachCollection.getAmount() * Integer.parseInt(eachCollection.getQty());
                            bookedData.getSelectedTickets().put(eachCollection.getName(), eachCollection);
                        }
                    }
                    ticketNum = totalTickets;
                    nonNumeredTvQuantity.setText(getString(R.string.ticket_selected) + " " + totalTickets);
                } else {
                    nonNumeredTvQuantity.setText(getString(R.string.ticket_selected) + " " + 0);
                }

                bookingFragmentNonNumeredListAdapter = new BookingFragmentNonNumeredListAdapter
                        (hall.getCurrency(), hall.getTickets(), hall.getTicket_limit(), getActivity(),
                                amountTicketSelected ->
                                {
                                    // Runs when the user changes an amount: records the collection
                                    // in both maps by name, then recounts ticketNum over every
                                    // adapter item as amount times qty, so types with amount 0 add
                                    // nothing.
                                    bookedData.getSelectedTickets().put(amountTicketSelected.getName(), amountTicketSelected);
                                    selectedTickets.put(amountTicketSelected.getName(), amountTicketSelected);
                                    ticketNum = 0;

                                    for (TicketCollection ticket : bookingFragmentNonNumeredListAdapter.getItems()) {
                                        ticketNum = ticketNum + (ticket.getAmount() * Integer.parseInt(ticket.getQty()));
                                    }
                                    nonNumeredTvQuantity.setText(getString(R.string.ticket_selected) + " " + ticketNum);
                                });

                non_numbered_list.setAdapter(bookingFragmentNonNumeredListAdapter);
                hall_non_numered_layout.setVisibility(View.VISIBLE);
            }

        } catch (Exception ex) {

            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext())
                    .add(2, TAG, "setNonNumeredTicketsListAdapter ", ex);
        }
    }

    /**
     * Next for a numbered hall. No seats shows a toast. If any selected seat has more than one
     * ticket type, the per-seat ticket list opens and the hall is locked; otherwise the seats are
     * locked and the booking is sent at once. Non-numbered halls only get the zero-ticket toast
     * here.
     */
    private void clickNextButton() {

        try {

            if (hallSelected == null) {

                Utility.showToast(getString(R.string.unexpected_error));
            } else {
                if (hallSelected.getNumbered() == AppData.NON_NUMERED_HALL) {
                    // Numbered is ZERO so it's non numbered

                    if (ticketNum == 0) {
                        // zero tickets
                        Utility.showToast(getString(R.string.zero_tickets));

                    }
                } else if (hallSelected.getNumbered() == AppData.NUMERED_HALL) {

                    if (selectedSeats.size() == 0) {
                        // zero tickets
                        Utility.showToast(getString(R.string.select_seats));
                    } else {

                        // Numbered is ONE
                        // check if any seat has more than one ticket type,
                        // otherwise checkout directly

                        List<POSseat> selectedSeatList = new ArrayList<>(selectedSeats.values());
                        boolean hasSeatWithSeveralTicketTypes = false;

                        for (POSseat selSeat : selectedSeatList) {
                            if (selSeat.getTickets() != null && selSeat.getTickets().size() > 1) {
                                hasSeatWithSeveralTicketTypes = true;
                                break;
                            }
                        }

                        // Locks the hall behind the ticket list: Next is dimmed and disabled until
                        // Cancel, and booking continues through the payment button instead.
                        if (hasSeatWithSeveralTicketTypes) {
                            // change layout and add next
                            setTicketsForNumeredHall();
                            btnNext.setText(IntensifyApp.getInstance().getContextLocal().getString(R.string.proceed));
                            ticketSelectionLayout.setVisibility(View.VISIBLE);
                            cancelLinearLayout.setVisibility(View.VISIBLE);
                            btnNext.setEnabled(false);
                            btnNext.setAlpha(0.5f);
                            
                            hall_numered_layout.setEnabled(false);
                            hall_numered_layout.setAlpha(0.5f);
                            hall_numered_layout.setClickable(false);

                            hallLayout.setEnabled(false);
                            hallLayout.setClickable(false);
                            hallLayout.setAlpha(0.5f);

                            enableDisableSeatsHall(false);


                            btnProceedPayment.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    clickProceedPayment();
                                }
                            });

                            // Cancel leaves the ticket list: it drops the adapter, unlocks Next
                            // and the hall, and resets each seat's ticket choices so a reopened
                            // list starts from the default codes. The seats themselves stay
                            // selected.
                            btnCancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    numeredListTicketsAdapter = null;
                                    
                                    ticketSelectionLayout.setVisibility(View.GONE);
                                    cancelLinearLayout.setVisibility(View.GONE);

                                    btnNext.setEnabled(true);
                                    btnNext.setAlpha(1.0f);
                                    
                                    hall_numered_layout.setEnabled(true);
                                    hall_numered_layout.setClickable(true);
                                    hall_numered_layout.setAlpha(1.0f);

                                    hallLayout.setEnabled(true);
                                    hallLayout.setClickable(true);
                                    hallLayout.setAlpha(1.0f);
                                    
                                    // reset the ticket type selection of the selected seats
                                    resetSelectedTicketType();

                                    enableDisableSeatsHall(true);
                                }
                            });

                            // Posting runs the scroll after the newly visible ticket list is laid
                            // out, so the bottom it scrolls to includes the list.
                            scroll_main.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll_main.smoothScrollTo(0, scroll_main.getBottom());
                                }
                            });

                        } else {

                            // do checkout
                            enableDisableSeatsHall(false);
                            // Seats were locked just before; the failure callback unlocks them
                            // again.
                            clickProceedPayment();


                        }
                    }
                }
            }
        } catch (Exception ex) {

            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext())
                    .add(2, TAG, "clickNextButton ", ex);
        }
    }

    /**
     * Validates and sends the booking. bookedData gets the seat map, count and picture before any
     * check; with a hall and a non-zero selection every control is locked, the request is built
     * and the in-progress flag raised. Only the failure callback unlocks the controls again.
     */
    private void clickProceedPayment() {

        try {

            // Hands over the same map object, so later changes to selectedSeats also show in
            // bookedData.
            bookedData.setSelectedSeats(selectedSeats);
            bookedData.setTicketNum(ticketNum);
            bookedData.setPictureEvent(repertoireLocal.getPicture_2());
            if (hallSelected == null) {

                Utility.showToast(getString(R.string.unexpected_error));
            } else if (hallSelected.getNumbered() == AppData.NON_NUMERED_HALL && ticketNum == 0) {
                // non numbered with zero tickets
                Utility.showToast(getString(R.string.zero_tickets));
            } else if (hallSelected.getNumbered() == AppData.NUMERED_HALL && selectedSeats.size() == 0) {
                // numbered with no seats selected
                Utility.showToast(getString(R.string.select_seats));
            } else {


                if (hallSelected.getNumbered() == AppData.NUMERED_HALL) {
                    enableDisableSpinners(false);
                } else {

                    enableDisableSpinnersNonNumered(false);
                }

                btnCancel.setClickable(false);
                btnCancel.setEnabled(false);
                
                legendBtn.setClickable(false);
                legendBtn.setEnabled(false);

                btnProceedPayment.setClickable(false);
                btnProceedPayment.setEnabled(false);
                btnProceedPayment.setAlpha(0.5f);

                btnNext.setClickable(false);
                btnNext.setEnabled(false);
                btnNext.setAlpha(0.5f);



                // send server request
                POSserviceRequest posserviceRequest = new POSserviceRequest();
                // get user data if the user is logged in
                if (StorageManager.getInstance().isLoggedIn()) {
                    // A logged-in user sends the stored app user id; anyone else sends -1.
                    posserviceRequest.setApp_user_id(String.valueOf(StorageManager.getInstance().getUserData().getApp_user_id()));
                } else {
                    posserviceRequest.setApp_user_id(String.valueOf(-1));
                }
                posserviceRequest.setEvent_id(String.valueOf(bookedData.getEventId()));
                posserviceRequest.setSection_group_id(String.valueOf(hallSelected.getSection_group_id()));
                // amount carries ticketNum: the seat count for numbered halls, the sum of amount
                // times qty for non-numbered ones.
                posserviceRequest.setAmount(String.valueOf(bookedData.getTicketNum()));
                posserviceRequest.setCurrency(String.valueOf(hallSelected.getCurrency()));
                if (selectedSeats != null && !selectedSeats.isEmpty()) {

                    // Go over the list and update where appropriate
                    final List<POSseat> compoundCollection = new ArrayList<>(selectedSeats.values());
                    // Group followers, seats with a relation id that are not the main seat, are
                    // sent with price, ticket code and tax "0"; the main seat carries the group
                    // ticket. Example: main seat 10 with followers 11 and 12 sends one code on 10
                    // and "0" on 11 and 12. These setters change the POSseat objects held in
                    // selectedSeats too.
                    for (POSseat posSeat : compoundCollection) {
                        if (posSeat.getRelationId() != 0 && !posSeat.isMainInGroup()) {
                            // in case of mutual ticket / group ticket so set price/ticket_code = 0
                            // only main_in_group send to server the ticket_code
                            posSeat.setSeat_price("0");
                            posSeat.setTicket_code("0");
                            posSeat.setSeat_tax("0");
                        }
                    }

                    posserviceRequest
                            .setSeats(compoundCollection);
                }
                if (!bookedData.getSelectedTickets().isEmpty()) {
                    // Only this section's tickets are sent. Filters a copy, so the map keeps its
                    // zero-amount entries and the screen still shows them.
                    ArrayList<TicketCollection> cleanedTickets = new ArrayList<>(bookedData.getSelectedTickets().values());

                    // keep only the tickets with a non-zero amount
                    Iterator<TicketCollection> iterator = cleanedTickets.iterator();
                    // If every type has amount 0, the filtered list is empty and is still set on
                    // the request.
                    while (iterator.hasNext()) {
                        TicketCollection ticketCollection = iterator.next();
                        if (ticketCollection.getAmount() == 0) {
                            iterator.remove();
                        }
                    }

                    posserviceRequest.setTickets(cleanedTickets);
                }

                // The flag is set once the request goes out and is cleared only by the success or
                // failure callbacks.
                PaymentFragmentPresenter.isBookingEventConfirmationProgress = true;
                bookingFragmentPresenter.createBookingEventCall(posserviceRequest);
            }
        } catch (Exception ex) {

            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext())
                    .add(2, TAG, "clickProceedPayment ", ex);
        }
    }

    /**
     * Turns the ticket spinner of every row view the numbered adapter has kept on or off; no
     * adapter or no rows means nothing changes.
     */
    private void enableDisableSpinners(boolean enable) {

        try {

            if (numeredListTicketsAdapter != null && numeredListTicketsAdapter.getRowViewsList() != null
                    && !numeredListTicketsAdapter.getRowViewsList().isEmpty()) {
                for (View rowView : numeredListTicketsAdapter.getRowViewsList()) {
                    Spinner ticketSpn = rowView.findViewById(R.id.ticketSpn);
                    if (ticketSpn != null) {
                        ticketSpn.setEnabled(enable);
                        ticketSpn.setClickable(enable);
                    }
                }
            }
        } catch (Exception ex) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext())
                    .add(2, TAG, "enableDisableSpinners ", ex);
        }
    }

    /**
     * Same as enableDisableSpinners, for the amount spinners of the non-numbered list.
     */
    private void enableDisableSpinnersNonNumered(boolean enable) {

        try {

            if (bookingFragmentNonNumeredListAdapter != null && bookingFragmentNonNumeredListAdapter.getRowViewsList() != null
                    && !bookingFragmentNonNumeredListAdapter.getRowViewsList().isEmpty()) {
                for (View rowView : bookingFragmentNonNumeredListAdapter.getRowViewsList()) {
                    Spinner amountSp = rowView.findViewById(R.id.spnAmount);
                    if (amountSp != null) {
                        amountSp.setEnabled(enable);
                        amountSp.setClickable(enable);
                    }
                }
            }
        } catch (Exception ex) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext())
                    .add(2, TAG, "enableDisableSpinnersNonNumered ", ex);
        }
    }

    /**
     * Seats tagged 1 follow stateSeats; seats tagged 0, unselectable since drawHall, are always
     * disabled. A tag that is not an Integer throws inside the loop and is logged.
     */
    private void enableDisableSeatsHall(boolean stateSeats) {

        try {

            if (seatCheckBoxList != null && !seatCheckBoxList.isEmpty()) {
                for (CheckBox seatCheckBox : seatCheckBoxList) {
                    // if status free => 1 but if occupied => 0
                    if ((Integer) seatCheckBox.getTag() == 1) {
                        seatCheckBox.setClickable(stateSeats);
                        seatCheckBox.setEnabled(stateSeats);
                    } else {
                        seatCheckBox.setClickable(false);
                        seatCheckBox.setEnabled(false);
                    }
                }
            }
        } catch (Exception ex) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext())
                    .add(2, TAG, "enableDisableSeatsHall ", ex);
        }
    }

    private void clearAllCheckBoxSeats() {

        if (seatCheckBoxList != null && !seatCheckBoxList.isEmpty()) {
            for (CheckBox check : seatCheckBoxList) {
                check.setChecked(false);
            }
        }
    }

    /**
     * Rebuilds the numbered hall from hallLayoutResponseLocal. All seats go into one list to find
     * the smallest seat x and y; each section's rotated bounds decide how far the hall must shift
     * right and down; then each section becomes a positioned, rotated RelativeLayout with its
     * labels and seat checkboxes. Finally the hall is sized and the numbered panels shown. Any
     * exception, including a hall without seats, dismisses the dialog and is logged.
     */
    private void drawHall() {

        if (mConnectionProgressDialog != null) {

            mConnectionProgressDialog.displayProgressDialogMessage(IntensifyApp.getInstance().getApplicationContext()
                    .getString(R.string.please_wait));
        }

        try {

            hallLayout.setVisibility(View.VISIBLE);
            // Old sections and checkboxes are removed, and seatCheckBoxList is replaced below, so
            // only the new seats respond to enable and disable calls.
            hallLayout.removeAllViews();
            hallLayout.invalidate();

            int max_x = 0;
            int max_y = 0;


            seatCheckBoxList = new ArrayList<>();
            tvQuantity.setText(getString(R.string.ticket_selected) + " " + 0);

            hallScroll.resetmScaleFactor();


            // Server coordinates and sizes are multiplied by this factor; with a factor of 2.5 a
            // seat width of 20 becomes 50.
            float densityFactor = Utility.densityFactor(getActivity());
            Stage stage = hallLayoutResponseLocal.getHall().getStage();
            // The stage label is written only when the stage is marked visible; otherwise the view
            // keeps its previous text.
            if (stage.getIs_stage_visible() == 1) {

                screenTitleTxt.setText(stage.getLabel());
            }

            final float mSeatHeight = hallLayoutResponseLocal.getHall().getSeat_height() * densityFactor;
            final float mSeatWidth = hallLayoutResponseLocal.getHall().getSeat_width() * densityFactor;

            final List<Seat> seatsList = new ArrayList<>();

            for (Section section : hallLayoutResponseLocal.getHall().getSections()) {
                for (Row row : section.getRows()) {
                    seatsList.addAll(row.getSeats());
                }
            }

            float boxPaddingX = 0;
            float boxPaddingY = 0;
            // With no seats at all these throw NoSuchElementException, which the catch below logs.
            // The minimums are truncated to int.
            Seat firstX = seatsList.stream().min(Comparator.comparing(Seat::getPosition_x)).orElseThrow(NoSuchElementException::new);
            Seat firstY = seatsList.stream().min(Comparator.comparing(Seat::getPosition_y)).orElseThrow(NoSuchElementException::new);
            int firstSeatX = (int) firstX.getPosition_x();
            int firstSeatY = (int) firstY.getPosition_y();

            // Calculate box padding
            for (Section section : hallLayoutResponseLocal.getHall().getSections()) {

                // Each section's rectangle is rotated about its centre, as the view rotation is
                // later, and any part left of 0 or above 0 raises the padding. Example: x 0, y 0,
                // width 100, height 20, rotation 90 maps to x 40 to 60 and y -40 to 60, so
                // boxPaddingY becomes 40.
                float minX = section.getPosition_x();
                float centerX = minX + (section.getWidth() / 2);
                float minY = section.getPosition_y();
                float centerY = minY + (section.getHeight() / 2);
                RectF minRect = new RectF();
                minRect.set(minX, minY, minX + section.getWidth(), minY + section.getHeight());
                Matrix matrix = new Matrix();
                matrix.setRotate(section.getRotation(), centerX, centerY);
                matrix.mapRect(minRect);

                float left = Math.min(minRect.left, minRect.right);
                float top = Math.min(minRect.top, minRect.bottom);

                // Only the largest overshoot over all sections is kept, separately for x and y.
                if (left < 0) {
                    boxPaddingX = Math.max(boxPaddingX, Math.abs(left));
                }

                if (top < 0) {
                    boxPaddingY = Math.max(boxPaddingY, Math.abs(top));
                }
            }

            for (Section section : hallLayoutResponseLocal.getHall().getSections()) {
                int showRowLabel = section.getShow_row_label();
                int showSectionLabel = section.getShow_label();
                String section_label_str = section.getCode();
                // x_map_row decides where row labels sit: 1 places them right of the rightmost
                // seat, 0 two seat widths left of the leftmost one.
                int isForward = section.getX_map_row();

                RelativeLayout rl = new RelativeLayout(getActivity());
                // Sections start at their server position scaled by density; the padding shift is
                // added after rotation below.
                rl.setX(section.getPosition_x() * densityFactor);
                rl.setY(section.getPosition_y() * densityFactor);
                rl.setClipChildren(false);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Math.round(section.getWidth() * densityFactor), Math.round(section.getHeight() * densityFactor));
                rl.setLayoutParams(params);

                if (showSectionLabel == 1) {
                    TextView label = new TextView(getActivity());
                    label.setX(0);
                    // The section label sits one seat height above the section's top edge.
                    label.setY(0 - mSeatHeight);
                    label.setText(section_label_str);

                    // Label text size grows with density but with a smaller factor above 2:
                    // density 1.5 gives 9, density 2 gives 12, density 3 gives 12.
                    if (densityFactor <= 2)
                        label.setTextSize(6 * densityFactor);
                    else
                        label.setTextSize(4 * densityFactor);

                    RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, Math.round(mSeatHeight));
                    label.setLayoutParams(labelParams);
                    rl.addView(label);
                }

                // max_x and max_y track the right and bottom edges of the unrotated sections in
                // pixels; the hall layout is sized from them.
                max_x = Math.max(max_x, Math.round((section.getPosition_x() + section.getWidth()) * densityFactor));
                max_y = Math.max(max_y, Math.round((section.getPosition_y() + section.getHeight()) * densityFactor));


                for (Row row : section.getRows()) {
                    // row label position, computed from the seats of the row
                    int rowLabelX = isForward == 0 ? Integer.MAX_VALUE : 0;
                    // Start values let min or max pick up the first seat: Integer.MAX_VALUE for
                    // the minimum used by left-side labels, 0 for the maximum used by right-side
                    // labels.
                    int rowLabelY = isForward == 0 ? Integer.MAX_VALUE : 0;

                    for (Seat seat : row.getSeats()) {


                        // Inflated without a parent; its layout params are set explicitly below.
                        CheckBox seatCheckBox = (CheckBox) layoutInflate.inflate(R.layout.inc_chair_checkbox, null);
                        seatCheckBoxList.add(seatCheckBox);
                        // Tag 1 marks a seat with is_clickable 1 and internet 1;
                        // enableDisableSeatsHall reads it. The view id equals the seat id so
                        // selectSeat can find related seats.
                        seatCheckBox.setTag(seat.getIs_clickable() == 1 && seat.getInternet() == 1 ? 1 : 0);
                        seatCheckBox.setId(seat.getSeat_id());

                        seatCheckBox.setEnabled(seat.getIs_clickable() == 1 && seat.getInternet() == 1);
                        seatCheckBox.setClickable(seatCheckBox.isEnabled());

                        // All three love seat types share one drawable, and premium, rocker,
                        // recliner and VIP share another; other or null types keep the layout's
                        // default drawable.
                        if (seat.getSeat_type() != null) {
                            if (seat.getSeat_type().equalsIgnoreCase(AppData.SEAT_TYPES.LOVE_SEAT.value())) {
                                seatCheckBox.setButtonDrawable(R.drawable.seat_loveseat);
                            } else if (seat.getSeat_type().equalsIgnoreCase(AppData.SEAT_TYPES.LEFT_LOVE_SEAT.value())) {
                                seatCheckBox.setButtonDrawable(R.drawable.seat_loveseat);
                            } else if (seat.getSeat_type().equalsIgnoreCase(AppData.SEAT_TYPES.RIGHT_LOVE_SEAT.value())) {
                                seatCheckBox.setButtonDrawable(R.drawable.seat_loveseat);
                            } else if (seat.getSeat_type().equalsIgnoreCase(AppData.SEAT_TYPES.WHEELCHAIR.value())) {
                                seatCheckBox.setButtonDrawable(R.drawable.seat_wheelchair);
                            } else if (seat.getSeat_type().equalsIgnoreCase(AppData.SEAT_TYPES.COMPANION.value())) {
                                seatCheckBox.setButtonDrawable(R.drawable.seat_companion);
                            } else if (seat.getSeat_type().equalsIgnoreCase(AppData.SEAT_TYPES.PREMIUM.value())
                                    || seat.getSeat_type().equalsIgnoreCase(AppData.SEAT_TYPES.ROCKER.value())
                                    || seat.getSeat_type().equalsIgnoreCase(AppData.SEAT_TYPES.RECLINER.value())
                                    || seat.getSeat_type().equalsIgnoreCase(AppData.SEAT_TYPES.VIP.value())) {
                                seatCheckBox.setButtonDrawable(R.drawable.seat_vip);
                            }
                        }

                        colorTheChair(seatCheckBox, seat);

                        // Seats still in selectedSeats from before this redraw get the selected
                        // tint over their status colour.
                        if (this.selectedSeats != null && !this.selectedSeats.isEmpty() && this.selectedSeats.containsKey((long) seat.getSeat_id())) {
                            CompoundButtonCompat.setButtonTintList(seatCheckBox, ContextCompat.getColorStateList(getActivity(), R.color.seat_selected));
                        }

                        RelativeLayout.LayoutParams seatParams = new RelativeLayout.LayoutParams(Math.round(mSeatWidth), Math.round(mSeatHeight));
                        // Seats are placed by margins in section coordinates, scaled and rounded.
                        seatParams.setMargins(Math.round(seat.getPosition_x() * densityFactor), Math.round(seat.getPosition_y() * densityFactor), 0, 0);
                        seatCheckBox.setLayoutParams(seatParams);
                        rl.addView(seatCheckBox);

                        // Example with density 1 and seat width 20: seats at x 0, 20 and 40 put a
                        // right-side label at x 60; a left-side label goes to 0 minus 40, so its
                        // two-seat-wide box ends where the first seat begins.
                        if (isForward == 1) {
                            rowLabelX = Math.max(rowLabelX, Math.round((seat.getPosition_x() * densityFactor) + mSeatWidth));
                            rowLabelY = Math.max(rowLabelY, Math.round((seat.getPosition_y() * densityFactor)));
                        } else if (isForward == 0) {
                            rowLabelX = Math.min(rowLabelX, Math.round((seat.getPosition_x() * densityFactor) - (mSeatWidth *2)));
                            rowLabelY = Math.min(rowLabelY, Math.round((seat.getPosition_y() * densityFactor)));
                        }

                        // A tap is handled by whether the seat is already in selectedSeats, not by
                        // isChecked. A seat with a disclaimer that is not yet selected and fits
                        // the limit needs the user to agree first; declining unchecks the box. If
                        // a notification dialog is already open, the tap leaves selectedSeats
                        // unchanged. At the limit, selectSeat is called anyway so it can show the
                        // limit toast.
                        seatCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                                if (seat.getDisclaimer() != null && !seat.getDisclaimer().isEmpty()) {
                                    if (!selectedSeats.containsKey((long) seat.getSeat_id())) {
                                        // check the ticket limit condition
                                        if (selectedSeats.size() < hallSelected.getTicket_limit()) {
                                            // check notification
                                            if (!DialogManager.getInstance(getActivity()).isDialogShowNotification()) {
                                                DialogManager.getInstance(getActivity()).showNotificationDialog(
                                                        seat.getDisclaimer(),
                                                        isAgreed -> {
                                                            if (isAgreed) {

                                                                // go ahead and proceed
                                                                selectSeat(seatCheckBox, row, seat, section, isChecked);
                                                            } else {
                                                                // user did NOT agree so uncheck the selected chair
                                                                buttonView.setChecked(false);
                                                            }
                                                        });
                                            }

                                        } else {
                                            // user will see the ticket limit toast in selectSeat()
                                            selectSeat(seatCheckBox, row, seat, section, isChecked);
                                        }
                                    } else {
                                        // remove the seat from the list
                                        // no need to show notification when remove it
                                        selectSeat(seatCheckBox, row, seat, section, isChecked);
                                    }
                                } else {
                                    // no disclaimer notification so just go ahead
                                    selectSeat(seatCheckBox, row, seat, section, isChecked);
                                }
                        });
                    }

                    // The row label takes the row number as view id and the position found over
                    // the row's seats.
                    if (showRowLabel == 1) {
                        TextView label = new TextView(getActivity());
                        label.setId(row.getRow_num());
                        label.setText(row.getRow_label());
                        label.setTextColor(getResources().getColor(R.color.default_text));

                        if (densityFactor <= 2)
                            label.setTextSize(6 * densityFactor);
                        else
                            label.setTextSize(4 * densityFactor);

                        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(Math.round(mSeatWidth * 2), Math.round(mSeatHeight));
                        labelParams.setMargins(rowLabelX, rowLabelY, 0, 0);
                        label.setLayoutParams(labelParams);
                        label.setPadding(2, 0, 2, 0);
                        label.setGravity(isForward == 1 ? Gravity.LEFT : Gravity.RIGHT);
                        rl.addView(label);
                    }
                }

                // Rotation turns about the view's centre by default, the same centre used for the
                // padding calculation above.
                if (section.getRotation() != 0) {
                    rl.setRotation(section.getRotation());
                }
                
                // Shifts every section by the padding, scaled like the other coordinates, so
                // rotated sections with negative bounds stay inside the hall.
                rl.setX(rl.getX() + (boxPaddingX * densityFactor));
                rl.setY(rl.getY() + (boxPaddingY * densityFactor));

                if (!Utility.isBilletApi()) {
                    // Outside the Billet API, negative padding moves each section's children up
                    // and left by the smallest seat x and y of the whole hall.
                    rl.setPadding(-firstSeatX, -firstSeatY, 0, 0);
                }

                hallLayout.addView(rl);
            }

            // When seats survive the redraw, the count, ticketNum and available seats reflect
            // them; otherwise the counter stays at the 0 set above.
            if (selectedSeats != null && !selectedSeats.isEmpty()) {
                ticketNum = selectedSeats.size();
                tvQuantity.setText(getString(R.string.ticket_selected) + " " + selectedSeats.size());
                handleAvailableSeatsShow(hallLayoutResponseLocal.getHall().getAvailable_seats() - selectedSeats.size());
            }

            // The hall is sized to the farthest section edge plus the padding added to every
            // section.
            FrameLayout.LayoutParams hallLayoutParams = new FrameLayout.LayoutParams(max_x + Math.round(boxPaddingX * densityFactor), max_y + Math.round(boxPaddingY * densityFactor));
            hallLayout.setLayoutParams(hallLayoutParams);
            hallLayout.postInvalidate();
            hallLayout.requestLayout();

            hall_numered_layout.setEnabled(true);
            hall_numered_layout.setAlpha(1.0f);
            hall_numered_layout.setClickable(true);
            
            hallLayout.setEnabled(true);
            hallLayout.setClickable(true);
            hallLayout.setAlpha(1.0f);

            hall_numered_layout.setVisibility(View.VISIBLE);
            quantityTitleLayout.setVisibility(View.VISIBLE);
            screenTitleLayout.setVisibility(View.VISIBLE);
            legendLinear.setVisibility(View.VISIBLE);
            hallScroll.setVisibility(View.VISIBLE);
            tvQuantity.setVisibility(View.VISIBLE);
            btnNext.setVisibility(View.VISIBLE);
            legendRelative.setVisibility(View.VISIBLE);

            // After a redraw Next always reads proceed, which the Next listener sends to
            // clickNextButton for numbered halls.
            btnNext.setText(IntensifyApp.getInstance().getContextLocal().getString(R.string.proceed));

            mConnectionProgressDialog.dismissProgressDialog();

        } catch (Exception ex) {
            mConnectionProgressDialog.dismissProgressDialog();
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext())
                    .add(2, TAG, "drawHall ", ex);
        }
    }

    /**
     * Toggles one seat by membership in selectedSeats. Adding needs the count under ticket_limit:
     * the seat becomes a POSseat with its first ticket type as default code, price and tax when it
     * has tickets, or the seat's own code, price and tax otherwise, and its related seats in the
     * same section join it. Removing also drops related seats still selected. Counters are
     * refreshed in every case, including a refused add.
     */
    final void selectSeat(CheckBox seatCheckBox, Row row, Seat seat, Section section, boolean isChecked) {

        POSseat posseat;
        if (!selectedSeats.containsKey((long) seat.getSeat_id())) {
            // check the ticket limit condition
            if (selectedSeats.size() < hallSelected.getTicket_limit()) {
                posseat = new POSseat();
                posseat.setSeat_id(seat.getSeat_id());
                posseat.setSeat_num(seat.getSeat_num());
                posseat.setSeat_row(row.getRow_num());
                posseat.setSeat_row_label(row.getRow_label());
                posseat.setSection(section.getCode());
              
                posseat.setPoints(String.valueOf(seat.getPoints()));

                if (seat.getTicket_code() != null && !seat.getTicket_code().isEmpty()) {
                    if (seat.getTickets() != null && !seat.getTickets().isEmpty()) {

                        posseat.setTicket_code(seat.getTickets().get(0).getCode());
                        // The default code is kept apart so resetSelectedTicketType can restore it
                        // after the ticket list changes the code.
                        posseat.setDefaultOriginalTicketCode(seat.getTickets().get(0).getCode());
                        posseat.setSeat_price(seat.getTickets().get(0).getPrice());
                        posseat.setSeat_tax(seat.getTickets().get(0).getTax());
                    } else {

                        // means there are no tickets in seat object
                        posseat.setTicket_code(seat.getTicket_code());
                        posseat.setDefaultOriginalTicketCode(seat.getTicket_code());
                        posseat.setSeat_price(seat.getPrice());
                        posseat.setSeat_tax(seat.getTax());
                    }
                } else if (seat.getTickets() != null && !seat.getTickets().isEmpty()) {

                    posseat.setTicket_code(seat.getTickets().get(0).getCode());
                    posseat.setDefaultOriginalTicketCode(seat.getTickets().get(0).getCode());
                    posseat.setSeat_price(seat.getTickets().get(0).getPrice());
                    posseat.setSeat_tax(seat.getTickets().get(0).getTax());
                } else {

                    // means there are no tickets in seat object
                    posseat.setTicket_code(seat.getTicket_code());
                    posseat.setDefaultOriginalTicketCode(seat.getTicket_code());
                    posseat.setSeat_price(seat.getPrice());
                    posseat.setSeat_tax(seat.getTax());
                }
                posseat.setTickets(seat.getTickets());
                posseat.setSeatType(seat.getSeat_type());
                posseat.setGroup(seat.getGroup());
                selectedSeats.put((long) seat.getSeat_id(), posseat);
                CompoundButtonCompat.setButtonTintList(seatCheckBox, ContextCompat.getColorStateList(getActivity(), R.color.seat_selected));

                // Select related seats when main seat clicked
                if (seat.getRelated_seats() != null && seat.getRelated_seats().size() > 0) {
                    
                    // Related seats are searched only in this section's rows and added when
                    // clickable with internet 1; only the main seat was checked against
                    // ticket_limit. Their views get the selected colour as background.
                    for (int i = 0; i < section.getRows().size(); i++) {
                        for (int j = 0; j < section.getRows().get(i).getSeats().size(); j++) {

                            if (seat.getRelated_seats().contains(section.getRows().get(i).getSeats().get(j).getSeat_id())) {

                                Seat relatedSeat = section.getRows().get(i).getSeats().get(j);
                                
                                if (relatedSeat.getIs_clickable() == 1 && relatedSeat.getInternet() == 1) {

                                    POSseat posrelatedseat = new POSseat();
                                    posrelatedseat.setSeat_id(relatedSeat.getSeat_id());
                                    posrelatedseat.setSeat_num(relatedSeat.getSeat_num());
                                    posrelatedseat.setSeat_row(section.getRows().get(i).getRow_num());
                                    posrelatedseat.setSeat_row_label(section.getRows().get(i).getRow_label());
                                    posrelatedseat.setSeat_price(relatedSeat.getPrice());
                                    posrelatedseat.setSeat_tax(relatedSeat.getTax());
                                    posrelatedseat.setSection(section.getCode());
                                    posrelatedseat.setPoints(String.valueOf(relatedSeat.getPoints()));

                                    posrelatedseat.setTicket_code(relatedSeat.getTicket_code());
                                    posrelatedseat.setDefaultOriginalTicketCode(relatedSeat.getTicket_code());
                                    posrelatedseat.setTickets(relatedSeat.getTickets());
                                    selectedSeats.put((long) relatedSeat.getSeat_id(), posrelatedseat);
                                    View relatedSeatView = fragmentView.findViewById(relatedSeat.getSeat_id());
                                    relatedSeatView.setBackgroundColor(getResources().getColor(R.color.seat_selected));
                                }
                            }
                        }
                    }
                }

                // Seats of a type other than normal show a toast whose text is the string resource
                // named seat_ followed by the type, looked up by name.
                if (seat.getSeat_type() != null && !seat.getSeat_type().equals("normal") && isChecked) {
                    @SuppressLint("DiscouragedApi") int id = getResources().getIdentifier("seat_" + seat.getSeat_type(), "string", "com.mitevel.intensify");
                    Utility.showToast(getString(id));
                }
            } else {
                // At the limit the seat is not added; the counters below are still rewritten with
                // unchanged values.
                Utility.showToast(getString(R.string.tickets_limit));
            }
        } else {
            // remove the seat from the list
            selectedSeats.remove((long) seat.getSeat_id());

            // to remove related seats
            if (seat.getRelated_seats() != null && seat.getRelated_seats().size() > 0) {

                // Related seats are removed only if still selected; their background is cleared
                // and the status tint restored.
                for (int i = 0; i < section.getRows().size(); i++) {
                    for (int j = 0; j < section.getRows().get(i).getSeats().size(); j++) {

                        if (seat.getRelated_seats().contains(section.getRows().get(i).getSeats().get(j).getSeat_id())) {

                            Seat relatedSeat = section.getRows().get(i).getSeats().get(j);
                            if (selectedSeats.containsKey((long) relatedSeat.getSeat_id())) {

                                selectedSeats.remove((long) relatedSeat.getSeat_id());
                                CheckBox checkBox = fragmentView.findViewById(relatedSeat.getSeat_id());
                                checkBox.setBackgroundColor(Color.TRANSPARENT);
                                colorTheChair(checkBox, relatedSeat);
                            }
                        }
                    }
                }
            }
            // set color
            colorTheChair(seatCheckBox, seat);
        }

        // Example: 50 available and 3 selected shows 3 tickets selected and 47 available.
        tvQuantity.setText(getString(R.string.ticket_selected) + " " + selectedSeats.size());
        handleAvailableSeatsShow(hallLayoutResponseLocal.getHall().getAvailable_seats() - selectedSeats.size());
        ticketNum = selectedSeats.size();
    }

    /**
     * Tints a seat by its status: free seats that are clickable with internet 1 get the free
     * colour, other free seats black, and reserved, booked and sold their own colours. Any other
     * status keeps the current tint; a null status makes the switch throw NullPointerException.
     */
    private void colorTheChair(CheckBox seatCheckBox, Seat seat) {

        switch (seat.getSeat_status()) {
            case "free":
                if (seat.getInternet() == 1 && seat.getIs_clickable() == 1) {
                    CompoundButtonCompat.setButtonTintList(seatCheckBox, ContextCompat.getColorStateList(getActivity(), R.color.seat_free));
                } else {
                    CompoundButtonCompat.setButtonTintList(seatCheckBox, ContextCompat.getColorStateList(getActivity(), R.color.black));
                }
                break;
            case "reserved":
                CompoundButtonCompat.setButtonTintList(seatCheckBox, ContextCompat.getColorStateList(getActivity(), R.color.seat_reserved));
                break;
            case "booked":
                CompoundButtonCompat.setButtonTintList(seatCheckBox, ContextCompat.getColorStateList(getActivity(), R.color.seat_booked));
                break;
            case "sold":
                CompoundButtonCompat.setButtonTintList(seatCheckBox, ContextCompat.getColorStateList(getActivity(), R.color.seat_sold));
                break;
        }
    }

    /**
     * Shows the seat legend in a transparent, untitled dialog that ignores back presses and
     * outside touches, so the close image is the only way to dismiss it.
     */
    private void showLegendDialog() {

        try {
            final Dialog legendDialog = new Dialog(getActivity());
            legendDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            legendDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            legendDialog.setCanceledOnTouchOutside(false);
            // Cannot be cancelled by pressing back button
            legendDialog.setCancelable(false);
            legendDialog.setContentView(R.layout.dialog_show_legend);

            ImageView closeImg = legendDialog.findViewById(R.id.closeImg);
            closeImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View mView) {
                    legendDialog.dismiss();
                }
            });

            legendDialog.show();
        } catch (Exception ex) {

            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext())
                    .add(2, TAG, "showLegendDialog ", ex);
        }
    }

    /**
     * Prepares the per-seat ticket list. Seats are sorted by row, seat number, then seat id; each
     * one's price, code, points and tax are resynced from the ticket type matching its current
     * code, or from the first type when none matches, and a missing tax becomes "0". Then ticket
     * types too large for the seat's group are hidden and the adapter is created with the callback
     * that links group tickets.
     */
    private void setTicketsForNumeredHall() {

        try {

            // The comparator reads rows and numbers from selectedSeats, so every key put into the
            // TreeMap must already be in that map. Example: row 1 seat 9 sorts before row 2 seat
            // 5.
            selectedSeatsComparator seatsComparator = new selectedSeatsComparator(selectedSeats);
            Map<Long, POSseat> sortedmap = new TreeMap<Long, POSseat>(seatsComparator);
            sortedmap.putAll(selectedSeats);

            if (selectedPayMethod == AppData.PAYMETHOD.POINTS)
                priceTxt.setText(getResources().getString(R.string.points));
            else
                priceTxt.setText(getResources().getString(R.string.price));

            List<POSseat> dataList = new ArrayList<>();
            for (Map.Entry<Long, POSseat> entry : sortedmap.entrySet()) {

                dataList.add(entry.getValue());

                // If the seat's code matches no ticket type, indexTicketSelected stays 0 and the
                // first type is used.
                String originalSelectedTicketCode = entry.getValue().getTicket_code();


                // find the ticket type that corresponds to the ticket code
                int indexTicketSelected = 0;

                for (int i = 0; i < entry.getValue().getTickets().size(); i++) {

                    if (originalSelectedTicketCode.equalsIgnoreCase(entry.getValue().getTickets().get(i).getCode())) {
                        indexTicketSelected = i;
                        break;
                    }

                }

                // update the selected ticket collection
                if (entry.getValue().getTickets() != null && !entry.getValue().getTickets().isEmpty()) {
                    // These calls reach the same POSseat as entry.getValue(), since the sorted map
                    // holds the objects from selectedSeats.
                    selectedSeats.get(entry.getValue().getSeat_id())
                            .setSeat_price(entry.getValue().getTickets().get(indexTicketSelected).getPrice());
                    selectedSeats.get(entry.getValue().getSeat_id())
                            .setTicket_code(entry.getValue().getTickets().get(indexTicketSelected).getCode());
                    selectedSeats.get(entry.getValue().getSeat_id())
                            .setPoints(entry.getValue().getTickets().get(indexTicketSelected).getPoints());
                        selectedSeats.get(entry.getValue().getSeat_id())
                                .setSeat_tax(entry.getValue().getTickets().get(indexTicketSelected).getTax());
                }

                // in case the seat has no tax
                if (entry.getValue().getSeat_tax() == null) {
                    entry.getValue().setSeat_tax("0");
                }
            }

            if (!dataList.isEmpty()) {
                numeredListTicketsLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
                ticketsSelectList.setLayoutManager(numeredListTicketsLayoutManager);
                ticketsSelectList.setHasFixedSize(false);
                ((SimpleItemAnimator)ticketsSelectList.getItemAnimator()).setSupportsChangeAnimations(false);
                numeredListTicketsAdapter = null;
                // make a copy of ticket seats selected
                posSeatListSelectedOriginal = new ArrayList<>(dataList);
                // hide ticket types whose qty exceeds the seats in the group
                setInitSpinnerTickets(dataList);

                // Runs for each spinner choice on a row. A choice with a group collection makes
                // that seat the main seat of its group: seats it tied before are released, and up
                // to qty minus 1 free seats of the same group are tied to it and their rows
                // hidden. A choice without one, on a seat that was main, unties it and shows its
                // followers again. Then, if the code changed, the seat takes the new ticket's
                // values and the totals are summed again.
                numeredListTicketsAdapter =
                        new NumeredListTicketsAdapter(dataList, getActivity(), selectedPayMethod, new NumeredListTicketsAdapter.onClickCallback() {
                            
                            @Override
                            public void onSelectSpinner(POSseat clickedListItemPos,
                                                        TicketCollection selectedTicketCollection,
                                                        int selectedTicketPos) {

                                // Read before any change, so the undo branch can still find
                                // followers tied by the old relation.
                                long oldRelationTicketId = clickedListItemPos.getRelationId();
                                
                                if (clickedListItemPos.getSelectedTicketCollectionForGroup() != null) {
                                    
                                    // means user select the spinner / ticket qty for the current item
                                    // we should set clickedListItemPos as main item 
                                    // and others will have relation ID

                                    for (int index = 0; index < posSeatListSelectedOriginal.size(); index++) {
                                        
                                        // Releases seats tied to this seat by an earlier group
                                        // choice and shows their rows, before new followers are
                                        // picked.
                                        if (clickedListItemPos.getSeat_id() != posSeatListSelectedOriginal.get(index).getSeat_id() &&
                                        
                                                clickedListItemPos.getGroup() == posSeatListSelectedOriginal.get(index).getGroup() &&
                                                posSeatListSelectedOriginal.get(index).getRelationId() == clickedListItemPos.getSeat_id()) {

                                            // this item will be not main and no relation ID
                                            posSeatListSelectedOriginal.get(index).setRelationId(0);
                                            posSeatListSelectedOriginal.get(index).setMainInGroup(false);
                                            numeredListTicketsAdapter.showRowItem(posSeatListSelectedOriginal.get(index), index);
                                        }
                                    }

                                    // if has a qty
                                    int actualTicketsSelectedCount = Integer.parseInt(clickedListItemPos.getSelectedTicketCollectionForGroup().getQty()) - 1;
                                    int selectedGroup = clickedListItemPos.getGroup();

                                    // then mark as main item in the group 
                                    numeredListTicketsAdapter.getClickedPos().setMainInGroup(true);
                                    
                                    
                                    // and set is relation ID to itself
                                    numeredListTicketsAdapter.getClickedPos().setRelationId(clickedListItemPos.getSeat_id());

                                    // set main in group in adapter list first 
                                    findAndUpdateEquivalentPosSeat(posSeatListSelectedOriginal, numeredListTicketsAdapter.getClickedPos());
                                    
                                    // also set to original list
                                    selectedSeats.get(numeredListTicketsAdapter.getClickedPos().getSeat_id()).setMainInGroup(true);
                                    selectedSeats.get(numeredListTicketsAdapter.getClickedPos().getSeat_id()).setRelationId(clickedListItemPos.getSeat_id());
                                    int relatedCounts = 0;
                                    
                                    // run over all items and check which one belong to the group
                                    for (int i = 0; i < posSeatListSelectedOriginal.size(); i++) {

                                        // Followers are taken in list order among seats of the
                                        // same group with no relation yet. Example: seat 10 picks
                                        // qty 3 with free group seats 11, 12 and 13; 11 and 12 get
                                        // relation 10 and are hidden, 13 stays visible.
                                        if (clickedListItemPos.getSeat_id() != posSeatListSelectedOriginal.get(i).getSeat_id() &&
                                                selectedGroup == posSeatListSelectedOriginal.get(i).getGroup() &&
                                                posSeatListSelectedOriginal.get(i).getRelationId() == 0) {

                                            // this item will be not main
                                           if (relatedCounts < actualTicketsSelectedCount) {
                                            posSeatListSelectedOriginal.get(i).setRelationId(clickedListItemPos.getSeat_id());
                                            posSeatListSelectedOriginal.get(i).setMainInGroup(false); 
                                            // also set to original list
                                            findAndUpdateEquivalentPosSeat(posSeatListSelectedOriginal, posSeatListSelectedOriginal.get(i));
                                            selectedSeats.get(posSeatListSelectedOriginal.get(i).getSeat_id()).setMainInGroup(false);
                                            selectedSeats.get(posSeatListSelectedOriginal.get(i).getSeat_id()).setRelationId(clickedListItemPos.getSeat_id());
                                            relatedCounts++;
                                            // also set seat to invisible
                                            numeredListTicketsAdapter.hideRowItem(posSeatListSelectedOriginal.get(i), i);
                                           }
                                        }
                                    }
                                    // refresh spinner tickets
                                    setSpinnerTickets(clickedListItemPos);
                                } else {

                                    // check if the item selected a seat associated to other ticket

                                    if (clickedListItemPos.isMainInGroup() && oldRelationTicketId > 0) {

                                        // this item has a relation to another item
                                        // so reset main in group to false
                                        // reset relation id
                                        // and set as visible
                                        numeredListTicketsAdapter.getClickedPos().setMainInGroup(false);
                                        // The clicked seat leaves its group; the loop below then
                                        // unties every seat still pointing at the old relation id
                                        // and shows its row again.
                                        numeredListTicketsAdapter.getClickedPos().setRelationId(0);
                                        
                                        // and undo the old ticket's group
                                        findAndUpdateEquivalentPosSeat(posSeatListSelectedOriginal, numeredListTicketsAdapter.getClickedPos());
                                        // undo tickets values
                                        selectedSeats.get(numeredListTicketsAdapter.getClickedPos().getSeat_id()).setMainInGroup(false);
                                        selectedSeats.get(numeredListTicketsAdapter.getClickedPos().getSeat_id()).setRelationId(0);
                                        // run over all items and check which one belong to the group
                                        for (int i = 0; i < posSeatListSelectedOriginal.size(); i++) {

                                            if (clickedListItemPos.getSeat_id() != posSeatListSelectedOriginal.get(i).getSeat_id() &&
                                                    clickedListItemPos.getGroup() == posSeatListSelectedOriginal.get(i).getGroup() &&
                                                    oldRelationTicketId == posSeatListSelectedOriginal.get(i).getRelationId()) {

                                                // this item will be not main 
                                                // undo all relation
                                                posSeatListSelectedOriginal.get(i).setRelationId(0);
                                                posSeatListSelectedOriginal.get(i).setMainInGroup(false);
                                                // also set to original list
                                                findAndUpdateEquivalentPosSeat(posSeatListSelectedOriginal, posSeatListSelectedOriginal.get(i));
                                                selectedSeats.get(posSeatListSelectedOriginal.get(i).getSeat_id()).setMainInGroup(false);
                                                selectedSeats.get(posSeatListSelectedOriginal.get(i).getSeat_id()).setRelationId(0);

                                                // also set seat to visible
                                                numeredListTicketsAdapter.showRowItem(posSeatListSelectedOriginal.get(i), i);
                                            }
                                        }

                                        // refresh spinner tickets
                                        setSpinnerTickets(clickedListItemPos);
                                    }
                                }
                                // set ticket on each spinner selection

                                if (selectedSeats.get(clickedListItemPos.getSeat_id()).getTicket_code() == null) {
                                    // A null code becomes empty so the comparison below cannot
                                    // throw; an empty code then differs from any non-empty chosen
                                    // code.
                                    selectedSeats.get(clickedListItemPos.getSeat_id()).setTicket_code("");
                                }
                                if (!selectedSeats.get(clickedListItemPos.getSeat_id()).getTicket_code()
                                        .equalsIgnoreCase(selectedTicketCollection.getCode())) {

                                    // means another spinner is selected

                                    selectedSeats.get(clickedListItemPos.getSeat_id()).setSeat_price(selectedTicketCollection.getPrice());
                                    selectedSeats.get(clickedListItemPos.getSeat_id()).setTicket_code(selectedTicketCollection.getCode());
                                    selectedSeats.get(clickedListItemPos.getSeat_id()).setPoints(selectedTicketCollection.getPoints());
                                    selectedSeats.get(clickedListItemPos.getSeat_id()).setSeat_tax(selectedTicketCollection.getTax());

                                    // recalculate the totals for main-in-group and single seats
                                    totalAmount = totalTax = totalPointsAmount = 0;
                                    totalAmountInitValue = totalTaxInitValue = totalPointsAmountInitValue = 0;
                                    for (Map.Entry<Long, POSseat> entry : selectedSeats.entrySet()) {
                                        // Followers, not main but with a relation, are skipped
                                        // because the main seat's group ticket prices the whole
                                        // group. Example: a main seat at "30" with tax "0" plus a
                                        // single seat at "10" with tax "1" give totalAmount 41 and
                                        // totalTax 1.
                                        if ((entry.getValue().isMainInGroup() && entry.getValue().getRelationId() != 0) ||
                                                (!entry.getValue().isMainInGroup() && entry.getValue().getRelationId() == 0)) {

                                            POSseat pos = entry.getValue();
                                            calculateInitTotalValues(pos);
                                        }
                                    }
                                }
                            }
                        }, hallSelected.getCurrency());

                ticketsSelectList.setAdapter(numeredListTicketsAdapter);
            }
        } catch (Exception ex) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext())
                    .add(2, TAG, "setTicketsForNumeredHall ", ex);
        }
    }

    /**
     * Adds one seat's price plus tax to the running totals. Example: price "10.00" and tax "2.00"
     * add 12 to totalAmount and 2 to totalTax. The values are not reset here; the caller zeroes
     * them before it totals the seats again.
     */
    private void calculateInitTotalValues(POSseat pos) {

        // Price, tax and points are parsed as floats on every call; a null string throws
        // NullPointerException and a non-numeric one NumberFormatException, neither caught here.
        totalAmountInitValue += (Float.valueOf(pos.getSeat_price()) + Float.valueOf(pos.getSeat_tax()));
        totalTaxInitValue += Float.valueOf(pos.getSeat_tax());
        totalPointsAmountInitValue += Float.valueOf(pos.getPoints());
        totalAmount += (Float.valueOf(pos.getSeat_price()) + Float.valueOf(pos.getSeat_tax()));
        totalTax += Float.valueOf(pos.getSeat_tax());
        totalPointsAmount += Float.valueOf(pos.getPoints());
    }

    /**
     * For each seat, counts the selected seats of its group, itself included, and hides its ticket
     * types whose qty exceeds that count. Example: a group of 2 with types of qty "1", "2" and "4"
     * keeps the first two visible. A parse failure is logged and stops the pass.
     */
    private void setInitSpinnerTickets(List<POSseat> unsortedPosSeatList) {

        try {

            for (int pNum = 0; pNum < unsortedPosSeatList.size(); pNum++) {

                POSseat mainPosSeat = unsortedPosSeatList.get(pNum);

                // count the seats in the same group
                int relationsCount = 0;
                for (POSseat eachPos : unsortedPosSeatList) {
                    if (mainPosSeat.getGroup() == eachPos.getGroup()) {
                        relationsCount++;
                    }
                }
                for (int m = 0; m < unsortedPosSeatList.size(); m++) {
                    
                    if (mainPosSeat.getGroup() == unsortedPosSeatList.get(m).getGroup()) {
                        
                        // show only the tickets whose qty fits the number of seats in the group
                        for (TicketCollection t : mainPosSeat.getTickets()) {

                            int currentQty = Integer.parseInt(t.getQty());
                            t.setVisible(currentQty <= relationsCount);
                        }                        
                    }
                }
            }
        } catch (Exception ex) {

            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext())
                    .add(2, TAG, "setInitSpinnerTickets ", ex);
        }
    }

    /**
     * Replaces the first element with the same seat id by the given object; no match leaves the
     * list unchanged, and passing an element of the list puts it back in its own place.
     */
    private void findAndUpdateEquivalentPosSeat(List<POSseat> listAllSeats, POSseat singleMainSeat) {
        for (int i = 0; i < listAllSeats.size(); i++) {
            if (singleMainSeat.getSeat_id() == listAllSeats.get(i).getSeat_id()) {
                listAllSeats.set(i, singleMainSeat);
                break;
            }
        }
    }
    
    /**
     * Refreshes the visible ticket types of every seat in the clicked seat's group after links
     * change. Free seats are those with relation 0. Unlinked seats show types up to the free
     * count; linked seats show types up to their own selected qty or up to the free count.
     * Example: in a group of 4 where seat 10 took qty 3 with followers 11 and 12, seat 13 is the
     * only free one and shows qty-1 types, while seat 10 keeps types up to qty 3.
     */
    private void setSpinnerTickets(POSseat clickedListItemPos) {

        // count the seats of the clicked item's group that have no relation
        int freeSeatsCount = 0;

        for (POSseat checkSeat : posSeatListSelectedOriginal) {
            if (checkSeat.getRelationId() == 0 && clickedListItemPos.getGroup() == checkSeat.getGroup()) {
                freeSeatsCount++;
            }
        }

        for (int i = 0; i < posSeatListSelectedOriginal.size(); i++) {

            if (posSeatListSelectedOriginal.get(i).getGroup() == clickedListItemPos.getGroup()) {
                
                if (posSeatListSelectedOriginal.get(i).getRelationId() == 0) {
                    
                        // show only the tickets whose qty fits the free seats in the group
                        for (TicketCollection ticketCollection : posSeatListSelectedOriginal.get(i).getTickets()) {
                            
                            int currentRelationQty = Integer.parseInt(ticketCollection.getQty());
                                ticketCollection.setVisible(currentRelationQty <= freeSeatsCount);
                        }
                } else {
                    // compare with the qty of the ticket selected in the spinner of this item
                    POSseat currentPosSeat = posSeatListSelectedOriginal.get(i);
       
                   // The selected spinner position indexes the seat's full ticket list, hidden
                   // types included.
                   TicketCollection spinnersSelectedTicketInGroupItem = posSeatListSelectedOriginal.get(i)
                            .getTickets().get(currentPosSeat.getSelectedSpinnerPosition());
                   int currentQty = Integer.parseInt(spinnersSelectedTicketInGroupItem.getQty());
                  
                    for (TicketCollection ticketCollection : posSeatListSelectedOriginal.get(i).getTickets()) {
                        int currentRelationsQty = Integer.parseInt(ticketCollection.getQty());
                        ticketCollection.setVisible(currentRelationsQty <= currentQty || currentRelationsQty <= freeSeatsCount);
                    }
                }

                // update the spinner values
                numeredListTicketsAdapter.notifyDataSetChanged();
                // The static isSelectedByUser flag is cleared before updateSpinnerTicketsTypes
                // pushes the new types into row i.
                NumeredListTicketsAdapter.isSelectedByUser = false;
                numeredListTicketsAdapter.updateSpinnerTicketsTypes(i, posSeatListSelectedOriginal.get(i).getTickets());
            }
        }
    }

    /**
     * Orders selectedSeats keys by the row and seat number of their POSseat, falling back to the
     * key itself, so two different seats never compare equal and the TreeMap keeps them all.
     */
    class selectedSeatsComparator implements Comparator<Object> {

        Map<Long, POSseat> map;

        public selectedSeatsComparator(Map<Long, POSseat> map) {
            this.map = map;
        }

        @Override
        public int compare(Object keyA, Object keyB) {

            try {

                int compare1 = 0;
                int valueA = (int) map.get(keyA).getSeat_row();
                int valueB = (int) map.get(keyB).getSeat_row();

                if (valueB != valueA) {
                    // Row numbers are compared by subtraction; only the sign matters to the
                    // TreeMap.
                    compare1 = valueA - valueB;
                } else {

                    int num1 = map.get(keyA).getSeat_num();
                    int num2 = map.get(keyB).getSeat_num();

                    return num1 != num2 ? num1 - num2 : Long.compare((Long) keyA, (Long) keyB);
                }

                return compare1;
            } catch (Exception ex) {
                // A missing key or failed cast is logged and answered with 1, ranking the first
                // key after the second.
                Log.d(TAG, "Compare failed " + keyA.toString() + " - " + keyB.toString());
                return 1;
            }
        }
    }
}
