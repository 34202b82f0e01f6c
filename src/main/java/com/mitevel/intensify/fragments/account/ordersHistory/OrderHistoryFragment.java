/*
 * Shows the logged-in user's bookings in a two-line list and lets the user refund or cancel one
 * from a details dialog. onCreateView binds the views, hooks the row taps and starts loadBookings;
 * its answer goes through showBookings, which stores the list in bookings and builds the adapter
 * rows from it, so row positions match list indexes. cancelBooking sends one of two requests with
 * a shared callback and, on success, calls loadBookings again, so the list shows the server's
 * state rather than a local edit. Every answer first checks isLeft, since it may arrive after the
 * view is destroyed.
 */
package com.mitevel.intensify.fragments.account.ordersHistory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.activity.main.MainActivity;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.fragments.base.RootFragment;
import com.mitevel.intensify.interfaces.OnResponseCallback;
import com.mitevel.intensify.managers.ActionBarManager;
import com.mitevel.intensify.managers.DialogManager;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.BaseResponse;
import com.mitevel.intensify.model.booking.Booking;
import com.mitevel.intensify.model.booking.BookingHistoryResponse;
import com.mitevel.intensify.model.booking.BookingRequest;
import com.mitevel.intensify.server.controllers.ApiController;
import com.mitevel.intensify.server.controllers.RequestGenerator;
import com.mitevel.intensify.utils.LogUtil;
import com.mitevel.intensify.utils.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's bookings, in the order the server sends them. A tap opens the booking's details, which
 * offer a refund of a paid booking or the cancellation of a reservation when the app param
 * cancel_booking allows it (DialogManager.showBookingDetailsDialog); either reloads the list.
 */
public class OrderHistoryFragment extends RootFragment {

    public static final String TAG = "OrderHistoryFragment";

    @BindView(R.id.historyList)
    ListView historyList;
    @BindView(R.id.emptyTxt)
    TextView emptyTxt;
    @BindView(R.id.loader_bar)
    ProgressBar loader_bar;

    private Unbinder unbinder;
    /**
     * Backs the rows by index: the tap listener reads bookings.get(position), so this must be the
     * same list the adapter was built from. It is replaced, never changed in place, on each load.
     */
    private List<Booking> bookings = new ArrayList<>();

