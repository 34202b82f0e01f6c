/*
 * Drives the account tab through a real MainActivity under Robolectric with a logged-in user. Each
 * test taps views, then waits with waitFor until a labelled condition holds. It checks both the
 * screen and the server's state, read back through ApiController calls made directly from the
 * test, so a screen that changes without its request taking effect still fails. The helpers at the
 * end open the account screen and its sub-screens, place bookings, and read back the profile and
 * booking status.
 */
package com.mitevel.intensify.fragments.account;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mitevel.intensify.AppTestBase;
import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.activity.login.LoginActivity;
import com.mitevel.intensify.activity.main.MainActivity;
import com.mitevel.intensify.activity.scanner.ScannerActivity;
import com.mitevel.intensify.fragments.account.creditCards.CreditCardsListFragment;
import com.mitevel.intensify.fragments.account.ordersHistory.OrderHistoryFragment;
import com.mitevel.intensify.fragments.account.winningHistory.WinningHistoryFragment;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.booking.Booking;
import com.mitevel.intensify.model.booking.BookingHistoryResponse;
import com.mitevel.intensify.model.booking.POSserviceResponse;
import com.mitevel.intensify.model.creditCards.GetUserCreditCardsResponse;
import com.mitevel.intensify.model.login.LoginResponse;
import com.mitevel.intensify.model.login.User;
import com.mitevel.intensify.server.controllers.ApiController;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs on the account tab, for a logged-in user: the account screen, prizes, gift card,
 * order and winning history, saved cards.
 */
public class AccountJobsTest extends AppTestBase {

    @Test
    public void theAccountScreenShowsBarcodeProfileTextPrizesAndPromotions() {
        MainActivity main = logIn();
        View account = openAccount(main).getView();

        User user = StorageManager.getInstance().getUserData();
        // The barcode text must match the user stored at login, and the image view must hold a
        // drawn barcode.
        assertEquals(user.getBarcode(), ((TextView) account.findViewById(R.id.barcodeText)).getText().toString());
        assertNotNull(((ImageView) account.findViewById(R.id.barcode)).getDrawable());
        assertTrue(((TextView) account.findViewById(R.id.profile_txt)).getText().toString().startsWith("Collect points"));
        RecyclerView prizes = account.findViewById(R.id.claim_prices_list);
        // Prizes and promotions arrive after the screen opens, so their counts are waited for
        // rather than read once: 4 prizes and 2 promotion views.
        waitFor("the prizes", () -> prizes.getAdapter() != null && prizes.getAdapter().getItemCount() == 4);
        LinearLayout promotions = account.findViewById(R.id.promotions_holder);
        waitFor("the promotions", () -> promotions.getChildCount() == 2);
        // MainActivity.setTitleToolbar sets the title 20 ms after the screen resumes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals("Dana Demo", ((TextView) main.findViewById(R.id.title)).getText().toString());
    }

    /** The toolbar shows the user's points, and the figure after the claim once the profile is refreshed. */
    @Test
    public void aPrizeIsClaimedWithEnoughPoints() {
        MainActivity main = logIn();
        // 450 points before the claim and 350 after means the first prize costs 100 points.
        assertEquals("450 points", toolbarPoints(main));
        claim(openAccount(main).getView(), 0);

        waitFor("the claim's answer", () -> lastToast() != null);
        assertTrue(lastToast(), lastToast().startsWith("Small popcorn is yours"));
        // The server's profile already shows 350 when the toast appears. The toolbar only catches
        // up later, hence the separate wait for it.
        assertEquals("350", profile().getPoints());
        waitFor("the refreshed points", () -> "350 points".equals(toolbarPoints(main)));
    }

    @Test
    public void aPrizeIsRefusedWithoutEnoughPoints() {
        // This user has 20 points, below the 400 that the prize at position 2 costs.
        MainActivity main = logIn("sam@intensify.test", "sam12345");
        claim(openAccount(main).getView(), 2);

        waitFor("the refusal", () -> lastToast() != null);
        assertEquals("You need 400 points for Free ticket; you have 20.", lastToast());
        // The refusal leaves the points untouched on the server.
        assertEquals("20", profile().getPoints());
    }

