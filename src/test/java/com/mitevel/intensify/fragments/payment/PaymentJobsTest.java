/*
 * Runs the app end to end on its payment screen for the methods that take a card or open a hosted
 * page. Every test logs in and books a seat through reachPayment, then picks a method by its view
 * tag. Card methods fill the form through enterCard, which includes the expiry dialog. Hosted
 * methods replay the page's Pay or Cancel round trip over HTTP in returnFromPage, because the
 * WebView here loads nothing. Successful runs end in confirmed, which closes the details dialog
 * and checks the newest order. Refused or cancelled runs check the last toast, the seat's checkbox
 * enabled again and the order history through ApiController.
 */
package com.mitevel.intensify.fragments.payment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mitevel.intensify.AppTestBase;
import com.mitevel.intensify.R;
import com.mitevel.intensify.activity.main.MainActivity;
import com.mitevel.intensify.fragments.booking.BookingFragment;
import com.mitevel.intensify.fragments.home.HomeFragmentContainer;
import com.mitevel.intensify.model.booking.BookEventConfirmationRequest;
import com.mitevel.intensify.model.booking.Booking;
import com.mitevel.intensify.model.booking.BookingHistoryResponse;
import com.mitevel.intensify.model.creditCards.GetUserCreditCardsData;
import com.mitevel.intensify.model.creditCards.GetUserCreditCardsRequest;
import com.mitevel.intensify.model.creditCards.GetUserCreditCardsResponse;
import com.mitevel.intensify.server.controllers.ApiController;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Paying for a booked seat by card and on the hosted pages: demo books seat E5 of The
 * Long Night (tomorrow, Hall 1) at Intensify Downtown, skips food and drink, and pays on the payment screen; each
 * payment ends in the booking-details dialog and a paid booking in the order history.
 */
public class PaymentJobsTest extends AppTestBase {

    /**
     * The card number typed for a good card; its last four digits, "1111", are what the
     * saved-cards list shows once the card is kept.
     */
    private static final String CARD = "4111111111111111";

    /** The view id of the booked seat's checkbox (its seat id): E5 of the Stalls, as AppTestBase.bookASeat books it. */
    private static final int SEAT_ID = 1050;

    @Test
    public void aNewCardPaysThroughTheHeartlandTokenAndIsNotSaved() {
        // Each test starts from a fresh login and a fresh seat hold, so tests share no booking
        // between them.
        MainActivity main = reachPayment();
        // The "pay_retriever" tag selects the method whose card step offers saved cards and a
        // new-card form.
        View pay = confirmMethod(main, "pay_retriever");
        // Read before paying, so it can be compared afterwards with the total the server recorded
        // for the order.
        String shownTotal = ((TextView) pay.findViewById(R.id.rtTotal)).getText().toString();
        pay.findViewById(R.id.arrowNewCardTitleLayout).performClick();
        enterCard(pay, CARD);
        pay.findViewById(R.id.btnPurchaseTickets).performClick();

        Booking paid = confirmed(main);
        // The shown total carries a currency prefix, so only its ending is compared with the
        // booking's total string; the message shows the displayed text on failure.
        assertTrue(shownTotal, shownTotal.endsWith(paid.getTotal()));
        // Only the card already on the account ("4242") is listed, so the new card was used
        // without being saved because chkSave stayed unchecked.
        assertEquals(List.of("4242"), savedCards());
    }

    @Test
    public void aNewCardSavedWhilePayingIsKeptForNextTime() {
        MainActivity main = reachPayment();
        View pay = confirmMethod(main, "pay_retriever");
        pay.findViewById(R.id.arrowNewCardTitleLayout).performClick();
        enterCard(pay, CARD);
        ((CheckBox) pay.findViewById(R.id.chkSave)).setChecked(true);
        pay.findViewById(R.id.btnPurchaseTickets).performClick();

        confirmed(main);
        // With chkSave checked, the new card is appended after the existing one, in that order.
        assertEquals(List.of("4242", "1111"), savedCards());
    }

