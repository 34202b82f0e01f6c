/*
 * Robolectric tests that drive the main screen after a login or a guest skip: the bottom tabs and
 * back navigation, the location picker in the title, the home lists with search and paging, the
 * food-and-drink tab, pushes, beacons, Gifts, Info and the location screen. Each test acts through
 * views, dialogs, the messaging service or a beacon device reached by reflection. It then waits
 * with waitFor until the shown fragment, lit tab, dialog text or list contents match. The helpers
 * build on each other: assertScreen uses waitForScreen and lit, pushAndOk uses receive and
 * dialogText, titles uses item, and list waits for home before searching its child fragments.
 */
package com.mitevel.intensify.activity.main;

import android.app.Dialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.service.BeaconManager;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mitevel.intensify.AppTestBase;
import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.activity.login.LoginActivity;
import com.mitevel.intensify.activity.login.LoginActivityPresenter;
import com.mitevel.intensify.activity.splash.SplashActivity;
import com.mitevel.intensify.beacons.BeaconsManager;
import com.mitevel.intensify.cache.LocalCacheData;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.constants.PostParams;
import com.mitevel.intensify.fragments.account.AccountFragment;
import com.mitevel.intensify.fragments.account.editAccount.EditAccountFragment;
import com.mitevel.intensify.fragments.gift.GiftFragment;
import com.mitevel.intensify.fragments.home.HomeFragmentContainer;
import com.mitevel.intensify.fragments.location.LocationFragment;
import com.mitevel.intensify.fragments.repertoire.RepertoireFragment;
import com.mitevel.intensify.fragments.repertoire.preview.RepertoirePreviewFragment;
import com.mitevel.intensify.fragments.settings.InfoFragment;
import com.mitevel.intensify.fragments.soon.SoonFragment;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.login.LoginResponse;
import com.mitevel.intensify.notification.PushMessagingService;
import com.mitevel.intensify.server.controllers.ApiController;
import com.mitevel.intensify.utils.Utility;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static com.mitevel.intensify.activity.main.MainActivity.BOTTOM_MENU.ACCOUNT;
import static com.mitevel.intensify.activity.main.MainActivity.BOTTOM_MENU.GIFTS;
import static com.mitevel.intensify.activity.main.MainActivity.BOTTOM_MENU.HOME;
import static com.mitevel.intensify.activity.main.MainActivity.BOTTOM_MENU.INFO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of the main screen and home and of the Gifts tab, Info tab and location screen, from
 * the app's start against the stand-in server. The seed has two locations
 * (Downtown with food and drink, Riverside without) and fewer films than a page; tests that need
 * another seed restart the server with an edited copy.
 */
public class MainJobsTest extends AppTestBase {

    /**
     * The names as the seed holds them; pick matches picker rows against these exact strings, and
     * the title is compared with them.
     */
    private static final String DOWNTOWN = "Intensify Downtown";
    private static final String RIVERSIDE = "Intensify Riverside";

    // ---- the bottom tabs and back navigation

    @Test
    public void eachBottomTabOpensItsScreenAndIsLit() {
        MainActivity main = logIn();
        // Right after login the home container is shown and the Home tab is lit.
        assertScreen(main, HomeFragmentContainer.class, HOME);

        // tap waits through shown after each click, so assertScreen sees the screen the click
        // opened.
        tap(main, R.id.profile_menu_item_btn);
        assertScreen(main, AccountFragment.class, ACCOUNT);
        tap(main, R.id.gifts_menu_item_btn);
        assertScreen(main, GiftFragment.class, GIFTS);
        tap(main, R.id.settings_menu_item_btn);
        assertScreen(main, InfoFragment.class, INFO);
        tap(main, R.id.home_menu_item_btn);
        assertScreen(main, HomeFragmentContainer.class, HOME);
    }

