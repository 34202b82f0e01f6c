/*
 * Sits between the account screen and ApiController. Each method builds a request with
 * RequestGenerator and the stored login auth data. Its OnResponseCallback casts the answer to the
 * expected response type and routes it to the View or to a callback passed in. The claim and gift
 * card calls show a progress dialog before the request and hide it on both answers, while the
 * prizes lookup shows none. Exceptions thrown while building or sending a request are logged, and
 * then no callback runs for that call.
 */
package com.mitevel.intensify.fragments.account;

import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.interfaces.BaseView;
import com.mitevel.intensify.interfaces.OnResponseCallback;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.BaseResponse;
import com.mitevel.intensify.model.giftMoney.GiftCardRequest;
import com.mitevel.intensify.model.giftMoney.GiftCardValueResponse;
import com.mitevel.intensify.model.profile.ClaimItemRequest;
import com.mitevel.intensify.model.profile.PrizesResponse;
import com.mitevel.intensify.server.controllers.ApiController;
import com.mitevel.intensify.server.controllers.RequestGenerator;
import com.mitevel.intensify.utils.LogUtil;

/**
 * The account screen's server calls: the prizes the user can claim with points, claiming one, and
 * the gift card lookup and transfer. The gift card calls answer through their own callbacks, which
 * the gift card dialog passes in. Result 1 is success; a failure carries the server's message,
 * or null when the server could not be reached.
 */
public class AccountFragmentPresenter {

    public static final String TAG = "AccountFragmentPresenter";

    /**
     * The screen the answers go to, set once in the constructor.
     */
    private View view;

    public AccountFragmentPresenter(View v) {
        this.view = v;
    }

    /**
     * Only hands over to the view; nothing is loaded here.
     */
    public void setLayout() {
        view.setLayoutData();
    }

