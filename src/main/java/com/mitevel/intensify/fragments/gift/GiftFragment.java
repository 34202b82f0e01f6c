/*
 * Shows the selected location's special offers as a scrolling list, with a details panel for one
 * offer above it. onCreateView binds the views, marks the Gifts tab, and requests the offers list
 * for the stored location id. When newInstance was given a gift id other than -1, it also requests
 * that offer's details. Each answer hides the shared loader_bar and then either fills the list or
 * the panel, or shows a toast through showFailure. Because onDestroyView unbinds the views, every
 * callback first checks that loader_bar still exists.
 */
package com.mitevel.intensify.fragments.gift;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.activity.main.MainActivity;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.fragments.base.RootFragment;
import com.mitevel.intensify.interfaces.OnClickMenuButtonCallback;
import com.mitevel.intensify.interfaces.OnResponseCallback;
import com.mitevel.intensify.managers.ActionBarManager;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.appParameters.LocationRequest;
import com.mitevel.intensify.model.specialOffer.SpecialOffer;
import com.mitevel.intensify.model.specialOffer.SpecialOfferDetailsResponse;
import com.mitevel.intensify.model.specialOffer.SpecialOfferRequest;
import com.mitevel.intensify.model.specialOffer.SpecialOffersResponse;
import com.mitevel.intensify.server.controllers.ApiController;
import com.mitevel.intensify.server.controllers.RequestGenerator;
import com.mitevel.intensify.utils.LogUtil;
import com.mitevel.intensify.utils.Utility;

import java.util.List;

/*
 *
 * Activity: MainActivity
 *
 * The Gifts tab: the special offers of the selected location. A tap on an offer (or the gift id
 * of a push, given to newInstance) loads that offer's details into the panel above the list.
 *
 */
public class GiftFragment extends RootFragment {

    public static final String TAG = "GiftFragment";

    /**
     * Argument key under which newInstance stores the gift id and onCreateView reads it back.
     */
    private static final String GIFT_ID = "giftId";

    /**
     * Kept from the bind in onCreateView so onDestroyView can release the same binding.
     */
    private Unbinder unbinder;

    /**
     * The host activity, set only when it implements OnClickMenuButtonCallback; otherwise it stays
     * null and the tab is not marked.
     */
    private OnClickMenuButtonCallback onClickMenuButtonCallback;

    @BindView(R.id.gift_scroll)
    ScrollView gift_scroll;
    @BindView(R.id.giftDetailsLayout)
    LinearLayout giftDetailsLayout;
    @BindView(R.id.imgGiftDetails)
    ImageView imgGiftDetails;
    @BindView(R.id.tvGiftDetailsTitle)
    TextView tvGiftDetailsTitle;
    @BindView(R.id.tvGiftDetailsDescription)
    TextView tvGiftDetailsDescription;
    @BindView(R.id.gifts_holder)
    LinearLayout gifts_holder;
    @BindView(R.id.tvEmptyList)
    TextView tvEmptyList;
    @BindView(R.id.loader_bar)
    ProgressBar loader_bar;

    /**
     * giftId -1 opens the list with no offer opened; another id opens that offer's details too.
     */
    public static GiftFragment newInstance(int giftId) {
        GiftFragment fragment = new GiftFragment();
        Bundle arguments = new Bundle();
        // Stored in the arguments Bundle rather than a field, so the id is still there when the
        // fragment is recreated from its arguments.
        arguments.putInt(GIFT_ID, giftId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface makes this cast throw; the exception is
            // logged and the callback stays null.
            onClickMenuButtonCallback = (OnClickMenuButtonCallback) activity;
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "onAttach ", e);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gift, container, false);
        // The bind has to come before the loads below, because both of them touch loader_bar right
        // away.
        unbinder = ButterKnife.bind(this, rootView);

        // A push opens this screen without the tab being tapped, so the tab is marked here.
        if (onClickMenuButtonCallback != null) {
            onClickMenuButtonCallback.setMenuButton(MainActivity.BOTTOM_MENU.GIFTS);
        }

        loadSpecialOffers();
        // With no arguments, or no stored id, the value is -1, so only the list is loaded.
        int giftId = getArguments() != null ? getArguments().getInt(GIFT_ID, -1) : -1;
        if (giftId != -1) {
            loadSpecialOfferDetails(giftId);
        }

