/*
 * Builds and shows the app's modal dialogs on the activity passed last to getInstance. Most go
 * through createDialog, which inflates the shared dialog_question layout with every optional part
 * hidden, and setButton, which shows one button and wires its tap to dismiss the dialog and run an
 * action. The no-internet, alert, question and notification dialogs are kept in fields so that the
 * query and dismiss methods can reach them. setButton also checks the notification field to choose
 * its dismiss order. Each public method catches and logs its own exceptions, so a dialog that
 * fails to show runs no callback.
 */
package com.mitevel.intensify.managers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.activity.login.LoginActivity;
import com.mitevel.intensify.cache.LocalCacheData;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.model.booking.Booking;
import com.mitevel.intensify.utils.LogUtil;
import com.mitevel.intensify.utils.Utility;

/**
 * The app's dialogs, shown on the activity passed last to getInstance. It keeps the no-internet,
 * alert, question and notification dialogs so that they can be queried and dismissed later.
 */
public class DialogManager {

    public static final String TAG = "DialogManager";

    /**
     * There is one instance for the whole app, so the dialog fields outlive the activity that
     * showed them until they are replaced.
     */
    private static DialogManager instance;

    /**
     * The activity is replaced on every getInstance call, so dialogs are built on the latest
     * caller's activity.
     */
    private Activity activity;

    /**
     * The no-internet dialog is reused while it shows and cleared by dismissInternetDialog. The
     * other three fields always hold the latest dialog of their kind.
     */
    private Dialog internetDialog;
    private Dialog alertDialog;
    private Dialog questionDialog;
    /**
     * setButton compares this field by identity, so only the notification stored here gets the
     * answer-then-dismiss order.
     */
    private Dialog notificationDialog;

    public interface baseButtonsCallback {
        void positiveClick();

        void negativeClick();
    }

    /**
     * The answer to a notification that asks for agreement: true when the user agreed.
     */
    public interface notificationCallback {
        void onAnswer(boolean isAgreed);
    }

    public interface orderDetailsDialogButtons {
        void onClose();

        void onCancelOrder(Booking booking);

        void onCancelReservation();
    }

    /**
     * CHECKBOX_SKIP adds a "don't show again" box; ticked when the positive button is tapped, the
     * question is not asked again (StorageManager.needShowDialog).
     */
    public enum ACTION_TYPE {CHECKBOX_SKIP}

    /**
     * Which of the two buttons is the positive one: the first (left) or the second (right).
     */
    public enum QUESTION_DIALOG_TYPE {FIRST_YES, SECOND_YES}

    private DialogManager() {
    }

