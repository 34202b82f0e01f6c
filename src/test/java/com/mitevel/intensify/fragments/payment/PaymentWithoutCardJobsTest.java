/*
 * Runs the app end to end for payments that need no card: points, a reservation, app cash and
 * vouchers, plus the ways the payment screen can be left. Tests reach the payment screen through
 * toPayment, which PaymentJobsTest reuses, and either confirm through confirm or pick the saved
 * card themselves. Results are read back from the server through lastOrder and profile. The demo
 * account starts with 450 points and 20.00 of app cash, which the amount checks count from. Timer
 * tests advance the main looper by minutes, and a held booking's status is read through
 * ConcessionsJobsTest.
 */
package com.mitevel.intensify.fragments.payment;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.mitevel.intensify.AppTestBase;
import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.activity.main.MainActivity;
import com.mitevel.intensify.activity.splash.SplashActivity;
import com.mitevel.intensify.cache.LocalCacheData;
import com.mitevel.intensify.fragments.account.AccountFragment;
import com.mitevel.intensify.fragments.concessions.ConcessionsFragment;
import com.mitevel.intensify.fragments.concessions.ConcessionsJobsTest;
import com.mitevel.intensify.fragments.handler.FragmentSetter;
import com.mitevel.intensify.managers.LocaleManager;
import com.mitevel.intensify.model.booking.Booking;
import com.mitevel.intensify.model.booking.BookingHistoryResponse;
import com.mitevel.intensify.model.login.LoginResponse;
import com.mitevel.intensify.model.login.User;
import com.mitevel.intensify.server.controllers.ApiController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The payment methods that need no card: points, a reservation, app cash, vouchers;
 * and the ways out of the payment screen (its timer, a bottom tab). Each payment ends in the
 * booking the account's order history shows.
 */
@Config(qualifiers = "w360dp-h640dp")
public class PaymentWithoutCardJobsTest extends AppTestBase {

    @Test
    public void payByPoints() {
        MainActivity main = logIn();
        View payment = toPayment(main);
        payment.findViewWithTag("pay_points").performClick();
        // The points needed are read from the screen as a whole number, before confirming.
        int due = Integer.parseInt(text(payment, R.id.tvTotalDue));

        confirm(payment);

        Booking order = lastOrder();
        assertEquals("paid", order.getStatus());
        // A points order records its total in points, with "points" as its currency.
        assertEquals(due + " points", order.getTotal() + " " + order.getCurrency());
        // The demo account has 450 points, so exactly the amount shown as due was taken.
        assertEquals(450 - due, Integer.parseInt(profile().getPoints()));
    }

    @Test
    public void reserveWithoutPaying() {
        MainActivity main = logIn();
        View payment = toPayment(main);
        payment.findViewWithTag("reservation_btn").performClick();
        // Choosing a reservation keeps the button reading "Confirm", since nothing is paid.
        assertEquals("Confirm", text(payment, R.id.btnConfirm));

        confirm(payment);

        assertEquals("reservation", lastOrder().getStatus());
        // A reservation leaves the 20.00 of app cash untouched.
        assertEquals("20.00", profile().getMoney());
    }

    @Test
    public void payPartWithAppCashAndTheRestBySavedCard() {
        MainActivity main = logIn();
        View payment = toPayment(main);
        payment.findViewWithTag("pay_retriever").performClick();
        String total = text(payment, R.id.tvTotalDue);
        payment.findViewById(R.id.arrowAppCashImg).performClick();
        ((TextView) payment.findViewById(R.id.etNcgCashValue)).setText("5");
        // The shown total is "$" followed by a number; typing 5 of app cash lowers it by 5,
        // compared within 0.001.
        assertEquals(Float.parseFloat(total.substring(1)) - 5, Float.parseFloat(text(payment, R.id.tvTotalDue).substring(1)), 0.001);

        ((CheckBox) payment.findViewById(R.id.chkConfirm)).setChecked(true);
        payment.findViewById(R.id.btnConfirm).performClick();
        RecyclerView cards = payment.findViewById(R.id.creditCardsList);
        // The remainder goes to the saved card, whose row shows only after confirming.
        waitFor("the saved cards", () -> payment.findViewById(R.id.btnPurchaseTickets).isShown() && cards.getChildCount() > 0);
        cards.getChildAt(0).performClick();
        payment.findViewById(R.id.btnPurchaseTickets).performClick();
        waitForBookingDetails();

        assertEquals("paid", lastOrder().getStatus());
        // 20.00 less the 5 of app cash typed.
        assertEquals("15.00", profile().getMoney());
    }

