/*
 * Fills the Info tab of MainActivity with seven HTML text sections, each shown or hidden by
 * whether its app param text is empty. onAttach keeps the activity as an
 * OnClickMenuButtonCallback. onCreateView uses it to mark the Info button, fills the sections and
 * asks for options-menu callbacks. onResume sets the toolbar, with the selected location's name as
 * the title, and manageToolbarMenu hides the search and location items. The code casts the
 * activity to MainActivity and assumes that is what it is.
 */
package com.mitevel.intensify.fragments.settings;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.activity.main.MainActivity;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.fragments.base.RootFragment;
import com.mitevel.intensify.interfaces.OnClickMenuButtonCallback;
import com.mitevel.intensify.managers.ActionBarManager;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.utils.LogUtil;
import com.mitevel.intensify.utils.Utility;

/*
 *
 * Activity: MainActivity
 *
 * The Info tab: the app texts of the selected location (about, help, earning and spending points,
 * terms, privacy policy), each section shown only when its text is there.
 *
 */
public class InfoFragment extends RootFragment {

    public static final String TAG = "InfoFragment";

    private Unbinder unbinder;

    /**
     * Set in onAttach; if the activity does not implement the interface, the cast throws, the
     * error is logged, the field stays null, and onCreateView skips marking the menu button.
     */
    private OnClickMenuButtonCallback onClickMenuButtonCallback;

    @BindView(R.id.aboutLayout)
    LinearLayout aboutLayout;
    @BindView(R.id.tvAbout)
    TextView tvAbout;
    @BindView(R.id.smartHelpLayout)
    LinearLayout smartHelpLayout;
    @BindView(R.id.tvSmartHelp)
    TextView tvSmartHelp;
    @BindView(R.id.helpLayout)
    LinearLayout helpLayout;
    @BindView(R.id.tvHelp)
    TextView tvHelp;
    @BindView(R.id.earnPointsLayout)
    LinearLayout earnPointsLayout;
    @BindView(R.id.tvEarnPoints)
    TextView tvEarnPoints;
    @BindView(R.id.spendPointsLayout)
    LinearLayout spendPointsLayout;
    @BindView(R.id.tvSpendPoints)
    TextView tvSpendPoints;
    @BindView(R.id.termsLayout)
    LinearLayout termsLayout;
    @BindView(R.id.tvTerms)
    TextView tvTerms;
    @BindView(R.id.privacyLayout)
    LinearLayout privacyLayout;
    @BindView(R.id.tvPrivacy)
    TextView tvPrivacy;

    public static InfoFragment newInstance() {
        InfoFragment fragment = new InfoFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            onClickMenuButtonCallback = (OnClickMenuButtonCallback) activity;
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "onAttach ", e);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_info, container, false);
        // Kept so that onDestroyView can release the bound views.
        unbinder = ButterKnife.bind(this, rootView);

        if (onClickMenuButtonCallback != null) {
            onClickMenuButtonCallback.setMenuButton(MainActivity.BOTTOM_MENU.INFO);
        }

        // Each section is decided on its own; a hidden section does not affect the others.
        showText(aboutLayout, tvAbout, AppData.APP_PARAM_NAMES.SMART_ABOUT);
        showText(smartHelpLayout, tvSmartHelp, AppData.APP_PARAM_NAMES.SMART_HELP);
        showText(helpLayout, tvHelp, AppData.APP_PARAM_NAMES.HELP);
        showText(earnPointsLayout, tvEarnPoints, AppData.APP_PARAM_NAMES.HELP_EARN_POINTS);
        showText(spendPointsLayout, tvSpendPoints, AppData.APP_PARAM_NAMES.HELP_SPEND_POINTS);
        showText(termsLayout, tvTerms, AppData.APP_PARAM_NAMES.TERMS);
        showText(privacyLayout, tvPrivacy, AppData.APP_PARAM_NAMES.PRIVACY_POLICY);

        // Lets this fragment take part in the toolbar menu, which is where the search and location
        // items are hidden.
        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * The app text of this code (for the selected location, from the cached app params) as HTML
     * with tappable links; an empty text hides its section.
     */
    private void showText(LinearLayout section, TextView textView, AppData.APP_PARAM_NAMES code) {
        String text = Utility.getAppParamsText(code.value());
        if (text.isEmpty()) {
            section.setVisibility(View.GONE);
        } else {
            // Legacy mode separates block elements with blank lines. Without LinkMovementMethod,
            // links would be drawn but would not respond to taps.
            textView.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            section.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // getActivity is null once the fragment is detached, and then the toolbar is left
        // unchanged.
        if (getActivity() != null) {
            ActionBarManager.getInstance(getActivity()).hideHome();
            ((MainActivity) getActivity()).setToolbarColor(false, false);
            // If no location is selected, the app name is shown as the title.
            String title = StorageManager.getInstance().getSelectedLocation() != null ?
                    StorageManager.getInstance().getSelectedLocation().getLocation_name() : getString(R.string.app_name);
            ((MainActivity) getActivity()).setTitleToolbar(title, false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    protected void manageToolbarMenu(Menu menu) {
        if (menu != null) {
            MenuItem searchItem = menu.findItem(R.id.search_menu);
            MenuItem locationItem = menu.findItem(R.id.location_menu);
            // Neither a search nor a location picker applies to this tab, so both items are hidden
            // while it is shown.
            searchItem.setVisible(false);
            locationItem.setVisible(false);
        }
    }

    @Override
    protected void onNetworkStateChanged(boolean isConnected) {
    }
}
