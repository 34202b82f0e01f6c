/*
 * Reuses MercuryWebviewFragment for the MSU payment page, building its arguments through the
 * parent's factory with a start URL that carries the booking id. On top of the parent's behaviour,
 * it listens for the cancellation broadcast while its view exists. When the broadcast carries this
 * screen's TAG, it leaves the same way Back does. Registering in onCreateView and unregistering in
 * onDestroyView must stay paired.
 */
package com.mitevel.intensify.fragments.payment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mitevel.intensify.constants.AppData;

/**
 * The MSU hosted payment page: the page AppData.URL_MSU_START_PAYMENT serves for the booking,
 * shown, read (result marker) and left (release, navigation) exactly as MercuryWebviewFragment
 * does with the Mercury page. Only the start URL and the tag differ.
 */
public class MsuWebviewFragment extends MercuryWebviewFragment {
    public static final String TAG = "MsuWebviewFragment";
    /**
     * Created along with each view and registered on the activity; it is null until onCreateView
     * has run.
     */
    private CancellationPaymentPurchaseReceiver cancellationPaymentPurchaseReceiver;

    public static MsuWebviewFragment newInstance(String bookingId, boolean isCalledFromConcessions) {
        // MercuryWebviewFragment's factory sets its static fields and arguments: the page URL here
        // is the MSU start page of this booking, the hall the one being paid.
        String msuUrl = Uri.parse(AppData.URL_MSU_START_PAYMENT).buildUpon().appendQueryParameter("booking_id", bookingId).build().toString();
        MsuWebviewFragment fragment = new MsuWebviewFragment();
        // Only the arguments of the parent's instance are kept and that instance is dropped;
        // PaymentFragment.bookedDataLocal must already be set, since getSelectedHall is called on
        // it.
        fragment.setArguments(MercuryWebviewFragment.newInstance(bookingId, msuUrl, isCalledFromConcessions, PaymentFragment.bookedDataLocal.getSelectedHall()).getArguments());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // MainActivity tags the cancellation with this screen's TAG, which the Mercury receiver
        // does not answer to.
        cancellationPaymentPurchaseReceiver = new CancellationPaymentPurchaseReceiver();
        // Registered on the activity, so it has to be unregistered on that same activity.
        getActivity().registerReceiver(cancellationPaymentPurchaseReceiver, new IntentFilter(AppData.BROADCAST_CANCELLATION_PAYMENT_PURCHASE_RECEIVER));
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Skips unregistering when onCreateView never created the receiver.
        if (cancellationPaymentPurchaseReceiver != null) {
            getActivity().unregisterReceiver(cancellationPaymentPurchaseReceiver);
        }
    }

    private class CancellationPaymentPurchaseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter already limits the action, so the TAG extra is what tells this screen's
            // cancellation apart from others.
            if (intent.hasExtra(TAG) && AppData.BROADCAST_CANCELLATION_PAYMENT_PURCHASE_RECEIVER.equals(intent.getAction())) {
                // Releases the booking (approved "0"); the reply leaves as the Back press does.
                onBackPressed();
            }
        }
    }
}
