package com.mitevel.intensify.fragments.payment;

import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import butterknife.BindView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.internal.LinkedTreeMap;
import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.cache.LocalCacheData;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.fragments.base.RootFragment;
import com.mitevel.intensify.interfaces.IOnBackPressed;
import com.mitevel.intensify.managers.PhoneManager;
import com.mitevel.intensify.managers.ProgressBarManager;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.booking.BookedData;
import com.mitevel.intensify.model.booking.POSserviceRequest;
import com.mitevel.intensify.model.booking.SelectedCoupon;
import com.mitevel.intensify.model.concessions.ConcessionOrderRequest;
import com.mitevel.intensify.model.hall.POSseat;
import com.mitevel.intensify.model.hall.TicketCollection;
import com.mitevel.intensify.model.repertoire.Event;
import com.mitevel.intensify.model.repertoire.RepertoireLang;
import com.mitevel.intensify.utils.LogUtil;
import com.mitevel.intensify.utils.Utility;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.wasabeef.blurry.Blurry;

/**
 * Payment screen for a booking or a separate concession order. It lays out the order summary and
 * builds the request that the presenter sends when the confirm button is pressed.
 */
public class PaymentFragment extends RootFragment implements PaymentFragmentPresenter.View, IOnBackPressed {
    public static final String TAG = PaymentFragment.class.getSimpleName();

    public static BookedData bookedDataLocal;
    public static HashMap<Long, POSseat> selectedSeats;
    private POSserviceRequest createBookingRequest;
    private ProgressBarManager mConnectionProgressDialog;
    public static AppData.PAYMETHOD selectedPayMethod;
    private ConcessionOrderRequest concessionOrderRequest;
    private String currency;
    int ticketNum = 0;
    boolean showTax = false;
    private RepertoireLang repertoireLang;

    CountDownTimer countDownTimer;

    private String termsUrl = null;

    private String moneyNam = null;

    private TextView labelCounterHolder = null;

    @BindView(R.id.btnConfirm)
    TextView btnConfirm;
    @BindView(R.id.chkConfirm)
    CheckBox chkConfirm;
    @BindView(R.id.chkConfirmHolder)
    LinearLayout chkConfirmHolder;
    @BindView(R.id.date)
    TextView date;
    @BindView(R.id.dividerHeader)
    View dividerHeader;
    @BindView(R.id.eventDesc)
    LinearLayout eventDesc;
    @BindView(R.id.eventImagePayment)
    ImageView eventImagePayment;
    @BindView(R.id.loader_bar)
    ProgressBar loader_bar;
    @BindView(R.id.numberedTicketsLinear)
    LinearLayout numberedTicketsLinear;
    @BindView(R.id.paymentMethod)
    TextView paymentMethod;
    @BindView(R.id.rtMercuryEmailConfirm)
    EditText rtMercuryEmailConfirm;
    @BindView(R.id.rtMercuryZip)
    EditText rtMercuryZip;
    @BindView(R.id.rtZip)
    EditText rtZip;
    @BindView(R.id.seatSpecification)
    TableLayout seatSpecification;
    @BindView(R.id.selected_tickets_header)
    LinearLayout selected_tickets_header;
    @BindView(R.id.ticketsFooterLinear)
    LinearLayout ticketsFooterLinear;
    @BindView(R.id.time)
    TextView time;
    @BindView(R.id.tvEventDetails)
    TextView tvEventDetails;
    @BindView(R.id.tvEventRestrictions)
    TextView tvEventRestrictions;
    @BindView(R.id.tvEventTitle)
    TextView tvEventTitle;
    @BindView(R.id.tvTotalLabel)
    TextView tvTotalLabel;
    @BindView(R.id.txtPaymentCouponsCounter)
    TextView txtPaymentCouponsCounter;
    @BindView(R.id.venueName)
    TextView venueName;
    @BindView(R.id.nonNumberedTicketsLinear)
    LinearLayout nonNumberedTicketsLinear;
    @BindView(R.id.etNcgCashValue)
    EditText etNcgCashValue;
    @BindView(R.id.txtConfirm)
    TextView txtConfirm;