    @Test
    public void theSavedCardPays() {
        MainActivity main = reachPayment();
        View pay = confirmMethod(main, "pay_retriever");
        RecyclerView cards = pay.findViewById(R.id.creditCardsList);
        // The account holds exactly one saved card, so the list must show one row before that row
        // is tapped.
        waitFor("the saved card", () -> cards.getChildCount() == 1);
        // Tapping the row selects that card; without a selection the purchase is refused with
        // require_select_card (see theCardFormRefusesWhatCannotPay).
        cards.getChildAt(0).performClick();
        pay.findViewById(R.id.btnPurchaseTickets).performClick();

        confirmed(main);
    }

    @Test
    public void eWayPays() {
        MainActivity main = reachPayment();
        // This method's card step has no new-card arrow to open, so the form is filled straight
        // away.
        View pay = confirmMethod(main, "pay_eway");
        enterCard(pay, CARD);
        pay.findViewById(R.id.btnPurchaseTickets).performClick();
        confirmed(main);
    }

    /** Paysafe card data is encrypted with AES/CBC/PKCS7PADDING under the hall's key in this JVM too. */
    @Test
    public void paysafePays() {
        MainActivity main = reachPayment();
        View pay = confirmMethod(main, "pay_paysafe");
        enterCard(pay, CARD);
        pay.findViewById(R.id.btnPurchaseTickets).performClick();

        confirmed(main);
    }

    @Test
    public void theMercuryPageCompletes() throws Exception {
        MainActivity main = reachPayment();
        // Returns only once the Mercury fragment is the shown screen, so getLastLoadedUrl already
        // holds the booking's page.
        WebView page = openHostedPage(main, "pay_mercury", MercuryWebviewFragment.class);
        // Plays the Pay button of the hosted page; the app learns the result only through the
        // marker image handed to its WebViewClient.
        returnFromPage(page, "pay");

        confirmed(main);
    }

    @Test
    public void theMercuryPageCancelledReleasesTheSeat() throws Exception {
        MainActivity main = reachPayment();
        WebView page = openHostedPage(main, "pay_mercury", MercuryWebviewFragment.class);
        // Cancel on the hosted page must bring the app back to the hall with the seat free, and no
        // order is created.
        returnFromPage(page, "cancel");

        assertEquals(main.getString(R.string.payment_canceled), lastToast());
        // Waits until the seat's checkbox (view id SEAT_ID) exists, because the hall's seat map
        // fills in after the fragment shows.
        waitFor("the hall again", () -> shown(main) instanceof BookingFragment && shown(main).getView().findViewById(SEAT_ID) != null);
        assertTrue(shown(main).getView().findViewById(SEAT_ID).isEnabled());
        // An empty history shows the cancelled booking was not kept as an order, not even as an
        // unpaid one.
        assertTrue(history().isEmpty());
    }

    @Test
    public void theMsuPageCompletes() throws Exception {
        MainActivity main = reachPayment();
        WebView page = openHostedPage(main, "pay_msu", MsuWebviewFragment.class);
        returnFromPage(page, "pay");

        confirmed(main);
    }

    @Test
    public void leavingTheHostedPageByBackReleasesTheBooking() throws Exception {
        MainActivity main = reachPayment();
        openHostedPage(main, "pay_msu", MsuWebviewFragment.class);
        // Back is pressed while the hosted page is shown, and it is handled like Cancel: the toast
        // is the same and the seat is released.
        main.onBackPressed();

        waitFor("the hall again", () -> shown(main) instanceof BookingFragment && shown(main).getView().findViewById(SEAT_ID) != null);
        assertEquals(main.getString(R.string.payment_canceled), lastToast());
        assertTrue(shown(main).getView().findViewById(SEAT_ID).isEnabled());
    }

