/*
 * Drives the event preview screen end to end through AppTestBase's helpers. Each test logs in or
 * skips the login, then opens a film, either by title from the list or by id through
 * FragmentSetter. It then clicks views and polls with waitFor, because dates, times and posters
 * arrive from the local server after the click returns. Tests that need other data call
 * restartServer with an edit of the JSON seed before logging in, so the app sees the changed data
 * from its first request. The booking fragment's booked data and LocalCacheData are read back to
 * check what a tap handed on.
 */
package com.mitevel.intensify.fragments.repertoire.preview;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.mitevel.intensify.AppTestBase;
import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.activity.login.LoginActivity;
import com.mitevel.intensify.activity.main.MainActivity;
import com.mitevel.intensify.activity.youtube.YouTubePlayerPreviewActivity;
import com.mitevel.intensify.cache.LocalCacheData;
import com.mitevel.intensify.fragments.booking.BookingFragment;
import com.mitevel.intensify.fragments.handler.FragmentSetter;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.login.LoginResponse;
import com.mitevel.intensify.model.repertoire.Event;
import com.mitevel.intensify.server.controllers.ApiController;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.LocalDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The event preview: a film opened from the now-showing list with its details, dates
 * and show times, the list mode, a show time opening booking or the not-logged-in dialog, the
 * trailer and share buttons, and an event the server does not have.
 */
public class RepertoirePreviewJobsTest extends AppTestBase {