    public static DialogManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new DialogManager();
        }
        // The activity is set even when the instance already exists, so each caller must pass its
        // current activity.
        instance.activity = activity;
        return instance;
    }

    /**
     * A dialog with the layout dialog_question: the text, an optional second text below it, an
     * optional checkbox and one or two buttons, none of them shown yet.
     */
    private Dialog createDialog(String text, String secondText) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Neither Back nor a tap outside closes the dialog, so a shown button is the only way out.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_question);

        ((TextView) dialog.findViewById(R.id.dialogText)).setText(text != null ? text : "");
        TextView dialogSecondText = dialog.findViewById(R.id.dialogSecondText);
        // An empty second text is hidden just like a null one.
        if (secondText != null && !secondText.isEmpty()) {
            dialogSecondText.setText(secondText);
        } else {
            dialogSecondText.setVisibility(View.GONE);
        }
        // Every optional part starts hidden. Callers reveal the buttons through setButton and the
        // checkbox directly.
        dialog.findViewById(R.id.dialogCheckbox).setVisibility(View.GONE);
        dialog.findViewById(R.id.dialogFirstBtn).setVisibility(View.GONE);
        dialog.findViewById(R.id.dialogSecondBtn).setVisibility(View.GONE);
        return dialog;
    }

    /**
     * Shows a button of the dialog with the label; a tap dismisses the dialog, then runs the action.
     * A notification answers first and is dismissed after, so it still shows while its answer runs
     * (BookingFragment: declining unchecks the seat, which must not bring the notice back).
     */
    private void setButton(Dialog dialog, int buttonId, String label, Runnable action) {
        TextView button = dialog.findViewById(buttonId);
        button.setText(label);
        button.setVisibility(View.VISIBLE);
        // Each call replaces the listener, so a button set twice keeps only the last label and
        // action.
        button.setOnClickListener(v -> {
            // This is decided at tap time against the current field, so it follows whichever
            // notification is stored when the button is pressed.
            boolean answerFirst = dialog == notificationDialog;
            if (!answerFirst) {
                dialog.dismiss();
            }
            if (action != null) {
                action.run();
            }
            // This runs for every dialog. A notification closes here after its answer; the others
            // were closed above, so this second dismiss has no effect.
            dialog.dismiss();
        });
    }

    private static boolean isShowing(Dialog dialog) {
        return dialog != null && dialog.isShowing();
    }

    private String getString(int resId) {
        return IntensifyApp.getInstance().getContextLocal().getString(resId);
    }

    /**
     * Shown once: while it is up, further calls do nothing.
     */
    public void noInternetDialog() {
        try {
            // A dismissed or never-built dialog is rebuilt, so repeated network drops never stack
            // copies.
            if (!isShowing(internetDialog)) {
                internetDialog = createDialog(getString(R.string.no_internet_connection), null);
                // OK has no action and only closes the dialog. The field stays set, so isShowing
                // turns false and the next call rebuilds.
                setButton(internetDialog, R.id.dialogFirstBtn, getString(R.string.ok), null);
                internetDialog.show();
            }
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "noInternetDialog ", e);
        }
    }

    public void dismissInternetDialog() {
        try {
            if (isShowing(internetDialog)) {
                internetDialog.dismiss();
            }
            // The field is cleared even if the dialog was not showing, so the next
            // noInternetDialog starts fresh.
            internetDialog = null;
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "dismissInternetDialog ", e);
        }
    }

    /**
     * The message with an OK button; OK calls cb.positiveClick() when cb is given.
     */
    public void alertDialog(String message, baseButtonsCallback cb) {
        try {
            // Each call builds a new dialog and overwrites the field, so isDialogAlertVisible
            // tracks only the latest alert. An older alert stays up until its own OK is tapped.
            alertDialog = createDialog(message, null);
            setButton(alertDialog, R.id.dialogFirstBtn, getString(R.string.ok), () -> {
                if (cb != null) {
                    cb.positiveClick();
                }
            });
            alertDialog.show();
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "alertDialog ", e);
        }
    }

    public boolean isDialogAlertVisible() {
        return isShowing(alertDialog);
    }

    /**
     * A yes/no question. secondText, when given, is shown below the text; null labels fall back to
     * YES and NO. QUESTION_DIALOG_TYPE places the positive button first or second.
     */
    public void showQuestionDialog(String text, String secondText, String positiveLabel, String negativeLabel,
                                   ACTION_TYPE actionType, baseButtonsCallback cb, QUESTION_DIALOG_TYPE questionDialogType) {
        try {
            questionDialog = createDialog(text, secondText);
            // Only null labels fall back to YES and NO; an empty label is used as given.
            String positive = positiveLabel != null ? positiveLabel : getString(R.string.yes_upper);
            String negative = negativeLabel != null ? negativeLabel : getString(R.string.no_upper);

            CheckBox checkBox = questionDialog.findViewById(R.id.dialogCheckbox);
            // The checkbox is shown only for CHECKBOX_SKIP. For a null type it stays hidden and
            // its state is never read.
            if (actionType == ACTION_TYPE.CHECKBOX_SKIP) {
                checkBox.setText(getString(R.string.dont_show_again));
                checkBox.setVisibility(View.VISIBLE);
            }

            // cb is required here, since both actions call it without a null check.
            Runnable onPositive = () -> {
                if (actionType == ACTION_TYPE.CHECKBOX_SKIP && checkBox.isChecked()) {
                    StorageManager.getInstance().setNeedShowDialog(true);
                }
                cb.positiveClick();
            };
            Runnable onNegative = cb::negativeClick;

            // Only SECOND_YES swaps the order; FIRST_YES and null both put the positive button
            // first.
            if (questionDialogType == QUESTION_DIALOG_TYPE.SECOND_YES) {
                setButton(questionDialog, R.id.dialogFirstBtn, negative, onNegative);
                setButton(questionDialog, R.id.dialogSecondBtn, positive, onPositive);
            } else {
                setButton(questionDialog, R.id.dialogFirstBtn, positive, onPositive);
                setButton(questionDialog, R.id.dialogSecondBtn, negative, onNegative);
            }
            questionDialog.show();
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "showQuestionDialog ", e);
        }
    }

    public void dismissShowQuestionDialog() {
        try {
            // Only the latest question dialog is reached; an earlier one still showing is left up.
            if (isShowing(questionDialog)) {
                questionDialog.dismiss();
            }
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "dismissShowQuestionDialog ", e);
        }
    }

    public void logoutDialog(baseButtonsCallback cb) {
        // Uses the default YES and NO labels, no checkbox, and the positive button first.
        showQuestionDialog(getString(R.string.logout_question), null, null, null, null, cb, QUESTION_DIALOG_TYPE.FIRST_YES);
    }

    /**
     * For a guest: the login button opens LoginActivity, which after a login reopens MainActivity.
     */
    public void notLoggedInDialog() {
        try {
            // This dialog is not stored in a field, so nothing can query or dismiss it later; only
            // its buttons close it.
            Dialog dialog = createDialog(getString(R.string.not_logged_in), null);
            setButton(dialog, R.id.dialogFirstBtn, getString(R.string.login), () -> {
                // The activity is read when the button is tapped, so it is the one passed most
                // recently to getInstance.
                Intent login = new Intent(activity, LoginActivity.class);
                login.putExtra(AppData.LOGIN_FROM_APP, AppData.LOGIN_FROM_APP);
                activity.startActivity(login);
            });
            // Cancel has no action and only dismisses the dialog.
            setButton(dialog, R.id.dialogSecondBtn, getString(R.string.cancel), null);
            dialog.show();
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "notLoggedInDialog ", e);
        }
    }

    /**
     * A push message: OK calls positiveClick, Close negativeClick.
     */
    public void showNotificationDialog(String message, baseButtonsCallback cb) {
        // cb::positiveClick evaluates cb at once, so a null cb throws here, before the try in
        // showNotification.
        showNotification(message, cb::positiveClick, cb::negativeClick);
    }

    /**
     * A message the user agrees to (true) or declines (false).
     */
    public void showNotificationDialog(String message, notificationCallback cb) {
        showNotification(message, () -> cb.onAnswer(true), () -> cb.onAnswer(false));
    }

    private void showNotification(String message, Runnable onOk, Runnable onClose) {
        try {
            // The field is overwritten before setButton runs, so at tap time the buttons' identity
            // check matches this dialog, and each button runs its answer before dismissing.
            notificationDialog = createDialog(message, null);
            setButton(notificationDialog, R.id.dialogFirstBtn, getString(R.string.ok), onOk);
            setButton(notificationDialog, R.id.dialogSecondBtn, getString(R.string.close), onClose);
            notificationDialog.show();
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "showNotificationDialog ", e);
        }
    }

    public boolean isDialogShowNotification() {
        return isShowing(notificationDialog);
    }

    /**
     * A booking's details with its code. From the order history (MY_ORDERS), a paid booking (status
     * "paid") offers a refund and a reservation (status "reservation") its cancellation, when the
     * app param cancel_booking is "1"; the caller does the request. Close always calls
     * cb.onClose().
     */
    public void showBookingDetailsDialog(AppData.BOOKING_DETAILS type, Booking booking, String msg, orderDetailsDialogButtons cb) {
        try {
            // The dialog is built here instead of through createDialog because it uses
            // dialog_booking_details; the window setup is the same.
            Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(R.layout.dialog_booking_details);

            TextView bookingMessage = dialog.findViewById(R.id.bookingMessage);
            // A null or empty msg hides the message row.
            if (msg != null && !msg.isEmpty()) {
                bookingMessage.setText(msg);
            } else {
                bookingMessage.setVisibility(View.GONE);
            }
            ((TextView) dialog.findViewById(R.id.bookingEventTitle)).setText(booking.getEvent_title());
            ((TextView) dialog.findViewById(R.id.bookingDateTime)).setText(booking.getEvent_date() + " " + booking.getEvent_time());
            ((TextView) dialog.findViewById(R.id.bookingVenue)).setText(booking.getVenue_name());
            ((TextView) dialog.findViewById(R.id.bookingSeats)).setText(booking.getSeats());
            ((TextView) dialog.findViewById(R.id.bookingTotal)).setText(booking.getTotal() + " " + booking.getCurrency());
            // The booking id is drawn as the code into both the text view and the image view.
            Utility.setupBarcode(booking.getBooking_id(), dialog.findViewById(R.id.bookingCodeTxt), dialog.findViewById(R.id.bookingCodeImg), false);

            // Both the MY_ORDERS origin and a cancel_booking value of exactly "1" are needed; any
            // other value, or none, hides both cancel buttons.
            boolean isCancelAllowed = type == AppData.BOOKING_DETAILS.MY_ORDERS
                    && "1".equals(LocalCacheData.getInstance().getAppParamValueByCode(AppData.APP_PARAM_NAMES.CANCEL_BOOKING.value()));
            TextView btnRefund = dialog.findViewById(R.id.btnRefund);
            TextView btnCancelReservation = dialog.findViewById(R.id.btnCancelReservation);
            // The status is matched ignoring case, so "PAID" also offers a refund.
            if (isCancelAllowed && "paid".equalsIgnoreCase(booking.getStatus())) {
                btnRefund.setOnClickListener(v -> {
                    // The dialog closes before the caller's refund handling starts.
                    dialog.dismiss();
                    cb.onCancelOrder(booking);
                });
            } else {
                btnRefund.setVisibility(View.GONE);
            }
            // The reservation status is the RESERVATION paymethod value, compared ignoring case.
            if (isCancelAllowed && AppData.PAYMETHOD.RESERVATION.value().equalsIgnoreCase(booking.getStatus())) {
                btnCancelReservation.setOnClickListener(v -> {
                    dialog.dismiss();
                    cb.onCancelReservation();
                });
            } else {
                btnCancelReservation.setVisibility(View.GONE);
            }
            // Close is wired in every case. Because the dialog cannot be cancelled, it is the only
            // exit when neither cancel button shows.
            dialog.findViewById(R.id.btnClose).setOnClickListener(v -> {
                dialog.dismiss();
                cb.onClose();
            });
            dialog.show();
        } catch (Exception e) {
            // A null booking or a missing view ends up here: the dialog is not shown and no
            // callback runs.
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "showBookingDetailsDialog ", e);
        }
    }
}
