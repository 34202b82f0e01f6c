/*
 * Builds the account screen: profile text, the user's barcode, a promotions list, claimable
 * prizes, and buttons that open profile settings, booking history, winning history, saved cards
 * and a gift card dialog. Cached app parameters and flags from Utility decide which of these
 * sections appear. Prize loading and claiming go through AccountFragmentPresenter, which reports
 * back through the View methods at the end of the class. Gift card lookup and transfer go through
 * per-call callback objects instead. Whenever any of these calls fails with the exact message
 * "Error getting user details.", the user is logged out locally.
 */
package com.mitevel.intensify.fragments.account;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.activity.main.MainActivity;
import com.mitevel.intensify.activity.scanner.ScannerActivity;
import com.mitevel.intensify.cache.LocalCacheData;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.fragments.base.RootFragment;
import com.mitevel.intensify.fragments.handler.FragmentSetter;
import com.mitevel.intensify.interfaces.OnClickMenuButtonCallback;
import com.mitevel.intensify.managers.ActionBarManager;
import com.mitevel.intensify.managers.CommonActionsManager;
import com.mitevel.intensify.managers.DialogManager;
import com.mitevel.intensify.managers.ProgressBarManager;
import com.mitevel.intensify.managers.PublishUserActionManager;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.appParameters.AppParams;
import com.mitevel.intensify.model.giftMoney.GiftCardValueResponse;
import com.mitevel.intensify.model.login.User;
import com.mitevel.intensify.model.profile.Prize;
import com.mitevel.intensify.model.profile.PrizesResponse;
import com.mitevel.intensify.model.promotion.Promotion;
import com.mitevel.intensify.model.promotion.PromotionResponse;
import com.mitevel.intensify.utils.KeyboardUtil;
import com.mitevel.intensify.utils.LogUtil;
import com.mitevel.intensify.utils.Utility;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.List;

/**
 * Acts as the View side of AccountFragmentPresenter, so the presenter can drive the progress
 * indicators and deliver prize and gift card results here.
 */
public class AccountFragment extends RootFragment implements AccountFragmentPresenter.View {

    /**
     * Created anew in each onCreateView and null before it; the prize-claim confirmation and the
     * gift card buttons call into it.
     */
    AccountFragmentPresenter accountFragmentPresenter;
    /**
     * Tag written with every log entry this class adds through LogUtil.
     */
    public static final String TAG = "AccountFragment";

    @BindView(R.id.profile_txt)
    TextView profile_txt;
    @BindView(R.id.prizesLayout)
    RelativeLayout prizesLayout;
    @BindView(R.id.claim_prices_list)
    RecyclerView claim_prices_list;
    @BindView(R.id.promotions_holder)
    LinearLayout promotions_holder;

    /**
     * Vertical layout manager for the prizes RecyclerView, created in setLayoutData.
     */
    private LinearLayoutManager linearLayoutManagerPrizes;
    /**
     * Replaced with a new adapter on each successful prize load, so the list always shows the
     * latest response.
     */
    private PrizesListAdapter prizesListAdapter;
    /**
     * Taken from the activity's system service in onCreateView and used by showPromotions to
     * inflate one row per promotion; null until the view exists.
     */
    private LayoutInflater layoutInflater;

    @BindView(R.id.barcodeText)
    TextView tvBarcode;
    @BindView(R.id.barcode)
    ImageView ivBarcode;

    @BindView(R.id.creditCardsRelative)
    RelativeLayout creditCardsRelative;

    @BindView(R.id.btnWinningHistory)
    LinearLayout btnWinningHistory;
    @BindView(R.id.btnBookingHistory)
    LinearLayout btnBookingHistory;
    @BindView(R.id.btnProfileSettings)
    LinearLayout btnProfileSettings;
    @BindView(R.id.btnCreditCards)
    LinearLayout btnCreditCards;
    @BindView(R.id.btnGiftCard)
    LinearLayout btnGiftCard;
    @BindView(R.id.loader_bar)
    ProgressBar loader_bar;


    /**
     * Intent extra key from which onActivityResult reads the scanned code returned by
     * ScannerActivity.
     */
    public static final String BARCODE_SCANNER_RESULT = "scannerResult";
    /**
     * Request code passed to startActivityForResult when launching the scanner, and matched again
     * in onActivityResult and onRequestPermissionsResult.
     */
    public static final int BARCODE_SCANNER_RESULT_CODE = 10;