    public static List<SelectedCoupon> selectedCouponList;

    private PaymentFragmentPresenter paymentFragmentPresenter;

    /**
     * Fills the screen from the static bookedDataLocal, which must be set before this runs. Any
     * exception stops the remaining steps and is only logged, so later sections may stay unfilled.
     */
    @Override
    public void setLayoutData() {
        try {

            // The email confirmation field is shown only to guests.
            if (StorageManager.getInstance().isLoggedIn()) {
                rtMercuryEmailConfirm.setVisibility(View.GONE);
            } else {
                rtMercuryEmailConfirm.setVisibility(View.VISIBLE);
            }
            // For the AU country code, both zip fields get the AU hint.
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
            // starts a fresh 6 * 60 * 1000 = 360000 ms, which is six minutes.
            if (LocalCacheData.getInstance().getRemainCounterValue() > 0) {
                runCounter(LocalCacheData.getInstance().getRemainCounterValue());
            } else {
                runCounter(6 * 60 * 1000);
            }

            // Block long press and text selection actions (copy / paste) on the cash field
            etNcgCashValue.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            // Returning false from onCreateActionMode stops the selection toolbar from opening, so
            // no copy or paste menu appears.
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

            if (Utility.isMoneyEnabled()) {
                // With money enabled, logged-in users see a subtotal label. Everyone else sees a
                // total label.
                if (StorageManager.getInstance().isLoggedIn())
                    tvTotalLabel.setText(IntensifyApp.getInstance().getContextLocal().getString(R.string.subtotal));
                else
                    tvTotalLabel.setText(IntensifyApp.getInstance().getContextLocal().getString(R.string.total));
            } else {
                tvTotalLabel.setText(IntensifyApp.getInstance().getContextLocal().getString(R.string.total));

            }

            moneyNam = LocalCacheData.getInstance().getAppParamValueByCode(AppData.APP_PARAM_NAMES.MONEY_NAME.value());

            // For a separate concession order the event description is hidden. The ticket sections
            // are hidden only when concessions are included.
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
                // The repertoire text is always taken in "en", whatever the current locale.
                repertoireLang = bookedDataLocal.getSelectedRepertoire().getRepertoireLang("en");

                Event clickedEvent = LocalCacheData.getInstance().getClickedEvent();
                if (bookedDataLocal.getSelectedHall().getNumbered() == 1) {
                    ticketNum = bookedDataLocal.getTicketNum();
                } else {
                    for (Map.Entry<String, TicketCollection> entry : bookedDataLocal.getSelectedTickets().entrySet()) {
                        TicketCollection ticketCollection = entry.getValue();
                        // For non-numbered halls the count is amount times qty, summed over
                        // collections. For example, amount 2 and qty "3" add 6. A non-numeric qty
                        // throws, and the outer catch ends the layout. The sum adds to the field's
                        // current value.
                        ticketNum += ticketCollection.getAmount() * Integer.parseInt(ticketCollection.getQty());
                    }
                }

                SimpleDateFormat formatDateISO = new SimpleDateFormat("yyyy-MM-dd", Utility.getCurrentLocale());
                SimpleDateFormat formatDatePhone;
                // SNP clients show the phone's short date format, and others the full one. Dates
                // are parsed as yyyy-MM-dd and times as HH:mm:ss.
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

                    try {
                        date.setText(formatDatePhone.format(formatDateISO.parse(clickedEvent.getEvent_date())));
                        time.setText(formatTimePhone.format(formatTimeISO.parse(clickedEvent.getEvent_time())));
                    } catch (ParseException e) {
                        // If either date or time fails to parse, both are blanked.
                        date.setText("");
                        time.setText("");
                    }

                    venueName.setText(String.format("%s %s", getString(R.string.venue), clickedEvent.getVenue_name()));
                }

                Glide.with(getActivity().getApplicationContext())
                        .asBitmap()
                        .load(IntensifyApp.getInstance().getContextLocal().getString(R.string.url_root) + "img/repertoire/" + bookedDataLocal.getPictureEvent())
                        .placeholder(R.drawable.placeholder_horizontal)
                        .into(new SimpleTarget<Bitmap>() {

                            @Override
                            public void onResourceReady(final Bitmap resource, Transition<? super Bitmap> transition) {
                                // The bitmap arrives asynchronously, so the bound view is
                                // null-checked before each use. Portrait images are scaled to
                                // 800x1000 before blurring. Square images take neither branch and
                                // keep the default scale type, but are still blurred.
                                Bitmap rtBitmap = resource;
                                int width = rtBitmap.getWidth();
                                int height = rtBitmap.getHeight();
                                if (width > height) {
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
                        // Entries are cast to LinkedTreeMap, so a custom entry that is not a map
                        // throws into the outer catch. The first entry that has a show_tax key
                        // decides, and only the exact string "true" turns tax on.
                        if (((LinkedTreeMap) obj).get("show_tax") != null) {
                            showTax = ((LinkedTreeMap) obj).get("show_tax").toString().equals("true");
                            break;
                        }
                    }
                }

                seatSpecification.removeAllViews();
                selectedSeats = bookedDataLocal.getSelectedSeats();
                // The seats are copied, not shared, because the confirm handler zeroes the prices
                // of grouped seats. Doing that on the originals would change the seats held by
                // bookedDataLocal. The assignment just above is replaced at once.
                selectedSeats = new HashMap<>();
                for (Map.Entry<Long, POSseat> item : bookedDataLocal.getSelectedSeats().entrySet()) {

                    try {
                        // If a clone fails, that seat is left out of the map and so is not sent
                        // with the booking.
                        selectedSeats.put(item.getKey(), item.getValue().clone());
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
                }

                // A numbered hall is marked by getNumbered() == 1. Any other value is treated as
                // non-numbered.
                if (bookedDataLocal.getSelectedHall().getNumbered() == 1) {
                    setTicketsForNumberedHall();
                    nonNumberedTicketsLinear.setVisibility(View.GONE);
                } else {
                    setTicketsForNonNumberedHall();
                    nonNumberedTicketsLinear.setVisibility(View.VISIBLE);
                    numberedTicketsLinear.setVisibility(View.GONE);
                }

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
            if (termsUrl != null && !termsUrl.isEmpty()) {
                chkConfirmHolder.setVisibility(View.VISIBLE);
                txtConfirm.setText(Html.fromHtml(String.format(getString(R.string.terms_conditions), termsUrl)));
                txtConfirm.setMovementMethod(LinkMovementMethod.getInstance());

                // When terms exist, the button is enabled only while the checkbox is ticked, and
                // it is dimmed to half alpha while unticked. The first state follows the checkbox
                // as it is now.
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
                // With no terms URL there is no checkbox, so the button is always shown at full
                // alpha.
                btnConfirm.setAlpha(1f);
            }

            // This runs on click, outside the try of setLayoutData, so its exceptions are not
            // caught there. selectedPayMethod must be set before the button is pressed.
            btnConfirm.setOnClickListener(view -> {
                if (isSeparatedConcessions) {
                    concessionOrderRequest = new ConcessionOrderRequest();
                    concessionOrderRequest.setPickup_datetime(bookedDataLocal.getConcessionDateTimeSelected());
                    concessionOrderRequest.setCurrency(currency);
                    concessionOrderRequest.setPay_method(selectedPayMethod.value());
                    // The booking id is a string and must parse as an integer here.
                    concessionOrderRequest.setBooking_id(Integer.parseInt(bookedDataLocal.getBookingId()));

                    // Guests are sent with app user id -1.
                    if (StorageManager.getInstance().isLoggedIn())
                        concessionOrderRequest.setApp_user_id(StorageManager.getInstance().getUserData().getApp_user_id());
                    else
                        concessionOrderRequest.setApp_user_id(-1);
                    // An empty cash field is sent as "0.00". Otherwise the trimmed text is sent as
                    // typed.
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

                    // The request is sent and the countdown cancelled only when the pay fields
                    // pass the check. If the check fails, the timer keeps running.
                    if (checkMercuryPayFields()) {
                        paymentFragmentPresenter.orderConcessions(concessionOrderRequest);
                        if (countDownTimer != null)
                            countDownTimer.cancel();
                    }
                } else {
                    // This flag is set as soon as the button is pressed, before the field check.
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
                    // Numbered halls take the count from bookedDataLocal. Other halls use the sum
                    // worked out in setLayoutData.
                    if (bookedDataLocal.getSelectedHall().getNumbered() == 1) {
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

                    if (selectedSeats != null && !selectedSeats.isEmpty()) {
                        ArrayList<POSseat> posSeats = new ArrayList<>(selectedSeats.values());

                        // Seats that belong to a group but are not its main seat are sent with zero price
                        for (POSseat seat : posSeats) {
                            // A relation id of 0 marks a seat outside any group. These writes
                            // change the copies made in setLayoutData, not the seats in
                            // bookedDataLocal.
                            if ((seat.getRelationId() != 0) && !seat.isMainInGroup()) {
                                seat.setSeat_price("0");
                                seat.setTicket_code("0");
                                seat.setSeat_tax("0");
                            }
                        }
                        createBookingRequest.setSeats(posSeats);
                    }

                    if (bookedDataLocal.getSelectedTickets() != null && !bookedDataLocal.getSelectedTickets().isEmpty()) {
                        ArrayList<TicketCollection> ticketCollectionArr = new ArrayList<>(bookedDataLocal.getSelectedTickets().values());

                        // Collections with amount 0 are dropped from the request. Removal goes
                        // through the iterator to avoid a ConcurrentModificationException. The
                        // list is a copy, so the selected-tickets map keeps them.
                        Iterator<TicketCollection> iterator = ticketCollectionArr.iterator();

                        while (iterator.hasNext()) {
                            TicketCollection ticketCollection = iterator.next();

                            if (ticketCollection.getAmount() == 0) {
                                iterator.remove();
                            }
                        }
                        createBookingRequest.setTickets(ticketCollectionArr);
                    }

                    if (checkMercuryPayFields()) {
                        paymentFragmentPresenter.createBookingEventCall(createBookingRequest);
                        if (countDownTimer != null)
                            countDownTimer.cancel();

                        // The booking is marked confirmed only after the request has been handed
                        // to the presenter.
                        LocalCacheData.getInstance().setBookingConfirmed(true);
                    }
                }
            });

            // A divider row one pixel high at 0.2 alpha. It is added after the seat rows and
            // before the tax rows.
            TableRow tableRow2 = new TableRow(getActivity());
            TableRow.LayoutParams rparams2 = new TableRow.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tableRow2.setLayoutParams(rparams2);
            View view = new View(getActivity());
            view.setBackgroundColor(getResources().getColor(R.color.default_text));
            view.setAlpha(0.2f);
            TableRow.LayoutParams viewParam = new TableRow.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1, 1.0f);
            view.setLayoutParams(viewParam);
            view.setPadding(0, 12, 0, 12);

            tableRow2.addView(view);

            TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            seatSpecification.addView(tableRow2, tableParams);

            addTax(showTax);

            generatePaymentButtons();

            // Totals are not calculated here for the Billet API.
            if (!Utility.isBilletApi()) {
                calculateTotalAndTotalDue();
            }

            addCouponsPartLayout();

            addAppCashPartLayout();

        } catch (Exception ex) {
            // Logged at level 2. Any step after the failing one is skipped.
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "setLayoutData ", ex);
        }
    }

}