    @Test
    public void aGuestIsRefusedAccountAndGiftsByTheNotLoggedInDialog() {
        MainActivity main = skipLogin();
        shown(main);
        // For a guest the points item stays in the menu but is hidden.
        assertFalse("a guest has no points", main.toolbar.getMenu().findItem(R.id.points_menu).isVisible());
        for (int tab : new int[]{R.id.profile_menu_item_btn, R.id.gifts_menu_item_btn}) {
            tap(main, tab);
            // Account and Gifts both answer a guest with not_logged_in and leave home shown and
            // lit; the second button closes the dialog for the next round.
            assertEquals(main.getString(R.string.not_logged_in), dialogText());
            assertScreen(main, HomeFragmentContainer.class, HOME);
            ShadowDialog.getLatestDialog().findViewById(R.id.dialogSecondBtn).performClick();
        }
        // After both closes no dialog is left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Its Log in button opens the login screen, which comes back to the app after a login.
        tap(main, R.id.gifts_menu_item_btn);
        // The first button of the same dialog opens the login screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogFirstBtn).performClick();
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The extra uses AppData.LOGIN_FROM_APP both as key and as value.
        assertEquals(AppData.LOGIN_FROM_APP, login.getStringExtra(AppData.LOGIN_FROM_APP));
    }

    @Test
    public void backGoesThroughTheOpenedTabsKeepingTheirTabLit() {
        MainActivity main = logIn();
        tap(main, R.id.settings_menu_item_btn);
        tap(main, R.id.gifts_menu_item_btn);
        tap(main, R.id.profile_menu_item_btn);

        // Back walks the tabs in reverse order of opening, Account, Gifts, Info, Home, and lights
        // each tab again.
        main.onBackPressed();
        assertScreen(main, GiftFragment.class, GIFTS);
        main.onBackPressed();
        assertScreen(main, InfoFragment.class, INFO);
        main.onBackPressed();
        assertScreen(main, HomeFragmentContainer.class, HOME);

        // A film opened from a push while on Gifts belongs to home; back returns to Gifts.
        tap(main, R.id.gifts_menu_item_btn);
        // The movie push with id 101 opens a film preview over Gifts, and the lit tab changes to
        // HOME.
        pushAndOk(main, push("movie", 101, null));
        assertScreen(main, RepertoirePreviewFragment.class, HOME);
        main.onBackPressed();
        assertScreen(main, GiftFragment.class, GIFTS);

        main.onBackPressed();
        assertScreen(main, HomeFragmentContainer.class, HOME);
        // Back on the first screen closes the app.
        main.onBackPressed();
        // Back on the first screen finishes the activity.
        assertTrue(main.isFinishing());
    }

    // ---- the location in the title

