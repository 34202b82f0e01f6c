/*
 * Loads the user's saved cards when the view is created, sending the app_user_id from the stored
 * user data to getUserSavedCreditCards. The answer either fills the RecyclerView through
 * CreditCardsListAdapter or shows emptyTxt; a refusal or no answer goes to showFailure. Removal
 * happens in the adapter, which reports each removed card back. This screen only switches to the
 * empty text once the list has no cards left. Answers that arrive after isLeft reports true are
 * dropped before any view is touched.
 */
package com.mitevel.intensify.fragments.account.creditCards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.activity.main.MainActivity;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.fragments.base.RootFragment;
import com.mitevel.intensify.fragments.payment.creditCards.CreditCardsListAdapter;
import com.mitevel.intensify.interfaces.OnResponseCallback;
import com.mitevel.intensify.managers.ActionBarManager;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.creditCards.GetUserCreditCardsData;
import com.mitevel.intensify.model.creditCards.GetUserCreditCardsRequest;
import com.mitevel.intensify.model.creditCards.GetUserCreditCardsResponse;
import com.mitevel.intensify.server.controllers.ApiController;
import com.mitevel.intensify.server.controllers.RequestGenerator;
import com.mitevel.intensify.utils.LogUtil;

import java.util.List;

/**
 * The cards the user saved at payment, each with its remove button (CreditCardsListAdapter with
 * isRemovable true).
 */
public class CreditCardsListFragment extends RootFragment {

    public static final String TAG = "CreditCardsListFragment";

    @BindView(R.id.creditCardsList)
    RecyclerView creditCardsList;
    @BindView(R.id.emptyTxt)
    TextView emptyTxt;
    @BindView(R.id.loader_bar)
    ProgressBar loader_bar;

    private Unbinder unbinder;

    public static CreditCardsListFragment newInstance() {
        CreditCardsListFragment fragment = new CreditCardsListFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_credit_cards_list, container, false);
        unbinder = ButterKnife.bind(this, view);
        creditCardsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        setHasOptionsMenu(true);
        // Called from onCreateView, so each time the view is created again the list is fetched
        // again.
        loadCreditCards();
        return view;
    }

    private void loadCreditCards() {
        try {
            GetUserCreditCardsRequest getUserCreditCardsRequest = new GetUserCreditCardsRequest();
            // getUserData must be non-null here; if it is null this throws, and the catch below
            // only logs it.
            getUserCreditCardsRequest.setApp_user_id(StorageManager.getInstance().getUserData().getApp_user_id());
            loader_bar.setVisibility(View.VISIBLE);
            ApiController.getInstance().getUserSavedCreditCards(RequestGenerator.createRequest(getUserCreditCardsRequest, StorageManager.getInstance().prepareLoginAuthData(), true), new OnResponseCallback() {
                @Override
                public void onSuccess(Object object) {
                    if (isLeft()) {
                        return;
                    }
                    loader_bar.setVisibility(View.GONE);
                    GetUserCreditCardsResponse getUserCreditCardsResponse = (GetUserCreditCardsResponse) object;
                    if (getUserCreditCardsResponse.getResult() == 1) {
                        // getData may be null or empty; showCreditCards treats both as no cards.
                        showCreditCards(getUserCreditCardsResponse.getData());
                    } else {
                        showFailure(getUserCreditCardsResponse.getMsg());
                    }
                }

                @Override
                public void onFailure() {
                    if (isLeft()) {
                        return;
                    }
                    loader_bar.setVisibility(View.GONE);
                    // No answer at all gets the local connection_error text in place of a server
                    // message.
                    showFailure(IntensifyApp.getInstance().getContextLocal().getString(R.string.connection_error));
                }
            });
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "loadCreditCards ", e);
        }
    }

    private void showCreditCards(List<GetUserCreditCardsData> cards) {
        // A null list and an empty list both lead to the empty text.
        if (cards != null && !cards.isEmpty()) {
            emptyTxt.setVisibility(View.GONE);
            creditCardsList.setVisibility(View.VISIBLE);
            // true: each row has its remove button. The adapter removes the card at the server
            // (AppData.REMOVE_CREDIT_CARD) and from the list, then reports it here.
            creditCardsList.setAdapter(new CreditCardsListAdapter(cards, getActivity(), new CreditCardsListAdapter.onClickCallback() {
                @Override
                public void onSelectCreditCard(GetUserCreditCardsData selectedCard) {
                }

                @Override
                public void onTapToRemove(GetUserCreditCardsData removedCard) {
                    // When the last card is gone, calling showCreditCards again takes the else
                    // branch and shows emptyTxt. While cards remain, the list stays as the adapter
                    // left it.
                    if (cards.isEmpty()) {
                        showCreditCards(cards);
                    }
                }
            }, true));
        } else {
            creditCardsList.setVisibility(View.GONE);
            emptyTxt.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so the home button, title and toolbar colour come back after
        // returning from another screen.
        ActionBarManager.getInstance(getActivity()).setHome();
        ((MainActivity) getActivity()).setTitleToolbar(getString(R.string.account_saved_cards), false);
        ((MainActivity) getActivity()).setToolbarColor(false, false);
    }

    @Override
    protected void manageToolbarMenu(Menu menu) {
        if (menu != null) {
            // Both items must exist in the menu, since findItem returning null would throw here.
            menu.findItem(R.id.search_menu).setVisible(false);
            menu.findItem(R.id.location_menu).setVisible(false);
        }
    }

    @Override
    protected void onNetworkStateChanged(boolean isConnected) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the ButterKnife bindings made in onCreateView.
        unbinder.unbind();
    }
}