    /** Heartland picked first (its fee in the total shown), then app cash for the whole: the order's total is what is taken. */
    @Test
    public void payTheWholeWithAppCash() {
        MainActivity main = logIn();
        View payment = toPayment(main);
        payment.findViewWithTag("pay_retriever").performClick();
        payment.findViewById(R.id.arrowAppCashImg).performClick();
        ((TextView) payment.findViewById(R.id.etNcgCashValue)).setText("99");
        assertEquals("$0.00", text(payment, R.id.tvTotalDue));

        confirm(payment);

        Booking order = lastOrder();
        assertEquals("paid", order.getStatus());
        // Whatever total the order recorded, including any fee, is exactly what left the 20.00 of
        // app cash.
        assertEquals(Float.parseFloat(order.getTotal()), 20 - Float.parseFloat(profile().getMoney()), 0.001);
    }

    /** The same in Serbian, whose numbers have a decimal comma: the amount typed is still capped. */
    @Test
    public void payTheWholeWithAppCashInALanguageWithADecimalComma() {
        // The language is stored before login, so the app starts in Serbian and shows the film's
        // Serbian title.
        LocaleManager.persistLanguage(IntensifyApp.getInstance(), "sr");
        MainActivity main = logIn();
        // The title must be the one the hall shows in this language.
        View payment = toPayment(main, "Duga noc");
        payment.findViewWithTag("pay_retriever").performClick();
        payment.findViewById(R.id.arrowAppCashImg).performClick();
        ((TextView) payment.findViewById(R.id.etNcgCashValue)).setText("99");
        // The decimal comma of the locale is shown in the total.
        assertEquals("$0,00", text(payment, R.id.tvTotalDue));

        confirm(payment);

        // Even with the comma, the cash taken equals the order's total, so the cap was applied to
        // the typed 99.
        assertEquals(Float.parseFloat(lastOrder().getTotal()), 20 - Float.parseFloat(profile().getMoney()), 0.001);
    }