    /** Drawn on a phone's screen, so a picker too narrow for its names fails. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp")
    public void pickingALocationInTheTitleReloadsTheAppParamsForIt() {
        MainActivity main = logIn();
        // With no location stored, the title shows app_name.
        waitFor("the title", () -> main.tvTitle.getText().toString().equals(main.getString(R.string.app_name)));
        // Index 2 of getCompoundDrawables is the right-hand drawable, the arrow that marks the
        // title as a picker.
        assertNotNull("the picker arrow", main.tvTitle.getCompoundDrawables()[2]);

        Dialog picker = openLocationPicker(main);
        // The picker lists the names from LocalCacheData in seed order, Downtown before Riverside.
        assertEquals(Arrays.asList(DOWNTOWN, RIVERSIDE), LocalCacheData.getInstance().getLocationsForAdapter());
        assertEquals("no location yet: it must be picked", View.INVISIBLE, picker.findViewById(R.id.closeImg).getVisibility());
        // Picking closes the dialog, puts the name in the title and stores Riverside's id "2".
        pick(picker, RIVERSIDE);

        assertFalse(picker.isShowing());
        assertEquals(RIVERSIDE, main.tvTitle.getText().toString());
        assertEquals("2", StorageManager.getInstance().getLocationId());
        // The app params are reloaded for the new location; an about text that starts with the
        // location's name shows that Riverside's texts arrived.
        waitFor("Riverside's texts", () -> Utility.getAppParamsText("smart_about").startsWith(RIVERSIDE));
        // The lists are asked again for the new location.
        waitFor("the now-showing list for Riverside", () -> "2".equals(searchParam("location_id")) && titles(list(main, RepertoireFragment.class)).size() == 3);
        picker = openLocationPicker(main);
        // Once a location is stored, the close icon shows, so the picker can be left without
        // picking.
        assertEquals(View.VISIBLE, picker.findViewById(R.id.closeImg).getVisibility());
        pick(picker, DOWNTOWN);
        assertEquals(DOWNTOWN, main.tvTitle.getText().toString());
    }

    @Test
    public void withOneLocationItIsSelectedAndTheTitleHasNoPicker() throws IOException {
        // Removing index 1 of the locations leaves only Downtown, with id "1".
        restartServer(seed -> seed.getAsJsonArray("locations").remove(1));
        MainActivity main = logIn();

        waitFor("the title", () -> main.tvTitle.getText().toString().equals(DOWNTOWN));
        assertEquals("1", StorageManager.getInstance().getLocationId());
        // No right-hand drawable means no picker arrow.
        assertNull(main.tvTitle.getCompoundDrawables()[2]);
        // performClick returns false when the view has no click listener; the picker test gets
        // true from the same call.
        assertFalse("a tap on the title does nothing", main.title_layout.performClick());
    }

    // ---- home: now showing, coming soon, search, paging, food and drink

    @Test
    public void nowShowingAndComingSoonListTheFilmsAndATapOpensOne() {
        MainActivity main = logIn();
        RecyclerView nowShowing = list(main, RepertoireFragment.class);
        RecyclerView soon = list(main, SoonFragment.class);
        // Now showing must have three films. Coming soon only has to be non-empty, because its one
        // film repeats for each day it shows.
        waitFor("both lists", () -> nowShowing.getAdapter().getItemCount() == 3 && soon.getAdapter().getItemCount() > 0);

        assertEquals(Arrays.asList("The Long Night", "Paper Boats", "Red Horizon"), titles(nowShowing));
        // The coming film once under each day it shows.
        assertEquals(Collections.singleton("Northern Lights"), new HashSet<>(titles(soon)));
        // item binds position 0 afresh, so the date header is checked as bound, whatever the
        // layout shows.
        assertEquals(View.VISIBLE, item(soon, 0).findViewById(R.id.tvDate).getVisibility());

        // The first laid-out row is The Long Night.
        nowShowing.getChildAt(0).performClick();
        RepertoirePreviewFragment preview = (RepertoirePreviewFragment) waitForScreen(main, RepertoirePreviewFragment.class);
        TextView title = preview.getView().findViewById(R.id.tvEventTitle);
        waitFor("the film's title", () -> title.getText().toString().equals("The Long Night"));
        // A film opened from home keeps Home lit.
        assertEquals(HOME, lit(main));
    }

    @Test
    public void searchingByTitleFiltersBothListsAndEmptyingItListsAllAgain() {
        MainActivity main = logIn();
        RecyclerView nowShowing = list(main, RepertoireFragment.class);
        RecyclerView soon = list(main, SoonFragment.class);
        waitFor("the lists", () -> nowShowing.getAdapter().getItemCount() == 3 && soon.getAdapter().getItemCount() > 0);
        // The SearchView is the action view of the toolbar's search item.
        SearchView search = (SearchView) main.getToolbar().getMenu().findItem(R.id.search_menu).getActionView();

        // setIconified(false) opens the search field; submit=true on setQuery sends the query.
        search.setIconified(false);
        search.setQuery("red", true);
        // "red" leaves only Red Horizon now showing and no coming film, so the empty-list text
        // must appear.
        waitFor("the search's answers", () -> titles(nowShowing).equals(Arrays.asList("Red Horizon")) && soon.getAdapter().getItemCount() == 0);
        View soonEmpty = ((View) soon.getParent()).findViewById(R.id.tvEmptyList);
        waitFor("the empty coming-soon list's text", () -> soonEmpty.getVisibility() == View.VISIBLE);

        // Emptying the query without submit still lists every film again.
        search.setQuery("", false);
        waitFor("every film again", () -> nowShowing.getAdapter().getItemCount() == 3 && soon.getAdapter().getItemCount() > 0);
        // Gson leaves null fields out by default, so a null from searchParam here means
        // event_title is no longer set.
        assertNull(searchParam("event_title"));
    }

    @Test
    public void theListAsksForTheNextPageAtItsEndUntilAShortPage() throws IOException {
        // 25 films now showing: a page of AppData.EVENTS_PER_PAGE (20) and one of 5.
        restartServer(seed -> {
            JsonArray films = seed.getAsJsonArray("repertoire");
            for (int i = 1; i <= 22; i++) {
                // deepCopy keeps each copy apart from the original and from the others, since its
                // id and title are then changed.
                JsonObject copy = films.get(0).getAsJsonObject().deepCopy();
                copy.addProperty("repertoire_id", String.valueOf(200 + i));
                copy.getAsJsonArray("repertoire_lang_collection").get(0).getAsJsonObject().addProperty("event_title", "Film " + i);
                films.add(copy);
            }
        });
        MainActivity main = logIn();
        RecyclerView nowShowing = list(main, RepertoireFragment.class);
        waitFor("the first page", () -> nowShowing.getAdapter().getItemCount() == AppData.EVENTS_PER_PAGE);
        // The first request asks for page 1 with per_page equal to EVENTS_PER_PAGE.
        assertEquals("1", searchParam("page"));
        assertEquals(String.valueOf(AppData.EVENTS_PER_PAGE), searchParam("per_page"));

        // Scrolling to index 19, the last row of page 1, makes the list ask for page 2: 20 + 5 =
        // 25 rows.
        nowShowing.scrollToPosition(AppData.EVENTS_PER_PAGE - 1);
        waitFor("the second page", () -> nowShowing.getAdapter().getItemCount() == 25);
        assertEquals("2", searchParam("page"));
        // Index 24 is the last added copy, Film 22.
        assertEquals("Film 22", titles(nowShowing).get(24));

        // A short page was the last one: the end of the list asks no more.
        nowShowing.scrollToPosition(24);
        shown(main);
        nowShowing.scrollBy(0, 50);
        shown(main);
        assertEquals("2", searchParam("page"));
    }

    @Test
    public void theFoodAndDrinkTabShowsOnlyWhereTheLocationHasConcessions() {
        MainActivity main = logIn();
        TabLayout tabs = shown(main).getView().findViewById(R.id.tablayout);
        // Before any pick home has two tabs; Downtown, which has concessions, adds food and drink
        // as the third.
        assertEquals("no location picked", 2, tabs.getTabCount());

        pick(openLocationPicker(main), RIVERSIDE);
        assertEquals(2, tabs.getTabCount());
        pick(openLocationPicker(main), DOWNTOWN);
        assertEquals(3, tabs.getTabCount());
        assertEquals(main.getString(R.string.food_and_drink), tabs.getTabAt(2).getText().toString());

        // Riverside picked on another screen: home comes back without the tab.
        main.findViewById(R.id.location_menu).performClick();
        waitForScreen(main, LocationFragment.class);
        pick(openLocationPicker(main), RIVERSIDE);
        main.onBackPressed();
        // The tab layout is looked up again from the home shown after back instead of reusing the
        // earlier tabs.
        TabLayout tabsAgain = waitForScreen(main, HomeFragmentContainer.class).getView().findViewById(R.id.tablayout);
        assertEquals(2, tabsAgain.getTabCount());
    }

    @Test
    public void switchingFromDowntownToRiversideOnHomeDropsTheFoodAndDrinkPage() {
        MainActivity main = logIn();
        pick(openLocationPicker(main), DOWNTOWN);
        // The location broadcast still reaches the food and drink page removed at the pick.
        pick(openLocationPicker(main), RIVERSIDE);
        // The test passes when, after this pick, the title reads Riverside and home has two tabs.
        shown(main);
        assertEquals(RIVERSIDE, main.tvTitle.getText().toString());
        assertEquals(2, ((TabLayout) shown(main).getView().findViewById(R.id.tablayout)).getTabCount());
    }

    // ---- pushes

    @Test
    public void aPushOfEachKindOpensItsScreen() {
        MainActivity main = logIn();

        // The movie push with id 102 and the event push with id 103 both open a film preview under
        // Home.
        pushAndOk(main, push("movie", 102, null));
        assertScreen(main, RepertoirePreviewFragment.class, HOME);
        pushAndOk(main, push("event", 103, null));
        assertScreen(main, RepertoirePreviewFragment.class, HOME);
        // Back shows the film opened first again, not the one opened over it.
        main.onBackPressed();
        // Back leaves the second preview; the wait lasts until the first preview's view is back
        // and shows a title.
        waitFor("the first film", () -> shown(main).getView() != null && !text(shown(main), R.id.tvEventTitle).isEmpty());
        // Paper Boats is the film the movie push with id 102 opened.
        assertEquals("Paper Boats", text(shown(main), R.id.tvEventTitle));
        // The gift push with id 2 opens Gifts; the profile and account pushes open Account.
        pushAndOk(main, push("gift", 2, null));
        assertScreen(main, GiftFragment.class, GIFTS);
        pushAndOk(main, push("profile", 0, null));
        assertScreen(main, AccountFragment.class, ACCOUNT);
        // Home is tapped first, so the account push is seen to move away from home.
        tap(main, R.id.home_menu_item_btn);
        pushAndOk(main, push("account", 0, null));
        assertScreen(main, AccountFragment.class, ACCOUNT);

        // A url push starts an ACTION_VIEW intent whose data is the push's next_url.
        pushAndOk(main, push("url", 0, AppData.URL_ROOT + "page/home"));
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(AppData.URL_ROOT + "page/home", view.getDataString());

        // A plain message only shows; Close leaves the screen as it was.
        receive(push("general", 0, null));
        assertEquals("msg general", dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogSecondBtn).performClick();
        assertScreen(main, AccountFragment.class, ACCOUNT);
    }

    @Test
    public void aPointsPushRefreshesThePointsWithoutADialog() {
        // A one-element array lets the anonymous receiver change the count.
        int[] refreshes = new int[1];
        // The receiver is registered before logIn, so home's first points refresh counts as 1.
        IntensifyApp.getInstance().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshes[0]++;
            }
        }, new IntentFilter(AppData.BROADCAST_KEY_REFRESH_POINTS_LISTENER));
        logIn();
        waitFor("home's own profile refresh", () -> refreshes[0] == 1);
        Dialog before = ShadowDialog.getLatestDialog();
        Map<String, String> share = Map.of("action", "share", "id", "101");
        // Sharing film 101 straight through the API raises demo's points on the server from 450 to
        // 460.
        call(ApiController.getInstance()::performUserAction, share); // the server now holds 460 points
        // The stored user still holds 450, so 460 can only arrive through the push below.
        assertEquals("450", StorageManager.getInstance().getUserData().getPoints());

        receive(push("points", 0, null));
        waitFor("the new points", () -> "460".equals(StorageManager.getInstance().getUserData().getPoints()));
        // The latest dialog is the one from before, so the points push showed none.
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    /**
     * Demo turns on the Beacons switch in Edit profile at Downtown. The test plays the device: a known beacon
     * comes in range, its message shows and OK earns the beacon points; its "once" message does not show
     * again, and an unknown beacon shows nothing.
     */
    @Test
    public void aKnownBeaconInRangeShowsItsMessageOnceAndOkEarnsItsPoints() throws Exception {
        MainActivity main = logIn();
        // Downtown is picked first, since the beacon's message is Downtown's.
        pick(openLocationPicker(main), DOWNTOWN);
        tap(main, R.id.profile_menu_item_btn);
        waitForScreen(main, AccountFragment.class).getView().findViewById(R.id.btnProfileSettings).performClick();
        // llCheckBoxes holds rows, each a LinearLayout of toggles; the loop clicks every toggle
        // whose text is the beacons string.
        LinearLayout rows = waitForScreen(main, EditAccountFragment.class).getView().findViewById(R.id.llCheckBoxes);
        waitFor("the Beacons switch", () -> rows.getChildCount() > 0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            for (int j = 0; j < ((LinearLayout) rows.getChildAt(i)).getChildCount(); j++) {
                TextView toggle = (TextView) ((LinearLayout) rows.getChildAt(i)).getChildAt(j);
                if (main.getString(R.string.beacons).equals(toggle.getText().toString())) {
                    toggle.performClick();
                }
            }
        }
        // Reflection reads the private beaconManager field of the BeaconsManager singleton; if
        // that field is renamed, getDeclaredField throws NoSuchFieldException.
        Field field = BeaconsManager.class.getDeclaredField("beaconManager");
        field.setAccessible(true);
        BeaconManager device = (BeaconManager) field.get(BeaconsManager.getInstance());
        // The UUID together with the numbers 1 and 1 must match a beacon that the seed knows.
        Beacon known = new Beacon(UUID.fromString("5f1c2a9e-7d3b-4c1e-9a2f-1e2d3c4b5a60"), 1, 1);

        device.beaconInRange(known);
        // dialogText stays null until a dialog shows.
        waitFor("the beacon's message", () -> dialogText() != null);
        assertEquals("Welcome to Intensify Downtown: show this message at the bar for a free refill.", dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogFirstBtn).performClick();
        waitForCalls();
        // Demo starts with 450 points, so 465 on the server means OK earned the beacon's 15.
        assertEquals("465", ((LoginResponse) call(ApiController.getInstance()::getUserProfile, null)).getUser_data().getPoints());

        // The same beacon again must not show its once-only message; the second beacon differs
        // only in its last number and is unknown to the seed.
        device.beaconInRange(known);
        device.beaconInRange(new Beacon(known.getProximityUUID(), 1, 9));
        waitForCalls();
        // Neither beacon left a dialog showing.
        assertNull(dialogText());
    }

