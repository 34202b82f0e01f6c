/*
 * Holds the per-test lifecycle and the UI helpers the app tests share. resetAppAndStartServer
 * clears static fields by reflection and starts the server, and stopServer drains ApiController's
 * executor before stopping it. startApp and next create each activity from the intent the app
 * started, logIn and skipLogin build on them, and openFilm, tapShow, chooseLocation and bookASeat
 * walk the booking path on top of logIn. All waiting goes through waitFor, which idles the paused
 * main looper between checks.
 */
package com.mitevel.intensify;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mitevel.intensify.activity.main.MainActivity;
import com.mitevel.intensify.activity.splash.SplashActivity;
import com.mitevel.intensify.beacons.BeaconsManager;
import com.mitevel.intensify.cache.LocalCacheData;
import com.mitevel.intensify.fragments.base.RootFragment;
import com.mitevel.intensify.fragments.booking.BookingFragment;
import com.mitevel.intensify.fragments.booking.NumeredListTicketsAdapter;
import com.mitevel.intensify.fragments.concessions.ConcessionsFragment;
import com.mitevel.intensify.fragments.handler.FragmentSetter;
import com.mitevel.intensify.fragments.repertoire.RepertoireFragment;
import com.mitevel.intensify.fragments.payment.PaymentFragmentPresenter;
import com.mitevel.intensify.interfaces.OnResponseCallback;
import com.mitevel.intensify.managers.ActionBarManager;
import com.mitevel.intensify.managers.DialogManager;
import com.mitevel.intensify.managers.LanguageManager;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.server.controllers.ApiController;
import com.mitevel.intensify.server.controllers.RequestGenerator;
import com.mitevel.intensify.utils.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import server.StandInServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app as a user would, against the stand-in server.
 * <p>
 * Before each test: the app's static state that a fresh start has empty is reset (singletons,
 * flow flags, the toast throttle), and {@link StandInServer} starts in-process on its port with
 * the state seeded from stubs/server/seed.json; after the test it stops.
 * <p>
 * The looper is Robolectric's PAUSED one: ApiController answers from its worker threads through
 * the main looper, so a test waits with {@link #waitFor} (which idles that looper) for what the
 * user should see. A test starts the app with {@link #startApp()} (a new user reaches
 * LoginActivity) or {@link #logIn()} (demo/demo1234 through the login button, to MainActivity's
 * home tab), then taps views ({@code view.performClick()}) and finds them with
 * {@code findViewById} on the activity, the {@link #shown} fragment's view or a dialog
 * (ShadowDialog.getLatestDialog()), reads toasts with {@link #lastToast}, and checks what the
 * server now holds by asking it through ApiController as the logged-in user ({@link #call}).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Credentials that logIn() types into the login screen.
     */
    protected static final String USER = "demo";
    protected static final String PASSWORD = "demo1234";

    /**
     * Null when startServer returned no server; restartServer replaces it with a new one.
     */
    protected StandInServer server;

    @Before
    public void resetAppAndStartServer() throws Exception {
        // Singletons that hold an old activity, context, preferences or cached data.
        for (Class<?> c : new Class<?>[]{StorageManager.class, LocalCacheData.class, FragmentSetter.class,
                DialogManager.class, ActionBarManager.class, LanguageManager.class, BeaconsManager.class}) {
            // Each class must declare a static field named instance, or getDeclaredField throws
            // and the test fails during setup.
            setStatic(c, "instance", null);
        }
        // Drops Glide's singleton so that images and cache from the last test are not reused.
        Glide.tearDown();
        // Flow flags go back to false, the value they hold on a fresh start.
        LocalCacheData.setFlowPaymentActive(false);
        LocalCacheData.setFlowConcessionsActive(false);
        LocalCacheData.setCancellationPurchase(false);
        RootFragment.isSeparatedConcessions = false;
        PaymentFragmentPresenter.isBookingEventConfirmationProgress = false;
        NumeredListTicketsAdapter.isSelectedByUser = false;
        // Robolectric's clock starts near 0, where Utility.showToast would drop the first toast.
        setStatic(Utility.class, "lastToastTime", -5000L);
        // Subclasses may override startServer, and they may return null.
        server = startServer();
    }

    /** Starts the stand-in server with fresh state; fails when the port is taken (a server left running). */
    protected StandInServer startServer() throws IOException {
        return StandInServer.start(StandInServer.PORT);
    }

    @After
    public void stopServer() throws Exception {
        // Calls still on their way belong to this test: they finish before the server stops, so
        // none reaches the next test's server, nor its looper with this test's callbacks.
        waitForCalls();
        // Null when an overriding startServer found no server to start.
        if (server != null) {
            server.stop();
        }
    }

    /** Waits (up to 5 s) until no ApiController call runs or waits: their answers are then on the main looper. */
    protected static void waitForCalls() throws Exception {
        // Reads ApiController's private executor field; the cast needs it to be a
        // ThreadPoolExecutor.
        Field f = ApiController.class.getDeclaredField("executor");
        f.setAccessible(true);
        ThreadPoolExecutor calls = (ThreadPoolExecutor) f.get(ApiController.getInstance());
        // Polls every 10 ms until the pool has no active task and an empty queue, or until 5 s
        // pass; on timeout it returns quietly instead of failing.
        for (long end = System.currentTimeMillis() + 5000; (calls.getActiveCount() > 0 || !calls.getQueue().isEmpty())
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
    }

    /**
     * Sets a static field, private or not, by reflection; it throws when the class declares no
     * field of that name.
     */
    protected static void setStatic(Class<?> c, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Idles the main looper until the condition holds; fails with what after 10 s. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // idle runs every task already due on the paused main looper, including callbacks that
            // worker threads posted since the last pass.
            shadowOf(Looper.getMainLooper()).idle();
            // Checked after each idle, so a condition that is already true returns after a single
            // pass.
            if (condition.getAsBoolean()) {
                return;
            }
            // The timeout is checked after the condition, so a success on the last pass still
            // counts.
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            try {
                // The sleep gives ApiController's threads time to post their answers.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens the app from SplashActivity, as the launcher does; returns the screen Splash opened. */
    protected Activity startApp() {
        // setup runs create, start and resume on SplashActivity; next then waits for whatever
        // Splash starts.
        return next(Robolectric.buildActivity(SplashActivity.class).setup().get());
    }

    /**
     * Waits until an activity was started (by {@code from} or anything else), then creates and
     * resumes it with its intent, as the system would; returns it.
     */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Activity from) {
        // The array lets the lambda record the intent it took.
        Intent[] started = new Intent[1];
        waitFor("an activity started after " + from.getClass().getSimpleName(),
                () -> (started[0] = shadowOf(IntensifyApp.getInstance()).getNextStartedActivity()) != null);
        try {
            // The intent must name its component, since the class is loaded from it.
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(started[0].getComponent().getClassName());
            // Building with the intent gives the activity the intent and extras that getIntent()
            // returns.
            return (T) Robolectric.buildActivity(c, started[0]).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A new user starts the app and logs in as demo through the login button; returns MainActivity. */
    protected MainActivity logIn() {
        return logIn(USER, PASSWORD);
    }

    /** The fragment on top of MainActivity's container, once its transaction ran. */
    protected static Fragment shown(Activity main) {
        // Idling first runs pending fragment transactions, so the container holds the latest
        // fragment.
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the container is empty.
        return main.getFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    /**
     * The text of the latest toast, or null. Utility.showToast shows a StyleableToast (a view, so
     * ShadowToast.getTextOfLatestToast() is null) and drops a toast within 5 s of the previous one.
     */
    protected static String lastToast() {
        // Null when no toast was shown since the last ShadowToast.reset.
        Toast toast = ShadowToast.getLatestToast();
        // The cast needs the toast's view to be a TextView.
        return toast != null ? ((TextView) toast.getView()).getText().toString() : null;
    }

    /** An ApiController call, as in {@code call(ApiController.getInstance()::getUserProfile, request)}. */
    protected interface ApiCall {
        void post(JsonObject request, OnResponseCallback callback);
    }

    /**
     * Makes the call with data and the logged-in user's auth (none for a guest) and waits for the
     * answer: the reply model, or null when the call failed (onFailure).
     */
    @SuppressWarnings("unchecked")
    protected static <T> T call(ApiCall apiCall, Object data) {
        // One-element arrays let the callback, which runs on the main looper, hand results back to
        // this method.
        Object[] answer = new Object[1];
        boolean[] answered = new boolean[1];
        apiCall.post(RequestGenerator.createRequest(data, StorageManager.getInstance().prepareLoginAuthData(), true),
                new OnResponseCallback() {
                    @Override
                    public void onSuccess(Object reply) {
                        answer[0] = reply;
                        answered[0] = true;
                    }

                    @Override
                    public void onFailure() {
                        // Failure sets answered but leaves answer null, which is then what call
                        // returns.
                        answered[0] = true;
                    }
                });
        // The wait ends on answered, not answer, so a success with a null reply also ends it.
        waitFor("the server's answer", () -> answered[0]);
        return (T) answer[0];
    }

    /**
     * Taps the film with this title in the now-showing list of MainActivity's home tab; returns
     * the preview (RepertoirePreviewFragment) once its details are shown.
     */
    protected static Fragment openFilm(Activity main, String title) {
        View[] item = new View[1];
        // Rows appear as the list binds; every pass rescans, and a later match overwrites an
        // earlier one.
        waitFor("the film " + title + " in the now-showing list", () -> {
            for (Fragment page : shown(main).getChildFragmentManager().getFragments()) {
                if (page.getClass() == RepertoireFragment.class && page.getView() != null) {
                    ViewGroup list = page.getView().findViewById(R.id.repertoire_list);
                    for (int i = 0; i < list.getChildCount(); i++) {
                        // Only bound rows are children, so a film scrolled off screen is not found
                        // and the wait times out.
                        if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString())) {
                            item[0] = list.getChildAt(i);
                        }
                    }
                }
            }
            return item[0] != null;
        });
        item[0].performClick();
        // The preview counts as open once its scroll_main view is visible.
        waitFor("the preview of " + title, () -> shown(main).getView() != null
                && shown(main).getView().findViewById(R.id.scroll_main).getVisibility() == View.VISIBLE);
        // Returns the fragment now in the container, which the tap replaced.
        return shown(main);
    }

    /**
     * In the preview, taps the date at this index of the dates strip, then the first show time at
     * the venue; returns that time's view (what it opened is then shown, or a dialog).
     */
    protected static View tapShow(Fragment preview, int dateIndex, String venue) {
        // Index into the strip's children: 0 is the first date shown, and bookASeat passes 1.
        ViewGroup dates = preview.getView().findViewById(R.id.preview_events_dates_list);
        waitFor("date " + dateIndex + " in the strip", () -> dates.getChildCount() > dateIndex);
        dates.getChildAt(dateIndex).performClick();
        // Idling lets the date tap's updates to the times list run before that list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup groups = preview.getView().findViewById(R.id.preview_events_times_list);
        // Walks every group and every time in it, and taps the first time whose venue label
        // matches.
        for (int g = 0; g < groups.getChildCount(); g++) {
            ViewGroup times = groups.getChildAt(g).findViewById(R.id.timesHolder);
            for (int t = 0; t < times.getChildCount(); t++) {
                if (venue.equals(((TextView) times.getChildAt(t).findViewById(R.id.tvVenue)).getText().toString())) {
                    times.getChildAt(t).performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                    return times.getChildAt(t);
                }
            }
        }
        // Unlike the lookups above, this does not wait: the times must be present right after the
        // idle.
        throw new AssertionError("No show at " + venue);
    }

    /** A new user starts the app and skips the login (agreeing to the skip question); returns MainActivity. */
    protected MainActivity skipLogin() {
        Activity login = startApp();
        login.findViewById(R.id.btnSkip).performClick();
        // The skip asks for confirmation in a dialog, and dialogFirstBtn is tapped to agree.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogFirstBtn).performClick();
        return next(login);
    }
    /** As {@link #logIn()}, with another user's email (or username) and password. */
    protected MainActivity logIn(String user, String password) {
        // The fields are filled with setText before the login tap, as typing would fill them.
        Activity login = startApp();
        ((TextView) login.findViewById(R.id.edEmail)).setText(user);
        ((TextView) login.findViewById(R.id.edPassword)).setText(password);
        login.findViewById(R.id.btnIntensifyLogin).performClick();
        // Waits for the activity that the login answer starts.
        return next(login);
    }

    /**
     * Before a tap whose toast the test reads: forgets the toasts shown so far (lastToast() is
     * null until the next) and lifts Utility.showToast's 5 s throttle, which Robolectric's still
     * clock would keep on.
     */
    protected static void expectToast() {
        // Clears the recorded toasts so that lastToast() is null until the next one.
        ShadowToast.reset();
        try {
            // Puts the last toast exactly 5 s back on Robolectric's elapsedRealtime, so the next
            // toast passes the throttle.
            setStatic(Utility.class, "lastToastTime", SystemClock.elapsedRealtime() - 5000L);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Restarts the stand-in server on a copy of stubs/server/seed.json that edit changed (a cinema set up otherwise). */
    protected void restartServer(Consumer<JsonObject> edit) throws IOException {
        // A fresh temp directory for each call; its img entry links to the original images instead
        // of copying them.
        Path seedDir = Paths.get("stubs", "server"), dir = Files.createTempDirectory("seed");
        JsonObject seed = JsonParser.parseString(Files.readString(seedDir.resolve("seed.json"))).getAsJsonObject();
        // edit changes the parsed seed in place before it is written out.
        edit.accept(seed);
        Files.writeString(dir.resolve("seed.json"), seed.toString());
        Files.createSymbolicLink(dir.resolve("img"), seedDir.resolve("img").toAbsolutePath());
        // The running server is stopped first, because start on the same port would otherwise find
        // the port taken.
        server.stop();
        server = StandInServer.start(StandInServer.PORT, dir);
    }

    /**
     * Picks Downtown (its bar takes orders), opens The Long Night's first show tomorrow in Hall 1
     * and books seat E5 of the Stalls (id 1050) as an adult; returns the food and drink screen the
     * booking opens on.
     */
    protected static Fragment bookASeat(MainActivity main) {
        return bookASeat(main, "The Long Night");
    }

    /** As bookASeat(main), with the film's title as the app's language shows it. */
    protected static Fragment bookASeat(MainActivity main, String title) {
        // Position 0 is the first location in the picker.
        chooseLocation(main, 0);
        tapShow(openFilm(main, title), 1, "Hall 1");
        // Seat views use their seat id as their view id, so 1050 is looked up directly.
        waitFor("the hall", () -> shown(main) instanceof BookingFragment && shown(main).getView().findViewById(1050) != null);
        View booking = shown(main).getView();
        // Selects the seat, then taps Next.
        booking.findViewById(1050).performClick();
        booking.findViewById(R.id.btnNext).performClick();
        // Called only to idle the looper so Next's work runs before Proceed; the result is not
        // used.
        shown(main);
        // booking still holds the booking screen's view, so btnProceedPayment is found there.
        booking.findViewById(R.id.btnProceedPayment).performClick();
        waitFor("the food and drink screen", () -> shown(main) instanceof ConcessionsFragment);
        return shown(main);
    }

    /** Taps the title and picks the location at this position of the picker (0 Downtown, 1 Riverside). */
    protected static void chooseLocation(MainActivity main, int position) {
        // Tapping the title opens the location picker dialog that is read next.
        main.findViewById(R.id.title_layout).performClick();
        ViewGroup locations = ShadowDialog.getLatestDialog().findViewById(R.id.locations_list);
        // The list fills in asynchronously, so this waits until the wanted position exists.
        waitFor("the locations", () -> locations.getChildCount() > position);
        locations.getChildAt(position).performClick();
        // Called only to idle, so the chosen location's updates run before the caller goes on.
        shown(main);
    }

    /** The text of the TextView with this id under root. */
    protected static String text(View root, int id) {
        // Throws a ClassCastException when the view is not a TextView, and a NullPointerException
        // when there is none.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of the TextView with this id on the screen. */
    protected static String text(Fragment screen, int id) {
        // Reads from the fragment's view, so the screen must already have one.
        return text(screen.getView(), id);
    }
}