    /** The hold ran out while the page was open (the app's timer stops there): the page says so, and OK leaves it. */
    @Test
    public void aPageThatCanNoLongerPaySaysWhyAndLeaves() throws Exception {
        MainActivity main = reachPayment();
        WebView page = openHostedPage(main, "pay_mercury", MercuryWebviewFragment.class);
        // Ends the hold behind the page's back: the booking id is read from the page URL's
        // booking_id query parameter, and approved "0" is sent through the same confirmation call
        // the app uses.
        BookEventConfirmationRequest expire = new BookEventConfirmationRequest();
        expire.setBooking_id(Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("booking_id"));
        expire.setApproved("0");
        call(ApiController.getInstance()::bookEventConfirmation, expire);
        // Pay is pressed on the page only after the server has refused the booking, so the app
        // must report the refusal instead of a purchase.
        returnFromPage(page, "pay");

        // The newest dialog is the app's refusal, and its text is the server's message as it
        // stands.
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("This booking can no longer be paid. Please book again.", ((TextView) alert.findViewById(R.id.dialogText)).getText().toString());
        alert.findViewById(R.id.dialogFirstBtn).performClick();
        waitFor("the hall again", () -> shown(main) instanceof BookingFragment);
        assertTrue(history().isEmpty());
    }

    /** The Mercury fields (name and email come from the account) are checked before the booking is sent; Back still leaves (releasing the seat) after the refusal. */
    @Test
    public void mercuryNeedsTheZipAndBackStillLeaves() {
        MainActivity main = reachPayment();
        View pay = shown(main).getView();
        // No ZIP is typed here, unlike in openHostedPage, so the form check must fail before any
        // booking request is sent.
        find(pay, v -> "pay_mercury".equals(v.getTag())).performClick();
        ((CheckBox) pay.findViewById(R.id.chkConfirm)).setChecked(true);
        pay.findViewById(R.id.btnConfirm).performClick();

        // The refusal leaves the payment screen shown, and Back from there must still release the
        // seat.
        assertEquals(main.getString(R.string.all_mandatory), lastToast());
        assertTrue(shown(main) instanceof PaymentFragment);
        main.onBackPressed();
        waitFor("the hall again", () -> shown(main) instanceof BookingFragment && shown(main).getView().findViewById(SEAT_ID) != null);
        assertTrue(shown(main).getView().findViewById(SEAT_ID).isEnabled());
    }

    /** No saved card chosen, an empty form and a card the token service refuses keep the form; a good card then pays. */
    @Test
    public void theCardFormRefusesWhatCannotPay() {
        MainActivity main = reachPayment();
        View pay = confirmMethod(main, "pay_retriever");
        View purchase = pay.findViewById(R.id.btnPurchaseTickets);
        // Clicked before the new-card form is opened and with no saved card chosen, so the first
        // refusal is require_select_card.
        purchase.performClick();
        assertEquals(main.getString(R.string.require_select_card), lastToast());

        pay.findViewById(R.id.arrowNewCardTitleLayout).performClick();
        // Each refusal below is read only after a fresh expected toast, so the next assertion sees
        // the toast raised by this click and not the previous one.
        expectToast();
        // The new-card form is open but empty, so the check for mandatory fields refuses it before
        // any call to the token service.
        purchase.performClick();
        assertEquals(main.getString(R.string.all_mandatory), lastToast());

        // This number passes the form check but the token service refuses it; the refusal arrives
        // in the background, hence the waitFor on the toast text.
        enterCard(pay, "4111111111111112");
        expectToast();
        purchase.performClick();
        waitFor("the refusal", () -> "The card number is not valid.".equals(lastToast()));
        assertTrue(shown(main) instanceof PaymentFragment);
        // After the refusal the purchase button is enabled again, so the same form can be
        // submitted a second time.
        assertTrue(purchase.isEnabled());

        ((TextView) pay.findViewById(R.id.rtCardNumber)).setText(CARD);
        // Only the number is replaced; the expiry, code and ZIP from the earlier enterCard stay in
        // the form.
        purchase.performClick();
        confirmed(main);
    }