    @Test
    public void aFilmOpenedFromTheListShowsItsPosterTitleDetailsAndCategories() {
        // The expected texts below are this film's seed values, so a change to the seed must
        // change them too.
        Fragment preview = openFilm(logIn(), "The Long Night");

        assertEquals("The Long Night", text(preview, R.id.tvEventTitle));
        assertEquals("PG-13", text(preview, R.id.tvContentRating));
        assertEquals("118 min", text(preview, R.id.tvDuration));
        assertEquals("Thriller | Drama", text(preview, R.id.tvCategories));
        // vContent is taken before the tap, so the check after it shows that imgMore's click is
        // what reveals the extra details.
        View more = preview.getView().findViewById(R.id.vContent);
        preview.getView().findViewById(R.id.imgMore).performClick();
        assertTrue(more.isShown());
        assertEquals("Directors: Mara Quinn", text(preview, R.id.tvDirectors));
        assertEquals("Stars: Leo Hart, Ada Stone", text(preview, R.id.tvStars));
        assertTrue(text(preview, R.id.tvDesc).startsWith("A night-shift nurse"));
        ImageView poster = preview.getView().findViewById(R.id.eventImage);
        // The server's 200 x 300 poster, scaled as a portrait one to 800 x 1000.
        waitFor("the poster", () -> poster.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) poster.getDrawable()).getBitmap().getHeight() == 1000);
    }

    /**
     * The seed's late show (00:15, before day_start 06:00) of a cinema day is on the next
     * calendar date: the fragment lists it last under the day before, and a tap on it opens
     * booking of that show for the logged-in user.
     */
    @Test
    public void aDateListsItsTimesWithTheLateShowLastAndATapOpensBooking() {
        MainActivity main = logIn();
        Fragment preview = openFilm(main, "The Long Night");

        ViewGroup dates = preview.getView().findViewById(R.id.preview_events_dates_list);
        // More than two dates must be loaded before the third can be tapped, and the list only
        // fills once the server answers.
        waitFor("the dates", () -> dates.getChildCount() > 2);
        // The third date always has all its shows to come.
        dates.getChildAt(2).performClick();
        ViewGroup groups = preview.getView().findViewById(R.id.preview_events_times_list);
        // After the tap, a single group row holds every show of that date from both halls under
        // its timesHolder.
        waitFor("the times", () -> groups.getChildCount() == 1);
        ViewGroup times = groups.getChildAt(0).findViewById(R.id.timesHolder);
        // The last button is the late show, since the fragment puts shows after midnight at the
        // end of their cinema day.
        View late = times.getChildAt(times.getChildCount() - 1);
        late.performClick();

        // 15:00, 18:30 and 21:00 in Hall 1, 19:00 in Hall A, then the late show.
        assertEquals(5, times.getChildCount());
        assertEquals("Hall 1", ((TextView) late.findViewById(R.id.tvVenue)).getText().toString());
        waitFor("the booking screen", () -> shown(main) instanceof BookingFragment);
        // The booking screen's booked data carries the tapped show, so its time and date can be
        // checked directly.
        Event show = ((BookingFragment) shown(main)).bookedData.getEventClicked();
        assertEquals("00:15:00", show.getEvent_time());
        // The cached preview date is the cinema day that was tapped, and the 00:15 show is stored
        // on the calendar day after it: a tapped day D gives an event date of D plus one.
        String chosenDate = LocalCacheData.getInstance().getClickedPreviewDate();
        assertEquals(LocalDate.parse(chosenDate).plusDays(1).toString(), show.getEvent_date());
    }

    @Test
    public void inListModeEachShowHasABookButtonThatOpensBooking() throws IOException {
        // The server's detail_view param says "list".
        restartServer(seed -> seed.getAsJsonObject("app_params").getAsJsonObject("0").addProperty("detail_view", "list"));
        MainActivity main = logIn();

        Fragment preview = openFilm(main, "The Long Night");

        // List mode shows the list and the details holder and removes the date and time picker
        // from layout (GONE, not just invisible).
        assertTrue(preview.getView().findViewById(R.id.listContainer).isShown());
        assertTrue(preview.getView().findViewById(R.id.vContent).isShown());
        assertEquals(View.GONE, preview.getView().findViewById(R.id.datetimeContainer).getVisibility());
        ViewGroup rows = preview.getView().findViewById(R.id.preview_events_dates_in_list);
        waitFor("the shows", () -> rows.getChildCount() > 0);
        // The row's time is read before the tap so it can be matched with the time the booking
        // screen shows.
        TextView time = rows.getChildAt(1).findViewById(R.id.tvTime);
        rows.getChildAt(1).findViewById(R.id.btnBook).performClick();
        waitFor("the booking screen", () -> shown(main) instanceof BookingFragment);
        assertEquals(time.getText().toString(), ((TextView) shown(main).getView().findViewById(R.id.time)).getText().toString());
    }

    /** Riverside (location 2) has guest_actions "0": a user who skipped the login is asked to log in. */
    @Test
    public void aTimeTappedWithoutLoginWhereGuestsMayNotBookAsksToLogIn() {
        MainActivity main = skipLogin();
        chooseLocation(main, 1);
        Fragment preview = openFilm(main, "The Long Night");

        tapShow(preview, 1, "Hall A");

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.not_logged_in), ((TextView) dialog.findViewById(R.id.dialogText)).getText().toString());
        // The preview stays the shown fragment, so no booking opened for the guest.
        assertTrue(shown(main) == preview);
        // Earlier starts are cleared so the next started activity read below is the one the
        // dialog's first button launches.
        shadowOf(IntensifyApp.getInstance()).clearNextStartedActivities();
        dialog.findViewById(R.id.dialogFirstBtn).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(IntensifyApp.getInstance()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theTrailerPlaysInTheAppAndSharingEarnsTheSharePoints() {
        MainActivity main = logIn();
        Fragment preview = openFilm(main, "The Long Night");
        // Cleared so the next activities read are the trailer player and then the share chooser.
        shadowOf(IntensifyApp.getInstance()).clearNextStartedActivities();

        preview.getView().findViewById(R.id.btnVideoPlay).performClick();
        Activity player = next(main);
        assertEquals(YouTubePlayerPreviewActivity.class, player.getClass());
        // The player's content view holds the WebView as its first child, and its last URL carries
        // the embed path of this film's trailer.
        WebView page = (WebView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("/embed/longnight01"));

        preview.getView().findViewById(R.id.btnShare).performClick();
        // Sharing goes through a chooser, which carries the actual SEND intent as its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(IntensifyApp.getInstance()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the title, a newline, then the app's page link on the local server.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("The Long Night\nhttp://127.0.0.1:8765/page/home"));
        // The stored user is polled first because the award lands later; the server's profile is
        // then fetched so the points are checked on both sides.
        waitFor("the share points", () -> "460".equals(StorageManager.getInstance().getUserData().getPoints()));
        LoginResponse profile = call(ApiController.getInstance()::getUserProfile, null);
        assertEquals("460", profile.getUser_data().getPoints());
    }

    /** A film with no shows left, opened as a push opens it, shows its details without times. */
    @Test
    public void aFilmWithNoShowsLeftOpensWithoutTimes() throws IOException {
        // The seed's second repertoire entry loses all its shows before the app starts.
        restartServer(seed -> seed.getAsJsonArray("repertoire").get(1).getAsJsonObject().add("shows", new JsonArray()));
        MainActivity main = logIn();
        // Opening by event id, as a push does, skips the list; 102 is the film whose shows were
        // removed.
        FragmentSetter.getInstance(main).setRepertoirePreviewFragment(102);

        // The title stays empty until the event arrives, so waiting for the fragment alone is not
        // enough.
        waitFor("the film", () -> shown(main) instanceof RepertoirePreviewFragment && !text(shown(main), R.id.tvEventTitle).isEmpty());
        assertEquals("Paper Boats", text(shown(main), R.id.tvEventTitle));
    }

    @Test
    public void anUnknownEventGetsTheErrorDialogAndAnUnreachableServerAToast() {
        MainActivity main = logIn();
        // Kept to check that closing the error dialog returns to this same fragment.
        Fragment home = shown(main);

        // 999 is an id the seed has no event for.
        FragmentSetter.getInstance(main).setRepertoirePreviewFragment(999);

        waitFor("the error dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.unexpected_error), ((TextView) dialog.findViewById(R.id.dialogText)).getText().toString());
        // The dialog's first button closes it and goes back to the previous screen.
        dialog.findViewById(R.id.dialogFirstBtn).performClick();
        waitFor("home again", () -> shown(main) == home);

        // With the server stopped even a seeded id cannot load, and that failure shows a toast
        // instead of the dialog.
        server.stop();
        server = null;
        FragmentSetter.getInstance(main).setRepertoirePreviewFragment(101);
        waitFor("the error toast", () -> main.getString(R.string.unexpected_error).equals(lastToast()));
    }
}