    @Test
    public void aGuestIsRefusedGiftProfileAndAccountPushes() {
        MainActivity main = skipLogin();
        for (String type : new String[]{"gift", "profile", "account"}) {
            // For a guest, OK on each push's dialog leads to not_logged_in instead of the target;
            // the type is the assertion message.
            pushAndOk(main, push(type, 1, null));
            assertEquals(type, main.getString(R.string.not_logged_in), dialogText());
            ShadowDialog.getLatestDialog().findViewById(R.id.dialogSecondBtn).performClick();
            assertScreen(main, HomeFragmentContainer.class, HOME);
        }
    }

    @Test
    public void aProfilePushOpensEditProfileWhereThePurchaseHistoryIsOff() throws IOException {
        // purchase_history "0" in app params "0" turns purchase history off.
        restartServer(seed -> seed.getAsJsonObject("app_params").getAsJsonObject("0").addProperty("purchase_history", "0"));
        MainActivity main = logIn();
        pushAndOk(main, push("profile", 0, null));
        // With purchase history off, a profile push lands on EditAccountFragment rather than
        // AccountFragment.
        assertEquals(EditAccountFragment.class, waitForScreen(main, EditAccountFragment.class).getClass());
    }

    /** With no screen of the app shown (demo logged in on an earlier start), a push is a notification that opens the app. */
    @Test
    public void aGiftPushWhileTheAppIsClosedIsANotificationThatOpensTheOffer() {
        // The login body is {"intensify": {"username", "password"}}. It is sent straight through
        // ApiController, so no activity starts.
        JsonObject own = new JsonObject();
        own.addProperty("username", USER);
        own.addProperty("password", PASSWORD);
        JsonObject login = new JsonObject();
        login.add("intensify", own);
        LoginResponse loggedIn = call(ApiController.getInstance()::loginUser, login);
        // storeLoginData keeps the session as a normal login would, with the intensify login type
        // and the credentials.
        LoginActivityPresenter.storeLoginData(loggedIn.getUser_data(), PostParams.LOGIN_TYPE.INTENSIFY_LOGIN, USER, PASSWORD);
        receive(push("gift", 2, null));

        NotificationManager notifications = (NotificationManager) IntensifyApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // With no activity on screen, the push becomes the first notification, and its text is the
        // push's message.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("msg gift", shadowOf(notification).getContentText());
        // The notification's content intent starts SplashActivity.
        Intent launch = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        // Building SplashActivity with that intent and running setup leads to MainActivity, where
        // the push's dialog then shows.
        MainActivity main = next(Robolectric.buildActivity(SplashActivity.class, launch).setup().get());

        assertEquals("msg gift", dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogFirstBtn).performClick();
        // OK opens offer 2, Student night, under the lit Gifts tab.
        assertGiftOpened(main, "Student night");
    }