    @Test
    public void aGiftCardIsCheckedAndItsValueMovesIntoTheApp() {
        MainActivity main = logIn();
        Dialog gift = openGiftCard(main);
        ((EditText) gift.findViewById(R.id.edSerialNumber)).setText("GC1001");
        ((EditText) gift.findViewById(R.id.edPinNumber)).setText("1234");
        TextView proceed = gift.findViewById(R.id.btnProceed);
        // The first tap on proceed checks the card, after which the same button becomes the
        // transfer button.
        proceed.performClick();

        waitFor("the balance", () -> gift.findViewById(R.id.lvCardDetailsInfo).getVisibility() == View.VISIBLE);
        assertTrue(((TextView) gift.findViewById(R.id.tvGiftCardBalance)).getText().toString().endsWith("$25.00 "));
        assertEquals("Transfer to app", proceed.getText().toString());
        // The transfer stays off until the confirmation box is ticked.
        assertFalse(proceed.isEnabled());
        gift.findViewById(R.id.chkConfirmCard).performClick();
        proceed.performClick();

        waitFor("the transfer's alert", () -> ShadowDialog.getLatestDialog().findViewById(R.id.dialogText) != null);
        assertEquals("25.00 USD moved to your account.", dialogText());
        assertFalse(gift.isShowing());
        // The account held 20.00 before the transfer, as the refusal test also asserts, so 20.00 +
        // 25.00 = 45.00.
        assertEquals("45.00", profile().getMoney());
    }

    /** With no terms to show, the confirmation box still turns the transfer on. */
    @Test
    public void aGiftCardsTransferIsTurnedOnWithoutTermsToShow() throws Exception {
        // The server is restarted with terms removed from the app_params entry keyed "0" before
        // logging in, so the dialog has no terms to show.
        restartServer(seed -> seed.getAsJsonObject("app_params").getAsJsonObject("0").remove("terms"));
        Dialog gift = openGiftCard(logIn());
        ((EditText) gift.findViewById(R.id.edSerialNumber)).setText("GC1001");
        ((EditText) gift.findViewById(R.id.edPinNumber)).setText("1234");
        TextView proceed = gift.findViewById(R.id.btnProceed);
        proceed.performClick();
        waitFor("the balance", () -> gift.findViewById(R.id.lvCardDetailsInfo).getVisibility() == View.VISIBLE);

        gift.findViewById(R.id.chkConfirmCard).performClick();
        assertTrue(proceed.isEnabled());
    }

    @Test
    public void aGiftCardWithoutPinOrWithAWrongPinIsRefusedAndAnEmptyOneCannotMove() {
        MainActivity main = logIn();
        Dialog gift = openGiftCard(main);
        ((EditText) gift.findViewById(R.id.edSerialNumber)).setText("GC1001");
        expectToast();
        gift.findViewById(R.id.btnProceed).performClick();
        // The missing PIN is caught in the app, so the toast is there right after the click with
        // no wait.
        assertEquals("All fields are mandatory.", lastToast());

        ((EditText) gift.findViewById(R.id.edPinNumber)).setText("9999");
        gift.findViewById(R.id.btnProceed).performClick();
        waitFor("the refusal", () -> ShadowDialog.getLatestDialog().findViewById(R.id.dialogText) != null);
        assertEquals("The PIN does not match this gift card.", dialogText());
        // After a refused PIN, the entry fields stay shown so that another number can be typed.
        assertEquals(View.VISIBLE, gift.findViewById(R.id.lvCardDetails).getVisibility());

        ((EditText) gift.findViewById(R.id.edSerialNumber)).setText("GC1003");
        ((EditText) gift.findViewById(R.id.edPinNumber)).setText("0000");
        gift.findViewById(R.id.btnProceed).performClick();
        // GC1003 with PIN 0000 has no balance: the no-amount line appears, the transfer stays off,
        // the confirmation box is hidden, and the money stays at 20.00.
        waitFor("the empty card's balance", () -> gift.findViewById(R.id.tvNoAmount).getVisibility() == View.VISIBLE);
        assertFalse(gift.findViewById(R.id.btnProceed).isEnabled());
        assertEquals(View.GONE, gift.findViewById(R.id.chkConfirmCard).getVisibility());
        assertEquals("20.00", profile().getMoney());
    }

