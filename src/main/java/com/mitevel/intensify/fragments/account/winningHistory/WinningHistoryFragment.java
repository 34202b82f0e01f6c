/*
 * Fetches the logged-in user's winning history each time the view is created and shows it in the
 * same list layout as the order history, with no tap action. onCreateView binds the views and
 * calls loadWinningHistory; a successful answer goes to showPrizes, which builds the two-line
 * rows, while any refusal or failed call goes to RootFragment.showFailure. Every callback returns
 * early through isLeft when the view is already gone, since ButterKnife has released the bindings
 * by then.
 */
package com.mitevel.intensify.fragments.account.winningHistory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.activity.main.MainActivity;
import com.mitevel.intensify.fragments.base.RootFragment;
import com.mitevel.intensify.interfaces.OnResponseCallback;
import com.mitevel.intensify.managers.ActionBarManager;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.profile.Prize;
import com.mitevel.intensify.model.profile.WinningHistoryResponse;
import com.mitevel.intensify.server.controllers.ApiController;
import com.mitevel.intensify.server.controllers.RequestGenerator;
import com.mitevel.intensify.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The prizes the user won or claimed: one row a prize with its name, then its points and date.
 */
public class WinningHistoryFragment extends RootFragment {

    public static final String TAG = "WinningHistoryFragment";

    @BindView(R.id.historyList)
    ListView historyList;
    @BindView(R.id.emptyTxt)
    TextView emptyTxt;
    @BindView(R.id.loader_bar)
    ProgressBar loader_bar;

    private Unbinder unbinder;

    /**
     * Arguments are an empty Bundle; the request uses only the stored login.
     */
    public static WinningHistoryFragment newInstance() {
        WinningHistoryFragment fragment = new WinningHistoryFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses fragment_account_history, so the bound ids are the same as in the order history.
        View view = inflater.inflate(R.layout.fragment_account_history, container, false);
        unbinder = ButterKnife.bind(this, view);
        setHasOptionsMenu(true);
        loadWinningHistory();
        return view;
    }

    private void loadWinningHistory() {
        try {
            // Made visible before the call; only the callbacks hide it.
            loader_bar.setVisibility(View.VISIBLE);
            ApiController.getInstance().getWinningHistory(RequestGenerator.createRequest(null, StorageManager.getInstance().prepareLoginAuthData(), true), new OnResponseCallback() {
                @Override
                public void onSuccess(Object object) {
                    // Returns before loader_bar, which is null once the bindings are released.
                    if (isLeft()) {
                        return;
                    }
                    loader_bar.setVisibility(View.GONE);
                    WinningHistoryResponse winningHistoryResponse = (WinningHistoryResponse) object;
                    if (winningHistoryResponse.getResult() == 1) {
                        // The server's order is kept; showPrizes does not sort.
                        showPrizes(winningHistoryResponse.getData());
                    } else {
                        showFailure(winningHistoryResponse.getMsg());
                    }
                }

                @Override
                public void onFailure() {
                    if (isLeft()) {
                        return;
                    }
                    loader_bar.setVisibility(View.GONE);
                    // A failed call has no server message, so the local connection_error text is
                    // shown.
                    showFailure(IntensifyApp.getInstance().getContextLocal().getString(R.string.connection_error));
                }
            });
        } catch (Exception e) {
            // A failure to build or send is only logged; no toast is shown.
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "loadWinningHistory ", e);
        }
    }

    private void showPrizes(List<Prize> prizes) {
        List<Map<String, String>> rows = new ArrayList<>();
        // A null list gives no rows, which shows emptyTxt.
        if (prizes != null) {
            for (Prize prize : prizes) {
                Map<String, String> row = new HashMap<>();
                row.put("title", prize.getName());
                // E.g. 50 points gives "50", the localised points word, " - " and the date; a null
                // name or date shows as the word null.
                row.put("details", prize.getPoints() + " " + getString(R.string.points) + " - " + prize.getDate());
                rows.add(row);
            }
        }
        historyList.setAdapter(new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2,
                new String[]{"title", "details"}, new int[]{android.R.id.text1, android.R.id.text2}));
        // Decided from the rows, so a null and an empty list give the same result.
        emptyTxt.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume because MainActivity's toolbar is shared by all its screens.
        ActionBarManager.getInstance(getActivity()).setHome();
        ((MainActivity) getActivity()).setTitleToolbar(getString(R.string.account_winning_history), false);
        ((MainActivity) getActivity()).setToolbarColor(false, false);
    }

    @Override
    protected void manageToolbarMenu(Menu menu) {
        if (menu != null) {
            // RootFragment inflates toolbar_menu before calling this, so both items are present.
            menu.findItem(R.id.search_menu).setVisible(false);
            menu.findItem(R.id.location_menu).setVisible(false);
        }
    }

    /**
     * The list does not reload when the network comes back.
     */
    @Override
    protected void onNetworkStateChanged(boolean isConnected) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this getView is null, so isLeft is true for any answer still on its way.
        unbinder.unbind();
    }
}
