/*
 * Shows saved cards in a RecyclerView with single selection, tracked by selectedPosition, and an
 * enabled flag that gates both kinds of tap. Tapping a row updates the selection and rebinds every
 * row before calling back. Tapping remove sends an authenticated removal request; on result 1 the
 * card is dropped from the list passed in, so the owner's list changes too. Server errors show as
 * a toast, and an account data error also triggers the logout broadcast; transport failures show a
 * connection error.
 */
package com.mitevel.intensify.fragments.payment.creditCards;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.interfaces.OnResponseCallback;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.BaseResponse;
import com.mitevel.intensify.model.creditCards.GetUserCreditCardsData;
import com.mitevel.intensify.model.creditCards.RemoveCreditCardRequest;
import com.mitevel.intensify.server.controllers.ApiController;
import com.mitevel.intensify.server.controllers.RequestGenerator;
import com.mitevel.intensify.utils.LogUtil;
import com.mitevel.intensify.utils.Utility;

import java.util.List;

import butterknife.BindView;
import butterknife.ButterKnife;

/**
 * The user's saved cards: scheme icon, last four digits and expiry. Tapping a card selects it
 * (onSelectCreditCard). With isRemovable each row has a remove button: the card is removed at the
 * server (AppData.REMOVE_CREDIT_CARD), then from the list, and onTapToRemove reports it.
 */
public class CreditCardsListAdapter extends RecyclerView.Adapter<CreditCardsListAdapter.ViewHolder> {

    public static final String TAG = "CreditCardsListAdapter";

    public interface onClickCallback {
        void onSelectCreditCard(GetUserCreditCardsData selectedCard);

        void onTapToRemove(GetUserCreditCardsData selectedCard);
    }

    private final List<GetUserCreditCardsData> cards;
    private final Activity context;
    private final onClickCallback callback;
    private final boolean isRemovable;
    /**
     * Adapter position of the highlighted row, -1 for none; because it is a position, it no longer
     * points at the same card after a removal, which is why removal resets it.
     */
    private int selectedPosition = -1;
    /**
     * The click listeners read this field when tapped, not when bound, so disabling affects rows
     * that are already bound at once.
     */
    private boolean isEnabled = true;

    public CreditCardsListAdapter(List<GetUserCreditCardsData> cards, Activity context, onClickCallback callback, boolean isRemovable) {
        this.cards = cards;
        this.context = context;
        this.callback = callback;
        this.isRemovable = isRemovable;
    }

    /**
     * Marks only the card at position as selected; -1 leaves none selected.
     */
    public void deselectViews(int position) {
        // Rebinds every row so that the previous highlight is cleared as well.
        selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * false stops the cards from being selected or removed.
     */
    public void disableEnableListCards(boolean isEnabled) {
        this.isEnabled = isEnabled;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_credit_card, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final GetUserCreditCardsData card = cards.get(position);
        // A null card type is replaced with an empty string before the icon lookup.
        holder.cardIcon.setImageResource(Utility.getCreditCardIcon(card.getCard_type() != null ? card.getCard_type() : ""));
        holder.cardNumber.setText(context.getString(R.string.payment_card_ending, card.getLast_four()));
        // Month and year are joined with a slash exactly as stored, without padding.
        holder.cardExpiry.setText(card.getExp_month() + "/" + card.getExp_year());
        // The highlight is drawn through the row's selected state.
        holder.itemView.setSelected(position == selectedPosition);
        holder.itemView.setEnabled(isEnabled);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEnabled) {
                    // Uses the holder's current adapter position rather than the position it was
                    // bound at, so the right row is marked even if the list shifted after binding.
                    deselectViews(holder.getAdapterPosition());
                    callback.onSelectCreditCard(card);
                }
            }
        });
        holder.removeCard.setVisibility(isRemovable ? View.VISIBLE : View.GONE);
        holder.removeCard.setEnabled(isEnabled);
        holder.removeCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEnabled) {
                    // Sent at once, with no confirmation step.
                    removeCard(card);
                }
            }
        });
    }

    private void removeCard(final GetUserCreditCardsData card) {
        try {
            RemoveCreditCardRequest removeCreditCardRequest = new RemoveCreditCardRequest();
            // The user id comes from the stored user data; if no user data is present, the call
            // fails in the catch below and is only logged.
            removeCreditCardRequest.setApp_user_id(StorageManager.getInstance().getUserData().getApp_user_id());
            removeCreditCardRequest.setPayment_token_id(card.getPayment_token_id());
            ApiController.getInstance().removeUserCreditCard(RequestGenerator.createRequest(removeCreditCardRequest, StorageManager.getInstance().prepareLoginAuthData(), true), new OnResponseCallback() {
                @Override
                public void onSuccess(Object object) {
                    BaseResponse response = (BaseResponse) object;
                    if (response != null && response.getResult() == 1) {
                        // Looked up again with indexOf rather than by the bound position, since
                        // rows may have shifted while the request ran; if the card is already gone
                        // nothing is removed, but the callback still runs.
                        int position = cards.indexOf(card);
                        if (position >= 0) {
                            cards.remove(position);
                            selectedPosition = -1;
                            // Full refresh and a cleared selection, because every card after the
                            // removed one moves up by one position.
                            notifyDataSetChanged();
                        }
                        callback.onTapToRemove(card);
                    } else if (response != null && response.getMsg() != null && !response.getMsg().isEmpty()) {
                        Utility.showToast(response.getMsg());
                        // Compared to AppData.ACCOUNT_DATA_ERROR ignoring case.
                        if (response.getMsg().equalsIgnoreCase(AppData.ACCOUNT_DATA_ERROR)) {
                            // The same local logout as RootFragment.logoutLocally.
                            IntensifyApp.getInstance().sendBroadcast(new Intent().setAction(AppData.BROADCAST_LOGOUT_USER_RECEIVER));
                        }
                    }
                }

                @Override
                public void onFailure() {
                    // Transport failure: a generic message is shown and the list is left
                    // unchanged.
                    Utility.showToast(context.getString(R.string.connection_error));
                }
            });
        } catch (Exception e) {
            // Exceptions while building or sending are only logged at level 2; no toast is shown.
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "removeCard ", e);
        }
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.cardIcon) ImageView cardIcon;
        @BindView(R.id.cardNumber) TextView cardNumber;
        @BindView(R.id.cardExpiry) TextView cardExpiry;
        @BindView(R.id.removeCard) ImageView removeCard;

        ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