    @Test
    public void theGiftCardsCameraButtonAsksForTheCameraAndStartsTheScannerWhoseResultFillsTheSerial() {
        MainActivity main = logIn();
        Dialog gift = openGiftCard(main);
        // Dexter's screen starts only when the manifest declares it, as on a device.
        shadowOf(IntensifyApp.getInstance()).checkActivities(true);
        EditText serial = gift.findViewById(R.id.edSerialNumber);
        // An ACTION_UP at x = right - 1, y = 1 lands just inside the field's right edge, and the
        // test expects that tap to start the camera path rather than plain text entry.
        serial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, serial.getRight() - 1, 1, 0));
        // With Robolectric, checkActivities(true) makes activity starts fail unless the manifest
        // declares the activity, so it is switched off again right after the tap that needed it.
        shadowOf(IntensifyApp.getInstance()).checkActivities(false);

        // Dexter's screen asks for the camera; the user allows it.
        Activity ask = next(main);
        ShadowActivity.PermissionsRequest request = shadowOf(ask).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        shadowOf(IntensifyApp.getInstance()).grantPermissions(Manifest.permission.CAMERA);
        // The grant is set on the application and then reported to the asking screen, after which
        // MainActivity is expected to start the scanner.
        ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        // MainActivity itself starts the scanner for a result, so the result fed back under
        // scannerResult has to reach the gift dialog's serial field.
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("scannerResult", "GC1002"));
        assertEquals("GC1002", serial.getText().toString());
    }

    @Test
    public void theOrderHistoryShowsABookingAndRefundsItOrCancelsAReservation() {
        MainActivity main = logIn();
        JsonObject savedCard = new JsonObject();
        savedCard.addProperty("payment_token_id", "mut_demo4242");
        // One booking is paid with the saved card token and the other is a reservation with empty
        // pos_data, so each button of the details dialog has a row to act on.
        String paid = book("retriever", savedCard);
        String reserved = book("reservation", new JsonObject());
        ListView list = open(openAccount(main), R.id.btnBookingHistory, OrderHistoryFragment.class).getView().findViewById(R.id.historyList);
        waitFor("the bookings", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        // Newest first: the reservation, then the paid booking.
        list.performItemClick(null, 1, 0);
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("The Long Night", ((TextView) details.findViewById(R.id.bookingEventTitle)).getText().toString());
        assertEquals("Balcony: 1 x General admission", ((TextView) details.findViewById(R.id.bookingSeats)).getText().toString());
        // The paid booking offers a refund but no reservation cancel; the reservation row further
        // down shows the reverse.
        assertEquals(View.GONE, details.findViewById(R.id.btnCancelReservation).getVisibility());
        expectToast();
        details.findViewById(R.id.btnRefund).performClick();
        waitFor("the refund's message", () -> lastToast() != null);
        assertEquals("Your booking is cancelled. The card payment is refunded.", lastToast());
        // status reads the booking back from the server, so the refund is checked where it is
        // stored.
        assertEquals("refunded", status(paid));

        // The list reloads after the refund, and the wait holds until the text of row 1 shows the
        // new status.
        waitFor("the list again", () -> list.getAdapter().getCount() == 2 && list.getAdapter().getItem(1).toString().contains("refunded"));
        list.performItemClick(null, 0, 0);
        details = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, details.findViewById(R.id.btnRefund).getVisibility());
        details.findViewById(R.id.btnCancelReservation).performClick();
        // Cancelling has no toast to wait for, so the server's status is polled instead.
        waitFor("the cancellation", () -> "cancelled".equals(status(reserved)));
    }

    @Test
    public void theWinningHistoryShowsThePrizesWon() {
        MainActivity main = logIn();
        ListView list = open(openAccount(main), R.id.btnWinningHistory, WinningHistoryFragment.class).getView().findViewById(R.id.historyList);

        waitFor("the prizes won", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // The row's toString carries the prize's fields, so the title is matched as title=...
        // text.
        assertTrue(list.getAdapter().getItem(0).toString().contains("title=Poster of the month"));
    }

    @Test
    public void aSavedCardIsShownAndRemoved() {
        MainActivity main = logIn();
        View screen = open(openAccount(main), R.id.btnCreditCards, CreditCardsListFragment.class).getView();
        RecyclerView cards = screen.findViewById(R.id.creditCardsList);
        // The wait is on child views, not only on the adapter, because the row's views are read
        // and tapped next.
        waitFor("the saved card", () -> cards.getAdapter() != null && cards.getChildCount() == 1);
        assertEquals("Card ending in 4242", ((TextView) cards.getChildAt(0).findViewById(R.id.cardNumber)).getText().toString());

        cards.getChildAt(0).findViewById(R.id.removeCard).performClick();
        waitFor("the empty list", () -> screen.findViewById(R.id.emptyTxt).getVisibility() == View.VISIBLE);
        // Reading the cards from the server confirms that the removal reached it, not only that
        // the row vanished.
        GetUserCreditCardsResponse saved = call(ApiController.getInstance()::getUserSavedCreditCards, null);
        assertTrue(saved.getData().isEmpty());
    }

    /** Back before a history or cards screen has its answer: the answer is dropped, the account screen stays. */
    @Test
    public void anAnswerThatComesAfterTheUserLeftIsDropped() throws Exception {
        MainActivity main = logIn();
        Fragment account = openAccount(main);
        // Each of the three buttons starts a request. Backing out before its answer arrives must
        // leave the very same account fragment instance shown.
        for (int button : new int[]{R.id.btnBookingHistory, R.id.btnWinningHistory, R.id.btnCreditCards}) {
            account.getView().findViewById(button).performClick();
            shown(main);
            main.onBackPressed();
            waitForCalls();
            // assertSame fails if the late answer replaced or recreated the account screen.
            assertSame(account, shown(main));
        }
    }

    @Test
    public void aSessionEndedElsewhereLogsOutFromTheAccountScreens() {
        MainActivity main = logIn();
        Fragment account = openAccount(main);
        // Logging in again elsewhere gives the user a new token; the app's one is stale.
        JsonObject own = new JsonObject();
        // The same credentials, wrapped under "intensify", are sent straight to the server,
        // bypassing the app.
        own.addProperty("username", USER);
        own.addProperty("password", PASSWORD);
        JsonObject elsewhere = new JsonObject();
        elsewhere.add("intensify", own);
        assertNotNull(call(ApiController.getInstance()::loginUser, elsewhere));
        expectToast();
        // Opening winning history sends a request that carries the app's stale token.
        account.getView().findViewById(R.id.btnWinningHistory).performClick();

        // The login screen is the second activity started from main, not the first.
        assertEquals(LoginActivity.class, next(next(main)).getClass());
        assertEquals("Error getting user details.", lastToast());
        assertFalse(StorageManager.getInstance().isLoggedIn());
    }

    /**
     * Returns null when the points item is hidden, which is why callers use "350
     * points".equals(...) rather than calling equals on the result.
     */
    private static String toolbarPoints(MainActivity main) {
        shown(main);
        MenuItem points = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.points_menu);
        return points.isVisible() ? ((TextView) points.getActionView()).getText().toString() : null;
    }

    private Fragment openAccount(MainActivity main) {
        main.findViewById(R.id.profile_menu_item_btn).performClick();
        // Waiting until an AccountFragment is shown keeps callers from reading the screen that was
        // shown before the tap.
        waitFor("the account screen", () -> shown(main) instanceof AccountFragment);
        return shown(main);
    }

    /** Taps a button of the screen and waits for the screen it opens. */
    private Fragment open(Fragment from, int button, Class<? extends Fragment> screen) {
        from.getView().findViewById(button).performClick();
        // It also waits for a non-null view, because every caller reads getView at once.
        waitFor(screen.getSimpleName(), () -> screen.isInstance(shown(from.getActivity())) && shown(from.getActivity()).getView() != null);
        return shown(from.getActivity());
    }

    /** Taps the prize at position and says yes to spending the points. */
    private void claim(View account, int position) {
        RecyclerView prizes = account.findViewById(R.id.claim_prices_list);
        // Four child views, not just four adapter items, must exist before one can be clicked by
        // position.
        waitFor("the prizes", () -> prizes.getAdapter() != null && prizes.getChildCount() == 4);
        prizes.getChildAt(position).performClick();
        expectToast();
        // dialogSecondBtn is the yes button of the spend-points dialog that the prize tap opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogSecondBtn).performClick();
    }

    private Dialog openGiftCard(MainActivity main) {
        openAccount(main).getView().findViewById(R.id.btnGiftCard).performClick();
        Dialog gift = ShadowDialog.getLatestDialog();
        // Asserting the prompt confirms that the latest dialog really is the gift card one before
        // its fields are filled.
        assertEquals("Enter the number and PIN on the back of your gift card.", ((TextView) gift.findViewById(R.id.tvMessage)).getText().toString());
        return gift;
    }

    private static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogText)).getText().toString();
    }

    private static User profile() {
        // Read from the server, not from StorageManager, so assertions see what the server holds.
        return ((LoginResponse) call(ApiController.getInstance()::getUserProfile, null)).getUser_data();
    }

    /** Books one general admission in the Balcony of event 4 (The Long Night, tomorrow 15:00, Hall 1) and confirms it. */
    private static String book(String payMethod, JsonObject posData) {
        // The hold gives the booking id, which the confirmation then names with approved "1".
        // pos_data carries the payment: a saved card token for a paid booking, empty for a
        // reservation.
        JsonObject hold = new JsonObject();
        hold.addProperty("event_id", 4);
        hold.addProperty("section_group_id", 2);
        hold.addProperty("pay_method", payMethod);
        JsonObject ticket = new JsonObject();
        ticket.addProperty("code", "GA");
        ticket.addProperty("amount", 1);
        JsonArray tickets = new JsonArray();
        tickets.add(ticket);
        hold.add("tickets", tickets);
        String id = ((POSserviceResponse) call(ApiController.getInstance()::createBookingEvent, hold)).getBooking_id();
        JsonObject confirm = new JsonObject();
        confirm.addProperty("booking_id", id);
        confirm.addProperty("approved", "1");
        confirm.add("pos_data", posData);
        assertNotNull(call(ApiController.getInstance()::bookEventConfirmation, confirm));
        return id;
    }

    /**
     * Returns null when the user has no booking with that id, so a waitFor on the status keeps
     * waiting.
     */
    private static String status(String bookingId) {
        for (Booking b : ((BookingHistoryResponse) call(ApiController.getInstance()::getUserBookings, null)).getData()) {
            if (b.getBooking_id().equals(bookingId)) {
                return b.getStatus();
            }
        }
        return null;
    }
}