    @Test
    public void aVoucherLowersTheTotal() {
        MainActivity main = logIn();
        View payment = toPayment(main);
        float total = Float.parseFloat(text(payment, R.id.tvTotalDue).substring(1));
        payment.findViewById(R.id.arrowCouponsImg).performClick();
        RecyclerView vouchers = payment.findViewById(R.id.couponsList);
        waitFor("the vouchers", () -> vouchers.getChildCount() > 0);
        ((Spinner) vouchers.getChildAt(0).findViewById(R.id.couponSpinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The voucher takes 5 off the shown total.
        assertEquals(total - 5, Float.parseFloat(text(payment, R.id.tvTotalDue).substring(1)), 0.001);
        payment.findViewById(R.id.arrowAppCashImg).performClick();
        ((TextView) payment.findViewById(R.id.etNcgCashValue)).setText("20");

        confirm(payment);

        // App cash pays what the voucher leaves of the order's total.
        Booking order = lastOrder();
        assertEquals("paid", order.getStatus());
        // For an order total T, the cash taken is T − 5, leaving 20 − (T − 5).
        assertEquals(20 - (Float.parseFloat(order.getTotal()) - 5), Float.parseFloat(profile().getMoney()), 0.001);
    }

    @Test
    public void thePaymentTimerRunningOutReleasesTheSeats() {
        MainActivity main = logIn();
        toPayment(main);
        // The booking id is read while the food and drink screen's data is still this booking's.
        String bookingId = ConcessionsFragment.bookedDataLocal.getBookingId();

        // Six minutes run the payment timer out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        Dialog expired = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.time_expired_details), ((TextView) expired.findViewById(R.id.dialogText)).getText().toString());
        // Confirming the expiry dialog releases the seats on the server, in the background.
        expired.findViewById(R.id.dialogFirstBtn).performClick();

        waitFor("the seats released", () -> "released".equals(ConcessionsJobsTest.booking(bookingId).getStatus()));
    }

    /** The app restored on the payment screen after its process was gone starts over from Splash. */
    @Test
    public void theAppRestoredOnThePaymentScreenStartsOverFromSplash() throws Exception {
        MainActivity main = logIn();
        toPayment(main);
        Bundle state = new Bundle();
        // Saves the state a system restore would hand back.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, state);
        // What the process held in memory is gone with it.
        PaymentFragment.bookedDataLocal = null;
        // The cache and fragment handler singletons are cleared through reflection, as a new
        // process would have them.
        setStatic(LocalCacheData.class, "instance", null);
        setStatic(FragmentSetter.class, "instance", null);

        MainActivity again = Robolectric.buildActivity(MainActivity.class).create(state).get();
        // With nothing in memory for the booking, the restored activity finishes at once instead
        // of showing the payment screen.
        assertTrue(again.isFinishing());
        // Splash is the next activity started, so the app starts over from there.
        assertEquals(SplashActivity.class.getName(), shadowOf(IntensifyApp.getInstance()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingThroughABottomTabAsksAndReleasesTheSeats() {
        MainActivity main = logIn();
        toPayment(main);

        // A bottom tab during payment first asks whether to cancel the purchase; dialogFirstBtn
        // agrees.
        main.findViewById(R.id.profile_menu_item_btn).performClick();
        Dialog question = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.cancel_purchase_question), ((TextView) question.findViewById(R.id.dialogText)).getText().toString());
        question.findViewById(R.id.dialogFirstBtn).performClick();

        waitFor("the account screen", () -> shown(main) instanceof AccountFragment);
        // The held booking is released once the account screen shows.
        assertEquals("released", ConcessionsJobsTest.heldBooking().getStatus());
    }

    @Test
    public void pointsThatDoNotCoverTheTotalAreRefusedAndTheSeatsReleased() {
        // This account has 20 points, fewer than any total due.
        MainActivity main = logIn("sam@intensify.test", "sam12345");
        View payment = toPayment(main);
        payment.findViewWithTag("pay_points").performClick();
        String due = text(payment, R.id.tvTotalDue);
        // Read now: the food and drink tab that opens after the refusal starts a booking data of its own.
        String bookingId = ConcessionsFragment.bookedDataLocal.getBookingId();

        ((CheckBox) payment.findViewById(R.id.chkConfirm)).setChecked(true);
        expectToast();
        // Points are checked by the server after confirming; the refusal releases the seats and
        // leaves the payment screen.
        payment.findViewById(R.id.btnConfirm).performClick();

        waitFor("the seats released", () -> "released".equals(ConcessionsJobsTest.booking(bookingId).getStatus()));
        // The refusal names the points due, read before confirming, and the account's 20.
        assertEquals("You need " + due + " points; you have 20.", lastToast());
        assertFalse(shown(main) instanceof PaymentFragment);
    }

    // ------------------------------------------------------------------------------------------

    /** Books a seat and goes on from the food and drink screen with nothing chosen; the payment screen. */
    static View toPayment(MainActivity main) {
        return toPayment(main, "The Long Night");
    }

    /** As toPayment(main), with the film's title as the app's language shows it. */
    static View toPayment(MainActivity main, String title) {
        // Proceeds from the food and drink screen with nothing chosen.
        bookASeat(main, title).getView().findViewById(R.id.proceedBtn).performClick();
        waitFor("the payment screen", () -> shown(main) instanceof PaymentFragment);
        View payment = shown(main).getView();
        // The saved cards load in the background while the user reads the screen.
        waitFor("the saved cards", () -> ((RecyclerView) payment.findViewById(R.id.creditCardsList)).getAdapter() != null
                || payment.findViewById(R.id.arrowNewCardTitleLayout).getVisibility() == View.GONE);
        return payment;
    }

    /** Accepts the terms and confirms; waits for the booking's details the app shows. */
    public static void confirm(View payment) {
        ((CheckBox) payment.findViewById(R.id.chkConfirm)).setChecked(true);
        payment.findViewById(R.id.btnConfirm).performClick();
        // Blocks until the details dialog shows, so callers may read the order history right away.
        waitForBookingDetails();
    }

    static void waitForBookingDetails() {
        waitFor("the booking details", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // bookingSeats marks the booking details, telling that dialog apart from any other
            // latest dialog.
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.bookingSeats) != null;
        });
    }

    /** The newest booking of the account's order history. */
    public static Booking lastOrder() {
        BookingHistoryResponse history = call(ApiController.getInstance()::getUserBookings, null);
        // Newest first; an empty history throws IndexOutOfBoundsException here.
        return history.getData().get(0);
    }

    static User profile() {
        LoginResponse profile = call(ApiController.getInstance()::getUserProfile, null);
        // The profile's points and money are strings; callers parse them.
        return profile.getUser_data();
    }
}
