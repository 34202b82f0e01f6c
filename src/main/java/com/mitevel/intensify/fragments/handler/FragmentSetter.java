/*
 * Keeps one shared FragmentSetter tied to the activity passed most recently, and switches that
 * activity's main screen through its FragmentManager. Every set...Fragment method builds its
 * target with that fragment's newInstance and hands it to setFragment, which replaces the
 * container content and pushes a back stack entry named by the screen's TAG. activeFragment
 * follows the last committed tag. nextFragment is stored by callers and read once by
 * handlePaymentCancellation. The two static clearing methods differ: clearStack resets both tags,
 * while clearStackLoop leaves them as they are.
 */
package com.mitevel.intensify.fragments.handler;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;

import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.cache.LocalCacheData;
import com.mitevel.intensify.fragments.account.AccountFragment;
import com.mitevel.intensify.fragments.account.changePassword.ChangePasswordFragment;
import com.mitevel.intensify.fragments.account.creditCards.CreditCardsListFragment;
import com.mitevel.intensify.fragments.account.editAccount.EditAccountFragment;
import com.mitevel.intensify.fragments.account.ordersHistory.OrderHistoryFragment;
import com.mitevel.intensify.fragments.account.winningHistory.WinningHistoryFragment;
import com.mitevel.intensify.fragments.booking.BookingFragment;
import com.mitevel.intensify.fragments.booking.WebBookingFragment;
import com.mitevel.intensify.fragments.concessions.ConcessionsFragment;
import com.mitevel.intensify.fragments.gift.GiftFragment;
import com.mitevel.intensify.fragments.home.HomeFragmentContainer;
import com.mitevel.intensify.fragments.location.LocationFragment;
import com.mitevel.intensify.fragments.payment.MercuryWebviewFragment;
import com.mitevel.intensify.fragments.payment.MsuWebviewFragment;
import com.mitevel.intensify.fragments.payment.PaymentFragment;
import com.mitevel.intensify.fragments.repertoire.preview.RepertoirePreviewFragment;
import com.mitevel.intensify.fragments.settings.InfoFragment;
import com.mitevel.intensify.model.booking.BookedData;
import com.mitevel.intensify.model.hall.Hall;
import com.mitevel.intensify.model.repertoire.Event;
import com.mitevel.intensify.model.repertoire.Repertoire;
import com.mitevel.intensify.utils.LogUtil;

/**
 * Opens the screens of MainActivity: each fragment replaces the one in main_fragment_container,
 * under its TAG, and is put on the back stack under the same TAG. It remembers the tag of the
 * screen on top (the active fragment) and the tab to open after a cancelled purchase (the next
 * fragment).
 */
public class FragmentSetter {

    public static final String TAG = "FragmentSetter";

    /**
     * Created lazily by getInstance and shared by every caller and both static methods.
     */
    private static FragmentSetter instance;

    /**
     * The activity whose FragmentManager every transaction uses. Until a non-null activity has
     * been passed, setFragment throws and only logs.
     */
    private Activity activity;

    /**
     * Tag of the last screen committed through setFragment, or set directly by callers; cleared by
     * clearStack.
     */
    private String activeFragment;

    /**
     * Tag of the tab chosen in the cancel-purchase question, consumed and reset by
     * handlePaymentCancellation.
     */
    private String nextFragment;

    private FragmentSetter() {
    }

    /**
     * The instance is bound to the activity passed last. A detached fragment passes null, which
     * keeps the current host.
     */
    public static FragmentSetter getInstance(Activity activity) {
        if (instance == null) {
            instance = new FragmentSetter();
        }
        if (activity != null) {
            instance.activity = activity;
        }
        return instance;
    }

    /**
     * Pops the whole back stack at once and forgets the active and next screens.
     */
    public static void clearStack() {
        if (instance != null) {
            try {
                if (instance.activity != null) {
                    // A null name with POP_BACK_STACK_INCLUSIVE pops every entry in one operation.
                    instance.activity.getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            } catch (Exception e) {
                LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "clearStack ", e);
            }
            instance.activeFragment = null;
            instance.nextFragment = null;
        }
    }