        setHasOptionsMenu(true);
        return rootView;
    }

    private void loadSpecialOffers() {
        try {
            LocationRequest locationRequest = new LocationRequest();
            // The location id is read at request time, so the list belongs to whichever location
            // is selected when the screen opens.
            locationRequest.setLocation_id(StorageManager.getInstance().getLocationId());
            loader_bar.setVisibility(View.VISIBLE);
            ApiController.getInstance().getSpecialOffers(RequestGenerator.createRequest(locationRequest, StorageManager.getInstance().prepareLoginAuthData(), true), new OnResponseCallback() {
                @Override
                public void onSuccess(Object object) {
                    SpecialOffersResponse specialOffersResponse = (SpecialOffersResponse) object;
                    // Bound views are null once the view is gone: a late answer is dropped.
                    if (loader_bar == null) {
                        return;
                    }
                    loader_bar.setVisibility(View.GONE);
                    // Unlike the details call, result 1 with null data still reaches
                    // showSpecialOffers, which then shows only the empty-list label.
                    if (specialOffersResponse.getResult() == 1) {
                        showSpecialOffers(specialOffersResponse.getData());
                    } else {
                        showFailure(specialOffersResponse.getMsg());
                    }
                }

                @Override
                public void onFailure() {
                    if (loader_bar == null) {
                        return;
                    }
                    loader_bar.setVisibility(View.GONE);
                    // A transport failure has no server message, so a fixed connection error text
                    // is shown instead of calling showFailure.
                    Utility.showToast(getString(R.string.connection_error));
                }
            });
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "loadSpecialOffers ", e);
        }
    }

    private void loadSpecialOfferDetails(int offerId) {
        try {
            SpecialOfferRequest specialOfferRequest = new SpecialOfferRequest();
            specialOfferRequest.setOffer_id(offerId);
            loader_bar.setVisibility(View.VISIBLE);
            ApiController.getInstance().getSpecialOfferDetails(RequestGenerator.createRequest(specialOfferRequest, StorageManager.getInstance().prepareLoginAuthData(), true), new OnResponseCallback() {
                @Override
                public void onSuccess(Object object) {
                    SpecialOfferDetailsResponse specialOfferDetailsResponse = (SpecialOfferDetailsResponse) object;
                    if (loader_bar == null) {
                        return;
                    }
                    loader_bar.setVisibility(View.GONE);
                    // Both conditions are required: result 1 with no data goes to showFailure with
                    // the response's message.
                    if (specialOfferDetailsResponse.getResult() == 1 && specialOfferDetailsResponse.getData() != null) {
                        showSpecialOfferDetails(specialOfferDetailsResponse.getData());
                    } else {
                        showFailure(specialOfferDetailsResponse.getMsg());
                    }
                }

                @Override
                public void onFailure() {
                    if (loader_bar == null) {
                        return;
                    }
                    loader_bar.setVisibility(View.GONE);
                    Utility.showToast(getString(R.string.connection_error));
                }
            });
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "loadSpecialOfferDetails ", e);
        }
    }

    /**
     * One item (image and title) per offer, in the server's order; a tap opens its details.
     */
    private void showSpecialOffers(List<SpecialOffer> specialOffers) {
        try {
            // Cleared first so that a repeated load replaces the items instead of adding to them;
            // a null or empty list then leaves only tvEmptyList visible.
            gifts_holder.removeAllViews();
            boolean isEmpty = specialOffers == null || specialOffers.isEmpty();
            tvEmptyList.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            if (isEmpty) {
                return;
            }
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            for (SpecialOffer specialOffer : specialOffers) {
                View item = inflater.inflate(R.layout.fragment_gift_item, gifts_holder, false);
                ((TextView) item.findViewById(R.id.tvGiftTitle)).setText(specialOffer.getTitle());
                loadImage(specialOffer.getImage(), item.findViewById(R.id.imgGift));
                // Each listener captures its own offer, so a tap requests that offer's id, and the
                // answer overwrites whatever the panel showed before.
                item.setOnClickListener(view -> loadSpecialOfferDetails(specialOffer.getOffer_id()));
                gifts_holder.addView(item);
            }
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "showSpecialOffers ", e);
        }
    }

    private void showSpecialOfferDetails(SpecialOffer specialOffer) {
        tvGiftDetailsTitle.setText(specialOffer.getTitle());
        tvGiftDetailsDescription.setText(specialOffer.getDescription());
        loadImage(specialOffer.getImage(), imgGiftDetails);
        giftDetailsLayout.setVisibility(View.VISIBLE);
        // Scrolled to the top because the details panel sits above the list; after a tap on a low
        // item it would otherwise stay out of sight.
        gift_scroll.scrollTo(0, 0);
    }

    /**
     * The offer image from URL_ROOT + URL_SPEC_OFFER_IMAGES; with no image name the placeholder
     * stays.
     */
    private void loadImage(String image, ImageView imageView) {
        if (image != null && !image.isEmpty()) {
            Glide.with(getActivity())
                    .load(AppData.URL_ROOT + AppData.URL_SPEC_OFFER_IMAGES + image)
                    .placeholder(R.drawable.placeholder_horizontal)
                    .into(imageView);
        }
    }

    /**
     * The server's message as a toast; the stale-session message also logs out.
     */
    @Override
    protected void showFailure(String message) {
        // A null or empty message falls back to the unexpected_error text.
        Utility.showToast(message != null && !message.isEmpty() ? message : getString(R.string.unexpected_error));
        // Called on the constant, so a null message just compares false and never leads to a
        // logout.
        if (AppData.ACCOUNT_DATA_ERROR.equalsIgnoreCase(message)) {
            logoutLocally();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            ActionBarManager.getInstance(getActivity()).hideHome();
            ((MainActivity) getActivity()).setToolbarColor(false, false);
            // Falls back to the app name when no location has been selected yet.
            String title = StorageManager.getInstance().getSelectedLocation() != null ?
                    StorageManager.getInstance().getSelectedLocation().getLocation_name() : getString(R.string.app_name);
            ((MainActivity) getActivity()).setTitleToolbar(title, false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding sets the bound fields to null, which is what the request callbacks check to
        // drop answers that arrive late.
        unbinder.unbind();
    }

    @Override
    protected void manageToolbarMenu(Menu menu) {
        // Hides the search and location items on this screen; a null menu is skipped.
        if (menu != null) {
            MenuItem searchItem = menu.findItem(R.id.search_menu);
            MenuItem locationItem = menu.findItem(R.id.location_menu);
            searchItem.setVisible(false);
            locationItem.setVisible(false);
        }
    }

    @Override
    protected void onNetworkStateChanged(boolean isConnected) {
    }
}
