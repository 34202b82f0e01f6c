/*
 * Books tickets through the preview's show times on the real booking screen, backed by the test
 * server. Each test opens the screen with book, then chooses seats on the map or amounts per
 * ticket type, moves on with Next (through the ticket-type step when seats are numbered), and ends
 * on food and drink or on payment. The helper held reads the booking through the id the screen
 * stored in bookedData, so the asserts check what the server holds and not only the screen. Seat
 * checkboxes are found by a view id equal to the seat id, so the class comment's numbering picks
 * each seat.
 */
package com.mitevel.intensify.fragments.booking;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.mitevel.intensify.AppTestBase;
import com.mitevel.intensify.R;
import com.mitevel.intensify.activity.main.MainActivity;
import com.mitevel.intensify.cache.LocalCacheData;
import com.mitevel.intensify.fragments.concessions.ConcessionsFragment;
import com.mitevel.intensify.fragments.handler.FragmentSetter;
import com.mitevel.intensify.fragments.home.HomeFragmentContainer;
import com.mitevel.intensify.fragments.payment.PaymentFragment;
import com.mitevel.intensify.model.booking.Booking;
import com.mitevel.intensify.model.booking.BookingDetailsResponse;
import com.mitevel.intensify.model.booking.POSserviceRequest;
import com.mitevel.intensify.model.booking.POSserviceResponse;
import com.mitevel.intensify.model.hall.POSseat;
import com.mitevel.intensify.server.controllers.ApiController;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Booking from a show time of the preview: tickets by quantity in a non-numbered part
 * of a hall, seats on the seat map with the ticket-type step, the seat rules, a seat taken
 * meanwhile, the step's cancel, and the web booking page. The seed's seat ids are the section
 * group's id times 1000 plus the seat's place, row by row: Hall A (group 5) A1 = 5001; Hall 1's
 * Stalls (group 1) left part A1 = 1001 (wheelchair), B1 = 1006, C1 = 1011 (blocked), right part
 * D3 = 1043 and D4 = 1044 (a love seat pair).
 */
public class BookingJobsTest extends AppTestBase {

    /** The booking screen of The Long Night's first show at the venue on the second date. */
    private static BookingFragment book(MainActivity main, String venue) {
        // Waits for both the fragment and its Next button, which shows only once the hall has been
        // drawn.
        tapShow(openFilm(main, "The Long Night"), 1, venue);
        waitFor("the booking screen", () -> shown(main) instanceof BookingFragment);
        BookingFragment booking = (BookingFragment) shown(main);
        waitFor("the hall", () -> booking.getView().findViewById(R.id.btnNext).isShown());
        return booking;
    }

    private static CheckBox seat(BookingFragment booking, int id) {
        // The seat id is used as the checkbox's view id: 5001 is Hall A's A1, and 1043 is the
        // stalls' D3.
        return booking.getView().findViewById(id);
    }

    /** What the server holds for the booking the screen made. */
    private static Booking held(BookingFragment booking) {
        // The booking id comes from the fragment's bookedData, which is set once the screen has
        // made its booking.
        BookingDetailsResponse details = call(ApiController.getInstance()::getBookingDetails,
                Collections.singletonMap("booking_id", booking.bookedData.getBookingId()));
        return details.getBooking();
    }

