/*
 * Hosts the app's main screen: a toolbar whose title shows the selected location, a fragment
 * container driven by FragmentSetter, and a four-tab bottom menu. onCreate binds the views and
 * registers broadcast receivers. It then opens the home or account screens, depending on a cached
 * language-change flag. Push and beacon notifications that arrive in the launch intent are re-sent
 * by onResume as a broadcast, which NotificationReceivedReceiver turns into dialogs and
 * navigation. Tab taps, back presses and the cancel-purchase dialog all keep FragmentSetter's
 * active-fragment tag and the bottom-menu highlight in step with each other. onDestroy undoes the
 * receiver registrations and stops the beacon services.
 */
package com.mitevel.intensify.activity.main;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.estimote.coresdk.common.requirements.SystemRequirementsChecker;
import com.google.android.material.appbar.AppBarLayout;
import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.activity.base.RootActivity;
import com.mitevel.intensify.activity.splash.SplashActivity;
import com.mitevel.intensify.beacons.BeaconNotificationPush;
import com.mitevel.intensify.beacons.BeaconsManager;
import com.mitevel.intensify.cache.LocalCacheData;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.fragments.account.AccountFragment;
import com.mitevel.intensify.fragments.account.editAccount.EditAccountFragment;
import com.mitevel.intensify.fragments.account.ordersHistory.OrderHistoryFragment;
import com.mitevel.intensify.fragments.account.winningHistory.WinningHistoryFragment;
import com.mitevel.intensify.fragments.base.RootFragment;
import com.mitevel.intensify.fragments.booking.BookingFragment;
import com.mitevel.intensify.fragments.booking.WebBookingFragment;
import com.mitevel.intensify.fragments.concessions.ConcessionsFragment;
import com.mitevel.intensify.fragments.gift.GiftFragment;
import com.mitevel.intensify.fragments.handler.FragmentSetter;
import com.mitevel.intensify.fragments.home.HomeFragmentContainer;
import com.mitevel.intensify.fragments.payment.MercuryWebviewFragment;
import com.mitevel.intensify.fragments.payment.MsuWebviewFragment;
import com.mitevel.intensify.fragments.payment.PaymentFragment;
import com.mitevel.intensify.fragments.payment.PaymentFragmentPresenter;
import com.mitevel.intensify.fragments.repertoire.RepertoireFragment;
import com.mitevel.intensify.fragments.repertoire.preview.RepertoirePreviewFragment;
import com.mitevel.intensify.fragments.settings.InfoFragment;
import com.mitevel.intensify.fragments.soon.SoonFragment;
import com.mitevel.intensify.interfaces.IOnBackPressed;
import com.mitevel.intensify.interfaces.OnClickMenuButtonCallback;
import com.mitevel.intensify.managers.ActionBarManager;
import com.mitevel.intensify.managers.CommonActionsManager;
import com.mitevel.intensify.managers.DialogManager;
import com.mitevel.intensify.managers.PublishUserActionManager;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.appParameters.AppParamsRequest;
import com.mitevel.intensify.model.notification.PushNotification;
import com.mitevel.intensify.utils.LogUtil;
import com.mitevel.intensify.utils.Utility;

import java.util.EnumMap;
import java.util.Map;

/**
 * Implements View.OnClickListener for the four bottom-menu buttons. Implements
 * OnClickMenuButtonCallback so that fragments can move the tab highlight through setMenuButton.
 */
public class MainActivity extends RootActivity implements View.OnClickListener, OnClickMenuButtonCallback {