    /**
     * Arguments are an empty Bundle; the screen needs no input, as its requests use only the
     * stored login.
     */
    public static OrderHistoryFragment newInstance() {
        OrderHistoryFragment fragment = new OrderHistoryFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_history, container, false);
        unbinder = ButterKnife.bind(this, view);
        // Reads bookings at tap time, not when the listener is set, so it sees the list from the
        // latest load.
        historyList.setOnItemClickListener((parent, item, position, id) -> showBookingDetails(bookings.get(position)));
        // Lets RootFragment's onCreateOptionsMenu run for this screen, which then hides search and
        // location in manageToolbarMenu.
        setHasOptionsMenu(true);
        // The adapter is rebuilt from a fresh server answer each time the view is created.
        loadBookings();
        return view;
    }

    private void loadBookings() {
        try {
            // The loader stays visible until an answer comes; both callback branches hide it.
            loader_bar.setVisibility(View.VISIBLE);
            ApiController.getInstance().getUserBookings(RequestGenerator.createRequest(null, StorageManager.getInstance().prepareLoginAuthData(), true), new OnResponseCallback() {
                @Override
                public void onSuccess(Object object) {
                    // Returns before touching loader_bar, whose binding ButterKnife released in
                    // onDestroyView.
                    if (isLeft()) {
                        return;
                    }
                    loader_bar.setVisibility(View.GONE);
                    BookingHistoryResponse bookingHistoryResponse = (BookingHistoryResponse) object;
                    if (bookingHistoryResponse.getResult() == 1) {
                        // getData may be null; showBookings turns that into an empty list.
                        showBookings(bookingHistoryResponse.getData());
                    } else {
                        showFailure(bookingHistoryResponse.getMsg());
                    }
                }

                @Override
                public void onFailure() {
                    if (isLeft()) {
                        return;
                    }
                    loader_bar.setVisibility(View.GONE);
                    // A failed call carries no server message, so the local connection_error text
                    // is shown instead.
                    showFailure(IntensifyApp.getInstance().getContextLocal().getString(R.string.connection_error));
                }
            });
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "loadBookings ", e);
        }
    }

    /**
     * One row a booking: the event's title, then its date, time and status.
     */
    private void showBookings(List<Booking> data) {
        // A null list becomes an empty one so the tap listener and the empty check need no null
        // test: e.g. data null gives no bookings, no rows, and emptyTxt shown.
        bookings = data != null ? data : new ArrayList<>();
        List<Map<String, String>> rows = new ArrayList<>();
        for (Booking booking : bookings) {
            Map<String, String> row = new HashMap<>();
            row.put("title", booking.getEvent_title());
            // Gives date, a space, time, " - " and status; a missing part shows as the word null
            // through string concatenation.
            row.put("details", booking.getEvent_date() + " " + booking.getEvent_time() + " - " + booking.getStatus());
            rows.add(row);
        }
        // simple_list_item_2 puts the "title" value in text1 and "details" in text2; the key array
        // must match the map keys above.
        historyList.setAdapter(new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2,
                new String[]{"title", "details"}, new int[]{android.R.id.text1, android.R.id.text2}));
        // Decided from bookings, which has the same size as the adapter rows.
        emptyTxt.setVisibility(bookings.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void showBookingDetails(final Booking booking) {
        // Only the two cancel buttons start a request; closing the dialog does nothing here.
        DialogManager.getInstance(getActivity()).showBookingDetailsDialog(AppData.BOOKING_DETAILS.MY_ORDERS, booking, null, new DialogManager.orderDetailsDialogButtons() {
            @Override
            public void onClose() {
            }

            @Override
            public void onCancelOrder(Booking bookingToRefund) {
                // The refund uses the booking the dialog hands back, while the reservation cancel
                // uses the tapped booking captured by this method.
                cancelBooking(bookingToRefund, true);
            }

            @Override
            public void onCancelReservation() {
                cancelBooking(booking, false);
            }
        });
    }

    /**
     * refund true refunds a paid booking (URL_CANCEL_ORDER), false cancels a reservation
     * (URL_CANCEL_RESERVATION); on success the server's message is shown and the list reloaded.
     */
    private void cancelBooking(Booking booking, boolean refund) {
        try {
            BookingRequest bookingRequest = new BookingRequest();
            // Only the booking id is sent; both endpoints take the same request body.
            bookingRequest.setBooking_id(booking.getBooking_id());
            // One callback serves both endpoints, as both answer with a plain BaseResponse.
            OnResponseCallback callback = new OnResponseCallback() {
                @Override
                public void onSuccess(Object object) {
                    if (isLeft()) {
                        return;
                    }
                    loader_bar.setVisibility(View.GONE);
                    BaseResponse baseResponse = (BaseResponse) object;
                    if (baseResponse.getResult() == 1) {
                        // The toast is skipped for a missing or empty message, but the list is
                        // still reloaded.
                        if (baseResponse.getMsg() != null && !baseResponse.getMsg().isEmpty()) {
                            Utility.showToast(baseResponse.getMsg());
                        }
                        loadBookings();
                    } else {
                        showFailure(baseResponse.getMsg());
                    }
                }

                @Override
                public void onFailure() {
                    if (isLeft()) {
                        return;
                    }
                    loader_bar.setVisibility(View.GONE);
                    showFailure(IntensifyApp.getInstance().getContextLocal().getString(R.string.connection_error));
                }
            };
            // Shown only once the callback is built, just before the request is sent.
            loader_bar.setVisibility(View.VISIBLE);
            if (refund) {
                ApiController.getInstance().refundBooking(RequestGenerator.createRequest(bookingRequest, StorageManager.getInstance().prepareLoginAuthData(), true), callback);
            } else {
                ApiController.getInstance().cancelReservation(RequestGenerator.createRequest(bookingRequest, StorageManager.getInstance().prepareLoginAuthData(), true), callback);
            }
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "cancelBooking ", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Title and colours are set on every resume because MainActivity's toolbar is shared by
        // all its screens.
        ActionBarManager.getInstance(getActivity()).setHome();
        ((MainActivity) getActivity()).setTitleToolbar(getString(R.string.account_order_history), false);
        ((MainActivity) getActivity()).setToolbarColor(false, false);
    }

    @Override
    protected void manageToolbarMenu(Menu menu) {
        if (menu != null) {
            // RootFragment inflates toolbar_menu before calling this, so both items are present.
            menu.findItem(R.id.search_menu).setVisible(false);
            menu.findItem(R.id.location_menu).setVisible(false);
        }
    }

    /**
     * Nothing reloads when the network returns.
     */
    @Override
    protected void onNetworkStateChanged(boolean isConnected) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After super, which also unregisters any refresh receiver; ButterKnife then nulls the
        // bound views, which is why every callback checks isLeft first.
        unbinder.unbind();
    }
}