    /** The token service out of reach keeps the form, and the payment's timer goes on from the time it had left. */
    @Test
    public void aTokenServiceOutOfReachLeavesThePaymentTimerGoingOn() {
        MainActivity main = reachPayment();
        View pay = confirmMethod(main, "pay_retriever");
        pay.findViewById(R.id.arrowNewCardTitleLayout).performClick();
        enterCard(pay, CARD);
        // Five minutes of the payment timer pass before the failure, so the check below can tell a
        // timer that goes on from one that restarts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // With the server stopped and the field cleared, the token request can reach nothing and
        // must fail with a communication error.
        server.stop();
        server = null;
        expectToast();
        pay.findViewById(R.id.btnPurchaseTickets).performClick();
        waitFor("the error", () -> "Heartland communication error.".equals(lastToast()));

        // Two more minutes make seven in all, past the six after which
        // thePaymentTimerRunningOutReleasesTheSeats sees expiry, so the dialog shows that the
        // timer kept its remaining time through the error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        Dialog expired = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.time_expired_details), ((TextView) expired.findViewById(R.id.dialogText)).getText().toString());
    }

    /** Logs in as demo, books seat E5 and skips food and drink (PaymentWithoutCardJobsTest.toPayment); returns on the payment screen. */
    private MainActivity reachPayment() {
        MainActivity main = logIn();
        PaymentWithoutCardJobsTest.toPayment(main);
        return main;
    }

    /** Taps the method's button, accepts the terms and confirms; returns the payment screen once its card step shows. */
    private static View confirmMethod(MainActivity main, String method) {
        View pay = shown(main).getView();
        find(pay, v -> method.equals(v.getTag())).performClick();
        ((CheckBox) pay.findViewById(R.id.chkConfirm)).setChecked(true);
        pay.findViewById(R.id.btnConfirm).performClick();
        // The card step is shown only after the booking is confirmed on the server, so tests wait
        // on this layout before touching the card fields.
        waitFor("the card step", () -> pay.findViewById(R.id.retConfirmButtonAndTotalLinear).isShown());
        return pay;
    }