    /**
     * Used as the tag for every LogUtil entry written by this activity.
     */
    public static final String TAG = "MainActivity";
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.content)
    RelativeLayout content;
    @BindView(R.id.title)
    TextView tvTitle;
    @BindView(R.id.title_layout)
    RelativeLayout title_layout;
    @BindView(R.id.home_menu_item_btn)
    Button home_menu_item_btn;
    @BindView(R.id.profile_menu_item_btn)
    Button profile_menu_item_btn;
    @BindView(R.id.gifts_menu_item_btn)
    Button gifts_menu_item_btn;
    @BindView(R.id.settings_menu_item_btn)
    Button settings_menu_item_btn;
    @BindView(R.id.appBarLayout)
    AppBarLayout appBarLayout;

    /**
     * Created and registered in onCreate, and unregistered in onDestroy. They stay null when
     * onCreate leaves early for a restored instance.
     */
    private NotificationReceivedReceiver notificationReceivedReceiver;
    private LogoutUserReceiver logoutUserReceiver;

    /**
     * Keys of the buttons map; setBottomMenuButtons highlights the button for one of these values.
     */
    public enum BOTTOM_MENU {HOME, ACCOUNT, GIFTS, INFO}
    /**
     * An EnumMap iterates in the enum's declaration order. onCreate fills it with the four bound
     * buttons before the first highlight call.
     */
    Map<BOTTOM_MENU, Button> buttons = new EnumMap<>(BOTTOM_MENU.class);
    /**
     * Returned by IntensifyApp.checkThemeActivated and read by setToolbarColor to choose the title
     * text colour.
     */
    public enum THEME {LIGHT, DARK}
    /**
     * The last toolbar mode of this instance; a new one starts opaque, as its layout does.
     * setToolbarColor compares against it to decide whether the full layout switch is needed.
     */
    public boolean isTransparentToolbar;

    /**
     * Builds the screen only on a fresh start. A restored instance is replaced by a new task that
     * starts at the splash screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With saved state, the activity starts SplashActivity in a cleared new task and returns
        // before setContentView. No views are bound and no receivers are registered in that case,
        // which is why onDestroy null-checks each receiver.
        if (savedInstanceState != null) {
            Intent i = new Intent(this, SplashActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
            return;
        }

        // getInstance is called with this activity before the static clearStack, so the fragment
        // setter is tied to the new activity before its stack is cleared.
        FragmentSetter.getInstance(MainActivity.this);
        FragmentSetter.clearStack();

        setContentView(R.layout.activity_main);

        // Must follow setContentView, because ButterKnife looks up each @BindView id in the
        // inflated layout. Earlier, every bound field would stay null.
        ButterKnife.bind(this);

        startBeaconServices();

        // Each receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts from other apps
        // are not delivered to it. The four actions are sent within this app, for example by
        // onResume and the location dialog.
        connectivityLostReceiver = new ConnectivityLostReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.retrieversoftware.orionNoInternetNetListenerInFrag");
        ContextCompat.registerReceiver(this, connectivityLostReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        notificationReceivedReceiver = new NotificationReceivedReceiver();
        IntentFilter notificationReceivedFilter = new IntentFilter();
        notificationReceivedFilter.addAction("broadcastNotReceived");
        ContextCompat.registerReceiver(this, notificationReceivedReceiver, notificationReceivedFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        logoutUserReceiver = new LogoutUserReceiver();
        IntentFilter logoutUserFilter = new IntentFilter();
        logoutUserFilter.addAction("broadcastLogoutUserReceiver");
        ContextCompat.registerReceiver(this, logoutUserReceiver, logoutUserFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        reviewReceiver = new ReviewReceiver();
        IntentFilter reviewFilter = new IntentFilter();
        reviewFilter.addAction("broadcastInAppReviewReceiver");
        ContextCompat.registerReceiver(this, reviewReceiver, reviewFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // The map must be filled before setBottomMenuButtons runs below. With an empty map, the
        // highlight loop would change nothing.
        buttons.put(BOTTOM_MENU.HOME, home_menu_item_btn);
        buttons.put(BOTTOM_MENU.ACCOUNT, profile_menu_item_btn);
        buttons.put(BOTTOM_MENU.GIFTS, gifts_menu_item_btn);
        buttons.put(BOTTOM_MENU.INFO, settings_menu_item_btn);

        setSupportActionBar(toolbar);

        // Runs after the buttons are bound and the toolbar is set as the support action bar,
        // because setLayout wires click listeners on both.
        setLayout();

        // On a normal start the home tab is highlighted and the home container is opened. After a
        // language change, the account tab opens with the edit-profile screen on top. The flag is
        // then reset, so the next start goes to home again.
        if (!LocalCacheData.getInstance().isLanguageChanged()) {

            setBottomMenuButtons(BOTTOM_MENU.HOME);

            FragmentSetter.getInstance(MainActivity.this).setHomeFragmentContainer(false);

        } else {

            setBottomMenuButtons(BOTTOM_MENU.ACCOUNT);

            FragmentSetter.getInstance(MainActivity.this).setAccountFragment();

            FragmentSetter.getInstance(MainActivity.this).setEditProfileFragment();

            LocalCacheData.getInstance().setLanguageChanged(false);

        }

        ActionBarManager.getInstance(MainActivity.this).hideTitle();

        Utility.activateReviewInfo(MainActivity.this);

    }

    /**
     * Stores the new intent so that the next onResume reads its extras. Without setIntent,
     * getIntent would keep returning the intent that first started the activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {
            setIntent(intent);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-sends any push or beacon payload from the intent as a "broadcastNotReceived"
        // broadcast for NotificationReceivedReceiver. When both extras are present, only the push
        // is forwarded. When neither is, the broadcast is still sent, and the receiver ignores it
        // because both extras are null.
        Intent intent = getIntent();
        if (intent != null) {

            PushNotification pushArrived = (PushNotification) intent.getSerializableExtra(AppData.INTENT_EXTRA.BODY.value());
            BeaconNotificationPush beaconNotificationArrived = intent.getParcelableExtra(AppData.INTENT_EXTRA.BEACON.value());

            Intent in = new Intent().setAction("broadcastNotReceived");
            if(pushArrived != null) {
                in.putExtra(AppData.INTENT_EXTRA.BODY.value(), pushArrived);
            }
            else if(beaconNotificationArrived != null) {
                in.putExtra(AppData.INTENT_EXTRA.BEACON.value(), beaconNotificationArrived);
            }

            IntensifyApp.getInstance().sendBroadcast(in);

            // Clearing the intent stops the same notification from being handled again on the next
            // resume.
            setIntent(null);

        }

        invalidateOptionsMenu(); // Creates call to onPrepareOptionsMenu()

    }

    /**
     * Starts the beacon services only when beacon notifications are switched on. The requirement
     * check may first show its default dialogs. onDestroy stops the services in either case.
     */
    private void startBeaconServices() {

        if(BeaconsManager.getInstance().areBeaconsNotificationsTurnedOn()) {

            SystemRequirementsChecker.checkWithDefaultDialogs(this);

            BeaconsManager.getInstance().startEstimoteBeaconsServices(MainActivity.this);

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Wires the bottom-menu listeners and sets the initial toolbar title from the number of known
     * locations. Any exception is logged, and the remaining setup steps after the failing one are
     * skipped.
     */
    private void setLayout() {

        try {

            home_menu_item_btn.setOnClickListener(this);
            profile_menu_item_btn.setOnClickListener(this);

            // The gifts tab is hidden, and gets no listener, when the GIVE_AWAYS parameter holds
            // any value other than "1". For example, "0" hides it, while a missing value (null) or
            // "1" keeps it visible and clickable.
            String value = LocalCacheData.getInstance().getAppParamValueByCode(AppData.APP_PARAM_NAMES.GIVE_AWAYS.value());
            if(value != null && !value.equals("1")) {
                gifts_menu_item_btn.setVisibility(View.GONE);
            }
            else {
                gifts_menu_item_btn.setOnClickListener(this);
            }

            settings_menu_item_btn.setOnClickListener(this);

            // The toolbar's navigation arrow goes through onBackPressed, so it follows the same
            // back-stack and tab-sync logic as the system back key.
            toolbar.setNavigationOnClickListener(view -> onBackPressed());

            // A null or empty location list shows the app name with no picker arrow. Exactly one
            // location is stored as the selected one. With several locations, the stored
            // selection's name is shown, or the app name if nothing is selected yet.
            // setTitleToolbar adds the arrow only in that last case.
            if(LocalCacheData.getInstance().getAppParamsCollection().getLocations() == null || LocalCacheData.getInstance().getAppParamsCollection().getLocations().isEmpty()) {

                setTitleToolbar(getString(R.string.app_name), false);

            }
            else if(LocalCacheData.getInstance().getAppParamsCollection().getLocations().size() == 1) {

                //If there is only one location that always is selectedLocation
                StorageManager.getInstance().saveSelectedLocation(LocalCacheData.getInstance().getAppParamsCollection().getLocations().get(0));

                setTitleToolbar(StorageManager.getInstance().getSelectedLocation() != null ? StorageManager.getInstance().getSelectedLocation().getLocation_name() : getString(R.string.app_name), true);

            }
            else {

                setTitleToolbar(StorageManager.getInstance().getSelectedLocation() != null ? StorageManager.getInstance().getSelectedLocation().getLocation_name() : getString(R.string.app_name), true);

            }

        } catch (Exception ex) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "setLayout ", ex);
        }

    }

    /**
     * Sets the toolbar title text and decides whether the title opens the location picker.
     * isArrowShow only has an effect when more than one location is known. A null txt shows the
     * stored selected location's name, or the app name when that name is null.
     */
    public void setTitleToolbar(String txt, boolean isArrowShow) {

        // The text is posted to the main looper 20 ms later, while the arrow and click listener
        // below change at once. A direct tvTitle.setText made within that window is therefore
        // overwritten.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if(txt != null) {
                    tvTitle.setText(txt);
                }
                else {
                    String location_name = StorageManager.getInstance().getSelectedLocation().getLocation_name();
                    tvTitle.setText(location_name != null ? location_name : getString(R.string.app_name));
                }
            }
        }, 20);

        // With more than one location, a true isArrowShow puts the arrow at the end of the title
        // and makes the whole title layout open the location dialog. A false isArrowShow removes
        // both. The drawable arguments are in left, top, right, bottom order.
        if(LocalCacheData.getInstance().getAppParamsCollection() != null && LocalCacheData.getInstance().getAppParamsCollection().getLocations() != null && LocalCacheData.getInstance().getAppParamsCollection().getLocations().size() > 1) {

            //Show selectedLocation arrow only if isArrowShow is true
            if(isArrowShow) {

                tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down, 0);
                title_layout.setOnClickListener(view -> showSelectLocationDialog());

            }
            else {

                tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                title_layout.setOnClickListener(null);

            }

        }
        else {

            // With exactly one location, it is re-saved as the selected one on every call. With
            // none, or a null list, only the arrow and listener are cleared.
            if(LocalCacheData.getInstance().getAppParamsCollection() != null && LocalCacheData.getInstance().getAppParamsCollection().getLocations() != null && !LocalCacheData.getInstance().getAppParamsCollection().getLocations().isEmpty()) {

                //If there is only one location that always is selectedLocation
                StorageManager.getInstance().saveSelectedLocation(LocalCacheData.getInstance().getAppParamsCollection().getLocations().get(0));

            }

            tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            title_layout.setOnClickListener(null);

        }

    }

    /**
     * title_layout is null until ButterKnife binds it, and it stays null when onCreate returned
     * early, so this call does nothing then.
     */
    public void hideShowTitleToolbar(boolean isShow) {

        if(title_layout != null) {

            title_layout.setVisibility(isShow ? View.VISIBLE : View.GONE);

        }

    }

    /**
     * Shows a dialog that cannot be cancelled by back or an outside tap. It closes only through
     * the close icon or by picking a location. Errors while building it are logged, and no dialog
     * is shown.
     */
    private void showSelectLocationDialog() {

        try {

            Dialog selectLocationDialog = new Dialog(this);
            selectLocationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            selectLocationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            selectLocationDialog.setCanceledOnTouchOutside(false);
            selectLocationDialog.setCancelable(false);
            selectLocationDialog.setContentView(R.layout.dialog_select_location);

            ImageView closeImg = selectLocationDialog.findViewById(R.id.closeImg);

            RecyclerView locationsRecyclerView = selectLocationDialog.findViewById(R.id.locations_list);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(MainActivity.this, LinearLayoutManager.VERTICAL, false);
            locationsRecyclerView.setHasFixedSize(true);
            locationsRecyclerView.setLayoutManager(mLayoutManager);
            // The adapter lists location names. The click callback maps the chosen name back to a
            // location through findLocationByName before saving it.
            SelectLocationListAdapter locationListAdapter = new SelectLocationListAdapter(LocalCacheData.getInstance().getLocationsForAdapter(), MainActivity.this, new SelectLocationListAdapter.onClickCallback() {
                @Override
                public void onClickItem(String location) {

                    // After the save, the title is updated and app parameters are requested again
                    // with is_smart "1" and the new location id. A location-changed broadcast goes
                    // to listening fragments. The dialog is dismissed as the last step.
                    StorageManager.getInstance().saveSelectedLocation(LocalCacheData.getInstance().findLocationByName(location));

                    tvTitle.setText(StorageManager.getInstance().getSelectedLocation().getLocation_name());

                    //Refresh app_param_values with new selectedLocation id for locations
                    AppParamsRequest appParamsRequest = new AppParamsRequest();
                    appParamsRequest.setIs_smart("1");
                    if(StorageManager.getInstance().getSelectedLocation() != null) {
                        appParamsRequest.setLocation_id(StorageManager.getInstance().getSelectedLocation().getLocation_id());
                    }
                    CommonActionsManager.getInstance().getAppParameters(appParamsRequest);

                    Intent locationChanged = new Intent().setAction("com.retrieversoftware.orionlocationChangedListenerInFrag");
                    IntensifyApp.getInstance().sendBroadcast(locationChanged);
                    
                    // Only when the home container is the visible fragment is its food-and-drink
                    // tab refreshed for the new location. Other fragments rely on the broadcast
                    // sent just above.
                    Fragment fragment = getFragmentManager().findFragmentById(R.id.main_fragment_container);
                    if (fragment != null && fragment.getTag().equalsIgnoreCase(HomeFragmentContainer.TAG)) {
                        //Call because if there is food_drink tab activated there we need to refresh this tab on new selected location
                        if (fragment != null) {
                            ((HomeFragmentContainer) fragment).manageWithFoodDrinkTab();
                        }

                    }

                    selectLocationDialog.dismiss();
                }
            });

            locationsRecyclerView.setAdapter(locationListAdapter);

            closeImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectLocationDialog.dismiss();
                }
            });

            // With no stored location, the close icon is INVISIBLE, so it keeps its space but
            // cannot be tapped; the user must pick a location. Once a location exists, the dialog
            // can be closed without changing it.
            if(StorageManager.getInstance().getSelectedLocation() != null) {
                closeImg.setVisibility(View.VISIBLE);
            }
            else {
                closeImg.setVisibility(View.INVISIBLE);
            }

            selectLocationDialog.show();

        } catch (Exception ex) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "showSelectLocationDialog ", ex);
        }

    }

    /**
     * Recolours all four buttons on each call: the given tab gets main_color and every other tab
     * gets tabs_text. Index 1 of getCompoundDrawables is the top drawable, so the icon above the
     * label is tinted to match the text. For example, ACCOUNT colours the profile button and
     * resets home, gifts and info.
     */
    public void setBottomMenuButtons(BOTTOM_MENU menu) {

        for (Map.Entry<BOTTOM_MENU, Button> entry : buttons.entrySet()) {
            BOTTOM_MENU key = entry.getKey();
            Button value = entry.getValue();

            if (menu == key) {
                value.getCompoundDrawables()[1].setTint(getResources().getColor(R.color.main_color));
                value.setTextColor(getResources().getColor(R.color.main_color));
            }
            else {
                value.getCompoundDrawables()[1].setTint(getResources().getColor(R.color.tabs_text));
                value.setTextColor(getResources().getColor(R.color.tabs_text));
            }
        }

    }

    /**
     * With one back-stack entry left, the static stacks are cleared and the activity finishes.
     * Otherwise a visible fragment that implements IOnBackPressed handles back itself. Any other
     * fragment is popped, and the bottom menu is synced to the new top fragment afterwards.
     * Exceptions are logged, not thrown.
     */
    @Override
    public void onBackPressed() {

        try {

            // The count is 1 when only the first fragment remains on the stack. A count of 0 takes
            // the else branch.
            if(getFragmentManager().getBackStackEntryCount() == 1) {

                //If it is last fragment (Activity) finish activity.

                FragmentSetter.clearStack();

                ActionBarManager.clear();

                finish();

            }
            else {

                Fragment currentFragment = getFragmentManager().findFragmentById(R.id.main_fragment_container);
                if (currentFragment instanceof IOnBackPressed) {

                    ((IOnBackPressed) currentFragment).onBackPressed();

                }
                else {

                    // popBackStack runs asynchronously, so the new top fragment is read in the
                    // back-stack listener rather than right after this call. The listener removes
                    // itself once it has run, so each back adds one that runs once.
                    getFragmentManager().popBackStack();

                    getFragmentManager().addOnBackStackChangedListener(
                            new FragmentManager.OnBackStackChangedListener() {
                                @Override
                                public void onBackStackChanged() {

                                    getFragmentManager().removeOnBackStackChangedListener(this);
                                    getFragmentManager().getBackStackEntryCount();

                                    Fragment currentFragment = getFragmentManager().findFragmentById(R.id.main_fragment_container);

                                    if (currentFragment != null) {

                                        // Keeps FragmentSetter's active tag equal to the fragment
                                        // on screen. onClick and showCancellationPurchaseDialog
                                        // both read it.
                                        FragmentSetter.getInstance(MainActivity.this).setActiveFragment(currentFragment.getTag());

                                        // Maps the new top fragment to its tab. Repertoire, soon,
                                        // preview, booking and payment screens belong to home, and
                                        // the account sub-screens belong to account. A tag that
                                        // matches none of these leaves the highlight as it was.
                                        if (currentFragment.getTag().equalsIgnoreCase(RepertoireFragment.TAG)
                                                || currentFragment.getTag().equalsIgnoreCase(SoonFragment.TAG)
                                                || currentFragment.getTag().equalsIgnoreCase(RepertoirePreviewFragment.TAG)
                                                || currentFragment.getTag().equalsIgnoreCase(BookingFragment.TAG)
                                                || currentFragment.getTag().equalsIgnoreCase(WebBookingFragment.TAG)
                                                || currentFragment.getTag().equalsIgnoreCase(PaymentFragment.TAG)
                                                || currentFragment.getTag().equals(MercuryWebviewFragment.TAG)
                                                || currentFragment.getTag().equals(MsuWebviewFragment.TAG)
                                        ) {

                                            setBottomMenuButtons(BOTTOM_MENU.HOME);

                                        }
                                        else if (currentFragment.getTag().equalsIgnoreCase(AccountFragment.TAG)
                                                || currentFragment.getTag().equalsIgnoreCase(EditAccountFragment.TAG)
                                                || currentFragment.getTag().equalsIgnoreCase(OrderHistoryFragment.TAG)
                                                || currentFragment.getTag().equalsIgnoreCase(WinningHistoryFragment.TAG)
                                        ) {

                                            setBottomMenuButtons(BOTTOM_MENU.ACCOUNT);

                                        }
                                        else if (currentFragment.getTag().equalsIgnoreCase(GiftFragment.TAG)) {

                                            setBottomMenuButtons(BOTTOM_MENU.GIFTS);

                                        }
                                        else if (currentFragment.getTag().equalsIgnoreCase(InfoFragment.TAG)) {

                                            setBottomMenuButtons(BOTTOM_MENU.INFO);

                                        }

                                    }

                                }
                            });

                }

            }

        } catch (Exception ex) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "onBackPressed ", ex);
        }

    }

    /**
     * Every tap is ignored while a booking confirmation is in progress. For each tab, the
     * highlight moves first. If a payment or concessions flow is active, the user is asked to
     * cancel the purchase. Otherwise the tab's fragment is opened, unless it is already the active
     * one.
     */
    @Override
    public void onClick(View view) {

        int viewId = view.getId();
        if (!PaymentFragmentPresenter.isBookingEventConfirmationProgress) {

            if (viewId == R.id.home_menu_item_btn) {

                // Home does nothing when there is no active fragment, or when repertoire or soon
                // is active, since those are already shown on the home tab. For example, tapping
                // home while on SoonFragment leaves both the screen and the highlight unchanged.
                if(FragmentSetter.getInstance(MainActivity.this).getActiveFragment() != null
                        && !FragmentSetter.getInstance(MainActivity.this).getActiveFragment().equalsIgnoreCase(RepertoireFragment.TAG)
                        && !FragmentSetter.getInstance(MainActivity.this).getActiveFragment().equalsIgnoreCase(SoonFragment.TAG)
                ) {

                    setBottomMenuButtons(BOTTOM_MENU.HOME);

                    //If flowConcessions or flowPayment is active do not need to go to HomeFragmentContainer
                    if (LocalCacheData.isFlowPaymentActive() || LocalCacheData.isFlowConcessionsActive()) {

                        showCancellationPurchaseDialog(HomeFragmentContainer.TAG);

                    }
                    else if (!FragmentSetter.getInstance(MainActivity.this).getActiveFragment().equalsIgnoreCase(HomeFragmentContainer.TAG)) {

                        FragmentSetter.getInstance(MainActivity.this).setHomeFragmentContainer(false);

                    }

                }

            } else if (viewId == R.id.profile_menu_item_btn) {

                // The account and gifts tabs need a logged-in user. Otherwise a not-logged-in
                // dialog appears and the highlight stays on the previous tab.
                if (StorageManager.getInstance().isLoggedIn()) {

                    setBottomMenuButtons(BOTTOM_MENU.ACCOUNT);

                    //If flowConcessions or flowPayment is active do not need to go to AccountFragment
                    if (LocalCacheData.isFlowPaymentActive() || LocalCacheData.isFlowConcessionsActive()) {

                        showCancellationPurchaseDialog(AccountFragment.TAG);

                    }
                    else if (!FragmentSetter.getInstance(MainActivity.this).getActiveFragment().equalsIgnoreCase(AccountFragment.TAG)) {

                        FragmentSetter.getInstance(MainActivity.this).setAccountFragment();

                    }

                }
                else {

                    DialogManager.getInstance(MainActivity.this).notLoggedInDialog();

                }

            } else if (viewId == R.id.gifts_menu_item_btn) {

                if (StorageManager.getInstance().isLoggedIn()) {

                    setBottomMenuButtons(BOTTOM_MENU.GIFTS);

                    //If flowConcessions or flowPayment is active do not need to go to GiftsFragment
                    if (LocalCacheData.isFlowPaymentActive() || LocalCacheData.isFlowConcessionsActive()) {

                        showCancellationPurchaseDialog(GiftFragment.TAG);

                    }
                    else if (!FragmentSetter.getInstance(MainActivity.this).getActiveFragment().equalsIgnoreCase(GiftFragment.TAG)) {

                        FragmentSetter.getInstance(MainActivity.this).setGiftFragment(-1); //We set -1 because we don't have selected gift

                    }

                }
                else {

                    DialogManager.getInstance(MainActivity.this).notLoggedInDialog();

                }

            } else if (viewId == R.id.settings_menu_item_btn) {

                // The info tab opens without a login check.
                setBottomMenuButtons(BOTTOM_MENU.INFO);

                //If flowConcessions or flowPayment is active do not need to go to InfoFragment
                if (LocalCacheData.isFlowPaymentActive() || LocalCacheData.isFlowConcessionsActive()) {

                    showCancellationPurchaseDialog(InfoFragment.TAG);

                }
                else if (!FragmentSetter.getInstance(MainActivity.this).getActiveFragment().equalsIgnoreCase(InfoFragment.TAG)) {

                    FragmentSetter.getInstance(MainActivity.this).setInfoFragment();

                }

            }

        }

    }

    /**
     * Asks whether to cancel the current purchase before moving to nextFragment. On yes, the
     * target tag is stored in FragmentSetter first. What follows depends on
     * RootFragment.isSeparatedConcessions. Errors while showing the dialog are logged.
     */
    private void showCancellationPurchaseDialog(String nextFragment) {
        
        try {
            
            DialogManager.getInstance(MainActivity.this).showQuestionDialog(IntensifyApp.getInstance().getContextLocal().getString(R.string.cancel_purchase_question), null, IntensifyApp.getInstance().getContextLocal().getString(R.string.yes_upper), IntensifyApp.getInstance().getContextLocal().getString(R.string.no_upper), null, new DialogManager.baseButtonsCallback() {
                @Override
                public void positiveClick() {

                    FragmentSetter.getInstance(MainActivity.this).setNextFragment(nextFragment);

                    // Without separated concessions, the cancellation flag is set, the payment
                    // flow is marked inactive, and a cancellation broadcast is sent. No fragment
                    // is opened here in this branch.
                    if(!RootFragment.isSeparatedConcessions) {

                        //Cancel purchase from different fragments
                        LocalCacheData.setCancellationPurchase(true);

                        LocalCacheData.setFlowPaymentActive(false);

                        Intent cancellationPaymentPurchase = new Intent().setAction("broadcastCancellationPaymentPurchase");
                        // The extra's key and value are both the tag of the active fragment:
                        // payment, concessions, or one of the two webview screens. For any other
                        // active fragment, the broadcast carries no extra.
                        if (FragmentSetter.getInstance(MainActivity.this).getActiveFragment().equalsIgnoreCase(PaymentFragment.TAG)) {
                            cancellationPaymentPurchase.putExtra(PaymentFragment.TAG, PaymentFragment.TAG);
                        }
                        else if (FragmentSetter.getInstance(MainActivity.this).getActiveFragment().equalsIgnoreCase(ConcessionsFragment.TAG)) {
                            cancellationPaymentPurchase.putExtra(ConcessionsFragment.TAG, ConcessionsFragment.TAG);
                        }
                        else if(FragmentSetter.getInstance(MainActivity.this).getActiveFragment().equalsIgnoreCase(MercuryWebviewFragment.TAG)) {
                            cancellationPaymentPurchase.putExtra(MercuryWebviewFragment.TAG, MercuryWebviewFragment.TAG);
                        }
                        else if(FragmentSetter.getInstance(MainActivity.this).getActiveFragment().equalsIgnoreCase(MsuWebviewFragment.TAG)) {
                            cancellationPaymentPurchase.putExtra(MsuWebviewFragment.TAG, MsuWebviewFragment.TAG);
                        }
                        IntensifyApp.getInstance().sendBroadcast(cancellationPaymentPurchase);

                    }
                    else {

                        // With separated concessions, the concessions flow ends, the whole stack
                        // is cleared, and the requested tab's fragment is opened directly. A tag
                        // outside the four handled here leaves nothing opened after the clear.
                        LocalCacheData.setFlowConcessionsActive(false);

                        //Clean all stack till be set this new fragment
                        FragmentSetter.clearStackLoop();

                        if(nextFragment.equalsIgnoreCase(AccountFragment.TAG)) {

                            FragmentSetter.getInstance(MainActivity.this).setAccountFragment();

                        }
                        else if (nextFragment.equalsIgnoreCase(GiftFragment.TAG)) {

                            FragmentSetter.getInstance(MainActivity.this).setGiftFragment(-1);

                        }
                        else if (nextFragment.equalsIgnoreCase(InfoFragment.TAG)) {

                            FragmentSetter.getInstance(MainActivity.this).setInfoFragment();

                        }
                        else if (nextFragment.equalsIgnoreCase(HomeFragmentContainer.TAG)) {

                            FragmentSetter.getInstance(MainActivity.this).setHomeFragmentContainer(false);

                        }

                    }

                }

                // onClick has already highlighted the tapped tab, so "No" moves the highlight to
                // home, whichever tab was tapped.
                @Override
                public void negativeClick() {

                    setBottomMenuButtons(MainActivity.BOTTOM_MENU.HOME);

                }
            }, DialogManager.QUESTION_DIALOG_TYPE.FIRST_YES);

        } catch (Exception ex) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "showCancellationPurchaseDialog ", ex);
        }

    }

    /**
     * Lets fragments move the bottom-menu highlight through the callback interface.
     */
    @Override
    public void setMenuButton(BOTTOM_MENU menuBtn) {
        
        setBottomMenuButtons(menuBtn);
        
    }

    /**
     * Exposes the title container to callers outside this class, such as fragments that show or
     * hide it.
     */
    public RelativeLayout getTitle_layout() {
        
        return title_layout;
        
    }

    /**
     * When the mode matches the cached value, only the toolbar background changes. A real
     * switch also updates the app bar background, the content margin and the title colour.
     */
    public void setToolbarColor(boolean isTransparentToolbar, boolean isGradientColor) {

        // In the opaque mode with a gradient requested, the gradient is applied only while a
        // Mercury or Msu webview fragment is active. Otherwise the toolbar background is left
        // unchanged.
        if(this.isTransparentToolbar == isTransparentToolbar) {

            if(toolbar != null) {

                if (isTransparentToolbar) {

                    if (isGradientColor) {

                        setGradientToolbarColor();

                    }
                    else {

                        toolbar.setBackgroundColor(Color.TRANSPARENT);

                    }

                }
                else {

                    if(isGradientColor) {

                        if(FragmentSetter.getInstance(MainActivity.this).getActiveFragment().equalsIgnoreCase(MercuryWebviewFragment.TAG) || FragmentSetter.getInstance(MainActivity.this).getActiveFragment().equalsIgnoreCase(MsuWebviewFragment.TAG)) {

                            setGradientToolbarColor();

                        }

                    }
                    else {

                        toolbar.setBackgroundColor(getResources().getColor(R.color.tabs_bg));

                    }

                }

            }

        }
        else {

            // The new mode is stored before anything else. When toolbar is null, the mode is
            // recorded but nothing is applied.
            this.isTransparentToolbar = isTransparentToolbar;

            THEME theme = IntensifyApp.getInstance().checkThemeActivated();

            // The cast requires content to be a direct child of a CoordinatorLayout in
            // activity_main; any other parent would throw ClassCastException here.
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) content.getLayoutParams();

            if(toolbar != null) {

                if (isTransparentToolbar) {

                    if (isGradientColor) {

                        setGradientToolbarColor();

                    }
                    else {

                        toolbar.setBackgroundColor(Color.TRANSPARENT);

                    }

                    appBarLayout.setBackgroundColor(Color.TRANSPARENT);

                    // In transparent mode, the app bar is brought in front of the content and the
                    // content's top margin is set to 0. The content then draws beneath the
                    // toolbar.
                    appBarLayout.bringToFront();
                    layoutParams.topMargin = 0;

                    if (theme == THEME.DARK) {

                        tvTitle.setTextColor(getResources().getColor(R.color.white));

                    }
                    else {

                        tvTitle.setTextColor(getResources().getColor(R.color.white));

                    }

                }
                else {

                    if(isGradientColor) {

                        if(FragmentSetter.getInstance(MainActivity.this).getActiveFragment().equalsIgnoreCase(MercuryWebviewFragment.TAG) || FragmentSetter.getInstance(MainActivity.this).getActiveFragment().equalsIgnoreCase(MsuWebviewFragment.TAG)) {

                            setGradientToolbarColor();

                        }

                    }
                    else {

                        toolbar.setBackgroundColor(getResources().getColor(R.color.tabs_bg));

                    }

                    appBarLayout.setBackgroundColor(getResources().getColor(R.color.tabs_bg));

                    // In opaque mode, the content starts below the toolbar. getHeight is 0 before
                    // the first layout pass, so a call made before then sets a zero margin.
                    layoutParams.topMargin = toolbar.getHeight();

                    if (theme == THEME.DARK) {

                        tvTitle.setTextColor(getResources().getColor(R.color.white));

                    } else {

                        tvTitle.setTextColor(getResources().getColor(R.color.black));

                    }

                }

                // Changing the params object alone does not relayout the view. setLayoutParams
                // applies the new margin and requests a layout.
                content.setLayoutParams(layoutParams);

            }

        }

    }

    /**
     * Builds a new top-to-bottom gradient with the seven colour stops listed on each call, and
     * sets it as the toolbar background, replacing any plain colour.
     */
    private void setGradientToolbarColor() {
        
        GradientDrawable gradient = new GradientDrawable(   
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {   
                        0xE6000000,
                        0xCC000000,
                        0xB3000000,
                        0x8C000000,
                        0x59000000,
                        0x26000000,
                        0x00000000,
                }
        );

        toolbar.setBackground(gradient);
        
    }

    /**
     * Handles the payloads that onResume re-broadcasts. Points and money pushes only refresh the
     * user profile, with no dialog. Any other push type shows a dialog that navigates on confirm.
     * A push with a null type is ignored. A beacon payload is handed to BeaconsManager to show its
     * own dialog.
     */
    private class NotificationReceivedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent i) {

            if (i.getAction() != null && i.getAction().equals("broadcastNotReceived")) {  // string for filter

                PushNotification pushArrived = (PushNotification) i.getSerializableExtra(AppData.INTENT_EXTRA.BODY.value());
                BeaconNotificationPush beaconNotificationPushArrived = i.getParcelableExtra(AppData.INTENT_EXTRA.BEACON.value());
                if(pushArrived != null) {

                    if(pushArrived.getMessage_type() == PushNotification.MESSAGE_TYPE.points || pushArrived.getMessage_type() == PushNotification.MESSAGE_TYPE.money) {

                        CommonActionsManager.getInstance().refreshUserProfileData(MainActivity.this);

                    }
                    else if(pushArrived.getMessage_type() != null) {

                        DialogManager.getInstance(MainActivity.this).showNotificationDialog(pushArrived.getMessage(), new DialogManager.baseButtonsCallback() {
                            @Override
                            public void positiveClick() {

                                if (StorageManager.getInstance().isLoggedIn()) {

                                    // The notification is reported as a user action, with its
                                    // message id, only when someone is logged in. The log entry
                                    // and the navigation happen in every case.
                                    PublishUserActionManager.getInstance().publishUserAction("notification", String.valueOf(pushArrived.getMessage_id()), "", MainActivity.this);

                                }

                                LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, pushArrived.getMessage_type().toString(), null);

                                switch (pushArrived.getMessage_type()) {
                                    // Message types not listed only close the dialog.
                                    case movie:
                                    case event:
                                        FragmentSetter.getInstance(MainActivity.this).setRepertoirePreviewFragment(pushArrived.getId());
                                        break;
                                    case gift:
                                        if (StorageManager.getInstance().isLoggedIn()) {

                                            FragmentSetter.getInstance(MainActivity.this).setGiftFragment(pushArrived.getId());

                                        }
                                        else {

                                            DialogManager.getInstance(MainActivity.this).notLoggedInDialog();

                                        }
                                        break;
                                    case url:
                                        // A url push opens its link with ACTION_VIEW. A null or
                                        // empty next_url closes the dialog without opening
                                        // anything.
                                        if (pushArrived.getNext_url() != null && !pushArrived.getNext_url().isEmpty()) {

                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pushArrived.getNext_url())));

                                        }
                                        break;
                                    case profile:
                                        if (StorageManager.getInstance().isLoggedIn()) {

                                            // A profile push opens edit-profile when
                                            // PURCHASE_HISTORY holds any value other than "1". A
                                            // missing value or "1" opens the account fragment.
                                            String value = LocalCacheData.getInstance().getAppParamValueByCode(AppData.APP_PARAM_NAMES.PURCHASE_HISTORY.value());
                                            if(value != null && !value.equals("1")) {
                                                FragmentSetter.getInstance(MainActivity.this).setEditProfileFragment();
                                            }
                                            else {
                                                FragmentSetter.getInstance(MainActivity.this).setAccountFragment();
                                            }

                                        }
                                        else {

                                            DialogManager.getInstance(MainActivity.this).notLoggedInDialog();

                                        }
                                        break;
                                    case account:
                                        if (StorageManager.getInstance().isLoggedIn()) {

                                            FragmentSetter.getInstance(MainActivity.this).setAccountFragment();

                                        }
                                        else {

                                            DialogManager.getInstance(MainActivity.this).notLoggedInDialog();

                                        }
                                        break;
                                    default:
                                        break;

                                }

                            }

                            @Override
                            public void negativeClick() {}
                        });

                    }

                }
                else if (beaconNotificationPushArrived != null){
                    BeaconsManager.getInstance().showBeaconDialogMessage(beaconNotificationPushArrived, MainActivity.this);
                }

            }

        }
    }

    /**
     * On the logout broadcast, runs the logoutLocally method inherited from RootActivity.
     */
    private class LogoutUserReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent i) {

            if (i.getAction() != null && i.getAction().equals("broadcastLogoutUserReceiver")) {

                logoutLocally();

            }

        }

    }

    /**
     * Unregisters each receiver that onCreate registered. The null checks skip receivers never
     * created because onCreate returned early. Clicked-event state is cleared, and beacon services
     * are stopped even if they were never started.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (connectivityLostReceiver != null) {
            unregisterReceiver(connectivityLostReceiver);
        }

        if (notificationReceivedReceiver != null) {
            unregisterReceiver(notificationReceivedReceiver);
        }

        if (logoutUserReceiver != null) {
            unregisterReceiver(logoutUserReceiver);
        }

        if (reviewReceiver != null) {
            unregisterReceiver(reviewReceiver);
        }

        LocalCacheData.getInstance().setClickedEvent(null);

        BeaconsManager.getInstance().stopEstimoteBeaconsServices();

    }

    /**
     * Public entry point so fragments can reach the inherited connectUserToPOS.
     */
    public void connectToPOS(boolean isConnect) {

        connectUserToPOS(isConnect);

    }

    /**
     * Returns the bound toolbar, which is null when onCreate returned early.
     */
    public Toolbar getToolbar() {

        return toolbar;

    }

    /**
     * FLAG_NOT_TOUCHABLE makes the whole window ignore touch input until it is cleared. Each
     * disable must be followed by an enable call, or the screen stays unresponsive to touch. Key
     * events, such as back, are not blocked by this flag.
     */
    public void enableDisableScreenTouch(boolean enable) {

        if(getWindow() != null) {

            if (!enable) {

                //Disable screen touch
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            } else {

                //Enable screen touch
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            }

        }

    }

}