    // ---- Gifts, Info, location

    @Test
    public void theGiftsTabListsTheLocationsOffersAndOpensOne() {
        MainActivity main = logIn();
        pick(openLocationPicker(main), DOWNTOWN);
        tap(main, R.id.gifts_menu_item_btn);
        View gifts = waitForScreen(main, GiftFragment.class).getView();
        LinearLayout holder = gifts.findViewById(R.id.gifts_holder);
        // Downtown has two offers. The details pane stays hidden until one is tapped.
        waitFor("the offers", () -> holder.getChildCount() == 2);
        assertEquals("Half-price Tuesdays", ((TextView) holder.getChildAt(0).findViewById(R.id.tvGiftTitle)).getText().toString());
        assertEquals(View.GONE, gifts.findViewById(R.id.giftDetailsLayout).getVisibility());

        // The second row is Student night.
        holder.getChildAt(1).performClick();
        assertGiftOpened(main, "Student night");
    }

    @Test
    public void theInfoTabShowsTheSelectedLocationsTexts() {
        MainActivity main = logIn();
        pick(openLocationPicker(main), RIVERSIDE);
        waitFor("Riverside's texts", () -> Utility.getAppParamsText("smart_about").startsWith(RIVERSIDE));

        tap(main, R.id.settings_menu_item_btn);
        View info = waitForScreen(main, InfoFragment.class).getView();
        // After the Riverside pick the Info tab shows Riverside's about text, the terms text and
        // the privacy section.
        assertEquals("Intensify Riverside: two halls by the river. No snack bar.", text(info, R.id.tvAbout));
        assertEquals("Tickets are valid only for the show, seat and date printed on them.", text(info, R.id.tvTerms));
        assertEquals(View.VISIBLE, info.findViewById(R.id.privacyLayout).getVisibility());
    }