    /**
     * No progress is shown for this lookup: the screen may already be covered by the next one (the
     * edit screen opened on top of it after a language change) when the answer comes.
     */
    public void loadPrizesList() {
        try {
            // The prizes request has no body of its own; only the login auth data goes with it.
            ApiController.getInstance().getPrizeList(RequestGenerator.createRequest(null, StorageManager.getInstance().prepareLoginAuthData(), true), new OnResponseCallback() {
                @Override
                public void onSuccess(Object object) {
                    PrizesResponse prizesResponse = (PrizesResponse) object;
                    // Result 1 delivers the whole response. Any other result passes on the
                    // server's msg, which may itself be null.
                    if (prizesResponse.getResult() == 1) {
                        view.loadPrizesListSuccess(prizesResponse);
                    } else {
                        view.loadPrizesListFailure(prizesResponse.getMsg());
                    }
                }

                @Override
                public void onFailure() {
                    // Null marks a request that got no answer, as opposed to a refusal with a
                    // message.
                    view.loadPrizesListFailure(null);
                }
            });
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "loadPrizesList ", e);
        }
    }

    /**
     * The server takes the prize's points from the user's points, or refuses when they are too few.
     */
    public void claimPrize(int prizeId) {
        try {
            ClaimItemRequest claimItemRequest = new ClaimItemRequest();
            claimItemRequest.setItem_id(prizeId);
            // Passes no text here, while the gift card calls pass please_wait.
            view.showProgressDialog(null);
            ApiController.getInstance().claimItem(RequestGenerator.createRequest(claimItemRequest, StorageManager.getInstance().prepareLoginAuthData(), true), new OnResponseCallback() {
                @Override
                public void onSuccess(Object object) {
                    // The dialog is hidden before the result is passed on, in both branches, so it
                    // never stays up past the answer.
                    view.hideProgressDialog();
                    BaseResponse baseResponse = (BaseResponse) object;
                    if (baseResponse.getResult() == 1) {
                        view.claimPrizeSuccess(baseResponse.getMsg());
                    } else {
                        view.claimPrizeFailure(baseResponse.getMsg());
                    }
                }

                @Override
                public void onFailure() {
                    view.hideProgressDialog();
                    view.claimPrizeFailure(null);
                }
            });
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "claimPrize ", e);
        }
    }

    public void getGiftCardValueInfo(String locationId, String pin, String serial, final GiftCardValueInfoCallback callback) {
        try {
            view.showProgressDialog(IntensifyApp.getInstance().getContextLocal().getString(R.string.please_wait));
            // The answer goes to the callback passed in, not to view; view is used here only for
            // the progress dialog.
            ApiController.getInstance().getGiftCardValue(RequestGenerator.createRequest(createGiftCardRequest(locationId, pin, serial), StorageManager.getInstance().prepareLoginAuthData(), true), new OnResponseCallback() {
                @Override
                public void onSuccess(Object object) {
                    view.hideProgressDialog();
                    GiftCardValueResponse giftCardValueResponse = (GiftCardValueResponse) object;
                    if (giftCardValueResponse.getResult() == 1) {
                        callback.getGiftCardValueInfoSuccess(giftCardValueResponse);
                    } else {
                        callback.getGiftCardValueInfoFailure(giftCardValueResponse.getMsg());
                    }
                }

                @Override
                public void onFailure() {
                    view.hideProgressDialog();
                    // Null again means no answer from the server.
                    callback.getGiftCardValueInfoFailure(null);
                }
            });
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "getGiftCardValueInfo ", e);
        }
    }

    /**
     * Moves the card's whole balance into the user's app cash.
     */
    public void transferGiftCardValue(String locationId, String pin, String serial, final GiftCardValueTransferCallback callback) {
        try {
            view.showProgressDialog(IntensifyApp.getInstance().getContextLocal().getString(R.string.please_wait));
            // Same request body as the value lookup; only the ApiController endpoint differs.
            ApiController.getInstance().transferGiftCardValue(RequestGenerator.createRequest(createGiftCardRequest(locationId, pin, serial), StorageManager.getInstance().prepareLoginAuthData(), true), new OnResponseCallback() {
                @Override
                public void onSuccess(Object object) {
                    view.hideProgressDialog();
                    GiftCardValueResponse giftCardValueResponse = (GiftCardValueResponse) object;
                    if (giftCardValueResponse.getResult() == 1) {
                        callback.transferGiftCardValueSuccess(giftCardValueResponse);
                    } else {
                        callback.transferGiftCardValueFailure(giftCardValueResponse.getMsg());
                    }
                }

                @Override
                public void onFailure() {
                    view.hideProgressDialog();
                    callback.transferGiftCardValueFailure(null);
                }
            });
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "transferGiftCardValue ", e);
        }
    }

    /**
     * Builds the body that both gift card calls share. Values are set as given, with no check for
     * empty pin or serial.
     */
    private GiftCardRequest createGiftCardRequest(String locationId, String pin, String serial) {
        GiftCardRequest giftCardRequest = new GiftCardRequest();
        giftCardRequest.setLocation_id(locationId);
        giftCardRequest.setPin(pin);
        giftCardRequest.setSerial(serial);
        return giftCardRequest;
    }

    public interface GiftCardValueInfoCallback {
        void getGiftCardValueInfoSuccess(GiftCardValueResponse giftCardValueResponse);

        void getGiftCardValueInfoFailure(String message);
    }

    public interface GiftCardValueTransferCallback {
        void transferGiftCardValueSuccess(GiftCardValueResponse giftCardValueResponse);

        void transferGiftCardValueFailure(String message);
    }

    /**
     * transferGiftCardValueSuccess/Failure here are not called: the transfer answers through its
     * GiftCardValueTransferCallback.
     */
    public interface View extends BaseView {
        void loadPrizesListSuccess(PrizesResponse prizesResponse);

        void loadPrizesListFailure(String message);

        void claimPrizeSuccess(String message);

        void claimPrizeFailure(String message);

        void transferGiftCardValueSuccess(GiftCardValueResponse giftCardValueResponse);

        /**
         * Takes no message, unlike transferGiftCardValueFailure in GiftCardValueTransferCallback.
         */
        void transferGiftCardValueFailure();
    }
}
