/*
 * Reads the old and new password from two fields, checks them on the client, and sends a
 * ChangePasswordRequest through ApiController with the stored login auth data. The loader bar
 * shows while the request is out. Both answers first check isLeft, so a screen that is gone is not
 * touched. On success the server's msg is shown when present and the back stack is popped; a
 * refusal or no answer goes to showFailure. The options menu is turned on so manageToolbarMenu can
 * hide search and location.
 */
package com.mitevel.intensify.fragments.account.changePassword;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.activity.main.MainActivity;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.fragments.base.RootFragment;
import com.mitevel.intensify.interfaces.OnResponseCallback;
import com.mitevel.intensify.managers.ActionBarManager;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.BaseResponse;
import com.mitevel.intensify.model.profile.ChangePasswordRequest;
import com.mitevel.intensify.server.controllers.ApiController;
import com.mitevel.intensify.server.controllers.RequestGenerator;
import com.mitevel.intensify.utils.KeyboardUtil;
import com.mitevel.intensify.utils.LogUtil;
import com.mitevel.intensify.utils.Utility;

/**
 * Changes the password of a user who logs in with email and password. The new one must have
 * AppData.PASSWORD_LENGTH_MIN to PASSWORD_LENGTH_MAX characters; the server checks the old one.
 * On success the stored password follows and the screen closes.
 */
public class ChangePasswordFragment extends RootFragment {

    public static final String TAG = "ChangePasswordFragment";

    @BindView(R.id.edOldPassword)
    EditText edOldPassword;
    @BindView(R.id.edNewPassword)
    EditText edNewPassword;
    @BindView(R.id.btnChangePassword)
    TextView btnChangePassword;
    @BindView(R.id.loader_bar)
    ProgressBar loader_bar;

    private Unbinder unbinder;

    /**
     * Empty arguments bundle; the screen needs no input.
     */
    public static ChangePasswordFragment newInstance() {
        ChangePasswordFragment fragment = new ChangePasswordFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_password, container, false);
        unbinder = ButterKnife.bind(this, view);
        // The checks run in order: either field empty, then the new password's length. Example: a
        // new password one character shorter than PASSWORD_LENGTH_MIN shows password_length with
        // both bounds filled in, and nothing is sent. The old password is only checked for being
        // empty.
        btnChangePassword.setOnClickListener(v -> {
            String oldPassword = edOldPassword.getText().toString();
            String newPassword = edNewPassword.getText().toString();
            if (oldPassword.isEmpty() || newPassword.isEmpty()) {
                Utility.showToast(getString(R.string.all_mandatory));
            } else if (newPassword.length() < AppData.PASSWORD_LENGTH_MIN || newPassword.length() > AppData.PASSWORD_LENGTH_MAX) {
                Utility.showToast(getString(R.string.password_length, AppData.PASSWORD_LENGTH_MIN, AppData.PASSWORD_LENGTH_MAX));
            } else {
                KeyboardUtil.closeKeyboardDialog(edNewPassword, getActivity());
                changePassword(oldPassword, newPassword);
            }
        });
        setHasOptionsMenu(true);
        return view;
    }

    /**
     * newPassword is final because the anonymous callback stores it on success.
     */
    private void changePassword(String oldPassword, final String newPassword) {
        try {
            ChangePasswordRequest changePasswordRequest = new ChangePasswordRequest();
            changePasswordRequest.setOld_password(oldPassword);
            changePasswordRequest.setNew_password(newPassword);
            loader_bar.setVisibility(View.VISIBLE);
            ApiController.getInstance().changePassword(RequestGenerator.createRequest(changePasswordRequest, StorageManager.getInstance().prepareLoginAuthData(), true), new OnResponseCallback() {
                @Override
                public void onSuccess(Object object) {
                    // When isLeft reports true the answer is dropped before any view or the
                    // fragment manager is used.
                    if (isLeft()) {
                        return;
                    }
                    loader_bar.setVisibility(View.GONE);
                    BaseResponse baseResponse = (BaseResponse) object;
                    if (baseResponse.getResult() == 1) {
                        // Kept for the POS connection, which sends the stored credentials.
                        StorageManager.getInstance().setSpKey(newPassword, AppData.SP_KEY.PASSWORD);
                        // A missing or empty msg shows no toast, but the screen still closes.
                        if (baseResponse.getMsg() != null && !baseResponse.getMsg().isEmpty()) {
                            Utility.showToast(baseResponse.getMsg());
                        }
                        getFragmentManager().popBackStack();
                    } else {
                        showFailure(baseResponse.getMsg());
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
            // Logged only; no answer callback runs in this case.
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "changePassword ", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so the toolbar gets this screen's home button, title and
        // colour back after returning from another screen.
        ActionBarManager.getInstance(getActivity()).setHome();
        ((MainActivity) getActivity()).setTitleToolbar(getString(R.string.change_password), false);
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