    /**
     * Request code matched in onRequestPermissionsResult; any other code falls through the switch
     * and is ignored.
     */
    private static final int ZXING_CAMERA_PERMISSION = 1;
    /**
     * Activity class that onRequestPermissionsResult starts after the camera permission is
     * granted; the launch is skipped while this is null.
     */
    private Class<?> mClss;

    /**
     * Serial number field of the gift card dialog opened most recently; kept as a field so
     * onActivityResult can write a scanned code into it. Each new dialog overwrites it.
     */
    private EditText edSerialNumber ;
    /**
     * Set in onAttach only when the host activity implements the interface; while null, the bottom
     * menu selection is not updated.
     */
    private OnClickMenuButtonCallback onClickMenuButtonCallback;
    /**
     * User snapshot read from StorageManager when the view is created; setLayoutData takes the
     * barcode from it.
     */
    private User userLocal;
    /**
     * ButterKnife binding for the view fields, released in onDestroyView.
     */
    private Unbinder unbinder;
    /**
     * Created in setLayoutData; until then a progress request that carries a message shows
     * nothing.
     */
    private ProgressBarManager mConnectionProgressDialog;

    /**
     * Factory that attaches an empty arguments bundle; nothing in this class reads from it.
     */
    public static AccountFragment newInstance() {

        AccountFragment accountFragment = new AccountFragment();

        // dataForFragment
        Bundle args = new Bundle();
        accountFragment.setArguments(args);

        return  accountFragment;
    }

    /**
     * Uses the Activity overload of onAttach to capture the host as the menu callback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Throws ClassCastException when the host lacks OnClickMenuButtonCallback; the catch
            // logs it at level 2 and leaves the callback null.
            onClickMenuButtonCallback = (OnClickMenuButtonCallback) activity;
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "onAttach ", e);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View initialiseView = inflater.inflate(R.layout.fragment_account, container, false);
        layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Must run before any bound field is touched; the visibility and listener code below, and
        // the presenter's layout setup, all rely on these views.
        unbinder = ButterKnife.bind(this, initialiseView);
        userLocal = StorageManager.getInstance().getUserData();

        // The presenter is built only after binding and reading the user, then asked to set up the
        // layout right away.
        accountFragmentPresenter = new AccountFragmentPresenter(this);
        accountFragmentPresenter.setLayout();
        // Marks Account as the selected bottom menu entry in the host.
        if (onClickMenuButtonCallback != null) {
            onClickMenuButtonCallback.setMenuButton(MainActivity.BOTTOM_MENU.ACCOUNT);
        }
        // A missing LOYALTY parameter counts as enabled. Only the value "1" also enables it: for
        // example "0" hides winning history and the prize section and never loads prizes.
        String loyalty_enabled = LocalCacheData.getInstance().getAppParamValueByCode(AppData.APP_PARAM_NAMES.LOYALTY.value());
        if (loyalty_enabled == null || loyalty_enabled.equals("1")) {
            accountFragmentPresenter.loadPrizesList();
            // Even with loyalty on, winning history has its own flag and is hidden when that flag
            // is off.
            if (btnWinningHistory != null && !Utility.isWinningHistoryEnabled()) {
                btnWinningHistory.setVisibility(View.GONE);
            }
        } else {
            if (btnWinningHistory != null) {
                btnWinningHistory.setVisibility(View.GONE);
            }
            if (prizesLayout != null) {
                prizesLayout.setVisibility(View.GONE);
            }
        }

        // Only the gift card button gets a click listener here; when the feature is off the button
        // is hidden and has no handler.
        if (Utility.isGiftCardEnabled()) {
            btnGiftCard.setVisibility(View.VISIBLE);
            btnGiftCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showGiftsCardValueDialog();
                }
            });
        }else {
            btnGiftCard.setVisibility(View.GONE);
        }
        String purchase_history = LocalCacheData.getInstance().getAppParamValueByCode(AppData.APP_PARAM_NAMES.PURCHASE_HISTORY.value());
        // Booking history is hidden when the use_web_payment string resource is "true" (any case),
        // or when PURCHASE_HISTORY is missing or "0".
        if (getString(R.string.use_web_payment).equalsIgnoreCase("true") || purchase_history == null || purchase_history.equals("0")) {
            btnBookingHistory.setVisibility(View.GONE);
             // Width 0 with weight 1 lets the gift card button share the row evenly with its
             // siblings. With booking history gone, its left margin is only 2 px.
             LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(2, 2, 2, 2);
            params.weight = 1;
            btnGiftCard.setLayoutParams(params);
        } else{
            // With booking history shown, the gift card button keeps weight 1 but gets a 15 dp
            // left gap to separate it from its neighbour.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            // applyDimension multiplies by the screen density, so 15 dp becomes 30 px on a
            // density-2.0 screen and 45 px on a density-3.0 screen.
            int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, IntensifyApp.getInstance().getContextLocal().getResources().getDisplayMetrics());
            params.setMargins(pixels, 2, 2, 2);
            params.weight = 1;
            btnGiftCard.setLayoutParams(params);
        }
        // Listens for broadcasts asking this screen to refresh the points
        refreshPointsReceiver = new RefreshPointsReceiver();
        // The receiver is registered on the host activity, so it lives with the activity rather
        // than with this fragment's view.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.retrieversoftware.orionrefreshPointsListenerInFrag");
        getActivity().registerReceiver(refreshPointsReceiver, intentFilter);
        // Opting into the options menu is what makes manageToolbarMenu run for this screen.
        setHasOptionsMenu(true);
        return initialiseView;
    }

    /**
     * Connectivity changes are ignored on this screen.
     */
    @Override
    protected void onNetworkStateChanged(boolean connected) {

    }