    @Test
    public void anInfoTextThatIsMissingHidesItsSection() throws IOException {
        // Removing help_spend_points from texts "0" hides only the spend-points section; earn
        // points stays.
        restartServer(seed -> seed.getAsJsonObject("texts").getAsJsonObject("0").remove("help_spend_points"));
        MainActivity main = logIn();
        tap(main, R.id.settings_menu_item_btn);
        View info = waitForScreen(main, InfoFragment.class).getView();
        assertEquals(View.GONE, info.findViewById(R.id.spendPointsLayout).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.earnPointsLayout).getVisibility());
    }

    @Test
    public void theLocationScreenShowsTheSelectedLocationAndReloadsForAnother() {
        MainActivity main = logIn();
        pick(openLocationPicker(main), DOWNTOWN);
        main.findViewById(R.id.location_menu).performClick();
        View location = waitForScreen(main, LocationFragment.class).getView();
        // The location screen shows Downtown's name, address, phone and website.
        waitFor("Downtown's details", () -> text(location, R.id.lc_name).equals(DOWNTOWN));
        assertEquals("120 Main Street", text(location, R.id.lc_address));
        assertEquals("+1 555 0100", text(location, R.id.lc_phone));
        assertEquals(AppData.URL_ROOT + "page/downtown", text(location, R.id.lc_website));

        // A pick while the location screen is shown reloads it in place and also changes the
        // title.
        pick(openLocationPicker(main), RIVERSIDE);
        waitFor("Riverside's details", () -> text(location, R.id.lc_name).equals(RIVERSIDE));
        assertEquals("5 River Road", text(location, R.id.lc_address));
        assertEquals("+1 555 0200", text(location, R.id.lc_phone));
        assertEquals(RIVERSIDE, main.tvTitle.getText().toString());
    }

    // ---- helpers

    private static void idle() {
        // Runs all tasks queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(MainActivity main, int id) {
        // shown is called after the click so the work the click posted runs before anything is
        // checked.
        main.findViewById(id).performClick();
        shown(main);
    }

    private static MainActivity.BOTTOM_MENU lit(MainActivity main) {
        for (Map.Entry<MainActivity.BOTTOM_MENU, Button> tab : main.buttons.entrySet()) {
            // The lit tab is the button whose text color equals main_color; lit returns null when
            // none matches.
            if (tab.getValue().getCurrentTextColor() == main.getColor(R.color.main_color)) {
                return tab.getKey();
            }
        }
        return null;
    }

    private static void assertScreen(MainActivity main, Class<? extends Fragment> screen, MainActivity.BOTTOM_MENU tab) {
        // Waits for the screen first, so a wrong screen fails in waitFor, and only then is the lit
        // tab compared.
        assertEquals(screen, waitForScreen(main, screen).getClass());
        assertEquals(tab, lit(main));
    }

    private static Fragment waitForScreen(MainActivity main, Class<? extends Fragment> screen) {
        // The class must match exactly and the view must exist, so a screen still being created is
        // not taken.
        waitFor(screen.getSimpleName(), () -> shown(main) != null && shown(main).getClass() == screen && shown(main).getView() != null);
        return shown(main);
    }

    private static String dialogText() {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // idle first lets a dialog posted by the last action appear. The result is null when no
        // dialog exists or the latest one is dismissed.
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.dialogText)).getText().toString() : null;
    }

    /** An FCM message with a PushNotification's fields (message_type as FCM keeps it, apart from the data). */
    private static RemoteMessage push(String type, int id, String url) {
        // The message text is "msg " + type, so tests can predict it, for example "msg gift".
        // message_id is always "7" and id is the number as a string.
        Bundle data = new Bundle();
        data.putString("message_type", type);
        data.putString("message", "msg " + type);
        data.putString("message_id", "7");
        data.putString("id", String.valueOf(id));
        // next_url is null for every type except url.
        data.putString("next_url", url);
        return new RemoteMessage(data);
    }

    /** The test plays the FCM host: it hands the message to the app's messaging service. */
    private static void receive(RemoteMessage push) {
        // Each call builds a new service: setupService creates it and runs its onCreate before the
        // message is handed in.
        Robolectric.setupService(PushMessagingService.class).onMessageReceived(push);
    }

    /** A push arrives through the messaging service; the user taps OK on its dialog. */
    private static void pushAndOk(MainActivity main, RemoteMessage push) {
        receive(push);
        // shown before and after the OK lets the dialog appear and the screen it opens settle.
        shown(main);
        // The dialog must show the push's own message before OK is tapped.
        assertEquals(push.getData().get("message"), dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogFirstBtn).performClick();
        shown(main);
    }

    private static Dialog openLocationPicker(MainActivity main) {
        shown(main);
        // performClick returns true only when the title has a click listener, which is the picker.
        assertTrue(main.title_layout.performClick());
        shown(main);
        return ShadowDialog.getLatestDialog();
    }

    private static void pick(Dialog picker, String name) {
        RecyclerView locations = picker.findViewById(R.id.locations_list);
        // Only rows that are laid out are searched. Every row whose name matches is clicked, and
        // idle then runs the pick's work.
        for (int i = 0; i < locations.getChildCount(); i++) {
            if (name.equals(text(locations.getChildAt(i), R.id.location_name))) {
                locations.getChildAt(i).performClick();
            }
        }
        idle();
    }

    private static void assertGiftOpened(MainActivity main, String title) {
        View gifts = waitForScreen(main, GiftFragment.class).getView();
        waitFor("the offer's details", () -> gifts.findViewById(R.id.giftDetailsLayout).getVisibility() == View.VISIBLE);
        assertEquals(title, text(gifts, R.id.tvGiftDetailsTitle));
        assertEquals(GIFTS, lit(main));
    }

    /** The list of a home page (now showing or coming soon). */
    private static RecyclerView list(MainActivity main, Class<? extends Fragment> page) {
        // Waits for home first, then polls its child fragments until the wanted page has a view,
        // and keeps that page's list.
        Fragment home = waitForScreen(main, HomeFragmentContainer.class);
        RecyclerView[] list = new RecyclerView[1];
        waitFor(page.getSimpleName(), () -> {
            for (Fragment f : home.getChildFragmentManager().getFragments()) {
                if (f.getClass() == page && f.getView() != null) {
                    list[0] = f.getView().findViewById(R.id.repertoire_list);
                }
            }
            return list[0] != null;
        });
        return list[0];
    }

    /** An item of the list as the user sees it when scrolled to it. */
    @SuppressWarnings("unchecked")
    private static View item(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // The holder is created and bound by the adapter outside the list, so positions that are
        // not laid out can be read too.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Counts through the adapter, not the children, so rows off screen are included.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(text(item(list, i), R.id.tvTitle));
        }
        return titles;
    }

    /** A field of the search params the lists were last asked with, or null. */
    private static String searchParam(String name) {
        // Gson turns the cached params object into a JsonObject. A field Gson left out gives null,
        // and any other field is read as a string.
        JsonObject params = new Gson().toJsonTree(LocalCacheData.getInstance().getSearchParams()).getAsJsonObject();
        return params.has(name) ? params.get(name).getAsString() : null;
    }
}
