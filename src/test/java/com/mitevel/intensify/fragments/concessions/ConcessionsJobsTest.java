/*
 * Orders food and drink two ways against the test server: added to a held booking on its way to
 * payment, and on its own from the home screen's food and drink tab, for a pick-up date and time
 * within the bar's hours. Booked-seat tests start from bookASeat, which leaves the food and drink
 * step shown. Tab tests go through foodTab and pickUpTomorrowAtTen before choosing items with
 * choose. Asserts read back the server's booking through heldBooking or booking, or join the
 * payment screen's texts with texts. The timer, Back and a bottom tab are each checked to release
 * the held seats.
 */
package com.mitevel.intensify.fragments.concessions;

import android.app.Dialog;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.mitevel.intensify.AppTestBase;
import com.mitevel.intensify.R;
import com.mitevel.intensify.activity.main.MainActivity;
import com.mitevel.intensify.fragments.booking.BookingFragment;
import com.mitevel.intensify.fragments.settings.InfoFragment;
import com.mitevel.intensify.fragments.payment.PaymentFragment;
import com.mitevel.intensify.model.booking.Booking;
import com.mitevel.intensify.model.booking.BookingDetailsResponse;
import com.mitevel.intensify.server.controllers.ApiController;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static com.mitevel.intensify.fragments.payment.PaymentWithoutCardJobsTest.confirm;
import static com.mitevel.intensify.fragments.payment.PaymentWithoutCardJobsTest.lastOrder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Food and drink: added to a booking on the way to payment, and ordered alone from
 * the home screen's food and drink tab within the bar's hours; the booking's timer and Back
 * release the seats. A phone's screen: Robolectric's default 320x470 leaves the list no room
 * under the event header.
 */
@Config(qualifiers = "w360dp-h640dp")
public class ConcessionsJobsTest extends AppTestBase {

    @Test
    public void foodAddedToABookingGoesOnToPaymentWithTheBooking() {
        MainActivity main = logIn();
        // The fragment bookASeat returns is the food and drink step for a held seat.
        View food = bookASeat(main).getView();
        RecyclerView menu = food.findViewById(R.id.concessions_list);
        waitFor("the food and drink list", () -> menu.getChildCount() > 0);
        // Category 0, item 0, amount 2 is two small popcorns, which shows on payment as "2 x", the
        // name and $9.00.
        choose(menu, 0, 0, 2);

        food.findViewById(R.id.proceedBtn).performClick();

        waitFor("the payment screen", () -> shown(main) instanceof PaymentFragment);
        // texts joins every text under the food rows with "|", so this checks the first row's
        // amount, name and price in order.
        assertTrue(texts(shown(main).getView().findViewById(R.id.foodDrinkLinear)).startsWith("2 x|Popcorn small|$9.00|"));
        Booking held = heldBooking();
        // At payment the booking is still only held; its seat text now lists E5 and the popcorn.
        assertEquals("held", held.getStatus());
        assertEquals("Stalls: E5; 2 x Popcorn small", held.getSeats());
    }

    @Test
    public void foodAloneFromTheFoodAndDrinkTabWithinTheBarsHours() {
        MainActivity main = logIn();
        View food = foodTab(main);
        pickUpTomorrowAtTen(food);
        RecyclerView menu = food.findViewById(R.id.concessions_list);
        waitFor("the food and drink list", () -> menu.getChildCount() > 0);
        // Category 1, item 0, amount 2 is two colas.
        choose(menu, 1, 0, 2);

        food.findViewById(R.id.proceedBtn).performClick();

        waitFor("the payment screen", () -> shown(main) instanceof PaymentFragment);
        View payment = shown(main).getView();
        // The points option is found by its tag; the total due is read after choosing it, so it is
        // the total in points.
        payment.findViewWithTag("pay_points").performClick();
        String due = text(payment, R.id.tvTotalDue);
        confirm(payment);
        Booking order = lastOrder();
        assertEquals("paid", order.getStatus());
        assertEquals(due + " points", order.getTotal() + " " + order.getCurrency());
        // The pick-up time 10:00 is the one pickUpTomorrowAtTen chose.
        assertEquals("Food and drink: 2 x Cola at 10:00", order.getEvent_title() + ": " + order.getSeats() + " at " + order.getEvent_time());
    }

    @Test
    public void outsideTheBarsHoursTodayOffersNoPickUpTime() throws Exception {
        // The bar's hours end at midnight: nothing of today is left.
        restartServer(seed -> {
            JsonObject bar = seed.getAsJsonObject("concessions").getAsJsonObject("1");
            bar.addProperty("open", "00:00");
            bar.addProperty("close", "00:00");
        });
        MainActivity main = logIn();
        View food = foodTab(main);
        Spinner dates = food.findViewById(R.id.spnDate);
        waitFor("the days the bar takes orders", () -> dates.getAdapter() != null);

        // Position 1 is today, since position 0 is the "select" entry; false only means no
        // animation.
        dates.setSelection(1, false);
        shown(main);
        expectToast();
        food.findViewById(R.id.proceedBtn).performClick();

        // Today offers no times, so the time spinner never gets an adapter and the tap is refused
        // for lack of a date.
        assertNull(((Spinner) food.findViewById(R.id.spnTime)).getAdapter());
        assertEquals(main.getString(R.string.no_selected_datepicker), lastToast());
    }