    /**
     * Pops the back stack entry by entry. The stored next screen is kept: the caller opens a
     * screen right after.
     */
    public static void clearStackLoop() {
        if (instance != null && instance.activity != null) {
            try {
                FragmentManager fragmentManager = instance.activity.getFragmentManager();
                // popBackStack only queues a pop, so the entry count stays the same while the loop
                // runs: with 3 entries it queues exactly 3 pops.
                for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
                    fragmentManager.popBackStack();
                }
            } catch (Exception e) {
                LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "clearStackLoop ", e);
            }
        }
    }

    public String getActiveFragment() {
        return activeFragment;
    }

    public void setActiveFragment(String activeFragment) {
        this.activeFragment = activeFragment;
    }

    public void setNextFragment(String nextFragment) {
        this.nextFragment = nextFragment;
    }

    private void setFragment(Fragment fragment, String tag) {
        try {
            // replace removes whatever is in main_fragment_container, and addToBackStack lets Back
            // undo this transaction and bring the previous screen back.
            activity.getFragmentManager().beginTransaction()
                    .replace(R.id.main_fragment_container, fragment, tag)
                    .addToBackStack(tag)
                    .commit();
            // Set only after commit returns. If commit throws, for example after the activity has
            // saved its state, the previous tag is kept.
            activeFragment = tag;
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "setFragment " + tag, e);
        }
    }

    /**
     * After the payment screen released a cancelled purchase: ends the cancellation, clears the
     * stack and opens the tab the user chose in the cancel-purchase question.
     */
    public void handlePaymentCancellation() {
        // The cancellation flag is cleared before any navigation.
        LocalCacheData.setCancellationPurchase(false);
        // The queued pops run before the transaction committed below, so the chosen tab ends up as
        // the only back stack entry.
        clearStackLoop();
        // A null choice or the home tag opens HomeFragmentContainer with isSeparatedConcessions
        // false. A tag that matches none of the four opens no screen after the stack is cleared.
        if (nextFragment == null || nextFragment.equalsIgnoreCase(HomeFragmentContainer.TAG)) {
            setHomeFragmentContainer(false);
        } else if (nextFragment.equalsIgnoreCase(AccountFragment.TAG)) {
            setAccountFragment();
        } else if (nextFragment.equalsIgnoreCase(GiftFragment.TAG)) {
            setGiftFragment(-1);
        } else if (nextFragment.equalsIgnoreCase(InfoFragment.TAG)) {
            setInfoFragment();
        }
        // Reset so that a later cancellation with no new choice falls back to the home tab.
        nextFragment = null;
    }

    public void setHomeFragmentContainer(boolean isSeparatedConcessions) {
        // The flag is passed to HomeFragmentContainer unchanged; this class never reads it.
        setFragment(HomeFragmentContainer.newInstance(isSeparatedConcessions), HomeFragmentContainer.TAG);
    }

    public void setAccountFragment() {
        setFragment(AccountFragment.newInstance(), AccountFragment.TAG);
    }

    public void setEditProfileFragment() {
        setFragment(EditAccountFragment.newInstance(), EditAccountFragment.TAG);
    }

    public void setBookingHistoryFragment() {
        setFragment(OrderHistoryFragment.newInstance(), OrderHistoryFragment.TAG);
    }

    public void setWinningHistoryFragment() {
        setFragment(WinningHistoryFragment.newInstance(), WinningHistoryFragment.TAG);
    }

    public void setChangePasswordFragment() {
        setFragment(ChangePasswordFragment.newInstance(), ChangePasswordFragment.TAG);
    }

    public void setCreditCardsListFragment() {
        setFragment(CreditCardsListFragment.newInstance(), CreditCardsListFragment.TAG);
    }

    /**
     * giftId -1 opens the gifts list with no gift selected.
     */
    public void setGiftFragment(int giftId) {
        setFragment(GiftFragment.newInstance(giftId), GiftFragment.TAG);
    }

    public void setInfoFragment() {
        setFragment(InfoFragment.newInstance(), InfoFragment.TAG);
    }

    public void setLocationFragment() {
        setFragment(LocationFragment.newInstance(), LocationFragment.TAG);
    }

    public void setRepertoirePreviewFragment(int eventId) {
        setFragment(RepertoirePreviewFragment.newInstance(eventId), RepertoirePreviewFragment.TAG);
    }

    public void setBookingFragment(Event event, int position, Repertoire repertoire) {
        setFragment(BookingFragment.newInstance(event, position, repertoire), BookingFragment.TAG);
    }

    public void setWebBookingFragment(Event event) {
        setFragment(WebBookingFragment.newInstance(event), WebBookingFragment.TAG);
    }

    /**
     * bookedData null opens concessions without a booking (the food and drink flow).
     */
    public void setConcessionsFragment(BookedData bookedData) {
        setFragment(ConcessionsFragment.newInstance(bookedData), ConcessionsFragment.TAG);
    }

    public void setPaymentFragment(BookedData bookedData, boolean isCalledFromConcessions) {
        // isCalledFromConcessions is handed to PaymentFragment as given; the back stack entry is
        // the same either way.
        setFragment(PaymentFragment.newInstance(bookedData, isCalledFromConcessions), PaymentFragment.TAG);
    }

    public void setMercuryWebviewFragment(String bookingId, String transactionUrl, boolean isCalledFromConcessions, Hall hall) {
        // The booking id, transaction URL, flag and hall all go to MercuryWebviewFragment
        // unchanged.
        setFragment(MercuryWebviewFragment.newInstance(bookingId, transactionUrl, isCalledFromConcessions, hall), MercuryWebviewFragment.TAG);
    }

    public void setMsuWebviewFragment(String bookingId, boolean isCalledFromConcessions) {
        setFragment(MsuWebviewFragment.newInstance(bookingId, isCalledFromConcessions), MsuWebviewFragment.TAG);
    }
}