    @Override
    public void setLayoutData() {
        mConnectionProgressDialog = new ProgressBarManager(getActivity());
        String profile_description = Utility.getAppParamsText(AppData.APP_PARAM_NAMES.PROFILE_TEXT.value());

        // Profile text is treated as HTML and shown only when it is present and non-empty;
        // otherwise the view is removed from the layout.
        if (profile_description != null && !profile_description.isEmpty()) {
            profile_txt.setVisibility(View.VISIBLE);
            profile_txt.setText(Html.fromHtml(profile_description));
        } else {
            profile_txt.setVisibility(View.GONE);
        }
        // Saved cards need both a logged-in user and the save-card flag; the button listener is
        // set only in that case.
        if (StorageManager.getInstance().isLoggedIn() && Utility.isSaveCreditCardAllowed()) {
            creditCardsRelative.setVisibility(View.VISIBLE);
            btnCreditCards.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentSetter.getInstance(getActivity()).setCreditCardsListFragment();
                }
            });
        } else {
            creditCardsRelative.setVisibility(View.GONE);
        }


        // Renders userLocal's barcode into the text and image views through Utility.
        Utility.setupBarcode(userLocal.getBarcode(), tvBarcode, ivBarcode, false);

        // Fixed size lets the RecyclerView skip re-measuring itself when its adapter contents
        // change.
        claim_prices_list.setHasFixedSize(true);
        linearLayoutManagerPrizes = new LinearLayoutManager(getActivity());
        claim_prices_list.setLayoutManager(linearLayoutManagerPrizes);

        btnProfileSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSetter.getInstance(getActivity()).setEditProfileFragment();
            }
        });
        btnBookingHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSetter.getInstance(getActivity()).setBookingHistoryFragment();
            }
        });
        btnWinningHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSetter.getInstance(getActivity()).setWinningHistoryFragment();
            }
        });

        // Promotions are fetched every time this method runs. On success, showPromotions appends
        // rows to promotions_holder without clearing it first. On failure, only a non-empty
        // message is shown as a toast.
        CommonActionsManager.getInstance().getListPromotions(new CommonActionsManager.CommonActionsListener() {
            @Override
            public void onPromotionSuccess(PromotionResponse promotionResponse) {
                showPromotions(promotionResponse.getPromotions());
            }

            @Override
            public void onPromotionFailure(String msg) {
                if (msg != null && !msg.isEmpty()) {
                    Utility.showToast(msg);
                }
            }
        });
    }

    @Override
    public void showProgressDialog(String msg) {
        if (msg != null && !msg.isEmpty()) {
            if (mConnectionProgressDialog != null) {
                mConnectionProgressDialog.displayProgressDialogMessage(msg);
            }
        } else {
            loader_bar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideProgressDialog() {
        loader_bar.setVisibility(View.GONE);
        if (mConnectionProgressDialog != null) {
            mConnectionProgressDialog.dismissProgressDialog();
        }
    }

    @Override
    protected void manageToolbarMenu(Menu menu) {
        if (menu != null) {
            MenuItem searchItem = menu.findItem(R.id.search_menu);
            MenuItem locationItem = menu.findItem(R.id.location_menu);
            searchItem.setVisible(false);
            locationItem.setVisible(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The home indicator is hidden because this screen is reached from the bottom menu, not
        // pushed on a back stack.
        ActionBarManager.getInstance(getActivity()).hideHome();
        ((MainActivity) getActivity()).setToolbarColor(false, false);

        if (StorageManager.getInstance().isLoggedIn()) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).setTitleToolbar(StorageManager.getInstance().getUserData().getFullName(), false);
            }
        } else {
            if (getActivity() != null) {
                String title = StorageManager.getInstance().getSelectedLocation() != null ? StorageManager.getInstance().getSelectedLocation().getLocation_name() : getString(R.string.app_name);
                ((MainActivity) getActivity()).setTitleToolbar(title, false);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After unbind, the ButterKnife-bound fields no longer point at views, so callbacks that
        // arrive later must not touch them.
        unbinder.unbind();
    }

    /**
     * For each promotion, this inflates a row, sizes its image, wires a click that opens the
     * promotion's link, starts the image load and appends the row with a 10 px bottom margin. A
     * null or empty list adds nothing.
     */
    private void showPromotions(List<Promotion> promotions) {
        try {
            if (promotions != null && !promotions.isEmpty()) {
                for (Promotion itemPromotion : promotions) {
                    // Inflated with a null parent, so the row's size and margins come from the
                    // layout params passed to addView below.
                    View promotionView = layoutInflater.inflate(R.layout.fragment_repertoire_promotion_item, null);
                    LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    linearLayoutParams.setMargins(0, 0, 0, 10);
                    ImageView promotionImage = promotionView.findViewById(R.id.promotion_image_constraint);
                    ConstraintLayout constraintLayout = promotionView.findViewById(R.id.constraint_layout);
                    // A non-empty video link wins over the plain URL. For example, video "" and
                    // url "u" gives "u", while any non-empty video is used as is.
                    final String promotion_url = itemPromotion.getVideo().equals("") ? itemPromotion.getUrl() : itemPromotion.getVideo();
                    // The chosen link is stored as the row's tag.
                    promotionView.setTag(promotion_url);

                    ConstraintSet set = new ConstraintSet();
                    set.clone(constraintLayout);
                    // The ratio is read as width against a height of 1. For example, imageRatio
                    // "2" gives "2:1", an image twice as wide as tall, and a null ratio gives a
                    // square "1:1".
                    String width_percent = itemPromotion.getImageRatio() == null ? "1" : itemPromotion.getImageRatio();
                    set.setDimensionRatio(promotionImage.getId(), width_percent + ":" + "1");
                    set.applyTo(constraintLayout);


                    // Each click publishes a "promotion" user action with the promotion id, then
                    // opens the link with ACTION_VIEW only when it is non-empty. Nothing happens
                    // once the fragment is detached.
                    promotionView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (getActivity() != null) {
                                PublishUserActionManager.getInstance().publishUserAction("promotion",
                                        itemPromotion.getPromotion_id() + "", "", getActivity());
                                if (promotion_url != null && !promotion_url.isEmpty()) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(promotion_url));
                                    startActivity(intent);
                                }
                            }

                        }
                    });

                    // The image address is the url_root string followed by "img/promotion/" and
                    // the file name. Glide caches it on disk with the AUTOMATIC strategy and
                    // cross-fades it in. Rows without an image keep an empty image view.
                    if (itemPromotion.getImage() != null) {
                        Glide.with(getActivity()).load(IntensifyApp.getInstance().getContextLocal().getString(R.string.url_root) +
                                "img/promotion/" + itemPromotion.getImage())
                                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))
                                .transition(DrawableTransitionOptions.withCrossFade()).into(promotionImage);
                    }
                    promotions_holder.addView(promotionView, linearLayoutParams);
                }
            }
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "showPromotions ", e);
        }
    }

    /**
     * A non-empty list shows the prize section with a new adapter; a null or empty list hides it.
     * Tapping a prize opens a yes/no question dialog, and only the positive answer asks the
     * presenter to claim that prize id.
     */
    private void setPrizesListAdapter(List<Prize> prizes) {
        try {
            if (prizes != null && !prizes.isEmpty()) {
                prizesLayout.setVisibility(View.VISIBLE);
                prizesListAdapter = new PrizesListAdapter(prizes, getActivity(), (prizeId, prizePoints) -> {
                    final String first_dialog_text = IntensifyApp.getInstance().getContextLocal().getString(R.string.spend_points);
                    final String second_dialog_text = IntensifyApp.getInstance().getContextLocal().getString(R.string.pay_by_points);
                    // The pay_by_points text is passed before the spend_points text; a negative
                    // answer does nothing.
                    DialogManager.getInstance(getActivity()).showQuestionDialog(second_dialog_text, first_dialog_text, null, null, null, new DialogManager.baseButtonsCallback() {
                        @Override
                        public void positiveClick() {
                            accountFragmentPresenter.claimPrize(prizeId);
                        }

                        @Override
                        public void negativeClick() {

                        }
                    }, DialogManager.QUESTION_DIALOG_TYPE.SECOND_YES);

                });

                claim_prices_list.setAdapter(prizesListAdapter);
            } else {
                prizesLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "setPrizesListAdapter ", e);
        }
    }

    /**
     * Builds a new gift card dialog on each call. It runs in two stages, chosen by the proceed
     * button's label: first look up the card's balance, then move that value into the app. The
     * dialog closes only through cancel, the close icon or a successful transfer.
     */
    private void showGiftsCardValueDialog() {
        try {
            final Dialog giftCardsDialog = new Dialog(getActivity());
            // No title bar and a transparent window background, so only the dialog layout itself
            // is visible.
            giftCardsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            ColorDrawable windowBackround = new ColorDrawable(android.graphics.Color.TRANSPARENT);
            giftCardsDialog.getWindow().setBackgroundDrawable(windowBackround);
            // Neither the back key nor a tap outside closes the dialog, which keeps the two-stage
            // flow from being abandoned halfway.
            giftCardsDialog.setCanceledOnTouchOutside(false);
            giftCardsDialog.setCancelable(false);
            giftCardsDialog.setContentView(R.layout.dialog_gift_card_details);
            LinearLayout layoutCardDetails = giftCardsDialog.findViewById(R.id.lvCardDetails);
            LinearLayout layoutCardDetailsInfo = giftCardsDialog.findViewById(R.id.lvCardDetailsInfo);

            TextView tvTitle = giftCardsDialog.findViewById(R.id.tvTitle);
            // Stored in the field rather than a local so a scanner result can be placed into this
            // dialog.
            edSerialNumber = giftCardsDialog.findViewById(R.id.edSerialNumber);
            EditText edPinNumber = giftCardsDialog.findViewById(R.id.edPinNumber);
            TextView tvSerialNumber = giftCardsDialog.findViewById(R.id.tvSerialNumber);
            TextView tvGiftCardBalance = giftCardsDialog.findViewById(R.id.tvGiftCardBalance);
            TextView tvNoAmount = giftCardsDialog.findViewById(R.id.tvNoAmount);
            TextView btnCancel = giftCardsDialog.findViewById(R.id.btnCancel);
            TextView btnProceed = giftCardsDialog.findViewById(R.id.btnProceed);
            TextView tvMessage = giftCardsDialog.findViewById(R.id.tvMessage);
            ImageView closeImg = giftCardsDialog.findViewById(R.id.closeImg);
            TextView tvGiftCardTitle = giftCardsDialog.findViewById(R.id.tvGiftCardTitle);
            tvGiftCardTitle.setText(IntensifyApp.getInstance().getContextLocal().getString(R.string.gift_card));
            // The GIFT_CARD_CHECK parameter is rendered as HTML, and LinkMovementMethod makes any
            // links in it tappable.
            String transferMessage = Utility.getAppParamsText(AppData.APP_PARAM_NAMES.GIFT_CARD_CHECK.value());
            tvMessage.setText(Html.fromHtml(transferMessage));
            tvMessage.setMovementMethod(LinkMovementMethod.getInstance());

            CheckBox chkConfirmCard = giftCardsDialog.findViewById(R.id.chkConfirmCard);
            TextView termsMessage = giftCardsDialog.findViewById(R.id.txtConfirmCard);

            btnProceed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read on every click, so the location chosen at that moment is sent ("0"
                    // while none is selected).
                    String location_id = StorageManager.getInstance().getLocationId();
                    // Closes the keyboard on every press, before any validation.
                    KeyboardUtil.closeKeyboardDialog(edSerialNumber, getActivity());
                    // Stage one runs while the label still reads proceed (compared ignoring case).
                    // The success path below relabels the button, which routes later presses to
                    // the transfer branch.
                    if (btnProceed.getText().toString().equalsIgnoreCase(IntensifyApp.getInstance().getContextLocal().getString(R.string.proceed))) {
                        // The PIN is checked first and then the serial; if either is blank after
                        // trimming, the all_mandatory toast is shown and no request is sent.
                        if (!edPinNumber.getText().toString().trim().isEmpty()) {
                            if (!edSerialNumber.getText().toString().trim().isEmpty()) {
                                accountFragmentPresenter.getGiftCardValueInfo(location_id, edPinNumber.getText().toString().trim(), edSerialNumber.getText().toString().trim(), new AccountFragmentPresenter.GiftCardValueInfoCallback() {
                                    @Override
                                    public void getGiftCardValueInfoSuccess(GiftCardValueResponse giftCardValueResponse) {
                                        // A null response or a null amount leaves the dialog
                                        // unchanged, still in stage one.
                                        if (giftCardValueResponse != null && giftCardValueResponse.getAmount() != null) {
                                            tvTitle.setText(IntensifyApp.getInstance().getContextLocal().getString(R.string.gift_card_info_title));
                                            // From here on the dialog is in stage two: the input
                                            // layout is hidden and the card details layout is
                                            // shown.
                                            btnProceed.setText(IntensifyApp.getInstance().getContextLocal().getString(R.string.transfer_to_app));
                                            layoutCardDetails.setVisibility(View.GONE);
                                            layoutCardDetailsInfo.setVisibility(View.VISIBLE);
                                            // The trimmed serial number is wrapped in bold tags
                                            // and shown after the gift_card_num label.
                                            String serialNumber = "<b>" + edSerialNumber.getText().toString().trim() + "</b> ";
                                            tvSerialNumber.setText(Html.fromHtml(IntensifyApp.getInstance().getContextLocal().getString(R.string.gift_card_num) + " " + serialNumber));
                                            String balanceAmount = "";
                                            // A non-empty amount is parsed as a double and
                                            // formatted by Utility, with a "$" in front. An empty
                                            // amount is shown as a bold "$0.00".
                                            if (giftCardValueResponse.getAmount() != null
                                                    && !giftCardValueResponse.getAmount().isEmpty()) {
                                                balanceAmount = "<b>$" + Utility.formatValueWithDecimals(Double.parseDouble(giftCardValueResponse.getAmount())) + "</b> ";
                                                tvGiftCardBalance.setText(Html.fromHtml(IntensifyApp.getInstance().getContextLocal().getString(R.string.gift_card_balance) + " " + balanceAmount));
                                            } else {
                                                balanceAmount = "<b>$" + "0.00" + "</b>";
                                                tvGiftCardBalance.setText(Html.fromHtml(IntensifyApp.getInstance().getContextLocal().getString(R.string.gift_card_balance) + " " + balanceAmount));

                                            }


                                            // Replaces the check message with the
                                            // GIFT_CARD_TRANSFER text, again as HTML with tappable
                                            // links.
                                            String transferMessage = Utility.getAppParamsText(AppData.APP_PARAM_NAMES.GIFT_CARD_TRANSFER.value());
                                            tvMessage.setText(Html.fromHtml(transferMessage));
                                            tvMessage.setMovementMethod(LinkMovementMethod.getInstance());

                                            // The button starts dimmed, disabled and not
                                            // clickable; only the terms checkbox below can turn it
                                            // back on.
                                            btnProceed.setAlpha(0.5f);
                                            btnProceed.setEnabled(false);
                                            btnProceed.setClickable(false);
                                            // A balance above zero shows the terms checkbox. Zero
                                            // or a negative value shows tvNoAmount and keeps the
                                            // button off, so a card with nothing on it cannot be
                                            // transferred.
                                            if (Double.parseDouble(giftCardValueResponse.getAmount()) > 0) {
                                                termsMessage.setVisibility(View.VISIBLE);
                                                chkConfirmCard.setVisibility(View.VISIBLE);
                                                // The terms text is taken from the TERMS parameter
                                                // and set only when it is non-empty; otherwise the
                                                // label keeps its layout text.
                                                AppParams appParam = LocalCacheData.getInstance().getAppParamByCode(AppData.APP_PARAM_NAMES.TERMS.value(), true);
                                                String terms = null;
                                                if (appParam != null) {
                                                    terms = LocalCacheData.getInstance().getAppParamByCode(AppData.APP_PARAM_NAMES.TERMS.value(), true).getParam_value();
                                                }
                                                if (terms != null && !terms.isEmpty()) {
                                                    String finalTerm = String.format(IntensifyApp.getInstance().getContextLocal().getString(R.string.terms_conditions_gifts), terms);
                                                    termsMessage.setText(Html.fromHtml(finalTerm));
                                                    termsMessage.setMovementMethod(LinkMovementMethod.getInstance());
                                                }
                                                // Enabled state follows the checkbox at this moment,
                                                // but clickability and alpha stay off until the
                                                // first change. The listener below then keeps
                                                // enabled, clickable and alpha (1 when checked, 0.5
                                                // when not) in step.
                                                btnProceed.setEnabled(chkConfirmCard.isChecked());
                                                chkConfirmCard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                        @Override
                                                        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                                                            btnProceed.setEnabled(checked);
                                                            btnProceed.setClickable(checked);
                                                            if (checked) {
                                                                btnProceed.setAlpha(1f);
                                                            } else {
                                                                btnProceed.setAlpha(0.5f);
                                                            }

                                                        }
                                                    });

                                            } else {
                                                termsMessage.setVisibility(View.GONE);
                                                chkConfirmCard.setVisibility(View.GONE);
                                                tvNoAmount.setVisibility(View.VISIBLE);
                                                btnProceed.setAlpha(0.5f);
                                                btnProceed.setEnabled(false);
                                                btnProceed.setClickable(false);
                                            }
                                        }
                                    }

                                    @Override
                                    public void getGiftCardValueInfoFailure(String message) {
                                        if (message != null && !message.isEmpty()) {
                                            DialogManager.getInstance(getActivity()).alertDialog(message, null);
                                            if (message.equalsIgnoreCase("Error getting user details.")) {
                                                logoutLocally();
                                            }
                                        }
                                    }

                                });

                            } else {
                                Utility.showToast(IntensifyApp.getInstance().getContextLocal().getString(R.string.all_mandatory));
                            }
                        } else {
                            Utility.showToast(IntensifyApp.getInstance().getContextLocal().getString(R.string.all_mandatory));
                        }
                    } else if (btnProceed.getText().toString().equalsIgnoreCase(IntensifyApp.getInstance().getContextLocal().getString(R.string.transfer_to_app))) {
                        accountFragmentPresenter.transferGiftCardValue(location_id, edPinNumber.getText().toString().trim(), edSerialNumber.getText().toString().trim(), new AccountFragmentPresenter.GiftCardValueTransferCallback() {
                            @Override
                            public void transferGiftCardValueSuccess(GiftCardValueResponse giftCardValueResponse) {
                                // The dialog closes before the result alert appears. The server's
                                // message replaces the default "Transfer success." text when it is
                                // non-empty.
                                giftCardsDialog.dismiss();
                                String message = "Transfer success.";
                                if (giftCardValueResponse.getMsg() != null && !giftCardValueResponse.getMsg().isEmpty())
                                    message = giftCardValueResponse.getMsg();
                                DialogManager.getInstance(getActivity()).alertDialog(message,
                                        new DialogManager.baseButtonsCallback() {
                                            @Override
                                            public void positiveClick() {
                                                giftCardsDialog.dismiss();
                                            }

                                            @Override
                                            public void negativeClick() {

                                            }
                                        });
                                // Refreshes the user's profile data so the value added by the
                                // transfer shows in the app.
                                CommonActionsManager.getInstance().refreshUserProfileData(getActivity());
                            }

                            @Override
                            public void transferGiftCardValueFailure(String message) {
                                if (message != null && !message.isEmpty()) {
                                    // The session error logs the user out without an alert; any
                                    // other non-empty message is shown in an alert.
                                    if (message.equalsIgnoreCase("Error getting user details.")) {
                                        logoutLocally();
                                    } else {
                                        DialogManager.getInstance(getActivity()).alertDialog(message,
                                                null);
                                    }
                                }
                            }

                        });
                    }
                }
            });
            // Tapping the right-hand icon of the serial number field opens the scanner
            edSerialNumber.setOnTouchListener((v, event) -> {
                // Only a finger lift counts. Its raw x must be at or past the view's right edge
                // minus its total right padding, the strip holding the end icon. Returning true
                // consumes that tap; every other touch returns false so normal editing still
                // works.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() >= (edSerialNumber.getRight() - edSerialNumber.getTotalPaddingRight())) {
                        openBarcodeScanner();

                        return true;
                    }
                }
                return false;
            });
            // Cancel and the close icon both just dismiss, and no request is sent.
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    giftCardsDialog.dismiss();
                }
            });
            closeImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    giftCardsDialog.dismiss();
                }
            });
            // Any exception while building the dialog is caught below and logged, in which case no
            // dialog appears.
            giftCardsDialog.show();

        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "showGiftsCardValueDialog ", e);
        }
    }
    /**
     * On Android 6.0 and later, the camera permission is requested at runtime through Dexter and
     * the scanner starts only once it is granted. A denial does nothing, and a rationale request
     * simply continues without extra UI. Older versions grant permissions at install time, so the
     * scanner starts directly.
     */
    private void openBarcodeScanner() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Dexter.withContext(IntensifyApp.getInstance().getApplicationContext())
                        .withPermission(Manifest.permission.CAMERA)
                        .withListener(new PermissionListener() {
                            @Override
                            public void onPermissionGranted(PermissionGrantedResponse response) {
                                Intent i = new Intent(getActivity(), ScannerActivity.class);
                                startActivityForResult(i, BARCODE_SCANNER_RESULT_CODE);
                            }

                            @Override
                            public void onPermissionDenied(PermissionDeniedResponse response) {

                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                token.continuePermissionRequest();
                            }
                        }).check();
            } else {
                Intent i = new Intent(getActivity(), ScannerActivity.class);
                startActivityForResult(i, BARCODE_SCANNER_RESULT_CODE);
            }
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "openBarcodeScanner ", e);
        }

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only on the scanner's request code with RESULT_OK and a non-null scannerResult
        // extra. The code is written into the serial field of the gift card dialog opened most
        // recently.
        if (requestCode == BARCODE_SCANNER_RESULT_CODE && resultCode == Activity.RESULT_OK && data.getStringExtra(BARCODE_SCANNER_RESULT) != null) {
            String scanResult = data.getStringExtra(BARCODE_SCANNER_RESULT);
            if (scanResult != null) {
                edSerialNumber.setText(scanResult);
            } else {
                Utility.showToast(IntensifyApp.getInstance().getContextLocal().getString(R.string.read_qr_error));
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the ZXING_CAMERA_PERMISSION code is handled. A grant starts mClss for a scanner
        // result, and a refusal or an empty result array shows the grant_camera toast.
        switch (requestCode) {
            case ZXING_CAMERA_PERMISSION:
                // An empty grantResults array, which can happen when the request is interrupted,
                // is treated as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mClss != null) {
                        Intent intent = new Intent(getActivity(), mClss);
                        startActivityForResult(intent, BARCODE_SCANNER_RESULT_CODE);
                    }
                } else {
                    Utility.showToast(IntensifyApp.getInstance().getContextLocal().getString(R.string.grant_camera));
                }
                return;
        }
    }

    @Override
    public void loadPrizesListSuccess(PrizesResponse prizesResponse) {
        if (prizesResponse != null) {
            prizesListAdapter = null;
            setPrizesListAdapter(prizesResponse.getPrizeList());

        }
    }

    @Override
    public void loadPrizesListFailure(String message) {
        if (message != null && !message.isEmpty()) {
            Utility.showToast(message);
            if (message.equalsIgnoreCase("Error getting user details.")) {
                logoutLocally();
            }
        }
    }

    @Override
    public void claimPrizeSuccess(String message) {
        if (message != null && !message.isEmpty()) {
            Utility.showToast(message);
        }
        CommonActionsManager.getInstance().refreshUserProfileData(getActivity());
    }

    @Override
    public void claimPrizeFailure(String message) {
        if (message != null && !message.isEmpty()) {
            Utility.showToast(message);
            if (message.equalsIgnoreCase("Error getting user details.")) {
                logoutLocally();
            }

        }
    }
    @Override
    public void transferGiftCardValueSuccess(GiftCardValueResponse giftCardValueResponse) {
        CommonActionsManager.getInstance().refreshUserProfileData(getActivity());
    }

    @Override
    public void transferGiftCardValueFailure() {

    }

}