    /** The user touches the spinner and picks the item, as the ticket-type step expects. */
    private static void pick(Spinner spinner, int position) {
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        spinner.setSelection(position);
        // Spinner selection callbacks go through the main looper, so idling runs them before the
        // test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the ticket-type step for the chosen seats; returns its rows. */
    private static ViewGroup ticketStep(BookingFragment booking) {
        booking.getView().findViewById(R.id.btnNext).performClick();
        ViewGroup rows = booking.getView().findViewById(R.id.ticketsSelectList);
        // The step's list is shown first and filled later, so both conditions are waited for.
        waitFor("the ticket-type step", () -> rows.isShown() && rows.getChildCount() > 0);
        return rows;
    }

    @Test
    public void aGuestBooksTicketsByQuantityInTheBalconyAndGoesOnToFoodAndDrink() {
        MainActivity main = skipLogin();
        BookingFragment booking = book(main, "Hall 1");
        Spinner sections = booking.getView().findViewById(R.id.spSection);
        assertTrue(sections.isShown());
        // Hall 1 has two sections: the seat-mapped stalls at 0 and the balcony at 1, which has no
        // seat numbers.
        assertEquals(2, sections.getCount());

        sections.setSelection(1);
        ViewGroup tickets = booking.getView().findViewById(R.id.non_numbered_list);
        waitFor("the ticket types", () -> tickets.isShown() && tickets.getChildCount() == 2);
        ((Spinner) tickets.getChildAt(0).findViewById(R.id.spnAmount)).setSelection(2);
        ((Spinner) tickets.getChildAt(1).findViewById(R.id.spnAmount)).setSelection(1);
        // Amount spinners go by position, so position 2 means 2 tickets and position 1 means 1: 2
        // + 1 = 3, which matches the held booking's text below.
        waitFor("three tickets", () -> text(booking, R.id.nonNumeredTvQuantity).endsWith(" 3"));
        booking.getView().findViewById(R.id.btnNext).performClick();

        waitFor("food and drink", () -> shown(main) instanceof ConcessionsFragment);
        assertEquals("Balcony: 2 x General admission, 1 x Child admission", held(booking).getSeats());
    }

    /** Back in the balcony after a seat picked and dropped in the stalls, its tickets count again. */
    @Test
    public void theBalconysTicketsStillCountAfterAVisitToTheStalls() {
        MainActivity main = skipLogin();
        BookingFragment booking = book(main, "Hall 1");
        Spinner sections = booking.getView().findViewById(R.id.spSection);
        sections.setSelection(1);
        ViewGroup tickets = booking.getView().findViewById(R.id.non_numbered_list);
        waitFor("the ticket types", () -> tickets.isShown() && tickets.getChildCount() == 2);
        ((Spinner) tickets.getChildAt(0).findViewById(R.id.spnAmount)).setSelection(2);
        waitFor("two tickets", () -> text(booking, R.id.nonNumeredTvQuantity).endsWith(" 2"));

        sections.setSelection(0);
        // Seat 1050 is in the stalls (group 1); the two clicks pick and drop it, which must not
        // clear the balcony's 2 tickets.
        waitFor("the stalls", () -> seat(booking, 1050) != null && seat(booking, 1050).isShown());
        seat(booking, 1050).performClick();
        seat(booking, 1050).performClick();
        sections.setSelection(1);
        waitFor("the balcony", () -> tickets.isShown() && text(booking, R.id.nonNumeredTvQuantity).endsWith(" 2"));
        booking.getView().findViewById(R.id.btnNext).performClick();

        waitFor("food and drink", () -> shown(main) instanceof ConcessionsFragment);
        assertEquals("Balcony: 2 x General admission", held(booking).getSeats());
    }

    @Test
    public void seatsChosenOnTheSeatMapGetTheirTicketTypesAndGoOnToPayment() {
        MainActivity main = logIn();
        BookingFragment booking = book(main, "Hall A");
        // Hall A has a single section, so the section spinner is hidden.
        assertFalse(booking.getView().findViewById(R.id.spSection).isShown());
        seat(booking, 5001).performClick();
        seat(booking, 5002).performClick();
        assertTrue(text(booking, R.id.tvQuantity).endsWith(" 2"));

        ViewGroup rows = ticketStep(booking);
        assertEquals(2, rows.getChildCount());
        // Only the second row (A2) changes, to type position 1, the child ticket; the first row
        // keeps position 0, the adult.
        pick(rows.getChildAt(1).findViewById(R.id.ticketSpn), 1);
        booking.getView().findViewById(R.id.btnProceedPayment).performClick();

        // Hall A sells no food and drink.
        waitFor("the payment screen", () -> shown(main) instanceof PaymentFragment);
        Booking held = held(booking);
        assertEquals("Hall A: A1, A2", held.getSeats());
        // An adult (12.00 + 1.20 tax) and a child (8.00 + 0.80).
        assertEquals("22.00", held.getTotal());
    }

    @Test
    public void theSeatMapZoomsAndKeepsItsRulesForSpecialSeatsAndTheTicketLimit() {
        MainActivity main = logIn();
        BookingFragment booking = book(main, "Hall 1");
        View map = booking.getView().findViewById(R.id.hallLayout);
        // 1011 is C1, the blocked seat, so its checkbox is disabled.
        assertFalse(seat(booking, 1011).isEnabled());

        pinch(booking.getView().findViewById(R.id.hallScroll));
        assertTrue(map.getScaleX() > 1);

        // The wheelchair space needs the user's agreement to its notice.
        seat(booking, 1001).performClick();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) notice.findViewById(R.id.dialogText)).getText().toString().startsWith("This space is kept for a wheelchair user."));
        // The second button declines the notice, which leaves the seat unchecked and the count at
        // 0; the first button, used below, agrees.
        notice.findViewById(R.id.dialogSecondBtn).performClick();
        assertFalse(seat(booking, 1001).isChecked());
        assertTrue(text(booking, R.id.tvQuantity).endsWith(" 0"));
        seat(booking, 1001).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogFirstBtn).performClick();
        assertEquals(main.getString(R.string.seat_wheelchair), lastToast());

        // A love seat comes with its other half.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // 1043 is D3, the left half of a love seat; D4 (1044) comes with it, so the count goes
        // from 1 to 3.
        seat(booking, 1043).performClick();
        assertTrue(text(booking, R.id.tvQuantity).endsWith(" 3"));
        assertEquals(main.getString(R.string.seat_leftloveseat), lastToast());

        // Stalls sell at most 8 tickets at once.
        for (int id = 1006; id <= 1010; id++) {
            seat(booking, id).performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        seat(booking, 1012).performClick();
        assertEquals(main.getString(R.string.tickets_limit), lastToast());
        assertTrue(text(booking, R.id.tvQuantity).endsWith(" 8"));
    }

    /** Two fingers spread apart over the view. */
    private static void pinch(View view) {
        // All events share down time t and are 20 ms apart; pointer 0 keeps id 0 and pointer 1 is
        // given id 1.
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        // Each pair is the x and y of both fingers: they go from 100 and 300 to 0 and 400, so the
        // gap along the diagonal grows from about 283 px to about 566 px, roughly twice as wide,
        // which should zoom in.
        int[][] moves = {{100, 300}, {100, 300}, {50, 350}, {0, 400}, {0, 400}};
        // The pointer-index shift marks pointer 1 as the one going down and up; the first event is
        // the only one with a single pointer.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = at[0].y = moves[i][0];
            at[1].x = at[1].y = moves[i][1];
            int fingers = i == 0 ? 1 : 2;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20L, actions[i], fingers, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    @Test
    public void aSeatTakenMeanwhileIsRefusedWithTheServersMessageAndShownTaken() {
        MainActivity main = logIn();
        BookingFragment booking = book(main, "Hall A");
        seat(booking, 5003).performClick();
        seat(booking, 5004).performClick();
        ViewGroup rows = ticketStep(booking);
        // The old checkbox is kept so the test can tell when the hall is rebuilt with new views.
        CheckBox before = seat(booking, 5003);

        // Meanwhile A3 is held through the server by another booking.
        POSseat a3 = new POSseat();
        a3.setSeat_id(5003);
        a3.setTicket_code("AD");
        POSserviceRequest other = new POSserviceRequest();
        other.setEvent_id(String.valueOf(booking.bookedData.getEventId()));
        // Section group 5 is Hall A's group, as the seat ids starting with 5 show.
        other.setSection_group_id("5");
        other.setSeats(Collections.singletonList(a3));
        POSserviceResponse otherHold = call(ApiController.getInstance()::createBookingEvent, other);
        // A result of 1 means the other hold went through, so A3 really is taken before the
        // payment tap.
        assertEquals(1, otherHold.getResult());
        booking.getView().findViewById(R.id.btnProceedPayment).performClick();

        waitFor("the refusal", () -> "Seat has already been selected.".equals(lastToast()));
        assertFalse(rows.isShown());
        // After the rebuild A3 is disabled and A4 is free but unselected, so the count falls to 0
        // and both picks are cleared.
        waitFor("the hall drawn again", () -> seat(booking, 5003) != before);
        assertFalse(seat(booking, 5003).isEnabled());
        assertTrue(seat(booking, 5004).isEnabled());
        assertTrue(text(booking, R.id.tvQuantity).endsWith(" 0"));
        // The user goes on with the seat left.
        seat(booking, 5004).performClick();
        ticketStep(booking);
        booking.getView().findViewById(R.id.btnProceedPayment).performClick();
        waitFor("the payment screen", () -> shown(main) instanceof PaymentFragment);
        assertEquals("Hall A: A4", held(booking).getSeats());
    }

    @Test
    public void cancellingTheTicketStepGivesTheSeatMapBackWithTheTicketTypesUndone() {
        MainActivity main = logIn();
        BookingFragment booking = book(main, "Hall A");
        seat(booking, 5001).performClick();
        ViewGroup rows = ticketStep(booking);
        Spinner a1 = rows.getChildAt(0).findViewById(R.id.ticketSpn);
        pick(a1, 1);

        // Cancel hides the step and gives back the map with A1 still chosen, so only A2 is added
        // next.
        booking.getView().findViewById(R.id.btnCancel).performClick();

        assertFalse(rows.isShown());
        assertTrue(seat(booking, 5002).isEnabled());
        seat(booking, 5002).performClick();
        rows = ticketStep(booking);
        assertEquals(2, rows.getChildCount());
        // A1's row is back at position 0: the child type picked before the cancel was undone.
        assertEquals(0, ((Spinner) rows.getChildAt(0).findViewById(R.id.ticketSpn)).getSelectedItemPosition());
        booking.getView().findViewById(R.id.btnProceedPayment).performClick();
        waitFor("the payment screen", () -> shown(main) instanceof PaymentFragment);
        // Two adults at 12.00 + 1.20 tax each: 13.20 x 2 = 26.40, which confirms that no child
        // price remains.
        assertEquals("26.40", held(booking).getTotal());
    }

    @Test
    public void bookingWithNothingChosenIsRefusedAndLeavesTheTabsWorking() {
        MainActivity main = logIn();
        BookingFragment booking = book(main, "Hall 1");
        booking.getView().findViewById(R.id.btnNext).performClick();
        // Nothing chosen in the stalls gives select_seats; in the balcony below, the same tap
        // gives zero_tickets.
        assertEquals(main.getString(R.string.select_seats), lastToast());

        ((Spinner) booking.getView().findViewById(R.id.spSection)).setSelection(1);
        ViewGroup tickets = booking.getView().findViewById(R.id.non_numbered_list);
        waitFor("the ticket types", () -> tickets.isShown() && tickets.getChildCount() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        booking.getView().findViewById(R.id.btnNext).performClick();
        assertEquals(main.getString(R.string.zero_tickets), lastToast());

        // The balcony sells at most 10 tickets at once.
        ((Spinner) tickets.getChildAt(0).findViewById(R.id.spnAmount)).setSelection(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        ((Spinner) tickets.getChildAt(1).findViewById(R.id.spnAmount)).setSelection(1);
        waitFor("the limit", () -> main.getString(R.string.tickets_limit).equals(lastToast()));
        assertTrue(text(booking, R.id.nonNumeredTvQuantity).endsWith(" 10"));

        // A bottom tab still works after the refusals, so the screen was left in a state that can
        // still be used.
        main.findViewById(R.id.home_menu_item_btn).performClick();
        waitFor("home", () -> shown(main) instanceof HomeFragmentContainer);
    }

    /** use_web_payment is a string resource, "false" here: the test opens the page as the preview would with "true". */
    @Test
    public void theWebBookingPageIsTheServersPageOfTheShow() throws IOException {
        MainActivity main = logIn();
        tapShow(openFilm(main, "The Long Night"), 1, "Hall 1");

        // The fragment is opened directly with the event that LocalCacheData holds as clicked
        // after the show's tap.
        FragmentSetter.getInstance(main).setWebBookingFragment(LocalCacheData.getInstance().getClickedEvent());

        waitFor("the web booking screen", () -> shown(main) instanceof WebBookingFragment);
        WebView web = shown(main).getView().findViewById(R.id.webviewLayout);
        String url = shadowOf(web).getLastLoadedUrl();
        // The page is the local test server's booking embed with the clicked event's id as
        // event_id.
        assertEquals("http://127.0.0.1:8765/embed/booking?event_id=" + LocalCacheData.getInstance().getClickedEvent().getEvent_id(), url);
        String page;
        // The page is fetched over HTTP to prove the server serves that show's page, including its
        // title.
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(page.contains("The Long Night"));
    }
}