    /** Types the card number, code and zip; picks the expiry (this month next year) in the month and year dialog. */
    private static void enterCard(View pay, String number) {
        ((TextView) pay.findViewById(R.id.rtCardNumber)).setText(number);
        // The expiry field opens a month and year dialog instead of taking typed text, and idling
        // the looper lets that dialog show.
        pay.findViewById(R.id.rtExpires).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog expiry = (AlertDialog) ShadowDialog.getLatestDialog();
        // Of the two pickers, the year picker is told apart from the month picker by a maximum
        // above 12.
        NumberPicker year = (NumberPicker) find(expiry.getWindow().getDecorView(), v -> v instanceof NumberPicker && ((NumberPicker) v).getMaxValue() > 12);
        // One year ahead of the preselected year keeps the expiry in the future whatever month the
        // dialog starts on.
        year.setValue(year.getValue() + 1);
        expiry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling once more lets the dialog's result reach rtExpires before the remaining fields
        // are filled.
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) pay.findViewById(R.id.rtCvv)).setText("123");
        ((TextView) pay.findViewById(R.id.rtZip)).setText("62701");
    }

    /** Confirms the Mercury or MSU method (name and email come from the account); returns the page's WebView once it opened the booking's page. */
    private static WebView openHostedPage(MainActivity main, String method, Class<? extends Fragment> screen) {
        View pay = shown(main).getView();
        find(pay, v -> method.equals(v.getTag())).performClick();
        ((TextView) pay.findViewById(R.id.rtMercuryZip)).setText("62701");
        ((CheckBox) pay.findViewById(R.id.chkConfirm)).setChecked(true);
        pay.findViewById(R.id.btnConfirm).performClick();
        // The class is compared exactly, so the Mercury and MSU fragments are not mistaken for
        // each other.
        waitFor("the hosted page", () -> shown(main).getClass() == screen);
        // R.id.webviewLayout is cast to WebView here, so the id must name the WebView itself and
        // not a layout that holds it.
        return shown(main).getView().findViewById(R.id.webviewLayout);
    }

    /**
     * What the hosted page does in a browser when Pay or Cancel is pressed (Robolectric's WebView
     * loads no page): posts its form, follows the redirect to the return page, and hands the
     * WebViewClient the marker image that page loads.
     */
    private static void returnFromPage(WebView page, String action) throws Exception {
        // The URL the app asked the WebView to load; its query names the booking, and the page's
        // form posts back to this same address.
        URL url = new URL(shadowOf(page).getLastLoadedUrl());
        StringBuilder form = new StringBuilder("action=" + action);
        // Every hidden input of the page is copied into the form, because the server needs them to
        // match the post with the booking.
        Matcher field = Pattern.compile("type='hidden' name='(\\w+)' value='([^']*)'").matcher(read(url.openConnection()));
        while (field.find()) {
            // HTML-escaped ampersands are unescaped before URL-encoding, so a value 'a&amp;b' is
            // sent as a%26b.
            form.append('&').append(field.group(1)).append('=').append(URLEncoder.encode(field.group(2).replace("&amp;", "&"), "UTF-8"));
        }
        HttpURLConnection post = (HttpURLConnection) url.openConnection();
        // The redirect is not followed automatically, so its Location header can be read and
        // fetched by hand.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        // The return page's first image source is the marker that carries the outcome, as the app
        // would see it while the page loads.
        Matcher marker = Pattern.compile("<img src='([^']*)'").matcher(read(new URL(post.getHeaderField("Location")).openConnection()));
        // find() is called only so that group(1) can be read below; if no image were present,
        // group(1) would throw IllegalStateException.
        marker.find();
        // The marker's source is resolved against the page's URL, so a relative path becomes
        // absolute before it reaches onLoadResource.
        shadowOf(page).getWebViewClient().onLoadResource(page, new URL(url, marker.group(1).replace("&amp;", "&")).toString());
    }

    private static String read(URLConnection connection) throws Exception {
        // try-with-resources closes the stream even when reading fails; the whole body is decoded
        // as UTF-8.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Waits for the booking-details dialog of the purchase, closes it (home shows again) and
     * returns the booking the order history now lists first, checked as the paid seat.
     */
    private Booking confirmed(MainActivity main) {
        // The details dialog is recognised by its close button, because other dialogs (expiry,
        // alerts) may also be the latest dialog.
        waitFor("the booking details", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btnClose) != null);
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("The Long Night", ((TextView) details.findViewById(R.id.bookingEventTitle)).getText().toString());
        assertTrue(((TextView) details.findViewById(R.id.bookingMessage)).getText().toString().startsWith("Thank you, your payment is complete."));
        details.findViewById(R.id.btnClose).performClick();
        waitFor("home", () -> shown(main) instanceof HomeFragmentContainer);
        // The newest order is listed first, so get(0) is the order just paid.
        Booking booking = history().get(0);
        // Seat and status are checked in one string, so a failure shows both values at once.
        assertEquals("Stalls: E5 paid", booking.getSeats() + " " + booking.getStatus());
        return booking;
    }

    private static List<Booking> history() {
        // The explicit type argument fixes what the generic call returns; the request argument is
        // null.
        return AppTestBase.<BookingHistoryResponse>call(ApiController.getInstance()::getUserBookings, null).getData();
    }

    private static List<String> savedCards() {
        GetUserCreditCardsResponse cards = call(ApiController.getInstance()::getUserSavedCreditCards, new GetUserCreditCardsRequest());
        // Maps each saved card to its last four digits, in the server's order.
        return cards.getData().stream().map(GetUserCreditCardsData::getLast_four).collect(Collectors.toList());
    }

    /** The first view under root, depth first, that p accepts. */
    private static View find(View root, Predicate<View> p) {
        // The root is tested before its children, so a matching ViewGroup is returned without
        // searching inside it; a null child ends that branch.
        if (root == null || p.test(root)) {
            return root;
        }
        // Children are visited in index order, and the first match found in any subtree wins.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), p);
                if (found != null) {
                    return found;
                }
            }
        }
        // Reached when nothing under root matches; callers then fail with a NullPointerException
        // when they click the result.
        return null;
    }
}