    @Test
    public void theOrderNeedsADateATimeAndSomethingChosen() {
        MainActivity main = logIn();
        View food = foodTab(main);
        expectToast();
        // With nothing picked, the first missing piece reported is the date.
        food.findViewById(R.id.proceedBtn).performClick();
        assertEquals(main.getString(R.string.no_selected_datepicker), lastToast());

        pickUpTomorrowAtTen(food);
        waitFor("the food and drink list", () -> ((RecyclerView) food.findViewById(R.id.concessions_list)).getChildCount() > 0);
        expectToast();
        food.findViewById(R.id.proceedBtn).performClick();

        // With a date and a time picked but no item, the refusal moves on to the empty choice.
        assertEquals(main.getString(R.string.no_selected_concessions), lastToast());
    }

    @Test
    public void theTimerRunningOutReleasesTheBooking() {
        MainActivity main = logIn();
        bookASeat(main);

        // Six minutes of main-looper time is enough for the booking's timer to run out and show
        // the expired dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        Dialog expired = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.time_expired_details), ((TextView) expired.findViewById(R.id.dialogText)).getText().toString());
        expired.findViewById(R.id.dialogFirstBtn).performClick();

        waitFor("the seats released", () -> "released".equals(heldBooking().getStatus()));
    }

    @Test
    public void backCancelsAndReleasesTheBooking() {
        MainActivity main = logIn();
        bookASeat(main);

        // Back from the food and drink step cancels the booking and returns to the booking screen.
        main.onBackPressed();

        waitFor("the seats released", () -> "released".equals(heldBooking().getStatus()));
        assertTrue(shown(main) instanceof BookingFragment);
    }

    @Test
    public void leavingThroughABottomTabAsksAndReleasesTheBooking() {
        MainActivity main = logIn();
        bookASeat(main);

        main.findViewById(R.id.settings_menu_item_btn).performClick();
        Dialog question = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.cancel_purchase_question), ((TextView) question.findViewById(R.id.dialogText)).getText().toString());
        // The first button confirms leaving, which must release the seats before the info screen
        // appears.
        question.findViewById(R.id.dialogFirstBtn).performClick();

        waitFor("the seats released", () -> "released".equals(heldBooking().getStatus()));
        waitFor("the info screen", () -> shown(main) instanceof InfoFragment);
    }

    // ------------------------------------------------------------------------------------------

    /** Picks Downtown and opens the home screen's food and drink tab; its page. */
    private static View foodTab(MainActivity main) {
        // Location 0 is Downtown; its home screen gets a third tab, food and drink, at index 2.
        chooseLocation(main, 0);
        TabLayout tabs = shown(main).getView().findViewById(R.id.tablayout);
        waitFor("the food and drink tab", () -> tabs.getTabCount() == 3);
        tabs.getTabAt(2).select();
        // A one-element array holds the result, because the lambda can only capture effectively
        // final locals.
        Fragment[] food = new Fragment[1];
        waitFor("the food and drink page", () -> {
            // The tab's page is a child fragment of the shown fragment, found by type once its
            // view exists.
            for (Fragment page : shown(main).getChildFragmentManager().getFragments()) {
                if (page instanceof ConcessionsFragment && page.getView() != null) {
                    food[0] = page;
                }
            }
            return food[0] != null;
        });
        return food[0].getView();
    }

    /** Date: tomorrow (after the "select" entry and today); time: the first of the day, 10:00. */
    private static void pickUpTomorrowAtTen(View food) {
        Spinner dates = food.findViewById(R.id.spnDate), times = food.findViewById(R.id.spnTime);
        waitFor("the days the bar takes orders", () -> dates.getAdapter() != null);
        // Position 2 skips the "select" entry and today; the time spinner gets its adapter only
        // after a date is chosen.
        dates.setSelection(2, false);
        waitFor("the pick-up times", () -> times.getAdapter() != null);
        times.setSelection(1, false);
    }

    /** Opens the category and picks the amount of its item. */
    private static void choose(RecyclerView menu, int category, int item, int amount) {
        // Tapping the header opens the category; its items are added afterwards, so the wait needs
        // more children than the item's index.
        menu.getChildAt(category).findViewById(R.id.concessionHeader).performClick();
        RecyclerView items = menu.getChildAt(category).findViewById(R.id.concessionItemsList);
        waitFor("the items", () -> items.getChildCount() > item);
        ((Spinner) items.getChildAt(item).findViewById(R.id.qtySpinner)).setSelection(amount);
        // Runs the quantity spinner's selection callback, which goes through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The booking the app holds, as the server has it now. */
    public static Booking heldBooking() {
        // The booking id comes from ConcessionsFragment's static bookedDataLocal, so a booking
        // must have been made first.
        return booking(ConcessionsFragment.bookedDataLocal.getBookingId());
    }

    /** The booking with this id, as the server holds it. */
    public static Booking booking(String bookingId) {
        JsonObject data = new JsonObject();
        data.addProperty("booking_id", bookingId);
        BookingDetailsResponse details = call(ApiController.getInstance()::getBookingDetails, data);
        return details.getBooking();
    }

    /** The texts under v, each followed by "|". */
    private static String texts(View v) {
        // Any TextView, buttons included, adds its text and a "|"; its children are not visited.
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "|";
        }
        StringBuilder all = new StringBuilder();
        // Groups are walked depth first in child order, and other views add nothing; a row of "2
        // x", "Popcorn small" and "$9.00" gives "2 x|Popcorn small|$9.00|".
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            all.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return all.toString();
    }
}
